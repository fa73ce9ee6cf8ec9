/*
 * Serializable value pairing an item's numeric ID with a display name; toString gives e.g. "Book
 * (id=7)".
 */
package org.valletia.clients.console;

import java.io.Serializable;

public class Item implements Serializable {

    private int itemID;
    private String itemName;

    public Item(int id, String name) {
        this.itemID = id;
        this.itemName = name;
    }

    /**
     * Used when only an ID is known, as in rating lists, and gives a placeholder name.
     */
    public Item(int id) {
        this.itemID = id;
        itemName = "<<No Client-Side Name>>";
    }

    public int getID() {
        return itemID;
    }

    public String getName() {
        return itemName;
    }

    public String toString() {
        return getName() + " (id=" + getID() + ")";
    }
}
