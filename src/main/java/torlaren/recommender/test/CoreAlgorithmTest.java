/*
 * Runs offline evaluation experiments for collaborative-filtering algorithms over two pre-split
 * experimental datasets, one scored by rating-prediction error and one by ranking utility. For
 * each user in an experiment, ratings outside the user's training set are removed from the shared
 * DataManager cache, each algorithm rebuilds its model for that user, and the held-out test items
 * are predicted or ranked. The user is then reloaded and the models rebuilt again, so the next
 * user starts from the full cache. Results go into a TestStats grid indexed by algorithm and
 * experiment, which the datasets print.
 */
package torlaren.recommender.test;

import torlaren.recommender.algorithms.symbolic.CollabModalAlgorithm;
import torlaren.recommender.server.DataItemManager;

import java.util.Arrays;
import java.util.Iterator;

import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;
import org.valletia.algorithms.Experimental.Comp;
import org.valletia.algorithms.TestStats;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.ItemRating;
import org.valletia.server.SystemProperties;
import org.valletia.server.SystemUtils;

public class CoreAlgorithmTest {
	
	/**
	 * Index k here is also the row index into each TestStats grid and the results row registered
	 * with both datasets.
	 */
	private CFAlgorithm[] algorithms;
	private ExperimentalDataset datasetForPredictionExperiment;
	private ExperimentalDataset datasetForRankExperiment; 
	/**
	 * Shared rating cache; the experiments change it in place by removing and reloading each
	 * user's ratings, so the algorithms must read from this same instance.
	 */
	private DataManager dataMgr;
	
	/**
	 * Loads both datasets before anything else and throws a RuntimeException if either one fails
	 * to load, so a constructed instance always has two non-null datasets sharing the same
	 * algorithm array.
	 */
	public CoreAlgorithmTest(String experimentalDatasetForPredictionFilename,
			                 String experimentalDatasetForRankFilename, 
							 CFAlgorithm[] algorithms, 
							 DataManager dataMgr) {
		
		this.algorithms = algorithms;
		datasetForPredictionExperiment = ExperimentalDataset.loadDataset(experimentalDatasetForPredictionFilename);
		if (datasetForPredictionExperiment == null)
			throw new RuntimeException("Cannot load the experimental dataset "+experimentalDatasetForPredictionFilename);		
		datasetForRankExperiment = ExperimentalDataset.loadDataset(experimentalDatasetForRankFilename);
		if (datasetForRankExperiment == null)
			throw new RuntimeException("Cannot load the experimental dataset "+experimentalDatasetForRankFilename);		
		
		this.dataMgr = dataMgr;
		
		datasetForPredictionExperiment.setAlgorithms(this.algorithms);
		datasetForRankExperiment.setAlgorithms(this.algorithms);

		
	}
	
