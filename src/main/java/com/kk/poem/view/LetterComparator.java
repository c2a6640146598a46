package com.kk.poem.view;

import java.util.Comparator;

/**
 * Orders String entries only. Any other element type fails the cast in compare.
 */
class LetterComparator implements Comparator
{
    final LetterListView letterListView;
    
    LetterComparator(final LetterListView letterListView) {
        super();
        this.letterListView = letterListView;
    }
    
    public int compare(final Object first, final Object second) {
        return this.compareLetters((String)first, (String)second);
    }
    
    // Keeps the two grade headers ahead of all other entries.
    public int compareLetters(final String lhs, final String rhs) {
        // The first header sorts before everything, and the second before everything except the
        // first. All other strings use natural String order, and equal strings give 0.
        int result = lhs.equals(rhs) ? 0 : -1;
        if (!lhs.equals("\u5c0f\n\u5b66")) {
            if (rhs.equals("\u5c0f\n\u5b66")) {
                result = 1;
            }
            else if (!lhs.equals("\u521d\n\u4e2d")) {
                if (rhs.equals("\u521d\n\u4e2d")) {
                    result = 1;
                }
                else {
                    result = lhs.compareTo(rhs);
                }
            }
        }
        return result;
    }
}
