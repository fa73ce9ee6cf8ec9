/*
 * Checked exception, constructible with or without a detail message.
 */
package org.valletia.clients.console;

public class RatingExistsException extends Exception {

    public RatingExistsException() {
    }

    public RatingExistsException(String msg) {
        super(msg);
    }
}
