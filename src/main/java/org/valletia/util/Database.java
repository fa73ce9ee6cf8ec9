/*
 * Opens JDBC connections to the database named in the CFServer.properties file and runs simple
 * table statements through a Statement the caller supplies. getConnection loads the properties
 * file on every call, copies any driver list into jdbc.drivers, then connects with the configured
 * url, username and password. createTable, insertIntoTable and showTable each need a Statement
 * taken from such a connection.
 */
package org.valletia.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.valletia.server.SystemProperties;

/**
 * Database - a class for handling the various sorts of database connects 
 *            needed for the CF Server
 *
 */
public class Database
{
      /**
 * getConnection - returns a connection to the local database
 *   in the case of an error, prints the SQL error chain to stdout and
 *   throws the SQLException.
 *
 *   @return A database Connection
 */
    public static Connection getConnection() throws SQLException
    {
	// The cf.path system property gives the install directory, defaulting to ".", so with it unset
	// the file read is ./lib/CFServer.properties.
	String installdir= System.getProperty("cf.path",".");
	String filename = installdir + "/lib/" +
                          "CFServer.properties";
	SystemProperties.loadProperties(filename);
	
	
	String drivers = SystemProperties.getString("CFServer.jdbc.drivers");

	if (drivers != null) {
	    // DriverManager reads jdbc.drivers when it first initializes, so the property must be set
	    // before the connect call below.
	    System.setProperty("jdbc.drivers", drivers);
	}
	
	String url = SystemProperties.getString("CFServer.jdbc.url");

	  String username = SystemProperties.getString("CFServer.jdbc.username");

	  String password = SystemProperties.getString("CFServer.jdbc.password");

	  Connection conn = null;
	  try {
		conn = DriverManager.getConnection(url, username, password);
	  } catch (SQLException e) {
            // Kept because the loop below advances e down the exception chain, and the first
            // exception is what gets rethrown.
            SQLException failure = e;
            System.out.println("SQLException:");
            while (e != null) {
                System.out.println("SQLState: " + e.getSQLState());
                System.out.println("Message: " + e.getMessage());
                System.out.println("Vendor: " + e.getErrorCode());
                e = e.getNextException();
                System.out.println("");
            }
            // the caller cannot go on without a connection
            throw failure;
        }
	return conn;
    }
    
    public static void createTable(String tableName, String tableFormat,
				   Statement stmt) throws SQLException
    {
	// The arguments are pasted in as given, e.g. ("t", "id INT") builds "CREATE TABLE t(id INT)";
	// a failure ends the process with status 1 instead of throwing.
	String command = "CREATE TABLE " + tableName + "(" +
	    tableFormat + ")";
	try{
	    stmt.executeUpdate(command);
	} catch(SQLException ex) {
	    System.out.println("Fatal Database Error: " + ex);
	    System.exit(1);
	}
    }
    
    public static void insertIntoTable(String tableName, String values,
				   Statement stmt) throws SQLException
    {
	// values must already be SQL literals, e.g. ("t", "1, 'a'") builds "INSERT INTO t VALUES (1,
	// 'a')".
	String command = "INSERT INTO " + tableName + " VALUES (" +
	    values + ")";
	try{
	    stmt.executeUpdate(command);
	} catch(SQLException ex) {
	    System.out.println("Fatal Database Error: " + ex);
	    System.exit(1);
	}
    }
    
    public static void showTable(String tableName, Statement stmt) throws
	       SQLException
    {
	String query = "SELECT * FROM " + tableName;
	ResultSet rs = stmt.executeQuery(query);
	ResultSetMetaData rsmd = rs.getMetaData();
	int colCount = rsmd.getColumnCount();
	int i;
	while (rs.next())
	{
	    // JDBC columns are 1-based; each row prints on one line with ", " between columns.
	    for (i = 1; i <= colCount; i++)
	    {
		if (i > 1) System.out.print(", ");
		System.out.print(rs.getString(i));
	    }
	    System.out.println();
	}
	// Only the ResultSet is closed; the Statement stays open for the caller.
	rs.close();
    }
}
