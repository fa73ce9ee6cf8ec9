package org.valletia.server;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.valletia.util.pool.JDCConnectionDriver;

/**
 * This class manages all accesses to the database, and also provides data
 * caching services. All data accesses should pass through this class.
 *
 */
public class DataManager {
	private int resample = 0;
	// database table/field names from properties
	private static String ratingTableName;
	private static String userFieldName;
	private static String itemFieldName;
	private static String ratingFieldName;
	private static String userInfoTableName;
	private static String userInfoUserFieldName;
	private static String userInfoSamplingFieldName;
	private static String userInfoNumRatingsFieldName;
	private static String idTableName;  //table holding the last assigned userID and itemID
	private static String idHolder;  //column storing the last assigned id
	private static String idName;  //column telling if the id refers to user or item id
	private static String itemTypeTableName;
	private static String typeFieldName;
	// cache sizes in which to control data loading / unloading
	private static int maxSampledUsers = 0;
	private static int maxCachedUsers = 0;
	private static int numTopNRecords = 0;
	// flag indicating if dbUsers have been sampled
	private boolean sampling_flag = false;
	// rating data stats
	private float minRating;
	private float maxRating;
	private float errRating;	
	/**
	 * One list per type id, filled by cacheTypedItemList.
	 */
	private List[] TypedItemList;
	// max type, max user id and number of users in the system
	private int maxType = 0;
	private int maxUsers = 0;
	private int numUsers = 0;
	// number of unique items rated by at least one user
	private int numItems = 0;
	// max item id in the system
	private int maxItems = 0;
	// number of users cached into memory
	private int numUsersCached = 0;
	// used to wait on cache replacements
	private final Object cacheMonitor = new Object();
	//used to keep track of cache hit statistics
	private int userCacheHits = 0;
	private int userCacheMisses = 0;
	
	// structure for all the users and items in the DB
	// dbUsers needs to support fast insertions (useful for data locality)
	//  and also concurrent modifications (sample vs. autoCacheReplacement)
	// ratingsMatrix and itemIndex are "InUse" counted
	private SynIntHashMap ratingsMatrix = null;
	private SynIntHashMap itemIndex = null;

    /**
     * loadUser and userUnload replace this list with a changed copy; cacheRatings,
     * cacheSampledRatings and loadRatingsFile add to it in place.
     */
    LinkedList dbUsers;
	
	
	// drivers and url
	static {
		// Copied into jdbc.drivers so DriverManager loads those drivers; this must happen before
		// the pool below is created.
		String drivers = SystemProperties.getString("CFServer.jdbc.drivers");
		if (drivers != null)
			System.setProperty("jdbc.drivers", drivers);
		int test = SystemProperties.getInt("CFServer.Test", 0);
		String url;
		// CFServer.Test = 1 selects the test database URL; autoReconnect=true is appended either
		// way.
		if(test == 1)
			url = SystemProperties.getString("CFServer.test.jdbc.url") + "?autoReconnect=true";
		else			
			url = SystemProperties.getString("CFServer.jdbc.url") + "?autoReconnect=true";
		String username = SystemProperties.getString("CFServer.jdbc.username");
		String password = SystemProperties.getString("CFServer.jdbc.password");

		// The pool driver object is not kept: getConnection reaches the pool only through
		// DriverManager and jdbc:jdc:jdcpool. Failure ends the process, since no query could run.
		try {
			// SQL Connection Pool
			new JDCConnectionDriver(
				url,
				username,
				password);
		} catch (Exception ex) {
			System.out.println("Exception: " + ex);
			System.out.println(
				"Fatal error: Couldn't initialize sql connection pool");
			System.exit(1);
		}
	}
	
	// prepared statements
	/**
	 * Precompiled statement that fetches all the ratings of a user.
	 */
	private PreparedStatement ps1;


	/** 
	 * Initializes the internal data structures required by DataManager.
	 * 
	 * @param loadRatings - whether or not to precache dbUsers's info
	 * @param doSampling - determines whether or not to use sampling to
	 *        choose the rating data to load into cache
	 */
	public DataManager(boolean loadRatings, boolean doSampling) {

		SystemUtils.printDebug("Starting Data Manager...");
		sampling_flag = doSampling;
		
		// obtain properties
		minRating =
			SystemProperties.getFloat("CFServer.db.minRating", 0);
		maxRating =
			SystemProperties.getFloat("CFServer.db.maxRating", 0);		
		// errRating lies 1000 below the lowest valid rating, so it never equals a real rating, and
		// callers test lookups with == getErrRating(). With minRating 1, errRating is -999.
		errRating = minRating - 1000;
		
		// These names are static: every DataManager shares them, and the most recently constructed
		// one sets them.
		itemTypeTableName = SystemProperties.getString("CFServer.db.itemTypeTable", "");
		typeFieldName = SystemProperties.getString("CFServer.db.typeField", "");
		idTableName = SystemProperties.getString("CFServer.db.idTable", "");
		idHolder = SystemProperties.getString("CFServer.db.idHolder", "");  
		idName = SystemProperties.getString("CFServer.db.idName","");
		ratingTableName = SystemProperties.getString("CFServer.db.ratingsTable", "");
		userFieldName = SystemProperties.getString("CFServer.db.userField", "");
		itemFieldName = SystemProperties.getString("CFServer.db.itemField", "");
		ratingFieldName = SystemProperties.getString("CFServer.db.ratingField", "");

		userInfoTableName =
			SystemProperties.getString("CFServer.db.userInfo.table", "");
		userInfoUserFieldName =
			SystemProperties.getString("CFServer.db.userInfo.userField", "");
		userInfoSamplingFieldName =
			SystemProperties.getString(
				"CFServer.db.userInfo.samplingField", "");
		userInfoNumRatingsFieldName =
			SystemProperties.getString(
				"CFServer.db.userInfo.numRatingsField", "");

		maxSampledUsers =
			SystemProperties.getInt("CFServer.mem.maxSampledUsers", 1200);
		maxCachedUsers =
			SystemProperties.getInt("CFServer.mem.maxCachedUsers", 500);
		numTopNRecords = 
			SystemProperties.getInt("CFServer.mem.numTopNRecords", 300);

		// compile prepared statements
		Connection conn = null;
		// On an SQLException, one more connection is tried; a second failure ends the process. The
		// connection is not closed, because ps1 stays bound to it.
		try {
			conn = getConnection();
			conn.createStatement();
			precompileSQLStatements(conn);
		} catch (SQLException err) {
			//fall back retry
			try {
				conn = getConnection();
				conn.createStatement();
				precompileSQLStatements(conn);
			} catch (SQLException err2) {
				System.out.println("Fatal DB error: " + err2);
				System.exit(1);
			}
		}

		try {
			// true fills the cache and the typed item lists. false only reads counts and maxima,
			// which leaves TypedItemList null until cacheTypedItemList is called.
			if (loadRatings) {
				// load all the ratings data into memory
				SystemUtils.printDebug("Caching ratings matrix into memory...");
				// The default "1" gives "WHERE (1)", which selects every rating; the configured
				// text is pasted into the SQL unchanged.
				String whereClause =
					SystemProperties.getString(
						"CFServer.db.trainingSet",
						"1");

				long start = System.currentTimeMillis();
				cacheRatingsMatrix(whereClause);
				long stop = System.currentTimeMillis();
				SystemUtils.printDebug("Time to cache ratings:  " + (stop-start) + " ms");
				start = System.currentTimeMillis();
				cacheTypedItemList();
				stop = System.currentTimeMillis();
				SystemUtils.printDebug("Time to cache typed item list:  " + (stop-start) + " ms");
			} else {
                // load necessary data, but not the huge items, ratings and users
                initializeData();
            }
		} catch (SQLException ex) {
			System.out.println("SQLException:");
			// Walks the chain of SQLExceptions linked by getNextException.
			while (ex != null) {
				System.out.println("SQLState: " + ex.getSQLState());
				System.out.println("Message: " + ex.getMessage());
				System.out.println("Vendor: " + ex.getErrorCode());
				ex = ex.getNextException();
				System.out.println("");
			}
			System.exit(1);
		}
	}


	// pre-compiles all used SQL statements
	private void precompileSQLStatements(Connection conn) throws SQLException {
		ps1 =
			conn.prepareStatement(
				"SELECT * FROM " + getRatingDatabaseName() +
				" WHERE " + userFieldName + " = ?");
	}
	
	
	private Connection getConnection() throws SQLException {
		return DriverManager.getConnection("jdbc:jdc:jdcpool");
	}


	/**
	 * Gets the rating given by a user for a particular item, as stored
	 * in the cache.
	 * 
	 * @param userID - user identifier in the database
	 * @param itemID - item identifier in the database
	 * @return - requested rating, or the error rating if not found
	 * NOTE: This method uses the cached version of itemIndex, that
	 * might not be storing all ratings for this item.
	 */
	public float getRatingCached(int userID, int itemID) {
		// get itemIndex entry for this item
		ItemInfo itemInfo = (ItemInfo) itemIndex.get(itemID);
		// check for null object
		if (itemInfo == null) {
			return getErrRating();
		}
		
		// critical section
		itemInfo.getReadersLock(true);

		// Every return path after the reader lock releases it first.
		IntHashMap hash = itemInfo.getItemRatingsHash();
		// check if itemHash is null (for newly created objects)
		if (hash == null) {
			itemInfo.releaseReadersLock();
			return getErrRating();
		}
		
		// try to get the corresponding rating
		ItemRating itemRating =
			(ItemRating) hash.get(userID);
		// return if rating was found, the error rating otherwise
		if (itemRating != null) {		
			itemInfo.releaseReadersLock();
			return itemRating.getRating();
		}
		itemInfo.releaseReadersLock();
		return getErrRating();
	}

	/**
     * Returns a cached rating. If the rating is not in the cache, the rating is
     * retrieved from the DB and loaded into cache.
	 * 
	 * @param userID - user identifier in the database
	 * @param itemID - item identifier in the database
     * @return an ItemRating with the request rating. If rating not found, the
     *          ErrRating is set for the rating.
	 */
	public ItemRating getItemRatingCached(int userID, int itemID)
		throws SQLException {
        // ensure this user is cached
        try {
            // checkCachedUser raises the user's use count, and decUseCount at the end returns it.
            // Its errors are printed, and the lookup goes on with whatever is cached.
            checkCachedUser(userID);
        } catch (Exception err) {
            System.out.print("checkCachedUser() error");
            err.printStackTrace();
        }

        ItemRating ir = null;

		// get itemIndex entry for this item
		ItemInfo itemInfo = (ItemInfo) itemIndex.get(itemID);

		// check for null object
		if (itemInfo == null) {
			// Misses give a fresh ItemRating carrying errRating, never null.
			decUseCount(userID);
			return new ItemRating(userID, itemID, getErrRating());
		}

        // critical section
        itemInfo.getReadersLock(true);

		IntHashMap hash = itemInfo.getItemRatingsHash();
		// check if itemHash is null (for newly created objects)
		if (hash == null) {
			itemInfo.releaseReadersLock();
			decUseCount(userID);
			return new ItemRating(userID, itemID, getErrRating());
		}

		// try to get the corresponding rating
        ir = (ItemRating) hash.get(userID);
        itemInfo.releaseReadersLock();

        if (ir == null){
			// rating not found; return an ItemRating with errorRating
			ir = new ItemRating(userID, itemID, getErrRating());
        }

        decUseCount(userID);
        return ir;
    }

