/*
 * Tests CFEngine.setRatingList against a JDBC ratings table by printing the rating the engine
 * reports next to the row read straight from the table, before and after each update. The
 * constructor loads the property file settings for the table, column names and rating range, then
 * queries the largest user and item ids, which later bound every random choice. testSeq runs the
 * scenarios in a fixed order: single item, ten items, multiple users, ids past the current maxima,
 * and illegal parameters. Each scenario returns 1, returns 0 when a chosen user has no rated
 * items, or returns -1 when setRatingList throws unexpectedly. getItems and getRating open a fresh
 * connection for each query and share the static stmt field.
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

/**
 * Holds one engine plus settings read once in the constructor, which must run first because each
 * test draws ids from maxUser and maxItem and rates from maxRating.
 */
public class AddNewRatingListTest {
	private CFEngine engine = null;

	/**
	 * These names are static, so constructing a second instance overwrites them for every
	 * instance; they are concatenated straight into each SQL query.
	 */
	private static String ratingTableName;
	private static String userFieldName;
	private static String itemFieldName;
	private static String ratingFieldName;

	/**
	 * Both fall back to 0 when the property is missing, which collapses the range used by the rate
	 * rule and by the out-of-range batches.
	 */
	private float minRating = 0f;
	private float maxRating = 0f;

	/**
	 * Shared by the constructor, getRating and getItems; each query replaces it with a statement
	 * from its own new connection.
	 */
	private static Statement stmt = null;
	/**
	 * Stay 0 when the max query fails or the table is empty.
	 */
	private int maxUser = 0;
	private int maxItem = 0;

