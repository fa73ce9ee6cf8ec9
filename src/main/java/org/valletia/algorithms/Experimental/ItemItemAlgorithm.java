/*
 * Predicts and recommends items for a user with item-item collaborative filtering, built once at
 * construction. The constructor reads its settings and then fills two tables: each item's list of
 * positively weighted neighbor items, scored by adjusted cosine similarity in getWeight, and each
 * item's mean rating. Both tables must exist before any prediction call. predictRating walks one
 * item's neighbor list over the user's own ratings. The two recommendation methods push each rated
 * item's offset out to all its neighbors, rank the results and clamp them to the rating range.
 */
package org.valletia.algorithms.Experimental;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;
import org.valletia.algorithms.CompPrediction;
import org.valletia.algorithms.SimilarityWeight;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.ItemRating;
import org.valletia.server.Stats;
import org.valletia.server.SystemProperties;
import org.valletia.server.SystemUtils;

/**
 *
 * Item-item collaborative filtering.
 * <p>
 * Similarities between items are computed with adjusted cosine similarity
 * (ratings offset by each user's mean rating). Predictions can optionally be
 * made as offsets from the item averages.
 */
public class ItemItemAlgorithm implements CFAlgorithm {

	/**
	 *
	 * Maximum number of items used from a neighborhood when predicting
	 */
	private int MAX_NEIGHBORHOOD_SIZE;

	/**
	 * Cap on each stored neighbor list after sorting; zero or below keeps every positively
	 * weighted neighbor, and the default is -1.
	 */
	private int MODEL_SIZE;

	/**
	 *
	 * Minimum number of common users to be considered
	 *
	 * -1 = no min
	 */
	private int MIN_COMMON_USERS;


	/**
	 *
	 * Maximum number of common users.  Used for weight discounting.
	 *
	 * -1 = no max
	 */
	private int MAX_COMMON_USERS;

	/**
	 * When true, ratings enter as offsets from their item averages and the predicted item's own
	 * average is added back; when false, raw ratings are averaged by weight.
	 */
	private boolean DISCOUNT_ITEM_AVERAGE;

	private DataManager dataMgr;
	private int maxItem;
	/**
	 * Indexed by item ID from 0 to maxItem; each entry holds SimilarityWeight objects with
	 * positive weight, or an empty list for items nobody rated.
	 */
	List neighborLists[];
	/**
	 * Mean rating per item ID, or 0 for items without ratings.
	 */
	float itemAverages[];
	
	/**
	 * Running count and total milliseconds of predictRating calls, used to compute the average
	 * prediction time.
	 */
	private long NumPredictions = 0;
	private long Time = 0;

	public ItemItemAlgorithm(DataManager dataMgr) {
		String prefix = "CFServer.alg.item.";
		this.dataMgr = dataMgr;

		MAX_NEIGHBORHOOD_SIZE =
            SystemProperties.getInt(prefix+"maxNeighborhoodSize", 30);

	    MODEL_SIZE =
	        SystemProperties.getInt(prefix+"modelSize", -1);

		MIN_COMMON_USERS =
            SystemProperties.getInt(prefix+"minCommonUsers", 2);

		MAX_COMMON_USERS =
            SystemProperties.getInt(prefix+"maxCommonUsers", 1);

		DISCOUNT_ITEM_AVERAGE =
            SystemProperties.getBoolean(prefix+"discountItemAverage", true);

		// Both tables are filled only here, so ratings added later do not change the model.
		setUpNeighborhoods();
		calcItemAverages();
	}

