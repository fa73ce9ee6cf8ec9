/*
 * Base type for named item variables: subclasses supply the value, and equality depends on the
 * name alone.
 */
package torlaren.recommender.server.descriptor;

import java.io.Serializable;

public abstract class Descriptor implements Serializable {

	private String name;

	public Descriptor(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract Object getValue();

	/**
	 * Two descriptors are equal when their names match, whatever their types or values.
	 */
	public boolean equals(Object o) {
		boolean res = false;
		if (o instanceof Descriptor) {
			if (((Descriptor) o).getName().equals(this.getName())) {
				res = true;
			}
		}
		return res;
	}
	
	public String toString() {
		// Capitalises the first letter and lowercases the rest, so "runtime" gives "Runtime: ";
		// the name must be non-empty.
		return Character.toUpperCase(name.charAt(0)) + name.substring(1).toLowerCase() + ": ";
	}
}
