/*
 * A parameter error for list operations that also carries a count and, with the three-argument
 * constructor, a nested parameter exception. Being a subclass, it is also caught by clauses for
 * CFIllegalParameterException.
 */
package org.valletia.server;

public class CFIllegalListParameterException
  extends CFIllegalParameterException
{
  public int numSuccessfull;
  public CFIllegalParameterException exception;
  
  public int getNumSuccessfull()
  {
    return numSuccessfull;
  }
  
  public CFIllegalListParameterException(String msg, int numSuccessfull)
  {
    super(msg);
    this.numSuccessfull = numSuccessfull;
    exception = null;
  }
  
  public CFIllegalListParameterException(String msg, int numSuccessfull, CFIllegalParameterException e)
  {
    super(msg);
    this.numSuccessfull = numSuccessfull;
    exception = e;
  }
}
