package org.valletia.algorithms;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.RatingArrays;
import org.valletia.server.Stats;
import org.valletia.server.SystemProperties;
import org.valletia.server.UserInfo;

/** Simple Implemenation of the Pearson algorithm. 
 * <br><br>
 * Uses these configuration properties, all read with the prefix CFServer.alg.pearson.
 * <br><br>
 * <b>minNeighborhoodSize, maxNeighborhoodSize, neighborhoodSizeRatio.</b> The predictionRating
 * is calculated with Top-N neighbors instead of Threshold neighbors. The number of neighbors
 * considered is neighborhoodSizeRatio*#neighbors, limited by maxNeighborhoodSize; if it is
 * below minNeighborhoodSize, no prediction is made.
 * <br><br>
 * <b>minCorrelation, minCommonItems, hortRatio, maxCommonItems.</b> Optional. All correlations with less
 * than minCorrelation are zeroed. Neighbors with less than minCommonItems common items (and less than
 * hortRatio*#ratings of the active user) get a zero weight. Weights of neighbors with less than
 * maxCommonItems common items are scaled down.
 * <br><br>
 * <b>cacheLastNeighbors.</b> Keeps the neighbors of the last active user.
 */
public class SimplePearsonAlgorithm implements CFAlgorithm {

	private DataManager dataMgr;

	/** The actual neighborhood size is limited to these values. -1 means no explicit limit.*/
	private int MIN_NEIGHBORHOOD_SIZE, MAX_NEIGHBORHOOD_SIZE;
	
	/** The actual neighborhoodSize is determined using this ratio : neighborhoodSize=neighborhoodSizeRatio*#neighbors
	 *  The default for this is 1.0, therefore all neighbors found are considered.
	 */
	private float NEIGHBORHOOD_SIZE_RATIO;
	
	/** Users sharing less than MIN_COMMON_ITEMS ratings (see also HORT_RATIO) get a zero weight*/
	private int MIN_COMMON_ITEMS;

	/** A neighbor with less than MIN_COMMON_ITEMS common items is only zeroed if the number of common items
	 * is also below HORT_RATIO times the number of ratings of the active user. Default value is 1.
	 */
	private float HORT_RATIO;

	/** Significance weighting - to avoid giving undue importance to users who have a very small number of common items
	 * we multiply each user's weight by the ratio (number_of_common_items)/MAX_COMMON_ITEMS. Default value is
	 * 60, and weight values for neighbours with less common items are reduced.
	 * MAX_COMMON_ITEMS=0 sets this scaling _off_.
	 */
	private int MAX_COMMON_ITEMS;

	/** Only correlations with weight above this value are used. */
	private float MIN_CORRELATION;
	
	/** If this flag is set, the last alterego set is kept in memory each time. The
	 * last activeuser id is checked and if it's the same as the one we're looking for, the saved alterego
	 * set is used.
	 */
	private boolean CACHE_LAST_NEIGHBORS;

	
	/** Stores the number of predictions made */
	private long NumPredictions=0;
	
	/** Stores the time taken for all the prediction */
	private long Time=0;
	
	private Stats timeStats = new Stats();
		

	public SimplePearsonAlgorithm(DataManager dataMgr) {
		this.dataMgr = dataMgr;
		
		// default values...
		final String prefix = "CFServer.alg.pearson.";
		MIN_NEIGHBORHOOD_SIZE = SystemProperties.getInt(prefix + "minNeighborhoodSize", 1);
		MAX_NEIGHBORHOOD_SIZE = SystemProperties.getInt(prefix + "maxNeighborhoodSize", 50);
		NEIGHBORHOOD_SIZE_RATIO = SystemProperties.getFloat(prefix + "neighborhoodSizeRatio", 1);
		HORT_RATIO = SystemProperties.getFloat(prefix + "hortRatio", 1);
		MIN_COMMON_ITEMS = SystemProperties.getInt(prefix + "minCommonItems", 2);
		MAX_COMMON_ITEMS = SystemProperties.getInt(prefix + "maxCommonItems", 60);
		MIN_CORRELATION = SystemProperties.getFloat(prefix + "minCorrelation", 0);
		CACHE_LAST_NEIGHBORS = SystemProperties.getBoolean(prefix + "cacheLastNeighbors", false);
	}
	
	/** stores the last active user id to be less computation-intensive if several successive predictions
	 * and recommendations have to be computed for the same active user.
	 */
	private static int lastActiveUser=-1;
	
