/*
 * Rebuilds a per-user table from a ratings table over JDBC. The constructor reads table and column
 * names from properties, connects, empties the user-info table and prepares an insert and a
 * per-item ratings query. It then caches, for every item id, the entropy of that item's rating
 * distribution. doComp scans all user/item rows ordered by user and averages the cached item
 * entropies of each user's items. Users with 60 or fewer ratings are divided by 60 instead of
 * their count. It inserts one row per user and closes the connection, so each instance supports
 * one doComp call, and only after the constructor has completed.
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

public class ComputeEntropy {
	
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
    
    private static int maxUsers;
    private static int numUsers;
    
    private static int maxItems;
    private static int numRating;
    private int minRating = 0;
    private int maxRating = 0;
    /**
     * Indexed directly by item id; slot 0 is set to 0 and ids run up to the largest id in the
     * ratings table.
     */
    private float[] itemEnt = null;
    
    private PreparedStatement ps1;
    private PreparedStatement ps2;
	
	public ComputeEntropy() {
		
		SystemUtils.printDebug("Starting Compute Entropy ...");
		    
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
        // Ratings are truncated to int, and numRating is the number of integer rating values. A
        // range of 1 to 5 gives 5 buckets.
        minRating = (int) SystemProperties.getFloat("CFServer.db.minRating", 0);
        maxRating = (int) SystemProperties.getFloat("CFServer.db.maxRating", 0);    
        numRating = maxRating - minRating + 1;
        
        // Emptying the table first means the user-info table holds only the rows this run inserts.
        String query = "DELETE FROM " + userInfoTable;

        try {
			conn = getConnection();
			stmt = conn.createStatement();
			stmt.executeUpdate(query);
			// The statements must be prepared here, because cacheCount, called next, already runs
			// ps2 for every item.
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
		SystemUtils.printDebug("Start Computing Entropy ...");
		int currentUser = -1;
		int user = 0;
		int ratingsCount = 0;
		float sum = 0;
		float entropy;
		int item;
		boolean first = true;
		
		ResultSet rs = null;
		
        // The ORDER BY places each user's rows next to each other, which the change detection in
        // the loop below needs; otherwise one user would be inserted several times.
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
				
			// A change of user flushes the totals gathered for the previous user; first stops a
			// flush before any user has been read.
			if (currentUser != user){
				if ( !first ){
					if (ratingsCount != 0){
						// The divisor is the larger of the count and 60. A user with 30 ratings
						// whose item entropies sum to 45 gets 45 / 60 = 0.75, not 1.5. A user with
						// 100 ratings summing to 150 gets 1.5.
						if (ratingsCount>60){
							entropy = sum / ratingsCount;
						} else {
							entropy = sum / 60;
						}
					}
					else{
						entropy = 0;
					}
					ps1.setInt(1, currentUser);
					ps1.setInt(2, ratingsCount);
					ps1.setFloat(3, entropy);
				     ps1.executeUpdate();

				} else {
					first = false;
				}
				currentUser = user;
            	sum = 0;
				ratingsCount = 0;
            }
			item = rs.getInt(itemFieldName);
			// Every item id in the ratings must lie within 0..maxItems, or the array lookup
			// throws.
			sum = sum + itemEnt[item];
			ratingsCount++;
			}
		// Flushes the last user, which the loop never reaches. If the scan returned no rows, a row
		// with user -1, count 0 and score 0 is inserted.
		if (ratingsCount != 0){
			if (ratingsCount>60){
			entropy = sum / ratingsCount;
			} else {
				entropy = sum / 60;
			}
		}
		else{
			entropy = 0;
		}
		ps1.setInt(1, currentUser);
		ps1.setInt(2, ratingsCount);
		ps1.setFloat(3, entropy);
	     ps1.executeUpdate();
		conn.close();
    }
	
	private void precompileSQLStatements(Connection conn) throws SQLException {
        SystemUtils.printDebug("Precompile SQL Statements ... ");
        // ps1 inserts user id, rating count and score, in that order; ps2 returns every rating of
        // one item.
        ps1 = conn.prepareStatement("INSERT INTO  " + userInfoTable + " (" + userInfoID + " , " + userInfoNumRatings + " , " + userInfoSamplingField + ") VALUES (?, ?, ?)");
        ps2 = conn.prepareStatement("SELECT " + ratingFieldName + " FROM " + ratingsTableName + " WHERE " + itemFieldName + "=?");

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
        // On an empty ratings table, MAX yields SQL NULL, which getInt reads as 0. itemEnt then
        // has length 1 and no item entropy is computed.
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
        
        // Length maxItems + 1 makes the largest item id a valid index.
        itemEnt= new float[maxItems + 1];
        cacheItemEntropy();
       
}

	private void cacheItemEntropy() throws SQLException {
        SystemUtils.printDebug("Cache Item Entropy. Total items " + maxItems);
        long start = System.currentTimeMillis();
       
        ResultSet rs = null;
        double [] p = new double[numRating];
        double e, count;
        int ratingValue;
        int nRating = 0;
      
		itemEnt[0] = 0;
		
		for (int i=1; i<itemEnt.length; i++) {
			
			for (int k=0; k<p.length; k++){
				// Each bucket starts at 1e-7 rather than 0, so log(1/p) stays finite for rating
				// values the item never received.
				p[k] = 0.0000001;
			}
			try {
             ps2.setInt(1, i);
                 rs = ps2.executeQuery();
       } catch (Exception ex) {
            System.out.println("Fatal Database Error: " + ex);
            System.exit(1);
        }
        while (rs.next()) {
        	// The rating value is truncated, and index = rating - minRating must fall within
        	// 0..numRating-1. A rating outside the configured range throws
        	// ArrayIndexOutOfBoundsException.
        	ratingValue = (int) rs.getFloat(1);
        	nRating++;
    		int index =  ratingValue - minRating;
    		p[index]++;
        }
    		rs.close();
        
			itemEnt[i] = 0;
			// An item with no ratings keeps entropy 0.
			if (nRating != 0){
				count = nRating;
				e = 0;
				for (int k=0; k<p.length; k++){
				// Shannon entropy in natural-log units, the sum of p*ln(1/p). With 5 buckets and
				// one rating each of 4 and 5, p is about 0.5, 0.5 and 5e-8 three times. That gives
				// e close to ln 2, about 0.693, since each seeded bucket adds under 1e-6.
				p[k] = (p[k]/count); 
				e = e + (p[k]*Math.log (1/p[k]));
				}
				itemEnt[i] = (float) e;
			}
			// The counter is reset for the next item; the buckets are reset at the top of the
			// loop.
			nRating = 0;
		}
		long stop = System.currentTimeMillis();
		SystemUtils.printDebug("Spend " + (stop-start) + "ms Caching Item Entropy");
		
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
