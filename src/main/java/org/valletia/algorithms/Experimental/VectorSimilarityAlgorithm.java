package org.valletia.algorithms.Experimental;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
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
 * Predicts from cosine similarity between users' raw rating vectors, optionally weighting items by
 * inverse user frequency.
 */
public class VectorSimilarityAlgorithm implements CFAlgorithm {

	private DataManager dataMgr;
	
	private long NumPredictions = 0;
	private long Time = 0;
		
	private boolean USE_INVERSE_USER_FREQUENCY;	// use inverse user frequency - Breese p5
	private int MAX_NEIGHBORHOOD_SIZE;
	private int totalNumUsers;		// used by inverse user frequency
	private float[] userDenom;		// cached user denominator terms

	private float iufSum;
	private float[] frArray;
	private float[] frrArray;
	
	public VectorSimilarityAlgorithm(DataManager mgr) {
		dataMgr = mgr;
        
        // get parameters
        String pre = "CFServer.alg.vsim.";
        USE_INVERSE_USER_FREQUENCY = SystemProperties.getBoolean(pre+"useIUF", false);
        MAX_NEIGHBORHOOD_SIZE = SystemProperties.getInt(pre+"maxNeighborhoodSize", 50);

        // get stats
        if (USE_INVERSE_USER_FREQUENCY) { init(); }
        
        // initialize user denominator cache
        int maxUser = dataMgr.getMaxUser();
		// -1 marks an entry as not yet computed; a real norm is a square root and never negative.
		userDenom = new float[maxUser+1];
		Arrays.fill(userDenom, -1f);
	}

	
	// internal functions
	private void init() {

		// Precomputes, per user, the IUF-weighted sum of ratings (frArray) and of squared ratings
		// (frrArray), plus the IUF total over all items, for getWeightIUF. Only users with at
		// least one rating count toward totalNumUsers.
		int maxUser = dataMgr.getMaxUser();
		totalNumUsers = 0;
		frArray = new float[maxUser+1];
		frrArray = new float[maxUser+1];
				
		// every user is counted before getIUF divides by the count
		for (int i=0; i<=maxUser; i++) {
			if (dataMgr.getNumRatings(i) > 0) {
				totalNumUsers++;
			}
		}
		for (int i=0; i<=maxUser; i++) {
			float total = 0.0f;
			float squares = 0.0f;
	
			Iterator iter =  dataMgr.getItemList(i);
			
			while (iter.hasNext()) {
				ItemRating ir = (ItemRating) iter.next();
				float r = ir.getRating();	//activeUser's rating of item j
				float iuf = getIUF(ir.getItemID());

				total += iuf * r;
				squares += iuf * r * r;
			}
			
			frArray[i] = total;
			frrArray[i] = squares;
		}
		
		iufSum = 0.0f;
		for (int i=0; i<=dataMgr.getMaxItem(); i++) {
			iufSum += getIUF(i);			
		}		
	}

	/* (non-Javadoc)
	 * @see org.valletia.algorithms.CFAlgorithm#getRecommendationsByType(int, int, int)
	 */
	public ItemPrediction[] getRecommendationsByType(int userID, int num,
			int type) throws SQLException, CFNotImplementedException {
		throw new CFNotImplementedException ("getRecommendationsByType not implemented yet");
	}


	/* (non-Javadoc)
	 * @see org.valletia.algorithms.CFAlgorithm#getRecommendations(int, int)
	 */
	public ItemPrediction[] getRecommendations(int userID, int num)
			throws SQLException, CFNotImplementedException {
		throw new CFNotImplementedException ("getRecommendations not implemented yet");
	}


	/**
	 * Prediction is the weight-averaged raw rating of the top neighbors, without mean-centering or
	 * clamping. Example: weights 0.9 and 0.3 with ratings 4 and 2 give (3.6 + 0.6) / 1.2 = 3.5.
	 */
	public ItemPrediction predictRating (int activeUser, int item) 
		throws CFNotImplementedException
	{
		float numerator = 0.0f;
		float denominator = 0.0f;	// sum of weights

		long startTime = System.currentTimeMillis();
	
		// Get neighbors who have rated item
		Iterator itemRatings = dataMgr.getNeighborhood(item);
		List neighborCoeffs = getSimilarityWeights(activeUser, itemRatings);
		Collections.sort(neighborCoeffs, Collections.reverseOrder());

		// Calculate top n ratings, see Desrosiers paper, page 17
		int numNeighbors = 0;
		
		Iterator iter = neighborCoeffs.iterator();

		while (iter.hasNext()) {
			SimilarityWeight c = (SimilarityWeight) iter.next();
			float rating = dataMgr.getRatingCached(c.getNeighborID(), item);
			float weight = c.getWeight();
			numerator += weight * rating;
			denominator += Math.abs(weight);
			numNeighbors++;
			
			// With MAX_NEIGHBORHOOD_SIZE at 0 or less, this stops after the first neighbor.
			if (numNeighbors >= MAX_NEIGHBORHOOD_SIZE) {
				break;
			}
		}
			
		float retval;
		
		// The denominator is zero when there are no neighbors or all weights are zero; the error
		// rating is returned then.
		if (denominator != 0f) {
			// weighted average of the neighbors' ratings
			retval = numerator / denominator;
		} else {			
			retval = dataMgr.getErrRating();
		}

		long stopTime = System.currentTimeMillis();
		NumPredictions++;
		Time += (stopTime - startTime); 
			
		return new ItemPrediction(activeUser, item, retval);
	}