	/** stores the last calculated neighbors of the last active user id. */
	private static List lastNeighbors = null;
	
	
	/** Calculates and returns the neighbors of an active user, or fetches them from the cache if
	 * the user is the same as the last time
	 */
	private List getNeighborsCached(UserInfo activeUserInfo) {
		// Only the user id is compared, so a cached list stays in use for that user until a
		// different active user is computed or updateUser clears it. Both fields are static, so
		// all instances share this single-entry cache. The id and its list are read and set
		// together under the class lock; a list is computed and sorted before it is shared.
		synchronized (SimplePearsonAlgorithm.class) {
			if (activeUserInfo.userID==lastActiveUser) {
				return lastNeighbors;
			}
		}
		List neighbors = getSimilarityWeightsTopN(activeUserInfo, dataMgr.getAllUsers());
		// This is the reverse of SimilarityWeight's natural order. predictRating uses the
		// leading entries first.
		Collections.sort(neighbors, Collections.reverseOrder());
		synchronized (SimplePearsonAlgorithm.class) {
			lastNeighbors = neighbors;
			lastActiveUser=activeUserInfo.userID;
		}
		return neighbors;
	}

	/** 
	 * Recommends items of the given type to the active user.
	 *
	 * @param activeUserID the active user
	 * @param numberOfRecommendations the maximum number of recommendations
	 * @param type the item type
	 * @return the recommended items, best first
	 * @throws CFNotImplementedException
	 * @throws SQLException
	 */
	public ItemPrediction[] getRecommendationsByType(int activeUserID, int numberOfRecommendations, int type)
		throws SQLException, CFNotImplementedException {
		
		int maxItem = dataMgr.getMaxItem();
		float[] num = new float[maxItem + 1];
		float[] den = new float[maxItem + 1];
		// marks the items that belong to the type
		int[] typeArr = new int[maxItem + 1];
		
		for (int i = 0; i <= maxItem; i++) {
			num[i] = 0.0f;
			den[i] = 0.0f;
			typeArr[i] = 0;
		}

		// get info on our active user
		UserInfo activeUserInfo = dataMgr.getUserInfo(activeUserID);
		
		// getting the list of items from the Type, so we can stick with them
		Iterator iItem = dataMgr.getCachedTypedItemLists(type);	
		
		ItemPrediction[] tempPredList = new ItemPrediction[dataMgr.getSizeOfTypedItemList(type)+1];
		
		// put to 1 the ones in the typed list
		while (iItem.hasNext()) {
			int myItem = ((Integer) iItem.next()).intValue();
			// Items above maxItem have no ratings, so they are left out.
			if (myItem <= maxItem)
				typeArr[myItem] = 1;
		}
		
		// see if we can get a read lock for the user
		if (activeUserInfo.getReadersLock(true) == false) {
			return new ItemPrediction[0];
		}
		
		List neighborCoeffs;
		if (CACHE_LAST_NEIGHBORS) {
			neighborCoeffs = getNeighborsCached(activeUserInfo);
			// The lock covers only the neighbor computation, which reads the active user's
			// ratings. It is released before neighbors are locked one at a time.
			activeUserInfo.releaseReadersLock();
		}
		else {
			neighborCoeffs = getSimilarityWeightsTopN(activeUserInfo, dataMgr.getAllUsers());
			activeUserInfo.releaseReadersLock();
			Collections.sort(neighborCoeffs, Collections.reverseOrder());
		}
		
		// The cast truncates: 45 neighbors with a ratio of 0.5 give 22. In the recommendation
		// methods this count only gates the minimum.
		int numNeighbors = (int)(neighborCoeffs.size() * NEIGHBORHOOD_SIZE_RATIO);
		
		if (numNeighbors < MIN_NEIGHBORHOOD_SIZE) {
			return new ItemPrediction[0];
		}
			
		Iterator iter = neighborCoeffs.iterator();
		float weight;
		float mean = 0.0f;
		
		// Calculate the rating of all items
		
		// for each neighbor we recommend those items that it liked and we did not
		while (iter.hasNext()) {

			SimilarityWeight w = (SimilarityWeight)iter.next();
			
			weight = w.getWeight();

			// get every neighbor's ratings
			if (w.getNeighborID() == activeUserID) {
				continue;
			}
			
			UserInfo neighborInfo = dataMgr.getUserInfo(w.getNeighborID());
			
			// Missing neighbors and those whose lock fails are skipped without touching the
			// totals.
			if ((neighborInfo == null) || (neighborInfo.getReadersLock(false) == false)) {
				continue;
			}
			mean = neighborInfo.getUserMean();
			// only the neighbor's ratings of items of the type are used
			int[] itemIdsTemp=neighborInfo.getRatings().ids;
			float[] ratingsTemp=neighborInfo.getRatings().ratings;
			for (int j=0; j < neighborInfo.getRatings().getLength(); j++) {
				int aItem = itemIdsTemp[j];
				// an item first rated after maxItem was read has no slot
				if (aItem <= maxItem && typeArr[aItem]>0) {
					float aRating = ratingsTemp[j];
					// Deviations are taken from the neighbor's overall mean, not the mean over
					// items shared with the active user. den needs no absolute value because every
					// weight here is positive.
					num[aItem] += (aRating - mean)*weight;
					den[aItem] += weight;
				}
			}
				
			neighborInfo.releaseReadersLock();
		}

		// This is a placeholder only. The first prediction overwrites slot 0, and with no
		// predictions index stays 0, so the placeholder is never returned.
		tempPredList[0] = new ItemPrediction(0, 0, 0);
		int index=0;
		float activeUserMean = dataMgr.getMeanRatingCached(activeUserID);
	
		// Item id 0 is never recommended because the loop starts at 1.
		for (int j=1; j < num.length; j++) {
			// num>0 keeps only items whose weighted deviation is positive, so every recommended
			// item is predicted above the active user's mean. An item counts as unrated by the
			// active user when getRatingCached returns the error rating.
			if (typeArr[j]>0 && num[j] > 0 && den[j] > 0 &&
				dataMgr.getRatingCached(activeUserID, j)==dataMgr.getErrRating()) {
				tempPredList[index++] = new ItemPrediction(0, j, activeUserMean + num[j]/den[j]);

			}
		}
		
		// sort R by weights
		Arrays.sort(tempPredList, 0, index, new CompPrediction(dataMgr));

		// numberOfRecommendations caps the result length. A negative one makes the array
		// allocation below throw NegativeArraySizeException.
		if (index > numberOfRecommendations) {
			index = numberOfRecommendations;
		}
		
		ItemPrediction[] itemPredList = new ItemPrediction[index];
		
		for (int j=0; j < itemPredList.length; j++) {
			// Clamping happens after sorting and truncation, so ranking uses the unclamped values.
			// With a maximum of 5, predictions of 5.7 and 5.3 both become 5 but keep that order.
			if (tempPredList[j].getPrediction() > dataMgr.getMaxRating()) {
				tempPredList[j] = new ItemPrediction(tempPredList[j].getUserID(), 
						tempPredList[j].getItemID(), dataMgr.getMaxRating());
			}
			if (tempPredList[j].getPrediction() < dataMgr.getMinRating()) {
				tempPredList[j] = new ItemPrediction(tempPredList[j].getUserID(), 
						tempPredList[j].getItemID(), dataMgr.getMinRating());
			}
			itemPredList[j] = tempPredList[j];
		}
		return itemPredList;

	}
	


