/*
 * Serializable user record pairing a numeric id with a name; the id can be assigned after
 * construction.
 */
package org.valletia.clients.console;

import java.io.Serializable;

public class User implements Serializable {

	private int id;
	private String userName;

	public void setID(int id) { this.id = id; }

	public int getID() { return id; }
	public String getUserName() { return userName; }

	public String toString() {

		return getUserName() + " (id=" + getID() + ")";
	}

	public User(int id, String userName) {
		this.id = id;
		this.userName = userName;
	}

	public User(int id) {
		this.id = id;
		// Gives toString something to print when only the id is known, for example "<<No
		// Client-Side Name>> (id=7)".
		this.userName = "<<No Client-Side Name>>";
	}

	public User(String userName) {
		this.id = -1; // unassigned
		this.userName = userName;
	}

}
