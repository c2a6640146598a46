/*
 * Raw Comparator over SearchActivity.PoemItem objects that orders by type, largest first.
 */
package com.kk.poem.activity;

import java.util.Comparator;

class ScoreDescComparator implements Comparator {

    final SearchActivity.FullSearchTask task;

    ScoreDescComparator(SearchActivity.FullSearchTask task) {
        this.task = task;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        SearchActivity.PoemItem e1 = (SearchActivity.PoemItem) lhs;
        SearchActivity.PoemItem e2 = (SearchActivity.PoemItem) rhs;
        return compareScores(e1, e2);
    }

    public int compareScores(SearchActivity.PoemItem e1, SearchActivity.PoemItem e2) {
        // Descending by subtraction: for types 3 and 1 the result is -2, so the type-3 item sorts
        // first.
        return e2.type - e1.type;
    }

}
