package org.valletia.test;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import org.valletia.server.CFEngine;
import org.valletia.server.CFIllegalParameterException;
import org.valletia.server.ItemRating;
import org.valletia.server.SystemProperties;

/**
 * Exercises getUserRatingList() by changing a user's ratings through the engine and printing the
 * list length before and after. It also reads the rating table directly over JDBC, using the names
 * from CFServer.properties.
 */
public class GetItemArrayTest
{
    private CFEngine engine = null;
	/**
	 * These are static, so every instance shares them, and the last constructor to run sets their
	 * values.
	 */
	private static String ratingTableName;
	private static String userFieldName;
	private static String itemFieldName;
	private static String ratingFieldName;
	/**
	 * Both bounds fall back to 0.0 when the property is missing.
	 */
	private float minRating = 0.0f;
	private float maxRating = 0.0f;
	private static Statement stmt = null;

    private int maxUser = 0;
	private int maxItem = 0;


	public GetItemArrayTest(CFEngine cfEngine)
	{
		engine = cfEngine;

		// need the following database info.
		// 1. drivers => name of the JDBC drivers the application will use. 
		// 2. url => name of the database that the application will use
		// 3. username => user name to use to connect to the database
		// 4. password => password corresponding to the user name
		// 5. ratingTableName => name of the rating table in database
		// 6. userFieldName => name of the user field in the rating table
		// 7. itemFieldName => name of the item field in the rating table
		// 8. ratingFieldName => name of the rating field in the rating table
		// 9. minRating 10. max Rating

		//retrieve the installation dir from the sytem property of 'cf.path'
		String installdir = System.getProperty("cf.path",".");
		
		String filename = installdir + "/lib/" + "CFServer.properties";
		SystemProperties.loadProperties(filename);
		minRating = SystemProperties.getFloat("CFServer.db.minRating", 0.0f);
		maxRating = SystemProperties.getFloat("CFServer.db.maxRating", 0.0f);
		ratingTableName = SystemProperties.getString("CFServer.db.ratingsTable", "");
		userFieldName = SystemProperties.getString("CFServer.db.userField", "");
		itemFieldName = SystemProperties.getString("CFServer.db.itemField", "");
		ratingFieldName = SystemProperties.getString("CFServer.db.ratingField", "");

		// The column maxima are the upper bounds for the random user and item IDs drawn later, so
		// IDs must be numeric.
		String query = "SELECT MAX(" + userFieldName + "), MAX(" + itemFieldName +
			") FROM " + ratingTableName;

		// create connection to db
		Connection conn = null;
		try
		{
			ResultSet rs = null;
			conn = getConnection();	
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			
			// get the column values from DB
			if(rs != null  && rs.next())
			{
				maxUser = rs.getInt(1);
				maxItem = rs.getInt(2);
			}

			// close all
			rs.close();
			conn.close();		
			
		}  // get connection
		catch(SQLException e)
		{
			System.out.println("SQLException:");
			// A SQLException can chain further exceptions, and each one is printed until
			// getNextException returns null.
			while (e != null) 
			{  // Unwrap SQL Exceptions
				System.out.println("SQLState: " + e.getSQLState());
				System.out.println("Message: " + e.getMessage());
				System.out.println("Vendor: " + e.getErrorCode());
				e = e.getNextException();
				System.out.println("");
			}	
		}
		catch(IOException e)
		{
			System.out.println("Exception: " + e);
			e.printStackTrace();
			
		}
	}


/* @summary: test getUserRatingList() with single user
   check two conditions: 1. Add rating 2. remove rating
*/   
	public int singleUserTest(int user)
	{
		// printout the information
		System.out.println("Check Item Array for User " + user + " ...");
		
		// initial
		int pass = 1;		

		// get the original Item Array for this user
		ItemRating[] itemArr = null;

		try
		{
			itemArr = engine.getUserRatingList(user);		
		}
		catch (Exception e)
		{
			pass = -1;
			System.out.println("Error Testing for getUserRatingList()");
			System.out.println("Exception:" + e);
			e.printStackTrace();
			return pass;
		}
		System.out.println("Originally User " + user + " rated " + itemArr.length + "items");
		System.out.println();

		// add new items 
 
		float rate = -1.0f;	
		Random r1 = new Random();		
		Random r2 = new Random();		
		for(int i = 0; i < 5 ; i++)
		{
			// nextFloat is in [0, 1), so the item lies in 1..maxItem-1 and maxItem itself is never
			// drawn. With maxItem 100 the range is 1 to 99.
			int item = (int)(r1.nextFloat()*(maxItem - 1) + 1);

			// check the original rate
			ItemRating itRating = null;
			try
			{
				itRating = engine.getRating(user, item);
			}
			catch (Exception e)
			{
				System.out.println("Exception:" + e);
				e.printStackTrace();
			}

			// A stored rating outside [minRating, maxRating] is replaced by a random value in [1,
			// maxRating). With maxRating 5 that runs from 1.0 up to just below 5.0. Otherwise the
			// new value is old/3 + 1, so 4.5 becomes 2.5. The rating therefore changes unless the
			// old one is 1.5.
			if(itRating == null || itRating.getRating() < minRating ||
				itRating.getRating() > maxRating)
				rate = r2.nextFloat()*(maxRating - 1.0f) + 1;
			else
				rate = itRating.getRating()/3.0f + 1;


			try
			{
				engine.setRating(user,item,rate);
			}
			catch (Exception e)
			{
				System.out.println("Exception:" + e);
				e.printStackTrace();
			}

		} // for(<5)


		// get the Item Array for this user again
		itemArr = null;

		try
		{
			itemArr = engine.getUserRatingList(user);		
		}
		catch (Exception e)
		{
			pass = -1;
			System.out.println("Error Testing for getUserRatingList()");
			System.out.println("Exception:" + e);
			e.printStackTrace();
			return pass;
		}
		System.out.println("After Add, User " + user + " rated " + itemArr.length + " items.");
		System.out.println();

		
		// remove the first 5 items in the list after sorting by rate 
		// we assume the length of the list is greater 5.	
		for(int i = 0; i < 5; i++)
		{
			try
			{
				// Removes the first five entries in the order the engine returned them. With fewer
				// than five, the out-of-range index throws inside the try and is only printed.
				engine.removeRating(user,itemArr[i].getItemID());
			}
			catch (Exception e)
			{
				System.out.println("Exception:" + e);
				e.printStackTrace();
			}
		} // for(<5)

		// get the item array again
		itemArr = null;
		try
		{
			itemArr = engine.getUserRatingList(user);		
		}
		catch (Exception e)
		{
			pass = -1;
			System.out.println("Error Testing for getUserRatingList()");
			System.out.println("Exception:" + e);
			e.printStackTrace();
			return pass;
		}
		System.out.println("After remove first 5 items, User " + user + " rated " + itemArr.length + " items.");
		System.out.println();

			// pass becomes -1 only when getUserRatingList throws. Failures in getRating, setRating
			// and removeRating are printed but do not fail the test.
			return pass;
		
	} // singleUserTest



