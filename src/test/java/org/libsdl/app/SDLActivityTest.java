/*
 * Drives SDLActivity under Robolectric, started with an intent that carries a PATH extra and an
 * optional Bookmark extra. A disc is either an image built by Disc and mounted through
 * jp.co.calvero.io.File.init, reached as "/USB#0.Part0", or a folder served by DvdServer on
 * SDLActivity.HTTP_PORT, reached by the host address alone. Each test starts the activity, waits
 * with Launcher.seconds, and then checks the elapsed-time label, dialogs, pane visibility or the
 * bookmark file. tearDown closes any server and clears the mount so tests do not share a disc.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Launcher.seconds;
import static standin.Launcher.waitUntil;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priravel.truedvdLogitec.R;
import com.priravel.uiwidget.SmiScrollAlertDlg;

import java.io.File;
import java.nio.file.Files;

import jp.co.calvero.fs.ScsiCmd;
import jp.co.calvero.fs.VolFileCmd;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Disc;
import standin.DvdServer;
import standin.Launcher;

/** The player as the start screens launch it: an intent with PATH and Bookmark. */
@RunWith(RobolectricTestRunner.class)
public class SDLActivityTest {
	/**
	 * A per-test rule, so every test gets fresh disc, image and bookmark files.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set only by the HTTP test. That test sets it back to null after closing it, so tearDown does
	 * not close it a second time.
	 */
	private DvdServer server;

	@After
	public void tearDown() {
		if (server != null) server.close();
		// Clears the mounted image so the next test's disc lookup cannot find this one.
		jp.co.calvero.io.File.init(null);
	}

	private String mountedDisc() throws Exception {
		// Builds a disc folder, then packs it into disc.iso in the temporary root.
		File iso = Disc.image(Disc.folder(tmp.newFolder("disc"), 2, 1, 300000), new File(tmp.getRoot(), "disc.iso"));
		// The image is the only command in the array; the returned path is the one the tests pass
		// as PATH.
		jp.co.calvero.io.File.init(new ScsiCmd[] { new VolFileCmd(iso.getPath(), 2048, 5) });
		return "/USB#0.Part0";
	}

	private ActivityController<SDLActivity> start(String path, String bookmark) throws Exception {
		Intent intent = new Intent().putExtra("PATH", path);
		// With no bookmark the extra is left out entirely.
		if (bookmark != null) intent.putExtra("Bookmark", bookmark);
		// setup runs the activity through create, start and resume; waitUntil then blocks until
		// Launcher reports loaded, so tests begin with playback ready.
		ActivityController<SDLActivity> c = Robolectric.buildActivity(SDLActivity.class, intent).setup();
		waitUntil(Launcher::loaded);
		return c;
	}