	public ItemPrediction[] getRecommendations(int activeUser, int numberOfRecommendations) 
			throws SQLException, CFNotImplementedException {
		int maxItem = dataMgr.getMaxItem();
		ItemPrediction tempPredList[] = new ItemPrediction[maxItem+1];
		float num[] = new float[maxItem + 1];
		float den[] = new float[maxItem + 1];
		for (int i = 0; i <= maxItem; i++) {
			num[i] = 0.0f;
			den[i] = 0.0f;
		}
		
		UserInfo activeUserInfo = dataMgr.getUserInfo(activeUser);
		float activeUserMean = dataMgr.getMeanRatingCached(activeUser);
		
		// see if we can get a read lock for the user
		if (activeUserInfo.getReadersLock(true) == false) {
			return new ItemPrediction[0];
		}
		
		List neighborCoeffs;
		if (CACHE_LAST_NEIGHBORS) {
			neighborCoeffs = getNeighborsCached(activeUserInfo);
			activeUserInfo.releaseReadersLock();
		}
		else {
			neighborCoeffs = getSimilarityWeightsTopN(activeUserInfo, dataMgr.getAllUsers());
			activeUserInfo.releaseReadersLock();
			Collections.sort(neighborCoeffs, Collections.reverseOrder());
		}
		
		int numNeighbors = (int)(neighborCoeffs.size() * NEIGHBORHOOD_SIZE_RATIO);
		
		if (numNeighbors < MIN_NEIGHBORHOOD_SIZE) {
			return new ItemPrediction[0];
		}

		Iterator iter = neighborCoeffs.iterator();
		float weight;
		float mean = 0.0f;
		
		// Calculate the rating of all items
		
		while (iter.hasNext()) {

			SimilarityWeight w = (SimilarityWeight)iter.next();
			
			weight = w.getWeight();

			if (w.getNeighborID() == activeUser) {
				continue;
			}
			
			UserInfo neighborInfo = dataMgr.getUserInfo(w.getNeighborID());
			
			if ((neighborInfo == null) || (neighborInfo.getReadersLock(false) == false)) {
				continue;
			}
			mean = neighborInfo.getUserMean();
			
			int[] itemIdsTemp=neighborInfo.getRatings().ids;
			float[] ratingsTemp=neighborInfo.getRatings().ratings;
			for (int j=0; j < neighborInfo.getRatings().getLength(); j++) {
				int aItem = itemIdsTemp[j];
				if (aItem > maxItem) {
					continue; // first rated after maxItem was read
				}
				float aRating = ratingsTemp[j];
				num[aItem] += (aRating - mean) * weight;
				den[aItem] += weight;
				
			}
				
			neighborInfo.releaseReadersLock();
		}

		tempPredList[0] = new ItemPrediction(0, 0, 0.0f);
		int index=0;
		for (int i = 1; i < num.length; i++) {
			if (num[i] > 0 && den[i] > 0 && dataMgr.getRatingCached(activeUser, i)==dataMgr.getErrRating()) {
				tempPredList[index++] = new ItemPrediction(0, i, activeUserMean + num[i]/den[i]);
			}
		}
		
		// sort R by weights
		Arrays.sort(tempPredList, 0, index, new CompPrediction(dataMgr));
		
		if (index > numberOfRecommendations) {
			index = numberOfRecommendations;
		}
		ItemPrediction[] itemPredList = new ItemPrediction[index];
		for (int i=0; i < itemPredList.length; i++) {
			if (tempPredList[i].getPrediction() > dataMgr.getMaxRating()) {
				tempPredList[i] = new ItemPrediction(tempPredList[i].getUserID(), 
						tempPredList[i].getItemID(), dataMgr.getMaxRating());
			}
			if (tempPredList[i].getPrediction() < dataMgr.getMinRating()) {
				tempPredList[i] = new ItemPrediction(tempPredList[i].getUserID(), 
						tempPredList[i].getItemID(), dataMgr.getMinRating());
			}
			itemPredList[i] = tempPredList[i];
		}
		return itemPredList;
	}
	
