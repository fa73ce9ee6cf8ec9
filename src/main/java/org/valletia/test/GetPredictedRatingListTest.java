/*
 * Runs CFEngine.getPredictedRatingList against a ratings database and prints each prediction next
 * to the rating stored for that user and item, which it reads directly over JDBC. The constructor
 * loads CFServer.properties and reads the table names, column names and rating bounds. It also
 * finds the largest user and item ids, which later limit every random pick. testSeq runs the
 * single-item, five-item, multi-user and illegal-parameter tests in that order and folds their
 * results into one pass or fail line. The five-item and multi-user tests change the user's ratings
 * through setRating and removeRating between rounds, so running them changes stored data.
 */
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
import org.valletia.server.ItemPrediction;
import org.valletia.server.SystemProperties;

public class GetPredictedRatingListTest {

    /**
     * Engine under test. The constructor only prints a notice when it is null; each later engine
     * call would then throw, and the generic Exception handlers in the tests would turn that into
     * a -1 result.
     */
    private CFEngine engine = null;

    /**
     * Table and column names are set by every constructor call and concatenated straight into the
     * SQL built by the constructor, getRating and getItems. Because they are static, a second
     * instance overwrites them for the first.
     */
    private static String ratingTableName;
    private static String userFieldName;
    private static String itemFieldName;
    private static String ratingFieldName;


    /**
     * Bounds read from properties, defaulting to 0. A stored rating outside them makes the tests
     * pick a random new rating; this includes the -1 that getRating returns when no row exists.
     */
    private float minRating = 0;
    private float maxRating = 0;

    /**
     * Shared by every query helper, each of which reassigns it with a new Statement from its own
     * connection.
     */
    private static Statement stmt = null;

    /**
     * Largest user and item ids in the ratings table. Random ids are built as (int)(f*(max-1)+1)
     * with f in [0,1), giving 1..max-1. For example, with maxItem 100 and f 0.999 the result is
     * (int)99.9 = 99, so max itself is never drawn. If the query failed and max stayed 0, the
     * result is 0 or 1.
     */
    private int maxUser = 0;
    private int maxItem = 0;

    public GetPredictedRatingListTest(CFEngine cfEngine) {

   	this.engine = cfEngine;
   	
   	if(engine == null){
                System.out.println("engine is null");
   	}

   	// The install directory comes from the cf.path system property and falls back to the working
   	// directory, so the file read is <dir>/lib/CFServer.properties.
   	String installdir = System.getProperty("cf.path", ".");
   	String filename = new StringBuffer(installdir).append("/lib/").
   			append("CFServer.properties").toString();
   	SystemProperties.loadProperties(filename);
        
   	minRating = SystemProperties.getFloat("CFServer.db.minRating", (float)0.0);
   	maxRating = SystemProperties.getFloat("CFServer.db.maxRating", (float)0.0);
   	ratingTableName = SystemProperties.getString("CFServer.db.ratingsTable", "");
   	userFieldName = SystemProperties.getString("CFServer.db.userField", "");
   	itemFieldName = SystemProperties.getString("CFServer.db.itemField", "");
   	ratingFieldName = SystemProperties.getString("CFServer.db.ratingField", "");
        
   	// Builds SELECT MAX(user column), MAX(item column) FROM the ratings table, which returns one
   	// row with two columns.
   	String query = new StringBuffer("SELECT MAX(").append(userFieldName).
   			append("), MAX(").append(itemFieldName).append(") FROM ").
   			append(ratingTableName).toString();

   	Connection conn = null;
   	ResultSet rs = null;

   	try {
            conn = getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            if (rs != null) {
                // The break means only the first row is read, which is all an aggregate query
                // returns.
                while (rs.next()) {
                    maxUser = rs.getInt(1);
                    maxItem = rs.getInt(2);
                    break;
                }
            }

            // Closing happens inside the try, so it runs only when every earlier step succeeded.
            rs.close();
            conn.close();
   	}
   	catch (SQLException e)
   	{
            // Walks the chain linked by getNextException and prints the state, message and vendor
            // code of each link. The return leaves maxUser and maxItem at whatever they held, 0 if
            // the row was never read.
            SQLException e1 = e;
            System.out.println("SQLException:");
            while (e1 != null)
            {
                System.out.println(new StringBuffer("SQLState: ").append(
                                e1.getSQLState()).toString());
                System.out.println(new StringBuffer("Message: ").append(e1.getMessage()).toString());
                System.out.println(new StringBuffer("Vendor: ").append(e1.getErrorCode()).toString());
                e1 = e1.getNextException();
                System.out.println("");
            }
            return;
   	}
   	catch (IOException e) {
            // An IOException from the connection helper is printed, and construction then finishes
            // with whatever fields were already set.
            System.out.println(new StringBuffer("Exception: ").append(e).toString());
            e.printStackTrace();
   	}
    }


