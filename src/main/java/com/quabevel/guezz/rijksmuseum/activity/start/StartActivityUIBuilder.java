/*
 * Fills in the start screen on top of the UIBuilder base, whose context, model, layoutInflater and
 * buildSearchUI it uses. buildUI first adds the model's search inputs, then wires the reset and
 * search buttons found in the activity's layout, then adds one button per direct query. A search
 * tap disables the buttons until StartActivity.onResume calls setButtonState(true) again.
 */
package com.quabevel.guezz.rijksmuseum.activity.start;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.model.DirectFunctionality;
import com.quabevel.guezz.rijksmuseum.model.Query;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;
import com.quabevel.guezz.rijksmuseum.view.FacetManager;
import com.quabevel.guezz.rijksmuseum.view.UIBuilder;

import java.util.Iterator;

/**
 * UIBuilder for the {@link StartActivity}
 *
 */
public class StartActivityUIBuilder extends UIBuilder { 
 
  /**
   * Captured once, when the builder is constructed.
   */
  private GuezzApplication app = GuezzApplication.get();
  private StartActivity startActivity;
  private Button resetButton;
  private Button searchButton;
  private ImageButton topSearchButton;
  
  /**
   * The constructor
   * 
   * @param startActivity the {@link StartActivity}
   * @param parentView the parent view
   */
  public StartActivityUIBuilder(StartActivity startActivity, ViewGroup parentView) {
    super(startActivity, parentView); 
    this.startActivity = startActivity;
  }
  
  @Override
  protected FacetManager createFacetManager() {
    // The facet manager loads facets from the start screen's facet URL.
    return new FacetManager((Activity)context, model.getStart().getFacetUrl(), false);
  }  
  
  /**
   * Each query of the direct functionality becomes a full-width button, and its label is used as
   * both hint and text.
   */
  private void buildDirectSearchUI(ViewGroup parentView) {
    DirectFunctionality directFunctionality = model.getStart().getDirectFunctionality();
    if (directFunctionality != null) {      
      Iterator<Query> queries = directFunctionality.getQueries();      
      while (queries.hasNext()) {
        // Declared final so that each click listener captures the query of its own loop iteration.
        final Query query = queries.next();
        Button button = (Button)layoutInflater.inflate(R.layout.start_button_directsearch_template, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, GuezzUtils.convertDpToPixel(2, context));
        button.setLayoutParams(layoutParams);
        button.setHint(query.getLabel());
        button.setText(query.getLabel());
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isdirectsearch", true);
            // A SINGLE query opens the detail screen directly, with detail hit number 0 stored in
            // the global bundle. Any other result type opens the result list. Both paths mark the
            // bundle with isdirectsearch set to true.
            if (query.getResultType().equals(Query.ResultType.SINGLE)) {
              bundle.putString("detailurl", query.getUrl());
              app.getGlobalBundle().putLong("detailhitnum", 0);
              app.startDetailActivity((Activity)context, bundle);
            } else { // multiple results
              bundle.putString("resultsurl", query.getUrl());
              app.startResultActivity((Activity)context, bundle);
            }
          }
        });
        parentView.addView(button);
      }
    } 
  }
  
  private void buildExecuteSearchUI() {       
    
    // These views come from the activity's layout, so setContentView must run before buildUI.
    resetButton = (Button) startActivity.findViewById(R.id.resetButton);
    searchButton = (Button) startActivity.findViewById(R.id.searchButton);
    topSearchButton = (ImageButton) startActivity.findViewById(R.id.topSearchButton);        
    
    resetButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {        
        // Clears the user input criteria in the model, then makes the views reread the cleared
        // values.
        app.getModel().resetUserInputCriteria();
        startActivity.refreshUserInputViews();
      }
    });
    
    View.OnClickListener searchButtonOnClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // All three buttons are disabled before the result activity starts, so that another tap
        // cannot start it a second time.
        setButtonState(false);
        app.getModel().resetExclusiveUserInputCriteria();
        app.startResultActivity(startActivity);
      }
    };
    searchButton.setOnClickListener(searchButtonOnClickListener);    
    // The bottom and top search buttons share the same listener.
    topSearchButton.setOnClickListener(searchButtonOnClickListener);    
     
  }
  
  /**
   * Set state of the search buttons
   * 
   */
  public void setButtonState(boolean enabled) {      
    // Each button is null-checked so the method is harmless if called before buildExecuteSearchUI
    // has bound them.
    if (searchButton != null) searchButton.setEnabled(enabled);
    if (resetButton != null) resetButton.setEnabled(enabled);
    if (topSearchButton != null) topSearchButton.setEnabled(enabled);
  }
  
  @Override
  public void buildUI() {
    // The search inputs are built first, then the action buttons, then the direct-search buttons.
    buildSearchUI((ViewGroup)startActivity.findViewById(R.id.search_layout), model.getStart().getSearchFunctionality());
    buildExecuteSearchUI();    
    buildDirectSearchUI((ViewGroup)startActivity.findViewById(R.id.directsearch_layout));
  }
  
}
