/*
 * Defines shared string constants: three table names, an ID and a name field for each table, a
 * placeholder name text, and a properties file name.
 */
package org.valletia.clients.console;

public class ClientConstants {
	/**
	 * Each table constant's value is the same text as its own identifier.
	 */
	static final public String TYPE_TABLE = "TYPE_TABLE";
	static final public String USER_TABLE = "USER_TABLE";
	static final public String ITEM_TABLE = "ITEM_TABLE";

	static final public String USER_TABLE_FIELD_ID = "UserID";
	static final public String USER_TABLE_FIELD_NAME = "UserName";

	static final public String ITEM_TABLE_FIELD_ID = "ItemID";
	static final public String ITEM_TABLE_FIELD_NAME = "ItemName";
	
	static final public String TYPE_TABLE_FIELD_ID = "TypeID";
	static final public String TYPE_TABLE_FIELD_NAME = "TypeName";

	static final public String NAME_UNAVAILABLE_STRING = "<<No Client-Side Name>>";
	/**
	 * The file name is relative, with no directory part.
	 */
	static final public String DATABASE_PROP_FILE = "MySQL.properties";
}
