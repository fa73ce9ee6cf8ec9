/*
 * Gives two popularity baselines over the data manager. getRecommendations totals every user's
 * ratings per item on each call. It keeps the items with a positive total that the active user has
 * not rated, sorts them with CompPrediction and returns at most n of them. predictRating averages
 * the ratings from the item's neighbourhood iterator, ignoring the active user. The only state
 * kept between calls is the timing counters. The other operations throw.
 */
package org.valletia.algorithms.Experimental;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;

import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;
import org.valletia.algorithms.CompPrediction;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.ItemRating;
import org.valletia.server.Stats;

/** 
 *  Recommends items by their mean rating over all users.
 */
public class DumbPopAlgorithm implements CFAlgorithm {
    
    private DataManager dataMgr;
    private long Time = 0;
    private long NumPredictions = 0;
    
    public DumbPopAlgorithm(DataManager mgr) {
        dataMgr = mgr;
    }
    
    public ItemPrediction[] getRecommendationsByType(int activeUser, int n, int type)
    throws SQLException, CFNotImplementedException {
        
            throw new CFNotImplementedException("getRecommendationsByType not implemented yet");
        
    }
    
    public ItemPrediction[] getRecommendations(int activeUser, int n)
    throws SQLException, CFNotImplementedException {
        
        // for each user,
        //   for each item present in user's list,
        //     add the rating into the item's totals
        
        // for each item,
        //   compute the mean vote over all users
        
        int index = 0;
        // This is a count, one more than the largest id, so item ids index the arrays directly.
        int maxItem = dataMgr.getMaxItem() + 1;
        float[] num = new float[maxItem];
        float[] den = new float[maxItem];
        int i, u;
        for (u = 0; u < maxItem; u++) {
            num[u] = 0;
            den[u] = 0;
        }
        
        // One slot per item id is enough for every candidate; only the first index slots get
        // filled.
        ItemPrediction[] itemPredList = new ItemPrediction[maxItem];
        int maxUser = dataMgr.getMaxUser()+1;
        
            for (i = 0; i < maxUser; i++) {
            // User ids run from 0 to getMaxUser, and users with no ratings are skipped.
            if (dataMgr.getNumRatings(i) != 0) { 
                
                Iterator iter = dataMgr.getItemList(i);
                while (iter.hasNext()) {
                    
                    ItemRating ir = (ItemRating)iter.next();
                    
                    num[ir.getItemID()] +=  ir.getRating();
                    
                    den[ir.getItemID()] += 1;
                }
                
            }
        }
        
        
        // Starting at 1 means item id 0 is never listed. num[i] > 0 also drops items whose rating
        // total is zero or negative. The error rating is the marker that the active user has no
        // rating for the item.
        for (i = 1; i < num.length; i++) {
            
            // only items the active user hasn't rated are listed, with their mean
            if (num[i] > 0 && den[i] > 0 && dataMgr.getRatingCached(activeUser, i) == dataMgr.getErrRating()) 
            {
                // Each entry carries user 0 and the item's mean: ratings 4 and 5 give 4.5.
                itemPredList[index++] = new ItemPrediction(0, i, num[i]/den[i]);
            }
        }
        
        // sort entries by rating
        Arrays.sort(itemPredList, 0, index, new CompPrediction(dataMgr));
        
        // The length is capped by the eligible count: 3 eligible items with n 10 return 3. A
        // negative n makes copyOf throw NegativeArraySizeException.
        return Arrays.copyOf(itemPredList, Math.min(index, n));
    }
    
    public ItemPrediction predictRating(int activeUser, int item)
    throws CFNotImplementedException {
        
        long startTime = System.currentTimeMillis();
        
        float num = 0;
        int den = 0;

            // The average uses every rating in the item's neighbourhood, whatever the active user
            // is.
            Iterator ratings = dataMgr.getNeighborhood(item);
            
            while (ratings.hasNext()) {
                ItemRating ir = (ItemRating)ratings.next();
                num += ir.getRating();
                den++;
            }
            
            long stopTime = System.currentTimeMillis();
            Time += (stopTime - startTime);
            NumPredictions++;
        
        // No neighbourhood ratings gives the error-rating marker instead of a division by zero.
        if (den == 0) { return new ItemPrediction(activeUser, item, dataMgr.getErrRating());
        } else {
            return new ItemPrediction(activeUser, item, num/den);
        }
    }
    
    public void updateUser(int userID) throws CFNotImplementedException {
        
        throw new CFNotImplementedException("updateUser not implemented yet");
         
    }
    
    public long getAveragePredictionTime() throws CFNotImplementedException {
        // At least one predictRating call must come first, or the long division by zero throws
        // ArithmeticException.
        return (Time/NumPredictions);
    }
    
    public String toString() {
        return "DumbPopAlgorithm.java";
    }
    
    public Stats getTimeStats() {
        throw new UnsupportedOperationException("getTimeStats not implemented yet");
    }
}
