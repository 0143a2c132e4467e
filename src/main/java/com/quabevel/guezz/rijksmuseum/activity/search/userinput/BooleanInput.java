/*
 * Shows one checkbox for a boolean search criterion and keeps the criterion and an optional facet
 * listener informed of clicks. A click stores "true" in the criterion when checked and null when
 * unchecked, then reports the same value to the listener. When counts are enabled, a facet query
 * response gives the count for the "true" value. That count is appended to the label and hint, and
 * the box is disabled when the count is zero.
 */
package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.activity.results.OnFacetSelectListener;
import com.quabevel.guezz.rijksmuseum.model.BooleanUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;
import com.quabevel.guezz.rijksmuseum.view.FacetView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BooleanInput
    extends UserInputView
    implements FacetView
{

    private static final long serialVersionUID = 1L;
    /**
     * Stays null until setOnFacetSelectListener is called; until then, clicks only update the
     * criterion.
     */
    private OnFacetSelectListener onFacetSelectListener = null;
    /**
     * False by default, so setFacetQueryResult only refreshes until setShowCounts(true) is called.
     */
    private boolean showCounts;
    /**
     * Field initializers run after the UserInputView constructor returns, so layoutInflater must
     * already be set by that constructor.
     */
    private CheckBox checkBox = (CheckBox)layoutInflater.inflate(R.layout.start_checkbox_criterion_template, null);

    public BooleanInput(final Context context, final BooleanUserInputCriterion criterion)
    {
        super(context, criterion, false);
        checkBox.setText(criterion.getLabel());
        checkBox.setHint(criterion.getHint());
        checkBox.setTag(criterion);
        // Boolean.parseBoolean checks the box only for "true", ignoring case; null or any other
        // text leaves it unchecked.
        this.setValue(criterion.getValue());
        checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unchecking stores null rather than "false", while getValues still reports
                // "false" for an unchecked box.
                String value = checkBox.isChecked() ? "true" : null;
                criterion.setValue(value);
                if (onFacetSelectListener != null)
                {
                    onFacetSelectListener.onSelect(new OptionInfo(value, value, false));
                }
            }
        });
        this.addView(checkBox);
    }

    @Override
    public String[] getValues()
    {
        return new String[]
        { Boolean.toString(checkBox.isChecked()) };
    }

    @Override
    public void setValue(String value)
    {
        checkBox.setChecked(Boolean.parseBoolean(value));
    }

    @Override
    public void setFacetQueryResult(JSONObject jsonObject)
    {
        try
        {
            if (!this.showCounts)
            {
                // Returning inside the try still runs the finally block, so the view refreshes
                // even with counts off.
                return;
            }
            long count = 0;
            // Expects facet_counts.facet_fields under the criterion's name as an array of [value,
            // count] pairs, e.g. [["false",12],["true",3]] gives count 3. A missing key throws
            // JSONException, which is logged and leaves the text unchanged.
            JSONArray arr = jsonObject.getJSONObject("facet_counts").getJSONObject("facet_fields")
                .getJSONArray(criterion.getName());
            for (int i = 0; i < arr.length(); i++)
            {
                JSONArray val = (JSONArray)arr.get(i);
                if (StringUtils.equals(val.getString(0), "true"))
                {
                    count = val.getLong(1);
                    break;
                }
            }
            // With no "true" pair, count stays 0, giving " [0]" and a disabled box. Label and hint
            // are rebuilt from the criterion each time, so suffixes do not pile up.
            String suffix = String.format(" [%d]", count);
            checkBox.setHint(criterion.getHint() + suffix);
            checkBox.setText(criterion.getLabel() + suffix);
            checkBox.setEnabled(count > 0);
        }
        catch (JSONException e)
        {
            Log.e("Guezz", "Error interpreting JSON response data " + e.toString());
        }
        finally
        {
            this.refresh();
        }
    }

    @Override
    public void setShowCounts(boolean showCounts)
    {
        this.showCounts = showCounts;
    }

    @Override
    public void setOnFacetSelectListener(OnFacetSelectListener listener)
    {
        this.onFacetSelectListener = listener;
    }
}
