package org.valletia.server;

/**
 * One key/value pair of an IntHashMap bucket chain. IntHashMapIterator and
 * IntHashMapEnumerator read the fields directly.
 */
class IntHashMapEntry
 {
   int key;
   Object value;
   IntHashMapEntry next;

        IntHashMapEntry(int key, Object value, IntHashMapEntry next) {
                this.key = key;
                this.value = value;
                this.next = next;
        }
 }
