package org.valletia.algorithms.Experimental;

import java.sql.SQLException;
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
 * Predicts by correlating users, weighting each item both users rated by its item-to-item weight
 * for the target item. The item weights are computed once, at construction.
 */
public class UserItemAlgorithm
implements CFAlgorithm {

	private DataManager dataMgr;

	private int MIN_NEIGHBORHOOD_SIZE;
	private int MAX_NEIGHBORHOOD_SIZE;
	private int MIN_COMMON_ITEMS;
	private int MAX_COMMON_ITEMS;
	private float MIN_CORRELATION;

	private long NumPredictions = 0;
	private long Time = 0;
	
	private int maxItem;
	float[][] itemWeights;
	float[] itemAverages;
	

	public UserItemAlgorithm(DataManager mgr) {
		dataMgr = mgr;

		String pre = "CFServer.alg.useritem.";
		MIN_NEIGHBORHOOD_SIZE = SystemProperties.getInt(pre+"minNeighborhoodSize", 5);
		MAX_NEIGHBORHOOD_SIZE = SystemProperties.getInt(pre+"maxNeighborhoodSize", 30);
		MIN_COMMON_ITEMS = SystemProperties.getInt(pre+"minCommonItems", 5);
		MAX_COMMON_ITEMS = SystemProperties.getInt(pre+"maxCommonItems", 60);
		MIN_CORRELATION = SystemProperties.getFloat(pre+"minCorrelation", 0.0f);

		// Order matters: setUpNeighborhoods sets maxItem, which calcItemAverages uses to size its
		// array.
		setUpNeighborhoods();
		calcItemAverages();

	}

	/**
	 * Fills itemWeights with getWeight(item, neighbor). Negative weights are clamped to 0, so only
	 * positively correlated items contribute to the user weights.
	 */
	void setUpNeighborhoods() {
		// initialize neighborhoods

		maxItem = dataMgr.getMaxItem();		
		
		// initialize stats
		itemWeights = new float[maxItem+1][maxItem+1];
		
		for (int item=0; item<=maxItem; item++) {
			for (int neighbor=0; neighbor<=maxItem; neighbor++)  {
				itemWeights[item][neighbor] = getWeight(item, neighbor);
				
				if (itemWeights[item][neighbor] < 0) {
					itemWeights[item][neighbor] = 0f;
				}
			}
		}
	}	

	/**
	 * Returns the correlation of two items multiplied by the number of users counted. Only users
	 * who rated activeitem and also rated neighbor are counted, and each rating is centered on
	 * that user's mean. Example: a correlation of 0.5 over 8 users gives 4.0.
	 */
	public float getWeight (int activeitem, int neighbor) {
		// get weight/coefficient - Desrosiers Equation 5. Number of users who
		// rated both items is stored in the coefficient, for use as a
		// multiplier later
	
		float accum = 0.0f;
		float den1 = 0.0f;
		float den2 = 0.0f;
		float weight = 0.0f;
		int numUsers = 0;
		
		Iterator iter = dataMgr.getNeighborhood(activeitem);
	
		while (iter.hasNext()) {
			
			
			ItemRating ir = (ItemRating) iter.next();
			float ourRating = ir.getRating();
			float neighborRating = dataMgr.getRatingCached(ir.getUserID(), neighbor);			
			
			// if neighbor rating is error then skip these items
			if (neighborRating == dataMgr.getErrRating()) {
				continue;
			}

			// get item averages
			float userMean = dataMgr.getMeanRatingCached(ir.getUserID());
			float ourOffset = ourRating - userMean;
			float theirOffset = neighborRating - userMean;

			// calculate as per formula in Desrosiers paper	
			accum += ourOffset * theirOffset;
			den1 += ourOffset * ourOffset;
			den2 += theirOffset * theirOffset;
			
			numUsers++;
		}
		
		// Either sum of squares is zero when no users were counted or all offsets are zero; the
		// weight then stays 0.
		if (den1 > 0 && den2 > 0) {
			weight = accum / ((float)Math.sqrt(den1)*(float)Math.sqrt(den2));
		} 
		
		return numUsers * weight;
	}	

	/**
	 * Mean rating of each item across its raters. Items without ratings get 0.
	 */
	void calcItemAverages() {
		
		itemAverages = new float[maxItem+1];
		
		for (int i = 0; i <= maxItem; i++)
		{
			float accum = 0.0f;
			int denom = 0;
			
			Iterator iter = dataMgr.getNeighborhood(i);

			while (iter.hasNext()) 
			{
				ItemRating ir = (ItemRating) iter.next();

				accum += ir.getRating();
				
				denom++;
			}
			
			if ( denom > 0 )
			{
				itemAverages[i] = accum / (float) denom;
			}
			else
				itemAverages[i] = 0;
			
		}

	}

	public ItemPrediction[] getRecommendations(int userID, int num)
	throws SQLException, CFNotImplementedException {
		throw new CFNotImplementedException ("getRecommendations not implemented yet");
	}


	public ItemPrediction[] getRecommendationsByType(int userID, int num, int type)
	throws SQLException, CFNotImplementedException {
		throw new CFNotImplementedException ("getRecommendationsByType not implemented yet");
	}


	/**
	 * Prediction is the active user's mean plus the weight-averaged offsets of the strongest
	 * neighbors from their own means, clamped to the rating range.
	 */
	public ItemPrediction predictRating (int activeUser, int item)
	throws CFNotImplementedException {

		float numerator = 0.0f;
		float denominator = 0.0f;

		long startTime = System.currentTimeMillis();
		
		Iterator neighbors = dataMgr.getNeighborhood(item);

		List neighborCoeffs = getSimilarityWeights(activeUser, neighbors, item);

		int numNeighbors = neighborCoeffs.size();

		// abort if there are too few neighbors
		if (numNeighbors < MIN_NEIGHBORHOOD_SIZE) {
			// The error rating; no timing is recorded for it.
			return new ItemPrediction(activeUser, item, dataMgr.getErrRating());
		}
		
		// limit neighborhood size if necessary
		if (MAX_NEIGHBORHOOD_SIZE > 0 && numNeighbors > MAX_NEIGHBORHOOD_SIZE) {
			// A MAX_NEIGHBORHOOD_SIZE of 0 or less disables the cap.
			numNeighbors = MAX_NEIGHBORHOOD_SIZE;
		}

		// sort expects a Comparable object	
		Collections.sort(neighborCoeffs, Collections.reverseOrder());

		// calculate top n ratings, see Desrosiers paper, page 17
		Iterator iter = neighborCoeffs.iterator();
		// Neighbors are visited in reverse natural order of SimilarityWeight, and only the first
		// numNeighbors are used.
		int i = 0;

		while (iter.hasNext())
		{	
			SimilarityWeight w = (SimilarityWeight) iter.next();

			float rating = dataMgr.getRatingCached(w.getNeighborID(), item);			
			float neighborMean = dataMgr.getMeanRatingCached(w.getNeighborID());

			float weight = w.getWeight(); // neighbor weight
			
			numerator += weight * (rating - neighborMean);
			// The denominator sums absolute weights. Example: weights 0.8 and -0.2 with offsets +1
			// and +1 give 0.6 / 1.0, adding 0.6 to the mean.
			denominator += Math.abs(weight);
			
			i++;
			
			if ( i >= numNeighbors )
				break;
		}

		float retval;		

		// i is below MIN_NEIGHBORHOOD_SIZE only when MAX_NEIGHBORHOOD_SIZE caps the count below
		// it.
		if (denominator == 0.0f || i < MIN_NEIGHBORHOOD_SIZE ) {
			retval = dataMgr.getErrRating();			
		} else {			
			float activeUserMean = dataMgr.getMeanRatingCached(activeUser);
			
			retval = activeUserMean + numerator / denominator;
			
			// enforce limits
			if (retval > dataMgr.getMaxRating()) {
				retval = dataMgr.getMaxRating();
			} else if (retval < dataMgr.getMinRating()) {
				retval = dataMgr.getMinRating();
			}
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


	public Stats getTimeStats()
	{
		throw new Error("Unresolved compilation problem: \n\tClass must implement the inherited abstract method CFAlgorithm.getTimeStats()\n");
	}

	/**
	 * Weight between two users: over items both rated, sum the item weight for item times both
	 * mean-centered ratings, then divide by both standard deviations.
	 */
	public SimilarityWeight getWeight (int activeuser,  int neighbor, int item) {
		// get Pearson weight/coefficient - Desrosiers Equation 12

		float accum = 0f;
		float coeff = 0f;

		float activeUserSD = 0f;
		float activeUserMean = 0f;
		float neighborSD = 0f;
		float neighborMean = 0f;

		// get user ratings statistics
		// we want these values to persist for the duration of this function,
		// so hang on to them here
		
		try {
			activeUserMean = dataMgr.getMeanRatingCached(activeuser);
			activeUserSD = dataMgr.getUserSD(activeuser);

			neighborMean = dataMgr.getMeanRatingCached(neighbor);
			neighborSD = dataMgr.getUserSD(neighbor);
		} catch (NullPointerException ex) {
			// Stats left at 0 here make the zero-SD check below return a zero weight.
			System.out.println ("Error in getWeight::Can't get user ratings stats, " + neighbor);
		}
		
		// return 0 if there are problems accessing stats for one or both users

		if (activeUserSD == 0f || neighborSD == 0f) {
			// A zero standard deviation would make coeff divide by zero.
			return new SimilarityWeight(neighbor, 0f);
		} else if (activeUserMean < 0f || activeUserSD < 0f || 
				neighborMean < 0f || neighborSD < 0f) {
			System.out.println ("Error: could not access stats for user " + activeuser + " or " + neighbor + ".");
			
			return new SimilarityWeight(neighbor, 0f);
		}		

		int numCommonItems = 0;
		// calculate correlation
		// only use common items for computations
		// see Desrosiers paper pg. 15

		Iterator iter = dataMgr.getItemList(activeuser);
		
		while (iter.hasNext()) {
			
			ItemRating activeUserRating = (ItemRating) iter.next();
			
			// get neighbor rating for this item
			int currItem = activeUserRating.getItemID();
			float neighborRatingVal = dataMgr.getRatingCached(neighbor, currItem);
		
			// if neighbor rating is error then skip these items
			if (neighborRatingVal == dataMgr.getErrRating()) {
				continue;
			}

			// Only items with a positive item weight count toward the significance threshold.
			// Zero-weight items also add nothing to accum.
			if ( itemWeights[item][currItem] > 0 )
				numCommonItems++;
			
			float activeUserRatingVal = activeUserRating.getRating();
				
			accum += itemWeights[item][currItem] * (activeUserRatingVal - activeUserMean) * (neighborRatingVal - neighborMean);				
		}
			
		coeff = accum / activeUserSD / neighborSD;

		// check correlation constraint
		if (coeff < MIN_CORRELATION) 
			coeff = 0.0f;

		// check significance constraint
		
		// Below MIN_COMMON_ITEMS the weight is dropped; below MAX_COMMON_ITEMS it is scaled
		// linearly. With the defaults of 5 and 60, 30 common items halve the weight, and 60 or
		// more keep it whole.
		if (numCommonItems < MIN_COMMON_ITEMS) {		
			coeff = 0.0f;
		} else if (numCommonItems < MAX_COMMON_ITEMS) {
			// this constraint DEVALUES results - if there are too few results,
			// we can't trust the calculation experimentally
			coeff *= numCommonItems / (float) MAX_COMMON_ITEMS;
		}		

		return new SimilarityWeight(neighbor, coeff);
	}

	private List getSimilarityWeights(int activeUser, Iterator neighbors, int item) {

		LinkedList	vals = new LinkedList();

		// Get the list of neighbors
		while (neighbors.hasNext()) {
			ItemRating neighborInitial = (ItemRating) neighbors.next();
			vals.add(getWeight(activeUser, neighborInitial.getUserID(), item));
		}
		
		return vals;
	}

	/* (non-Javadoc)
	 * @see org.valletia.algorithms.CFAlgorithm#updateUser(int)
	 */
	public void updateUser(int userID) throws CFNotImplementedException {
		throw new CFNotImplementedException ("getRecommendationsByType not implemented yet");
	}	
	
	public String toString() {
		return "UserItemAlgorithm.java\n";
	}

}
