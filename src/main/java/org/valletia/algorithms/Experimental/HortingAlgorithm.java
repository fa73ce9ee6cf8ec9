package org.valletia.algorithms.Experimental;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;
import org.valletia.algorithms.CompPrediction;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.ItemRating;
import org.valletia.server.Stats;
import org.valletia.server.SystemProperties;
import org.valletia.server.SystemUtils;

/**
 * This algorithm implements a horting-based collaborative filtering
 * algorithm.
 *
 * Every user is linked to a list of predictors (users that hort the
 * user) through a linear transform of their ratings.  A prediction is
 * computed by combining the graph edges on the fly.
 *
 * There are a number of parameters which can be changed.  The
 * parameters along with their default values are listed below.
 *
 *     - hortRatio: 0.1 - horting ratio between two users
 *     - maxDistance: 1.0 - maximum distance allowed for a predictor
 *     - minMatch: 2 - minimum number of overlapping items between two users
 *     - maxMatch: 5 - number of overlapping items above which two users always hort
 *     - maxPathLength: 4 - maximum path length in the graph
 *     - minNeighbors: 1 - minimum number of predictors to consider.  stop searching for more predictors after we reach this min
 *     - maxNeighbors: 60 - maximum number of predictors to consider.  stop search for more predictors after we reach this max
 *     - useNegativeCoeffs: false - should the algorithm use transforms with negative coeffs
 *     - maxPredictors: 1000 - maximum number of predictors per user
 *     - distanceWeighting: none - should we weight distances.  "none" will not weight.
 *
 */
public class HortingAlgorithm implements CFAlgorithm {

    // cfserver objects
    private DataManager dataMgr;

    /**
     * Indexed by user id from 0 to maxUser; each entry holds that user's predictors as Transforms,
     * nearest first.
     */
    private ArrayList neighborLists;

    // system parameters
    private float HORT_RATIO;
    private float MAX_MATCH;
    private float MIN_MATCH;
    private float MAX_DISTANCE;
    private float MAX_PATH_LENGTH;
    private int MIN_NEIGHBORS;
    private int MAX_NEIGHBORS; // maximum number of predictors to consider
    private boolean USE_NEGATIVE_COEFFS;
    private int MAX_PREDICTORS;
    private int DISTANCE_WEIGHTING;

    private static final int LINEAR_WEIGHT = 0; // distance divided by the number of common items
    private static final int LOG_WEIGHT = 1;
    private static final int NO_WEIGHT = 2;
    private static final int SQRT_WEIGHT = 3;

    private int MIN_RATING;
    private int MAX_RATING;

    // horting arrays
    private int maxUser;
    private LinkedList[] buckets;
    private int[] bucketSize;

    // flag to indicate if the arrays have been initialized
    private boolean initialized;

    private int[][] st_transform_base;
    private boolean[] visited;

    // Statistics
    private long NumPredictions = 0;
    private long Time = 0;

    // Timing variables used by buildGraph
    long hortTime = 0;
    long predictTime = 0;


    /**
     * Creates a new HortingAlgorithm object using the given
     * DataManager and builds the graph of predictors.
     */
    public HortingAlgorithm(DataManager dataMgr) {
        // set dataMgr
        this.dataMgr = dataMgr;
        // set all parameters
        loadProperties();

        maxUser = dataMgr.getMaxUser();

        // initialize neighborList array
        neighborLists = new ArrayList(maxUser+1);
        for (int i=0; i<=maxUser; i++)
            neighborLists.add(new LinkedList());

        // initialize our predict arrays
        initPredictArrays();

        // initialize horting array
        initHortingArrays();

        // build out graph
        int start = 0;
        long begin = System.currentTimeMillis();
        // With start 0 the graph is built for every user whenever maxUser is positive.
        if (start*1000 < maxUser)
            buildGraph(start * 1000);
        long end = System.currentTimeMillis();

        System.out.println("Total graph-building time: " + ((end - begin)/1000) + "s.");
    }

