/*
 * Rebuilds a per-user table from a ratings table over JDBC, scoring each user by the inverse user
 * frequency of the items they rated. The constructor reads table and column names from properties,
 * connects, empties the user-info table and prepares an insert and a per-item row count. It then
 * caches, per item id, log(distinct users / item's rating rows). doComp scans user/item rows
 * ordered by user and averages those cached values per user. Users with 65 or fewer ratings are
 * divided by 65 instead of their count. It inserts one row per user and closes the connection, so
 * each instance allows a single doComp after a completed constructor.
 */
package org.valletia.util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.valletia.server.SystemProperties;
import org.valletia.server.SystemUtils;

public class ComputeIUF {
	
	private Statement stmt = null;
	private Connection conn = null; 
    private static String userTableName;
    private static String ratingsTableName; 
    private static String ratingFieldName;
    private static String userFieldName;
    private static String itemFieldName;
    private static String userInfoTable;
	private static String userInfoID;
	private static String userInfoSamplingField;
	private static String userInfoNumRatings;
    
    private static String installdir;
    private int maxUsers=0;
    private int numUsers=0;
    private int maxItems=0;
    /**
     * Indexed directly by item id, with length maxItems + 1; slot 0 is fixed at 0.
     */
    private float [] itemIUF = null;
    
    private PreparedStatement ps1;
    private PreparedStatement ps2;
	
	public ComputeIUF() {
		
		SystemUtils.printDebug("Starting Compute IUF ...");
  
		  installdir = System.getProperty("cf.path", ".");
       
     	   SystemProperties.loadProperties(installdir + "/lib/CFServer.properties");
       
        ratingsTableName = SystemProperties.getString("CFServer.db.ratingsTable", "");
        userFieldName = SystemProperties.getString("CFServer.db.userField", "");
        itemFieldName = SystemProperties.getString("CFServer.db.itemField", "");
        ratingFieldName = SystemProperties.getString("CFServer.db.ratingField", "");
        userInfoTable = SystemProperties.getString("CFServer.db.userInfo.table", "");
    	userInfoID = SystemProperties.getString("CFServer.db.userInfo.userField", "");
    	userInfoSamplingField = SystemProperties.getString("CFServer.db.userInfo.samplingField", "");
    	userInfoNumRatings = SystemProperties.getString("CFServer.db.userInfo.numRatingsField", "");              
        
        // Emptying the table first means it holds only the rows this run inserts.
        String query = "DELETE FROM " + userInfoTable;

        try {
			conn = getConnection();
			stmt = conn.createStatement();
			stmt.executeUpdate(query);
			precompileSQLStatements(conn);
		} catch (SQLException e) {
			System.out.println("SQLException:" + e);
			System.exit(1);
		} catch (Exception e) {
			System.out.println("Exception:" + e);
			System.exit(1);
		}
		try {
			cacheCount();
		} catch (SQLException e) {
			System.out.println("SQLException:" + e);
			System.exit(1);
		}
		
	}
	
