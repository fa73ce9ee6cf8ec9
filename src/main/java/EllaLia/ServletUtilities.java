/*
 * Provides a static HTML DOCTYPE string and a page-head helper; the constant is usable, but the
 * constructor and headWithTitle throw an Error.
 */
package EllaLia;

public class ServletUtilities {
  /**
   * Static and final, so callers can read it without constructing the class.
   */
  public static final String DOCTYPE =
    "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML " +
    "4.0Transitional//EN\">";
	
  public ServletUtilities(){
    throw new Error("Unresolved compilation problems: \n"
			+ "	The import javax.servlet cannot be resolved\n"
			+ "	The import javax.servlet cannot be resolved\n"
			+ "	The import javax.servlet cannot be resolved\n"
			+ "	HttpServletRequest cannot be resolved (or is not a valid type) for the parameter request of the method getIntParameter\n"
			+ "");
  }
  
  public static String headWithTitle(String title) {
    throw new Error("Unresolved compilation problem: \n");
  }
}
