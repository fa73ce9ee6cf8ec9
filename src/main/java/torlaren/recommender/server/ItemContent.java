/*
 * Holds one item's id and its ordered list of descriptors, refusing null descriptors and
 * same-named ones.
 */
package torlaren.recommender.server;

import torlaren.recommender.server.descriptor.Descriptor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ItemContent {
	
	private int itemId;
	/**
	 * Descriptors in insertion order; names stay unique because addVariable checks contains, which
	 * uses Descriptor.equals and so compares names only.
	 */
	private List variables;
	
	public ItemContent(int itemId) {
		this.itemId = itemId;
		variables = new LinkedList();
	}
	
	/**
	 * Throws IllegalArgumentException for null or for a descriptor whose name is already present,
	 * such as a second "genre".
	 */
	public void addVariable(Descriptor d) {
		if (d != null) {
			if (!variables.contains(d)) {
				variables.add(d);
			}
			else {
				throw new IllegalArgumentException(new StringBuffer("The variable ").append(d.getName()).append(" already exists in item ").append(this.itemId).toString());
			}
		}
		else {
			throw new IllegalArgumentException("The variable argument in addVariable cannot be null.");
		}
	}
	
	public Iterator variables() {
		return variables.iterator();
	}
	
	/**
	 * A header line with the id, then one line per descriptor in insertion order.
	 */
	public String toString() {
		StringBuffer res = new StringBuffer("------------ Item ");
		res.append(this.itemId);
		res.append(" ------------\n");
		
		Iterator iter = variables.iterator();
		Descriptor element;
		while (iter.hasNext()) {
			element = (Descriptor) iter.next();
			res.append(element.toString());
			res.append("\n");
		}
		return res.toString();
	}
	
	public int getItemId() {
		return this.itemId;
	}
}