    /**
     * Asks for one random item and returns 1, or -1 if the engine throws. The DB column shows -1
     * whenever the user has no stored rating for that item, which is likely for a random pick.
     */
    public int singleItemTest1(int user){
   		
        System.out.println(new StringBuffer("Check randomly selected Single Item ").
                        append("List for User ").append(user).append(" ...").toString());

        int pass = 1;
        Random r = new Random();
        int[] item = new int[1];
        
        //choose an item randomly
        item[0] = (int)(r.nextFloat()*(maxItem-1) + 1);

   	ItemPrediction[] pred = null;
   	try{
            pred = engine.getPredictedRatingList(user, item);
   	}
   	catch (Exception e) {
            pass = -1;
            System.out.println("Error Testing for getPredictedRatingList()");
            System.out.println(new StringBuffer("Exception: ").append(e).toString());
            e.printStackTrace();
            return pass;
   	}
   	
   	// Every element is printed with the stored rating of item[0], which matches the element only
   	// because the request holds a single item.
   	for(int i = 0; i<pred.length; i++){
            System.out.println(new StringBuffer("\tItem ").append(pred[i].getItemID()).
                append("\tgetPredictedItemList(): ").append(pred[i].getPrediction()).
                append("\tin DB: ").append(getRating(user, item[0])).toString());
   	}

        System.out.println("");
   	return pass;
    }

    /**
     * Picks one of the items the user has actually rated, so the DB column holds a real rating to
     * compare with. It returns 0 without calling the engine when the user has no ratings; testSeq
     * does not count 0 as a failure.
     */
    public int singleItemTest2(int user){
   	
        System.out.println(new StringBuffer("Check existed Single Item List for User ").
                append(user).append(" ...").toString());
   	
	int pass = 1;
	Random r = new Random();
	int[] item = new int[1];

	//choose an existed item randomly
	Vector v = getItems(user);
	int length = v.size();
	if(length <=0){
            System.out.println("\t no item available.");
            return 0;
	}

	// (int)(f*length) gives an index from 0 to length-1. For example, with length 4 and f 0.8 the
	// index is (int)3.2 = 3.
	item[0] = ((Integer)v.get((int)(r.nextFloat()*length))).intValue();

   	ItemPrediction[] pred = null;
   	try{
            pred = engine.getPredictedRatingList(user, item);
   	}
   	catch (Exception e) {
            pass = -1;
            System.out.println("Error Testing for getPredictedRatingList()");
            System.out.println(new StringBuffer("Exception: ").append(e).toString());
            e.printStackTrace();
            return pass;
   	}
   	
   	for(int i = 0; i<pred.length; i++){
            System.out.println(new StringBuffer("\tItem ").append(pred[i].getItemID()).
                append("\tgetPredictedItemList(): ").append(pred[i].getPrediction()).
                append("\tin DB: ").append(getRating(user, item[0])).toString());
   	}

        System.out.println("");
   	return pass;
    }

