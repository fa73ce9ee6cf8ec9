/*
 * Base type for one tunable parameter. Each subclass reports one of the TYPE_ codes from getType,
 * and the equals methods check that code before casting.
 */
package org.valletia.algorithms.Experimental.tuning;

/** Base class for a tunable parameter */
abstract class Parameter
{
	/**
	 * These codes are public and static but not final, so any code can reassign them.
	 */
	public static int TYPE_INT = 1;
	public static int TYPE_DOUBLE = 2;
	public static int TYPE_BOOL = 3;
	public static int TYPE_STRING = 4;
	
	public abstract Parameter permute();
	public abstract Parameter iterPermute();
	public abstract int getType();
	public abstract String getName();
	public abstract String getValue();
	public abstract boolean equals(Parameter other);
}
