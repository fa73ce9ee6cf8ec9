/*
 * Predicts ratings and builds top-n recommendation lists by user-based collaborative filtering
 * with Pearson correlation. Each public entry point first scores every other user against the
 * active user with getWeight, either directly through getSimilarityWeightsTopN or through the
 * single-entry static cache in getNeighborsCached, and sorts the result. It then adds the
 * similarity-weighted, mean-centered ratings of those neighbors to the active user's mean and
 * clamps the result to the rating range. predictRating also multiplies each neighbor's weight by a
 * boost from profile sizes and shared items, mixes in the active user's own deviation with a
 * self-weight, and records timing. Reader locks on UserInfo objects are taken before ratings are
 * read and released afterwards.
 */
package torlaren.recommender.algorithms.symbolic;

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

/**
 * Pearson correlation algorithm whose rating predictions boost each neighbor's
 * contribution by the size of the rating profiles and the number of shared items.
 */

public class BoostedPearsonAlgorithm implements CFAlgorithm { 
  private DataManager dataMgr;
  /**
   * Tuning values set once in the constructor; getWeight, the neighbor-count checks and
   * predictRating read them.
   */
  private int MIN_NEIGHBORHOOD_SIZE;
  private int MAX_NEIGHBORHOOD_SIZE;
  private float NEIGHBORHOOD_SIZE_RATIO;
  private int MIN_COMMON_ITEMS;
  private float HORT_RATIO;
  private int MAX_COMMON_ITEMS;
  private float MIN_CORRELATION;
  private boolean CACHE_LAST_NEIGHBORS;
  /**
   * Running count and total milliseconds of predictRating calls, used by getAveragePredictionTime.
   */
  private long NumPredictions = 0;
  private long Time = 0;
  private Stats timeStats = new Stats();

  /**
   * Reads each setting under the "CFServer.alg.pearson." prefix, falling back to the given default
   * when the property is absent.
   */
  public BoostedPearsonAlgorithm(DataManager dataMgr){
    this.dataMgr = dataMgr;
    String prefix = "CFServer.alg.pearson.";
    MIN_NEIGHBORHOOD_SIZE = SystemProperties.getInt(prefix+"minNeighborhoodSize", 1);
    MAX_NEIGHBORHOOD_SIZE = SystemProperties.getInt(prefix+"maxNeighborhoodSize", 50);
    NEIGHBORHOOD_SIZE_RATIO = SystemProperties.getFloat(prefix+"neighborhoodSizeRatio", 1.0f);
    // Used in getWeight: a neighbor with fewer shared items than MIN_COMMON_ITEMS gets weight zero
    // only if the shared count is also below this fraction of the active user's rating count.
    HORT_RATIO = SystemProperties.getFloat(prefix+"hortRatio", 1);
    MIN_COMMON_ITEMS = SystemProperties.getInt(prefix+"minCommonItems", 2);
    MAX_COMMON_ITEMS = SystemProperties.getInt(prefix+"maxCommonItems", 60);
    MIN_CORRELATION = SystemProperties.getFloat(prefix+"minCorrelation", 0);
    CACHE_LAST_NEIGHBORS = SystemProperties.getBoolean(prefix+"cacheLastNeighbors", false);
  }

  /**
   * Static, so one cached neighbor list is shared by every instance in the JVM and guarded by the
   * class lock; a request for another user replaces it.
   */
  private static int lastActiveUser = -1;
  private static List lastNeighbors = null;

  /**
   * Returns the same list object for repeated requests about the same user id, so later rating
   * changes are not reflected until a different user is requested.
   */
  private List getNeighborsCached(UserInfo activeUserInfo) {
    // The id and its list are read and set together; the list is computed and sorted before it
    // is shared, outside the lock.
    synchronized (BoostedPearsonAlgorithm.class) {
      if(activeUserInfo.userID == lastActiveUser)
        return lastNeighbors;
    }
    // Computed without holding the class lock, so two threads may compute concurrently; the last
    // one to finish sets the cache.
    List neighbors = getSimilarityWeightsTopN(activeUserInfo, dataMgr.getAllUsers());
    Collections.sort(neighbors, Collections.reverseOrder());
    synchronized (BoostedPearsonAlgorithm.class) {
      lastNeighbors = neighbors;
      lastActiveUser = activeUserInfo.userID;
    }
    return neighbors;
  } 


