/*
 * An AlertDialog whose content is a fixed-size vertical LinearLayout inside a FrameLayout, to
 * which callers append text views and radio groups. Every constructor sets mDialogWidth and
 * mDialogHeight first and then calls init(), which builds mOuterLayout; the add methods rely on
 * that layout already existing. Views stack top to bottom in the order they are added. show()
 * copies the activity's system UI flags while the window is still non-focusable.
 */
package com.priravel.uiwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

public class SmiScrollAlertDlg extends AlertDialog {
	private Activity mActivity = null;
	private LinearLayout mOuterLayout = null;
	private int mDialogWidth = 0;
	private int mDialogHeight = 0;

	public SmiScrollAlertDlg(Activity activity) {
		super(activity);
		mActivity = activity;
		Rect rect = new Rect();
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// The default size is 30% of the visible display frame's width and 25% of its height, e.g.
		// a 1920x1080 frame gives 576 by 270 px.
		mDialogWidth = (int) (rect.width() * 0.30f);
		mDialogHeight = (int) (rect.height() * 0.25f);
		init();
	}


	public SmiScrollAlertDlg(Activity activity, int theme) {
		super(activity, theme);
		mActivity = activity;
		Rect rect = new Rect();
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		mDialogWidth = (int) (rect.width() * 0.30f);
		mDialogHeight = (int) (rect.height() * 0.25f);
		init();
	}

	/**
	 * Width and height are pixels passed straight into layout params, so -1 and -2 act as
	 * MATCH_PARENT and WRAP_CONTENT.
	 */
	public SmiScrollAlertDlg(Activity activity, int width, int height) {
		super(activity);
		mActivity = activity;
		mDialogWidth = width;
		mDialogHeight = height;
		init();
	}

	public SmiScrollAlertDlg(Activity activity, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(activity, cancelable, cancelListener);
		mActivity = activity;
		Rect rect = new Rect();
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		mDialogWidth = (int) (rect.width() * 0.30f);
		mDialogHeight = (int) (rect.height() * 0.25f);
		init();
	}

	@Override
	protected void finalize() throws Throwable {
		mActivity = null;
		super.finalize();
	}

	private void init() {
		FrameLayout fl = new FrameLayout(mActivity);
		mOuterLayout = new LinearLayout(mActivity);
		mOuterLayout.setOrientation(LinearLayout.VERTICAL);
		// All views added later share this fixed box.
		ViewGroup.LayoutParams lb = new ViewGroup.LayoutParams(mDialogWidth, mDialogHeight);
		mOuterLayout.setLayoutParams(lb);
		// The FrameLayout parent keeps mOuterLayout's explicit width and height when converting
		// the params to its own type.
		fl.addView(mOuterLayout);
		setView(fl);
	}

	public TextView addTextView() {
		TextView tv = new TextView(mActivity);
		tv.setTextSize(18.0f);
		LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are raw pixels, not density-scaled.
		lb.setMargins(10, 10, 10, 10);
		tv.setLayoutParams(lb);
		mOuterLayout.addView(tv);
		return tv;
	}

	public RadioGroup addScrollableRadioGroup() {
		// SmiScrollView shrinks to the radio group's height when the group is shorter than the
		// space it is offered.
		SmiScrollView sv = new SmiScrollView(mActivity);
		LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lb.setMargins(10, 10, 10, 10);
		sv.setLayoutParams(lb);
		RadioGroup rg = new RadioGroup(mActivity);
		// lb can be reassigned here because RadioGroup.LayoutParams extends
		// LinearLayout.LayoutParams.
		lb = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
		rg.setLayoutParams(lb);
		sv.addView(rg);
		mOuterLayout.addView(sv);
		// The group comes back empty; callers add the radio buttons, and the scroll view scrolls
		// once they outgrow the space.
		return rg;
	}

	@Override
	public void show() {
		getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE, LayoutParams.FLAG_NOT_FOCUSABLE);
		super.show();
		if (mActivity != null) {
			int flags = mActivity.getWindow().getDecorView().getSystemUiVisibility();
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}
		getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
	}
}
