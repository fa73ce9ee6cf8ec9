/*
 * Predicts one user's rating of one item with a continuous Bayes net. It scans candidate
 * mean-centred ratings from -maxRating to maxRating in steps of 0.1. Each candidate is weighted by
 * the model's probability for the item times the probability of each child item's centred rating.
 * The result is the weighted mean, shifted back by the user's mean and clamped to the rating
 * range. The net is built once in the constructor from the file named by the
 * CFServer.alg.cbn.modelfile property. The recommendation and update methods throw
 * CFNotImplementedException.
 */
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

public class ContinuousBayesNetAlgorithm implements CFAlgorithm {
	    
	    private DataManager dataMgr;
	    ContinuousBayesNet model;
	    /**
	     * Milliseconds summed over all predictRating calls; together with NumPredictions it gives
	     * the average time.
	     */
	    private long Time = 0;
	    private long NumPredictions = 0;
	    private int maxItem;
	    
	    
	    public ContinuousBayesNetAlgorithm(DataManager mgr) {
	        
	        dataMgr = mgr;
	        maxItem = dataMgr.getMaxItem();
	        String prefix = "CFServer.alg.cbn.";
	        String filename =  SystemProperties.getString(prefix + "modelfile");
	        model = new ContinuousBayesNet(maxItem, filename);
	        
	        
	    }
	    
	    public ItemPrediction[] getRecommendations(int activeUser, int n)
	    throws SQLException, CFNotImplementedException {
	        
	        throw new CFNotImplementedException("getRecommendations not implemented yet");
	    }
	    
	    public ItemPrediction[] getRecommendationsByType(int activeUser, int n, int type)
	    throws SQLException, CFNotImplementedException {
	        
	        throw new CFNotImplementedException("getRecommendationsByType not implemented yet");
	    }
	    
	    public ItemPrediction predictRating(int activeUser, int item)
	     throws CFNotImplementedException {
	        
	        long startTime = System.currentTimeMillis();
	        
	        /*
	         * Steps:
	         * For each candidate value x of item (from -maxRating to maxRating in steps of 0.1):
	         *      p(item = x) = p(item = x) * Product(children of item) p(each child = observed value)
	         * Predict the p-weighted mean of x, shifted back by the user's mean
	         */
	        
	        float userMean = dataMgr.getMeanRatingCached(activeUser);
	        
	        // need to:
	        //  convert item ratings into 0-mean values
	        //  set algorithm specific item rating
	        //  do appropriate computations
	        //  reverse translations
	        
	        float[] userRatings = new float[maxItem+1];
	        // NaN marks items the user has not rated, because 0 is a real centred rating and could
	        // not serve as a marker.
	        Arrays.fill(userRatings, Float.NaN);
	        ItemRating[] rawRatings = dataMgr.getUserRatingList(activeUser);
	        
	        for (int i = 0; i < rawRatings.length; ++i) { 
	            ItemRating ir = rawRatings[i]; 
	            // Ratings are stored relative to the user's mean: a rating of 4 with a mean of 3.5
	            // is stored as 0.5.
	            userRatings[ir.getItemID()] = ir.getRating() - userMean;
	        }
	        
	        float num = 0;
	        float denom = 0;
	        
	        // With maxRating 5 this tries about 101 candidates. Each step is rounded back to a
	        // float, so x drifts slightly from exact tenths.
	        for (float x = -dataMgr.getMaxRating(); x <= dataMgr.getMaxRating(); x = (float)(x+0.1)) {
	            // The candidate is written into the item's own slot so that trees that split on
	            // this item see it. After the loop the slot keeps the last candidate tried.
	            userRatings[item] = x;
	            float p = model.getProb(item, x, userRatings);
	            
	            // an item without children has a null list
	            for (Iterator iter = model.getChildren(item); iter != null && iter.hasNext(); ) {
	                int childID = ((Integer)iter.next()).intValue();
	                // A child the user has not rated passes NaN as its own state.
	                p *= model.getProb(childID, userRatings[childID], userRatings);
	            }
	            
	            // For example, candidates -1 with p 0.2 and 1 with p 0.6 give num 0.4 and denom
	            // 0.8, so the centred prediction is 0.5.
	            num += x*p;
	            denom += p;
	        }
	        
	        
	        long stopTime = System.currentTimeMillis();
	        // Timing stops before the final shift and clamp.
	        Time += (stopTime - startTime);
	        NumPredictions++;
	        
	        float prediction;
	        // A NaN probability makes denom NaN, which fails this test and both clamps, so NaN is
	        // returned in that case.
	        if (denom <= 0.0f) {
	            // no information to go on
	            prediction = dataMgr.getErrRating();
	        } else {
	            prediction = num/denom;
	            // Continuing the example, 0.5 plus a user mean of 3.5 gives 4.0.
	            prediction += userMean;
	               
	            if (prediction > dataMgr.getMaxRating()) {
	                prediction = dataMgr.getMaxRating();
	            } else if (prediction < dataMgr.getMinRating()) {
	                prediction = dataMgr.getMinRating();
	            } 
	        }
	        
	        return new ItemPrediction(activeUser, item, prediction);
	    }
	    
	    public void updateUser(int userID) throws CFNotImplementedException {
	        throw new CFNotImplementedException("updateUser not yet implemented");
	    }
	    
	    public long getAveragePredictionTime() throws CFNotImplementedException {
	        // At least one prediction must come first, since long division by a zero count throws
	        // ArithmeticException.
	        return (Time/NumPredictions);
	    }
	    
	    public String toString() {
	        return "ContinuousBayesNetAlgorithm.java";
	    }
	    
	    public Stats getTimeStats() {
	        throw new UnsupportedOperationException("getTimeStats not implemented yet");
	    }
}
