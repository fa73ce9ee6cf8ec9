package org.valletia.algorithms;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
  * Implements a parameter set using a hash table to store the parameters.
  * 
  */

public class SimpleParameterSet extends ParameterSet {

	Hashtable params;
	/**
	 * A running log. setString appends, so setting a name twice lists it twice here, while params
	 * keeps only the last value.
	 */
	String allParams;

	/**
	  * Builds a parameter set from a file holding one parameter and its value per line,
	  * separated by whitespace.
	  */
	public SimpleParameterSet(String filename) throws FileNotFoundException {
		params = new Hashtable();
		allParams = "";
		BufferedReader in = new BufferedReader(new FileReader(filename));  
		String currLine;
		try{
			while ((currLine = in.readLine()) != null) {
				// Lines with fewer than two tokens are skipped. Tokens after the second are
				// ignored, but the whole line is kept in allParams.
				StringTokenizer st = new StringTokenizer(currLine);
				String parameter;
				String value;
				try{
					parameter = st.nextToken();
					value = st.nextToken();
				} catch (NoSuchElementException e){
					continue;
				}
				// A later line with the same name overwrites the earlier value.
				params.put(parameter, value);
				allParams += currLine + "\n";
			}
		}catch (IOException e){
			//do nothing
		}
	} 

	/**
	  * Builds a parameter set using the given properties to store the parameter fields.
	  */
	public SimpleParameterSet(Properties props) {
		// The Properties object itself becomes the table, so setString writes into the caller's
		// object.
		params = props;
		try{
			ByteArrayOutputStream outbuf = new ByteArrayOutputStream();
			props.store(outbuf,"");
			// This text is in Properties format (key=value), while lines added later by setString
			// use "name value".
			allParams = outbuf.toString();
		}catch(IOException e){
			allParams = "# ERROR STORING PROPERTIES!\n";
		}
	}

	/**
	  * Builds a parameter set from scratch, with no default parameters.
	  */
	public SimpleParameterSet() {
		params = new Hashtable();
		allParams = "";
	}

	/**
	  * Returns a particular parameter. If the parameter does not exist, it is added to the
	  * hash table using the given default value (useful if the parameter hash only contains the
	  * non-default parameters).
	  * @param paramName     The name of the parameter being retrieved
	  * @param defaultVal    The default value to set the parameter to if it does not yet exist
	  */
	public String getString(String paramName, String defaultVal) {
		String retVal = getString(paramName);
		// Hashtable rejects null values, so a null default here throws NullPointerException in
		// setString.
		if (retVal == null) {
			setString(paramName, defaultVal);
			retVal = defaultVal;
		}
		return (retVal);
	}

	/**
	  * Returns a particular parameter.
	  * @param paramName     The name of the parameter being retrieved
	  */
	public String getString(String paramName) {
		return ((String)(params.get(paramName)));
	}

	/**
	  * Set the particular parameter
	  * @param paramName     The parameter to set
	  * @param val           The value to set it to.
	  */
	public void setString(String paramName, String val) {
		params.put(paramName, val);
		allParams += paramName + " " + val + "\n";
	}

	/**
	  * Gets all the parameters in string form.
	  * @return A String with all of the parameters.  Each parameter on a line, and 
	  * parameter and value are separated by a space.
	  */
	public String getAllParams(){
		return allParams;
	}


}
