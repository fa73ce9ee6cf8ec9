package org.valletia.algorithms.Experimental;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;
import org.valletia.algorithms.CompPrediction;
import org.valletia.algorithms.SimilarityWeight;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.ItemRating;
import org.valletia.server.RatingArrays;
import org.valletia.server.Stats;
import org.valletia.server.SystemProperties;
import org.valletia.server.UserInfo;

public class SimpleDistributionAlgorithm implements CFAlgorithm {

    private DataManager dataMgr;
    private int MIN_NEIGHBORHOOD_SIZE; // min neighbors to include

    // in the neighborhood
    private int MAX_NEIGHBORHOOD_SIZE; // max neighbors to include

    // in the neighborhood
    private float NEIGHBORHOOD_SIZE_RATIO; // neighbors in the topN%

    private int MIN_COMMON_ITEMS; // si el # de items comunes entre dos

    // usuarios es menor que este parametro,
    // el peso no se usa
    private float HORT_RATIO; // si el numero de items en comun es menor que
    // este %, el peso no se usa
    private int MAX_COMMON_ITEMS; // peso adicional de confianza basado en el
    // numero de items en comunes

    private float MIN_CORRELATION; // si el peso de correlacion es < el
    // peso no se usa

    private long NumPredictions = 0;
    private long Time = 0;

    private boolean CACHE_LAST_NEIGHBORS;

    private float relativeDifDist[][];


    private float normDist[];
    int formula;
    int predictionStyle;
    // not thread-safe, but we can live with this
    private static int lastActiveUser = -1;
    /**
     * These fields are static, so every instance shares one cache. It is keyed only by user id,
     * and it is refreshed only when a different user is asked for.
     */
    private static List lastNeighbors = null;