    /**
     * Compares every rated item with every item ID, so it can make up to (maxItem+1) squared
     * getWeight calls, each scanning the item's raters. The item itself is not skipped, and it is
     * kept if its weight to itself is positive.
     */
    private void setUpNeighborhoods() {
        System.out.println("Setting up neighborhoods...");

        maxItem = dataMgr.getMaxItem();
        neighborLists = new List[maxItem+1];

        for (int item = 0; item <= maxItem; item++) {
            List neighbors = new LinkedList();
            if (dataMgr.getNumRaters(item) != 0) {
                for (int neighbor = 0; neighbor <= maxItem; neighbor++) {
                    SimilarityWeight w = getWeight(item, neighbor);
                    if (w.getWeight() > 0)
                        neighbors.add(w);
                }

                // Sorted into the reverse of SimilarityWeight's natural order before truncation,
                // so the MODEL_SIZE cut keeps the front of that order.
                Collections.sort(neighbors, Collections.reverseOrder());
                if ((MODEL_SIZE > 0) && (neighbors.size() > MODEL_SIZE))
                    neighbors = neighbors.subList(0, MODEL_SIZE);

                // Copying into a Vector stores a standalone list instead of the subList view.
                neighborLists[item] = (new Vector(neighbors));
            } else
                neighborLists[item] = neighbors;
        }
    }

    /**
     * Averages each item's ratings from dataMgr.getNeighborhood; for example, ratings 3, 4 and 5
     * give 4. Items without ratings get 0 rather than a division by zero.
     */
    private void calcItemAverages() {
        itemAverages = new float[maxItem+1];
        for (int i = 0; i <= maxItem; i++) {
            float accum = 0;
            int denom = 0;

            Iterator itemRatings = dataMgr.getNeighborhood(i);
            while (itemRatings.hasNext()) {
                ItemRating ir = (ItemRating) itemRatings.next();
                accum += ir.getRating();
                ++denom;
            }

            if (denom > 0)
                itemAverages[i] = accum / denom;
            else
                itemAverages[i] = 0;
        }
    }

    private Iterator getNeighborhood(int itemID) {
        return neighborLists[itemID].iterator();
    }

	/**
	 * Uses the same scoring as getRecommendations, but the candidate items come from the cached
	 * typed item list for the type instead of every item ID.
	 */
	public ItemPrediction[] getRecommendationsByType(int activeUser, int n, int type) throws SQLException, CFNotImplementedException {
	
		int maxItem = neighborLists.length;
		float num[] = new float[maxItem+1];
		float den[] = new float[maxItem+1];
		Arrays.fill(num, 0);
		Arrays.fill(den, 0);

		long time1 = System.currentTimeMillis();
		int size = dataMgr.getSizeOfTypedItemList(type);
		long time2 = System.currentTimeMillis();

		ItemRating userItems[] = dataMgr.getUserRatingList(activeUser);
		for (int i = 0; i < userItems.length; i++) {
			ItemRating ir = userItems[i];
			int itemID = ir.getItemID();
			// Rated items outside the neighbor table are only logged and add nothing.
			if (itemID < maxItem && neighborLists[itemID] != null) {
				// Each neighbor collects weight times this offset. Example: the user rated A as 5
				// and A averages 4, so the offset is 1. A neighbor B of weight 0.5 gets num 0.5
				// and den 0.5, and is predicted at B's average plus 1. With discountItemAverage off,
				// the offset is the rating itself and no average is added back.
				float offset = DISCOUNT_ITEM_AVERAGE ? ir.getRating() - itemAverages[itemID] : ir.getRating();
				Iterator itemNeighbors = getNeighborhood(itemID);
				while (itemNeighbors.hasNext()) {
					SimilarityWeight sw = (SimilarityWeight)itemNeighbors.next();
					float weight = sw.getWeight();
					int neighborID = sw.getNeighborID();

					num[neighborID] += weight * offset;
					den[neighborID] += weight;
				}
			} else
				SystemUtils.printDebug("Unknown itemID " + itemID + " in ItemItem.getRecommendations()");
		}
	
		int index = 0;
		// Sized from the typed list's reported size plus one spare slot.
		ItemPrediction predList[] = new ItemPrediction[size + 1];

		Object[] typedIt = dataMgr.getCachedTypedItemList(type).toArray();

		for (int i = 0; i < typedIt.length; ++i) {
			int v = (Integer)typedIt[i];
			// Skips items the user already rated and items that no rated item reaches, whose den
			// is still 0.
			if ((dataMgr.getRatingCached(activeUser, v) == dataMgr.getErrRating()) && (den[v] != 0))
				predList[index++] = new ItemPrediction(activeUser, v, (DISCOUNT_ITEM_AVERAGE ? itemAverages[v] : 0)+(num[v]/den[v]));
		}

		Arrays.sort(predList, 0, index, new CompPrediction(dataMgr));

		// Clamping happens after sorting and truncation, so the ranking uses unclamped values.
		if (index > n)
			index = n;
		
		ItemPrediction returnList[] = new ItemPrediction[index];
		for (int i = 0; i < returnList.length; i++) {
			if (predList[i].getPrediction() > dataMgr.getMaxRating())
				predList[i] = new ItemPrediction(predList[i].getUserID(), predList[i].getItemID(), dataMgr.getMaxRating());
			if (predList[i].getPrediction() < dataMgr.getMinRating())
				predList[i] = new ItemPrediction(predList[i].getUserID(), predList[i].getItemID(), dataMgr.getMinRating());
			returnList[i] = predList[i];
		}
		return returnList;
	}