    /**
     * Sends the same five-item array four times. The first call sees the original ratings. The
     * second comes after rating items 0 to 2. The third comes after removing items 0 and 1 and
     * rating item 4. The fourth comes after item 4 is overwritten with item 0. Any engine
     * exception returns -1 at once; setRating and removeRating failures are only printed.
     */
    public int fiveItemTest(int user){
   	
        System.out.println(new StringBuffer("Check 5 Items for User ").append(user).
            append(" ...").toString());
   	
        int pass = 1;
        Random rdm = new Random();
        int[] item = new int[5];

        ItemPrediction[] pred = null;
   	
        //first round, get predicted ratings
   	for(int i = 0; i<5; i++){
            // Picks are independent, so the same item can appear more than once even before the
            // deliberate duplicate at the end.
            item[i] = (int)(rdm.nextFloat()*(maxItem-1) + 1);
   	}
   	
   	System.out.println("  Originally");
   	try{
            pred = engine.getPredictedRatingList(user, item);
   	}
   	catch (Exception e) {
            pass = -1;
            System.out.println("Error Testing for getPredictedRatingList()");
            System.out.println(new StringBuffer("Exception: ").append(e).toString());
            e.printStackTrace();
            return pass;
   	}
   	
   	// pred[i] is read by position, so the results are taken to match the order of item.
   	for(int i = 0; i<5; i++){
            float r = getRating(user, item[i]);
            System.out.println(new StringBuffer("\tItem ").append(item[i]).
                append("\tgetPredictedRatingList(): ").append(pred[i].getPrediction()).
                append("\tin DB: ").append(r).toString());

            //then set ratings for first 3 items of this list
            if(i<3){
                // An out-of-range or missing (-1) rating becomes f*(maxRating-1)+1, for example
                // 3.0 when maxRating is 5 and f is 0.5. An in-range rating r becomes 1+r/3, for
                // example 4 becomes about 2.33, so the stored value changes in either case.
                if((r < minRating) || (r > maxRating))
                    r = rdm.nextFloat()*(maxRating - 1) + 1;
                else r = 1 + r/3;
                try{
                    // A failed setRating is printed but does not change pass, so only prediction
                    // calls can fail the test.
                    engine.setRating(user, item[i], r);
                }
                catch (Exception e) {
                    System.out.println(new StringBuffer("Exception: ").append(e).toString());
                    e.printStackTrace();
                }

           }
   	}
   	
   	//second round, get predicted rating list for these 5 items
   	pred = null;
   	try{
            pred = engine.getPredictedRatingList(user, item);
   	}
   	catch (Exception e) {
            pass = -1;
            System.out.println("Error Testing for getPredictedRatingList()");
            System.out.println(new StringBuffer("Exception: ").append(e).toString());
            e.printStackTrace();
            return pass;
   	}
   	System.out.println("  After rate first 3 items");
   	
   	for(int i = 0; i<5; i++){
            float r = getRating(user, item[i]);
            System.out.println(new StringBuffer("\tItem ").append(item[i]).
                    append("\tgetPredictedRatingList():: ").append(pred[i].getPrediction()).
                    append("\tin DB: ").append(r).toString());

            // Removes the ratings of items 0 and 1, which were just set in the first round.
            if(i<2){
                try{
                    engine.removeRating(user, item[i]);
                }
                catch (Exception e) {
                    System.out.println(new StringBuffer("Exception: ").append(e).toString());
                    e.printStackTrace();
                }
            }
            // Only index 4 satisfies i>3, so in this round one item is rated, using the same rule
            // as the first round.
            if(i>3){
                //rate the last items of this list
                if((r<minRating) || (r>maxRating))
                    r = rdm.nextFloat()*(maxRating-1) + 1;
                else r = 1 + r/3;
                try{
                    engine.setRating(user, item[i], r);
                }
                catch (Exception e) {
                    System.out.println(new StringBuffer("Exception: ").append(e).toString());
                    e.printStackTrace();
                }
            }    	   
   	}
   	
   	//third round, get predicted list again for these 5 items
   	pred = null;
   	try{
            pred = engine.getPredictedRatingList(user, item);
   	}
   	catch (Exception e) {
            pass = -1;
            System.out.println("Error Testing for getPredictedRatingList()");
            System.out.println(new StringBuffer("Exception: ").append(e).toString());
            e.printStackTrace();
            return pass;
   	}
   	System.out.println("  After remove first 2 ratings, rate last 2 items");
   	for(int i = 0; i<5; i++){
            System.out.println(new StringBuffer("\tItem ").append(item[i]).
                    append("\tgetPredictedRatingList(): ").append(pred[i].getPrediction()).
                    append("\tin DB: ").append(getRating(user, item[i])).toString());
   	}

   	//to test for duplicate items
   	item[4] = item[0];
   	pred = null;
   	try{
            pred = engine.getPredictedRatingList(user, item);
   	}
   	catch (Exception e) {
            pass = -1;
            System.out.println("Error Testing for getPredictedRatingList()");
            System.out.println(new StringBuffer("Exception: ").append(e).toString());
            e.printStackTrace();
            return pass;
   	}
   	
   	System.out.println("  Duplicate one item");
   	for(int i = 0; i<5; i++){
            System.out.println(new StringBuffer("\tItem ").append(item[i]).
                    append("\tgetPredictedRatingList(): ").append(pred[i].getPrediction()).
                    append("\tin DB: ").append(getRating(user, item[i])).toString());
   	}
   	
   	System.out.println();
   	return pass;
    }


