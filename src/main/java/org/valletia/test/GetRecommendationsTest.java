/*
 * Exercises a CFEngine's getRecommendations by requesting pages of recommended items at several
 * sizes and offsets. For each returned item it prints the recommendation score, the score from
 * getPredictedRating for the same user and item, and the rating stored in the database. The
 * constructor must run first: it loads CFServer.properties, reads the ratings table and column
 * names into static fields, and queries the largest user ID, which bounds the random users the
 * tests pick. Each test method returns 1 or -1, and testSeq runs them in a fixed order and folds
 * their results into one Pass or Fail line.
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

/**
 * Prints everything to standard output and reports success through int return values rather than
 * assertions; a null recommendation array prints a notice but does not by itself mark a failure.
 */
public class GetRecommendationsTest{
  
  /**
   * Engine under test. With a null engine each getRecommendations call throws NullPointerException
   * inside its try, and the generic catch records that as a failure.
   */
  private  CFEngine engine = null;

  /** Defining DB Table Name and Field Name  */
  private static String ratingTableName;

  /** The name of the USER field */
  private static String userFieldName;

  /** The name of the ITEM field */
  private static String itemFieldName;

  /** The name of the RATING field */
  private static String ratingFieldName;
  
  /**
   * Static and shared by the constructor and every getRating call; each assignment replaces it
   * with a statement from a freshly opened connection.
   */
  private static Statement stmt = null;
  
  /**
   * Largest user ID in the ratings table, and the upper bound for random users. It stays 0 if the
   * constructor's query fails before reading its row, and then the random-user formula yields only
   * 0 or 1.
   */
  private int maxUser = 0;
  private int maxItem = 0;
  
  /**
   * Must run before any test, because it fills the static table and column names that getRating
   * uses and sets maxUser. The null-engine check only prints, so the database setup below still
   * runs.
   */
  public GetRecommendationsTest(CFEngine cfEngine){

    engine = cfEngine;
    if( engine == null){
      System.out.println("engine is null");
    }
    
    // The path is cf.path plus /lib/CFServer.properties, with cf.path defaulting to the working
    // directory; for example, cf.path=/opt/cf gives /opt/cf/lib/CFServer.properties.
    String installdir = System.getProperty("cf.path", ".");
    String filename = installdir + "/lib/" + "CFServer.properties";
    SystemProperties.loadProperties(filename);

    // Each lookup falls back to an empty string, so all four keys are needed for this query and
    // the one in getRating to name real columns.
    ratingTableName = SystemProperties.getString("CFServer.db.ratingsTable", "");
    userFieldName = SystemProperties.getString("CFServer.db.userField", "");
    itemFieldName = SystemProperties.getString("CFServer.db.itemField", "");
    ratingFieldName = SystemProperties.getString("CFServer.db.ratingField", "");
 
    // For example, table ratings with fields uid and iid gives SELECT MAX(uid), MAX(iid) FROM
    // ratings, whose single row supplies both bounds.
    String query = "SELECT MAX(" + userFieldName + "), MAX(" + itemFieldName +
       ") FROM " + ratingTableName ;
    Connection conn = null;
    ResultSet rs = null;

    try{
	    conn = getConnection();
	    stmt = conn.createStatement();
	    rs = stmt.executeQuery(query);
	    
	    // An aggregate query returns one row even on an empty table; MAX is then SQL NULL, and
	    // getInt maps that to 0.
	    if(rs != null && rs.next()){
		    maxUser = rs.getInt(1);          
		    maxItem = rs.getInt(2);
	    }
	    rs.close();
	    conn.close(); 
    }catch(SQLException e){
    	SQLException e1 = e;
	System.out.println("SQLException:");
	// Walks the chain through getNextException so every linked driver error is printed, not only
	// the first.
	while(e1 != null){
	    System.out.println("SQLState: " + e1.getSQLState());
	    System.out.println("Message: " + e1.getMessage());
	    System.out.println("Vendor: " + e1.getErrorCode());
	    e1 = e1.getNextException();
	    System.out.println("");
	}    
    // Ends the constructor early; if the failure came before the row was read, maxUser is still 0.
    return;
    }
    catch(IOException e){
	// IOException can only come from getConnection's signature here; it is printed and
	// construction finishes normally.
	System.out.println("Exception: " + e);
	 e.printStackTrace();
    }

  }
  
