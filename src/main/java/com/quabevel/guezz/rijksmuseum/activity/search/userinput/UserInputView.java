package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.model.UserInputCriterion;
import com.quabevel.guezz.rijksmuseum.utils.GuezzUtils;
import com.quabevel.guezz.rijksmuseum.utils.StringUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Abstract base class for user input views.
 * Implements parts of the {@link UserInputViewIf} interface.
 * 
 */
public abstract class UserInputView extends LinearLayout implements Serializable, UserInputViewIf {
  
  private static final long serialVersionUID = 1L;
  protected Context context;
  protected UserInputCriterion criterion;
  protected LayoutInflater layoutInflater;
  
  /**
   * The constructor
   * 
   * @param context the context
   * @param criterion the criterion
   * @param drawLabel flag if the label of the {@link UserInputCriterion} will be drawn  
   */
  public UserInputView(Context context, UserInputCriterion criterion, boolean drawLabel) {
    super(context);
    this.context = context;
    this.criterion = criterion;
    layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(0, 0, 0, GuezzUtils.convertDpToPixel(4, context));
    setLayoutParams(layoutParams);
    setOrientation(LinearLayout.VERTICAL);
    // The criterion is also kept as the view's tag, so it can be read back from any View
    // reference.
    setTag(criterion);
    if (drawLabel && StringUtils.isNotBlank(criterion.getLabel())) {
      // Inflated without a parent, so the template's root layout attributes are not applied. The
      // label becomes the first child, above whatever a subclass adds.
      TextView labelTextView = (TextView) layoutInflater.inflate(R.layout.start_textview_criterionlabel_template, null);
      labelTextView.setText(criterion.getLabel());
      addView(labelTextView);
    }
  }
  
  /**
   * The constructor, with flag drawLabel always set on true
   * 
   * @param context the context
   * @param criterion the criterion
   */
  public UserInputView(Context context, UserInputCriterion criterion) {
    this(context, criterion, true);
  }   
    
  /**
   * Copies the criterion's values into the view only when they differ. When both are null nothing
   * is set; when only one is null the view takes the criterion's values, null included.
   */
  @Override
  public void refresh() {
    String[] thisValues = this.getValues();
    String[] critValues = this.criterion.getValues();
    // If thisValues and values of our criterion are not the same, we will set our values from the criterion
    if ((thisValues != null || critValues != null) && 
       (thisValues == null || critValues == null || !Arrays.equals(thisValues, critValues))) {
      this.setValues(critValues);
    }
  }
  
  /**
   * Handles only the single-value case. Null clears the view through setValue(null); an empty
   * array, or one with two or more values, leaves the view as it is.
   */
  @Override
  public void setValues(String[] values) {
    if (values == null) {
      setValue(null);
    } else if (values.length == 1) {
      setValue(values[0]);
    }
  }
    
  @Override
  public UserInputCriterion getCriterion() {
    return criterion;
  }
  
  @Override
  public abstract void setValue(String value);

  /**
   * Stores what the view shows in its criterion, and does the same for the inputs that hold it.
   */
  public void storeValues() {
    // This view's values are stored before the walk up, so an enclosing input reads its current
    // state.
    criterion.setValues(getValues());
    storeValuesOf(this);
  }

  /**
   * Has the input that holds the view store its values.
   */
  public static void storeValuesOf(View view) {
    // Stops at the nearest UserInputView ancestor. That ancestor's storeValues calls this method
    // again, so the store runs up through every enclosing input in turn. A view with no such
    // ancestor stores nothing more.
    for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
      if (parent instanceof UserInputView) {
        ((UserInputView) parent).storeValues();
        break;
      }
    }
  }
    
}
