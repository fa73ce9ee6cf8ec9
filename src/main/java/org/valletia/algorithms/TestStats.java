package org.valletia.algorithms;

import org.valletia.server.DataManager;

/** Implements several statistics like MAE, MSE and coverage, reports them and 
 * provides methods to calculate them.
 */
public class TestStats {

		int numRatings =0;				// number of ratings generated at all
		int numFailed=0;				// number of predictions in which no rating could be assigned
		float totalDistance=0;			// all distances between predicted and actual ratings
		float totalDistSquared=0;		// all distances squared
		int lastUserID=0;				// id of the user whose ratings are currently being added
		float userDistance=0;			// same but for 1 user while we're adding his ratings
		float userDistSquared=0;		// same, squared
		float totalUserDistance=0;		// same but for all users (one value per user)
		float totalUserDistSquared=0;	// same but for all users, squared
		int numUserRated=0;				// number of ratings for one user
		int numUserFailed=0;			// number of failed attempts to rate one item for one user
		float totalUserCoverage=0;		// total user coverage, 1 value per user
		int usersTested=0;				// number of users added to compute the avg's
		
		// Both values are updated in addBreeseValues
		private float breeseNumerator;
		private float breeseDenominator;		
		private float usersTestedInBreese;	//only the users that had ratings in both groups should be counted
		
		// confusion matrix. Rows: actual, cols: predicted.
		// the last column of the matrix has not_classified's.
		int[][] confusionMatrix;
		DataManager dataMgr;
		
		int MAX_RATING;
		
		public TestStats(DataManager dataMgr) {
			this.dataMgr = dataMgr;
			MAX_RATING = (int)dataMgr.getMaxRating();
			
			// Rows are indexed by the integer part of the actual rating, 0..maxRating. Columns
			// 0..maxRating hold rounded predictions, and the extra column maxRating+1 counts
			// failed predictions. A non-integer maximum rating is truncated.
			confusionMatrix = new int[MAX_RATING+1][MAX_RATING+2];
			for (int i=0; i <= MAX_RATING; i++) {
				for (int j=0; j <= (MAX_RATING+1); j++) {
					confusionMatrix[i][j]=0;
				}
			}
		}

		/**
		* Adds a new rating. If not_classified, the predicted value is given
		* as rating_err.
		*/
		public void addRating(int userID, int itemID, float actualRating, float predictedRating) {
			
			// the first time we add a rating for a specific user...
			if (lastUserID != userID) {
				// if there were ratings for the last user, close them.
				if (numUserRated>0) {
					// Ratings must arrive grouped by user. A user's values are folded into the
					// per-user totals when a rating for a different user arrives; the averages add
					// the most recently added user's values themselves. lastUserID starts at 0,
					// so the first ratings of user 0 start no new group; this is harmless since
					// all counters are still zero.
					totalUserDistance+=(userDistance/numUserRated);
					totalUserDistSquared+=(userDistSquared/numUserRated);
					usersTested++;	// for the avg calculation
				}
				
				// total coverage: num. of ratings/(num_ratings+num_failed)
				if ((numUserRated+numUserFailed)>0) {
					// Coverage is added for any user with attempts, but usersTested only counts
					// users with at least one rating. getAvgCoverage therefore divides by the
					// smaller count.
					totalUserCoverage += (((float)numUserRated)/(numUserRated+numUserFailed));
				}
				
				// reset values
				lastUserID = userID;
				numUserRated=0;
				numUserFailed=0;
				userDistance=0f;
				userDistSquared=0f;
			}
			
			// and now for the rating... update total & user values
			if (predictedRating==dataMgr.getErrRating()) {
				try {
					confusionMatrix[(int)actualRating][MAX_RATING+1]++;
				} catch (Exception e) {
					System.out.println("actualRat = "+actualRating);
					System.out.println("max_rating = "+MAX_RATING);
				}
				numUserFailed++;
				numFailed++;
			} else {				
				float err = Math.abs(actualRating-predictedRating);
				userDistance+=err;
				userDistSquared+=err*err;
				totalDistance+=err;
				totalDistSquared+=err*err;
				numUserRated++;
				numRatings++;

				try {
				// Adding .5 before the cast rounds to nearest for non-negative values: 3.49 goes
				// to column 3 and 3.5 to column 4. Out-of-range indices are only printed; the
				// error still counts toward MAE and MSE.
				confusionMatrix[(int)actualRating][(int)(predictedRating+.5)]++;
				} catch (ArrayIndexOutOfBoundsException e2) {
					System.out.println("Erro em TestStats (actualRating, predicted) = "+actualRating+" , "+predictedRating);
				}
				
			}
			
			
		}
		
