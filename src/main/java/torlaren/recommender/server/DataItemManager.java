/*
 * Loads movie items and their descriptive variables from a relational database and keeps them in
 * an array cache indexed by item id. The constructor reads JDBC settings through SystemProperties,
 * opens a connection held in static fields, then fills the cache by calling getItemContent for
 * each id in its range. getItemContent serves cached items; otherwise it builds an ItemContent
 * from one t_movie row plus one join query per multivalued variable, all prepared through
 * reservaStatement on the shared connection.
 */
package torlaren.recommender.server;

import torlaren.recommender.server.descriptor.CathegoricalMultivaluedDescriptor;
import torlaren.recommender.server.descriptor.CathegoricalUnivaluedDescriptor;
import torlaren.recommender.server.descriptor.Descriptor;
import torlaren.recommender.server.descriptor.NumericDescriptor;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.valletia.server.SystemProperties;
import org.valletia.server.SystemUtils;

public class DataItemManager {
	
	/**
	 * Static, so all instances share one connection, and each constructor call replaces it.
	 */
	private static Connection connection;
	private static String classeDriver;
	private static String url;
	private static String username;
	private static String password;
	
	/**
	 * Slot i holds the item with id minItemIdInCache + i; a null slot means that id is not cached.
	 */
	private ItemContent[] cacheOfItems;
	private int minItemIdInCache;
	private int maxItemIdInCache;
	
	private static final String[] UNIVALUED_VARIABLES = {
		"runtime",    //0
		"year"        //1
	};
	
	/**
	 * Type code for the entry of UNIVALUED_VARIABLES at the same index: 0 reads a string into a
	 * categorical descriptor, 1 reads an int into a numeric descriptor, and any other code makes
	 * getItemContent throw.
	 */
	private static final byte[] UNIVALUED_VARIABLES_TYPE = {
		1, //0
		1  //1
	};
	
	/**
	 * Each name selects a table t_<name> and a link table r_<name>_movie through
	 * SQL_LOAD_MULTIVALUE; names must differ from each other and from the univalued ones, since
	 * ItemContent rejects two descriptors with the same name.
	 */
	private static final String[] MULTIVALUE_VARIABLES = {
		"cast",
		"certification",
		"color",
		"country",
		"director",
		"genre",
		"language",
		"sound",
		"writer"
	};
	
	// "###" is replaced by the name of the multivalued variable
	private static final String SQL_LOAD_MULTIVALUE = "select t_###.name from t_###, t_movie, r_###_movie where t_###.id = r_###_movie.id_### and t_movie.id = r_###_movie.id_movie and t_movie.id = ?";
	
	public DataItemManager(int minItemId, int maxItemId) {
		SystemUtils.printDebug("Starting Data Item Manager...");
		classeDriver = SystemProperties.getString("CFServer.jdbc.drivers");
		// The autoReconnect parameter is appended to whatever URL is configured.
		url = SystemProperties.getString("CFServer.jdbc.itemdb.url") + "?autoReconnect=true";
		username = SystemProperties.getString("CFServer.jdbc.itemdb.username");
		password = SystemProperties.getString("CFServer.jdbc.itemdb.password");
		// Driver or connection failures are only printed, and construction carries on.
		try {    
			Class.forName(classeDriver);
			connection = DriverManager.getConnection(url, username, password);    
		} catch (SQLException sqle) {
			System.out.println(new StringBuffer("SQLException => ConnectionManager: ").append(sqle.getMessage()).toString());
		} catch (ClassNotFoundException cnfe) {
			System.out.println(new StringBuffer("Driver nao encontrado => ConnectionManager: ").append(cnfe.getMessage()).toString());
		}
		long startTime = System.currentTimeMillis();
		this.minItemIdInCache = minItemId;
		this.maxItemIdInCache = maxItemId;
		// One slot per id in the inclusive range; for 1 to 10 that is 10 slots, with id i at index
		// i - 1.
		this.cacheOfItems = new ItemContent[maxItemId-minItemId+1];
		for (int i=minItemId; i<maxItemId; i++) {
			// Every slot is still null here, so each call goes to the database rather than the
			// cache.
			ItemContent item = getItemContent(i);
			this.cacheOfItems[i-minItemId] = item;
		}
		long endTime = System.currentTimeMillis();
		SystemUtils.printDebug(new StringBuffer("Time to caching elements from id ").append(minItemId).append(" to id ").append(maxItemId).append(" = ").append(endTime - startTime).append(" ms").toString());
		SystemUtils.printDebug("Data Item Manager Started");
	}
	
