package org.valletia.algorithms;

/**
 * Stores the value of a pearson correlation coefficient for
 * Collaborative-Filtering
 * algorithms. Used internally. 
 * 
 */
public class CorrelationCoeff implements Comparable {

	/* ----- PRIVATE VARIABLES ----- */
	private int userID;

	private float coeff;

	public CorrelationCoeff(int userID, float val) {
		this.userID = userID;
		coeff = val;
	}

	public int getUserID() {
		return userID;
	}

	public float getCoeff() {
		return coeff;
	}

	/**
	 * Ascending by coefficient, so a sort puts the lowest first. Different users with equal
	 * coefficients compare as 0.
	 */
	public int compareTo(Object o) {
		CorrelationCoeff coeff1 = (CorrelationCoeff) o;
		if (coeff1.getCoeff() == coeff) return 0;
		if (coeff1.getCoeff() > coeff) return -1;
		return 1;
	}

}
