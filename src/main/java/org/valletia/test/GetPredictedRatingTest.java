/*
 * Drives a manual check of the engine's getPredictedRating(): the constructor reads the ratings
 * table and column names from CFServer.properties and records the highest user and item ids stored
 * there. Each test method draws random ids bounded by those maxima, asks the engine for a
 * prediction and prints it beside the rating stored in the database. testSeq runs every test in
 * turn and prints a Pass or Fail verdict, with each test returning 1 on success and -1 once an
 * unexpected exception occurs. The constructor must run before any test, and its static names and
 * Statement are shared by all instances, so a later instance overwrites them.
 */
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
import org.valletia.server.ItemPrediction;
import org.valletia.server.SystemProperties;

public class GetPredictedRatingTest {

  private CFEngine engine = null;
  private static String ratingTableName;
  private static String userFieldName;
  private static String itemFieldName;
  private static String ratingFieldName;
  private static Statement stmt = null;

  /**
   * Highest user id in the ratings table; stays 0 if the constructor's query fails, and then every
   * random user id becomes (int)(nextFloat()*(0-1)+1), which lies in (0,1] and truncates to 0
   * unless nextFloat() returns exactly 0.
   */
  private  int  maxUser = 0;
  private int   maxItem = 0;

  
  /**
   * Stores the engine, loads the properties and queries the id maxima that bound every later
   * random id. A null engine is only reported, so each later engine call throws inside a test's
   * try block and that test returns -1.
   */
  public GetPredictedRatingTest(CFEngine cfEngine)
  {
    engine = cfEngine;
    if(engine == null) System.out.println("engine is null");
    
    // The properties file is found under the cf.path system property, falling back to the working
    // directory, e.g. cf.path=base gives base/lib/CFServer.properties.
    String installdir = System.getProperty("cf.path", ".");
    String filename = installdir + "/lib/" + "CFServer.properties";
    SystemProperties.loadProperties(filename);

    ratingTableName = SystemProperties.getString("CFServer.db.ratingsTable", "");
    userFieldName = SystemProperties.getString("CFServer.db.userField", "");
    itemFieldName = SystemProperties.getString("CFServer.db.itemField", "");
    ratingFieldName =
      SystemProperties.getString("CFServer.db.ratingField", "");

    
    // One row holding both maxima, built from the configured column and table names.
    String query = new StringBuffer("SELECT MAX(").
       append(userFieldName).append("), MAX(").
       append(itemFieldName).append(") FROM ").
       append(ratingTableName).toString();

    Connection conn = null;
    ResultSet rs = null;
    try {
          conn = getConnection();
          stmt = conn.createStatement();
          rs = stmt.executeQuery(query);
          // MAX over an empty table yields SQL NULL, which getInt reads as 0, leaving the maxima
          // at 0.
          if (rs != null && rs.next()) {
            maxUser = rs.getInt(1);
            maxItem = rs.getInt(2);      
            
          }
          rs.close();
          conn.close();

        }
        catch (SQLException e) {
          // Walks the chain of SQLExceptions so every driver error is printed; the early return
          // leaves both maxima at 0.
          SQLException e1 = e;
          System.out.println("SQLException:");
          while (e1 != null) {
            System.out.println(new StringBuffer("SQLState: ").
              append(e1.getSQLState()).toString());
            System.out.println(new StringBuffer("Message: ").
              append(e1.getMessage()).toString());
            System.out.println(new StringBuffer("Vendor: ").
              append(e1.getErrorCode()).toString());
            e1 = e1.getNextException();
            System.out.println("");
          }
          return;
        }
        catch (IOException e) {
          // An IOException from getConnection is printed, and the constructor then ends normally
          // with the maxima unchanged.
          System.out.println(new StringBuffer("Exception: ").
            append(e).toString());
          e.printStackTrace();
        }
        
        
  }
  
