package org.valletia.algorithms.Experimental;

// Tokenizer for "(min, max)" / "[min, max]" strings and the "Missing" marker
public class RangeTokenizer
{
  /**
   * Index of the next unread character of input.
   */
  int pos;
  String input;
  boolean moreTokens;

  public RangeTokenizer(String input)
  {
    this.input = input;
    pos = 0;
    moreTokens = true;
    // skip leading whitespace and detect empty input
    hasMoreTokens();
  }

  /**
   * Call only after hasMoreTokens returns true; at the end of input charAt throws
   * StringIndexOutOfBoundsException.
   */
  public Range nextToken()
  {
    // skip whitespace
    while(Character.isSpace(input.charAt(pos)))
      pos++;

    // get next token
    if(input.startsWith("Missing", pos))
    {
      // "Missing" is 7 characters long.
      pos += 7;
      return new Range(true);
    }

    int midpos = -1, parenpos = -1, bracketpos = -1, endpos = -1;
    float min, max;

    // check for start of a range
    if(input.charAt(pos) != '(' && input.charAt(pos) != '[')
    {
      moreTokens = false; // the next token isn't a valid (min, max) pair
      return new Range(false); // infinite bounds give an empty range
    }

    // find the middle of the range
    midpos = input.indexOf(',', pos);

    // find the end of the range
    parenpos = input.indexOf(')', midpos);
    bracketpos = input.indexOf(']', midpos);

    // Whichever of ')' or ']' comes first after the comma closes the range; either way the result
    // is half-open, so "(1, 5]" becomes [1.0, 5.0).
    if(parenpos != -1 && (bracketpos == -1 || parenpos < bracketpos))
      endpos = parenpos;
    else if(bracketpos == -1)
    {
      moreTokens = false; // the next token isn't a valid (min, max) pair
      return new Range(false); // infinite bounds give an empty range
    }
    else
      endpos = bracketpos;

    // split it up
    // convert to float
    min = convertToFloat(input.substring(pos+1, midpos));
    max = convertToFloat(input.substring(midpos + 1, endpos));

    // advance to one past the end of the range
    pos = endpos + 1;

    // return range
    return new Range(min, max);
  }

  // Parses a bound, accepting "Infinity" and "-Infinity"
  float convertToFloat(String str)
  {
    float ret;
    String trim = str.trim();

    if(trim.equalsIgnoreCase("-Infinity"))
      ret = Float.NEGATIVE_INFINITY;
    else if(trim.equalsIgnoreCase("Infinity"))
      ret = Float.POSITIVE_INFINITY;
    else
    {
      try
      {
        ret = Float.parseFloat(trim);
      } catch(NumberFormatException nfe)
      {
        // A bad bound stops further tokens but still yields a Range with a NaN bound, which no
        // value falls in.
        moreTokens = false;
        ret = Float.NaN;
        System.out.println(new StringBuffer("Error converting \"").append(trim).append("\" in RangeTokenizer.convertToFloat()").toString());
      }
    }

    return ret;
  }

  /**
   * Also moves pos onto the next token. Once moreTokens is false, nothing sets it back to true.
   */
  public boolean hasMoreTokens()
  {
    // advance pos until we find a non-whitespace char
    while(pos < input.length() && Character.isSpace(input.charAt(pos)))
      pos++;
    if(pos >= input.length())
      moreTokens = false;
    return moreTokens;
  }
}
