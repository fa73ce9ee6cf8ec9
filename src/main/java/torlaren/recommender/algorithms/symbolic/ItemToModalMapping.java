/*
 * Holds an item's content, a ModalSymbolicObjectRelevance key and an integer times value. All
 * three are set once by the constructor and are only read afterwards through the getters.
 */
package torlaren.recommender.algorithms.symbolic;

import torlaren.recommender.server.ItemContent;

//-----------------------------------------------------------------------------

public class ItemToModalMapping 
{

	private ItemContent item;
	
	private ModalSymbolicObjectRelevance modalSymbolicObjectKey;
	
	private int times;
	
	public ItemToModalMapping(
        ItemContent item, 
        ModalSymbolicObjectRelevance objectKey, 
        int times)
	{
		this.item = item;
		this.modalSymbolicObjectKey = objectKey;
		this.times = times;
	}

	public ItemContent getItem() {
		return item;
	}

	public ModalSymbolicObjectRelevance getModalSymbolicObjectKey() {
		return modalSymbolicObjectKey;
	}

	public int getTimes() {
		return times;
	}
    
}
// -----------------------------------------------------------------------------
