package org.valletia.test;

import java.rmi.Naming;
import java.rmi.RMISecurityManager;

import org.valletia.server.CFEngine;
import org.valletia.server.CFEngineImpl;
import org.valletia.server.SystemProperties;
import org.valletia.server.SystemUtils;

// This class test the following functions:
// 1. add_rating
// 2. add_rating_list
// 3. remove_rating

public class DBComponentTest
{
    
    /**
     * These are set by the constructor and read by main, so construction must come before any
     * testSeq call.
     */
    private static CFEngine engine = null;
    private static RemoveRatingTest remove = null;
    private static AddRatingTest add = null;
    private static AddNewRatingListTest addlist = null;

    // need to add the refresh/removeuser/removeitem test

    public DBComponentTest(boolean direct)
    {
	
	//retrieve the installation dir from the sytem property of 'cf.path'
	String installdir = System.getProperty("cf.path",".");
	
	if(!direct)
	    {

		System.setSecurityManager(new RMISecurityManager());
		
		// The security manager is installed before the lookup. The properties must be loaded
		// before the name server and object name are read.
		SystemProperties.loadProperties(installdir + "/lib/" + "CFServer.properties");
		// get name server and object name
		String url = "rmi://" + SystemProperties.getString("CFServer.rmi.nameserver") + "/";
		String bindName = SystemProperties.getString("CFServer.rmi.objectname");
		
		// keep trying until the server answers
		while(true)
		    {
			try {
			    engine = (CFEngine) Naming.lookup(url + bindName);
			}
			catch(Exception ex) {
			}
			// A non-null reference still has to answer test(). Failures are swallowed and the
			// lookup repeats with no delay.
			if(engine != null)
			    {
				try {
				    SystemUtils.printDebug(engine.test());			
				    break;
				}
				catch(Exception ex)
				    {
				    }				
			    }
		    } // while true
	    } // if(!direct)
	else // by pass using rmi
	    {
		String filename = installdir + "/lib/" + "CFServer.properties";
		try {
		    // On failure engine stays null, and the three test objects are built with null.
		    engine = new CFEngineImpl(filename);
		}
		catch(Exception e)
		    {
			System.out.println("Exception " + e);
		    }
	    }

	remove = new RemoveRatingTest(engine);
	add = new AddRatingTest(engine);
	addlist = new AddNewRatingListTest(engine);		
	
    } // DBComponentTest()

    
    public DBComponentTest()
    {
		
	
		System.setSecurityManager(new RMISecurityManager());
		
		//retrieve the installation dir from the sytem property of 'cf.path'
		String installdir = System.getProperty("cf.path",".");
		
		SystemProperties.loadProperties(installdir + "/lib/" + "CFServer.properties");
		// get name server and object name
		String url = "rmi://" + SystemProperties.getString("CFServer.rmi.nameserver") + "/";
		String bindName = SystemProperties.getString("CFServer.rmi.objectname");
		
		// keep trying until the server answers
		while(true)
		{
			try {
				engine = (CFEngine) Naming.lookup(url + bindName);
			}
			catch(Exception ex) {
			}
			if(engine != null)
			{
				try {
					SystemUtils.printDebug(engine.test());			
					break;
				}
				catch(Exception ex)
				{
				}				
			}
		} // while true

		remove = new RemoveRatingTest(engine);
		add = new AddRatingTest(engine);
		addlist = new AddNewRatingListTest(engine);		
	
    }     // constructor with rmi

    public void exit()
    {	
	try {
	    engine.shutdown();
	}
	catch(Exception e)
	    {
		System.out.println("Exception " + e);
	    }
    } // end exit()

    
    /**
     * args[0] is read unconditionally, so at least one argument is required. It must be "remove",
     * "add" or "addlist", matched case-sensitively. Any other value runs no test, though the
     * engine is still created and, in direct mode, shut down.
     */
    public static void main(String args[])
    {
		// the first arg must be add/remove/addlist, indicating which test it runs
		// the second arg must be rmi, indicating it runs using rmi
		String testMode = args[0];
		String mode = null;
		DBComponentTest test = null;
		
	
		if(args.length > 1)
			mode = args[1];

		if(mode != null && mode.equals("rmi")) {
			test = new DBComponentTest();
		}
		else {	
			test = new DBComponentTest(true);
		}	
		
		
	// Testing for remove_rating
	if(testMode.equals("remove"))
	    {

		remove.testSeq(); 
		
	    }
	// Testing for add_rating
	else if(testMode.equals("add"))
	    {
		add.testSeq(); 
	    }

	// Testing for add_rating_list
	
	else if(testMode.equals("addlist"))
	    {
		addlist.testSeq(); 

	    }

		// Shutdown happens only for the in-process engine, never for a remote one.
		if(mode == null || !mode.equals("rmi"))
			test.exit();

    } // end main()	

} // end DBComponentTest class