	/**
	 * Each candidate's prediction is num over den, plus its own average when discounting. Example:
	 * two rated items reach item X with weights 0.6 and 0.2 and offsets 1 and -1, giving num 0.4
	 * and den 0.8, so X gets its average plus 0.5.
	 */
	public ItemPrediction[] getRecommendations(int activeUser, int n) throws SQLException, CFNotImplementedException {
		int maxItem = neighborLists.length;
		float num[] = new float[maxItem+1];
		float den[] = new float[maxItem+1];
		Arrays.fill(num, 0);
		Arrays.fill(den, 0);

		ItemRating userRatings[] = dataMgr.getUserRatingList(activeUser);
		for (int i = 0; i < userRatings.length; i++) {
			ItemRating ir = userRatings[i];
			int itemID = ir.getItemID();
			if (itemID < maxItem && neighborLists[itemID] != null) {
				float offset = DISCOUNT_ITEM_AVERAGE ? ir.getRating() - itemAverages[itemID] : ir.getRating();
				Iterator itemNeighbors = getNeighborhood(itemID);
				while (itemNeighbors.hasNext()) {
					SimilarityWeight sw = (SimilarityWeight)itemNeighbors.next();
					float weight = sw.getWeight();
					int neighborID = sw.getNeighborID();

					num[neighborID] += weight * offset;
					den[neighborID] += weight;
				}
			} else
				SystemUtils.printDebug("Unknown itemID " + itemID + " in ItemItem.getRecommendations()");
		}
	
		int index = 0;
		ItemPrediction predList[] = new ItemPrediction[maxItem + 1];
		for (int i = 0; i <= maxItem; i++) {
			if ((dataMgr.getRatingCached(activeUser, i) == dataMgr.getErrRating()) && (den[i] != 0)) {
				predList[index++] = new ItemPrediction(activeUser, i, (DISCOUNT_ITEM_AVERAGE ? itemAverages[i] : 0)+(num[i]/den[i]));
			}
		}

		Arrays.sort(predList, 0, index, new CompPrediction(dataMgr));

		if (index > n)
			index = n;
		
		ItemPrediction returnList[] = new ItemPrediction[index];
		for (int i = 0; i < returnList.length; i++) {
			if (predList[i].getPrediction() > dataMgr.getMaxRating())
				predList[i] = new ItemPrediction(predList[i].getUserID(), predList[i].getItemID(), dataMgr.getMaxRating());
			if (predList[i].getPrediction() < dataMgr.getMinRating())
				predList[i] = new ItemPrediction(predList[i].getUserID(), predList[i].getItemID(), dataMgr.getMinRating());
			returnList[i] = predList[i];
		}
		return returnList;
	}


