/*
 * Builds a symbolic summary of one or more items by grouping their descriptors by name, with one
 * ModalSymbolicDescriptor per name in a Hashtable. It also scores how alike two such summaries
 * are. Items are folded in through add, either from the item constructor or by later calls.
 * similarityTo then averages the per-name descriptor similarities over names both objects hold,
 * weighted by ModalSymbolicAlgorithm.getWeigh, and keeps the result between ZERO and 1.
 */
package torlaren.recommender.algorithms.symbolic;

import torlaren.recommender.server.DataItemManager;
import torlaren.recommender.server.ItemContent;
import torlaren.recommender.server.descriptor.Descriptor;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;

import org.valletia.server.SystemProperties;

public class ModalSymbolicObject implements Serializable
{
	// ===================================================================
	// Attributes
	// ===================================================================

	private Hashtable modalVariables;

	/**
	 * Floor for every similarityTo result: zero, negative or NaN scores are raised to this value,
	 * so callers never get exactly 0 back.
	 */
	public static final double ZERO = 0.00000001;

	// ===================================================================
	// Constructors
	// ===================================================================

	public ModalSymbolicObject()
	{
		modalVariables = new Hashtable();

	}

	public ModalSymbolicObject(final ItemContent item)
	{
		this();
		add(item);
	}

	// ===================================================================
	// Methods
	// ===================================================================

	/**
	 * Add the item descriptors to the modal symbolic object.
	 * 
	 * @param item
	 */
	public void add(final ItemContent item)
	{
		if (item != null)
		{
			Iterator iter = item.variables();

			while (iter.hasNext())
			{
				Descriptor variable = (Descriptor) iter.next();

				// The first descriptor seen for a name creates the entry, and later ones with that
				// name are merged into it, so the table holds one entry per distinct name.
				if (modalVariables.containsKey(variable.getName()))
				{
					ModalSymbolicDescriptor modalVariable = (ModalSymbolicDescriptor) modalVariables
							.get(variable.getName());
					modalVariable.add(variable);
				}
				else
				{
					ModalSymbolicDescriptor modalVariable = new ModalSymbolicDescriptor(
							variable);
					modalVariables.put(variable.getName(), modalVariable);
				}
			}
		}
		else
			throw new IllegalArgumentException("The item cannot be null.");
	}

	/**
	 * Returns the weighted mean similarity of the descriptors shared with
	 * another modal symbolic object.
	 * 
	 * @param other
	 * @return
	 */
	public double similarityTo(final ModalSymbolicObject other)
	{
		double similarity = 0.0;
		double weightSum = 0.0;

		Iterator i = modalVariables.keySet().iterator();
		while (i.hasNext())
		{
			final Object key = i.next();

			final ModalSymbolicDescriptor source = (ModalSymbolicDescriptor) modalVariables
					.get(key);
			final ModalSymbolicDescriptor target = (ModalSymbolicDescriptor) other.modalVariables
					.get(key);

			final double weigh = ModalSymbolicAlgorithm.getWeigh((String) key);

			// Only names present in both objects count; names held only by other are never
			// visited, because the loop runs over this object's keys.
			if (source != null && target != null)
			{

				final double aux = source.similarityTo(target);
				similarity += (aux * weigh);
				weightSum += weigh;
			}
		}
		// Example: shared names with weights 2 and 1 and similarities 0.5 and 0.8 give (1.0 + 0.8)
		// / 3 = 0.6. With no shared names the sum stays 0 and becomes ZERO below.
		similarity = (weightSum > 0) ? similarity / weightSum : similarity;
		if (Double.isNaN(similarity) || similarity < ZERO)
			similarity = ZERO;

		// A score above 1 is treated as a broken invariant and aborts with a RuntimeException
		// rather than being clamped.
		if (similarity > 1)
			throw new RuntimeException("Something is wrong because "
					+ "the similarity between modal symbolic objects must be lower or equals to 1.0. It is: "
					+ similarity);

		return similarity;
	}

	public String toString()
	{
		StringBuffer res = new StringBuffer("------------ Modal symbolic object ------------\n");

		Iterator iter = modalVariables.values().iterator();
		while (iter.hasNext())
		{
			res.append(iter.next().toString());
			res.append("\n");
		}
		return res.toString();
	}

	public static void main(final String args[])
	{
		// Loads CFServer.properties from the lib folder under the cf.path system property, or
		// under the working directory if it is unset, before any item is read.
		String installdir = System.getProperty("cf.path", ".");
		String filename = installdir + "/lib/" + "CFServer.properties";
		SystemProperties.loadProperties(filename);

		DataItemManager dataItemMgr = new DataItemManager(1, 100);
		System.out.println("Loading item ...");
		ItemContent item1 = dataItemMgr.getItemContent(20);
		System.out.println(item1);

		System.out.println("Creating the modal symbolic object ...");
		ModalSymbolicObject ob1 = new ModalSymbolicObject(item1);
		System.out.println(ob1);

		System.out.println("Loading item ...");
		ItemContent item2 = dataItemMgr.getItemContent(16);
		System.out.println(item2);

		System.out.println("Creating the modal symbolic object ...");
		ModalSymbolicObject ob2 = new ModalSymbolicObject(item2);
		System.out.println(ob2);

		// Self-similarity and both orders of the cross comparison are printed, showing whether the
		// score is symmetric for these two items.
		System.out.println("Similarity beetwen ob1 e ob1 = "
				+ ob1.similarityTo(ob1));
		System.out.println("Similarity beetwen ob2 e ob2 = "
				+ ob2.similarityTo(ob2));
		System.out.println("Similarity beetwen ob1 e ob2 = "
				+ ob1.similarityTo(ob2));
		System.out.println("Similarity beetwen ob2 e ob1 = "
				+ ob2.similarityTo(ob1));
	}
}
