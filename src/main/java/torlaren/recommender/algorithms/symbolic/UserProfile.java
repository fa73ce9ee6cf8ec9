package torlaren.recommender.algorithms.symbolic;

import torlaren.recommender.server.ItemContent;

import java.io.Serializable;

/**
 * Groups a user's items into one ModalSymbolicObject per relevance key. Slot i of
 * modalSymbolicObjects belongs to key i.
 */
public class UserProfile implements Serializable
{
	// ===================================================================
	// Attributes
	// ===================================================================

	private int userId;

	private ModalSymbolicObjectRelevance[] modalSymbolicObjectKeys;

	private ModalSymbolicObject[] modalSymbolicObjects;

	/**
	 * predictClass returns this only when the profile has no keys, because every slot similarity
	 * is at least ModalSymbolicObject.ZERO.
	 */
	public static final int UNKNOWN_CLASS = -1000;

	// ===================================================================
	// Constructor
	// ===================================================================

	/**
	 * Creates a new user profile.
	 * 
	 * @param userId
	 *            The id of the user to which the profile belongs
	 * @param itemsMapping
	 *            The set of user's items mapped to modal symbolic objects
	 * @param modalSymbolicObjectKeys
	 *            The set of modal symbolic objects (and their relevances) used
	 *            in the user profile
	 */
	public UserProfile(final int userId,
			final ItemToModalMapping[] itemsMapping,
			final ModalSymbolicObjectRelevance[] modalSymbolicObjectKeys)
	{
		this.userId = userId;
		// The array is stored as passed. Each key's hashCode must equal its position, because
		// add() uses it as the slot index. For example, keys with hashCode 0 and 1 must sit at
		// positions 0 and 1.
		this.modalSymbolicObjectKeys = modalSymbolicObjectKeys;

		// Create one empty modal symbolic object per relevance key
		modalSymbolicObjects = new ModalSymbolicObject[modalSymbolicObjectKeys.length];
		for (int i = 0; i < modalSymbolicObjectKeys.length; i++)
			modalSymbolicObjects[i] = new ModalSymbolicObject();

		// Add the first items to the user profile
		add(itemsMapping);
	}

	// ===================================================================
	// Methods
	// ===================================================================

	/**
	 * Add the new items to the modal symbolic objects which compose the user
	 * profile.
	 * 
	 * @param itemsMapping
	 *            The set of new items mapped to modal symbolic objects
	 */
	public void add(final ItemToModalMapping[] itemsMapping)
	{
		// Null entries are skipped. A null array throws NullPointerException.
		for (int i = 0; i < itemsMapping.length; i++)
			if (itemsMapping[i] != null)
				add(itemsMapping[i]);
	}

	/**
	 * Add the new item to the modal symbolic object which compose the user
	 * profile.
	 * 
	 * @param schema
	 *            The new item mapped to modal symbolic object
	 */
	public void add(final ItemToModalMapping schema)
	{
		// The key's hashCode is the slot index. A value outside 0..length-1 throws
		// ArrayIndexOutOfBoundsException.
		final ModalSymbolicObject modalObject = modalSymbolicObjects[schema
				.getModalSymbolicObjectKey().hashCode()];
		// The item is added getTimes() times, so a repeated item weighs more in the descriptors.
		// Zero or a negative count adds nothing.
		for (int j = 0; j < schema.getTimes(); j++)
			modalObject.add(schema.getItem());
	}

	/**
	 * Returns the similarity of current user profile to another user profile.
	 * 
	 * @param otherUserProfile
	 *            The other user profile in parameter
	 * @return
	 */
	public double similarityTo(final UserProfile otherUserProfile)
	{
		double res = 0.0; // The similarity to otherUserProfile
		double denominador = 0.0; // The sum of used modal object weights

		// For each modal object in current user profile evaluates the
		// similarity to otherUserProfile
		for (int i = 0; i < modalSymbolicObjectKeys.length; i++)
		{
			// Slots are paired by position, so both profiles need the same key layout, and a
			// shorter other profile throws. Only this profile's weights are used, and polarity is
			// ignored here.
			final ModalSymbolicObjectRelevance config = modalSymbolicObjectKeys[i]; // The modal object relevance
			final ModalSymbolicObject objectThis = modalSymbolicObjects[i]; // The modal object of current user profile
			final ModalSymbolicObject objectOther = otherUserProfile.modalSymbolicObjects[i];

			// The constructor fills every slot, so this only skips slots emptied some other way.
			if (objectOther != null)
			{
				// Get the similarity of this modal object to
				// otherUserProfile
				final double similarity = objectThis.similarityTo(objectOther);
				res += (config.getWeigh() * similarity);
				denominador += config.getWeigh();
			}
		}

		// Example: weights 2 and 1 with similarities 0.9 and 0.3 give (1.8 + 0.3) / 3 = 0.7.
		// All-zero weights leave 0, which is then raised to ZERO.
		if (denominador != 0)
			res /= denominador; // Normalize the result

		// The similarity will be at least ZERO
		if (Double.isNaN(res) || res < ModalSymbolicObject.ZERO)
			res = ModalSymbolicObject.ZERO;

		if (res > 1)
			throw new RuntimeException("Something is wrong because "
					+ "the similarity between user profiles must "
					+ "be lower or equals to 1.0. It is: " + res);

		return res;
	}

