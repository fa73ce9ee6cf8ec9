/*
 * Calls CFEngineImpl directly, built from the test settings over the sample database, and checks
 * reads, writes, predictions and recommendations against database queries and against each other.
 * All tests share one engine and one database and work on different user ids (7, 8, 9, 10 and a
 * newly issued one). Invalid ids and counts must raise CFIllegalParameterException, while list
 * calls raise CFIllegalListParameterException, which reports how many entries succeeded before the
 * bad one. The last test starts the RMI server and checks that the same operations work through
 * the registry stub.
 */
package org.valletia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.rmi.Naming;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.valletia.TestDatabase;

/**
 * The remote operations of the engine on the sample data in the tests' own
 * database, filled as the README fills the sample database.
 */
public class CFEngineImplTest {
	/**
	 * Type used for the by-type recommendations; item 450 is given this type below.
	 */
	private static final int TYPE = 5;
	private static String cfPath;
	/**
	 * The concrete class rather than the remote interface, so calls run in this JVM.
	 */
	private static CFEngineImpl engine;
	private static float err;

	@BeforeClass
	public static void startEngine() throws Exception {
		cfPath = TestDatabase.create();
		System.setProperty("cf.path", cfPath);
		TestDatabase.fillSample();
		// an item of the type that nobody rated
		TestDatabase.execute("INSERT INTO item_type_table VALUES (450, " + TYPE + ")");
		// Built from the settings rather than through CFEngineServer, so no registry is needed
		// until the last test.
		engine = new CFEngineImpl(TestDatabase.SETTINGS);
		err = engine.getErrRating();
	}

	@AfterClass
	public static void awaitWrites() throws Exception {
		TestDatabase.awaitWrites(engine);
	}