    /**
     * Loads and sets the appropriate system properties for the algorithm.
     */
    private void loadProperties() {

	MIN_RATING = (int) dataMgr.getMinRating();
	MAX_RATING = (int) dataMgr.getMaxRating();

	String prefix = "CFServer.alg.horting.";

	// set the parameters
	HORT_RATIO = SystemProperties.getFloat(prefix + "hortRatio", 0.1f);
	MIN_MATCH = SystemProperties.getInt(prefix + "minMatch", 2);
	MAX_MATCH = SystemProperties.getInt(prefix + "maxMatch", 5);
	MAX_DISTANCE = SystemProperties.getFloat(prefix + "maxDistance", 1f);
	MAX_PATH_LENGTH = SystemProperties.getInt(prefix + "maxPathLength", 4);
	MIN_NEIGHBORS = SystemProperties.getInt(prefix + "minNeighbors", 1);
	MAX_NEIGHBORS = SystemProperties.getInt(prefix + "maxNeighbors", 60);
	USE_NEGATIVE_COEFFS = SystemProperties.getBoolean(prefix + "useNegativeCoeffs", false);
	MAX_PREDICTORS = SystemProperties.getInt(prefix + "maxPredictors", 1000);

	String distanceWeighting = SystemProperties.getString(prefix + "distanceWeighting", "none");
	// Any unrecognized value falls back to linear weighting, not none.
	if (distanceWeighting.equalsIgnoreCase("log"))
	    DISTANCE_WEIGHTING = LOG_WEIGHT;
	else if (distanceWeighting.equalsIgnoreCase("none"))
	    DISTANCE_WEIGHTING = NO_WEIGHT;
	else if (distanceWeighting.equalsIgnoreCase("linear"))
	    DISTANCE_WEIGHTING = LINEAR_WEIGHT;
	else if (distanceWeighting.equalsIgnoreCase("sqrt"))
	    DISTANCE_WEIGHTING = SQRT_WEIGHT;
	else
	    DISTANCE_WEIGHTING = LINEAR_WEIGHT;
    }

    /**
     * Initializes necessary predict arrays to store temporary values
     */
    private void initPredictArrays() {

        /** build up set of possible scale transformations **/
        int minTnegS;
        int maxTnegS;
        if (USE_NEGATIVE_COEFFS) {
            // these are the extremes for scale multiplication
            minTnegS = 2 * MIN_RATING;
            maxTnegS = 2 * MAX_RATING;
        } else {
            // consider only positive coeffs
            minTnegS = 0;
            // The empty range 0..-1 yields no s=-1 rows.
            maxTnegS = -1;
        }

        // these are the extremes for scale translation: ensuring we use only
        // positive coeffs
        int minTposS = MIN_RATING - MAX_RATING;
        int maxTposS = MAX_RATING - MIN_RATING;

        // Number of (s,t) pairs. With ratings 1..5 and no negative coefficients the first term is
        // 0 and t runs -4..4, giving 9; with negative coefficients s=-1 adds t from 2..10, giving
        // 18.
        int nst = (maxTnegS - minTnegS + 1) + (maxTposS - minTposS + 1);
        // note: additional array positions in st_transform_base store the
        //       s and t values for the (s,t) pair

        st_transform_base = new int[nst][MAX_RATING + 3];

        int i = 0;
        for (int t = minTnegS; t <= maxTnegS; t++, i++) {
            // fill slot with s=-1 and the correct t
            st_transform_base[i][MAX_RATING + 1] = -1;
            st_transform_base[i][MAX_RATING + 2] = t;
        }

        for (int t = minTposS; t <= maxTposS; t++, i++) {
            // fill slot with s=1 and the correct t
            st_transform_base[i][MAX_RATING + 1] = 1;
            st_transform_base[i][MAX_RATING + 2] = t;
        }

        // now store the st-transformations in the array rating slots
        for (i = 0; i < st_transform_base.length; i++) {
            for (int j = MIN_RATING; j <= MAX_RATING; j++) {
                // Row layout: slots MIN_RATING..MAX_RATING hold s*j+t, indexed by the raw rating,
                // then s at MAX_RATING+1 and t at MAX_RATING+2. E.g. s=-1,t=6 maps 1 to 5 and 5 to
                // 1. Ratings used as indexes must be integers within the scale.
                st_transform_base[i][j] = st_transform_base[i][MAX_RATING + 1]
                    * j + st_transform_base[i][MAX_RATING + 2];
            }
        }

    }

