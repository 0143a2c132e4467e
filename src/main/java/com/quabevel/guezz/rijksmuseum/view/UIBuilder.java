/*
 * Turns the application's Model search definition into Android views under a parent ViewGroup.
 * Subclasses supply the FacetManager and the buildUI entry point; buildSearchUI walks a
 * SearchFunctionality's criterion groups, frames each group with divider lines, adds an optional
 * uppercase label and creates one input view per supported user-input criterion through
 * newUserInputView. Inputs that also implement FacetView are registered with the shared
 * FacetManager and report selections to it, which then refreshes every registered facet input.
 */
package com.quabevel.guezz.rijksmuseum.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.activity.results.OnFacetSelectListener;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.BooleanInput;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.DateInput;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.DateTimeInput;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.LocationInput;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.NumberInput;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.OpenRangeEndInput;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.RangeInput;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.ScanInput;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.SingleSelectInput;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.TextInput;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.TimeInput;
import com.quabevel.guezz.rijksmuseum.activity.search.userinput.UserInputView;
import com.quabevel.guezz.rijksmuseum.model.BooleanUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.Criterion;
import com.quabevel.guezz.rijksmuseum.model.CriterionRefGroup;
import com.quabevel.guezz.rijksmuseum.model.DateTimeUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.DateUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.DistanceUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.LocationUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.Model;
import com.quabevel.guezz.rijksmuseum.model.MultiSelectUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.NumberUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.OpenRangeEndUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.RangeUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.ScanUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.SearchFunctionality;
import com.quabevel.guezz.rijksmuseum.model.SingleSelectUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.TextUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.TimeUserInputCriterion;
import com.quabevel.guezz.rijksmuseum.model.UserInputCriterion;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;

/**
 * Builds the views for the UI and appends them to the parent view passed in the constructor.
 */
public abstract class UIBuilder {

  protected Context context;
  protected Model model;
  protected LayoutInflater layoutInflater;

  protected ViewGroup parentView;
  protected FacetManager facetManager;
  /**
   * This class only stores and returns this listener; facet inputs report to facetManager instead.
   */
  protected OnFacetSelectListener onFacetSelectListener = null;

  public UIBuilder(Context context, ViewGroup parentView) {
    this.context = context;
    this.parentView = parentView;
    model = GuezzApplication.get().getModel();
    layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // createFacetManager runs inside this constructor, before subclass constructors and field
    // initialisers, so implementations must not rely on subclass fields being set.
    facetManager = createFacetManager();
  }

  /**
   * Creates new view for the input.
   */
  public static UserInputView newUserInputView(Context context, UserInputCriterion criterion) {
    // Stays null for multi-select, distance or unlisted criterion types, and callers skip null.
    // The first matching branch wins, so a type extending another listed type gets the earlier
    // view.
    UserInputView userInputView = null;
    if (criterion instanceof TextUserInputCriterion) {
      userInputView = new TextInput(context, (TextUserInputCriterion) criterion);
    } else if (criterion instanceof NumberUserInputCriterion) {
      userInputView = new NumberInput(context, (NumberUserInputCriterion) criterion);
    } else if (criterion instanceof SingleSelectUserInputCriterion) {
      userInputView = new SingleSelectInput(context, (SingleSelectUserInputCriterion) criterion);
    } else if (criterion instanceof MultiSelectUserInputCriterion) {
      // No input view for multi-select criteria.
    } else if (criterion instanceof BooleanUserInputCriterion) {
      userInputView = new BooleanInput(context, (BooleanUserInputCriterion) criterion);
    } else if (criterion instanceof DateUserInputCriterion) {
      userInputView = new DateInput(context, (DateUserInputCriterion) criterion);
    } else if (criterion instanceof TimeUserInputCriterion) {
      userInputView = new TimeInput(context, (TimeUserInputCriterion) criterion);
    } else if (criterion instanceof DateTimeUserInputCriterion) {
      userInputView = new DateTimeInput(context, (DateTimeUserInputCriterion) criterion);
    } else if (criterion instanceof LocationUserInputCriterion) {
      userInputView = new LocationInput(context, (LocationUserInputCriterion) criterion);
    } else if (criterion instanceof DistanceUserInputCriterion) {
      // No input view for distance criteria.
    } else if (criterion instanceof RangeUserInputCriterion) {
      userInputView = new RangeInput(context, (RangeUserInputCriterion) criterion);
    } else if (criterion instanceof ScanUserInputCriterion) {
      userInputView = new ScanInput(context, (ScanUserInputCriterion) criterion);
    } else if (criterion instanceof OpenRangeEndUserInputCriterion) {
      userInputView = new OpenRangeEndInput(context, (OpenRangeEndUserInputCriterion) criterion);
    }
    return userInputView;
  }

