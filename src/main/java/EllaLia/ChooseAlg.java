/*
 * Gathers the pieces of a recommendation front end around a CFEngine: an engine reference, two
 * HTML fragments for page footers, and private operations for a single prediction, paged
 * recommendations, recommendations by calculation type, and adding a rating. The constructor and
 * every method throw an Error as soon as they run, so no instance can be created and none of these
 * operations returns a value. The two HTML constants are static, so they stay readable without an
 * instance.
 */
package EllaLia;

import org.valletia.server.CFEngine;
import org.valletia.server.CFIllegalParameterException;
import org.valletia.server.ItemPrediction;

public class ChooseAlg {

	/**
	 * Package-private, so other classes in EllaLia can reach this engine reference directly.
	 */
	CFEngine engine;
	
	/**
	 * Link back to the login page, wrapped in an unordered list.
	 */
	private static final String logoutLine="<UL>"
		+ "<A HREF='/JSPCFEngine/Login.jsp' >Log Out</A>" + "</UL>";
	/**
	 * Footer with a link to the function menu; it closes BODY and HTML, so it belongs at the very
	 * end of a page.
	 */
	private static final String endLine="<BR>"
		+ "<H3>Get More Function:</H3>"
		+ "<UL>"
		+ "<LI><A HREF='/JSPCFEngine/ChooseFunction.jsp'>Choose More"
		+ "</A></BODY></HTML>";
	
	/**
	 * Throws an Error unconditionally, so construction never completes.
	 */
	public ChooseAlg(){
		throw new Error("Unresolved compilation problems: \n"
				+ "	The import javax.servlet cannot be resolved\n"
				+ "	The import javax.servlet cannot be resolved\n"
				+ "	The import javax.servlet cannot be resolved\n"
				+ "	HttpServlet cannot be resolved or is not a valid superclass\n"
				+ "	HttpServletRequest cannot be resolved (or is not a valid type) for the parameter request of the method doGet\n"
				+ "	HttpServletResponse cannot be resolved (or is not a valid type) for the parameter response of the method doGet\n"
				+ "	ServletException cannot be resolved (or is not an exception type) for the method doGet\n"
				+ "	HttpSession cannot be resolved or is not a type\n"
				+ "	HttpServletRequest cannot be resolved (or is not a valid type) for the parameter request of the method doPost\n"
				+ "	HttpServletResponse cannot be resolved (or is not a valid type) for the parameter response of the method doPost\n"
				+ "	ServletException cannot be resolved (or is not an exception type) for the method doPost\n"
				+ "	HttpServletRequest cannot be resolved (or is not a valid type) for the parameter request of the method gotoPage\n"
				+ "	HttpServletResponse cannot be resolved (or is not a valid type) for the parameter response of the method gotoPage\n"
				+ "	ServletException cannot be resolved (or is not an exception type) for the method gotoPage\n"
				+ "	RequestDispatcher cannot be resolved or is not a type\n"
				+ "	The method getServletContext() is undefined for the type ChooseAlg\n"
				+ "");
	}
	
	private float doPrediction(int USER_ID, int ITEM_ID) throws CFIllegalParameterException{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private ItemPrediction[] doRecommendation(int user_id, int num,
			int offset)
			throws CFIllegalParameterException {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private ItemPrediction[] doRecommendationByType(int user_id, int num,
			int offset, int calc_type)
			throws CFIllegalParameterException {
		throw new Error("Unresolved compilation problem: \n"
				+ "");
	}
	
	private int addRating(int user_id, int item_id, float rating)
			throws CFIllegalParameterException {
		throw new Error("Unresolved compilation problem: \n");
	}
}
