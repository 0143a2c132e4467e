/*
 * Callback carrying the chosen sort index from the sort dialog.
 */
package com.quabevel.guezz.rijksmuseum.activity.results;

public interface OnSortListener {
    
    void onSort(int sortIndex);
    
}