    public SimpleDistributionAlgorithm(DataManager dataMgr) {
        this.dataMgr = dataMgr;
        this.formula = 0;
        this.predictionStyle = 0;
        String prefix = "CFServer.alg.distribution.";

        MIN_NEIGHBORHOOD_SIZE = SystemProperties.getInt(prefix + "minNeighborhoodSize", 1);
        MAX_NEIGHBORHOOD_SIZE = SystemProperties.getInt(prefix + "maxNeighborhoodSize", 50);
        NEIGHBORHOOD_SIZE_RATIO = SystemProperties.getFloat(prefix + "neighborhoodSizeRatio", 1.0f);
        HORT_RATIO = SystemProperties.getFloat(prefix + "hortRatio", 1.0f);
        MIN_COMMON_ITEMS = SystemProperties.getInt(prefix + "minCommonItems", 2);
        MAX_COMMON_ITEMS = SystemProperties.getInt(prefix + "maxCommonItems", 60);
        MIN_CORRELATION = SystemProperties.getFloat(prefix + "minCorrelation", 0.0f);
        CACHE_LAST_NEIGHBORS = SystemProperties.getBoolean(prefix + "cacheLastNeighbors",
                false);

        formula = SystemProperties.getInt(prefix + "formula", 0);

        // Any value other than 1 selects formula 0 in predictRating. The ranking methods ignore
        // this setting.
        if (formula == 1) {
            System.out.println("Using Min's formula");
        } else {
            System.out.println("Using Standard formula");
        }
        // initArrays
        normDist = new float[9];
        {
            for (int i = 0; i < 9; i++)
                normDist[i] = 0.0f;

        }

        relativeDifDist = new float[9][9];

        // Every row sums to 1. The row picked by transfer_to_index for a difference d puts 0.8 on
        // column 4 + d, so column k stands for a shift of k - 4 rating steps. Rows 4 and 8 are the
        // clamped extremes, and their tails fall off unevenly.
        relativeDifDist[0][0] = 0.01f;
        relativeDifDist[0][1] = 0.01f;
        relativeDifDist[0][2] = 0.02f;
        relativeDifDist[0][3] = 0.06f;
        relativeDifDist[0][4] = 0.8f;
        relativeDifDist[0][5] = 0.06f;
        relativeDifDist[0][6] = 0.02f;
        relativeDifDist[0][7] = 0.01f;
        relativeDifDist[0][8] = 0.01f;
        relativeDifDist[1][0] = 0.01f;
        relativeDifDist[1][1] = 0.01f;
        relativeDifDist[1][2] = 0.01f;
        relativeDifDist[1][3] = 0.02f;
        relativeDifDist[1][4] = 0.06f;
        relativeDifDist[1][5] = 0.8f;
        relativeDifDist[1][6] = 0.06f;
        relativeDifDist[1][7] = 0.02f;
        relativeDifDist[1][8] = 0.01f;
        relativeDifDist[2][0] = 0.01f;
        relativeDifDist[2][1] = 0.01f;
        relativeDifDist[2][2] = 0.01f;
        relativeDifDist[2][3] = 0.01f;
        relativeDifDist[2][4] = 0.02f;
        relativeDifDist[2][5] = 0.06f;
        relativeDifDist[2][6] = 0.8f;
        relativeDifDist[2][7] = 0.06f;
        relativeDifDist[2][8] = 0.02f;
        relativeDifDist[3][0] = 0.01f;
        relativeDifDist[3][1] = 0.01f;
        relativeDifDist[3][2] = 0.01f;
        relativeDifDist[3][3] = 0.01f;
        relativeDifDist[3][4] = 0.02f;
        relativeDifDist[3][5] = 0.02f;
        relativeDifDist[3][6] = 0.06f;
        relativeDifDist[3][7] = 0.8f;
        relativeDifDist[3][8] = 0.06f;
        relativeDifDist[4][0] = 0.005f;
        relativeDifDist[4][1] = 0.005f;
        relativeDifDist[4][2] = 0.01f;
        relativeDifDist[4][3] = 0.01f;
        relativeDifDist[4][4] = 0.02f;
        relativeDifDist[4][5] = 0.03f;
        relativeDifDist[4][6] = 0.04f;
        relativeDifDist[4][7] = 0.08f;
        relativeDifDist[4][8] = 0.8f;
        relativeDifDist[5][0] = 0.01f;
        relativeDifDist[5][1] = 0.02f;
        relativeDifDist[5][2] = 0.06f;
        relativeDifDist[5][3] = 0.8f;
        relativeDifDist[5][4] = 0.06f;
        relativeDifDist[5][5] = 0.02f;
        relativeDifDist[5][6] = 0.01f;
        relativeDifDist[5][7] = 0.01f;
        relativeDifDist[5][8] = 0.01f;
        relativeDifDist[6][0] = 0.02f;
        relativeDifDist[6][1] = 0.06f;
        relativeDifDist[6][2] = 0.8f;
        relativeDifDist[6][3] = 0.06f;
        relativeDifDist[6][4] = 0.02f;
        relativeDifDist[6][5] = 0.01f;
        relativeDifDist[6][6] = 0.01f;
        relativeDifDist[6][7] = 0.01f;
        relativeDifDist[6][8] = 0.01f;
        relativeDifDist[7][0] = 0.06f;
        relativeDifDist[7][1] = 0.8f;
        relativeDifDist[7][2] = 0.06f;
        relativeDifDist[7][3] = 0.02f;
        relativeDifDist[7][4] = 0.02f;
        relativeDifDist[7][5] = 0.01f;
        relativeDifDist[7][6] = 0.01f;
        relativeDifDist[7][7] = 0.01f;
        relativeDifDist[7][8] = 0.01f;
        relativeDifDist[8][0] = 0.8f;
        relativeDifDist[8][1] = 0.08f;
        relativeDifDist[8][2] = 0.04f;
        relativeDifDist[8][3] = 0.03f;
        relativeDifDist[8][4] = 0.02f;
        relativeDifDist[8][5] = 0.01f;
        relativeDifDist[8][6] = 0.01f;
        relativeDifDist[8][7] = 0.005f;
        relativeDifDist[8][8] = 0.005f;
        // end difDist




    }

    //HELPER Function
    private List getNeighborsCached(UserInfo activeUserInfo) {
        // A repeat request for the same user gets the stored list, even if ratings have changed
        // since.
        if (activeUserInfo.userID != lastActiveUser) {
            lastNeighbors = getSimilarityWeightsTopN(activeUserInfo, dataMgr
                    .getAllUsers());
            Collections.sort(lastNeighbors, Collections.reverseOrder());
            lastActiveUser = activeUserInfo.userID;
        }
        return lastNeighbors;
    }


