/*
 * A ScrollView that measures normally and then cuts its measured height down to its first child's
 * height when the child is shorter, so short content is wrapped instead of filling the space
 * offered.
 */
package com.priravel.uiwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class SmiScrollView extends ScrollView {

	public SmiScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public SmiScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SmiScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmiScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getChildCount() > 0)  {
			View child = getChildAt(0);
			int measuredHeight = getMeasuredHeight();
			int childHeight = child.getMeasuredHeight();
			// Example: offered 400 px with a 120 px child, it reports 120; with a 600 px child it
			// keeps super's 400 and scrolls.
			if (measuredHeight > childHeight) {
				setMeasuredDimension(getMeasuredWidth(), childHeight);
			} 
		}
	}
}
