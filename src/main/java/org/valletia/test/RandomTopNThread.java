/*
 * Load-test thread that requests recommendations for count random users, then prints the total
 * time and requests per second; the user range and count are held by TesterThread.
 */
package org.valletia.test;

import java.rmi.RemoteException;

import org.valletia.server.CFEngine;
import org.valletia.server.CFException;

/**
 * Subclass of TesterThread that does getRecommendations rather than applying ratings
 *
 */  

public class RandomTopNThread extends TesterThread {

	public RandomTopNThread(CFEngine cfengine, String threadName,
	    int minUserid, int maxUserid, int count) {
	    super(cfengine, threadName, minUserid, maxUserid, count);
	} // end RandomTopNThread()
    
    public void run() {
		long startTime = System.currentTimeMillis();
		int userid;
		for(int i=0; i<count; i++) {
			// Ids run from minUserid up to one below maxUserid, because Math.random is below 1.
			userid = (int) (minUserid + ((maxUserid - minUserid) * Math.random()));
			try {
				cfengine.getRecommendations( userid, 10, 0 );
			} catch (RemoteException e) {
				e.printStackTrace();
				fatalError();
			} catch (CFException e) {
				e.printStackTrace();
				fatalError();
			} // end try
		} // end for
		System.out.println( " total number of recommendations = " + count);
		long stop = System.currentTimeMillis();
		long length = stop-startTime;
		System.out.println( "Total prediction time = " + length + "ms\n\n" );
		// Seconds are taken as a float, e.g. 500 requests in 2000 ms give 250 per second.
		float rate = count / ((float)length/1000);
		System.out.println( "Rate: " + rate + " topNs per second");
        System.out.println("Exiting child thread." );
	} // end run()
} // end RandomTopNThread