    // Main function for ranking.
    // computes an individual ItemPrediction for every possible item.
    public ItemPrediction[] getRecommendationsByType(int activeUser, int n, int type)
            throws SQLException, CFNotImplementedException {
        int themax = dataMgr.getMaxItem();
        // The arrays are indexed directly by item id, so every item id must lie in
        // 0..getMaxItem().
        float[][] num = new float[themax + 1][9];
        float[] den = new float[themax + 1];
        ItemPrediction[] predictions = new ItemPrediction[themax + 1];
        int[] typeArr = new int[themax + 1];

        UserInfo activeUserInfo = dataMgr.getUserInfo(activeUser);

        for (int u = 0; u <= themax; u++) {
            for (int i = 0; i < 9; i++)
                num[u][i] = 0.0f;

            den[u] = 0.0f;
            typeArr[u] = 0;
        }
        Iterator typedIt = dataMgr.getCachedTypedItemLists(type);

        while (typedIt.hasNext()) {
            int i = ((Integer) typedIt.next()).intValue();
            // Marks which item ids belong to the requested type. Any id outside 0..themax would
            // overflow the array.
            typeArr[i] = 1;
        }

        //end of get type

        long start = System.currentTimeMillis();
        // The active user's lock is held only while neighbors are found. It is released on both
        // branches before the neighbor ratings are read.
        if (!activeUserInfo.getReadersLock(true)) {
            return new ItemPrediction[0]; // no recommendations
        }
        List neighborCoeffs;
        if (CACHE_LAST_NEIGHBORS) {
            neighborCoeffs = getNeighborsCached(activeUserInfo);
            activeUserInfo.releaseReadersLock();
        } else {

            // we get the Neighbor list.
            neighborCoeffs = getSimilarityWeightsTopN(activeUserInfo, dataMgr
                    .getAllUsers());
            activeUserInfo.releaseReadersLock();

            Collections.sort(neighborCoeffs, Collections.reverseOrder());


        }


        // check to see if we have enough neighbors here.
        int numNeighbors = (int) (neighborCoeffs.size() * NEIGHBORHOOD_SIZE_RATIO);
        // The ratio truncates. For example, 3 neighbors × 0.5 gives 1. In the ranking methods this
        // count only gates the minimum; every neighbor is still used.
        if (numNeighbors < MIN_NEIGHBORHOOD_SIZE) {
            return new ItemPrediction[0];
        }






        // now that we have the neighbor list, we add the weighted
        // distributions.

        // for every neighbor
        Iterator iter = neighborCoeffs.iterator();
        float rating = 0.0f;
        float mean = 0.0f;


        while (iter.hasNext()) {
            SimilarityWeight w = (SimilarityWeight) iter.next();

            // we make sure it ISN'T the activeuser
            if (w.getNeighborID() == activeUser) {
                continue;
            }
            UserInfo neighborInfo = dataMgr.getUserInfo(w.getNeighborID());
            if (neighborInfo != null && neighborInfo.getReadersLock(false)) {
                mean = neighborInfo.getUserMean();
                float weight = w.getWeight();
                int[] itemIDs = neighborInfo.getRatings().ids;
                float[] ratings = neighborInfo.getRatings().ratings;
                int indexT = 0;
                // for every item that neighbor has rated
                for (int i = 0; i < neighborInfo.getRatings().getLength(); i++) {
                    int ind = itemIDs[i];
                    rating = ratings[i];

                    // if the item is of the requested type.
                    if (typeArr[ind] > 0) {
                        // Unlike getRecommendations, there is no check for rating > 0 here. Every
                        // rating of an item of this type is counted.
                        indexT = transfer_to_index(rating - mean);




                        // we add this to num, and mean.
                        for (int k = 0; k < 9; k++) {

                            // Each neighbor adds a whole distribution of mass 1 here. It blends
                            // its difference row, scaled by the similarity weight, with a uniform
                            // 1/9 spread scaled by (1 - weight). For example, weight 0.5 on row 0
                            // gives column 4 0.8*0.5 + 0.5/9 ≈ 0.456.
                            num[ind][k] += relativeDifDist[indexT][k] * weight + (1 - weight) / 9;

                        }
                        den[ind] += 1;
                    }
                }
                neighborInfo.releaseReadersLock();
            }



        }
        // end for every neighbor


        // finish filling up our entire array - now here, we need to find out
        // all possible unrated items
        // by the activeuser for every neighbor
        for (int i = 0; i < num.length; i++) {
            // The cached rating is truncated to an int before it is compared with the error
            // rating, so only its integer part counts.
            int test = new Float(dataMgr.getRatingCached(activeUser, i))
                    .intValue();
            if (typeArr[i] > 0 && test == dataMgr.getErrRating()) {

                float[] tActiveDist = new float[5];
                for (int z = 0; z < tActiveDist.length; z++) {
                    tActiveDist[z] = 1.0f / tActiveDist.length;
                }
                float itemMean = dataMgr.getMeanItemRatingCached(i);

                // Both parts are divided by den + 1. The neighbor mass sums to den/(den + 1) and
                // the uniform active part to 1/(den + 1), so together they total 1. An item no
                // neighbor rated keeps all its mass in the uniform part and gets 3.
                for (int j = 0; j < 5; j++)
                    tActiveDist[j] /= (den[i] + 1.0f);
                for (int j = 0; j < 9; j++)
                    num[i][j] = num[i][j] / (den[i] + 1.0f);

                // predict rating on the spot based on mean and relative
                // differences,den

                predictions[i] = computeRating(tActiveDist, num[i], itemMean,
                        i);


            // items of another type, or already rated by the active user,
            // get the error rating.
            } else {
                predictions[i] = new ItemPrediction(0, i, dataMgr
                        .getErrRating());
            }
        }


        double stop = System.currentTimeMillis();
        // we now have the non-normalized array of predictions, now we sort them
        // and return it.

        start = System.currentTimeMillis();
        Arrays.sort(predictions, 0, num.length, new CompPrediction(dataMgr));

        stop = System.currentTimeMillis();
        int predIndex = 0;
        while (predIndex < n && predIndex < num.length && predictions[predIndex].getPrediction() != dataMgr.getErrRating())
            predIndex++;
        return Arrays.copyOf(predictions, predIndex);
    }
    //end of function    