  /**
   * Asks the engine about one random item for the given user and prints the prediction beside the
   * stored rating; returns -1 as soon as the engine throws, otherwise 1.
   */
  public int singleItemTest(int user)
  {
	  System.out.println(new StringBuffer("Check Existed single Item for User ").
		      append(user).append(" ...").
		      toString());    
	  int pass = 1;

	  //get a random item	 
	  Random r = new Random();	  
	  // nextFloat() is in [0,1), so ids run from 1 up to about maxItem - 1; with maxItem 100, a
	  // draw of 0.5 gives (int)(0.5*99+1) = 50.
	  int item = (int)(r.nextFloat() * (maxItem - 1) + 1);

	  ItemPrediction pred = null;

	  try{
		  pred = engine.getPredictedRating(user,item);	  			
	  }catch (Exception e) {
		  pass = -1;
		  System.out.println("Error Testing for getPredictedRating()");
		  System.out.println(new StringBuffer("Exception: ").
		      	     append(e).toString());
		  e.printStackTrace();
		  return pass;
	  }	  

	  // The in DB column shows -1 when the table has no row for this user and item, because that
	  // is getRating's default.
	  System.out.println(
		      new StringBuffer("\tItem ").append(item).
		     append("\tgetPredictedRating(): ").
		     append(pred.getPrediction()).
		     append("\tin DB: ").append(getRating(user,item)).toString());		

	  System.out.println("");	  
	  return pass;
  }
	    
  
  /**
   * Repeats the single-item check over five random items for one user, since the loop bound is 5,
   * and returns -1 at the first engine exception.
   */
  public int tenItemTest(int user)
  {
    
    System.out.println(new StringBuffer("Check 10 Items for User ").
      append(user).append(" ...").
      toString());

    int pass = 1;

      
    //get a random item
     
     Random r = new Random();
       

      
         for(int i=0;i<5;i++) {

          // Each pass draws a fresh id, so the same item can come up twice.
          int item = (int)(r.nextFloat() * (maxItem - 1) + 1);

          ItemPrediction pred = null;


          try {
            pred = engine.getPredictedRating(user,item);

          }
          catch (Exception e) {

            pass = -1;
            System.out.println("Error Testing for getPredictedRating()");
            System.out.println(new StringBuffer("Exception: ").
        	   append(e).toString());
            e.printStackTrace();
            return pass;
            
          } 	  	  		

          System.out.println(
      	    new StringBuffer("\tItem ").append(item).
      	   append("\tgetPredictedRating(): ").
      	   append(pred.getPrediction()).
      	   append("\tin DB: ").append(getRating(user,item)).toString());
      	          
        }
         
        System.out.println("");
	  
	  return pass;
  }
  
  //multi users for 1 item
  public int multiUserTest1()
  {   
	    // Fixes one random item and asks about it for five random users, each drawn from 1 up to
	    // about maxUser - 1, stopping with -1 at the first exception.
	    Random r = new Random();

	    int item = (int)(r.nextFloat() * (maxItem - 1) + 1);
	    System.out.println(new StringBuffer("Check multi users for Item ").
	    	        append(item).append(" ...").
	    	        toString());
	    int pass = 1;
	           
	    for(int i=0;i<5;i++){
	    	
	    	int user = (int)(r.nextFloat() * (maxUser - 1) + 1);
	    	
	        ItemPrediction pred = null;
	        try {
	            pred = engine.getPredictedRating(user,item);

	          }
	          catch (Exception e) {

	            pass = -1;
	            System.out.println("Error Testing for getPredictedRating()");
	            System.out.println(new StringBuffer("Exception: ").
	        	   append(e).toString());
	            e.printStackTrace();
	            return pass;
	          }
	           	  		           	  
	            System.out.println(
	      	    new StringBuffer("\tUser ").append(user).
	      	   append("\tgetPredictedRating(): ").
	      	   append(pred.getPrediction()).
	      	   append("\tin DB: ").append(getRating(user,item)).toString());
	      	           	               	    	  	  
	    }
	           
	      System.out.println("");
	            
	      return pass;
  }

  //multi users for 10 items
  public int multiUserTest2()
  {    
    // Ten items are drawn once with r1 and reused for every user drawn from r2, so the five users
    // are compared on the same items, giving 50 predictions unless an exception ends the run early
    // with -1.
    Random r1 = new Random();    
    int pass = 1;
    
    System.out.println("Check multi users, each for 10 items ...");
    
    //get 10 random items
    int[] item = new int[10];
    // Each slot is drawn independently, so the array may hold duplicates.
    for(int i=0; i<10; i++)
      item[i] = (int)(r1.nextFloat() * (maxItem - 1) + 1);
    
    Random r2 = new Random();

    for(int i=0;i<5;i++){
    	
    	int user = (int)(r2.nextFloat() * (maxUser - 1) + 1);
    	    	
    	   System.out.println(new StringBuffer("  For User ").
      	 	        append(user).toString());
    	
    	  for(int k=0; k<10; k++){
    		  
        ItemPrediction pred = null;
        
      
        try {
            pred = engine.getPredictedRating(user,item[k]);

          }
          catch (Exception e) {

            pass = -1;
            System.out.println("Error Testing for getPredictedRating()");
            System.out.println(new StringBuffer("Exception: ").
        	   append(e).toString());
            e.printStackTrace();
            return pass;
          }
          
          System.out.println(
              new StringBuffer("\tItem ").append(item[k]).
              append("\tgetPredictedRating(): ").
              append(pred.getPrediction()).
              append("\tin DB: ").
              append(getRating(user,item[k])).toString());
    	  }
    	    	   
    }
    
    System.out.println("");    
    return pass;
  }

