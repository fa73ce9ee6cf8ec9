package org.valletia.algorithms;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.valletia.algorithms.Experimental.Comp;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.ItemRating;
import org.valletia.server.SystemProperties;

/**
 * Offline evaluation harness that runs prediction-accuracy, coherence and top-N recommendation
 * tests against one CFAlgorithm. An optional alternate algorithm is consulted only when the
 * primary one returns the error rating.
 */
public class AutoTester {

	private DataManager dataMgr;
	private CFAlgorithm algorithm, altAlgorithm;
	private int MIN_RATING, MAX_RATING;
	static final int numParam = 12;
	static final int reduceSetOpt = 1;
	static final int givenNparam = 30;
	static final int NUM_RECS = 10000;
	

	public AutoTester(DataManager dataMgr, CFAlgorithm algorithm) {
		this.dataMgr = dataMgr;
		this.algorithm = algorithm;
		altAlgorithm = constructAlgorithm(SystemProperties
				.getString("CFServer.alg.altname"), dataMgr);
		System.out.println("Alternate algorithm: " + altAlgorithm);
		MIN_RATING = (int) dataMgr.getMinRating();
		MAX_RATING = (int) dataMgr.getMaxRating();
	}

	/**
	 * Builds an algorithm from a class name by calling its public constructor that takes a DataManager.
	 * Returns null for a null or empty name or on any failure, and callers treat null as "no
	 * alternate".
	 */
	public static CFAlgorithm constructAlgorithm(String algName, DataManager dataMgr) {
		CFAlgorithm retVal = null;
		if ((algName != null) && (algName.length() != 0)) {
			try {
				Class algorithm = Class.forName(algName);
				Constructor cons = algorithm.getConstructor(new Class[] { DataManager.class });
				retVal = (CFAlgorithm) cons.newInstance(new Object[] { dataMgr });
			} catch (Exception e) {
				System.out.println("Error loading alternate algorithm: " + algName);
				retVal = null;
			}
		}
		return retVal;
	}

	/**
	 * Evaluates the algorithm of CFServer.alg.name on the ratings that the WHERE text args[0]
	 * selects, trained on those of CFServer.db.trainingSet (its complement).
	 */
	public static void main(String[] args) {
		SystemProperties.loadProperties(System.getProperty("cf.path", ".") + "/lib/CFServer.properties");
		DataManager dataMgr = new DataManager(true, false);
		runTests(dataMgr, constructAlgorithm(SystemProperties.getString("CFServer.alg.name"), dataMgr), args[0]);
	}

