/*
 * Builds DataManager instances over small hand-made rating tables and checks what their caches
 * give back: stored and added ratings, the error rating for missing pairs, loads of many users at
 * once from separate threads, and sampling of users under a configured limit. Each test recreates
 * the database first, so no rows carry over between tests.
 */
package org.valletia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.SQLException;

import org.junit.Test;
import org.valletia.TestDatabase;

/**
 * The data layer as the engine joins it: settings loaded first, then a
 * DataManager that reaches the database through the connection pool.
 */
public class DataManagerTest {

	/**
	 * Inserts the given VALUES text into the table; rating_table rows have four values each.
	 */
	private static void insert(String table, String rows) throws Exception {
		TestDatabase.execute("INSERT INTO " + table + " VALUES " + rows);
	}

	@Test
	public void cachesStoredRatingsAndAddedOnes() throws Exception {
		TestDatabase.create();
		insert("rating_table", "(1, 10, 4, 0), (1, 11, 2, 0), (2, 10, 5, 0), (2, 12, 3, 0)");

		DataManager dataMgr = new DataManager(true, false);
		assertEquals(4f, dataMgr.getItemRatingCached(1, 10).getRating(), 0f);
		assertEquals(3f, dataMgr.getItemRatingCached(2, 12).getRating(), 0f);
		assertEquals(dataMgr.getErrRating(), dataMgr.getItemRatingCached(1, 12).getRating(), 0f);
		// Largest user id among the stored ratings, 2 here.
		assertEquals(2, dataMgr.getMaxUser());

		dataMgr.addRating(new ItemRating(1, 12, 5));
		assertEquals(5f, dataMgr.getItemRatingCached(1, 12).getRating(), 0f);
		// The added rating is seen through both cached getters.
		assertEquals(5f, dataMgr.getRatingCached(1, 12), 0f);

		// a lookup of an item nobody rated gives back the use count it took
		int uses = dataMgr.getUserInfo(1).getUseCount();
		assertEquals(dataMgr.getErrRating(), dataMgr.getItemRatingCached(1, 99).getRating(), 0f);
		assertEquals(uses, dataMgr.getUserInfo(1).getUseCount());
		dataMgr.hideRatingFromRecords(99, 10);

		ItemPrediction[] one = { new ItemPrediction(1, 11, 4) };
		// With type 0 the single given prediction yields one result.
		assertEquals(1, dataMgr.getTopNByType(1, 5, 0, 0, one).length);
	}

	@Test
	public void concurrentLoadsGetEachUserTheirOwnRatings() throws Exception {
		TestDatabase.create();
		StringBuffer rows = new StringBuffer();
		// User u rates items 1 to u with 3, so user 40 has 40 ratings and a mixed-up load shows as
		// a wrong count.
		for (int u = 1; u <= 40; u++)
			for (int i = 1; i <= u; i++)
				rows.append(rows.length() == 0 ? "" : ", ").append("(" + u + ", " + i + ", 3, 0)");
		insert("rating_table", rows.toString());

		final DataManager dataMgr = new DataManager(false, false);
		Thread[] threads = new Thread[40];
		for (int t = 0; t < threads.length; t++) {
			final int user = t + 1;
			threads[t] = new Thread() {
				public void run() {
					try {
						// All 40 loads run against one DataManager at once; a failed load only
						// prints its trace, which the count check below then catches.
						dataMgr.checkCachedUser(user);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			};
			threads[t].start();
		}
		for (int t = 0; t < threads.length; t++)
			threads[t].join();
		for (int u = 1; u <= 40; u++)
			assertEquals("user " + u, u, dataMgr.getNumRatings(u));
	}

	@Test
	public void samplingCachesWholeUsersInSamplingOrder() throws Exception {
		TestDatabase.create();
		StringBuffer rows = new StringBuffer();
		// User u gets u + 1 ratings, so the counts tell the users apart.
		for (int u = 1; u <= 5; u++)
			for (int i = 1; i <= u + 1; i++)
				rows.append(rows.length() == 0 ? "" : ", ").append("(" + u + ", " + i + ", 3, 0)");
		insert("rating_table", rows.toString());
		// users 3 to 5 share a sampling value
		insert("user_info", "(1, 2, 1), (2, 3, 2), (3, 4, 5), (4, 5, 5), (5, 6, 5)");

		// With a limit of three, users 3 to 5 are expected to be loaded whole and user 2 not at
		// all.
		TestDatabase.loadSettings("CFServer.mem.maxSampledUsers", "3");
		DataManager dataMgr = new DataManager(true, true);
		for (int u = 3; u <= 5; u++)
			assertEquals("user " + u, u + 1, dataMgr.getNumRatings(u));
		assertNull(dataMgr.getUserInfo(2));
	}
}
