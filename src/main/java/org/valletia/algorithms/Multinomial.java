/*
 * Keeps a list of Float probabilities parsed from whitespace-separated text and returns one by its
 * zero-based state index.
 */
package org.valletia.algorithms;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class Multinomial {

	ArrayList probs = new ArrayList();

	public Multinomial() {

	}

	/**
	 * The index restarts at 0 on every call, so a second call inserts its values ahead of the
	 * earlier ones: [a, b] then "c d" gives [c, d, a, b]. A token that is not a number makes new
	 * Float throw NumberFormatException.
	 */
	public void addProbs(String pcdata) {
		int index = 0;

		// Create a StringTokenizer to get the string fields
		StringTokenizer st = new StringTokenizer(pcdata);

		while (st.hasMoreTokens()) {
			String probVal = st.nextToken();
			probs.add(index, new Float(probVal));
			index++;
		}
	}

	public float getProb(int state) {
		// A state outside 0..size-1 throws IndexOutOfBoundsException.
		Float prob = (Float) probs.get(state);
		return (prob.floatValue());
	}
}