    public void doComp() throws SQLException {
		SystemUtils.printDebug("Start Computing IUF ...");
		int currentUser = -1;
		int user = 0;
		int ratingsCount = 0;
		float sum = 0;
		float itemFreq;
		int item;
		boolean first = true;
		
		ResultSet rs = null;
		
		// Grouping each user's rows together is what lets the loop detect a change of user; an
		// unordered scan would insert one user several times.
		String query = "SELECT " + userFieldName + ", " + itemFieldName + " FROM  " + ratingsTableName + " where 1 ORDER BY 1, 2";
        
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
		} catch (SQLException ex) {
			System.out.println("WARNING: Select failed...");
			rs = null;
		}
		while (rs.next()){
			user = rs.getInt(userFieldName);
				
			// A change of user flushes the previous user's totals; first prevents a flush before
			// any user has been read.
			if (currentUser != user){
				if ( !first ){
					if (ratingsCount != 0){
						// The divisor is the larger of the count and 65. A user with 13 ratings
						// summing to 26 scores 26 / 65 = 0.4, and one with 130 ratings summing to
						// 260 scores 2.0.
						if (ratingsCount>65){
							itemFreq = sum / ratingsCount;
						} else {
							itemFreq = sum / 65;
						}
					}
					else{
						itemFreq = 0;
					}
					ps1.setInt(1, currentUser);
					ps1.setInt(2, ratingsCount);
					ps1.setFloat(3, itemFreq);
				     ps1.executeUpdate();

				} else {
					first = false;
				}
				currentUser = user;
            	sum = 0;
				ratingsCount = 0;
            }
			item = rs.getInt(itemFieldName);
			// Item ids must lie within 0..maxItems.
			sum = sum + itemIUF[item];
			ratingsCount++;
			}
		// The last user is flushed here, since the loop flushes only on a change of user. With no
		// rows at all, user -1 is inserted with count 0 and score 0.
		if (ratingsCount != 0){
			if (ratingsCount>65){
			itemFreq = sum / ratingsCount;
			} else {
				itemFreq = sum / 65;
			}
		}
		else{
			itemFreq = 0;
		}
		ps1.setInt(1, currentUser);
		ps1.setInt(2, ratingsCount);
		ps1.setFloat(3, itemFreq);
	     ps1.executeUpdate();
		conn.close();
    }
	
	private void precompileSQLStatements(Connection conn) throws SQLException {
        SystemUtils.printDebug("Precompile SQL Statements ... ");
        ps1 = conn.prepareStatement("INSERT INTO  " + userInfoTable + " (" + userInfoID + " , " + userInfoNumRatings + " , " + userInfoSamplingField + ") VALUES (?, ?, ?)");
        // ps2 counts rating rows for one item, which is the denominator of that item's value.
        ps2 = conn.prepareStatement("SELECT COUNT(*) FROM " + ratingsTableName + " WHERE " + itemFieldName + "=?");
	}
	
	private void cacheCount() throws SQLException {
        SystemUtils.printDebug("Cache Count");
        
        String query = "SELECT MAX(" + itemFieldName + ") FROM " + ratingsTableName;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
        } catch (Exception e) {
            System.out.println("Fatal Database Error: " + e);
            System.exit(1);
        }
        // MAX over an empty table is SQL NULL, read by getInt as 0, so the cache then holds only
        // slot 0.
        if (rs != null && rs.next()) {
        	maxItems = rs.getInt(1);
		}
        stmt.close();
        rs.close();
        query = "SELECT MAX(" + userFieldName + ") FROM " + ratingsTableName;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
        } catch (Exception e) {
            System.out.println("Fatal Database Error: " + e);
            System.exit(1);
        }
        if (rs != null && rs.next()) {
        	maxUsers = rs.getInt(1);
		}
        stmt.close();
        rs.close();
        // The distinct user count is the numerator of every item's value.
        query = "SELECT COUNT(DISTINCT " + userFieldName + ") FROM " + ratingsTableName;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
        } catch (Exception e) {
            System.out.println("Fatal Database Error: " + e);
            System.exit(1);
        }
        if (rs != null && rs.next()) {
        	numUsers = rs.getInt(1);
        }
        stmt.close();
        rs.close();
        
        // It must be sized before cacheItemCount fills it, with maxItems + 1 slots so the largest
        // id is a valid index.
        itemIUF = new float[maxItems + 1];
        cacheItemCount();
}

	private void cacheItemCount() throws SQLException {
        SystemUtils.printDebug("Cache Item Count. Total items " + maxItems);
        long start = System.currentTimeMillis();
       
        ResultSet rs = null;
      
		itemIUF[0] = 0;
		
		for (int i=1; i<itemIUF.length; i++) {

			try {
             ps2.setInt(1, i);
                 rs = ps2.executeQuery();
       } catch (Exception ex) {
            System.out.println("Fatal Database Error: " + ex);
            System.exit(1);
        }
        if (rs != null && rs.next()) {
        	// With 943 users and an item rated 100 times, the value is ln(9.43), about 2.24. Items
        	// rated by more users get smaller values.
        	itemIUF[i] =  (float) Math.log((float) numUsers /rs.getInt(1));
        	
        } else {
			itemIUF[i] = 0;
		}
        	rs.close();
		}
		long stop = System.currentTimeMillis();
		SystemUtils.printDebug("Spend " + (stop-start) + "ms Caching Item Count");
		
	}
    private Connection getConnection() throws SQLException, IOException {

        // Setting jdbc.drivers before the first DriverManager use lets DriverManager load the
        // listed driver classes.
        String drivers = SystemProperties.getString("CFServer.jdbc.drivers");

        if (drivers != null) {
            System.setProperty("jdbc.drivers", drivers);
        }

        String url = SystemProperties.getString("CFServer.jdbc.url");
        String username = SystemProperties.getString("CFServer.jdbc.username");
        String password = SystemProperties.getString("CFServer.jdbc.password");

        return DriverManager.getConnection(url, username, password);
    }

}
