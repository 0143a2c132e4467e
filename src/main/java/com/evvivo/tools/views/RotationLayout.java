/*
 * Draws its children turned by whole quarter turns and maps touches back into their unturned
 * frame. The rotation field, 0 to 3 quarter turns clockwise, is read by onMeasure and onLayout,
 * which swap width and height for 1 and 3, and by dispatchDraw, which turns the canvas. It is also
 * read by the two touch-mapping methods. setRotation changes it, when called directly or through
 * onOrientationChanged while autorotate is on, and then notifies the registered RotationListeners.
 * The layout also hosts an optional menu along the bottom in a container it creates and replaces.
 */
package com.evvivo.tools.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;

import unnamed.OrientationListener;
import unnamed.OrientationListenerRegistry;
import unnamed.RotationProvider;

public class RotationLayout extends FrameLayout implements RotationProvider, OrientationListener {

	/**
	 * Receives the new quarter-turn count each time setRotation changes it.
	 */
	public interface RotationListener
	{
		public void onRotationChanged(int rotation);
	}
	
	
	private static final String logTag = "RotationLayout";
	
	private FrameLayout menuContainer;

	private final Context context;
	
	private boolean autorotate = false;
	/**
	 * Quarter turns clockwise; values outside 0 to 3 are drawn, measured and laid out as 0, and
	 * touch positions are left as they are.
	 */
	private int rotation = 0;

	/**
	 * A plain list, so a listener added twice is called twice per change.
	 */
	private final ArrayList<RotationListener> rotationListeners;

	
	private boolean menuShown = false;
	
