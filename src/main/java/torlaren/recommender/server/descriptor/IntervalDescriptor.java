/*
 * Named variable whose value is a Range between two float limits.
 */
package torlaren.recommender.server.descriptor;

import org.valletia.algorithms.Range;

public class IntervalDescriptor extends Descriptor {

	private Range range;

	public IntervalDescriptor(String name, float startLimit, float endLimit) {
		super(name);
		// Equal limits are allowed, giving a single point; a start above the end throws
		// IllegalArgumentException.
		if (startLimit <= endLimit)
			this.range = new Range(startLimit, endLimit);
		else
			throw new IllegalArgumentException(new StringBuffer("The startLimit must be lower or equal than endLimit in ").append(this.getName()).append(" variable.").toString());

	}

	public Object getValue() {
		return range; 
	}
	
	public String toString() {
		// Appends the Range's own string form after the name prefix.
		return new StringBuffer(super.toString()).append(range).toString();
	}
}