  /**
   * Same flow as getRecommendations, but only items in the type's cached item list are accumulated
   * and can be returned.
   */
  public ItemPrediction[] getRecommendationsByType(int activeUser, int n, int type) throws SQLException, CFNotImplementedException
  {	/* Return the top n recommendations of the given item type for activeUser. */

    int maxItem=dataMgr.getMaxItem();
    // Both arrays are indexed directly by item id, so ids must lie in 0..maxItem.
    float[] num = new float[maxItem+1]; /* numerator of prediction formula */
    float[] den = new float[maxItem+1]; /* denominator */
    int[] typeArr = new int[maxItem+1]; /* whether each item is of type, or not */
    for(int u=0; u<=maxItem; u++){
      num[u]=0.0f;
      den[u]=0.0f;
      typeArr[u]=0;
    }

    UserInfo activeUserInfo=dataMgr.getUserInfo(activeUser);

    Iterator typedIt = dataMgr.getCachedTypedItemLists(type);
    int size = dataMgr.getSizeOfTypedItemList(type);
    // Sized from the typed list, since only items of that type can become predictions.
    ItemPrediction[] tempPredList = new ItemPrediction[size+1];

    while(typedIt.hasNext()){
      int i=((Integer)typedIt.next()).intValue();
      typeArr[i] = 1;
    }

    // Compute the active user's neighbors
    List neighborCoeffs=null;
    // If the active user's reader lock can't be obtained, an empty result is returned; the lock is
    // released right after the neighbors are computed.
    if(!activeUserInfo.getReadersLock(true))
      return new ItemPrediction[0];
    if(CACHE_LAST_NEIGHBORS){
      neighborCoeffs = getNeighborsCached(activeUserInfo);
      activeUserInfo.releaseReadersLock();
    }else{
      neighborCoeffs=getSimilarityWeightsTopN(activeUserInfo, dataMgr.getAllUsers());
      activeUserInfo.releaseReadersLock();
      // Sorting with Collections.reverseOrder reverses SimilarityWeight's natural ordering.
      Collections.sort(neighborCoeffs, Collections.reverseOrder());
    }


    // For example, 10 neighbors with a ratio of 0.5 give 5; with the default ratio of 1.0 this is
    // just the list size. Here the count is only checked against the minimum, and every listed
    // neighbor contributes.
    int numNeighbors = (int)(neighborCoeffs.size()*NEIGHBORHOOD_SIZE_RATIO);

    // Check if we know enough neighbors
    if (numNeighbors < MIN_NEIGHBORHOOD_SIZE) {
      return new ItemPrediction[0];
    }

    // Accumulate the weighted deviations of the neighbors' ratings per item
    Iterator iter=neighborCoeffs.iterator();
    float mean = 0;

    while(iter.hasNext()){
      SimilarityWeight w = (SimilarityWeight) iter.next();
      if(w.getNeighborID()==activeUser)
        continue;
  
      UserInfo neighborInfo=dataMgr.getUserInfo(w.getNeighborID());

      // A neighbor that no longer exists or whose lock is unavailable is skipped, not waited for.
      if (neighborInfo == null || !neighborInfo.getReadersLock(false))
        continue;
	
      mean=neighborInfo.getUserMean();
      float weight=w.getWeight();
      int[] itemIDs = neighborInfo.getRatings().ids;
      float[] ratings = neighborInfo.getRatings().ratings;
      for(int i=0; i<neighborInfo.getRatings().getLength(); i++){
        int index=itemIDs[i];
        if (typeArr[index] > 0) {
          // Each neighbor adds (rating - neighbor mean) * weight to the numerator and weight to
          // the denominator, so num/den is the weighted average deviation.
          num[index]+=(ratings[i]-mean)*weight;
          den[index]+=weight;
        }
      }

      neighborInfo.releaseReadersLock();

    }
		
    // Placeholder so slot 0 is non-null; it is overwritten by the first accepted prediction.
    tempPredList[0] = new ItemPrediction(0, 0, 0.0f);
    int predIndex=0;
    float activeUserMean=dataMgr.getMeanRatingCached(activeUser);
    for(int i=1; i<num.length; i++){
		// Only items with a positive weighted deviation are kept, so every prediction lies above
		// the active user's mean before clamping. Items the active user already rated are dropped,
		// because only an error-rating lookup means unrated.
		if (typeArr[i] > 0 && num[i] > 0 && den[i] > 0 
	    && dataMgr.getRatingCached(activeUser, i) == dataMgr.getErrRating()) {
        // For example, mean 3.5, num 1.2 and den 2.0 give 3.5 + 0.6 = 4.1.
        tempPredList[predIndex++]=new ItemPrediction(0, i, (activeUserMean+(num[i]/den[i])));
      }
    }

    // Sort predictions
    Arrays.sort(tempPredList, 0, predIndex, new CompPrediction(dataMgr));

    // Write top n predictions
    if (predIndex > n) predIndex=n;
    ItemPrediction[] itemPredList = new ItemPrediction[predIndex];

    for(int i=0; i<itemPredList.length; i++){
      // Clamp predictions to the rating range
      if (tempPredList[i].getPrediction() > dataMgr.getMaxRating())
        tempPredList[i] = new ItemPrediction(tempPredList[i].getUserID(), tempPredList[i].getItemID(), dataMgr.getMaxRating());
      // Clamping happens after sorting and truncation, so the ranking uses the unclamped values.
      if (tempPredList[i].getPrediction() < dataMgr.getMinRating())
        tempPredList[i] = new ItemPrediction(tempPredList[i].getUserID(), tempPredList[i].getItemID(), dataMgr.getMinRating());
      itemPredList[i] = tempPredList[i];
    }

    return itemPredList;
  }



