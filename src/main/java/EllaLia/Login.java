/*
 * Keeps a private CFEngine reference for a login step and a private routine for setting that
 * engine up. Both the constructor and initCFEngine throw an Error when called, so no Login object
 * can be built and the engine field is never set.
 */
package EllaLia;

import org.valletia.server.CFEngine;

public class Login {
    
    private CFEngine engine;
    
    /**
     * Fails unconditionally; any code that instantiates Login gets this Error instead of an
     * object.
     */
    public Login(){
    	throw new Error("Unresolved compilation problems: \n"
			+"	The import javax.servlet cannot be resolved\n"
			+"	The import javax.servlet cannot be resolved\n"
			+"	The import javax.servlet cannot be resolved\n"
			+"	HttpServlet cannot be resolved or is not a valid superclass\n"
			+"	HttpServletRequest cannot be resolved (or is not a valid type) for the parameter request of the method doPost\n"
			+"	HttpServletResponse cannot be resolved (or is not a valid type) for the parameter response of the method doPost\n"
			+"	ServletException cannot be resolved (or is not an exception type) for the method doPost\n"
			+"	HttpSession cannot be resolved or is not a type\n"
			+"	HttpServletRequest cannot be resolved (or is not a valid type) for the parameter request of the method gotoPage\n"
			+"	HttpServletResponse cannot be resolved (or is not a valid type) for the parameter response of the method gotoPage\n"
			+"	ServletException cannot be resolved (or is not an exception type) for the method gotoPage\n"
			+"	RequestDispatcher cannot be resolved or is not a type\n"
			+"	The method getServletContext() is undefined for the type Login\n"
			+"");
    }
    
    /**
     * Private, so only Login's own members could call it.
     */
    private void initCFEngine(){ throw new Error("Unresolved compilation problem: \n");}
}