    // Main function for ranking.
    // computes an individual ItemPrediction for every possible item.
    public ItemPrediction[] getRecommendations(int activeUser, int n)
            throws SQLException, CFNotImplementedException {
        int themax = dataMgr.getMaxItem();
        float[][] num = new float[themax + 1][9];
        float[] den = new float[themax + 1];
        ItemPrediction[] predictions = new ItemPrediction[themax + 1];
        UserInfo activeUserInfo = dataMgr.getUserInfo(activeUser);

        for (int u = 0; u <= themax; u++) {
            for (int i = 0; i < 9; i++)
                num[u][i] = 0.0f;

            den[u] = 0.0f;
        }

        long start = System.currentTimeMillis();
        if (!activeUserInfo.getReadersLock(true)) {
            return new ItemPrediction[0]; // no recommendations
        }
        List neighborCoeffs;
        if (CACHE_LAST_NEIGHBORS) {
            neighborCoeffs = getNeighborsCached(activeUserInfo);
            activeUserInfo.releaseReadersLock();
        } else {

            // we get the Neighbor list.
            neighborCoeffs = getSimilarityWeightsTopN(activeUserInfo, dataMgr
                    .getAllUsers());
            activeUserInfo.releaseReadersLock();

            Collections.sort(neighborCoeffs, Collections.reverseOrder());


        }


        // check to see if we have enough neighbors here.
        int numNeighbors = (int) (neighborCoeffs.size() * NEIGHBORHOOD_SIZE_RATIO);
        // This count only gates the minimum. Unlike predictRating, all neighbors are used and
        // MAX_NEIGHBORHOOD_SIZE is never applied.
        if (numNeighbors < MIN_NEIGHBORHOOD_SIZE) {
            return new ItemPrediction[0];
        }






        // now that we have the neighbor list, we add the weighted
        // distributions.

        // for every neighbor
        Iterator iter = neighborCoeffs.iterator();
        float rating = 0.0f;
        float mean = 0.0f;


        while (iter.hasNext()) {
            SimilarityWeight w = (SimilarityWeight) iter.next();

            // we make sure it ISN'T the activeuser
            if (w.getNeighborID() == activeUser) {
                continue;
            }
            UserInfo neighborInfo = dataMgr.getUserInfo(w.getNeighborID());
            if (neighborInfo != null && neighborInfo.getReadersLock(false)) {
                mean = neighborInfo.getUserMean();
                float weight = w.getWeight();
                int[] itemIDs = neighborInfo.getRatings().ids;
                float[] ratings = neighborInfo.getRatings().ratings;
                int indexT = 0;
                // for every item that neighbor has rated
                for (int i = 0; i < neighborInfo.getRatings().getLength(); i++) {
                    int ind = itemIDs[i];
                    rating = ratings[i];

                    // if we have a positive rating.
                    if (rating > 0.0f) {
                        indexT = transfer_to_index(rating - mean);

                        // we add this to num, and mean.
                        for (int k = 0; k < 9; k++) {

                            // Each neighbor adds mass 1 here. It blends its difference row, scaled
                            // by the weight, with a uniform 1/9 spread. This path always uses this
                            // blend, whatever "formula" is set to.
                            num[ind][k] += relativeDifDist[indexT][k] * weight + (1 - weight) / 9;

                        }
                        den[ind] += 1;
                    }
                }
                neighborInfo.releaseReadersLock();
            }



        }
        // end for every neighbor


        // finish filling up our entire array - now here, we need to find out
        // all possible unrated items
        // by the activeuser for every neighbor
        for (int i = 0; i < num.length; i++) {
            // The cached rating is truncated to an int before the comparison. Items whose rating
            // matches the error rating count as unrated; item 0 is no item.
            int test = new Float(dataMgr.getRatingCached(activeUser, i))
                    .intValue();

            if (i > 0 && test == dataMgr.getErrRating()) {

                float[] tActiveDist = new float[5];
                for (int z = 0; z < tActiveDist.length; z++) {
                    tActiveDist[z] = 1.0f / tActiveDist.length;
                }
                float itemMean = dataMgr.getMeanItemRatingCached(i);

                // The neighbor mass sums to den/(den + 1) and the uniform part to 1/(den + 1), so
                // the total is 1. An item with no neighbor ratings gets a prediction of 3.
                for (int j = 0; j < 5; j++)
                    tActiveDist[j] /= (den[i] + 1.0f);
                for (int j = 0; j < 9; j++)
                    num[i][j] = num[i][j] / (den[i] + 1.0f);

                // predict rating on the spot based on mean and relative
                // differences,den

                predictions[i] = computeRating(tActiveDist, num[i], itemMean,
                        i);


            // items already rated by the active user, and item 0, get the error rating.
            } else {
                predictions[i] = new ItemPrediction(0, i, dataMgr
                        .getErrRating());
            }
        }

        double stop = System.currentTimeMillis();
        // we now have the non-normalized array of predictions, now we sort them
        // and return it.

        start = System.currentTimeMillis();
        Arrays.sort(predictions, 0, num.length, new CompPrediction(dataMgr));

        stop = System.currentTimeMillis();
        int predIndex = 0;


        while (predIndex < n && predIndex < num.length && predictions[predIndex].getPrediction() != dataMgr.getErrRating())
            predIndex++;
        return Arrays.copyOf(predictions, predIndex);


    }
    //end of function    