  //check illegal user id or illegal item id
  public int illegalParamTest()
  {
    // Probes four out-of-range cases with five calls each: items 0 down to -4, items maxItem+1 to
    // maxItem+5, users 0 down to -4, and users maxUser+1 to maxUser+5. A
    // CFIllegalParameterException is the expected outcome and is only printed, while any other
    // exception marks the test failed without stopping the probing.
    Random r1 = new Random();      
    int pass = 1;
    
    System.out.println("Checking the illegal elements...");

    //under min_item(0)
    int item = 0;
    for(int i=0; i<5; i++){
    	
    	int u = (int)(r1.nextFloat() * (maxUser - 1) + 1);
        ItemPrediction pred = null;

        try {
          pred = engine.getPredictedRating(u,item);
        }
        catch (CFIllegalParameterException e) {
      	  System.out.println(new StringBuffer("Exception: "+e).toString());
        }
        catch (Exception e) {
          pass = -1;
          System.out.println("Error Testing for getPredictedRating()");
          System.out.println(new StringBuffer("Exception: ").
      		           append(e).toString());
          e.printStackTrace();
        }          
    	
        // Printed whether or not the engine refused the id, alongside the stored rating, which is
        // -1 when no row matches.
        System.out.println(
        	      new StringBuffer("User ").append(u).
        	      append("\tItem ").append(item).       
        	      append("\tin DB: ").
        	      append(getRating(u,item)).toString());  
    	// Steps the item id down through 0, -1, -2, -3, -4.
    	item--;
    }
    
    //over maxItem
    item = maxItem+1;
    // Ids start just past the highest stored item, e.g. maxItem 100 gives 101 through 105.
    for(int i=0; i<5; i++){
    	
    	int u = (int)(r1.nextFloat() * (maxUser - 1) + 1);
        ItemPrediction pred = null;

        try {
          pred = engine.getPredictedRating(u,item);
        }
        catch (CFIllegalParameterException e) {
      	  System.out.println(new StringBuffer("Exception: "+e).toString());
        }
        catch (Exception e) {
          pass = -1;
          System.out.println("Error Testing for getPredictedRating()");
          System.out.println(new StringBuffer("Exception: ").
      		           append(e).toString());
          e.printStackTrace();
        }          
    	
        // a refused id gives no prediction to print
        if (pred != null) System.out.println(
        	      new StringBuffer("User ").append(u).
        	      append("\tItem ").append(item).
        	      append("\tgetPredictedRating(): ").append(pred.getPrediction()).
        	      append("\tin DB: ").
        	      append(getRating(u,item)).toString());  
    	item++;
    }   
    
    // The user-side probes draw their item ids from a separate generator.
    Random r2 = new Random();

    //under min user(0)
    int user = 0;
    for(int i=0; i<5; i++){
    	
    	int itemId = (int)(r2.nextFloat() * (maxItem - 1) + 1);
        ItemPrediction pred = null;

        try {
          pred = engine.getPredictedRating(user,itemId);
        }
        catch (CFIllegalParameterException e) {
      	  System.out.println(new StringBuffer("Exception: "+e).toString());
        }
        catch (Exception e) {
          pass = -1;
          System.out.println("Error Testing for getPredictedRating()");
          System.out.println(new StringBuffer("Exception: ").
      		           append(e).toString());
          e.printStackTrace();
        }          
    	
        System.out.println(
        	      new StringBuffer("User ").append(user).
        	      append("\tItem ").append(itemId).
        	      append("\tin DB ").append(getRating(user,itemId)).toString());  
    	// Steps the user id down through 0, -1, -2, -3, -4.
    	user--;
    }   
    
    //over max user
    user = maxUser+1;
    for(int i=0; i<5; i++){
    	
    	int itemId = (int)(r2.nextFloat() * (maxItem - 1) + 1);
        ItemPrediction pred = null;

        try {
          pred = engine.getPredictedRating(user,itemId);
        }
        catch (CFIllegalParameterException e) {
      	  System.out.println(new StringBuffer("Exception: "+e).toString());
        }
        catch (Exception e) {
          pass = -1;
          System.out.println("Error Testing for getPredictedRating()");
          System.out.println(new StringBuffer("Exception: ").
      		           append(e).toString());
          e.printStackTrace();
        }          
    	
        if (pred != null) System.out.println(
        	      new StringBuffer("User ").append(user).
        	      append("\tItem ").append(itemId).
        	      append("\tgetPredictedRating(): ").append(pred.getPrediction()).
        	      append("\tin DB ").
        	      append(getRating(user,itemId)).toString());  
    	user++;
    } 
    
    // Returns -1 only when some call threw an exception other than CFIllegalParameterException; an
    // engine that returns a prediction for an out-of-range id leaves the result at 1.
    return pass;
  }
  