    /**
     * Draws 20 items once and shares them across five random users. Each user goes through three
     * prediction rounds with rating changes in between. rdm1 supplies both the item ids and the
     * new ratings, and rdm2 supplies the user ids. Any prediction exception returns -1 at once,
     * leaving later users untested.
     */
    public int multiUserTest1(){
   	
   	System.out.println("Check multi users ...");
   	
   	int pass = 1;
   	Random rdm1 = new Random();
   	int[] item = new int[20];
   	int[] user = new int[5];
   	ItemPrediction pred[][] = new ItemPrediction[5][];
   		   	
   	for(int i = 0; i<20; i++){
   		item[i] = (int)(rdm1.nextFloat()*(maxItem-1) + 1);
   	}

   	Random rdm2 = new Random();
   	for(int i = 0; i<5; i++){
   		// Each user id falls in 1..maxUser-1 by the same formula used for items; two of the five
   		// users can coincide.
   		user[i] = (int)(rdm2.nextFloat() * (maxUser-1) + 1);
   		
   		//get the predicted rating list
   		try{
   			pred[i] = engine.getPredictedRatingList(user[i], item);
   		}
   	   	catch (Exception e) {
   	   		pass = -1;
 		    System.out.println("Error Testing for getPredictedRatingList()");
 		    System.out.println(new StringBuffer("Exception: ").append(e).toString());
 		    e.printStackTrace();
 		    return pass;
 	  	}

   		System.out.println(new StringBuffer("  User ").append(user[i]).toString());
   		System.out.println("\tOriginally");
   		// pred[i][k] is read for k up to 19, so the result is taken to have one entry per
   		// requested item, in order.
   		for(int k = 0; k<20; k++){
   			float r = getRating(user[i], item[k]);
   			System.out.println(new StringBuffer("\t\tItem ").append(item[k]).
                                    append("\tgetPredictedRatingList(): ").append(pred[i][k].getPrediction()).
   					append("\tin DB: ").append(r).toString());

                    //then set ratings for first 3 items of this list
   			if(k<3){
                            // Uses the same replacement rule as fiveItemTest: out-of-range or -1
                            // becomes a random value in [1, maxRating), and an in-range r becomes
                            // 1+r/3.
                            if((r < minRating) || (r > maxRating))
                                r = rdm1.nextFloat()*(maxRating - 1) + 1;
                            else r = 1 + r/3;
   				try{
   					engine.setRating(user[i], item[k], r);
   				}
   			   	catch (Exception e) {
   			   		System.out.println(new StringBuffer("Exception: ").append(e).toString());
   		 		    e.printStackTrace();
   		 	  	}

            	   }
   		}
   		
   		// 2nd get predicted list
   		pred[i] = null;
   		try{
   			pred[i] = engine.getPredictedRatingList(user[i], item);
   		}
   	   	catch (Exception e) {
   	   		pass = -1;
 		    System.out.println("Error Testing for getPredictedRatingList()");
 		    System.out.println(new StringBuffer("Exception: ").append(e).toString());
 		    e.printStackTrace();
 		    return pass;
 	  	}
   		
   		System.out.println("\tAfter rate first 3 items");
   	   	for(int k = 0; k<20; k++){
   	   		float r = getRating(user[i], item[k]);
   	   		System.out.println(new StringBuffer("\t\tItem ").append(item[k]).
   					append("\tgetPredictedRatingList(): ").append(pred[i][k].getPrediction()).
   					append("\tin DB: ").append(r).toString());

   		    // Removes items 0 and 1 from the three rated in the first round, leaving only item 2
   		    // rated from that round.
   		    if(k<2){
   		    	try{
   		    		engine.removeRating(user[i], item[k]);
   		    	}
   		   	   	catch (Exception e) {
   		   	   		System.out.println(new StringBuffer("Exception: ").append(e).toString());
   		 		    e.printStackTrace();
   		 	  	}
                    }
   		    // k>14 selects indices 15 to 19, which are the five items rated in this second round.
   		    if(k>14){
   		        if((r < minRating)||(r > maxRating)) 
   		        	r = rdm1.nextFloat()*(maxRating-1) + 1;
   		        else r = 1 + r/3;
   		        
   		    	try{
   					engine.setRating(user[i], item[k], r);
   				}
   			   	catch (Exception e) {
   			   		System.out.println(new StringBuffer("Exception: ").append(e).toString());
   		 		    e.printStackTrace();
   		 	  	}
   		     }
   				
   	   	}
   	   	
   	   	// 3rd get predicted list
   	   	pred[i] =null;
   	   	try{
   	   	    pred[i] = engine.getPredictedRatingList(user[i], item);
   	    }
   	   	catch (Exception e) {
   	   		pass = -1;
 		    System.out.println("Error Testing for getPredictedRatingList()");
 		    System.out.println(new StringBuffer("Exception: ").append(e).toString());
 		    e.printStackTrace();
 		    return pass;
 	  	}
   	   	
   	   	System.out.println("\tAfter rate last 5 items, remove first 2 items");
   	   	for(int k = 0; k<20; k++){
   	   		float r = getRating(user[i], item[k]);
   	   		System.out.println(new StringBuffer("\t\tItem ").append(item[k]).
   					append("\tgetPredictedRatingList(): ").append(pred[i][k].getPrediction()).
   					append("\tin DB: ").append(r).toString());
   	   	}
   	}

   	System.out.println();
   	return pass;
   	
    }

