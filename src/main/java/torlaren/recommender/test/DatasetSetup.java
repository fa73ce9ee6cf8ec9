package torlaren.recommender.test;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.valletia.server.SystemProperties;
import org.valletia.server.SystemUtils;

/**
 * This class defines different methods to setup a test set
 *
 */
public class DatasetSetup {

	/** Driver and url to database connection */
	private static String classeDriver,
						  itemsDBUrl,
						  itemsDBUsername,
						  itemsDBPassword,
						  ratingsDBUrl,
						  ratingsDBUsername,
						  ratingsDBPassword;  
	
	/** Connection to rating database */
	private static Connection ratingsDBConnection;

	/** Connection to item database */
	private static Connection itemsDBConnection;


	/**
	 * Both prediction-experiment builders write this file under <cf.path>/lib, so each run
	 * replaces the previous output.
	 */
	public static final String EXPERIMENTAL_DATASET_PREDICTION_FILENAME = "tenFoldCrossValidationExtratifiedDataset.dat";
	/**
	 * Both rank-experiment builders write this same file whatever n and m are, so the last run's
	 * dataset is the one kept.
	 */
	public static final String EXPERIMENTAL_DATASET_RANK_FILENAME = "tenFoldCrossValidationDatasetForRankExperimentWith5ItemsInUserProfile.dat";

	/**
	 * DatasetSetup constructor. 
	 * 
	 * Loads proporties and register drivers.
	 */
	public DatasetSetup() {

		SystemUtils.printDebug("Starting Dataset Setup ...");
		
		// Without the cf.path system property, this file and the dataset files resolve against the
		// working directory.
		String installdir = System.getProperty("cf.path", ".");
		String filename = installdir + "/lib/" + "CFServer.properties";
		SystemProperties.loadProperties(filename);
		
		classeDriver = SystemProperties.getString("CFServer.jdbc.drivers");

		// The configured URLs must carry no query string of their own, since a second "?" would be
		// appended here.
		itemsDBUrl = SystemProperties.getString("CFServer.jdbc.itemdb.url") + "?autoReconnect=true";
		itemsDBUsername = SystemProperties.getString("CFServer.jdbc.itemdb.username");
		itemsDBPassword = SystemProperties.getString("CFServer.jdbc.itemdb.password");

		ratingsDBUrl = SystemProperties.getString("CFServer.jdbc.url") + "?autoReconnect=true";
		ratingsDBUsername = SystemProperties.getString("CFServer.jdbc.username");
		ratingsDBPassword = SystemProperties.getString("CFServer.jdbc.password");


		// Failures are only printed. A connection left null makes the first later query fail with
		// a NullPointerException.
		try {
			Class.forName(classeDriver);
			itemsDBConnection = DriverManager.getConnection(itemsDBUrl, itemsDBUsername, itemsDBPassword);
			ratingsDBConnection = DriverManager.getConnection(ratingsDBUrl, ratingsDBUsername, ratingsDBPassword);

		} catch (SQLException sqle) {
			System.out.println("SQLException => ConnectionManager: " + sqle.getMessage());
		} catch (ClassNotFoundException cnfe) {
			System.out.println("Driver nao encontrado => ConnectionManager: " + cnfe.getMessage());
		}
		SystemUtils.printDebug("Dataset Started");
	}

	/**
	 * Prepare a PreparedStatement for some connection
	 * 
	 * @param sql - the sql command to be executed
	 * @param con - the connection
	 * 
	 * @return the created PreparedStatement
	 */
	private PreparedStatement reservaStatement(String sql, Connection con) {
		// Returns null when preparing fails, so the caller then fails on its first use of the
		// statement.
		PreparedStatement statement = null;
		try {
			statement = con.prepareStatement(sql);

		} catch(SQLException sqle) {
			System.out.println("SQLException => ConnectionManager: " + sqle.getMessage());
		}
		return statement;
	}

