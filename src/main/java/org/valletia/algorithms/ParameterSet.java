package org.valletia.algorithms;

/**
 * Encapsulates a set of parameters that have both a name and a value. All values are stored
 * as strings, but can be cast automatically to integers or floats if desired. Subclasses
 * implement the details of how the parameter is stored.
 * 
 */
public abstract class ParameterSet {

	/**
	 * Returns a particular parameter. If the parameter does not exist, null is returned.
	 * 
	 * @param paramName  The name of the parameter being retrieved.
	 */
	public abstract String getString(String paramName);

	/**
	 * Returns a particular parameter. If the parameter does not exist, it is added to the
	 * set using the given default value (useful if the parameter set only contains the
	 * non-default parameters).
	 * 
	 * @param paramName    The name of the parameter being retrieved.
	 * @param defaultVal   The default value to set the parameter to if it does not yet exist.
	 */
	public abstract String getString(String paramName, String defaultVal);

	/**
	 * Set the value of a particular parameter.  The parameter is added to the set
	 * if it does not exist already (useful if the parameter set only contains the
	 * non-default parameters).
	 * 
	 * @param paramName  The name of the parameter being set.
	 * @param value      The value to set the parameter to.
	 */
	public abstract void setString(String paramName, String value);

	/**
	 * Get all of the parameters in string form.
	 * 
	 * @return All of the parameters in string form.
	 */
	public abstract String getAllParams();

	/**
	 * Returns a particular parameter as an integer.  If the parameter does not yet
	 * exist, or is not an integer, it is set to the given default value (useful if the
	 * parameter set only contains the non-default parameters).
	 * 
	 * @param paramName    The name of the parameter being retrieved.
	 * @param defaultVal   The default value to set the parameter to if it does not yet exist
	 *                     or is not an integer.
	 */
	public int getInt(String paramName, int defaultVal) {
		// Per getString's contract, an absent name is stored with the default, e.g. 5 becomes "5".
		String paramVal = getString(paramName, "" + defaultVal);

		int retVal;
		try {
			retVal = Integer.parseInt(paramVal);
		} catch (NumberFormatException e) {
			retVal = defaultVal;
			setString(paramName, "" + defaultVal);
		}
		return (retVal);
	}

	/**
	 * Returns a particular parameter as a float.  If the parameter does not yet
	 * exist, or is not a float, it is set to the given default value (useful if the
	 * parameter set only contains the non-default parameters).
	 * 
	 * @param paramName    The name of the parameter being retrieved.
	 * @param defaultVal   The default value to set the parameter to if it does not yet exist
	 *                     or is not a float.
	 */
	public float getFloat(String paramName, float defaultVal) {
		String paramVal = getString(paramName, "" + defaultVal);

		float retVal;
		// Float.parseFloat also accepts forms such as "1e3" and "NaN".
		try {
			retVal = Float.parseFloat(paramVal);
		} catch (NumberFormatException e) {
			retVal = defaultVal;
			setString(paramName, "" + defaultVal);
		}
		return (retVal);
	}

	/**
	 * Returns a particular parameter as a boolean.  If the parameter does not yet
	 * exist, or is not a boolean, it is set to the given default value (useful if the
	 * parameter set only contains the non-default parameters).
	 * 
	 * @param paramName    The name of the parameter being retrieved.
	 * @param defaultVal   The default value to set the parameter to if it does not yet exist
	 *                     or is not a boolean.
	 */
	public boolean getBoolean(String paramName, boolean defaultVal) {
		// The default is written back as "true" or "false".
		String defaultString = "false";
		if (defaultVal == true) defaultString = "true";

		String paramVal = getString(paramName, defaultString);

		boolean retVal;
		// The match is case-insensitive, so "TRUE" is true. "yes" falls back to the default and is
		// rewritten.
		if (paramVal.equalsIgnoreCase("true"))
			retVal = true;
		else if (paramVal.equalsIgnoreCase("false"))
			retVal = false;
		else {
			retVal = defaultVal;
			setString(paramName, defaultString);
		}
		return (retVal);
	}
}
