package com.priravel.dvdplayer;

import android.content.Context;

import com.priravel.truedvdLogitec.R;

import standin.BillingService;

/**
 * What this product (TrueDVD for Logitec drives) allows and checks.
 */
public class Sku {
	public boolean allowUSBDevice() {
		return true;
	}

	public boolean allowWifiServer() {
		return true;
	}

	/** true once the product is purchased */
	public boolean getPaymentStatus(Context context) {
		return BillingService.isPurchased(context, context.getString(R.string.skuCode));
	}

	/** 34: while unpaid, servers are found with the trial echo and the server's trial answer decides */
	public int getLicenseCheckPolicy() {
		return 34;
	}

	public boolean useAuthentication() {
		return true;
	}

	public boolean checkServerVersion() {
		return true;
	}

	public boolean hasExternalSvrLocator() {
		return false;
	}
}
