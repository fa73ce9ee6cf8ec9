package org.valletia.clients.console;

import java.io.Serializable;

public class Type implements Serializable {

    private int typeID;
    private String typeName;

    public Type(int id, String name) {
        this.typeID = id;
        this.typeName = name;
    }

    public int getTypeId() {
        return typeID;
    }

    /**
     * For example, name "Comedy" and ID 5 give "Comedy (id=5)".
     */
    public String toString() {
        return typeName + " (id=" + typeID + ")";
    }
}
