package org.valletia.algorithms.Experimental;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import com.jclark.xml.parse.*;

public class ContinuousDecisionTree {
        
        ArrayList inputVars = new ArrayList();
        HashMap inputVarStates = new HashMap();
        
        Vertex headVertex;
        Vertex currVertex;
        Branch currBranch;
        BinGaussian currBinGaussian;
        
        float currMean;
        float currSD;
        float currProbMissing;
        
        int printIndent;
        
        
        
        private class Vertex {
            int split;
            LinkedList children;
            Branch parent;
            
            public Vertex(int split, Branch branch) {
                this.split = split;
                children = new LinkedList(); 
                parent = branch;                
            }
            
            public void addChild(Branch child) {
                children.add(child);
            }
            
            public Branch getParent() {
                return parent;
            }
            
            public float getProb(float state, float[] allStates) {
                float state_split = allStates[split];
                for (Iterator iter = children.iterator(); iter.hasNext(); ) {
                    Branch branch = (Branch)iter.next();
                    if (branch.inRange(state_split)) {
                        return branch.getProb(state, allStates);
                    }
                }
                return Float.NaN;
            }
            
            public String toString() {
                StringBuffer b2 = new StringBuffer();
                String newline = "\n";
                b2.append("Node V_" + Integer.toString(split) + newline);
                for (Iterator iter = children.iterator(); iter.hasNext(); ) {
                    Branch b = (Branch)iter.next();
                    b2.append(tabs() + "-- " + b.toString());
                }
                return b2.toString();
            }
            
        }
       
        private class Branch {
            LinkedList values;
            Vertex parent;
            Vertex vChild;
            BinGaussian bgChild;
            
            public Branch(Vertex vertex) {
                values = new LinkedList();
                parent = vertex;
                vChild = null;
                bgChild = null;
            }
            
            public void setValues(String strValues) {
                for (StringTokenizer stk = new StringTokenizer(strValues); 
                    stk.hasMoreTokens(); ) {
                    values.add(new Float(stk.nextToken()));
                }
            }
            
            public void setLeaf(BinGaussian leaf) {
                bgChild = leaf;
            }
            
            public void setVertex(Vertex vertex) {
                vChild = vertex;
            }
            
            public Vertex getParent() {
                return parent;
            }
            
            public boolean inRange(float val) { 
                if (values.size() == 0) {
                    return false;
                }
                Float minVal = (Float)values.iterator().next();
                Float maxVal = (Float)((LinkedList)values.clone()).descendingIterator().next();
                return minVal.floatValue() <= val && val <= maxVal.floatValue();  
            }
            
            public float getProb(float state, float[] allStates) {
                if (vChild == null) {
                    return bgChild.getProb(state);
                } else {
                    return vChild.getProb(state, allStates);
                }
            }
            
            public String toString() {
                StringBuffer b = new StringBuffer();
                String newline = "\n";
                b.append("(values: ");
                for (Iterator iter = values.iterator(); iter.hasNext(); ) {
                    b.append(iter.next());
                    b.append(" ");
                }
                b.append(")" + newline);
                if (vChild == null) {
                    b.append(tabs() + "-- " + bgChild.toString() + newline);
                } else {
                	b.append(vChild.toString());
                }
                return b.toString();
            }
            
        }
        
        public ContinuousDecisionTree() {
            super();
            printIndent = 0;
            headVertex = null;
            currVertex = null;
            currBranch = null;
            currMean = Float.NaN;
            currSD = Float.NaN;
            currProbMissing = Float.NaN;
        }
        
        public float getProb(float state, float[] allStates) {
            return headVertex.getProb(state, allStates);
        }
                

        public void beginVertex(StartElementEvent vertex) {
            // the "split" attribute indexes into the input variables
            int splitIndex = Integer.parseInt(vertex.getAttributeValue("split"));
            int split = ((Integer)inputVars.get(splitIndex)).intValue();
            Vertex newVertex = new Vertex(split, currBranch);
            if (currVertex != null) {
                // then we're in a branch and we have to combine vertices
                // headVertex shouldn't be null
                // currBranch should be the branch that this vertex is in 
                currBranch.setVertex(newVertex);                
            } else {
                // all we have to do is set our headVertex
                // currBranch should be null
                headVertex = newVertex;
            }
            // all we have to do is set up currentVertex so it can be picked up
            // by the currentBranch  
            currVertex = newVertex;   
        }
        
        public void endVertex() {
            // alright, the currentVertex has to be picked up by its parent
            // so set the currentBranch to that parent
            currBranch = currVertex.getParent();
            // the enclosing vertex, if any, takes the branches that follow
            currVertex = (currBranch == null) ? null : currBranch.getParent();
        }
        
        public void beginBranch() {
            Branch branch = new Branch(currVertex);
            if (currVertex != null) {
                currVertex.addChild(branch);
            }
            if (currBranch != null) {
                // if currentBranch a leaf then we should set that
                // if currentBranch has a vertex child (maybe leaves too)
                // then we should set this to be a branch too
                // otherwise, we don't have to do anything because everything
                // will be sorted ok when currentBranch's beginVertex() or 
                // beginBranch() is called
                if (currBranch.vChild == null) {
                    currBranch.setVertex(currVertex);
                    currVertex = null;
                }
            }
            currBranch = branch;
        }
        
        public void endValues(String values) {
            // infer min and max FROM values
            // and assume that the values are sorted
            currBranch.setValues(values); 
            
        }
        
        public void endBranch() {
            // alright, the BinGaussian parsed in this branch is its leaf
            currBranch.setLeaf(currBinGaussian);
            currBranch = null;
        }
        
        public void endMean(String contents) {
            currMean = new Float(contents).floatValue();
        }
        public void endSD(String contents) {
            currSD = new Float(contents).floatValue();
        }
        public void endProbMissing(String contents) {
            currProbMissing = new Float(contents).floatValue();
            
        }
        
        public void endBinGaussian() {
            currBinGaussian = new BinGaussian(currMean, currSD, currProbMissing);
        }
        
        
        public String toString() {
            StringBuffer b =  new StringBuffer();
            String newline = "\n";
            String spaces = "";
            for (int i = 0; i < printIndent; ++i) { b.append(spaces); }
            b.append("CDTree["+newline);
            printIndent += 2;
            b.append(headVertex.toString());
            printIndent -= 2;
            b.append(spaces + "]CDTree" + newline);
            return b.toString();
        }
        
        protected String tabs() {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < printIndent; ++i) { b.append(" "); }
            return b.toString();
        }
        
}
