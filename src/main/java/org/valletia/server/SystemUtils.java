package org.valletia.server;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * class SystemUtils - Simple Class with were placed simple static methods of an universal  
 * function for printing debugging information and any other information 
 * as its name and all that is able to store it for. 
 * 
 */
public final class SystemUtils {

	/**
	 * printDebug
	 * 
	 * The method is used for printing debug informations.
	 * 
	 * @param msg  -  string which will be printed out
	 */
	public static void printDebug(String msg) {
		DateFormat f = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		Date timestamp = Calendar.getInstance().getTime();
		System.out.println(new StringBuffer("DEBUG ").append(f.format(timestamp))
				.append(": ").append(msg).toString());
	}

	/**
	 * notImplementedMsg
	 * 
	 * The method is used for printing debug informations.
	 * 
	 * @param feature  -  strint which will be printed out
	 */
	public static void notImplementedMsg(String feature) {
		System.out.println(new StringBuffer("TO BE IMPLEMENTED: ").append(
				feature).toString());
	}

}
