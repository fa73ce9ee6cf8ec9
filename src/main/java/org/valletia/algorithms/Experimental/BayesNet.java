/*
 * Holds the network model that BayesNetAlgorithm queries for per-item conditional probabilities
 * and for each item's child list. As written, the constructor and each method throw
 * java.lang.Error at once, so building a model fails and no query returns a value.
 */
package org.valletia.algorithms.Experimental;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

/**
 * Bayes net model read from an XML model file.
 *
 * The XML parser this class was built against could not be resolved when it
 * was compiled, so every member throws an Error.
 */
public class BayesNet {

  PrintStream out;
  boolean inDecisionTree;
  boolean inCdata;
  StringBuffer elementCdata;
  StringBuffer cdataCdata;

  DecisionTree[] decisionTrees;
  DecisionTree dtree;
  Integer currVariable;

  List[] children;

/**
 * Bayes network constructor
 * 
 * @param maxVar Highest variable ID
 * @param filename Name of the model file
 */   
public BayesNet(int maxVar, String filename) 
  {
    // BayesNetAlgorithm calls this with the data manager's highest item ID and the value of the
    // CFServer.alg.bn.modelfile property, so the Error thrown here propagates out of that
    // algorithm's constructor.
    throw new Error("Unresolved compilation problems: \n\tThe import com.jclark cannot be resolved\n\tThe import com.jclark cannot be resolved\n\tApplication cannot be resolved or is not a valid superinterface\n\tDocumentParser cannot be resolved (or is not a valid type) for the field BayesNet.parser\n\tparser cannot be resolved\n\tDocumentParser cannot be resolved or is not a type\n\tOpenEntity cannot be resolved or is not a type\n\tOpenEntity cannot be resolved or is not a type\n\tparser cannot be resolved\n\tEntityManagerImpl cannot be resolved or is not a type\n\tApplicationException cannot be resolved or is not a type\n\tEndPrologEvent cannot be resolved (or is not a valid type) for the parameter e of the method endProlog\n\tStartElementEvent cannot be resolved (or is not a valid type) for the parameter startElement of the method startElement\n\tCharacterDataEvent cannot be resolved (or is not a valid type) for the parameter characterData of the method characterData\n\tEndElementEvent cannot be resolved (or is not a valid type) for the parameter endElement of the method endElement\n\tStartCdataSectionEvent cannot be resolved (or is not a valid type) for the parameter e of the method startCdataSection\n\tEndCdataSectionEvent cannot be resolved (or is not a valid type) for the parameter e of the method endCdataSection\n\tProcessingInstructionEvent cannot be resolved (or is not a valid type) for the parameter e of the method processingInstruction\n\tCommentEvent cannot be resolved (or is not a valid type) for the parameter e of the method comment\n\tStartEntityReferenceEvent cannot be resolved (or is not a valid type) for the parameter e of the method startEntityReference\n\tEndEntityReferenceEvent cannot be resolved (or is not a valid type) for the parameter e of the method endEntityReference\n\tStartDocumentTypeDeclarationEvent cannot be resolved (or is not a valid type) for the parameter e of the method startDocumentTypeDeclaration\n\tEndDocumentTypeDeclarationEvent cannot be resolved (or is not a valid type) for the parameter e of the method endDocumentTypeDeclaration\n\tMarkupDeclarationEvent cannot be resolved (or is not a valid type) for the parameter e of the method markupDeclaration\n");
  }

  /**
   * BayesNetAlgorithm.predictRating walks this iterator and casts each element to Integer. It
   * treats each one as a child item ID whose own conditional probability multiplies the score of
   * the candidate rating.
   */
  public Iterator getChildren(int variable) {
    throw new Error("Unresolved compilation problem: \n");
  }

  /**
   * The caller passes state values from 1 upward and an allStates array indexed by item ID. In
   * that array 0 marks an unrated item and the target item holds the hypothetical state being
   * scored. A NaN result is only logged by the caller and still enters its sums.
   */
  public float getProb(int variable, int state, int[] allStates) {
    throw new Error("Unresolved compilation problem: \n");
  }

  /**
   * Throws before reading anything from in, so the stream is left unread and unclosed.
   */
  public void load(InputStream in) {
    throw new Error("Unresolved compilation problems: \n\tOpenEntity cannot be resolved or is not a type\n\tOpenEntity cannot be resolved or is not a type\n\tparser cannot be resolved\n\tEntityManagerImpl cannot be resolved or is not a type\n\tApplicationException cannot be resolved or is not a type\n");
  }

  public void startDocument() {
    throw new Error("Unresolved compilation problem: \n");
  }

  public void endDocument() {
    throw new Error("Unresolved compilation problem: \n");
  }
}