	public void startPredictionExperiment() throws Exception {
			
		SystemUtils.printDebug("Starting Prediction Experiments ...");
		
		// One TestStats per algorithm and experiment; testStats[k][i] collects results of
		// algorithm k in experiment i.
		TestStats[][] testStats = new TestStats[algorithms.length][datasetForPredictionExperiment.getNumberOfExperiments()];
		for (int i = 0; i < algorithms.length; i++) {
			for (int j = 0; j < datasetForPredictionExperiment.getNumberOfExperiments(); j++)
				testStats[i][j] = new TestStats(dataMgr);
			// Registers row i with the dataset so printResults can report on the same objects that
			// the loop below fills.
			datasetForPredictionExperiment.setResults(i, testStats[i]);
		}	
		 
		/** Load each user in memory for test purposes */
		Iterator iterUserSet = datasetForPredictionExperiment.getUserSets(0);
		// Only the users listed for experiment 0 are loaded here; each later user is loaded again
		// after its own test.
		while (iterUserSet.hasNext()) {
			UserSets userSets = (UserSets) iterUserSet.next();
			dataMgr.loadUser(userSets.getUserId(), false);
		}
				
		/** for each experiment */
		for (int i = 0; i < datasetForPredictionExperiment.getNumberOfExperiments(); i++) {
			
			System.out.println("");

			/** for each user that have test items in this experiment */
			Iterator iterUserSetForExperiment = datasetForPredictionExperiment.getUserSets(i);
			while (iterUserSetForExperiment.hasNext()) {
				 
				System.out.print("."); 
				UserSets userSets = (UserSets) iterUserSetForExperiment.next();
				
				// Actual test ratings are read before the cache is trimmed below, because trimming
				// removes them.
				ItemRating userRatings[] = new ItemRating[userSets.getTestItems().length];
				for (int j = 0; j < userSets.getTestItems().length; j++) {
					int itemId = userSets.getTestItems()[j];
					userRatings[j] = dataMgr.getItemRatingCached(userSets.getUserId(), itemId);
					if (userRatings[j] == null) 
						System.out.println(itemId+" is null!");
					if (userRatings[j].getRating() == dataMgr.getErrRating()) 
						System.out.println(itemId+" not rated in cache for user "+userSets.getUserId());					
				}
				
				// Sorts the UserSets array itself in place; binarySearch in the next loop needs
				// ascending order.
				Arrays.sort(userSets.getTrainingItems());

				int trainingItems[] = userSets.getTrainingItems();
				
				// Item ids run from 1 to getMaxItem() inclusive. Every rated item that is not a
				// training item is removed, test items included, so updateUser builds each model
				// from training ratings only.
				for (int itemId = 1; itemId <= dataMgr.getMaxItem(); itemId++) {
					ItemRating itemRat = dataMgr.getItemRatingCached(userSets.getUserId(), itemId);
					if (itemRat.getRating() != dataMgr.getErrRating() 
							&& (Arrays.binarySearch(trainingItems, itemId) < 0)) {
							dataMgr.removeCachedRating(itemRat);						
					}
				}
				
				/** update the user's model */
				for (int k = 0; k < algorithms.length; k++) 
					algorithms[k].updateUser(userSets.getUserId());

				
				
				ItemPrediction predictions[][] = new ItemPrediction[algorithms.length][];
				for (int k = 0; k < algorithms.length; k++) {
					
					predictions[k] = new ItemPrediction[userSets.getTestItems().length];
					for (int j = 0; j < userSets.getTestItems().length; j++) {
						int itemId = userSets.getTestItems()[j];
						
						// A null prediction comes from predictRate when the algorithm does not
						// implement rating prediction; that pair is skipped rather than counted.
						predictions[k][j] = predictRate(userSets.getUserId(), itemId, algorithms[k]);
						
						// null when the algorithm does not predict ratings
						if (predictions[k][j] != null)
							testStats[k][i].addRating(userSets.getUserId(), itemId, userRatings[j].getRating(), predictions[k][j].getPrediction());
						
					}					
				}

				// Reloading restores the ratings removed above, and rebuilding the models
				// afterwards keeps the hidden test data out of the next user's run.
				dataMgr.loadUser(userSets.getUserId(), false);

				/** update the user's model */
				for (int k = 0; k < algorithms.length; k++) 
					algorithms[k].updateUser(userSets.getUserId());
				
				
			}
			
			System.out.println("\n*** Partial Results for experiment "+(i+1)+" ***");
			datasetForPredictionExperiment.printResults();
			
		}
		
		System.out.println("\n****** Final Results ******");
		datasetForPredictionExperiment.printResults();
		
		// Time statistics are read from each algorithm after all experiments, so they cover every
		// call made during the run.
		for (int i = 0; i < algorithms.length; i++) {
				System.out.println("\n"+algorithms[i]);
				System.out.println("Average time for predict rate = "+algorithms[i].getTimeStats().calcMean());
				System.out.println("Std time for predict rate = "+algorithms[i].getTimeStats().calcSD());
		}
		
		SystemUtils.printDebug("Finished Prediction Experiments ...");			
	

	}
	
