/*
 * A ProgressDialog that uses the same show() sequence as the other dialogs in this package: the
 * window is non-focusable while it is shown and while it takes the activity's system UI visibility
 * flags, and it becomes focusable afterwards.
 */
package com.priravel.uiwidget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.WindowManager.LayoutParams;

@SuppressWarnings("deprecation")
public class SmiProgressDlg extends ProgressDialog {
	private Activity mActivity = null;

	public SmiProgressDlg(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	public SmiProgressDlg(Activity activity, int theme) {
		super(activity, theme);
		mActivity = activity;
	}

	@Override
	protected void finalize() throws Throwable {
		mActivity = null;
		super.finalize();
	}

	@Override
	public void show() {
		getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE, LayoutParams.FLAG_NOT_FOCUSABLE);
		super.show();
		// mActivity is null only if a null activity was passed in or finalize has run.
		if (mActivity != null) {
			int flags = mActivity.getWindow().getDecorView().getSystemUiVisibility();
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}
		getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
	}
}