    /**
     * Initializes necessary arrays to find horts as well as initialize
     * an array to store "visited" bits used in searching the graph.
     */
    private void initHortingArrays() {
        // initialize buckets
        buckets = new LinkedList[maxUser+1];
        bucketSize = new int[maxUser+1];

        // initialize search arrays
        visited = new boolean[maxUser+1];

    }

    public ArrayList getNeighborLists() {
        return neighborLists;
    }


    public ItemPrediction predictRating(int userID, int itemID)
        throws CFNotImplementedException {
        long startTime = System.currentTimeMillis();
        LinkedList currQueue = new LinkedList();
        LinkedList nextQueue = new LinkedList();

        // visited is shared by all calls and must be cleared before each search.
        for (int i=0; i <= maxUser; i++)
            visited[i] = false;

        float numerator = 0;
        float denominator = 0;

        // add the activeUser with no transform
        currQueue.add(new Transform(userID, 1, 0, 0, 0));

        int numNeighbors = 0;
        // Breadth-first search over predictor edges. Level 0 is the user itself with the identity
        // transform, so a user who already rated the item gets that rating back. Search stops
        // after MAX_PATH_LENGTH levels or once MIN_NEIGHBORS ratings are found.
        for (int distance=0; distance <= MAX_PATH_LENGTH && numNeighbors < MIN_NEIGHBORS; distance++) {

            for (Iterator i = currQueue.iterator(); i.hasNext();) {
                // see if the activeUser rated itemID
                Transform curr = (Transform) i.next();

                // A value below MIN_RATING is taken as no rating.
                float r = dataMgr.getRatingCached(curr.targetID, itemID);

                // if our activeUser rated itemID
                if (r >= MIN_RATING) {
                    // translate the rating with this transform
                    numerator += curr.translate(r);
                    denominator ++;
                    numNeighbors ++;
                    // This break only leaves the scan of the current level; the else branch below
                    // then ends the search.
                    if (numNeighbors >= MAX_NEIGHBORS)
                        break;
                }
            }

            // if we still have not found enough predictors
            if (numNeighbors < MIN_NEIGHBORS) {

                for (Iterator i = currQueue.iterator(); i.hasNext();) {

                    Transform curr = (Transform) i.next();

                    // get the neighbors of the target
                    List neighborList = (List) neighborLists.get(curr.targetID);

                    for (Iterator neighborIter = neighborList.iterator();
                         neighborIter.hasNext();) {

                        Transform nextNeighbor = (Transform)
                            neighborIter.next();

                        // A user is marked on first reach, so it is expanded by its shortest path
                        // only and later paths to it are dropped.
                        if (! visited[nextNeighbor.targetID]) {
                            visited[nextNeighbor.targetID] = true;
                            // combine the nextNeighbor with the target
                            nextQueue.add(new Transform(curr, nextNeighbor));
                        }
                    }
                }

            } else {
                break;
            }

            currQueue = nextQueue;
            nextQueue = new LinkedList();
        }

        // make sure we found enough predictors
        if (numNeighbors >= MIN_NEIGHBORS && denominator != 0) {
            long stopTime = System.currentTimeMillis();
            NumPredictions++;
            Time = Time + (stopTime - startTime);

            // Unweighted mean of the translated ratings; edge distances do not weight it.
            return new ItemPrediction(userID, itemID, numerator / denominator);
        }
        else
            return new ItemPrediction(userID, itemID, dataMgr.getErrRating());
    }

    public long getAveragePredictionTime() throws CFNotImplementedException {
        // Integer milliseconds per successful prediction; before the first one NumPredictions is 0
        // and the division throws ArithmeticException.
        return Time / NumPredictions;
    }