	/**
	 * This method match items databases, i.e., erases items from ratings database that do not exist in items database.
	 * 
	 * @throws SQLException
	 */
	public void matchDatabases() throws SQLException {

		SystemUtils.printDebug("Match databases started ...");
		long startTime = System.currentTimeMillis();

		LinkedList ids = new LinkedList();
		PreparedStatement pstmt = this.reservaStatement("select id from t_movie", itemsDBConnection);
		ResultSet rset = pstmt.executeQuery();
		while (rset.next()) {
			ids.addFirst(new Integer(rset.getInt(1)));
		}
		rset.close();
		pstmt.close();
		
		LinkedList idsRatings = new LinkedList();
		pstmt = this.reservaStatement("select ItemId from item_table", ratingsDBConnection);
		rset = pstmt.executeQuery();
		while (rset.next()) {
			idsRatings.addFirst(new Integer(rset.getInt(1)));
		}
		rset.close();
		pstmt.close();
		
		// What remains are the ItemIds present in the ratings database but absent from t_movie.
		// removeAll on a LinkedList finds each id by a linear scan, so the cost grows with the
		// product of both list sizes.
		idsRatings.removeAll(ids);
		
		// item_table is cleared last, after the rows in the other two tables that carry the same
		// ItemId.
		String[] tables = {"item_type_table", "rating_table", "item_table"};
		for (int i = 0; i < tables.length; i++) {
			pstmt = this.reservaStatement("delete from " + tables[i] + " where ItemId = ?", ratingsDBConnection);
			Iterator iter = idsRatings.iterator();
			while (iter.hasNext()) {
				Integer id = (Integer)iter.next();
				pstmt.clearParameters();
				pstmt.setInt(1, id.intValue());
				// A failed delete is printed and skipped so the remaining ids are still processed.
				try {
					pstmt.execute();
				} catch (Exception e2) {
					e2.printStackTrace();
				}			
			}
			pstmt.close();
		}
		long endTime = System.currentTimeMillis();
		SystemUtils.printDebug("Time to match the databases = " + (endTime-startTime) + " ms");
	}

	/**
	 * This method creates a test set from the users with a minimum number of evaluations
	 * and writes it to a file
	 * 
	 * @param minEvalQuantOfUserInTestSet - minimum number of evaluations of a user to be included in the test set
	 * @param numberOfItemsForTrainingEachUser - The number of evaluated items used to creates the user profile
	 * @param numberOfItemsForTestingEachUser - The number of evaluated items used in the evaluation process.
	 * @param numberOfExperiments - The number of experiments to be executed, i.e., the number of user sets
	 * generated for each user
	 * 
	 * @throws SQLException
	 */
	public void setupTestsetBasedOnNumberOfUserEvaluation(
			int minEvalQuantOfUserInTestSet,
			int numberOfItemsForTrainingEachUser,
			int numberOfItemsForTestingEachUser,
			int numberOfExperiments
			) throws SQLException, IOException {

		SystemUtils.printDebug("Setup testset started ...");
		long startTime = System.currentTimeMillis();

		List users = new LinkedList();
		PreparedStatement pstmt = this.reservaStatement(
				"select userid, count(itemid) as qtd from rating_table group by userid having qtd >= ?",
				ratingsDBConnection
				);
		// Only users with at least this many rows in rating_table are selected.
		pstmt.setInt(1, minEvalQuantOfUserInTestSet);
		ResultSet rset = pstmt.executeQuery();
		while (rset.next()) {
			users.add(new Integer(rset.getInt(1)));
		}
		rset.close();
		pstmt.close();

		ExperimentalDataset dataset = new ExperimentalDataset(numberOfItemsForTestingEachUser, 
				numberOfItemsForTrainingEachUser, numberOfExperiments);

		pstmt = this.reservaStatement("select ItemId from rating_table where UserId = ?", ratingsDBConnection);
		Iterator iter = users.iterator();
		while (iter.hasNext()) {
			Integer userId = (Integer)iter.next();

			pstmt.clearParameters();
			pstmt.setInt(1, userId.intValue());
			rset = pstmt.executeQuery();

			List items = new LinkedList();

			while(rset.next()) {
				items.add(new Integer(rset.getInt(1)));
			}

			// Each experiment index i gets its own call to generateUserSets with the same item
			// list.
			for (int i = 0; i < numberOfExperiments; i++) {
				UserSets userSets = UserSets.generateUserSets(userId, 
						numberOfItemsForTrainingEachUser, numberOfItemsForTestingEachUser, items);
				dataset.addUserSets(userSets,i);
			}
		}
		// Only the last result set is still open here, because JDBC closes a statement's current
		// result set when that statement is re-executed.
		rset.close();
		pstmt.close();

		
		String installdir = System.getProperty("cf.path", ".");
		String filename = installdir + "/lib/" +
				EXPERIMENTAL_DATASET_PREDICTION_FILENAME;

		FileOutputStream fout = new FileOutputStream(filename);
		ObjectOutputStream out = new ObjectOutputStream(fout);
		out.writeObject(dataset);
		out.flush();
		out.close();
		fout.close();
		
		long endTime = System.currentTimeMillis();
		System.out.println("Number of users in test set = " + users.size());
		SystemUtils.printDebug("Time to setup testset = " + (endTime-startTime) + " ms");
	}