	/**
	 * A null item throws IllegalArgumentException from the ModalSymbolicObject constructor.
	 */
	public double similarityTo(ItemContent other)
	{
		ModalSymbolicObject object = new ModalSymbolicObject(other);
		return similarityTo(object);
	}

	/**
	 * Evaluates the similarity of current user profile to a modal symbolic
	 * object.
	 * 
	 * @param other
	 *            The modal symbolic object to look for similarity
	 * @return
	 */
	public double similarityTo(final ModalSymbolicObject other)
	{
		double res = 0.0; // The similarity to modal symbolic object
		double denominador = 0.0; // The sum of used modal object weights

		// For each modal object in current user profile evaluates the
		// similarity to modal symbolic object
		for (int i = 0; i < modalSymbolicObjectKeys.length; i++)
		{
			// A +1 key adds weigh * sim and a -1 key adds weigh * (1 - sim). For example, weigh 1
			// at +1 with sim 0.8 plus weigh 1 at -1 with sim 0.2 gives (0.8 + 0.8) / 2 = 0.8.
			final ModalSymbolicObjectRelevance config = modalSymbolicObjectKeys[i]; // The modal object relevance
			final ModalSymbolicObject object = modalSymbolicObjects[i]; // The modal object of current user profile

			// Get the similarity of this modal object to modal symbolic object
			final double similarity = object.similarityTo(other);

			// If the modal object is relevant and are similar to a positive
			// degree...
			if (config.getPolarity() == +1)
				res += (config.getWeigh() * similarity);
			// ...otherwise, if the modal object is not relevant and poorly
			// similar to a negative degree...
			else if (config.getPolarity() == -1)
				res += (config.getWeigh() * (1 - similarity));
			else
				throw new RuntimeException(
						"The polarity should be 1 or -1.");

			// The weight is counted for every key whatever its polarity, so the result stays a
			// mean.
			denominador += config.getWeigh();
		}

		if (denominador != 0)
			res /= denominador; // Normalize the result

		// The similarity will be at least ZERO
		if (Double.isNaN(res) || res < ModalSymbolicObject.ZERO)
			res = ModalSymbolicObject.ZERO;

		if (res > 1)
			throw new RuntimeException(
					"Something is wrong because "
							+ "the similarity between modal symbolic object and user profile "
							+ "must be lower or equals to 1.0. It is: " + res);

		return res;
	}

	/**
	 * Predict the class of a modal symbolic object, i.e. the most relevant
	 * modal symbolic object considering the current user profile.
	 * 
	 * @param other
	 *            The other modal symbolic object to be classified
	 * @return
	 */
	public int predictClass(final ModalSymbolicObject other)
	{
		int classe = UserProfile.UNKNOWN_CLASS; // The class of other
		double maxSim = 0.0; // The max similarity

		// For each modal object in current user profile evaluates the
		// similarity to other
		for (int i = 0; i < modalSymbolicObjectKeys.length; i++)
		{
			final ModalSymbolicObjectRelevance config = modalSymbolicObjectKeys[i]; // The modal object relevance
			final ModalSymbolicObject object = modalSymbolicObjects[i]; // The modal object of current user profile

			// Get the similarity of this modal object to other
			final double similarity = object.similarityTo(other);

			// The comparison is strict, so on ties the earliest slot wins. Weigh and polarity play
			// no part in the choice.
			if (similarity > maxSim)
			{
				maxSim = similarity;
				// Returns the key's hashCode, which under the add() rule is also its slot index.
				classe = config.hashCode();
			}
		}

		return classe;
	}

	// ===================================================================
	// Accessor Methods
	// ===================================================================

	/**
	 * Returns the id of user to which the profile belongs.
	 * 
	 * @return
	 */
	public int getUserId()
	{
		return userId;
	}

	public int predictClass(ItemContent targetItem)
	{
		// A null targetItem throws IllegalArgumentException.
		final ModalSymbolicObject o = new ModalSymbolicObject(targetItem);
		return predictClass(o);
	}
}
