package org.valletia.server;

import java.util.LinkedList;

/**
 * This class handles the DB writting listholding class.
 * It handles creation of REPLACE, DELETE, and UPDATE
 * SQL statements.
 * Changing table names, primary key names, or field names
 * will required changes to this class.
 *
 */

public class DBList
{

        /**
         * Pending SQL strings in arrival order. This list is also the lock and wait/notify monitor
         * shared by the statement builders, flush() and getQueries().
         */
        private static LinkedList dbQueries = new LinkedList();
        //Table name
        private static String ratingTableName;

        //Primary key name
        private static String userFieldName;
        private static String itemFieldName;

        //Field to update
        private static String ratingFieldName;

        //Count buffering variables
        private static int listSize = 20;
        /**
         * Set by flush() and cleared by getQueries(). Both touch it only while holding dbQueries.
         */
        private static boolean flushFlag;

        //The monitor for waking up the flushing thread
        private static Object flushMonitor;

        /**
         * Flush requests made, the last one taken into a batch (under dbQueries) and the last
         * one whose batch has run (under flushMonitor).
         */
        private static long flushRequests, flushesTaken, flushesDone;

        /**
         * Initializes the table and field names, resets the flush flag and
         * creates the flush monitor.
         */

        public static void init(String ratingTableName, String userFieldName, String itemFieldName, String ratingFieldName) {
                // Must run before any other method. The builders read these names, and flush() and
                // wakeUpFlushingThread() synchronize on flushMonitor, which is null until set
                // here.
                DBList.ratingTableName = ratingTableName;
                DBList.userFieldName = userFieldName;
                DBList.itemFieldName = itemFieldName;
                DBList.ratingFieldName = ratingFieldName;
                flushFlag = false;
                // Each call replaces any earlier monitor object.
                flushMonitor = new Object();
        }

        /**
         * Creates and then adds a REPLACE INTO ratings VALUES() SQL statement to the
         * SQL query holder LinkedList.
         *
         * @param rating  the item rating to insert or replace
         */

        public static void insertOrReplaceRating(ItemRating rating) {
                // All three values are quoted as string literals. For example, user 5, item 12 and
                // rating 3.5 give VALUES ('5', '12', '3.5').
                String sqlString = "REPLACE INTO " + getRatingTableName() + "(" + getUserFieldName() + ", " + getItemFieldName() + ", " + getRatingFieldName() + ")" + " VALUES ('" + rating.getUserID() + "', '" + rating.getItemID() + "', '" + rating.getRating() + "')";

                synchronized(dbQueries)
                {
                        // Added at the tail so statements run in the order they were queued. A
                        // DELETE queued after a REPLACE for the same pair runs after it.
                        dbQueries.addLast(sqlString);
                        //If queries size equals or exceeds the list size, execute a flush
                        if (dbQueries.size() >= listSize) {
                                // Wakes the thread waiting in getQueries() early instead of after
                                // its 30 second timeout. The list itself keeps growing until that
                                // thread clears it.
                                dbQueries.notifyAll();
                        }
                }
        }

        /**
         * Removes a item rating from the DBMS with a DELETE statement.
         *
         * @param userID  the user who rated the item
         * @param itemID  the item that was rated
         */

        public static void removeRating(int userID, int itemID) {
                // Unlike the other two builders, the ids are not quoted here. For example, user 5
                // and item 12 give "WHERE user= 5 AND item= 12".
                String sqlString = "DELETE FROM " + getRatingTableName() + " WHERE " + getUserFieldName() + "= " + userID + " AND " + getItemFieldName() + "= " + itemID;

                synchronized(dbQueries)
                {
                        dbQueries.addLast(sqlString);
                        //If queries size equals or exceeds the list size, execute a flush
                        if (dbQueries.size() >= listSize) {
                                dbQueries.notifyAll();
                        }
                }
        }

        /**
         * Creates and then adds an UPDATE SQL statement to the SQL query holder
         * LinkedList.
         *
         * @param rating  the item rating to update
         */