 /* @summary: test getUserRatingList() with multi users
The method is: 1). Select 5 users;
                     2). call getUserRatingList, print the original number of items rated by each user;

                     3). change the rating of 5 items for each user;
                     4). call getUserRatingList again, print the number of items
                     
                     5). remove the first 5 items in the list for each user;
                     6). call getUserRatingList again, print the number of items
                     
   check two conditions: 1. Add rating 2. remove rating
*/	
	 public int multiUserTest() 
	{
		System.out.println("Check multi users ...");
		int pass = 1;		
		
		// select 5 users, 
		ItemRating[][] itemArr = new ItemRating[5][];
		int[] user = new int[5];
		Random r1 = new Random();
		for(int i = 0; i < user.length; i++)
		{
			// Users are drawn independently from 1..maxUser-1, so the same user may appear more
			// than once.
			user[i] = (int)(r1.nextFloat() * (maxUser - 1)+ 1);

			// get the original Item Array for this user
			try
			{	
				itemArr[i] = engine.getUserRatingList(user[i]);		
			}
			catch (Exception e)
			{
				pass = -1;
				System.out.println("Error Testing for getUserRatingList()");
				System.out.println("Exception:" + e);
				e.printStackTrace();
				return pass;
			}
			System.out.println("Originally User " + user[i] + " rated " + itemArr[i].length + " items.");
		}	

		System.out.println();

		// add 5 new items 
		float rate = -1.0f;
			Random r2 = new Random();		
		for(int i = 0; i < user.length ; i++)
		{
			for(int k = 0; k < 5; k++)
			{
				int item = (int)(r1.nextFloat()*(maxItem - 1) + 1);

				// check the original rate
				ItemRating itRating = null;

				try
				{
					itRating = engine.getRating(user[i], item);
				}
				catch (Exception e)
				{
					// On failure the rating is read straight from the database for comparison. A
					// value of -1 there means no row matched or the query failed.
					System.out.println("Exception:" + e + " user " + user[i] + "item " + item + "in DB " + getRating(user[i], item)) ;
					e.printStackTrace();
				}

				if(itRating == null || itRating.getRating() < minRating ||
				itRating.getRating() > maxRating)
					rate = r2.nextFloat()*(maxRating - 1.0f) + 1;
				else
					rate = itRating.getRating()/3 + 1;

				try
				{
					engine.setRating(user[i],item,rate);
				}
				catch (Exception e)
				{
					System.out.println("Exception:" + e);
					e.printStackTrace();
				}
			} // for(k<5)

			// get the Item Array for this user again
			itemArr[i] = null;
			try
			{	
				itemArr[i] = engine.getUserRatingList(user[i]);		
			}
			catch (Exception e)
			{
				pass = -1;
				System.out.println("Error Testing for getUserRatingList()");
				System.out.println("Exception:" + e);
				e.printStackTrace();
				return pass;
			}
			System.out.println("After Add 5 items, User " + user[i] + " rated " + itemArr[i].length + " items.");

		} // for user.length

		System.out.println();

		// remove the first 5 items in the list after sorting by rate
		// for each user
		for(int i = 0; i < user.length; i++)
		{
			// check the length of the array first
			int n = 5;
			// Clamped so that a user with fewer than five ratings has only the available entries
			// removed.
			if(itemArr[i].length < n)
			{
				n =itemArr[i].length;
			}

			for(int k = 0; k < n; k++)
			{	
				try
				{
					engine.removeRating(user[i],itemArr[i][k].getItemID());
				}
				catch (Exception e)
				{
					System.out.println("Exception:" + e);
					e.printStackTrace();
				}
			} // for(<n)

			// get the item array again
			itemArr[i] = null;
			try
			{	
				itemArr[i] = engine.getUserRatingList(user[i]);		
			}
			catch (Exception e)
			{
				pass = -1;
				System.out.println("Error Testing for getUserRatingList()");
				System.out.println("Exception:" + e);
				e.printStackTrace();
				return pass;
			}
			System.out.println("After remove first 5 items, User " + user[i] + " rated " + itemArr[i].length + " items.");
		} // for(user)

		System.out.println();

		return pass;

	} // end multiUserTest()