	/**
	 * Each test re-queries the rating list because an Iterator can be walked only once. Each test
	 * has its own try, so one failing test does not stop the ones after it.
	 */
	public static void runTests(DataManager dataMgr, CFAlgorithm algorithm, String whereClause) {
		AutoTester at = new AutoTester(dataMgr, algorithm);
		
		try {
			at.testRatings(dataMgr.getRatingList(whereClause));
		} catch (SQLException e) {
			System.out.println("Error: could not load test set \"" + whereClause + "\"");
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		try {
			at.testCoherence();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			at.testRecommendations(dataMgr.getRatingList(whereClause));
		} catch (SQLException e) {
			System.out.println("Error: could not load test set \"" + whereClause + "\"");
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		try {
			at.testRecommendations2(dataMgr.getRatingList(whereClause));
		} catch (SQLException e) {
			System.out.println("Error: could not load test set \"" + whereClause + "\"");
		}
	}

	/**
	 * NOTE: The "all-but-one" test assumes that all of the ratings in the test
	 * set were retrieved in order by userID.
	 */
	public void allButOne(Iterator ratings) {
		System.out.println("Running an all-but-one test...");
		long ratingTestBegin = System.currentTimeMillis();
		TestStats testStats = new TestStats(dataMgr);
		List currUserRatings = new LinkedList();
		int lastUserID = 0;
		int i = 0;
		while (ratings.hasNext()) {
			ItemRating currRating = (ItemRating) ratings.next();
			int userID = currRating.getUserID();
			// A change of user ID flushes the previous user's batch: cache all of it, test each
			// rating with that one held out, then uncache all of it. On the first rating the batch
			// is empty, so all three calls do nothing.
			if (userID != lastUserID) {
				addCachedRatings(currUserRatings.iterator());
				testCachedRatings(currUserRatings.iterator(), testStats);
				removeCachedRatings(currUserRatings.iterator());
				currUserRatings = new LinkedList();
				lastUserID = userID;
			}
			currUserRatings.add(currRating);
			i++;
			if ((i % 1000) == 0) {
				System.out.println(testStats.getMAE());
			}
		}
		long ratingTestEnd = System.currentTimeMillis();
		System.out.println("Rating test time: "
				+ ((ratingTestEnd - ratingTestBegin) / 1000) + "s");
		System.out.println(testStats);
	}

	/**
	 * Adds the cached ratings and updates the user model.
	 */
	protected void addCachedRatings(Iterator ratings) {
		// The empty check keeps ir non-null below. updateUser and updateStats run once per batch
		// with the last rating's user, so every rating in a batch must belong to one user.
		if (!ratings.hasNext())
			return;
		ItemRating ir = null;
		while (ratings.hasNext()) {
			ir = (ItemRating) ratings.next();
			dataMgr.addCachedRating(ir);
		}
		try {
			algorithm.updateUser(ir.getUserID());
		} catch (CFNotImplementedException e) {
		}
		dataMgr.updateStats(ir.getUserID());
	}

	/**
	 * Removes the cached ratings and updates the user model.
	 */
	protected void removeCachedRatings(Iterator ratings) {
		if (!ratings.hasNext())
			return;
		ItemRating ir = null;
		while (ratings.hasNext()) {
			ir = (ItemRating) ratings.next();
			dataMgr.removeCachedRating(ir);
		}
		try {
			algorithm.updateUser(ir.getUserID());
		} catch (CFNotImplementedException e) {
		}
		dataMgr.updateStats(ir.getUserID());
	}

	protected void testCachedRatings(Iterator ratings, TestStats testStats) {
		while (ratings.hasNext()) {
			ItemRating rating = (ItemRating) ratings.next();
			// Order matters: remove the rating, refresh the user model, predict, then restore it
			// at the end of the loop. The prediction must never see the rating it is scored
			// against.
			dataMgr.removeCachedRating(rating);
			int userID = rating.getUserID();
			int itemID = rating.getItemID();
			float actualRating = rating.getRating();
			try {
				algorithm.updateUser(rating.getUserID());
			} catch (CFNotImplementedException e) {
			}
			ItemPrediction predictedRating = null;
			try {
				predictedRating = algorithm.predictRating(userID, itemID);
			} catch (CFNotImplementedException e) {
				System.out.println(e);
			}
			// an algorithm that cannot predict leaves no rating to score; the rating is put back
			if (predictedRating != null)
				testStats.addRating(predictedRating.getUserID(), predictedRating
					.getItemID(), actualRating, predictedRating.getPrediction());
			dataMgr.addCachedRating(rating);
		}
	}

	public void testRatings(Iterator iter) {
		long ratingTestBegin = System.currentTimeMillis();
		int n_ratings = 0;
		TestStats testStats = new TestStats(dataMgr);
		TestStats augStats = new TestStats(dataMgr);
		int i = 0;
		while (iter.hasNext()) {
			// Counted before the fewer-than-5 filter, so the printed total includes skipped
			// ratings, while i counts only tested ones.
			n_ratings++;
			ItemRating ir = (ItemRating) iter.next();
			int userID = ir.getUserID();
			int itemID = ir.getItemID();
			float actualRating = ir.getRating();

			// if this user has < 5 rs, dont even consider.
			if (dataMgr.getNumRatings(userID) < 5) {
				continue;
			}

			ItemPrediction returnRating = null;
			ItemPrediction augmentedRating = null;
			try {
				// Test Prediction Algorithm here
				returnRating = algorithm.predictRating(userID, itemID);
				
				// testStats always records the primary prediction. augStats records the
				// alternate's prediction only where the primary gave exactly the error rating, so
				// the two runs can be compared on coverage.
				if (returnRating.getPrediction() == dataMgr.getErrRating()
						&& altAlgorithm != null) {
					augmentedRating = altAlgorithm.predictRating(userID, itemID);
				} else {
					augmentedRating = returnRating;
				}
			} catch (Exception e) {
			
				System.out.println(" exception in invoking predictRating method ");
				e.printStackTrace();
				continue;
			}
			testStats.addRating(userID, itemID, actualRating, returnRating
					.getPrediction());
			augStats.addRating(userID, itemID, actualRating, augmentedRating
					.getPrediction());
			
			i++;
			if ((i % 1000) == 0) {
				System.out.println("the " + i + "th rating, MAE= "
						+ testStats.getMAE());
			}
		}
		System.out
				.println(" number of ratings tested in AutoTester = "
						+ n_ratings);
		long ratingTestEnd = System.currentTimeMillis();
		System.out.println("Rating test time: "
				+ ((ratingTestEnd - ratingTestBegin) / 1000) + "s");
		System.out.println(testStats);
		if (altAlgorithm != null) {
			System.out.println("Augmented stats -- MAE: " + augStats.getMAE() + "; MSE: "
					+ augStats.getMSE() + "; Coverage: " + augStats.getCoverage());
		}
		
	}

	// This goes through the top N recommendations for each user and calculates
	// the neutralized NCRC= sum(utility for each recommendation)/sum(best possible utility for
	// this users ratings) (*note- utility as defined by Breese)
	
	public void testRecommendations(Iterator iter) {
		long ratingTestBegin = System.currentTimeMillis();
		int lastUserID = -1;
		int usersTested = 0;
		float numerator = 0;
		float denominator = 0;
		int maxItem = dataMgr.getMaxItem();

		// need to find a large enough array to store a user's ratings
		ItemRating[] userRatings = new ItemRating[maxItem + 1];
		for (int i = 0; i <= maxItem; i++)
			userRatings[i] = null;

		int numRatings = 0;

		while (iter.hasNext()) {
			ItemRating currRating = (ItemRating) iter.next();
			int userID = currRating.getUserID();

			if (dataMgr.getNumRatings(userID) < 5) {
				continue;
			}

			// Ratings must arrive grouped by user. A user's batch is scored when the next user's
			// first rating shows up; -1 marks that no user has been read yet.
			if (userID != lastUserID && lastUserID != -1) {
				// Sort the ratings
				Arrays.sort(userRatings, 0, numRatings, new Comp());
				// Get top 50 recommendations
				ItemPrediction[] predictions = null;
				try {
					// Recommendations are fetched before the user's ratings are cached, so the
					// algorithm cannot recommend from the very ratings used to score it.
					predictions = algorithm.getRecommendations(lastUserID, 50);
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (CFNotImplementedException e) {
					e.printStackTrace();
				}

				// Both utility computations read getRatingCached and getMeanRatingCached, so the
				// ratings must be cached here and uncached right after.
				for (int i = 0; i < numRatings; i++) {
					dataMgr.addCachedRating(userRatings[i]);
				}

				float bestVal = computeBestValue(lastUserID, userRatings, numRatings);
				// no recommendations, as when none could be had, give no utility
				float algVal = (predictions == null) ? 0 : computeUtility(lastUserID, predictions, Math.min(50, predictions.length));

				for (int i = 0; i < numRatings; i++) {
					dataMgr.removeCachedRating(userRatings[i]);
					userRatings[i] = null;
				}
				// Users with no rating above their own mean give bestVal 0 and are left out of
				// both sums. The result is pooled (total utility / total best), not a per-user
				// average.
				if (bestVal > 0) {					
					numerator += algVal;
					denominator += bestVal;
					usersTested++;
					if ((usersTested % 100) == 0) {
						System.out.println((100.0 * numerator / denominator));
					}
				}
				lastUserID = userID;
				numRatings = 0;
			}
			
			userRatings[numRatings++] = currRating;
			lastUserID = userID;
		}

		System.out.println("\n" + (100.0 * numerator / denominator) + " avg (breese)");
		System.out.println("Users: " + usersTested);
		long ratingTestEnd = System.currentTimeMillis();
		System.out.println("Rating test time: "
				+ ((ratingTestEnd - ratingTestBegin) / 1000) + "s");
	}

	// Calculates the best possible utility for a user provided their cached
	// ratings (from Breese)
	float computeBestValue(int userID, ItemRating[] ratings, int len) {
		// Utility sums (rating - mean) * 0.5^(j / (ALPHA - 1)) over positions j, counting only
		// ratings above the mean. With ALPHA 5 the weight halves every 4 positions. Example: mean
		// 3.5, rating 5 at j = 4 gives 1.5 * 0.5 = 0.75.
		float DEFAULT_RATING = dataMgr.getMeanRatingCached(userID);
		float ALPHA = 5;
		float total = 0;

		for (int j = 0; j < len; j++) {
			int itemID = ratings[j].getItemID();
			float rating = dataMgr.getRatingCached(userID, itemID);
			if (rating <= DEFAULT_RATING) // For ratings below the neutral
											// ratings
				continue;
			total += (rating - DEFAULT_RATING) * Math.pow(.5,
					j / (ALPHA - 1));
		}
		return total;
	}

	/**
	 * Same discounting as computeBestValue, but positions follow the algorithm's recommendation
	 * order. predictions must hold at least len entries.
	 */
	float computeUtility(int userID, ItemPrediction[] predictions, int len) {
		float DEFAULT_RATING = dataMgr.getMeanRatingCached(userID);
		float ALPHA = 5;
		float total = 0;

		for (int j = 0; j < len; j++) {
			int itemID = predictions[j].getItemID();
			float rating = dataMgr.getRatingCached(userID, itemID);
			if (rating <= DEFAULT_RATING) // For ratings below the neutral
											// ratings 
				continue;

			total += (rating - DEFAULT_RATING) * Math.pow(.5, j / (ALPHA - 1));
		}
		return total;
	}

	/********************************************************************************************************/
	
	
	
	
	
	
	// This goes through the whole itemlist for all items and calculates the outcome of a recomendation
	// for top N1,5,10,15,20
	// it will then measure 2 types of topNs(1,5,10,15,20) the Precission (based on rating) and the Hitrate
	// the hitrate is based on just testing to see if one of the top N items were in his recommended set
	// users without at least n ratings are not used for that n
	// it then take these numbers and averages them across all users
	public void testRecommendations2(Iterator iter1) {
		System.out.println("#:"+numParam+" opt:"+reduceSetOpt);
		long ratingTestBegin = System.currentTimeMillis();
		int totalUsers=0;
		// Slots 0-4 count users scored for precision at N = 1, 5, 10, 15, 20. Slots 5-9 count the
		// same for hit rate.
		float []usersTested=new float[10];
		TestResults t = null;
		TestResults total = new TestResults();
		total.userID=-999;
		Arrays.fill(usersTested,0.0f);
		
		// Returns one list per user, each holding that user's ratings, not a flat rating list.
		LinkedList ll = dataMgr.sparcifyData(iter1, numParam,reduceSetOpt); // reduces the data by a factor of 1/numparam
		
		Iterator iter= ll.iterator();  // goes by user, not by rating.  Objects in list are user's ratings
		while (iter.hasNext()){ 
			t=rateRecommendation2((LinkedList)iter.next()); //Get users totals and add

			total.totalCached+=t.totalCached;
			total.totalRemoved+=t.totalRemoved;
			total.totalTried+=t.totalTried;
			
			for (int i=0;i<5;i++){
				// -999 marks an N the user could not be scored at. Such users are left out of that
				// N's average, whereas iNCRC and the totals are averaged over every user.
				if (t.topNPrecision[i]>=0.0f) { // make sure that he wasn't -999 no reccomendations at that level
					total.topNPrecision[i] += t.topNPrecision[i]; //add up the total but keep the number of times to get a good avg
					usersTested[i]+=1; //increase the number of times we tested that spot for the avg
				}
				if (t.topNHitRate[i]>=0.0f) { // make sure that he wasn't -999
					total.topNHitRate[i] += t.topNHitRate[i];
					usersTested[i+5]+=1;
				}
				total.iNCRC[i]+=t.iNCRC[i];
			}
			totalUsers++;
		}
		for (int i=0;i<5;i++){
			total.topNPrecision[i] = total.topNPrecision[i]/usersTested[i]; //divide total by number of times tested
			total.topNHitRate[i] = total.topNHitRate[i]/usersTested[i+5]; //divide total by number of times tested
			total.iNCRC[i]=total.iNCRC[i]/totalUsers; 
		}
		total.totalCached=total.totalCached/totalUsers;
		total.totalRemoved=total.totalRemoved/totalUsers;
		total.totalTried=total.totalTried/totalUsers;
		// prints out the final results
		System.out.println("\n***********Final test results**********");
		System.out.println("\n**Data set was reduced by reducing each user to "+numParam+"% of there total ratings\n");
		System.out.println("**Each item was then seperately reduced to having "+givenNparam+" ratings while generating their reccomendations");
		
		System.out.println("Total users:"+totalUsers);
		System.out.println("Average Total Ratings:"+(total.totalCached+total.totalRemoved));
		System.out.println("Average Cached Ratings:"+total.totalCached);
		System.out.println("Average Non Cached Ratings:"+total.totalRemoved);
		System.out.println("\n*******Top N Precision (4 or better) || Users tested at that level *******");
		System.out.println("1:"+total.topNPrecision[0]+"  ||  "+usersTested[0]);
		System.out.println("5:"+total.topNPrecision[1]+"  ||  "+usersTested[1]);
		System.out.println("10:"+total.topNPrecision[2]+"  ||  "+usersTested[2]);
		System.out.println("15:"+total.topNPrecision[3]+"  ||  "+usersTested[3]);
		System.out.println("20:"+total.topNPrecision[4]+"  ||  "+usersTested[4]);
		System.out.println("\n*******Top N Hit Rate  || Users tested at that level *******");
		System.out.println("1:"+total.topNHitRate[0]+"  ||  "+usersTested[5]);
		System.out.println("5:"+total.topNHitRate[1]+"  ||  "+usersTested[6]);
		System.out.println("10:"+total.topNHitRate[2]+"  ||  "+usersTested[7]);
		System.out.println("15:"+total.topNHitRate[3]+"  ||  "+usersTested[8]);
		System.out.println("20:"+total.topNHitRate[4]+"  ||  "+usersTested[9]);

		long ratingTestEnd = System.currentTimeMillis();
		System.out.println("Rating test time: "
				+ ((ratingTestEnd - ratingTestBegin) / 1000) + "s");
	}
	
	
	
	// This returns the values of topN1,5,10,15,20 that HitRate and Precission are based upon.
	// if the user had too few hidden ratings for a given N, that variable is set to -999
	// if 20 rated recomendations were found then it stopped, and numerators for the % to be calculated later were returned
	private TestResults rateRecommendation2(LinkedList ll) {
		TestResults t = new TestResults();
		ItemPrediction[] ratings=null;
		
		ItemRating rate = (ItemRating)ll.getFirst();
		int userID = rate.getUserID();
		t.userID=userID;
		LinkedList givenNlist = dataMgr.givenNHide(userID,givenNparam,0);
		Iterator it = dataMgr.getItemList(userID);
		
		while (it.hasNext()){
			t.totalCached++;
			it.next();
		}
		
		try {
			// Recommendations are fetched before ll and givenNlist are cached, so those ratings
			// are visible only when scoring.
			ratings=algorithm.getRecommendations(userID,NUM_RECS);
			dataMgr.cacheRatingGroup(ll.iterator());
			dataMgr.cacheRatingGroup(givenNlist.iterator());
		} catch(Exception e) {
			System.out.println("Error: " + e);
		}
		
		
		Iterator iter = ll.iterator();
		while (iter.hasNext()){
			ItemRating tr = (ItemRating) iter.next();
			t.totalRemoved++;
			// Buckets hidden ratings by integer value; index = rating - 1, so ratings must lie in
			// 1..5. The cast truncates, so 4.5 falls into index 3.
			t.iNCRC[new Float(tr.getRating()).intValue()-1]++; //for neutrolized NCRC
		}
		Iterator itt = givenNlist.iterator();
		while (itt.hasNext()){
			ItemRating tr = (ItemRating) itt.next();
			t.totalRemoved++;
			t.iNCRC[new Float(tr.getRating()).intValue()-1]++;
		}
		
		int numRecs = (ratings == null) ? 0 : (ratings.length<NUM_RECS?ratings.length:NUM_RECS);
		float numRated = 0;

		for (int currRating=0;currRating<numRecs;currRating++){
			
			int itemID = ratings[currRating].getItemID();
			int realVal = (int)dataMgr.getRatingCached(userID,itemID);
			t.totalTried++;
			
			// Only recommendations the user actually rated count. numRated is the rank among rated
			// items, while totalTried is the rank among all recommendations.
			if (realVal!=dataMgr.getErrRating()){
				numRated++;
				// This is where the topNs of interest (1,5,10,15,20) are counted; change the
				// iteration numbers and realval value to reflect the performance you want to see.
				
				// Precission value set to 4/5 or better (Realval>3 = better) 
				if (numRated==1&&realVal>3)
					t.topNPrecision[0]++;
				// Precision counts rated items above 3 among the first N rated recommendations.
				// Hit rate, below, counts rated items within the first N recommendations tried.
				if (numRated<=5&&realVal>3)
					t.topNPrecision[1]++;
				if (numRated<=10&&realVal>3)
					t.topNPrecision[2]++;
				if (numRated<=15&&realVal>3)
					t.topNPrecision[3]++;
				if (numRated<=20&&realVal>3)
					t.topNPrecision[4]++;
				
				// counts hits within the top N tried recommendations
				
				if (t.totalTried==1)
					t.topNHitRate[0]++;
				if (t.totalTried<=5)
					t.topNHitRate[1]++;
				if (t.totalTried<=10)
					t.topNHitRate[2]++;
				if (t.totalTried<=15)
					t.topNHitRate[3]++;
				if (t.totalTried<=20)
					t.topNHitRate[4]++;
			}

			// Stops once 20 rated recommendations are found, since 20 is the largest N reported.
			if (numRated>=20){
				break;
			}
		}
		
		// set -999 if the user didn't have enough hidden ratings (of 4 or better for precision)
		// for that N, and the actual value if they did
		// change the (3) and (4) values if you change the type of thing you are looking for
		if (t.iNCRC[3]+t.iNCRC[4]>=1)
			t.topNPrecision[0]=t.topNPrecision[0];
		else
			t.topNPrecision[0]=-999;
		// Divides by N only if the user has at least N hidden ratings of 4 or 5 (iNCRC[3] +
		// iNCRC[4]). Example: 3 good items among the top 5 rated gives 3 / 5 = 0.6. N = 1 needs no
		// division.
		if (t.iNCRC[3]+t.iNCRC[4]>=5)
			t.topNPrecision[1]=t.topNPrecision[1]/5;
		else
			t.topNPrecision[1]=-999;
		if (t.iNCRC[3]+t.iNCRC[4]>=10)
			t.topNPrecision[2]=t.topNPrecision[2]/10;
		else
			t.topNPrecision[2]=-999;
		if (t.iNCRC[3]+t.iNCRC[4]>=15)
			t.topNPrecision[3]=t.topNPrecision[3]/15;
		else
			t.topNPrecision[3]=-999;
		if (t.iNCRC[3]+t.iNCRC[4]>=20)
			t.topNPrecision[4]=t.topNPrecision[4]/20;
		else
			t.topNPrecision[4]=-999;
		
		
	
		// Hit rate at N needs at least N hidden ratings of any value.
		if (t.totalRemoved>=1)
			t.topNHitRate[0]=t.topNHitRate[0];
		else
			t.topNHitRate[0]=-999;
		if (t.totalRemoved>=5)
			t.topNHitRate[1]=t.topNHitRate[1]/5;
		else
			t.topNHitRate[1]=-999;
		if (t.totalRemoved>=10)
			t.topNHitRate[2]=t.topNHitRate[2]/10;
		else
			t.topNHitRate[2]=-999;
		if (t.totalRemoved>=15)
			t.topNHitRate[3]=t.topNHitRate[3]/15;
		else
			t.topNHitRate[3]=-999;
		if (t.totalRemoved>=20)
			t.topNHitRate[4]=t.topNHitRate[4]/20;
		else
			t.topNHitRate[4]=-999;	
			
		dataMgr.removeCachedRatingGroup(ll.iterator());
		
		return t;
	}
	
	

	/**
	 * Per-user or averaged results. The five slots in each array map to N = 1, 5, 10, 15, 20, and
	 * iNCRC[k] counts hidden ratings equal to k + 1.
	 */
	private class TestResults{
		
		public float[] topNPrecision,topNHitRate;
		public int [] iNCRC;
		public int totalCached,totalRemoved,userID,totalTried;
		public TestResults(float []topNPrecision,float []topNHitRate,int totalRatings,int [] iNCRC,int totalCached,int totalRemoved,int userID,int totalTried){
			this.topNPrecision=topNPrecision;
			this.topNHitRate=topNHitRate;
			this.iNCRC=iNCRC;
			this.totalCached=totalCached;
			this.totalRemoved=totalRemoved;
			this.userID=userID;
			this.totalTried=totalTried;
		}
		
		public TestResults(){
			topNPrecision=new float[5];
			topNHitRate=new float[5];
			iNCRC=new int[5];
			for(int i=0;i<5;i++){
				this.topNPrecision[i]=0;
				this.topNHitRate[i]=0;
				this.iNCRC[i]=0;
			}
			totalCached=0;
			totalRemoved=0;
			userID=0;
			totalTried=0;
		}
	/**
	 * prints the topNs
	 */
		public String toString(){
			String printS = "";
			printS+= "\n*********Test Results for User ID:"+userID+"**********\n";
			printS+= "Total Cached Ratings: "+totalCached+"\n";
			printS+="Total Non Cached Ratings: "+totalRemoved+"\n";
			printS+="Total Tried Recs to reach top 20: "+totalTried+"\n\n";
			printS+="Top N Precision:\n";
			printS+="1:"+topNPrecision[0]+"\n";
			printS+="5:"+topNPrecision[1]+"\n";
			printS+="10:"+topNPrecision[2]+"\n";
			printS+="15:"+topNPrecision[3]+"\n";
			printS+="20:"+topNPrecision[4]+"\n\n";
			printS+="Top N Hit Rate:\n";
			printS+="1:"+topNHitRate[0]+"\n";
			printS+="5:"+topNHitRate[1]+"\n";
			printS+="10:"+topNHitRate[2]+"\n";
			printS+="15:"+topNHitRate[3]+"\n";
			printS+="20:"+topNHitRate[4]+"\n";
			return printS;
		}
		
	}
	

/**
 * Checks that the score attached to each of a user's top 50 recommendations matches predictRating
 * for the same item, and reports the mean absolute difference. Only the first five users print
 * samples, for positions 41-49. A failure for one user is printed and the loop moves to the next
 * user.
 */
private void testCoherence() {
	Iterator iter = dataMgr.getAllUsers();
	int report=5;
	float totalerror = 0;
	int totalPreds =0;
	
	while (iter.hasNext()) { 
		try {
			int currentUser = ((Integer)iter.next()).intValue();
			ItemPrediction[] recs = algorithm.getRecommendations(currentUser,50);
			for (int i=0; i<recs.length; i++) {  // Used for Debugging coherence
				ItemPrediction rec = recs[i];
				int item = rec.getItemID();
				ItemPrediction predr = algorithm.predictRating(currentUser,item);
				float predRating = predr.getPrediction();
				totalPreds++;
				totalerror+=Math.abs(rec.getPrediction()-predRating);
				if (report >0 && i> 40 && i < 50) {
					System.out.println("Rec:"+rec.getPrediction()+"\t"+"Pred:"+predRating);
				}
			}
			report--;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	System.out.println("Avg error:"+(totalerror/totalPreds));
	
}

/************************************************Helper Methods***************************************************************/
@SuppressWarnings("unused")
private static Method findpredictRating(Class cl) throws Exception {
	// getMethods() has no defined order, so with overloads this returns an arbitrary public method
	// of that name. It returns null if none exists.
	Method[] methods = cl.getMethods();
	for (int i=0; i<methods.length; i++) {
		if (methods[i].getName().equals("predictRating"))
			return methods[i];
	}
	return null;
}
@SuppressWarnings("unused")
private static Method findgetUpdateUser(Class cl) throws Exception {
	Method[] methods = cl.getMethods();
	for (int i=0; i<methods.length; i++) {
		if (methods[i].getName().equals("updateUser"))
			return methods[i];
	}
	return null;
}

	
}
