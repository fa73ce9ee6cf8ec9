/*
 * Categorical variable holding a non-empty list of string values.
 */
package torlaren.recommender.server.descriptor;

import java.util.Iterator;
import java.util.List;

public class CathegoricalMultivaluedDescriptor extends Descriptor {

	private List values;
	
	/**
	 * Rejects a null or empty list; the given list itself is kept, so later changes to it show
	 * through getValue.
	 */
	public CathegoricalMultivaluedDescriptor(String name, List values) {
		super(name);
		if (values != null && values.size() > 0)
			this.values = values;
		else 
			throw new IllegalArgumentException(new StringBuffer("The list of values in ").append(this.getName()).append(" cannot be empty.").toString());
	}

	public Object getValue() {
		return values; 
	}
	
	/**
	 * Prints the capitalised name and then the values joined by a comma and space, e.g. "Genre:
	 * Drama, Comedy"; each element must be a String or the cast fails.
	 */
	public String toString() {
		StringBuffer res = new StringBuffer(super.toString());
		
		Iterator iter = values.iterator();
		String element;
		while (iter.hasNext()) {
			element = (String) iter.next();
			res.append(element);
			if (iter.hasNext()) {
				res.append(", ");
			}
		}
		return res.toString();
	}
}
