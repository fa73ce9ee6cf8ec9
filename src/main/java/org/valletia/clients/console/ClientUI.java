/*
 * Contract for a console front end that runs one interactive session.
 */
package org.valletia.clients.console;

public interface ClientUI {

    public abstract void startSession();

}