  protected void buildSearchUI(ViewGroup parentView, SearchFunctionality sf) {
    // A null SearchFunctionality adds nothing to the parent.
    if (sf != null) {
      LinearLayout criterionRefGroupLayout;
      for (CriterionRefGroup criterionRefGroup : sf.getCriterionRefGroups()) {
        // Each group becomes a 1 dp top line, the group layout and a 1 dp bottom line, all added
        // directly to parentView in that order.
        View vSpacer = layoutInflater.inflate(R.layout.start_view_criteriongrouptopline_template, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            GuezzUtils.convertDpToPixel(1f, context));
        vSpacer.setLayoutParams(params);
        parentView.addView(vSpacer);

        criterionRefGroupLayout = (LinearLayout) layoutInflater
            .inflate(R.layout.start_linearlayout_criteriongroup_template, null);
        criterionRefGroupLayout.setOrientation(LinearLayout.VERTICAL);
        parentView.addView(criterionRefGroupLayout);

        String label = criterionRefGroup.getLabel();
        if (StringUtils.isNotBlank(label)) {
          // Subclasses may return an existing label view; with the default null a new centred
          // label is inflated and added to the group layout. Blank labels get no label at all.
          TextView criterionRefGroupTextView = getCriterionRefGroupTextView(criterionRefGroup);
          if (criterionRefGroupTextView == null) {
            criterionRefGroupTextView = (TextView) layoutInflater.inflate(
                    R.layout.start_textview_criteriongrouplabel_template, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            criterionRefGroupTextView.setLayoutParams(layoutParams);
            criterionRefGroupLayout.addView(criterionRefGroupTextView);
          }
          criterionRefGroupTextView.setText(label.toUpperCase());
        }

        for (Criterion criterion : criterionRefGroup.getCriteria()) {

          // Criteria that are not UserInputCriterion are skipped without a view.
          if (criterion instanceof UserInputCriterion) {
            UserInputView userInputView = newUserInputView(context, (UserInputCriterion) criterion);
            if (userInputView != null) {
              // Registration makes FacetManager.onSelect run on every selection, so all facet
              // inputs refresh their options together.
              if (userInputView instanceof FacetView) {
                facetManager.addFacetView((FacetView) userInputView);
                ((FacetView) userInputView).setOnFacetSelectListener(facetManager);
              }
              // Facet inputs are still added to the layout like any other input.
              criterionRefGroupLayout.addView(userInputView);
            }
          }
        }

        vSpacer = layoutInflater.inflate(R.layout.start_view_criteriongroupbottomline_template, null);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            GuezzUtils.convertDpToPixel(1f, context));
        vSpacer.setLayoutParams(params);
        parentView.addView(vSpacer);
      }
    }
  }

  /**
   * Called once from the constructor; its result is shared by all facet inputs built by this
   * builder.
   */
  protected abstract FacetManager createFacetManager();

  /**
   * Hook for subclasses that lay out group labels themselves; returning null makes buildSearchUI
   * create one.
   */
  protected TextView getCriterionRefGroupTextView(CriterionRefGroup criterionRefGroup) {
    return null;
  }

  /**
   * Entry point for subclasses; the shown code only provides buildSearchUI as a helper for it.
   */
  public abstract void buildUI();

  public OnFacetSelectListener getOnFacetSelectListener() {
    return onFacetSelectListener;
  }

  public void setOnFacetSelectListener(OnFacetSelectListener onFacetSelectListener) {
    this.onFacetSelectListener = onFacetSelectListener;
  }

  public FacetManager getFacetManager() {
    return facetManager;
  }

}
