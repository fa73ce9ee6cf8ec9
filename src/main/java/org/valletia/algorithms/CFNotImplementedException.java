/*
 * Checked exception declared by several CFAlgorithm methods; it only passes its message to
 * CFException.
 */
package org.valletia.algorithms;

import org.valletia.server.CFException;

public class CFNotImplementedException extends CFException {
	public CFNotImplementedException(String msg){
		super(msg);
	}
}