	private static String text(SDLActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(SDLActivity a, int id) {
		a.findViewById(id).performClick();
		// Runs the UI work posted by the click before the caller asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsADiscMountedFromTheUsbDrive() throws Exception {
		SDLActivity a = start(mountedDisc(), null).get();
		seconds(2);
		assertEquals("00:00:02", text(a, R.id.elapseTime));
		// The duration stays dashed for this disc.
		assertEquals("--:--:--", text(a, R.id.durationTime));
		assertFalse(a.isFinishing());
	}

	@Test
	public void playsADiscFromTheServerOverHttp() throws Exception {
		server = new DvdServer("127.0.0.6", SDLActivity.HTTP_PORT, Disc.folder(tmp.newFolder("disc"), 1, 0, 200000));
		String bookmark = new File(tmp.getRoot(), "SERVER").getPath();
		SDLActivity a = start("127.0.0.6", bookmark).get();
		seconds(3);
		assertEquals("00:00:03", text(a, R.id.elapseTime));
		// the server goes away: reading fails, the position is kept and the error shown
		server.close();
		server = null;
		seconds(1);
		// The position is saved to the bookmark when reading fails, even though the activity is
		// still open.
		assertEquals("1 1 4000", new String(Files.readAllBytes(new File(bookmark).toPath())));
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.serverLostMsg), shadowOf(dlg).getMessage().toString());
		assertFalse(a.isFinishing());
		// Only the dialog's positive button finishes the activity.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void playPauseKeepsTheTimeAndScanRunsFaster() throws Exception {
		SDLActivity a = start(mountedDisc(), null).get();
		seconds(1);
		// The pause holds the label at 1 second through 3 seconds of waiting.
		click(a, R.id.playBtn); // pause
		seconds(3);
		assertEquals("00:00:01", text(a, R.id.elapseTime));
		click(a, R.id.playBtn); // play
		seconds(1);
		assertEquals("00:00:02", text(a, R.id.elapseTime));
		click(a, R.id.fwdJumpBtn);
		seconds(1);
		// Scanning from 2 gives 6 after one second, so forward scan advances 4 seconds per second.
		assertEquals("00:00:06", text(a, R.id.elapseTime));
		click(a, R.id.bwdJumpBtn);
		seconds(1);
		// Backward scan from 6 returns to 2 in one second.
		assertEquals("00:00:02", text(a, R.id.elapseTime));
		// Pressing play while scanning returns to normal speed, one second per second.
		click(a, R.id.playBtn); // back to play
		seconds(1);
		assertEquals("00:00:03", text(a, R.id.elapseTime));
	}

	@Test
	public void audioChoiceThroughTheDialogGoesToTheEngine() throws Exception {
		SDLActivity a = start(mountedDisc(), null).get();
		click(a, R.id.adoBtn);
		SmiScrollAlertDlg dlg = (SmiScrollAlertDlg) ShadowDialog.getLatestDialog();
		RadioGroup group = radioGroup(dlg.getWindow().getDecorView());
		assertEquals(2, group.getChildCount());
		assertEquals("Audio 2", ((RadioButton) group.getChildAt(1)).getText().toString());
		// The first audio entry is checked at start.
		assertEquals(group.getChildAt(0).getId(), group.getCheckedRadioButtonId());
		((RadioButton) group.getChildAt(1)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		dlg.dismiss();
		click(a, R.id.adoBtn);
		group = radioGroup(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// Reopening the dialog shows the second entry checked, so the earlier choice was kept.
		assertEquals(group.getChildAt(1).getId(), group.getCheckedRadioButtonId());

		// subtitles list "off" first, and start off
		click(a, R.id.spicBtn);
		group = radioGroup(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertEquals(2, group.getChildCount());
		assertEquals("Off", ((RadioButton) group.getChildAt(0)).getText().toString());
		assertEquals(group.getChildAt(0).getId(), group.getCheckedRadioButtonId());
	}

	/**
	 * A depth-first search that returns the first RadioGroup found, or null if the tree has none.
	 */
	private static RadioGroup radioGroup(View v) {
		if (v instanceof RadioGroup) return (RadioGroup) v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				RadioGroup r = radioGroup(g.getChildAt(i));
				if (r != null) return r;
			}
		}
		return null;
	}

	@Test
	public void menuDomainShowsTheButtonPaneAndRefusesChapters() throws Exception {
		SDLActivity a = start(mountedDisc(), null).get();
		View pane = a.findViewById(R.id.rmctrlPane), sign = a.findViewById(R.id.notAllowedSign);
		assertEquals(View.GONE, pane.getVisibility());
		// OK outside a menu is refused with notAllowedSign, which hides itself again within two
		// seconds.
		click(a, R.id.rmctrlBtnOK); // no buttons in a title
		assertEquals(View.VISIBLE, sign.getVisibility());
		seconds(2);
		assertEquals(View.GONE, sign.getVisibility());

		click(a, R.id.menuBtn);
		assertEquals(View.VISIBLE, pane.getVisibility());
		// Chapter skip is refused while the menu pane is shown.
		click(a, R.id.nextBtn);
		assertEquals(View.VISIBLE, sign.getVisibility());
		click(a, R.id.rmctrlBtnDown);
		// Moving down and pressing OK picks a button, which leaves the menu and hides the pane.
		click(a, R.id.rmctrlBtnOK);
		assertEquals(View.GONE, pane.getVisibility());
	}

	@Test
	public void bookmarkIsWrittenOnFinishAndUsedOnTheNextStart() throws Exception {
		String disc = mountedDisc();
		String bookmark = new File(tmp.getRoot(), "DISCID").getPath();
		ActivityController<SDLActivity> c = start(disc, bookmark);
		seconds(3);
		click(c.get(), R.id.nextBtn);
		// Destroying the activity writes the bookmark.
		c.pause().stop().destroy();
		assertEquals("1 2 3000", new String(Files.readAllBytes(new File(bookmark).toPath())));

		SDLActivity a = start(disc, bookmark).get();
		seconds(1);
		// One second after restarting, the label reads 4 rather than 1, so playback resumed from
		// the bookmark and not from the start.
		assertEquals("00:00:04", text(a, R.id.elapseTime));
	}

	@Test
	public void theEndOfTheTitleDeletesTheBookmarkAndFinishes() throws Exception {
		File iso = Disc.image(Disc.folder(tmp.newFolder("short"), 1, 0, 40000), new File(tmp.getRoot(), "s.iso"));
		jp.co.calvero.io.File.init(new ScsiCmd[] { new VolFileCmd(iso.getPath(), 2048, 5) });
		File bookmark = new File(tmp.getRoot(), "S");
		// A bookmark written before start, so playback begins from its position.
		Files.write(bookmark.toPath(), "1 1 1000".getBytes());
		ActivityController<SDLActivity> c = start("/USB#0.Part0", bookmark.getPath());
		seconds(2); // 40000 bytes are 20 blocks, from block 8 read by the second second
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		// Reaching the end of the title deletes the bookmark instead of writing it.
		assertFalse(bookmark.exists());
	}

	@Test
	public void aDiscWithoutVideoTsShowsTheErrorAndFinishes() throws Exception {
		File data = tmp.newFolder("data");
		// The image holds only a text file and no VIDEO_TS folder.
		Files.write(new File(data, "README.TXT").toPath(), "not a DVD".getBytes());
		jp.co.calvero.io.File.init(new ScsiCmd[] {
				new VolFileCmd(Disc.image(data, new File(tmp.getRoot(), "d.iso")).getPath(), 2048, 5) });
		SDLActivity a = start("/USB#0.Part0", null).get();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		assertEquals(a.getString(R.string.discEjectMsg), shadowOf(dlg).getMessage().toString());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());

		// from a server the message says so
		SDLActivity b = start("127.0.0.7", null).get();
		dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(b.getString(R.string.serverLostMsg), shadowOf(dlg).getMessage().toString());
	}

	@Test
	public void onResumeResumesOnlyWhatWasPlaying() throws Exception {
		ActivityController<SDLActivity> c = start(mountedDisc(), null);
		c.pause();
		seconds(2);
		// The label stays empty because the activity was paused before showing any time.
		assertEquals("", text(c.get(), R.id.elapseTime));
		c.resume();
		seconds(1);
		assertEquals("00:00:01", text(c.get(), R.id.elapseTime));

		click(c.get(), R.id.playBtn); // paused by the user
		c.pause().resume();
		seconds(2);
		// A pause chosen by the user survives leaving and returning: the time stays at 1.
		assertEquals("00:00:01", text(c.get(), R.id.elapseTime));

		click(c.get(), R.id.fwdJumpBtn); // scanning stops while away, and plays on return
		seconds(1);
		// One second of scan moves from 1 to 5.
		assertEquals("00:00:05", text(c.get(), R.id.elapseTime));
		c.pause();
		seconds(2);
		assertEquals("00:00:05", text(c.get(), R.id.elapseTime));
		c.resume();
		seconds(1);
		assertEquals("00:00:06", text(c.get(), R.id.elapseTime));
	}

	@Test
	public void lowBatteryIsShown() throws Exception {
		SDLActivity a = start(mountedDisc(), null).get();
		a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
		shadowOf(Looper.getMainLooper()).idle();
		// Half charge shows no toast.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100));
		shadowOf(Looper.getMainLooper()).idle();
		// A level of 10 out of 100 shows the low battery message.
		assertEquals(a.getString(R.string.batteryPoor), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scsiCommandReadsTheFirstBlockOfAFile() throws Exception {
		start(mountedDisc(), null);
		// Gives the logical block number of the file's first block, and -1 for a missing file, as
		// checked below.
		long lbn = SDLActivity.GetNativeDVDLBN("/VIDEO_TS/VTS_01_1.VOB");
		assertTrue(lbn > 0);
		// Opcode 0x28 is SCSI READ(10). Bytes 2 to 5 hold the block address high byte first, and
		// bytes 7 and 8 ask for one block; for example lbn 0x1234 gives bytes 2 to 5 as 0, 0,
		// 0x12, 0x34.
		byte[] cdb = { 0x28, 0, (byte) (lbn >> 24), (byte) (lbn >> 16), (byte) (lbn >> 8), (byte) lbn, 0, 0, 1, 0, 0, 0 };
		byte[] buf = new byte[2048];
		// The command returns the number of bytes read: one block of 2048.
		assertEquals(2048, SDLActivity.SCSICommand(cdb, 10, buf, buf.length, false));
		// Matching Disc.vobByte from offset 0 shows that the block number points at the start of
		// the VOB.
		for (int i = 0; i < buf.length; i++) assertEquals(Disc.vobByte(i), buf[i]);
		assertEquals(-1, SDLActivity.GetNativeDVDLBN("/VIDEO_TS/NONE.VOB"));
	}
}
