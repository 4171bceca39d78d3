/*
 * Stand-in for the app store's billing service (in-app purchase of the product). It answers
 * "not purchased"; only a test's own call to setPurchased changes that answer.
 */
package standin;

import android.content.Context;

public final class BillingService {
	private static volatile boolean sPurchased = false;

	private BillingService() {
	}

	/**
	 * The context and sku are ignored, so every product gets the same answer.
	 */
	public static boolean isPurchased(Context context, String sku) {
		return sPurchased;
	}

	/** For tests only. */
	public static void setPurchased(boolean purchased) {
		sPurchased = purchased;
	}
}
