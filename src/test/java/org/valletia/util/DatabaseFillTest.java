/*
 * Cuts the first lines of several sample files from lib/data into target/fill, points cf.path at a
 * fresh test database, and runs each fill program on those slices. Each test then compares the
 * tables or files the program wrote with values recomputed here from the same slices.
 * createDatabase runs once before any test: it fills the shared slices map and the ratings list,
 * and loads rating_table from the u.data slice. The entropy and inverse user frequency tests
 * depend on that table holding exactly these 200 ratings, because they recompute every user_info
 * row from the ratings list.
 */
package org.valletia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.valletia.TestDatabase;

/**
 * The fill programs of the README, each on a slice of the sample files in
 * lib/data, into the tests' own database.
 */
public class DatabaseFillTest {
	private static final File DIR = new File("target/fill");
	private static List<String> ratings;
	private static Map<String, List<String>> slices = new HashMap<String, List<String>>();

	@BeforeClass
	public static void createDatabase() throws Exception {
		// The fill programs read their settings through cf.path, so it must be set before any of
		// them runs; the refused-login test shows it names a directory holding
		// lib/CFServer.properties.
		System.setProperty("cf.path", TestDatabase.create());
		DIR.mkdirs();
		ratings = slice("u.data", 200);
		slice("users.dat", 20);
		slice("items.dat", 20);
		// Only 19 lines are taken here, and 19 is also the number of flag columns read from each
		// u.item line.
		slice("types.dat", 19);
		slice("u.item", 20);
		// Loaded once, so that every later test sees a rating_table holding only the 200 lines of
		// this slice.
		RatingDatabaseCreator.createRatingDBFromFile(DIR + "/u.data", "rating_table");
	}

	/** Writes the first lines of a sample file to target/fill and returns them. */
	private static List<String> slice(String name, int lines) throws Exception {
		List<String> all = Files.readAllLines(Paths.get("lib/data", name));
		// subList throws if the sample file has fewer lines than asked for, and what it returns is
		// a view backed by the full list.
		List<String> part = all.subList(0, lines);
		FileWriter out = new FileWriter(new File(DIR, name));
		for (int i = 0; i < part.size(); i++)
			out.write(part.get(i) + "\n");
		// a trailing blank line, as an editor may leave
		out.write("\n");
		out.close();
		// Kept so that lines() and the item-type test can rebuild the expected output from exactly
		// what was written.
		slices.put(name, part);
		return part;
	}

	/** The lines of a slice, as TestDatabase.rows() gives them. */
	private static String lines(String name, int count) {
		// count must not exceed the slice size. Each row ends in a newline, so the two lines
		// "1\tA" and "2\tB" give "1\tA\n2\tB\n".
		return String.join("\n", slices.get(name).subList(0, count)) + "\n";
	}

	@Test
	public void ratingsFileFillsTheRatingsTable() throws Exception {
		// Expects the count to equal the slice length and the smallest UserID to equal the first
		// line's user.
		assertEquals(ratings.size() + "\t" + ratings.get(0).split("\t")[0] + "\n",
				TestDatabase.rows("SELECT COUNT(*), MIN(UserID) FROM rating_table"));
		String[] last = ratings.get(ratings.size() - 1).split("\t");
		// Fields are user, item, rating and timestamp, and Rating is cast to an integer so its
		// text matches the file's.
		assertEquals(last[2] + "\t" + last[3] + "\n", TestDatabase.rows("SELECT CAST(Rating AS SIGNED), Timestamp"
				+ " FROM rating_table WHERE UserID = " + last[0] + " AND ItemID = " + last[1]));
	}

	@Test
	public void fillEndsWithAnErrorWhenTheDatabaseRefusesTheLogin() throws Exception {
		new File("target/refused/lib").mkdirs();
		String settings = new String(Files.readAllBytes(Paths.get(TestDatabase.SETTINGS)), "UTF-8");
		// (?m) lets ^ and $ match at each line, so only the password line of the copied settings
		// is replaced.
		Files.write(Paths.get("target/refused/lib/CFServer.properties"),
				settings.replaceAll("(?m)^CFServer\\.jdbc\\.password=.*$", "CFServer.jdbc.password=wrong").getBytes("UTF-8"));
		// Runs in a separate JVM whose cf.path points at the copy, so this test's own database
		// settings stay untouched.
		String out = TestDatabase.run("", "-Dcf.path=target/refused", RatingDatabaseCreator.class.getName(), DIR + "/u.data");
		assertTrue(out, out.contains("Fatal Database Error: "));
	}

	@Test
	public void namesFillTheClientTables() throws Exception {
		UserDatabaseCreator.createUserDBFromFile(DIR + "/users.dat", "USER_TABLE");
		ItemDatabaseCreator.createItemDBFromFile(DIR + "/items.dat", "ITEM_TABLE");
		TypeDatabaseCreator.createTypeDBFromFile(DIR + "/types.dat", "TYPE_TABLE");
		// ORDER BY gives the rows in id order, which has to match the line order of each slice.
		assertEquals(lines("users.dat", 20), TestDatabase.rows("SELECT UserID, UserName FROM USER_TABLE ORDER BY UserID"));
		assertEquals(lines("items.dat", 20), TestDatabase.rows("SELECT ItemID, ItemName FROM ITEM_TABLE ORDER BY ItemID"));
		assertEquals(lines("types.dat", 19), TestDatabase.rows("SELECT TypeID, TypeName FROM TYPE_TABLE ORDER BY TypeID"));
	}

