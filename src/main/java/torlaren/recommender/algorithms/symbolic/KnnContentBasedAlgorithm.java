/*
 * Implements the CFAlgorithm interface around a data manager and an item manager, and accepts only
 * rating scales whose maximum exceeds 1.0. Its two-argument constructor matches the signature
 * ContentBoostedCollabAlgorithm tries when it builds its content algorithm by reflection. The
 * query methods return null, getAveragePredictionTime returns 0 and updateUser does nothing.
 */
package torlaren.recommender.algorithms.symbolic;

import torlaren.recommender.server.DataItemManager;

import java.sql.SQLException;

import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.Stats;

/**
 * Content-based KNN algorithm. The prediction methods currently return 
 * empty results.
 */
public class KnnContentBasedAlgorithm implements CFAlgorithm {
    
    private DataManager dataMgr;
    
    private DataItemManager dataItemMgr;
	
    /**
     * These two counters start at zero and no method of this class changes them.
     */
    private long Time = 0;
    private long NumPredictions = 0;
    private Stats timeStats = new Stats();    
    
    //-------------------------------------------------------------------------
        
    public KnnContentBasedAlgorithm(DataManager dataMgr)
    {
        // Item manager over ids 0 to the highest item id, built the same way as in
        // ContentBoostedCollabAlgorithm.
        this(dataMgr, new DataItemManager(0, dataMgr.getMaxItem()));
    }
    
    //-------------------------------------------------------------------------
    
    public KnnContentBasedAlgorithm(DataManager dataMgr, DataItemManager itemMgr)
    {
        this.dataMgr = dataMgr;
        this.dataItemMgr = itemMgr;
        
        // Scales with a maximum of 1.0 or lower are rejected with a RuntimeException, so such an
        // object is never created.
        if (dataMgr.getMaxRating() <= 1.0) {
           throw new RuntimeException("This algorithm is not prepared to work with grades beetwen 0 and 1.");
        }        
                
    }    
    
    //-------------------------------------------------------------------------
    
    public ItemPrediction predictRating(int userID, int itemID) throws CFNotImplementedException 
    {
        return null;
    }

    //-------------------------------------------------------------------------

    public ItemPrediction[] getRecommendations(int activeUser, int n) throws SQLException, CFNotImplementedException {
        return null;
    }
    
    //-------------------------------------------------------------------------
    
    public long getAveragePredictionTime() throws CFNotImplementedException {
        return 0;
    }
    
    //-------------------------------------------------------------------------
        
    public void updateUser(int userID) throws CFNotImplementedException 
    {

    }
    
    //-------------------------------------------------------------------------
    
    public ItemPrediction[] getRecommendationsByType(int activeUser, int n, int type) 
    throws SQLException, CFNotImplementedException {
        
        return null;
    }

    //-------------------------------------------------------------------------
    
    public Stats getTimeStats() {
        return null;
    }
    
}