    /**
     * Prints the contents of all the database tables to the system stdout.
     */
	public void printAllTables() {
		printRatingTable();
		System.out.println();
	}

    /**
     * Prints the contents of the rating table to the standard output.
     */
	public void printRatingTable() {
		System.out.println();
		System.out.println("Rating Table");
		System.out.println("======================================");
		try {
			showTable(getRatingDatabaseName());
		} catch (SQLException err) {
			System.out.println("Error: Error accesing table " + getRatingDatabaseName());
			System.out.println(err);
		}
	}

	private void showTable(String tableName) throws SQLException {
		String query = "SELECT * FROM " + tableName;
		ResultSet rs = null;
		Connection conn = null;	
		
		try {
			conn = getConnection();
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
		} catch (Exception e) {
			//fall back retry
			try {
				conn = getConnection();
				Statement stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
			} catch (Exception e2) {			
				System.err.println("Fatal DB error: " + e2);
				System.exit(1);
			}
		}
		
		ResultSetMetaData rsmd = rs.getMetaData();
		// get the number of columns in the result set
		int colCount = rsmd.getColumnCount();
		// loop over each row and extract each column
		while (rs != null && rs.next()) {
			// loop over each column value
			for (int i = 1; i <= colCount; i++) {
				if (i > 1) {
					System.out.print(", ");
				}
				System.out.print(rs.getString(i));
			}
			System.out.println();
		}
		
		rs.close();
		conn.close();
	}
	

	/**
	 * Returns an Iterator with all the ratings given to a particular item.
	 * 
	 * @param itemID - id for the item being queried
	 * @return an iterator with the ratings of all the users that have rated
	 *	the given item
	 */
	public Iterator getNeighborhood(int itemID) {
		ItemInfo itemInfo = (ItemInfo) itemIndex.get(itemID);
		if(itemInfo == null)
			return new LinkedList().iterator();
		
		itemInfo.getReadersLock(true);
		
		IntHashMap itemRatingsHash = itemInfo.getItemRatingsHash();
		
		Iterator iter = itemRatingsHash.iterator();
		
		itemInfo.releaseReadersLock();
		return iter;
	}
	
	/**
	 * Returns an ItemInfo object containing all the relevant information for
	 * the given item, or NULL if no information was found.
	 * 
	 * @param itemID  identifier of item whose information is requested
	 * @return ItemInfo object for the selected item
	 */
	public ItemInfo getItemInfo(int itemID) {
		return (ItemInfo)itemIndex.get(itemID);
	}

	
	/**
	 * Fetches a list with all the ratings that have been given by a user.
	 * 
	 * @param userID - id of the user being queried
	 * @return an iterator with all the ratings that have been given by the
	 *	given user
	 */
	public Iterator getItemList(int userID) {
		UserInfo userInfo = (UserInfo) ratingsMatrix.get(userID);
		// make sure user exists in the DB
		if (userInfo == null) {
			return new LinkedList().iterator();
		}

		RatingArrays ratings = userInfo.getRatings();
		return ratings.getRatingsList().iterator();
	}

    /**
     * Fetches all the ratings that an specific item has.
     * NOTE: This method uses the cached version of itemIndex, that
     * might not be storing all ratings for this item.
     *
     * @param itemID - id for queried item
     * @return an array with all ratings for the item
     */
    public ItemRating[] getItemRatingList(int itemID) {
        // make sure item exists in the DB
        if (itemID> getMaxItem()) {
            return new ItemRating[0];
        }
        
        // get item row in itemIndex
        ItemInfo itemInfo = (ItemInfo) itemIndex.get(itemID);
        // No lock is taken. Ids above maxItems are rejected first, and an id with no entry gives
        // an empty array.
        IntHashMap itemHash;
        
        // check for null values
        if (itemInfo == null) {
            itemHash = new IntHashMap();
        }
        else {
            itemHash = itemInfo.getItemRatingsHash();
        }
        
        // add each rating to the list
        ItemRating[] retArray = new ItemRating[itemHash.size()];
        
        int i=0;
        Iterator iter = itemHash.iterator();
        while (iter.hasNext()) {
            retArray[i] = (ItemRating)iter.next();
            i++;
        }
        
        return retArray;
    }
    
    /**
     * Fetches all the ratings that an specific user has.
     *
     * @param userID - id for queried user
     * @return an array with all ratings by the user
     */
    public ItemRating[] getUserRatingList(int userID) {
        // make sure user exists in the DB
        if (userID > getMaxUser()) {
            return new ItemRating[0];
        }
        
        // get user row in ratingsMatrix
        UserInfo userInfo = (UserInfo) ratingsMatrix.get(userID);
        // check for null values
        if (userInfo == null) {
            return new ItemRating[0];
        }

        // A refused reader lock reads as an empty array, the same as an unknown user.
        if(!userInfo.getReadersLock(true))
            return new ItemRating[0];
        
        RatingArrays ratings = userInfo.getRatings();
        ItemRating[] ret = ratings.getItemRatingsArray();
        
        userInfo.releaseReadersLock();
        return ret;
    }

	/**
	 * Fetches all the user_ids contained in the DB.
	 * 
	 * @return an iterator with all the UserIDs
	 */
    public Iterator getAllUsers() {
        // an iterator is returned instead of an array because the list might be
        // modified from other threads, and ArrayIndexOutOfBounds exceptions
        // will be generated.
        return dbUsers.iterator();
    }
	
	/**
	 * Finds the mean rating of a given user.
	 * 
	 * @param userID - numeric identifier for user
	 * @returns the mean rating 
	 * REQUIRES: load user in memory before each access
	 */
	public float getMeanRatingCached(int userID) {
		UserInfo userInfo = (UserInfo) ratingsMatrix.get(userID);
		// check for NULL entries
		if (userInfo == null) {
			return getErrRating();
		} 
		
		return userInfo.getUserMean();
	}

	/**
	 * Finds the mean rating of a given item.
	 * 
	 * @param itemID - numeric identifier for item
	 * @returns the mean rating 
	 */
	public float getMeanItemRatingCached(int itemID) {
		float mean;
		ItemInfo itemInfo = (ItemInfo) itemIndex.get(itemID);

		// check for NULL entries
		if (itemInfo == null) {
			mean = getErrRating();		
		} else {		
			mean = itemInfo.getItemMean();
		}
		
		return mean;
	}
	
	/**
	 * Updates a user's mean and standard deviation rating values stored in UserInfo
	 * 
	 * @param userID - numeric identifier for user
	 * REQUIRES: load user in memory before each access
	 */
	public void updateStats(int userID){
		// get the user mean
		Stats userStats = new Stats();

		// The user must be cached: the store below uses the entry without a null check, and ids
		// above getMaxUser() + 1 are not stored.
		Iterator iter = getItemList(userID);
		
		while(iter.hasNext()){
			ItemRating r = (ItemRating)iter.next();
			userStats.addNum(r.getRating());			
		}

		float mean = userStats.calcMean();
		float sd = userStats.calcSD();
		
		// store updates in UserInfo
		if (userID <= getMaxUser() + 1) {
			UserInfo userInfo = (UserInfo) ratingsMatrix.get(userID);
			userInfo.setUserMean(mean);
			userInfo.setUserSD(sd);		
		} 
		
	}

	
	/**
	 * Returns the standard deviation of a given user's ratings.
	 * 
	 * @param userID - numeric identifier for user
	 * @returns the standard deviation
     * REQUIRES: load user in memory before each access
	 */
	public float getUserSD(int userID) {
		UserInfo userInfo = (UserInfo) ratingsMatrix.get(userID);
		// -1 marks an unknown user here, while the mean getters return errRating.
		if (userInfo == null) {
			return -1;		
		} 
		
		return userInfo.getUserSD();
	}

	/**
	 * Returns the standard deviation of a given item's ratings.
	 * 
	 * @param itemID - numeric identifier for item
	 * @returns the standard deviation
	 */
	public float getItemSD(int itemID) {
		float SD;
		ItemInfo itemInfo = (ItemInfo) itemIndex.get(itemID);

		// -1 marks an unknown item, as in getUserSD.
		if (itemInfo == null) {
			SD = -1;		
		} else {		
			SD = itemInfo.getItemSD();
		}
		
		return SD;
	}
	
	/**
	 * Reads the max item and user ids from the rating table, and caches the
	 * ratings (all of them, or a sample if sampling is enabled) into memory.
	 */
	private void cacheRatingsMatrix(String whereClause) throws SQLException {
		// get max item_id
		String query =
			"SELECT MAX(" + itemFieldName + ") FROM " + getRatingDatabaseName();
		int myMaxItems = 0;
		ResultSet rs = null;
		Connection conn = null;
		
		try {
			conn = getConnection();
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
		} catch (Exception e) {
			//fall back retry to connect
			try {
				conn = getConnection();
				Statement stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
			} catch (Exception e2) {
				System.err.println("Fatal DB error: " + e2);
				System.exit(1);
			}
		}

		// getInt returns 0 for SQL NULL, so an empty table gives a maximum of 0.
		if (rs != null && rs.next()) {
			myMaxItems = rs.getInt(1);
		}
		setMaxItems(myMaxItems);
		rs.close();
		//create item structure
		itemIndex = new SynIntHashMap(new IntHashMap());		

		// get max user_id
		query =
			"SELECT MAX(" + userFieldName + ") FROM " + getRatingDatabaseName();
		dbUsers = new LinkedList();
		
		try {
			// The second query reuses conn from above; a new connection is taken only when it
			// fails.
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
		} catch (Exception e) {
			try {
				//fall back retry
				conn = getConnection();
				Statement stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
			} catch (Exception e2) {
				System.err.println("Fatal DB error: " + e2);
				System.exit(1);
			}
		}

		int myMaxUsers = 0;
		if (rs != null && rs.next()) {
			myMaxUsers = rs.getInt(1);
		}		
		setMaxUsers(myMaxUsers);
		rs.close();		
		conn.close();		
		SystemUtils.printDebug("Max users = " + myMaxUsers);


		// create ratings matrix
		ratingsMatrix = new SynIntHashMap(new IntHashMap());

		if (!sampling_flag) {
			cacheRatings(whereClause);
		} else {
			cacheSampledRatings();
		}
	}