    /**
     * Feeds out-of-range users, out-of-range items and a null list. CFIllegalParameterException is
     * the expected outcome and is only printed, while any other exception sets pass to -1. The
     * method never returns early, so every case runs and the result is 1 or -1.
     */
    public int illegalParamTest(){
   	
   	System.out.println("Checking the illegal elements...");
   	
   	int pass = 1;
   	Random r1 = new Random();
   	int[] item = null;
   	
   	//illegal user range
   	int user = 1;
   	for(int k = 0; k<5; k++){
   		item = new int[5];
   		ItemPrediction[] pred = null;
   		
   		for(int i = 0; i<5; i++){
   			item[i] = (int)(r1.nextFloat()*(maxItem-1) + 1);
   		}

   		try{
   			pred = engine.getPredictedRatingList(user, item);
   		}
   		catch(CFIllegalParameterException e){
                    System.out.println(new StringBuffer("Exception: ").append(e).toString());
   		}
   		catch (Exception e) {
   			pass = -1;
 		    System.out.println("Error Testing for getPredictedRatingList()");
 		    System.out.println(new StringBuffer("Exception: ").append(e).toString());
 		    e.printStackTrace();
 	  	}

   		System.out.println(new StringBuffer("  For User ").append(user).toString());
   	   	// pred stays null when the engine threw, so that case prints only the user line.
   	   	if(pred != null){
   	   		for(int i = 0; i<pred.length; i++){
   	   			System.out.println(new StringBuffer("\tItem ").append(item[i]).
   						append("\tgetPredictedRatingList(): ").append(pred[i].getPrediction()).
   						append("\tin DB ").append(getRating(user, item[i])).toString());
   	   		}
   	   	}
   		user--;
   	}
   	
   	System.out.println();
   	
   	// Tries users maxUser+1 through maxUser+5, one past the largest id found and upward.
   	user = maxUser + 1;
   	for(int k = 0; k<5; k++){
   		item = new int[5];
   		ItemPrediction[] pred = null;
   		
   		for(int i = 0; i<5; i++){
   			item[i] = (int)(r1.nextFloat()*(maxItem-1) + 1);
   		}

   		try{
   			pred = engine.getPredictedRatingList(user, item);
   		}
   		catch(CFIllegalParameterException e){
                    System.out.println(new StringBuffer("Exception: ").append(e).toString());
   		}
   		catch (Exception e) {
   			pass = -1;
 		    System.out.println("Error Testing for getPredictedRatingList()");
 		    System.out.println(new StringBuffer("Exception: ").append(e).toString());
 		    e.printStackTrace();
 	  	}

   		System.out.println(new StringBuffer("  For User ").append(user).toString());
   	   	if(pred != null){
   	   		for(int i = 0; i<pred.length; i++){
   	   			System.out.println(new StringBuffer("\tItem ").append(item[i]).
   						append("\tgetPredictedRatingList(): ").append(pred[i].getPrediction()).
   						append("\tin DB ").append(getRating(user, item[i])).toString());
   	   		}
   	   	}
   		user++;
   	}
   	
   	System.out.println();
   	
   	//illegal item range
   	Random r2 = new Random();
   	item = new int[5];
   	// i counts up while k counts down, giving item = {2, 1, 0, -1, -2}, a mix of valid and
   	// non-positive ids.
   	for(int i = 0, k = 2; i<5; i++, k--){
   		item[i] = k;
   	}
   	for(int k = 0; k<3; k++){
   		// Each of the three rounds draws a fresh valid user in 1..maxUser-1 and sends the same
   		// item array.
   		user = (int)(r2.nextFloat()*(maxUser-1) + 1); 
   		ItemPrediction[] pred = null;
   		try{
   			pred = engine.getPredictedRatingList(user, item);
   		}
   		catch(CFIllegalParameterException e){
                    System.out.println(new StringBuffer("Exception: ").append(e).toString());
   		}
   		catch (Exception e) {
   			pass = -1;
 		    System.out.println("Error Testing for getPredictedRatingList()");
 		    System.out.println(new StringBuffer("Exception: ").append(e).toString());
 		    e.printStackTrace();
 	  	}

   		System.out.println(new StringBuffer("  For User ").append(user).toString());
   	   	if(pred != null){
   	   		for(int i = 0; i<pred.length; i++){
   	   			System.out.println(new StringBuffer("\tItem ").append(item[i]).
   						append("\tgetPredictedRatingList(): ").append(pred[i].getPrediction()).
   						append("\tin DB ").append(getRating(user, item[i])).toString());
   	   		}
   	   	}

   	}
   	
   	System.out.println();
   	
   	// Reuses the five-slot array as maxItem-2 through maxItem+2. For example, with maxItem 100 the
   	// items are 98, 99, 100, 101 and 102, which straddle the upper bound.
   	int k = maxItem - 2;
   	for(int i = 0; i<5; i++){
   		item[i] = k++;
   	}

   	for(int n = 0; n<3; n++){
   		user = (int)(r2.nextFloat()*(maxUser-1) + 1); 
   		ItemPrediction[] pred = null;
   		try{
   			pred = engine.getPredictedRatingList(user, item);
   		}
   		catch(CFIllegalParameterException e){
                    System.out.println(new StringBuffer("Exception: ").append(e).toString());
   		}
   		catch (Exception e) {
   			pass = -1;
 		    System.out.println("Error Testing for getPredictedRatingList()");
 		    System.out.println(new StringBuffer("Exception: ").append(e).toString());
 		    e.printStackTrace();
 	  	}

   		System.out.println(new StringBuffer("  For User ").append(user).toString());
   	   	if(pred != null){
   	   		for(int i = 0; i<pred.length; i++){
   	   			System.out.println(new StringBuffer("\tItem ").append(item[i]).
   						append("\tgetPredictedRatingList(): ").append(pred[i].getPrediction()).
   						append("\tin DB ").append(getRating(user, item[i])).toString());
   	   		}
   	   	}

   	}

   	System.out.println();
   	
   	//NULL Item list is not allowed
   	user = (int)(r1.nextFloat()*(maxUser-1) + 1);
   	ItemPrediction[] pred = null;
   	item = null;
   	try{
   		pred = engine.getPredictedRatingList(user, item);
   	}
   	catch(CFIllegalParameterException e){
            System.out.println(new StringBuffer("Exception: ").append(e).toString());
   	}
   	catch (Exception e) {
   		pass = -1;
 	    System.out.println("Error Testing for getPredictedRatingList()");
 	    System.out.println(new StringBuffer("Exception: ").append(e).toString());
 	    e.printStackTrace();
 	}

   	System.out.println();
   	return pass;
    }
    