	/**
	 * This method create a database test set by randomly selecting some user and his evaluation
	 * 
	 * @param percUsersInTestSet - percentage of the database users to participate of the test set
	 * @param percEvalOfEachUserInTestSet - percentage of the evaluations of each user to participate of the
	 * test set
	 * 
	 * @throws SQLException
	 */
	public void setupTestsetBasedOnPercentualValues(int percUsersInTestSet, int percEvalOfEachUserInTestSet) 
	throws SQLException {

		SystemUtils.printDebug("Setup testset started ...");
		long startTime = System.currentTimeMillis();

		// INITIALIZE THE PROCEDURE TO SETUP THE TEST SET
		List users = new LinkedList();
		PreparedStatement pstmt = this.reservaStatement("select UserId from user_table", ratingsDBConnection);
		ResultSet rset = pstmt.executeQuery();
		while (rset.next()) {
			users.add(new Integer(rset.getInt(1)));
		}
		rset.close();
		pstmt.close();

		Collections.shuffle(users);

		// The fraction is truncated toward zero: 37 users at 10% gives 3.7, so 3 users. The
		// preceding shuffle makes the chosen users random.
		int offset = (int) ((double)users.size() * percUsersInTestSet / 100.0);
		users = users.subList(0, offset);

		// Clears the mark of every rating first, so marks from an earlier test set never survive.
		PreparedStatement pstmtUpdate = this.reservaStatement("UPDATE rating_table SET ratingset = 0", ratingsDBConnection);
		pstmtUpdate.execute();
		pstmtUpdate.close();

		// Each chosen user gets a distinct set number starting at 1, and ratings that are not
		// picked keep 0.
		int testSet = 1;
		pstmt = this.reservaStatement("select ItemId from rating_table where UserId = ?", ratingsDBConnection);
		
		pstmtUpdate = this.reservaStatement("update rating_table SET RatingSet = ? where UserId = ? and ItemId = ?", ratingsDBConnection);
		Iterator iter = users.iterator();
		while (iter.hasNext()) {
			Integer userId = (Integer)iter.next();

			pstmt.clearParameters();
			pstmt.setInt(1, userId.intValue());
			rset = pstmt.executeQuery();

			List items = new LinkedList();
			while(rset.next()) {
				items.add(new Integer(rset.getInt(1)));
			}

			Collections.shuffle(items);
			// The same truncation applies per user: 9 ratings at 50% marks 4 of them.
			offset = (int) ((double)items.size() * percEvalOfEachUserInTestSet / 100.0);
			items = items.subList(0,offset);

			Iterator iterator = items.iterator();
			while(iterator.hasNext()) {
				Integer itemId = (Integer)iterator.next();

				pstmtUpdate.clearParameters();
				pstmtUpdate.setInt(1, testSet);
				pstmtUpdate.setInt(2, userId.intValue());
				pstmtUpdate.setInt(3, itemId.intValue());
				pstmtUpdate.execute();
			}

			testSet++;
		}
		rset.close();
		pstmt.close();
		pstmtUpdate.close();

		long endTime = System.currentTimeMillis();
		SystemUtils.printDebug("Time to setup testset = " + (endTime-startTime) + " ms");
	}