  /**
   * Recommends the top n items of any type that the active user has not rated, using the
   * neighbor-weighted deviations described above.
   */
  public ItemPrediction[] getRecommendations(int activeUser, int n) throws SQLException, CFNotImplementedException
  {
    int maxItem=dataMgr.getMaxItem();
    ItemPrediction[] tempPredList = new ItemPrediction[maxItem+1];
    float[] num = new float[maxItem+1];
    float[] den = new float[maxItem+1];
    for(int u=0; u<=maxItem; u++){
      num[u]=0.0f;
      den[u]=0.0f;
    } 

    UserInfo activeUserInfo=dataMgr.getUserInfo(activeUser);
// Read before the reader lock is requested, whereas predictRating reads it after the lock is
// taken.
float activeUserMean=dataMgr.getMeanRatingCached(activeUser);
    List neighborCoeffs=null;
    if(!activeUserInfo.getReadersLock(true))
      return new ItemPrediction[0];
    if(CACHE_LAST_NEIGHBORS){
      neighborCoeffs = getNeighborsCached(activeUserInfo);
      activeUserInfo.releaseReadersLock();
    }else{
      neighborCoeffs=getSimilarityWeightsTopN(activeUserInfo, dataMgr.getAllUsers());
      activeUserInfo.releaseReadersLock();
      Collections.sort(neighborCoeffs, Collections.reverseOrder());
    }

    int numNeighbors = (int)(neighborCoeffs.size()*NEIGHBORHOOD_SIZE_RATIO);
    // Check if we know enough neighbors
    if (numNeighbors < MIN_NEIGHBORHOOD_SIZE) {
      return new ItemPrediction[0];
    }

	// Accumulate the weighted deviations of the neighbors' ratings per item
    Iterator iter=neighborCoeffs.iterator();
    float mean = 0;
    while(iter.hasNext()){
      SimilarityWeight w = (SimilarityWeight) iter.next();
      float weight=w.getWeight();
      if(w.getNeighborID()==activeUser)
        continue;
      UserInfo neighborInfo=dataMgr.getUserInfo(w.getNeighborID());

      if (neighborInfo == null || !neighborInfo.getReadersLock(false))
        continue;
  
      mean=neighborInfo.getUserMean();
      int[] itemIDs = neighborInfo.getRatings().ids;
      float[] ratings = neighborInfo.getRatings().ratings;
      for(int i=0; i<neighborInfo.getRatings().getLength(); i++){
       int index=itemIDs[i];
       // Every rated item of every neighbor is accumulated, with no type filter.
       num[index]+=(ratings[i]-mean)*weight;
       den[index]+=weight;
      }
      neighborInfo.releaseReadersLock();
    }

    tempPredList[0] = new ItemPrediction(0, 0, 0.0f);
    int predIndex=0;
    for(int i=1; i<num.length; i++){
      // Same acceptance rule as the typed version: positive num and den, and the item is unrated
      // by the active user.
      if (num[i] > 0 && den[i] > 0 
	  && dataMgr.getRatingCached(activeUser, i) == dataMgr.getErrRating())
        tempPredList[predIndex++]=new ItemPrediction(0, i, (activeUserMean+(num[i]/den[i])));
    }

	// Sort predictions

    Arrays.sort(tempPredList, 0, predIndex, new CompPrediction(dataMgr));

	// Write top n predictions
    if (predIndex > n) predIndex=n;
    ItemPrediction[] itemPredList = new ItemPrediction[predIndex];
    for(int i=0; i<itemPredList.length; i++){
      if (tempPredList[i].getPrediction() > dataMgr.getMaxRating())
        tempPredList[i] = new ItemPrediction(tempPredList[i].getUserID(), tempPredList[i].getItemID(), dataMgr.getMaxRating());
      if (tempPredList[i].getPrediction() < dataMgr.getMinRating())
        tempPredList[i] = new ItemPrediction(tempPredList[i].getUserID(), tempPredList[i].getItemID(), dataMgr.getMinRating());
      itemPredList[i] = tempPredList[i];
    }
		
    return itemPredList;
  }

