package org.valletia.algorithms.Experimental;

import java.util.Comparator;

import org.valletia.server.ItemRating;

/**
 * This class implements the Comparator interface to allow ItemRating objects to be sorted by rating,
 * highest first, using the default java sort() method
 */
public class Comp
    implements Comparator

{

/**
 * compare an ItemRating object to another ItemRating object; a rating that cannot be read counts as 0
 */
public int compare(Object e1, Object e2)
  {
    ItemRating r1 = (ItemRating) e1;
    ItemRating r2 = (ItemRating) e2;
   
	float rvalue1;
	try {
		// A rating whose read throws counts as 0, so it sorts with zero ratings.
		rvalue1=r1.getRating();
	}
	catch (Exception ex) {rvalue1=0;}
	
	float rvalue2;
	try {
		rvalue2=r2.getRating();
	}
	catch (Exception ex) {rvalue2=0;}

    // Returning 1 when r1 is lower puts higher ratings first; equal ratings return 0 and keep
    // their order under Java's stable object sort.
    if (rvalue1 < rvalue2) // sort by the chosen value...
      return 1;
    else
    if (rvalue1 > rvalue2)
      return -1;
    else
      return 0;
  }
}