    public ItemPrediction predictRating(int activeUser, int item)
            throws CFNotImplementedException {



        float[] num = new float[9];
        float den = 0.0f;
        float acumWeight = 0.0f;
        float retval = 0.0f;
        long startTime = System.currentTimeMillis();

        UserInfo activeUserInfo = dataMgr.getUserInfo(activeUser);

        if (!activeUserInfo.getReadersLock(true)) {
            return new ItemPrediction(activeUser, item, dataMgr.getErrRating());
        }
        float activeUserMean = dataMgr.getMeanRatingCached(activeUser);
        List neighborCoeffs;
        if (CACHE_LAST_NEIGHBORS) {
            neighborCoeffs = getNeighborsCached(activeUserInfo);
            activeUserInfo.releaseReadersLock();
        } else {

            // we get the Neighbor list.
            neighborCoeffs = getSimilarityWeightsTopN(activeUserInfo, dataMgr
                    .getAllUsers());
            activeUserInfo.releaseReadersLock();

            Collections.sort(neighborCoeffs, Collections.reverseOrder());
        }
        int numNeighbors = (int) (neighborCoeffs.size() * NEIGHBORHOOD_SIZE_RATIO);


        if (numNeighbors < MIN_NEIGHBORHOOD_SIZE) {
            // not enough neighbors to predict the rating for this item
            return new ItemPrediction(activeUser, item, dataMgr.getErrRating());
        }

        // A non-positive MAX_NEIGHBORHOOD_SIZE turns the cap off.
        if (MAX_NEIGHBORHOOD_SIZE > 0 && numNeighbors > MAX_NEIGHBORHOOD_SIZE) {
            numNeighbors = MAX_NEIGHBORHOOD_SIZE;
        }

        Iterator iter = neighborCoeffs.iterator();
        int neighborsUsed = 0;
        // neighborsUsed counts only neighbors that have a rating for the item. The active user and
        // non-raters are skipped before it is incremented, so the loop can read past numNeighbors
        // entries.
        while (iter.hasNext() && neighborsUsed < numNeighbors) {
            SimilarityWeight w = (SimilarityWeight) iter.next();
            int neighbor = w.getNeighborID();

            if (neighbor == activeUser)
                continue;


            float rating = dataMgr.getRatingCached(neighbor, item);
            float neighborMean = dataMgr.getMeanRatingCached(neighbor);
            float weight = w.getWeight();
            // neighbors without a rating for this item are not counted
            if (rating == dataMgr.getErrRating())
                continue;
            if (rating > 0) {



                int index = transfer_to_index(rating - neighborMean);
                try {
                    for (int i = 0; i < 9; i++) {
                        if (formula == 1) {
                            num[i] += relativeDifDist[index][i] * weight + (1 - weight) / 9;
                        } else {
                            num[i] += relativeDifDist[index][i] * weight;

                        }
                    }
                    den += 1;
                    acumWeight += Math.abs(weight);

                } catch (Exception e) {
                }

            }

            if (++neighborsUsed >= numNeighbors) {
                break;
            }
        }



        float[] activeDist = new float[5];

        // Under formula 0, a neighbor adds mass equal to its weight and the sums are divided by
        // den + 1. Under formula 1, a neighbor adds mass 1 and the sums are divided by the summed
        // absolute weights + 1.
        if (formula == 0) {
            for (int i = 0; i < 9; i++) {
                num[i] /= (den + 1);
            }

            // uniform active user distribution
            for (int i = 0; i < 5; i++) {
                activeDist[i] = 0.2f;
                activeDist[i] /= den + 1;
            }

        } else {

            for (int i = 0; i < 9; i++) {
                num[i] /= (acumWeight + 1);
            }

            // uniform active user distribution
            for (int i = 0; i < 5; i++) {
                activeDist[i] = 0.2f;
                activeDist[i] /= acumWeight + 1;
            }

        }

        // The number of raters found must also reach the minimum, not just the size of the
        // neighbor list.
        if (den == 0 || neighborsUsed < MIN_NEIGHBORHOOD_SIZE) {



            retval = dataMgr.getErrRating();


        } else {

            // takes the activeuser's distribution, and shifts by the relative-differences
            // ActiveUser Mean is used in calculating the expected rating.
            ItemPrediction prediction = computeRating(activeDist, num, activeUserMean, 0);
            retval = prediction.getPrediction();

            // The value is clamped to the configured rating range.
            if (retval > dataMgr.getMaxRating()) {
                retval = dataMgr.getMaxRating();
            } else if (retval < dataMgr.getMinRating()) {
                retval = dataMgr.getMinRating();
            }


        }
        long stopTime = System.currentTimeMillis();
        NumPredictions++;
        Time += (stopTime - startTime);

        System.out.println(new StringBuffer("Retval:").append(retval).toString());

        return new ItemPrediction(activeUser, item, retval);
    }