	/**
	 * This method resets the rating set column of all ratings and then sets it
	 * for the given items of an user.
	 * 
	 * @param userId - the user
	 * @param items - the items id set
	 * @param code - the value written to the rating set column
	 * 
	 * @throws SQLException
	 */
	public void updateRatingSetColumn(int userId, int items[], int code) throws SQLException {

		// Resets every row of rating_table, not only this user's, so afterwards only the given
		// items are marked.
		PreparedStatement pstmtUpdate = this.reservaStatement("UPDATE rating_table SET ratingset = 0", ratingsDBConnection);
		pstmtUpdate.execute();
		pstmtUpdate.close();

		pstmtUpdate = this.reservaStatement("update rating_table SET RatingSet = ? where UserId = ? and ItemId = ?", ratingsDBConnection);

		for (int i = 0; i < items.length; i++) {
			int itemId = items[i];
			pstmtUpdate.clearParameters();
			pstmtUpdate.setInt(1, code);
			pstmtUpdate.setInt(2, userId);
			pstmtUpdate.setInt(3, itemId);
			pstmtUpdate.execute();
		}

		pstmtUpdate.close();

	}

	/**
	 * This method create the dataset for N-fold extratified cross validation.
	 * 
	 * For each user, the rated items are grouped by rating value and shuffled inside
	 * each group. Then the items are distributed into n folders of size
	 * minEvaluationPerUser / n, taking one item from each rating group in turn and
	 * putting it into the next folder that is not full. Each folder is used once as
	 * the test set, while the other folders compose the training set.
	 * 
	 * @param n - the number of folders
	 * @param minEvaluationPerUser - the minimum number of evaluaitons a user must have
	 * to participate on the experiment
	 * 
	 * @throws Exception
	 */
	public void createNFoldCrossValidationExtratifiedDataset(int n, int minEvaluationPerUser) 
	throws Exception {

		SystemUtils.printDebug("Setup testset started ...");
		long startTime = System.currentTimeMillis();

		// Integer division: n=10 with 100 ratings gives folders of 10, and 105 also gives 10. The
		// training array is minEvaluationPerUser - folderSize long. Unless minEvaluationPerUser is
		// a multiple of n, the unfilled tail of that array keeps the int default 0.
		int folderSize = minEvaluationPerUser / n;

		// INITIALIZE THE PROCEDURE TO SETUP THE TEST SET
		List users = new LinkedList();
		PreparedStatement pstmt = this.reservaStatement(
				"select userid, count(itemid) as qtd from rating_table group by userid having qtd >= ?",
				ratingsDBConnection
				);
		pstmt.setInt(1, minEvaluationPerUser);
		ResultSet rset = pstmt.executeQuery();
		while (rset.next()) {
			users.add(new Integer(rset.getInt(1)));
		}
		rset.close();
		pstmt.close();

		int itemsInTestSet = folderSize;
		int itemsInTrainingSet = minEvaluationPerUser - folderSize;
		
		ExperimentalDataset dataset = new ExperimentalDataset(itemsInTestSet, itemsInTrainingSet, n);

		pstmt = this.reservaStatement("select ItemId, Rating from rating_table where UserId = ?", ratingsDBConnection);
		Iterator iter = users.iterator();
		while (iter.hasNext()) {
			Integer userId = (Integer)iter.next();

			pstmt.clearParameters();
			pstmt.setInt(1, userId.intValue());
			rset = pstmt.executeQuery();

			int total = 0; 
			// Groups the user's items by exact rating value. Double keys compare by value, so
			// equal ratings share one list.
			Hashtable extractedItems = new Hashtable();
			while(rset.next()) {
				Double rate = new Double(rset.getDouble(2));
				int itemId = rset.getInt(1);
				List items = null;
				if (extractedItems.containsKey(rate)) {
					items = (List)extractedItems.get(rate);
				} else {
					items = new LinkedList();
					extractedItems.put(rate, items);
				}
				items.add(new Integer(itemId));
				total++;
			}
			
			// Randomize the items in each group, i.e., 
			// randomize the path in the profile
			Iterator iterator = extractedItems.keySet().iterator();
			while(iterator.hasNext()) {
				Object rate = iterator.next();
				List items = (List)extractedItems.get(rate);
				Collections.shuffle(items);
			}
			
			boolean finished = false;
			List[] folders = new LinkedList[n];
			for (int i = 0; i < folders.length; i++) {
				folders[i] = new LinkedList();
			}			
			int indexFolder = 0;
			int indexRate = 0;
			// The rating order follows Hashtable iteration, not numeric order. When
			// minEvaluationPerUser is at least 1, every selected user has a rating, so rates is
			// never empty here.
			Object[] rates = extractedItems.keySet().toArray();
			// Round robin: each placed item advances both the rating group and the folder, so
			// consecutive folders receive different ratings. Example with n=2, folders of 2, and
			// groups 5:[a,b,c] and 3:[d]: a goes to f0, d to f1, b to f0; group 3 is then empty,
			// so c goes to f1. The result is f0=[a,b] and f1=[d,c]. The loop stops when all groups
			// are empty or all folders are full. Every selected user has at least n*folderSize
			// ratings, so all folders fill.
			while (!finished) {
				// Pick an item from which the path starts
				Object rate = rates[indexRate];
				List items = (List)extractedItems.get(rate);
				
				// Check whether there is any item left for 
				// insertion. If not, shift to next item.
				int oldIndex = indexRate;
				while (items.size() == 0) {
					indexRate = (indexRate+1)%rates.length;
					rate = rates[indexRate];
					items = (List)extractedItems.get(rate);
					// The test comes after stepping, so a lone empty group still ends the loop.
					if (indexRate == oldIndex) {
						finished = true;
						break;
					}
				}
				
				// Search for the next folder to put the item
				if (!finished) {
					oldIndex = indexFolder;
					// Wrapping back to the starting folder means no folder has room left.
					while (folders[indexFolder].size() == folderSize) {
						indexFolder = (indexFolder+1)%folders.length;
						if (indexFolder == oldIndex) {
							finished = true; 
							break;
						}
					}
					
					// Insert the item into the folder and shift
					// both folder and rate.
					if (!finished) {
						Object itemId = items.remove(0);
						folders[indexFolder].add(itemId);
						indexFolder = (indexFolder+1)%folders.length;
						indexRate = (indexRate+1)%rates.length;
					}
				}
			}

			// Fill user's dataset
			for (int i = 0; i < n; i++ ) {

				int[] trainingItems =  new int[itemsInTrainingSet];
				int indexTraining = 0;
				int[] testItems = new int[itemsInTestSet];
				int indexTest = 0;

				// Fold i is the test set and every other fold goes to training. For example, n=10
				// with folders of 10 gives 10 test items and 90 training items per experiment
				// index.
				for (int index = 0; index < n; index++) {
					if (index == i) {
						for (int k = 0; k < folders[index].size(); k++) {
							Integer item = (Integer)folders[index].get(k);
							testItems[indexTest++] = item.intValue();
						}
					} else {
						for (int k = 0; k < folders[index].size(); k++) {
							Integer item = (Integer)folders[index].get(k);
							trainingItems[indexTraining++] = item.intValue();
						}
					}
				}
				UserSets userSets = new UserSets(userId, trainingItems, testItems);
				dataset.addUserSets(userSets, i);
			}
		}
		rset.close();
		pstmt.close();

		String installdir = System.getProperty("cf.path", ".");
		String filename = installdir + "/lib/" +
		EXPERIMENTAL_DATASET_PREDICTION_FILENAME;

		FileOutputStream fout = new FileOutputStream(filename);
		ObjectOutputStream out = new ObjectOutputStream(fout);
		out.writeObject(dataset);
		out.flush();
		out.close();
		fout.close();

		long endTime = System.currentTimeMillis();
		System.out.println("Number of users in test set = " + users.size());
		SystemUtils.printDebug("Time to setup testset = " + (endTime-startTime) + " ms");
	}
	
	
	/**
	 * This method create the dataset for N-fold extratified cross validation
	 * for the rank experiment, with m items in the user profile.
	 * 
	 * For each user, the rated items are grouped by rating value and shuffled inside
	 * each group. Then the items are distributed into n folders of size m, taking one
	 * item from each rating group in turn and putting it into the next folder that is
	 * not full. Each folder is used once as the training set (the user profile), while
	 * the other folders compose the test set.
	 * 
	 * @param n - the number of folders
	 * @param m - the number of items in each folder
	 * @param minEvaluationPerUser - the minimum number of evaluaitons a user must have
	 * to participate on the experiment
	 * 
	 * @throws Exception
	 */
	public void createNFoldCrossValidationExtratifiedForRankExperimentDatasetWithMItemsInUserProfile(int n, int m, int minEvaluationPerUser) 
	throws Exception {

		SystemUtils.printDebug("Setup testset started ...");
		long startTime = System.currentTimeMillis();

		int folderSize = m;

		// INITIALIZE THE PROCEDURE TO SETUP THE TEST SET
		List users = new LinkedList();
		PreparedStatement pstmt = this.reservaStatement(
				"select userid, count(itemid) as qtd from rating_table group by userid having qtd >= ?",
				ratingsDBConnection
				);
		pstmt.setInt(1, minEvaluationPerUser);
		ResultSet rset = pstmt.executeQuery();
		while (rset.next()) {
			users.add(new Integer(rset.getInt(1)));
		}
		rset.close();
		pstmt.close();

		// Roles are reversed here: one folder of m items is the profile and the other n-1 folders
		// are tested. n=10 and m=5 give 5 training and 45 test items.
		int itemsInTestSet = folderSize * (n-1);
		int itemsInTrainingSet = folderSize;
		
		ExperimentalDataset dataset = new ExperimentalDataset(itemsInTestSet, itemsInTrainingSet, n);

		pstmt = this.reservaStatement("select ItemId, Rating from rating_table where UserId = ?", ratingsDBConnection);
		Iterator iter = users.iterator();
		while (iter.hasNext()) {
			Integer userId = (Integer)iter.next();

			pstmt.clearParameters();
			pstmt.setInt(1, userId.intValue());
			rset = pstmt.executeQuery();
			
			int total = 0; 
			Hashtable extractedItems = new Hashtable();
			while(rset.next()) {
				Double rate = new Double(rset.getDouble(2));
				int itemId = rset.getInt(1);
				List items = null;
				if (extractedItems.containsKey(rate)) {
					items = (List)extractedItems.get(rate);
				} else {
					items = new LinkedList();
					extractedItems.put(rate, items);
				}
				items.add(new Integer(itemId));
				total++;
			}
			
			// Randomize the items in each group, i.e., 
			// randomize the path in the profile
			Iterator iterator = extractedItems.keySet().iterator();
			while(iterator.hasNext()) {
				Object rate = iterator.next();
				List items = (List)extractedItems.get(rate);
				Collections.shuffle(items);
			}
			
			boolean finished = false;
			List[] folders = new LinkedList[n];
			for (int i = 0; i < folders.length; i++) {
				folders[i] = new LinkedList();
			}
			int indexFolder = 0;
			int indexRate = 0;
			// Same interleaving as the prediction builder. Every folder fills only if the user has
			// at least n*m ratings, which holds when minEvaluationPerUser is at least n*m.
			// Otherwise the test array keeps trailing zeros.
			Object[] rates = extractedItems.keySet().toArray();
			while (!finished) {
				// Pick an item from which the path starts
				Object rate = rates[indexRate];
				List items = (List)extractedItems.get(rate);
				
				// Check whether there is any item left for 
				// insertion. If not, shift to next item.
				int oldIndex = indexRate;
				while (items.size() == 0) {
					indexRate = (indexRate+1)%rates.length;
					rate = rates[indexRate];
					items = (List)extractedItems.get(rate);
					if (indexRate == oldIndex) {
						finished = true;
						break;
					}
				}
				
				// Search for the next folder to put the item
				if (!finished) {
					oldIndex = indexFolder;
					while (folders[indexFolder].size() == folderSize) {
						indexFolder = (indexFolder+1)%folders.length;
						if (indexFolder == oldIndex) {
							finished = true; 
							break;
						}
					}
					
					// Insert the item into the folder and shift
					// both folder and rate.
					if (!finished) {
						Object itemId = items.remove(0);
						folders[indexFolder].add(itemId);
						indexFolder = (indexFolder+1)%folders.length;
						indexRate = (indexRate+1)%rates.length;
					}
				}
			}

			// Fill user's dataset
			for (int i = 0; i < n; i++ ) {

				int[] trainingItems =  new int[itemsInTrainingSet];
				int indexTraining = 0;
				int[] testItems = new int[itemsInTestSet];
				int indexTest = 0;

				for (int index = 0; index < n; index++) {
					// Here fold i becomes the training profile and every other fold goes to the
					// test set.
					if (index != i) {
						for (int k = 0; k < folders[index].size(); k++) {
							Integer item = (Integer)folders[index].get(k);
							testItems[indexTest++] = item.intValue();
						}
					} else {
						for (int k = 0; k < folders[index].size(); k++) {
							Integer item = (Integer)folders[index].get(k);
							trainingItems[indexTraining++] = item.intValue();
						}
					}
				}
				UserSets userSets = new UserSets(userId, trainingItems, testItems);
				dataset.addUserSets(userSets, i);
			}
		}
		rset.close();
		pstmt.close();

		String installdir = System.getProperty("cf.path", ".");
		String filename = installdir + "/lib/" +
		EXPERIMENTAL_DATASET_RANK_FILENAME;

		FileOutputStream fout = new FileOutputStream(filename);
		ObjectOutputStream out = new ObjectOutputStream(fout);
		out.writeObject(dataset);
		out.flush();
		out.close();
		fout.close();

		long endTime = System.currentTimeMillis();
		System.out.println("Number of users in test set = " + users.size());
		SystemUtils.printDebug("Time to setup testset = " + (endTime-startTime) + " ms");
	}
	
