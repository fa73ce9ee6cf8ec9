/*
 * Predicts ratings from how far an item's raters rate it above or below their own means, added to
 * the active user's mean. predictRating does this for one item from its raters. getRecommendations
 * does it for every item at once by scanning all users' rating lists. By-type recommendations and
 * updateUser are not implemented.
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

public class PopAlgorithm implements CFAlgorithm 
{

	private DataManager dataMgr;
	private long Time = 0;
	private long NumPredictions = 0;
	

	public PopAlgorithm(DataManager mgr) 
		{
			dataMgr = mgr;
		}
		

	public ItemPrediction[] getRecommendationsByType(int activeUser, int n, int type) 
	throws CFNotImplementedException, SQLException
	{
		throw new CFNotImplementedException("getRecommendationsByType not implemented yet");
	}
	 


	/**
	 * Returns at most n unrated items with a positive mean offset, sorted with CompPrediction.
	 */
	public ItemPrediction[] getRecommendations(int activeUser, int n) 
	   throws SQLException, CFNotImplementedException 
	{
		int index = 0;

		// Sized one past the largest ID so every item ID indexes directly.
		int maxItem = dataMgr.getMaxItem() + 1;
			float num[] = new float[maxItem];
			float den[] = new float[maxItem];
			for (int u = 0; u < maxItem; u++) 
				{
					num[u] = 0;
					den[u] = 0;
				}
			ItemPrediction[] itemPredList = new ItemPrediction[maxItem];

		int maxUser = dataMgr.getMaxUser() + 1;

		for (int i = 0; i < maxUser; i++) 
			{
				if (dataMgr.getNumRatings(i) != 0)
					{
						float userAverage = dataMgr.getMeanRatingCached(i);
						ItemRating userRatings[] = dataMgr.getUserRatingList(i);
						
						for (int j = 0; j < userRatings.length; j++)
						{
							ItemRating ir = userRatings[j];
							// Example: raters with means 3 and 4 who give 4 and 3 add +1 and -1,
							// leaving num 0 over den 2.
							num[ir.getItemID()] += ir.getRating() - userAverage;
							den[ir.getItemID()] += 1.0;
						}
					}
			}

			// Starts at 1, so item 0 is never recommended.
			for (int i = 1; i < num.length; i++) 
			{
				// Only items with a positive mean offset that the active user has not rated are
				// listed, capped at the maximum rating. All entries use user ID 0.
				if (num[i] > 0 && den[i] > 0 && dataMgr.getRatingCached(activeUser, i) == dataMgr.getErrRating())
					{
						float activeUserAverage = dataMgr.getMeanRatingCached(activeUser);
						itemPredList[index++] = new ItemPrediction(0, i, Math.min(activeUserAverage+(num[i]/den[i]), dataMgr.getMaxRating()));

					}
			}

			Arrays.sort(itemPredList, 0, index, new CompPrediction(dataMgr));

    return Arrays.copyOf(itemPredList, Math.min(index, n));
	}
	


	/**
	 * Averages rating minus rater mean over the item's raters and adds the result to the active
	 * user's mean. Example: offsets +1, +0.5 and -0.5 average about 0.33, so a user mean of 3.6
	 * predicts about 3.93, clamped to the rating range.
	 */
	public ItemPrediction predictRating(int activeUser, int item)
      throws CFNotImplementedException 
	{
		long startTime = System.currentTimeMillis();
		float num = 0;
		int den = 0;

		Iterator itemRatings = dataMgr.getNeighborhood(item);
		 while (itemRatings.hasNext()) {
		ItemRating ir = (ItemRating)itemRatings.next();
		float rating = ir.getRating();

		float mean = dataMgr.getMeanRatingCached(ir.getUserID());
		// Raters whose mean is NaN are left out of both the sum and the count.
		if (!Float.isNaN(mean)) {
				num += (rating - mean);
				den++;
		}
	}

	float activeUserMean = dataMgr.getMeanRatingCached(activeUser);

	float prediction;
	
	// With no usable raters, or a NaN mean for the active user, the error rating is returned.
	if ((den != 0) && !Float.isNaN(activeUserMean)) 
		{
			prediction = activeUserMean + (num/den);
			if (prediction > dataMgr.getMaxRating())
				prediction = dataMgr.getMaxRating();
			else if (prediction < dataMgr.getMinRating())
				prediction = dataMgr.getMinRating();
		}
	else
		prediction = dataMgr.getErrRating();

		long stopTime = System.currentTimeMillis();

		Time += (stopTime - startTime);
		NumPredictions++;

    return (new ItemPrediction(activeUser, item, prediction));
	}


	public void updateUser(int userID) throws CFNotImplementedException {
  throw new CFNotImplementedException("updateUser not implemented yet");
	}


	public long getAveragePredictionTime() throws CFNotImplementedException 
	{
		return Time/NumPredictions;
	}
	
	public String toString() {
		return "PopAlgorithm.java";
	}

	public Stats getTimeStats() {
		throw new Error("Unresolved compilation problem: \n\tClass must implement the inherited abstract method CFAlgorithm.getTimeStats()\n");
	}
	
}
