/*
 * Pairs a value, kept only as its toString form, with a weight; equality, hashing and ordering use
 * the value string alone, so pairs that differ only in weight are equal.
 */
package torlaren.recommender.algorithms.symbolic;

import java.io.Serializable;

public class PairValueWeight implements Serializable, Comparable
{
	private String value;

	private double weight;

	public PairValueWeight(final Object v, final double w)
	{
		this.value = v.toString();
		this.weight = w;
	}

	public int hashCode()
	{
		return value.hashCode();
	}

	public boolean equals(final Object other)
	{
		boolean r = false;
		if (other instanceof PairValueWeight)
			r = ((PairValueWeight) other).value.equals(this.value);
		return r;
	}

	public int compareTo(final Object other)
	{
		// Any argument that is not a PairValueWeight, including null, makes this pair sort first.
		int r = -1;
		if (other instanceof PairValueWeight)
		{
			final PairValueWeight p = (PairValueWeight) other;
			r = this.value.compareTo(p.value);
		}
		return r;
	}

	public String toString()
	{
		return new StringBuffer(value).append(": ").append(weight).toString();
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * Changing the value changes hashCode, so a pair held in a hashed collection would no longer
	 * be found there.
	 */
	public void setValue(final String value)
	{
		this.value = value;
	}

	public double getWeight()
	{
		return weight;
	}

	public void setWeight(final double weight)
	{
		this.weight = weight;
	}
}
