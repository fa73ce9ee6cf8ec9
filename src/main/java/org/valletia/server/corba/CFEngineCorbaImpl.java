/*
 * Exposes the engine's remote operations by loading a configuration file, creating a rating
 * algorithm by reflection from a configured class name, and handing that object to a DataManager.
 * Rating calls pass through to the DataManager, and IllegalArgumentException is turned into the
 * CORBA-style CFIllegalParam or CFIllegalListParam exceptions. The info methods read rating bounds
 * from the loaded properties, and several operations only report "not implemented". The
 * two-argument constructor loads properties without building a DataManager.
 */
package org.valletia.server.corba;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.omg.CORBA.ORB;
import org.valletia.server.DataManager;
import org.valletia.server.SystemProperties;
import org.valletia.server.SystemUtils;
import org.valletia.server.corba.CFEngineCorbaPackage.*;

public class CFEngineCorbaImpl {
	private ORB orb;
	private String host;

	private DataManager dataMgr;
	
	/**
	 * Holds the class named by "CFEngine.raw.Algorithm"; newAlgObj is the instance built from it
	 * and passed to the DataManager.
	 */
	public Class algorithm;
	public Object newAlgObj;
	
	public CFEngineCorbaImpl (ORB orb) throws CFInternalError {
		super();
		this.orb = orb;
		// Two-step lookup: the configured value names a JVM system property, and that property's
		// value is the path of the properties file.
		String resourceFileName = System.getProperty(SystemProperties.getString("CFEngine.Server.config_filename"));
		
		// Must run before the getString calls below, because they read the property set installed
		// here, which falls back to JVM system properties.
		SystemProperties.loadProperties(resourceFileName);

		String algorithmName = SystemProperties.getString("CFEngine.raw.Algorithm");
		
		try {
			algorithm = Class.forName(algorithmName);
		}
		catch(ClassNotFoundException ex) {
			SystemUtils.printDebug("CFEngineCorbaImpl:Cannot find/load requested class - error:"+ex.getMessage());
			// A missing class stops the whole process here rather than throwing to the caller.
			System.exit(-1);
		}
		
		if ((algorithm == null)) {
			String msg="Cannot find/load requested class";
			SystemUtils.printDebug("CFEngineCorbaImpl:"+msg);
		    throw new CFInternalError(msg);
		}
		
		// The algorithm class needs a public constructor taking (Class, String, String); the
		// resource file path and the "CFEngine.serial.component" value are its two string
		// arguments.
		try {
			// obtain a reference to the actual constructor
			Constructor constructor
			 = algorithm.getConstructor(new Class[] {Class.class, String.class, String.class });
			
			// create the object; failures inside the called constructor
			// arrive wrapped in an InvocationTargetException
			 newAlgObj = constructor.newInstance(new Object[] {
					 algorithm.getClass(), resourceFileName,
					 SystemProperties
								.getString("CFEngine.serial.component") });
			}
		catch(NoSuchMethodException ex){
			// Each reflection failure is logged and rethrown as CFInternalError, with the cause's
			// message also copied into the public message field.
			SystemUtils.printDebug("CFServerEngine:Error:Cannot find method in the class instance"+ex.getMessage());
			CFInternalError ex1;
			ex1 = new CFInternalError(ex.getMessage());
			ex1.message = ex.getMessage();
			throw ex1;
		}
		catch(InvocationTargetException ex){
			// Unwraps the exception thrown inside the algorithm constructor, so the caller sees
			// that exception's message rather than the wrapper's.
			SystemUtils.printDebug("CFServerEngine:Error:Cannot find method in the class instance"+ex.getTargetException());
			CFInternalError ex1;
			ex1 = new CFInternalError(ex.getTargetException().getMessage());
			ex1.message = ex.getTargetException().getMessage();
			throw ex1;
		}
		catch(InstantiationException ex_inst){
			SystemUtils.printDebug("CFServerEngine:Error:The requested class object is or declared abstract:"+ex_inst.getMessage());
			CFInternalError ex1;
			ex1 = new CFInternalError(ex_inst.getMessage());
			ex1.message = ex_inst.getMessage();
			throw ex1;
		}
		catch(IllegalAccessException ex_acc){
			SystemUtils.printDebug("CFServerEngine:Error:Illegal access to the constructor:"+ex_acc.getMessage());
			CFInternalError ex1;
			ex1 = new CFInternalError(ex_acc.getMessage());
			ex1.message = ex_acc.getMessage();
			throw ex1;
		}
				
		// Reached only when the algorithm object was created, so the DataManager always gets a
		// constructed instance here.
		dataMgr = new DataManager(newAlgObj);
	}

	/** loads the properties from the given file; no algorithm is instantiated */
	public CFEngineCorbaImpl (String propertiesFilename, ORB orb) {
		// Leaves dataMgr null, so setRating on an object built this way throws CFInternalError.
		super();
		this.orb = orb;
		SystemProperties.loadProperties(propertiesFilename);
	}
    