    /**
     * Opens a new connection on every call; each caller must close it. A configured driver list is
     * copied into the jdbc.drivers system property before DriverManager is asked for a connection
     * using the url, username and password from properties.
     */
    private Connection getConnection()
   	 throws SQLException, IOException {
   	    
        String drivers = SystemProperties.getString("CFServer.jdbc.drivers");

        if (drivers != null){
            System.setProperty("jdbc.drivers", drivers);
        }

        // get connection from DriverManager
        String url = SystemProperties.getString("CFServer.jdbc.url");
        String username = SystemProperties.getString("CFServer.jdbc.username");
        String password = SystemProperties.getString("CFServer.jdbc.password");
        
	return DriverManager.getConnection(url, username, password);
    }
    
    /**
     * Returns the stored rating of the first matching row. It returns -1 when there is no row or
     * when the query or connection fails, and callers treat that -1 as an out-of-range value.
     */
    private float getRating(int user, int item){
    	float rating = (float)-1.0;
    	
    	// Builds SELECT rating column FROM table WHERE user column = user and item column = item,
    	// with both ids written in as plain integers.
    	String query = new StringBuffer("SELECT ").append(ratingFieldName).append(" FROM ").
    			append(ratingTableName).append(" WHERE ").append(userFieldName).
    			append(" = ").append(user).append(" and ").append(itemFieldName).
    			append(" = ").append(item).toString();
    	
   	    Connection conn = null;
   	    ResultSet rs = null;

   	    try
   	    {
   	    	conn = getConnection();
   	    	stmt = conn.createStatement();
   	    	rs = stmt.executeQuery(query);
   	    }
   	    catch (SQLException ex)
   	    {
   	    	System.out.println(new StringBuffer("Fatal Database Error: ").
   	    			append(ex).toString());
   	    	ex.printStackTrace();
   	    }
   	    catch (Exception e)
   	    {
   	    	System.out.println(new StringBuffer("Exception: ").append(e).toString());
   	    	e.printStackTrace();
   	    }
   	        
   		// The second block runs even when the first one failed; rs is then null, so nothing is
   		// read and -1 is returned.
   		try
   		{
   			if (rs != null) {
   		    	while (rs.next()) {
   		    		rating = rs.getFloat(1);
   		    		break;
   		    	}
   		    }
   		    if (rs != null) rs.close();
   		    if (conn != null) conn.close();
   		}
   		catch (SQLException e)
   		{
   		    System.out.println("SQLException:");
   		    e.printStackTrace();
   		}

   		return rating;
   	}
    
