/*
 * Meant to hold an ordered list of Parameter objects, loaded from a file or copied from another
 * set, with random permutation and lookup by index or by name. Every constructor throws a
 * java.lang.Error, so no instance can exist. The params list is therefore never filled, and each
 * method below also throws Error when reached.
 */
package org.valletia.algorithms.Experimental.tuning;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.LinkedList;

public class MutableParameterSet
{
	LinkedList params;
	
	/**
	 * Declares FileNotFoundException, but what actually reaches the caller is an Error, which a
	 * catch for FileNotFoundException will not intercept.
	 */
	public MutableParameterSet(String filename) throws FileNotFoundException {
		throw new Error(
				"Unresolved compilation problems: \n" + 
				"\tParameterSet cannot be resolved or is not a valid superclass\n" + 
				"\tFloatParameter cannot be resolved or is not a type\n");
	}
	
	public MutableParameterSet() {
		throw new Error(
				"Unresolved compilation problems: \n" + 
						"\tParameterSet cannot be resolved or is not a valid superclass\n" + 
						"\tFloatParameter cannot be resolved or is not a type\n");
	}
	
	/**
	 * Throws before reading other, so no copy is made.
	 */
	public MutableParameterSet(MutableParameterSet other) {
		throw new Error(
				"Unresolved compilation problems: \n" + 
						"\tParameterSet cannot be resolved or is not a valid superclass\n" + 
						"\tFloatParameter cannot be resolved or is not a type\n");
	}
	/**
	 * Would yield a new set; it throws Error instead.
	 */
	public MutableParameterSet permute()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int size() {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Index-based access over params; both get and set throw Error before touching the list.
	 */
	public Parameter get(int i) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void set(int i, Parameter p) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Returns a raw Iterator type, but throws Error on each call.
	 */
	public Iterator iterator() {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// -- Specialized accessors --
	public String getString(String paramName, String defaultVal)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public void setString(String paramName, String value)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public String getString(String paramName)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public String toString() {		
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Like toString, this throws Error instead of returning a text form of the set.
	 */
	public String getAllParams()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
}