	// ----------------------------- interface to public corba methods----------------------------------
	
	/**
	 * Method label : "test"
	 * 
	 * @return a short message about the test method
	 */
	public String test() {
		return "method test not implemented by Robin";
	}

	/**
	 * Method label : "setRating"
	 * 
	 * @return void
	 * @throws CFIllegalParam,
	 *             CFInternalError
	 */
	public void setRating(int user, int item, float ratingValue)
			throws CFIllegalParam, CFInternalError {
		// A null manager means the reflection constructor was not used.
		if (dataMgr != null) {
			try{
				dataMgr.setRating(user, item, ratingValue);
			} catch (IllegalArgumentException ex){
				CFIllegalParam ex1;
				ex1 = new CFIllegalParam(ex.getMessage());
				ex1.message = ex.getMessage(); 
				throw ex1;	
			} catch (CFInternalError ex1){
				throw ex1;				
			}
		} else {
			String msg="Data Manager not initialized";
			SystemUtils.printDebug("CFEngineCorbaImpl:setRating:"+msg);
			throw new CFInternalError(msg);
		}
	};

	/**
	 * Method label : "removeRating"
	 * 
	 * @return void
	 * @throws CFIllegalParam
	 */
	public void removeRating(int user, int item) throws CFIllegalParam {
		// Invalid arguments reported by the manager reach the caller as CFIllegalParam carrying
		// the same message.
		try{
			dataMgr.removeRating(user, item);
		} catch (IllegalArgumentException ex){
			CFIllegalParam ex1;
			ex1 = new CFIllegalParam(ex.getMessage());
			ex1.message = ex.getMessage();
			throw ex1;
		}
	};

	/**
	 * Method label : "removeRatingList"
	 * 
	 * @return void
	 * @throws CFIllegalListParam
	 */
	public void removeRatingList(int user, int[] itemIDs)
			throws CFIllegalListParam {
		// Same translation as removeRating, but to the list-specific exception type.
		try{
			dataMgr.removeRatingList(user, itemIDs);
		} catch (IllegalArgumentException ex){
			CFIllegalListParam ex1;
			ex1 = new CFIllegalListParam(ex.getMessage());
			ex1.message = ex.getMessage();
			throw ex1;
		}
	};

	/**
	 * Method label : "shutdown"
	 * 
	 * @return void
	 */
	public void shutdown() {
		// Ends the JVM with status 0; the call does not return to the remote client.
		System.exit(0);
		return;
	};

	// -------------- info methods

	public float getMaxRating() {
		//----------------------- important information there for ml - movielens only
		String mlFileName = SystemProperties.getString("CFEngine.raw.filename", "u.data");
		// With no "CFEngine.raw.filename" set, the default "u.data" matches, so 5.0 is returned
		// and "CFServer.db.maxRating" is never read.
		if(mlFileName.startsWith("u.")) {
			return  (float) 5.0 ;
		}
		
		return(SystemProperties.getFloat("CFServer.db.maxRating", (float) 5.0));
	};

	public float getMinRating() {
		//----------------------- important information there for ml - movielens only
		String mlFileName = SystemProperties.getString("CFEngine.raw.filename", "u.data");
		// Same filename test as getMaxRating: a name such as "u.data" gives 1.0 regardless of
		// "CFServer.db.minRating".
		if(mlFileName.startsWith("u.")) {
			return  (float) 1.0 ;
		}
		
		return(SystemProperties.getFloat("CFServer.db.minRating", (float) 1.0));
	};

	/**
	 * A fixed value, not read from configuration.
	 */
	public float getErrRating() {
		//----------------------- important information there for ml - movielens only
		return((float) -99.0);		
	};

	/**
	 * Method label : "getNextUserId"
	 * 
	 * @return int generated unused user id
	 */
	public int getNextUserId() throws CFInternalError {
		// Always throws; callers get CFInternalError instead of an id.
		String msg = "not implemented";
		SystemUtils.printDebug("CFEngineCorbaImpl:getNextUserId:"+msg);
		throw new CFInternalError(msg);
	}

	/**
	 * Method label : "getNextItemId"
	 * 
	 * @return int generated unused item id
	 */
	public int getNextItemId() throws CFInternalError {
		String msg = "not implemented";
		SystemUtils.printDebug("CFEngineCorbaImpl:getNextItemId:"+msg);
		throw new CFInternalError(msg);
	}

	/**
	 * Method label : "getStatistics"
	 * 
	 * @return String engine statictics
	 */
	public String getStatistics() {
		return "not implemented";
	};

	private static Method findpredictRating(Class clazz) throws Exception {
		return null;
	}

	private static Method findgetRecommendations(Class clazz) throws Exception {
		return null ;
}

	private static Method findgetRecommendationsByType(Class clazz) throws Exception {
		return null;
	}

}
