/*
 * Orders utensils by their category priority, so that utensils in the same category stay tied.
 */
package com.bridetro.talkingsmeshariki.utensil;

import java.util.Comparator;

public class UtensilsPriorityComparator implements Comparator<Utensil> {

	@Override
	public int compare(Utensil left, Utensil right) {
		int result = 0;
        // equal utensils compare as equal
        if (left.equals(right)) {
            result = 0;
        }
        else {
        	final UtensilCategory category1 = left.getCategory(); 
        	final UtensilCategory category2 = right.getCategory(); 

        	// same category compares as equal
            if (category1.equals(category2)) {
            	result = 0;
            }
            else {
            	// GENERAL (0) against XMAS_STUFF (1) gives -1, so general utensils sort ahead of
            	// xmas ones.
            	result = category1.getPriority() - category2.getPriority();
            }
        }
		return result;
	}

}
