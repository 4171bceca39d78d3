/*
 * Stand-in for the phone's launcher and its user, on Robolectric (the phone). It starts the app's
 * screens as Android starts them and does only the host's part: plugs in the drive, answers the
 * USB permission request, presses OK on the notice, lets time pass, launches the activity that the
 * app starts; it prints what each screen shows. The app's own state machines do the rest.
 *
 * Start commands (README): mvn -B -q test -Dtest=Launcher#usb [-Ddisc=FOLDER]
 *                          mvn -B -q test -Dtest=Launcher#wifi [-Ddisc=FOLDER]
 */
package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.priravel.dvdplayer.ActivityPrepareUSB;
import com.priravel.dvdplayer.ActivityPrepareWifi;
import com.priravel.truedvdLogitec.R;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { UsbDvdDrive.Connection.class, UsbDvdDrive.Manager.class })
public class Launcher {
	/** Lets the phone run for a while. */
	public static void seconds(double s) {
		// Robolectric's clock jumps ahead and queued main-thread work runs. No real time passes,
		// so background threads gain nothing from it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (s * 1000)));
	}

	/** Lets the phone run (and background threads work) until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Each round moves the phone on 10 ms but sleeps only 2 ms of real time for background
		// threads. The 20 s limit is real time.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(2);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The visible texts of a view tree, checked boxes marked [x]. */
	public static List<String> texts(View v, List<String> out) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add((v instanceof Checkable && ((Checkable) v).isChecked() ? "[x] " : "") + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	private static int toasts = 0;

	/** Prints what the screen shows: the activity, a dialog over it, new toasts. */
	public static void show(String step, Activity a) {
		System.out.println("== " + step + ": " + a.getClass().getSimpleName() + " " + texts(a.getWindow().getDecorView(), new ArrayList<String>()));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			System.out.println("   dialog: " + texts(d.getWindow().getDecorView(), new ArrayList<String>()));
		if (ShadowToast.shownToastCount() > toasts)
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
	}

	/** A question is showing (an AlertDialog, not a progress dialog). */
	public static boolean prompt() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
	}

	/** The player has opened its disc, or failed to: its progress dialog is gone. */
	public static boolean loaded() {
		Dialog d = ShadowDialog.getLatestDialog();
		return !(d instanceof ProgressDialog) || !d.isShowing();
	}

	/** The user pulls a list down: its SwipeRefreshLayout's listener runs. */
	public static void pullToRefresh(View swipe) {
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
	}

	/** The activity that the app started, launched as Android would. */
	public static <T extends Activity> ActivityController<T> launchStarted(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no " + cls.getSimpleName() + " started", intent != null && cls.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** The phone's Wi-Fi address (null: no Wi-Fi). */
	public static void wifiAddress(String ip) throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ip != null)
			shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** The disc: the folder named by -Ddisc, or a small DVD-Video folder. */
	static File discFolder(File work) throws Exception {
		String disc = System.getProperty("disc");
		return (disc != null && !disc.isEmpty()) ? new File(disc) : Disc.folder(new File(work, "disc"), 2, 1, 400000);
	}

	@Test
	public void usb() throws Exception {
		File work = Files.createTempDirectory("truedvd").toFile();
		File folder = discFolder(work);
		File image = Disc.image(folder, new File(work, "disc.iso"));
		System.out.println("== USB DVD drive plugged in, holding the image of " + folder);
		Activity phone = Robolectric.setupActivity(Activity.class);
		new UsbDvdDrive("/dev/bus/usb/001/002", UsbDvdDrive.VENDOR_ID, UsbDvdDrive.PRODUCT_ID, image).attach(phone, false);

		ActivityController<ActivityPrepareUSB> start = Robolectric.buildActivity(ActivityPrepareUSB.class).setup();
		show("start", start.get());
		seconds(2.5);
		show("after 2.5 s", start.get());
		Dialog notice = ShadowDialog.getLatestDialog();
		if (notice != null && notice.isShowing() && notice.findViewById(R.id.btn_OK) != null) {
			notice.findViewById(R.id.btn_OK).performClick();
			seconds(0.1);
			show("notice: OK", start.get());
		}
		waitUntil(() -> UsbDvdDrive.permissionRequested() || ShadowToast.shownToastCount() > toasts);
		if (UsbDvdDrive.permissionRequested()) {
			show("USB permission asked", start.get());
			UsbDvdDrive.answerPermission(start.get(), true);
		}
		waitUntil(() -> shadowOf(start.get()).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts
				|| prompt());
		seconds(0.1);
		show("disc checked", start.get());
		if (prompt()) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
			seconds(0.5);
		}
		if (shadowOf(start.get()).peekNextStartedActivity() == null)
			return;
		start.pause().stop();
		ActivityController<SDLActivity> player = launchStarted(start.get(), SDLActivity.class);
		waitUntil(Launcher::loaded);
		seconds(5);
		show("player after 5 s", player.get());
		player.pause().stop().destroy();
		start.restart().resume();
		show("back", start.get());
		start.pause().stop().destroy();
	}

	@Test
	public void wifi() throws Exception {
		File work = Files.createTempDirectory("truedvd").toFile();
		File folder = discFolder(work);
		try (DvdServer server = new DvdServer("127.0.0.9", SDLActivity.HTTP_PORT, folder, "DVD server", "0000", "1.0.0.1")) {
			wifiAddress("127.0.0.200");
			System.out.println("== phone on Wi-Fi 127.0.0.200; DVD server on 127.0.0.9 serving " + folder);
			ActivityController<ActivityPrepareWifi> start = Robolectric.buildActivity(ActivityPrepareWifi.class).setup();
			show("start", start.get());
			View progress = start.get().findViewById(R.id.progressBar1);
			waitUntil(() -> progress.getVisibility() == View.GONE);
			seconds(0.1);
			show("scan done", start.get());
			start.pause().stop().destroy();
		}
	}
}