	/**
	 * Acquires the rating information, and use it to populate the internal data
	 * structures.
	 * 
	 * @param whereClause - indicates the ratings to fetch from DB
	 * @return last user_id found in the rating table
	 */
	private int cacheRatings(
		String	whereClause)
		throws SQLException {

		// list to save all the ratings for a user
		IntHashMap currentUserRatings = new IntHashMap();
		Stats userStats = new Stats();
		int currUserID = 0, prevUserID = 0;

		// status output
		SystemUtils.printDebug(
			"Caching Ratings for Users in "
				+ getRatingDatabaseName());

		// caches all the ratings
		String query =
			"SELECT * FROM "
				+ getRatingDatabaseName()
				+ " WHERE ("
				+ whereClause
				+ ") "
				+ " ORDER BY "
				+ userFieldName
				+ ", "
				+ itemFieldName;
		System.out.println(query);
		ResultSet rs = null;
		Connection conn = null;
		
		try {
			conn = getConnection();
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
		} catch (SQLException e) {
			//fall back retry 
			try {
				conn = getConnection();
				Statement stmt = conn.createStatement();
				rs = stmt.executeQuery(query);				
			} catch (SQLException e2) {
				System.err.println("Fatal DB error: " + e2);
				System.exit(1);
			}
		}
		
		System.out.println();

		int myNumUsersCached = 0;
		// Starting at 0 makes the first row a user change. The group flushed then is still empty,
		// and it is stored under id 0.
		prevUserID = 0;
		while (rs != null && rs.next()) {
			// Grouping reads the column literally named UserID, while the rating rows use
			// userFieldName, so both must name the same column. It relies on the ORDER BY user,
			// item, which keeps each user's rows together.
			currUserID = rs.getInt("UserID");
			if (currUserID != prevUserID) {
				// previous user has no further ratings --> save to cache
				dbUsers.add(new Integer(currUserID));
				myNumUsersCached++;

				float[] ratings = new float[currentUserRatings.size()];
				int[] itemIds = new int[currentUserRatings.size()];									
								
				Iterator iter = currentUserRatings.iterator();
				int i = 0;
				while (iter.hasNext()) {
					ItemRating ir = (ItemRating) iter.next();
					ratings[i] = ir.getRating();
					itemIds[i] = ir.getItemID();
					i++;
				}
				// on false = not sampled				
				UserInfo userInfo = new UserInfo(
					prevUserID,
					new RatingArrays(itemIds, ratings),
					userStats.calcMean(),
					userStats.calcSD(), false);
				ratingsMatrix.put(prevUserID, userInfo);				

				// reset stats holder
				userStats = new Stats();
				// reset rating holder
				currentUserRatings = new IntHashMap();
				// update current user index
				prevUserID = currUserID;
			}

			// add rating to list
			int userID = rs.getInt(userFieldName);
			int itemID = rs.getInt(itemFieldName);
			float rating = rs.getFloat(ratingFieldName);
			userStats.addNum(rating);
			currentUserRatings.put(itemID, new ItemRating(userID, itemID, rating));
			// store item in itemIndex (if not already present)
			if (!itemIndex.containsKey(itemID)) {
				itemIndex.put(itemID, new ItemInfo(itemID));
			}
			((ItemInfo)itemIndex.get(itemID)).addRating(new ItemRating(currUserID, itemID, rating));				
		}
		
		setNumUsersCached(myNumUsersCached);
		
		rs.close();
		conn.close();

		// Stores the last user's group; skipped when no row was read, since currUserID then stays
		// 0.
		if (currUserID > 0) {

			float[] ratings = new float[currentUserRatings.size()];
			int[] itemIds = new int[currentUserRatings.size()];

			Iterator iter = currentUserRatings.iterator();
			int i = 0;
			while (iter.hasNext()) {
				ItemRating ir = (ItemRating) iter.next();
				ratings[i] = ir.getRating();
				itemIds[i] = ir.getItemID();
				i++;
			}
			// on false = not sampled			
			UserInfo userInfo = new UserInfo(
				prevUserID,
				new RatingArrays(itemIds, ratings),
				userStats.calcMean(),
				userStats.calcSD(),
				false);

			ratingsMatrix.put(prevUserID, userInfo);			
			
		}
		SystemUtils.printDebug("cached " + myNumUsersCached + " users");
		
		return currUserID;
	}


	/**
	 * Acquires a sample of the rating information, and uses it to populate the
	 * internal data structures.
	 * 
	 *  @return last user_id found in the fetched rating table
	 */
	private int cacheSampledRatings() throws SQLException {
		// to also initialize sampled users and items
		initializeData();
		
		// initializeData above has recreated itemIndex, ratingsMatrix and dbUsers and set the
		// counts and maxima, before the sampled rows fill them.
		int currUserID = 0, prevUserID = 0;
		Connection conn = null;
		ResultSet rs = null;

		// status output
		SystemUtils.printDebug("Computing number of ratings to obtain");
		// Adds up the stored rating counts of the maxSampledUsers users with the highest sampling
		// value, to size the LIMIT of the rating query below.
		String count_query =
			"SELECT "
				+ userInfoNumRatingsFieldName
				+ " FROM "
				+ getUserInfoTableName()
				+ " ORDER BY "
				+ userInfoSamplingFieldName
				+ " DESC, "
				+ userInfoUserFieldName
				+ " LIMIT "
				+ maxSampledUsers;

		System.out.println(count_query);
		
		try {
			conn = getConnection();
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(count_query);
		} catch (Exception e) {
			//fall back retry
			try {
				conn = getConnection();
				Statement stmt = conn.createStatement();
				rs = stmt.executeQuery(count_query);
			} catch (Exception e2) {
				System.err.println("Fatal DB error: " + e2);
				System.exit(1);
			}
		}
		System.out.println();

		int numRatingsCache = 0;
		while (rs != null && rs.next()) {
			numRatingsCache +=
				rs.getInt(userInfoNumRatingsFieldName);
		}
		rs.close();

		SystemUtils.printDebug(
			"Need at least " + numRatingsCache + " ratings");
		// Adds a 5% margin, truncated to int: 40000 needed ratings become a LIMIT of 42000.
		numRatingsCache = (int) (numRatingsCache * 1.05);
		SystemUtils.printDebug("Getting " + numRatingsCache + " ratings");

		// status output
		SystemUtils.printDebug(
			"Caching Ratings for Users in "
				+ getRatingDatabaseName());

		// Selected columns are user, item, rating and sampling value. "ORDER by 4 DESC, 1, 2" sorts
		// by sampling value, then by user and item, so a user's rows stay together also when
		// users share a sampling value; every change of user id starts a new entry.
		String query =
			"SELECT "
			+ userFieldName
			+ ", "
			+ itemFieldName
			+ ", "
			+ ratingFieldName
			+ ", "
			+ userInfoSamplingFieldName
			+ " FROM "
			+ getRatingDatabaseName()
			+ ", "
			+ getUserInfoTableName()
			+ " WHERE "
			+ userFieldName
			+ "="
			+ userInfoUserFieldName
			+ " ORDER by 4 DESC, 1, 2"
			+ " LIMIT "
			+ numRatingsCache;

		System.out.println(query);
		
		try {
			conn = getConnection();
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
		} catch (Exception e) {
			//fall back retry
			try {
				conn = getConnection();
				Statement stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
			} catch (Exception e2) {
				System.err.println("Fatal DB error: " + e2);
				System.exit(1);
			}
		}
		
		System.out.println();

		// begin actual code to cache the ratings
		IntHashMap currentUserRatings = new IntHashMap();
		Stats userStats = new Stats();
		int myNumUsersCached = 0;

		// -1 makes the first row count as a new user; first keeps that empty starting group from
		// being stored.
		prevUserID = -1;
		boolean first = true;

		// Stops at the end of the rows, or before a user past the maxSampledUsers-th is started.
		while (rs != null && rs.next()) {
			// extract info from this row
			currUserID = rs.getInt(userFieldName);

			if (currUserID != prevUserID) {
				if (myNumUsersCached == maxSampledUsers) {
					currUserID = prevUserID;
					break;
				}
				// add user to user array
				dbUsers.add(new Integer(currUserID));
				myNumUsersCached++;
				if (!first) {
					// previous user has no further ratings --> save to cache
					float[] ratings = new float[currentUserRatings.size()];
					int[] ratedItemIDs = new int[currentUserRatings.size()];

					int i = 0;
					// loop through the retrieved ratings, and save them in the
					// appropriate arrays
					Iterator iter = currentUserRatings.iterator();
					while (iter.hasNext()) {
						// add rating to ratings array
						ItemRating itemRating = (ItemRating) iter.next();
						ratings[i] = itemRating.getRating();
						ratedItemIDs[i] = itemRating.getItemID();
						i++;
					}
					// create a new user array entry
					// on true = sampled
					UserInfo userInfo =
						new UserInfo(
							prevUserID,
							new RatingArrays(ratedItemIDs, ratings),
							userStats.calcMean(),
							userStats.calcSD(),
							true);
					ratingsMatrix.put(prevUserID, userInfo);					
				} else {
					first = false;
				}
				// reset stats holder
				userStats = new Stats();
				// reset rating holder
				currentUserRatings = new IntHashMap();
				// update current user index
				prevUserID = currUserID;
			}

			// current rating belongs to same user --> add rating to list
			int itemID = rs.getInt(itemFieldName);
			float rating = rs.getFloat(ratingFieldName);
			userStats.addNum(rating);
			currentUserRatings.put(itemID, new ItemRating(currUserID, itemID, rating));
			// store item in itemIndex (if not already present)
			if (!itemIndex.containsKey(itemID)) {
				itemIndex.put(itemID, new ItemInfo(itemID));
			}
			((ItemInfo) itemIndex.get(itemID)).addRating(
				new ItemRating(currUserID, itemID, rating));
		}

		// set the number of users that are in cache
		setNumUsersCached(myNumUsersCached);
		
		rs.close();
		conn.close();

		// The last group is stored under currUserID, which equals prevUserID here; it is skipped
		// when no row was read.
		if (currUserID > 0) {
			// add last user to the cache
			float[] ratings = new float[currentUserRatings.size()];
			int[] ratedItemIDs = new int[currentUserRatings.size()];

			Iterator iter = currentUserRatings.iterator();
			int i = 0;
			while (iter.hasNext()) {
				ItemRating itemRating = (ItemRating) iter.next();
				ratings[i] = itemRating.getRating();
				ratedItemIDs[i] = itemRating.getItemID();
				i++;
			}

			// create a new user array entry
			// on true = sampled			
			UserInfo userInfo =
				new UserInfo(
					currUserID,
					new RatingArrays(ratedItemIDs, ratings),
					userStats.calcMean(),
					userStats.calcSD(),
					true);
			ratingsMatrix.put(currUserID, userInfo);
		}

		SystemUtils.printDebug("Cached " + myNumUsersCached + " users");
		SystemUtils.printDebug("Cached " + ratingsMatrix.size() + " users");

		Runtime rt = Runtime.getRuntime();
		System.out.println(
			"Total memory = "
				+ rt.totalMemory()
				+ ", free memory = "
				+ rt.freeMemory());

		return currUserID;
	}


	// static method to perform insertion sort, specially tweaked to work with
	// the information from a userInfo object
	public static void insertionSort(int[] a, float[] b) {
		// Sorts a ascending and moves b's entries with it, so pairs stay aligned; equal keys keep
		// their order. b must be at least as long as a. For example, a {3,1,2} with b
		// {0.3,0.1,0.2} becomes {1,2,3} with {0.1,0.2,0.3}.
		int j;

		// a[0]..a[p-1] are sorted
		for (int p = 1; p < a.length; p++) {
			int tmpa = a[p];
			float tmpb = b[p];

			for (j = p; j > 0 && tmpa < a[j - 1]; j--) {
				a[j] = a[j - 1];
				b[j] = b[j - 1];
			}
			a[j] = tmpa;
			b[j] = tmpb;
		}
	}

