/*
 * Parses whitespace-separated numbers from text into a probability list indexed from 0, and
 * getProb returns the value stored at a state index.
 */
package org.valletia.algorithms.Experimental;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class Multinomial
{

 ArrayList probs;

 public Multinomial()
 {
   probs = new ArrayList();
 }
 
 public void addProbs(String pcdata)
 {
  int index = 0;
  StringTokenizer st = new StringTokenizer(pcdata);
  while (st.hasMoreTokens()) 
  {
   Float probVal = new Float(st.nextToken());
   probs.add(index, probVal);
   index++;
  }
 }

 public float getProb(int state)
 {
   Float prob = (Float)probs.get(state);
   return (prob.floatValue());
 }
}