  /**
   * Returns the error rating when the lock fails, when there are too few neighbors, or when no
   * usable neighbor rated the item.
   */
  public ItemPrediction predictRating(int activeUser, int item) throws CFNotImplementedException {
    float retval = 0.0f;
    float numerator = 0.0f;
    float denominator = 0.0f;
    long startTime = System.currentTimeMillis();

    UserInfo activeUserInfo = dataMgr.getUserInfo(activeUser);
    // The lock is released in both branches below, after the neighbors are computed.
    if(!activeUserInfo.getReadersLock(true))
      return new ItemPrediction(activeUser, item, dataMgr.getErrRating());
    float activeUserMean = dataMgr.getMeanRatingCached(activeUser);

    List neighborCoeffs = null;
    if(CACHE_LAST_NEIGHBORS){
      neighborCoeffs = getNeighborsCached(activeUserInfo);
      activeUserInfo.releaseReadersLock();
    }else{
      neighborCoeffs=getSimilarityWeightsTopN(activeUserInfo, dataMgr.getAllUsers());
      activeUserInfo.releaseReadersLock();
      Collections.sort(neighborCoeffs, Collections.reverseOrder());
    }

    // Unlike the recommendation methods, this count also caps how many neighbors are consumed,
    // after MAX_NEIGHBORHOOD_SIZE is applied below.
    int numNeighbors = (int)(neighborCoeffs.size()*NEIGHBORHOOD_SIZE_RATIO);

    if(numNeighbors < MIN_NEIGHBORHOOD_SIZE){
      return new ItemPrediction(activeUser, item, dataMgr.getErrRating());
    }

    // Cap the number of neighbors used
    if(MAX_NEIGHBORHOOD_SIZE > 0 && numNeighbors > MAX_NEIGHBORHOOD_SIZE)
      numNeighbors = MAX_NEIGHBORHOOD_SIZE;

    Iterator iter = neighborCoeffs.iterator();
    int neighborsUsed = 0;

// Number of ratings at which a boost factor saturates, and the maximum self-weight
int BOUNDARY = 50;
// With BOUNDARY 50, a profile of 50 or more ratings, or 50 or more shared items, earns the full
// boost of 1.
int MAX_SW = 2;
    while(iter.hasNext() && neighborsUsed < numNeighbors){
      SimilarityWeight w = (SimilarityWeight) iter.next();
      int neighbor = w.getNeighborID();
      if(neighbor == activeUser)
        continue;
      float rating = dataMgr.getRatingCached(neighbor, item);
      float neighborMean = dataMgr.getMeanRatingCached(neighbor);
      float weight = w.getWeight();

      // A neighbor that has not rated the item is skipped and does not count toward neighborsUsed.
      if(rating == dataMgr.getErrRating()){
        continue;
      }

// Harmonic mean of the profile sizes of both users, each scaled to at most 1
float m_activeUser;
float m_nbor;
float hm;
// For example, 25 ratings give 0.5, and 100 ratings give 1.
if (activeUserInfo.getRatings().getLength() < BOUNDARY) {
  m_activeUser = (float) activeUserInfo.getRatings().getLength() / BOUNDARY;
} else {
  m_activeUser = 1;
}
UserInfo nborInfo = dataMgr.getUserInfo(neighbor);

if (nborInfo.getRatings().getLength() < BOUNDARY) {
  m_nbor = (float) nborInfo.getRatings().getLength() / BOUNDARY;
} else {
  m_nbor = 1;
}
// Harmonic mean: with 0.5 and 1, hm = 2*0.5*1/1.5 ≈ 0.667. This divides by zero only if both
// profiles are empty.
hm = 2 * m_activeUser * m_nbor / (m_activeUser + m_nbor);
      
// Number of items rated by both users, scaled to at most 1
int n = 0;

// The scan stops once 50 shared items are found, since sg is capped at 1 anyway.
for (int i = 0; (i < activeUserInfo.getRatings().getLength() && n < BOUNDARY); i++) {
  if (nborInfo.getRatings().containsKey(activeUserInfo.getRatings().ids[i])) {
    n++;
  }
}
// For example, 20 shared items give 0.4, so with hm 0.667 the boost hw is about 1.067 and ranges
// from 0 to 2.
float sg = (n < BOUNDARY? (float) n / BOUNDARY : 1);

float hw = hm + sg;

      numerator += hw * weight *(rating - neighborMean);
      // The absolute value keeps the denominator non-negative even if hw * weight were negative.
      denominator += Math.abs(hw * weight);
      neighborsUsed++;
    }


    // The neighbor minimum is checked again against the neighbors that actually rated the item.
    if(denominator != 0 && neighborsUsed >= MIN_NEIGHBORHOOD_SIZE){

// Self-weight of the active user, from the number of non-estimated ratings
int n = 0;

      // Only ratings not marked as estimated count, with the same cap of BOUNDARY.
      for (int i = 0; (i < activeUserInfo.getRatings().getItemRatingsArray().length && n < BOUNDARY); i++) {
        ItemRating itemRat = activeUserInfo.getRatings().getItemRatingsArray()[i];
        if (itemRat instanceof ItemRatingComparable && !((ItemRatingComparable) itemRat).isEstimated()) {
            n++;
      }
    }
// Scaled to at most MAX_SW; for example, 10 real ratings give 10/50*2 = 0.4.
float sw = (n < BOUNDARY? (float) n / BOUNDARY * MAX_SW : MAX_SW);

float c_activeUser_item = activeUserInfo.getRatings().getRating(item);
// The active user's own rating for the item enters as one more term with weight sw.
numerator += sw * (c_activeUser_item - activeUserMean);
denominator += sw;

      // For example, mean 3.5, numerator 0.8 and denominator 2.0 give 3.9, then clamped to the
      // rating range.
      retval = activeUserMean + (numerator / denominator);
      if(retval > dataMgr.getMaxRating())
        retval = dataMgr.getMaxRating();
      else if(retval < dataMgr.getMinRating())
        retval = dataMgr.getMinRating();
    }else{
      retval = dataMgr.getErrRating();
    }
    long stopTime = System.currentTimeMillis();

    // Counters are updated only for predictions that reach this point; early returns are not
    // timed.
    NumPredictions += 1;
    Time += (stopTime-startTime);
    timeStats.addNum(stopTime-startTime);

    return new ItemPrediction(activeUser, item, retval);
  }

