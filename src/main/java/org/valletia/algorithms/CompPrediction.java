package org.valletia.algorithms;

import java.util.Comparator;

import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;

/**
 * Compares two ItemPrediction objects. Useful for getting the prediction order in many 
 * collaborative filtering algorithms.
 * 
 */
public class CompPrediction implements Comparator {

	/* ----- PRIVATE VARIABLES ----- */

	DataManager dataMgr;

	/* ----- PUBLIC METHODS ----- */

	/**
	 * Returns a simple object that can compare two ItemPrediction objects
	 * according to the prediction magnitude.
	 * 
	 * @param dm
	 *            The DataManager being used to fetch the data
	 */
	public CompPrediction(DataManager dm) {
		dataMgr = dm;
	}

	/**
	 * Returns -1, 0 or 1 according to the comparison result. The objects
	 * themselves must be ItemPrediction types.
	 * 
	 * @param e1
	 *            The ItemPrediction to the left of the comparison
	 * @param e2
	 *            The ItemPrediction to the right of the comparison
	 */
	public int compare(Object e1, Object e2) {
		ItemPrediction r1 = (ItemPrediction) e1;
		ItemPrediction r2 = (ItemPrediction) e2;

		// A prediction that throws is ranked as the minimum rating, so it sorts toward the end and
		// does not abort the sort.
		float pvalue1;
		try {
			pvalue1 = r1.getPrediction();
		} catch (Exception ex) {
			pvalue1 = dataMgr.getMinRating();
		}
		float pvalue2;
		try {
			pvalue2 = r2.getPrediction();
		} catch (Exception ex) {
			pvalue2 = dataMgr.getMinRating();
		}

		// sorts in descending order of prediction
		if (pvalue1 < pvalue2) return 1;
		// A NaN prediction fails both tests and compares equal to everything.
		if (pvalue1 > pvalue2) return -1;
		return 0;
	}
}
