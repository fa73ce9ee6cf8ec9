package org.valletia.test;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedList;

import org.valletia.server.CFEngine;
import org.valletia.server.SystemProperties;

/**
 * <p>Creates a bunch of TesterThread objects that run simultaneously.
 * There are two different types of TesterThread objects passed to the
 * class: TopNThread objects that get top N recommendations for a user,
 * and RateThread objects that apply ratings
 */

public class PerformanceTest {
	
    private CFEngine cfengine;

    /**
     * Looks up the engine over RMI, runs all tester threads to completion, then prints throughput
     * and the engine's statistics. Any lookup failure exits with status 1.
     */
    public PerformanceTest(){
	    // path of the properties file
	    String installdir = System.getProperty( "cf.path", ".");
	    String filename =
	        installdir + "/" + "lib/" + "CFServer.properties";
	    SystemProperties.loadProperties(filename);
	
	    // get a reference to the Collaborative Filtering object
	    String serviceName =
	        SystemProperties.getString( "CFServer.rmi.objectname" );
	    String rmiNameserver =
            SystemProperties.getString( "CFServer.rmi.nameserver" );
        String url = "rmi://" + rmiNameserver + "/" + serviceName;
        try {
            cfengine = (CFEngine)Naming.lookup( url );
        } catch (NotBoundException e) {
            System.err.println( "No such service " + serviceName +
                    " registered with RMI on " + rmiNameserver );
            e.printStackTrace();
            fatalError();
        } catch (MalformedURLException e) {
            System.err.println( "URL is malformed: " + url );
            e.printStackTrace();
            fatalError();
        } catch (RemoteException e) {
            e.printStackTrace();
            fatalError();
        }

    LinkedList<Thread> threadList = new LinkedList<Thread>();
        // top N tests
    int numTopNsPerThread = 500;
    // One thread making 500 top-N calls.
    int numTopNThreads = 1;
    
        for(int i=0; i<numTopNThreads; i++) {
                // Users are drawn from 501 up to 939, since the upper bound is excluded.
                Thread t = new RandomTopNThread(cfengine,
                    "TopN Thread" + i, 501, 940,numTopNsPerThread);
            threadList.add(t);
        }

		// rating tests
        int numRatingsPerThread = 500;
		// With zero rating threads this loop adds nothing, so the printed rate covers only top-N
		// calls.
		int numRatingsThreads = 0;
        for(int i=0; i<numRatingsThreads; i++) {
            Thread t = new RandomRateThread(cfengine,
                "Rating Thread " + i, 1, 940, 1, 1000,
                numRatingsPerThread);
            threadList.add(t);
        }

		// fire off all threads
        Iterator<Thread> iter = threadList.iterator();
        // Timing starts before the threads are started, so thread startup counts toward the
        // elapsed time.
        long startTime = System.currentTimeMillis();
		while(iter.hasNext()) {
			Thread thread = iter.next();
			thread.start();
		} // end while

		// wait for all the threads to complete
        boolean complete = false;
		// Join every thread. An interrupt ends the program with status 1.
		while(!complete) {
			try {
				iter = threadList.iterator();
				while(iter.hasNext()) {
					Thread thread = iter.next();
					thread.join();
				} // end while
				complete = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
				fatalError();
			} // end try
		} // end while

		// output performance results
        long finishTime = System.currentTimeMillis();
        // Calls per second = 1000 * calls / elapsed ms, using integer division. For example, 500
        // calls in 2500 ms prints 200.
        System.out.println( "TopN Rate Across All threads: " +
          ((1000 * (numTopNsPerThread * numTopNThreads)) /
          (finishTime - startTime)) + " per second");

        System.out.println("CFEngine Statistics");
        try {
	        System.out.println(cfengine.getStatistics());
    	} catch (RemoteException e) {
    		e.printStackTrace();
    		System.exit(1);
    	} // end try
	} // end PerformanceTest()

	private void fatalError() {
		System.exit(1);
	} // end fatalError()

    public static void main( String[] args ) {
        new PerformanceTest();
    } // end main()

} // end PerformanceTest