	public long getAveragePredictionTime() throws CFNotImplementedException
	{
		return Time / NumPredictions;
	}

	
	/**
	 * Returns inverse User Frequency for an item, per Breese equation 9
	 * @param itemID
	 * @return inverse user frequency for an item
	 */
	private float getIUF(int itemID) {
		// check for items that have no raters (if so, return IUF = 0 to avoid NaN's in calculation)
		if (dataMgr.getNumRaters(itemID) == 0) {
			return 0.0f;
		}
		
		// Example: 1000 users and 10 raters give ln(100), about 4.6. An item rated by every user
		// gets 0.
		return (float) Math.log((float) totalNumUsers / dataMgr.getNumRaters(itemID));
	}
	
	
	/**
	 * Euclidean norm of the user's rating vector, cached after the first call. Example: ratings 3
	 * and 4 give 5.
	 */
	private float getUserDenom(int userID) {
		
		// a user added since the start extends the cache
		if (userID >= userDenom.length) {
			int oldLength = userDenom.length;
			userDenom = Arrays.copyOf(userDenom, userID + 1);
			Arrays.fill(userDenom, oldLength, userID + 1, -1f);
		}
		// check cache first
		if (userDenom[userID] < 0f) {	
			// not cached, calculate then and cache
			float accum = 0f;
			ItemRating[] userRatings = dataMgr.getUserRatingList(userID);
	
			for (int i=0; i<userRatings.length; i++) {
				float r = userRatings[i].getRating();
				accum += r*r;
			}
	
			userDenom[userID] = (float) Math.sqrt(accum);
		}
		
		return userDenom[userID];
	}
	
	
	/**
	 * IUF-weighted correlation built from the precomputed sums. Only items rated by both users add
	 * to accum.
	 */
	public SimilarityWeight getWeightIUF(int user0, int user1) {

		// return Breese equation 10 of weights with user (inverse) frequency
		// activeUser = user0
		
		float U = iufSum * frrArray[user0] - frArray[user0]*frArray[user0];
		float V = iufSum * frrArray[user1] - frArray[user1]*frArray[user1];		
		float denom = (float) Math.sqrt(U*V);
		float accum = 0.0f;
		float num;		
		
		Iterator iter = dataMgr.getItemList(user0);
		
		while (iter.hasNext()) {
			ItemRating ir = (ItemRating) iter.next();
			float ourRating = ir.getRating();	//activeUser's rating of item
			float theirRating = dataMgr.getRatingCached(user1, ir.getItemID());		//neighbor's rating of item
			
			if (theirRating != dataMgr.getErrRating()) {				
				accum += getIUF(ir.getItemID()) * ourRating * theirRating;
			}
		}
		
		num = iufSum * accum - frArray[user0]*frArray[user1];
		return new SimilarityWeight(user1, num/denom);
	}
	
	
	
	private SimilarityWeight getWeight (int activeUser, int neighbor) {

		// return similarity weight of two vectors (based on cosine distance)

		float weight = 0.0f;	// Hasler eq. 3.6
		// The norms cover all of each user's ratings, not only shared items, so users who share
		// few items get a small weight.
		float denom = getUserDenom(activeUser) * getUserDenom(neighbor);

		if (denom == 0f) {
			// a user without nonzero ratings - no similarity
			return new SimilarityWeight(neighbor, 0f);
		}

		// calculate correlation, only use common items for computations
		// see Hasler paper eq. 3.6
		ItemRating[] userRatings = dataMgr.getUserRatingList(activeUser);

		for (int i=0; i<userRatings.length; i++) {
			ItemRating activeUserRating = userRatings[i];
			float activeUserRatingVal = activeUserRating.getRating();
			float neighborRatingVal = dataMgr.getRatingCached(neighbor, activeUserRating.getItemID());

			// if neighbor rating is error then skip these items
			if (neighborRatingVal == dataMgr.getErrRating()) {
				continue;
			}

			weight += activeUserRatingVal * neighborRatingVal / denom;				
		}

		return new SimilarityWeight(neighbor, weight);
	}

	
	private List getSimilarityWeights(int activeUser, Iterator neighbors) {
		LinkedList	vals = new LinkedList();

		while (neighbors.hasNext()) {
			ItemRating ir = (ItemRating) neighbors.next();
			
			if (USE_INVERSE_USER_FREQUENCY) {
				vals.add(getWeightIUF(activeUser, ir.getUserID()));
			} else {
				vals.add(getWeight(activeUser, ir.getUserID()));
			}
		}
		return vals;
	}	


	/* (non-Javadoc)
	 * @see org.valletia.algorithms.CFAlgorithm#updateUser(int)
	 */
	public void updateUser(int userID) throws CFNotImplementedException {
		// calculate and cache user data, the ratings having changed
		if (userID < userDenom.length)
			userDenom[userID] = -1f;
		getUserDenom(userID);	
	}

	
	public String toString() {
		return "VectorSimilarityAlgorithm.java\n";
	}

	
	public Stats getTimeStats()
	{
		throw new Error("Unresolved compilation problem: \n\tClass must implement the inherited abstract method CFAlgorithm.getTimeStats()\n");
	}

}
