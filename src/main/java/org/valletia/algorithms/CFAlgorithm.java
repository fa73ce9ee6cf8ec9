package org.valletia.algorithms;

import java.sql.SQLException;

import org.valletia.server.ItemPrediction;
import org.valletia.server.Stats;

/**
 * This is the interface that all collaborative algorithms
 * implement. It defines methods that must be implemented by the individual
 * algorithms.
 * 
 */
public interface CFAlgorithm {

	/**
	 * Predict the rating that a given user would give to a given item.
	 * @param userID The user id
	 * @param itemID The id of the item to predict the rating for
	 * @return An ItemPrediction object representing the prediction
	 */
	public ItemPrediction predictRating(int userID, int itemID) throws CFNotImplementedException;

	/**
	 * Returns an array of item predictions, which represent the top
	 * recommendations for a given user.
	 * 
	 * @param userID The user id
	 * @param numberOfRecommendations The maximum number of recommendations
	 */
	public ItemPrediction[] getRecommendations(int userID, int numberOfRecommendations) throws SQLException, CFNotImplementedException;

	/**
	 * Returns the name of the algorithm that implemented this interface.
	 * @return The algorithm name
	 */
	public abstract String toString();

	/**
	 * Returns the average time taken to generate a given prediction.
	 * @return The prediction time
	 */
	public long getAveragePredictionTime() throws CFNotImplementedException;
	
	/**break down the time spent in each step of the recommendation*/
	public Stats getTimeStats();

	/**
	 * User profile was updated and the recommender algorithm should update it too.
	 * @param userId
	 */
	public void updateUser(int userId) throws CFNotImplementedException;
	
	/**
	 * Gets the top n recommended itens that are from the informed type
	 * @param userID userId
	 * @param numberOfRecommendations numberOfRecommendations
	 * @param item_Type item_Type
	 * @return the recommended items
	 */
	public ItemPrediction[] getRecommendationsByType(int userID, int numberOfRecommendations, int item_Type) throws SQLException, CFNotImplementedException;

	
}
