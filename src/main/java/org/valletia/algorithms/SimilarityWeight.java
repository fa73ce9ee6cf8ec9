/*
 * Pairs a neighbor id with a float weight and orders instances by weight ascending, so a sort puts
 * the lowest weight first.
 */
package org.valletia.algorithms;

/**
 * Stores a weight representing the similarity of one user to another.
 * 
 */
public class SimilarityWeight implements Comparable {
	private int neighborID;

	private float weight;

	public SimilarityWeight(int neighborID, float weight) {
		this.neighborID = neighborID;
		this.weight = weight;
	}

	public int getNeighborID() {
		return (neighborID);
	}

	public float getWeight() {
		return (weight);
	}

	/**
	 * Returns 1 when this weight is larger and -1 when smaller: 0.9 against 0.4 gives 1.
	 */
	public int compareTo(Object o) {
		SimilarityWeight otherWeight = (SimilarityWeight) o;
		if (otherWeight.getWeight() == weight) return ( 0);
		if (otherWeight.getWeight() > weight) return ( -1);
		return (1);
	}
}
