/*
 * Fills each user's unrated items with estimates from a content algorithm, keeps the resulting
 * pseudo rating matrix on disk and in memory, and answers predictions and recommendations through
 * a collaborative algorithm. The constructor reads both algorithm class names from system
 * properties and builds each by reflection. It then loads the matrix from its file, or computes
 * and stores it when the file is missing. Only estimated entries are added to the data manager's
 * rating cache. Recommendations rank those entries by the collaborative prediction, and updateUser
 * swaps a user's estimates in both the matrix and the cache.
 */
package torlaren.recommender.algorithms.symbolic;

import torlaren.recommender.server.DataItemManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;
import org.valletia.algorithms.CompPrediction;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.Stats;
import org.valletia.server.SystemProperties;
import org.valletia.server.SystemUtils;
import org.valletia.server.UserInfo;

//-----------------------------------------------------------------------------

/**
 * ContentBoostedCollabAlgorithm is a collaborative filtering algorithm 
 * that fills each user's missing ratings with predictions of a 
 * content-based algorithm (a pseudo rating matrix) and delegates the 
 * final predictions to a collaborative algorithm.
 */
public class ContentBoostedCollabAlgorithm implements CFAlgorithm 
{
    
    /**
     * Shared with both delegate algorithms, which are constructed with it; it supplies the id
     * ranges, the rating limits and the cache the pseudo ratings go into.
     */
    private DataManager dataMgr;

    /**
     * Passed on only to the content algorithm's constructor; the one-argument constructor builds
     * one spanning item ids 0 to the data manager's highest item.
     */
    private DataItemManager dataItemMgr;

	/**
	 * ratingsMatrix is a hash table which points to a hash set. The key of
	 * the table is the userId, and the elements of the set are pseudo rating
	 * vectors stored as <code>ItemRatingComparable</code> objects.
	 */	
    private Hashtable ratingsMatrix;
    
    /**
     * Fully qualified class name read from a system property; getContentBasedAlgorithm loads it by
     * reflection.
     */
    private String CONTENT_BASED_ALGORITHM;

    /**
     * Class name of the collaborative delegate, which needs a public constructor taking only a
     * DataManager.
     */
    private String COLLAB_BASED_ALGORITHM;    
    
    /**
     * Bare file name; the file is looked up in the lib directory under the cf.path install
     * directory.
     */
    private String PSEUDO_RATING_MATRIX_FILENAME;
    
    /**
     * Answers every prediction, timing and statistics call of this class.
     */
    private CFAlgorithm collabAlgorithm;
    
    /**
     * Used only while pseudo vectors are built, to estimate the ratings a user has not given.
     */
    private CFAlgorithm contentAlgorithm;
        
    // ----------------------- Constructors --------------------------------

    public ContentBoostedCollabAlgorithm(DataManager dataMgr)
    {
        // Builds an item manager over item ids 0 to the highest item id and delegates to the
        // two-argument constructor.
        this(dataMgr, new DataItemManager(0, dataMgr.getMaxItem()));
    }
    
    public ContentBoostedCollabAlgorithm(DataManager dataMgr, DataItemManager dataItemMgr)
    {
        this.dataMgr = dataMgr;
        this.dataItemMgr = dataItemMgr;
        
        // All three property keys share this prefix.
        String prefix = "CFServer.alg.contentboostedcollab.";        
        
        CONTENT_BASED_ALGORITHM = SystemProperties.getString(prefix+ "contentalgorithm.name", "torlaren.recommender.algorithms.symbolic.ModalSymbolicAlgorithm");
        System.out.println("Content algorithm => "+CONTENT_BASED_ALGORITHM);
        COLLAB_BASED_ALGORITHM = SystemProperties.getString(prefix+ "collabalgorithm.name", "torlaren.recommender.algorithms.symbolic.BoostedPearsonAlgorithm");
        System.out.println("Collab algorithm => "+COLLAB_BASED_ALGORITHM);
        PSEUDO_RATING_MATRIX_FILENAME = SystemProperties.getString(prefix+ "pseudoratingmatrix.filename", "pseudoRatingMatrix.dat");

        // Rejects rating scales whose maximum is 1.0 or lower, such as a 0 to 1 scale, before any
        // delegate is built or the matrix loaded.
        if (dataMgr.getMaxRating() <= 1.0) {
           throw new RuntimeException("This algorithm is not prepared to work with grades beetwen 0 and 1.");
        }
        
        // Both delegates must exist before the matrix is loaded, because computing a missing
        // matrix calls the content algorithm for every unrated item.
        collabAlgorithm = getCollaborativeBasedAlgorithm();                
        contentAlgorithm = getContentBasedAlgorithm();

        loadPseudoRatingMatrix();
        
    }    
    
