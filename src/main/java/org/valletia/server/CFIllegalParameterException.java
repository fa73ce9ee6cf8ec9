/*
 * Checked exception for rejected arguments, holding only a message; the list variant extends it.
 */
package org.valletia.server;

public class CFIllegalParameterException
  extends CFException
{
  public CFIllegalParameterException(String msg)
  {
    super(msg);
  }
}
