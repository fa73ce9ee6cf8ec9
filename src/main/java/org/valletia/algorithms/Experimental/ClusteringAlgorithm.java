package org.valletia.algorithms.Experimental;

import java.sql.SQLException;

import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.ItemRating;
import org.valletia.server.Stats;
import org.valletia.server.SystemProperties;

/**
 * Clustering Algorithm
 */
public class ClusteringAlgorithm
  implements CFAlgorithm
  {

  DataManager dataMgr;
  float[][][] wArray;    // index by itemID, rating, classID
  float[] classPriors;
  int maxClass, maxItem, maxRating;
  /**
   * Step size applied to the gradient summed over all users.
   */
  static final float GRADIENT_RATIO = .050f;
  boolean USE_EXPECTED_VALUE;    // else use argmax
  private long Time = 0, NumPredictions = 0;

  /**
   * All training happens here: random start, then numSteps passes over every user; defaults are 20
   * classes and 50 steps.
   */
  public ClusteringAlgorithm(DataManager dataMgr) {
    this.dataMgr = dataMgr;
    String prefix = "CFServer.alg.cluster.";
    int numClasses = SystemProperties.getInt(
	  prefix + "numClasses", 20);
    int numSteps = SystemProperties.getInt(
	  prefix + "numTrainingSteps", 50);
    USE_EXPECTED_VALUE = SystemProperties.getBoolean(
      prefix + "useExpectedValue", true);

    maxItem = dataMgr.getMaxItem();
    maxRating = (int)dataMgr.getMaxRating();

    initRandomArray(numClasses);

    for(int i = 0; i < numSteps; i++) {
	gradientAscentStep();
    }
  }

  public void initRandomArray(int numClasses) {
    maxClass = numClasses;
    // Sized so item IDs and ratings index directly; ratings are cast to int below and must lie in
    // 0..maxRating.
    wArray = new float[maxItem+1][maxRating+1][maxClass];
    
    long begin = System.currentTimeMillis();
    for(int i = 0; i <= maxItem; i++)
	for(int j = 0; j <= maxRating; j++)
	    for(int k = 0; k < maxClass; k++)
		wArray[i][j][k] = (float)Math.random();
    // Turns the random values into distributions over ratings for each item and class.
    normalizeArray();

    // init classPriors to uniform
    classPriors = new float[maxClass];
    for(int k = 0; k < maxClass; k++)
	classPriors[k] = 1/(float)maxClass;

    long end = System.currentTimeMillis();
    System.out.println(new StringBuffer("Init time: ").append((end-begin) / 1000).append("s").toString());
  }

  float gradientAscentStep() {
    // move in direction of summed gradient of log likelihood 
    //   for all users, with respect to each parameter

    long begin = System.currentTimeMillis();
    // clear out the gradient array: wNew      
    float[][][] wNew = new float[maxItem+1][maxRating+1][maxClass];
    for(int i = 0; i <= maxItem; i++)
	for(int j = 0; j <= maxRating; j++)
	    for(int k = 0; k < maxClass; k++)
		wNew[i][j][k] = 0;
    // clear out the classPrior array: newPriors      
    float[] newPriors = new float[maxClass];
    for(int k = 0; k < maxClass; k++)
	newPriors[k] = 0;


    // find gradient
    // use dataMgr.getNumRatings and dataMgr.getUserRatingList to read one user at
    // a time.
    int maxUser = dataMgr.getMaxUser();
    for(int uid=1; uid<=maxUser; uid++) {
	// Users with no ratings are skipped.
	if(dataMgr.getNumRatings(uid) == 0) continue;
        float[] classProb = calcAllProbs(dataMgr.getUserRatingList(uid));
        // update class priors
        // update wNew, the sum of gradients for wArray params
        for(int k = 0; k < maxClass; k++)
          newPriors[k] += classProb[k];

        ItemRating[] userRatings = dataMgr.getUserRatingList(uid);

        for(int i = 0; i < userRatings.length; i++) {
          ItemRating ir = userRatings[i];
          int id = ir.getItemID();
          int rating = (int)ir.getRating();

          for(int k = 0; k < maxClass; k++)
            wNew[id][rating][k] += classProb[k]/wArray[id][rating][k];
        }
    }

    // Now use wNew and newPriors as param gradients in global ML param update

    // first, backup the old array, for error checking at end of this method
    float[][][] wBackup = new float[maxItem+1][maxRating+1][maxClass];
    // A copy is needed because wArray is updated in place below.
    for(int i = 0; i <= maxItem; i++)
	for(int j = 0; j <= maxRating; j++)
	    for(int k = 0; k < maxClass; k++)
		wBackup[i][j][k] = wArray[i][j][k];
          
    // now move arrays in direction of gradient
    for(int i = 0; i <= maxItem; i++)
      for(int j = 0; j <= maxRating; j++)
        for(int k = 0; k < maxClass; k++)
          wArray[i][j][k] += GRADIENT_RATIO * wNew[i][j][k];
    // Renormalising puts each column back on the probability simplex and lifts small or negative
    // entries to the floor.
    normalizeArray();

    // find distance between this new array and backup array.
    //   use this as error measure
    float delta = 0f;
    for(int i = 0; i <= maxItem; i++)
      for(int j = 0; j <= maxRating; j++)
        for(int k = 0; k < maxClass; k++)
          delta += Math.abs(wArray[i][j][k] - wBackup[i][j][k]);

    // now set classPriors to newPriors, then normalize classPriors
    float denominator = 0;
    // Priors become the summed posteriors scaled to sum to 1; if no user has ratings, every prior
    // is 0/0, which is NaN.
    classPriors = newPriors;
    for(int k = 0; k < maxClass; k++)
      denominator += classPriors[k];
    for(int k = 0; k < maxClass; k++)
      classPriors[k] /= denominator;
          
    long end = System.currentTimeMillis();
    System.out.println(new StringBuffer("Step time: ").append((end-begin)).append("ms").toString());
    System.out.println(delta);
    return delta;
  }

  // makes sure this array is a true prob. dist., in which values for
  //   each item and class sum to 1 over the ratings.
  // Also make sure probs don't go negative
  void normalizeArray() {
    for(int i = 0; i <= maxItem; i++)
	for(int k = 0; k < maxClass; k++) {
	    // first, sum of j=rating for this, all else constant
	    float denom = 0f;
	    for(int j = 0; j <= maxRating; j++) {
		// E.g. a column 0.2, 0.0005, 0.3 becomes 0.2, 0.001, 0.3, summing to 0.501 before
		// division.
		if(wArray[i][j][k] < 0.001) // don't let wArray stay negative
		    wArray[i][j][k] = 0.001f;
		denom = denom + wArray[i][j][k];
	    }

	    for(int j = 0; j <= maxRating; j++)
		wArray[i][j][k] = wArray[i][j][k] / denom;
	}
  }


  float[] calcAllProbs(ItemRating[] evidence) {
    float[] probs = new float[maxClass];
    int state;

   // compute P(root|evidence) 
    for(state = 0; state < maxClass; state++) {
      // Starts from the priors and multiplies in each rated item's likelihood, one factor per
      // rating.
      probs[state] = classPriors[state];
    }
  
    for(int i = 0; i < evidence.length; i++) {
      ItemRating ir = evidence[i];
      int rating = (int)ir.getRating();
      int itemID = ir.getItemID();
      // Many small factors can underflow to 0 for every class.
      for(state = 0; state < maxClass; state++)
        probs[state] = probs[state] * wArray[itemID][rating][state];
    }

    // normalize or fail
    float denom = 0f;
    for(state = 0; state < maxClass; state++)
      denom += probs[state];
    // When every class is 0 the unnormalised zeros are returned, and predictions then fall back to
    // the error rating.
    if(denom > 0)
      for(state = 0; state < maxClass; state++)
        probs[state] /= denom;
    else
      return probs;

    return probs;
  }

  // Get the rating prediction for a specified user and item.
  public ItemPrediction predictRating(int userID, int itemID) throws CFNotImplementedException 
  {
    long startTime = System.currentTimeMillis();
    float[] ratings = new float[maxRating+1];
    float[] probs = calcAllProbs(dataMgr.getUserRatingList(userID));
    // Mixture over classes; rating 0 is included in the range.
    for(int j = 0; j <= maxRating; j++) {
      ratings[j] = 0;    // should be += if covering 0 (not rated) case
      for(int k = 0; k < maxClass; k++)
        ratings[j] += probs[k] * wArray[itemID][j][k];  // just use dumb loop instead of matrix mult.
    }

    float retval;
    if(USE_EXPECTED_VALUE) {    // get E[rating]
      float num=0, denom=0;
      for(int j = 0; j <= maxRating; j++) {
        // Rating 0 adds nothing to num but its probability still counts in denom.
        num += j*ratings[j];
        denom += ratings[j];
      }
      if(denom>0) {
              // assign value only if a non-zero P(evidence) ???
        retval = num/denom;
      }
      else
        retval = dataMgr.getErrRating();
    }
    else {  // return argmax

      // Kept only when every rating has probability 0.
      int index_max=(int)dataMgr.getErrRating();
      float maxFound = 0f;
      for(int j = 0; j <= maxRating; j++) {
        // Strict > keeps the lowest rating on ties.
        if(ratings[j] > maxFound) {
          index_max = j;
          maxFound = ratings[j];
        }
      }
      retval = index_max;
    }
    long stopTime = System.currentTimeMillis();
    Time += (stopTime - startTime);
    ++NumPredictions;
    return new ItemPrediction(userID, itemID, retval);
  }

  // get the average time this algorithm takes to compute a rating prediction.
  public long getAveragePredictionTime() throws CFNotImplementedException {
    // Integer milliseconds; with no predictions yet this throws ArithmeticException.
    return Time/NumPredictions;
  }
  
  // interface methods this algorithm does not support
  public ItemPrediction[] getRecommendations(int activeUser, int n)
      throws SQLException, CFNotImplementedException
  {  throw new CFNotImplementedException("getReccomendations has not been implemented yet"); }
  public void updateUser(int userID) throws CFNotImplementedException
  {  throw new CFNotImplementedException("update User not implemented yet"); }
  public String toString() { return "ClusteringAlgorithm.java\n" + maxClass + " classes"; }

public ItemPrediction[] getRecommendationsByType(int activeUser, int n, int type) throws SQLException,
CFNotImplementedException {
	throw new CFNotImplementedException("getReccomendationsByType has not been implemented yet");
}

public Stats getTimeStats() {
	throw new Error("Unresolved compilation problem: \n\tClass must implement the inherited abstract method CFAlgorithm.getTimeStats()\n");
}
}