  /**
   * Asks for 10 recommendations for one user at offset 0 and again at offset 50, then re-scores
   * each returned item. Returns 1, or -1 if any engine call threw.
   */
  public int tenItemTest(int user){
      
    int pass = 1;
    System.out.println("Check 10 Recommendations for User " + user + 
		       " ...");
    System.out.println("  From offset 0");
    ItemPrediction [] pred1 = null;
    try{
      // If this throws, pred1 stays null, so the block below also prints the no-recommendations
      // notice after the error.
      pred1 = engine.getRecommendations(user, 10, 0);
    }catch(Exception e){
      pass = -1;
      System.out.println("Error Testing for getRecommendations()");
      System.out.println("Exception: " + e);
      e.printStackTrace();      
    }
    
    // An empty but non-null array passes straight through the loop and prints no rows at all.
    if(pred1 != null){
      for(int i = 0;i< pred1.length;i++){
	ItemPrediction r = null;
	// The item ID from the recommendation is reused for both the engine's single-item prediction
	// and the database lookup, so all three printed values refer to the same pair.
	int item = pred1[i].getItemID();
	try{
	  r = engine.getPredictedRating(user, item);
	}catch(Exception e){
	  System.out.println("Exception: " + e);
	  e.printStackTrace();
	  pass = -1;
	  continue;
	}
	// getRating adds one database round trip per item and shows -1 when no stored rating matches.
	System.out.println("\tItem "+item+"\tgetRecommendations() " +
			   pred1[i].getPrediction()+"\tpredicted: " +
			   r.getPrediction() +"\tin DB: "
			   + getRating(user, item));
      }
    }else{
      System.out.println("No recommendations available");

    }

    System.out.println("  From offset 50");
    // A separate array keeps a failure at this offset from printing the first page's results a
    // second time.
    ItemPrediction [] pred2 = null;
    try{
      pred2 = engine.getRecommendations(user, 10, 50);
    }catch(Exception e){
      pass = -1;
      System.out.println("Error Testing for getRecommendations()");
      System.out.println("Exception: " + e);
      e.printStackTrace();

    }
    
    if(pred2 != null){
      for(int i = 0;i< pred2.length;i++){
	ItemPrediction r = null;
	int item = pred2[i].getItemID();
	try{
	  r = engine.getPredictedRating(user, item);
	}catch(Exception e){
	  System.out.println("Exception: " + e);
	  e.printStackTrace();
	  pass = -1;
	  continue;
	}
	System.out.println("\tItem "+item+"\tgetRecommendations(): " +
			   pred2[i].getPrediction()+"\tpredicted: " +
			   r.getPrediction() +"\tin DB: "
			   + getRating(user, item));	
      }
    }else{
      System.out.println("No recommendations available");
    }
    
    System.out.println();
    // Still 1 only if none of the getRecommendations or getPredictedRating calls above threw.
    return pass;
  }
  
