package org.valletia.test;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;
import java.util.Vector;

import org.valletia.server.CFEngine;
import org.valletia.server.CFIllegalParameterException;
import org.valletia.server.ItemRating;
import org.valletia.server.SystemProperties;

public class RemoveRatingTest {
        private CFEngine engine = null;         //CF object to invoke

	private static String ratingTableName;  //rating table name
	private static String userFieldName; 	//user id in table
	private static String itemFieldName;	//item id in table
	private static String ratingFieldName;	//rating data in table
	private float minRating = 0.0f;		//system valid min rating
	private float maxRating = 0.0f;		//system valid max rating
	private static Statement stmt = null;	//connection statement
	private int maxUser = 0;		//system maximum user id
	private int maxItem = 0;		//system maximum item id
	

	/** initialize the testing resources,
	* retrieve the testing records from db,
	* set the boundary values
	*/
	public RemoveRatingTest(CFEngine cfEngine){
		engine = cfEngine;
		String installdir = System.getProperty("cf.path", ".");
		String filename = installdir + "/lib/" + "CFServer.properties";

		// The properties file is read from <cf.path>/lib/CFServer.properties, and cf.path defaults
		// to the current directory. The table and field names are static, so each new instance
		// overwrites them for all instances.
		SystemProperties.loadProperties(filename);
		ratingTableName = SystemProperties.getString("CFServer.db.ratingsTable", "");
		userFieldName = SystemProperties.getString("CFServer.db.userField", "");
		itemFieldName = SystemProperties.getString("CFServer.db.itemField", "");
		ratingFieldName = SystemProperties.getString("CFServer.db.ratingField", "");
		minRating = SystemProperties.getFloat("CFServer.db.minRating", 0.0f);
		maxRating = SystemProperties.getFloat("CFServer.db.maxRating", 0.0f);

		// Upper bounds for the random user and item ids come from the largest ids present in the
		// rating table.
		String query = "SELECT MAX(" + userFieldName + "), "+ "MAX(" + itemFieldName + ") "
			       + "FROM " + ratingTableName;

		Connection conn = null;
        	ResultSet rs = null;
		try {
        		conn = getConnection();
               		// stmt is static and is reassigned by every database helper. Each helper uses
               		// it only between creating it and closing its connection.
               		stmt = conn.createStatement();
	       		rs = stmt.executeQuery(query);
	       		if (rs != null && rs.next()) {
	                	// MAX over an empty table yields SQL NULL, which getInt reads as 0, so
	                	// maxUser and maxItem stay 0 for an empty table as well as for a failed
	                	// query.
	                	maxUser = rs.getInt(1);
	                	maxItem = rs.getInt(2);
	       		}
	       		rs.close();
	       		conn.close();

        	} catch (SQLException e) {
			// Walks the whole chain of SQLExceptions through getNextException and prints each one.
			// The constructor then returns with maxUser and maxItem still 0.
			SQLException e1 = e;
			System.out.println("SQLException:");
        		while (e1 != null) {
				System.out.println("SQLState: " + e1.getSQLState());
				System.out.println("Message: " + e1.getMessage());
				System.out.println("Vendor: " + e1.getErrorCode());
				e1 = e1.getNextException();
				System.out.println("");
			}
			return;

		} catch (IOException e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}


	}


