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
 * RatingDatabaseCreator - a class for importing rating data from an ascii file,
 *   typically consisting entirely of tab separated rating entries,
 *   into a local relational database, 
 *    Is currently set up to import from a single source file
 *    Expects a format of user_ID<tab>movie_ID<tab>rating<tab>timestamp
 *
 */
public class RatingDatabaseCreator
{
    /**
     * This is set by createRatingDBFromFile. parseString uses its connection to prepare inserts,
     * so that call must come first.
     */
    private static Statement stmt = null;

    static final int MAX_TOKENS = 4; // max number of tokens to be read in

    private static String debugVar = null;

/**
 * createRatingDBFromFile - This fills a database table with the ratings from
 *   a tab separated data file
 */
    public static void createRatingDBFromFile(String ratingDataFile, String ratingDBName)
    {
	Connection conn = null;
	// SQL errors exit with status 1. Other exceptions, such as a missing ratings file, are printed
	// and the method returns, so main still exits with status 0.
	try {
	    conn = Database.getConnection();
	    stmt = conn.createStatement();
	    populateDB(ratingDBName, ratingDataFile);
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
	// Ratings are inserted one line at a time in file order. An SQLException on a line stops the
	// import there and exits.
	for(String line = file.readLine(); line != null; line = file.readLine())
	{
	    parseString(line, dbName);
	}
    }
    
    /**
     * Each tab-separated token becomes one ? bound as a string. For example, "1\t42\t5\t100" gives
     * VALUES (?,?,?,?) in file order. StringTokenizer skips empty fields, so a line with a blank
     * field binds one value fewer and shifts the later columns left.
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
		// The comma is appended only when another token follows.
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
	    // Properties are loaded before the table name lookup below, which runs ahead of
	    // Database.getConnection.
	    String installdir= System.getProperty("cf.path",".");
	    String filename = installdir + "/lib/" +
                          "CFServer.properties";
	    SystemProperties.loadProperties(filename);
	
	// With one argument the table name comes from the CFServer.db.ratingsTable property.
	if (args.length == 2)
	    RatingDatabaseCreator.createRatingDBFromFile(args[0], args[1]);
	else if (args.length == 1)
	    RatingDatabaseCreator.createRatingDBFromFile(args[0], SystemProperties.getString("CFServer.db.ratingsTable", "") );
	else
	    System.out.println("Usage: make_rating_db ratingDataFile [ratingDBName]");
	System.exit(0);
    }
}
