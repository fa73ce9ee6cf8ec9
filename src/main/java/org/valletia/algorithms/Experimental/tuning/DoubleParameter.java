/*
 * Wraps a named float with a min, max and step, read from a token stream or given directly.
 * iterPermute steps through the range and wraps back to min; permute throws an Error. equals
 * compares values within a small tolerance.
 */
package org.valletia.algorithms.Experimental.tuning;

import java.util.StringTokenizer;

/** Container for a float parameter */
public class DoubleParameter extends Parameter
{
	String name;
	float min, max, increment, value;
	
	public DoubleParameter(String name, StringTokenizer st) {
		this.name = name;
		// Tokens are read in the order min, max, increment, value, for example "0.0 1.0 0.25 0.5".
		// NumberFormatException is thrown on a bad token and NoSuchElementException when tokens
		// run out.
		min = Float.parseFloat(st.nextToken());
		max = Float.parseFloat(st.nextToken());
		increment = Float.parseFloat(st.nextToken());
		value = Float.parseFloat(st.nextToken());
	}
	
	public DoubleParameter(String name, float min, float max, float increment, float value) {
		this.name = name;
		this.min = min;
		this.max = max;
		this.increment = increment;
		this.value = value;
	}
	
	public DoubleParameter(DoubleParameter other) {
		this.name = other.name;
		this.min = other.min;
		this.max = other.max;
		this.increment = other.increment;
		this.value = other.value;
	}

	public Parameter permute()
	{
		// Throws Error on every call, so only iterPermute can move this parameter.
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from double to float\n");
	}
	
	public Parameter iterPermute()
	{
		// With min 0, max 1 and increment 0.25, a value of 0.75 becomes 1.0 (kept, since it is not
		// above max), and the next step gives 1.25, which wraps to 0.0. Float rounding can decide
		// whether a step lands exactly on max.
		float newValue = value + increment;
		
		if (newValue > max)
		{
			newValue = min;
		}
		return new DoubleParameter(name, min, max, increment, newValue);
	}
	
	public boolean equals(Parameter other) {
		if (other.getType() != TYPE_DOUBLE) return false;
		DoubleParameter p = (DoubleParameter)other;
		// Values closer than 0.0001 count as equal and names are ignored, so 0.50001 equals 0.5.
		if (Math.abs(value - p.value) < 0.0001) return true;
		return false;
	}
	
	public int getType() {
		return TYPE_DOUBLE;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return ""+value;
	}
}