	/**
	* Check the rating data after removeRating has been invoked for One Item 
	* Verify if rating is removed from both cache and database
	* In case the removal can't be made, it will print out both current cache rating 
	* and database rating to be compared easily.
	*/
	public int singleItemTest(int user) {
		System.out.println("Checking Single Item for User " + user + " ...");
		// pass is 1 for success and -1 when removeRating throws. The method returns 0 when the
		// user has no rated items. Exceptions from getRating or setRating are only printed and do
		// not change pass.
		int pass = 1;
			
		Vector v = getItems(user);
		int length = v.size();
		
		if(length <= 0){
			System.out.println("\t no item available.");
			return 0;
		}

		Random r = new Random();
                // nextFloat() is in [0,1), so the index is in [0, length-1]. For example, length 4
                // and 0.99 give 3.96, which truncates to 3.
                int item = ((Integer)v.get((int)(r.nextFloat() * length))).intValue();

		//before remove
		ItemRating itRating = null;
		try{
                	itRating = engine.getRating(user, item);
                }catch(Exception e){
                	System.out.println("Exception:" + e);
   	                e.printStackTrace();
                }
		System.out.println("\tBefore Remove:\tItem " + item + "\tin Cache " + itRating.getRating());
		ItemRating before = itRating;   // the rating the reset puts back

		//remove the rating
		try {
       	                 engine.removeRating(user, item);
               	 } catch (Exception e) {
			 pass = -1;
			 System.out.println("Error Testing for removeRating()");
			 System.out.println("Exception: " + e);
			 e.printStackTrace();
		}

		//after remove, check the data in both cache and db
		itRating = null;
		try{
			itRating = engine.getRating(user, item);
		}catch(Exception e){
			System.out.println("Exception:" + e);
			e.printStackTrace();
		}
		System.out.println("\tAfter Remove:\tItem " + item +"\t in Cache:" + itRating.getRating() 
				   + "\tin DB: "+ getRating(user, item));

		//test for remove again ****
		//invoke remove once more to see if remove again will cause exception
		//the expected result is that remove was done once before
		//and no change will be done anymore
		//so no exception
               	try {
       	                 engine.removeRating(user, item);
               	 } catch (Exception e) { 
			 pass = -1;
			 System.out.println("Error Testing for removeRating()");
			 System.out.println("Exception: " + e);
			 e.printStackTrace();
		}
		itRating = null;
                try{
                        itRating = engine.getRating(user, item);
                }catch(Exception e){
                        System.out.println("Exception:" + e);
                        e.printStackTrace();
                }
                System.out.println("\tRemove Again:\tItem " + item +"\t in Cache:" + itRating.getRating()
                                   + "\tin DB: "+ getRating(user, item));
		

		//reset the rating
		if(before.getRating() < minRating || before.getRating() > maxRating){		
		  //do nothing
		}else{
		  try{
			   engine.setRating(user, item, before.getRating());
		  }catch (Exception e) {
                        System.out.println("Exception: " + e);
                        e.printStackTrace();
                  }
		  itRating = null;
                  try{
                        itRating = engine.getRating(user, item);
                  }catch(Exception e){
                        System.out.println("Exception:" + e);
                        e.printStackTrace();
                  }
                  System.out.println("\tReset Rating:\tItem " + item +"\t in Cache:" + itRating.getRating()
                                   + "\tin DB: "+ getRating(user, item));
		}

		System.out.println("");
		return pass;
		
	}
	
	/*
	* Check the rating data after removeRating has been invoked for Two Items 
         * Verify if rating is removed from both cache and database
         * In case the removal can't be made, it will print out both current cache rating 
         * and database rating to be compared easily.
	*/
	public int twoItemTest(int user) {
		System.out.println("Checking Two Items for User "+ user + " ...");
		int pass = 1;

		int[] item = new int[2];
		Vector v = getItems(user);
		int length = v.size();
		System.out.println("Before Remove:");
		if(length <= 0){
                        System.out.println("\t no item available.");
                        return 0;
              	}
                
                Random r = new Random();
		// Each item is read and then removed before the next one is chosen. All after-remove reads
		// happen in the second loop.
		for (int i = 0; i < 2; i++) {   
   		   // With more than two rated items, each slot is drawn at random from the user's list,
   		   // and both slots may get the same item. Otherwise a slot takes v.get(i) while the list
   		   // is long enough, and falls back to a random id in [1, maxItem-1] that the user may
   		   // never have rated. For example, maxItem 100 gives 1..99.
   		   if(i<2 && length > 2)item[i] = ((Integer)v.get((int)(r.nextFloat() * length))).intValue();
                   else if(i<2 && length <=2 && length > i+1)item[i] = ((Integer)v.get(i)).intValue();
		   else item[i] = (int)(r.nextFloat() * (maxItem - 1) + 1);
		   
			//before remove
		   	ItemRating itRating = null;
                   	try{
                		itRating = engine.getRating(user, item[i]);
                   	}catch(Exception e){
                   		System.out.println("Exception:" + e);
				e.printStackTrace();
			}
                   	System.out.println("\tItem " + item[i] + "\tin Cache " + itRating.getRating());


			//remove the rating
			try {
               			engine.removeRating(user, item[i]);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for removeRating()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}

		}

		System.out.println("After Remove");
		for(int i=0; i<2; i++) {
                        //after remove
			ItemRating itRating = null;
                        try{
                                itRating = engine.getRating(user, item[i]);
                        }catch(Exception e){
                                System.out.println("Exception:" + e);
                                e.printStackTrace();
                        }
			System.out.println("\tItem " + item[i] + "\tin Cache " + itRating.getRating() + "\tin DB " 
					   + getRating(user, item[i]));

		}
		System.out.println("");
		return pass;
		
	}

