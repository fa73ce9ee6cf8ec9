/*
 * Declares the remote operations that clients call over RMI on the collaborative filtering engine:
 * reading, writing and removing ratings, predictions, recommendations, id allocation, statistics
 * and shutdown. Each method throws RemoteException as Remote requires. In CFEngineImpl, each list
 * variant works through its entries in order and stops at the first illegal one, reporting that
 * entry's index in CFIllegalListParameterException.
 */
package org.valletia.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote operations of the collaborative filtering engine, as clients
 * reach them through CFEngineImpl_Stub.
 */
public interface CFEngine extends Remote {

	/**
	 * In CFEngineImpl this is the value that a missing rating or a prediction for an id above the
	 * known maximum carries.
	 */
	public float getErrRating() throws RemoteException;

	public ItemRating[] getItemRatingList(int itemId)
		throws RemoteException, CFIllegalParameterException;

	public float getMaxRating() throws RemoteException;

	public float getMinRating() throws RemoteException;

	public int getNextItemId()
		throws RemoteException, CFInternalErrorException;

	public int getNextUserId()
		throws RemoteException, CFInternalErrorException;

	public ItemPrediction getPredictedRating(int userId, int itemId)
		throws RemoteException, CFIllegalParameterException, CFInternalErrorException;

	public ItemPrediction[] getPredictedRatingList(int userId, int[] itemIds)
		throws RemoteException, CFIllegalListParameterException, CFInternalErrorException;

	public ItemRating getRating(int userId, int itemId)
		throws RemoteException, CFIllegalParameterException, CFInternalErrorException;

	public ItemRating[] getRatingList(int userId, int[] itemIds)
		throws RemoteException, CFIllegalListParameterException, CFInternalErrorException;

	/**
	 * CFEngineImpl computes the cached top-N list again when it is missing or the user has added
	 * ratings, then returns numRecs entries from offset.
	 */
	public ItemPrediction[] getRecommendations(int userId, int numRecs, int offset)
		throws RemoteException, CFIllegalParameterException, CFInternalErrorException;

	public ItemPrediction[] getRecommendationsByType(int userId, int numRecs, int offset, int typeId)
		throws RemoteException, CFIllegalParameterException, CFInternalErrorException;

	public String getStatistics() throws RemoteException;

	public ItemRating[] getUserRatingList(int userId)
		throws RemoteException, CFIllegalParameterException;

	public void removeRating(int userId, int itemId)
		throws RemoteException, CFIllegalParameterException, CFInternalErrorException;

	public void removeRatingList(int userId, int[] itemIds)
		throws RemoteException, CFIllegalListParameterException, CFInternalErrorException;

	public void setRating(int userId, int itemId, float rating)
		throws RemoteException, CFIllegalParameterException, CFInternalErrorException;

	/**
	 * In CFEngineImpl, ratings before an illegal entry stay stored when the exception is thrown.
	 */
	public int setRatingList(ItemRating[] ratings)
		throws RemoteException, CFIllegalListParameterException, CFInternalErrorException;

	/**
	 * CFEngineImpl returns before the server stops, because the flush runs on its own thread.
	 */
	public void shutdown() throws RemoteException;

	public String test() throws RemoteException;
}
