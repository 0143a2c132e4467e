/*
 * Builds the option lists for select-style criterion views. The options come either from the
 * criterion's fixed options or from the facet counts in a JSON query result. Each list is wrapped
 * in an adapter whose dropdown rows use a radio-button layout. Subclasses must set
 * textViewResourceId before asking for an adapter, because both builder methods pass it as the row
 * layout. showCounts decides whether each dynamic option gets its real count or -1, and
 * onFacetSelectListener is kept here for subclasses to notify.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.activity.results.OnFacetSelectListener;
import com.quabevel.guezz.rijksmuseum.exception.GuezzException;
import com.quabevel.guezz.rijksmuseum.model.SelectUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;
import com.quabevel.guezz.rijksmuseum.view.FacetView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SelectInput extends UserInputView implements FacetView {
    
  // Strips a leading "[tag] " prefix from facet values for display
  private static final Pattern textPattern = Pattern.compile("^(\\[\\w+\\])\\s+");
  
  private static final long serialVersionUID = 1L;
  
  protected String url;
  
  protected boolean showCounts = true;
  protected int textViewResourceId;
  
  protected int dropdownResourceId;
  
  protected OnFacetSelectListener onFacetSelectListener = null;
  
  protected LinkedHashMap<String, UserInputView> userInputViews;
  
  public SelectInput(Context context, SelectUserInputCriterion criterion) {
    super(context, criterion);
  }
  
  /**
   * Reads response.numFound for the optional all-option and facet_counts.facet_fields.<criterion
   * name> for the rest, and each facet entry must be a two-element array of value then count. A
   * missing or malformed facet section is only logged, which leaves a list holding at most the
   * all-option. Any other failure, such as a missing response object or an entry that is not an
   * array, is rethrown as GuezzException.
   */
  protected ArrayAdapter<OptionInfo> getDynamicOptionsAdapter(Context context, JSONObject jsonResponse) {
    try {
      SelectUserInputCriterion criterion = (SelectUserInputCriterion) this.criterion;
      ArrayList<OptionInfo> optionList = new ArrayList<OptionInfo>();
      // The all-option is added only for a criterion that is not required and has all-option text.
      // Its count is the total number of hits, and its text doubles as its value.
      if (!criterion.isRequired() && !StringUtils.isBlank(criterion.getAllOptionText())) {
        JSONObject response = jsonResponse.getJSONObject("response");
        long numFound = response.getLong("numFound");
        String value = criterion.getAllOptionText();
        optionList.add(new DynamicOptionInfo(value, value, showCounts ? numFound : -1, true));
      }
      try {
        JSONArray facets;
        facets = jsonResponse.getJSONObject("facet_counts")
          .getJSONObject("facet_fields")
          .getJSONArray(criterion.getName());
        for (int i = 0; i < facets.length(); i++) {
          JSONArray facet = (JSONArray) facets.get(i);
          String value = facet.getString(0);
          String text = textPattern.matcher(value).replaceFirst("");
          // With showCounts off, -1 is passed instead of the facet count.
          optionList.add(new DynamicOptionInfo(value, text, showCounts ? facet.getLong(1) : -1));
        }
      } catch (JSONException e) {
        Log.e("Guezz", "Error parsing data " + e.toString());
      }
      
      return new SelectInputArrayAdapter<OptionInfo>(context, textViewResourceId, optionList);
    } catch (Exception e) {
    	throw new GuezzException(e);
     }
  }

  /**
   * Copies each configured option in order, keeping its all-option flag, and needs no query
   * result.
   */
  protected ArrayAdapter<OptionInfo> getStaticOptionsAdapter(Context context, SelectUserInputCriterion criterion) {
    ArrayList<OptionInfo> optionList = new ArrayList<OptionInfo>();
    for (SelectUserInputCriterion.Option option : criterion.getOptions()) {
      optionList.add(new OptionInfo(option.getValue(), option.getText(), option.isAllOption()));
    }
    return new SelectInputArrayAdapter<OptionInfo>(context, textViewResourceId, optionList);
  }
  
  @Override
  public void setOnFacetSelectListener(OnFacetSelectListener onFacetSelectListener) {
    this.onFacetSelectListener = onFacetSelectListener;
  }
  
  public boolean getShowCounts() {
    return showCounts;
  }

  @Override
  public void setShowCounts(boolean showCounts) {
    this.showCounts = showCounts;
  }

  /**
   * Because getDropDownView is overridden, dropdown rows use the radio-button layout whatever
   * resource is set with setDropDownViewResource. Each row shows the option's toString().
   */
  private class SelectInputArrayAdapter<T> extends ArrayAdapter<OptionInfo> {
    
    private LayoutInflater inflater;
    
    public SelectInputArrayAdapter(Context context, int textViewResourceId, List<OptionInfo> objects) {
      super(context, textViewResourceId, objects);
      inflater = LayoutInflater.from(context);
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      // A recycled row is reused as it is, and only its text is replaced.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.simple_list_item_single_choice_with_radiobutton, parent, false);
      }
      TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
      OptionInfo optionInfo = getItem(position);
      textView.setText(optionInfo.toString());
      return convertView;
    }
    
  }
}
