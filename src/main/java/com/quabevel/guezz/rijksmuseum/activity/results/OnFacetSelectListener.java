/*
 * Callback receiving the option a user picked from a facet list.
 */
package com.quabevel.guezz.rijksmuseum.activity.results;

import com.quabevel.guezz.rijksmuseum.activity.search.userinput.OptionInfo;

public interface OnFacetSelectListener {
    
    void onSelect(OptionInfo optionInfo);
    
}
