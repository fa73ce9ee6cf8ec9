/*
 * Holds two ItemRating references, one for the active user and one for a neighbor, set once in the
 * constructor and returned unchanged by the getters.
 */
package org.valletia.algorithms;

import org.valletia.server.ItemRating;

public class ItemRatingPair {
    private ItemRating activeUser;
    private ItemRating neighbor;
    
    public ItemRatingPair(ItemRating activeuser, ItemRating neighbor){
        activeUser = activeuser;  
        this.neighbor = neighbor;
    }
    
    public ItemRating getActiveUserRating(){
        return activeUser;
    }
    
    public ItemRating getNeighborRating(){
        return neighbor;
    }
}