  public long getAveragePredictionTime() throws CFNotImplementedException {
    // Integer division in milliseconds, so fractions are truncated.
    return Time/NumPredictions;
  }

  /**
   * Pearson correlation between the active user and one neighbor over the items both have rated,
   * skipping estimated ratings on either side and the active user's entry for itemId.
   */
  public SimilarityWeight getWeight(RatingArrays activeUserRatings, int neighbor, int itemId) {
    float weight = 0.0f;

    float combinedSum = 0.0f;
    float activeSum = 0.0f;
    float activeSqrSum = 0.0f;
    float neighborSum = 0.0f;
    float neighborSqrSum = 0.0f;
    int numCommonItems = 0;

    UserInfo neighborUserInfo = dataMgr.getUserInfo(neighbor);
    if (neighborUserInfo == null) {
      return new SimilarityWeight(neighbor,0);
    }

    // A missing neighbor or an unavailable lock yields weight zero rather than an error.
    if(!neighborUserInfo.getReadersLock(false)){
      return new SimilarityWeight(neighbor,0);	
    }
    RatingArrays neighborRatings = neighborUserInfo.getRatings();

    // common items, skipping estimated ratings and itemId
    int activeUserNumRatings = activeUserRatings.getLength();
    int nborNumRatings = neighborRatings.getLength();
    int p=0,q=0;
    ItemRating[] actUserItemRatings = activeUserRatings.getItemRatingsArray();
    ItemRating[] nborItemRatings = neighborRatings.getItemRatingsArray();
    // Merge walk over two id arrays, which requires both rating arrays to be sorted by ascending
    // item id; the side with the smaller id advances.
    while (p<activeUserNumRatings && q<nborNumRatings) {
      if (actUserItemRatings[p] instanceof ItemRatingComparable && 
           ((ItemRatingComparable) actUserItemRatings[p]).isEstimated()) {
           p++;
           continue;
      }
      else if (nborItemRatings[q] instanceof ItemRatingComparable && 
           ((ItemRatingComparable) nborItemRatings[q]).isEstimated()) {
           q++;
           continue;
      }
      else {
        int activeUserItemID = activeUserRatings.ids[p];
        int nborItemID = neighborRatings.ids[q];

        if (activeUserItemID == itemId) {
         p++;
         continue;
        }

        if(activeUserItemID < nborItemID){
          p++;
          continue;
        }

        if(activeUserItemID > nborItemID){
          q++;
          continue;
        }


        float activeRating = activeUserRatings.ratings[p];
        float neighborRating = neighborRatings.ratings[q];

        activeSum += activeRating;
        neighborSum += neighborRating;
        activeSqrSum += (activeRating * activeRating);
        neighborSqrSum += (neighborRating * neighborRating);
        combinedSum += (activeRating * neighborRating);

        p++;
        q++;

        numCommonItems++;
      }
    }
    neighborUserInfo.releaseReadersLock();
    // Fewer than two shared items give no meaningful correlation, so weight zero.
    if ( numCommonItems < 2 )
      return new SimilarityWeight(neighbor,0);

    float activeUserMean = activeSum/numCommonItems;
    float neighborMean = neighborSum/numCommonItems;

    // Single-pass Pearson form: (Σxy - n·x̄·ȳ) / sqrt((Σx² - n·x̄²)(Σy² - n·ȳ²)), with the means
    // taken over shared items only.
    weight = (combinedSum - numCommonItems*activeUserMean*neighborMean) /
      (float)Math.sqrt((activeSqrSum - numCommonItems*activeUserMean*activeUserMean) * (neighborSqrSum - numCommonItems*neighborMean*neighborMean));
    // Zero variance on either side makes 0/0 and a NaN weight, so it is mapped to 0; float
    // rounding can push the value just above 1, so it is capped.
    if (Float.isNaN(weight))
      weight = 0;
    else if (weight > 1)
      weight = 1;

    if (weight < MIN_CORRELATION)
      weight = 0;

    int activeNumRatings = activeUserRatings.getLength();
    // With the defaults, minimum 2 and HORT_RATIO 1, the first branch can't trigger, because fewer
    // than 2 shared items already returned above. Otherwise the weight shrinks linearly, e.g. 30
    // shared items out of 60 halve it.
    if (numCommonItems < MIN_COMMON_ITEMS && numCommonItems < HORT_RATIO*activeNumRatings)
      weight = 0;
    else if (numCommonItems < MAX_COMMON_ITEMS)
      weight *= (float) numCommonItems/(float) MAX_COMMON_ITEMS;
    

    return new SimilarityWeight(neighbor, weight);
  }

  private Iterator getNeighborhood(int itemID) {
    return dataMgr.getNeighborhood(itemID);
  }

  /**
   * Returns every other user with a positive weight, unsorted, in a LinkedList; callers sort it in
   * reverse order.
   */
  private List getSimilarityWeightsTopN(UserInfo activeUserInfo, Iterator neighbors){
    List vals = new LinkedList();
    RatingArrays activeUserRatings=activeUserInfo.getRatings();

    while(neighbors.hasNext()){
      Integer n = (Integer) neighbors.next();
      if (n.intValue() == activeUserInfo.userID)
        continue;

      // Passes -1 as the item to leave out, so getWeight's exclusion only matches an item with
      // that id.
      SimilarityWeight w = getWeight(activeUserRatings, n.intValue(),-1);
      if(w.getWeight()>0)
        vals.add(w);
    }

    return vals;
  }

  public void updateUser(int userID) throws CFNotImplementedException {
    // Pearson does not memorize -- no model to update
  }

  public String toString(){
    return "BoostedPearsonAlgorithm.java\n";
  }

	
  /**
   * Returns the live Stats object that predictRating feeds with each prediction's duration in
   * milliseconds.
   */
  public Stats getTimeStats(){
    return timeStats;
  }
	
}
