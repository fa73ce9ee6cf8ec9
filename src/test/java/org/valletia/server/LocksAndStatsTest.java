/*
 * Checks single classes in isolation: the reader-writer lock after an interrupted writer, DBList's
 * flush waiting for its own batch, and ItemInfo statistics and RatingArrays ordering.
 */
package org.valletia.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The locks, the write queue's flush and the item statistics and id arrays
 * that the cache rests on.
 */
public class LocksAndStatsTest {

	@Test
	public void interruptedWriterGivesUpItsTurn() throws Exception {
		final CFSynchronize lock = new CFSynchronize();
		// A reader holds the lock, so the writer thread blocks until it is interrupted.
		assertTrue(lock.getReadersLock(true));
		Thread writer = new Thread() {
			public void run() {
				lock.getWritersLock();
			}
		};
		writer.start();
		Thread.sleep(300);
		writer.interrupt();
		writer.join(5000);
		lock.releaseReadersLock();

		// After the interrupt, new readers and then a writer must still get the lock, so the
		// abandoned writer left no claim behind.
		assertTrue(lock.getReadersLock(false));
		lock.releaseReadersLock();
		assertTrue(lock.getWritersLock());
	}

	@Test
	public void flushWaitsForTheBatchThatTookIt() throws Exception {
		DBList.init("rating_table", "UserID", "ItemID", "Rating");
		// Queues one removal so there is a batch to flush.
		DBList.removeRating(1, 2);
		Thread flusher = new Thread() {
			public void run() {
				DBList.flush();
			}
		};
		flusher.start();
		Thread.sleep(300);
		// an earlier batch ends before the flushing one is taken
		DBList.wakeUpFlushingThread();
		flusher.join(300);
		// After the first wake-up flush is still waiting, with the removal still queued.
		assertTrue(flusher.isAlive());

		assertEquals(1, DBList.getQueries().size());
		DBList.wakeUpFlushingThread();
		flusher.join(5000);
		assertFalse(flusher.isAlive());
	}

	@Test
	public void itemStatsAndIdArraysKeepTheirRules() {
		SystemProperties.loadProperties("lib/CFServer.properties");
		ItemInfo item = new ItemInfo(1);
		item.addRating(new ItemRating(1, 1, 2));
		item.addRating(new ItemRating(2, 1, 4));
		// Removing user 2's rating leaves only the 2, so the mean is 2 and the spread 0.
		item.removeRating(2);
		assertEquals(0f, item.getItemSD(), 0f);
		assertEquals(2f, item.getItemMean(), 0f);

		// Ids are sorted and each rating moves with its id: {3, 9, 3} becomes {3, 3, 9}, and the
		// rating 2 of id 9 ends last.
		RatingArrays arrays = new RatingArrays(new int[] {3, 9, 3}, new float[] {1, 2, 3});
		assertArrayEquals(new int[] {3, 3, 9}, arrays.ids);
		assertEquals(2f, arrays.ratings[2], 0f);
	}
}
