/*
 * Wraps a named string value read as one token or given directly. There is no range to move
 * through, so both permute methods return this same instance.
 */
package org.valletia.algorithms.Experimental.tuning;

import java.util.StringTokenizer;

public class StringParameter extends Parameter
{
	String name;
	String value;
	
	public StringParameter(String name, StringTokenizer st) {
		this.name = name;
		// The whole value is one token, so it cannot contain the tokenizer's delimiters.
		this.value = st.nextToken();
	}
	
	public StringParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public Parameter permute()
	{
		// Returns the same object rather than a copy, so a caller sees no change.
		return this;
	}
	
	public Parameter iterPermute()
	{
		return this;
	}
	
	public boolean equals(Parameter other) {
		if (other.getType() != TYPE_STRING) return false;
		StringParameter p = (StringParameter)other;

		// Only the names are compared: two string parameters with the same name and different
		// values count as equal.
		if (name.equals(p.name)) return true;
		return false;
	}
	
	public int getType() {
		return TYPE_STRING;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
