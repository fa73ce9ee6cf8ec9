/*
 * Holds the result of one experiment run: an id, a time string, the algorithm name, its MAE and
 * its coverage. All five values come in through the constructor, and every one except the time can
 * be read and replaced later. Instances are Serializable, so each field is written when an object
 * is serialized.
 */
package org.valletia.algorithms.Experimental.DataBank;

import java.io.Serializable;

public class Experiment implements Serializable
{
	public Experiment(int ExperimentId,String ExperimentTime, String algName, float MAE, float Coverage){
		this.ExperimentId = ExperimentId;
		this.ExperimentTime = ExperimentTime;
		this.algName = algName;
		this.MAE = MAE;
		this.Coverage = Coverage;
	}
	
	public int getId()
	{
		return ExperimentId;
	}
	
	public String getName() {
		return algName;
	}
	
	public float getMAE() {
		return MAE;
	}
	
	public float getCoverage() {
		return Coverage;
	}

	public void setId(int new_id)
	{
		ExperimentId = new_id;
	}
	
	public void setName(String newName) {
		algName = newName;
	}
	
	public void setMAE(float newMAE) {
		MAE = newMAE;
	}
	
	public void setCoverage(float newCoverage) {
		Coverage = newCoverage;
	}
	
	/**
	 * For id 3, name "X", MAE 0.8 and coverage 0.9 this yields "[3] X\t\t\t MAE: 0.8\t\t Coverage:
	 * 0.9"; the time is not included.
	 */
	public String toString() {
		return new StringBuffer()
		.append("[").append(ExperimentId).append("] ")
		.append(algName)
		.append("\t\t\t MAE: ").append(MAE)
		.append("\t\t Coverage: ").append(Coverage).toString();
	}
	
	protected float MAE;
	protected float Coverage;
	protected String algName;
	/**
	 * Set only by the constructor; no accessor reads it.
	 */
	protected String ExperimentTime;
	private int ExperimentId;
}