	/**
	 * Same hide, predict and restore cycle as the prediction experiment, but each algorithm is
	 * scored by a half-life ranking utility. targetAlgorithmInComparison is passed unchanged to
	 * printStatisticalTest.
	 */
	public void startRankExperiment(int targetAlgorithmInComparison) throws Exception {
		
		TestStats[][] testStats = new TestStats[algorithms.length][datasetForRankExperiment.getNumberOfExperiments()];
		for (int i = 0; i < algorithms.length; i++) {
			for (int j = 0; j < datasetForRankExperiment.getNumberOfExperiments(); j++)
				testStats[i][j] = new TestStats(dataMgr);
			datasetForRankExperiment.setResults(i, testStats[i]);
		}	

		/** Load each user in memory for test purposes */
		Iterator iterUserSet = datasetForRankExperiment.getUserSets(0);
		while (iterUserSet.hasNext()) {
			UserSets userSets = (UserSets) iterUserSet.next();
			dataMgr.loadUser(userSets.getUserId(), false);
		}
		
		/** for each experiment */
		for (int i = 0; i < datasetForRankExperiment.getNumberOfExperiments(); i++) {
			
			System.out.println("");

			/** for each user that have test items in this experiment */
			Iterator iterUserSetForExperiment = datasetForRankExperiment.getUserSets(i);
			while (iterUserSetForExperiment.hasNext()) {
				
				System.out.print("."); 
				UserSets userSets = (UserSets) iterUserSetForExperiment.next();
				
				ItemRating userRatings[] = new ItemRating[userSets.getTestItems().length];
				// Holds the same ItemRating objects as userRatings, reordered later by Comp while
				// userRatings keeps the test-item order.
				ItemRating userRatingsSorted[] = new ItemRating[userSets.getTestItems().length];

				for (int j = 0; j < userSets.getTestItems().length; j++) {
					int itemId = userSets.getTestItems()[j];
					userRatings[j] = dataMgr.getItemRatingCached(userSets.getUserId(), itemId);
					if (userRatings[j] == null) 
						System.out.println(itemId+" is null!");
					if (userRatings[j].getRating() == dataMgr.getErrRating()) 
						System.out.println(itemId+" not rated in cache for user "+userSets.getUserId());	
					userRatingsSorted[j] = userRatings[j];
				}
				
				Arrays.sort(userSets.getTrainingItems());

				int trainingItems[] = userSets.getTrainingItems();
				
				for (int itemId = 1; itemId <= dataMgr.getMaxItem(); itemId++) {
					ItemRating itemRat = dataMgr.getItemRatingCached(userSets.getUserId(), itemId);
					if (itemRat.getRating() != dataMgr.getErrRating() && Arrays.binarySearch(trainingItems, itemId) < 0) {
							dataMgr.removeCachedRating(itemRat);
					
					}
				}
				
				 /** update the user's model */
				 for (int k = 0; k < algorithms.length; k++) 
					 algorithms[k].updateUser(userSets.getUserId());

					
				// The Comp order becomes the reference ranking scored by computeBestValue.
				Arrays.sort(userRatingsSorted,0, userRatingsSorted.length, new Comp());
				
				ItemPrediction predictions[][] = new ItemPrediction[algorithms.length][];
				for (int k = 0; k < algorithms.length; k++) {
					
					predictions[k] = new ItemPrediction[userSets.getTestItems().length];
					int[] testItems = userSets.getTestItems();
					// Replaces the array allocated on the previous line with the algorithm's own
					// ordering of the test items.
					predictions[k] = findGoodItems(userSets.getUserId(), algorithms[k], testItems);
					float[] breese = computeBreeseValue(userSets.getUserId(), predictions[k], userRatingsSorted);
					// Stores the pair as (best attainable utility, utility achieved by this
					// algorithm).
					testStats[k][i].addBreeseValues(breese[0],breese[1]);
				}			
				dataMgr.loadUser(userSets.getUserId(), false);

				/** update the user's model */
				for (int k = 0; k < algorithms.length; k++) 
					algorithms[k].updateUser(userSets.getUserId());

			}
			
		}
		
		System.out.println("\n****** Final Results ******");
		datasetForRankExperiment.printResults();
		
		datasetForRankExperiment.printStatisticalTest(targetAlgorithmInComparison);
		
		for (int i = 0; i < algorithms.length; i++) {
				System.out.println("\n"+algorithms[i]);
				System.out.println("Average time for predict rate = "+algorithms[i].getTimeStats().calcMean());
				System.out.println("Std time for predict rate = "+algorithms[i].getTimeStats().calcSD());
		}
		
	}
	

	/**
	 * Sorts testItems in place (the UserSets array) for binarySearch, then filters the full
	 * recommendation list down to test items. Matches keep the algorithm's order; slots from qtd
	 * onward stay null when the algorithm did not return every test item.
	 */
	private ItemPrediction[] findGoodItems(int userId, CFAlgorithm algorithm, int[] testItems) throws Exception {
		Arrays.sort(testItems);
		// Asks for getMaxItem()+1 recommendations so that any item the algorithm can return is
		// included.
		ItemPrediction[] allItems = algorithm.getRecommendations(userId, dataMgr.getMaxItem()+1);
		ItemPrediction[] res = new ItemPrediction[testItems.length];
		
		int qtd = 0;
		for (int i = 0; i < allItems.length; i++) {
			int index = Arrays.binarySearch(testItems, allItems[i].getItemID());
			if (index >= 0) {
				res[qtd++] = allItems[i];				
			}
		}
		
		return res;
	}

	/**
	 * Sorts predictions in place with ComparatorItemPrediction, then scores the Comp-ordered
	 * actual ratings and the prediction order over the same length.
	 */
	private float[] computeBreeseValue(int userID, ItemPrediction[] predictions, ItemRating[] userRatingsSorted) {
		float[] result = new float[2];
		Arrays.sort(predictions,0,  predictions.length, new ComparatorItemPrediction());
		float rMax = computeBestValue(userID, userRatingsSorted,predictions.length);
		float rVal = computeUtility(userID, predictions, userRatingsSorted, predictions.length);
		result[0]  = rMax;
		result[1] = rVal;
		return result;
	}

