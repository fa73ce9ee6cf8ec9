/*
 * Base for load-test worker threads: it holds the shared remote engine, a user-id range, an
 * operation count, and a public name that the driver prints after joining.
 */
package org.valletia.test;

import org.valletia.server.CFEngine;

public class TesterThread extends Thread {

	protected int minUserid;
	protected int maxUserid;
	protected int count;
	public String threadName;
	protected CFEngine cfengine;
	
	public TesterThread(){
		
	}
	
	public TesterThread(CFEngine cfengine, String threadName, int minUserid, int maxUserid, int count){
		this.maxUserid = maxUserid;
		this.minUserid = minUserid;
		this.count = count;
		this.threadName = threadName;
		this.cfengine = cfengine;
	}

    protected void fatalError() {
        System.exit(1);
    }
}