  /**
   * Same structure as tenItemTest, but it requests 20 items at offsets 10 and 100.
   */
  public int twentyItemTest(int user){
      
    int pass = 1;
    System.out.println("Check 20 Recommendations for User " + user + 
		       " ...");

    System.out.println("  From offset 10");
    ItemPrediction [] pred1 = null;
    try{
      // Arguments are (user, 20, 10); illegalParamTest varies the second as the count and the
      // third as the offset.
      pred1 = engine.getRecommendations(user, 20, 10);
    }catch(Exception e){
      pass = -1;
      System.out.println("Error Testing for getRecommendations()");
      System.out.println("Exception: " + e);
      e.printStackTrace();
    }
    
    if(pred1 != null){
      for(int i = 0;i< pred1.length;i++){
	ItemPrediction r = null;
	int item = pred1[i].getItemID();
	try{
	  r = engine.getPredictedRating(user, item);
	}catch(Exception e){
	  System.out.println("Exception: " + e);
	  e.printStackTrace();
	  pass = -1;
	  continue;
	}
	System.out.println("\tItem "+item+"\tgetRecommendations(): " +
			   pred1[i].getPrediction()+"\tpredicted: " +
			   r.getPrediction() +"\tin DB: "
			   + getRating(user, item));	
      }
    }else{
      System.out.println("No recommendations available");
    }
    
    System.out.println("  From offset 100");
    ItemPrediction [] pred2 = null;
    try{
      pred2 = engine.getRecommendations(user, 20, 100);
    }catch(Exception e){
      pass = -1;
      System.out.println("Error Testing for getRecommendations()");
      System.out.println("Exception: " + e);
      e.printStackTrace();
    }
    
    if(pred2 != null){
      for(int i = 0;i< pred2.length;i++){
	ItemPrediction r = null;
	int item = pred2[i].getItemID();
	try{
	  r = engine.getPredictedRating(user, item);
	}catch(Exception e){
	  System.out.println("Exception: " + e);
	  e.printStackTrace();
	  pass = -1;
	  continue;
	}
	System.out.println("\tItem "+item+"\tgetRecommendations(): " +
			   pred2[i].getPrediction()+"\tpredicted: " +
			   r.getPrediction() +"\tin DB: "
			   + getRating(user, item));	
      }
    }else{
      System.out.println("No recommendations available");
    }
    System.out.println();
    return pass;
  }

  /**
   * Requests 50 items at offsets 30 and 300. Unlike the smaller tests, it also reports when a
   * non-null result is empty.
   */
  public int fiftyItemTest(int user){
      
    int pass = 1;
    System.out.println("Check 50 Recommendations for User " + user + 
		       " ...");

    System.out.println("  From offset 30");
    ItemPrediction [] pred1 = null;
    try{
      pred1 = engine.getRecommendations(user, 50, 30);
    }catch(Exception e){
      pass = -1;
      System.out.println("Error Testing for getRecommendations()");
      System.out.println("Exception: " + e);
      e.printStackTrace();
    }
    
    if(pred1 != null){
	// An empty array is reported here; in the 10- and 20-item tests it produces no output.
	if( pred1.length < 1)
	    System.out.println("prediction length is 0");
      for(int i = 0;i< pred1.length;i++){
	ItemPrediction r = null;
	int item = pred1[i].getItemID();
	try{
	  r = engine.getPredictedRating(user, item);
	}catch(Exception e){
	  System.out.println("Exception: " + e);
	  e.printStackTrace();
	  pass = -1;
	  continue;
	}
	System.out.println("\tItem "+item+"\tgetRecommendations() " +
			   pred1[i].getPrediction()+"\tpredicted: " +
			   r.getPrediction() +"\tin DB: "
			   + getRating(user, item));	
      }
    }else{
      System.out.println("No recommendations available");
    }
    
    System.out.println("  From offset 300");
    ItemPrediction [] pred2 = null;
    try{
      pred2 = engine.getRecommendations(user, 50, 300);
    }catch(Exception e){
      pass = -1;
      System.out.println("Error Testing for getRecommendations()");
      System.out.println("Exception: " + e);
      e.printStackTrace();
    }
    
    if(pred2 != null){
	if( pred2.length < 1)
	    System.out.println("prediction length is 0");
      for(int i = 0;i< pred2.length;i++){
	ItemPrediction r = null;
	int item = pred2[i].getItemID();
	try{
	  r = engine.getPredictedRating(user, item);
	}catch(Exception e){
	  System.out.println("Exception: " + e);
	  e.printStackTrace();
	  pass = -1;
	  continue;
	}
	System.out.println("\tItem "+item+"\tgetRecommendations() " +
			   pred2[i].getPrediction()+"\tpredicted: " +
			   r.getPrediction() +"\tin DB: "
			   + getRating(user, item));	
      }
    }else{
      System.out.println("No recommendations available");
    }
    System.out.println();
    return pass;
  }
  