	public RotationLayout(final Context context) {
		super(context);
		this.context = context;
		this.rotationListeners = new ArrayList<RotationListener>();
	}

	
	public RotationLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.rotationListeners = new ArrayList<RotationListener>();
	}

	
	/**
	 * Gives every child the whole given rectangle, and only when the layout has changed.
	 */
	private void layoutChildren(final boolean changed, final int left, final int top, final int right, final int bottom) {
		final int count = this.getChildCount();
		final Rect parentRect = new Rect(left, top, right, bottom);

		if (changed) {
			for (int i = 0; i < count; i++) {
				final View child = this.getChildAt(i);
				child.layout(parentRect.left, parentRect.top, parentRect.right, parentRect.bottom);
			}
		}

	}

	/**
	 * Registering this layout is what makes onOrientationChanged get called; the registry must not
	 * be null.
	 */
	private void applyAutorotate(final boolean enabled, final OrientationListenerRegistry registry) {
		if (enabled) {
			registry.addSensorListener(this);
		} else {
			registry.removeSensorListener(this);
		}
	}


	/**
	 * Listeners run on the calling thread in the order they were added.
	 */
	private void notifyRotationListeners() {
		for (RotationListener listener : this.rotationListeners) {
			listener.onRotationChanged(this.rotation);
		}
	}
	
	
	@Override
	public int getCurrentRotation() {
		return this.rotation;
	}

	
	/**
	 * Maps a point on screen into the children's unrotated frame, the inverse of the dispatchDraw
	 * transform; the returned event is a new pooled copy the caller must recycle.
	 */
	public MotionEvent copyRotatedEvent(final MotionEvent event) {
		float[] coords = { event.getX(), event.getY() };

		switch (this.rotation) {
		case 0:
			break;
		case 1:
			// For a width of 480 and a touch at (100, 50), the child sees (50, 380).
			coords = new float[] { event.getY(), getWidth() - event.getX() };
			break;
		case 2:
			coords = new float[] { getWidth() - event.getX(), getHeight() - event.getY() };
			break;
		case 3:
			coords = new float[] { getHeight() - event.getY(), event.getX() };
			break;

		default:
			break;
		}

		// The copy keeps every other field of the original, which stays unchanged.
		final MotionEvent e = MotionEvent.obtain(event);
		e.setLocation(coords[0], coords[1]);

		return e;
	}

	
	@Override
	public void onAccuracyChanged(final int accuracy) {
	}

	
	@Override
	public void onDisplayChanged(final int rotation) {
	}

	
	@Override
	public void onOrientationChanged(final int orientation) {
		// The orientation value is used directly as the quarter-turn count.
		if (this.autorotate) {
			this.setRotation(orientation);
		}
	}

	
	@Override
	public void onSensorChanged(final float[] rotationMatrix, final float[] orientationAngles, final float azimuth) {
	}
	
	public void addRotationListener(final RotationListener rotationListener)
	{
		this.rotationListeners.add(rotationListener);
	}

	@Override
	public void dispatchDraw(final Canvas canvas) {
		// Each translate moves the origin to the corner the content must start from after turning;
		// for rotation 1 the child's (0, 0) is drawn at (width, 0).
		switch (this.rotation) {
		case 0:
			canvas.rotate(0);
			break;
		case 1:
			canvas.translate(getWidth(), 0);
			canvas.rotate(90);
			break;
		case 2:
			canvas.translate(getWidth(), getHeight());
			canvas.rotate(180);
			break;
		case 3:
			canvas.translate(0, getHeight());
			canvas.rotate(270);
			break;
		default:
			canvas.rotate(0);
			break;
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// Children are hit-tested with coordinates in their own unrotated frame.
		final MotionEvent e = this.copyRotatedEvent(ev);
		final boolean handled = super.dispatchTouchEvent(e);
		// The copy came from the event pool and goes back to it.
		e.recycle();
		return handled;
	}


	@Override
	public boolean gatherTransparentRegion(final Region region) {
		// The incoming region is emptied before the framework's pass, so the result begins from
		// nothing rather than from the caller's region.
		region.set(new Rect());
		return super.gatherTransparentRegion(region);
	}
	
	@Override
	public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
		// A child's dirty rectangle is in unrotated coordinates and would not match where it shows
		// on screen, so the whole of this view is redrawn instead.
		dirty.set(0, 0, this.getRight() - this.getLeft(), this.getBottom() - this.getTop());
		return super.invalidateChildInParent(location, dirty);
	}
	
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {

		Log.d(logTag, "Onlayout rotationlayout: "+rotation);
		
		try {
			// For 1 and 3 the edges are passed to FrameLayout with x and y swapped, so children
			// are placed in the turned frame.
			switch (rotation) {
			case 0:
				super.onLayout(changed, l, t, r, b);
				break;
			case 1:
				super.onLayout(changed, t, l, b, r);
				break;
			case 2:
				super.onLayout(changed, l, t, r, b);
				break;
			case 3:
				super.onLayout(changed, t, l, b, r);
				break;
			default:
				super.onLayout(changed, l, t, r, b);
				break;
			}
			
		} catch (Exception e) {}

	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = 0;
		int maxHeight = 0;
		int childCount = this.getChildCount();

		for (int i = 0; i < childCount; i++) {
			View child = this.getChildAt(i);
			// Children marked GONE are skipped unless the layout is set to measure all children.
			if (this.getConsiderGoneChildrenWhenMeasuring() || child.getVisibility() != GONE) {
				if(rotation == 1 || rotation == 3)
				{
					// The height spec is used as the child's width spec; a child measured 300 wide
					// by 100 tall then counts as 100 wide by 300 tall here.
					measureChildWithMargins(child, heightMeasureSpec, 0, widthMeasureSpec, 0);
					maxWidth = Math.max(maxWidth, child.getMeasuredHeight());
					maxHeight = Math.max(maxHeight, child.getMeasuredWidth());
				}
				else
				{
					measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
					maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
					maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
				}
			}
		}

		// Account for padding too
		maxWidth += this.getPaddingLeft() + this.getPaddingRight();
		maxHeight += this.getPaddingTop() + this.getPaddingBottom();

		// Check against our minimum height and width
		maxHeight = Math.max(maxHeight, this.getSuggestedMinimumHeight());
		maxWidth = Math.max(maxWidth, this.getSuggestedMinimumWidth());

		// Check against our foreground's minimum height and width
		final Drawable drawable = this.getForeground();
		if (drawable != null) {
			maxHeight = Math.max(maxHeight, drawable.getMinimumHeight());
			maxWidth = Math.max(maxWidth, drawable.getMinimumWidth());
		}

		Log.d(logTag, "WIDTH RotLayout MAXVALS2: width: "+maxWidth+" height: "+maxHeight);
		
		// resolveSize keeps the result within what the parent's specs allow.
		setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
	}
	
	/**
	 * Maps in the other direction from copyRotatedEvent, from the children's frame to the screen,
	 * and changes the given event itself; with a width of 480 at rotation 1, (50, 380) becomes
	 * (100, 50).
	 */
	public MotionEvent rotateEventInPlace(MotionEvent event) {
		float[] coords = { event.getX(), event.getY() };

		switch (this.rotation) {
		case 0:
			break;
		case 1:
			coords = new float[] { getWidth() - event.getY(), event.getX() };

			break;
		case 2:
			coords = new float[] { getWidth() - event.getX(), getHeight() - event.getY() };
			break;
		case 3:
			coords = new float[] { event.getY(), getHeight() - event.getX() };
			break;

		default:
			break;
		}

		event.setLocation(coords[0], coords[1]);

		return event;
	}

	public void removeRotationListener(final RotationListener rotationListener)
	{
		// Removes only the first occurrence of a listener added more than once.
		this.rotationListeners.remove(rotationListener);
	}

	public boolean isMenuShown() {
		return menuShown;
	}

	public void removeMenu() {
		// Both the menu view and its container are detached, so the menu view can be added
		// elsewhere afterwards.
		if(this.menuContainer!=null){
			menuContainer.removeAllViews();
			removeView(menuContainer);
			menuContainer = null;
		}
		menuShown = false;
	}
	
	public void setAutorotate(final boolean autorotate, final OrientationListenerRegistry registry) {
		this.autorotate = autorotate;
		// Each call registers or unregisters with the given registry, even when the flag has not
		// changed.
		this.applyAutorotate(this.autorotate, registry);
	}


	/**
	 * Replaces any previous menu container. The params are MATCH_PARENT by WRAP_CONTENT, with
	 * bottom gravity. The same object is used for both the menu and its
	 * container.
	 */
	public void setMenuView(View v, Context context) {
		// The old container is emptied first so the previous menu view is detached from it.
		if(this.menuContainer!=null){
				menuContainer.removeAllViews();
				removeView(menuContainer);
		}

		//create layout params for menu
		LayoutParams menuParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		menuParams.gravity = Gravity.BOTTOM;

		//create container
		this.menuContainer = new FrameLayout(context);

		//use menu_full_frame as background
		menuContainer.setBackgroundResource(android.R.drawable.menu_full_frame);

		//add menu to menu container and container to rotationlayout
		menuContainer.addView(v, menuParams);
		this.addView(menuContainer, menuParams);

		menuShown = true;
	}

	public void setRotation(final int rotation) {
		// Listeners are called only when the value actually changes, on the calling thread; the
		// children are then measured, laid out and drawn again in the new rotation.
		if(this.rotation != rotation)
		{
			this.rotation = rotation;
			// A new layout pass is needed because 1 and 3 swap the measured width and height.
			this.requestLayout();
			this.invalidate();
			this.notifyRotationListeners();
		}
	}
	
}
