package org.valletia.algorithms.Experimental;

import java.sql.SQLException;

import Jama.Matrix;
import VisualNumerics.math.DoubleSVD;

import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.Stats;

/**
 * Predicts ratings from a rank-reduced SVD of the rating matrix.
 */
public class SimpleSVD implements CFAlgorithm {
  private DataManager dataMgr;
  private long Time;
  private long NumPredictions;

  public SimpleSVD(DataManager mgr) {
    dataMgr = mgr;
    Time = 0;
    NumPredictions = 0;

    // The whole decomposition runs here, so construction blocks until result is filled, and a
    // failed connection ends the process.
    SimpleSVDOperation();
  }

  public ItemPrediction[] getRecommendationsByType(int activeUser, int n, int type) throws SQLException, CFNotImplementedException {
    return getRecommendations(activeUser, Integer.MAX_VALUE);
  }
  
  public ItemPrediction[] getRecommendations(int activeUser, int n) throws SQLException, CFNotImplementedException {
    Long itemIds[] = dataMgr.getDataModel().getItemIDs();

    int itemIndices[] = new int[itemIds.length];
    int userIndex = -1;

    // Get user mean
    float userMean = dataMgr.getDataModel().getPrefArray(activeUser).getAverageRating();

    // Get user and item indexes (ids are 1-based)
    userIndex = activeUser - 1;
    // Ids are 1-based and matrix indexes 0-based, so item id 7 reads column 6.
    for(int i = 0; i < itemIds.length; i++)
      itemIndices[i] = (int)itemIds[i].longValue() - 1;

    // Make an itemPrediction for each item in the data model
    ItemPrediction itemPreds[] = new ItemPrediction[itemIndices.length];
    for(int i = 0; i < itemPreds.length; i++)
    {
      // Get existing rating, if one exists
      float existingRating = Float.NaN;
      // Predictions come from the matrix built at construction, so ratings added later are not
      // reflected.
      float predictedRating = (float)result[userIndex][itemIndices[i]];
      int numSimilarUsers = 0;
      try
      {
        // An unrated item leaves existingRating as NaN; an unknown user discards the whole list
        // and returns null.
        existingRating = dataMgr.getDataModel().getPreferenceValue(activeUser, (int)itemIds[i].longValue());
      }
      catch(NoSuchItemException nsie) { }
      catch(NoSuchUserException nsue)
      {
        System.out.println("Unable to predict: no such user");
        return null;
      }

      // add items to itemPreds[]
      itemPreds[i] = new ItemPrediction((int)itemIds[i].longValue(), predictedRating, existingRating, numSimilarUsers);
    }

    // sort by predicted rating in decending order
    java.util.Arrays.sort(itemPreds);
    
    // trim to n
    System.out.println("!TRIM TO: " + n);
    itemPreds = Misc.getInstance().trimArray(itemPreds, n);
    return itemPreds;
  }

  public ItemPrediction predictRating(int activeUser, int item) throws CFNotImplementedException {
    long startTime = System.currentTimeMillis();
    // Get user and item indexes (ids are 1-based, as in getRecommendations)
    int userIndex = activeUser - 1;
    int itemIndex = item - 1;
    
    // Get existing rating, if one exists
    float existingRating = Float.NaN;
    // Same rule as getRecommendations: NaN for an unrated item, null for an unknown user.
    try
    {
      existingRating = dataMgr.getDataModel().getPreferenceValue(activeUser, item);
    }
    catch(NoSuchItemException nsie) { }
    catch(NoSuchUserException nsue)
    {
      System.out.println("Unable to predict: no such user");
      return null;
    }

    // get estimated rating
    float predictedRating = (float)result[userIndex][itemIndex];

    // get num similar users
    int numSimilarUsers = 0;

    NumPredictions++;
    Time += System.currentTimeMillis() - startTime;
    // return ItemPrediction
    return new ItemPrediction(item, predictedRating, existingRating, numSimilarUsers);
  }

  public void updateUser(int userID) throws CFNotImplementedException {
    // Dont need to do anything for SVD
  }

  public long getAveragePredictionTime() throws CFNotImplementedException { return Time / NumPredictions; }

  // no timing statistics are kept
  public Stats getTimeStats() { return null; }

  public String toString() { return "SimpleSVD"; }

  /**
   * Filled once by SimpleSVDOperation and read as [user][item] by both prediction methods.
   */
  double[][] result;
  // Computes the rank-reduced estimate of the rating matrix
  public void SimpleSVDOperation()
  {
    // some initialization tasks
    long ctime = System.currentTimeMillis();
    Manager mgr = null;
    try
    {
      mgr = Manager.getInstance();
    }
    catch(CannotConnectException cce)
    {
      System.out.println("Failed to connect");
      cce.printStackTrace();
      // Without a Manager there is no rating matrix, so the process stops here.
      System.exit(1);
    }

    // Convert the ratings table into a Matrix
    Matrix A = mgr.getP(5);
    double[][] NNM = A.getArray();
    

    // SVD on A
    DoubleSVD svd = new DoubleSVD(NNM);
    Matrix U = svd.getU();
    Matrix S = svd.getS();
    Matrix V = svd.getV();

    // now eliminate 5% (on average) diagonal elements in S, and see what
    // happens
    // one column of U and V for each singular value
    int dim = S.getRowDimension();
    double[] sDiags = S.getArray()[0];
    double prob = 0.95;
    // Seeded from the clock, so each run zeroes different entries.
    java.util.Random r = new java.util.Random(System.currentTimeMillis());

    for(int i = 0; i < sDiags.length; i++)
    {
      double tmp = r.nextDouble();
      System.out.println(tmp);
      // A draw above 0.95 happens about one time in twenty, so about 5% of entries are zeroed.
      if(tmp > prob)
        S.set(i, i, 0.0);
    }

    // Purify S
    Matrix S2 = new Matrix(S.getRowDimension(), dim, 0.0);
    for(int i = 0; i < dim; i++)
      S2.set(i,i, S.get(i,i));
    double[][] uArray = U.getArray();
    double[][] s2Array = new double[uArray.length][dim];
    for(int i = 0; i < s2Array.length; i++)
      for(int j = 0; j < dim; j++)
        s2Array[i][j] = uArray[i][j];
    Matrix U2 = new Matrix(s2Array);

    uArray = V.getArray();
    double[][] v2Array = new double[uArray.length][dim];
    for(int i = 0; i < v2Array.length; i++)
      for(int j = 0; j < dim; j++)
        v2Array[i][j] = uArray[i][j];
    Matrix V2 = new Matrix(v2Array);

    // Get our new result
    Matrix result = U2.times(S2.times(V2.transpose()));
    this.result = result.getArray();

    // And we are done!
    ctime = System.currentTimeMillis() - ctime;
    // Elapsed milliseconds for the whole decomposition.
    System.out.println("TIME: " + ctime);
  }
}