  /**
   * Draws five random users for offset 0 and five more for offset 50, asking each for 10
   * recommendations. One Random serves both loops, so the two groups are independent draws and can
   * repeat a user.
   */
  public int multiUserTest1(){
      
      System.out.println("Check multi users for 10 recommendations ...");
      int pass = 1;    
            
      Random rdm = new Random();
      System.out.println("  From offset 0");

      for(int k = 0 ; k< 5; k++){
	  
	  // Maps nextFloat, which is in [0,1), onto IDs from 1 upward. With maxUser 100, 0.5 gives
	  // 0.5*99+1 = 50.5, truncated to 50, and 0.0 gives 1.
	  int user = (int)(rdm.nextFloat()*( maxUser -1 ) + 1);
	  // Declared inside the loop so each user starts from null, and a previous user's results
	  // cannot be printed again after a failed call.
	  ItemPrediction [] pred1 = null;
	  System.out.println("\tFor User: "+ user);
	  
	  try{
	      pred1 = engine.getRecommendations(user, 10, 0);
	  }catch(Exception e){
	      pass = -1;
	      System.out.println("Error Testing for getRecommendations()");
	      System.out.println("Exception: " + e);
	      e.printStackTrace();
	  }
	  
	  if(pred1 != null){
	      for(int i = 0;i< pred1.length;i++){
		  ItemPrediction r = null;
		  int item = pred1[i].getItemID();
		  try{
		      r = engine.getPredictedRating(user, item);
		  }catch(Exception e){
		      System.out.println("Exception: " + e);
		      e.printStackTrace();
		      pass = -1;
		      continue;
		  }
		  System.out.println("\tItem "+item+"\tgetRecommendations(): " +
				     pred1[i].getPrediction()+"\tpredicted: " +
				     r.getPrediction() + "\tin DB: " +
				     getRating(user, item));	
	      }
	  }else{
	      System.out.println("No recommendations available");
	  }
      }
      
      System.out.println("  From offset 50");

      for(int k = 0 ; k< 5; k++){
	  
	  // A fresh draw, so these users are unrelated to the offset-0 group above.
	  int user = (int)(rdm.nextFloat()*( maxUser -1 ) + 1);
	  ItemPrediction [] pred1 = null;
	  System.out.println("\tFor User: "+ user);
	  
	  try{
	      pred1 = engine.getRecommendations(user, 10, 50);
	  }catch(Exception e){
	      pass = -1;
	      System.out.println("Error Testing for getRecommendations()");
	      System.out.println("Exception: " + e);
	      e.printStackTrace();
	  }
	  
	  if(pred1 != null){
	      for(int i = 0;i< pred1.length;i++){
		  ItemPrediction r = null;
		  int item = pred1[i].getItemID();
		  try{
		      r = engine.getPredictedRating(user, item);
		  }catch(Exception e){
		      System.out.println("Exception: " + e);
		      e.printStackTrace();
		      pass = -1;
		      continue;
		  }
		  System.out.println("\tItem "+item+"\tgetRecommendations(): " +
				     pred1[i].getPrediction()+"\tpredicted: " +
				     r.getPrediction() + "\tin DB: " +
				     getRating(user, item));
	      }
	  }else{
	      System.out.println("No recommendations available");
	  }
      }
      
      System.out.println();

      return pass;
  }

