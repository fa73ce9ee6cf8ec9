package torlaren.recommender.algorithms.symbolic;

import torlaren.recommender.server.DataItemManager;
import torlaren.recommender.server.descriptor.CathegoricalMultivaluedDescriptor;
import torlaren.recommender.server.descriptor.CathegoricalUnivaluedDescriptor;
import torlaren.recommender.server.descriptor.Descriptor;
import torlaren.recommender.server.descriptor.IntervalDescriptor;
import torlaren.recommender.server.descriptor.NumericDescriptor;
import torlaren.recommender.server.descriptor.TextualDescriptor;
import torlaren.recommender.util.StringProcessing;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Descritor de uma variável simbólica modal. Mantém a distribuição dos pesos
 * dos valores observados nos descritores agregados e calcula a semelhança
 * entre duas variáveis de mesmo nome, baseada na medida de Ichino e Yaguchi.
 * Para variáveis ordinais (descritores numéricos) a semelhança é a média entre
 * a componente ordinal e a componente não ordinal; para as demais, apenas a
 * componente não ordinal é usada.
 */
public class ModalSymbolicDescriptor extends Descriptor {

	/**
	 * This holds one pair per distinct value, ordered by ComparatorPairValueWeight. The weights
	 * are summed over every aggregated descriptor.
	 */
	private TreeSet distribution;
	/**
	 * The number of descriptors merged so far (1 after construction). It is the divisor that turns
	 * summed weights into averages.
	 */
	private int numberOfDescriptors;
	/**
	 * True only when the first descriptor is numeric. It decides whether similarityTo adds the
	 * ordinal component.
	 */
	private boolean ordinalVariable = false;

	/**
	 * Empacota um descritor como sendo como um descritor de uma variável simbólica
	 *
	 * @param d Descritor a ser empacotado como simbólico
	 * @throws UnsupportedOperationException quando o descritor não pode ser
	 * transformado em variável modal
	 */
	public ModalSymbolicDescriptor(Descriptor d) {
		super(d.getName());
		this.distribution = new TreeSet(new ComparatorPairValueWeight());

		// Atributo Numérico -> tratado como atributo ordinal, cujo
		// ordenamento é definido por sua ordem numérica.
		if (d instanceof NumericDescriptor) {
			PairValueWeight pair = new PairValueWeight(d.getValue(), 1);
			this.distribution.add(pair);
			this.ordinalVariable = true;
		}

		// Atributo INTERVAL não pode ser transformado em um descritor modal
		else if (d instanceof IntervalDescriptor) {
			throw new UnsupportedOperationException
			("The variable " + d.getClass().getName() + " cannot be transformed in a modal variable.");
		}

		// Atributo Cathegorical Univalued pode resultar em um atributo não
		// ordinal. Desconhecemos seu ordenamento. Tem como valor um objeto
		// (similar de se obter pelo descritor apenas o `value` podendo-o
		// converter para uma string de maneira simples)
		else if (d instanceof CathegoricalUnivaluedDescriptor) {
			PairValueWeight pair = new PairValueWeight(d.getValue(), 1);
			this.distribution.add(pair);
		}

		// Atributo Cathegorical Multivalued pode resultar em um atributo não
		// ordinal. Desconhecemos seu ordenamento. Tem como valor um objeto
		// lista; cada elemento recebe peso 1 / tamanho da lista
		else if (d instanceof CathegoricalMultivaluedDescriptor) {
			List collection = (List) d.getValue();
			Iterator iter = collection.iterator();
			while (iter.hasNext()) {
				Object element = iter.next();
				// Each list element weighs 1/size: [a, b, c, d] gives 0.25 each, and [a, a, b]
				// gives a 2/3 and b 1/3. An empty list adds nothing and never divides.
				PairValueWeight newPair = new PairValueWeight(element, 1.0 / collection.size());

				// soma o peso ao de um valor já existente
				if (distribution.contains(newPair)) {
					// contains just found a stored pair that compares equal, so it is the first
					// element of this tail set.
					PairValueWeight old = (PairValueWeight) distribution.tailSet(newPair).first();
					newPair.setWeight(newPair.getWeight() + old.getWeight());
					// TreeSet.add keeps the existing element when one compares equal. The old pair
					// is therefore removed before the pair with the summed weight goes in.
					distribution.remove(old);
				}
				distribution.add(newPair);
			}
		}

		// Atributo textual: os pesos vêm do centróide do texto
		else if (d instanceof TextualDescriptor) {

			String text = (String) d.getValue();
			HashMap map = StringProcessing.getCentroid(text);
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()) {
				Object element = iter.next();
				Double value = (Double) map.get(element);
				PairValueWeight newPair = new PairValueWeight(element, value);
				distribution.add(newPair);
			}
		}

