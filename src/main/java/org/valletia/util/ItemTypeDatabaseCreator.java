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

import org.valletia.server.SystemProperties;

/**
 * ItemTypeDatabaseCreator - A class for importing item data from an ascii file,
 *   typically consisting entirely of tab separated item type entries,
 *   into a local relational database, 
 *    Is currently set up to import from a single source file
 *
 */
public class ItemTypeDatabaseCreator
{
    /**
     * This is set by createItemTypeDBFromFile. parseString prepares each insert on its connection,
     * so it needs that call first.
     */
    private static Statement stmt = null;

    static final int MAX_TOKENS = 4; // max number of tokens to be read in

    private static String debugVar = null;

/**
 * createItemTypeDBFromFile - This fills a database table with the item type
 *   entries from a tab separated data file
 */
    public static void createItemTypeDBFromFile(String itemtypeDataFile, String itemtypeDBName)
    {
	Connection conn = null;
	// SQL errors exit with status 1. Other exceptions, such as an unreadable data file, are only
	// printed, and main then exits with status 0.
	try {
	    conn = Database.getConnection();
	    stmt = conn.createStatement();
	    populateDB(itemtypeDBName, itemtypeDataFile);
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
	// There is one insert per line, in file order. An SQLException on any line stops the import
	// there and exits.
	for(String line = file.readLine(); line != null; line = file.readLine())
	{
	    parseString(line, dbName);
	}
    }
    
    /**
     * Each tab-separated token becomes one ? bound as a string, whatever the column type. For
     * example, "3\t7" gives VALUES (?,?). Empty fields are skipped by StringTokenizer, so "3\t\t7"
     * still binds two values and shifts later columns left.
     */
    public static void parseString(String str, String table) throws SQLException
    {
	StringTokenizer strtok = new StringTokenizer(str, "\t");
	String token = null;
	String command = "INSERT INTO " + table + " VALUES (";
	List<String> values = new ArrayList<String>();
	try {
	    while (strtok.hasMoreTokens()) {
		token = strtok.nextToken();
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
	    System.err.println("Error parsing a rating entry - entry follows");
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
	    // Properties are loaded here because the default table name is read from them before
	    // Database.getConnection loads the file again.
	    String installdir= System.getProperty("cf.path",".");
	    String filename = installdir + "/lib/" +
                          "CFServer.properties";
	    SystemProperties.loadProperties(filename);
	
	// With one argument the table name comes from the CFServer.db.itemTypeTable property.
	if (args.length == 2)
	    ItemTypeDatabaseCreator.createItemTypeDBFromFile(args[0], args[1]);
	else if (args.length == 1)
	    ItemTypeDatabaseCreator.createItemTypeDBFromFile(args[0], SystemProperties.getString("CFServer.db.itemTypeTable", "") );
	else
	    System.out.println("Usage: make_itemtype_db itemtypeDataFile [itemtypeDBName]");
	System.exit(0);
    }
}
