package org.valletia.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * TypeDatabaseCreator - a class for importing type data from an ascii file,
 *   typically consisting entirely of tab separated type entries,
 *   into a local relational database, 
 *    Is currently set up to import from a single source file
 *    Expects a format of type_ID<tab>type_NAME...
*/
public class TypeDatabaseCreator
{
    /**
     * This is set by createTypeDBFromFile. parseString prepares its inserts on this statement's
     * connection, so that call is required first.
     */
    private static Statement stmt = null;

    static final int MAX_TOKENS = 4; // max number of tokens to be read in

/**
 * createTypeDBFromFile - This fills a database table with the types from
 *   a tab separated data file
 */
    public static void createTypeDBFromFile(String typeDataFile, String typeDBName)
    {
	Connection conn = null;
	// SQL errors exit with status 1. Other exceptions, such as an unreadable file, are printed,
	// and main then exits with status 0.
	try {
	    conn = Database.getConnection();
	    stmt = conn.createStatement();
	    populateDB(typeDBName, typeDataFile);
	    conn.close();
	} catch(SQLException ex) {
	    System.out.println("Fatal Database Error: " + ex);
	    System.exit(1);
	} catch(Exception e) {
	    System.out.println("Exception: " + e);
	    e.printStackTrace();
	}
    }
    
    private static void populateDB(String dbName, String fileName) throws IOException, SQLException
    {
	BufferedReader file = new BufferedReader(new FileReader(fileName));
	// There is one insert per line, in file order. An SQLException stops the import at that line
	// and exits.
	for(String line = file.readLine(); line != null; line = file.readLine())
	{
	    parseString(line, dbName);
	}
    }
    
    /**
     * Each tab-separated token becomes one ? bound as a string, so "4\tDrama" gives VALUES (?,?).
     * Empty fields are skipped by StringTokenizer, so "4\t\tDrama" also binds two values. An empty
     * line produces VALUES () with nothing bound.
     */
    public static void parseString(String str, String table) throws SQLException
    {
	StringTokenizer strtok = new StringTokenizer(str, "\t");
	String command = "INSERT INTO " + table + " VALUES (";
	List<String> values = new ArrayList<String>();
	try {
	    while (strtok.hasMoreTokens()) {
		String token = strtok.nextToken();
		// The comma is added only when another token follows.
		if (strtok.hasMoreTokens())
		  command = command + "?,";
		else 
		  command = command + "?";
		values.add(token);
	    }
	} catch(NoSuchElementException e) {
	    if (strtok.hasMoreTokens())
	      command = command + "?,";
	    else
	      command = command + "?";
	    values.add(null);
	} catch(Exception e) {
	    System.err.println(e);
	    System.err.println("Error parsing a type entry - entry follows");
	    System.err.println(str);
	}
	// a blank line, such as a trailing one, holds no entry
	if (values.isEmpty())
	    return;
	command = command + ")";
	PreparedStatement pstmt = stmt.getConnection().prepareStatement(command);
	try {
	    for (int i = 0; i < values.size(); i++)
		pstmt.setString(i + 1, values.get(i));
	    pstmt.executeUpdate();
	} finally {
	    pstmt.close();
	}
    }

    public static void main(String args[])
    {
	// With one argument the table name defaults to TYPE_TABLE.
	if (args.length == 2)
	    TypeDatabaseCreator.createTypeDBFromFile(args[0], args[1]);
	else if (args.length == 1)
	    TypeDatabaseCreator.createTypeDBFromFile(args[0], UtilConstants.TYPE_TABLE);
	else
	    System.out.println("Usage: make_type_db typeDataFile [typeDBName]");
	System.exit(0);
    }
}
