/*
 * Exercises a collaborative-filtering engine's type-filtered recommendation call and prints the
 * results so they can be checked by eye. The constructor loads database settings, then queries the
 * ratings and item-type tables for the highest user, item and type numbers. The test methods use
 * those bounds to pick random users and types. Each returned item is compared against the engine's
 * single-item prediction and against the rating stored in the database, which getRating fetches
 * over a new JDBC connection. testSeq runs every test in a fixed order and folds their 1/-1
 * results into one pass or fail line.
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
 * Each test method returns 1 when every engine call it made completed and -1 when any engine call
 * threw. The printed prediction values are never compared in code, so wrong numbers do not by
 * themselves make a test fail.
 */
public class GetRecommendationsByTypeTest{

	/**
	 * Every test dereferences this field, so the constructor only reports a null engine and any
	 * later engine call will throw.
	 */
	private CFEngine engine = null;
	/**
	 * These static table and column names are reassigned by every constructor run, so all
	 * instances share whichever configuration was loaded last.
	 */
	private static String ratingTableName, userFieldName, itemFieldName, ratingFieldName;
	private static String itemTypeTableName, typeFieldName;
	/**
	 * Statement shared by the constructor and getRating; each use replaces it with one created on
	 * a new connection, so nothing relies on a value left over from an earlier call.
	 */
	private static Statement stmt = null;
	/**
	 * Highest user and item numbers found in the ratings table; they stay 0 if the query fails or
	 * the table has no rows.
	 */
	private int maxUser = 0;
	private int maxItem = 0;
	/**
	 * Highest type number in the item-type table; random types are drawn below it, and
	 * illegalParamTest uses values above it.
	 */
	private int maxType = 0;

