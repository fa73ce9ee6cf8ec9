package org.valletia.algorithms;

/**
 * Breaks a string into tokens for grouped by brackets or parentheses.
 * The tokenized string is grouped by minimum and maximum values.
 * For example "(1,5] [5,10)" is broken into two tokens: "(1,5]" and "[5,10)".
 *
 */

public class RangeTokenizer {

	int pos;
	String input;
	boolean moreTokens;

	/**
	 *
	 * Sets up a RangeTokenizer to tokenize the given string.
	 *
	 * @param  input  The string to tokenize.
	 */
	public RangeTokenizer(String input) {
		this.input = input;
		pos = 0;
		moreTokens = true;

		// Skips leading whitespace so blank input reports no tokens.
		hasMoreTokens();
	}

	/**
	 *
	 * Returns the next token.
	 *
	 * @return  The next token.
	 */
	public Range nextToken() {
		// Call only after hasMoreTokens() returns true; at the end of input charAt throws.
		while (Character.isSpace(input.charAt(pos))) {
			pos++;
		}
		if (input.startsWith("Missing", pos)) {
			// Steps past the 7 characters of "Missing".
			pos += 7;
			return (new Range(true));
		}
		// Either opener is accepted, and the lower bound is always inclusive. For example, "(1,5]"
		// becomes [1, 5), which holds 1 but not 5.
		if (((input.charAt(pos)) == '(') || ((input.charAt(pos)) == '[')) {
			int midpos = input.indexOf(',', pos);
			
			int parenpos = input.indexOf(')', midpos);
			int bracketpos = input.indexOf(']', midpos);

			// Accept either parenthesis or bracket for the end of the range
			int endpos;
			// Whichever closer comes first after the comma ends the range.
			if ((parenpos != -1) && ((bracketpos == -1) || (parenpos < bracketpos)))
				endpos = parenpos;
			else if (bracketpos != -1)
				endpos = bracketpos;
			else {
				// With no closer, tokenizing stops and an empty range is returned.
				moreTokens = false;
				return (new Range(false));
			}

			float min = convertToFloat(input.substring(pos + 1, midpos));
			float max = convertToFloat(input.substring(midpos + 1, endpos));

			pos = endpos + 1;

			return (new Range(min, max));
		} else {
			// ERROR - THIS SHOULD NOT HAPPEN
			moreTokens = false;
			return (new Range(false));
		}
	}

	/**
	 *
	 * Returns a float parsed from the given string.  Properly handles
	 * float infinities, including negative infinity.
	 *
	 * @param  str  The string to parse.
	 */
	float convertToFloat(String str) {
		float ret;
		str = str.trim();
		// The explicit checks let infinities match in any case; Float.parseFloat alone would need
		// exact case.
		if (str.equalsIgnoreCase("-Infinity"))
			ret = Float.NEGATIVE_INFINITY;
		else if (str.equalsIgnoreCase("Infinity"))
			ret = Float.POSITIVE_INFINITY;
		else {
			try {
				ret = (Float.parseFloat(str));
			} catch (NumberFormatException e) {
				// Stops further tokens, but the current Range is still built, with a NaN bound
				// that contains no value.
				moreTokens = false;
				ret = Float.NaN;
				System.out.println("Error converting \"" + str + "\" in RangeTokenizer.convertToFloat()");
			}
		}
		return (ret);
	}

	/**
	 *
	 * Determines if there are more tokens to return from this RangeTokenizer
	 * object.
	 *
	 * @return  True iff there are more tokens to return from this RangeTokenizer
	 *          object.
	 */
	public boolean hasMoreTokens() {
		// Once moreTokens is false it never becomes true again.
		while ((pos < input.length()) && (Character.isSpace(input.charAt(pos))))
			pos++;

		if (pos >= input.length())
			moreTokens = false;

		return (moreTokens);
	}

}
