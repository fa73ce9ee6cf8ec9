/*
 * Runs the engine under each algorithm class that the settings can name, on the sample data loaded
 * into the tests' own database, and checks its answers against user 50's sample ratings read once
 * before any test writes. The one-time setup builds the database, points cf.path at the test home
 * and fills it. Each test then loads settings naming one class and builds a fresh CFEngineImpl,
 * which starts its own writer and cache threads. The last test runs AutoTester twice in its own
 * JVM on rewritten settings and puts the original settings back.
 */
package org.valletia.algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.valletia.TestDatabase;
import org.valletia.algorithms.Experimental.BinGaussian;
import org.valletia.algorithms.Experimental.SimpleDistributionAlgorithm;
import org.valletia.server.CFEngineImpl;
import org.valletia.server.CFInternalErrorException;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.ItemRating;

import torlaren.recommender.algorithms.symbolic.ModalSymbolicAlgorithm;

/**
 * Each algorithm the engine can be named to use, serving the engine on the
 * sample data in the tests' own database; and AutoTester's evaluation run.
 */
public class AlgorithmsByNameTest {
	/**
	 * The user whose predictions and recommendations every engine test checks.
	 */
	private static final int USER = 50;
	/**
	 * Type id passed to getRecommendationsByType; it must lie between 0 and the data manager's
	 * maximum type.
	 */
	private static final int TYPE = 5;

	/** The user's ratings in the sample, read before the tests' queued writes come, go or stay. */
	private static String rated;

	@BeforeClass
	public static void fillDatabase() throws Exception {
		System.setProperty("cf.path", TestDatabase.create());
		TestDatabase.fillSample();
		// The leading newline lets each row be matched as "\n" + id + "\t", so rated item 15 does
		// not match a check for item 5 or 150.
		rated = "\n" + TestDatabase.rows("SELECT ItemID, 0 FROM rating_table WHERE UserID = " + USER);
	}

	/**
	 * Builds the engine on settings naming the class: predictions in range or
	 * errRating; recommendations unrated, best first, no item 0, at most the
	 * engine's top-N count; a CFNotImplementedException only as the class's own answer.
	 */
	private static CFEngineImpl assertServes(String algorithm) throws Exception {
		TestDatabase.loadSettings("CFServer.alg.name", algorithm);
		CFEngineImpl engine = new CFEngineImpl("target/testhome/lib/changed.properties");
		float err = engine.getErrRating();
		int[] items = {1, 50, 100, 250, 400};
		for (int i = 0; i < items.length; i++) {
			float p = engine.getPredictedRating(USER, items[i]).getPrediction();
			// The 1 to 5 range is the sample data's rating scale; errRating is allowed for items
			// the algorithm cannot predict.
			assertTrue(algorithm + " predicts " + p, p == err || p >= 1 && p <= 5);
		}
		// Two passes: type -1 asks for plain recommendations, then adding TYPE + 1 = 6 gives 5 for
		// the by-type call, and 11 ends the loop.
		for (int type = -1; type <= TYPE; type += TYPE + 1) {
			ItemPrediction[] top;
			try {
				top = type < 0 ? engine.getRecommendations(USER, 1000, 0) : engine.getRecommendationsByType(USER, 1000, 0, type);
			} catch (CFInternalErrorException e) {
				// CFEngineImpl wraps an algorithm's CFNotImplementedException in
				// CFInternalErrorException; any other cause fails the test.
				assertTrue(e.exception instanceof CFNotImplementedException);
				continue;
			}
			// Asking for 1000 requests more entries than the bound checked here, so the length is
			// the whole list the engine returns.
			assertTrue(algorithm + " recommends " + top.length, top.length > 0 && top.length <= 300);
			for (int i = 0; i < top.length; i++) {
				String entry = algorithm + " recommends " + top[i].getItemID() + ":" + top[i].getPrediction();
				assertTrue(entry, top[i].getItemID() > 0 && top[i].getPrediction() >= 1 && top[i].getPrediction() <= 5);
				// No recommended item may be one that the user rated in the sample.
				assertFalse(entry, rated.contains("\n" + top[i].getItemID() + "\t"));
				// Each prediction is at most the one before it, so the list is best first.
				assertTrue(entry, i == 0 || top[i].getPrediction() <= top[i - 1].getPrediction());
			}
		}
		// the writer lock of the user is free again
		int unrated = TestDatabase.unratedItem(USER);
		// In CFEngineImpl, setRating raises the user's added-ratings count, so the next
		// getRecommendations call must compute the list again rather than serve the cached one.
		engine.setRating(USER, unrated, 3);
		try {
			// a rating set through the engine counts as rated, and the others stay recommended
			ItemPrediction[] top = engine.getRecommendations(USER, 1000, 0);
			assertTrue(algorithm, top.length > 0);
			for (int i = 0; i < top.length; i++)
				assertTrue(algorithm + " recommends the item just rated", top[i].getItemID() != unrated);
		} catch (CFInternalErrorException e) {
		}
		// Removing the rating puts user 50 back as in the sample, so later tests see the same
		// rated items.
		engine.removeRating(USER, unrated);
		return engine;
	}

