package org.valletia.algorithms.Experimental;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;

import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.ItemRating;
import org.valletia.server.Stats;
import org.valletia.server.SystemProperties;

/**
 * Creates/Uses BayesNet class.
 */ 
public class BayesNetAlgorithm implements CFAlgorithm {

  private DataManager dataMgr;
  BayesNet model;
  private long Time = 0, NumPredictions = 0;
  private int maxItem;
  private int NUM_BINS;                     // <= 0 ==> no binning
  private int BIN_MIN;
  private int BIN_MAX;
  private float[] binMeans;             // means of the bins

  private boolean USE_EXPECTED_VALUE;   // else use argmax instead of E[]


/**
 * Baysian Network Algorithm constructor
 */   
public BayesNetAlgorithm(DataManager mgr)
    throws CFNotImplementedException {
    dataMgr = mgr;
    maxItem = dataMgr.getMaxItem();

    String prefix = "CFServer.alg.bn.";
	// The key read is "CFServer.alg.bn.useExpectedValue"; it defaults to true.
    USE_EXPECTED_VALUE =   SystemProperties.getBoolean(prefix + "useExpectedValue", true);

    
    String filename = SystemProperties.getString(prefix + "modelfile");

    // All three default to -1, so binning stays off unless numBins is set above 0.
    NUM_BINS = SystemProperties.getInt(prefix + "numBins", -1);
    BIN_MIN  = SystemProperties.getInt(prefix + "binMin", -1);
    BIN_MAX  = SystemProperties.getInt(prefix + "binMax", -1);

    if(NUM_BINS > 0) {
      binMeans = new float[NUM_BINS];
      for(int i = 0; i < NUM_BINS; i++){
        // Each mean is the centre of an equal-width bin, e.g. min 1, max 5 and 4 bins give 1.5,
        // 2.5, 3.5, 4.5.
        binMeans[i] = BIN_MIN + (BIN_MAX - BIN_MIN) * (i + 0.5f) / NUM_BINS;
        System.out.println(new StringBuffer("binMeans[").append(i).append("] = ").append(binMeans[i]).toString());
      }
    }

    // BayesNet's constructor always throws Error, so construction of this algorithm never
    // completes.
    model = new BayesNet(maxItem, filename);

  }


/**
 * Not implemented; always throws CFNotImplementedException.
 */   
public ItemPrediction[] getRecommendations(int activeUser, int n)
    throws SQLException, CFNotImplementedException {
    throw new CFNotImplementedException("getRecommendations not implemented yet");
  }


/**
 * Not implemented; always throws CFNotImplementedException.
 */   
public ItemPrediction[] getRecommendationsByType(int activeUser, int n, int type)
    throws SQLException, CFNotImplementedException {
      throw new CFNotImplementedException("getRecommendationsByType not implemented yet");
    }


/**
 * Get the rating prediction for a specified user and item.
 * 
 * @param  activeUser Specific user who's rating we predict (positive integer)
 * @param  item  Item who's rating we predict (positive integer)
 * @return ItemPrediction storing metadata about predicted rating.
 */   
public ItemPrediction predictRating(int activeUser, int item)
    throws CFNotImplementedException {
    long startTime = System.currentTimeMillis();

    int numDiscreteRatings;
    // E.g. ratings 1..5 give 5 states, numbered 1..5.
    if(NUM_BINS <= 0)
      numDiscreteRatings = (int)(dataMgr.getMaxRating() - dataMgr.getMinRating() + 1);
    else
      numDiscreteRatings = NUM_BINS;  // bins are numbered from 1, since 0 is reserved for unrated

    // Indexed directly by item ID, so ID maxItem needs maxItem+1 slots; 0 marks an unrated item.
    int[] userRatings = new int[maxItem+1];
    Arrays.fill(userRatings, 0);  
    ItemRating[] ratings = dataMgr.getUserRatingList(activeUser);
    for(int i = 0; i < ratings.length; i++) {
      ItemRating ir = ratings[i];
      if(NUM_BINS <= 0)
        userRatings[ir.getItemID()] = (int)(ir.getRating() - dataMgr.getMinRating()+1);
      else {
	// E.g. rating 3 with range 1..5 and 4 bins gives bin 2, stored as 3; the clamp sends a rating
	// of BIN_MAX, which lands on NUM_BINS, to the last bin.
	int binNum = Math.round((ir.getRating() - BIN_MIN) * NUM_BINS / (BIN_MAX - BIN_MIN));
	if(binNum < 0)
	  binNum = 0;
	else if(binNum >= NUM_BINS)
	  binNum = NUM_BINS - 1;
	userRatings[ir.getItemID()] = binNum+1;
      }
    }

    float[] ratingProbs = new float[numDiscreteRatings+1];
    for(int i = 1; i <= numDiscreteRatings; i++) {
      // Overwrites any real rating the user gave this item, so the item's own value never acts as
      // evidence.
      userRatings[item] = i;   // set hypothetical rating

      float p = model.getProb(item, i, userRatings);
      if(Float.isNaN(p))
        System.out.println(new StringBuffer("user: ").append(activeUser).append(", item: ").append(item).append(", rating: ").append(i).toString());
      // Multiplies in each child's probability under the hypothetical rating; the product is
      // unnormalised and is divided by denom below.
      for(Iterator iter = model.getChildren(item); iter.hasNext();) {
        int childID = ((Integer)iter.next()).intValue();
                // ASSUMING THAT ITEM RATING CONTRIBUTES BUT DOES NOT DETERMINE CHILD
                // (UNLIKELY!).  REVISIT!
        p *= model.getProb(childID, userRatings[childID], userRatings);
      }

      // Slot 0, the unrated state, is never filled and never read.
      ratingProbs[i] = p;
    }
    float prediction;

    if(USE_EXPECTED_VALUE) {    // get E[rating]
      float num=0, denom=0;
        // num = sum over all d of d * P(rating=d | etc.)
      boolean errRating = true;
      for(int i = 1; i <= numDiscreteRatings; i++) {
	// Unbinned states are offset by one and the minimum rating is added back after dividing, e.g.
	// min 1 and state 3 give 2 + 1 = 3.
	if(NUM_BINS > 0)
	  num += binMeans[i-1]*ratingProbs[i];
	else
	  num += (i-1)*ratingProbs[i];
        denom += ratingProbs[i];
      }
      // All-zero probabilities fall back to the error rating.
      if(denom <= 0)
        prediction = dataMgr.getErrRating();
      else if(NUM_BINS > 0)
        prediction = num/denom;
      else
        prediction = num/denom + dataMgr.getMinRating();
    }
    else {    // return argmax

      int bestRating = 1;
      for(int i = 1; i <= numDiscreteRatings; i++) {
        // Strict > keeps the lowest rating on ties.
        if(ratingProbs[i]>ratingProbs[bestRating])
          bestRating = i;
      }
      if(NUM_BINS > 0)
        prediction = binMeans[bestRating-1];
      else
        prediction = (bestRating-1) + dataMgr.getMinRating();
    }

    long stopTime = System.currentTimeMillis();
    Time += (stopTime - startTime);
    ++NumPredictions;
    return new ItemPrediction(activeUser, item, prediction);
  }



/**
 * Not implemented; always throws CFNotImplementedException.
 */   
public void updateUser(int userID) throws CFNotImplementedException {
    throw new CFNotImplementedException("update User not implemented yet");
  }

/**
 * Get the average time this algorithm takes to compute a rating prediction.
 *
 * @return Average number of milliseconds spent per predictRating() call
 */   
public long getAveragePredictionTime() throws CFNotImplementedException {
    // Integer milliseconds; with no predictions yet this divides by zero and throws
    // ArithmeticException.
    return Time/NumPredictions;
  }


/**
 * For debugging, display what algorithm this is
 * @return A string describing this algorithm
 */   
public String toString() {
    return "BayesNetAlgorithm.java";
  }

public Stats getTimeStats() {
	throw new Error("Unresolved compilation problem: \n\tClass must implement the inherited abstract method CFAlgorithm.getTimeStats()\n");
}

}