	/**
	 * Re-samples the ratings data. The number of users whose data is loaded
	 * is at most maxSampledUsers.
	 * NOTE: This method only re-samples the rating information. To resample
	 * the complete database (ratings, items, and dbUsers), the method
	 * InitializeData() needs to be called first.
	 */
	public void sampleUsers() {
		int numUsersAdded = 0;
		int numUsersDiscarded = 0;
		
		// status output
		SystemUtils.printDebug(
			"Sampling Ratings for Users in "
				+ getRatingDatabaseName());

		// run query to get user ids, with a ordering
		String query =
			"SELECT DISTINCT "
				+ userFieldName
				+ ", "
				+ userInfoSamplingFieldName
				+ " FROM "
				+ getRatingDatabaseName()
				+ ", "
				+ getUserInfoTableName()
				+ " WHERE "
				+ userFieldName
				+ "="
				+ userInfoUserFieldName
				+ " ORDER by 2 DESC, 1";		

		System.out.println(query);
		
		ResultSet rs = null;
		Statement stmt2 = null;
		Connection conn = null;
		
		try {
			conn = getConnection();
			stmt2 = conn.createStatement();
			rs = stmt2.executeQuery(query);
		} catch (Exception e) {
			//fall back retry
			try {
				if (rs != null)
					rs.close();
				if (conn != null)
					conn.close();				
				conn = getConnection();
				stmt2 = conn.createStatement();
				rs = stmt2.executeQuery(query);
			} catch (Exception e2) {
				System.err.println("Fatal DB error: " + e2);
				System.err.println("Unable to resample.");
				// When the query fails twice, the method returns before any sampling flag is
				// touched, so the cache stays as it was.
				return;
			}
		}	 

		// unmark all the People that are currently in cache
		Iterator iter = ratingsMatrix.iterator();
		try {
			// SynIntHashMap iteration here ends on the NoSuchElementException thrown by next(),
			// caught below, not on hasNext().
			while (true) {
				UserInfo user = (UserInfo) iter.next();
				user.samplingFlag = false;
			}
		} catch (NoSuchElementException e) {
		}
		
		// mark the users that will get sampled
		int nUsers = 0;
		try {
			// Users arrive in descending order of the sampling field. The first maxSampledUsers of
			// them are marked, and missing ones are loaded with sampled set, so these loads never
			// wake the cache daemon.
			while (rs != null && rs.next() && nUsers < maxSampledUsers) {                
				int currUserID = rs.getInt(userFieldName);                
				// get their information from the DB
				UserInfo ui = (UserInfo)ratingsMatrix.get(currUserID);
				if (ui != null) {
					ui.samplingFlag = true;               
				} else {
					// if the user is not yet in the cache, load it
					ui = loadUser(currUserID, true);
					// reset its use counter, as nothing will actually be using it
					ui.decUseCount();
					numUsersAdded ++;
				}
				nUsers++;             
			}
			rs.close();
			conn.close();
		} catch (SQLException err) {
			System.out .println("Fatal DB error: " + err);
			err.printStackTrace();
		}
		
		// unload all unsampled people from cache
		// iteration restarts from the beginning
		iter = ratingsMatrix.iterator();
		UserInfo user;
		try {
			while (true) {
				user = (UserInfo) iter.next();
				// Users that are unmarked but referenced are kept. numUsersDiscarded counts each
				// userUnload call, including calls it refuses for users still in use.
				if (!user.samplingFlag && !user.isReferenced()) {
					userUnload(user.userID);
					numUsersDiscarded++;
				}
			}
		} catch (NoSuchElementException e) {
			// invoke garbage collection
			System.gc();
			System.out.println("Num users in cache = " + ratingsMatrix.size());
			System.out.println("Num items in cache = " + itemIndex.size());
			System.out.println("SampleUsers - Users added to cache: " + numUsersAdded);
			System.out.println("SampleUsers - Users discarded from cache: " + numUsersDiscarded);
		}
	}



	/**
	 * Fetches the rating list according to the given SQL where clause.
	 * 
	 * @param whereClause - indicates the conditions to meet get a rating
	 * @return the set of ratings satisfying the where clause
	 */
	public Iterator getRatingList(String whereClause)
		throws SQLException {

		LinkedList ratingList = new LinkedList();
		String query =
			"SELECT * FROM "
				+ getRatingDatabaseName()
				+ " WHERE ("
				+ whereClause
				+ ") "
				+ " ORDER by "
				+ userFieldName
				+ ", "
				+ itemFieldName;
		
		ResultSet rs = null;
		Connection conn = null;
		
		try {
			conn = getConnection();
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
		} catch (Exception e) {
			//fall back retry
			try {
				conn = getConnection();
				Statement stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
			} catch (Exception e2) {
				System.err.println("Fatal DB error: " + e2);
				System.exit(1);
			}
		}		
				
		while (rs != null && rs.next()) {
			// extract info from this row
			int userID = rs.getInt(userFieldName);
			int itemID = rs.getInt(itemFieldName);
			float rating = rs.getFloat(ratingFieldName);
			
			ratingList.add(new ItemRating(userID, itemID, rating));
		}

		rs.close();
		conn.close();

		return ratingList.iterator();
	}

	/**
	 * Initializes the itemTypeList.
	 * 
	 */
	public void cacheTypedItemList() throws SQLException 
	{ 
		String query =
			"SELECT MAX(" + typeFieldName + ") FROM " + getItemTypeInfoDatabaseName();
		maxType = 0;
		ResultSet rs = null;
		Connection conn = null;
		
		try {
			conn = getConnection();
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
		} catch (Exception e) {
			//fall back retry
			try {
				conn = getConnection();
				Statement stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
			} catch (Exception e2) {
				System.err.println("Fatal DB error: " + e2);
				System.exit(1);
			}
		}

		if (rs != null && rs.next()) {
			maxType = rs.getInt(1);
		}

		rs.close();
		conn.close();
		
		
		// Indexed by type id 0..maxType, with one query per id; ids with no items get empty
		// Vectors. Ids outside that range make the accessors throw ArrayIndexOutOfBoundsException.
		TypedItemList = new List[maxType+1];
		for(int i=0;i<=maxType;i++) {
			List itemList = getTypedItemIDList(i);
			TypedItemList[i] = new Vector(itemList);
		}
	
	}
	
	
	/**
	 * Fetches a list with the items of a specified type.
	 * @param typeID - identifier for the item type
	 * @return an list of item identifiers for the given item type
	 */
	public LinkedList getTypedItemIDList(int typeID)
		throws SQLException {
		
		LinkedList itemList = new LinkedList();
		String query =
			"SELECT " + itemFieldName + " FROM " + getItemTypeInfoDatabaseName()
			+ " WHERE " + typeFieldName + " = " + typeID
			+ " ORDER BY " + itemFieldName;
		
		ResultSet rs = null;
		Connection conn = null;
		
		try {
			conn = getConnection();
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
		} catch (Exception e) {
			//fall back retry
			try {
				conn = getConnection();
				Statement stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
			} catch (Exception e2) {
				System.err.println("Fatal DB error: " + e2);
				System.exit(1);
			}
		}		
				
		// adds every item to the list
		while (rs != null && rs.next()) {
			itemList.add(new Integer(rs.getInt(1)));
		}

		rs.close();
		conn.close();

		return itemList;
	}

        /**
	 * Fetches a cached list with the items of a specified type.
	 * @param typeID - identifier for the item type
	 * @return an iterator over the cached item identifiers for the given item type
	 */
    public Iterator getCachedTypedItemLists(int typeID) {
    	return TypedItemList[typeID].iterator();
    }


	/**
	 * Fetches a vector with the items of a specified type.
	 * @param typeID - identifier for item type
	 * @return Vector with the items of a specified type.
	 */
    public Vector getCachedTypedItemList(int typeID) {
    	// The cast holds because cacheTypedItemList stores only Vectors.
    	return (Vector) TypedItemList[typeID];
    }
    
	/**
	 * Fetches the number items of a specified type.
	 * @param typeID - identifier for item type
	 * @return number items of a specified type.
	 */
    public int getSizeOfTypedItemList(int typeID) {
	return TypedItemList[typeID].size();
    }
  

	public String getItemTypeInfoDatabaseName() {
		return itemTypeTableName;
	}

	public UserInfo getUser(int userID) {
		return (UserInfo)ratingsMatrix.get(userID);
	}

	/**
	 * Fetches the userid list from the given table.
	 * 
	 * @param tableName - table from which to read the user ids
	 * @return the user ids found in the table
	 */
	public Iterator getUserList(String tableName)
		throws SQLException {

		LinkedList userList = new LinkedList();

		// The UserID column name is fixed here, not taken from the properties.
		String query =
			"SELECT UserID FROM "
				+ tableName
				+ " ORDER by UserID";

		ResultSet rs = null;		
		Connection conn = null;

		try {
			conn = getConnection();
			Statement stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
		} catch (Exception e) {
			//fall back retry
			try {
				conn = getConnection();
				Statement stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
			} catch (Exception e2) {
				System.err.println("Fatal DB error: " + e2);
				System.exit(1);
			}
		}		

		while (rs != null && rs.next()) {
			// extract info from this row
			int dbUserID = rs.getInt(1);
			userList.add(new Integer(dbUserID));
		}

		rs.close();
		conn.close();

		return userList.iterator();
	}


	/**
	 * Obtains important data about this particular dataset: the max and
	 * number of items and users. It also raises the stored last assigned
	 * user and item ids if they are below the max ones. Note that no user
	 * information is loaded at this stage into data structures.
	 * 
	 */
	public void initializeData() throws SQLException {

		// find the max item number
		String query =
			"SELECT MAX(" + itemFieldName + ") FROM " + getRatingDatabaseName();
		
		ResultSet rs = null;
		// One Statement serves all the queries below. A failed query replaces both conn and stmt,
		// and later queries continue on the new ones.
		Statement stmt = null;
		Connection conn = null;
		
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
		} catch (Exception e) {
			//fall back retry
			try {
				conn = getConnection();
				stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
			} catch (Exception e2) {
				System.err.println("Fatal DB error: " + e2);
				System.exit(1);
			}
		}		

		int myMaxItems = 0;
		if (rs != null && rs.next()) {
			myMaxItems = rs.getInt(1);
		} else {
			myMaxItems = 0;
		}
		rs.close();

		// find the number of unique items
		query =
			"SELECT COUNT(DISTINCT "
				+ itemFieldName
				+ ") FROM "
				+ getRatingDatabaseName();
		
		try {
			rs = stmt.executeQuery(query);
		} catch (Exception e) {
			try {
				conn = getConnection();
				stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
			} catch (Exception e2) {
				System.out.println("Fatal db error: " + e2);
				System.exit(1);
			}
		}
		
		int myNumItems = 0;
		if (rs != null && rs.next()) {
			myNumItems = rs.getInt(1);
		} else {
			myNumItems = 0;
		}
		setNumItems(myNumItems);
		rs.close();

		// initialize item index 
		itemIndex = new SynIntHashMap(new IntHashMap());		

