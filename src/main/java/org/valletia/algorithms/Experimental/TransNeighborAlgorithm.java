package org.valletia.algorithms.Experimental;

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

/**
 * TransNeighborAlgorithm computes neighborhoods paying attention to
 * transitivity. The basic idea is that one can search out and use a user's
 * neighbor's neighbors when defining the user's neighborhood, up to a maximum
 * path length.
 */
public class TransNeighborAlgorithm implements CFAlgorithm {
	private DataManager dataMgr;
	private List[] neighborLists;
	private int MIN_NEIGHBORHOOD_SIZE;
	private int MAX_NEIGHBORHOOD_SIZE;
	private float NEIGHBORHOOD_SIZE_RATIO;
	private int MIN_COMMON_ITEMS;
	private int MAX_COMMON_ITEMS;
	private float MIN_CORRELATION;
	private int maxUser;

	private int MAX_PATH_LENGTH;
	private int PRECOMPUTED_NEIGHBORS;

	/**
	 * Scratch storage for getHorts. It holds one rating list per user ID and is reused across
	 * calls. bucketSize marks which lists belong to the current call.
	 */
	private LinkedList[] buckets;
	private int[] bucketSize;
	private boolean initialized;
	/**
	 * Per-user flags indexed by user ID. They are cleared at the start of every getNeighborhood
	 * call.
	 */
	private boolean[] visited;

	private long Time, NumPredictions;

	/**
	 * Each call to linkToPredictors replaces that user's entry in neighborLists with a freshly
	 * built list.
	 */
	public TransNeighborAlgorithm(DataManager dataMgr) {
		throw new Error(
				"Unresolved compilation problems: \n\tClass must implement the inherited abstract method CFAlgorithm.getTimeStats()\n\tThe method getFloat(String, float) in the type SystemProperties is not applicable for the arguments (String, double)\n\tType mismatch: cannot convert from float to ItemPrediction\n");
	}

	/**
	 * Every per-user array has maxUser + 1 slots, so a user ID indexes it directly.
	 */
	private void initArrays() {
		buckets = new LinkedList[maxUser + 1];
		bucketSize = new int[maxUser + 1];
		visited = new boolean[maxUser + 1];
		neighborLists = new List[maxUser + 1];
		for (int i = 0; i < maxUser; i++)
			neighborLists[i] = new LinkedList();
	}

	private void computeNeighborhoods() {
		Iterator iter = dataMgr.getAllUsers();
		while (iter.hasNext()) {
			int userID = ((Integer) iter.next()).intValue();
			linkToPredictors(userID);
		}
	}

	/**
	 * 
	 * Retrieve recommendations by item type. Not supported by this algorithm.
	 * 
	 * 
	 * 
	 * @param activeUser
	 * 
	 * -- ID of user in database
	 * 
	 * @param n
	 * 
	 * -- number of results returned
	 * 
	 * @param type
	 * 
	 * -- recommendation type
	 * 
	 */

	public ItemPrediction[] getRecommendationsByType(int activeUser, int n,
			int type) throws java.sql.SQLException, CFNotImplementedException {

		throw new CFNotImplementedException(
				"getRecommendationsByType not implemented yet");
	}

