package org.valletia.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * class SystemProperties - Static properties.</br></br>
 * 
 * This is main static class for reading the properties 
 * from the config file.
 * 
 */
public class SystemProperties {
	private static Properties properties = null;

	/**
	 * loadProperties
	 * 
	 * function is used for loading system properties from the properties file.
	 * 
	 * @param filename  -  path to the file with properties
	 */
	public static void loadProperties(String filename) {
		Properties props = new Properties(System.getProperties());
		try {
			FileInputStream in = new FileInputStream(filename);
			props.load(in);
		} catch (IOException e) {
			System.err.println(new StringBuffer(
					"ERROR: could not load props file \"").append(filename)
					.append("\".").toString());
		}

		properties = props;
	}

	/**
	 * getString
	 * 
	 * Function allows usage of a default value in case where a parameter is not loaded from the properties file
	 * for some reason.
	 * 
	 * @param propName
	 * @param defaultValue
	 * @return  value of the propName property if successfully loaded from the properties file, 
	 * otherwise default value.
	 */
	public static String getString(String propName, String defaultValue) {
		String propValue = getString(propName);
		if (propValue == null) {
			return defaultValue;
		}
		return propValue;
	}

	/**
	 * getString
	 * 
	 * Used for getting base string properties from file.
	 * 
	 * @param propName
	 * @return  the values of the property
	 */
	public static String getString(String propName) {
		String retVal = properties.getProperty(propName);
		if (retVal == null) {
			return null;
		}
		return retVal.trim();
	}

	/**
	 * getBoolean
	 * 
	 * Function allows usage of a default value in case where a parameter is not loaded from the properties file
	 * for some reason.
	 * 
	 * @param propName
	 * @param defaultValue
	 * @return  value of the propName property if successfully loaded from the properties file, 
	 * otherwise default value.
	 */
	public static boolean getBoolean(String propName, boolean defaultValue) {
		String propValue = getString(propName);
		if (propValue == null) {
			return defaultValue;
		}
		return propValue.equalsIgnoreCase("true");
	}

	public static boolean getBoolean(String propName) {
		return getBoolean(propName, false);
	}

	/**
	 * getInt
	 * 
	 * This function allows usage of a default value in case where a parameter is not loaded from the properties file
	 * for some reason.
	 * 
	 * @param propName
	 * @param defaultValue
	 * @return  value of the propName property if successfully loaded from the properties file, 
	 * otherwise default value.
	 */
	public static int getInt(String propName, int defaultValue) {
		String propValue = properties.getProperty(propName);
		if (propValue == null) {
			return defaultValue;
		}
		int retVal;
		try {
			retVal = Integer.parseInt(propValue);
		} catch (NumberFormatException e) {
			retVal = defaultValue;
		}
		return retVal;
	}

	public static int getInt(String propName) {
		return getInt(propName, 0);
	}

	/**
	 * getFloat
	 * 
	 * This function allows usage of a default value in case where a parameter is not loaded from the properties file
	 * for some reason.
	 * 
	 * @param propName
	 * @param defaultValue
	 * @return  value of the propName property if successfully loaded from the properties file, 
	 * otherwise default value.
	 */
	public static float getFloat(String propName, float defaultValue) {
		String propValue = properties.getProperty(propName);
		if (propValue == null) {
			return defaultValue;
		}
		float retVal;
		try {
			retVal = Float.parseFloat(propValue);
		} catch (NumberFormatException e) {
			retVal = defaultValue;
		}
		return retVal;
	}

	public static float getFloat(String propName) {
		return getFloat(propName, (float) 0.0);
	}

}
