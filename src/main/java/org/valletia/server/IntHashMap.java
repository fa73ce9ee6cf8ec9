package org.valletia.server;

import java.util.Iterator;

/**
 * class IntHashMap - Hash map with primitive int keys.</br></br>
 *
 * Buckets are chains of IntHashMapEntry; the table doubles when the number of
 * entries passes three quarters of its length. It is not synchronized (see
 * SynIntHashMap) and its iterator is not fail-fast: a removal while iterating
 * leaves the walk over the old chains intact.
 *
 */
public class IntHashMap {

	private IntHashMapEntry[] table;
	private int count;

	public IntHashMap() {
		table = new IntHashMapEntry[101];
	}

	private int indexFor(int key, int length) {
		return (key & 0x7FFFFFFF) % length;
	}

	private IntHashMapEntry getEntry(int key) {
		for (IntHashMapEntry e = table[indexFor(key, table.length)]; e != null; e = e.next)
			if (e.key == key)
				return e;
		return null;
	}

	/**
	 * @param key
	 * @return the value stored under key, or null
	 */
	public Object get(int key) {
		IntHashMapEntry e = getEntry(key);
		return e == null ? null : e.value;
	}

	/**
	 * @param key
	 * @return whether a value is stored under key
	 */
	public boolean containsKey(int key) {
		return getEntry(key) != null;
	}

	/**
	 * Stores value under key.
	 *
	 * @param key
	 * @param value
	 * @return the value stored under key before, or null
	 */
	public Object put(int key, Object value) {
		IntHashMapEntry e = getEntry(key);
		if (e != null) {
			Object old = e.value;
			e.value = value;
			return old;
		}
		if (count >= table.length * 3 / 4)
			rehash();
		int index = indexFor(key, table.length);
		table[index] = new IntHashMapEntry(key, value, table[index]);
		count++;
		return null;
	}

	/**
	 * Doubles the table. Entries are copied into new chains, so an iterator
	 * over the old table still sees the old chains.
	 */
	private void rehash() {
		IntHashMapEntry[] newTable = new IntHashMapEntry[table.length * 2 + 1];
		for (int i = table.length; i-- > 0;) {
			for (IntHashMapEntry e = table[i]; e != null; e = e.next) {
				int index = indexFor(e.key, newTable.length);
				newTable[index] = new IntHashMapEntry(e.key, e.value, newTable[index]);
			}
		}
		table = newTable;
	}

	/**
	 * Removes the value stored under key. The entry's own link is left as it
	 * is, so an iterator standing on it goes on along its chain.
	 *
	 * @param key
	 * @return the value removed, or null
	 */
	public Object remove(int key) {
		int index = indexFor(key, table.length);
		IntHashMapEntry prev = null;
		for (IntHashMapEntry e = table[index]; e != null; prev = e, e = e.next) {
			if (e.key == key) {
				if (prev == null)
					table[index] = e.next;
				else
					prev.next = e.next;
				count--;
				return e.value;
			}
		}
		return null;
	}

	public int size() {
		return count;
	}

	/**
	 * @return an iterator over the values
	 */
	public Iterator iterator() {
		return new IntHashMapIterator(table, false);
	}
}
