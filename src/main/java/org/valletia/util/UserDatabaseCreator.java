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
 * UserDatabaseCreator - A class for importing user data from an ascii file,
 *   typically consisting entirely of tab separated person entries, into
 *   a local relational database,
 *    Is currently set up to import from a single source file
 *    Expects a format of user_ID<tab>user_NAME...
 *
 */

public class UserDatabaseCreator
{
    /**
     * This is set by createUserDBFromFile. parseString uses its connection, so that call must come
     * first.
     */
    private static Statement stmt = null;

    static final int MAX_TOKENS = 4; // max number of tokens to be read in

/**
 * createUserDBFromFile - This creates a database out of the users from an
 *   ascii file
 */
    public static void createUserDBFromFile(String userDataFile, String userDBName)
    {
	Connection conn = null;
	// SQL errors exit with status 1. Other exceptions, such as a missing user file, are printed,
	// and main still exits with status 0.
	try {
	    conn = Database.getConnection();
	    stmt = conn.createStatement();
	    populateDB(userDBName, userDataFile);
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
	// Users are inserted one line at a time in file order. An SQLException stops the import at
	// that line and exits.
	for(String line = file.readLine(); line != null; line = file.readLine())
	{
	    parseString(line, dbName);
	}
    }
    
    public static void parseString(String str, String table) throws SQLException
    {
	// Each tab-separated token becomes one ? bound as a string, so "7\tAnn" gives VALUES (?,?).
	// StringTokenizer skips empty fields, so blank fields do not produce placeholders.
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
	    System.err.println("Error parsing a person entry - entry follows");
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
	// With one argument the table name defaults to USER_TABLE.
	if (args.length == 2)
	    UserDatabaseCreator.createUserDBFromFile(args[0], args[1]);
	else if (args.length == 1)
	    UserDatabaseCreator.createUserDBFromFile(args[0], UtilConstants.USER_TABLE);
	else
	    System.out.println("Usage: make_user_db userDataFile [userDBName]");
	System.exit(0);
    }
}