	public AddNewRatingListTest(CFEngine cfEngine) {
		 engine = cfEngine;
		// load db settings from CFServer.properties
		 String installdir = System.getProperty("cf.path", ".");

		 // With cf.path unset this resolves to "./lib/CFServer.properties", relative to the
		 // working directory.
		 String filename = installdir + "/lib/" + "CFServer.properties";
		 SystemProperties.loadProperties(filename);
		 minRating = SystemProperties.getFloat("CFServer.db.minRating", 0f);
		 maxRating = SystemProperties.getFloat("CFServer.db.maxRating", 0f);
		 ratingTableName =
		 SystemProperties.getString("CFServer.db.ratingsTable",
		 "");
		 userFieldName =
		 SystemProperties.getString("CFServer.db.userField",
		 "");
		 itemFieldName =
		 SystemProperties.getString("CFServer.db.itemField", "");
		 ratingFieldName =
		 SystemProperties.getString("CFServer.db.ratingField",
		 "");

		 // Fetches both maxima in one row; MAX over an empty table returns SQL NULL, which getInt
		 // reads as 0.
		 String query =
		 "SELECT MAX(" + userFieldName + "), MAX(" + itemFieldName + ") FROM "
		 + ratingTableName;

		 Connection conn = null;
		 ResultSet rs = null;

		 try {
		 conn = getConnection();
		 // find the largest user and item ids
		 stmt = conn.createStatement();
		 rs = stmt.executeQuery(query);
		
		 if (rs != null && rs.next()) {
		 maxUser = rs.getInt(1);
		 maxItem = rs.getInt(2);
		 }
		 rs.close();
		 conn.close();
		 } catch (SQLException e) {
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

	// check existed 1 item for an user
	private int singleItemTest1(int user) {
		// Rewrites one rating the user already has. It prints the engine value, submits a
		// one-element list, then prints the engine value beside the stored row. Returns 0 when the
		// user has no rows, -1 if setRatingList throws, and 1 otherwise.
		System.out.println("Check Existed single Item for User " + user
				+ " ...");
		int pass = 1;
		Vector v = getItems(user);
		int length = v.size();
		if (length <= 0) {
			System.out.println("	 no item available.");
			return 0;
		}
		Random r = new Random();
		// (int)(nextFloat()*length) yields an index from 0 to length-1; with 4 items a draw of 0.8
		// gives index 3.
		int item = ((Integer) v.get((int) (r.nextFloat() * length)))
				.intValue();

		ItemRating rating = null;
		System.out.println("Before Add");
		try {
			rating = engine.getRating(user, item);
		} catch (Exception e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println("	Item " + item + "	in Cache "
				+ rating.getRating());
		float rate;
		// An out-of-range current value is replaced by a random rate from 1 up to just below
		// maxRating. An in-range value maps to 1 + r/3, so 4.5 becomes 2.5, and only 1.5 maps to
		// itself, so the after-add print usually shows a change.
		if (rating.getRating() < minRating || rating.getRating() > maxRating)
			rate = 1 + r.nextFloat() * (maxRating - 1);
		else
			rate = 1 + rating.getRating() / 3;
		ItemRating it[] = new ItemRating[1];
		it[0] = new ItemRating(user, item, rate);

		System.out.println("After Add");
		int number = 0;
		try {
			number = engine.setRatingList(it);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for setRatingList()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println(number + " rating added");

		try {
			rating = engine.getRating(it[0].getUserID(), it[0].getItemID());
		} catch (Exception e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println("	Item " + rating.getItemID() + "	in Cache  "
				+ rating.getRating() + "	in DB" +
				getRating(it[0].getUserID(), it[0].getItemID()));
		System.out.println("");
		return pass;
	}

	// add 1 randomly selected item for an user
	private int singleItemTest2(int user) {
		// Follows the same steps as singleItemTest1, but the item id is drawn from the whole id
		// range. The user may or may not have rated that item yet, and there is no zero-result
		// case.
		System.out.println("Check Randomly Selected single Item for User "
				+ user + " ...");
		int pass = 1;
		Random r = new Random();
		// For maxItem 100, a draw of 0.5 gives (int)(0.5*99+1) = 50; the smallest possible result
		// is 1.
		int item = (int) (r.nextFloat() * (maxItem - 1) + 1);

		System.out.println("Before Add");
		ItemRating rating = null;
		try {
			rating = engine.getRating(user, item);
		} catch (Exception e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println("	Item " + item + "	in Cache "
				+ rating.getRating());

		float rate = -1;
		if (rating.getRating() < minRating || rating.getRating() > maxRating)
			rate = 1 + r.nextFloat() * (maxRating - 1);
		else
			rate = 1 + rating.getRating() / 3;

		ItemRating it[] = new ItemRating[1];
		it[0] = new ItemRating(user, item, rate);

		int number = 0;
		try {
			number = engine.setRatingList(it);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for setRatingList()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println(number + " rating added.  After Add:");

		try {
			rating = engine.getRating(it[0].getUserID(), it[0].getItemID());
		} catch (Exception e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println("	Item " + it[0].getItemID() + "	in Cache "
				+ rating.getRating() + "	in DB" +
						getRating(it[0].getUserID(), it[0].getItemID()));
		System.out.println("");
		return pass;
	}

	// check existed 10 items for an user
	private int tenItemTest(int user) {
		// Submits ten ratings for one user in a single call: up to five items come from the user's
		// existing rows, and the rest are random ids.
		System.out.println("Check 10 Items for User " + user + " ...");
		int pass = 1;
		int item[] = new int[10];
		float rating[] = new float[10];
		ItemRating it[] = new ItemRating[10];

		Random r = new Random();
		Vector v = getItems(user);
		int length = v.size();
		if (length <= 0) {
			System.out.println("	 no item available.");
			return 0;
		}

		System.out.println("Before Add:");
		for (int i = 0; i < item.length; i++) {
			// With more than five rated items, slots 0-4 pick random existing items and may
			// repeat. With five or fewer, slot i takes the i-th item only while length > i+1, so
			// length 3 fills slots 0 and 1 from the list and leaves slots 2-9 to random ids.
			if (i < 5 && length > 5)
				item[i] = ((Integer) v.get((int) (r.nextFloat() * length)))
						.intValue();
			else if (i < 5 && length <= 5 && length > i + 1)
				item[i] = ((Integer) v.get(i)).intValue();
			else
				item[i] = (int) (r.nextFloat() * (maxItem - 1) + 1);

			ItemRating itRating = null;
			try {
				itRating = engine.getRating(user, item[i]);
			} catch (Exception e) {
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}

			// Reads the stored value for each chosen item before any update is submitted.
			rating[i] = getRating(user, item[i]);
			System.out.println("		Item " + item[i] + "	in Cache "
					+ itRating.getRating());
			float rate;
			if (itRating.getRating() < minRating
					|| itRating.getRating() > maxRating)
				rate = 1 + r.nextFloat() * (maxRating - 1);
			else
				rate = 1 + itRating.getRating() / 3;
			it[i] = new ItemRating(user, item[i], rate);
		}

		int number = 0;
		try {
			number = engine.setRatingList(it);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for setRatingList()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println(number + " rating added. After Add: ");
		// Only the first number entries are rechecked, so if setRatingList reports fewer than ten,
		// the later ones are not printed.
		for (int i = 0; i < number; i++) {
			ItemRating itRating = null;
			try {
				itRating = engine
						.getRating(it[i].getUserID(), it[i].getItemID());
			} catch (Exception e) {
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			System.out.println("		Item " + itRating.getItemID()
					+ "	in Cache " + itRating.getRating() + "	in DB" +
							getRating(it[i].getUserID(), it[i].getItemID()));
		}
		System.out.println("");
		return pass;
	}

	// add multi users for 2 items for each user
	private int multiUserTest1() {
		// Builds ten entries for five random users, two per user. Entries 0-4 pair user i with one
		// of that user's rated items; entries 5-9 pair user i-5 with a random item id. r1 drives
		// the id choices and r2 the new rates. Returns 0 at the first user with no rows, before
		// anything is submitted.
		System.out.println("Check multi users, each for 2 items ...");
		int pass = 1;
		Random r1 = new Random();
		Random r2 = new Random();
		int user[] = new int[5];
		ItemRating it[] = new ItemRating[10];

		System.out.println("Before Add: ");
		for (int i = 0; i < user.length; i++) {
			user[i] = (int) (r1.nextFloat() * (maxUser - 1) + 1);
			Vector v = getItems(user[i]);
			int length = v.size();
			if (length <= 0) {
				System.out.println("	 no item available.");
				return 0;
			}
			int item = ((Integer) v.get((int) (r1.nextFloat() * length)))
					.intValue();

			ItemRating itRating = null;
			try {
				itRating = engine.getRating(user[i], item);
			} catch (Exception e) {
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			System.out.println("	User" + user[i] + "	Item " + item
					+ "	in Cache " + itRating.getRating());
			float rate = -1;
			if (itRating.getRating() < minRating
					|| itRating.getRating() > maxRating)
				rate = 1 + r2.nextFloat() * (maxRating - 1);
			else
				rate = 1 + itRating.getRating() / 3;
			it[i] = new ItemRating(user[i], item, rate);
		}

		// Index i - user.length maps entry 7 back to user[2], so each user gets a second, random
		// item.
		for (int i = user.length; i < it.length; i++) {
			int item = (int) (r1.nextFloat() * (maxItem - 1) + 1);
			ItemRating itRating = null;
			try {
				itRating = engine.getRating(user[i - user.length], item);
			} catch (Exception e) {
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			System.out.println("	User " + user[i - user.length] + "	Item "
					+ item + "	in Cache " + itRating.getRating());
			float rate = -1;
			if (itRating.getRating() < minRating
					|| itRating.getRating() > maxRating)
				rate = 1 + r2.nextFloat() * (maxRating - 1);
			else
				rate = 1 + itRating.getRating() / 3;

			it[i] = new ItemRating(user[i - user.length], item, rate);
		}

		int number = 0;
		try {
			number = engine.setRatingList(it);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for setRatingList()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println(number + " rating added. After Add: ");
		for (int i = 0; i < number; i++) {
			ItemRating itRating = null;
			try {
				itRating = engine
						.getRating(it[i].getUserID(), it[i].getItemID());
			} catch (Exception e) {
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			System.out.println("	User " + itRating.getUserID() + "	Item "
					+ itRating.getItemID() + "	in Cache "
					+ itRating.getRating() + "	in DB " +
							getRating(it[i].getUserID(), it[i].getItemID()));
		}
		System.out.println();
		return pass;
	}

	// add multi users for multi item for each user
	private int multiUserTest2() {
		// Builds fifty entries in five blocks of ten, block i holding user[i]. Within a block, the
		// first five slots follow the same existing-item rule as tenItemTest and the other five
		// are random ids.
		System.out.println("Check multi users, each for 10 items ...");
		int pass = 1;
		Random r1 = new Random();
		Random r2 = new Random();
		int user[] = new int[5];
		ItemRating it[] = new ItemRating[50];

		System.out.println("Before Add: ");
		for (int i = 0; i < 5; i++) {
			user[i] = (int) (r1.nextFloat() * (maxUser - 1) + 1);
			Vector v = getItems(user[i]);
			int length = v.size();
			if (length <= 0) {
				System.out.println("	 no item available.");
				return 0;
			}
			System.out.println("	For User " + user[i]);

			// k%10 is the slot within the block: for i = 2, k runs 20..29, and k = 22 is slot 2.
			for (int k = i * 10; k < i * 10 + 10; k++) {
				int item = 0;
				if (k < i * 10 + 5 && length > 5)
					item = ((Integer) v.get((int) (r2.nextFloat() * length)))
							.intValue();
				else if (k < i * 10 + 5 && length <= 5 && length > k % 10 + 1)
					item = ((Integer) v.get(k % 10)).intValue();
				else
					item = (int) (r2.nextFloat() * (maxItem - 1) + 1);

				ItemRating itRating = null;
				try {
					itRating = engine.getRating(user[i], item);
				} catch (Exception e) {
					System.out.println("Exception: " + e);
					e.printStackTrace();
				}
				System.out.println("		Item " + item + "	in Cache "
						+ itRating.getRating());
				float rate = -1;
				if (itRating.getRating() < minRating
						|| itRating.getRating() > maxRating)
					rate = 1 + r1.nextFloat() * (maxRating - 1);
				else
					rate = 1 + itRating.getRating() / 3;
				it[k] = new ItemRating(user[i], item, rate);
			}
		}

		int number = 0;
		try {
			number = engine.setRatingList(it);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for setRatingList()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println(number + " rating added. After Add: ");
			// This recheck covers all fifty entries, whatever count setRatingList returned.
			for (int i=0; i < 5; i++) 
		for (int k = i * 10; k < i * 10 + 10; k++) {
			ItemRating itRating = null;
			try {
				itRating = engine
						.getRating(it[k].getUserID(), it[k].getItemID());
			} catch (Exception e) {
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			System.out.println("	User " + itRating.getUserID() + "	Item "
					+ itRating.getItemID() + "	in Cache "
					+ itRating.getRating() + "	in DB " +
							getRating(it[k].getUserID(), it[k].getItemID()));
		}

		System.out.println();
		return pass;
	}

		// add ratings for new items and new users
	private int newItemUserTest(){
		// Submits ratings whose ids lie past the current maxima. With maxItem 500, entries 0-4 use
		// items 501 to 505 for random existing-range users; with maxUser 200, entries 5-9 use
		// users 201 to 205 with random existing-range items.
		System.out.println("Checking elements for new Item ...");
		int pass = 1;
		ItemRating[] it = new ItemRating[10];
		Random r1 = new Random();
		Random r2 = new Random();

		int item = maxItem+1;
		for (int i=0; i < 5; i++) {
			int u = (int) (r1.nextFloat() * (maxUser - 1) + 1);
			float rate = 1 + r2.nextFloat() * (maxRating - 1);
			it[i] = new ItemRating(u, item++, rate);
		}
		int user = maxUser+1;
		
		for (int i=5; i < 10; i++) {
			int item1 = (int) (r1.nextFloat() * (maxItem - 1) + 1);
			float rate = 1 + r2.nextFloat() * (maxRating - 1);
			it[i] = new ItemRating(user++, item1, rate);
		}
		
		int number = 0;
		try {
			number = engine.setRatingList(it);
		} catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for setRatingList()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println(number + " rating add.");
		// Every entry is rechecked, so the engine is asked for ratings of ids the table did not
		// hold before the call.
		for (int i = 0; i < it.length; i++) {
			ItemRating itRating = null;
			try {
				itRating = engine.getRating(it[i].getUserID(), it[i].getItemID());
			} catch (Exception e) {
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			System.out.println("	User " + itRating.getUserID() + " 	Item "
					+ itRating.getItemID() + "	in Cache " + itRating.getRating() + "	in DB " +
							getRating(it[i].getUserID(), it[i].getItemID()));
		}

		System.out.println();
		return pass;
	}
	
	// illegal parameter test
	private int illegalParamTest(){
		// Submits four five-entry batches meant to be rejected, then a null list.
		// CFIllegalListParameterException counts as the expected outcome; only other exceptions
		// set the result to -1. When the call throws, number stays 0 and the recheck loop is
		// skipped.
		System.out.println("Checking the illegal elements...");
		int pass = 1;
		Random r1 = new Random();
		Random r2 = new Random();
		ItemRating it[] = new ItemRating[5];
		// Post-decrement makes the item ids 2, 1, 0, -1, -2, so the batch mixes two ordinary ids
		// with three below 1.
		int id = 2;
		// itemID is smaller than 1
		for (int i=0; i < 5; i++) {
			int u = (int) (r1.nextFloat() * (maxUser - 1) + 1);
			float rating = 1 + r2.nextFloat() * (maxRating - 1);
			it[i] = new ItemRating(u, id--, rating);
		}
		int number = 0;
		try {
			number = engine.setRatingList(it);
		} catch (CFIllegalListParameterException e) {
			System.out.println("Exception: " + e);
		}catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for setRatingList()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println(number + " rating added");
		for (int i = 0; i < number; i++) {
			ItemRating itRating = null;
			try {
				itRating = engine.getRating(it[i].getUserID(), it[i].getItemID());
			} catch (CFIllegalListParameterException e) {
				System.out.println("Exception: " + e);
			} catch (Exception e) {
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			System.out.println("	User " + it[i].getUserID() + " 	Item "
					+ it[i].getItemID() + "	in Cache " + itRating.getRating() + "	in DB " +
							getRating(it[i].getUserID(), it[i].getItemID()));
		}
		
		System.out.println();
		
		// userID is smaller than 1
		id = 2;
		for (int i=0; i < 5; i++) {
			int item = (int) (r1.nextFloat() * (maxItem - 1) + 1);
			float rating = 1 + r2.nextFloat() * (maxRating - 1);
			it[i] = new ItemRating(id--, item, rating);
		}
		
		number = 0;
		try {
			number = engine.setRatingList(it);
		} catch (CFIllegalListParameterException e) {
			System.out.println("Exception: " + e);
		}catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for setRatingList()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println(number + " rating added");
		for (int i = 0; i < number; i++) {
			ItemRating itRating = null;
			try {
				itRating = engine.getRating(it[i].getUserID(), it[i].getItemID());
			} catch (CFIllegalListParameterException e) {
				System.out.println("Exception: " + e);
			} catch (Exception e) {
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			System.out.println("	User " + it[i].getUserID() + " 	Item "
					+ it[i].getItemID() + "	in Cache " + itRating.getRating() + "	in DB " +
							getRating(it[i].getUserID(), it[i].getItemID()));
		} 
		
		System.out.println();
		
		// rating is smaller than minRating
		float rating = minRating + 1;
		for (int i=0; i < 5; i++) {
			int item = (int) (r1.nextFloat() * (maxItem - 1) + 1);
			int u = (int) (r2.nextFloat() *(maxUser - 1) + 1);
			it[i] = new ItemRating(u, item, rating);
			rating -= 1;
		}
		
		number = 0;
		try {
			number = engine.setRatingList(it);
		} catch (CFIllegalListParameterException e) {
			System.out.println("Exception: " + e);
		}catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for setRatingList()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println(number + " rating added");
		for (int i = 0; i < number; i++) {
			ItemRating itRating = null;
			try {
				itRating = engine.getRating(it[i].getUserID(), it[i].getItemID());
			} catch (CFIllegalListParameterException e) {
				System.out.println("Exception: " + e);
			} catch (Exception e) {
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			System.out.println("	User " + it[i].getUserID() + " 	Item "
					+ it[i].getItemID() + "	in Cache " + itRating.getRating() + "	in DB " +
							getRating(it[i].getUserID(), it[i].getItemID()));
		}
		System.out.println();
		
		// rating is larger than maxRating
		rating = maxRating + 2;
		for (int i=0; i < 5; i++) {
			int item = (int) (r1.nextFloat() * (maxItem - 1) + 1);
			int u = (int) (r2.nextFloat() *(maxUser - 1) + 1);
			it[i] = new ItemRating(u, item, rating);
			rating -= 1;
		}
		
		number = 0;
		try {
			number = engine.setRatingList(it);
		} catch (CFIllegalListParameterException e) {
			System.out.println("Exception: " + e);
		}catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for setRatingList()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println(number + " rating added");
		for (int i = 0; i < number; i++) {
			ItemRating itRating = null;
			try {
				itRating = engine.getRating(it[i].getUserID(), it[i].getItemID());
			} catch (CFIllegalListParameterException e) {
				System.out.println("Exception: " + e);
			} catch (Exception e) {
				System.out.println("Exception: " + e);
				e.printStackTrace();
			}
			System.out.println("	User " + it[i].getUserID() + " 	Item "
					+ it[i].getItemID() + "	in DB " +
							getRating(it[i].getUserID(), it[i].getItemID()));
		}
		
		System.out.println();
		
		// no valid list parameter
		it = null;
		number = 0;
		try {
			number = engine.setRatingList(it);
		} catch (CFIllegalListParameterException e) {
			System.out.println("Exception: " + e);
		}catch (Exception e) {
			pass = -1;
			System.out.println("Error Testing for setRatingList()");
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}
		System.out.println(number + " rating added");
		
		System.out.println();
		return pass;
	}
	private Connection getConnection() throws SQLException, IOException {

		// When set, this value is copied into the jdbc.drivers system property, which
		// DriverManager consults to load the listed driver classes.
		String drivers = SystemProperties.getString("CFServer.jdbc.drivers");
		if (drivers != null)
			System.setProperty("jdbc.drivers", drivers);

		String url = SystemProperties.getString("CFServer.jdbc.url");
		String username = SystemProperties.getString("CFServer.jdbc.username");
		String password = SystemProperties.getString("CFServer.jdbc.password");

		// Opens a new connection on each call; callers close it after reading their result set.
		return DriverManager.getConnection(url, username, password);
	}

	/**
	 * Returns the stored rating for one user and item pair, or -1 when no row matches, for example
	 * an item the user never rated. The int ids are concatenated into the WHERE clause.
	 */
	private float getRating(int user, int item) {
		Connection conn = null;
		float rating = -1;

		String query =
				"SELECT " + ratingFieldName + " FROM " + ratingTableName
						+ " WHERE " + userFieldName + " = " + user + " and "
						+ itemFieldName + " = " + item;

		ResultSet rs = null;
		try {
			conn = getConnection();

			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			}catch (SQLException ex) {
            System.out.println("Fatal Database Error: " + ex);
            ex.printStackTrace();
		} catch (Exception e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}

			try {
				// Only the first row is read; any further matching row is ignored.
				if (rs != null && rs.next()) {
					rating = rs.getFloat(1);
				}

				rs.close();
				conn.close();
			} catch (SQLException e) {
				System.out.println("SQLException:");
				e.printStackTrace();
			}

		return rating;
	}
	
	/**
	 * Collects the user's item ids in ascending order, as the query sorts them. A user with no
	 * rows gives an empty vector, which the tests treat as nothing to update.
	 */
	private Vector getItems(int user){
		Vector items = new Vector();
		String query = "SELECT " + itemFieldName + " FROM " + ratingTableName 
				+ " WHERE " + userFieldName +" = " + user +" order by "+itemFieldName;

		Connection conn = null;
		ResultSet rs = null;
		
		try {
			conn = getConnection();

			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			}catch (SQLException ex) {
            System.out.println("Fatal Database Error: " + ex);
            ex.printStackTrace();
		} catch (Exception e) {
			System.out.println("Exception: " + e);
			e.printStackTrace();
		}

			try {
		while (rs != null && rs.next()) {
			items.add(new Integer(rs.getInt(1)));
		}

		rs.close();
		conn.close();
			} catch (SQLException e) {
				System.out.println("SQLException:");
				e.printStackTrace();
			}

		return items;
	}
	
	/**
	 * Runs the scenarios in a fixed order, with each loop drawing fresh random users. pass starts
	 * at 1 and drops to -1 when any test returns -1; results of 0 do not fail the run.
	 */
	public void testSeq() {

		System.out.println("############################");
		System.out.println("Test for setRatingList() ...");
		System.out.println("############################");
		System.out.println("");

		int pass = 1;
		Random r = new Random();
		// single item test
		System.out.println("Start Single Item Test ... ");
		System.out.println("");
		for (int i = 0; i < 5; i++) {
			// Uses the same id formula as elsewhere, giving values from 1 up to about maxUser-1.
			int user = (int) (r.nextFloat() * (maxUser - 1) + 1);

			int t = singleItemTest1(user);
			if (t < 0) pass = -1;
		}

		for (int i = 0; i < 5; i++) {
			int user = (int) (r.nextFloat() * (maxUser - 1) + 1);

			int t = singleItemTest2(user);
			if (t < 0) pass = -1;
		}

		// 10 items test
		System.out.println("Start 10 Items Test ... ");
		System.out.println("");
		for (int i = 0; i < 5; i++) {
			int user = (int) (r.nextFloat() * (maxUser - 1) + 1);
			int t = tenItemTest(user);
			if (t < 0) pass = -1;
		}

		// mutiple users single item
		System.out.println("Start multi user Test ... ");
		System.out.println("");
		int t = multiUserTest1();
		if (t < 0) pass = -1;
		
		// mutiple users multi items
		t = multiUserTest2();
		if (t < 0) pass = -1;
		
		// check for new user or items
		System.out.println("Start new user and new item Test ... ");
		System.out.println("");
		t = newItemUserTest();
		if (t < 0) pass = -1;
		
		// illegal parameter
		System.out.println("Start illegal param Test ... ");
		System.out.println("");
		t = illegalParamTest();
		if (t < 0) pass = -1;
		
		System.out.println();
		// The verdict is written to both standard output and standard error, so a run whose
		// standard output is redirected still shows it on standard error.
		if(pass >= 0){
			System.out.println("------ Pass! setRatingList() Test! ------");
			System.err.println("------ Pass! setRatingList() Test! ------");
		}else {
			System.out.println("------ Fail! setRatingList() Test! ------");
			System.err.println("------ Fail! setRatingList() Test! ------");
		}
		System.out.println();
	}
}