  /**
   * Same as multiUserTest1, with 20 items per user at offsets 10 and 100.
   */
  public int multiUserTest2(){
      
      System.out.println("Check multi users for 20 recommendations ...");
      int pass = 1;    
            
      Random rdm = new Random();

      System.out.println("  From offset 10");
      
      for(int k = 0 ; k< 5; k++){
	  
	  int user = (int)(rdm.nextFloat()*( maxUser -1 ) + 1);
	  ItemPrediction [] pred1 = null;
	  System.out.println("\tFor User: "+ user);
	  
	  try{
	      pred1 = engine.getRecommendations(user, 20, 10);
	  }catch(Exception e){
	      pass = -1;
	      System.out.println("Error Testing for getRecommendations()");
	      System.out.println("Exception: " + e);
	      e.printStackTrace();
	  }
	  
	  if(pred1 != null){
	      for(int i = 0;i< pred1.length;i++){
		  ItemPrediction r = null;
		  int item = pred1[i].getItemID();
		  try{
		      r = engine.getPredictedRating(user, item);
		  }catch(Exception e){
		      System.out.println("Exception: " + e);
		      e.printStackTrace();
		      pass = -1;
		      continue;
		  }
		  System.out.println("\tItem "+item+"\tgetRecommendations(): " +
				     pred1[i].getPrediction()+"\tpredicted: " +
				     r.getPrediction() + "\tin DB: " +
				     getRating(user, item));	
	      }
	  }else{
	      System.out.println("No recommendations available");
	  }
      }
      
      System.out.println("  From offset 100");

      for(int k = 0 ; k< 5; k++){
	  
	  int user = (int)(rdm.nextFloat()*( maxUser -1 ) + 1);
	  ItemPrediction [] pred1 = null;
	  System.out.println("\tFor User: "+ user);
	  
	  try{
	      pred1 = engine.getRecommendations(user, 20, 100);
	  }catch(Exception e){
	      pass = -1;
	      System.out.println("Error Testing for getRecommendations()");
	      System.out.println("Exception: " + e);
	      e.printStackTrace();
	  }
	  
	  if(pred1 != null){
	      for(int i = 0;i< pred1.length;i++){
		  ItemPrediction r = null;
		  int item = pred1[i].getItemID();
		  try{
		      r = engine.getPredictedRating(user, item);
		  }catch(Exception e){
		      System.out.println("Exception: " + e);
		      e.printStackTrace();
		      pass = -1;
		      continue;
		  }
		  System.out.println("\tItem "+item+"\tgetRecommendations(): " +
				     pred1[i].getPrediction()+"\tpredicted: " +
				     r.getPrediction() + "\tin DB: " +
				     getRating(user, item));	
	      }
	  }else{
	      System.out.println("No recommendations available");
	  }
      }
      
      System.out.println();

      return pass;
  }
  
  /**
   * Same pattern with 50 items per user at offsets 50 and 290.
   */
  public int multiUserTest3(){
      
      System.out.println("Check multi users for 50 recommendations ...");
      int pass = 1;    
            
      Random rdm = new Random();    
      System.out.println("  From offset 50");

      for(int k = 0 ; k< 5; k++){
	  
	  int user = (int)(rdm.nextFloat()*( maxUser -1 ) + 1);
	  ItemPrediction [] pred1 = null;
	  System.out.println("\tFor User: "+ user);
	  
	  try{
	      pred1 = engine.getRecommendations(user, 50, 50);
	  }catch(Exception e){
	      pass = -1;
	      System.out.println("Error Testing for getRecommendations()");
	      System.out.println("Exception: " + e);
	      e.printStackTrace();
	  }
	  
	  if(pred1 != null){
	      for(int i = 0;i< pred1.length;i++){
		  ItemPrediction r = null;
		  int item = pred1[i].getItemID();
		  try{
		      r = engine.getPredictedRating(user, item);
		  }catch(Exception e){
		      System.out.println("Exception: " + e);
		      e.printStackTrace();
		      pass = -1;
		      continue;
		  }
		  System.out.println("\tItem "+item+"\tgetRecommendations() " +
				     pred1[i].getPrediction()+"\tpredicted: " +
				     r.getPrediction() + "\tin DB: " +
				     getRating(user, item));	
	      }
	  }else{
	      System.out.println("No recommendations available");
	  }
      }

      System.out.println("  From offset 290");

      for(int k = 0 ; k< 5; k++){
	  
	  int user = (int)(rdm.nextFloat()*( maxUser -1 ) + 1);
	  ItemPrediction [] pred1 = null;
	  System.out.println("\tFor User: "+ user);
	  
	  try{
	      pred1 = engine.getRecommendations(user, 50, 290);
	  }catch(Exception e){
	      pass = -1;
	      System.out.println("Error Testing for getRecommendations()");
	      System.out.println("Exception: " + e);
	      e.printStackTrace();
	  }
	  
	  if(pred1 != null){
	      for(int i = 0;i< pred1.length;i++){
		  ItemPrediction r = null;
		  int item = pred1[i].getItemID();
		  try{
		      r = engine.getPredictedRating(user, item);
		  }catch(Exception e){
		      System.out.println("Exception: " + e);
		      e.printStackTrace();
		      pass = -1;
		      continue;
		  }
		  System.out.println("\tItem "+item+"\tgetRecommendations(): " +
				     pred1[i].getPrediction()+"\tpredicted: " +
				     r.getPrediction() + "\tin DB: " +
				     getRating(user, item));	
	      }
	  }else{
	      System.out.println("No recommendations available");
	  }
      }

      
      System.out.println();

      return pass;
  }
  