    //-------------------------------------------------------------------------
    
	private void loadPseudoRatingMatrix()
	{
                
		SystemUtils.printDebug("Loading the pseudo rating matrix");
                
        // The path is cf.path/lib/<name>, with cf.path defaulting to the working directory; with
        // the defaults this gives ./lib/pseudoRatingMatrix.dat.
        String installdir = System.getProperty("cf.path", ".");        
        String filename = installdir + "/lib/" + PSEUDO_RATING_MATRIX_FILENAME;
        
		File file = new File(filename); 
        // A stored matrix is reused as it is, so users or items changed since it was written are
        // not reflected until the file is removed.
        if (file.exists()) {
            try {
                //Load pseudo matriz
                FileInputStream fin = new FileInputStream(filename);
                ObjectInputStream in = new ObjectInputStream(fin);            
                // The file holds the whole serialized Hashtable written by
                // computePseudoRatingMatrix.
                ratingsMatrix = (Hashtable) in.readObject();
                in.close();
                fin.close();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("ERROR: Could not construct algorithm.");
                // Any read or cast failure ends the process with exit status 0.
                System.exit(0);
            }
        }
        else {
        	// Fills ratingsMatrix and writes it to this same path for later runs.
        	computePseudoRatingMatrix(filename);
        }        
        

        //Cache pseudo ratings
        Iterator iter = ratingsMatrix.keySet().iterator();
        // Runs on both the loaded and the freshly computed matrix, so the cache holds the
        // estimates either way.
        while (iter.hasNext()) {
        	Integer userId = (Integer) iter.next();
    		cachePseudoRatings((Set) ratingsMatrix.get(userId));
        }
        
		SystemUtils.printDebug("Pseudo rating matrix loaded.");
        
	}

    //-------------------------------------------------------------------------

	private void cachePseudoRatings(Set items)
	{
		Iterator iterator = items.iterator();
		while (iterator.hasNext()) {
			ItemRatingComparable itemRating = (ItemRatingComparable) iterator.next();
			// Real ratings are skipped: only entries built from a content prediction go into the
			// data manager's cache.
			if (itemRating.isEstimated()) {
				dataMgr.addCachedRating(itemRating);
			}
		}
	}

    //-------------------------------------------------------------------------	
	
	private void computePseudoRatingMatrix(String filename)
	{

		// Starts an empty matrix; users are keyed by their Integer id.
		ratingsMatrix = new Hashtable();
        
        int maxUserId = dataMgr.getMaxUser();
        UserInfo user;

		// Covers user ids 1 to maxUserId. An SQLException for one user is printed and the loop
		// goes on with the next.
		for (int userId=1; userId <= maxUserId; userId++) {
    		try {
                // A cached user is used as is: loading it again would list it twice among the users.
                user = dataMgr.getUserInfo(userId);
                if (user == null) user = dataMgr.loadUser(userId, false);
                // A null user gets no entry, so ids without a user simply have no vector.
                computePseudoVector(user);
            } catch (SQLException e) {
                e.printStackTrace();
            }						
		}

        //Escribe las predicciones a un archivo
        if (ratingsMatrix.size()>0) {
            // An empty matrix, for example when no user could be loaded, is not written, so the
            // next start computes it again.
            try 
            {
                // Overwrites any file at this path with the serialized Hashtable of user ids to
                // rating sets.
                FileOutputStream fout = new FileOutputStream(filename);
                ObjectOutputStream out = new ObjectOutputStream(fout);          
                out.writeObject(ratingsMatrix);
                out.flush();
                fout.flush();
                out.close();
                fout.close();
            } 
            catch (Exception e) 
            { 
                // A write failure is only printed; the in-memory matrix is still used.
                e.printStackTrace();
            }        
            System.out.println("Pseudo rating matrix stored in file.");
        }
        
	}

    //-------------------------------------------------------------------------
    
