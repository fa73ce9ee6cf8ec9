/*
 * Orders PairValueWeight objects by comparing their values alone; the weight plays no part in the
 * order.
 */
package torlaren.recommender.algorithms.symbolic;

import java.io.Serializable;
import java.util.Comparator;

public class ComparatorPairValueWeight implements Comparator,Serializable {
	
  public int compare(Object a, Object b) {
		// Stays -1 when either argument is of another type, so the first argument then counts as
		// smaller.
		int r = -1;		
		if(a instanceof PairValueWeight && b instanceof PairValueWeight) {
			PairValueWeight p1 = (PairValueWeight) a;
			PairValueWeight p2 = (PairValueWeight) b;
			
			r = p1.getValue().compareTo(p2.getValue());
		}
		
		return r;
	}
}