	/*
	* Check the rating data after removeRating has been invoked for Ten Items 
         * Verify if rating is removed from both cache and database
         * In case the removal can't be made, it will print out both current cache rating 
         * and database rating to be compared easily.
	*/
	public int tenItemTest(int user) {
		System.out.println("Checking 10 Items for User "+ user + " ...");
		int pass = 1;
			
		int[] item = new int[10];
		// rating[k] keeps the values read before removal, so each pair can be restored after the
		// after-remove check.
		ItemRating[] rating = new ItemRating[10]; 

                Random r = new Random();
		Vector v = getItems(user);
		int length = v.size();
		if(length <= 0){
			System.out.println("User " + user + "\t no item available.");
			return 0;
		}
		System.out.println("Before Remove");
	       	for(int k = 0; k<10; k++){
		    	if(k<10 && length > 10)item[k] = ((Integer)v.get((int)(r.nextFloat() * length))).intValue();
		    	else if(k<10 && length <= 10 && length > k+1)item[k] = ((Integer)v.get(k)).intValue();
		    	else item[k] = (int)(r.nextFloat() * (maxItem - 1) + 1);
				
                	//before remove
                	try{
                        	rating[k] = engine.getRating(user, item[k]);
                	}catch(Exception e){
                        	 System.out.println("Exception:" + e);
                          	 e.printStackTrace();
               		 }
			 System.out.println("\tItem " + item[k] + "\tRating "+ rating[k].getRating());
		}

		//remove the rating
		for(int k=0; k<10; k++){
			try {
                        	engine.removeRating(user, item[k]);
                	} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for removeRating()");
	                	System.out.println("Exception: " + e);
        	                e.printStackTrace();
			}
		}

		System.out.println("After Remove");
		for(int k=0; k<10; k++){
			//after remove
                	ItemRating itRating = null;
                	try{
                        	itRating = engine.getRating(user, item[k]);
                	}catch(Exception e){
                        	 System.out.println("Exception:" + e);
                          	 e.printStackTrace();
               		 }
			System.out.println("\tItem "+ item[k] + "in Cache: "+ itRating.getRating() + "\tin DB: "
					   + getRating(user, item[k]));

			//reset the rating
			if(rating[k].getRating() < minRating || rating[k].getRating() > maxRating){		
		  		//do nothing
			}else{
		  		  try{
			   		engine.setRating(user, item[k], rating[k].getRating());
		  		  }catch (Exception e) {
                        		System.out.println("Exception: " + e);
                        		e.printStackTrace();
                  		  }
	  		}
		}

		System.out.println("Reset Rating");
		for(int k=0; k<10; k++){
			//after reset
                        ItemRating itRating = null;
                        try{
                                itRating = engine.getRating(user, item[k]);
                        }catch(Exception e){
                                 System.out.println("Exception:" + e);
                                 e.printStackTrace();
                        }
                        System.out.println("\tItem "+ item[k] + "in Cache: "+ itRating.getRating() + "\tin DB: "
                                           + getRating(user, item[k]));
		}

