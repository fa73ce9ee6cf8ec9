package org.valletia.server;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;

import org.valletia.algorithms.AutoTester;
import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;

/**
 * The collaborative filtering engine: the remote operations of CFEngine over
 * the ratings cached by DataManager and the algorithm named by the
 * "CFServer.alg.name" property.
 */
public class CFEngineImpl extends UnicastRemoteObject implements CFEngine {

	private DataManager dataMgr;
	private CFAlgorithm algorithm;

	/**
	 * Loads the properties, caches the ratings, starts the DB writer, cache
	 * and re-sampling threads, and builds the algorithm.
	 * 
	 * @param propertiesFile - path of the CFServer.properties file
	 */
	public CFEngineImpl(String propertiesFile) throws RemoteException {
		SystemProperties.loadProperties(propertiesFile);
		boolean sampling = SystemProperties.getBoolean("CFServer.mem.sampling");
		dataMgr = new DataManager(true, sampling);
		new DBManager().start();
		new CacheUpdate(dataMgr).start();
		if (sampling)
			new Resample(dataMgr).start();
		String algName = SystemProperties.getString("CFServer.alg.name",
				"org.valletia.algorithms.SimplePearsonAlgorithm");
		algorithm = AutoTester.constructAlgorithm(algName, dataMgr);
		if (algorithm == null)
			throw new RemoteException("Cannot load the algorithm " + algName);
		SystemUtils.printDebug("Algorithm: " + algorithm);
	}

	// throws CFIllegalParameterException unless both ids are positive
	private void checkIds(int userId, int itemId) throws CFIllegalParameterException {
		if (userId <= 0 || itemId <= 0)
			throw new CFIllegalParameterException("Illegal user " + userId + " or item " + itemId);
	}

	// caches the user (its use count is returned by decUseCount); a failed load is printed
	private void cacheUser(int userId) {
		try {
			dataMgr.checkCachedUser(userId);
		} catch (SQLException e) {
			System.out.println("checkCachedUser() error: " + e);
		}
	}

	public float getErrRating() throws RemoteException {
		return dataMgr.getErrRating();
	}

	public float getMinRating() throws RemoteException {
		return dataMgr.getMinRating();
	}

	public float getMaxRating() throws RemoteException {
		return dataMgr.getMaxRating();
	}

	public int getNextItemId() throws RemoteException, CFInternalErrorException {
		try {
			return dataMgr.getNextItemId();
		} catch (SQLException e) {
			throw new CFInternalErrorException("DB error in getNextItemId()", e);
		}
	}

	public int getNextUserId() throws RemoteException, CFInternalErrorException {
		try {
			return dataMgr.getNextUserId();
		} catch (SQLException e) {
			throw new CFInternalErrorException("DB error in getNextUserId()", e);
		}
	}

	/**
	 * Returns the rating of a user for an item; a missing rating carries the
	 * error rating.
	 */
	public ItemRating getRating(int userId, int itemId)
		throws RemoteException, CFIllegalParameterException, CFInternalErrorException {
		checkIds(userId, itemId);
		try {
			return dataMgr.getItemRatingCached(userId, itemId);
		} catch (SQLException e) {
			throw new CFInternalErrorException("DB error in getRating()", e);
		}
	}

	/**
	 * Returns one rating per item id, in the order of the ids.
	 */
	public ItemRating[] getRatingList(int userId, int[] itemIds)
		throws RemoteException, CFIllegalListParameterException, CFInternalErrorException {
		if (itemIds == null)
			throw new CFIllegalListParameterException("No item list", 0);
		ItemRating[] ratings = new ItemRating[itemIds.length];
		for (int i = 0; i < itemIds.length; i++) {
			try {
				ratings[i] = getRating(userId, itemIds[i]);
			} catch (CFIllegalParameterException e) {
				throw new CFIllegalListParameterException(e.getMessage(), i, e);
			}
		}
		return ratings;
	}

