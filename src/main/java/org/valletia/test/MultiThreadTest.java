package org.valletia.test;

import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.util.Random;

import org.valletia.server.CFEngine;
import org.valletia.server.CFEngineImpl;
import org.valletia.server.SystemProperties;
import org.valletia.server.SystemUtils;

/**
 * <p>Performance testing from multithreaded calls 
 */

public class MultiThreadTest {

	/**
	 * Static so main can pass the engine to each CFOperation after the constructor has set it.
	 */
	private static CFEngine engine = null;
	
	/**
	 * With direct true the engine is built in this process from the properties file. Otherwise it
	 * is looked up through RMI.
	 */
	public MultiThreadTest( boolean direct ){

        // read properties from the file
        String installdir = System.getProperty( "cf.path", ".");
        String filename = installdir +
            	"/" + "lib/" + "CFServer.properties";
            
        if ( !direct ) {
	        // get a reference to the Collaborative Filtering object
	        
	        System.setSecurityManager( new RMISecurityManager() );
	
	        // set up RMI parameters
	        SystemProperties.loadProperties( filename );
	        String nameserver =
				SystemProperties.getString( "CFServer.rmi.nameserver" );
			String name = "rmi://" + nameserver + "/";
			String bindingName =
				SystemProperties.getString( "CFServer.rmi.objectname" );
 	
	        // get a reference to the CFEngine, retrying until it answers
	        while (true) {
		        try {
		        	engine = (CFEngine) Naming.lookup(name + bindingName);
		        } catch (Exception e){
		        }
		        
		        // A lookup can succeed while the server does not answer, so test() must also
		        // succeed before returning. Both failures are swallowed and the loop repeats with
		        // no delay and no limit.
		        if (engine != null) {
		        	try {
	                    SystemUtils.printDebug(engine.test());
	                    return;
		        	}catch (Exception e){
		        	}
		        }
	        }
		
	    } else {
	    	try {
	    		engine = new CFEngineImpl( filename );
	    	}catch (Exception e){
	        	System.out.println("Exception " + e);
	    	}
	    }

	}
	
	
	public static void main( String[] args ){
		
		String mode = null;
        if ( args != null && args.length > 0 ) {
            mode = args[0];
        }

        // connect through RMI or create the engine directly
        if ((mode != null) && (mode.equals( "rmi" ))) {
        	new MultiThreadTest( false );
        } else {
        	new MultiThreadTest( true );
        }
		
        // Set the number of threads ( default = 10 )
        int nThread = 10;
        
        // Set the default running time to 30 minutes.
        int minutes = 60000;
        long time = 30 * minutes;
        
        if ( args != null && args.length > 1 ){
        	try {
        		nThread = Integer.parseInt( args[1] );
        		// The third argument is in minutes. A bad number in either argument ends the run
        		// before any thread starts.
        		if ( args.length > 2 ) time = Integer.parseInt( args[2] ) * minutes;
        	}
        	catch( NumberFormatException nfe ){
	            System.out.println( "Exception" + nfe );
	            return;        		
        	} 
        }

        // Assign operation to multithreading.
        CFOperation[] operations = new CFOperation[nThread];
        Thread[] threads = new Thread[nThread];
        for ( int i = 0; i < operations.length; i ++ ){
        	operations[i] = new CFOperation( engine, i + "" );
			threads[i] = new Thread ( operations[i] );
			
			// Setting the demon for the threading, if the threading runs
			// over "time", system will exit automatically
			threads[i].setDaemon( true );
			threads[i].start();
		}
        
        Random rand = new Random();
        Random rand2 = new Random();
        long start = System.currentTimeMillis();
		
 		Runtime rt = Runtime.getRuntime();
 		System.out.println( "Total memory = " + 
					      rt.totalMemory() + 
                            ", free memory = " +
				       rt.freeMemory() );
 		
 		System.out.println();
 		System.out.println( "   Testing for " + nThread + " thread. And run " + time/minutes + " minutes." );
 		System.out.println( "--------------------------------------------------------" );

 		// Running time controller. 
        while ( System.currentTimeMillis() <= start + time ){
        	for ( int k = 0; k < operations.length; k ++ ){
    	        // User ids run 1..940, like the other load drivers', and operation codes 0..16.
    	        int user = 1 + rand.nextInt( 940 );
    	        int op = rand2.nextInt( 17 );
    
    	        // Poll every 25 ms until operation k reports idle before handing it the next
    	        // request.
    	        while( operations[k].isBusy() ){
    				try {
    					Thread.sleep(25);
    				} catch (InterruptedException e) {
    					System.out.println(e);
    				}
    	        }
        		operations[k].doDBop(user, op);
        	}
        }
        System.out.println( "Finish threading" );
        
		// After the time limit, wait for requests still in flight so the memory figures and
		// shutdown come after them.
		for ( int i = 0; i < operations.length; i ++ ){
	       	while( operations[i].isBusy() ){
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					System.out.println(e);
				}
	       	}
	    }
	
		Runtime rtEnd = Runtime.getRuntime();
 		System.out.println( "Total memory = " + 
					     rtEnd.totalMemory() + 
                           ", free memory = " +
				       rtEnd.freeMemory() );
 		
        // Only an engine created in this process is shut down. A remote server keeps running.
        if ((mode == null) || !(mode.equals( "rmi" ))) {
            // shut down the local engine
            try {
            	engine.shutdown();
            }catch (Exception e){
                System.out.println( "Exception " + e );
            }
        }
	}
}