	/**
	 * This method create the dataset for N-fold cross validation for the rank
	 * experiment, with m items in the user profile.
	 * 
	 * For each user, the rated items are shuffled and the first n*m items are split
	 * into n folders of m items. Each folder is used once as the training set (the
	 * user profile), while the other folders compose the test set.
	 * 
	 * @param n - the number of folders
	 * @param m - the number of items in each folder
	 * @param minEvaluationPerUser - the minimum number of evaluaitons a user must have
	 * to participate on the experiment
	 * 
	 * @throws Exception
	 */
	public void createNFoldCrossValidationForRankExperimentDatasetWithMItemsInUserProfile(int n, int m, int minEvaluationPerUser) 
		throws Exception {

		SystemUtils.printDebug("Setup testset started ...");
		long startTime = System.currentTimeMillis();

		int folderSize = m;

		// INITIALIZE THE PROCEDURE TO SETUP THE TEST SET
		List users = new LinkedList();
		PreparedStatement pstmt = this.reservaStatement(
				"select userid, count(itemid) as qtd from rating_table group by userid having qtd >= ?",
				ratingsDBConnection
				);
		pstmt.setInt(1, minEvaluationPerUser);
		ResultSet rset = pstmt.executeQuery();
		while (rset.next()) {
			users.add(new Integer(rset.getInt(1)));
		}
		rset.close();
		pstmt.close();

		int itemsInTestSet = folderSize * (n-1);
		int itemsInTrainingSet = folderSize;
		
		ExperimentalDataset dataset = new ExperimentalDataset(itemsInTestSet, itemsInTrainingSet, n);

		pstmt = this.reservaStatement("select ItemId, Rating from rating_table where UserId = ?", ratingsDBConnection);
		Iterator iter = users.iterator();
		while (iter.hasNext()) {
			Integer userId = (Integer)iter.next();

			pstmt.clearParameters();
			pstmt.setInt(1, userId.intValue());
			rset = pstmt.executeQuery();
			
			List items = new LinkedList();
			while(rset.next()) {
				int itemId = rset.getInt(1);
				items.add(new Integer(itemId));
			}
			
			// Only the first n*m shuffled items are used. A user with fewer than n*m ratings makes
			// subList throw IndexOutOfBoundsException, so minEvaluationPerUser must be at least
			// n*m.
			Collections.shuffle(items);
			
			List[] folders = new List[n];
			for (int i = 0; i < folders.length; i++) {
				int lI = i*m;
				int lF = (i+1)*m;
				// The folders are views of the shuffled list. They stay valid because items is not
				// modified afterwards.
				folders[i] = items.subList(lI, lF);
			}

			for (int i = 0; i < n; i++ ) {

				int[] trainingItems =  new int[itemsInTrainingSet];
				int indexTraining = 0;
				int[] testItems = new int[itemsInTestSet];
				int indexTest = 0;

				for (int index = 0; index < n; index++) {
					if (index != i) {
						for (int k = 0; k < folders[index].size(); k++) {
							Integer item = (Integer)folders[index].get(k);
							testItems[indexTest++] = item.intValue();
						}
					} else {
						for (int k = 0; k < folders[index].size(); k++) {
							Integer item = (Integer)folders[index].get(k);
							trainingItems[indexTraining++] = item.intValue();
						}
					}
				}
				UserSets userSets = new UserSets(userId, trainingItems, testItems);
				dataset.addUserSets(userSets, i);
			}
		}
		rset.close();
		pstmt.close();

		String installdir = System.getProperty("cf.path", ".");
		String filename = installdir + "/lib/" +
		EXPERIMENTAL_DATASET_RANK_FILENAME;

		FileOutputStream fout = new FileOutputStream(filename);
		ObjectOutputStream out = new ObjectOutputStream(fout);
		out.writeObject(dataset);
		out.flush();
		out.close();
		fout.close();

		long endTime = System.currentTimeMillis();
		System.out.println("Number of users in test set = " + users.size());
		SystemUtils.printDebug("Time to setup testset = " + (endTime-startTime) + " ms");
	}

	public static void main(String args[]) {
		DatasetSetup dataSetup = new DatasetSetup();
		
		try {
			// The prediction dataset that CoreAlgorithmTest loads with the rank one: 10 folds of
			// 10 items for users with at least 100 ratings.
			dataSetup.createNFoldCrossValidationExtratifiedDataset(10, 100);
			// Builds 10 folds of 5 items for users with at least 100 ratings. Each such user
			// contributes 50 randomly chosen ratings: 5 as the profile and 45 for testing in each
			// fold.
			dataSetup.createNFoldCrossValidationForRankExperimentDatasetWithMItemsInUserProfile(10, 5, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