		// Tipo de descritor não suportado... lança uma exceção
		else {
			throw new UnsupportedOperationException
			("The variable " + d.getClass().getName() + " cannot be transformed in a modal variable.");
		}

		this.numberOfDescriptors = 1;
	}

	/**
	 * Obtém o atributo distribuição das ocorrências
	 * para este atributo modal
	 */
	public Object getValue() {
		// This returns the live set, not a copy.
		return distribution;
	}


	public String toString() {
		StringBuffer res = new StringBuffer(super.toString());
		res.append('{');
		Iterator iter = distribution.iterator();
		while (iter.hasNext()) {
			PairValueWeight element = (PairValueWeight)iter.next();
			res.append(element);
			if (iter.hasNext()) {
				res.append(" , ");
			}
		}
		res.append("} *obs: non-normalized and without idf");
		return res.toString();
	}

	/**
	 * Adiciona um atrubo modal ao atributo modal deste atributo
	 * @param d atributo modal a ser adicione
	 * @throws IllegalArgumentException caso os nomes dos atributos modais
	 * sejam diferentes
	 * @throws UnsupportedOperationException quando o descritor não pode ser
	 * transformado em variável modal
	 */
	public void add(Descriptor d) {

		// Only descriptors of the same variable name can be merged.
		if (! d.getName().equals(this.getName())) {
			throw new IllegalArgumentException
			("The variables are incompatibles. Base variable: " +
					this.getName() + ". Argument variable: " + d.getName());
		}

		// Atributo Numérico -> tratado como atributo ordinal, cujo
		// ordenamento é definido por sua ordem numérica.
		if (d instanceof NumericDescriptor) {
			// Repeated numeric values accumulate. Values 3, 3, 5 give {3: 2, 5: 1} with
			// numberOfDescriptors 3.
			PairValueWeight newPair = new PairValueWeight(d.getValue(), 1.0);
			if (distribution.contains(newPair)) {
				PairValueWeight old = (PairValueWeight) distribution.tailSet(newPair).first();
				newPair.setWeight(newPair.getWeight() + old.getWeight());
				distribution.remove(old);
			}

			distribution.add(newPair);

		}

		// Atributo INTERVAL não pode ser transformado em um descritor modal
		else if (d instanceof IntervalDescriptor) {
			throw new UnsupportedOperationException
			("The variable " + d.getClass().getName() + " cannot be transformed in a modal variable.");
		}

		// Atributo Cathegorical Univalued pode resultar em um atributo não
		// ordinal. Desconhecemos seu ordenamento. Tem como valor um objeto
		// (similar de se obter pelo descritor apenas o `value` podendo-o
		// converter para uma string de maneira simples)
		else if (d instanceof CathegoricalUnivaluedDescriptor) {
			PairValueWeight newPair = new PairValueWeight(d.getValue(), 1.0);
			if (distribution.contains(newPair)) {
				PairValueWeight old = (PairValueWeight) distribution.tailSet(newPair).first();
				newPair.setWeight(newPair.getWeight() + old.getWeight());
				distribution.remove(old);
			}

			distribution.add(newPair);
		}

		// Atributo Cathegorical Multivalued pode resultar em um atributo não
		// ordinal. Desconhecemos seu ordenamento. Tem como valor um objeto
		// lista; cada elemento recebe peso 1 / tamanho da lista
		else if (d instanceof CathegoricalMultivaluedDescriptor) {
			List collection = (List) d.getValue();
			Iterator iter = collection.iterator();
			while (iter.hasNext()) {
				Object element = iter.next();
				PairValueWeight newPair = new PairValueWeight(element, 1.0 / collection.size());

				// soma o peso ao de um valor já existente
				if (distribution.contains(newPair)) {
					PairValueWeight old = (PairValueWeight) distribution.tailSet(newPair).first();
					newPair.setWeight(newPair.getWeight() + old.getWeight());
					distribution.remove(old);
				}

				distribution.add(newPair);
			}
		}

		// Atributo textual: os pesos vêm do centróide do texto
		else if (d instanceof TextualDescriptor) {

			String text = (String) d.getValue();
			HashMap map = StringProcessing.getCentroid(text);
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()) {
				Object element = iter.next();
				Double value = (Double) map.get(element);
				PairValueWeight newPair = new PairValueWeight(element, value);

				// soma o peso ao de um termo já existente
				if (distribution.contains(newPair)) {
					PairValueWeight old = (PairValueWeight) distribution.tailSet(newPair).first();
					newPair.setWeight(newPair.getWeight() + old.getWeight());
					distribution.remove(old);
				}

				distribution.add(newPair);
			}
		}

		// Tipo de descritor não suportado... lança uma exceção
		else {
			throw new UnsupportedOperationException
			("The variable " + d.getClass().getName() + " cannot be transformed in a modal variable.");
		}

		// The count rises by one per merged descriptor, whatever its type.
		this.numberOfDescriptors++;
	}



	/**
	 * Efetua o cálculo de semelhança para variáveis simbólicas modais. Para
	 * variáveis ordinais é a média entre a semelhança ordinal e a não ordinal;
	 * para as demais, apenas a não ordinal. Valores menores que 1e-8 (ou NaN)
	 * são substituídos por 1e-8.
	 *
	 * @param other variável modal com o mesmo nome
	 * @return a semelhança, no máximo 1.0
	 * @throws IllegalArgumentException caso os nomes das variáveis sejam diferentes
	 */
	public double similarityTo(ModalSymbolicDescriptor other) {

		double res = 0;

		if (! this.getName().equals(other.getName())) {
			throw new IllegalArgumentException
			("The variables are incompatibles. Base variable: " +
					this.getName() + ". Argument variable: " + other.getName());
		}

		if (ordinalVariable)
			res =   (ordinalSimilarity(other) + nonOrdinalSimilarity(other)) / 2;

		else
			res =   nonOrdinalSimilarity(other);

		// Results below 1e-8, or NaN, are floored to 1e-8, so the result is never 0.
		if (Double.isNaN(res) || (res < 1e-8)) {
			res = 1e-8;
		}
		if (res > 1) {
			throw new RuntimeException("Something is wrong because the similarity between modal symbolic variables must be lower or equals to 1.0. It is: " + res);
		}

		return res;
	}

	/**
	 * Obtém a similaridade de atributos ordinais
	 * @param other
	 * @return
	 */
	private double ordinalSimilarity(ModalSymbolicDescriptor other) {

		double similarity = 0.;
		TreeSet distA = this.distribution;
		TreeSet distB = other.distribution;

		int numSamplesA = numberOfDescriptors;
		int numSamplesB = other.numberOfDescriptors;

		// If either side has no samples or an empty distribution, similarity stays 0.
		if ((numSamplesA > 0) && (numSamplesB > 0) &&
				(distA.size() > 0) && (distB.size() > 0)) {

			TreeSet a = distA;
			TreeSet b = distB;
			// Values are read as integers and compared as numbers (the sets order them as text),
			// and the universe below holds them as decimal strings. Non-integer values cannot take
			// this path.
			TreeSet aUNIONb = new TreeSet(a);
			aUNIONb.addAll(b);
			Integer max = null, min = null;
			for (Iterator iter = aUNIONb.iterator(); iter.hasNext();) {
				Integer temp = new Integer(((PairValueWeight) iter.next()).getValue());
				if ((max == null) || (max < temp)) max = temp;
				if ((min == null) || (min > temp)) min = temp;
			}

			// todos os valores inteiros entre o mínimo e o máximo das duas distribuições
			TreeSet universe = new TreeSet();
			// Every integer from the joint minimum to the joint maximum is included. A = {2, 4}
			// and B = {3} give {2, 3, 4}.
			for (int i = min; i <= max; i++) {
				universe.add(new PairValueWeight(""+i,1));
			}

			TreeSet compA = (TreeSet)universe.clone();
			compA.removeAll(a);

			TreeSet compB = (TreeSet)universe.clone();
			compB.removeAll(b);

			TreeSet aINTERb = new TreeSet(a);
			aINTERb.retainAll(b);

			TreeSet aINTERcompB = new TreeSet(a);
			aINTERcompB.retainAll(compB);

			TreeSet compAINTERb = new TreeSet(compA);
			compAINTERb.retainAll(b);

			// calculando similaridade
			double alfaA=0.0;
			double alfaB=0.0;
			double beta=0.0;
			double gama=0.0;

			for (Iterator iter = aINTERb.iterator(); iter.hasNext();) {
				Object element = iter.next();

				if (a.contains(element)) {
					double peso = ((PairValueWeight)distA.tailSet(element).first()).getWeight();
					alfaA+=peso;
				}
				if (b.contains(element)) {
					double peso = ((PairValueWeight)distB.tailSet(element).first()).getWeight();
					alfaB+=peso;
				}

			}
			// Weights are averaged per merged descriptor, so alfa, beta and gama stay within 0..1
			// when each descriptor adds weight 1.
			alfaA/=numSamplesA; // norm
			alfaB/=numSamplesB; // norm

			for (Iterator iter = aINTERcompB.iterator(); iter.hasNext();) {
				Object element = iter.next();
				if (a.contains(element)) {
					double peso = ((PairValueWeight)distA.tailSet(element).first()).getWeight();
					beta+=peso;
				}
			}
			beta/=numSamplesA; // norm

			for (Iterator iter = compAINTERb.iterator(); iter.hasNext();) {
				Object element = iter.next();
				if (b.contains(element)) {
					double peso = ((PairValueWeight)distB.tailSet(element).first()).getWeight();
					gama+=peso;
				}
			}
			gama/=numSamplesB; // norm

			// Example with n = 1: A = {2} and B = {2} give alfa 1 and beta = gama = 0, so the
			// result is 1. A = {2} and B = {3} give alfa 0 and beta = gama = 1, so the result is
			// 0.
			similarity = 0.5*((beta+gama)/(alfaA+beta+gama) + (beta+gama)/(alfaB+beta+gama));
			similarity = 1 - similarity;

		} // else, one of the distributions is empty, so similarity is 0

		if (similarity > 1) {
			throw new RuntimeException("Something is wrong because the similarity should be lower or equals to 1.0 and it is " + similarity);
		}

		return similarity;

	}

	/**
	 * Obtém a similaridade de atributos não somente ordenáveis
	 * @param other
	 * @return
	 */
	private double nonOrdinalSimilarity(ModalSymbolicDescriptor other) {

		double similarity = 0.;
		double sumThis = 0.;
		double sumOther = 0.;

		// TreeSet arrays come out in comparator order. The merge walk below needs both arrays
		// ascending by getValue().
		Object[] arrThis = distribution.toArray();
		Object[] arrOther = other.distribution.toArray();
		int contThis = 0;
		int contOther = 0;

		// percorre as duas distribuições ordenadas somando os pesos dos valores
		// presentes em apenas uma delas
		while ((contThis < arrThis.length) && (contOther < arrOther.length)) {

			PairValueWeight thisPair = (PairValueWeight) arrThis[contThis];
			PairValueWeight otherPair = (PairValueWeight) arrOther[contOther];

			// Values present only on this side add to sumThis. Values present only on the other
			// side add to sumOther.
			if (thisPair.getValue().compareTo(otherPair.getValue()) < 0) { // thisKey < otherKey
				sumThis += (thisPair.getWeight() * getNormalizedIDF(thisPair.getValue()));
				contThis++;
			}

			else if (thisPair.getValue().compareTo(otherPair.getValue()) > 0) {
				sumOther += (otherPair.getWeight() * getNormalizedIDF(otherPair.getValue()));
				contOther++;
			}

			else { //thisKey == otherKey
				// Shared values add nothing to either sum.
				contThis++;
				contOther++;
			}
		}



		for (int i = contThis; i < arrThis.length; i++) {
			PairValueWeight thisPair = (PairValueWeight) arrThis[i];
			sumThis += (thisPair.getWeight() * getNormalizedIDF(thisPair.getValue()));
		}


		for (int i = contOther; i < arrOther.length; i++) {
			PairValueWeight otherPair = (PairValueWeight) arrOther[i];
			sumOther += (otherPair.getWeight() * getNormalizedIDF(otherPair.getValue()));
		}
		
		// If the walk consumed nothing from a side (for example, the other side is empty or all of
		// its values sort first), that side's dissimilarity is 1.
		double dissThisOther = contThis==0 ? 1 : sumThis / this.numberOfDescriptors; 		
		double dissOtherThis = contOther==0 ? 1 : sumOther / other.numberOfDescriptors;				
		// Example: this = {x: 0.5, y: 0.5} and other = {x: 1}, both with n = 1. This gives diss
		// 0.5 and 0, so (2 - 0.5 - 0) / 2 = 0.75.
		similarity = (2 - dissThisOther - dissOtherThis) / 2;

		if (similarity > 1) {
			throw new RuntimeException("Something is wrong because the similarity should be lower or equals to 1.0 and it is " + similarity);
		}

		return similarity;
	}


	private double getNormalizedIDF(Object key) {

		// hasIDF currently returns false, so every weight is multiplied by 1.
		double res = 1;
		if (ModalSymbolicAlgorithm.hasIDF(this.getName())) {
			res = DataItemManager.getIdf(this.getName(), key.toString());
		}
		return res;
	}

}
