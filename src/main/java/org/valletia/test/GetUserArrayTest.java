/*
 * Exercises the engine's per-item rating list against a database of ratings. The constructor reads
 * database settings from cf.path/lib/CFServer.properties and queries the ratings table for the
 * largest user and item ids, which then bound the random ids the tests draw. singleItemTest and
 * multiItemTest record list sizes, add five ratings per item through the engine, reread the lists,
 * remove five entries and reread again, printing each count. illegalParamTest probes ids at and
 * beyond both edges of the item range, and testSeq runs all three in order and reports one pass or
 * fail line.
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
import org.valletia.server.ItemRating;
import org.valletia.server.SystemProperties;

public class GetUserArrayTest {

	private CFEngine engine = null;
	/**
	 * Static, so every constructor call overwrites these names for all instances; the SQL in the
	 * constructor and in getRating is built from them.
	 */
	private static String ratingTableName;
	private static String userFieldName;
	private static String itemFieldName;
	private static String ratingFieldName;
	
	/**
	 * Allowed rating bounds from the properties; both default to 0 when the keys are absent.
	 */
	private float minRating = 0;
	private float maxRating = 0;
	
	/**
	 * Shared statement, replaced on each query by the constructor and by getRating.
	 */
	private static Statement stmt = null;

	/**
	 * Largest ids in the ratings table; they stay 0 if the constructor's query fails.
	 */
	private int maxUser = 0;
	private int maxItem = 0;
	
	
	public GetUserArrayTest( CFEngine cfEngine ){
		engine = cfEngine; 
		
		// read db config information from the properties file
		String installdir = System.getProperty( "cf.path", ".");
        String filename =
            installdir + "/" + "lib/" + "CFServer.properties";
        SystemProperties.loadProperties( filename );

		minRating = SystemProperties.getFloat( "CFServer.db.minRating", 0);
		maxRating = SystemProperties.getFloat( "CFServer.db.maxRating", 0);
		ratingTableName =
			SystemProperties.getString( "CFServer.db.ratingsTable", "");
		userFieldName =
			SystemProperties.getString( "CFServer.db.userField", "");
		itemFieldName =
			SystemProperties.getString( "CFServer.db.itemField", "");
		ratingFieldName =
			SystemProperties.getString( "CFServer.db.ratingField", "");
		
		// Find the max userid and itemid.
		String query =
			"SELECT MAX(" +  userFieldName + "), MAX(" + itemFieldName + ")" +
			" FROM " + ratingTableName;

		Connection conn = null;
		ResultSet rs = null;
		
		// open the connection to the database
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			// Two MAX aggregates over the whole table yield a single row, so only the first row is
			// read.
			rs = stmt.executeQuery(query);
			if (rs != null) {
				if (rs.next()) {
					maxUser = rs.getInt(1);				
					maxItem = rs.getInt(2);
				}
			}
			rs.close();
			conn.close();

		} catch (SQLException e) {
			// SQLExceptions can be chained; each link is printed in turn until getNextException
			// returns null.
			SQLException e1 = e;
			System.out.println("SQLException:");
			while (e1 != null) {
				System.out.println("SQLState: " + e1.getSQLState());
				System.out.println("Message: " + e1.getMessage());
				System.out.println("Vendor: " + e1.getErrorCode());

				// get the next in the chain
				e1 = e1.getNextException();
				System.out.println();
			}
			// Returns early, leaving maxUser and maxItem at 0.
			return;
		} catch (IOException e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
	} 
	
	public int singleItemTest( int item ){
		
		System.out.println("Check User Array for Item " + item + " ...");
		// 1 means pass; a failure of getItemRatingList sets -1 and returns at once, while failures
		// of getRating, setRating or removeRating are only printed.
		int pass = 1;		
		
		ItemRating[] userArr = null;
		// try to get sorted array of all ratings for "item"
		try {
			userArr = engine.getItemRatingList( item );
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for getItemRatingList()");
			System.out.println("Exception:" + e);
			e.printStackTrace();
			return pass;

		}
		System.out.println("Originally Item " + item + " have been rated by " + userArr.length + " users.");
		System.out.println("");
		
		// Generat 5 user list
		Random r1 = new Random();
		Random r2 = new Random();
		for (int i = 0; i < 5; i ++ ){
			// nextFloat is in [0,1), so ids start at 1, e.g. maxUser 940 and a draw of 0.5 give
			// (int)(469.5 + 1) = 470.
			int user =  (int)((r1.nextFloat()*(this.maxUser - 1))+1);
			float rate;
			
			ItemRating itRating = null;
			try {
				itRating = engine.getRating( user, item );
			} catch (Exception e) {
				System.out.println("Exception:" + e);
				e.printStackTrace();
			}
			
			// An existing rating inside [minRating, maxRating] is rescaled, e.g. 6 becomes 1 + 6/3
			// = 3; a missing or out-of-range one is replaced by a random value, e.g. maxRating 5
			// and a draw of 0.5 give 0.5*4 + 1 = 3.
			if ( itRating != null && !(itRating.getRating() < minRating) && !(itRating.getRating() > maxRating) )
				rate = 1 + itRating.getRating()/3;
			else {
				rate = r2.nextFloat() * (this.maxRating -1) + 1;
			}
			
			try {
				engine.setRating( user, item, rate );
			} catch (Exception e) {
				System.out.println("Exception:" + e);
				e.printStackTrace();
			}
			
		}
		
		userArr = null;
		try {
			userArr = engine.getItemRatingList( item );
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for getItemRatingList()");
			System.out.println("Exception:" + e);
			e.printStackTrace();
			return pass;
		} 
		System.out.println("After Add 5 users, Item " + item + " have been rated by " + userArr.length + " users.");
		System.out.println("");
		
		for (int i = 0; i < 5; i ++ ){
			try {
				// Removes the first five entries of the refreshed list in whatever order the
				// engine returned them, which need not be the users just rated.
				engine.removeRating( userArr[i].getUserID(), item );
			} catch (Exception e) {
				System.out.println("Exception:" + e);
				e.printStackTrace();
			}			
		}

		userArr = null;
		try {
			userArr = engine.getItemRatingList( item );
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for getItemRatingList()");
			System.out.println("Exception:" + e);
			e.printStackTrace();
			return pass;

		}
		System.out.println("After Remove first 5 users, Item " + item + " have been rated by " + userArr.length + " users.");
		System.out.println("");
		
		return pass;
	}
	
	public int multiItemTest(){
		System.out.println( "Check multi items ..." );
		int pass = 1;
		
		// Store the user array in the test
		ItemRating[][] userArr = new ItemRating[5][];
		// Slot i of item and slot i of userArr describe the same item through all three phases.
		int[]  item = new int[5];
		Random r1 = new Random();
		for (int i = 0; i < item.length; i ++ ){
			// Generate items' list
			item[i] = (int)((r1.nextFloat()*(this.maxItem - 1))+1);
			
			// try to get sorted array of all ratings for "item"
			try {
				userArr[i] = engine.getItemRatingList( item[i] );
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getItemRatingList()");
				System.out.println("Exception:" + e);
				e.printStackTrace();
				return pass;
			}
			System.out.println("Originally Item " + item[i] + " have been rated by " 
					+ userArr[i].length + " users.");
		}
		System.out.println("");
		
		// Generat 5 user list
		Random r2 = new Random();
		for ( int i = 0; i < item.length; i ++ ){
			for ( int k = 0; k < 5; k ++ ){
				// Reuses r1, the generator that also picked the item ids.
				int user =  (int)((r1.nextFloat()*(this.maxUser - 1))+1);
				float rate;

				ItemRating itRating = null;
				try {
					itRating = engine.getRating( user, item[i] );
				} catch (Exception e) {
					System.out.println("Exception:" + e);
					e.printStackTrace();
				}
 
				if ( itRating != null && !(itRating.getRating() < minRating) && !(itRating.getRating() > maxRating) )
					rate = 1 + itRating.getRating()/3;
				else {
					rate = r2.nextFloat() * (this.maxRating -1) + 1;
				}

				try {
					engine.setRating( user, item[i], rate );
				} catch (Exception e) {
					System.out.println("Exception:" + e);
					e.printStackTrace();
				}
			}

			userArr[i] = null;
			try {
				userArr[i] = engine.getItemRatingList( item[i] );
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getItemRatingList()");
				System.out.println("Exception:" + e);
				e.printStackTrace();
				return pass;
			} 
			System.out.println( "After Add 5 users, Item " + item[i] + " have been rated by "
					+ userArr[i].length + " users." );
		}
		System.out.println("");
		
		for ( int i = 0; i < item.length; i ++){
			int n = 5;
			// Caps removals at the list length, so an item with fewer than five ratings is
			// emptied, e.g. a list of 3 removes 3 entries and prints 3.
			if (userArr[i].length < 5){
				n = userArr[i].length;
				System.out.println(n+"");
			}
			for ( int k = 0; k < n; k ++ ){
				try {
					engine.removeRating( userArr[i][k].getUserID(), item[i] );
				} catch (Exception e) {
					System.out.println("Exception:" + e);
					e.printStackTrace();
				}			
			}	
		
			userArr[i] = null;
		
			try {
				userArr[i] = engine.getItemRatingList( item[i] );
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getItemRatingList()");
				System.out.println("Exception:" + e);
				e.printStackTrace();
				return pass;
			
			} 
			System.out.println("After Remove first 5 users, Item " + item[i] + " have been rated by " 
					+ userArr[i].length + " users.");
		} 
		System.out.println("");
		
		return pass;
		
	}
	
	public int illegalParamTest(){
		System.out.println( "Checking the illegal elements..." );
		int pass = 1;
		
		ItemRating[] userArr = null;
		int item = 1;
		// Probes ids 1, 0, -1, -2 and -3, stepping down once per pass.
		for ( int i = 0; i < 5; i ++, item-- ){
			
			// try to get sorted array of all ratings for "item"
			try {
				userArr = engine.getItemRatingList( item );
			}catch ( CFIllegalParameterException e ){
				System.out.println("Exception: " + e );
			}catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getItemRatingList()");
				System.out.println("Exception:" + e);
				e.printStackTrace();
				return pass;

			}
			
			if ( userArr == null )
				System.out.println("Originally Item " + item + " rating list is null.");
			else {
				System.out.println("Originally Item " + item + " have been rated by " 
						+ userArr.length + " users.");
				// Reset so that a later id which throws is not reported with this id's array.
				userArr = null;
			}			
		} 
		System.out.println("");
		
		// Probes maxItem through maxItem + 4, the largest id seen in the table and four beyond it.
		int itemId = this.maxItem;
		for ( int i = 0; i < 5; i ++, itemId ++ ){
			
			// try to get sorted array of all ratings for "item"
			try {
				userArr = engine.getItemRatingList( itemId );
			}catch ( CFIllegalParameterException e ){
				System.out.println("Exception: " + e );
			}
			catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getItemRatingList()");
				System.out.println("Exception:" + e);
				e.printStackTrace();
				return pass;

			}
			
			if ( userArr == null )
				System.out.println("Originally Item " + itemId + " rating list is null.");
			else {
				System.out.println("Originally Item " + itemId + " have been rated by " 
						+ userArr.length + " users.");
				userArr = null;
			}			
		} 
		System.out.println("");

		return pass;
	}
	
	
	private Connection getConnection()
	throws SQLException, IOException {
		// When set, the driver list is published as the jdbc.drivers system property, which
		// DriverManager reads when it loads drivers.
		String drivers = SystemProperties.getString( "CFServer.jdbc.drivers" );
		if (drivers != null) {
			System.setProperty( "jdbc.drivers", drivers);
		}

		String url = SystemProperties.getString( "CFServer.jdbc.url" );
		String username = SystemProperties.getString( "CFServer.jdbc.username" );
		String password = SystemProperties.getString( "CFServer.jdbc.password" );
		return DriverManager.getConnection( url, username, password);
	}


	// Verify a rating is in the DB
	private float getRating ( int user, int item ){
		
		// -1 is returned when the connection or query fails or no row matches.
		float rating = -1;
		String query =
			"SELECT " + ratingFieldName +
			" FROM " + ratingTableName +
			" WHERE " + userFieldName + " = " + user + " and " + itemFieldName + " = " + item;
		
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
		} catch (SQLException ex) {
			System.out.println("Fatal Database Error: " + ex);
			ex.printStackTrace();
		} catch (Exception e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		// Runs even after a failed connection; the null checks skip reading and closing what was
		// never opened.
		try {
			if (rs != null) {
				if (rs.next()) {
					rating = rs.getFloat(1);
				}
			}
			if (rs != null) rs.close();
			if (conn != null) conn.close();
		} catch (SQLException e) {
			System.out.println("SQLException:");
			e.printStackTrace();
		}
		return rating;
	}	

	public void testSeq(){
		
		System.out.println("############################");
		System.out.println("Test for getItemRatingList() ...");
		System.out.println("############################");
		System.out.println("");
		
		// Stays 1 unless some sub-test returns a negative value; a failing test does not stop the
		// later ones.
		int pass = 1;
		Random r = new Random();
		
		System.out.println("Start Single Item Test ... ");
		System.out.println("");
		for ( int i = 0; i < 5; i ++ ){
			// Each of the five single-item runs uses a new random item, e.g. maxItem 1000 and a
			// draw of 0.25 give (int)(249.75 + 1) = 250.
			int item = (int)((r.nextFloat()*(this.maxItem - 1))+1);
			int t = this.singleItemTest(item);

			if ( t < 0 ) pass = -1;
			
		}
		
		System.out.println("Start Multi Item Test ... ");
		System.out.println("");
		int t = this.multiItemTest();
		// Test for more than one items
		if ( t < 0 ) pass = -1;
		
		System.out.println("Start illegal param Test ... ");
		System.out.println("");
		t = this.illegalParamTest();
		// Test for illegal items
		if ( t < 0 ) pass = -1;
		
		System.out.println();
		if (pass >= 0){
			System.out.println("------ Pass! getItemRatingList() Test! ------");
			// The verdict goes to both standard output and standard error.
			System.err.println("------ Pass! getItemRatingList() Test! ------");
		} else{
			System.out.println("------ Fail! getItemRatingList() Test! ------");
			System.err.println("------ Fail! getItemRatingList() Test! ------");
		}
		System.out.println();
	}
	
}