    public long getAveragePredictionTime() throws CFNotImplementedException {
        if (NumPredictions > 0) {
            // This is an integer division of milliseconds, so the result rounds down. Only
            // predictRating updates these counters.
            return Time / NumPredictions;
        } else {
            return 0;
        }
    }

    public SimilarityWeight getWeight(RatingArrays activeUserRatings,
            int neighbor, int itemId) {

        float weight = 0.0f;
        float combinedSum = 0.0f;
        float activeSum = 0.0f;
        float activeSqrSum = 0.0f;
        float neighborSum = 0.0f;
        float neighborSqrSum = 0.0f;
        int numCommonItems = 0;
        UserInfo neighborUserInfo = dataMgr.getUserInfo(neighbor);
        // A neighbor that is missing, or whose lock cannot be taken, gets weight 0 and is dropped
        // by getSimilarityWeightsTopN.
        if (neighborUserInfo == null || !neighborUserInfo.getReadersLock(false)) {
            return new SimilarityWeight(neighbor, 0.0f);
        }
        RatingArrays neighborRatings = neighborUserInfo.getRatings();

        int activeUserNumRatings = activeUserRatings.getLength();
        int nborNumRatings = neighborRatings.getLength();

        int p = 0, q = 0;
        // This merge relies on both id arrays being sorted ascending. It advances the side with
        // the smaller id and counts a common item only when both ids are equal.
        while (p < activeUserNumRatings && q < nborNumRatings) {
            int activeUserItemID = activeUserRatings.ids[p];
            int nborItemID = neighborRatings.ids[q];

            // The item is skipped only on the active side. The neighbor's entry for it is then
            // passed over by the "<" branch.
            if (activeUserItemID == itemId) {
                // truncate contribution of item being evaluated
                p++;
            } else if (activeUserItemID < nborItemID) {
                p++;
            } else if (activeUserItemID > nborItemID) {
                q++;
            } else {
                float activeRating = activeUserRatings.ratings[p];
                float neighborRating = neighborRatings.ratings[q];

                activeSum += activeRating;
                neighborSum += neighborRating;

                activeSqrSum += activeRating * activeRating;
                neighborSqrSum += neighborRating * neighborRating;
                combinedSum += activeRating * neighborRating;
                p++;
                q++;
                numCommonItems++;
            }
        }

        neighborUserInfo.releaseReadersLock();

        // need at least 2 items in common to calculate a useful weight
        if (numCommonItems < 2) {
            return new SimilarityWeight(neighbor, 0.0f);
        }

        float activeUserMean = activeSum / numCommonItems;
        float neighborMean = neighborSum / numCommonItems;

        // This is the Pearson correlation over common items only: (Σxy - n·mx·my) / sqrt((Σx² -
        // n·mx²)(Σy² - n·my²)).
        weight = combinedSum
                - (numCommonItems * activeUserMean * neighborMean);
        weight /= (float) Math.sqrt((activeSqrSum - numCommonItems
                * activeUserMean * activeUserMean)
                * (neighborSqrSum - numCommonItems * neighborMean
                * neighborMean));
        // If either user rated every common item the same, 0/0 gives NaN and the weight becomes 0.
        // Float rounding can push the result above 1, so it is capped. A division by zero that
        // gives an infinity is capped to 1 if positive, and dropped by the MIN_CORRELATION check
        // if negative.
        if (Float.isNaN(weight)) {
            weight = 0.0f;
        } else if (weight > 1.0f) {
            weight = 1.0f;

        }
        if (weight < MIN_CORRELATION) {
            weight = 0.0f;
        }


        // This count includes the item excluded above. For example, with MIN_COMMON_ITEMS 5,
        // HORT_RATIO 0.1 and 100 active ratings, 4 common items gives 4 < 5 and 4 < 10, so the
        // weight is 0. With the defaults (2, 1.0) this never applies, because fewer than 2 common
        // items has already returned 0.
        int activeNumRatings = activeUserRatings.getLength();

        // make sure that, if the number of items in common minus
        // the item being evaluated is less than an absolute threshold
        // (minimally "numCommonItems") or a percentage of the total
        // (anything less than a sensible percentage of "numCommonItems")
        // the weight is zero. (such as 10%)
        if (numCommonItems < MIN_COMMON_ITEMS
                && numCommonItems < HORT_RATIO * activeNumRatings) {
            weight = 0.0f;
        }
        // if it's between those values, then we degrade proportionally
        // to the distance between the number of items in common
        // and some higher threshold value (this is our confidence level)
        else if (numCommonItems < MAX_COMMON_ITEMS) {
            // The weight is scaled down linearly with the overlap. For example, with the default
            // of 60, 15 common items multiply the weight by 0.25.
            weight *= (float) numCommonItems / MAX_COMMON_ITEMS;

        }

        return new SimilarityWeight(neighbor, weight);
    }

