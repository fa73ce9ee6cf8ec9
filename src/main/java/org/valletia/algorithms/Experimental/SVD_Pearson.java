/*
 * Provides the CFAlgorithm operations under the name SVD_Pearson, with the same shape as
 * SVD_Cosine. Requests by type are routed to getRecommendations, updateUser has no work to do, and
 * the average time is read from the Time and NumPredictions counters.
 */
package org.valletia.algorithms.Experimental;

import java.sql.SQLException;
import java.util.Vector;

import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.Stats;

public class SVD_Pearson implements CFAlgorithm {
  private DataManager dataMgr;
  private long Time;
  private long NumPredictions;

  public SVD_Pearson(DataManager mgr) {

  }

  public ItemPrediction[] getRecommendationsByType(int activeUser, int n, int type) throws SQLException, CFNotImplementedException {
    // Integer.MAX_VALUE asks for an uncapped list, so the caller's n does not limit the result and
    // type is ignored.
    return getRecommendations(activeUser, Integer.MAX_VALUE);
  }
  
  public ItemPrediction[] getRecommendations(int activeUser, int n) throws SQLException, CFNotImplementedException {
    // TODO
    return null;
  }
  public ItemPrediction predictRating(int activeUser, int item) throws CFNotImplementedException {
    // TODO
    return null;
  }

  public void updateUser(int userID) throws CFNotImplementedException {
    // Dont need to do anything for SVD
  }

  /**
   * Long division truncates the mean: 7 ms over 2 predictions reports 3.
   */
  public long getAveragePredictionTime() throws CFNotImplementedException { return Time / NumPredictions; }

  // no timing statistics are kept
  public Stats getTimeStats() { return null; }

  public String toString() { return "SVD_Pearson"; }
  double[][] A_original;
  double[] avg_row;
  Vector SimilarityVector;
  
  public void SVD_PearsonOperation(){
  }
}