		/**
		* Returns a string with MAE, MSE, coverage, etc.
		* This includes confusion matrix & stuff
		*/
		public String toString() {
			String retVal="";
			
			retVal += ("MAE: "+getMAE()+"\n");
			retVal += ("MSE: "+getMSE()+"\n");
			retVal += ("Breese: "+getBreese()+"\n");
			retVal += ("Coverage: "+getCoverage()+"\n");
			retVal += ("Rated: "+ numRatings+"; Failed: "+ numFailed+"\n");
			retVal += "Number of users: "+usersRated()+"\n";
			
			retVal += "\n";
			
			// confusion matrix
			for (int i=0; i <=MAX_RATING; i++) {
				for (int j=0; j <= (MAX_RATING+1); j++) {
					retVal += confusionMatrix[i][j]+"\t";
				}
				retVal += "\n";
			}
			
			int totalCorrect = 0;
			for (int i=0; i <= MAX_RATING; i++) {
				totalCorrect += confusionMatrix[i][i];
			}
			
			// totalCorrect sums the diagonal, where the rounded prediction equals the actual
			// rating. With no successful ratings this ratio is NaN or Infinity.
			retVal += "Correct: "+(((float)totalCorrect)/numRatings);

		return retVal;
		}

		/** Returns the Mean Absolute Error (MAE), based on the 'bare' ratings generated. */
		public float getMAE() {
			if (numRatings==0) return -1f;
			return totalDistance/numRatings;
		}
		
		/** Returns the Mean Square Distance (MSE) of the ratings generated so far. */
		public float getMSE() {
			if (numRatings==0) return -1f;
			return totalDistSquared/numRatings;
		}

		/** Coverage - calculated as the number of successful ratings divided by the number
		 * of attempted ratings.
		 * @return Returns the coverage, a value between 0 and 1.
		 */
		public float getCoverage() {
			// With no attempts this is 0/0 in float and yields NaN.
			return (float) numRatings/(numRatings+numFailed);
		}

		/** Returns the MAE, but averaged over all users which received at least one rating.
		 */
		public float getAvgMAE() {
			if (usersRated()==0) return -1f;
			return (totalUserDistance + (numUserRated>0 ? userDistance/numUserRated : 0))/usersRated();	// MAE
		}
		
		/** Returns the MSE, but averaged over all users which received at least one rating.
		 */
		public float getAvgMSE() {
			if (usersRated()==0) return -1f;
			return (totalUserDistSquared + (numUserRated>0 ? userDistSquared/numUserRated : 0))/usersRated();	// MSE
		}

		/** Returns the coverage, but averaged over all users which received ratings generated in the testing process.
		 * @return Coverage, a value between 0 and 1.
		 */
		public float getAvgCoverage() {
			// The result is NaN or Infinity when no user has a rating.
			return (totalUserCoverage + ((numUserRated+numUserFailed)>0 ? ((float)numUserRated)/(numUserRated+numUserFailed) : 0))/usersRated();
		}

		/** The users with at least one rating: those folded in, and the most recent one. */
		private int usersRated() {
			return usersTested + (numUserRated>0 ? 1 : 0);
		}
		
		/** Adds to the 2 internal values managing the Breese score, r_MAX and r_VAL
		 */
		public void addBreeseValues(float rMax, float rVal) {
			if (rMax>0) {	// only users with a positive r_MAX are counted
				breeseNumerator+=rVal;
				breeseDenominator+=rMax;
				usersTestedInBreese++;
			}
		}
		
		/** Return the current value of the Breese score
		 */
		public float getBreese() {
			// This is the percentage of summed rVal over summed rMax: totals of 30 and 40 give 75.
			// A result of -1 means no user had a positive rMax.
			return (usersTestedInBreese>0 ? (100*breeseNumerator/breeseDenominator) : -1);
		}
}
