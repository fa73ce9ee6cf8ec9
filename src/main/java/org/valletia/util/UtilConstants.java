/*
 * Defines three public string constants, each holding its own name.
 */
package org.valletia.util;

public class UtilConstants {

  public static final String TYPE_TABLE = "TYPE_TABLE";

  public static final String USER_TABLE = "USER_TABLE";
  public static final String ITEM_TABLE = "ITEM_TABLE";
}