  /**
   * Feeds getRecommendations out-of-range users, offsets and counts, five of each, and accepts
   * CFIllegalParameterException as a response. Any other exception marks failure. A non-null
   * result is printed with its stored ratings but without getPredictedRating, and returning data
   * for such input does not by itself fail the test.
   */
  public int illegalParamTest(){
    int pass = 1;
    
    System.out.println("Checking the illegal elements...");
    
    // The users tried are 0, -1, -2, -3 and -4, because user is decremented after each pass.
    int user = 0;
    for(int k = 0; k< 5 ; k++){
      
      ItemPrediction [] pred1 = null;
      
      System.out.println("  10 recommendation from offset "+0+" for User: "+ 
			 user);
      
      try{

    	  pred1 = engine.getRecommendations(user, 10, 0);

      }catch(CFIllegalParameterException e){
	  // This is the rejection the test looks for: it is logged only, and pass is left unchanged.
	  // This catch must stay ahead of catch(Exception) for that to hold.
	  System.out.println("Exception: " + e);
	  
      }catch(Exception e){
    	  // Any other exception type counts as a failure of the parameter checks.
    	  pass = -1;
    	  System.out.println("Error Testing for getRecommendations()");
    	  System.out.println("Exception: " + e);
    	  e.printStackTrace();
	  
      }
    
      if(pred1 != null){
      	for(int i = 0;i< pred1.length;i++){
      	    int item = pred1[i].getItemID();
	    	  System.out.println("\tItem "+item+"\tgetRecommendations(): " +
	    			   pred1[i].getPrediction()+ "\tin DB: " +
	    			   getRating(user, item));	
      	}
      }else{
      	  System.out.println("No recommendations available");
      }


      // Moves to the next lower, still-invalid user ID for the following pass.
      user--;
    }

    // Starts just above the largest ID in the table and tries maxUser+1 through maxUser+5; with
    // maxUser 100 these are 101 to 105.
    user = maxUser +1;
    
    for(int k = 0; k< 5 ; k++){
	
	ItemPrediction [] pred1 = null;
	
	System.out.println("  10 recommendation from offset "+0+" for User: "+ 
			   user);
	
	try{
	    
	    pred1 = engine.getRecommendations(user, 10, 0);
	    
	}catch(CFIllegalParameterException e){
	    System.out.println("Exception: " + e);
	}catch(Exception e){
	    pass = -1;
	    System.out.println("Error Testing for getRecommendations()");
	    System.out.println("Exception: " + e);
	    e.printStackTrace();
	    
	}
	
	if(pred1 != null){
      	for(int i = 0;i< pred1.length;i++){
      	    int item = pred1[i].getItemID();
	    	  System.out.println("\tItem "+item+"\tgetRecommendations(): " +
	    			   pred1[i].getPrediction()+ "\tin DB: " +
	    			   getRating(user, item));	
      	}
      }else{
      	  System.out.println("No recommendations available");
      }
	
	user++;
    }
    
    // Offsets -1 to -5, each with a fresh random in-range user, so only the offset is out of
    // range.
    int offset = -1; 
    Random r = new Random();
    
    for(int k = 0; k< 5 ; k++){

      user = (int)(r.nextFloat()*( maxUser -1 ) + 1);

      ItemPrediction [] pred1 = null;
      
      System.out.println("  10 recommendation from offset"+offset+" for User: "+
			 user);
      
      try{
    	  pred1 = engine.getRecommendations(user, 10, offset);
      }catch(CFIllegalParameterException e){
    	  System.out.println("Exception: " + e);
      }catch(Exception e){
    	  pass = -1;
    	  System.out.println("Error Testing for getRecommendations()");
    	  System.out.println("Exception: " + e);
    	  e.printStackTrace();
      }
      
      if(pred1 != null){
      	for(int i = 0;i< pred1.length;i++){
      	    int item = pred1[i].getItemID();
	    	  System.out.println("\tItem "+item+"\tgetRecommendations(): " +
	    			   pred1[i].getPrediction()+"\tin DB: "+getRating(user, item)); 	
      	}
      }else{
      	  System.out.println("No recommendations available");
      }
      
      offset--;
    }

    // Counts 0, -1, -2, -3 and -4 at offset 0, again with random in-range users; a count of zero
    // is tried alongside the negative ones.
    int number = 0;
    for(int k = 0; k< 5 ; k++){
      
      user = (int)(r.nextFloat()*( maxUser -1 ) + 1);

      ItemPrediction [] pred1 = null;
      
      System.out.println("  "+number+" recommendation from offset "+0+" for User: "+
			 user);
      
      try{
    	  pred1 = engine.getRecommendations(user, number, 0);
      }catch(CFIllegalParameterException e){
    	  System.out.println("Exception: " + e);
      }catch(Exception e){
    	  pass = -1;
    	  System.out.println("Error Testing for getRecommendations()");
    	  System.out.println("Exception: " + e);
    	  e.printStackTrace();
      }
      
      if(pred1 != null){
      	for(int i = 0;i< pred1.length;i++){
      	    int item = pred1[i].getItemID();
	    	  System.out.println("\tItem "+item+"\tgetRecommendations(): " +
	    			   pred1[i].getPrediction()+"\tin DB: "+getRating(user, item)); 	
      	}
      }else{
      	  System.out.println("No recommendations available");
      }

      // Each pass lowers the requested count by one, so the first request asks for zero items.
      number--;
    }

    System.out.println();
    
    return pass;
  }

