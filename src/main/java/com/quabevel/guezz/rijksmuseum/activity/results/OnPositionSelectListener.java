/*
 * Callback for position selection; MapResultsFragment forwards it to its map.
 */
package com.quabevel.guezz.rijksmuseum.activity.results;

public interface OnPositionSelectListener {
    
    void onPositionSelect();
    
}
