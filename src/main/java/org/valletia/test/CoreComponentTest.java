package org.valletia.test;

import java.rmi.Naming;
import java.rmi.RMISecurityManager;

import org.valletia.server.CFEngine;
import org.valletia.server.CFEngineImpl;
import org.valletia.server.SystemProperties;
import org.valletia.server.SystemUtils;

/**
 * Runs the core component tests against a CFEngine
 *
 */

public class CoreComponentTest {

    /**
     * The engine and the four test objects are static and are set by whichever constructor runs.
     * main reads them directly, so a constructor must finish before any testSeq call.
     */
    private static CFEngine engine = null;
    private static GetPredictedRatingTest pred = null;
    private static GetRecommendationsTest recom = null;
    private static GetRecommendationsByTypeTest type = null;
    private static GetPredictedRatingListTest predlist = null;

    /** 
     * Constructor of CoreComponentTest
     *
     */
    public CoreComponentTest(boolean direct) {

        //retrieve the installation dir from the sytem property of 'cf.path'
		String installdir = System.getProperty("cf.path",".");
		String filename = installdir + "/lib/" + "CFServer.properties";
								
		// With direct false, the engine is looked up over RMI. Otherwise it is built in this
		// process from the same properties file.
		if(!direct) {
	        System.setSecurityManager(new RMISecurityManager());
			SystemProperties.loadProperties(installdir + "/lib/" + "CFServer.properties");	
			// get name server and object name
			String url = "rmi://" + SystemProperties.getString("CFServer.rmi.nameserver") + "/";
			String bindName = SystemProperties.getString("CFServer.rmi.objectname");

			// keep trying until the server answers
			while(true) {
				// Lookup failures are ignored and retried at once with no pause, so this loop ends
				// only when a server is bound and answers.
				try {
					engine = (CFEngine) Naming.lookup(url + bindName);
				}
				catch(Exception ex) {
				}
				if(engine != null) {
					try {
						// A reference alone is not enough, because test() must return before the
						// loop exits. If it throws, the error is printed and the lookup is
						// repeated.
						SystemUtils.printDebug(engine.test());			
						break;
					}
					catch(Exception ex) {
						System.out.println("Error: Cannot locate server on " + 
								SystemProperties.getString("CFServer.rmi.nameserver"));	
					}
				}
			} // while true
		} // if(!direct)
		
		else {
		  
			try {
				// If construction fails, the exception is only printed and engine stays null, so
				// the test objects below receive null.
				engine = new CFEngineImpl(filename);
			}
			catch(Exception e) {
				System.out.println("Exception " + e);
			}
		}

        pred = new GetPredictedRatingTest(engine);
        recom = new GetRecommendationsTest(engine);
        type = new GetRecommendationsByTypeTest(engine);
		predlist = new GetPredictedRatingListTest(engine);
		
    } // end CoreComponentTest()

	// with rmi in use
	public CoreComponentTest() {
			
		System.setSecurityManager(new RMISecurityManager());

		//retrieve the installation dir from the sytem property of 'cf.path'
		String installdir = System.getProperty("cf.path",".");

		SystemProperties.loadProperties(installdir + "/lib/" + "CFServer.properties");

        // get name server and object name
        String url = "rmi://" + SystemProperties.getString("CFServer.rmi.nameserver") + "/";
        String bindName = SystemProperties.getString("CFServer.rmi.objectname");

        // keep trying until the server answers
        while(true) {
		  	try {
	    	  engine = (CFEngine) Naming.lookup(url + bindName);
			}
			catch(Exception ex) {
			}
			if(engine != null) {
			  	try {
					SystemUtils.printDebug(engine.test());			
				}
				catch(Exception ex) {
					// Unlike the other constructor, a failing test() is retried here without any
					// message.
					continue;				
				}
				break;
			}
        } // while true

		pred = new GetPredictedRatingTest(engine);
        recom = new GetRecommendationsTest(engine);
        type = new GetRecommendationsByTypeTest(engine);
		predlist = new GetPredictedRatingListTest(engine);
		
    } // end CoreComponentTest() with rmi

	/** 
     * Shut down the engine
     *
     */
    public void exit() {
	
		// invoke shutdown()
		try {
			// If engine is null, the resulting NullPointerException is caught and printed here.
			engine.shutdown();
		}
		catch(Exception e) {
			System.out.println("Exception " + e);
		}
    } // end exit()



    /** 
     * main()
     *
     * @param args[] String the command string from console
     */
    public static void main(String args[]) {

		// if args[0]="rmi", then instantiate
		// the test class using rmi 
		// Otherwise, connect directly.
		String mode = null;
		CoreComponentTest test = null;

		// Only the first argument is examined, and only the exact, case-sensitive string "rmi"
		// selects RMI.
		if(args != null && args.length > 0)
			mode = args[0];

		if(mode != null && mode.equals("rmi")) {
			test = new CoreComponentTest();
		}
		else {
			test = new CoreComponentTest(true);
		}

        // first test get_predicted_rating operation
		pred.testSeq();	

        // second test get recommendations operation
		recom.testSeq();

		// run test of get recommendations by type operation
        type.testSeq();

		// run test of get_predicted_rating_list operation
		predlist.testSeq();

		// Only the in-process engine is shut down, so an RMI run leaves the remote server running.
		if(mode == null || !mode.equals("rmi"))
			test.exit();

    } // end main()

}
