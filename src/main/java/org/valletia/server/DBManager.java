package org.valletia.server;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * DBManager manipulates the underline resource (DBMS) using SQL statements.
 *
 */

public class DBManager extends Thread
{
        public final static long minimumRunIntervalMs = 1000*30;

        /**
         * Static, so it is shared by every DBManager instance and replaced whenever a connection
         * is opened.
         */
        private static Statement stmt = null; // statement object for updates

        //Rating table name
        private static String ratingTableName;

        //User field name
        private static String userFieldName;

        //Item field name
        private static String itemFieldName;

        //Rating field name
        private static String ratingFieldName;

        private int maxUsers;
        private int maxItems;

        /**
         * Main thread run method.  This method gets the lists of SQL queries
         * from the DBList then sends these queries to executeQueries.
         *
         */

        public void run()
        {
                LinkedList dbQueryList = null;

                // Never returns. Each pass blocks in getQueries() for up to 30 seconds, so the
                // loop does not spin when idle.
                for(;;)
                {
                        dbQueryList = DBList.getQueries();
                        //Execute these queries to the DBMS
                        try
                        {
                                executeQueries(dbQueryList);
                        } catch(Exception e)
                        {
                                // A failed batch is only logged. The loop moves on to the next
                                // batch, and the failed statements are not queued again here.
                                System.out.println("DBManager WARNING: Failure proceeding queries.");
                        }
                }
        }

        /**
         * Runs each statement in list order over one connection, then closes it and wakes threads
         * blocked in DBList.flush().
         */
        private final void executeQueries(LinkedList dbQueryList) throws SQLException, IOException
        {

           String queryString = null;
           Iterator it = dbQueryList.iterator();
           Connection dbConnection = null;

           try
           {
              // Three attempts are made to get a connection and statement. After the third failure
              // the error is only printed.
              dbConnection = getConnection();
              stmt = dbConnection.createStatement();

           }catch(SQLException e)
           {
                  try
                  {
                          dbConnection = getConnection();
                          stmt = dbConnection.createStatement();
                  }catch(SQLException e2)
                  {
                           try
                           {
                                dbConnection = getConnection();
                                stmt = dbConnection.createStatement();
                           }catch(SQLException e3)
                           {
                                  System.out.println("Fatal Database Error: " + e3);
                                  e3.printStackTrace();
                          }
                   }
           }

           while(it.hasNext())
           {
               queryString = (String)it.next();

               try
               {
                     stmt.execute(queryString);
               }
               catch(SQLException e)
               {
                   try
                   {
                          // On failure the same statement is tried once more on a fresh
                          // connection; the old one is given back first.
                          if(dbConnection != null)
                                  dbConnection.close();
                          dbConnection = getConnection();
                          stmt = dbConnection.createStatement();
                          stmt.execute(queryString);
                   }catch(Exception e3)
                   {
                       long startRetry = System.currentTimeMillis();

                       for (;;)
                       {
                             //Stop retrying once a connection exists or 100 milliseconds have passed
                             if(dbConnection != null || (System.currentTimeMillis() >= (startRetry + 100)))
                             {
                                     break;
                             }

                             dbConnection = getConnection();
                             stmt = dbConnection.createStatement();
                             stmt.execute(queryString);

                       }
                   }

               }

               // Yields between statements so other threads get CPU time during a long batch.
               Thread.yield();
           }

           // The flush wakeup below is reached only if every step above returned normally. An
           // exception leaves flush() callers waiting.
           dbConnection.close();

           //Notify of DB list flush, flushing thread will wake.
           DBList.wakeUpFlushingThread();
        }


        private final Connection getConnection() throws SQLException {
                // Every connection comes from this single JDBC URL. Table and field names come
                // from SystemProperties instead.
                return DriverManager.getConnection("jdbc:jdc:jdcpool");
        }

        /**
         * Get the rating table name
         *
         * @return String the rating table name.
         */

        public String getRatingTableName()
        {
                return ratingTableName;
        }

        /**
         * Get the user field name
         *
         * @return String the user field name.
         */

        public String getUserFieldName()
        {
                return userFieldName;
        }

        /**
         * Get the item field name
         *
         * @return String the item field name.
         */


        public String getItemFieldName()
        {
                return itemFieldName;
        }

        /**
         * Get the rating field name
         *
         * @return String the rating field name.
         */


        public String getRatingFieldName()
        {
                return ratingFieldName;
        }


        /**
         * Gets the maximum user.
         */

        public int getMaxUser()
        {
                return maxUsers;
        }

        /**
         * Get the maximum item.
         */

        public int getMaxItem()
        {
                return maxItems;
        }

        /**
         * Reads the table and field names, hands them to DBList.init(), then opens and closes one
         * connection as a start-up check, allowing two attempts.
         */
        public DBManager()
        {

                SystemUtils.printDebug("Starting DB Manager...");

                maxUsers = 0;
                maxItems = 0;
                Connection dbConnection = null;
                SQLException e = null;

                //Read in rating table name
                ratingTableName = SystemProperties.getString("CFServer.db.ratingsTable","");

                //Read in user field name
                userFieldName = SystemProperties.getString("CFServer.db.userField","");

                //Read in item field name
                itemFieldName = SystemProperties.getString("CFServer.db.itemField","");

                //Read in rating field name
                ratingFieldName = SystemProperties.getString("CFServer.db.ratingField","");

               //Inital DBList setup
               DBList.init(ratingTableName,userFieldName,itemFieldName,ratingFieldName);


                try
                {
                        dbConnection = getConnection();
                        stmt = dbConnection.createStatement();
                }
                catch (SQLException ex)
                {
                        try
                        {
                                dbConnection = getConnection();
                                stmt = dbConnection.createStatement();
                        }
                        catch(SQLException e2)
                        {
                                e = e2;
                                System.out.println("SQLException:");

                                // Walks the chained SQLExceptions so that every driver error is
                                // printed.
                                while(e != null)
                                {
                                        System.out.println("SQLState: " + e.getSQLState());
                                        System.out.println("Message: " + e.getMessage());
                                        System.out.println("Vendor: " + e.getErrorCode());
                                        e = e.getNextException();
                                        System.out.println("");
                                }
                        }

                }

                try
                {
                        // null when both attempts failed
                        if(dbConnection != null)
                                dbConnection.close();
                }
                catch(SQLException e2)
                {
                        System.out.println("SQLException:" + e2);
                }
        }
}
