/*
 * Holds one user's rated item ids split into a training array and a test array. generateUserSets
 * builds the split by shuffling the rated items, taking the first ones for training and the next
 * ones for testing. Serializable so the splits can be stored inside an ExperimentalDataset.
 */
package torlaren.recommender.test;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class UserSets  implements Serializable {
	private int userId;
	private int[] trainingItems;
	private int[] testItems;
	
	/**
	 * Leaves both arrays null; only generateUserSets uses it and fills them afterwards.
	 */
	private UserSets(int userId){
		this.userId = userId;
	}
	
	public UserSets(int userId, int[] trainingItems, int[] testItems) {

		this.userId = userId;
		this.testItems = testItems;
		this.trainingItems = trainingItems;
	}

	public int[] getTestItems() {
		return testItems;
	}

	public int[] getTrainingItems() {
		return trainingItems;
	}

	public int getUserId() {
		return userId;
	}

	public static UserSets generateUserSets(int userId, 
			int numberOfItemsInTrainingSet, 
			int numberOfItemsForTestingEachUser,
			List originalItemsEvaluated){
			
		UserSets userSets = new UserSets(userId);
		int[] trainingSet = new int[numberOfItemsInTrainingSet];
		int[] testSet = new int[numberOfItemsForTestingEachUser];
		
		//randomly select the training and the test set
		Collections.shuffle(originalItemsEvaluated);
		for (int j = 0; j < trainingSet.length; j++) 
			trainingSet[j] = ((Integer)originalItemsEvaluated.get(j)).intValue(); 

		for (int j = 0; j < testSet.length; j++) 
			testSet[j] =  ((Integer)originalItemsEvaluated.get(j+trainingSet.length)).intValue();
		
		userSets.trainingItems = trainingSet;
		userSets.testItems = testSet;
		return userSets;
	}
}
