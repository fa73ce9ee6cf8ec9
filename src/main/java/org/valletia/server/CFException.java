/*
 * Root checked exception of the engine's error types, carrying only a message.
 */
package org.valletia.server;

public class CFException
  extends Exception
{
  public CFException(String msg)
  {
    super(msg);
  }
}
