package org.valletia.algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.valletia.TestDatabase;
import org.valletia.server.DataManager;
import org.valletia.server.ItemRating;

/**
 * The engine's default algorithm on a few users in the tests' own database.
 */
public class SimplePearsonAlgorithmTest {

	@Test
	public void cachedNeighborsFollowAnUpdatedUser() throws Exception {
		TestDatabase.create();
		// user 1 resembles user 2; only user 3, who shares nothing with user 1, rated item 10
		TestDatabase.execute("INSERT INTO rating_table VALUES (1, 1, 5, 0), (1, 2, 1, 0), "
				+ "(1, 3, 3, 0), (2, 1, 5, 0), (2, 2, 1, 0), (2, 3, 3, 0), (2, 4, 4, 0), "
				+ "(3, 5, 5, 0), (3, 6, 1, 0), (3, 10, 4, 0)");
		TestDatabase.loadSettings("CFServer.alg.pearson.cacheLastNeighbors", "true");
		DataManager dataMgr = new DataManager(true, false);
		SimplePearsonAlgorithm algorithm = new SimplePearsonAlgorithm(dataMgr);
		assertEquals(0, algorithm.getAveragePredictionTime());
		assertEquals(dataMgr.getErrRating(), algorithm.predictRating(1, 10).getPrediction(), 0f);

		// user 1 now shares items 5 and 6 with user 3
		dataMgr.addRating(new ItemRating(1, 5, 5));
		dataMgr.addRating(new ItemRating(1, 6, 1));
		algorithm.updateUser(1);
		assertNotEquals(dataMgr.getErrRating(), algorithm.predictRating(1, 10).getPrediction(), 0f);
	}
}