    // loops through all useres (probably not the best choice for larger
    // datasets)
    // and returns a list of weights
    private List getSimilarityWeights(UserInfo activeUser, Iterator neighbors,
            int itemId) {
        // we will store the weights for all users we are computing
        LinkedList vals = new LinkedList();
        while (neighbors.hasNext()) {
            ItemRating neighborInitial = (ItemRating) neighbors.next();
            // we calculate the weight individually and append it to the vals
            // list
            vals.add(getWeight(activeUser.getRatings(), neighborInitial
                    .getUserID(), itemId));
        }
        return vals;
    }

    private Iterator getNeighborhood(int itemID) {
        return dataMgr.getNeighborhood(itemID);
    }

    // loops through all useres (probably not the best choice for larger
    // datasets)
    // and returns the neighbors with a positive weight
    private List getSimilarityWeightsTopN(UserInfo activeUserInfo,
            Iterator neighbors) {

        LinkedList vals = new LinkedList();
        RatingArrays activeUserRatings = activeUserInfo.getRatings();
        while (neighbors.hasNext()) {
            // This iterator must yield Integer user ids. getSimilarityWeights expects ItemRating
            // objects instead.
            Integer n = (Integer) neighbors.next();

            if (n.intValue() == activeUserInfo.userID)
                continue;
            // -1 is passed as itemId so that no item is left out of the overlap.
            SimilarityWeight w = getWeight(activeUserRatings, n, -1);
            // Only positive weights are kept. Callers sort the list in the reverse of
            // SimilarityWeight's natural order.
            if (w.getWeight() > 0) {
                vals.add(w);
            }
        }
        return vals;
    }

    public void updateUser(int userID) throws CFNotImplementedException {
        throw new CFNotImplementedException("update User not implemented yet");
    }

    public String toString() {
        return "SimpleDistributionAlgorithm.java\n";
    }

    //takes an array (the activeUserdist) and adds with the difference array, and then adds with the mean
    public float[] mapDist(float[] ActiveUserDist, float[] DifDist, float ActiveAverage) {
        // Both arrays must have the exact lengths checked here, or the result is null. That null
        // then fails in computeRating. The result is written into ActiveUserDist itself, so the
        // caller's array is changed.
        if (ActiveUserDist.length != 5 || DifDist.length != 9) {
            return null;
        }

        // Rounded active user mean.  This determines where the difference array will start.
        int active_average_i = Math.round(ActiveAverage);

        for (int i = 0; i <= 8; i++) {

            // if we are greater than 0 and less than 5, we increment. If it's less than 0, we add it
            // to the first element in the array.
            // if it's higher than 5, we add it to the very last element in the array.
            if (i - 5 + active_average_i > 0 && i - 5 + active_average_i < 5) {
                // Column i is the difference i - 4, so it lands on the rating round(mean) + i - 4,
                // slot i - 5 + round(mean); slots outside 0..4 are folded onto the end slots. For
                // example, mean 3.4 rounds to 3. Columns 0 to 2 go to slot 0, columns 3..6 go to
                // slots 1..4 (column 4, no difference, to rating 3), and columns 7 and 8 to slot 4.
                ActiveUserDist[i - 5 + active_average_i] += DifDist[i];
            } else if (i - 5 + active_average_i <= 0) {
                ActiveUserDist[0] += DifDist[i];
            } else {
                ActiveUserDist[4] += DifDist[i];
            }

        }

        return ActiveUserDist;
    }

