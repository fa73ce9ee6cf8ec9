package org.valletia.server;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.Test;
import org.valletia.TestDatabase;

/**
 * The data layer as the engine joins it: settings loaded first, then a
 * DataManager that reaches the database through the connection pool.
 */
public class DataManagerTest {

	@Test
	public void cachesStoredRatingsAndAddedOnes() throws Exception {
		TestDatabase.create();
		Connection conn = TestDatabase.connect();
		conn.createStatement().execute("INSERT INTO rating_table VALUES "
				+ "(1, 10, 4, 0), (1, 11, 2, 0), (2, 10, 5, 0), (2, 12, 3, 0)");
		conn.close();

		DataManager dataMgr = new DataManager(true, false);
		assertEquals(4f, dataMgr.getItemRatingCached(1, 10).getRating(), 0f);
		assertEquals(3f, dataMgr.getItemRatingCached(2, 12).getRating(), 0f);
		assertEquals(dataMgr.getErrRating(), dataMgr.getItemRatingCached(1, 12).getRating(), 0f);
		assertEquals(2, dataMgr.getMaxUser());

		dataMgr.addRating(new ItemRating(1, 12, 5));
		assertEquals(5f, dataMgr.getItemRatingCached(1, 12).getRating(), 0f);
		assertEquals(5f, dataMgr.getRatingCached(1, 12), 0f);
	}
}