		// find the number of unique users
		query =
			"SELECT COUNT(DISTINCT "
				+ userFieldName
				+ ") FROM "
				+ getRatingDatabaseName();
		
		try {
			rs = stmt.executeQuery(query);
		} catch (SQLException e) {
			try {
				conn = getConnection();
				stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
			} catch (Exception e2) {
				System.out.println("fatal db error: " + e2);
				System.exit(1);
			}
		}		

		int myNumUsers = 0;
		if (rs != null && rs.next()) {
			myNumUsers = rs.getInt(1);
		} else {
			myNumUsers = 0;
		}
		setNumUsers(myNumUsers);
		rs.close();

		// max user id
		query =
			"SELECT MAX(" + userFieldName + ") FROM " + getRatingDatabaseName();
		
		try {
			rs = stmt.executeQuery(query);
		} catch (SQLException e) {
			try {
				conn = getConnection();
				stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
			} catch (Exception e2) {
				System.out.println("Fatal db error: " + e2);
				System.exit(1);
			}
		}		

		int myMaxUsers = 0;
		if (rs != null && rs.next()) {
			myMaxUsers = rs.getInt(1);
		} else {
			myMaxUsers = 0;
		}
		rs.close();
		// create ratings matrix
		ratingsMatrix = new SynIntHashMap(new IntHashMap());
		
		// initialize dbUsers structure
		dbUsers = new LinkedList();		

		// Id rows are picked by the configured column name itself, quoted as a string, so the
		// idName column must hold exactly the userFieldName and itemFieldName values.
		query =
		"SELECT " + idHolder + " FROM " + idTableName + " WHERE " + idName + " = '" + userFieldName + "'";
		
		int lastUserID = 0;
		
		try {
			rs = stmt.executeQuery(query);
		} catch (SQLException e) {
			try {
				conn = getConnection();
				stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
			} catch (Exception e2) {
				System.out.println("Fatal db error: " + e2);
				System.exit(1);
			}
		}		

		if (rs != null && rs.next()) {
			lastUserID = rs.getInt(1);
		}
		rs.close();
		
		// Raises the stored last user id to the highest id in the ratings table, so getNextUserId
		// continues after it. With a stored 950 and a MAX of 1000 it becomes 1000, and the next id
		// handed out is 1001. A stored value already above the max is left as it is.
		if (lastUserID < myMaxUsers) {
			query =
				"UPDATE " + idTableName + " SET " + idHolder + " = " + myMaxUsers +
				" WHERE " + idName + " = '" + userFieldName + "'";
			try {
				stmt.executeUpdate(query);
			} catch (SQLException e) {
				try {
					conn = getConnection();
					stmt = conn.createStatement();
					stmt.executeUpdate(query);
				} catch (Exception e2) {
					System.out.println("Fatal db error: " + e2);
					System.exit(1);
				}
			}		
		}		

		query =
			"SELECT " + idHolder + " FROM " + idTableName + " WHERE " + idName + " = '" + itemFieldName + "'";
		
		int lastItemID = 0;
		
		try {
			rs = stmt.executeQuery(query);
		} catch (SQLException e) {
			try {
				conn = getConnection();
				stmt = conn.createStatement();
				rs = stmt.executeQuery(query);
			} catch (Exception e2) {
				System.out.println("Fatal db error: " + e2);
				System.exit(1);
			}
		}		

		if (rs != null && rs.next()) {
			lastItemID = rs.getInt(1);
		}
		rs.close();
		
		// Same rule for items: the stored item id only ever rises, to MAX(item).
		if (lastItemID < myMaxItems) {
			query =
				"UPDATE " + idTableName + " SET " + idHolder + " = " + myMaxItems +
				" WHERE " + idName + " = '" + itemFieldName + "'";
			try {
				stmt.executeUpdate(query);
			} catch (SQLException e) {
				try {
					conn = getConnection();
					stmt = conn.createStatement();
					stmt.executeUpdate(query);
				} catch (Exception e2) {
					System.out.println("Fatal db error: " + e2);
					System.exit(1);
				}
			}		
		}

		conn.close();
		