	/**
	 * Returns the ratings given by a user.
	 */
	public ItemRating[] getUserRatingList(int userId)
		throws RemoteException, CFIllegalParameterException {
		if (userId <= 0)
			throw new CFIllegalParameterException("Illegal user " + userId);
		if (userId > dataMgr.getMaxUser())
			return new ItemRating[0];
		cacheUser(userId);
		ItemRating[] ratings = dataMgr.getUserRatingList(userId);
		dataMgr.decUseCount(userId);
		for (int i = 0; i < ratings.length; i++)
			ratings[i] = new ItemRating(userId, ratings[i].getItemID(), ratings[i].getRating());
		return ratings;
	}

	/**
	 * Returns the ratings given to an item.
	 */
	public ItemRating[] getItemRatingList(int itemId)
		throws RemoteException, CFIllegalParameterException {
		if (itemId <= 0)
			throw new CFIllegalParameterException("Illegal item " + itemId);
		return dataMgr.getItemRatingList(itemId);
	}

	/**
	 * Stores a rating, in the cache and (through DBList) in the database.
	 */
	public void setRating(int userId, int itemId, float rating)
		throws RemoteException, CFIllegalParameterException, CFInternalErrorException {
		checkIds(userId, itemId);
		if (rating < dataMgr.getMinRating() || rating > dataMgr.getMaxRating())
			throw new CFIllegalParameterException("Illegal rating " + rating);
		try {
			dataMgr.addRating(new ItemRating(userId, itemId, rating));
		} catch (SQLException e) {
			throw new CFInternalErrorException("DB error in setRating()", e);
		}
		try {
			algorithm.updateUser(userId);
		} catch (CFNotImplementedException e) {
		}
	}

	/**
	 * Stores the ratings in order, up to the first illegal one.
	 * 
	 * @return the number of ratings stored
	 */
	public int setRatingList(ItemRating[] ratings)
		throws RemoteException, CFIllegalListParameterException, CFInternalErrorException {
		if (ratings == null)
			throw new CFIllegalListParameterException("No rating list", 0);
		for (int i = 0; i < ratings.length; i++) {
			try {
				if (ratings[i] == null)
					throw new CFIllegalParameterException("No rating");
				setRating(ratings[i].getUserID(), ratings[i].getItemID(), ratings[i].getRating());
			} catch (CFIllegalParameterException e) {
				throw new CFIllegalListParameterException(e.getMessage(), i, e);
			}
		}
		return ratings.length;
	}

	/**
	 * Removes a rating; a missing rating is ignored.
	 */
	public void removeRating(int userId, int itemId)
		throws RemoteException, CFIllegalParameterException, CFInternalErrorException {
		checkIds(userId, itemId);
		try {
			dataMgr.removeRating(userId, itemId);
		} catch (SQLException e) {
			throw new CFInternalErrorException("DB error in removeRating()", e);
		}
	}

	/**
	 * Removes the user's ratings of the items, up to the first illegal id.
	 */
	public void removeRatingList(int userId, int[] itemIds)
		throws RemoteException, CFIllegalListParameterException, CFInternalErrorException {
		if (itemIds == null)
			throw new CFIllegalListParameterException("No item list", 0);
		for (int i = 0; i < itemIds.length; i++) {
			try {
				removeRating(userId, itemIds[i]);
			} catch (CFIllegalParameterException e) {
				throw new CFIllegalListParameterException(e.getMessage(), i, e);
			}
		}
	}

	/**
	 * Predicts the rating of a user for an item; unknown ids give the error
	 * rating.
	 */
	public ItemPrediction getPredictedRating(int userId, int itemId)
		throws RemoteException, CFIllegalParameterException, CFInternalErrorException {
		checkIds(userId, itemId);
		if (userId > dataMgr.getMaxUser() || itemId > dataMgr.getMaxItem())
			return new ItemPrediction(userId, itemId, dataMgr.getErrRating());
		try {
			dataMgr.checkCachedUser(userId);
		} catch (SQLException e) {
			throw new CFInternalErrorException("DB error in getPredictedRating()", e);
		}
		try {
			return algorithm.predictRating(userId, itemId);
		} catch (CFNotImplementedException e) {
			throw new CFInternalErrorException("getPredictedRating() not implemented", e);
		} finally {
			dataMgr.decUseCount(userId);
		}
	}

