/*
 * Orders ItemPrediction objects by descending prediction value, so sorting a list with it puts the
 * highest predictions first.
 */
package torlaren.recommender.test;

import java.util.Comparator;

import org.valletia.server.ItemPrediction;

/**
 * Classe usada para ordenar objetos ItemPrediction de uma Lista. 
 *
 */
public class ComparatorItemPrediction implements Comparator {
	
	public int compare(Object e1, Object e2) {
		ItemPrediction r1 = (ItemPrediction) e1;
		ItemPrediction r2 = (ItemPrediction) e2;
		
		float rvalue1;
		try {
			rvalue1 = r1.getPrediction();
		} catch (Exception ex) {
			// A failing getPrediction call counts as 0.0, so that item sorts among zero
			// predictions instead of aborting the sort.
			rvalue1 = (float) (0.0);
		}
		float rvalue2;
		try {
			rvalue2 = r2.getPrediction();
		} catch (Exception ex) {
			rvalue2 = (float) (0.0);
		}
		
		// Returning 1 when the first value is smaller reverses the natural order: comparing 2.5
		// with 4.0 gives 1, which places 4.0 first.
		if(rvalue1 < rvalue2) {
			return 1;
		} else if (rvalue1 > rvalue2) {
			return -1;
		} else {
			return 0;
		}
	}
}