    private void computePseudoVector(UserInfo user)
    {
        
		if (user != null) {
        
    		// The set is stored before it is filled, so the matrix sees each rating as it is
    		// added; equality by item id keeps one entry per item.
    		HashSet ratings = new HashSet();
    		// Putting the same user id again replaces that user's earlier vector.
    		ratingsMatrix.put(new Integer(user.userID), ratings);

    		int maxItemId = dataMgr.getMaxItem();
    		
    		// Covers item ids 1 to maxItem.
    		for (int itemId = 1; itemId <= maxItemId; itemId++) {

    			ItemRatingComparable rating = null;
   			
    			// Rated items keep the real rating and are marked not estimated; for example, user
    			// 5's rating of 4 on item 12 becomes (5, 12, 4.0, false).
    			if (user.getRatings().containsKey(itemId)) {
    				rating = new ItemRatingComparable(user.userID, itemId, user.getRatings().getRating(itemId), false);
    			}
    			else {
    				try {
                        // Every other item is estimated by the content algorithm and marked
                        // estimated.
                        ItemPrediction prediction = contentAlgorithm.predictRating(user.userID, itemId);
					    rating = new ItemRatingComparable(user.userID, itemId, prediction.getPrediction(), true);    				    
                    } catch (CFNotImplementedException e1) {                        
                        // The item is then left out of the vector rather than failing the whole
                        // user.
                        e1.printStackTrace();
                    }
                }

    			if (rating != null) {
    				ratings.add(rating);
    			}
                
    		}
    		
		}
		else {
			// No vector is stored for a null user, so recommend returns nothing for that user.
			System.out.println("User does not exists in database.");
		}
        
    }

    //-------------------------------------------------------------------------
	
	/**
	 * Called by constructor to construct a new algorithm object.
	 */
	private CFAlgorithm getContentBasedAlgorithm()
	{
        
		// Stays null unless some constructor succeeds.
		CFAlgorithm newAlgObj = null;
        
		try
		{
			// A class that cannot be loaded is printed by the outer catch and ends in the exit
			// below.
			Class algorithm = Class.forName(CONTENT_BASED_ALGORITHM);
            
			// Get the list of constructors:
            Constructor[] cons = algorithm.getConstructors();
            
			SystemUtils.printDebug("Constructing a new algorithm object, please wait...");
            
			long start = System.currentTimeMillis();
			// Public constructors are tried in the order reflection returns them; the first that
			// accepts (DataManager, DataItemManager) wins, and any failure, from a wrong parameter
			// list to an exception thrown inside the constructor, moves on to the next.
			for ( int i = 0; i < cons.length; i++ ) {
				
				// Try to construct the algorithm object:
				try
				{
				    newAlgObj = (CFAlgorithm)cons[i].newInstance(dataMgr, dataItemMgr);
					break;
				} catch (Exception e)
				{
					; // ignore error
				}
			}
			long stop = System.currentTimeMillis();
			SystemUtils.printDebug("Finish constructing a new algorithm object, time = " + (stop-start) + " ms");
		}
        catch (Exception e)
		{
			e.printStackTrace();
		}
        
		// Could not construct object:
		if (newAlgObj == null)
		{
			System.out.println("ERROR: Could not construct algorithm.");
			// Exits the process with status 0 when no constructor worked.
			System.exit(0);
		}
        
		return newAlgObj;
        
	}

    
    //-------------------------------------------------------------------------
    
