/*
 * Base screen that passes every message posted to its main-looper Handler into processMsg, which
 * subclasses override. It also keeps a Sku, short-toast helpers and one ad view, built when first
 * needed, for the layout's ad container.
 */
package com.priravel.dvdplayer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.Toast;

import com.priravel.truedvdLogitec.R;
import com.priravel.util.SmiLog;

import standin.AdView;

/**
 * Base of the start screens: log, message handler, the product's SKU, toasts and the ad.
 */
public class ActivityMainLite extends Activity {
	protected SmiLog mLog = new SmiLog(false, false, false, false, false);
	protected String mLogTag = "_ActM";
	protected final Sku mSkuInstance = new Sku();
	/**
	 * Bound to the main looper, so processMsg always runs on the UI thread, whichever thread sends
	 * the message; its boolean result is ignored here.
	 */
	protected final Handler mMsgHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			processMsg(msg);
		}
	};
	private AdView mAdView = null;

	protected boolean processMsg(Message msg) {
		return false;
	}

	protected void toastMsgShort(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	protected void toastMsgShort(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/** Shows or hides the ad in the screen's ad container. */
	protected void setAdVisibility(int visibility) {
		ViewGroup container = findViewById(R.id.adcontainer);
		if (container == null)
			return;
		// The ad is built and added only once; later calls only change the container's visibility.
		// If the layout has no adcontainer, nothing happens.
		if (mAdView == null) {
			mAdView = new AdView(this);
			container.addView(mAdView);
		}
		container.setVisibility(visibility);
	}

	protected void pauseAd() {
		if (mAdView != null)
			mAdView.pause();
	}

	protected void resumeAd() {
		if (mAdView != null)
			mAdView.resume();
	}

	protected void destroyAd() {
		if (mAdView != null)
			mAdView.destroy();
		// Clearing the reference makes the next setAdVisibility build and add a new ad view.
		mAdView = null;
	}
}
