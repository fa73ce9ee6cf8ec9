/*
 * Checks CFEngine.getRatingList by asking it for ratings of chosen user and item ids and printing
 * each returned rating next to the value read straight from the rating table over JDBC. The
 * constructor must run first: it loads the properties file, reads the table and column names, and
 * queries the largest user and item ids, which bound every random pick. testSeq then runs the
 * single-item, ten-item, multi-user and illegal-parameter checks, and reports failure only when
 * one of them returns a negative value, which happens when getRatingList throws an unexpected
 * exception. Differences between engine and database ratings are only printed and never change the
 * verdict. The static table and column names are shared by all queries, and the static stmt is
 * replaced by each query.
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
import org.valletia.server.CFIllegalListParameterException;
import org.valletia.server.ItemRating;
import org.valletia.server.SystemProperties;

public class GetRatingListTest {
	/**
	 * @uml.property  name="engine"
	 * @uml.associationEnd  
	 */
	private CFEngine engine = null;

	/**
	 * @uml.property  name="ratingTableName"
	 */
	private static String ratingTableName;

	/**
	 * @uml.property  name="userFieldName"
	 */
	private static String userFieldName;

	/**
	 * @uml.property  name="itemFieldName"
	 */
	private static String itemFieldName;

	/**
	 * @uml.property  name="ratingFieldName"
	 */
	private static String ratingFieldName;

	/**
	 * @uml.property  name="minRating"
	 */
	private float minRating = 0.0f;

	/**
	 * @uml.property  name="maxRating"
	 */
	private float maxRating = 0.0f;

	/**
	 * @uml.property  name="stmt"
	 */
	private static Statement stmt = null;

	/**
	 * @uml.property  name="maxUser"
	 */
	private int maxUser = 0;

	/**
	 * @uml.property  name="maxItem"
	 */
	private int maxItem = 0;

	/**
	 * Loads <cf.path>/lib/CFServer.properties, with cf.path defaulting to ".", so the default file
	 * is ./lib/CFServer.properties. It then records the largest user and item ids found in the
	 * rating table. On any SQL or I/O error it prints the details and leaves maxUser and maxItem
	 * at 0.
	 */
	public GetRatingListTest(CFEngine cfEngine) {
		engine = cfEngine;
		String installdir = System.getProperty("cf.path",".");
		String filename = installdir + "/lib/" + "CFServer.properties";
		SystemProperties.loadProperties(filename);
		minRating = SystemProperties.getFloat("CFServer.db.minRating", 0.0f);
		maxRating = SystemProperties.getFloat("CFServer.db.maxRating", 0.0f);
		ratingTableName = SystemProperties.getString(
				"CFServer.db.ratingsTable", "");
		userFieldName = SystemProperties.getString("CFServer.db.userField", "");
		itemFieldName = SystemProperties.getString("CFServer.db.itemField", "");
		ratingFieldName = SystemProperties.getString("CFServer.db.ratingField","");
		// The query is built from the configured names. With the empty-string defaults the
		// statement is not valid SQL, and the SQLException handler below reports it.
		String query = "SELECT MAX(" + userFieldName +"), MAX(" + itemFieldName +") FROM " + ratingTableName;

		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			// When there is no row, maxUser and maxItem stay 0. When the table is empty, MAX
			// yields SQL NULL, which getInt reads as 0. With a bound of 0, the later picks
			// nextFloat()*(0-1)+1 fall in (0,1] and truncate to 0 in almost every case.
			if(rs != null && rs.next()){
				maxUser = rs.getInt(1);
				maxItem = rs.getInt(2);
			}
	   
			rs.close();
			conn.close();
		} catch (SQLException e) {
			System.out.println("SQLException:");
			// Walks the chain linked by getNextException, so every chained database error gets its
			// SQL state, message and vendor code printed.
			for (SQLException e1 = e; (e1 != null); e1 = e1.getNextException()) {
				System.out.println("SQLState: " + e1.getSQLState());
				System.out.println("Message: " + e1.getMessage());
				System.out.println("Vendor: " + e1.getErrorCode());
				System.out.println("");
			}
		} catch (IOException e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}

	}

	/**
	 * Asks for one item the user has already rated, so the engine is expected to know it. Returns
	 * 0 when the user has no rated items, -1 when getRatingList throws, and 1 otherwise.
	 */
	private int singleItemTest1(int user) {
		System.out.println("Check Existed single Item for User " + user + " ...");
		int pass = 1;
		ItemRating[] rating = null;

		Vector v = getItems(user);
		int length = v.size();
		if(length <= 0){
			System.out.println("\t no item available."); 
			return 0;
		}
		// selected item
		int[] item = new int[1];
		Random r = new Random();
		// nextFloat() is in [0,1), so the product truncates to an index from 0 to length-1. For
		// example, with length 4 and 0.8, the product is 3.2 and the index is 3.
		item[0] = ((Integer) v.get((int) (r.nextFloat() * length))).intValue();

		try {
			rating = engine.getRatingList(user, item);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		// compare items
		if(rating != null){
			// getDBRating returns -1.0 when the table has no row for the pair, so "in DB -1.0"
			// means no stored rating rather than a rating of -1.
			for (int i = 0; i < rating.length; i ++) {
				System.out.println("\tItem " + rating[i].getItemID() 
						+ "\tin Cache  " + rating[i].getRating()
						+ "\tin DB " + getDBRating(user, rating[i].getItemID()));
			}
		}

		return pass;
	}

	/**
	 * Asks for one random item id that the user may never have rated. Returns -1 when
	 * getRatingList throws and 1 otherwise.
	 */
	private int singleItemTest2(int user) {
		System.out.println("Check Randomly Selected Single Item for User " + user + " ...");
		int pass = 1;
		ItemRating[] rating = null;

		// selected item
		int[] item = new int[1];
		Random r = new Random();
		// nextFloat()*(maxItem-1)+1 lies in [1, maxItem), so the id runs from 1 to maxItem-1 and
		// maxItem itself is never picked. For example, with maxItem 100 and 0.5, the value is 50.5
		// and the id is 50.
		item[0] = (int) (r.nextFloat() * (maxItem - 1) + 1);

		try {
			rating = engine.getRatingList(user, item);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		// compare items
		if(rating != null){
			for (int i = 0; i < rating.length; i ++) {
				System.out.println("\tItem " + rating[i].getItemID() 
						+ "\tin Cache  " + rating[i].getRating()
						+ "\tin DB " + getDBRating(user, rating[i].getItemID()));
			}
		}

		return pass;
	}

	/**
	 * Builds a ten-item request mixing rated and random items. Ids may repeat, because both the
	 * rated picks and the random picks are drawn independently. Returns -1 when getRatingList
	 * throws and 1 otherwise.
	 */
	private int tenItemTest(int user) {
		System.out.println("Check 10 Items for User " + user + " ...");
		int pass = 1;
		ItemRating[] rating = null;

		int[] item = new int[10];
		Random r = new Random();
		Vector v = getItems(user); // item which has rating
		int length = v.size();
		for(int i = 0; i < item.length; i ++){ // selects randomly
			// Slots 0 to 4 draw from the rated items only when the user has more than five. With
			// five or fewer, slot i takes v[i] only while length > i+1: for length 3, slots 0 and
			// 1 come from v and slots 2 to 9 are random. For length 0 every slot is random, so an
			// empty list needs no guard here.
			if(i < 5 && length > 5)
				item[i] = ((Integer) v.get((int) (r.nextFloat() * length))).intValue();
			else if(i < 5 && length <= 5 && length > i+1)
				item[i] = ((Integer) v.get(i)).intValue();
			else
				item[i] = (int) (r.nextFloat() * (maxItem - 1) + 1);
		}

		// check the function
		try {
			rating = engine.getRatingList(user, item);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}

		// check the result
		if(rating != null){
			for (int i = 0; i < rating.length; i ++) {
				System.out.println("\tItem " + rating[i].getItemID() 
						+ "\tin Cache  " + rating[i].getRating()
						+ "\tin DB " + getDBRating(user, rating[i].getItemID()));
			}
		}

		return pass;
	}

	/**
	 * Five random users each get a two-item request: one item the user rated and one random item.
	 * One failing user sets pass to -1, but the loop still goes on to the remaining users.
	 */
	private int multiUserTest1() {
		System.out.println("Check multi users, each for 2 items ...");
		int pass = 1;

		int[] user = new int[5];
		Random r = new Random();
		// selects two random items for each user
		for (int i = 0; i < user.length; i ++) {
			// The same formula as the item picks gives user ids from 1 to maxUser-1.
			user[i] = (int) (r.nextFloat() * (maxUser - 1) + 1);
			int[] item = new int[2];
			ItemRating[] rating = null;
			// selects some items for this user
			Vector v = getItems(user[i]);
			int length = v.size();
			if(length <= 0){
				System.out.println("\t no item available."); 
				// Returning here skips the remaining users, and 0 is not treated as a failure by
				// testSeq(); a failure of an earlier user is still returned.
				return (pass < 0) ? pass : 0;
			}
			// selects a random items from v
			item[0] = ((Integer) v.get((int) (r.nextFloat() * length))).intValue();
			// This random item may also be one the user rated, or the same id as item[0].
			item[1] = (int) (r.nextFloat() * (maxItem - 1) + 1);

			// check the function
			try {
				rating = engine.getRatingList(user[i], item);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}

			// check the result
			if(rating != null){
				for (int k = 0; k < rating.length; k ++) {
					System.out.println("User " + user[i] + "\tItem " + rating[k].getItemID() 
							+ "\tin Cache  " + rating[k].getRating()
							+ "\tin DB " + getDBRating(user[i], rating[k].getItemID()));
				}
			}
		}

		return pass;
	}

	/**
	 * Does the same as multiUserTest1 with ten items per user, filled by the same rule as
	 * tenItemTest. Users come from r1 and items from r2.
	 */
	private int multiUserTest2() {
		System.out.println("Check multi users, each for 10 items ...");
		int pass = 1;

		int[] user = new int[5];
		Random r1 = new Random();
		Random r2 = new Random();
		// selects ten items for each user
		for (int i = 0; i < user.length; i ++) {
			user[i] = (int) (r1.nextFloat() * (maxUser - 1) + 1);
			int[] item = new int[10];
			ItemRating[] rating = null;
			// selects some items for this user
			Vector v = getItems(user[i]);
			int length = v.size();
			if(length <= 0){
				System.out.println("\t no item available."); 
				return (pass < 0) ? pass : 0;
			}
			// selects items from v or randomly
			for(int k = 0; k < item.length; k++){
				// This follows the rule traced in tenItemTest: five rated picks only when more
				// than five rated items exist, otherwise v[k] while length > k+1, and random ids
				// for the rest.
				if(k < 5 && length > 5)
					item[k] = ((Integer) v.get((int) (r2.nextFloat() * length))).intValue();
				else if(k < 5 && length <= 5 && length > k+1)
					item[k] = ((Integer) v.get(k)).intValue();
				else
					item[k] = (int) (r2.nextFloat() * (maxItem - 1) + 1);
			}
			// check the function
			try {
				rating = engine.getRatingList(user[i], item);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}

			// check the result
			if(rating != null){
				for (int k = 0; k < rating.length; k ++) {
					System.out.println("User " + user[i] + "\tItem " + rating[k].getItemID() 
							+ "\tin Cache  " + rating[k].getRating()
							+ "\tin DB " + getDBRating(user[i], rating[k].getItemID()));
				}
			}
		}

		return pass;
	}

	/**
	 * Sends five kinds of doubtful input: descending and non-positive items, items past maxItem,
	 * descending and non-positive users, users past maxUser, and a null item list.
	 * CFIllegalListParameterException is the expected rejection and is only printed. Any other
	 * exception sets pass to -1. Returns 1 or -1, never 0.
	 */
	private int illegalParamTest() {
		System.out.println("Checking the illegal elements...");
		int pass = 1;

		// selects random users
		Random r1 = new Random();
		int[] user = new int[5];
		int[] item = new int[5];
		for(int i = 0; i < user.length; i ++)
			user[i] = (int) (r1.nextFloat() * (maxUser - 1) + 1);

		// selects item in descending order
		item[0] = 2;
		// Yields {2, 1, 0, -1, -2}: a descending list that includes ids of zero and below.
		for(int i = 1; i < item.length; i ++){
			item[i] = item[i-1] - 1;
		}
		// The same five random users are reused for the first two groups. The third and fourth
		// groups overwrite user with fixed sequences.
		for (int i = 0; i < user.length; i ++) {
			ItemRating[] rating = null;
			// check the function
			try {
				rating = engine.getRatingList(user[i], item);
			} catch ( CFIllegalListParameterException e){
				System.out.println("Exception: " + e);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRatingList()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			// check the result
			if(rating != null){
				for (int k = 0; k < rating.length; k ++) {
					System.out.println("User " + user[i] + "\tItem " + rating[k].getItemID() 
							+ "\tin Cache  " + rating[k].getRating()
							+ "\tin DB " + getDBRating(user[i], rating[k].getItemID()));
				}
			}
		}

		// selects item which is beyond maxItem value
		item[0] = maxItem - 1;
		// Yields maxItem-1 through maxItem+3. For example, with maxItem 100 the items are 99 to
		// 103, so the last three exceed the largest id in the table.
		for(int i = 1; i < item.length; i ++){
			item[i] = item[i-1] + 1;
		}
		for (int i = 0; i < user.length; i ++) {
			ItemRating[] rating = null;
			// check the function
			try {
				rating = engine.getRatingList(user[i], item);
			} catch ( CFIllegalListParameterException e){
				System.out.println("Exception: " + e);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRatingList()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			// check the result
			if(rating != null){
				for (int k = 0; k < rating.length; k ++) {
					System.out.println("User " + user[i] + "\tItem " + rating[k].getItemID() 
							+ "\tin Cache  " + rating[k].getRating()
							+ "\tin DB " + getDBRating(user[i], rating[k].getItemID()));
				}
			}
		}

		// random items, users in descending order
		Random r2 = new Random();
		// Random items from 1 to maxItem-1, each paired with a fixed user sequence.
		for(int i = 0; i < item.length; i ++){
			item[i] = (int) (r2.nextFloat() * (maxItem - 1) + 1);
		}
		user[0] = 2;
		// Users become {2, 1, 0, -1, -2}, so each user id below 1 is tried with the same random
		// items.
		for(int i = 1; i < user.length; i ++){
			user[i] = user[i-1] - 1;
		}
		for (int i = 0; i < user.length; i ++) {
			ItemRating[] rating = null;
			// check the function
			try {
				rating = engine.getRatingList(user[i], item);
			} catch ( CFIllegalListParameterException e){
				System.out.println("Exception: " + e);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRatingList()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			// check the result
			if(rating != null){
				for (int k = 0; k < rating.length; k ++) {
					System.out.println("User " + user[i] + "\tItem " + rating[k].getItemID() 
							+ "\tin Cache  " + rating[k].getRating()
							+ "\tin DB " + getDBRating(user[i], rating[k].getItemID()));
				}
			}
		}

		// selects users which is beyond maxUser value
		user[0] = maxUser - 1;
		// Users become maxUser-1 through maxUser+3, so the last three are above the largest user
		// id in the table.
		for(int i = 1; i < user.length; i ++){
			user[i] = user[i-1] + 1; 
		}
		for (int i = 0; i < user.length; i ++) {
			ItemRating[] rating = null;
			// check the function
			try {
				rating = engine.getRatingList(user[i], item);
			} catch ( CFIllegalListParameterException e){
				System.out.println("Exception: " + e);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRatingList()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			// check the result
			if(rating != null){
				for (int k = 0; k < rating.length; k ++) {
					System.out.println("User " + user[i] + "\tItem " + rating[k].getItemID() 
							+ "\tin Cache  " + rating[k].getRating()
							+ "\tin DB " + getDBRating(user[i], rating[k].getItemID()));
				}
			}
		}

		// selected item which is null
		item = null;
		// This last call passes a null item list for user[0], which at this point is maxUser-1.
		// Its result is not printed; only the exception path matters.
		ItemRating[] rating = null;
		// check the function
		try {
			rating = engine.getRatingList(user[0], item);
		} catch ( CFIllegalListParameterException e){
			System.out.println("Exception: " + e);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for getRatingList()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}


		return pass;
	}


	/**
	 * Open a new Connection using the configured JDBC settings
	 */
	private Connection getConnection() throws SQLException, IOException {
		// Load JDBC drivers
		String drivers = SystemProperties.getString("CFServer.jdbc.drivers");
		// When configured, the driver class list is copied into the jdbc.drivers system property,
		// which DriverManager reads when loading drivers. Each call opens a new connection, and
		// the caller must close it.
		if (drivers != null) {
			System.setProperty("jdbc.drivers", drivers);
		}

		// Connect to database
		String url = SystemProperties.getString("CFServer.jdbc.url");
		String username = SystemProperties.getString("CFServer.jdbc.username");
		String password = SystemProperties.getString("CFServer.jdbc.password");
		return DriverManager.getConnection(url, username, password);
	}

	/**
	 * Get the id numbers of all the items rated by a user
	 */
	private Vector getItems(int user) {
		// Returns the user's rated item ids as Integers in ascending order. The result is an empty
		// Vector when the query fails or the user has no ratings.
		Vector items = new Vector();
		String query = "SELECT " + itemFieldName + " FROM "
		+ ratingTableName + " WHERE " + userFieldName + " = " + user
		+ " order by " + itemFieldName;
		Connection conn = null;
		ResultSet rs = null;
		// Opening and reading sit in separate try blocks. If opening fails, rs stays null and the
		// read loop below is skipped rather than failing.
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
		try {
			// The null check covers the case where the query above threw before rs was assigned.
			while (rs != null && rs.next()) {
				items.add(new Integer(rs.getInt(1)));
			}
			if (rs != null) rs.close();
			if (conn != null) conn.close();
		} catch (SQLException e) {
			System.out.println("SQLException:");
			e.printStackTrace();
		}
		return items;
	}


	/**
	 *  Get rating by the unique indexes
	 */
	private float getDBRating(int user, int item){
		// Looks up the stored rating for one user and item pair, returning -1.0 when no row
		// matches or the query fails. If several rows match, only the first one read is used.
		Connection conn = null;
		float rating = -1.0f;

		String query = "SELECT " + ratingFieldName + " FROM "
		+ ratingTableName + " WHERE " + userFieldName + " = " + user
		+ " and " + itemFieldName + " = " + item;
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
		try {
			// Only the first row is read, so a duplicate pair in the table does not change the
			// result order-independently; the driver's row order decides it.
			if (rs != null && rs.next()) {
				rating = rs.getFloat(1);
			}
			if (rs != null) rs.close();
			if (conn != null) conn.close();
		} catch (SQLException e) {
			System.out.println("SQLException:");
			e.printStackTrace();
		}
		return rating;		
	}

	/**
	 * Runs every check in a fixed order: five single rated items, five single random items, five
	 * ten-item requests, the two multi-user checks, and then the illegal parameters. User ids are
	 * drawn from 1 to maxUser-1.
	 */
	public void testSeq(){
		System.out.println("############################");
		System.out.println("Test for getRatingList() ...");
		System.out.println("############################");
		System.out.println("");
		int pass = 1;

		Random r = new Random();
		// single item test
		System.out.println("Start Single Item Test ... ");
		System.out.println("");
		for(int i = 0; i < 5; i ++){
			int user = (int) (r.nextFloat() * (maxUser - 1) + 1);
			int t = singleItemTest1(user); // get existed item
			// Only a negative result marks failure. A 0 from a user with no rated items still
			// counts as a pass.
			if(t < 0) pass = -1;
		}
		for(int i = 0; i < 5; i ++){
			int user = (int) (r.nextFloat() * (maxUser - 1) + 1);
			int t = singleItemTest2(user); // get randomly selected item
			if(t < 0) pass = -1;
		}

		// 10 item test
		System.out.println("Start 10 Items Test ... ");
		System.out.println("");
		for(int i = 0; i < 5; i++){
			int user = (int) (r.nextFloat() * (maxUser - 1) + 1);
			int t = tenItemTest(user);
			if(t < 0) pass = -1;
		}

		// multi user Test
		System.out.println("Start multi user Test ... ");
		System.out.println("");
		int t = multiUserTest1();
		if(t < 0) pass = -1;
		t = multiUserTest2();
		if(t < 0) pass = -1;

		// only illegal param Test
		System.out.println("Start illegal param Test ... ");
		System.out.println("");
		t = illegalParamTest();
		if(t < 0) pass = -1;

		System.out.println();
		// The verdict is printed to both standard output and standard error, so it can be seen
		// even when standard output is redirected.
		if(pass >= 0){
			System.out.println("------ Pass! getRatingList() Test! ------");
			System.err.println("------ Pass! getRatingList() Test! ------");
		} else {
			System.out.println("------ Fail! getRatingList() Test! ------");
			System.err.println("------ Fail! getRatingList() Test! ------");
		}
		System.out.println();
	}
}
