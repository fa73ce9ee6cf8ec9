/*
 * Load-test thread that applies count random ratings through the engine, then prints the elapsed
 * time and rate. The user range and count go to TesterThread, the item range is kept here, and the
 * rating bounds are fetched from the engine once at construction.
 */
package org.valletia.test;

import java.rmi.RemoteException;

import org.valletia.server.CFEngine;
import org.valletia.server.CFException;

/**
 * Subclass of TesterThread that applies random ratings rather than getting recommendations
 *
 */

public class RandomRateThread extends TesterThread {
	private int minItemid;
	private int maxItemid;
	private float minRating;
	private float maxRating;

	RandomRateThread(CFEngine cfengine, String threadName, int minUserid,
	    int maxUserid, int minItemid, int maxItemid, int count) {
	    super(cfengine, threadName, minUserid, maxUserid, count);
	    this.minItemid = minItemid;
	    this.maxItemid = maxItemid;
        // Failing to read either bound ends the whole process.
        try {
            minRating = cfengine.getMinRating();
        } catch (RemoteException e) {
            e.printStackTrace();
            System.exit(1);
        } // end try
        try {
            maxRating = cfengine.getMaxRating();
        } catch (RemoteException e) {
            e.printStackTrace();
            System.exit(1);
        } // end try
	} // end RandomRateThread()

	public void run() {
		long startTime = System.currentTimeMillis();
		int userid, itemid;
		float rating;
		for(int i=0; i<count; i++) {
			// Math.random is below 1, so ids run from the minimum to one below the maximum.
			userid = (int) (minUserid + ((maxUserid - minUserid) * Math.random()));
			itemid = (int) (minItemid + ((maxItemid - minItemid) * Math.random()));
			// The cast truncates to whole ratings, e.g. bounds 1 and 5 with a draw of 0.7 give
			// 3.8, sent as 3.
			rating = (int) (minRating + ((maxRating - minRating) * Math.random()));
			try {
				cfengine.setRating(userid, itemid, rating);
			} catch (RemoteException e) {
				e.printStackTrace();
				fatalError();
			} catch (CFException e) {
				e.printStackTrace();
				fatalError();
			} // end try
		} // end for
		System.out.println( " total number of ratings = " + count);
		long stop = System.currentTimeMillis();
		long length = stop-startTime;
		System.out.println( "Total time = " + length + "ms\n\n" );
		float rate = count / ((float)length/1000);
		System.out.println( "Rate: " + rate + " ratings per second");
	} // end run()
} // end RandomRateTread
