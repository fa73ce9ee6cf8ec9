/*
 * Fills an IntHashMap with 1000 entries, then removes half of them during one iteration and checks
 * every entry was still visited once and the rest stay reachable.
 */
package org.valletia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Iterator;

import org.junit.Test;

public class IntHashMapTest {

	@Test
	public void keepsEveryEntryThroughRehashAndRemovalWhileIterating() {
		IntHashMap map = new IntHashMap();
		for (int i = 1; i <= 1000; i++)
			assertNull(map.put(i * 7, Integer.valueOf(i)));
		// put on a present key returns its old value, 3 for key 21.
		assertEquals(Integer.valueOf(3), map.put(21, Integer.valueOf(-3)));
		assertEquals(1000, map.size());
		assertEquals(Integer.valueOf(-3), map.get(21));

		// DataManager drops entries while it walks the values
		int seen = 0;
		for (Iterator it = map.iterator(); it.hasNext(); seen++) {
			int value = ((Integer) it.next()).intValue();
			if (value % 2 == 0)
				map.remove(value * 7);
		}
		assertEquals(1000, seen);
		assertEquals(500, map.size());
		assertFalse(map.containsKey(14));
		assertEquals(Integer.valueOf(1), map.get(7));
		assertNull(map.remove(14));
	}
}