	/**
	 * Renders ratings as "item, tab, rating truncated to int" lines, the same shape as the
	 * two-column rows the queries return; item 3 rated 4.0 gives "3\t4\n".
	 */
	private static String ratings(ItemRating[] ratings) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < ratings.length; i++)
			buf.append(ratings[i].getItemID()).append('\t').append((int) ratings[i].getRating()).append('\n');
		return buf.toString();
	}

	/**
	 * Item ids joined with a trailing space, e.g. "50 60 50 ", so slices can be compared by
	 * splitting the string.
	 */
	private static String items(ItemPrediction[] predictions) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < predictions.length; i++)
			buf.append(predictions[i].getItemID()).append(' ');
		return buf.toString();
	}

	/** Items not rated by the user, best first. */
	private static void assertUnratedBestFirst(int user, ItemPrediction[] predictions) throws Exception {
		for (int i = 0; i < predictions.length; i++) {
			assertTrue(predictions[i].getItemID() > 0);
			// A rating equal to the error rating means the user has not rated the item.
			assertEquals(err, engine.getRating(user, predictions[i].getItemID()).getRating(), 0f);
			// Each prediction must not exceed the one before it.
			assertTrue(i == 0 || predictions[i].getPrediction() <= predictions[i - 1].getPrediction());
		}
	}

	@Test
	public void readsStoredRatingsAndErrRatingForMissingOnes() throws Exception {
		// The engine lists user 7's ratings in ascending item id, as the ordered query does.
		assertEquals(TestDatabase.rows("SELECT ItemID, CAST(Rating AS SIGNED) FROM rating_table WHERE UserID = 7 ORDER BY ItemID"),
				ratings(engine.getUserRatingList(7)));
		assertEquals(7, engine.getUserRatingList(7)[0].getUserID());
		// The item's list length must equal its row count in rating_table.
		assertEquals(TestDatabase.rows("SELECT COUNT(*), 0 FROM rating_table WHERE ItemID = 3"),
				engine.getItemRatingList(3).length + "\t0\n");
		int rated = engine.getUserRatingList(7)[0].getItemID();
		int unrated = TestDatabase.unratedItem(7);
		// One unrated item, one rated item and the unknown id 9999, in that order.
		ItemRating[] list = engine.getRatingList(7, new int[] {unrated, rated, 9999});
		// The result keeps the requested order and gives the error rating for both missing pairs;
		// an unknown item is not an error here.
		assertEquals(unrated + "\t" + (int) err + "\n" + ratings(new ItemRating[] {engine.getRating(7, rated)})
				+ "9999\t" + (int) err + "\n", ratings(list));

		// Ids of 0 and below are refused.
		assertThrows(CFIllegalParameterException.class, () -> engine.getRating(0, 1));
		assertThrows(CFIllegalParameterException.class, () -> engine.getRating(1, -1));
		assertThrows(CFIllegalParameterException.class, () -> engine.getUserRatingList(0));
		assertThrows(CFIllegalParameterException.class, () -> engine.getItemRatingList(0));
		// A null id list fails before any entry, so the success count is 0; in {1, 0} the first
		// entry succeeds and 0 fails, giving 1.
		assertEquals(0, assertThrows(CFIllegalListParameterException.class,
				() -> engine.getRatingList(7, null)).getNumSuccessfull());
		assertEquals(1, assertThrows(CFIllegalListParameterException.class,
				() -> engine.getRatingList(7, new int[] {1, 0})).getNumSuccessfull());
	}

	@Test
	public void setsAndRemovesRatingsInTheCacheAndTheDatabase() throws Exception {
		// Each call issues a new user id: 944 first, then 945.
		int user = engine.getNextUserId();
		assertEquals(944, user);
		assertEquals(user + 1, engine.getNextUserId());
		int item = engine.getNextItemId();
		assertEquals(401, item);

		engine.setRating(user, item, 4);
		assertEquals(4f, engine.getRating(user, item).getRating(), 0f);
		// Ratings outside 1 to 5 are refused, here 5.5 and 0.5.
		assertThrows(CFIllegalParameterException.class, () -> engine.setRating(user, 1, 5.5f));
		assertThrows(CFIllegalParameterException.class, () -> engine.setRating(user, 1, 0.5f));
		assertThrows(CFIllegalParameterException.class, () -> engine.setRating(0, 1, 3));
		ItemRating[] list = {new ItemRating(user, 1, 2), new ItemRating(user, 2, 9), new ItemRating(user, 3, 3)};
		// The list stops at the rating 9, so only the first entry counts as done.
		assertEquals(1, assertThrows(CFIllegalListParameterException.class,
				() -> engine.setRatingList(list)).getNumSuccessfull());
		assertEquals(2, engine.setRatingList(new ItemRating[] {new ItemRating(user, 1, 2), new ItemRating(user, 3, 3)}));
		// The user's ratings come back sorted by item id, so the single rating set first is listed
		// last, its item 401 being the largest.
		assertEquals("1\t2\n3\t3\n" + item + "\t4\n", ratings(engine.getUserRatingList(user)));

		// removing twice, and removing every rating, leaves the user able to rate again
		engine.removeRating(user, item);
		// A second removal of the same pair must not throw.
		engine.removeRating(user, item);
		engine.removeRatingList(user, new int[] {1, 3});
		assertEquals(0, engine.getUserRatingList(user).length);
		engine.setRating(user, 5, 5);
		assertEquals(5f, engine.getRating(user, 5).getRating(), 0f);
		engine.setRating(user, 6, 1);
		// Item 6 is removed before 0 is refused, which the next check confirms.
		assertEquals(1, assertThrows(CFIllegalListParameterException.class,
				() -> engine.removeRatingList(user, new int[] {6, 0})).getNumSuccessfull());
		assertEquals(err, engine.getRating(user, 6).getRating(), 0f);

		// Flushes the write queue, then waits until the database holds only item 5 rated 5 for the
		// user, matching the cache.
		DBList.flush();
		TestDatabase.awaitRows("SELECT ItemID, CAST(Rating AS SIGNED) FROM rating_table WHERE UserID = " + user, "5\t5\n");
	}

	@Test
	public void predictsWithinTheRangeAndErrRatingForUnknownIds() throws Exception {
		// Duplicate ids are kept and answered in request order.
		ItemPrediction[] list = engine.getPredictedRatingList(7, new int[] {50, 60, 50});
		assertEquals("50 60 50 ", items(list));
		assertEquals(list[0].getPrediction(), list[2].getPrediction(), 0f);
		assertEquals(list[1].getPrediction(), engine.getPredictedRating(7, 60).getPrediction(), 0f);
		for (int i = 0; i < list.length; i++)
			assertTrue(list[i].getPrediction() >= 1 && list[i].getPrediction() <= 5);
		// An unknown user or item id yields the error rating instead of an exception, unlike id 0
		// below.
		assertEquals(err, engine.getPredictedRating(4000, 50).getPrediction(), 0f);
		assertEquals(err, engine.getPredictedRating(7, 4000).getPrediction(), 0f);

		assertThrows(CFIllegalParameterException.class, () -> engine.getPredictedRating(0, 50));
		assertEquals(1, assertThrows(CFIllegalListParameterException.class,
				() -> engine.getPredictedRatingList(7, new int[] {50, -2})).getNumSuccessfull());
	}

	@Test
	public void recommendsUnratedItemsInSlicesAndAgainAfterARating() throws Exception {
		ItemPrediction[] top = engine.getRecommendations(8, 10, 0);
		assertEquals(10, top.length);
		assertUnratedBestFirst(8, top);
		String all = items(top);
		// Dropping the first two ids of the top ten must give the eight from offset 2: "a b c ...
		// j " split at most three ways keeps "c ... j ".
		assertEquals(all.split(" ", 3)[2], items(engine.getRecommendations(8, 8, 2)));

		// Rating the best item, even with 1, must remove it from the next top ten; ids are wrapped
		// in spaces so 12 is not found inside 120.
		engine.setRating(8, top[0].getItemID(), 1);
		assertFalse((" " + items(engine.getRecommendations(8, 10, 0))).contains(" " + top[0].getItemID() + " "));

		assertThrows(CFIllegalParameterException.class, () -> engine.getRecommendations(8, 0, 0));
		assertThrows(CFIllegalParameterException.class, () -> engine.getRecommendations(8, 5, -1));
		assertThrows(CFIllegalParameterException.class, () -> engine.getRecommendations(0, 5, 0));
		// User 6000 is refused here, while a prediction for unknown user 4000 only gave the error
		// rating.
		assertThrows(CFIllegalParameterException.class, () -> engine.getRecommendations(6000, 5, 0));
	}

	@Test
	public void recommendsByTypeOnlyItemsOfThatType() throws Exception {
		ItemPrediction[] top = engine.getRecommendationsByType(9, 4, 0, TYPE);
		assertEquals(4, top.length);
		assertUnratedBestFirst(9, top);
		for (int i = 0; i < top.length; i++)
			assertEquals("1\t0\n", TestDatabase.rows("SELECT COUNT(*), 0 FROM item_type_table WHERE ItemID = "
					+ top[i].getItemID() + " AND TypeID = " + TYPE));
		// Three items from offset 1 must equal the top four without the first.
		assertEquals(items(top).split(" ", 2)[1], items(engine.getRecommendationsByType(9, 3, 1, TYPE)));

		// Types 19 and -1 are refused, as is a count of 0.
		assertThrows(CFIllegalParameterException.class, () -> engine.getRecommendationsByType(9, 4, 0, 19));
		assertThrows(CFIllegalParameterException.class, () -> engine.getRecommendationsByType(9, 4, 0, -1));
		assertThrows(CFIllegalParameterException.class, () -> engine.getRecommendationsByType(9, 0, 0, TYPE));
	}

	@Test
	public void servesClientsThroughTheRegistryOfCFEngineServer() throws Exception {
		// Binds a server engine in this JVM over the same database, then looks it up by its
		// registry name.
		CFEngineServer.main(new String[0]);
		// one call of each method whose signature names ItemRating or ItemPrediction
		CFEngine remote = (CFEngine) Naming.lookup("rmi://localhost/cfengine");
		// An array of ratings crosses RMI and the pair is read back in request order.
		assertEquals(2, remote.setRatingList(new ItemRating[] {new ItemRating(10, 398, 2), new ItemRating(10, 399, 4)}));
		assertEquals("398\t2\n399\t4\n", ratings(remote.getRatingList(10, new int[] {398, 399})));
		assertEquals(4f, remote.getRating(10, 399).getRating(), 0f);
		assertEquals(10, remote.getUserRatingList(10)[0].getUserID());
		// Remote and local engines must agree on item 3's rating count.
		assertEquals(engine.getItemRatingList(3).length, remote.getItemRatingList(3).length);
		assertEquals(50, remote.getPredictedRating(10, 50).getItemID());
		assertEquals("50 60 ", items(remote.getPredictedRatingList(10, new int[] {50, 60})));
		assertEquals(3, remote.getRecommendations(10, 3, 0).length);
		assertEquals(3, remote.getRecommendationsByType(10, 3, 0, TYPE).length);
	}
}
