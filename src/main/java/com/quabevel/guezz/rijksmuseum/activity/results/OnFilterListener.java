/*
 * Callback set on FilterDialog; results screens reload or defer when it fires.
 */
package com.quabevel.guezz.rijksmuseum.activity.results;

public interface OnFilterListener {
    
    void onFilter();
    
}