    /**
     * Returns the user's rated item ids as Integer elements in ascending order. The result is
     * empty when the user has no rows or when the query fails.
     */
    private Vector getItems(int user){
   	Vector items = new Vector();
   	
   	String query = new StringBuffer("SELECT ").append(itemFieldName).
   			append(" FROM ").append(ratingTableName).append(" WHERE ").
   			append(userFieldName).append(" = ").append(user).
                        append(" order by ").append(itemFieldName).toString();
   	
            Connection conn = null;
            ResultSet rs = null;

            try
            {
                conn = getConnection();
                stmt = conn.createStatement();
                rs = stmt.executeQuery(query);
            }
            catch (SQLException ex)
            {
                System.out.println(new StringBuffer("Fatal Database Error: ").
                                append(ex).toString());
                ex.printStackTrace();
            }
            catch (Exception e)
            {
                System.out.println(new StringBuffer("Exception:").append(e).toString());
                e.printStackTrace();
            }
	        
   		try
   		{
   		    // The null check comes first so that a failed query skips the loop instead of calling
   		    // next on null.
   		    while ((rs != null) && (rs.next())) {
   		    	items.add(new Integer(rs.getInt(1)));
   		    }
   		    if (rs != null) rs.close();
   		    if (conn != null) conn.close();
   		}
   		catch (SQLException e)
   		{
   		    System.out.println("SQLException:");
   		    e.printStackTrace();
   		}

   		return items;
   	}

