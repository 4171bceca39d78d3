/*
 * An AlertDialog that gives its own window the owning activity's system UI visibility flags each
 * time it is shown. The window stays non-focusable across super.show() and the flag copy, and only
 * then becomes focusable, so the flags are already set before the dialog window can take focus.
 */
package com.priravel.uiwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager.LayoutParams;

public class SmiAlertDlg extends AlertDialog {
	private Activity mActivity = null;

	public SmiAlertDlg(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	public SmiAlertDlg(Activity activity, int theme) {
		super(activity, theme);
		mActivity = activity;
	}

	public SmiAlertDlg(Activity activity, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(activity, cancelable, cancelListener);
		mActivity = activity;
	}

	@Override
	protected void finalize() throws Throwable {
		mActivity = null;
		super.finalize();
	}

	@Override
	public void show() {
		getWindow().setFlags( LayoutParams.FLAG_NOT_FOCUSABLE,  LayoutParams.FLAG_NOT_FOCUSABLE );
		super.show();
		if (mActivity != null) {
			int flags = mActivity.getWindow().getDecorView().getSystemUiVisibility();
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}
		getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
	}
}