    public ItemPrediction[] getRecommendationsByType (int activeUser,
            int n, int type)
            throws SQLException, CFNotImplementedException {

        long beginTime = System.currentTimeMillis();
        int userID = activeUser;

        List neighborList = (List) neighborLists.get(userID);

        Iterator neighbors = neighborList.iterator();

        int numNeighbors = 0;

        int maxItem = dataMgr.getMaxItem();
        float[] num = new float[maxItem+1];
        float[] den = new float[maxItem+1];

        for (int u = 0; u <= maxItem; u++) {
            num[u] = 0;
            den[u] = 0;
        }

        int size = dataMgr.getSizeOfTypedItemList(type);
        while (neighbors.hasNext()) {

            Transform t = (Transform) neighbors.next();

            ItemRating[] targetRatings = dataMgr.getUserRatingList(t.targetID);

            for (int i = 0; i < targetRatings.length; i++) {
                ItemRating rating = targetRatings[i];

                // Only direct predictors contribute here, not multi-step paths; each translated
                // rating is clamped to the scale.
                num[rating.getItemID()] += t.translate(rating.getRating());
                den[rating.getItemID()] += 1;
            }

            numNeighbors++;
        }
        long postTransformTime = System.currentTimeMillis();
        System.out.println("Time to transform: "
                + (postTransformTime - beginTime));

        ItemPrediction[] ratingsArray = new ItemPrediction[size + 1];
        long start = System.currentTimeMillis();

        int arrayIdx = 0;
        float MIN_GOOD_RATING = dataMgr.getMaxRating();

        // The threshold starts at the maximum rating and drops by 0.2 per pass until n predictions
        // are collected or it reaches the minimum rating, about 20 passes on a 1..5 scale. Since
        // translate clamps, no average exceeds the maximum, so the first pass adds nothing. Each
        // pass collects afresh the unrated items above the threshold.
        while (arrayIdx < n && MIN_GOOD_RATING > dataMgr.getMinRating()) {
            arrayIdx = 0;
            Object[] typedIt = dataMgr.getCachedTypedItemList(type).toArray();
            for (int i=0;i < typedIt.length;i++) {
                int v = (Integer) typedIt[i];
                if (den[v] != 0 && dataMgr.getRatingCached(activeUser, v) == dataMgr.getErrRating()) {
                    float r = num[v]/den[v];
                    if (r > MIN_GOOD_RATING)
                        ratingsArray[arrayIdx++] = new ItemPrediction(0,v,r);
                }
            }
            // dec the MIN_GOOD_RATING
            MIN_GOOD_RATING -= 0.2;
        }
        long stop = System.currentTimeMillis();
        System.out.println("Time to fill the predArray: " + (stop - start));

        // Sort
        long preSortTime = System.currentTimeMillis();
        // Only the filled prefix is sorted; at most n entries of it are returned.
        Arrays.sort(ratingsArray, 0, arrayIdx,
                new CompPrediction(dataMgr));
        long postSortTime = System.currentTimeMillis();
        System.out.println("Time to sort array: "
                + (postSortTime - preSortTime));

        System.out.println("Total time: "
                + (System.currentTimeMillis() - beginTime) + "ms.");
        return Arrays.copyOf(ratingsArray, Math.min(arrayIdx, n));
    }

    public ItemPrediction[] getRecommendations(int activeUser, int n)
            throws SQLException, CFNotImplementedException {

        long beginTime = System.currentTimeMillis();
        int userID = activeUser;

        List neighborList = (List) neighborLists.get(userID);

        Iterator neighbors = neighborList.iterator();

        int numNeighbors = 0;

        int maxItem = dataMgr.getMaxItem();
        float[] num = new float[maxItem+1];
        float[] den = new float[maxItem+1];

        for (int u = 0; u <= maxItem; u++) {
            num[u] = 0;
            den[u] = 0;
        }

        while (neighbors.hasNext()) {

            Transform t = (Transform) neighbors.next();

            ItemRating[] targetRatings = dataMgr.getUserRatingList(t.targetID);

            for (int i = 0; i < targetRatings.length; i++) {
                ItemRating rating = targetRatings[i];

                num[rating.getItemID()] += t.translate(rating.getRating());
                den[rating.getItemID()] += 1;
            }

            numNeighbors++;
        }
        long postTransformTime = System.currentTimeMillis();
        System.out.println("Time to transform: "
                + (postTransformTime - beginTime));

        ItemPrediction[] ratingsArray = new ItemPrediction[maxItem + 1];
        long start = System.currentTimeMillis();
        int arrayIdx = 0;
        float MIN_GOOD_RATING = dataMgr.getMaxRating();
        // Same threshold passes as in getRecommendationsByType, over every item id instead of a
        // typed list.
        while (arrayIdx < n && MIN_GOOD_RATING > dataMgr.getMinRating()) {
            arrayIdx = 0;
            for (int i = 0; i <= maxItem; i++) {
                if (den[i] != 0 && dataMgr.getRatingCached(activeUser, i) == dataMgr.getErrRating()) {
                    float r = num[i]/den[i];
                    if (r > MIN_GOOD_RATING) {
                        ratingsArray[arrayIdx++] = new ItemPrediction(0,i,r);
                    }
                }
            }
            MIN_GOOD_RATING -= 0.2;
        }
        long stop = System.currentTimeMillis();
        System.out.println("Time to fill the predArray: " + (stop - start));

        // Sort
        long preSortTime = System.currentTimeMillis();
        Arrays.sort(ratingsArray, 0, arrayIdx,
                new CompPrediction(dataMgr));
        long postSortTime = System.currentTimeMillis();
        System.out.println("Time to sort array: "
                + (postSortTime - preSortTime));

        System.out.println("Total time: "
                + (System.currentTimeMillis() - beginTime) + "ms.");
        return Arrays.copyOf(ratingsArray, Math.min(arrayIdx, n));
    }

