package org.valletia.algorithms;

/**
 * Represents a range of values between a minimum (included) and a
 * maximum (excluded).  This object is immutable.
 * 
 */

public class Range {

	float min;
	float max;
	boolean missing;

	/**
	 * Initialize a Range object of specified values.
	 *
	 * @param  min  The minimum value of this range (included in the range).
	 * @param  max  The maximum value of this range (not included in the range).
	 */
	public Range(float min, float max) {
		this.min = min;
		this.max = max;
		missing = false;
	}

	/**
	 * Initialize a Range object of missing values.
	 *
	 * @param  missing  Iff true, then this Range object represents missing values.
	 */
	public Range(boolean missing) {
		// Bounds are never read while missing is true. Range(false) gives [+Inf, +Inf), which
		// contains no value.
		this.missing = missing;
		min = Float.POSITIVE_INFINITY;
		max = Float.POSITIVE_INFINITY;
	}

	/**
	 *
	 * Returns whether a given value is within this range.  If the range is
	 * a missing value Range object, then returns true iff NaN was
	 * passed in.
	 *
	 * @param  val  The value to check.
	 * @return  True iff this Range object is not a missing Range object
	 *          and the given value is between the minimum and maximum.
	 *          Returns true iff this Range does represent a missing Range
	 *          and NaN was passed in as the val.
	 */
	public boolean inRange(float val) {
		if (missing != true) {
			// Half-open: [1, 5) contains 1 and 4.99 but not 5. NaN is never inside, because
			// comparisons with NaN are false.
			if ((min <= val) && (val < max))
				return (true);
			else
				return (false);
		} else {
			return (Float.isNaN(val));
		}
	}

	/**
	 *
	 * Returns this range in a human-readable form.
	 *
	 * @return  This range in a human-readable form.
	 */
	public String toString() {
		if (missing == true) {
			return ("Missing");
		} else {
			// Always printed as "[min, max)", whatever brackets the range was parsed from.
			StringBuffer sb = new StringBuffer();
			sb.append("[");
			sb.append(min);
			sb.append(", ");
			sb.append(max);
			sb.append(")");
			return (sb.toString());
		}
	}
}
