/*
 * Implements the CFAlgorithm calls under the name SVD_Cosine. A request by type forwards to
 * getRecommendations with Integer.MAX_VALUE as the limit, so neither n nor type shapes the result.
 * updateUser changes nothing, and getTimeStats returns null.
 */
package org.valletia.algorithms.Experimental;

import java.sql.SQLException;

import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.Stats;

/* This is for implementing SVD with the cosine similarity metric */
public class SVD_Cosine implements CFAlgorithm {
  private DataManager dataMgr;
  private long Time;
  private long NumPredictions;

  public SVD_Cosine(DataManager mgr) {

  }

  public ItemPrediction[] getRecommendationsByType(int activeUser, int n, int type) throws SQLException, CFNotImplementedException {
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
   * Total milliseconds divided by the prediction count in long arithmetic, so the mean is
   * truncated toward zero; for example, 25 ms over 4 predictions gives 6.
   */
  public long getAveragePredictionTime() throws CFNotImplementedException { return Time / NumPredictions; }

  // no timing statistics are kept
  public Stats getTimeStats() { return null; }

  public String toString() { return "SVD_Cosine"; }
  double[][] A_original;
  double[] avg_row, CosineOfUser[];
  
  public void SVD_CosineOperation(){
  }
}