	/**
	 * Creates a new test class.
	 * @param engine The CF engine to test.
	 */
	public GetRecommendationsByTypeTest(CFEngine engine) {
		
		// A null engine does not stop construction, because the database lookups below do not need
		// it.
		this.engine = engine;
		if (null == engine) {
			System.out.println("engine is null");
		} 
		
		// The settings file is looked up under the directory given by the cf.path system property,
		// falling back to the current directory; for example, cf.path=/opt/cf resolves to
		// /opt/cf/lib/CFServer.properties.
		String installdir = System.getProperty("cf.path", ".");
		String filename = installdir + "/lib/" + "CFServer.properties";
		SystemProperties.loadProperties(filename);
		
		// Every name defaults to an empty string, and the SQL below is built by plain
		// concatenation, so a missing key gives a malformed query that surfaces as an SQLException
		// in the handlers below.
		itemTypeTableName = SystemProperties.getString(
				"CFServer.db.itemTypeTable", "");
		
		typeFieldName = SystemProperties.getString(
				"CFServer.db.typeField", "");
		
		ratingTableName = SystemProperties.getString(
				"CFServer.db.ratingsTable", "");
		
		userFieldName = SystemProperties.getString(
				"CFServer.db.userField", "");
		
		itemFieldName = SystemProperties.getString(
				"CFServer.db.itemField", "");
		
		ratingFieldName = SystemProperties.getString(
				"CFServer.db.ratingField", "");
		
		// One aggregate row supplies both bounds; for example, user ids 1..250 and item ids
		// 1..1700 give maxUser=250 and maxItem=1700.
		String query = "SELECT MAX(" + userFieldName + "), MAX("
				+ itemFieldName + ") FROM " + ratingTableName;
		
		Connection conn = null;
		ResultSet rs = null;
		
		try {
			
			// The connection is kept open after this block because the type query below reuses it
			// and closes it there.
			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			
			if (rs != null) {
				// MAX over an empty table yields SQL NULL, which JDBC's getInt reports as 0, so an
				// empty table also leaves the bound at 0.
				if (rs.next()) {
					maxUser = rs.getInt(1);
					maxItem = rs.getInt(2);
				}
			}
			
			// Closing the result set here frees it before the Statement is replaced by the second
			// query.
			rs.close();
			
		} catch (SQLException e) {
			
			System.out.println("SQLException:");

			// SQL errors can arrive as a chain, so each linked exception's state, message and
			// vendor code is printed in turn until getNextException returns null.
			while (e != null) {
				System.out.println("SQLState: " + e.getSQLState());
				System.out.println("Message: " + e.getMessage());
				System.out.println("Vendor: " + e.getErrorCode());
				e = e.getNextException();
				System.out.println("");
			}

		} catch (IOException e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		
		// The type bound comes from a separate table, so it is read with its own query on the same
		// connection.
		query = "SELECT MAX(" + typeFieldName + ") FROM " + itemTypeTableName;
		
		try {
			
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			
			if (rs != null) {
				if (rs.next()) {
					maxType = rs.getInt(1);
				}
			}
			
			rs.close();
			// This is where the connection opened for both constructor queries is closed.
			conn.close();
			
		} catch (SQLException e) {
			
			System.out.println("SQLException:");

			while (e != null) {
				System.out.println("SQLState: " + e.getSQLState());
				System.out.println("Message: " + e.getMessage());
				System.out.println("Vendor: " + e.getErrorCode());
				e = e.getNextException();
				System.out.println("");
			}
			
			// An SQL failure on the type query ends construction early; maxType then keeps its
			// default of 0, so every random type drawn later is 0.
			return;
			
		} catch (Exception e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		
	}

	/**
	 * Fetches two pages of type-filtered recommendations for one user, at offsets 0 and 20 with 10
	 * items each, and draws a new random type for each page.
	 */
	public int tenItemTest1(int user) {
		int pass = 1;

		System.out.println("Check 10 Recommendations for User " + user + " ...");
		
		Random rdm = new Random();
		
		// nextFloat lies in [0,1), so the cast gives a type from 0 to maxType-1; for example,
		// maxType=12 and a draw of 0.5 give 6, and maxType itself is never chosen.
		int type = (int) (rdm.nextFloat()*maxType);
		
		System.out.println("  From offset 0 for type " + type);
		
		ItemPrediction[] pred1 = null;
		
		try {
			// An exception marks the test as failed but does not stop it, so pred1 stays null and
			// the "no recommendations" branch runs.
			pred1 = engine.getRecommendationsByType(user, 10, 0, type);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for getRecommendationsByType()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		
		// Both a null array and a thrown call reach the else branch, while an empty array prints
		// nothing at all.
		if (pred1 != null) {
			for (int i=0; i<pred1.length; i++){
				ItemPrediction r = null;
				int item = pred1[i].getItemID();
				
				try {
					// Each recommended item is asked for again through the single-item prediction
					// call, so the two engine paths can be compared with the stored rating on one
					// printed line.
					r = engine.getPredictedRating(user, item);
				} catch (Exception e) {
					System.out.println("Exception: "+e);
					e.printStackTrace();
					pass = -1;
					// Skipping the print is required here because r is still null after the failed
					// call, and r.getPrediction() would throw.
					continue;
				} 
				
				System.out.println("\tItem " + item + "\tgetRecommendationsByType(): " + 
						pred1[i].getPrediction() + 
						"\tpredicted: " + r.getPrediction() +
						"\tin DB: " + getRating(user, item));
			}
		} else {
			System.out.println("No recommendations available");
		}
		
		// The second page gets an independently drawn type, so the two pages are usually for
		// different types and do not overlap as one list.
		type = (int) (rdm.nextFloat()*maxType);
		
		System.out.println("  From offset 20 for type " + type);
		
		ItemPrediction[] pred2 =  null;
		
		try {
			pred2 = engine.getRecommendationsByType(user, 10, 20, type);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for getRecommendationsByType()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		
		if (pred2 != null) {
			for (int i=0; i<pred2.length; i++){
				ItemPrediction r = null;
				int item = pred2[i].getItemID();
				
				try {
					r = engine.getPredictedRating(user, item);
				} catch (Exception e) {
					System.out.println("Exception: "+e);
					e.printStackTrace();
					pass = -1;
					continue;
				} 
				
				System.out.println("\tItem " + item+ "\tgetRecommendationsByType(): " + 
						pred2[i].getPrediction() + 
						"\tpredicted: " + r.getPrediction() +
						"\tin DB: " + getRating(user, item));
			}
		} else {
			System.out.println("No recommendations available");
		}
		
		System.out.println();
		
		// One failure anywhere in either page leaves pass at -1, because nothing resets it to 1.
		return pass;
	}
	
	/**
	 * Like tenItemTest1 but with three random types per offset, giving six engine calls of 10
	 * items each, at offsets 0 and 20, for the same user.
	 */
	public int tenItemTest2(int user) {
		int pass = 1;

		System.out.println("Check 10 Recommendations for User " + user + " ...");
		
		Random rdm = new Random();
		
		System.out.println("  From offset 0");
		
		// Each iteration draws its own type and keeps its own pred1, so a failure for one type
		// does not hide the results of the next.
		for (int j=0; j<3; j++) {
			int type = (int) (rdm.nextFloat()*maxType);
			
			System.out.println("\tFor type " + type);
			 ItemPrediction[] pred1 = null;
			try {
				pred1 = engine.getRecommendationsByType(user, 10, 0, type);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			if (pred1 != null) {
				for (int i=0; i<pred1.length; i++){
					ItemPrediction r = null;
					int item = pred1[i].getItemID();
					
					try {
						r = engine.getPredictedRating(user, item);
					} catch (Exception e) {
						System.out.println("Exception: "+e);
						e.printStackTrace();
						pass = -1;
						continue;
					} 
					
					System.out.println("\t\tItem " + item + "\tgetRecommendationsByType(): " + 
							pred1[i].getPrediction() + 
							"\tpredicted: " + r.getPrediction() +
							"\tin DB: " + getRating(user, item));
				}
			} else {
				System.out.println("No recommendations available");
			}
		}
		
		// The second group repeats the three draws at offset 20 with the same Random, which
		// continues its sequence rather than restarting it.
		System.out.println("  From offset 20");
		
		for (int j=0; j<3; j++) {
			int type = (int) (rdm.nextFloat()*maxType);
			
			System.out.println("\tFor type " + type);
			 ItemPrediction[] pred1 = null;
			try {
				pred1 = engine.getRecommendationsByType(user, 10, 20, type);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			if (pred1 != null) {
				for (int i=0; i<pred1.length; i++){
					ItemPrediction r = null;
					int item = pred1[i].getItemID();
					
					try {
						r = engine.getPredictedRating(user, item);
					} catch (Exception e) {
						System.out.println("Exception: "+e);
						e.printStackTrace();
						pass = -1;
						continue;
					} 
					
					System.out.println("\t\tItem " + item + "\tgetRecommendationsByType(): " + 
							pred1[i].getPrediction() + 
							"\tpredicted: " + r.getPrediction() +
							"\tin DB: " + getRating(user, item));
				}
			} else {
				System.out.println("No recommendations available");
			}
		}
		
		System.out.println();
		
		return pass;
	}
	
	/**
	 * Requests two pages of up to 20 items for one user, at offsets 5 and 30, each with its own
	 * random type.
	 */
	public int twentyItemTest1(int user) {
		int pass = 1;

		System.out.println("Check 20 Recommendations for User " + user + " ...");
		
		Random rdm = new Random();
		
		int type = (int) (rdm.nextFloat()*maxType);
		
		System.out.println("  From offset 5 for type " + type);
		
 		ItemPrediction[] pred1 = null;
		
		try {
			// With 20 items from offset 5, the first page covers ranks 5 through 24 of that type's
			// list, if the engine counts offsets from zero.
			pred1 = engine.getRecommendationsByType(user, 20, 5, type);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for getRecommendationsByType()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		
		if (pred1 != null) {
			for (int i=0; i<pred1.length; i++){
				ItemPrediction r = null;
				int item = pred1[i].getItemID();
				
				try {
					r = engine.getPredictedRating(user, item);
				} catch (Exception e) {
					System.out.println("Exception: "+e);
					e.printStackTrace();
					pass = -1;
					continue;
				} 
				
				System.out.println("\tItem " + item + "\tgetRecommendationsByType(): " + 
						pred1[i].getPrediction() +
						"\tpredicted: " + r.getPrediction() +
						"\tin DB: " + getRating(user, item));
			}
		} else {
			System.out.println("No recommendations available");
		}
		
		type = (int) (rdm.nextFloat()*maxType);
		
		System.out.println("  From offset 30 for type " + type);
		
 		ItemPrediction[] pred2 = null;
		
		try {
			// Starting at 30 leaves a gap of ranks 25 to 29 after the first page of 20 from offset
			// 5.
			pred2 = engine.getRecommendationsByType(user, 20, 30, type);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for getRecommendationsByType()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		
		if (pred2 != null) {
			for (int i=0; i<pred2.length; i++){
				ItemPrediction r = null;
				int item = pred2[i].getItemID();
				
				try {
					r = engine.getPredictedRating(user, item);
				} catch (Exception e) {
					System.out.println("Exception: "+e);
					e.printStackTrace();
					pass = -1;
					continue;
				} 
				
				System.out.println("\tItem " + item + "\trecommended " + 
						pred2[i].getPrediction() +
						"\tpredicted: " + r.getPrediction() +
						"\tin DB: " + getRating(user, item));
			}
		} else {
			System.out.println("No recommendations available");
		}
		
		System.out.println();
		
		return pass;
	}
	
	/**
	 * Three random types at offset 5 and then three at offset 30, each asking for 20 items for the
	 * same user.
	 */
	public int twentyItemTest2(int user) {
		int pass = 1;

		System.out.println("Check 20 Recommendations for User " + user + " ...");
		
		Random rdm = new Random();
		
		System.out.println("  From offset 5");
		
		for (int j=0; j<3; j++) {
			int type = (int) (rdm.nextFloat()*maxType);
		
			System.out.println("\tFor type " + type);
			
			ItemPrediction[] pred1 = null;
		
			try {
				pred1 = engine.getRecommendationsByType(user, 20, 5, type);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			if (pred1 != null) {
				for (int i=0; i<pred1.length; i++){
					ItemPrediction r = null;
					int item = pred1[i].getItemID();
					
					try {
						r = engine.getPredictedRating(user, item);
					} catch (Exception e) {
						System.out.println("Exception: "+e);
						e.printStackTrace();
						pass = -1;
						continue;
					} 
					
					System.out.println("\t\tItem " + item +	"\tgetRecommendationsByType(): " + 
							pred1[i].getPrediction() +
							"\tpredicted: " + r.getPrediction() +
							"\tin DB: " + getRating(user, item));
				}
			} else {
				System.out.println("No recommendations available");
			}
		}
		
		System.out.println("  From offset 30");
		
		for (int j=0; j<3; j++) {
			int type = (int) (rdm.nextFloat()*maxType);
		
			System.out.println("\tFor type " + type);
			
			ItemPrediction[] pred1 = null;
			
			try {
				pred1 = engine.getRecommendationsByType(user, 20, 30, type);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			if (pred1 != null) {
				for (int i=0; i<pred1.length; i++){
					ItemPrediction r = null;
					int item = pred1[i].getItemID();
					
					try {
						r = engine.getPredictedRating(user, item);
					} catch (Exception e) {
						System.out.println("Exception: "+e);
						e.printStackTrace();
						pass = -1;
						continue;
					} 
					
					System.out.println("\t\tItem " + item + "\tgetRecommendationsByType(): " + 
							pred1[i].getPrediction() +
							"\tpredicted: " + r.getPrediction() +
							"\tin DB: " + getRating(user, item));
				}
			} else {
				System.out.println("No recommendations available");
			}
		}
		
		System.out.println();
		
		return pass;
	}
	
	/**
	 * Requests two pages of up to 50 items for one user with separate random types; the second
	 * call passes offset 60.
	 */
	public int fiftyItemTest1(int user) {
		int pass = 1;

		System.out.println("Check 50 Recommendations for User " + user + " ...");
		
		Random rdm = new Random();
		
		int type = (int) (rdm.nextFloat()*maxType);
		
		System.out.println("  From offset 10 for type " + type);
		
		ItemPrediction[] pred1 = null;
		
		try {
			pred1 = engine.getRecommendationsByType(user, 50, 10, type);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for getRecommendationsByType()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		
		if (pred1 != null) {
			for (int i=0; i<pred1.length; i++){
				ItemPrediction r = null;
				int item = pred1[i].getItemID();
				
				try {
					r = engine.getPredictedRating(user, item);
				} catch (Exception e) {
					System.out.println("Exception: "+e);
					e.printStackTrace();
					pass = -1;
					continue;
				} 
				
				System.out.println("\tItem " + item + "\tgetRecommendationsByType(): " + 
						pred1[i].getPrediction() +
						"\tpredicted: " + r.getPrediction() +
						"\tin DB: " + getRating(user, item));
			}
		} else {
			System.out.println("No recommendations available");
		}
		
		type = (int) (rdm.nextFloat()*maxType);
		
		System.out.println("  From offset 50 for type " + type);
		
		ItemPrediction[] pred2 = null;
		
		try {
			// The offset sent to the engine here is 60, which the printed label does not show.
			pred2 = engine.getRecommendationsByType(user, 50, 60, type);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for getRecommendationsByType()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		
		if (pred2 != null) {
			for (int i=0; i<pred2.length; i++){
				ItemPrediction r = null;
				int item = pred2[i].getItemID();
				
				try {
					r = engine.getPredictedRating(user, item);
				} catch (Exception e) {
					System.out.println("Exception: "+e);
					e.printStackTrace();
					pass = -1;
					continue;
				} 
				
				System.out.println("\tItem " + item + "\tgetRecommendationsByType(): " + 
						pred2[i].getPrediction() +
						"\tpredicted: " + r.getPrediction() +
						"\tin DB: " + getRating(user, item));
			}
		} else {
			System.out.println("No recommendations available");
		}
		
		System.out.println();
		
		return pass;
	}

	/**
	 * Three random types at offset 10 and then three at offset 60, each asking for 50 items for
	 * the same user.
	 */
	public int fiftyItemTest2(int user) {
		int pass = 1;

		System.out.println("Check 50 Recommendations for User " + user + " ...");
		
		Random rdm = new Random();
		
		System.out.println("  From offset 10");
		
		for (int j=0; j<3; j++) {
			int type = (int) (rdm.nextFloat()*maxType);
		
			System.out.println("\tFor type " + type);

			ItemPrediction[] pred1 = null;
			
			try {
				pred1 = engine.getRecommendationsByType(user, 50, 10, type);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			if (pred1 !=null) {
				for (int i=0; i<pred1.length; i++){
					ItemPrediction r = null;
					int item = pred1[i].getItemID();
					
					try {
						r = engine.getPredictedRating(user, item);
					} catch (Exception e) {
						System.out.println("Exception: "+e);
						e.printStackTrace();
						pass = -1;
						continue;
					} 
					
					System.out.println("\t\tItem " + item + "\tgetRecommendationsByType(): " + 
							pred1[i].getPrediction() +
							"\tpredicted: " + r.getPrediction() +
							"\tin DB: " + getRating(user, item));
				}
			} else {
				System.out.println("No recommendations available");
			}
		}
		
		System.out.println("  From offset 60");
		
		for (int j=0; j<3; j++) {
			int type = (int) (rdm.nextFloat()*maxType);
		
			System.out.println("\tFor type " + type);

			ItemPrediction[] pred1 = null;
			
			try {
				pred1 = engine.getRecommendationsByType(user, 50, 60, type);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			if (pred1 !=null) {
				for (int i=0; i<pred1.length; i++){
					ItemPrediction r = null;
					int item = pred1[i].getItemID();
					
					try {
						r = engine.getPredictedRating(user, item);
					} catch (Exception e) {
						System.out.println("Exception: "+e);
						e.printStackTrace();
						pass = -1;
						continue;
					} 
					
					System.out.println("\t\tItem " + item + "\tgetRecommendationsByType(): " + 
							pred1[i].getPrediction() +
							"\tpredicted: " + r.getPrediction() +
							"\tin DB: " + getRating(user, item));
				}
			} else {
				System.out.println("No recommendations available");
			}
		}
		
		System.out.println();
		
		return pass;
	}
	
	/**
	 * Varies the user instead of the type: one random type is fixed for three random users at
	 * offset 0, then a new type is fixed for three more users at offset 20, with 10 items per
	 * call.
	 */
	public int multiUserTest1(){
		int pass = 1;
		System.out.println("Check multi users for 10 Recommendations ...");
		
		Random rdm = new Random();
		
		// Drawing the type once, before the user loop, keeps every user in this block on the same
		// type, so their lists can be compared.
		int type = (int) (rdm.nextFloat()*maxType);
		
		System.out.println("  From offset 0 for type " + type);
		
		for (int j=0; j<3; j++){
			
			// The scaling gives users 1 to maxUser-1; for example, maxUser=250 and a draw of 0.999
			// give (int)(0.999*249+1)=249, so user 0 and maxUser itself are never picked.
			int user = (int) (rdm.nextFloat() * (maxUser-1) + 1);
			
			System.out.println("\tFor User " + user);
			
			ItemPrediction[] pred1 = null;
			
			try {
				pred1 = engine.getRecommendationsByType(user, 10, 0, type);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			if (pred1 != null) {
				for (int i=0; i<pred1.length; i++){
					ItemPrediction r = null;
					int item = pred1[i].getItemID();
					
					try {
						r = engine.getPredictedRating(user, item);
					} catch (Exception e) {
						System.out.println("Exception: "+e);
						e.printStackTrace();
						pass = -1;
						continue;
					} 
                    
					System.out.println("\t\tItem " + item + "\tgetRecommendationsByType(): " + 
							pred1[i].getPrediction() +
							"\tpredicted: " + r.getPrediction() +
							"\tin DB: " + getRating(user, item));
				}
			} else {
				System.out.println("No recommendations available");
			}

		}
		
		// A second Random instance supplies the type and users for the offset-20 block,
		// independent of the sequence used above.
		Random rdm2 = new Random();
		
		type = (int) (rdm2.nextFloat()*maxType);
		
		System.out.println("  From offset 20 for type " + type);
		
		for (int j=0; j<3; j++){
			
			int user = (int) (rdm2.nextFloat() * (maxUser-1) + 1);
			
			System.out.println("\tFor User " + user);
			
			ItemPrediction[] pred1 = null;
			
			try {
				pred1 = engine.getRecommendationsByType(user, 10, 20, type);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			if (pred1 != null) {
				for (int i=0; i<pred1.length; i++){
					ItemPrediction r = null;
					int item = pred1[i].getItemID();
					
					try {
						r = engine.getPredictedRating(user, item);
					} catch (Exception e) {
						System.out.println("Exception: "+e);
						e.printStackTrace();
						pass = -1;
						continue;
					} 
                    
					System.out.println("\t\tItem " + item + "\tgetRecommendationsByType(): " + 
							pred1[i].getPrediction() +
							"\tpredicted: " + r.getPrediction() +
							"\tin DB: " + getRating(user, item));
				}
			} else {
				System.out.println("No recommendations available");
			}
		}
		
		System.out.println();
		
		return pass;
	}
	

	/**
	 * The same two-block pattern as multiUserTest1 with 20 items per call, at offsets 5 and 30.
	 */
	public int multiUserTest2(){
		int pass = 1;
		System.out.println("Check multi users for 20 Recommendations ...");
		
		Random rdm = new Random();
		
		int type = (int) (rdm.nextFloat()*maxType);
		
		System.out.println("  From offset 5 for type " + type);
		
		for (int j=0; j<3; j++){
			
			int user = (int) (rdm.nextFloat() * (maxUser-1) + 1);
			
			System.out.println("\tFor User " + user);
			
			ItemPrediction[] pred1 = null;
			
			try {
				pred1 = engine.getRecommendationsByType(user, 20, 5, type);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			if (pred1 != null) {
				for (int i=0; i<pred1.length; i++){
					ItemPrediction r = null;
					int item = pred1[i].getItemID();
					
					try {
						r = engine.getPredictedRating(user, item);
					} catch (Exception e) {
						System.out.println("Exception: "+e);
						e.printStackTrace();
						pass = -1;
						continue;
					} 
                    
					System.out.println("\t\tItem " + item + "\tgetRecommendationsByType() " + 
							pred1[i].getPrediction() +
							"\tpredicted: " + r.getPrediction() +
							"\tin DB: " + getRating(user, item));
				}
			} else {
				System.out.println("No recommendations available");
			}
		}
		
		Random rdm2 = new Random();
		
		type = (int) (rdm2.nextFloat()*maxType);
		
		System.out.println("  From offset 30 for type " + type);
		
		for (int j=0; j<3; j++){
			
			int user = (int) (rdm2.nextFloat() * (maxUser-1) + 1);
			
			System.out.println("\tFor User " + user);
			
			ItemPrediction[] pred1 = null;
			
			try {
				pred1 = engine.getRecommendationsByType(user, 20, 30, type);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			if (pred1 != null) {
				for (int i=0; i<pred1.length; i++){
					ItemPrediction r = null;
					int item = pred1[i].getItemID();
					
					try {
						r = engine.getPredictedRating(user, item);
					} catch (Exception e) {
						System.out.println("Exception: "+e);
						e.printStackTrace();
						pass = -1;
						continue;
					} 
                    
					System.out.println("\t\tItem " + item + "\tgetRecommendationsByType(): " + 
							pred1[i].getPrediction() +
							"\tpredicted: " + r.getPrediction() +
							"\tin DB: " + getRating(user, item));
				}
			} else {
				System.out.println("No recommendations available");
			}
		}
		
		System.out.println();
		
		return pass;
	}
	
	/**
	 * The same two-block pattern with 50 items per call, at offsets 10 and 60.
	 */
	public int multiUserTest3(){
		int pass = 1;
		System.out.println("Check multi users for 20 Recommendations ...");
		
		Random rdm = new Random();
		
		int type = (int) (rdm.nextFloat()*maxType);
		
		System.out.println("  From offset 10 for type " + type);
		
		for (int j=0; j<3; j++){
			
			int user = (int) (rdm.nextFloat() * (maxUser-1) + 1);
			
			System.out.println("\tFor User " + user);
			
			ItemPrediction[] pred1 = null;
			
			try {
				pred1 = engine.getRecommendationsByType(user, 50, 10, type);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			if (pred1 != null) {
				for (int i=0; i<pred1.length; i++){
					ItemPrediction r = null;
					int item = pred1[i].getItemID();
					
					try {
						r = engine.getPredictedRating(user, item);
					} catch (Exception e) {
						System.out.println("Exception: "+e);
						e.printStackTrace();
						pass = -1;
						continue;
					} 
                    
					System.out.println("\t\tItem " + item + "\tgetRecommendationsByType(): " + 
							pred1[i].getPrediction() +
							"\tpredicted: " + r.getPrediction() +
							"\tin DB: " + getRating(user, item));
				}
			} else {
				System.out.println("No recommendations available");
			}
		}
		
		Random rdm2 = new Random();
		
		type = (int) (rdm2.nextFloat()*maxType);
		
		System.out.println("  From offset 60 for type " + type);
		
		for (int j=0; j<3; j++){
			
			int user = (int) (rdm2.nextFloat() * (maxUser-1) + 1);
			
			System.out.println("\tFor User " + user);
			
			ItemPrediction[] pred1 = null;
			
			try {
				pred1 = engine.getRecommendationsByType(user, 50, 60, type);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			if (pred1 != null) {
				for (int i=0; i<pred1.length; i++){
					ItemPrediction r = null;
					int item = pred1[i].getItemID();
					
					try {
						r = engine.getPredictedRating(user, item);
					} catch (Exception e) {
						System.out.println("Exception: "+e);
						e.printStackTrace();
						pass = -1;
						continue;
					} 
                    
					System.out.println("\t\tItem " + item + "\tgetRecommendationsByType(): " + 
							pred1[i].getPrediction() +
							"\tpredicted: " + r.getPrediction() +
							"\tin DB: " + getRating(user, item));
				}
			} else {
				System.out.println("No recommendations available");
			}
		}
		
		System.out.println();
		
		return pass;
	}
	
	/**
	 * Feeds out-of-range arguments to the type-filtered call in six groups of five calls: users at
	 * or below 0, users above maxUser, negative offsets, zero or negative counts, and types below
	 * 0 or above maxType. A CFIllegalParameterException is accepted and only printed, and so is a
	 * normal result. Only other exception types set pass to -1.
	 */
	public int illegalParamTest() {
		int pass = 1;

		System.out.println("Checking the illegal elements...");
		
		Random rdm = new Random();
		
		// The loop below steps the user down from 0, so the five calls use users 0, -1, -2, -3 and
		// -4.
		int user = 0;
		
		for (int i=0; i< 5; i++) {
			int type = (int) (rdm.nextFloat() * maxType);
			
			ItemPrediction[] pred1 = null;
			
			System.out.println("  5 recommendation from offset 0 for User: " + user);
			
			try {
				pred1 = engine.getRecommendationsByType(user, 5, 0, type);
			} catch (CFIllegalParameterException e) {
				System.out.println("Exception: " + e);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			// These results are printed with the stored rating only; no single-item prediction is
			// requested for an out-of-range user.
			if (pred1 != null) {
				for (int j=0; j<pred1.length; j++){
					int item = pred1[j].getItemID();
					
	                    
					System.out.println("\tItem " + item + "\tgetRecommendationsByType(): " + 
							pred1[j].getPrediction() +
							"\tin DB: " + getRating(user, item));
				}
			} else {
				System.out.println("No recommendations available");
			}
			
			user--;
		}
		
		// Starting one past the highest user in the ratings table and counting up gives users
		// maxUser+1 to maxUser+5, none of which has any stored rating.
		int user2 = maxUser + 1;
		
		for (int i=0; i< 5; i++) {
            int type = (int) (rdm.nextFloat() * maxType);
			
			ItemPrediction[] pred1 = null;
			
			System.out.println("  5 recommendation from offset 0 for User: " + user2);
			
			try {
				pred1 = engine.getRecommendationsByType(user2, 5, 0, type);
			} catch (CFIllegalParameterException e) {
				System.out.println("Exception: " + e);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			if (pred1 != null) {
				for (int j=0; j<pred1.length; j++){
					int item = pred1[j].getItemID();
					
	                    
					System.out.println("\tItem " + item + "\tgetRecommendationsByType(): " + 
							pred1[j].getPrediction() +
							"\tin DB: " + getRating(user2, item));
				}
			} else {
				System.out.println("No recommendations available");
			}
			
			user2++;
		}
		
		Random rdm2 = new Random();
		
		// The offset runs -1, -2, -3, -4, -5 while a valid random user and type are drawn each
		// time; the call asks for 10 items, not the 5 the label states.
		int offset = -1;
		
		for (int i=0; i<5; i++) {
			
			// Users come from rdm2 but types from rdm, so the two Random sequences advance
			// separately.
			int user3 = (int) (rdm2.nextFloat() * (maxUser-1) + 1);
			
			int type = (int) (rdm.nextFloat() * maxType);
			
			ItemPrediction[] pred1 = null;
			
			System.out.println("  5 recommendation from offset" + offset 
					+ " for User: " + user3);
			
			try {
				pred1 = engine.getRecommendationsByType(user3, 10, offset, type);
			} catch (CFIllegalParameterException e) {
				System.out.println("Exception: " + e);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			if (pred1 != null) {
				for (int j=0; j<pred1.length; j++){
					int item = pred1[j].getItemID();
					
	                    
					System.out.println("\tItem " + item + "\tgetRecommendationsByType(): " + 
							pred1[j].getPrediction() +
							"\tin DB: " + getRating(user3, item));
				}
			} else {
				System.out.println("No recommendations available");
			}
			
			offset--;
		}
		
		// Counts of 0, -1, -2, -3 and -4 test whether a non-positive item count is rejected or
		// answered with an empty or null result.
		int number = 0;
		
		for (int i=0; i<5; i++) {
			
			int user4 = (int) (rdm2.nextFloat() * (maxUser-1) + 1);
			
			int type = (int) (rdm.nextFloat() * maxType);
			
			ItemPrediction[] pred1 = null;
			
			System.out.println("  " + number + " recommendation from offset 0 for User: " + user4);
			
			try {
				pred1 = engine.getRecommendationsByType(user4, number, 0, type);
			} catch (CFIllegalParameterException e) {
				System.out.println("Exception: " + e);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			if (pred1 != null) {
				for (int j=0; j<pred1.length; j++){
					int item = pred1[j].getItemID();
					
	                    
					System.out.println("\tItem " + item + "\tgetRecommendationsByType(): " + 
							pred1[j].getPrediction() + 
							"\tin DB: " + getRating(user4, item));
				}
			} else {
				System.out.println("No recommendations available");
			}
			
			number--;
			
		}
		
		// Negative types -1 to -5 are sent with a valid user, 5 items and offset 0.
		int whichType = -1;
		
		for (int i=0; i<5; i++) {
			
			int user5 = (int) (rdm2.nextFloat() * (maxUser-1) + 1);
			
			ItemPrediction[] pred1 = null;
			
			System.out.println("  5 recommendation of type " + whichType + " for User: " + user5);
			
			try {
				pred1 = engine.getRecommendationsByType(user5, 5, 0, whichType);
			} catch (CFIllegalParameterException e) {
				System.out.println("Exception: " + e);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			if (pred1 != null) {
				for (int j=0; j<pred1.length; j++){
					int item = pred1[j].getItemID();
					
	                    
					System.out.println("\tItem " + item + "\tgetRecommendationsByType(): " + 
							pred1[j].getPrediction() + 
							"\tin DB: " + getRating(user5, item));
				}
			} else {
				System.out.println("No recommendations available");
			}
			
			whichType--;
			
		}
		
		// Types from maxType+1 to maxType+5 lie above the highest type in the item-type table;
		// maxType itself is skipped.
		whichType = maxType + 1;
		
		for (int i=0; i<5; i++) {
			
			int user5 = (int) (rdm2.nextFloat() * (maxUser-1) + 1);
			
			ItemPrediction[] pred1 = null;
			
			System.out.println("  5 recommendation of type " + whichType + " for User: " + user5);
			
			try {
				pred1 = engine.getRecommendationsByType(user5, 5, 0, whichType);
			} catch (CFIllegalParameterException e) {
				System.out.println("Exception: " + e);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRecommendationsByType()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			
			if (pred1 != null) {
				for (int j=0; j<pred1.length; j++){
					int item = pred1[j].getItemID();
					
	                    
					System.out.println("\tItem " + item + "\tgetRecommendationsByType(): " + 
							pred1[j].getPrediction() + 
							"\tin DB: " + getRating(user5, item));
				}
			} else {
				System.out.println("No recommendations available");
			}
			
			whichType++;
			
		}
		
		System.out.println();
		
		return pass;
	}
		
	/**
	 * Builds a new JDBC connection from the CFServer.jdbc.* settings on every call; callers are
	 * responsible for closing it.
	 */
	private Connection getConnection() throws SQLException, IOException {
		
		String drivers = SystemProperties
				.getString("CFServer.jdbc.drivers");
		
		// Copying the configured list into the jdbc.drivers system property lets DriverManager
		// load those driver classes; when the key is absent, whatever is already registered is
		// used.
		if (drivers != null) System.setProperty("jdbc.drivers", drivers);
		
		String url = SystemProperties.getString("CFServer.jdbc.url");
		
		String username = SystemProperties
				.getString("CFServer.jdbc.username");
		
		String password = SystemProperties
				.getString("CFServer.jdbc.password");
		
		// A bad URL or bad credentials raise SQLException here, and both callers catch it and
		// print it.
		return DriverManager.getConnection(url, username, password);
		
	}
	
	/**
	 * Looks up the stored rating for one user and item, returning -1 when there is no such row or
	 * the lookup fails, so the printouts can show -1 beside items the user never rated.
	 */
	private float getRating(int user, int item) {
		float rating = -1;
		
		// The user and item are ints, so the WHERE clause holds only numbers; for example, user 7
		// and item 42 give "... WHERE uid = 7 and iid = 42" with the configured column names.
		String query = "SELECT " + ratingFieldName + " FROM " 
				+ ratingTableName + " WHERE "
				+ userFieldName + " = " + user + " and "
				+ itemFieldName + " = " + item;
		
		Connection conn = null;
		ResultSet rs = null;
		
		try {
			
			conn = getConnection(); 
			// This overwrites the shared static Statement; the constructor finishes with it before
			// any test can call getRating.
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			
		} catch (SQLException ex) {
		    System.out.println ("Fatal Database Error: "  + ex);
		    ex.printStackTrace();
		} catch (Exception e) {
		    System.out.println ("Exception: "  + e);
		    e.printStackTrace();
		}
		
		// A separate try means a failed query still reaches the close code below, with rs null and
		// conn possibly open.
		try{
			
			if (rs != null) {
				if (rs.next()) {
					// Only the first matching row is read; if several rows exist for the pair, the
					// rest are ignored.
					rating = rs.getFloat(1);
				}
				rs.close();
			} 
			
			// Closing here matters because getRating runs once per printed item, which can be
			// hundreds of connections in a full testSeq run.
			if (conn != null) {
				conn.close();
			}
			
		} catch (SQLException e) {
			System.out.println("SQLException:");
			e.printStackTrace();
		}

		return rating;
	}
	
	/**
	 * This method invokes the suite of sequential tests.
	 *
	 */
	public void testSeq() {
		System.out.println("###################################");
		System.out.println("Test for getRecommendationsByType() ...");
		System.out.println("###################################");
		System.out.println("");
		
		// pass starts at 1 and only moves to -1, so one failing test anywhere makes the whole
		// suite fail.
		int pass = 1;
		Random r = new Random();
		
		System.out.println("Start 10 Items Test ... ");
		System.out.println("");
		
		for (int i=0; i<5; i++){
			// The users are drawn with the same 1..maxUser-1 scaling as the multi-user tests; for
			// example, with maxUser=2 every draw gives user 1.
			int user = (int)(r.nextFloat() * (maxUser-1) + 1);
			int t = tenItemTest1(user);
			// A result of 0 or below counts as a failure, although the tests themselves return
			// only 1 or -1.
			if (t <= 0) {pass = -1;}
		}
		
		for (int i=0; i<5; i++) {
			int user = (int)(r.nextFloat() * (maxUser-1) + 1);
			int t = tenItemTest2(user);
			if (t <= 0) {pass = -1;}
		}
		
		System.out.println("Start 20 Items Test ... ");
		System.out.println("");
		
		for (int i=0; i<5; i++) {
			int user = (int)(r.nextFloat() * (maxUser-1) + 1);
			int t = twentyItemTest1(user);
			if (t <= 0) {pass = -1;}
		}
		
		for (int i=0; i<5; i++) {
			int user = (int)(r.nextFloat() * (maxUser-1) + 1);
			int t = twentyItemTest2(user);
			if (t <= 0) {pass = -1;}
		}
		
		System.out.println("Start 50 Items Test ... ");
		System.out.println("");
		
		for (int i=0; i<5; i++) {
			int user = (int)(r.nextFloat() * (maxUser-1) + 1);
			int t = fiftyItemTest1(user);
			if (t <= 0) {pass = -1;}
		}
		
		for (int i=0; i<5; i++) {
			int user = (int)(r.nextFloat() * (maxUser-1) + 1);
			int t = fiftyItemTest2(user);
			if (t <= 0) {pass = -1;}
		}
		
		System.out.println("  Start multiUser Test 1  -- 5 users have 10 recommendations ... ");
		System.out.println("");
		
		// The multi-user and illegal-parameter tests pick their own users, so each runs once
		// instead of five times.
		int t = multiUserTest1();
		if (t <= 0){pass = -1; }
		
		System.out.println("  Start multiUser Test 1  -- 5 users have 20 recommendations ... ");
		System.out.println("");
		
		t = multiUserTest2();
		if (t <= 0){pass = -1; }
		
		System.out.println("  Start multiUser Test 1  -- 5 users have 50 recommendations ... ");
		System.out.println("");
		
		t = multiUserTest3();
	    if (t <= 0){pass = -1; }
		
		System.out.println("  Start illegal param Test ... ");
		System.out.println("");
		
		// Illegal-parameter handling runs last, after every regular query, so unusual engine state
		// left by bad arguments cannot affect the earlier output.
		t = illegalParamTest();
		if (t <= 0){pass = -1; }
		
		System.out.println();

		if (pass > 0){
			System.out.println("------ Pass! getRecommendationsByType() Test! ------");
			// The verdict is also written to stderr so it stays visible when the long stdout trace
			// is redirected.
			System.err.println("------ Pass! getRecommendationsByType() Test! ------");
		} else {
			System.out.println("------ Fail! getRecommendationsByType() Test! ------");
			System.err.println("------ Fail! getRecommendationsByType() Test! ------");
		}
		
		System.out.println();
	}
	
}
