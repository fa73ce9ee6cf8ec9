/*
 * Drives a CFEngine with randomized single operations from a worker thread, to exercise it under
 * load. The constructor loads CFServer.properties, copies table and column names into static
 * fields, and queries the database for the highest user, item and type ids, which bound the random
 * ids picked later. A caller hands over work through doDBop; run polls userId, dispatches on
 * operation codes 0 to 16 to the private test methods, then clears userId so isBusy reports the
 * worker idle again. Results and errors are printed to standard output rather than returned.
 */
package org.valletia.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;
import java.util.Vector;

import org.valletia.server.CFEngine;
import org.valletia.server.ItemPrediction;
import org.valletia.server.ItemRating;
import org.valletia.server.SystemProperties;

public class CFOperation implements Runnable {

	private CFEngine engine = null;
	/**
	 * Static, so every instance shares these names and each constructor call reloads them from the
	 * properties file.
	 */
	private static String ratingTableName;
	private static String userFieldName;
	private static String itemFieldName;
	private static String ratingFieldName;
	private static String itemTypeTableName;
	private static String typeFieldName;
	/**
	 * Bounds of a valid stored rating; both default to 0 when the properties lack them, and then
	 * only a stored rating of exactly 0 counts as in range.
	 */
	private float minRating = 0;
	private float maxRating = 0;
	/**
	 * Reassigned by each query method; each instance is used by its own worker thread.
	 */
	private Statement stmt = null;
	/**
	 * Highest ids found by the constructor's MAX queries; each stays 0 if its query fails, finds
	 * no row or the MAX is SQL NULL.
	 */
	private int maxUser = 0;
	private int maxItem = 0;
	private int maxType = 0;
	/**
	 * Handoff between the caller of doDBop and the run loop: non-zero means a job is pending or
	 * running. Both fields are volatile so the polling thread sees writes made by another thread.
	 */
	private volatile int userId = 0;
	private volatile int operation = 0;
	private String threadName;

