/*
 * Wraps a named boolean that can be read from a token stream or given directly. Both permute and
 * iterPermute return a new instance holding the opposite value, since a boolean has only one other
 * value to try.
 */
package org.valletia.algorithms.Experimental.tuning;

import java.util.StringTokenizer;

/** Container for a boolean parameter */
public class BoolParameter extends Parameter
{
	String name;
	boolean value;
	
	public BoolParameter(String name, StringTokenizer st) {
		this.name = name;
		// nextToken throws NoSuchElementException when no token is left. Any token other than a
		// case-insensitive "true" gives false, so "TRUE" gives true and "yes" or "1" give false.
		String val = st.nextToken();
		if (val.equalsIgnoreCase("true")) value = true;
		else value = false;
	}
	
	public BoolParameter(String name, boolean value) {
		this.name = name;
		this.value = value;
	}
	
	public BoolParameter(BoolParameter other) {
		this.name = other.name;
		this.value = other.value;
	}

	public Parameter permute()
	{
		return new BoolParameter(name, !value);
	}
	
	public Parameter iterPermute()
	{
		return new BoolParameter(name, !value);
	}
	
	/**
	 * The getType check comes first so the cast cannot fail. Only the values are compared, not the
	 * names. This overloads rather than overrides Object.equals, so hash-based collections still
	 * compare by identity.
	 */
	public boolean equals(Parameter other) {
		if (other.getType() != TYPE_BOOL) return false;
		BoolParameter p = (BoolParameter)other;
		if (value == p.value) return true;
		return false;
	}
	
	public int getType() {
		return TYPE_BOOL;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return ""+value;
	}
}