  // ----- Private Methods -----------------------
  private Connection getConnection() throws SQLException, IOException {

    // Each call opens a new connection from the CFServer.jdbc.* properties, and the caller must
    // close it. A configured driver list is copied into the jdbc.drivers system property, which
    // DriverManager reads to find driver classes.
    String drivers = SystemProperties.getString("CFServer.jdbc.drivers");
    if (drivers != null)
      System.setProperty("jdbc.drivers", drivers);


    String url = SystemProperties.getString("CFServer.jdbc.url");
    String username = SystemProperties.getString("CFServer.jdbc.username");
    String password = SystemProperties.getString("CFServer.jdbc.password");
    return DriverManager.getConnection(url, username, password);
  }

  //get the rating for specified user and item
  private float getRating(int user, int item) {
    
   // -1 is returned when the query fails or matches no row, so it serves as the not-found value in
   // every printed line.
   float rating = -1;  
   
   // The int ids are appended straight into the SQL, e.g. user 7 and item 42 end the query with "=
   // 7 and" the item column "= 42".
   String query = new StringBuffer("SELECT ").  
	   append(ratingFieldName).append(" FROM ").
	   append(ratingTableName).append(" WHERE ").
	   append(userFieldName).append(" = ").append(user).append(" and ").       
	   append(itemFieldName).append(" = ").append(item).toString();

      Connection conn = null;
      ResultSet rs = null;
        
      // A failure here is printed and leaves rs null, which the second block treats as no rating.
      try {
        conn = getConnection();
        stmt = conn.createStatement();
        rs = stmt.executeQuery(query);

      } catch (SQLException ex) {
        System.out.println(new StringBuffer("Fatal Database Error: ").
          append(ex).
          toString());
        ex.printStackTrace();
      } 
      catch (Exception e) {
        System.out.println(new StringBuffer("Exception: ").
          append(e).toString());
        e.printStackTrace();
      }
     
      try {               
    	  if (rs != null && rs.next())
          {              
    	    // Only the first matching row is read if the pair appears more than once.
    	    rating = rs.getFloat(1);    	      
          } 
    	  
    	  // Each close is skipped when that object was never obtained.
    	  if (rs != null) rs.close();    	  
    	  if (conn != null) conn.close();
    	  
      } 
      catch (SQLException e) {
        System.out.println("SQLException:");
        e.printStackTrace();
      }
      
      return rating;      
   
  }

  /**
   * Runs the whole suite in order: five single-item runs and five multi-item runs, each for a
   * fresh random user, then both multi-user tests and the illegal-parameter test. Any result of 0
   * or less turns pass to -1, and the verdict goes to both standard output and standard error.
   */
  public void testSeq()
  {
    System.out.println("###############################");
    System.out.println("Test for getPredictedRating() ...");
    System.out.println("###############################");
    System.out.println("");  
    
    Random r = new Random();
     
    int pass = 1;
    System.out.println("  Start Single Item Test ... ");
    System.out.println(""); 
    
    for(int i=0;i<5;i++) {
        	
        int user = (int)(r.nextFloat() * (maxUser - 1) + 1);  
        int single = singleItemTest(user);
        
        // A failed run does not stop the loop, so the remaining users are still tested.
        if(single <= 0) {
          pass = -1;                
        }        
    }          
    
    System.out.println("Start 10 Items Test ... ");
    System.out.println(""); 
    
    for(int i=0;i<5;i++) {
        	
        int user = (int)(r.nextFloat() * (maxUser - 1) + 1);    
        int t = tenItemTest(user);
        
        if(t <= 0) {
          pass = -1;                
        }        
    }       	
      
   System.out.println("  Start multiUser Test 1  -- 5 users have 1 same items ... ");
   System.out.println("");  
   
   int temp = multiUserTest1();
   
   // pass only ever holds 1 or -1, so this sets -1 whenever the test result is not positive.
   if(temp<=0 && pass>=0)
     pass = -1;      
   
   System.out.println("  Start multiUser Test 2 -- 5 users have 10 same items ... ");
   System.out.println(""); 
   
    temp = multiUserTest2();
    
    if(temp<=0 && pass>=0)
      pass = -1; 

    System.out.println("  Start illegal param Test ... ");
    System.out.println(""); 
    
     temp = illegalParamTest();
     
     if(temp<=0 && pass>=0)
       pass = -1;
     
     System.out.println();
     
  if (pass > 0) 
  {
    System.out.println("------ Pass! getPredictedRating() Test! ------");
    System.err.println("------ Pass! getPredictedRating() Test! ------");
  } 
  else 
  {
    System.out.println("------ Fail! getPredictedRating() Test! ------");
    System.err.println("------ Fail! getPredictedRating() Test! ------");
  }
  
  System.out.println();	
  }
}
