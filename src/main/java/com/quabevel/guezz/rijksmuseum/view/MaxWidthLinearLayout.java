/*
 * Wraps LinearLayout to cap its measured width at the maxWidth attribute. Only the width offered
 * by the parent is narrowed before normal measuring; height and children are measured as usual.
 */
package com.quabevel.guezz.rijksmuseum.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.quabevel.guezz.rijksmuseum.R;

/**
 * A {@link android.widget.LinearLayout linear layout} with an optional max width.
 */
public class MaxWidthLinearLayout extends LinearLayout {

  private final int mMaxWidth;

  public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
    // Without the attribute the cap defaults to Integer.MAX_VALUE, which never narrows the width.
    mMaxWidth = attributes.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxWidth, Integer.MAX_VALUE);
    attributes.recycle();
  }

  public MaxWidthLinearLayout(Context context) {
    super(context);
    // Zero means no cap, since onMeasure only applies a positive maxWidth.
    mMaxWidth = 0;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    // Example: maxWidth 600 with 1000 px offered remeasures at 600 px in the same mode; with 500
    // px offered nothing changes.
    if (mMaxWidth > 0 && mMaxWidth < widthSize) {
      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, widthMode);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
