/*
 * Attaches a file handler to the root logger, using the formatter picked by logFormat, and sets
 * the "org.valletia.testing" logger to WARNING. logFormat and fileLocation are public static
 * fields, so they must be set before initLoggingSystem runs to take effect. main runs the setup
 * and then logs one message at each level as a check.
 */
package org.valletia.util;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.XMLFormatter;

/**
 * LoggingUtil - wrapper class for logger so that we can replace the logging 
 * API's without changing application source code. it also provides initLoggingSystem
 * method to initialize the system.
 *
 */
public class LoggingUtil
{
    public final static int JDK141LOGGER=0; //use JDK1.4.1 built-in logger
    public final static int LOG4J=1; //use Apache Log4j logger

    public final static int SIMPLEFORMATLOG = 0;
    public final static int XMLFORMATLOG = 1;
    public final static int LOG4JFORMATLOG=2;

    /**
     * Read only by initLoggingSystem; a value outside the three format constants leaves the
     * handler's default formatter.
     */
    public static int logFormat=SIMPLEFORMATLOG;
    
    public static String fileLocation="cfengine.log";
    private static Logger logger = Logger.getLogger("org.valletia.testing");

    public static void initLoggingSystem(){
	Handler fh=null;
	try{
	    fh = new FileHandler(fileLocation);
	}catch(IOException ioe){
	    // On failure no handler is added and the logger level is left unchanged.
	    logger.log(Level.WARNING,"logging system dosn't start properly");
	    ioe.printStackTrace();
	    return;
	}

	switch(logFormat){
	case SIMPLEFORMATLOG:
	    fh.setFormatter(new SimpleFormatter());
	    break;
	case XMLFORMATLOG:
	    fh.setFormatter(new XMLFormatter());
	    break;
	case LOG4JFORMATLOG:
		// No formatter is set here, so the FileHandler keeps its default formatter.
		break;
	}

	// Attached to the root logger, so any logger that passes records up to the root also writes to
	// the file.
	Logger.getLogger("").addHandler(fh);
	logger.setLevel(Level.WARNING);
    }

    // main method for UnitTesting
    public static void main(String args[]){
	initLoggingSystem();

	Level lev = logger.getLevel();
	// Set to ALL so every message below passes the logger; each handler still filters by its own
	// level.
	logger.setLevel(Level.ALL);
	logger.log(Level.FINEST,"old logger level is saved as "+lev);
	logger.log(Level.FINEST,"Finest logging message display ok");
	logger.log(Level.FINER,"Finer logging message display ok");
	logger.log(Level.FINE,"Fine logging message display ok");
	logger.log(Level.CONFIG,"CONFIG logging message display ok");
	logger.log(Level.INFO,"INFO logging message display ok");
	logger.log(Level.WARNING,"WARN logging message display ok");
	logger.log(Level.SEVERE,"SEVERE logging message display ok");
	
	logger.log(Level.FINE,"UnitTesting Done Successfully");
	// Restores the level saved above, which initLoggingSystem set to WARNING if it succeeded.
	logger.setLevel(lev);
    }

}
