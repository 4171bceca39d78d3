/*
 * Stand-in for the ad network's banner view: the ad network is not available here. A blank view
 * that the start screens place in their ad container; pause and resume have no ad to act on,
 * destroy takes the view out of its container.
 */
package standin;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		if (getParent() instanceof ViewGroup)
			((ViewGroup) getParent()).removeView(this);
	}
}