    public String toString() {
        return "HortingAlgorithm.java";
    }

    private void buildGraph(int start) {

	try {
	    SystemUtils.printDebug("Building graph of predictors...");

	    Iterator allUsers = dataMgr.getAllUsers();

	    int userID = 0;

	    /* loop through all users */
	    while (allUsers.hasNext()) {
	        Integer intUserID = (Integer) allUsers.next();
	        userID = intUserID.intValue();

	        // skip this record if less than start
	        if (userID < start) { continue; }

	        // Users below start keep empty predictor lists.
	        linkToPredictors(userID);
	    }

	    System.out.println("Total hort time: " + (hortTime/1000) + "s.");
	    System.out.println("Total predict time: " + (predictTime/1000) + "s.");

	}
	catch (RuntimeException e) {
	    System.out.println("Error: " + e);
	    e.printStackTrace();
	    // Rethrown after logging so construction fails rather than finishing with a partial graph.
	    throw e;
	}
    }


    public void updateUser(int userID) throws CFNotImplementedException {
        // see if we need to expand
        if (userID > maxUser) {
            // User ids are list indexes, so every id up to userID needs an entry before set is
            // called on it.
            for (int i=maxUser+1; i<=userID; i++) {
                neighborLists.add(i, new LinkedList());
            }

            // initHortingArrays reallocates buckets, bucketSize and visited at the new size. Other
            // users' lists are not rebuilt, so the new user becomes their predictor only after
            // they are relinked.
            maxUser = userID;

            // update horting arrays
            initHortingArrays();
        }

        linkToPredictors(userID);
    }

