/*
 * Walks an IntHashMapEntry bucket table from the last index down to zero, following each bucket's
 * next chain, and yields boxed keys or values as the keys flag selects; hasNext caches the next
 * head in entry.
 */
package org.valletia.server;

import java.util.Iterator;
import java.util.NoSuchElementException;

class IntHashMapIterator implements Iterator
 {
   boolean keys;
   int index;
   IntHashMapEntry[] table;
   IntHashMapEntry entry;

   public boolean hasNext() {
        if (entry != null)
                return true;
        while (index-- > 0)
                if ((entry = table[index]) != null)
                        return true;
        return false;
   }

   public Object next() {
        if (entry == null)
                while ((index-- > 0) && ((entry = table[index]) == null));
        if (entry != null) {
                IntHashMapEntry e = entry;
                entry = e.next;
                return keys ? new Integer(e.key) : e.value;
        }
        throw new NoSuchElementException("IntHashMapIterator");
   }

        public void remove (){ throw new UnsupportedOperationException(); }

        IntHashMapIterator(IntHashMapEntry[] table, boolean keys) {
                this.table = table;
                this.keys = keys;
                this.index = table.length;
        }
 }
