/*
 * Keeps the state for tuning an algorithm's parameters: the best MAE seen, the parameter set that
 * produced it, a list of test ratings, an array of randomly drawn test ratings and the DataManager
 * they come from. Each constructor and method here throws a java.lang.Error as soon as it is
 * called. No AlgorithmTuner can therefore be built, and tune never returns a MutableParameterSet.
 * Callers that catch only Exception will not intercept these throws, because Error lies outside
 * the Exception hierarchy.
 */
package org.valletia.algorithms.Experimental.tuning;

import java.util.ArrayList;

import org.valletia.server.DataManager;
import org.valletia.server.ItemRating;

public class AlgorithmTuner {
	/**
	 * Paired with bestParams as the score of the best set found; nothing shown assigns either
	 * field.
	 */
	float bestMAE;
	MutableParameterSet bestParams;
	ArrayList testRatings;
	ItemRating[] randomTestSet;
	DataManager dataMgr;

	int VERSION;
	
	/**
	 * Throws Error at once, so none of the fields above is ever initialised and dataMgr, filename
	 * and testSetWhereClause are not used.
	 */
	public AlgorithmTuner(DataManager dataMgr, String filename, String testSetWhereClause)
	{
		throw new Error("Unresolved compilation problems: \n\tCFAlgorithm cannot be resolved (or is not a valid type) for the field AlgorithmTuner.bestAlg\n\tType mismatch: cannot convert from double to float\n\tCFAlgorithm cannot be resolved or is not a type\n\tPopAlgorithm cannot be resolved or is not a type\n\tSystemConstants cannot be resolved\n\tbestAlg cannot be resolved\n\tBoostedPearsonAlgorithm cannot be resolved or is not a type\n\tCFAlgorithm cannot be resolved or is not a type\n\tbestAlg cannot be resolved\n\tbestAlg cannot be resolved\n\tCFAlgorithm cannot be resolved or is not a type\n\tBoostedPearsonAlgorithm cannot be resolved or is not a type\n\tType mismatch: cannot convert from double to float\n\tType mismatch: cannot convert from double to float\n\tbestAlg cannot be resolved\n\tbestAlg cannot be resolved\n\tbestAlg cannot be resolved\n\tbestAlg cannot be resolved\n\tbestAlg cannot be resolved\n\tbestAlg cannot be resolved\n\tCFAlgorithm cannot be resolved (or is not a valid type) for the parameter alg1 of the method compAlgsv2\n\tCFAlgorithm cannot be resolved (or is not a valid type) for the parameter alg2 of the method compAlgsv2\n\tCFAlgorithm cannot be resolved (or is not a valid type) for the parameter alg of the method getMAE\n\tCFAlgorithm cannot be resolved (or is not a valid type) for the parameter alg1 of the method compAlgs\n\tCFAlgorithm cannot be resolved (or is not a valid type) for the parameter alg2 of the method compAlgs\n\tCFAlgorithm cannot be resolved (or is not a valid type) for the parameter alg1 of the method compAlgsv1\n\tCFAlgorithm cannot be resolved (or is not a valid type) for the parameter alg2 of the method compAlgsv1\n\tSystemConstants cannot be resolved\n\tSystemConstants cannot be resolved\n\tType mismatch: cannot convert from double to float\n\tCFAlgorithm cannot be resolved (or is not a valid type) for the parameter alg of the method printMAE\n\tSystemConstants cannot be resolved\n\tCFAlgorithm cannot be resolved (or is not a valid type) for the parameter alg of the method testOne\n\tItemRatingComparable cannot be resolved (or is not a valid type) for the parameter testRating of the method testOne\n\tSystemConstants cannot be resolved\n\tSystemConstants cannot be resolved\n");
	}

	/**
	 * Takes a clause for selecting test ratings but throws Error without reading it or touching
	 * testRatings or randomTestSet.
	 */
	public void fillTestSet(String testSetWhereClause)
	{
		throw new Error("Unresolved compilation problems: \n\tCFAlgorithm cannot be resolved or is not a type\n\tPopAlgorithm cannot be resolved or is not a type\n\tSystemConstants cannot be resolved\n");
	}

	/**
	 * Declared to return the best MutableParameterSet, but it throws Error before producing one.
	 */
	public MutableParameterSet tune()
	{
		throw new Error("Unresolved compilation problems: \n\tbestAlg cannot be resolved\n\tBoostedPearsonAlgorithm cannot be resolved or is not a type\n\tCFAlgorithm cannot be resolved or is not a type\n\tbestAlg cannot be resolved\n\tbestAlg cannot be resolved\n\tCFAlgorithm cannot be resolved or is not a type\n\tBoostedPearsonAlgorithm cannot be resolved or is not a type\n\tType mismatch: cannot convert from double to float\n\tType mismatch: cannot convert from double to float\n\tbestAlg cannot be resolved\n\tbestAlg cannot be resolved\n\tbestAlg cannot be resolved\n\tbestAlg cannot be resolved\n\tbestAlg cannot be resolved\n\tbestAlg cannot be resolved\n");
	}

        /**
         * Throws Error without changing bestMAE.
         */
        public void initMAE()
        {
    	 throw new Error("Unresolved compilation problem: \n");
        }
       
         /**
          * Package-private; throws Error instead of returning an ItemRating.
          */
         ItemRating getRandomRating() {
    	 throw new Error("Unresolved compilation problem: \n");
         }

}