		// store values
		setMaxUsers(myMaxUsers);
		setMaxItems(myMaxItems);
	}

	public void loadRatingsFile(String fileName, int numUsers, int ratingSetOut) {
		int user = 0;
		IntHashMap currentUserRatings = null;
		StringTokenizer token = null;
		String expDir = "";
		FileReader fr = null;
		Stats userStats = new Stats();
		// Same lock order as loadUser and userUnload: dbUsers, itemIndex, ratingsMatrix.
		synchronized (dbUsers) {
			synchronized (itemIndex) {
				synchronized (ratingsMatrix) {			
					int nusers = 0;
					try {
						// expDir is empty, so the path opened is "/" followed by fileName.
						fr = new FileReader(expDir + "/" + fileName);
					} catch (FileNotFoundException ex) {
						SystemUtils.printDebug("ERROR::Ratings file not found");
						System.exit(1);
					}
		
					try {
						BufferedReader in = new BufferedReader(fr);
						// Tab-separated format: a line with one token starts a user with that id;
						// every other line gives item, rating and set number. Ratings whose set
						// equals ratingSetOut are left out.
						token = new StringTokenizer(in.readLine(), "\t");
						boolean first = true;
						// load == true more for debuging (stats)
						// to avoid loading duplicate records
						// but if system is already up then don't
						// over load user's ratings
						boolean load = true;				
						// Stops once numUsers users have been stored, or at end of file.
						while (token != null && nusers < numUsers) {
							if (token.countTokens() == 1) {
								// save record
								if (!first && load) {
									float[] ratings = new float[currentUserRatings.size()];
									int[] itemIds = new int[currentUserRatings.size()];									
													
									Iterator iter = currentUserRatings.iterator();
									int i = 0;
									while (iter.hasNext()) {
										ItemRating ir = (ItemRating) iter.next();
										ratings[i] = ir.getRating();
										itemIds[i] = ir.getItemID();
										i++;
									}
									// on false = not sampled
									UserInfo userInfo = new UserInfo(
										user,
										new RatingArrays(itemIds, ratings),
										userStats.calcMean(),
										userStats.calcSD(), 
										false);
									ratingsMatrix.put(user, userInfo);
									dbUsers.add(new Integer(user));				
									nusers++;
								} else {
									first = false;
								}
								user =
									new Integer(token.nextToken()).intValue();
								// check for already loaded user
								if (!ratingsMatrix.containsKey(user)) {
									load = true;
								} else {
									load = false;
								}
								currentUserRatings = new IntHashMap();
								userStats = new Stats();
							} else {
								int item =
									new Integer(token.nextToken()).intValue();
								float rating =
									new Float(token.nextToken()).floatValue();
								//take only ratings of the appropiated set (training or testing)
								int ratingSet = new Integer(token.nextToken()).intValue();
								if (ratingSet != ratingSetOut) {
									currentUserRatings.put(item, new ItemRating(user, item, rating));
										userStats.addNum(rating);
									if (load) {
										if (!itemIndex.containsKey(item)) 
											itemIndex.put(item, new ItemInfo(item));
										((ItemInfo) itemIndex.get(item)).addRating(new ItemRating(user, item, rating));																		
									}
								}							
							}
							// At end of file, readLine returns null and the StringTokenizer
							// constructor throws on it; the catch then sets token to null, which
							// ends the loop.
							try {
								token =
									new StringTokenizer(in.readLine(), "\t");
							} catch (Exception ex) { token = null; }
						}
			
						// Stores the last user read, unless that user was already cached.
						if (!ratingsMatrix.containsKey(user)) {
							// add last used to dbUsers
							float[] ratings = new float[currentUserRatings.size()];
							int[] itemIds = new int[currentUserRatings.size()];
											
							Iterator iter = currentUserRatings.iterator();
							int i = 0;
							while (iter.hasNext()) {
								ItemRating ir = (ItemRating) iter.next();
								ratings[i] = ir.getRating();
								itemIds[i] = ir.getItemID();
								i++;
							}
							// on false = not sampled				
							UserInfo userInfo = new UserInfo(
								user,								
								new RatingArrays(itemIds, ratings),
								userStats.calcMean(),
								userStats.calcSD(), 
								false);
							ratingsMatrix.put(user, userInfo);
							dbUsers.add(new Integer(user));
							nusers++;
						}
						System.out.println("Users actually loaded= "+ ratingsMatrix.size());
						System.out.println("Items actually loaded= "+ itemIndex.size());
					} catch (IOException ex) {
						ex.printStackTrace();
						System.exit(1);				
					}	
				}	
			}					
		}										
	}
	
	/**
	 * Finds the coverage of the rating database.
	 * 
	 * @return the coverage of the rating database (as a percentage)
	 */
	public float getCoverage() throws SQLException, CFInternalErrorException{
        int itemsNumber = getNumItems();
        // The MovieID column is fixed here; getNumItems is used only when the query returns no
        // row.
        String query =
            "SELECT COUNT(DISTINCT MovieID) FROM " + getRatingDatabaseName();
        
        ResultSet rs = null;
        Connection conn = null;
        
        try {
            conn = getConnection();
            Statement stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
        } catch (Exception e) {
            //fall back retry
            try {
                conn = getConnection();
                Statement stmt = conn.createStatement();
                rs = stmt.executeQuery(query);
            } catch (Exception e2) {
				throw new CFInternalErrorException("DB error in getCoverage()",
                        e2);
            }
        }
        
        
        //READ out of the table
        if (rs != null && rs.next()) {
            itemsNumber = rs.getInt(1);
        }
        rs.close();
        conn.close();
        
        int n = 0;
        // loop over all the items that have been sampled
        Iterator iter = itemIndex.iterator();
        try {
            while (true) {
                ItemInfo itemInfo = (ItemInfo)iter.next();
                IntHashMap hash = itemInfo.getItemRatingsHash();
                if (hash == null)
                    continue;
                // only count items if it has more than one associated rating
                if (hash.size() > 1) {
                    n++;
                }
            }
        } catch (NoSuchElementException e) {
        }
        
        // Percentage of distinct rated items whose cached entry has more than one rating: 150 of
        // 600 gives 25.0. n * 100 is integer arithmetic, but the division is float, so a zero
        // count gives NaN or Infinity instead of an exception.
        return n * 100 / (float)itemsNumber;
    }
	
	public String getRatingDatabaseName() {
		return ratingTableName;
	}

	public float getMinRating() {
		return minRating;
	}

	public float getMaxRating() {
		return maxRating;
	}

	public float getErrRating() {
		return errRating;
	}

	public int getMaxUser() {
		return maxUsers;
	}

	public int getMaxItem() {
		return maxItems;
	}
	
	public int getMaxType() {
		return maxType;
	}

	public String getUserInfoTableName() {
		return userInfoTableName;
	}

    public int getNumTopNRecords() {
        return numTopNRecords;
    }

	/**
     * Recomputes a user's mean and standard deviation leaving out the rating
     * for the given item, as if that rating were hidden.
	 * 
	 * @param int user - numeric user id
	 * @param int item - numeric item id
	 * do not write through to DB
	 */
	public void hideRatingFromRecords(int user, int item){		
		UserInfo userInfo = (UserInfo) ratingsMatrix.get(user);
		RatingArrays ratings;
		if (userInfo == null)
			ratings = new RatingArrays(20);
		else
			ratings = userInfo.getRatings();
		Stats userStats = new Stats();
		int[] itemID = ratings.ids;
		float[] rating = ratings.ratings;
		// Every rating for the item is left out. Only the cached mean and SD change; the ratings
		// arrays and the DB keep the rating.
		for (int i = 0; i < ratings.getLength(); i++){
			if (itemID[i] != item)
				userStats.addNum(rating[i]);
		} 
		
		float mean = userStats.calcMean();
		float sd = userStats.calcSD();
		
		// store updates in UserInfo; an uncached user has none to update
		if (userInfo != null) {
			userInfo.setUserMean(mean);				
			userInfo.setUserSD(sd);			
		}
	}
	
	/**
	 * Returns the number of ratings and user has made.
	 * 
	 * @param int userID - numeric user id
     */
	public int getNumRatings(int userID){
		UserInfo userInfo = (UserInfo) ratingsMatrix.get(userID);
		// An uncached user counts as 0 ratings.
		if (userInfo == null)
			return 0;
		RatingArrays ratings = userInfo.getRatings();
		return ratings.getLength();
	}
		
	/**
	 * Returns the number of raters that have rated the item.
	 * 
	 * @param int itemID - numeric item id
	 * REQUIRES: load item in memory before each access
     */
	public int getNumRaters(int itemID){
		if(itemID > getMaxItem())
			return 0;

		int x = 0;
		// get the corresponding item row
		ItemInfo itemInfo = (ItemInfo) itemIndex.get(itemID);
		// get ratings and count
		if (itemInfo != null) {
			IntHashMap itemRatingsHash = itemInfo.getItemRatingsHash();
			x = itemRatingsHash.size();
		}
		return x;
	}

    /**
     * Loads the rating list, and general data, for an specific user.
     *
     * @param userID identifies the user to be loaded
     * @param sampled true if the user is being loaded as part of a sampling
     *      algortihm. In that case, no signals are sent to the cache monitor.
     */
    public UserInfo loadUser(int userID, boolean sampled) throws SQLException {


		IntHashMap currentUserRatings = new IntHashMap();
		Stats userStats = new Stats();
		ResultSet rs = null;
		Connection conn = null;	
		
		try {
			conn = getConnection();
						
		} catch (Exception e) {
			//fall back retry
			try {				
				if (conn != null)
					conn.close();
				conn = getConnection();
			} catch (Exception e2) {
				System.err.println("Fatal DB error: " + e2 + " userID " + userID);
				e2.printStackTrace();
			}
		}		
		
		// ps1 was prepared once in the constructor on that constructor's connection; conn here is
		// only opened and closed around it. It is shared, so it is set and run under the locks.
		UserInfo userInfo = null;
		
		// dbUsers, then itemIndex, then ratingsMatrix: userUnload and loadRatingsFile take the
		// same three locks in the same order. Code taking more than one of them must keep this
		// order or threads can deadlock.
		synchronized (dbUsers) {				
			synchronized (itemIndex) {
				synchronized (ratingsMatrix) {
					ps1.setInt(1,userID);
					try {
						rs = ps1.executeQuery();
					} catch (Exception e) {	
						//fall back retry
						try {			
							conn.close();
							conn = getConnection();						
							rs = ps1.executeQuery();
						} catch (Exception exx) {
							try {			
								conn.close();
								conn = getConnection();						
								rs = ps1.executeQuery();
							} catch (Exception e2) {
								System.err.println("Fatal DB error: " + e2 + " userID " + userID);
								e2.printStackTrace();
							}	
						}	
					}		 				 						
					
					// When every attempt has failed, rs is still null, the loop is skipped, and
					// the user is cached with no ratings.
					while (rs != null && rs.next()) {
						int itemID = rs.getInt(itemFieldName);
						float rating = rs.getFloat(ratingFieldName);
						userStats.addNum(rating);
						currentUserRatings.put(itemID, new ItemRating(userID, itemID, rating));				
						// store item in itemIndex (if not already present)
						if (!itemIndex.containsKey(itemID)) {
							itemIndex.put(itemID, new ItemInfo(itemID));
						}							
						ItemInfo itemInfo = (ItemInfo) itemIndex.get(itemID);											
						// If the item's writer lock is refused, the rating stays in the user's
						// arrays but is not added to that item's ratings.
						if(!itemInfo.getWritersLock())
							continue;
						itemInfo.addRating(new ItemRating(userID, itemID, rating));
						itemInfo.releaseWritersLock();
					}											
					
					rs.close();
					conn.close();				
					
					// A user id above the current maximum raises maxUsers and numUsers.
					if (userID > getMaxUser()) {
						setMaxUsers(userID);
						incNumUsers();
					}
					
					float[] ratings = new float[currentUserRatings.size()];
					int[] itemIds = new int[currentUserRatings.size()];
													
					Iterator iter = currentUserRatings.iterator();
					int i = 0;
					while (iter.hasNext()) {
						ItemRating ir = (ItemRating) iter.next();
						ratings[i] = ir.getRating();
						itemIds[i] = ir.getItemID();
						i++;
					}
		
					userInfo = new UserInfo(
						userID,
						new RatingArrays(itemIds, ratings),
						userStats.calcMean(),
						userStats.calcSD(), 
						false);
					ratingsMatrix.put(userID, userInfo);
					// dbUsers is replaced by an extended copy rather than changed, so iterators
					// already returned by getAllUsers keep walking the list they started on.
					LinkedList db_users_clone = (LinkedList) dbUsers.clone();
					db_users_clone.add(new Integer(userID));
					dbUsers = db_users_clone; // CopyOnWrite
					incCachedUsers();
		
					// awake cache daemon if over threshold
					if (getNumUsersCached() - maxSampledUsers > maxCachedUsers && !sampled) {
						synchronized (cacheMonitor) {
							cacheMonitor.notifyAll();
						}
					}
				}
			}
		}
		
		return userInfo;
	}
    
    
	/**
	 * Removes user data from memory, in order to make space for others to be
	 * loaded. User cache *and* all pertinent item ratings will be deleted.
	 * @param userID - user whose data will be removed
	 */
	public void userUnload(int userID) {
		RatingArrays ratings = null;
		UserInfo ui = (UserInfo) ratingsMatrix.get(userID);
		
		if(ui == null)
			return;
				
		synchronized (dbUsers) {			
			synchronized (itemIndex) {
				synchronized (ratingsMatrix) {
					// A positive use count means the user is still in use: the user stays cached
					// and no counter changes.
					if(ui.getUseCount() > 0) {
						System.out.println("Refusing to unload user - user is active: "+userID);
						return;						
					}
					ratingsMatrix.remove(userID);
									
					LinkedList db_users_clone = (LinkedList) dbUsers.clone();
					db_users_clone.remove(new Integer(userID));
					dbUsers = db_users_clone; // CopyOnWrite
					
					ratings = ui.getRatings();

					int[] itemIDs = ratings.ids;
					for(int i = 0 ; i < ratings.getLength() ; i++) {
						ItemInfo itemInfo = (ItemInfo)itemIndex.get(itemIDs[i]);
						itemInfo.getWritersLock();
						try {
							itemInfo.removeRating(userID);							
						} catch (Exception e) {
							System.out.println("Exception: user "+userID+"item"+itemIDs[i]+" e: "+e);
							e.printStackTrace();
						}						
						itemInfo.releaseWritersLock();
					}	

					decCachedUsers();
				}
			}
		}		
			
		System.out.println("Unloaded user: " + userID);
	}
	
	
	/**
	 * Checks if a user is curretly in the cache. If not found, the user info
	 * for that user is loaded into the cache from the actual DB.
	 * 
	 * @param userID - user id to check/load
	 */
	public void checkCachedUser(int userID) throws SQLException {

		UserInfo user;
		
		// Lookup and use-count increment share the ratingsMatrix lock, which userUnload also holds
		// while checking the use count, so a user found here cannot be unloaded between the two
		// steps. Each call that finds or loads a user is meant to be paired with a later
		// decUseCount.
		synchronized(ratingsMatrix) {  // atomic test & set of UseCount (important with multiple readers)
			user = (UserInfo)ratingsMatrix.get(userID);		
			
			if (user != null)
				user.incUseCount();
		}
				
		// if user in cache then count a cache hit
		if (user == null){
			incCacheMisses();
			user = loadUser(userID, false);			
		} else
		  incCacheHits();
		
		  // The referenced bit is what refreshCache clears and re-checks for its second-chance
		  // pass.
		  user.setReferenced(true);
	}


	/**
	 * Adds a rating to the database and to the cache. The user is loaded into
	 * cache if necessary.
	 * 
	 * @param rating - rating to add
	 */
	public void addRating(ItemRating rating) throws SQLException{
		int userID = rating.getUserID();
		int itemID = rating.getItemID();		

		// AddRating into the database
		DBList.insertOrReplaceRating(rating);				

		// check in cache if necessary (use one entry)
		checkCachedUser(userID);
		// The DB write above has already happened. If either writer lock below is refused, the
		// method returns and the cache never gets the rating.
		RatingArrays ratingArrays = null;
		UserInfo userInfo = (UserInfo) ratingsMatrix.get(userID);		
		
		if (!itemIndex.containsKey(itemID)) {				
			itemIndex.put(itemID, new ItemInfo(itemID));
		}
				
		ItemInfo itemInfo = (ItemInfo) itemIndex.get(itemID);
		
		// Locks go user first, then item. The item lock is released before the stats update, and
		// the user lock last.
		if(!userInfo.getWritersLock())
			return;
		
		if(!itemInfo.getWritersLock())	{
			userInfo.releaseWritersLock();
			return;
		}
		
		itemInfo.addRating(rating);			
		
		ratingArrays = userInfo.getRatings();
		ratingArrays.addRating(itemID, rating.getRating());			
		itemInfo.releaseWritersLock();
						
		// update the userMean in UserInfo
		updateStats(userID);
		userInfo.incUserAddedRatings();
		userInfo.releaseWritersLock();
		
		// update maxItems/Users and num_items/users if necessary
		if (itemID > getMaxItem()) {
			setMaxItems(itemID);
			incNumItems();
		}
		if (userID > getMaxUser()) {
			setMaxUsers(userID);
			incNumUsers();
		}
		
		// decUseCount (was used by checkCachedUser)
		userInfo.decUseCount();
	}


	/**
	 * Adds a rating to the user's cache. This methods does not add it to the
	 * DB's data tables.
	 * 
	 * @param rating - rating to add
	 */
	public void addCachedRating(ItemRating rating) {
		int userID = rating.getUserID();
		int itemID = rating.getItemID();
		
		// finds a user (for speed, assumes it is always in cache)		
		UserInfo userInfo = (UserInfo) ratingsMatrix.get(userID);
		
		// add rating to rating list
		userInfo.getRatings().addRating(itemID, rating.getRating());
		// add rating to item index
		ItemInfo itemInfo = (ItemInfo) itemIndex.get(itemID);		
		// An item missing from itemIndex still gets the rating in the user's arrays; only the item
		// side is skipped.
		if(itemInfo == null)
			return;
		
		itemInfo.addRating(rating);
	}


	/**
	 * Removes the indicated rating from the system.
	 * 
	 * @param userID - user id of the rating to remove
	 * @param itemID - item id of the rating to remove
	 */
	public void removeRating(int userID, int itemID) throws SQLException {

		// remove from the DB tables
		DBList.removeRating(userID, itemID);

		// check in cache if necessary
		checkCachedUser(userID);
		UserInfo userInfo = (UserInfo) ratingsMatrix.get(userID);
		
		// A rating missing from the cache ends the call here, after returning the use count taken
		// by checkCachedUser.
		if(getRatingCached(userID, itemID) == getErrRating()) {
			decUseCount(userID);
			return;
		}

		
		RatingArrays ratingArrays = null;
		ItemInfo itemInfo = (ItemInfo) itemIndex.get(itemID);
	
		if(!userInfo.getWritersLock())
			return;
		
		if(!itemInfo.getWritersLock())	{
			userInfo.releaseWritersLock();
			return;
		}
		
		
		itemInfo.removeRating(userID);
				
		// An item left with no ratings is dropped from itemIndex, and numItems falls by one.
		if(itemInfo.getItemRatingsHash().size() == 0) {
			decNumItems();
			itemIndex.remove(itemID);
			itemInfo.delete();
		}
		
		ratingArrays = userInfo.getRatings();	
		ratingArrays.removeRating(itemID);
		itemInfo.releaseWritersLock();
	
		// update the userMean in the corresponding UserInfo; a user left with no ratings stays
		// cached, so later ratings reach it
		updateStats(userID);
		
		// decUseCount (was used by checkCachedUser)
		userInfo.decUseCount();		
		
		userInfo.releaseWritersLock();
	}
	
	/**
	 * Deletes a rating from the user's cache. This method matches the one by
	 * the name of addCachedRating(). This does not delete it from the DB's
	 * data tables.
	 * 
	 * @param rating - rating to delete
	 */
	public void removeCachedRating(ItemRating rating) {

		int userID = rating.getUserID();
		int itemID = rating.getItemID();			
		// get the user
		UserInfo userInfo = (UserInfo) ratingsMatrix.get(userID);		
		// remove the corresponding rating
		RatingArrays ratings = userInfo.getRatings();		
		// Both the user and the item must already be cached; neither lookup is checked.
		ratings.removeRating(itemID);						
		// remove rating in item list
		ItemInfo itemInfo = (ItemInfo) itemIndex.get(itemID);		
		itemInfo.removeRating(userID);
	}
	

    /**
     * This method wakes up when the users cache needs to be decreased.
     * The method refreshes the user cache by removing unused users. The method
     * also resets the 'referenced' bit of users that may be kept in the cache
     * (an Second-chance algorithm is used). If the method is called, it is
     * assumed that the cache is over-loaded, so it will idle for a while
     * before continuing with the cleaning, in order to allow DB access to
     * terminate.
     */
	public void refreshCache() {
		System.out.println("Start refresh cache");
		synchronized (cacheMonitor) {
			try {
				// Blocks until loadUser signals that the cache has grown past its threshold.
				cacheMonitor.wait();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		// reset the referenced bit of every user cached
		Iterator iter = ratingsMatrix.iterator();
		UserInfo user;
		try {
			while (true) {
				user = (UserInfo) iter.next();
				// Sampled users keep their bit and are never unloaded by this method; only
				// sampleUsers discards them.
				if (!user.samplingFlag)
					user.setReferenced(false);
			}
		} catch (NoSuchElementException e) {
		}

		// idle to allow DB connections to finish
		CacheUpdate.setIdle(5000);
        System.out.println("Woke up... Num users in cache= " + numUsersCached);
		
		// Second pass from the start: users still unreferenced are unloaded, though userUnload
		// still keeps any with a positive use count.
		iter = ratingsMatrix.iterator();
		try {
			while (true) {
				user = (UserInfo) iter.next();
				if (!user.samplingFlag && !user.isReferenced())
					userUnload(user.userID);
			}
		} catch (NoSuchElementException e) {
		}
        System.out.println("Num users in cache= " + numUsersCached);
		
		System.gc();
	}

	
	/**
     * This method checks whether or not a topN top is stored in the users top
     * list. If the userTopN array of the userInfo object is not empty, then
     * the user has a cached top.
	 * @param userID ID of the user whose cached top is being checked
	 * @return true if the system already has cached the topN list, false otherwise
	 */
    public boolean checkCachedTopN(int userID) {
        
        UserInfo user = (UserInfo) ratingsMatrix.get(userID);
		if (user == null)
			return false;

		if(!user.getReadersLock(true))
			return false;
       
		// An empty userTopN means no list is cached.
		if (user.userTopN.length != 0) {
			user.releaseReadersLock();
			return true;
		}
		
		user.releaseReadersLock();
        return false;
    }

	/**
     * Stores a full top-N list for a user. If the user didn't exist, the method
     * returns without storing any information.
     * @param userID ID of the user for which the list is being stored
     * @param predictions stores a reference to the array where the list is
     *      stored
	 */
    public void cacheUserTopN(int userID, ItemPrediction[] predictions){
		int numToCache;
		
		UserInfo user = (UserInfo) ratingsMatrix.get(userID);
		if (user == null)
            return;

        // don't cache more than numTopNRecords
		numToCache = Math.min(predictions.length, numTopNRecords);


        // store the top
        if(!user.getWritersLock())
				return;
		
        // Keeps at most numTopNRecords entries (300 by default), taken from the start of
        // predictions.
        user.userTopN = new ItemPrediction[numToCache];
        for(int i=0; i < numToCache; i++)
            user.userTopN[i]= predictions[i];
		
		user.releaseWritersLock();
    }

	/**
     * Returns the user's cached top-N list, with as many elements as needed
     * @param userID ID of the user whose list is being requested
     * @param number number of items that is requested. If number is higher than
     *      the list length, only the length number of items is returned.
	 * @return an array with the requested top list. Returns a zero-length
	 *	array if the user does not have any cached data.
	 */
    public ItemPrediction[] getCachedTopN(int userID,int number, int offset){
		
		UserInfo user = (UserInfo) ratingsMatrix.get(userID);	
		
		if (user == null)
			return new ItemPrediction[0];	

		if(!user.getReadersLock(true))
			return new ItemPrediction[0];

		// offset may equal the list length, which gives an empty array. With 10 cached entries,
		// offset 8 and number 5, entries 8 and 9 are returned.
		if (user != null && (offset < user.userTopN.length + 1)) {
			if (number + offset > user.userTopN.length)
				number = user.userTopN.length - offset;
			ItemPrediction[] returnArray = new ItemPrediction[number];
			for (int i = 0; i < number; i++)
				returnArray[i] = user.userTopN[offset++];
			user.releaseReadersLock();
			return returnArray;
		} else {
			user.releaseReadersLock();
			return new ItemPrediction[0];
		}			
    }

    /**
     * Gets a list with cached predictions for this user, where the predictions
     * are of a certain type.
     *
     * @param userID ID of the user who's top is being sought
     * @param number maximum number of items to be returned. If this number
     *      is larger than existing predictions, the smaller number of entries
     *      will be returned.
     * @param offset starting index for the cached items to be returned. By
     *      default, 0 should be used (so the first prediction is returned)
     *      but using a larger value is useful when skipping larger lists of
     *      items.
     * @param type ID of the type for which predictions are requested
     *
     * @return a list of cached items that are within the chosen type
     */
    public ItemPrediction[] getTopNByType(int userID, int number, int offset,
            int type, ItemPrediction[] pred){

        // get the cache entry for this user
        UserInfo userInfo = (UserInfo) ratingsMatrix.get(userID);

        if ((number == 0) || (userInfo == null)){
            // return an empty array
            return new ItemPrediction[0];
        }

		if(offset >= pred.length)
			return new ItemPrediction[0];

		ItemPrediction[] returnArray; 

		// An item id of 0 or less marks the end of the valid predictions. pred needs a valid entry
		// at offset.
		if((pred.length > 0) && (pred[offset].getItemID() > 0)) {
			if(number + offset <= pred.length) {
				if (pred[number + offset -1].getItemID() > 0) {
					returnArray = new ItemPrediction[number];
				} else {
					int n = getLengthAvailTopN(pred,offset, number);
					returnArray = new ItemPrediction[n];
				}
			} else {// number + offset > pred.length
				if (pred[pred.length - 1].getItemID() > 0) {
					returnArray = new ItemPrediction[pred.length - offset];
				} else {
					int n = getLengthAvailTopN(pred, offset, number);
					returnArray = new ItemPrediction[n];
				}
			}
		} else {
			return new ItemPrediction[0];
		}		
		
		float maxrate = getMaxRating();
		float minrate = getMinRating();
		
		// fill returnArray
		for(int i = 0; i < returnArray.length; i++) {			
			// Out-of-range predictions are clamped into new objects: with maxRating 5, a
			// prediction of 5.3 is returned as 5. In-range entries are returned as the same
			// objects.
			if (pred[offset].getPrediction() > maxrate) {
				returnArray[i] = new ItemPrediction(pred[offset].getUserID(), pred[offset].getItemID(), maxrate);
			} else if (pred[offset].getPrediction() < minrate)
			{
				returnArray[i] = new ItemPrediction(pred[offset].getUserID(), pred[offset].getItemID(), minrate);
			} else {
				returnArray[i] = pred[offset];				
			}
			offset++;
		}

		return returnArray;

    }

	
	
   private int getLengthAvailTopN(ItemPrediction[] pred, int offset, int number) {
	   
	   // Counts consecutive entries with positive item ids from offset, at most number.
	   if(pred[offset].getItemID() == 0)
		   return 0;
	   
	   int length = 0;
		while(pred[offset].getItemID() > 0) {
			length++;
			offset++;						
			if(length == number || length == pred.length)
				break;
		}	
		return length;
   }

    /**
     * Sets to zero the value of the UserAddedRatings counter.
     *
     * @param userID ID of the user whose counter will be reset
     */
	public void resetUserCounter(int userID){
		
		UserInfo user = (UserInfo) ratingsMatrix.get(userID);
        if (user  == null)
            return;

        user.setUserAddedRatings(0);
	}

    /**
     * Returns the value of the UserAddedRatings counter, the number of
     * ratings added for this user after the counter was reset.
     *
     * @param userID ID of the user whose counter will be checked
     *
     * @return counter value
     */
	public int getAddedRatings(int userID){
		UserInfo userInfo = (UserInfo) ratingsMatrix.get(userID);
        if (userInfo  == null)
            return 0;

		return userInfo.getUserAddedRatings();
	}

    /**
     * Increases by one the count of number of items in the database.
     * This is done automatically by addRating(), but not for the other rating
     * manipulation methods.
     */
	public synchronized void incNumItems(){
		// These counters lock on this, separately from the map locks.
		numItems++;
	}

    /**
     * Decreases by one the count of number of items in the database.
     * This is done automatically by removeRating(), but not for the other
     * rating manipulation methods.
     */
		public synchronized void decNumItems(){
		numItems--;
	}

    /**
     * Increases by one the count of number of users in the database.
     * This is done automatically by addRating(), but not for the other rating
     * manipulation methods.
     */
	public synchronized void incNumUsers(){
		numUsers++;
	}

    /**
     * Decreases by one the count of number of users in the database.
     */
	public synchronized void decNumUsers(){
		numUsers--;
	}
    
    /**
	 * Increases by one the number of users that have been cached in
	 * memory
	 */
	public synchronized void incCachedUsers() {
		numUsersCached++;
	}
        
    /**
	 * Decreases by one the number of users that have been cached in
	 * memory
	 */
	public synchronized void decCachedUsers() {
		numUsersCached--;
	}

    /**
     * Sets a new maximum value for users.
     * This is done automatically by addRating() when successful, but not for
     * the other rating manipulation methods.
     *
     * @param userID new maximum userID
     */
	public synchronized void setMaxUsers(int userID){
		maxUsers = userID;
	}

    /**
     * Sets a new maximum value for items.
     * This is done automatically by addRating() when successful, but not for
     * the other rating manipulation methods.
     *
     * @param itemID new maximum itemID
     */
	public synchronized void setMaxItems(int itemID){
		maxItems = itemID;
	}

	/**
	 * Performs any outstanding DB updates, and then exits the program.
	 */
	public void shutdown() {
                
		System.out.println("Processing pending DB accesses...");				
		// Queued DB writes are flushed before the process exits.
		DBList.flush();

		System.out.println("Thanks for using the CFEngine predictor.");
		System.out.println("Copyright (c) 2002 Example Institute. All rights reserved.");
		
		System.exit(0);
	}

	/**
	 * Caches a vector of ratings, as returned by an iterator.
	 * 
     * @param iter iterator to a list of ItemRating objects
	 */
	public void cacheRatingGroup(Iterator iter) {		
		int userID = -999;
        int lastUserID = -999;
		ItemRating ir;

		if (iter != null) {			
			while (iter.hasNext()) {
				ir = (ItemRating)iter.next();
                if (ir == null)
                    continue;

				addCachedRating(ir);

                // add final stats to the previous user
                userID = ir.getUserID();
                // Input is expected grouped by user. Stats are recomputed whenever the user id
                // changes, and once more for the last user; -999 means no user has been seen yet.
                if (userID != lastUserID && lastUserID != -999)
				updateStats(lastUserID);
                lastUserID = userID;
			}
            if (userID != -999)
            updateStats(userID);
		}
	}

    /**
	 * Removes a list of ratings from cache. ALL the given ratings are removed;
     * use a list with randomly selected items if that's not what you need
	 * 
     * @param iter iterator to a list of ItemRating objects
     */
    public void removeCachedRatingGroup(Iterator iter) {
        int userID = -999;
        int lastUserID = -999;
		ItemRating ir;

		if (iter != null) {			
			while (iter.hasNext()) {
				ir = (ItemRating)iter.next();
				removeCachedRating(ir);

                // add final stats to the previous user
                userID = ir.getUserID();
                // Same per-user stats rule as cacheRatingGroup.
                if (userID != lastUserID && lastUserID != -999)
                    updateStats(lastUserID);
                lastUserID = userID;                
			}

            if (userID != -999)
                updateStats(userID);
        }
    }

    /**
     * This method will wipe out a number of the ratings integrated
     * in the user class, on a per user basis and return a list of those ratings
     * that were wiped out.
     *
     * @param iter iterator through a list of ItemRatings
     * @param NumParam number (as a percent of absolute number) of hold out
     *  test items
     * @param option indicates if the NumParam value should be interpreted as
     *  an absolute number or as a percent.
     *
     * @return list of items that were removed from the integrated user's list
     *          according to the given parameters. Only the item ID and user ID
     *          are guaranteed to be saved in every object in the list.
     */
    public LinkedList sparcifyData(Iterator iter, int NumParam,int option) {

        // declare and initialize variables.
        int lastUserID = -1;
        LinkedList ll = new LinkedList();

        while (iter.hasNext()) {
            ItemRating currRating = (ItemRating)iter.next();
            int userID = currRating.getUserID();

            // ignore users that do not have enough ratings
            if (getNumRatings(userID) < 5)
                continue;

            // Users with fewer than 5 cached ratings are skipped. lastUserID starts at -1, so the
            // first qualifying user is processed too. Each element of the result is the list
            // givenNHide returns for one user.
            if (userID != lastUserID && lastUserID != 0) {
                // if one has moved onto another user _OR_ if the list
                // is empty
                ll.add(givenNHide(userID, NumParam, option));
            }
            lastUserID = userID;
        }
        return ll;
    }

    /**
     * This method assumes that a sample of already loaded users
     * will be used. We assume that a private readlist has
     * already been populated for a newly arrived/loaded user
     * and those items in the list will be manipulated.
     */
    public LinkedList givenNHide(int userID, int NumParam,int option) {
	// pick a random item to hide in the users list of ratings.
	// mark it. Re-randomize if already marked
	// foreach item to hide...............
	// repeat until numToHide

	// create item list
	int numRated = getNumRatings(userID);
	LinkedList ll = new LinkedList();

        ItemRating[] itemArray =  getUserRatingList(userID);
        int testParam;
        
        // option 0 takes NumParam as a count. Any other value takes it as a percent of the cached
        // ratings, rounded: 25 percent of 40 is 10.
        if (option == 0) {
            testParam = NumParam;
        } else {
            testParam = (int)Math.round(0.01 * NumParam * numRated);
        }
            
	// do not hide anything if the user will be hiding all it's items
	if (numRated > testParam) {
	        
	    // Removes numRated - testParam ratings, so testParam is the number that stays: with 40 and
	    // 10, 30 are removed and 10 stay. Nothing is removed when testParam is at least numRated.
	    for (int i=numRated; i > testParam; i--) {
		boolean complete = false;
	    	while (!complete) {
	      	    // select another candidate item
	      	    int itemNum = itemArray[(int)(Math.random()*10000) % numRated].getItemID();
		    float trat = getRatingCached(userID,itemNum);
		    if (trat != getErrRating()) {
			ItemRating tempItem = new ItemRating(userID, itemNum, trat);
			removeCachedRating(tempItem);
			ll.add(tempItem);
			complete = true;
		    }
                }
            }
        }
        // finally add the stats
        updateStats(userID);

        return ll;
    }

	


    /**
     * Returns the userinfo for the selected user.
     *
     * @param userID ID of the user whose information will be returned.
     *
     * @return userInfo object for the selected user
     */
    public UserInfo getUserInfo(int userID) {
        return (UserInfo) ratingsMatrix.get(userID);
    }

    /**
     * Gets a new, unused ID for an item in the dataset. This method does
     * NOT create the item; your Class still needs to conduct a call to
     * addRating() to make this item exists.
     *
     * @return a new itemID that is not currently assigned to any other item
     *  in the dataset
     */
	public int getNextItemId() throws SQLException, CFInternalErrorException {
	
		// The UPDATE stores the incremented value through last_insert_id(expr), which keeps it per
		// connection. The select that follows must run on the same Statement's connection, and it
		// returns that value, so two callers never get the same id. For example, a stored 1000
		// becomes 1001 and 1001 is returned.
		String query1 = "UPDATE " + idTableName + " SET " + idHolder + 
						" = last_insert_id(" + idHolder + "+1) WHERE " + 
						idName + " = '" + itemFieldName + "'";
		String query2 = "select last_insert_id()";
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		int id = -1;

		try {
			conn = getConnection();
			stmt = conn.createStatement();
			stmt.executeUpdate(query1);
			rs = stmt.executeQuery(query2);
		} catch (Exception e) {			
			try {			
				conn = getConnection();
				stmt = conn.createStatement();
				stmt.executeUpdate(query1);
				rs = stmt.executeQuery(query2);
			} catch (Exception e2) {
				throw new CFInternalErrorException("DB error in getNextItemId()", e2);
			}
		}		

		// id stays -1 when the select yields no row.
		if (rs != null && rs.next()) {
			id = rs.getInt(1);
		}

		rs.close();
		conn.close();

		return id;
	}
    
	/**
     * Gets a new, unused ID for a user in the dataset. This method does
     * NOT create the user; your Class still needs to conduct a call to
     * addRating() to make the user exist.
     *
     * @return a new userID that is not currently assigned to another
     *          user in the dataset
     */
	public int getNextUserId() throws SQLException, CFInternalErrorException {
	
		// Same per-connection last_insert_id scheme as getNextItemId, on the id row keyed by the
		// user field name.
		String query1 = "UPDATE " + idTableName + " SET " + idHolder + 
						" = last_insert_id(" + idHolder + "+1) WHERE " + 
						idName + " = '" + userFieldName + "'";
		String query2 = "select last_insert_id()";
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		int id = -1;

		try {
			conn = getConnection();
			stmt = conn.createStatement();
			stmt.executeUpdate(query1);
			rs = stmt.executeQuery(query2);
		} catch (Exception e) {
			try {
				conn = getConnection();
				stmt = conn.createStatement();
				stmt.executeUpdate(query1);
				rs = stmt.executeQuery(query2);
			} catch (Exception e2) {
				throw new CFInternalErrorException("DB error in getNextUserId()", e2);
			}
		}		

		if (rs != null && rs.next()) {
			id = rs.getInt(1);
		}

		rs.close();
		conn.close();

		return id;
	}
	
	public String getStatistics() {
		String stats = "";
		
		stats = stats.concat("User Cache misses: " + userCacheMisses + "\n");
		stats = stats.concat("User Cache hits: " + userCacheHits + "\n");
		// Double division, so before any lookup the hit rate prints as NaN.
		stats = stats.concat("User Cache hit rate: " + (((double)userCacheHits)/(userCacheMisses + userCacheHits)) + "\n");
				
		return stats;
	}

	/**
	 * @return Returns the numItems.
	 */
	public synchronized int getNumItems() {
		return numItems;
	}

	/**
	 * @param numItems The numItems to set.
	 */
	public synchronized void setNumItems(int numItems) {
		this.numItems = numItems;
	}

	/**
	 * @return Returns the numUsersCached.
	 */
	public synchronized int getNumUsersCached() {
		return numUsersCached;
	}

	/**
	 * @param numUsersCached The numUsersCached to set.
	 */
	public synchronized void setNumUsersCached(int numUsersCached) {
		this.numUsersCached = numUsersCached;
	}

	/**
	 * @return Returns the numUsers.
	 */
	public synchronized int getNumUsers() {
		return numUsers;
	}

	/**
	 * @param numUsers The numUsers to set.
	 */
	public synchronized void setNumUsers(int numUsers) {
		this.numUsers = numUsers;
	}

	/**
	 * Add a cache hit
	 */
	public synchronized void incCacheHits() {
		userCacheHits++;
	}
	
	/**
	 * Add a cache miss
	 */
	public synchronized void incCacheMisses() {
		userCacheMisses++;
	}


    /**
     * Indicates that a user is no to longer active. This will make him a
     * target for unloading from memory, if so needed.
     *
     * @param userID ID of the user whose data will be freed
     */
    public void decUseCount(int userID) {
        // An unknown user is ignored.
        UserInfo ui = (UserInfo) ratingsMatrix.get(userID);
        if(ui == null)
            return;
        ui.decUseCount();
    }	
    
}