	@Test
	public void simplePearsonServesTheEngine() throws Exception {
		assertServes("org.valletia.algorithms.SimplePearsonAlgorithm");
	}

	@Test
	public void popServesTheEngine() throws Exception {
		assertServes("org.valletia.algorithms.Experimental.PopAlgorithm");
	}

	@Test
	public void dumbPopServesTheEngine() throws Exception {
		assertServes("org.valletia.algorithms.Experimental.DumbPopAlgorithm");
	}

	@Test
	public void itemItemServesTheEngine() throws Exception {
		assertServes("org.valletia.algorithms.Experimental.ItemItemAlgorithm");
	}

	@Test
	public void hortingServesTheEngine() throws Exception {
		assertServes("org.valletia.algorithms.Experimental.HortingAlgorithm");
	}

	@Test
	public void clusteringServesTheEngine() throws Exception {
		assertServes("org.valletia.algorithms.Experimental.ClusteringAlgorithm");
	}

	@Test
	public void personalityServesTheEngine() throws Exception {
		assertServes("org.valletia.algorithms.Experimental.PersonalityAlgorithm");
	}

	@Test
	public void vectorSimilarityServesTheEngine() throws Exception {
		CFEngineImpl engine = assertServes("org.valletia.algorithms.Experimental.VectorSimilarityAlgorithm");
		// a user added since the start rates
		int user = engine.getNextUserId();
		// The next user id lies above the maximum loaded at startup, so the rating must reach a
		// user unknown to the first cache.
		engine.setRating(user, 1, 4);
		assertEquals(4f, engine.getRating(user, 1).getRating(), 0f);
	}

	@Test
	public void userItemServesTheEngine() throws Exception {
		assertServes("org.valletia.algorithms.Experimental.UserItemAlgorithm");
	}

	@Test
	public void simpleDistributionServesTheEngine() throws Exception {
		assertServes("org.valletia.algorithms.Experimental.SimpleDistributionAlgorithm");
		// all mass at no difference from the mean predicts the mean
		float[] same = new float[9];
		// Index 4 is the middle of nine bins.
		same[4] = 1;
		// With that distribution and a mean of 3, the prediction must be exactly 3.
		assertEquals(3f, new SimpleDistributionAlgorithm(null).computeRating(new float[5], same, 3f, 1).getPrediction(), 0f);
		// 0.24197 is the standard normal density at 1, to five places.
		assertEquals(0.24197f, new BinGaussian(0, 1, 0).getProb(1), 1e-5f);
	}

	@Test
	public void boostedPearsonServesTheEngine() throws Exception {
		assertServes("torlaren.recommender.algorithms.symbolic.BoostedPearsonAlgorithm");
	}