	/**
	 * Half-life utility of the ratings in their given order: each rating above the user's mean
	 * adds (rating - mean) * 0.5^(j/4), since ALPHA - 1 is 4. With mean 3.0, a rating of 5 at
	 * position 4 adds 2 * 0.5 = 1.0, and at position 0 it adds 2.0.
	 */
	private float computeBestValue(int userID,	ItemRating[] ratingsSorted, int len) {
		float DEFAULT_RATING = dataMgr.getMeanRatingCached(userID);
		float ALPHA = 5.0f;
		float total = 0.0f;
		for (int j = 0; j < len; j++) {
			float rating = ratingsSorted[j].getRating();
			// Ratings at or below the user's mean add nothing, so the total is never negative.
			if (rating <=DEFAULT_RATING) continue;
			total += (rating-DEFAULT_RATING)*Math.pow(0.5, j/(ALPHA-1.0));
			
		}
		
		return total;
	}

	/**
	 * Same half-life sum as computeBestValue, but position j follows the algorithm's order and the
	 * rating is the user's actual rating for that item.
	 */
	private float computeUtility(int userID, ItemPrediction[] predictions, ItemRating[] userRatingsSorted, int len) {
		float DEFAULT_RATING = dataMgr.getMeanRatingCached(userID);
		float ALPHA = 5.0f;
		float total = 0.0f;
		for (int j = 0; j < len; j++) {
			
			// Null slots come from findGoodItems when fewer test items were returned; they add
			// nothing, yet their position j still counts.
			if (predictions[j] == null) {
				continue;	
			}
			int itemId = predictions[j].getItemID();
			float rating = getRating(itemId, userRatingsSorted);
			if (rating <=DEFAULT_RATING) continue;
			total += (rating-DEFAULT_RATING)*Math.pow(0.5, j/(ALPHA-1.0));
			
		}
		return total;
	}

	/**
	 * Linear search for the item's actual rating among the test ratings; -1000 marks not found.
	 */
	private float getRating(int itemID, ItemRating[] userRatingsSorted) {
		float res  = -1000;
		for (int i = 0; i < userRatingsSorted.length; i++) {
			if (itemID == userRatingsSorted[i].getItemID()) {
				res = userRatingsSorted[i].getRating();
				break;
			}
				
		}
		// Also throws if a stored rating is exactly -1000.
		if (res == -1000) throw new RuntimeException("There is something wrong!");
		return res;
	}

	/**
	 * Turns CFNotImplementedException into a null result after printing its stack trace, so one
	 * algorithm without rating prediction does not stop the loop.
	 */
	private ItemPrediction predictRate (int userId, int itemId, CFAlgorithm algorithm) {
		
		try {
			return algorithm.predictRating(userId, itemId);			
		} catch (CFNotImplementedException e) {
			e.printStackTrace(); 	
			return null;
		}
	}
	
	
	public static void main (String args[]) {
		
		// The cf.path system property gives the install directory and defaults to the working
		// directory; both the properties file and the datasets are read from its lib folder.
		String installdir = System.getProperty("cf.path", ".");
		
		String filename = new StringBuffer(installdir).append("/lib/").append("CFServer.properties").toString();
		SystemProperties.loadProperties(filename);
		
		DataManager dataMgr = new DataManager(true, false);
		// Item ids passed to DataItemManager run from 1 to getMaxItem(), matching the item loops
		// above.
		DataItemManager dataItemMgr = new DataItemManager(1, dataMgr.getMaxItem());
		
		CFAlgorithm algorithms[] = new CFAlgorithm[1];
		
		algorithms[0] = new CollabModalAlgorithm(dataMgr, dataItemMgr);
		
		String experimentalDataSetForPrediction = new StringBuffer(installdir).append("/lib/").append(DatasetSetup.EXPERIMENTAL_DATASET_PREDICTION_FILENAME).toString();
		String experimentalDataSetForRank = new StringBuffer(installdir).append("/lib/").append(DatasetSetup.EXPERIMENTAL_DATASET_RANK_FILENAME).toString();
		
		CoreAlgorithmTest teste = new CoreAlgorithmTest(experimentalDataSetForPrediction, experimentalDataSetForRank, algorithms, dataMgr);
		try {
			// Only the rank experiment runs here, with algorithm 0 as the comparison target; any
			// exception is printed and main returns normally.
			teste.startRankExperiment(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		
	} 

	
}