	/**
	 * Returns a prediction for every item, with the corresponding item ID and
	 * the predicted rating, sorted with Comp.
	 * 
	 * 
	 * @param activeUser
	 * 
	 * -- ID of user in database
	 * 
	 * @param n
	 * 
	 * -- number of results requested
	 * 
	 */
	public ItemPrediction[] getRecommendations(int activeUser, int n)
			throws java.sql.SQLException, CFNotImplementedException {
		List neighborList;
		Iterator iter, i_index;
		SimilarityWeight w;
		ItemRating r;
		int neighbor;
		float weight, mean;

		// gather weighted ratings
		int maxItem = dataMgr.getMaxItem();
		// Per-item accumulators indexed by item ID. num sums each neighbor's mean-centred rating
		// times its weight, and den sums the weights. Example: weights 0.5 and 0.25 with
		// deviations +2 and -1 give num 0.75 and den 0.75.
		float[] num = new float[maxItem + 1];
		float[] den = new float[maxItem + 1];
		for (int u = 0; u <= maxItem; u++) {
			num[u] = 0;
			den[u] = 0;
		}
		neighborList = neighborLists[activeUser];

		iter = neighborList.iterator();
		while (iter.hasNext()) {
			w = (SimilarityWeight) iter.next();
			neighbor = w.getNeighborID();
			weight = w.getWeight();
			mean = dataMgr.getMeanRatingCached(neighbor);
			i_index = dataMgr.getItemList(neighbor);
			while (i_index.hasNext()) {
				r = (ItemRating) i_index.next();
				// Each neighbor contributes its offset from its own mean, so users who rate on
				// different scales can be combined.
				num[r.getItemID()] += (r.getRating() - mean) * weight;
				den[r.getItemID()] += weight;
			}
		}

		// aggregate ratings
		float activeUserMean = dataMgr.getMeanRatingCached(activeUser);
		// There is one entry for every item ID from 0 through maxItem; n does not limit the
		// length.
		ItemPrediction[] itemPredList = new ItemPrediction[maxItem + 1];

		// compute the predictions
		for (int i = 0; i <= maxItem; i++) {
			// Only items where both num and den are positive get activeUserMean + num/den. With
			// the example above and a mean of 3.0, that is 4.0. All other items, including those
			// no neighbor rated, get 0.
			if (num[i] > 0 && den[i] > 0) {
				itemPredList[i] = new ItemPrediction(0, i, activeUserMean
						+ (num[i] / den[i]));
			} else
				itemPredList[i] = new ItemPrediction(0, i, (float) 0.0);
		}

		// The returned array is ordered by Comp and still contains the zero-valued entries.
		Arrays.sort(itemPredList, new Comp());

		return itemPredList;

	}

	public ItemPrediction predictRating(int activeUser, int item)
			throws CFNotImplementedException {
		throw new Error(
				"Unresolved compilation problem: \n\tType mismatch: cannot convert from float to ItemPrediction\n");
	}

	/**
	 * Updating a user's neighborhood information is not supported by this
	 * algorithm.
	 */
	public void updateUser(int userID) throws CFNotImplementedException {
		throw new CFNotImplementedException("updateUser not yet implemented");
	}

	/**
	 * Return a value indicating the average amount of time that it takes to
	 * compute a prediction.
	 */
	public long getAveragePredictionTime() throws CFNotImplementedException {
		return Time / NumPredictions;
	}

	/**
	 * Return a SimilarityWeight which is a pair (user id, weight) representing
	 * the neighbor's ID and the neighbor's respective weight.
	 */
	public SimilarityWeight getWeight(int activeUser, int neighbor) {
		// The weight sums the co-deviations over items both users rated and divides by the product
		// of the two standard deviations. It is then shrunk when the overlap is small.
		float w = 0;
		int count = 0;
		float r1, r2;
		ItemRating ir;
		Iterator iter;
		float num = 0;
		float mean1, sd1, mean2, sd2;

		mean1 = dataMgr.getMeanRatingCached(activeUser);
		sd1 = dataMgr.getUserSD(activeUser);
		mean2 = dataMgr.getMeanRatingCached(neighbor);
		sd2 = dataMgr.getUserSD(neighbor);
		// A negative mean or SD means the stats could not be read; the weight becomes 0 instead of
		// an error.
		if (mean1 < 0 || sd1 < 0 || mean2 < 0 || sd2 < 0) {
			System.out.println("Error: could not access stats for user "
					+ activeUser + " or " + neighbor + ".");
			return new SimilarityWeight(neighbor, 0.0f);
		}
		// first test for whether either has ratings
		if (sd1 == 0 || sd2 == 0) {
			return new SimilarityWeight(neighbor, 0.0f);
		}

		iter = dataMgr.getItemList(activeUser);
		while (iter.hasNext()) {
			ir = (ItemRating) iter.next();
			r2 = dataMgr.getRatingCached(neighbor, ir.getItemID());
			if (r2 != dataMgr.getErrRating()) {
				// query returned a rating
				count++;
				r1 = ir.getRating();
				num += ((r1 - mean1) * (r2 - mean2));
			}
		}
		w = num / (sd1 * sd2);
		// Below MIN_COMMON_ITEMS shared items the weight is 0. Below MAX_COMMON_ITEMS it is scaled
		// by count / MAX_COMMON_ITEMS; for example, 10 of 50 keeps a fifth.
		if (count < MIN_COMMON_ITEMS) {
			w = 0;
		} else if (count < MAX_COMMON_ITEMS) {
			w *= (float) count / (float) MAX_COMMON_ITEMS;
		}
		return new SimilarityWeight(neighbor, w);
	}