	@Test
	public void itemTypesFromTheItemFlags() throws Exception {
		// Reads u.item from the directory it is given and writes itemtype.txt there, which is the
		// file read back below.
		ConvertMLItemData.main(new String[] {DIR.getPath()});
		StringBuffer expected = new StringBuffer();
		for (String line : slices.get("u.item")) {
			String[] fields = line.split("\\|");
			// The last 19 fields are flags, one per type from 0 to 18. A line whose flags 1 and 2
			// are "1" yields "id\t1\nid\t2\n".
			for (int type = 0; type < 19; type++)
				if (fields[fields.length - 19 + type].equals("1"))
					expected.append(fields[0]).append('\t').append(type).append('\n');
		}
		assertEquals(expected.toString(), new String(Files.readAllBytes(Paths.get(DIR.getPath(), "itemtype.txt"))));

		ItemTypeDatabaseCreator.createItemTypeDBFromFile(DIR + "/itemtype.txt", "item_type_table");
		assertEquals(expected.toString(), TestDatabase.rows("SELECT ItemID, TypeID FROM item_type_table ORDER BY ItemID, TypeID"));
	}

	/** The ratings of the slice, item id to its rating values. */
	private static Map<String, List<String>> itemRatings() {
		Map<String, List<String>> items = new HashMap<String, List<String>>();
		for (String line : ratings) {
			String[] f = line.split("\t");
			// Duplicates stay in the list, because both entropy and rater counts need every single
			// rating.
			items.computeIfAbsent(f[1], k -> new ArrayList<String>()).add(f[2]);
		}
		return items;
	}

	/**
	 * Checks one user_info row per user of the slice: its number of ratings and
	 * the sum of its items' weights divided by that number, or by damping when
	 * that is larger.
	 */
	private static void assertUserInfo(Map<String, Double> weights, int damping) throws Exception {
		Map<String, double[]> users = new HashMap<String, double[]>();
		for (String line : ratings) {
			String[] f = line.split("\t");
			// Index 0 counts the user's ratings and index 1 sums the weights of the items that
			// user rated.
			double[] user = users.computeIfAbsent(f[0], k -> new double[2]);
			user[0]++;
			user[1] += weights.get(f[1]);
		}
		Connection conn = TestDatabase.connect();
		ResultSet rs = conn.createStatement().executeQuery("SELECT InfoUserID, NumRatings, SamplingValue FROM user_info");
		int rows = 0;
		for (; rs.next(); rows++) {
			double[] user = users.get(rs.getString(1));
			assertEquals(user[0], rs.getInt(2), 0);
			// Example: 3 ratings whose weights add up to 1.5, with damping 60, give 1.5 / max(3,
			// 60) = 0.025.
			assertEquals(user[1] / Math.max(user[0], damping), rs.getDouble(3), 1e-4);
		}
		conn.close();
		// The row count must equal the number of users, so no extra or missing rows pass.
		assertEquals(users.size(), rows);
	}

	@Test
	public void entropySamplingValues() throws Exception {
		CalcUserInfo.main(new String[] {"entropy"});
		Map<String, Double> entropy = new HashMap<String, Double>();
		for (Map.Entry<String, List<String>> item : itemRatings().entrySet()) {
			List<String> values = item.getValue();
			double e = 0;
			// This is the entropy over the item's distinct rating values, using the natural log.
			// Ratings 4, 4, 5, 5 give p = 0.5 twice, so e = ln 2 ≈ 0.693.
			for (String value : new HashSet<String>(values)) {
				double p = Collections.frequency(values, value) / (double) values.size();
				e -= p * Math.log(p);
			}
			entropy.put(item.getKey(), e);
		}
		assertUserInfo(entropy, 60);
	}

	@Test
	public void inverseUserFrequencySamplingValues() throws Exception {
		CalcUserInfo.main(new String[] {"iuf"});
		Set<String> users = new HashSet<String>();
		for (String line : ratings)
			users.add(line.split("\t")[0]);
		Map<String, Double> iuf = new HashMap<String, Double>();
		for (Map.Entry<String, List<String>> item : itemRatings().entrySet())
			iuf.put(item.getKey(), Math.log(users.size() / (double) item.getValue().size()));
		assertUserInfo(iuf, 65);
	}

	@Test
	public void loggingUtilWritesEveryLevel() throws Exception {
		// Sends the log into target/fill before main runs, so the file read below is the one this
		// run wrote.
		LoggingUtil.fileLocation = DIR + "/cfengine.log";
		LoggingUtil.main(new String[0]);
		String log = new String(Files.readAllBytes(Paths.get(LoggingUtil.fileLocation)));
		assertTrue(log.contains("FINEST: Finest logging message display ok"));
		assertTrue(log.contains("SEVERE: SEVERE logging message display ok"));
		assertTrue(log.contains("FINE: UnitTesting Done Successfully"));
	}
}