	public ItemPrediction predictRating(int activeUser, int item) throws CFNotImplementedException {
			
		// numerator and denominator. The score is 
		// meanActiveUserRating + (numerator/denominator).
		
		float numerator = 0.0f;
		float denominator = 0.0f;
		
		// keep track of when the call started
		long startTime = System.currentTimeMillis();
			
		// get info on our active user
		UserInfo activeUserInfo = dataMgr.getUserInfo(activeUser);
		
		// see if we can get a read lock for the user
		if (activeUserInfo.getReadersLock(true) == false) {
			// This and the next early return leave NumPredictions and timeStats unchanged, so only
			// calls that reach the end are timed.
			return new ItemPrediction(activeUser, item, dataMgr.getErrRating());
		}
		float activeUserMean = dataMgr.getMeanRatingCached(activeUser);
		List neighborCoeffs;
		if (CACHE_LAST_NEIGHBORS) {
			neighborCoeffs = getNeighborsCached(activeUserInfo);
			activeUserInfo.releaseReadersLock();
		}
		else {
			neighborCoeffs = getSimilarityWeightsTopN(activeUserInfo, dataMgr.getAllUsers());
			activeUserInfo.releaseReadersLock();
			Collections.sort(neighborCoeffs, Collections.reverseOrder());					
		}
		
		int numNeighbors = (int)(neighborCoeffs.size() * NEIGHBORHOOD_SIZE_RATIO);

		if (numNeighbors < MIN_NEIGHBORHOOD_SIZE) {
			return new ItemPrediction(activeUser, item, dataMgr.getErrRating());
		}

		// A limit of 0 or -1 disables the cap. The cap is applied only here; the recommendation
		// methods use every listed neighbor.
		if ((MAX_NEIGHBORHOOD_SIZE>0) && (numNeighbors > MAX_NEIGHBORHOOD_SIZE)) {
			numNeighbors = MAX_NEIGHBORHOOD_SIZE;
		}
		
		Iterator iter = neighborCoeffs.iterator();
		int neighbor;
		float rating;
		float neighborMean;	// the neighbor's mean rating
		
		int neighborsUsed=0;
		// iterate over each neighbor
		while (iter.hasNext() && (neighborsUsed < numNeighbors)) {

			SimilarityWeight w = (SimilarityWeight)iter.next();
			
			neighbor = w.getNeighborID();
			if (neighbor == activeUser) {
				continue;
			}
			
			// get his rating for the item
			rating = dataMgr.getRatingCached(neighbor, item);
			
			neighborMean = dataMgr.getMeanRatingCached(neighbor);
			
			// get weights c[active][neighbor]
			float weight = w.getWeight();
			
			if (rating == dataMgr.getErrRating()) {
				continue;	// he hasn't rated the item to predict
			}

			// calculate numerator and denominator
			numerator += weight*(rating - neighborMean);
			denominator += Math.abs(weight);
			neighborsUsed++;
		} // iteration over the neighbors
	
		float retval;
		
		// The denominator stays 0 when no listed neighbor rated the item.
		if ((denominator == 0.0) || (neighborsUsed < MIN_NEIGHBORHOOD_SIZE)) {
			retval = dataMgr.getErrRating();
		} else {
			// With an active mean of 3.0, two neighbors with weights 0.8 and 0.4 deviating +1.0
			// and -0.5 from their means give (0.8-0.2)/1.2=0.5. The prediction is 3.5 before
			// clamping.
			retval= activeUserMean + numerator/denominator;
			if (retval > dataMgr.getMaxRating()) {
				retval = dataMgr.getMaxRating();
			} else if (retval < dataMgr.getMinRating()) {
				retval = dataMgr.getMinRating();
			}
		}
		
		// save the stats for calculating the average time for a rating prediction
		long stopTime = System.currentTimeMillis();
		NumPredictions++;
		Time += (stopTime - startTime);
		
		// time is in milliseconds
		timeStats.addNum(stopTime-startTime);
		
		// all done
		return new ItemPrediction(activeUser, item, retval);
	}