	/**
	 * getNeighborhood returns the neighborhood of a user that provides a rating
	 * for the specified item.
	 */
	private List getNeighborhood(int userID, int itemID) {

		// Searches outward level by level from the user's precomputed neighbors. It stops at the
		// first level holding any user who rated itemID, or after MAX_PATH_LENGTH levels, and
		// returns an empty list if no rater is found.
		int neighborID, distance = 0;
		LinkedList neighbors, neighborQueue;
		Iterator iter;
		SimilarityWeight w;
		float rating;

		neighbors = new LinkedList();

		// initialize visit flags
		for (int i = 0; i <= maxUser; i++) {
			visited[i] = false;
		}
		visited[userID] = true;

		iter = neighborLists[userID].iterator();

		while (neighbors.isEmpty() && distance <= MAX_PATH_LENGTH) {
			neighborQueue = new LinkedList();
			while (iter.hasNext()) {
				w = (SimilarityWeight) iter.next();
				neighborID = w.getNeighborID();
				visited[neighborID] = true;

				rating = dataMgr.getRatingCached(neighborID, itemID);
				if (rating != dataMgr.getErrRating()) {
					neighbors.add(new SimilarityWeight(neighborID, w
							.getWeight()));
				}

				// what to add to the queue
				if (neighbors.isEmpty()) {

					// Expansion happens only while this level has produced no rater. A
					// neighbor-of-neighbor gets the product of the weights along the path, e.g.
					// 0.8 × 0.5 = 0.4.
					Iterator i = neighborLists[neighborID].iterator();
					while (i.hasNext()) {
						SimilarityWeight nw = (SimilarityWeight) i.next();
						if (!visited[nw.getNeighborID()]) {
							visited[nw.getNeighborID()] = true;
							neighborQueue.add(new SimilarityWeight(nw
									.getNeighborID(), w.getWeight()
									* nw.getWeight()));
						}
					}
				}
			}
			distance++;
			iter = neighborQueue.iterator();
		}

		return neighbors;
	}

	/**
	 * Returns a LinkedList consisting of the weights representing all
	 * similarity weights between user and all other related users found in the
	 * iterator.
	 */
	private List getSimilarityWeights(int activeUser, Iterator neighbors) {
		// The iterator must yield ItemRating objects, and each element yields one weight, so a
		// repeated user gets repeated entries.
		LinkedList vals = new LinkedList();

		while (neighbors.hasNext()) {
			ItemRating ir = (ItemRating) neighbors.next();
			vals.add(getWeight(activeUser, ir.getUserID()));
		}

		return vals;
	}

