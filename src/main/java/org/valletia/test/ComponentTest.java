/*
 * Sets up a CFEngine either in-process or looked up over RMI, then runs the testSeq of four
 * component test objects against it in a fixed order. The engine and the test objects sit in
 * static fields, so main reaches them through whichever constructor it chose. Only the in-process
 * run shuts the engine down at the end.
 */
package org.valletia.test;

import java.rmi.Naming;
import java.rmi.RMISecurityManager;

import org.valletia.server.CFEngine;
import org.valletia.server.CFEngineImpl;
import org.valletia.server.SystemProperties;
import org.valletia.server.SystemUtils;

public class ComponentTest {

	private static CFEngine engine = null;
	private static GetRatingTest get = null;
	private static GetItemArrayTest itemArray = null;
	private static GetUserArrayTest userArray = null;
	private static GetRatingListTest getlist = null;

	/**
	 * When direct is true, this builds a CFEngineImpl from the properties file; when false, it
	 * does the same RMI lookup as the no-argument constructor.
	 */
	public ComponentTest(boolean direct) {


		String installdir = System.getProperty("cf.path", ".");
		String filename = installdir + "/lib/" + "CFServer.properties";
		if (!direct) {
			System.setSecurityManager(new RMISecurityManager());

			SystemProperties.loadProperties(filename);
			String url = "rmi://" + SystemProperties.getString("CFServer.rmi.nameserver") + "/";
			String bindName = SystemProperties.getString("CFServer.rmi.objectname");
			// Retries with no delay until the name resolves and a test call succeeds, so it blocks
			// for as long as the server is unreachable.
			while (true) {
				try {
					engine = (CFEngine) Naming.lookup(url + bindName);
				}
				catch (Exception e) {
				}
				if (engine != null) {
					try {
						SystemUtils.printDebug(engine.test());
						break;
					}
					catch (Exception e) {
					}
				}
			}
		} else {
			try {
				// If this throws, engine stays null and the test objects below are built with
				// null.
				engine = new CFEngineImpl(filename);
			} catch (Exception e) {
    	        System.out.println("Exception " + e);
			}
		}
		get = new GetRatingTest(engine);
		itemArray = new GetItemArrayTest(engine);
		userArray = new GetUserArrayTest(engine);
		getlist = new GetRatingListTest(engine);
	}

	public ComponentTest() {
		System.setSecurityManager(new RMISecurityManager());

		String installdir = System.getProperty("cf.path", ".");
		String filename = installdir + "/lib/" + "CFServer.properties";

		SystemProperties.loadProperties(filename);
		String url = "rmi://" + SystemProperties.getString("CFServer.rmi.nameserver") + "/";

		String bindName = SystemProperties.getString("CFServer.rmi.objectname");
		while (true) {
			try {
				engine = (CFEngine) Naming.lookup(url + bindName);
			}
			catch (Exception e) {
			}
			if (engine != null) {
				try {
					SystemUtils.printDebug(engine.test());
					break;
				}
				catch (Exception e) {
				}
			}
		}
		get = new GetRatingTest(engine);
		itemArray = new GetItemArrayTest(engine);
		userArray = new GetUserArrayTest(engine);
		getlist = new GetRatingListTest(engine);
    }

	public void exit() {
		try {
			engine.shutdown();
		} catch (Exception e) {
            System.out.println("Exception " + e);
		}
	}

	/**
	 * Any first argument other than rmi, or no argument, selects the in-process mode.
	 */
	public static void main(String[] args) {
		String mode = null;
		ComponentTest test;
		if (args != null && args.length > 0)
			mode = args[0];
		if (mode != null && mode.equals("rmi"))
			test = new ComponentTest();
		else
			test = new ComponentTest(true);

		get.testSeq();
		itemArray.testSeq();
		userArray.testSeq();
		getlist.testSeq();
	
		// The remote engine is left running; only the in-process one is shut down.
		if (mode == null || !mode.equals("rmi"))
			test.exit();
    }
}
