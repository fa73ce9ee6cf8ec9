package torlaren.recommender.algorithms.symbolic;

import torlaren.recommender.server.DataItemManager;
import torlaren.recommender.server.ItemContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;
import org.valletia.algorithms.CompPrediction;
import org.valletia.algorithms.SimilarityWeight;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.Stats;
import org.valletia.server.SystemProperties;
import org.valletia.server.SystemUtils;
import org.valletia.server.UserInfo;

 /**
  * Predicts ratings from the ratings of positively similar users. Similarity is measured between
  * modal symbolic user profiles built from each user's rated item contents.
  */
 public class CollabModalAlgorithm implements CFAlgorithm {
  private DataManager dataMgr;
  private DataItemManager dataItemMgr;
	// cache of profile user to increase performance
	private UserProfile[] cacheOfUserProfiles;
	
	// the symbolic object relevances used to map the rated items to modal symbolic objects
	private ModalSymbolicObjectRelevance[] relevances;	

	// Number of users to select as neighbors.
	private int MIN_NEIGHBORHOOD_SIZE;
	private int MAX_NEIGHBORHOOD_SIZE;

	// Fraction of neighbors to use in the computation of the prediction.
	private float NEIGHBORHOOD_SIZE_RATIO;
	
	private boolean CACHE_LAST_NEIGHBORS;
	
	private boolean CACHE_ALL_USER_PROFILES;
	
	private boolean USE_REPLICATION_OR_WEIGHT;
	
	// Used when caching last neighbor list for multiple predictions
	private static int lastActiveUser = -1;
	/**
	 * Static, so this one-entry cache is shared by every instance. The cached list itself is
	 * handed back to callers, not a copy of it.
	 */
	private static List lastNeighbors = null;
	
	private long Time = 0;
	private long NumPredictions = 0;
	
	// statistics of the prediction times
	private Stats timeStats = new Stats();

	public CollabModalAlgorithm(DataManager dataMgr) {
		// The default item manager covers item ids 0 to getMaxItem().
		this(dataMgr, new DataItemManager(0, dataMgr.getMaxItem()));
	}

	public CollabModalAlgorithm(DataManager dataMgr, DataItemManager dataItemMgr) {		
		this.dataMgr = dataMgr;
		this.dataItemMgr = dataItemMgr;
		
		// The extra slot lets user ids 0 to getMaxUser() index the array directly.
		cacheOfUserProfiles = new UserProfile[dataMgr.getMaxUser() + 1];
		
		String prefix = "CFServer.alg.collabmodal.";
		this.MIN_NEIGHBORHOOD_SIZE = SystemProperties.getInt(prefix + "minNeighborhoodSize", 1);
		this.MAX_NEIGHBORHOOD_SIZE = SystemProperties.getInt(prefix + "maxNeighborhoodSize", 50);
		this.NEIGHBORHOOD_SIZE_RATIO = SystemProperties.getFloat(prefix + "neighborhoodSizeRatio", 1.0f);
		this.CACHE_LAST_NEIGHBORS = SystemProperties.getBoolean(prefix + "cacheLastNeighbors", true);
		
		
		if(this.dataMgr.getMaxRating() <= 1.0)
			throw new RuntimeException("This algorithm is not prepared to work with grades beetwen 0 and 1.");

		
		CACHE_ALL_USER_PROFILES = SystemProperties.getBoolean(prefix + "cacheAllUserProfiles", false);
		USE_REPLICATION_OR_WEIGHT = SystemProperties.getBoolean(prefix + "useReplication", false);
				
		if(!USE_REPLICATION_OR_WEIGHT) {
			// Counts the integer steps of the rating scale, e.g. 1..5 gives 5. Indexes 0 to 4 are
			// always written below, so this branch needs at least five classes.
			int numberOfClasses = (int)(this.dataMgr.getMaxRating() - dataMgr.getMinRating() + 1) ;
			this.relevances = new ModalSymbolicObjectRelevance[ numberOfClasses ] ;

			relevances[0] = new ModalSymbolicObjectRelevance(3, -1, 0) ;
			relevances[1] = new ModalSymbolicObjectRelevance(2, -1, 1) ;
			relevances[2] = new ModalSymbolicObjectRelevance(1, -1, 2) ;
			relevances[3] = new ModalSymbolicObjectRelevance(4, 1, 3) ;
			relevances[4] = new ModalSymbolicObjectRelevance(5, 1, 4) ;
		} else {
			// With replication, getMappingConfigurationBasedOnReplication uses index 0 for ratings
			// above the medium and index 1 for ratings below it or equal to it.
			this.relevances = new ModalSymbolicObjectRelevance[ 2] ;
			this.relevances[0] = new ModalSymbolicObjectRelevance(1, 1, 0);
			this.relevances[1] = new ModalSymbolicObjectRelevance(1, -1, 1);
		}

		
		// cache all user profiles to increase the thrughput 
		if(CACHE_ALL_USER_PROFILES)
			loadUserProfiles();
		
	}

	/**
	 * Builds every profile and writes the array to cf.path/lib/user_profiles.dat, or, if that file
	 * exists, loads the array from it. An existing file is used as is, with no check against
	 * current ratings. I/O errors are only printed, and missing profiles are then built lazily by
	 * getUserProfile.
	 */
	private void loadUserProfiles() {
		long startTime = System.currentTimeMillis();
		String installdir = System.getProperty("cf.path", ".");
	    String filename = installdir + "/lib/" ;
	    filename += "user_profiles.dat";
		File file = new File(filename);
		if(!file.exists()) {
			// move all the users profiles to cache
			UserInfo activeUserInfo = null;
			for(int i= 0;i<=dataMgr.getMaxUser(); i++) {
				activeUserInfo = dataMgr.getUserInfo(i);
		    	if (activeUserInfo!=null) {
			    	if(!activeUserInfo.getReadersLock(true)) {
			    		throw new RuntimeException("Cannot get the readers lock for user " + i);
			    	}
			    	// build the user profile and keep it in memory
			    	getUserProfile(i);	
			    	activeUserInfo.releaseReadersLock();
		    	}
			}
			// create a file to store all the users profiles
			try {
				file.createNewFile();
				
				FileOutputStream fout = new FileOutputStream(file);
				ObjectOutputStream dout = new ObjectOutputStream(fout);
				
				dout.writeObject(cacheOfUserProfiles);
				dout.flush();
				dout.close();
				fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				FileInputStream fin = new FileInputStream(file);
				ObjectInputStream din = new ObjectInputStream(fin);
				
				// Replaces the whole cache, so its length is whatever was stored in the file.
				this.cacheOfUserProfiles = (UserProfile [])din.readObject();
				
				din.close();
				fin.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		long endTime = System.currentTimeMillis();

		SystemUtils.printDebug("Time to cache all user profiles = " + (endTime-startTime) + " ms");
	}

	/* (non-Javadoc)
	 * @see org.valletia.algorithms.CFAlgorithm#predictRating(int, int)
	 */
	public ItemPrediction predictRating(int activeUser, int item)
			throws CFNotImplementedException {
		int neighbor;
		float weight, rating, neighborMean;
		float numerator=0, denominator=0;
		UserInfo activeUserInfo;
		long startTime=System.currentTimeMillis();
		long stopTime;

		// First, get mean rating for active user.
		activeUserInfo = dataMgr.getUserInfo(activeUser);
    	// If the lock can't be taken, the error rating is returned and the call is not timed.
    	if (!activeUserInfo.getReadersLock(true)) 
    		return new ItemPrediction(activeUser, item, dataMgr.getErrRating());
		float activeUserMean = dataMgr.getMeanRatingCached(activeUser);
		
		List neighborCoeffs;
		if (CACHE_LAST_NEIGHBORS) {
			neighborCoeffs = getNeighborsCached(activeUserInfo);
			activeUserInfo.releaseReadersLock();
		} else {
			neighborCoeffs =
			  getSimilarityWeightsTopN(activeUserInfo, dataMgr.getAllUsers());
			activeUserInfo.releaseReadersLock();

		  // Sort the neighbors in order of decreasing weight.
		  Collections.sort(neighborCoeffs, Collections.reverseOrder());
		}
		
		// Compute neighborhood size from ratio and limits
		int numNeighbors = (int)(neighborCoeffs.size() * NEIGHBORHOOD_SIZE_RATIO);
		if (numNeighbors < MIN_NEIGHBORHOOD_SIZE) {
			return new ItemPrediction(activeUser, item, dataMgr.getErrRating());
		}
		if ((MAX_NEIGHBORHOOD_SIZE > 0) && (numNeighbors > MAX_NEIGHBORHOOD_SIZE)) {
			numNeighbors = MAX_NEIGHBORHOOD_SIZE;
		}

		Iterator iter = neighborCoeffs.iterator();
		SimilarityWeight w;
		int neighborsUsed = 0;
		// Compute sigma (wu,n * (Ru,Ik - MUuk)
		// Compute sigma abs(wu,n)
		while (iter.hasNext() && (neighborsUsed < numNeighbors)) {
			w = (SimilarityWeight)iter.next();
			neighbor = w.getNeighborID();
			if (neighbor == activeUser) {
        continue;
      }
			rating = dataMgr.getRatingCached(neighbor, item);
			neighborMean = dataMgr.getMeanRatingCached(neighbor);
			weight = w.getWeight();
			if (rating == dataMgr.getErrRating())
				continue;
			// Mean-offset weighted average. For example, active mean 3.0 plus one neighbor with
			// weight 0.5, rating 4 and mean 3 gives 3.0 + 0.5/0.5 = 4.0.
			numerator += weight * (rating-neighborMean);
			denominator += Math.abs(weight);
			neighborsUsed++;
		}

		float retval;
		// Too few neighbors rated the item, so no usable prediction.
		if (denominator == 0 || neighborsUsed < MIN_NEIGHBORHOOD_SIZE) {
      retval = dataMgr.getErrRating();
    } else {
		  retval = activeUserMean + (numerator/denominator);
			// The offset can push the result outside the scale, so it is clamped to [min, max].
			if (retval > dataMgr.getMaxRating()) {
        retval=dataMgr.getMaxRating();
      } else if (retval < dataMgr.getMinRating()) {
        retval=dataMgr.getMinRating();
      }
		}
		stopTime=System.currentTimeMillis();
		NumPredictions++;
		// Only predictions that reach this point are timed; the early returns are not counted.
		Time+=(stopTime-startTime);
		timeStats.addNum(stopTime-startTime);
		return new ItemPrediction(activeUser, item, retval);
	}

	/* (non-Javadoc)
	 * @see org.valletia.algorithms.CFAlgorithm#getRecommendations(int, int)
	 */
	public ItemPrediction[] getRecommendations(int activeUser, int n)
		throws SQLException, CFNotImplementedException {
		int maxItem = dataMgr.getMaxItem();
		int u=0;
		// Arrays are indexed directly by item id, 0 to maxItem.
		ItemPrediction[] tempPredList = new ItemPrediction[maxItem+1];
		float num[] = new float[maxItem+1];
		float den[] = new float[maxItem+1];
		for (u=0; u<=maxItem; u++) {
			num[u]=0;
			den[u]=0;
		}
		UserInfo activeUserInfo;
		
		activeUserInfo = dataMgr.getUserInfo(activeUser);
		float activeUserMean = dataMgr.getMeanRatingCached(activeUser);
		
    	if(!activeUserInfo.getReadersLock(true)) {
    		return new ItemPrediction[0];
    	}

    	List neighborCoeffs;
		if (CACHE_LAST_NEIGHBORS) {
			neighborCoeffs = getNeighborsCached(activeUserInfo);
			activeUserInfo.releaseReadersLock();
		} else {
			neighborCoeffs =
			  getSimilarityWeightsTopN(activeUserInfo, dataMgr.getAllUsers());
			activeUserInfo.releaseReadersLock();

		  // Sort the neighbors in order of decreasing weight.
		  Collections.sort(neighborCoeffs, Collections.reverseOrder());
		}
		
		// Compute neighborhood size from ratio and limits
		int numNeighbors = (int)(neighborCoeffs.size() * NEIGHBORHOOD_SIZE_RATIO);
		if (numNeighbors < MIN_NEIGHBORHOOD_SIZE) {
			return new ItemPrediction[0];
		}
		
		
		Iterator iter = neighborCoeffs.iterator();
		SimilarityWeight w;
		float mean = 0;
		// Unlike predictRating, every neighbor in the list contributes. numNeighbors only decides
		// whether to answer at all.
		while (iter.hasNext()) {
			w = (SimilarityWeight)iter.next();
			float weight = w.getWeight();
			if (w.getNeighborID()==activeUser) continue;
			UserInfo neighborInfo = dataMgr.getUserInfo(w.getNeighborID());
			if (neighborInfo==null) continue;
			// A neighbor whose lock isn't available is skipped rather than waited for.
			if (!neighborInfo.getReadersLock(false)) {
				continue;
			}
			// Compute sigma (wu,n * (Ru,Ik - MUuk)
			// Compute sigma abs(wu,n)
			mean = neighborInfo.getUserMean();
			int[] itemIDs = neighborInfo.getRatings().ids;
			float[] ratings = neighborInfo.getRatings().ratings;
			for (int i=0; i<neighborInfo.getRatings().getLength(); i++) {
				int index = itemIDs[i];
				num[index] += (ratings[i] - mean)*weight;
				// Weights are all positive here, so summing them equals summing their absolute
				// values.
				den[index] += weight;
			}
			neighborInfo.releaseReadersLock();
		}
		// Placeholder; it is overwritten by the first prediction if any. Item 0 is never
		// considered, because the loop starts at 1.
		tempPredList[0] = new ItemPrediction(0,0,0);
		int predIndex=0;
		for (int i=1; i<num.length; i++) {
			// Only items the active user hasn't rated, and whose weighted offset is positive, i.e.
			// predicted above the user's mean.
			if ((num[i]>0) && (den[i]>0) && (dataMgr.getRatingCached(activeUser, i)==dataMgr.getErrRating())) {
				tempPredList[predIndex++] = new ItemPrediction(0, i, activeUserMean + (num[i]/den[i]));				
			}
		}		
		// Order comes from CompPrediction. The top n are kept, or all of them if there are fewer.
		Arrays.sort(tempPredList,0,predIndex,new CompPrediction(dataMgr));
		if (predIndex>n) {
			predIndex=n;
		}
		ItemPrediction[] itemPredList = new ItemPrediction[predIndex];
		for (int i=0; i<itemPredList.length; i++) {
			// Clamping happens after sorting, on the kept entries only.
			if (tempPredList[i].getPrediction()>dataMgr.getMaxRating()) 
				tempPredList[i] = new ItemPrediction(tempPredList[i].getUserID(), tempPredList[i].getItemID(), dataMgr.getMaxRating());
			if (tempPredList[i].getPrediction()<dataMgr.getMinRating()) 
				tempPredList[i] = new ItemPrediction(tempPredList[i].getUserID(), tempPredList[i].getItemID(), dataMgr.getMinRating());
			itemPredList[i] = tempPredList[i];
		}
		return itemPredList;
	}

	/* (non-Javadoc)
	 * @see org.valletia.algorithms.CFAlgorithm#getAveragePredictionTime()
	 */
	public long getAveragePredictionTime() throws CFNotImplementedException {
		// Throws ArithmeticException until at least one prediction has been timed.
		return Time/NumPredictions;
	}

	/* (non-Javadoc)
	 * @see org.valletia.algorithms.CFAlgorithm#updateUser(int)
	 */
	public void updateUser(int userID) throws CFNotImplementedException {
		dataMgr.getUserInfo(userID); // load user info
	
		// update the user profile in memory
		if (userID < cacheOfUserProfiles.length)
			this.cacheOfUserProfiles[userID] = null;
		this.getUserProfile(userID);
	}

	/* (non-Javadoc)
	 * @see org.valletia.algorithms.CFAlgorithm#getRecommendationsByType(int, int, int)
	 */
	public ItemPrediction[] getRecommendationsByType(int activeUser, int n,
			int type) throws SQLException, CFNotImplementedException {
		int maxItem = dataMgr.getMaxItem();
		int u=0;
		float num[] = new float[maxItem+1];
		float den[] = new float[maxItem+1];
		int typeArr[] = new int[maxItem+1];
		for (u=0; u<=maxItem; u++) {
			num[u]=0;
			den[u]=0;
			typeArr[u]=0;
		}		
		UserInfo activeUserInfo;
		
		activeUserInfo = dataMgr.getUserInfo(activeUser);
		// typeArr marks the items of the requested type with 1.
		Iterator typedIt = dataMgr.getCachedTypedItemLists(type); 
		int size = dataMgr.getSizeOfTypedItemList(type);
		// Only typed items can become predictions, so the list size is bounded by the type's item
		// count.
		ItemPrediction[] tempPredList = new ItemPrediction[size+1];
		while (typedIt.hasNext()) {
			int i = (Integer)typedIt.next();
			typeArr[i]=1;
		}

    	if(!activeUserInfo.getReadersLock(true)) {
    		return new ItemPrediction[0];
    	}
    	List neighborCoeffs;
		if (CACHE_LAST_NEIGHBORS) {
			neighborCoeffs = getNeighborsCached(activeUserInfo);
			activeUserInfo.releaseReadersLock();
		} else {
			neighborCoeffs =
			  getSimilarityWeightsTopN(activeUserInfo, dataMgr.getAllUsers());
			activeUserInfo.releaseReadersLock();

		  // Sort the neighbors in order of decreasing weight.
		  Collections.sort(neighborCoeffs, Collections.reverseOrder());
		}
		
		// Compute neighborhood size from ratio and limits
		int numNeighbors = (int)(neighborCoeffs.size() * NEIGHBORHOOD_SIZE_RATIO);
		if (numNeighbors < MIN_NEIGHBORHOOD_SIZE) {
			return new ItemPrediction[0];
		}
				
		Iterator iter = neighborCoeffs.iterator();
		SimilarityWeight w;
		float mean = 0;
		while (iter.hasNext()) {
			w = (SimilarityWeight)iter.next();
			if (w.getNeighborID()==activeUser) continue;
			UserInfo neighborInfo = dataMgr.getUserInfo(w.getNeighborID());
			if (neighborInfo==null) continue; 
			if (!neighborInfo.getReadersLock(false)) {
				continue;
			}
			// Compute sigma (wu,n * (Ru,Ik - MUuk)
			// Compute sigma abs(wu,n)
			mean = neighborInfo.getUserMean();
			float weight = w.getWeight();
			int[] itemIDs = neighborInfo.getRatings().ids;
			float[] ratings = neighborInfo.getRatings().ratings;
			for (int i=0; i<neighborInfo.getRatings().getLength(); i++) {
				int index = itemIDs[i];
				if (typeArr[index]>0) { 
					num[index] += (ratings[i] - mean)*weight;
					den[index] += weight;
				}                    
			}
			neighborInfo.releaseReadersLock();
		}
		tempPredList[0] = new ItemPrediction(0,0,0);
		int predIndex=0;		
		float activeUserMean = dataMgr.getMeanRatingCached(activeUser);
		for (int i=1; i<num.length; i++) {
			if ((typeArr[i]>0) && (num[i]>0) && (den[i]>0) && (dataMgr.getRatingCached(activeUser, i)==dataMgr.getErrRating())) {
				tempPredList[predIndex++] = new ItemPrediction(0, i, activeUserMean + (num[i]/den[i]));				
			}
		}		
		Arrays.sort(tempPredList,0,predIndex,new CompPrediction(dataMgr));
		if (predIndex>n) {
			predIndex=n;
		}
		ItemPrediction[] itemPredList = new ItemPrediction[predIndex];
		for (int i=0; i<itemPredList.length; i++) {
			if (tempPredList[i].getPrediction()>dataMgr.getMaxRating()) {
				tempPredList[i] = new ItemPrediction(tempPredList[i].getUserID(), tempPredList[i].getItemID(), dataMgr.getMaxRating());
			} 
			if (tempPredList[i].getPrediction()<dataMgr.getMinRating()) {
				tempPredList[i] = new ItemPrediction(tempPredList[i].getUserID(), tempPredList[i].getItemID(), dataMgr.getMinRating());
			}
			itemPredList[i] = tempPredList[i];
		}
		return itemPredList;
	}

	/**
	 * Keyed only by user id, so the same user gets the same list even after any rating changes.
	 * The returned list is shared and sorted by decreasing weight.
	 */
	private List getNeighborsCached(UserInfo activeUserInfo) {
		// If activeUser is equals to last active user, return the cached neighbors; the id and
		// its list are read and set together
		synchronized (CollabModalAlgorithm.class) {
			if (activeUserInfo.userID == lastActiveUser) {
				return lastNeighbors;
			}
		}
		// Else, calculate the neighbors, update cache and return the neighbors
	  List neighbors =
	  	  getSimilarityWeightsTopN(activeUserInfo, dataMgr.getAllUsers());
		// Sort the neighbors in order of decreasing weight, before they are shared.
	  Collections.sort(neighbors, Collections.reverseOrder());
		synchronized (CollabModalAlgorithm.class) {
			lastNeighbors = neighbors;
			lastActiveUser = activeUserInfo.userID;
		}
	  return neighbors;
	}	
		
	/**
	 * Returns the positive similarity weights between the active user
	 * and the given neighbors
	 */
	private List getSimilarityWeightsTopN(UserInfo activeUserInfo,
			Iterator neighbors) {
		int neighbor;
		SimilarityWeight w;
		LinkedList vals = new LinkedList();
		while (neighbors.hasNext()) {
			neighbor = ((Integer)neighbors.next()).intValue();
			if (neighbor == activeUserInfo.userID) {
        continue;
      }
			w = getWeight(activeUserInfo, neighbor);
			if (w.getWeight() > 0) {
        vals.add(w);
      }
		}
		return vals;
	}
	
	/**
	 * Returns the similarity between the profiles of the active user and the other user,
	 * limited to 1 and with NaN taken as 0.
	 * activeUserInfo should have been locked (Readers lock) by the caller
	 */
	private SimilarityWeight getWeight(UserInfo activeUserInfo, int otherUserId) {
		UserProfile activeUserProfile = this.getUserProfile(activeUserInfo.userID);
		UserProfile otherUserProfile = this.getUserProfile(otherUserId);
		// NaN becomes 0 and values above 1 are cut to 1. Negative values pass through, and
		// getSimilarityWeightsTopN drops them.
		float similarity = (float)activeUserProfile.similarityTo(otherUserProfile);
		
		if (Float.isNaN(similarity))
			similarity = 0.0f;
		else if(similarity > 1.0f)
			similarity = 1.0f;
		
		return new SimilarityWeight(otherUserId, similarity);
		
	}
	
	/**
	 * Returns null for an unknown user; that null is not cached, so later calls try again. Throws
	 * if the lock can't be taken. The cache grows for a user id created after construction.
	 */
	private UserProfile getUserProfile(int userId) {
		UserProfile userProfile = null;
		if (userId >= cacheOfUserProfiles.length)
			cacheOfUserProfiles = Arrays.copyOf(cacheOfUserProfiles, userId + 1);
		if(cacheOfUserProfiles[userId] != null) {
			userProfile = cacheOfUserProfiles[userId];
		} else {
			UserInfo activeUserInfo = dataMgr.getUserInfo(userId);
			if (activeUserInfo!=null) {
				if (activeUserInfo.getReadersLock(true)) {

					// build the user profile.
					int maxRating = (int) dataMgr.getMaxRating();
					int minRating = (int) dataMgr.getMinRating();
					// For a 1..5 scale: numberOfRates is 5 and mediumRate is 2, so the medium
					// rating is mediumRate + minRating = 3.
					int numberOfRates = maxRating - minRating + 1;
					int mediumRate = numberOfRates / 2; 
		
					// map each item rated by the user to a symbolic object relevance
					ItemToModalMapping[] itemsMapping;
					if(USE_REPLICATION_OR_WEIGHT) 
						itemsMapping = getMappingConfigurationBasedOnReplication(activeUserInfo, minRating, numberOfRates, mediumRate, relevances);
					else 
						itemsMapping = getMappingConfigurationBasedOnWeight(activeUserInfo, relevances);						
					
					userProfile = new UserProfile(userId, itemsMapping, relevances);
					
					// cached the user profile
					cacheOfUserProfiles[userId] = userProfile;
					activeUserInfo.releaseReadersLock();
				} else {
		    		throw new RuntimeException("Cannot get the readers lock for user " + userId);
		    	}
			}
		}
		return userProfile;
	}


	private ItemToModalMapping[] getMappingConfigurationBasedOnWeight(UserInfo activeUserInfo, ModalSymbolicObjectRelevance[] relevances) {
		int[] itemIds = activeUserInfo.getRatings().getIds();
		float[] ratings = activeUserInfo.getRatings().getRatings();
		ItemToModalMapping[] itemsMapping = new ItemToModalMapping[itemIds.length];

		// for each item rating made by the user, create a mapping between item and symbolic object relevance
		for (int i = 0; i < activeUserInfo.getRatings().getLength(); i++) {
			ItemContent itemContent = this.dataItemMgr.getItemContent(itemIds[i]);
			// The fraction of a rating is dropped, and the result indexes relevances at rate -
			// minRating; e.g. 4.0 on 1..5 picks relevances[3].
			int rate = (int) ratings[i];
				
			// the relevance is chosen by the rating, each item is used once
			itemsMapping[i] = new ItemToModalMapping(itemContent, relevances[rate - (int) dataMgr.getMinRating()], 1);
		}
		
		return itemsMapping;
	}
	
	
	private ItemToModalMapping[] getMappingConfigurationBasedOnReplication(
			UserInfo activeUserInfo, int minRating,
			int numberOfRates, int mediumRate,
			ModalSymbolicObjectRelevance[] relevances) {
		int[] itemIds = activeUserInfo.getRatings().getIds();
		float[] ratings = activeUserInfo.getRatings().getRatings();
		ItemToModalMapping[] itemsMapping = new ItemToModalMapping[itemIds.length];

		// for each item rating made by the user, replicate the item in user profile according to its distance to the medium rating
		for (int i = 0; i < activeUserInfo.getRatings().getLength(); i++) {
			ItemContent itemContent = this.dataItemMgr.getItemContent(itemIds[i]);
			int rate = (int) ratings[i];
					
			// For 1..5 the medium is 3: rating 1 is used 2 times and rating 2 once, both with
			// relevances[1].
			if(rate < mediumRate + minRating) {
				// bad ratings, for example, in [1,2,3,4,5], below medium means [1,2]
				// replicate the item once per step below the medium (3, in our example)
				int numberOfTimesUsed = mediumRate + minRating - rate;
				itemsMapping[i] = new ItemToModalMapping(itemContent, relevances[1], numberOfTimesUsed);
			} else if(numberOfRates % 2 == 0) {
				// if the number of ratings is even there is no neutral rating, so every rating from the medium up is good
				int numberOfTimesUsed = rate + 1 - (mediumRate + minRating);
				itemsMapping[i] = new ItemToModalMapping(itemContent, relevances[0], numberOfTimesUsed);
			} else if(rate > mediumRate + minRating) {
				// good ratings, for example, in [1,2,3,4,5], above medium means [4,5]
				// replicate the item once per step above the medium (3, in our example)
				int numberOfTimesUsed = rate - (mediumRate + minRating);
				itemsMapping[i] = new ItemToModalMapping(itemContent, relevances[0], numberOfTimesUsed);
			} else {
				// the medium rating is equals to neutral vote
				itemsMapping[i] = new ItemToModalMapping(itemContent, relevances[1], 1);
			}
		}
		return itemsMapping;		
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "CollabModalAlgorithm.java\n";
	}	

	public Stats getTimeStats() {
		return timeStats;
	}
}
