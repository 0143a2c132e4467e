/*
 * Builds the filter screen's search UI from the model's filter search definition, and gives the
 * base builder a facet manager for the filter's facet URL and a header view for criterion group
 * titles.
 */
package com.quabevel.guezz.rijksmuseum.activity.filter;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.model.CriterionRefGroup;
import com.quabevel.guezz.rijksmuseum.view.FacetManager;
import com.quabevel.guezz.rijksmuseum.view.UIBuilder;

public class FilterActivityUIBuilder extends UIBuilder {
  
  public FilterActivityUIBuilder(Context context, ViewGroup parentView) {
    super(context, parentView);
  }
  
  public void buildUI() {
    buildSearchUI(parentView, model.getFilter().getSearchFunctionality());  
  }
  
  protected FacetManager createFacetManager() {
    return new FacetManager((Activity) context, model.getFilter().getFacetUrl(), true);
  }
  
  /**
   * Climbs from parentView to its topmost ancestor and finds the header title there, so every
   * criterion group gets the same view and the argument plays no part.
   */
  protected TextView getCriterionRefGroupTextView(CriterionRefGroup criterionRefGroup) {
    ViewParent tmpParent, viewParent = parentView;
    while ((tmpParent = viewParent.getParent()) != null)
      viewParent = tmpParent;
    return (TextView) ((ViewGroup) viewParent).findViewById(R.id.headerTitleTextView);
  }
  
}