	/** Returns the average time taken for predictions (for the calls of predictRating)
	 * 
	 */
	public long getAveragePredictionTime() throws CFNotImplementedException {
		// Long division, truncated to whole milliseconds; 0 before the first prediction.
		if (NumPredictions == 0)
			return 0;
		return Time/NumPredictions;
	}

public SimilarityWeight getWeight(RatingArrays activeUserRatings, int neighbor, int itemId) {
		float weight = 0.0f;
		float combinedSum = 0.0f;	// EXactly SUM(xi*yi)
		float activeSum = 0.0f;
		float activeSqrSum = 0.0f;
		float neighborSum = 0.0f;
		float neighborSqrSum = 0.0f;
		int numCommonItems = 0;
		RatingArrays neighborRatings;
		
		UserInfo neighborUserInfo = dataMgr.getUserInfo(neighbor);
		
		if (neighborUserInfo == null) {
			return new SimilarityWeight(neighbor, 0.0f);
		}
		
		// A neighbor whose lock can't be taken gets weight 0, which getSimilarityWeightsTopN
		// drops. It is skipped for this computation only.
		if (neighborUserInfo.getReadersLock(false) == false) {
			return new SimilarityWeight(neighbor, 0.0f);
		}
		
		neighborRatings = neighborUserInfo.getRatings();
		
		int activeUserNumRatings = activeUserRatings.getLength();
		
		int nborNumRatings = neighborRatings.getLength();
		
		// We calculate the weights (correlations) on the basis of the itemIDs present in 
		// ActiveUserRatings and neighborRatings. We assume that these lists are sorted by itemIDs.
		
		int p=0, q=0;
		// This walks both lists in step, so both ids arrays must be in ascending item order or
		// shared items are missed. Active-side ratings of itemId are skipped, so the item being
		// predicted does not influence the correlation. getSimilarityWeightsTopN passes -1, which
		// excludes nothing when ids are non-negative.
		while ((p < activeUserNumRatings)  && (q < nborNumRatings)) {
			int activeUserItemID = activeUserRatings.ids[p];
			int nborItemID = neighborRatings.ids[q];
			
			if (activeUserItemID==itemId) {
				p++;
				continue;
			}
			
			if (activeUserItemID < nborItemID) {
				p++;
				continue;
			}
			
			if (activeUserItemID > nborItemID) {
				q++;
				continue;
			}
			
			float activeRating = activeUserRatings.ratings[p];
			float neighborRating = neighborRatings.ratings[q];
			
			activeSum += activeRating;
			neighborSum += neighborRating;
	
			activeSqrSum += (activeRating*activeRating);
			neighborSqrSum += (neighborRating*neighborRating);

			combinedSum += (activeRating*neighborRating);

			p++;
			q++;
			numCommonItems++;
		}

		neighborUserInfo.releaseReadersLock();
	
		// need at least two common items to calculate a non-zero weight
		if (numCommonItems < 2) {
			return new SimilarityWeight(neighbor, 0.0f);
		}
		
		// calculate mean rating of the active user and the neighbor considering only the items
		// they have in common.
		float activeUserMean = activeSum/numCommonItems;
		// The means below feed the computational form of Pearson's r over the common items: (Σxy −
		// n·x̄·ȳ) / sqrt((Σx² − n·x̄²)(Σy² − n·ȳ²)). For active ratings 1,2,3 and neighbor ratings
		// 2,4,6: n=3, means 2 and 4, numerator 28−24=4, denominator sqrt(2·8)=4, so the weight is
		// 1.
		float neighborMean = neighborSum/numCommonItems;
		
		//	Calculate the Pearson coefficient.
		weight = (combinedSum - numCommonItems*activeUserMean*neighborMean) / 
			   (float) Math.sqrt( (activeSqrSum - numCommonItems*activeUserMean*activeUserMean) * 
		                    (neighborSqrSum - numCommonItems*neighborMean*neighborMean));
	
		// if the ratings of either user do not vary, weight is NaN
		if (Float.isNaN(weight)) {
			// Zero variance on either side gives 0/0. Such a neighbor gets weight 0 and is then
			// dropped by getSimilarityWeightsTopN.
			weight = 0.0f;
		} else if (weight > 1.0f) {	// sometimes weight is slightly above 1.0
			// Float rounding can push an exact correlation slightly past 1.
			weight = 1.0f;
		}
		
		// correlation values < min_correlation are rejected.
		if (weight < MIN_CORRELATION) {
			weight = 0.0f;
		}
		
		int activeNumRatings = activeUserRatings.getLength();
	
		// few common items: reject the neighbor, otherwise scale the weight down by the number of common items
		if ((numCommonItems < MIN_COMMON_ITEMS) && (numCommonItems < HORT_RATIO*activeNumRatings)) {
			weight = 0.0f;
		} else if (numCommonItems < MAX_COMMON_ITEMS) {
			weight *= ((float)numCommonItems/MAX_COMMON_ITEMS);
		}
	
		return new SimilarityWeight(neighbor, weight);
	}