  /**
   * Reads the JDBC settings from the loaded properties on every call, so
   * SystemProperties.loadProperties must already have run, as the constructor ensures. A
   * configured driver list is copied into the standard jdbc.drivers system property, from which
   * DriverManager can load driver classes.
   */
  private Connection getConnection() throws SQLException,
  IOException{
      
      String drivers = SystemProperties.getString("CFServer.jdbc.drivers");
      if(drivers != null){
	  System.setProperty("jdbc.drivers", drivers);
      }
      
      String url = SystemProperties.getString("CFServer.jdbc.url");
      String username = SystemProperties.getString("CFServer.jdbc.username");
      String password = SystemProperties.getString("CFServer.jdbc.password");
    
      return DriverManager.getConnection(url, username, password);      
      
  }
 
  /**
   * Looks up the stored rating for one user-item pair on a new connection, returning -1 when the
   * query fails or matches no row. For example, user 7 and item 42 with fields uid, iid and score
   * on table ratings build SELECT score FROM ratings WHERE uid = 7 and iid = 42.
   */
  private float getRating(int user, int item) {
      float rating = -1;
     
      String query = "SELECT " + ratingFieldName + " FROM " +
      ratingTableName + " WHERE " + userFieldName + " = " + user + " and " + itemFieldName
      + " = " + item;
      Connection conn = null;
      ResultSet rs = null;

      // Failures while connecting or querying are only printed; rs then stays null, and the checks
      // below fall through to return -1.
      try {
      conn = getConnection();
      stmt = conn.createStatement();
      rs = stmt.executeQuery(query);
      } catch (SQLException ex) {
      System.out.println("Fatal Database Error: " + ex);
      ex.printStackTrace();
      }
      catch (Exception e){
      System.out.println("Exception: " + e);
      e.printStackTrace();
      }

      try{
      // Only the first row is read, so if several rows match, whichever the database returns first
      // decides the rating.
      if(rs != null && rs.next()){
	  // getFloat maps a SQL NULL rating to 0, so a row with a null rating prints as 0 rather than
	  // -1.
	  rating = rs.getFloat(1);
      }
      if(rs != null){
	  rs.close();
      }
      // Closed on every path that reached a connection and a result set, since each call opens its
      // own connection.
      if(conn != null){
	  conn.close(); 
      }
      }
      catch(SQLException e){
      System.out.println("SQLException:");
      e.printStackTrace();
      }
      return rating;
  }