	 /** @summary: run the test with illegal elements, 
                    User <= 0, User > max User */
    public int illegalParamTest()
    {
		System.out.println("Checking the illegal elements...");
		int pass = 1;		

		ItemRating[] itemArr = null;

		// test with Users <= 0
		int user = 0;
		// Tries users 0, -1, -2, -3 and -4. A CFIllegalParameterException is the expected outcome
		// and does not fail the test, but any other exception does.
		for(int i = 0; i < 5; i++)
		{		
			try
			{	
				itemArr = engine.getUserRatingList(user);		
			}
			catch (CFIllegalParameterException e)
			{
				System.out.println("Exception: " + e);
			}
			catch (Exception e)
			{
				pass = -1;
				System.out.println("Error Testing for getUserRatingList()");
				System.out.println("Exception:" + e);
				e.printStackTrace();
			}
			if( itemArr != null)
			System.out.println("User " + user + " rated " + itemArr.length + " items.");

			user--;
		}

		System.out.println();

		// test with user > maxUser			
		itemArr = null;
		// Tries maxUser+1 through maxUser+5, so with maxUser 200 these are 201 to 205.
		user = maxUser + 1;
		for(int i = 0; i < 5; i++)
		{		
			try
			{	
				itemArr = engine.getUserRatingList(user);		
			}
			catch (CFIllegalParameterException e)
			{
				System.out.println("Exception: " + e);
			}
			catch (Exception e)
			{
				pass = -1;
				System.out.println("Error Testing for getUserRatingList()");
				System.out.println("Exception:" + e);
				e.printStackTrace();
			}
			if(itemArr != null)
			System.out.println("User " + user + " rated " + itemArr.length + " items.");
			user++;
		}

		System.out.println();

		return pass;
	}

//************** Auxiliary method ***********************  
/*  @summary Makes a connection to the database using the JDBC settings
  from the loaded properties.

  @see Connection
*/
    private Connection getConnection()
	throws SQLException, IOException
    {
		// get jdbc driver,  url, userName and password
		// from cfserver.properties.
		  
		String drivers = SystemProperties.getString("CFServer.jdbc.drivers");
		// DriverManager loads the driver classes named in the jdbc.drivers system property, so
		// this is set before the connection is requested.
		if(drivers != null)
		  System.setProperty("jdbc.drivers", drivers);
	  
		String url = SystemProperties.getString("CFServer.jdbc.url");
		String username = SystemProperties.getString("CFServer.jdbc.username");
		String password = SystemProperties.getString("CFServer.jdbc.password");
	  
		return DriverManager.getConnection(url, username, password);

	} // end getConnection()


/*
  @summary Get the rating of this user for this item
  *
  @param user ID of user
  @param item ID of item 
  @return the user's rating 
  rate = -1 means DBprob

*/  