	/**
	 * Create a neighborhood list for specified user.
	 */
	public void linkToPredictors(int userID) {
		List horts;
		List neighborList;
		Iterator iter, hortIter;
		LinkedList hort;
		float weight, thisRating, hortRating, mean1, mean2;
		float sd1, sd2, num;
		int neighbor, hortLen;
		ItemRating ir;
		neighborList = new LinkedList();

		num = 0;
		// Each hort holds one other user's ratings on items userID also rated, so its size is the
		// number of items they share.
		horts = getHorts(userID);
		iter = horts.iterator();
		while (iter.hasNext()) {
			weight = 0;
			num = 0;
			hort = (LinkedList) iter.next();
			hortLen = hort.size();
			hortIter = hort.iterator();
			// getHorts adds only non-empty buckets, so getFirst always finds an element.
			neighbor = ((ItemRating) hort.getFirst()).getUserID();
			mean1 = dataMgr.getMeanRatingCached( userID );
			mean2 = dataMgr.getMeanRatingCached( neighbor );

			while (hortIter.hasNext()) {
				ir = (ItemRating) hortIter.next();
				thisRating = dataMgr.getRatingCached(userID, ir.getItemID());
				hortRating = ir.getRating();
				// A negative value means userID has no cached rating for this item. The item is
				// reported and left out of the sum.
				if (thisRating < 0) {
					System.out.println("Missing rating!");
					System.out.println("User: " + userID + "; Item: "
							+ ir.getItemID() + "; Neighbor: " + ir.getUserID());
				} else
					num += ( thisRating - mean1 ) * ( hortRating - mean2 );
			}
			sd1 = dataMgr.getUserSD( userID );
			sd2 = dataMgr.getUserSD( neighbor );
			
			// a user whose ratings are all equal has no deviation to correlate, as in getWeight
			weight = (sd1 == 0 || sd2 == 0) ? 0 : num / ( sd1 * sd2 );
			
			// An overlap below MAX_COMMON_ITEMS shrinks the weight in proportion; for example, 15
			// shared items out of 60 keeps a quarter.
			if (hortLen < MAX_COMMON_ITEMS) {
				weight *= (float) hortLen / (float) MAX_COMMON_ITEMS;
			}
			neighborList.add(new SimilarityWeight(neighbor, weight));
		}
		// Sorted by SimilarityWeight's natural order, and only the first PRECOMPUTED_NEIGHBORS are
		// kept. subList returns a view backed by the full list.
		Collections.sort(neighborList);
		if (neighborList.size() <= PRECOMPUTED_NEIGHBORS)
			neighborLists[userID] = neighborList;
		else
			neighborLists[userID] = neighborList.subList(0,
					PRECOMPUTED_NEIGHBORS);

	}

	/**
	 * Returns the horts of a user: for every other user who rated some of the
	 * same items, one list holding that user's ratings of those items.
	 */

	private LinkedList getHorts(int userID) {
		// Inverts the user's items into per-rater buckets: every rating of each item the user
		// rated goes into the bucket of the user who gave it.
		Iterator iter, iterU;
		ItemRating currItem, ir;
		int uid;

		iter = dataMgr.getItemList(userID);
		if (!iter.hasNext())
			return new LinkedList();

		// clear buckets
		for (int i = 0; i <= maxUser; i++)
			bucketSize[i] = 0;

		int numRated = 0;
		while (iter.hasNext()) {
			currItem = (ItemRating) iter.next();
			iterU = dataMgr.getNeighborhood(currItem.getItemID());
			while (iterU.hasNext()) {
				ir = (ItemRating) iterU.next();
				uid = ir.getUserID();
				// A zero count means this slot still holds a list from an earlier call, so a new
				// list replaces it before use.
				if (bucketSize[uid] == 0) {
					buckets[uid] = new LinkedList();
				}
				buckets[uid].add(ir);
				bucketSize[uid]++;
			}

			numRated++;
		}

		LinkedList horts = new LinkedList();

		if (numRated == 0)
			return horts;

		for (int i = 0; i <= maxUser; i++) {
			// The user's own bucket is excluded, because it would pair the user with themself.
			if ((bucketSize[i] > 0) && i != userID) {
				horts.add(buckets[i]);
			}
		}

		return horts;

	}

	/**
	 * Returns the name of this recommender algorithm
	 */
	public String toString() {
		return "TransNeighborAlgorithm.java";
	}

	public Stats getTimeStats() {
		throw new Error(
				"Unresolved compilation problem: \n\tClass must implement the inherited abstract method CFAlgorithm.getTimeStats()\n");
	}

}