    /**
     * Called by constructor to construct a new algorithm object.
     */
    private CFAlgorithm getCollaborativeBasedAlgorithm()
    {
        
        CFAlgorithm newAlgObj = null;
        
        try
        {
            Class algorithm = Class.forName(COLLAB_BASED_ALGORITHM);
            
            // Get the list of constructors:
            Constructor[] cons = algorithm.getConstructors();
            
            SystemUtils.printDebug("Constructing a new algorithm object, please wait...");
            
            long start = System.currentTimeMillis();
            // Same search as for the content algorithm, but each constructor is offered a
            // DataManager alone.
            for ( int i = 0; i < cons.length; i++ ) {
                
                // Try to construct the algorithm object:
                try
                {
                    newAlgObj = (CFAlgorithm)cons[i].newInstance(new Object[] {dataMgr});
                    break;
                } catch (Exception e)
                {
                    ; // ignore error
                }
            }
            long stop = System.currentTimeMillis();
            SystemUtils.printDebug("Finish constructing a new algorithm object, time = " + (stop-start) + " ms");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // Could not construct object:
        if (newAlgObj == null) 
        {
            System.out.println("ERROR: Could not construct algorithm.");
            System.exit(0);
        }
        
        return newAlgObj;
        
    }
	   
    
    //-------------------------------------------------------------------------
    
    public ItemPrediction predictRating(int userID, int itemID) 
    throws CFNotImplementedException 
    {
        // Predictions come from the collaborative algorithm alone; the content algorithm is used
        // only while pseudo vectors are built.
        return collabAlgorithm.predictRating(userID, itemID);
    }
    
    //-------------------------------------------------------------------------

    public ItemPrediction[] getRecommendations(int activeUser, int n) 
    throws SQLException, CFNotImplementedException {
        // Null means no item filter, so every estimated item in the user's vector is a candidate.
        return recommend(activeUser, n, null);
    }

    /**
     * The pseudo ratings fill every item in the cache, so the collaborative
     * algorithm's own lists, which leave out cached items, are empty. The
     * estimated entries of the user's vector, of the given items or all, are
     * ranked here by the collaborative prediction instead.
     */
    private ItemPrediction[] recommend(int activeUser, int n, Set items)
    throws CFNotImplementedException {
        List predictions = new ArrayList();
        Set vector = (Set) ratingsMatrix.get(new Integer(activeUser));
        // A user with no vector yields an empty result rather than an error.
        Iterator iter = vector == null ? new HashSet().iterator() : vector.iterator();
        while (iter.hasNext()) {
            ItemRatingComparable rating = (ItemRatingComparable) iter.next();
            // Real ratings are never recommended; with a filter, an item counts only if the set
            // holds its id as an Integer.
            if (rating.isEstimated() && (items == null || items.contains(new Integer(rating.getItemID())))) {
                ItemPrediction prediction = collabAlgorithm.predictRating(activeUser, rating.getItemID());
                // Predictions equal to the data manager's error rating are dropped.
                if (prediction.getPrediction() != dataMgr.getErrRating()) {
                    predictions.add(prediction);
                }
            }
        }
        // The order is whatever CompPrediction defines.
        Collections.sort(predictions, new CompPrediction(dataMgr));
        // Returns at most n predictions: with n = 10 and 4 candidates the array has 4. A negative
        // n makes subList throw.
        return (ItemPrediction[]) predictions.subList(0, Math.min(n, predictions.size())).toArray(new ItemPrediction[0]);
    }
    
    //-------------------------------------------------------------------------
    
    public long getAveragePredictionTime() throws CFNotImplementedException {
        return collabAlgorithm.getAveragePredictionTime();
    }
    
    //-------------------------------------------------------------------------
    
    public void updateUser(int userID) throws CFNotImplementedException 
    {
        // May be null; then no new vector is built and nothing is cached, though the old vector is
        // still removed.
        UserInfo user = dataMgr.getUserInfo(userID);

        // Removing first leaves the user with no vector while it is rebuilt.
        Set old = (Set) ratingsMatrix.remove(new Integer(userID));

        // The pseudo ratings that no rating of the user replaced leave the cache, so that the new
        // vector tells the user's own ratings from the estimates. The engine names only the user,
        // so a rating equal to the item's estimate is taken for the estimate.
        Iterator iter = old == null ? new HashSet().iterator() : old.iterator();
        while (iter.hasNext()) {
            ItemRatingComparable rating = (ItemRatingComparable) iter.next();
            // For example, an old estimate of 3.5 for item 7 is removed only if the cache still
            // holds 3.5 for this user and item 7; a real rating of 4 given since then keeps its
            // cache entry.
            if (rating.isEstimated() && dataMgr.getRatingCached(userID, rating.getItemID()) == rating.getRating()) {
                dataMgr.removeCachedRating(rating);
            }
        }

        // The new vector lives only in memory: the matrix file is not rewritten.
        computePseudoVector(user);
        // Only the new estimated entries are cached, as at load time.
        if (user != null) {
            cachePseudoRatings((Set) ratingsMatrix.get(new Integer(userID)));
        }

        // The collaborative algorithm is told last, after the cache holds the new estimates.
        collabAlgorithm.updateUser(userID);
    }
    
    //-------------------------------------------------------------------------
    
    public ItemPrediction[] getRecommendationsByType(int activeUser, int n, int type) 
    throws SQLException, CFNotImplementedException {
        // Limits candidates to the cached item ids of the given type; the HashSet gives
        // constant-time lookups during the scan.
        return recommend(activeUser, n, new HashSet(dataMgr.getCachedTypedItemList(type)));
    }

    //-------------------------------------------------------------------------
    
    public Stats getTimeStats() {
        return collabAlgorithm.getTimeStats();
    }
    
    //-------------------------------------------------------------------------
    
    public String toString() 
    {
        return "ContentBoostedCollabAlgorithm\n"; 
    }    

    //-------------------------------------------------------------------------
    
    public static void main(String[] args) {
        
        // Resolves the properties file under cf.path/lib, in the same way loadPseudoRatingMatrix
        // resolves the matrix file.
        String installdir = System.getProperty("cf.path", ".");        
        String filename = installdir + "/lib/" + "CFServer.properties";
        SystemProperties.loadProperties(filename);
        
        DataManager dataMgr = new DataManager(true, false);
        // Constructing the algorithm is the whole job: it loads, or computes and stores, the
        // pseudo rating matrix, and then the instance is dropped.
        new ContentBoostedCollabAlgorithm(dataMgr);
    }
    
    //-------------------------------------------------------------------------
    
}

//-----------------------------------------------------------------------------
