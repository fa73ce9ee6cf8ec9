/*
 * Engine failure exception that can hold a cause in its public exception field and prints that
 * nested trace after its own.
 */
package org.valletia.server;

public class CFInternalErrorException
  extends CFException
{
  public Exception exception;
  
  public void printStackTrace()
  {
    super.printStackTrace();
    
    // This header goes to System.out while both traces go to System.err, so they may interleave.
    // The header prints even when no nested exception is set.
    System.out.println("Nested exception trace is : ");
    
    if (exception != null)
    {
      exception.printStackTrace();
    }
  }
  
  public CFInternalErrorException(String msg)
  {
    super(msg);
    exception = null;
  }
  
  public CFInternalErrorException(String msg, Exception e)
  {
    super(msg);
    exception = e;
  }
}
