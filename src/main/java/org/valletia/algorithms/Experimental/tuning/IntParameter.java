/*
 * Wraps a named int with a min, max and step, read from a token stream or given directly. permute
 * returns a random nearby value clamped to the range, and iterPermute walks the range by the step,
 * wrapping back to min.
 */
package org.valletia.algorithms.Experimental.tuning;

import java.util.StringTokenizer;

/** Container for an integer parameter */
public class IntParameter extends Parameter
{
	String name;
	int min, max, increment, value;
	
	public IntParameter(String name, StringTokenizer st) {
		this.name = name;
		// Token order is min, max, increment, value; a non-integer token raises
		// NumberFormatException.
		min = Integer.parseInt(st.nextToken());
		max = Integer.parseInt(st.nextToken());
		increment = Integer.parseInt(st.nextToken());
		value = Integer.parseInt(st.nextToken());
	}
	
	public IntParameter(String name, int min, int max, int increment, int value) {
		this.name = name;
		this.min = min;
		this.max = max;
		this.increment = increment;
		this.value = value;
	}
	
	public IntParameter(IntParameter other) {
		this.name = other.name;
		this.min = other.min;
		this.max = other.max;
		this.increment = other.increment;
		this.value = other.value;
	}

	public Parameter permute()
	{
		int newValue = value;
		// Retries until the value differs from the current one.
		while (newValue == value)
		{
			// The offset is increment*4*(r-0.5)+0.5 truncated toward zero, with r in [0,1). For
			// increment 2 and r 0.9 that is 3.2+0.5=3.7, giving 3, so 5 becomes 8 before clamping.
			newValue = value + (int)(increment*4.0 * (Math.random()-0.5) + 0.5);
			if (newValue > max) newValue = max;
			else if (newValue < min) newValue = min;
		}
				
		return new IntParameter(name, min, max, increment, newValue);
	}
	
	public Parameter iterPermute()
	{
		// With min 1, max 5 and increment 2, the values go 1, 3, 5, then 7 exceeds max and wraps
		// to 1.
		int newValue = value + increment;
		if (newValue > max) newValue = min;
		return new IntParameter(name, min, max, increment, newValue);
	}
	
	public boolean equals(Parameter other) {
		if (other.getType() != TYPE_INT) return false;
		IntParameter p = (IntParameter)other;
		if (value == p.value) return true;
		return false;
	}
	
	public int getType() {
		return TYPE_INT;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return ""+value;
	}
}