    //takes a  difference as a type float, and outputs the correct index,
    public int transfer_to_index(float difference) {
        // Maps a rounded difference to a row of relativeDifDist. 0..4 give rows 0..4, with
        // anything above 4 clamped to 4. -1, -2 and -3 give rows 5, 6 and 7, and anything at or
        // below -4 gives row 8. For example, 1.6 rounds to 2 and gives row 2; -2.5 rounds to -2
        // and gives row 6.
        int tempi = Math.round(difference);
        if (tempi >= 0) {
            if (tempi > 4) {
                return 4;
            } else {
                return tempi;
            }
        } else {
            if (tempi == -1) {
                return 5;
            } else if (tempi == -2) {
                return 6;
            } else if (tempi == -3) {
                return 7;
            } else if (tempi <= -4) {
                return 8;
            } else {
                return tempi;
            }
        }
    }

    //returns the distribution of the activeuser.
    public float[] getActiveUserDist(int activeuser) {
        float[] activeUserDist = new float[5];
        for (int i = 0; i < 5; i++) {
            activeUserDist[i] = 0.0f;
        }

        // we now collect all the distributions of this activeUser

        Iterator iter = dataMgr.getItemList(activeuser);
        int count = 0;
        while (iter.hasNext()) {
            ItemRating activeUserRating = (ItemRating) iter.next();
            float rating = activeUserRating.getRating();
            if (rating < 1 || rating > 5) {
                continue;
            }

            // Ratings are truncated to a slot. For example, 3.7 goes to slot 2, the same slot as
            // 3.0.
            activeUserDist[(int) rating - 1]++;
            count++;
        }
        // With 5 or fewer valid ratings, the uniform distribution is used instead of the counts.
        if (count <= 5) {
            for (int i = 0; i < 5; i++) {
                activeUserDist[i] = 0.2f; // give uniform distribution if the user does not have a support        
            }
            return activeUserDist;
        }
        for (int i = 0; i < 5; i++) {
            activeUserDist[i] /= (float) count;
        }
        return activeUserDist;
    }

    // returns the Distribution of the ITEM
    public float[] getItemDist(int item) {
        float[] itemDist = new float[5];
        int count = 0;
        for (int i = 0; i < 5; i++) {
            itemDist[i] = 0.0f;
        }

        // we now collect all the ratings of this item

        ItemRating[] userArray = dataMgr.getItemRatingList(item);
        for (int i = 0; i < userArray.length; i++) {
            // The rating is read from the cache rather than from userArray.
            float rating = dataMgr.getRatingCached(userArray[i].getUserID(), item);
            if (rating < 1 || rating > 5) {
                continue;
            }


            itemDist[(int) rating - 1]++;
            count++;
        }
        // With 5 or fewer ratings from 1 to 5, the distribution falls back to uniform 0.2.
        if (count <= 5) {
            for (int i = 0; i < 5; i++) {
                itemDist[i] = 0.2f; // give uniform distribution if the item does not have a support        
            }
            return itemDist;
        }
        for (int i = 0; i < 5; i++) {
            itemDist[i] /= (float) count;
        }
        return itemDist;
    }
    // END OF GET ITEMDIST
    //
    //uses two arrays, the active user distribution and the difference distribution, plus the ActiveMean to return the expeected rating.

    public ItemPrediction computeRating(float[] activeDist, float[] difDist, float activeMean, int itemNumber) {
        float predictedRating = 0.0f;
        // The distribution is built from the caller's activeDist array, which mapDist changes in
        // place.
        float[] predictedDist = mapDist(activeDist, difDist, activeMean);
        // the prediction is the expected rating over the distribution's mass.
        float mass = 0.0f;
        for (int i = 0; i < 5; i++) {
            predictedRating += (i + 1) * predictedDist[i];
            mass += predictedDist[i];
        }
        predictedRating /= mass;

        return new ItemPrediction(0, itemNumber, predictedRating);

    }


    public Stats getTimeStats() {
        throw new Error("Unresolved compilation problem: \n\tClass must implement the inherited abstract method CFAlgorithm.getTimeStats()\n");
    }
}
