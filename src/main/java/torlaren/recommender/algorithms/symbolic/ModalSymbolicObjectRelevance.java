package torlaren.recommender.algorithms.symbolic;

import java.io.Serializable;

/**
 * This class defines the weigh, polarity (+1 or -1 relevance) and hash code of
 * modal symbolic objects.
 * 
 */
public class ModalSymbolicObjectRelevance implements Serializable
{
	// ===================================================================
	// Attributes
	// ===================================================================

	/** The weigh associated with the modal symbolic object. */
	private double weigh;

	/** The polarity associated with the modal symbolic object. */
	private int polarity;
	
	/**
	 * Sole identity of the relevance. equals, hashCode and compareTo use only this value, so weigh
	 * and polarity do not affect equality. UserProfile also uses it as the slot index.
	 */
	private int hashCode;

	// ===================================================================
	// Constructor
	// ===================================================================

	/**
	 * Creates the configuration of the modal symbolic object.
	 * 
	 * @param weigh
	 *            The weight of the modal symbolic object.
	 * @param polarity
	 *            The polarity of the modal symbolic object.
	 */
	public ModalSymbolicObjectRelevance(final double weigh, final int polarity, final int hashCode)
	{
		// Zero is accepted. A key with weigh 0 adds nothing to UserProfile's weighted sums or
		// denominators.
		if (weigh >= 0)
			this.weigh = weigh;
		else
			throw new IllegalArgumentException(
					"The weigh must be upper or equals to 0.");

		if (polarity == +1 || polarity == -1)
			this.polarity = polarity;
		else
			throw new IllegalArgumentException(
					"The polarity must be equals to 1 or -1.");

		this.hashCode = hashCode;
	}

	// ===================================================================
	// Methods
	// ===================================================================

	/**
	 * Returns the polarity associated with the modal symbolic object.
	 * 
	 * @return
	 */
	public int getPolarity()
	{
		return polarity;
	}

	/**
	 * Returns the weigh associated with the modal symbolic object.
	 * 
	 * @return
	 */
	public double getWeigh()
	{
		return weigh;
	}

	public boolean equals(final Object other)
	{
		boolean r = false;
		if (other instanceof ModalSymbolicObjectRelevance)
		{
			final ModalSymbolicObjectRelevance otherModal = ((ModalSymbolicObjectRelevance) other);
			if (this.hashCode == otherModal.hashCode)
				r = true;
		}
		return r;
	}

	public int hashCode()
	{
		return hashCode;
	}

	/**
	 * Orders by hashCode using comparisons instead of subtraction, so extreme values cannot
	 * overflow. The class does not declare Comparable, and any argument of another type throws
	 * ClassCastException.
	 */
	public int compareTo(final Object other)
	{
		final ModalSymbolicObjectRelevance otherModal = (ModalSymbolicObjectRelevance) other;
		return hashCode < otherModal.hashCode ? -1
				: hashCode > otherModal.hashCode ? 1 : 0;
	}
}