    /**
     * Computes (or re-computes) the list of predictors of the given
     * user and stores it as the user's neighbor list.
     */
    private void linkToPredictors(int userID) {

	List neighborList = new LinkedList();

	// find the hort ratings of the predictors
	long start = System.currentTimeMillis();
	Iterator horts = getHorts(userID).iterator();
	long stop = System.currentTimeMillis();
	hortTime += (stop-start);

	// build the graph of predictors
	start = System.currentTimeMillis();

	// go through each hort and add transform to targetUser's
	// neighbor list if the distance is smaller than MAX_DISTANCE
	while (horts.hasNext()) {

	    // get the list of solutions
	    int st_size = st_transform_base.length;
	    // Rebuilt for each hort because the swap-removal below reorders these references; entries
	    // 0 to st_size-1 are the transforms still within maxDist.
	    int[][] st_transform = new int[st_size][];
	    int[] distance = new int[st_size];

	    for (int i = 0; i < st_size; i++) {
		st_transform[i] = st_transform_base[i];
		distance[i] = 0;
	    }

	    LinkedList hortRatings = (LinkedList) horts.next();

	    int hortLen = hortRatings.size();
	    // Budget for the summed absolute error over the hort; e.g. 8 common items with maxDistance
	    // 1.0 allow a total of 8, one rating point per item on average.
	    int maxDist = (int) (hortLen * MAX_DISTANCE);

	    Iterator hortIter = hortRatings.iterator();

	    // iterate through the hort and find all the possible solutions
	    while (hortIter.hasNext()) {

		ItemRating rating = (ItemRating) hortIter.next();
		int ourRating =
		    (int)dataMgr.getRatingCached(userID,rating.getItemID());
		int theirRating = (int)rating.getRating();

		// A negative value means no cached rating for an item in the user's own list; the item is
		// skipped but still counts in hortLen, the divisor for the average distance.
		if (ourRating < 0) {
		    System.out.println("Missing rating!");
		    System.out.println("User: " + userID + "; Item: " + rating.getItemID()
		        + "; Neighbor: " + rating.getUserID());
		    continue;
		}

		// iterate through the active transforms and update distance
		for (int i = 0; i < st_size; i++) {
		    // start by transforming the hort's ratings by the i-th
		    // transform and then check the distance to the globalUser's rating
		    distance[i] += Math.abs(st_transform[i][theirRating] - ourRating);

		    //  exceed the max distance: remove from the array by swapping index "i"
		    if (distance[i] > maxDist) {
			// swap i with the last transform in the array
			st_size--;
			// Swap-remove drops a transform in constant time: the last live entry moves into slot
			// i and st_size shrinks. distance and st_transform must move together so each distance
			// stays with its (s,t) row. Only row references are reordered and st_transform_base is
			// untouched, so the next hort starts from the full set again.
			distance[i] = distance[st_size];
			st_transform[i] = st_transform[st_size];
			// also need to update i so that we can check distance[i] again
			// since distance[i] was installed by a swap & need to check
			i--;
		    }
		}

		// it is possible this hort does not improve: terminate early
		if (st_size == 0) { break; }
	    }

	    // find the (s,t) pair that brought us the minimum distance from
	    // the globalUser
	    float d = MAX_DISTANCE + 0.01f;
	    int s = 1;
	    int t = 0;

	    for (int j = 0; j < st_size; j++) {

		// Average error per common item. Ties keep the earlier entry, and d starts just above
		// MAX_DISTANCE so any surviving transform can win; if none survives, s=1,t=0 remain but d
		// fails the check below and nothing is added.
		if (((float)distance[j]/hortLen) < d) {
		    d = ((float)distance[j]/hortLen);
		    s = st_transform[j][MAX_RATING + 1];
		    t = st_transform[j][MAX_RATING + 2];
		}
	    }

	    // add our transform if we have a closest transform
	    if (d <= MAX_DISTANCE) {

		// create the transform (s,t) and add it to our neighbor list
		int targetID = ((ItemRating)hortRatings.getFirst()).getUserID();

		// weight the distance
		float dist = d;
		if (DISTANCE_WEIGHTING == LOG_WEIGHT) {
		    // Dividing by the overlap ranks larger overlaps closer; e.g. d=0.5 with 8 common items
		    // gives about 0.24 for log, 0.18 for sqrt and 0.0625 for linear.
		    dist = d / (float)Math.log(hortLen);
		} else if (DISTANCE_WEIGHTING == LINEAR_WEIGHT) {
		    dist = d / hortLen;
		} else if (DISTANCE_WEIGHTING == SQRT_WEIGHT) {
		    dist = d / (float) Math.sqrt(hortLen);
		} else {
		    dist = d;
		}

		neighborList.add(new Transform(targetID, s, t, dist, hortLen));
	    }
	}

	// sort the neighbor list
	Collections.sort(neighborList);

	// only keep the best predictors
	if (neighborList.size() <= MAX_PREDICTORS) {
	    // After the ascending sort the kept prefix holds the MAX_PREDICTORS closest predictors.
	    neighborLists.set(userID, new Vector(neighborList));
	} else {
	    neighborLists.set(userID, new Vector(neighborList.subList(0,MAX_PREDICTORS)));
	}

	stop = System.currentTimeMillis();
	predictTime += (stop-start);
    }