		System.out.println("");
		return pass;
	}

	/*
        * Check the rating data after removeRating has been invoked for Five Shared Items
         * belonging to Two Different Users
         * Verify if rating is removed from both cache and database
         * In case the removal can't be made, it will print out both current cache rating 
         * and database rating to be compared easily.
	*/
	public int multiUserTest1(){
		System.out.println("Check Same Five Items for Different users ...");
		int pass = 1;
			
		Random r1 = new Random();
		Random r2 = new Random();
		int[] user = new int[4];
		int[][] item = new int[2][5];
		ItemRating[][] rating = new ItemRating[4][5];

		//get the userIDs and ItemIDs available
		for(int i = 0; i<4; i++){
			// Random ids fall in [1, maxUser-1]. For example, maxUser 50 gives 1..49. The four
			// users may repeat.
			user[i] = (int)(r1.nextFloat() * (maxUser - 1) + 1);
		}
		for(int i = 0; i<2; i++){
			// Item set i holds the items rated by both user[i] and user[i+1], so set 0 comes from
			// users 0 and 1, and set 1 from users 1 and 2. The list may be empty when the two
			// users share no rated item.
			Vector v = get2UserItems(user[i], user[i+1]);
			int length = v.size();
			System.out.println("  Have "+ length + " available Rated Items between user "+ user[i] 
					    + " and user " + user[i+1]);
			for(int k= 0; k<5; k++){				
				if(k<5 && length > 5)item[i][k] = ((Integer)v.get((int)(r2.nextFloat() * length))).intValue();
				else if(k<5 && length <= 5 && length > k+1)item[i][k] = ((Integer)v.get(k)).intValue();
				else item[i][k] = (int)(r2.nextFloat() * (maxItem - 1) + 1);
			}
		}
		
		//** every two users share one item set
		for(int i=0; i<4; i++){
			System.out.println(i+ ". Before Remove: For user "+ user[i]);
			for(int k = 0; k<5; k++){
				try{
					// i/2 maps users 0 and 1 to item[0] and users 2 and 3 to item[1], so each pair
					// of users works on the same five item ids.
					rating[i][k] = engine.getRating(user[i], item[i/2][k]);
                		}catch(Exception e){
                        		 System.out.println("Exception:" + e);
                          		e.printStackTrace();
               		 	}
				System.out.println("\t\tItem " + item[i/2][k] + "\tRating "+ rating[i][k].getRating());
			}
		
			for(int k=0; k<5; k++){
				try {
                                	engine.removeRating(user[i], item[i/2][k]);
                		} catch (Exception e) {
					pass = -1;
					System.out.println("Error Testing for removeRating()");
	                		System.out.println("Exception: " + e);
        		                e.printStackTrace();
				}
			}
		}

		System.out.println("");
		for(int i=0; i<4; i++){
			System.out.println(i+ ". After Remove: For user "+ user[i]);
			for(int k = 0; k<5; k++){
				ItemRating itRating = null;
				try{
					itRating = engine.getRating(user[i], item[i/2][k]);
                		}catch(Exception e){
                        		 System.out.println("Exception:" + e);
					e.printStackTrace();
               		 	}
				System.out.println("\t\tItem " + item[i/2][k] + "\tin Cache: "+ itRating.getRating()
					   + "\tin DB: "+ getRating(user[i], item[i/2][k]));

				//reset the rating
				if(rating[i][k].getRating() < minRating || rating[i][k].getRating() > maxRating){		
		  			//do nothing
				}else{
		  			  try{
			   				engine.setRating(user[i], item[i/2][k], rating[i][k].getRating());
		  			  }catch (Exception e) {
                        				System.out.println("Exception: " + e);
                        				e.printStackTrace();
                  			  }
	  			}

			}
		}

		System.out.println("");
		for(int i=0; i<4; i++){
			System.out.println(i+ ". Reset Rating: For user "+ user[i]);
			for(int k = 0; k<5; k++){
				ItemRating itRating = null;
				try{
					itRating = engine.getRating(user[i], item[i/2][k]);
                		}catch(Exception e){
                        		System.out.println("Exception:" + e);
					e.printStackTrace();
               		 	}
				System.out.println("\t\tItem " + item[i/2][k] + "\tin Cache: "+ itRating.getRating()
					   + "\tin DB "+ getRating(user[i], item[i/2][k]));
			}
		}

		System.out.println("");
		return pass;
	}

	/*
        * Check the rating data after removeRating has been invoked for Five Different Items
         * Belonging to Five Different Users
         * Verify if rating is removed from both cache and database
         * In case the removal can't be made, it will print out both current cache rating 
         * and database rating to be compared easily.
	*/
	public int multiUserTest2(){
		System.out.println("Check Different Items for Multiple Users ...");
		int pass = 1;
			
		int[] user = new int[5];
		int[][] item = new int[5][5];
		ItemRating[][] rating = new ItemRating[5][5];

                Random r1 = new Random();
                Random r2 = new Random();
		for(int i = 0; i<5; i++){
			user[i] = (int)(r1.nextFloat() * (maxUser - 1) + 1);
			System.out.println(i + ". Before Remove : For User " + user[i]);
			Vector v = getItems(user[i]);
			int length = v.size();
			// Users with no rated items are skipped for the before-read and removal steps.
			if(length > 0){
				for(int k = 0; k<5; k++){
				
		   			if(k<5 && length > 5)item[i][k] = ((Integer)v.get((int)(r2.nextFloat() * length))).intValue();
		   			else if(k<5 && length <= 5 && length > k+1)item[i][k] = ((Integer)v.get(k)).intValue();
		   			else item[i][k] = (int)(r2.nextFloat() * (maxItem - 1) + 1);

					try{
						rating[i][k] = engine.getRating(user[i], item[i][k]);
                			}catch(Exception e){
                        			 System.out.println("Exception:" + e);
						e.printStackTrace();
               			 	}
					System.out.println("\t\tItem " + item[i][k] + "\tRating "+ rating[i][k].getRating());
				}

				for(int k=0; k<5; k++){
					try {
                        			engine.removeRating(user[i], item[i][k]);
                			} catch (Exception e) {
						pass = -1;
						System.out.println("Error Testing for removeRating()");
	        	        		System.out.println("Exception: " + e);
        	        			e.printStackTrace();
					}
				}
			}else{
       					System.out.println("\t no item available.");
       			}
		}

		for(int i=0; i<5; i++){
			System.out.println(i+ ". After Remove: For User "+ user[i]);
			// a user with no rated items had none removed
			if (item[i][0] == 0)
				continue;
			for(int k = 0; k<5; k++){
				ItemRating itRating = null;
				try{
					itRating = engine.getRating(user[i], item[i][k]);
                		}catch(Exception e){
                        		System.out.println("Exception:" + e);
					e.printStackTrace();
               		 	}
				System.out.println("\t\tItem " + item[i][k] + "\tin Cache: "+ itRating.getRating()
					   + "\tin DB "+ getRating(user[i], item[i][k]));
			}
		

			//test for remove again
			for(int k=0; k<5; k++){
				try {
                               		engine.removeRating(user[i], item[i][k]);
                		} catch (Exception e) {
					pass = -1;
					System.out.println("Error Testing for removeRating()");
	        	        	System.out.println("Exception: " + e);
        	        	        e.printStackTrace();
				}
			}

		}

		//checking remove again 
		for(int i=0; i<5; i++){
			System.out.println(i+ ". Remove Again: For User "+ user[i]);
			if (item[i][0] == 0)
				continue;
			for(int k = 0; k<5; k++){
				ItemRating itRating = null;
				try{
					itRating = engine.getRating(user[i], item[i][k]);
                		}catch(Exception e){
                        		System.out.println("Exception:" + e);
					e.printStackTrace();
               		 	}
				System.out.println("\t\tItem " + item[i][k] + "\tin Cache: "+ itRating.getRating()
					   + "\tin DB "+ getRating(user[i], item[i][k]));
			}
		
		}

		
		System.out.println("");
		return pass;
	}

	public int illegalParamTest(){
		//the testing illegal param
		Random rdm = new Random();

		System.out.println("Checking the illegal elements...");
		int pass = 1;
			
		//check the remove for illegal items
		//a CFIllegalParameterException is expected and only printed

		int item = 0;
		for (int k=0; k<5; k++){
			//remove for zero and negative items
			int u = (int)(rdm.nextFloat() * (maxUser-1) + 1);
			try{
				// Items 0, -1, -2, -3 and -4 are tried. Only CFIllegalParameterException counts as
				// the expected outcome and leaves pass unchanged. Any other exception fails the
				// test.
				engine.removeRating(u, item);
			}catch(CFIllegalParameterException e){
				System.out.println("Exception: "+ e);
			}catch(Exception e) {
				pass = -1;
		 		System.out.println("Error Testing for removeRating()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			System.out.println("User " + u + "\tItem "+ item +"\tRating "+ getRating(u, item));
			item--;
		}


		// Items maxItem+1 through maxItem+5 lie above every item id present in the table when the
		// constructor ran.
		int item1 = maxItem + 1;
		for (int k1=0; k1<5; k1++){
			//remove for invalid large number items
			int u = (int)(rdm.nextFloat() * (maxUser-1) + 1);
			try{
				engine.removeRating(u, item1);
			}catch(CFIllegalParameterException e){
				System.out.println("Exception: "+ e);
			}catch(Exception e) {
				pass = -1;
		 		System.out.println("Error Testing for removeRating()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			System.out.println("User " + u + "\tItem "+ item1 +"\tRating "+ getRating(u, item1));
			item1++;
		}
			
		//check for invalid Us
		Random rdm2 = new Random();

		// Users 0, -1, -2, -3 and -4 are tried, each with a random in-range item.
		int user = 0;
		for (int k2=0; k2 <5; k2++){
			//remove for zero and negative users
			int i = (int)(rdm2.nextFloat() * (maxItem-1) + 1);
			
			try{
				engine.removeRating(user, i);
			}catch(CFIllegalParameterException e){
				System.out.println("Exception: "+ e);
			}catch(Exception e) {
				pass = -1;
		 		System.out.println("Error Testing for removeRating()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			System.out.println("User " + user + "\tItem "+ i +"\tRating "+ getRating(user, i));
			user--;
		}


		// Users maxUser+1 through maxUser+5 lie above every user id present in the table when the
		// constructor ran.
		int user1 = maxUser + 1;
		for (int k3=0; k3<5; k3++){
			//remove for large number users
			int i = (int)(rdm2.nextFloat() * (maxItem-1) + 1);

			try{
				engine.removeRating(user1, i);
			}catch(CFIllegalParameterException e){
				System.out.println("Exception: "+ e);
			}catch(Exception e) {
				pass = -1;
		 		System.out.println("Error Testing for removeRating()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			System.out.println("User " + user1 + "\tItem "+ i +"\tRating "+ getRating(user1, i));
			user1++;
			
		}

		System.out.println("");
		return pass;
	}

	
	/*
        * Connect with the Database
        */
        private Connection getConnection()
                throws SQLException, IOException
        {
                String drivers = SystemProperties.getString("CFServer.jdbc.drivers");
                // The jdbc.drivers system property names the driver classes that DriverManager may
                // load. It is set only when the property is configured.
                if (drivers != null)
                        System.setProperty("jdbc.drivers", drivers);

                String url = SystemProperties.getString("CFServer.jdbc.url");
                String username = SystemProperties.getString("CFServer.jdbc.username");
                String password = SystemProperties.getString("CFServer.jdbc.password");

                return DriverManager.getConnection(url, username, password);
        }
	

	/*
	 *Get Rating Value for the user and item pair from database
	 *Receive userID and Item ID
	 *Return rating value
	*/
	private float getRating(int user, int item){
		// -1.0 is returned when no row matches the pair or the query fails, so "-1.0" in an "in
		// DB" column means no stored rating was found for that user and item.
		float rating = -1.0f;
		String query = "SELECT " + ratingFieldName + " FROM " + ratingTableName 
				 + " WHERE " + userFieldName + " = "+ user + " and " 
				 + itemFieldName + " = " + item;
				
		Connection conn = null;
        	ResultSet rs = null;
		try {
       			conn = getConnection();
       			stmt = conn.createStatement();
       			rs = stmt.executeQuery(query);
       		} catch (SQLException ex) {
                        System.out.println("Fatal Database Error: " + ex);
                        ex.printStackTrace();
                } catch(Exception e){
                        System.out.println("Exception: " + e);
                        e.printStackTrace();
                }
       		try {
       			// Only the first matching row is read. If no row matches, rating keeps -1.0.
       			if (rs != null && rs.next()) {
                		rating = rs.getFloat(1);
                		
       			}
       			// both stay null when the connection or the query failed
       			if (rs != null)
       				rs.close();
       			if (conn != null)
       				conn.close();
	       		} catch (SQLException e) {
	       			System.out.println("SQLException:");
	       			e.printStackTrace();
	       		}	 

		return rating; 
	}


	/*
	 *Get Vector of Rated Items (in db) for the user
	 *Receive userID
	 *Return all rated Item list
	*/
	private Vector getItems(int user){

		Vector items = new Vector();
		String query = "SELECT "+ itemFieldName + " FROM " + ratingTableName
				+ " WHERE " + userFieldName + " = "+ user  + " order by " + itemFieldName;
		
		Connection conn = null;
        	ResultSet rs = null;
		try {
       			conn = getConnection();
       			stmt = conn.createStatement();
       			rs = stmt.executeQuery(query);
       		} catch (SQLException ex) {
                        System.out.println("Fatal Database Error: " + ex);
                        ex.printStackTrace();
                } catch(Exception e){
                        System.out.println("Exception:" + e);
                        e.printStackTrace();
                }
       		try {
			//with rating for item, user pair
       			while (rs != null && rs.next()) {
                		items.add(new Integer(rs.getInt(1))); 
       			}
       			// both stay null when the connection or the query failed
       			if (rs != null)
       				rs.close();
       			if (conn != null)
       				conn.close();
	       		} catch (SQLException e) {
	       			System.out.println("SQLException:");
	       			e.printStackTrace();
	       		}	 

		return items; 
	}

	/*
         *Get Vector of Shared Rated Items (in db) for the two given users
         *Receive u1 and u2
         *Return all shared rated Item list
        */
	private Vector get2UserItems(int u1, int u2){
		Vector items = new Vector();
		// Self-join of the rating table under the aliases <table>1 and <table>2. It returns the
		// items rated by both u1 and u2, in ascending item order.
		String query = "SELECT "+ ratingTableName + "1." + itemFieldName + " FROM " + ratingTableName + " "
				+ ratingTableName + "1, " + ratingTableName + " " + ratingTableName + "2 " 				+ "WHERE " + ratingTableName + "1." + userFieldName + " = " + u1 + " and "
				+ ratingTableName + "2." + userFieldName + " = " + u2 + " and "
				+ ratingTableName + "1." + itemFieldName + " = " + ratingTableName + "2." 
				+ itemFieldName + " order by " + ratingTableName + "1." + itemFieldName; 
				
		
		Connection conn = null;
        	ResultSet rs = null;
		try {
       			conn = getConnection();
       			stmt = conn.createStatement();
       			rs = stmt.executeQuery(query);
       		} catch (SQLException ex) {
                        System.out.println("Fatal Database Error: " + ex);
                        ex.printStackTrace();
                } catch(Exception e){
                        System.out.println("Exception:" + e);
                        e.printStackTrace();
                }
       		try {
			//with rating for item, user pair
       			while (rs != null && rs.next()) {
                		items.add(new Integer(rs.getInt(1))); 
       			}
       			// both stay null when the connection or the query failed
       			if (rs != null)
       				rs.close();
       			if (conn != null)
       				conn.close();
	       		} catch (SQLException e) {
	       			System.out.println("SQLException:");
	       			e.printStackTrace();
	       		}	 

		return items; 
	}
	

	public void testSeq(){
		System.out.println("############################");
		System.out.println("Test for removeRating() ...");
		System.out.println("############################");
		System.out.println("");
			
		int t = 0;
		int pass = 1;
		Random r = new Random();

		System.out.println("  Start Single Item Test ... ");
		System.out.println("");
		// A test that returns 0 because the user has no items does not fail the run. Only a
		// negative result sets pass to -1.
		for(int i=0; i<5; i++){
			int user = (int)(r.nextFloat() * (maxUser - 1) + 1);
			t = singleItemTest(user);
			if(t<0)pass=-1;
		}

		System.out.println("  Start 2 Items Test ... ");
		System.out.println("");
		for(int i=0; i<5; i++){
			int user = (int)(r.nextFloat() * (maxUser - 1) + 1);
			t = twoItemTest(user);
			if(t<0)pass=-1;
		}

		System.out.println("  Start 10 Items Test ... ");
		System.out.println("");
		for(int i=0; i<5; i++){
			int user = (int)(r.nextFloat() * (maxUser - 1) + 1);
			t = tenItemTest(user);
			if(t<0)pass=-1;
		}

		System.out.println("  Start multiUser Test 1  -- 2 user2 have 5 same items ... ");
		System.out.println("");
		t = multiUserTest1();
		if(t<0)pass=-1;

		System.out.println("  Start multiUser Test 2 -- multi users have different items ... ");
		System.out.println("");
		t= multiUserTest2();
		if(t<0)pass=-1;

		System.out.println("  Start Illegal Param Test ... ");
		System.out.println("");
		t = illegalParamTest();
		if(t<0)pass=-1;
	
		System.out.println();
        	// The verdict goes to both stdout and stderr, so it stands apart from the detailed
        	// stdout log.
        	if(pass >= 0){
                	System.out.println("------ Pass! removeRating() Test! ------");
                	System.err.println("------ Pass! removeRating() Test! ------");
        	}else{
                	System.out.println("------ Fail! removeRating() Test! ------");
                	System.err.println("------ Fail! removeRating() Test! ------");
        	}
        	System.out.println();
	}
}