  /**
   * Runs every test in order and prints one overall verdict. A full run makes 80
   * getRecommendations calls: 30 from the single-user tests over five random users each, 30 from
   * the three multi-user tests and 20 from illegalParamTest.
   */
  public void testSeq(){
      
    System.out.println("###############################");
    System.out.println("Test for getRecommendations() ...");
    System.out.println("###############################");
    System.out.println("");
    
    int pass = 1;
    int user ;
    Random r = new Random();
    System.out.println("Start 10 Items Test ... ");
    System.out.println("");
    for(int i = 0;i< 5;i++){
      // Uses the same 1-to-maxUser mapping as the multi-user tests; with maxUser 0 it produces
      // user 0 or 1.
      user = (int)(r.nextFloat()*( maxUser -1 ) + 1);
      int t = tenItemTest(user);
      
      // A result of 0 or less sets the overall result to -1, and later results cannot restore it;
      // the sequence still continues so all output is produced.
      if(t <= 0){
	pass = -1;
      }
    }
    
    System.out.println("Start 20 Items Test ... ");
    System.out.println("");
    for(int i = 0;i< 5;i++){
      user = (int)(r.nextFloat()*( maxUser -1 ) + 1);
      int t = twentyItemTest(user);
      
      if(t <= 0){
	pass = -1;
      }
    }

    System.out.println("Start 50 Items Test ... ");
    System.out.println("");
    for(int i = 0;i< 5;i++){
      user = (int)(r.nextFloat()*( maxUser -1 ) + 1);
      int t = fiftyItemTest(user);
      
      if(t <= 0){
	pass = -1;
      }
    }
    
    System.out.println("  Start multiUser Test 1  -- 5 users have 10 recommendations ... ");
    System.out.println("");
    
    int t = multiUserTest1();
    
    if(t <= 0){
      pass = -1;
    }

    System.out.println("  Start multiUser Test 1  -- 5 users have 20 recommendations ... ");
    System.out.println("");
    
    t = multiUserTest2();
    
    if(t <= 0){
      pass = -1;
    }
    
    System.out.println("  Start multiUser Test 1  -- 5 users have 50 recommendations ... ");
    System.out.println("");
    
    t = multiUserTest3();
    
    if(t <= 0){
      pass = -1;
    }
    
    
    System.out.println("  Start illegal param Test ... ");
    System.out.println("");
    
    t = illegalParamTest();

    if(t <= 0){
      pass = -1;
    }
    
    System.out.println();
    // The verdict also goes to standard error, where it stays visible when standard output is
    // redirected.
    if(pass > 0){
      System.out.println("------ Pass! getRecommendations() Test! ------");
      System.err.println("------ Pass! getRecommendations() Test! ------");
    }else{
      System.out.println("------ Fail! getRecommendations() Test! ------");
      System.err.println("------ Fail! getRecommendations() Test! ------");
    }  
    System.out.println();
  }

}