	private float getRating(int user, int item)
	{
	
		// -1 is returned when no row matches or the query fails.
		float rating = -1;
		// connection to the db to get ratings and item names
		String query = "SELECT " + ratingFieldName + " FROM " + ratingTableName + 			
			" WHERE " + userFieldName + " = " + user + " and "
			+ itemFieldName + " = " + item;

		// create connection to db
		Connection conn = null;
		ResultSet rs = null;		
			
		try
		{
			// create connection to db
			conn = getConnection();	
			stmt = conn.createStatement();
			// get the rating from the database
			rs = stmt.executeQuery(query);
			
		}
		catch(SQLException ex)
		{
			System.out.println("Fatal Database Error: " + ex);
			ex.printStackTrace();
		}
		catch(Exception e)
		{
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}

		try
		{
			// get the column values from DB
			if(rs != null  && rs.next())
			{
				rating = rs.getFloat(1);
			}

			// close all
			if (rs != null) rs.close();
			if (conn != null) conn.close();
		}
		catch(SQLException e)
		{
			System.out.println("SQLException:");
			e.printStackTrace();
		}

		return rating;
	}

/** 
  Test Sequence
*/
    public void testSeq()
    {
		System.out.println("############################");
		System.out.println("Test for getUserRatingList() ...");
		System.out.println("############################");
		System.out.println("");

		// initial
		int pass = 1;		
		int t = -1;
		Random r = new Random();

		// run single user test 	
		System.out.println("Start Single User Test ... ");
		System.out.println("");

		// Each of the five single-user runs uses a new random user from 1..maxUser-1.
		for(int i = 0; i < 5; i++ )
		{
			// get new user for each run		
			int user = (int)(r.nextFloat()*(maxUser - 1) + 1);
			t = singleUserTest(user);
			if(t < 0)
			{
				pass = -1;
			}
		} // for(<5)

		// run multi user test
		System.out.println("Start Multi User Test ... ");
		System.out.println("");

		t =-1;
		t = multiUserTest();
		if(t < 0)
		{
			pass = -1;
		}
		
		// run illegal param test
		System.out.println("Start illegal param Test ... ");
		System.out.println("");

		t =-1;
		t = illegalParamTest();
		if(t < 0)
		{
			pass = -1;
		}

		System.out.println();

		if(pass >= 0)
		{
			System.out.println("------ Pass! getUserRatingList() Test! ------");
			// The verdict goes to both streams, so it still appears on the console when stdout is
			// redirected.
			System.err.println("------ Pass! getUserRatingList() Test! ------");
		}
		else
		{
			System.out.println("------ Fail! getUserRatingList() Test! ------");
			System.err.println("------ Fail! getUserRatingList() Test! ------");
		}

		System.out.println();

    } // end testSeq()

}