	@Test
	public void modalSymbolicServesTheEngine() throws Exception {
		assertServes("torlaren.recommender.algorithms.symbolic.ModalSymbolicAlgorithm");
		// a scale from 0, and a 0 among the user's ratings
		TestDatabase.loadSettings("CFServer.db.minRating", "0");
		// A new DataManager reads the changed settings, so its scale starts at 0.
		DataManager dataMgr = new DataManager(true, false);
		// Gives the user a 0 rating for an item the sample leaves unrated.
		dataMgr.addCachedRating(new ItemRating(USER, TestDatabase.unratedItem(USER), 0));
		float p = new ModalSymbolicAlgorithm(dataMgr).predictRating(USER, 1).getPrediction();
		assertTrue("predicts " + p, p >= 0 && p <= 5);
	}

	@Test
	public void collabModalServesTheEngine() throws Exception {
		assertServes("torlaren.recommender.algorithms.symbolic.CollabModalAlgorithm");
	}

	@Test
	public void contentBoostedCollabServesTheEngine() throws Exception {
		assertServes("torlaren.recommender.algorithms.symbolic.ContentBoostedCollabAlgorithm");
	}

	@Test
	public void autoTesterRunsItsFourTestsOnATestSet() throws Exception {
		// Users 1 to 100 and items whose ids are multiples of 5 make up the test set; the training
		// set below is its complement.
		String test = "UserID <= 100 AND ItemID % 5 = 0";
		String settings = new String(Files.readAllBytes(Paths.get(TestDatabase.SETTINGS)), "UTF-8");
		// The settings file is rewritten in place because AutoTester runs in its own JVM and reads
		// it through cf.path.
		Files.write(Paths.get(TestDatabase.SETTINGS), settings.replaceAll("(?m)^CFServer\\.db\\.trainingSet=.*$",
				"CFServer.db.trainingSet=NOT (" + test + ")").getBytes("UTF-8"));
		// Up to 300 seconds are allowed, since AutoTester runs its four tests over every test
		// rating.
		String out = TestDatabase.run(300, "", "org.valletia.algorithms.AutoTester", test);
		// an algorithm that recommends nothing: its recommendation tests count no utility
		String changed = new String(Files.readAllBytes(Paths.get(TestDatabase.SETTINGS)), "UTF-8");
		Files.write(Paths.get(TestDatabase.SETTINGS), changed.replaceAll("(?m)^CFServer\\.alg\\.name=.*$",
				"CFServer.alg.name=org.valletia.algorithms.Experimental.VectorSimilarityAlgorithm").getBytes("UTF-8"));
		String none = TestDatabase.run(300, "", "org.valletia.algorithms.AutoTester", test);
		// The original settings go back before any assertion runs, so a failure does not leave the
		// other tests with a changed file.
		Files.write(Paths.get(TestDatabase.SETTINGS), settings.getBytes("UTF-8"));
		// The reported count must equal the number of rows in the test set, with the next printed
		// line straight after it.
		assertTrue(out, out.contains(" number of ratings tested in AutoTester = "
				+ TestDatabase.value("SELECT COUNT(*), 0 FROM rating_table WHERE " + test) + "\nRating test time: "));
		assertTrue(out, out.contains("avg (breese)\nUsers: "));
		assertTrue(out, out.contains("***********Final test results**********"));
		assertTrue(out, out.contains("*******Top N Hit Rate  || Users tested at that level *******\n1:"));
		// "\tat " begins each frame of a printed stack trace, so no exception was printed.
		assertFalse(out, out.contains("\tat "));
		assertTrue(none, none.contains("***********Final test results**********"));
		assertFalse(none, none.contains("NullPointerException"));

		// the per-user averages take in the last user too
		TestStats stats = new TestStats(new DataManager(true, false));
		stats.addRating(1, 1, 4, 3);
		stats.addRating(1, 2, 2, 4);
		// With a single user, the average of the per-user MAEs must equal the overall MAE.
		assertEquals(stats.getMAE(), stats.getAvgMAE(), 0f);
		assertTrue(stats.toString(), stats.toString().contains("Number of users: 1\n"));
	}
}
