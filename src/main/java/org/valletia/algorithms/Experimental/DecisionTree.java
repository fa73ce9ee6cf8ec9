package org.valletia.algorithms.Experimental;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import com.jclark.xml.parse.*;

public class DecisionTree {
        
        ArrayList inputVars = new ArrayList();
        HashMap inputVarStates = new HashMap();
        
        Vertex headVertex;
        Vertex currVertex;
        Branch currBranch;
        Multinomial currMultinomial;
        
        
        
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
            
            public float getProb(int state, int[] allStates) {
                int state_split = allStates[split];
                for (Iterator iter = children.iterator(); iter.hasNext(); ) {
                    Branch branch = (Branch)iter.next();
                    if (branch.values.contains(new Integer(state_split))) {
                        return branch.getProb(state, allStates);
                    }
                }
                return Float.NaN;
            }
            
        }
       
        private class Branch {
            LinkedList values;
            Vertex parent;
            Vertex vChild;
            Multinomial mChild;
            
            public Branch(Vertex vertex) {
                values = new LinkedList();
                parent = vertex;
                vChild = null;
                mChild = null;
            }
            
            public void setValues(String strValues) {
                for (StringTokenizer stk = new StringTokenizer(strValues); 
                    stk.hasMoreTokens(); ) {
                    values.add(new Integer(stk.nextToken()));
                }
            }
            
            public void setLeaf(Multinomial leaf) {
                mChild = leaf;
            }
            
            public void setVertex(Vertex vertex) {
                vChild = vertex;
            }
            
            public Vertex getParent() {
                return parent;
            }
            
            public float getProb(int state, int[] allStates) {
                if (vChild == null) {
                    return mChild.getProb(state);
                } else {
                    return vChild.getProb(state, allStates);
                }
            }
            
        }
        
        public DecisionTree() {
        	headVertex = null;
            currVertex = null;
            currBranch = null;
        }
        
        public float getProb(int state, int[] allStates) {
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
            // the branch is taken for any of these discrete values
            currBranch.setValues(values); 
            
        }
        
        public void endBranch() {
            // alright, the multinomial parsed in this branch is its leaf
            currBranch.setLeaf(currMultinomial);
            currBranch = null;
        }
        
        public void beginMultinomial() { }
        
        public void endProbs(String probs) {
            currMultinomial = new Multinomial(probs);
        }
        
}