	/** 
	 * finds the neighborhood for the given item.
	 *
	 * @return an Iterator of those users
	 */
	private Iterator getNeighborhood(int itemID) {
		return dataMgr.getNeighborhood(itemID);
	}

	/**
	 * Calculates the Pearson weights between the active user and the given neighbors and
	 * returns those with a positive weight.
	 */
	private List getSimilarityWeightsTopN(UserInfo activeUserInfo, Iterator neighbors) {
		LinkedList vals = new LinkedList();
		
		RatingArrays activeUserRatings = activeUserInfo.getRatings();
		
		while (neighbors.hasNext()) {

			Integer n = (Integer)neighbors.next();
			if (n.intValue() == activeUserInfo.userID) {
				continue;
			}
			
			SimilarityWeight w = getWeight(activeUserRatings, n, -1);
			
			// Zero and negative correlations are discarded, so every weight used by the prediction
			// code is positive.
			if (w.getWeight() > 0) {
				vals.add(w);
			}
		}
		
		return vals;
	}
	
	/**
	 * User 'userID' was updated: the cached neighbors are no longer valid.
	 */
	public void updateUser(int userID) throws CFNotImplementedException {
		synchronized (SimplePearsonAlgorithm.class) {
			lastActiveUser = -1;
		}
	}

	public String toString() {
		return "SimplePearsonAlgorithm.java\n";
	}
	
	public Stats getTimeStats() {
		return timeStats;
	}


}
