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
 * ItemDatabaseCreator - a class for importing item data from an ascii file,
 *   typically consisting entirely of tab separated item ids/names entries,
 *   into a local relational database, 
 *    Is currently set up to import from a single source file
 *    Expects a format of item_ID<tab>item_NAME...
*/
public class ItemDatabaseCreator
{
    /**
     * This is set by createItemDBFromFile, and parseString prepares its inserts on its connection,
     * so parseString works only after that setup.
     */
    private static Statement stmt = null;

    static final int MAX_TOKENS = 4; // max number of tokens to be read in

/**
 * createItemDBFromFile - This fills a database table with the items from
 *   a tab separated data file
 */
    public static void createItemDBFromFile(String itemDataFile, String itemDBName)
    {
	Connection conn = null;
	// SQL errors exit with status 1. Other exceptions, such as a missing data file, are printed
	// and the method returns, so main still exits with status 0.
	try {
	    conn = Database.getConnection();
	    stmt = conn.createStatement();
	    populateDB(itemDBName, itemDataFile);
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
	// Lines are inserted one at a time in file order. An SQLException stops the import at that
	// line and exits the process.
	for(String line = file.readLine(); line != null; line = file.readLine())
	{
	    parseString(line, dbName);
	}
    }
    
    /**
     * Each tab-separated token becomes one ? bound as a string, so the insert has as many columns
     * as the line has tokens. For example, "12\tAlien" gives VALUES (?,?). StringTokenizer skips
     * empty fields, so "a\t\tb" binds two values, and an empty line gives VALUES ().
     */
    public static void parseString(String str, String table) throws SQLException
    {
	StringTokenizer strtok = new StringTokenizer(str, "\t");
	String command = "INSERT INTO " + table + " VALUES (";
	List<String> values = new ArrayList<String>();
	try {
	    while (strtok.hasMoreTokens()) {
		String token = strtok.nextToken();
		// The comma goes in only when another token follows, which keeps the list free of a
		// trailing comma.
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
	    System.err.println("Error parsing a movie entry - entry follows");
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
	// With one argument the table name defaults to ITEM_TABLE.
	if (args.length == 2)
	    ItemDatabaseCreator.createItemDBFromFile(args[0], args[1]);
	else if (args.length == 1)
	    ItemDatabaseCreator.createItemDBFromFile(args[0], UtilConstants.ITEM_TABLE);
	else
	    System.out.println("Usage: make_item_db itemDataFile [itemDBName]");
	System.exit(0);
    }
}
