/*
 * Load-tests a remote engine that it looks up over RMI. For about 700,000 ms it runs rounds: each
 * round builds a fresh batch of top-N and rating worker threads, starts them all, and joins every
 * one before the next round begins. The round count then gives an estimated rating throughput. The
 * engine's own statistics are printed last. Any lookup, interrupt or remote failure ends the JVM
 * with exit status 1.
 */
package org.valletia.test;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedList;

import org.valletia.server.CFEngine;

public class ResampleTest  {

	private CFEngine cfengine;

	public ResampleTest() {

		System.out.println("start");
        String serviceName = "cfengine";
        String rmiNameserver = "localhost";
        
        String url = "rmi://" + rmiNameserver + "/" + serviceName;

        try {
            // Every failed lookup calls fatalError, which exits, so cfengine is non-null whenever
            // the test loop runs.
            cfengine = (CFEngine) Naming.lookup(url);
        } catch (NotBoundException e) {
            System.err.println("No such service " + serviceName + " registered with RMI on " + rmiNameserver);
            e.printStackTrace();
            fatalError();
        } catch (MalformedURLException e) {
            System.err.println("URL is malformed: " + url);
            e.printStackTrace();
            fatalError();
        } catch (RemoteException e) {
            e.printStackTrace();
            fatalError();
        }
        
        Thread thread;

        long startTime = System.currentTimeMillis();
        
        final int numRatingsPerThread = 100;
        final int numRatingsThreads = 2;
        final int numRemoveRatingsPerThread = 100;
        final int numRemoveRatingsThreads = 2;
        final int numTopNsPerThread = 100;
        final int numTopNThreads = 2;
        final int numTopNsByTypePerThread = 100;
        final int numTopNByTypeThreads = 4;
        final int numPredictPerThread = 100;
        final int numPredictThread = 4;
		
        LinkedList threadList = new LinkedList();
		int rounds = 0;
		// The deadline is checked only between rounds, so the last round can run past 700,000 ms;
		// finishTime includes that overrun.
		while (System.currentTimeMillis() < startTime  + 700000) {
			rounds++;

			// Drop the threads of the previous round, they cannot be started again
			threadList.clear();

			// Create threads
			for (int i=0; i<numTopNThreads; i++){
				thread = new RandomTopNThread(cfengine,"TopN Thread"+i,501,940,numTopNsPerThread);
				threadList.add(thread);
			}
			for (int i=0; i<numRatingsThreads; i++){
				thread = new RandomRateThread(cfengine,"Rating Thread "+i,1,940,1,1682,numRatingsPerThread);
				threadList.add(thread);
			}
			for (int i=0; i<numRemoveRatingsThreads; i++){
			}

			
			// Execute all threads
			Iterator iter = threadList.iterator();
			while (iter.hasNext()) {
				thread = (Thread) iter.next();
				thread.start();
			}

			// Wait for all threads to end
			boolean complete = false;
			// The catch exits the JVM, so in practice one pass over the list either joins every
			// thread or ends the program.
			do {
				try {
					iter = threadList.iterator();
					while (iter.hasNext()) {
						thread = (Thread) iter.next();
						thread.join();
						// The cast needs every thread in the list to extend TesterThread; a plain
						// Thread here would throw ClassCastException after it joined.
						System.out.println("Thread " + ((TesterThread) thread).threadName + " joined");
					}

					complete = true;
				} catch (InterruptedException e) {
					e.printStackTrace();
					fatalError();
				}
			} while (!complete);

		}
		
		long finishTime = System.currentTimeMillis();
		// Counts only rating operations, 200 per round here (2 threads times 100). For example,
		// 5000 rounds in 700,000 ms gives 1000 * 5000 * 200 / 700000 = 1428 per second. The 1000L
		// keeps the product in long arithmetic so it cannot overflow int.
		System.out.println("Rating threads: " + ((1000L * rounds * (numRatingsPerThread * numRatingsThreads)) / (finishTime - startTime)) + " per second");
		
		System.out.println("CFEngine Statistics");
		try {
			System.out.println(cfengine.getStatistics());
		} catch (RemoteException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
    private void fatalError() {
        System.exit(1);
    }
	
	public static void main(String args []) {
		new ResampleTest();
	}
	

}