        public static void updateRating(ItemRating rating) {
                String sqlString = "UPDATE " + getRatingTableName() +
                        " SET " +
                        getRatingFieldName() + "= '" + rating.getRating() + "' " +
                        " WHERE " +
                        getUserFieldName() + "= '" + rating.getUserID() + "' AND " +
                        getItemFieldName() + "= '" + rating.getItemID() + "'";

                synchronized(dbQueries)
                {
                        dbQueries.addLast(sqlString);
                        //If queries size equals or exceeds the list size, execute a flush
                        if (dbQueries.size() >= listSize) {
                                dbQueries.notifyAll();
                        }
                }
        }

        /**
         * Flush all stored SQL queries to the data store.  The calling thread
         * will be blocked until all queries are executed.  This function's primary
         * use is internal to the class.  However, outside classes may want to flush
         * the SQL query list if it is known to be high and DBList has not executed
         * an automatic flush.
         *
         */

        public static void flush() {
                //Wait for all SQL queries to be executed
                long request;
                synchronized(dbQueries)
                {
                        // Set under the queue lock so getQueries() clears the queue even when it
                        // holds fewer than listSize statements.
                        flushFlag = true;
                        request = ++flushRequests;
                        dbQueries.notifyAll();
                }
                try
                {
                       // Blocks until the batch that took this request has run: DBManager calls
                       // wakeUpFlushingThread() after each batch it executes.
                       synchronized(flushMonitor)
                       {
                               while(flushesDone < request)
                               {
                                       flushMonitor.wait();
                               }
                       }
                }
                catch(Exception e)
                {
                        // On interruption the method returns without waiting for the batch to run.
                        System.out.println("Cannot execute wait call");
                }
        }

        /**
         * Wake up the flushing thread from inside or outside the class.
         *
         */

        public static void wakeUpFlushingThread()
        {
           // notifyAll wakes every thread blocked in flush(), not only one.
           synchronized(flushMonitor)
           {
             flushesDone = flushesTaken;
             flushMonitor.notifyAll();
           }
        }


        /**
         * Returns a clone of the dbQueries LinkedList.  The list is cleared when
         * it has reached the list size or a flush was requested.
         *
         * @return dbQueryList a clone of the current dbQueries LinkedList
         */

        public static LinkedList getQueries() {
                LinkedList dbQueryList = null;

                synchronized(dbQueries)
                {
                        // Waits at most 30 seconds. On timeout the current contents are returned
                        // even if there are fewer than listSize, which may be an empty list.
                        if ((dbQueries.size() < listSize) && (!flushFlag)) {
                                try {
                                        //Wait thirty seconds for the dbQueries to fill up
                                        //or for a flush call
                                        dbQueries.wait(DBManager.minimumRunIntervalMs);
                                }
                                catch(InterruptedException e)
                                {
                                        System.out.println("DBList WARNING: Cannot execute wait call, thread still running.");
                                }
                        }
                }

                // The lock is released and retaken between the wait and the copy, so more
                // statements may arrive in between.
                synchronized(dbQueries)
                {
                     // The copy is taken under the lock so the caller can iterate it without
                     // holding dbQueries.
                     dbQueryList = (LinkedList) dbQueries.clone();

                     if ((dbQueries.size() >= listSize) || flushFlag)
                     {
                        dbQueries.clear();
                     }

                     if(flushFlag)
                     {
                          // The flag is reset only after the queue has been cleared, so one
                          // flush() request empties the queue once.
                          flushFlag = false;
                          flushesTaken = flushRequests;
                     }
                }

              return dbQueryList;
        }

        /**
         * Get the preference/rating table name
         *
         * @return String the table name.
         */

        public static String getRatingTableName() {
                return ratingTableName;
        }

        /**
         * Get the primary key user field
         *
         * @return String the user field.
         */

        public static String getUserFieldName() {
                return userFieldName;
        }

        /**
         * Get the primary key item field
         *
         * @return String the item field.
         */

        public static String getItemFieldName() {
                return itemFieldName;
        }

        /**
         * Get the field to update
         *
         * @return String the field to update.
         */

        public static String getRatingFieldName() {
                return ratingFieldName;
        }

}
