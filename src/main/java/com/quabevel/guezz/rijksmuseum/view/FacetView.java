/*
 * Contract for inputs with facet support: FacetManager feeds them facet query JSON or asks them to
 * refresh, and receives their selections as their select listener.
 */
package com.quabevel.guezz.rijksmuseum.view;

import com.quabevel.guezz.rijksmuseum.activity.results.OnFacetSelectListener;
import com.quabevel.guezz.rijksmuseum.model.UserInputCriterion;

import org.json.JSONObject;

/**
 * Interface for GUI inputs that have facet search support.
 */
public interface FacetView {

  public UserInputCriterion getCriterion();

  public void setShowCounts(boolean showCounts);

  public void setFacetQueryResult(JSONObject facetQueryResult);

  public void refresh();

  public void setOnFacetSelectListener(OnFacetSelectListener onFacetSelectListener);
}