    /**
     * Runs singleItemTest1, singleItemTest2 and fiveItemTest for five random users each, then
     * multiUserTest1 once and illegalParamTest once. Any negative result marks the run as failed,
     * and multiUserTest1 is also failed on 0. A failing sub-test does not stop the later ones.
     */
    public void testSeq() {

   	System.out.println("################################");
   	System.out.println("Test for getPredictedRatingList() ...");
   	System.out.println("################################");
   	System.out.println("");
   	
   	int pass = 1;
   	Random r = new Random();
        System.out.println("  Start Single Item Test ... ");
   	System.out.println("");
   	for(int i = 0; i<5; i++){
            
            int user = (int)(r.nextFloat()*(maxUser-1) + 1);
            int t = singleItemTest1(user);
            if(t < 0) pass = -1;
                
   	}
   	for(int i = 0; i<5; i++){
            int user = (int)(r.nextFloat()*(maxUser-1) + 1);
            int t = singleItemTest2(user);
            if(t < 0) pass = -1;
   	}

	System.out.println("  Start Five Items Test ... ");
	System.out.println("");
	for(int i = 0; i<5; i++){
	
            int user = (int)(r.nextFloat()*(maxUser-1) + 1);
            int t = fiveItemTest(user);
            if(t < 0) pass = -1;
   	}

	System.out.println("  Start Multi User Test ... ");
	System.out.println("");
   	int t = multiUserTest1();
   	if(t <= 0) pass = -1;

	System.out.println("  Start illegal param Test ... ");
	System.out.println("");
   	t = illegalParamTest();
   	if(t < 0) pass = -1;

      	System.out.println();
   	// The verdict is printed to both standard output and standard error.
   	if(pass >= 0){
   		System.out.println("------ Pass! getPredictedRatingList() Test! ------");
   		System.err.println("------ Pass! getPredictedRatingList() Test! ------");
   	}
   	else {
   		System.out.println("------ Fail! getPredictedRatingList() Test! ------");
   		System.err.println("------ Fail! getPredictedRatingList() Test! ------");
   	}	
    System.out.println();
   }
}
