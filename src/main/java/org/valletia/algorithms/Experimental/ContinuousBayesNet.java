/*
 * Holds, for each variable index from 0 to maxVar, a list of child variable ids and a continuous
 * decision tree, then loads the model from an XML file at construction time. getChildren exposes a
 * variable's children, and getProb asks that variable's tree for the probability of a state given
 * every variable's current state. Load errors are printed to the console, not thrown.
 */
package org.valletia.algorithms.Experimental;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXParseException;

import com.jclark.xml.parse.*;

public class ContinuousBayesNet {
    PrintStream out;
    boolean inDecisionTree = false;
    boolean inCdata = false;
    StringBuffer elementCdata = new StringBuffer();
    StringBuffer cdataCdata = new StringBuffer();
    ContinuousDecisionTree[] decisionTrees;
    ContinuousDecisionTree dtree;
    Integer currVariable;
    List[] children; 
    DocumentParser parser;
    private boolean has_inconsistent_hierarchy; 
    
    public ContinuousBayesNet(int maxVar, String filename) {
        super();
        // Arrays are sized maxVar+1 so that id maxVar itself is a valid index: maxVar 100 gives
        // slots 0 to 100.
        children = new List[maxVar+1]; 
        for (int var = 0; var < children.length; ++var) {
            children[var] = null;
        }
        decisionTrees = new ContinuousDecisionTree[maxVar+1];
        currVariable = null;
        dtree = null;
        out = System.out;
        parser = new DocumentParser();
       
        // The name is looked up on the system classpath, and a name that is not found there gives
        // a null stream from getSystemResourceAsStream.
        load(ClassLoader.getSystemResourceAsStream(filename));
    }
    
    /**
     * A variable with no children gets null, not an empty iterator, so callers must test for null,
     * as predictRating does.
     */
    public Iterator getChildren(int var) {
        List child_list = children[var];
        if (child_list == null) {
            return null;
        } else { 
            return children[var].iterator();
        }
    }
    
    /**
     * allStates is indexed by variable id, and the tree may split on any of its entries.
     */
    public float getProb(int var, float state, float[] allStates) {
        ContinuousDecisionTree tree = decisionTrees[var];
        return tree.getProb(state, allStates);
    }
    
    /**
     * Parse and IO errors are printed and swallowed, so the constructor returns normally even when
     * loading fails.
     */
    public void load(InputStream in) {
        try {
            EntityManagerImpl em = new EntityManagerImpl();
            parser.setEntityManager(em);
            parser.parse(new OpenEntity(in));
            System.out.println("successfully loaded continuous bayes net from: "+in.toString());
        } catch (SAXParseException e) {
            System.err.println(e.getMessage());
        } catch (ApplicationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void startDocument() {
        // The flag is cleared at the start of each parsed document.
        has_inconsistent_hierarchy = false; 
       
    }
    
    public void endDocument() {
       
    }
    
}