    /**
     * Uses only the neighbors the user has rated, in stored list order, and stops after
     * MAX_NEIGHBORHOOD_SIZE of them. Example with discounting: weights 0.8 and 0.2, ratings 5 and
     * 2, and averages 4 and 3 give num 0.6 and den 1.0; an item average of 3.5 then yields 4.1.
     */
    public ItemPrediction predictRating(int activeUser, int item)
	    throws CFNotImplementedException {
        float numerator = 0;
        float denominator = 0;
        long startTime = System.currentTimeMillis();
        int neighborsUsed = 0;

        Iterator iter = getNeighborhood(item);
		while (iter.hasNext()) {
		    SimilarityWeight sw = (SimilarityWeight) iter.next();
		    float weight = sw.getWeight();

		    float rating =
                dataMgr.getRatingCached(activeUser, sw.getNeighborID());
            // Unrated neighbors are skipped and do not count toward the cap.
            if (rating == dataMgr.getErrRating())
                continue;

            if (DISCOUNT_ITEM_AVERAGE)
                numerator += weight * (rating - itemAverages[sw.getNeighborID()]);
            else
                numerator += weight * rating;
            denominator += weight;

            neighborsUsed++;
            if (neighborsUsed >= MAX_NEIGHBORHOOD_SIZE)
                break;
		}

        float retval;
        if (denominator != 0) {
            if (DISCOUNT_ITEM_AVERAGE)
                retval = itemAverages[item] + numerator / denominator;
            else
                retval = numerator / denominator;

            if (retval > dataMgr.getMaxRating())
                retval = dataMgr.getMaxRating();
            else if (retval < dataMgr.getMinRating())
                retval = dataMgr.getMinRating();
        } else
            retval = dataMgr.getErrRating();

        long stopTime = System.currentTimeMillis();
	    NumPredictions++;
	    Time += (stopTime - startTime);
		
		return new ItemPrediction(activeUser, item, retval);
	}

	/**
	 * Does nothing; the tables stay as built in the constructor.
	 */
	public void updateUser(int userID) throws CFNotImplementedException {
	}

	public long getAveragePredictionTime() throws CFNotImplementedException {
		return Time/NumPredictions;
	}

    /**
     * Compute similarity between two items using adjusted cosine
     * similarity.
     */
    public SimilarityWeight getWeight(int activeitem, int neighbor) {
        // Walks the active item's raters, keeps users who also rated neighbor, and centers both
        // ratings on that user's mean. The weight is the sum of products over the product of the
        // root sums of squares, so it lies between -1 and 1.
        float accum = 0;
        float den1 = 0;
        float den2 = 0;
        int numUsers = 0;

        Iterator itemRatings = dataMgr.getNeighborhood(activeitem);
        while (itemRatings.hasNext()) {
            ItemRating ir = (ItemRating) itemRatings.next();
            float ourRating = ir.getRating();
            float neighborRating = dataMgr.getRatingCached(ir.getUserID(), neighbor);
            if (neighborRating == dataMgr.getErrRating())
                continue;

            float userMean = dataMgr.getMeanRatingCached(ir.getUserID());

            float ourOffset = ourRating - userMean;
            float theirOffset = neighborRating - userMean;

            accum += ourOffset * theirOffset;
            den1 += ourOffset * ourOffset;
            den2 += theirOffset * theirOffset;

            ++numUsers;
        }

        float weight;
        // If either side's offsets are all zero, the cosine is undefined and the weight is 0.
        if ((den1 > 0) && (den2 > 0))
            weight = accum / ((float)Math.sqrt(den1) * (float)Math.sqrt(den2));
        else
            weight = 0;

        if (numUsers < MIN_COMMON_USERS)
            weight = 0;

        // Too few shared users scales the weight down linearly: with a max of 50, 10 shared users
        // turn a cosine of 0.8 into 0.16. With the default max of 1, only the zero-user case is
        // touched.
        if (numUsers < MAX_COMMON_USERS)
            weight *= (float) numUsers / MAX_COMMON_USERS;

        return new SimilarityWeight(neighbor, weight);
    }


	public String toString() {
		return ("ItemItemAlgorithm.java\n");
	}

	public Stats getTimeStats() {
		throw new Error("Unresolved compilation problem: \n\tClass must implement the inherited abstract method CFAlgorithm.getTimeStats()\n");
	}
}
