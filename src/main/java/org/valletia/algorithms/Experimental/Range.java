/*
 * Represents a float interval that holds min and excludes max, or a missing-value marker that
 * matches only NaN.
 */
package org.valletia.algorithms.Experimental;

// A half-open [min, max) range, or a marker for missing values
public class Range
{
  float min;
  float max;
  boolean missing;

  public Range(float min, float max)
  {
    this.min = min;
    this.max = max;
    this.missing = false;
  }

  /**
   * With missing false, both bounds at positive infinity make inRange false for every value, since
   * none meets infinity <= val < infinity.
   */
  public Range(boolean missing)
  {
    this.missing = missing;
    this.min = Float.POSITIVE_INFINITY;
    this.max = Float.POSITIVE_INFINITY;
  }

  public boolean inRange(float val)
  {
    if(missing)
      return Float.isNaN(val);
    else if (min <= val && val < max)
      return true;
    return false;
  }

  public String toString()
  {
    if(missing)
      return "Missing";
    else
      return new StringBuffer("[").append(min).append(", ").append(max).append(")").toString();
  }
}
