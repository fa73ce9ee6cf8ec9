/*
 * Tests the recommendation engine's getRating(user, item) against a relational ratings table,
 * printing the engine's value beside the value stored in the table for each probe. The constructor
 * reads table and column names from a properties file and queries the largest user and item IDs,
 * which bound every randomly drawn ID later. testSeq runs the test methods in a fixed order. Each
 * test returns 1 on success, 0 when it found no data to test and -1 when the engine threw, and
 * only a negative result fails the whole run. The query helpers each open a fresh JDBC connection,
 * close it before returning, and reassign the shared stmt field.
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
import org.valletia.server.ItemRating;
import org.valletia.server.SystemProperties;

public class GetRatingTest {
	private CFEngine engine = null;
	/**
	 * These names are static and are concatenated into every SQL string this class builds, so they
	 * must be valid identifiers for the configured database.
	 */
	private static String ratingTableName;
	private static String userFieldName;
	private static String itemFieldName;
	private static String ratingFieldName;
	private float minRating = 0;
	private float maxRating = 0;
	/**
	 * Reassigned by the constructor and by each query helper to a statement on the connection that
	 * call just opened.
	 */
	private static Statement stmt = null;
	/**
	 * Both stay 0 if the constructor's query fails. Random IDs are drawn from 1 up to one below
	 * these values.
	 */
	private int maxUser = 0;
	private int maxItem = 0;

	public GetRatingTest(CFEngine cfEngine) {
		engine = cfEngine;

		// Update system properties
		String installdir = System.getProperty("cf.path", ".");
		// cf.path defaults to the working directory, so the file is ./lib/CFServer.properties when
		// the property is unset.
		String filename = installdir + "/lib/" + "CFServer.properties";
		SystemProperties.loadProperties(filename);

		minRating = SystemProperties.getFloat("CFServer.db.minRating", 0.0f);
		maxRating = SystemProperties.getFloat("CFServer.db.maxRating", 0.0f);
		ratingTableName = SystemProperties.getString("CFServer.db.ratingsTable", "");
		userFieldName = SystemProperties.getString("CFServer.db.userField", "");
		itemFieldName = SystemProperties.getString("CFServer.db.itemField", "");
		ratingFieldName = SystemProperties.getString("CFServer.db.ratingField", "");

		// highest user and item IDs in the ratings table
		String query = "SELECT MAX(" + userFieldName + "), MAX(" + itemFieldName + ") FROM "
				+ ratingTableName;

		Connection conn = null;
		ResultSet rs = null;

		try {
			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			// The aggregate query yields a single row. MAX over an empty table is SQL NULL, which
			// getInt reads as 0.
			if (rs != null && rs.next()) {
				maxUser = rs.getInt(1);
				maxItem = rs.getInt(2);
			}
			rs.close();
			conn.close();
		} catch (SQLException e) {
			System.out.println("SQLException:");
			// Follows the chain through getNextException so that every linked driver error is
			// printed, not just the first.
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
	}

	/**
	 * Picks an item the user has rated, so the table should hold a real rating, and prints engine
	 * and stored values side by side. The result depends only on whether the engine throws, not on
	 * whether the two values match.
	 */
	private int singleItemTest1(int user) { // existed item

		System.out.println("Check Existed single Item for User " + user + " ...");

		int pass = 1;
		Vector v = getItems(user);
		int length = v.size();
		if (length <= 0) {
			System.out.println("\t no item available.");
			return 0;
		}

		Random r = new Random();

		// nextFloat lies in [0,1), so the index runs from 0 to length-1. With 4 items, a draw of
		// 0.9 gives index 3.
		int item = ((Integer) v.get((int) (r.nextFloat() * length))).intValue();
		ItemRating itRating = null;
		try {
			itRating = engine.getRating(user, item);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for getRating()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
			return pass;
		}

		// The "in DB" value comes from this class's own getRating lookup, which yields -1 when no
		// row exists.
		System.out.println("\tItem " + itRating.getItemID() + "\tgetRating(): " + itRating.getRating()
				+ "\tin DB: " + getRating(user, item));

		System.out.println("");
		return pass;
	}

	/**
	 * Unlike singleItemTest1, the item is drawn from the whole ID range, so the user may not have
	 * rated it and the stored value often prints as -1.
	 */
	private int singleItemTest2(int user) { // random item

		System.out.println("Check Randomly Selected single Item for User " + user + " ...");

		int pass = 1;
		Random r = new Random();
		// Maps a draw in [0,1) to 1..maxItem-1. With maxItem 100, a draw of 0.5 gives 0.5*99+1 =
		// 50.5, truncated to 50.
		int item = (int) (r.nextFloat() * (maxItem - 1) + 1);
		ItemRating itRating = null;
		try {
			itRating = engine.getRating(user, item);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for getRating()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
			return pass;
		}

		System.out.println("\tItem " + itRating.getItemID() + "\tgetRating(): " + itRating.getRating()
				+ "\tin DB: " + getRating(user, item));

		System.out.println();
		return pass;
	}

	/**
	 * Probes five items based on the user's rated list and then five random IDs. The first engine
	 * exception ends the method with -1.
	 */
	private int tenItemTest(int user) {

		System.out.println("Check 10 Items for User " + user + " ...");

		int pass = 1;
		Random r = new Random();
		Vector v = getItems(user);
		int length = v.size();
		if (length <= 0) {
			System.out.println("\t no item available.");
			return 0;
		}

		for (int i = 0; i < 5; i++) {
			int item = 0;
			// With more than five rated items, entries are drawn at random from the list and may
			// repeat. Otherwise listed item i is used only while length > i+1, and a random ID is
			// used after that. With 3 rated items, i=0 and i=1 take the two lowest IDs and i=2 to
			// 4 use random IDs.
			if (i < 5 && length > 5) {
				item = ((Integer) v.get((int) (r.nextFloat() * length))).intValue();
			} else if (i < 5 && length <= 5 && length > i + 1) {
				item = ((Integer) v.get(i)).intValue();
			} else {
				item = (int) (r.nextFloat() * (maxItem - 1) + 1);
			}

			ItemRating itRating = null;
			try {
				itRating = engine.getRating(user, item);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRating()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
				return pass;
			}

			System.out.println("\tItem " + itRating.getItemID() + "\tgetRating(): " + itRating.getRating()
					+ "\tin DB: " + getRating(user, item));
		}

		// This second batch ignores the user's list entirely.
		for (int i = 0; i < 5; i++) {
			int item = (int) (r.nextFloat() * (maxItem - 1) + 1);
			ItemRating itRating = null;
			try {
				itRating = engine.getRating(user, item);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRating()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
				return pass;
			}

			System.out.println("\tItem " + itRating.getItemID() + "\tgetRating(): " + itRating.getRating()
					+ "\tin DB: " + getRating(user, item));
		}

		System.out.println("");
		return pass;
	}

	/**
	 * Draws three users, finds the items all three have rated and probes the engine once per user
	 * for one such item. It returns 0 without probing when they share none. The three draws may
	 * coincide.
	 */
	private int multiUserTest1() {
		System.out.println("Check multi users, for 1 same item ...");

		int pass = 1;
		Random r = new Random();

		int[] user = new int[3];
		for (int i = 0; i < 3; i++) {
			user[i] = (int) (r.nextFloat() * (maxUser - 1) + 1);
		}

		// The result is ordered by item ID. An empty Vector also comes back when the query failed.
		Vector v = get3UserItems(user[0], user[1], user[2]);
		int length = v.size();
		if (length <= 0) {
			System.out.println("\t no item available.");
			return 0;
		}

		int item = ((Integer) v.get((int) (r.nextFloat() * length))).intValue();

		System.out.println("Check multi users, each for Item " + item + " ...");
		for (int i = 0; i < 3; i++) {
			ItemRating itRating = null;
			try {
				itRating = engine.getRating(user[i], item);
			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRating()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
				return pass;
			}

			System.out.println("\tUser " + itRating.getUserID() + "\tgetRating(): " + itRating.getRating()
					+ "\tin DB: " + getRating(user[i], item));

		}

		System.out.println("");
		return pass;
	}

	/**
	 * Repeats the tenItemTest pattern for five random users inside one method, using one generator
	 * for users and a separate one for items.
	 */
	private int multiUserTest2() {
		System.out.println("Check multi users, each for 10 items ...");

		int pass = 1;

		Random r1 = new Random();
		Random r2 = new Random();

		System.out.println("  existed 5 items and randomly selected 5 items ");
		for (int i = 0; i < 5; i++) {
			int user = (int) (r1.nextFloat() * (maxUser - 1) + 1);
			System.out.println("\t  For User " + user);

			Vector v = getItems(user);
			int length = v.size();
			// Returns at the first user with no rated items, so the remaining users in this loop
			// are not tested; a failure of an earlier user is still returned.
			if (length <= 0) {
				System.out.println("\t no item available.");
				return (pass < 0) ? pass : 0;
			}

			// Same selection rule as tenItemTest: random list entries when the user has more than
			// five items, otherwise listed item k while length > k+1, else a random ID.
			for (int k = 0; k < 5; k++) {
				int item = 0;
				if (k < 5 && length > 5) {
					item = ((Integer) v.get((int) (r2.nextFloat() * length))).intValue();
				} else if (k < 5 && length <= 5 && length > k + 1) {
					item = ((Integer) v.get(k)).intValue();
				} else {
					item = (int) (r2.nextFloat() * (maxItem - 1) + 1);
				}

				ItemRating itRating = null;
				try {
					itRating = engine.getRating(user, item);
				} catch (Exception e) {
					pass = -1;
					System.out.println("Error Testing for getRating()");
					System.out.println("Exception: " + e);
					e.printStackTrace();
					return pass;
				}

				System.out.println("\t\tItem " + itRating.getItemID() + "\tgetRating(): "
						+ itRating.getRating() + "\tin DB: " + getRating(user, item));
			}

			for (int k = 0; k < 5; k++) {
				int item = (int) (r2.nextFloat() * (maxItem - 1) + 1);
				ItemRating itRating = null;
				try {
					itRating = engine.getRating(user, item);
				} catch (Exception e) {
					pass = -1;
					System.out.println("Error Testing for getRating()");
					System.out.println("Exception: " + e);
					e.printStackTrace();
					return pass;
				}

				System.out.println("\t\tItem " + itRating.getItemID() + "\tgetRating(): "
						+ itRating.getRating() + "\tin DB: " + getRating(user, item));
			}
		}
		System.out.println();
		return pass;
	}

	/**
	 * Probes IDs outside the range found in the table, each paired with a random in-range
	 * counterpart: items 0 down to -4, items above maxItem, users 0 down to -4 and users above
	 * maxUser. CFIllegalParameterException is only printed. Any other exception sets the result to
	 * -1, but unlike the other tests the loops keep going.
	 */
	private int illegalParamTest() {
		Random r1 = new Random();
		System.out.println("Checking the illegal elements...");
		int pass = 1;

		// 5 test of valid userID, but illegal item ...
		int item = 0;
		// item starts at 0 and is decremented after each probe, giving 0, -1, -2, -3 and -4.
		for (int k = 0; k < 5; k++) {
			int u = (int) (r1.nextFloat() * (maxUser - 1) + 1);
			System.out.println("User " + u + "\tItem " + item + "\tin DB " + getRating(u, item));

			ItemRating itRating = null;
			try {
				itRating = engine.getRating(u, item);

			} catch (CFIllegalParameterException e1) {
				System.out.println("Exception: " + e1);

			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRating()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}

			// A non-null result means the engine accepted the out-of-range ID. It is printed but
			// does not change pass.
			if (itRating != null) {
				System.out.println("User " + itRating.getUserID() + "\tItem " + itRating.getItemID()
						+ "\tgetRating(): " + itRating.getRating() + "\tin DB " + getRating(u, item));
			}
			item--;
		}

		// 5 test of valid userID, but illegal item ...
		int item1 = maxItem + 1;
		// item1 starts at maxItem + 1, so with maxItem 500 the probes are items 501 to 505. This
		// block prints no stored rating before the call.
		for (int k = 0; k < 5; k++) {
			int u = (int) (r1.nextFloat() * (maxUser - 1) + 1);

			ItemRating itRating = null;
			try {
				itRating = engine.getRating(u, item1);

			} catch (CFIllegalParameterException e1) {
				System.out.println("Exception: " + e1);

			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRating()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}

			if (itRating != null) {
				System.out.println("User " + itRating.getUserID() + "\tItem " + itRating.getItemID()
						+ "\tgetRating(): " + itRating.getRating() + "\tin DB " + getRating(u, item1));
			}
			item1++;
		}

		// 5 test of illegal userID, but valid item
		Random r2 = new Random();
		// The decrement at the end of each pass gives users 0, -1, -2, -3 and -4.
		int user = 0;
		for (int k = 0; k < 5; k++) {
			int i = (int) (r2.nextFloat() * (maxItem - 1) + 1);

			System.out.println("User " + user + "\tItem " + i + "\tin DB " + getRating(user, i));

			ItemRating itRating = null;
			try {
				itRating = engine.getRating(user, i);

			} catch (CFIllegalParameterException e1) {
				System.out.println("Exception: " + e1);

			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRating()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}

			if (itRating != null) {
				System.out.println("User " + itRating.getUserID() + "\tItem " + itRating.getItemID()
						+ "\tgetRating(): " + itRating.getRating() + "\tin DB " + getRating(user, i));
			}
			user--;
		}

		// 5 test of illegal userID, but valid item
		int user1 = maxUser + 1;
		// Starts just above the largest stored user ID, so with maxUser 200 the probes are users
		// 201 to 205.
		for (int k = 0; k < 5; k++) {
			int i = (int) (r2.nextFloat() * (maxItem - 1) + 1);

			System.out.println("User " + user1 + "\tItem " + i + "\tin DB " + getRating(user1, i));

			ItemRating itRating = null;
			try {
				itRating = engine.getRating(user1, i);

			} catch (CFIllegalParameterException e1) {
				System.out.println("Exception: " + e1);

			} catch (Exception e) {
				pass = -1;
				System.out.println("Error Testing for getRating()");
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}

			if (itRating != null) {
				System.out.println("User " + itRating.getUserID() + "\tItem " + itRating.getItemID()
						+ "\tgetRating(): " + itRating.getRating() + "\tin DB " + getRating(user1, i));
			}
			user1++;
		}

		System.out.println();

		return pass;
	}

	/**
	 * Opens a new connection from the CFServer.jdbc.* properties on every call, and the caller
	 * must close it. A configured driver list is first copied into the jdbc.drivers system
	 * property, which DriverManager consults when loading drivers.
	 */
	private Connection getConnection() throws SQLException, IOException {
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
	 * Returns the stored rating for one user/item pair, or -1 when no row matches or the
	 * connection or query failed, so -1 in the output does not distinguish absence from error.
	 * Only the first matching row is read.
	 */
	private float getRating(int user, int item) {

		float rating = -1;

		String query = "SELECT " + ratingFieldName + " FROM " + ratingTableName + " WHERE "
				+ userFieldName + " = " + user + " and " + itemFieldName + " = " + item;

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

		// This is kept apart from the first try so that a failed query leaves rs null and the
		// method falls through to the -1 default instead of throwing.
		try {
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

	// Retrieves the items rated by a user
	private Vector getItems(int user) {
		// Collects the user's item IDs in ascending order, which tenItemTest and multiUserTest2
		// rely on when they take entries by index. It returns an empty Vector when the query
		// fails.
		Vector items = new Vector();

		String query = "SELECT " + itemFieldName + " FROM " + ratingTableName + " WHERE "
				+ userFieldName + " = " + user + " order by " + itemFieldName;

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
			System.out.println("Exception:" + e);
			e.printStackTrace();
		}

		try {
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

	//get the mutual items of 3 users
	private Vector get3UserItems(int u1, int u2, int u3) {
		Vector items = new Vector();

		// Self-joins the ratings table under three aliases formed by appending 1, 2 and 3 to the
		// table name, one per user. It keeps the rows where all three users rated the same item.
		String query = "SELECT " + ratingTableName + "1." + itemFieldName + " FROM " + ratingTableName
				+ " " + ratingTableName + "1, " + ratingTableName + " " + ratingTableName + "2, " + ratingTableName + " "
				+ ratingTableName + "3 WHERE " + ratingTableName + "1." + userFieldName + " = " + u1
				+ " and " + ratingTableName + "2." + userFieldName + " = " + u2 + " and " + ratingTableName + "3."
				+ userFieldName + " = " + u3 + " and " + ratingTableName + "1." + itemFieldName + " = "
				+ ratingTableName + "2." + itemFieldName + " and " + ratingTableName + "1." + itemFieldName + " = "
				+ ratingTableName + "3." + itemFieldName + " and " + ratingTableName + "2." + itemFieldName + " = "
				+ ratingTableName + "3." + itemFieldName + " order by " + ratingTableName + "1." + itemFieldName;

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
			System.out.println("Exception:" + e);
			e.printStackTrace();
		}

		try {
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
	 * Runs each test in sequence and prints a single verdict to both stdout and stderr. A test
	 * that returns 0 because it found no data still counts as passing.
	 */
	public void testSeq() {
		System.out.println("############################");
		System.out.println("Test for getRating() ...");
		System.out.println("############################");
		System.out.println("");
		int pass = 1;

		Random r = new Random();

		//check 1 existed item for each of 5 users
		System.out.println("  Start Single Item Test ... ");
		System.out.println("");
		for (int i = 0; i < 5; i++) {
			// User IDs are drawn from 1..maxUser-1, the same way the tests draw item IDs.
			int user = (int) (r.nextFloat() * (maxUser - 1) + 1);

			int t = singleItemTest1(user);
			if (t < 0) {
				pass = -1;
			}
		}

		// check 1 randomly generated item for each of 5 users
		for (int i = 0; i < 5; i++) {
			int user = (int) (r.nextFloat() * (maxUser - 1) + 1);

			int t = singleItemTest2(user);
			if (t < 0) {
				pass = -1;
			}
		}

		//check 5 existed items and 5 randomly generated items for each of 5 users
		System.out.println("Start 10 Items Test ... ");
		System.out.println("");
		for (int i = 0; i < 5; i++) {
			int user = (int) (r.nextFloat() * (maxUser - 1) + 1);

			int t = tenItemTest(user);
			if (t < 0) {
				pass = -1;
			}
		}

		//check 3 users for 1 same existed item
		System.out.println("  Start multiUser Test 1  -- 3 users have 5 same items ... ");
		System.out.println("");
		int t = multiUserTest1();
		if (t < 0) {
			pass = -1;
		}

		//check 5 users , each, for 5 existed items and 5 randomly selected items
		System.out.println("  Start multiUser Test 2 -- multi users have different items ... ");
		System.out.println("");
		t = multiUserTest2();
		if (t < 0) {
			pass = -1;
		}

		// illegal user IDs and illegal item IDs, total 20 tests.
		System.out.println("Start illegal param Test ... ");
		System.out.println("");
		t = illegalParamTest();
		if (t < 0) {
			pass = -1;
		}
		System.out.println();

		// pass can only be 1 or -1 at this point.
		if (pass >= 0) {
			System.out.println("------ Pass! getRating() Test! ------");
			System.err.println("------ Pass! getRating() Test! ------");

		} else {
			System.out.println("------ Fail! getRating() Test! ------");
			System.err.println("------ Fail! getRating() Test! ------");

		}
		System.out.println();
	}
}
