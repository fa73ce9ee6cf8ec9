/*
 * Predicts a rating as the most likely discrete value under a Gaussian noise model between users.
 * The constructor fills probTable with normalized noise probabilities. getWeight turns agreement
 * on shared items into a likelihood-style weight for each user. predictRating spreads each
 * weighted neighbor's rating over all candidate ratings and picks the strongest. Weights come
 * either from the item's raters on each call or from a list over all users cached for the last
 * active user.
 */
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

public class PersonalityAlgorithm implements CFAlgorithm {

    private DataManager dataMgr;
    private long NumPredictions = 0;
    private long Time = 0;

    /**
     * Read from the variance property, but used as the spread in exp(-d squared / (2 SIGMA
     * squared)).
     */
    private float SIGMA;
    private int MIN_RATING, MAX_RATING, ERR_RATING, MAX_NEIGHBORHOOD_SIZE;
    private boolean CACHE_LAST_NEIGHBORS;

    /**
     * probTable[j][i] is the normalized chance of rating j given rating i; entries below
     * MIN_RATING stay 0.
     */
    float probTable[][];

    public PersonalityAlgorithm(DataManager dataMgr) {

	    this.dataMgr = dataMgr;

        MIN_RATING = (int) dataMgr.getMinRating();
        MAX_RATING = (int) dataMgr.getMaxRating();
        ERR_RATING = (int) dataMgr.getErrRating();

        String prefix = "CFServer.alg.pd.";
        SIGMA = SystemProperties.getFloat(prefix+"variance", (float) 2.5);
        
        CACHE_LAST_NEIGHBORS = SystemProperties.getBoolean(prefix+"cacheLastNeighbors", false);

        System.out.println("Variance: " + SIGMA);

        MAX_NEIGHBORHOOD_SIZE = SystemProperties.getInt(prefix+"maxNeighborhoodSize", -1);

        probTable = new float[MAX_RATING+1][MAX_RATING+1];

        // Each column i is normalized to sum to 1 over j. Example with ratings 1 to 5 and SIGMA
        // 2.5: for i of 3, the raw values are 1 at distance 0, about 0.92 at distance 1 and about
        // 0.73 at distance 2. These sum to about 4.3, so P(3 given 3) is about 0.23.
        for (int i = MIN_RATING; i <= MAX_RATING; i++) {
            float denom = 0;
            for (int j = MIN_RATING; j <= MAX_RATING; j++) {
                int diff = Math.abs(i - j);
                probTable[j][i] = (float) Math.exp(-diff*diff/(2*SIGMA*SIGMA));
                denom += probTable[j][i];
            }

            for (int j = 0; j <= MAX_RATING; j++)
                probTable[j][i] /= denom;
        }
    }

    public ItemPrediction[] getRecommendationsByType(int activeUser, int n, int type)
        throws SQLException, CFNotImplementedException {

        throw new CFNotImplementedException("getRecommendationsByType not implemented yet");
    }

    public ItemPrediction[] getRecommendations(int activeUser, int n)
        throws SQLException, CFNotImplementedException {

        throw new CFNotImplementedException("getRecommendations not implemented yet");
    }