	/**
	 * Prepares sql on the shared connection; on SQLException it prints the message and returns
	 * null.
	 */
	private PreparedStatement reservaStatement(String sql) {
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(sql);
		} catch (SQLException sqle) {
			System.out.println(new StringBuffer("SQLException => ConnectionManager: ").append(sqle.getMessage()).toString());
		}
		return statement;
	}
	
	/**
	 * A cache hit needs the id inside the cached range and a filled slot. On a miss the item is
	 * built from the database but not stored in the cache; an id with no t_movie row yields an
	 * item with no variables, and an SQLException leaves whatever was added before it.
	 */
	public ItemContent getItemContent(int itemId) {
		ItemContent item;		
		if ((itemId >= minItemIdInCache) && (itemId <= maxItemIdInCache) && (cacheOfItems[itemId-minItemIdInCache] != null)) {
			item = cacheOfItems[itemId-minItemIdInCache];
		}
		else {
			item = new ItemContent(itemId);
			PreparedStatement pstmt = null;
			try {
				pstmt = reservaStatement("select * from t_movie where id = ?");
				pstmt.setInt(1, itemId);
				
				ResultSet rset = pstmt.executeQuery();
				if (rset.next()) {
					for (int i=0; i<UNIVALUED_VARIABLES.length; i++) {
						Descriptor variable = null;
						if (UNIVALUED_VARIABLES_TYPE[i] == 0) {
							String value = rset.getString(UNIVALUED_VARIABLES[i]);
							if (value != null)
								variable = new CathegoricalUnivaluedDescriptor(UNIVALUED_VARIABLES[i], value);
						}
						else if (UNIVALUED_VARIABLES_TYPE[i] == 1) {
							// getInt returns 0 for SQL NULL, so the value > 0 test skips missing
							// numbers as well as zero or negative ones.
							int value = rset.getInt(UNIVALUED_VARIABLES[i]);
							if (value > 0)
								variable = new NumericDescriptor(UNIVALUED_VARIABLES[i], value);
						}
						else {
							throw new RuntimeException("Invalid variable type.");
						}
						if (variable != null) {
							item.addVariable(variable);
						}
					}
					rset.close();
					
					for (int i=0; i<MULTIVALUE_VARIABLES.length; i++) {
						// The previous statement, first the t_movie one, is closed before a new
						// one is prepared, so only one is open at a time.
						pstmt.close();
						
						// For "genre" this queries t_genre, t_movie and r_genre_movie, joined on
						// r_genre_movie.id_genre and r_genre_movie.id_movie.
						String sql = SQL_LOAD_MULTIVALUE.replaceAll("###", MULTIVALUE_VARIABLES[i]);
						pstmt = reservaStatement(sql);
						pstmt.setInt(1, itemId);
						
						rset = pstmt.executeQuery();
						// A descriptor is added only when at least one row exists, since
						// CathegoricalMultivaluedDescriptor rejects an empty list.
						if (rset.next()) {
							List values = new LinkedList();
							do {
								values.add(rset.getString("name"));
							}
							while (rset.next());						
							Descriptor variable = new CathegoricalMultivaluedDescriptor(MULTIVALUE_VARIABLES[i], values);
							item.addVariable(variable);
						}
					}					
				}
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
			finally {
				// The last statement, and with it its result set, is closed on every path.
				try {
					if (pstmt != null)
						pstmt.close();
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return item;
	}	
	
	/**
	 * Grows the array when the id lies outside the cached range; new slots between the old edge
	 * and the item stay null. Example: min 5, max 10 (6 slots) and id 3 give 8 slots, old items
	 * shifted to index 2 onward, the item at 0, and min becomes 3.
	 */
	private void putItemInCache(ItemContent item) {
		if (item.getItemId() < minItemIdInCache) {
			ItemContent[] temp = new ItemContent[cacheOfItems.length+minItemIdInCache-item.getItemId()];
			System.arraycopy(cacheOfItems, 0, temp, minItemIdInCache-item.getItemId(), cacheOfItems.length);
			temp[0] = item;
			minItemIdInCache = item.getItemId();
			cacheOfItems = temp;
		}
		else if (item.getItemId() > maxItemIdInCache) {
			// Example: min 5, max 10 and id 12 give 8 slots, with old items at their old indices
			// and the item at index 7, which is 12 - 5.
			ItemContent[] temp = new ItemContent[cacheOfItems.length+item.getItemId()-maxItemIdInCache];
			System.arraycopy(cacheOfItems, 0, temp, 0, cacheOfItems.length);
			temp[temp.length-1] = item;
			maxItemIdInCache = item.getItemId();
			cacheOfItems = temp;
		}
		else {
			cacheOfItems[item.getItemId()-minItemIdInCache] = item;
		}
	}
	
	/**
	 * Returns 1 for every variable name and value; the arguments are not read.
	 */
	public static double getIdf(String variableName, String value) {
		return 1;
	}

	/**
	 * Reads lines of user id, item id and rating separated by commas and inserts one rating_table
	 * row per line through a single reused statement. Any exception, such as a malformed line, is
	 * printed and ends the import at that line.
	 */
	private void importRatingTableFile(String file) {
		try {
			FileInputStream fin = new FileInputStream(file);
			DataInputStream din = new DataInputStream(fin);
			PreparedStatement pstmt = reservaStatement("insert into rating_table values (?,?,?)");
			while (din.available() > 0) {
				String line = din.readLine();	    	
				StringTokenizer tokens = new StringTokenizer(line, ",");
	        	int userId = Integer.parseInt(tokens.nextToken());
				int itemId = Integer.parseInt(tokens.nextToken());
				float rate = Float.parseFloat(tokens.nextToken());
				pstmt.clearParameters();
				pstmt.setInt(1, userId);
				pstmt.setInt(2, itemId);
				pstmt.setFloat(3, rate);
				pstmt.execute();
			}
			pstmt.close();
    	}
		catch (Exception e) {
    		e.printStackTrace();
    	} 
    	
	}
	
	/**
	 * Loads lib/CFServer.properties under the cf.path system property (the current directory by
	 * default), then builds a manager that caches ids 1 to 10.
	 */
	public static void main(String[] args) {	
		String installdir = System.getProperty("cf.path", ".");
		String filename = new StringBuffer(installdir).append("/lib/").append("CFServer.properties").toString();
		SystemProperties.loadProperties(filename);
		new DataItemManager(1, 10);
	}
}
