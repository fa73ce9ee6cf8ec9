/*
 * A user's item rating that also records whether it is a real rating or a content estimate.
 * Equality, hash code and ordering all use the item id alone, so a set of one user's ratings keeps
 * at most one entry per item.
 */
package torlaren.recommender.algorithms.symbolic;

import java.io.Serializable;

import org.valletia.server.ItemRating;

//-----------------------------------------------------------------------------

public class ItemRatingComparable extends ItemRating implements Serializable, Comparable
{
    
    /**
     * True for ratings produced by a prediction, false for ratings the user gave.
     */
    private boolean estimated;
    
    public ItemRatingComparable(int user, int item, float rating, boolean estimated)
    {
        super(user, item, rating);
        this.estimated = estimated;
    }    

	public int hashCode()
	{
		return super.getItemID();
	}

	public int compareTo(Object o) 
	{
		// Null or an object of any other type compares as greater, giving 1.
		int res = 1;
		if (o != null && o instanceof ItemRatingComparable) {
	        ItemRatingComparable other = (ItemRatingComparable) o;
	        if (this.getItemID() < other.getItemID()) {
	            res = -1;
	        }
	        else if (this.getItemID() == other.getItemID()) {
	            res = 0;
	        }
		}
		return res;
	}
	
	public boolean equals(Object o) 
	{
		boolean res = false;
		if (o != null && o instanceof ItemRatingComparable) {
	        ItemRatingComparable other = (ItemRatingComparable) o;
	        if (this.getItemID() == other.getItemID()) {
	            res = true;
	        }
		}
		return res;
	}

    public boolean isEstimated() {
        return estimated;
    }
    
}

//-----------------------------------------------------------------------------
