/*
 * A TextView and a movement method that work together to make clickable spans react to taps once
 * the method is installed on the view. On a down or up touch, the method maps the touch to a
 * character offset. If a ClickableSpan covers that offset, down selects the span's text and up
 * calls its onClick, and both set the view's mIsLinkPressed so the view's onTouchEvent reports the
 * event as consumed. Touches that miss every link clear the flag and the selection and fall
 * through to Touch scrolling.
 */
package com.priravel.uiwidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class SmiLinkTextView extends TextView {
	/**
	 * Written only by SmiLinkTextViewMovementMethod, and only on down and up, so during move
	 * events it keeps the value from the last down.
	 */
	private boolean mIsLinkPressed;
	
	public SmiLinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public SmiLinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmiLinkTextView(Context context) {
		super(context);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// super runs the movement method, which updates mIsLinkPressed, so the flag has to be read
		// after this call.
		super.onTouchEvent(event);
		if (mIsLinkPressed) {
			return true;
		}
		return false;
	}

	@Override
	public boolean hasFocusable() {
		return false;
	}

	public void setTextViewHTML(String html)
	{
		// The SpannableStringBuilder copy keeps the text Spannable, which the movement method
		// needs in order to set and clear selections on it.
		Spanned sp = Html.fromHtml(html);
		setText(new SpannableStringBuilder(sp));
	}

    public static class SmiLinkTextViewMovementMethod extends LinkMovementMethod {
    	/**
    	 * Created lazily on first request without synchronization, and the single instance is
    	 * shared by every view that uses it.
    	 */
    	private static SmiLinkTextViewMovementMethod sInstance;

    	public static SmiLinkTextViewMovementMethod getInstance() {
    		if (sInstance == null) {
    			sInstance = new SmiLinkTextViewMovementMethod();
    		}
    		return sInstance;
    	}

    	@Override
    	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
    		ClickableSpan[] link = null;
    		int offset;
    		int action = event.getAction();

    		// Only down and up look for links; every other action, such as move, goes straight to
    		// Touch without changing the flag.
    		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
    			int x = (int) event.getX();
    			int y = (int) event.getY();

    			// Converts view coordinates into layout coordinates, e.g. y=50 with 8 px top
    			// padding and scrollY 100 lands at layout y 142.
    			x -= widget.getTotalPaddingLeft();
    			y -= widget.getTotalPaddingTop();

    			x += widget.getScrollX();
    			y += widget.getScrollY();

    			Layout layout = widget.getLayout();
    			int line = layout.getLineForVertical(y);
    			offset = layout.getOffsetForHorizontal(line, x);

    			// With start equal to end, this returns spans that contain or touch that offset,
    			// and only the first one is used.
    			link = buffer.getSpans(offset, offset, ClickableSpan.class);
    			if (link.length != 0) {
    				if (widget instanceof SmiLinkTextView) {
    					((SmiLinkTextView) widget).mIsLinkPressed = true;
    				}

    				// Down only highlights the link's range and up fires it, so a link is clicked
    				// once per tap.
    				if (action == MotionEvent.ACTION_UP) {
    					link[0].onClick(widget);
    				} else if (action == MotionEvent.ACTION_DOWN) {
    					Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
    				}
    				return true;
    			}
    		} else {
    			return Touch.onTouchEvent(widget, buffer, event);
    		}

    		// No link under the touch, so the view's onTouchEvent returns false and the event is
    		// not claimed.
    		if (widget instanceof SmiLinkTextView) {
    			((SmiLinkTextView) widget).mIsLinkPressed = false;
    		}

    		Selection.removeSelection(buffer);
    		Touch.onTouchEvent(widget, buffer, event);
    		return false;
    	}
    }
}
