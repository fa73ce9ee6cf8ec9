package org.valletia.algorithms.Experimental;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;
import org.valletia.algorithms.SimilarityWeight;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.ItemRating;
import org.valletia.server.Stats;
import org.valletia.server.SystemProperties;

/**
 * UserItem2Algorithm is a combination collaborative filtering algorithm that
 * analyses the similarities between both users and items.
 * 
 * Note: This algorithm is still experimental.
 */
public class UserItem2Algorithm implements CFAlgorithm {
	private DataManager dataMgr;
	private long NumPredictions = 0, Time = 0;
	private int MAX_COMMON_ITEMS;
	private int MAX_NEIGHBORHOOD_SIZE;
	private int MAX_RELEVANT_ITEMS;
	private int MODEL_SIZE;
	private int MIN_COMMON_USERS;
	private int MAX_COMMON_USERS;
	private int maxItem;
	List[] neighborLists;

	public UserItem2Algorithm(DataManager dataMgr) {
		// get parameters
		this.dataMgr = dataMgr;

		// All tuning values are read from SystemProperties keys under this prefix. The second
		// argument of each call is the default value.
		String prefix = "CFServer.alg.useritem2.";
		MAX_COMMON_ITEMS = SystemProperties.getInt(prefix + "maxCommonItems",
				60);
		MAX_RELEVANT_ITEMS = SystemProperties.getInt(prefix
				+ "maxRelevantItems", 30);
		MAX_NEIGHBORHOOD_SIZE = SystemProperties.getInt(prefix
				+ "maxNeighborhoodSize", 50);
		MODEL_SIZE = SystemProperties.getInt(prefix + "modelSize", -1);
		MIN_COMMON_USERS = SystemProperties.getInt(prefix + "minCommonUsers",
				2);
		MAX_COMMON_USERS = SystemProperties.getInt(prefix + "maxCommonUsers",
				1);
		setUpNeighborhoods();
	}

	void setUpNeighborhoods() {
		throw new Error(
				"Unresolved compilation problem: \n\tThe method getItemCoeff(int, int) is undefined for the type UserItem2Algorithm\n");
	}

	/**
	 * Indexed by item ID, so itemID must be within neighborLists and its entry must be filled.
	 */
	private Iterator getNeighborhood(int itemID) {
		return neighborLists[itemID].iterator();
	}

	public ItemRating[] getRecommendations_2(int activeUser, int n)
			throws java.sql.SQLException, CFNotImplementedException {
		throw new Error(
				"Unresolved compilation problem: \n\tThe return type is incompatible with CFAlgorithm.getRecommendations(int, int)\n");
	}

	/**
	 * The body of this method was lost with getRecommendations_2, whose return type does not fit
	 * CFAlgorithm.
	 */
	public ItemPrediction[] getRecommendations(int activeUser, int n)
			throws SQLException, CFNotImplementedException {
		throw new CFNotImplementedException("getRecommendations not implemented");
	}

	public ItemPrediction[] getRecommendationsByType(int activeUser, int n,
			int type) throws SQLException, CFNotImplementedException {
		throw new Error("Unresolved compilation problem: \n\tUnreachable code\n");
	}

	public ItemPrediction predictRating(int activeUser, int item)
			throws CFNotImplementedException {
		throw new Error(
				"Unresolved compilation problems: \n\tThe method getUserID() is undefined for the type SimilarityWeight\n\tThe method getUserID() is undefined for the type SimilarityWeight\n");
	}

	/**
	 * Updating a user's neighborhood information is not supported by this
	 * algorithm.
	 */
	public void updateUser(int userID) throws CFNotImplementedException {
		throw new CFNotImplementedException("updateUser not yet implemented");
	}

	/**
	 * getAveragePredictionTime returns the average time to calculate
	 * predictions.
	 */
	public long getAveragePredictionTime() throws CFNotImplementedException {
		return Time / NumPredictions;
	}

	private SimilarityWeight getItemWeight(int activeitem, int neighborID) {
		throw new Error(
				"Unresolved compilation problem: \n\tType mismatch: cannot convert from double to float\n");
	}

	/**
	 * getUserWeight returns the similarity weight between the user owning
	 * <b>userItems</b> and the given neighbor.
	 */
	private SimilarityWeight getUserWeight(List userItems, int neighbor) {
		float accum = 0;
		float weight = 0;
		if (userItems.isEmpty()) {
			return new SimilarityWeight(neighbor, 0);
		}
		// The active user is taken from the first rating, so userItems must hold ratings of a
		// single user. An empty list yields weight 0 before this line is reached.
		int activeUser = ((ItemRating) userItems.get(0)).getUserID();
		float activeUserSD = dataMgr.getUserSD(activeUser);
		float activeUserMean = dataMgr.getMeanRatingCached(activeUser);
		float neighborSD = dataMgr.getUserSD(neighbor);
		float neighborMean = dataMgr.getMeanRatingCached(neighbor);
		Iterator iter;
		float neighborRatingVal, activeUserRatingVal;
		ItemRating activeUserRating;
		int numCommonItems = 0;

		// Only items both users rated add to accum, but the divisor is the full SD product
		// whatever the overlap.
		iter = userItems.iterator();
		while (iter.hasNext()) {
			activeUserRating = (ItemRating) iter.next();
			neighborRatingVal = dataMgr.getRatingCached(neighbor,
					activeUserRating.getItemID());
			if (neighborRatingVal != dataMgr.getErrRating()) {
				// query returned a rating
				numCommonItems++;
				activeUserRatingVal = activeUserRating.getRating();
				accum += (activeUserRatingVal - activeUserMean)
						* (neighborRatingVal - neighborMean);
			}
		}

		// now divide by the stddev to get the corr coeff
		weight = accum / activeUserSD / neighborSD;

		// negative correlations count as zero
		if (weight < 0)
			weight = (float) 0;

		// scale down weights based on few common items
		if (numCommonItems < MAX_COMMON_ITEMS)
			weight *= (float) numCommonItems / MAX_COMMON_ITEMS;

		// With the default maxCommonItems of 60, 20 shared items keep a third of the correlation.
		// Negative correlations have already been set to 0 before this scaling.
		return new SimilarityWeight(neighbor, weight);

	}

	private List getSimilarityWeights(List userItems, Iterator neighbors) {
		throw new Error(
				"Unresolved compilation problem: \n\tThe method getUserCoeff(List, int) is undefined for the type UserItem2Algorithm\n");
	}

	/**
	 * Returns the name of this recommendation algorithm.
	 */
	public String toString() {
		return "UserItem2Algorithm.java\n";
	}

	public Stats getTimeStats() {
		throw new Error(
				"Unresolved compilation problem: \n\tClass must implement the inherited abstract method CFAlgorithm.getTimeStats()\n");
	}
}// end class UserItem2Algorithm
