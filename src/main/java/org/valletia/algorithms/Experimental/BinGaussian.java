package org.valletia.algorithms.Experimental;

/** A Gaussian distribution function, which also allows
 *     for an additional special case of an item missing.
 *     This special case has a single probability.
 *   Mean, SD and the missing probability are output as XML.
 */
public class BinGaussian
{
  float mean, sd, probMissing;
  float denominator, lastX, lastProb;  // cache of the last getProb() call

  public BinGaussian( float mean, float sd, float probMissing ) {
    this.mean = mean;
    this.sd = sd;
    this.probMissing = probMissing;
    // NaN never equals itself, so the first call and every NaN call skip the cache.
    lastX = Float.NaN;
    lastProb = probMissing;
    // E.g. sd 1 gives about 2.5066.
    denominator = sd * (float)Math.sqrt(2*Math.PI);
  }

/** Public interface
 */
  public float getMean() { return mean; }
  public float getSD() { return sd; }

  public float getProb( float x ) {
    // Only a repeat of the exact previous x is served from the cache.
    if( x==lastX ) return lastProb;

    if( Float.isNaN(x) )
	  lastProb = probMissing;
    else
	  lastProb = (float)Math.exp( -(x-mean)*(x-mean)/(2*sd*sd) ) / denominator;
    lastX = x;
    return lastProb;
  }

/** Output as XML
 */
  public String toString( int numIndents ) {
    String tabs = "";
    while( numIndents-- >0 ) tabs += '\t';
    String ret = "";
    ret += tabs + "<Leaf>\n";
    ret += tabs + "\t<BinGaussian>\n";
    ret += tabs + "\t\t<Mean>" + mean + "</Mean>\n";
    ret += tabs + "\t\t<SD>" + sd + "</SD>\n";
    ret += tabs + "\t\t<ProbMissing>" + probMissing + "</ProbMissing>\n";
    ret += tabs + "\t</BinGaussian>\n" + tabs + "</Leaf>\n";

    return ret;
  }
  public String toString() { return toString(0); }

}