	/**
	 * Returns one prediction per item id, in the order of the ids.
	 */
	public ItemPrediction[] getPredictedRatingList(int userId, int[] itemIds)
		throws RemoteException, CFIllegalListParameterException, CFInternalErrorException {
		if (itemIds == null)
			throw new CFIllegalListParameterException("No item list", 0);
		ItemPrediction[] predictions = new ItemPrediction[itemIds.length];
		for (int i = 0; i < itemIds.length; i++) {
			try {
				predictions[i] = getPredictedRating(userId, itemIds[i]);
			} catch (CFIllegalParameterException e) {
				throw new CFIllegalListParameterException(e.getMessage(), i, e);
			}
		}
		return predictions;
	}

	/**
	 * Returns the user's top-N list from offset on, computing it again when
	 * it is missing or ratings were added since.
	 */
	public ItemPrediction[] getRecommendations(int userId, int numRecs, int offset)
		throws RemoteException, CFIllegalParameterException, CFInternalErrorException {
		if (userId <= 0 || userId > dataMgr.getMaxUser() || numRecs <= 0 || offset < 0)
			throw new CFIllegalParameterException("Illegal user " + userId + ", number " + numRecs + " or offset " + offset);
		try {
			dataMgr.checkCachedUser(userId);
			if (!dataMgr.checkCachedTopN(userId) || dataMgr.getAddedRatings(userId) > 0) {
				dataMgr.cacheUserTopN(userId, algorithm.getRecommendations(userId, dataMgr.getNumTopNRecords()));
				dataMgr.resetUserCounter(userId);
			}
			return dataMgr.getCachedTopN(userId, numRecs, offset);
		} catch (SQLException e) {
			throw new CFInternalErrorException("DB error in getRecommendations()", e);
		} catch (CFNotImplementedException e) {
			throw new CFInternalErrorException("getRecommendations() not implemented", e);
		} finally {
			dataMgr.decUseCount(userId);
		}
	}

	/**
	 * Returns the user's recommendations of items of a type, from offset on.
	 */
	public ItemPrediction[] getRecommendationsByType(int userId, int numRecs, int offset, int typeId)
		throws RemoteException, CFIllegalParameterException, CFInternalErrorException {
		if (userId <= 0 || userId > dataMgr.getMaxUser() || numRecs <= 0 || offset < 0
				|| typeId < 0 || typeId > dataMgr.getMaxType())
			throw new CFIllegalParameterException("Illegal user " + userId + ", number " + numRecs
					+ ", offset " + offset + " or type " + typeId);
		try {
			dataMgr.checkCachedUser(userId);
			ItemPrediction[] predictions =
				algorithm.getRecommendationsByType(userId, dataMgr.getNumTopNRecords(), typeId);
			return dataMgr.getTopNByType(userId, numRecs, offset, typeId, predictions);
		} catch (SQLException e) {
			throw new CFInternalErrorException("DB error in getRecommendationsByType()", e);
		} catch (CFNotImplementedException e) {
			throw new CFInternalErrorException("getRecommendationsByType() not implemented", e);
		} finally {
			dataMgr.decUseCount(userId);
		}
	}

	public String getStatistics() throws RemoteException {
		return "Algorithm: " + algorithm + "\n" + dataMgr.getStatistics();
	}

	public String test() throws RemoteException {
		return "CFEngine is up and running";
	}

	/**
	 * Flushes the queued writes and ends the server, shortly after this call
	 * has returned to the client.
	 */
	public void shutdown() throws RemoteException {
		new Thread() {
			public void run() {
				CacheUpdate.setIdle(500);
				dataMgr.shutdown();
			}
		}.start();
	}
}
