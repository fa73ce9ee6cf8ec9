/*
 * Checked exception thrown when looking up an item by name finds no matching database row.
 */
package org.valletia.clients.console;

public class ClientNoSuchItemException extends Exception
{
	public ClientNoSuchItemException()
    {
		super();
	}

	public ClientNoSuchItemException(String msg)
    {
		super(msg);
    }

}
