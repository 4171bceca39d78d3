/*
 * Robolectric tests that run ActivityPrepareUSB with shadowed USB connection and manager classes
 * from UsbDvdDrive. Helpers build a DVD image in temporary folders, attach a drive with or without
 * permission, and launch the screen past its logo and battery notice. The tests then wait for the
 * SDLActivity start intent or a toast. They cover the notice, permission answers, listing several
 * drives, refusing missing or non-DVD discs and foreign devices, the bookmark prompt and the disc
 * ID, detach and attach, and the about list.
 */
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
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priravel.truedvdLogitec.R;
import com.priravel.uiwidget.SmiLinkTextView;
import com.priravel.util.Env;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Disc;
import standin.Launcher;
import standin.UsbDvdDrive;

/** ActivityPrepareUSB as Android starts it, with the USB DVD drive stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { UsbDvdDrive.Connection.class, UsbDvdDrive.Manager.class })
public class ActivityPrepareUSBTest {
	// A fresh folder for each test, removed afterwards.
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private ActivityController<ActivityPrepareUSB> controller;
	private UsbDvdDrive drive;

	// Closes the screen and resets the library's mount table, so the next test starts with nothing
	// mounted.
	@After
	public void tearDown() {
		if (controller != null) controller.close();
		jp.co.calvero.io.File.init(null);
	}

	private File dvd() throws Exception {
		return Disc.image(Disc.folder(tmp.newFolder(), 2, 1, 100000), new File(tmp.newFolder(), "dvd.iso"));
	}

	// The permission flag says whether access is already granted; the drive is kept for later
	// insert and detach calls.
	private UsbDvdDrive plug(File image, boolean permission) {
		drive = new UsbDvdDrive("/dev/bus/usb/001/002", UsbDvdDrive.VENDOR_ID, UsbDvdDrive.PRODUCT_ID, image);
		drive.attach(RuntimeEnvironment.getApplication(), permission);
		return drive;
	}

	/** Launches the app, passes the logo and the battery notice. */
	private ActivityPrepareUSB launch() throws Exception {
		controller = Robolectric.buildActivity(ActivityPrepareUSB.class).setup();
		seconds(2.5);
		Dialog notice = ShadowDialog.getLatestDialog();
		if (notice != null && notice.isShowing() && notice.findViewById(R.id.btn_OK) != null) {
			notice.findViewById(R.id.btn_OK).performClick();
			seconds(0.1);
		}
		return controller.get();
	}

	private static Intent player(ActivityPrepareUSB a) throws Exception {
		// Peeking leaves the intent in place while waiting; getNextStartedActivity then takes it,
		// so the next call waits for a new start.
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(SDLActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	private static void toast(int id) throws Exception {
		// Waits until the latest toast shows the text of the given string resource.
		waitUntil(() -> RuntimeEnvironment.getApplication().getString(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	@SuppressWarnings("unchecked")
	private static String entry(ActivityPrepareUSB a, int position, String key) {
		ListView list = (ListView) a.findViewById(R.id.listViewUSB);
		// The list adapter's items are maps of column name to text.
		return ((Map<String, String>) list.getAdapter().getItem(position)).get(key);
	}

	@Test
	public void logoThenBatteryNoticeRememberedWhenTicked() throws Exception {
		controller = Robolectric.buildActivity(ActivityPrepareUSB.class).setup();
		ImageView logo = (ImageView) controller.get().findViewById(R.id.Viewlogo);
		assertEquals(R.drawable.ic_logo_43, shadowOf(logo.getDrawable()).getCreatedFromResId());
		// No notice at 2 s, then one at 2.5 s; ticking its box stores BatteryNotice as 1.
		seconds(2);
		assertNull(ShadowDialog.getLatestDialog());
		seconds(0.5);
		Dialog notice = ShadowDialog.getLatestDialog();
		((CheckBox) notice.findViewById(R.id.chkbox)).setChecked(true);
		notice.findViewById(R.id.btn_OK).performClick();
		seconds(0.1);
		assertFalse(notice.isShowing());
		assertEquals(1, Env.getRegInt(controller.get(), "BatteryNotice", 0));
		ListView list = (ListView) controller.get().findViewById(R.id.listViewUSB);
		assertTrue(list != null);
		controller.close();

		// the next start skips the notice; a 16:9 display gets the plain logo
		ShadowDialog.reset();
		// A 16:9 display gets ic_logo instead of ic_logo_43.
		RuntimeEnvironment.setQualifiers("w640dp-h360dp");
		controller = Robolectric.buildActivity(ActivityPrepareUSB.class).setup();
		logo = (ImageView) controller.get().findViewById(R.id.Viewlogo);
		assertEquals(R.drawable.ic_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
		seconds(2.5);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(controller.get().findViewById(R.id.listViewUSB) != null);
	}

	@Test
	public void aDriveIsAskedForMountedListedAndItsDiscPlayed() throws Exception {
		plug(dvd(), false);
		ActivityPrepareUSB a = launch();
		// Without prior permission the screen asks for it, and only a granted answer leads to
		// mounting and playback.
		waitUntil(UsbDvdDrive::permissionRequested);
		UsbDvdDrive.answerPermission(a, true);
		Intent i = player(a);
		assertEquals(a.getString(R.string.usbDVD), entry(a, 0, "DEVICE_NAME"));
		assertEquals("/USB#0.Part0", i.getStringExtra("PATH"));
		String bookmark = i.getStringExtra("Bookmark");
		// The bookmark file name is 32 lowercase hex characters in the app's files folder, the
		// form of the disc ID.
		assertTrue(bookmark, bookmark.matches(a.getFilesDir().getAbsolutePath() + "/[0-9a-f]{32}"));

		// pull to refresh: scanned again, the same disc has the same ID
		Launcher.pullToRefresh(a.findViewById(R.id.swipe_containerUSB));
		// A rescan of the same disc must give the same bookmark path.
		assertEquals(bookmark, player(a).getStringExtra("Bookmark"));

		// onDestroy gives the drive and its mounts back
		controller.close();
		controller = null;
		assertEquals(0, jp.co.calvero.io.File.getMountPath().length);
	}

	@Test
	public void twoDrivesAskingPermissionAreBothAnsweredAndListed() throws Exception {
		plug(dvd(), false);
		new UsbDvdDrive("/dev/bus/usb/001/003", UsbDvdDrive.VENDOR_ID, UsbDvdDrive.PRODUCT_ID, dvd())
				.attach(RuntimeEnvironment.getApplication(), false);
		ActivityPrepareUSB a = launch();
		// The two requests come one after the other, and each is answered before the next.
		for (int i = 0; i < 2; i++) {
			waitUntil(UsbDvdDrive::permissionRequested);
			UsbDvdDrive.answerPermission(a, true);
		}
		waitUntil(() -> ((ListView) a.findViewById(R.id.listViewUSB)).getAdapter().getCount() == 2);
		assertEquals(a.getString(R.string.usbDVD), entry(a, 1, "DEVICE_NAME"));
	}

	@Test
	public void noDiscThenADataDiscAreRefused() throws Exception {
		// A drive with no disc; after that a disc with only a text file, which has no VIDEO_TS,
		// gets the second toast and no player.
		plug(null, true);
		ActivityPrepareUSB a = launch();
		toast(R.string.insertDVDToast);
		File data = tmp.newFolder("data");
		Files.write(new File(data, "A.TXT").toPath(), "data".getBytes());
		drive.insert(Disc.image(data, new File(tmp.getRoot(), "data.iso")));
		Launcher.pullToRefresh(a.findViewById(R.id.swipe_containerUSB));
		toast(R.string.insertDVDToast2);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void noDriveRefusedPermissionOrAnotherDeviceAskToPlugADrive() throws Exception {
		// Three cases end with the same toast: no drive, a refused permission, and a device whose
		// ids are not on the accepted list.
		launch();
		toast(R.string.plzPlugODD);
		controller.close();
		ShadowToast.reset();

		plug(dvd(), false);
		ActivityPrepareUSB a = launch();
		waitUntil(UsbDvdDrive::permissionRequested);
		UsbDvdDrive.answerPermission(a, false);
		toast(R.string.plzPlugODD);
		assertNull(shadowOf(a).getNextStartedActivity());
		controller.close();
		ShadowToast.reset();

		// The first drive is detached, so only the foreign device is present.
		drive.detach(RuntimeEnvironment.getApplication());
		new UsbDvdDrive("/dev/bus/usb/001/003", 0x1234, 0x5678, dvd()).attach(RuntimeEnvironment.getApplication(), true);
		a = launch();
		toast(R.string.plzPlugODD);
		// The foreign device is never asked for permission.
		assertFalse(UsbDvdDrive.permissionRequested());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void bookmarkPromptYesKeepsItNoDeletesIt() throws Exception {
		plug(dvd(), true);
		ActivityPrepareUSB a = launch();
		File bookmark = new File(player(a).getStringExtra("Bookmark"));
		// Written in the "title chapter elapsed-ms" form that SDLActivity reads back.
		Files.write(bookmark.toPath(), "1 2 3000".getBytes());
		for (int answer : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			// This lifecycle cycle acts as coming back from the player, so the rescan offers to
			// continue.
			controller.pause().stop().restart().resume(); // back from the player
			Launcher.pullToRefresh(a.findViewById(R.id.swipe_containerUSB));
			waitUntil(Launcher::prompt);
			AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(a.getString(R.string.continueFromLastPosMsg), shadowOf(prompt).getMessage().toString());
			prompt.getButton(answer).performClick();
			assertEquals(bookmark.getPath(), player(a).getStringExtra("Bookmark"));
			// Both answers start the same bookmark path; yes keeps the file and no deletes it.
			assertEquals(answer == AlertDialog.BUTTON_POSITIVE, bookmark.exists());
		}

		// a disc with the same VIDEO_TS.IFO but another title set has its own ID: no prompt
		Files.write(bookmark.toPath(), "1 2 3000".getBytes());
		// A disc built with other folder arguments must get its own ID, so no prompt appears and
		// another bookmark path is used.
		drive.insert(Disc.image(Disc.folder(tmp.newFolder(), 1, 0, 100000), new File(tmp.newFolder(), "b.iso")));
		controller.pause().stop().restart().resume();
		Launcher.pullToRefresh(a.findViewById(R.id.swipe_containerUSB));
		assertFalse(bookmark.getPath().equals(player(a).getStringExtra("Bookmark")));
	}

	@Test
	public void detachDropsTheDriveAndAttachScansAgain() throws Exception {
		plug(dvd(), true);
		ActivityPrepareUSB a = launch();
		player(a);
		controller.pause().stop().restart().resume(); // back from the player: listens to the drives
		drive.detach(a);
		// After the detach, the list shows the rescan hint in place of the drive.
		waitUntil(() -> a.getString(R.string.pulldownToRescan).equals(entry(a, 0, "DEVICE_NAME")));
		drive.attach(a, true);
		// Attaching again scans by itself and plays at the same mount path.
		assertEquals("/USB#0.Part0", player(a).getStringExtra("PATH"));
	}

	@Test
	public void aboutShowsTheVersionAndTheGuideOpensTheManual() throws Exception {
		ActivityPrepareUSB a = launch();
		ListView about = (ListView) a.findViewById(R.id.listViewAboutUSB);
		// Item 0 opens the about dialog with a link-aware text view; item 1 starts an ACTION_VIEW
		// on the online manual.
		shadowOf(about).performItemClick(0);
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.aboutTxtView);
		assertTrue(text instanceof SmiLinkTextView);
		assertTrue(text.getText().toString().contains("Version 1.0.0"));
		assertTrue(text.getMovementMethod() instanceof SmiLinkTextView.SmiLinkTextViewMovementMethod);

		shadowOf(about).performItemClick(1);
		Intent guide = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, guide.getAction());
		assertEquals(a.getString(R.string.onlineManual), guide.getDataString());
	}
}