    /**
     * Returns a collection of predictors of the given user.
     */
    private LinkedList getHorts(int userID) {

	/* get the user's ratings */
	ItemRating[] userRatings = dataMgr.getUserRatingList(userID);

	// A user with no ratings gets no horts and so an empty predictor list.
	if (userRatings.length == 0) {
	    return new LinkedList();
	}

	/* initialize Hort arrays */
	for (int i = 0; i <= maxUser; i++) { bucketSize[i] = 0; }

	/* place each user in the bucket with a given rating */
	int numRated = 0;
	for (int i = 0; i < userRatings.length; i++) {

	    // get all the other users who rated itemID[i]
	    Iterator itemRatings =
	        dataMgr.getNeighborhood(userRatings[i].getItemID());

	    // put all the itemRatings into their hort bucket
	    while (itemRatings.hasNext()) {

		ItemRating ir = (ItemRating) itemRatings.next();
		int uid = ir.getUserID();
		// buckets persist across calls; a bucket gets a new list on its first hit in this call, so
		// ratings gathered for an earlier user never leak in, and lists returned by an earlier
		// call are left intact.
		if (bucketSize[uid] == 0) {
		    buckets[uid] = new LinkedList();
		}
		// Each bucket collects another user's ratings on items the active user rated, so its size
		// is the overlap and all its entries share one user id.
		buckets[uid].add(ir);
		bucketSize[uid]++;
	    }

	    // increment the number of global user's ratings
	    numRated++;
	}

	// iterate through all the buckets and add to our horts list
	// any buckets that have more than HORT_RATIO percentage of all ratings
	// and more than MIN_MATCH ratings, or more than MAX_MATCH ratings
	int numHorts = 0;
	LinkedList horts = new LinkedList();

	// if no ratings, return no horts
	if (numRated == 0) return horts;

	for (int i = 0; i <= maxUser; i++) {
	    // Hort rule with strict thresholds: e.g. with 40 ratings and defaults, a user needs more
	    // than 4 and more than 2 shared items (at least 5), or more than 5 regardless of the
	    // ratio.
	    if (((bucketSize[i] > (HORT_RATIO * numRated)) &&
	            (bucketSize[i] > MIN_MATCH)) || (bucketSize[i] > MAX_MATCH)) {

		// The active user lands in its own bucket for every item, so it is excluded rather than
		// becoming its own predictor.
		if (i == userID) { continue; }
		// add the hort list
		horts.add(buckets[i]);
		numHorts++;
	    }
	}

	return horts;
    }

    /**
     * Time statistics are not available for this algorithm; always throws.
     */
    public Stats getTimeStats() {
        throw new Error("Unresolved compilation problem: \n\tClass must implement the inherited abstract method CFAlgorithm.getTimeStats()\n");
    }

    /**
     * A Transform object stores a unique transformation (linear
     * transformation in the form y = sx + t) and a target which
     * maps to.
     */
    private class Transform implements Comparable {

        int targetID;         // the target user
        /**
         * s and t are held as bytes, so coefficients and offsets, including composed ones, must
         * stay within -128..127.
         */
        byte coeff;           // the s of the transform
        byte offset;          // the t of the transform
        short commonItems;    // number of common items
        float distance;       // the distance the transform is from target

        public Transform(int targetID, int coeff, int offset, float distance,
        int commonItems) {
            this.targetID = targetID;
            this.coeff = (byte) coeff;
            this.offset = (byte) offset;
            this.distance = distance;
            this.commonItems = (short) commonItems;
        }

        public Transform(Transform t1, Transform t2) {
            targetID = t2.targetID;
            // Composition applies t2 then t1: s1*s2*x + s1*t2 + t1. E.g. t1=(-1,6), t2=(1,-1):
            // rating 3 becomes 2, then 4; the combined (-1,7) gives -3+7=4. Distances add along
            // the path.
            coeff = (byte) (t1.coeff * t2.coeff);
            offset = (byte) (t1.coeff * t2.offset + t1.offset);

            distance = t1.distance + t2.distance;
        }

        public float translate(float rating) {
            // Clamped so translated ratings never leave MIN_RATING..MAX_RATING.
            float retVal = coeff * rating + offset;
            if (retVal < MIN_RATING) {
                retVal = MIN_RATING;
            } else if (retVal > MAX_RATING) {
                retVal = MAX_RATING;
            }

            return retVal;
        }

        public ItemRating translate(ItemRating rating) {
            return new ItemRating(rating.getUserID(),
                                  rating.getItemID(),
                                  translate(rating.getRating()));
        }

        /**
         * Compares this object with the specified object for order.
         * Returns a negative integer, zero, or a positive integer as
         * this object is less than, equal to, or greater than the
         * specified object.
         *
         * @throws ClassCastException if the specified object's type
         * prevents it from being compared to this Object.
         */
        public int compareTo(Object o) {
            Transform t = (Transform) o;

            // Orders by distance only; equal distances compare as 0 even for different targets,
            // and the stable sort keeps hort order among them.
            if (this.distance == t.distance) {
                return 0;

            } else if (this.distance < t.distance) {
                return -1;

            } else {
                return 1;
            }
        }

    }

}