    public ItemPrediction predictRating(int activeUser, int item)
        throws CFNotImplementedException {

        float numerator = 0;
        float denominator = 0;
        long startTime = System.currentTimeMillis();

        float ratingTotals[] = new float[MAX_RATING+1];
        for (int i = MIN_RATING; i <= MAX_RATING; i++)
            ratingTotals[i] = 0.0f;
            
        // A cached list covers all users; those who did not rate item are skipped below by the
        // error-rating check.
        List neighborWeights = null;
        if (CACHE_LAST_NEIGHBORS) {
            neighborWeights = getSimilarityWeightsCached(activeUser);
        } else {
            Iterator neighborRatings = dataMgr.getNeighborhood(item);
            neighborWeights = getSimilarityWeights(activeUser, neighborRatings);
    	
            // Sorting matters only when the neighborhood is capped, so the cap keeps the front of
            // SimilarityWeight's reverse natural order.
            if (MAX_NEIGHBORHOOD_SIZE != -1)
                Collections.sort(neighborWeights, Collections.reverseOrder());
        }


        int neighborsUsed = 0;
    	Iterator iter = neighborWeights.iterator();
		// With the default of -1 the count never equals the cap, so every neighbor is used.
		while (iter.hasNext() && (neighborsUsed != MAX_NEIGHBORHOOD_SIZE)) {
		    SimilarityWeight w = (SimilarityWeight) iter.next();
		    float rating = dataMgr.getRatingCached(w.getNeighborID(), item);
		    float weight = w.getWeight();

            if ((rating == dataMgr.getErrRating()) ||
                (rating < MIN_RATING) ||
                (rating > MAX_RATING))
                continue;

            // Each usable neighbor adds its weight times the noise chance of every candidate given
            // its rating.
            for (int i = MIN_RATING; i <= MAX_RATING; i++)
                ratingTotals[i] += noiseProb(i, rating) * weight;
            
            neighborsUsed++;
		}

        float denom = 0;
        for (int r = MIN_RATING; r <= MAX_RATING; r++)
            denom += ratingTotals[r];

        // A rating wins only by beating the mean total, so a flat or empty distribution returns
        // ERR_RATING. Example: totals 0.1, 0.2, 0.4, 0.2 and 0.1 have a mean of 0.2, so 3 is
        // chosen.
        int bestR = ERR_RATING;
        float bestTotal = denom / (MAX_RATING - MIN_RATING + 1);

        for (int r = MIN_RATING; r <= MAX_RATING; r++) {
            if (ratingTotals[r] > bestTotal) {
                bestR = r;
                bestTotal = ratingTotals[r];
            }
        }

        long stopTime = System.currentTimeMillis();
        NumPredictions++;
        Time += (stopTime - startTime);
		
		return new ItemPrediction(activeUser, item, bestR);
	}

	public long getAveragePredictionTime() {
		return Time/NumPredictions;
	}

    /**
     * Float ratings are truncated to table indices, so 3.7 reads index 3.
     */
    protected float noiseProb(float r1, float r2) {
        return probTable[(int)r1][(int)r2];
    }


    /**
     * Multiplies (MAX_RATING - MIN_RATING) times probTable[our][their] over the active user's
     * items that neighbor also rated; with none shared, the weight stays 1. Example with ratings 1
     * to 5 and SIGMA 2.5: an exact match at 3 contributes 4 × 0.23, about 0.93.
     */
    public SimilarityWeight getWeight(int activeuser, int neighbor) {
        float prob = 1;
        ItemRating userRatings[] = dataMgr.getUserRatingList(activeuser);
        for (int i = 0; i < userRatings.length; i++) {
            ItemRating ir = userRatings[i];
            float ourRating = ir.getRating();

            float theirRating = dataMgr.getRatingCached(neighbor, ir.getItemID());
            if (theirRating != ERR_RATING)
                prob *= (MAX_RATING - MIN_RATING) * noiseProb(ourRating, theirRating);
        }

        return new SimilarityWeight(neighbor, prob);
    }

    private List getSimilarityWeights(int activeUser, Iterator neighborRatings) {
        LinkedList vals = new LinkedList();
        while(neighborRatings.hasNext()) {
            ItemRating ir = (ItemRating)neighborRatings.next();
            vals.add(getWeight(activeUser, ir.getUserID()));
        }

        return vals;
    }

    /**
     * Cache copy of last list
     */
    int lastUser = -1;
    List similarityWeightList = null;
    /**
     * Returns the same list object while activeUser repeats; a new user rebuilds it from every
     * user ID.
     */
    private List getSimilarityWeightsCached(int activeUser) {
        if (activeUser == lastUser)
            return similarityWeightList;
    
        similarityWeightList = new LinkedList();

        Iterator neighbors = dataMgr.getAllUsers();
        while(neighbors.hasNext()) {
            Integer n = (Integer) neighbors.next();
            similarityWeightList.add(getWeight(activeUser,n.intValue()));
        }

        if (MAX_NEIGHBORHOOD_SIZE != -1)
            Collections.sort(similarityWeightList, Collections.reverseOrder());

        lastUser = activeUser;
        return similarityWeightList;
    }

    public void updateUser(int userID) throws CFNotImplementedException {
        throw new CFNotImplementedException("updateUser not implemented yet");
    }
	public String toString() {
		return ("PersonalityAlgorithm.java\n");
	}

	public Stats getTimeStats() {
		throw new Error("Unresolved compilation problem: \n\tClass must implement the inherited abstract method CFAlgorithm.getTimeStats()\n");
	}
}