	public CFOperation(CFEngine cfengine, String name) {
		engine = cfengine;
		threadName = name;

		// The cf.path system property names the install directory and defaults to the working
		// directory.
		String installdir = System.getProperty("cf.path", ".");
		String filename = installdir + "/lib/" + "CFServer.properties";
		SystemProperties.loadProperties(filename);

		itemTypeTableName = SystemProperties.getString("CFServer.db.itemTypeTable", "");
		typeFieldName = SystemProperties.getString("CFServer.db.typeField", "");

		ratingTableName = SystemProperties.getString("CFServer.db.ratingsTable", "");
		userFieldName = SystemProperties.getString("CFServer.db.userField", "");
		itemFieldName = SystemProperties.getString("CFServer.db.itemField", "");
		ratingFieldName = SystemProperties.getString("CFServer.db.ratingField", "");

		minRating = SystemProperties.getFloat("CFServer.db.minRating", 0);
		maxRating = SystemProperties.getFloat("CFServer.db.maxRating", 0);

		// The highest user and item ids bound the random ids picked later, for example item ids in
		// [1, maxItem).
		String query = "SELECT MAX(" + userFieldName + "), MAX("
				+ itemFieldName + ") FROM " + ratingTableName;
		Connection conn = null;
		ResultSet rs = null;
		try {
            conn = this.getConnection();
			
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);

            // An empty result leaves both maxima at 0.
            if (rs != null && rs.next()) {
                maxUser = rs.getInt(1);
                maxItem = rs.getInt(2);
            }

            rs.close();
		}
		catch (SQLException e) {
            System.out.println("SQLException:");
            while (e != null) {
                System.out.println("SQLState: " + e.getSQLState());
                System.out.println("Message: " + e.getMessage());
                System.out.println("Vendor: " + e.getErrorCode());
                e = e.getNextException();
				System.out.println("");							
            }
		}
		// The second query reuses the connection opened above, and this block is the only place it
		// is closed.
		query = "SELECT MAX("+typeFieldName+") FROM "+itemTypeTableName;					
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			if (rs != null && rs.next()){
				maxType = rs.getInt(1);						
			}
            rs.close();
			conn.close();					
		}
		catch (SQLException e) {
			System.out.println("SQLException:");
			while (e != null) {
				System.out.println("SQLState: " + e.getSQLState());
				System.out.println("Message: " + e.getMessage());
				System.out.println("Vendor: " + e.getErrorCode());
				e = e.getNextException();
				System.out.println("");							
			}
		}
		catch (Exception e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * operation is assigned before userId, since the polling loop starts as soon as userId is
	 * non-zero.
	 */
	public void doDBop(int user, int operation) {
		this.operation = operation;
		userId = user;
	}

	/**
	 * True from doDBop until run finishes the operation and resets userId; a caller should wait
	 * for false before handing over the next job, since doDBop overwrites both fields.
	 */
	public boolean isBusy() {
		if (userId != 0)
			return true;
		else
			return false;
	}

	public void run() {
		// Loops forever, serving one job at a time.
		for (;;) {
			// poll until doDBop hands over a user
            while(userId == 0) {
            	try {
            		Thread.sleep(100);
            	} catch (InterruptedException e) {
            		System.out.println(e);
            	}
            }
			try {
			// Codes outside 0 to 16 do nothing and just free the worker. Codes 9, 15 and 16 use
			// the user id only as the busy flag.
			switch (operation) {
			case 0:
				getRating(userId);
				break;
			case 1:
				addRating(userId);
				break;
			case 2:
				removeRating(userId);
				break;
			case 3:
				addNewRatingList(userId);
				break;
			case 4:
				getPredictedRating(userId);
				break;
			case 5:
				getRecommendations(userId);
				break;
			case 6:
				getRecommendationsByType(userId);
				break;
			case 7:
				getPredictedRatingList(userId);
				break;
			case 8:
				getUserRatingList(userId);
				break;
			case 9:
				getItemRatingList();
				break;
			case 10:
				testSeq1(userId);
				break;
			case 11:
				testSeq2(userId);
				break;
			case 12:
				testSeq3(userId);
				break;
			case 13:
				addRating1(userId);
				break;
			case 14:
 				removeRating1(userId);
                break;
			case 15:
				getNextUserId();
				break;
			case 16:
				getNextItemId();
                break;
			default:
				break;
			}
			} catch (RuntimeException e) {
				// a failed operation is printed and the worker goes on with the next one
				System.out.println("Thread " + threadName + "\top " + operation + "\tException: " + e);
				e.printStackTrace();
			}
			// Cleared only after the operation, so isBusy stays true for its whole run, including
			// after a caught exception.
			userId = 0;
		}
	}

	private void getRating(int user) {
        
		Random r = new Random();
		// Random item id in [1, maxItem): nextFloat is in [0, 1), so with maxItem 100 the value
		// lies in [1, 100) and truncates to 1..99; maxItem itself is never picked.
		int item = (int) (r.nextFloat() * (maxItem - 1) + 1);
        ItemRating rating = null;
		try {
			rating = engine.getRating(user, item);
		}
		catch (Exception e) {
			System.out.println("Error Testing for getRating()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
			// Returning here matters, because rating would still be null in the printout below.
			return;
		}

		System.out.println("Tread " + threadName + "\tUser" + user + "\tItem " + item + "\tgetRating(): " + rating.getRating());

	}

	private void addRating(int user) {
		Random r = new Random();
        ItemRating rating = null;
		int item = (int) (r.nextFloat() * (maxItem - 1) + 1);
		try {
			rating = engine.getRating(user, item);
		} catch (Exception e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		// A stored rating outside [minRating, maxRating], or one that could not be read, is
		// replaced by a random value in [1, maxRating), e.g. [1, 5) when maxRating is 5. Otherwise
		// it becomes rating/3 + 1, e.g. 4.5 becomes 2.5.
		float rate = -1;
		if (rating == null || rating.getRating() < minRating || rating.getRating() > maxRating)
			rate = r.nextFloat() * (maxRating - 1) + 1;
		else
			rate = rating.getRating() / 3 + 1;
		try {
			// The new rate is written even when the read failed, since rating then stays null and
			// takes the random branch.
			engine.setRating(user, item, rate);
		} catch (Exception e) {
			System.out.println("Error Testing for setRating()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println("Thread " + threadName + "\tUser" + user + "\top 1" + "\taddRating() finished");
	}

	/**
	 * Removes the rating of a random item and reads it back; the read-back is neither checked nor
	 * printed, so only exceptions show up.
	 */
	private void removeRating(int user) {
		Random r = new Random();
		ItemRating rating = null;
		int item = (int) (r.nextFloat() * (maxItem - 1) + 1);
		try {
			engine.removeRating(user, item);
		} catch (Exception e) {
			System.out.println("Error Testing for removeRating()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		try {
			rating = engine.getRating(user, item);
		} catch (Exception e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println("Thread " + threadName + "\tUser" + user + "\top 2" + "\tremoveRating() finished");
	}

	
	/**
	 * Rates the fixed items 5, 10, 15, 20 and 25. Returns 1 on success and -1 if any getRating or
	 * setRating throws.
	 */
	private int addRating1(int user) {
		int pass = 1;
		ItemRating itRating = null;
		Random r = new Random();
		for (int i = 0; i < 5; i++) {
			int item = (i+1) * 5;
			try {
				itRating = engine.getRating(user, item);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Exception: " + e);
				e.printStackTrace();
			} 
			
			float rate;
			if (itRating == null || itRating.getRating() < minRating || itRating.getRating() > maxRating)
				rate = r.nextFloat() * (maxRating - 1) + 1;
			else
				rate = itRating.getRating() / 3 + 1;
			itRating = null;
			try {
				engine.setRating(user, item, rate);
				itRating = engine.getRating(user, item);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
		}
		if (pass > 0) {
			System.out.println("Thread " + threadName + "\tUser " + user + " added rating of items 5,10,15,20,25.");
		}
		else {
			System.out.println("Thread " + threadName + "\tUser " + user + " failed to add rating of items 5,10,15,20,25.");
		}
		return pass;
	}
	
	/**
	 * Removes the ratings of the fixed items 5 to 25 that addRating1 writes, reading each before
	 * and after, and returns 1, or -1 if any engine call throws. For each item the three calls
	 * share one try, so a failing first read skips the removal of that item.
	 */
	private int removeRating1(int user) {
		int pass = 1;
		ItemRating[] rating = new ItemRating[5];
		for (int i = 0; i < 5; i++) {
			int item = (i + 1) * 5;
			ItemRating itRating = null;
			try {
				rating[i] = engine.getRating(user, item);
				engine.removeRating(user, (i + 1) * 5);
				itRating = engine.getRating(user, item);

			} catch (Exception e) {
				pass = -1;
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
		}
		if (pass > 0) {
			System.out.println("Thread " + threadName + "\tUser " + user + " removed rating of items 5,10,15,20,25.");
		}
		else {
			System.out.println("Thread " + threadName + "\tUser " + user + " failed to remove rating of items 5,10,15,20,25.");
		}
		return pass;
	}
		
	/**
	 * Builds ten ratings for the user and submits them in one setRatingList call. Items in the
	 * first five slots can come from the user's already rated items, the rest are random ids in
	 * [1, maxItem); each rate follows the same rule as addRating.
	 */
	private void addNewRatingList(int user) {
		int [] item = new int[10];
		ItemRating[] rating = new ItemRating[10];
		ItemRating[] it = new ItemRating[10];
		Random r = new Random();
		Vector v = getItems(user);
		int length = v.size();
		// Returns without calling the engine when the user has no rated items, which includes a
		// failed getItems, since it then returns an empty Vector.
		if (length <= 0) {
			System.out.println("\t no item available.");
			return;
		}
		
		for (int i = 0; i < 10; i++) {
			// With more than five rated items, slots 0 to 4 draw random indexes into v, so
			// duplicates are possible. With at most five, slot i takes v.get(i) only while length
			// > i + 1; for example, length 3 fills slots 0 and 1 from v and the rest randomly.
			if (i < 5 && length > 5) {
				item[i] = ((Integer) v.get((int) (r.nextFloat() * length))).intValue();
			} else if (i < 5 && length <= 5 && length > (i+1)) {
				item[i] = ((Integer) v.get(i)).intValue();
			} else {
				item[i] = (int) (r.nextFloat() * (maxItem - 1) + 1);
			}
			try {
				rating[i] = engine.getRating(user, item[i]);
			} catch (Exception e) {
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			float rate = -1;
			if (rating[i] == null || rating[i].getRating() < minRating || rating[i].getRating() > maxRating){
				rate = r.nextFloat() * (maxRating - 1) + 1;
			}
			else
				rate = rating[i].getRating()/3 + 1;
			it[i] = new ItemRating(user, item[i], rate);
		}
		int number = 0;
		try {		
			// number is the count the engine reports; it stays 0 if the call throws.
			number = engine.setRatingList(it);
		} catch (Exception e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println("Thread " + threadName + "\tActually Added " + number + " NewRatingList out of " + it.length + " for user " + user);
	}

	private void getPredictedRating(int user) {
		Random r = new Random();
		int item = (int) (r.nextFloat() * (maxItem - 1) + 1);
		ItemPrediction pred = null;
		try {
			pred = engine.getPredictedRating(user, item);
		} catch (Exception e) {
			System.out.println("Error Testing for getPredictedRating()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}		
		System.out.println("Thread " + threadName + "\tUser" + user + "\top 4" + "\tgetPredictedRating() finished");
	}

	private void getPredictedRatingList(int user) {
		Random r = new Random();
		// Between 0 and 29 item ids; 0 sends an empty request.
		int length = r.nextInt(30);
		int[] item = new int[length];
		ItemPrediction[] it = new ItemPrediction[length];

		for (int i = 0; i < length; i++)
			item[i] = (int) (r.nextFloat() * (maxItem - 1) + 1);

		try {
			// If the call throws, it keeps the preallocated array of length entries, so the
			// printout then shows length out of length.
			it = engine.getPredictedRatingList(user, item);
		} catch (Exception e) {
			System.out.println("Error Testing for getPredictedRatingList()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println("Thread " + threadName + "\tTotal " + it.length + " out of "+
							length + " predictions.");
	}

	private void getRecommendations(int user) {
		
		Random r = new Random();
		// Asks for 1..50 items, starting at offset 0..299.
		int number = r.nextInt(50) + 1;
		int offset = r.nextInt(300);
		ItemPrediction[] itemPred = null;
		try {
			itemPred = engine.getRecommendations(user, number, offset);
		} catch (Exception e) {
			System.out.println("Error Testing for getRecommendations()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
			return;
		}		
		System.out.println("Thread " + threadName + "\tTotal " + itemPred.length + " predictions from Offset " + offset +" for User " + user);
	}
	
	private void getRecommendationsByType(int user) {
		Random r = new Random();
		int number = r.nextInt(50) + 1;
		// Offset in 0..49, a narrower range than getRecommendations uses.
		int offset = r.nextInt(50);
		// nextInt needs maxType > 0. This call sits outside the try, so a 0 from the constructor's
		// query fails the operation.
		int type = r.nextInt(maxType) + 1;
		ItemPrediction[] itemPred = null;
		try {
			itemPred = engine.getRecommendationsByType(user, number, offset, type);
		} catch (Exception e) {
			System.out.println("Error Testing for getRecommendationsByType(). Type is " + type);
			System.out.println("Exception: " + e);
			e.printStackTrace();
			return;
		}		
		System.out.println("Thread " + threadName + "\tTotal " + itemPred.length + " predictions of Type " + type +" from Offset " + offset +" for User " + user);
	}
	
	private void getUserRatingList(int user){
		ItemRating[] itemArr = null;
		try {
			itemArr = engine.getUserRatingList(user);
		} catch (Exception e) {
			System.out.println("Error Testing for getUserRatingList()");
			System.out.println("Exception:" + e);
			e.printStackTrace();
		}
		// A null result and a failed call print the same Null! line.
		if (itemArr != null)
			System.out.println("Thread " + threadName + "\tUser " +user + " getUserRatingList(). Total " + itemArr.length + " items rated");
		else
			System.out.println("Thread " + threadName + "\tNull! User " +user + " getUserRatingList().");
	}

	private void getItemRatingList(){
		Random r = new Random();
		// Unlike the nextFloat picks, nextInt(maxItem) + 1 can reach maxItem itself, e.g. 1..100
		// for maxItem 100; nextInt throws when maxItem is 0, and that happens outside the try.
		int item = r.nextInt(maxItem) + 1;
		ItemRating[] userArr = null;
		try {
			userArr = engine.getItemRatingList(item);
		} catch (Exception e) {
			System.out.println("Error Testing for getItemRatingList()");
			System.out.println("Exception:" + e);
			e.printStackTrace();
			return;
		}
		System.out.println("Thread " + threadName + "\tItem " + item + " getItemRatingList(). Total " + userArr.length + " users rated");
	}
	
	private void getNextUserId(){
		// -1 is printed when the engine call throws.
		int id = -1;
		try{
			id = engine.getNextUserId();
		}
		catch (Exception e) {
			System.out.println("Error Testing for getNextUserId()");
			System.out.println("Exception:" + e);
			e.printStackTrace();
		}
		System.out.println("Thread " + threadName + "\tUser ID is " + id);
	}
		
	private void getNextItemId(){
		int id = -1;
		try{
			id = engine.getNextItemId();
		}
		catch (Exception e) {
			System.out.println("Error Testing for getNextItemId()");
			System.out.println("Exception:" + e);
			e.printStackTrace();
		}
		System.out.println("Thread " + threadName + "\tItem ID is " + id);
	}
	
	/**
	 * Runs a fixed mix of reads and writes for one user in this order; each step catches
	 * exceptions from its own engine calls, so a failing call does not stop the later steps.
	 */
	private void testSeq1(int user){
		getRecommendations(user);
		getRating(user);
		getPredictedRatingList(user);
		addNewRatingList(user);

		removeRating(user);
		removeRating(user);
		getRecommendations(user);
		System.out.println("Thread " + threadName + "\tUser" + user + "\top 10" + "\ttestSeq1() finished");
	}
	
	/**
	 * If maxType is 0, the exception from getRecommendationsByType ends this sequence before
	 * addRating and the later steps, and run reports it.
	 */
	private void testSeq2(int user) {
		getUserRatingList(user);
		getRecommendationsByType(user);
		addRating(user);
		removeRating(user);
		getPredictedRatingList(user);
		removeRating(user);
		addRating(user);
		System.out.println("Thread " + threadName + "\tUser" + user + "\top 11" + "\ttestSeq2() finished");
	}
	
	/**
	 * With maxItem or maxType at 0, getItemRatingList or getRecommendationsByType throws outside
	 * its try and the remaining steps are skipped.
	 */
	private void testSeq3(int user) {
		getPredictedRating(user);
		getItemRatingList();
		removeRating(user);
		removeRating(user);
		getRecommendationsByType(user);
		getRating(user);
		getRecommendations(user);
		addRating(user);
		addRating(user);
		System.out.println("Thread " + threadName + "\tUser" + user + "\top 12" + "\ttestSeq3() finished");
	}
	private Connection getConnection() throws SQLException {
		// Copies the configured driver class list into the JVM-wide jdbc.drivers system property.
		// Each call opens a new connection that the caller must close.
		String drivers = SystemProperties.getString("CFServer.jdbc.drivers");
		if (drivers != null) {
			System.setProperty("jdbc.drivers", drivers);
		}
		String url = SystemProperties.getString("CFServer.jdbc.url");
		String username = SystemProperties.getString("CFServer.jdbc.username");
		String password = SystemProperties.getString("CFServer.jdbc.password");
		
		return DriverManager.getConnection(url, username, password);
	}
	
	
	/**
	 * Reads one stored rating straight from the ratings table, bypassing the engine; returns -1
	 * when no row matches or the query fails.
	 */
	private float getDBRating(int user, int item){
		float rating = -1;
		
		String query = "SELECT " + ratingFieldName +
		" FROM " + ratingTableName + " WHERE "+
		userFieldName + " = " + user + " and " + itemFieldName + " = "+ item;
		Connection conn = null;
		ResultSet rs = null;
		try {
            conn = this.getConnection();
			
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);

            if (rs != null && rs.next()) 
                rating = rs.getFloat(1);

            rs.close();
			conn.close();					
		}
		catch (Exception e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		return rating;
	}

	
	/**
	 * Returns the item ids the user has rated, as Integers in ascending id order, or an empty
	 * Vector when there are none or the query fails.
	 */
	private Vector getItems(int userID) {
		Vector items = new Vector();
		String query = "SELECT " + itemFieldName +
		" FROM " + ratingTableName + " WHERE "+
		userFieldName + " = " + userID + " order by " + itemFieldName;
		Connection conn = null;
		ResultSet rs = null;
		try {
            conn = this.getConnection();
			
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);

            while (rs != null && rs.next()) 
                items.add(new Integer(rs.getInt(1)));

            rs.close();
			conn.close();					
		}
		catch (Exception e) {
			System.out.println("Exception:" + e);
			e.printStackTrace();
		}
		return items;
	}
}
