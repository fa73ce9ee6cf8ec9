package org.valletia.server;

import java.util.Iterator;

/**
 * class SynIntHashMap - Simple synchronized class.</br></br>
 * 
 * This is a wrapper class containing simple synchronize methods for
 * working with IntHashMap.
 * 
 */
public class SynIntHashMap {

	private IntHashMap map;
	
	public SynIntHashMap(IntHashMap map) {
		this.map = map;
	}
	
	/**
	 * calls actual get method but synchronized
	 * @param key
	 * @return
	 */
	public synchronized Object get(int key){
		return(map.get(key));
	}

	/**
	 * calls actual put method but synchronized
	 * @param key
	 * @param value
	 * @return
	 */
	public synchronized Object put(int key, Object value){
		return(map.put(key,value));
	}
	
	/**
	 * calls actual size method but synchronized
	 * @return
	 */
	public synchronized int size(){
		return(map.size());
	}
	
	/**
	 * calls actual iterator method but synchronized
	 * @return
	 */
	public synchronized Iterator iterator(){
		return(map.iterator());
	}

	/**
	 * calls actual containsKey method but synchronized
	 * @param key
	 * @return
	 */
	public synchronized boolean containsKey(int key){
		return(map.containsKey(key));
	}

	/**
	 * calls actual remove method with synchronization
	 * 
	 * @param key
	 * @return
	 */
	public synchronized Object remove(int key){
		return(map.remove(key));
	}
}
