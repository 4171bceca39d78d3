package com.priravel.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Launcher.seconds;
import static standin.Launcher.waitUntil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priravel.dvdplayer.css.RemoteCss;
import com.priravel.truedvdLogitec.R;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BillingService;
import standin.Disc;
import standin.DvdServer;
import standin.Launcher;

/** ActivityPrepareWifi as Android starts it, the phone's Wi-Fi on loopback, DVD server stand-ins there. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPrepareWifiTest {
	/**
	 * PHONE is the address Launcher hands the activity as its Wi-Fi address. OTHER_PHONE is the
	 * local bind address for sockets acting as a second client, so a server sees two different
	 * peers.
	 */
	private static final String PHONE = "127.0.0.200", OTHER_PHONE = "127.0.0.2";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Every server made by server() is kept here so tearDown can close it, even when a test fails
	 * midway.
	 */
	private final List<DvdServer> servers = new ArrayList<DvdServer>();
	private ActivityController<ActivityPrepareWifi> controller;
	private ActivityController<SDLActivity> player;

	/**
	 * The trailing loop calls RemoteCss.releaseInstance until it returns zero or less, so a
	 * reference left open by one test cannot carry over to the next.
	 */
	@After
	public void tearDown() {
		if (player != null) player.close();
		if (controller != null) controller.close();
		for (DvdServer s : servers) s.close();
		BillingService.setPurchased(false);
		while (RemoteCss.releaseInstance() > 0);
	}

	/**
	 * Every server gets the PIN "1234", which the tests enter through pin(). The version string is
	 * what pinAndVersionDecideBeforeThePlayerStarts varies.
	 */
	private DvdServer server(String ip, String name, File disc, String version) throws Exception {
		DvdServer s = new DvdServer(ip, SDLActivity.HTTP_PORT, disc, name, "1234", version);
		servers.add(s);
		return s;
	}

	/**
	 * Each call makes a new temporary folder, so servers never share one disc folder.
	 */
	private File dvd() throws Exception {
		return Disc.folder(tmp.newFolder(), 2, 1, 200000);
	}

	/**
	 * The Wi-Fi address must be set before setup(), because the activity starts its scan while it
	 * is being set up. A null address gives the no-Wi-Fi case. The progress bar going GONE marks
	 * the end of the scan, and the extra 0.1 s lets list updates posted after it run.
	 */
	private ActivityPrepareWifi launch(String wifi) throws Exception {
		Launcher.wifiAddress(wifi);
		controller = Robolectric.buildActivity(ActivityPrepareWifi.class).setup();
		View progress = controller.get().findViewById(R.id.progressBar1);
		waitUntil(() -> progress.getVisibility() == View.GONE);
		seconds(0.1);
		return controller.get();
	}

	/**
	 * Idling the main looper runs the refresh that the pull posted; without it the progress bar
	 * could still be GONE from the previous scan.
	 */
	private static void refresh(ActivityPrepareWifi a) throws Exception {
		Launcher.pullToRefresh(a.findViewById(R.id.swipe_containerWifi));
		shadowOf(a.getMainLooper()).idle();
		View progress = a.findViewById(R.id.progressBar1);
		waitUntil(() -> progress.getVisibility() == View.GONE);
		seconds(0.1);
	}

	/**
	 * Each adapter item is a map whose "device" key holds the server name shown in the row. The
	 * returned list keeps the adapter's order.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> listed(ActivityPrepareWifi a) {
		ListView list = (ListView) a.findViewById(R.id.listViewWifi);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Map<String, String>) list.getAdapter().getItem(i)).get("device"));
		return names;
	}

	/**
	 * Idling afterwards runs the click handler and anything it posts before the caller looks for
	 * dialogs or toasts.
	 */
	private static void choose(ActivityPrepareWifi a, int position) {
		shadowOf((ListView) a.findViewById(R.id.listViewWifi)).performItemClick(position);
		shadowOf(a.getMainLooper()).idle();
	}

	/**
	 * Resetting after the match keeps a later call from being satisfied by this same toast.
	 */
	private static void toast(int id) throws Exception {
		waitUntil(() -> RuntimeEnvironment.getApplication().getString(id).equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** Waits for the PIN dialog and answers it (null: cancel). */
	private static void pin(String pin) throws Exception {
		// Also requiring the pincode field skips other dialogs, such as the ProgressDialog shown
		// while bookmarks are being detected.
		waitUntil(() -> Launcher.prompt() && ShadowDialog.getLatestDialog().findViewById(R.id.pincode) != null);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		if (pin != null)
			((EditText) dlg.findViewById(R.id.pincode)).setText(pin);
		// A PIN clicks the positive button; null clicks the negative button to cancel.
		dlg.getButton(pin != null ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
		seconds(0.1);
	}

	/**
	 * peek does not remove the intent, so a later getNextStartedActivity still returns it.
	 */
	private static Intent player(ActivityPrepareWifi a) throws Exception {
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).peekNextStartedActivity();
	}

	/** Another phone's connection to a server. */
	private static Socket otherPhone(String server) throws Exception {
		// Binding before connecting fixes the source address to OTHER_PHONE; otherwise the system
		// would choose the source address.
		Socket s = new Socket();
		s.bind(new InetSocketAddress(OTHER_PHONE, 0));
		s.connect(new InetSocketAddress(server, DvdServer.CSS_PORT));
		return s;
	}

	/** Another phone locks the server's disc (held while another of its connections is open); the answer's op code. */
	private static int lockFromOtherPhone(String server) throws Exception {
		// The answer is read as a bare 12-byte header: four marker bytes, then the op code, then
		// the payload length.
		byte[] head = new byte[12];
		Thread.sleep(100); // the server sees closed connections
		try (Socket s = otherPhone(server)) {
			// The frame is the "@PU5" marker, the op code as a little-endian int (bytes 03 80 00
			// 00 give 0x8003), and a payload length of zero.
			s.getOutputStream().write(new byte[] { '@', 'P', 'U', '5', 0x03, (byte) 0x80, 0, 0, 0, 0, 0, 0 });
			// Only the header is read. readFully throws if the server closes before 12 bytes
			// arrive.
			new DataInputStream(s.getInputStream()).readFully(head);
		}
		Thread.sleep(100);
		// Bytes 4 to 7, read little-endian, are the answer's op code. Tests compare it with 0x8004
		// or with negative values.
		return ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	@Test
	public void scanListsTheServersSortedAndRescansOnPull() throws Exception {
		// With the purchase flag set, no trial dialog covers the list.
		BillingService.setPurchased(true);
		DvdServer zeta = server("127.0.0.21", "Zeta", dvd(), "1.0.0.1");
		server("127.0.0.22", "Alphabet", dvd(), "1.0.0.1");
		server("127.0.0.23", "Alpha", dvd(), "1.0.0.1");
		ActivityPrepareWifi a = launch(PHONE);
		ProgressBar progress = (ProgressBar) a.findViewById(R.id.progressBar1);
		// The bar's range is 0 to 255, and it ends full once the scan is done.
		assertEquals(255, progress.getMax());
		assertEquals(255, progress.getProgress());
		// The names are listed sorted: "Alpha" comes before "Alphabet" because a prefix sorts
		// first, whatever order the servers answered in.
		assertEquals(List.of("Alpha", "Alphabet", "Zeta"), listed(a));
		// Each server records its requests as text lines. The scan sends exactly one, built from
		// the op number, the device model and the SKU string.
		assertEquals(List.of("32769 " + Build.MODEL + "#" + a.getString(R.string.skuCode)), zeta.requests());

		// Once Zeta is closed, a rescan drops it from the list instead of keeping stale entries.
		zeta.close();
		refresh(a);
		assertEquals(List.of("Alpha", "Alphabet"), listed(a));
	}

	@Test
	public void noWifiOrNoServerIsToasted() throws Exception {
		// launch replaces controller, so the first activity is closed by hand before the second
		// launch.
		launch(null);
		toast(R.string.wifiIsNotAvailableToast);
		controller.close();
		launch(PHONE);
		toast(R.string.noServerFoundToast);
	}

	/**
	 * Without a purchase, the scan opens the trial-expired dialog instead of listing servers, and
	 * sends each server two requests keyed by the Wi-Fi MAC address.
	 */
	@Test
	public void unpaidTheExpiredTrialIsShownAndUpdatedWithAdsOn() throws Exception {
		DvdServer one = server("127.0.0.21", "One", dvd(), "1.0.0.1");
		DvdServer two = server("127.0.0.22", "Two", dvd(), "1.0.0.1");
		ActivityPrepareWifi a = launch(PHONE);
		assertTrue(Launcher.prompt());
		assertEquals(a.getString(R.string.trialExpiredMsg), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(listed(a).contains("One"));
		String mac = com.priravel.util.Env.getWifiMacAddr(a);
		for (DvdServer s : new DvdServer[] { one, two }) {
			assertEquals(List.of("32795 " + mac + "#" + a.getString(R.string.skuCode), "32797 0#-1#" + mac), s.requests());
		}

		// back on the screen: the ad shows while unpaid, not once paid
		controller.pause().stop().restart().resume();
		ViewGroup ads = (ViewGroup) a.findViewById(R.id.adcontainer);
		assertEquals(View.VISIBLE, ads.getVisibility());
		assertEquals(1, ads.getChildCount());
		BillingService.setPurchased(true);
		controller.pause().stop().restart().resume();
		assertEquals(View.GONE, ads.getVisibility());
	}

	@Test
	public void lockRefusesAnEmptyADataAndAnOccupiedServer() throws Exception {
		BillingService.setPurchased(true);
		File data = tmp.newFolder("data");
		Files.write(new File(data, "README.TXT").toPath(), "no video".getBytes());
		server("127.0.0.31", "A empty", null, "1.0.0.1");
		server("127.0.0.32", "B data", data, "1.0.0.1");
		server("127.0.0.33", "C busy", dvd(), "1.0.0.1");
		// This connection stays open for most of the test, which keeps the lock taken just after
		// it held.
		Socket session = otherPhone("127.0.0.33");
		assertEquals(0x8004, lockFromOtherPhone("127.0.0.33"));
		ActivityPrepareWifi a = launch(PHONE);
		for (int i = 0; i < 3; i++) {
			choose(a, i);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			assertEquals(a.getString(R.string.detectBookmarksMsg), shadowOf((ProgressDialog) progress).getMessage().toString());
			toast(R.string.serverOccuppiedToast);
			assertEquals(-1, RemoteCss.releaseInstance()); // the session was given back
		}

		// the other phone's session ends: the lock is free
		session.close();
		// Gives the server time to notice the closed session before the disc is chosen again.
		Thread.sleep(100);
		choose(a, 2);
		// Cancelling the PIN starts no player. The following lock attempt from the other phone
		// gets the same answer as the first one, so cancelling gave the lock back.
		pin(null);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(0x8004, lockFromOtherPhone("127.0.0.33")); // cancel gave the session back
	}

	@Test
	public void aServerThatStopsAnsweringIsLost() throws Exception {
		BillingService.setPurchased(true);
		DvdServer s = server("127.0.0.41", "Mute", dvd(), "1.0.0.1");
		ActivityPrepareWifi a = launch(PHONE);
		s.close();
		try (ServerSocket mute = new ServerSocket()) { // accepts, never answers
			// Address reuse lets the bind succeed while the just-closed server's socket may still
			// hold the port.
			mute.setReuseAddress(true);
			for (int i = 0; !mute.isBound(); i++) { // the closed server's port may take a moment
				try {
					// The backlog of 8 lets the activity's connection be accepted by the system
					// even though accept() is never called.
					mute.bind(new InetSocketAddress("127.0.0.41", DvdServer.CSS_PORT), 8);
				} catch (java.net.BindException e) {
					// Gives up after 50 retries of 100 ms, about five seconds.
					if (i == 50) throw e;
					Thread.sleep(100);
				}
			}
			// The connection is accepted, but no answer ever comes, which the activity reports as
			// a lost server.
			choose(a, 0);
			toast(R.string.serverLostToast);
		}
	}

	@Test
	public void pinAndVersionDecideBeforeThePlayerStarts() throws Exception {
		BillingService.setPurchased(true);
		// Row 0 is "New" and row 1 is "Same". A correct PIN on "New" still ends in the version
		// toast, while "Same" is accepted.
		server("127.0.0.51", "New", dvd(), "1.1.0.1");
		server("127.0.0.52", "Same", dvd(), "1.0.7.3");
		ActivityPrepareWifi a = launch(PHONE);
		choose(a, 0);
		pin("1234");
		toast(R.string.versionMismatchToast);
		choose(a, 1);
		pin("9999");
		toast(R.string.incorrectPincodeToast);
		// A wrong PIN starts no activity, so the player intent is checked only after the correct
		// PIN.
		assertNull(shadowOf(a).getNextStartedActivity());
		choose(a, 1);
		pin("1234");
		Intent i = player(a);
		assertEquals("127.0.0.52", i.getStringExtra("PATH"));
		// The bookmark path is in the app's files directory, under a name of 32 lowercase hex
		// digits.
		assertTrue(i.getStringExtra("Bookmark").matches(a.getFilesDir().getAbsolutePath() + "/[0-9a-f]{32}"));
	}

	@Test
	public void thePlayerPlaysFromTheServerAndFreesItsLock() throws Exception {
		BillingService.setPurchased(true);
		server("127.0.0.61", "Home", dvd(), "1.0.0.1");
		ActivityPrepareWifi a = launch(PHONE);
		choose(a, 0);
		pin("1234");
		player(a);
		// The prepare screen is paused and stopped as Android would do when the player covers it.
		// launchStarted then builds the player from the intent it started.
		controller.pause().stop();
		player = Launcher.launchStarted(a, SDLActivity.class);
		waitUntil(Launcher::loaded);
		seconds(3);
		// Three seconds of playback show as 00:00:03.
		assertEquals("00:00:03", ((TextView) player.get().findViewById(R.id.elapseTime)).getText().toString());
		// While the player holds the disc, the other phone's lock attempt gets -4. Once the player
		// is destroyed, it gets 0x8004 again, the same answer as when nobody holds the disc.
		assertEquals(-4, lockFromOtherPhone("127.0.0.61")); // locked while playing
		player.pause().stop().destroy();
		player = null;
		assertEquals(0x8004, lockFromOtherPhone("127.0.0.61"));

		// back: the bookmark that the player wrote is offered
		controller.restart().resume();
		choose(a, 0);
		pin("1234");
		waitUntil(Launcher::prompt);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.continueFromLastPosMsg), shadowOf(prompt).getMessage().toString());
		prompt.getButton(Dialog.BUTTON_POSITIVE).performClick();
		String bookmark = player(a).getStringExtra("Bookmark");
		// The file holds the text the player wrote on exit, three numbers separated by spaces.
		assertEquals("1 1 3000", new String(Files.readAllBytes(new File(bookmark).toPath())));
	}
}
