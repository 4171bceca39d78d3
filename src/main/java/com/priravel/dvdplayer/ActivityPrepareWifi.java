/*
 * Runs the Wi-Fi side of preparing DVD playback as a small state machine. mLauncher reads mGoState
 * and runs the matching step, and each step stores the next state and posts mLauncher again on
 * mMsgHandler. A MediaTask probes every address of the device's /24 subnet in parallel, sorts the
 * replies and fills the list that a SimpleAdapter shows. Picking a row resolves the server
 * address, queries the disc, finds a bookmark file under the app's files directory, optionally
 * asks for a PIN and checks the server version, then launches SDLActivity. Each failure or refusal
 * after a server is chosen sends SET_MEDIA_CLOSE and leaves the machine in STOP.
 */
package com.priravel.dvdplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priravel.dvdplayer.css.RemoteCss;
import com.priravel.truedvdLogitec.R;
import com.priravel.util.Env;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import org.libsdl.app.SDLActivity;

/**
 * mGoState and the result fields below are shared between UI callbacks and worker threads: a
 * worker writes its results, sets the next state, then posts mLauncher so the next step reads them
 * from mMsgHandler.
 */
public class ActivityPrepareWifi extends ActivityMainLite {
	/**
	 * Height cap for both lists and the frame, set in InitUI to three fifths of the display
	 * height; for example, a 1920 px tall display gives 1152.
	 */
	private int mMaxHeight = 0;
	private SwipeRefreshLayout mSwipeLayout = null;
	private FrameLayout mFrameLayout = null;
	/**
	 * Same list object the server ListView's SimpleAdapter reads, with keys "device", "url" and
	 * "img", so refilling it and calling invalidateViews updates the screen.
	 */
	private ArrayList<HashMap<String, String>> mArrayslist = new ArrayList<HashMap<String, String>>();
	/**
	 * Current step; UI callbacks and worker threads set it just before posting mLauncher.
	 */
	private ScanStatus mGoState = ScanStatus.STOP;
	/**
	 * Device Wi-Fi address recorded by FindMediaIP; a null value after a scan is reported as Wi-Fi
	 * unavailable when no server was found.
	 */
	private String mClientIP = null;
	/**
	 * Address resolved from the clicked row through GET_MEDIA_URL; listAvailableServers resets it
	 * to null before each new selection.
	 */
	private String mServerIP = null;
	/**
	 * Sorted (device name, probed address) pairs from the last scan; cleared when a scan starts.
	 */
	private Vector<Pair<String, String>> mServerList = new Vector<Pair<String, String>>();
	private boolean mIsDiscInfoRetrievalTimeout = false;
	/**
	 * Starts true, but __lockDisc resets it to false before every disc query, so only a -30 reply
	 * leaves it set.
	 */
	private boolean mIsServerOccupied = true;
	private DiscStatus mIsDvdDiscPresent = DiscStatus.NO_DISC;
	/**
	 * Bookmark file for the current disc, set only when the disc ID resolves inside the files
	 * directory.
	 */
	private String mBookmarkPath = null;
	/**
	 * Holds first whether the bookmark file exists, then the answer to the resume dialog;
	 * __startPlayer deletes the file when this is false.
	 */
	private boolean mIsBookmarkExist = false;
	private PackageInfo m_PackageInfo = null;
	private boolean m_bIsAuthOk = false;
	/**
	 * Version string taken from the PIN reply or from GET_SVR_VER; null when that call fails.
	 */
	private String m_szServerVersion = null;
	private final JIDVDMedia mDVDMedia = new JDVDMediaWifi();
	

	public ActivityPrepareWifi(){
		mLogTag = "_ActP";
	}
	

	/**
	 * After a row is picked the order is LOCK_DISC, CHECK_BOOKMARK, then either
	 * INPUT_PINCODE_N_DO_AUTH and CHECK_AUTH_RESULT, or GET_SERVER_VERSION, each followed by
	 * CHECK_SERVER_COMPATIBILTY, or neither; then CONFIRM_BOOKMARK_PLAY and START_PLAYBACK.
	 */
	enum ScanStatus {
		STOP, 
		SCAN_SERVERS, 
		LIST_AVAILABLE_SERVERS, 
		TRAIL_VERSION_EXPIRATION,
		LOCK_DISC, 
		CHECK_BOOKMARK,
		INPUT_PINCODE_N_DO_AUTH,
		GET_SERVER_VERSION,
		CHECK_AUTH_RESULT,
		CHECK_SERVER_COMPATIBILTY,
		CONFIRM_BOOKMARK_PLAY,
		START_PLAYBACK
	}

	/**
	 * Disc state derived from the GET_MEDIA_INFO status; only DVD_VIDEO lets the flow continue
	 * past CHECK_BOOKMARK.
	 */
	enum DiscStatus {
		NO_DISC, 
		DISC_NOT_DVD, 
		DVD_VIDEO
	}
	
	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return false;
 	}
	
	
	@Override
	protected boolean processMsg(Message msg) {
		// No message is handled here; every message goes on to the superclass.
		switch (msg.what) {
		default:
			break;
		}
		return super.processMsg(msg);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mLog.v(mLogTag, "onCreate()");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_wifi);
		InitUI();
		
		m_PackageInfo = Env.getPackageInfo(this);
		
		// Starting in SCAN_SERVERS makes the first scan run without a pull-to-refresh.
		mGoState = ScanStatus.SCAN_SERVERS;
	    mMsgHandler.postDelayed(mLauncher, 0);
	}
	
	@Override
	public void onRestart(){
		mLog.i(mLogTag, "onRestart()");
		super.onRestart();
		
		// Recomputes ad visibility from the current payment status each time the activity
		// restarts.
		__updateAdVisibility();
	}
	
	@Override
	public void onDestroy() {
		mLog.i(mLogTag, "onDestroy()");
		destroyAd();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		mLog.i(mLogTag, "onPause()");
		pauseAd();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		mLog.i(mLogTag, "onResume()");
		super.onResume();
		resumeAd();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	private void __updateAdVisibility() {
		boolean bIsPurchased = mSkuInstance.getPaymentStatus(getApplicationContext());
		int nLicenseChkPolicy = mSkuInstance.getLicenseCheckPolicy();
		// Ads show only when the item is unpaid and the license policy is none of 32, 33 or 37.
		if (false == bIsPurchased && nLicenseChkPolicy != 32
				&& nLicenseChkPolicy != 33
				&& nLicenseChkPolicy != 37)
			setAdVisibility(View.VISIBLE);
		else
			setAdVisibility(View.GONE);
	}
  
	/**
	 * Runs one step per call; each step ends in STOP, waits on a dialog or worker that posts this
	 * runnable later, or sets the next state and posts it at once.
	 */
	private Runnable mLauncher = new Runnable() {
		
		@SuppressLint("InflateParams")
		@Override
		public void run() {
			switch (mGoState) {
			case STOP:
				break;
			case SCAN_SERVERS:
				__scanServers();
				break;
			case LIST_AVAILABLE_SERVERS:
				// An empty result always ends in STOP; with Wi-Fi servers allowed the toast
				// explains why: no client address means no Wi-Fi, policy 33 with an empty stored
				// serial asks for a serial, otherwise no server answered.
				if (mServerList.isEmpty()) {
					if (mSkuInstance.allowWifiServer()) {
						if (null == mClientIP) {
							toastMsgShort(R.string.wifiIsNotAvailableToast);
							mGoState = ScanStatus.STOP;
						} else {
							if (mSkuInstance.getLicenseCheckPolicy() == 33
									&& Env.getPlayerSN(getApplicationContext()).compareTo("") == 0) {
								toastMsgShort(R.string.invalidSerialToast);
								__inputSN();
							} else
								toastMsgShort(R.string.noServerFoundToast);
						}
					}
					mGoState = ScanStatus.STOP;
				} else
					listAvailableServers();
				break;
			case TRAIL_VERSION_EXPIRATION:
				__handleExpiration();
				break;
			case LOCK_DISC:
				__lockDisc();
				break;
			case CHECK_BOOKMARK:
				__checkBookmark();
				break;
			case INPUT_PINCODE_N_DO_AUTH:
				__inputPincode_n_DoAuth();
				break;
			case GET_SERVER_VERSION:
				__requestServerVersion();
				break;
			case CHECK_AUTH_RESULT:
				__checkAuthResult();
				break;
			case CHECK_SERVER_COMPATIBILTY:
				__checkServerCompatibility();
				break;
			case CONFIRM_BOOKMARK_PLAY:
				// A timeout comes here from __checkBookmark; a null bookmark path with no timeout
				// means the disc ID failed the directory check in __lockDisc.
				if (mIsDiscInfoRetrievalTimeout) {
					toastMsgShort(R.string.serverLostToast);
					int[] nPar = { 0 };
					mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_CLOSE, nPar);
					mGoState = ScanStatus.STOP;
				} else if (mBookmarkPath == null) {
					mLog.e(mLogTag, "server state error!");
					toastMsgShort(R.string.serverLostToast);
					int[] nPar = { 0 };
					mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_CLOSE, nPar);
					mGoState = ScanStatus.STOP;
				} else {
					// An existing bookmark file triggers the resume question; otherwise playback
					// starts with mIsBookmarkExist false.
					if (mIsBookmarkExist)
						__confirmBookmarkPlay();
					else {
						mGoState = ScanStatus.START_PLAYBACK;
						mMsgHandler.postDelayed(mLauncher, 0);
					}
				}
				break;
			case START_PLAYBACK:
				__startPlayer(mServerIP, mBookmarkPath);
				break;
				
			default:
				break;
			
			}
		}
	};

	private void __handleExpiration() {
		__showExpirationDialog();
		// The repost runs STOP, which does nothing, so the machine idles until the next
		// pull-to-refresh.
		mGoState = ScanStatus.STOP;
		mMsgHandler.postDelayed(mLauncher, 0);
	}
	
	
	private void __scanServers() {
		// When the SKU disallows Wi-Fi servers nothing happens and the state stays SCAN_SERVERS.
		if (mSkuInstance.allowWifiServer()) {
			// The spinner is switched on here only when no pull started it, as for the scan
			// launched from onCreate.
			if (false == mSwipeLayout.isRefreshing())
				mSwipeLayout.post(new Runnable() {
					public void run() {
						mSwipeLayout.setRefreshing(true);
					}
				});
			
			ListView lv = findViewById(R.id.listViewWifi);
			// The list stays disabled during the scan so the placeholder row can't be picked;
			// listAvailableServers enables it again.
			lv.setEnabled(false);
			mServerList.clear();
			mArrayslist.clear();
			// Single placeholder row shown while probing; onPostExecute replaces the rows.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("device", "Scanning ...");
			map.put("url", "");
			map.put("img", String.valueOf(R.drawable.ic_search));
			mArrayslist.add(map);
			lv.invalidateViews();
			// Shrinks the list, and the frame below, to the one-row height.
			int height = adjustHeight(lv, mMaxHeight);
			mFrameLayout = findViewById(R.id.frame_containerWifi);
			ViewGroup.LayoutParams layoutParams = mFrameLayout.getLayoutParams();
			layoutParams.height = height;
			mFrameLayout.setLayoutParams(layoutParams);
			mFrameLayout.requestLayout();
			// The task's onPostExecute picks the next state and posts mLauncher.
			new MediaTask().execute();
		}
	}
	
	@SuppressLint("InflateParams")
	private void __inputSN() {
		
	}
	 
	// check server authorization and input pincode
	@SuppressLint("InflateParams")
	private void __inputPincode_n_DoAuth() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.auth_view, null);
		alertDialog.setView(v);
		final EditText PincodeEdit = (EditText) v.findViewById(R.id.pincode);
		// One listener serves both buttons and tells them apart by which.
		DialogInterface.OnClickListener listenerMemo = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == DialogInterface.BUTTON_POSITIVE) {
					final String pincode = PincodeEdit.getText().toString();
					// The PIN is sent from a worker thread, which reports back by setting
					// CHECK_AUTH_RESULT and posting mLauncher.
					new Thread(new Runnable() {
						public void run() {
							int[] nPar = { 0 };
							byte[] szData = mDVDMedia.Set(JIDVDMedia.Property.SET_PIN_CODE, nPar, pincode);
							// Success needs both reply data and a zero status; the reply bytes
							// become the server version, so the PIN path needs no separate
							// GET_SVR_VER call.
							if (szData != null && nPar[0] == 0) {
								m_bIsAuthOk = true;
								m_szServerVersion = new String(szData, 0, szData.length);
							} else {
								m_bIsAuthOk = false;
								m_szServerVersion = null;
							}
							mGoState = ScanStatus.CHECK_AUTH_RESULT;
							mMsgHandler.postDelayed(mLauncher, 0);
						}
					}).start();
				} else {
					// Declining closes the media and stops without a toast or repost.
					int[] nPar = { 0 };
					mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_CLOSE, nPar);
					mGoState = ScanStatus.STOP;
				}
			}
		};
		alertDialog.setNegativeButton(R.string.noBtn, listenerMemo);
		alertDialog.setPositiveButton(R.string.yesBtn, listenerMemo);
		alertDialog.show();
	}

	/**
	 * The reply is read off the handler's thread; null data leaves the version null, which
	 * __checkServerCompatibility treats as a mismatch.
	 */
	private void __requestServerVersion() {
		new Thread(new Runnable() {
			public void run() {
				int[] nPar = { 0 };
				byte[] szData = mDVDMedia.Get(JIDVDMedia.Property.GET_SVR_VER, nPar, mServerIP);
				m_szServerVersion = (szData != null ? new String(szData, 0, szData.length) : null);
				mGoState = ScanStatus.CHECK_SERVER_COMPATIBILTY;
				mMsgHandler.postDelayed(mLauncher, 0);
			}
		}).start();
	}
	
	private void __checkAuthResult() {
		// Reads the result written by the PIN worker before it posted mLauncher.
		if (m_bIsAuthOk == false) {
			toastMsgShort(R.string.incorrectPincodeToast);
			int[] nPar2 = { 0 };
			mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_CLOSE, nPar2);
			mGoState = ScanStatus.STOP;
		} else {
			mGoState = ScanStatus.CHECK_SERVER_COMPATIBILTY;
			mMsgHandler.postDelayed(mLauncher, 0);
		}
	}
	
	private void __checkServerCompatibility() {
		// A null or empty version is treated like a mismatch.
		if (m_szServerVersion != null && m_szServerVersion.compareTo("") != 0) {
			String strAPK_Ver = m_PackageInfo.versionName.substring(0, m_PackageInfo.versionName.lastIndexOf('.'));
			String strSVR_Ver = m_szServerVersion.substring(0, m_szServerVersion.lastIndexOf('.'))
					.substring(0, m_szServerVersion.substring(0, m_szServerVersion.lastIndexOf('.')).lastIndexOf('.'));
			if (strAPK_Ver.equals(strSVR_Ver)) {
				mGoState = ScanStatus.CONFIRM_BOOKMARK_PLAY;
				mMsgHandler.postDelayed(mLauncher, 0);
			} else {
				toastMsgShort(R.string.versionMismatchToast);
				int[] nPar = { 0 };
				mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_CLOSE, nPar);
				mGoState = ScanStatus.STOP;
			}
		} else {
			toastMsgShort(R.string.versionMismatchToast);
			int[] nPar = { 0 };
			mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_CLOSE, nPar);
			mGoState = ScanStatus.STOP;
		}
	}
		
	private void __lockDisc() {
		// Modal, non-cancelable progress dialog that stays up until the worker thread dismisses
		// it.
		ProgressDialog progressDlg = ProgressDialog.show(ActivityPrepareWifi.this, null, getString(R.string.detectBookmarksMsg), true);
		progressDlg.setCancelable(false);
		progressDlg.setCanceledOnTouchOutside(false);
		new Thread(new Runnable() {
			public void run() {
				// Flags are reset before each query so results from an earlier server or disc
				// don't carry over.
				mIsDiscInfoRetrievalTimeout = false;
				mIsServerOccupied = false;
				mIsDvdDiscPresent = DiscStatus.NO_DISC;
				mBookmarkPath = null;
				mIsBookmarkExist = false;
				int[] nPar = { 0 };
				byte[] rawData = mDVDMedia.Get(JIDVDMedia.Property.GET_MEDIA_INFO, nPar, mServerIP);
				// Status codes are checked before the data, in this order; data with any other
				// status counts as a DVD video disc, while null data with another status leaves
				// NO_DISC.
				if (nPar[0] == -11)
					mIsDiscInfoRetrievalTimeout = true;
				else if (nPar[0] == -30)
					mIsServerOccupied = true;
				else if (nPar[0] == -29)
					mIsDvdDiscPresent = DiscStatus.NO_DISC;
				else if (nPar[0] == -31)
					mIsDvdDiscPresent = DiscStatus.DISC_NOT_DVD;
				else if (rawData != null) {
					mIsDvdDiscPresent = DiscStatus.DVD_VIDEO;
					String discID = new String(rawData, 0, rawData.length);
					// The bookmark file is named after the disc ID, directly inside the files
					// directory.
					String bookmarkPath = getFilesDir().getAbsolutePath() + "/" + discID;
					File bookmark = new File(bookmarkPath);
					// A disc ID whose canonical path leaves the files directory leaves
					// mBookmarkPath null, which CONFIRM_BOOKMARK_PLAY reports as a lost server.
					if (isInsideDir(getFilesDir(), bookmark)) {
						mBookmarkPath = bookmarkPath;
						mIsBookmarkExist = bookmark.exists();
					}
				}
				
				progressDlg.dismiss();
				// CHECK_BOOKMARK follows whatever the query returned.
				mGoState = ScanStatus.CHECK_BOOKMARK;
				mMsgHandler.postDelayed(mLauncher, 0);
			}
		}).start();
	}

	/**
	 * Canonical paths resolve ".." segments and symbolic links; the base gets a trailing separator
	 * so "/data/files2/x" is not taken as inside "/data/files". An IOException counts as outside.
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String base = baseDir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void __checkBookmark() {
		if (mIsDiscInfoRetrievalTimeout) {
			mGoState = ScanStatus.CONFIRM_BOOKMARK_PLAY; // reports the lost server
		} else if (mIsServerOccupied || DiscStatus.NO_DISC == mIsDvdDiscPresent || DiscStatus.DISC_NOT_DVD == mIsDvdDiscPresent) {
			toastMsgShort(R.string.serverOccuppiedToast);
			int[] nPar = { 0 };
			mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_CLOSE, nPar);
			mGoState = ScanStatus.STOP;
		} else {
			// PIN authentication takes priority over the plain version check; with neither, no
			// version is compared.
			if (mSkuInstance.useAuthentication())
				mGoState = ScanStatus.INPUT_PINCODE_N_DO_AUTH;
			else if (mSkuInstance.checkServerVersion())
				mGoState = ScanStatus.GET_SERVER_VERSION;
			else
				mGoState = ScanStatus.CONFIRM_BOOKMARK_PLAY;
		}
		// Posted on every branch, including STOP, which does nothing.
		mMsgHandler.postDelayed(mLauncher, 0);
	}
	
	@SuppressLint("InflateParams")
	private void __confirmBookmarkPlay() {
		// The dialog can't be cancelled, so only yes or no moves on, and the answer overwrites
		// mIsBookmarkExist.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener listenerMemo = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					mIsBookmarkExist = true;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					mIsBookmarkExist = false;
					break;
				}
				mGoState = ScanStatus.START_PLAYBACK;
				mMsgHandler.postDelayed(mLauncher, 0);
			}
		};
		alertDialog.setPositiveButton(R.string.yesBtn, listenerMemo);
		alertDialog.setNegativeButton(R.string.noBtn, listenerMemo);
		alertDialog.setCancelable(false);
		alertDialog.setMessage(R.string.continueFromLastPosMsg);
		alertDialog.show();
	}

	private void __startPlayer(String path, String bookmark){
		// The server address goes to the player as PATH; when a resume was declined or no file
		// existed, the bookmark file is deleted before the launch.
		mLog.i(mLogTag, "Playback Url: " + path + ", bmark: " + bookmark);
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putString("PATH", path);
		if (bookmark != null) {
			b.putString("Bookmark", bookmark);
			mLog.d(mLogTag, "set bmark: " + bookmark + " resume: " + mIsBookmarkExist );
			if (mIsBookmarkExist == false) {
				new File(bookmark).delete();
				mLog.d(mLogTag, "delete bmark: " + bookmark);
			}
		}
		intent.putExtras(b);
		intent.setClass(ActivityPrepareWifi.this, SDLActivity.class);
		startActivity(intent);		
	}
	
	// every host address of the device's /24 wifi subnet
	private String[] FindMediaIP() {
		int i;
		// Also stores the device's Wi-Fi address in mClientIP, which LIST_AVAILABLE_SERVERS
		// checks; returns null when there is none.
		String strIP = mClientIP = Env.GetDeviceWifiIP(getApplicationContext());
		if (strIP == null)
			return null;
		String strPrefix = strIP.substring(0, strIP.lastIndexOf(".") + 1);
		String[] strMediaIP = new String[255];
		for (i = 0; i < strMediaIP.length; i++)
			strMediaIP[i] = strPrefix + (i + 1);
		return strMediaIP;
	}	

	/**
	 * Splits a "#"-separated reply into at most three fields, with null for missing ones;
	 * StringTokenizer skips empty fields, so "a##c" gives "a", "c", null.
	 */
	private String[] ParseTrialInfo(byte[] bytData) {
		if (bytData == null)
			return null;
		String[] strSplit = new String[3];
		StringTokenizer st = new StringTokenizer(new String(bytData, 0, bytData.length), "#");
		strSplit[0] = (st.hasMoreTokens() ? st.nextToken() : null);
		strSplit[1] = (st.hasMoreTokens() ? st.nextToken() : null);
		strSplit[2] = (st.hasMoreTokens() ? st.nextToken() : null);
		return strSplit;
	}
	
	/**
	 * Orders by device name char by char with a shorter prefix first, e.g. "DVD" before "DVD-2",
	 * and "DVD-10" before "DVD-2" because '1' < '2' at index 4.
	 */
	class SortElements implements Comparator<Object>{
		public int compare(Object o1, Object o2) {
			String s1,s2;
			s1 = ((Pair<String, String>)o1).first;
			s2 = ((Pair<String, String>)o2).first;
			
			char[] c1 = s1.toCharArray();
			char[] c2 = s2.toCharArray();
			int n1, n2, i;
			n1 = s1.length();
			n2 = s2.length();
			if(n1>n2) 	i = n2;
			else 		i = n1;
			int j;
			for(j=0;j<i;j++){
				if(c1[j] > c2[j]) return 1;
				if(c1[j] < c2[j]) return -1;
			}
			if(n1<n2) return -1;
			if(n1>n2) return 1;
			return 0;
		}
	}

	public class MediaTask extends AsyncTask<Void, Integer, Vector<Pair<String, String>>> {		
		private ProgressBar mProgressBar = null;
		private Activity	mActivity = null;
		private String 		mszExpirationInfo = null;
		private boolean		mbIsExpired = false;
		
		MediaTask() {
			mActivity = ActivityPrepareWifi.this;
		}
		
		/**
		 * Used only in search mode 32795: the first reply whose second field parses negative marks
		 * the trial expired and records fields 0 and 1 plus the app info; the third field is
		 * returned as the device name, or null if absent.
		 */
		private byte[] GetTrialDeviceName(byte[] bytData, String strAppInfo) {
			String[] bytSplit = ParseTrialInfo(bytData);
			if (bytSplit[0] != null && bytSplit[1] != null && Long.valueOf(bytSplit[1]) < 0 && mbIsExpired == false) {
				mbIsExpired = true;
				mszExpirationInfo = bytSplit[0] + "#" + bytSplit[1] + "#" + strAppInfo;
			}
			if (bytSplit[2] != null)
				return bytSplit[2].getBytes();
			else
				return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress bar is looked up only when there is no external server locator.
			if (mProgressBar == null && false == mSkuInstance.hasExternalSvrLocator()) {
				mProgressBar = findViewById(R.id.progressBar1);
			}
			if (mProgressBar != null) {
				mProgressBar.setProgress(0);
				// Max of 255 matches the number of probed addresses, each of which publishes one
				// step.
				mProgressBar.setMax(255);
				mProgressBar.setVisibility(View.VISIBLE);
			}
			
		}
		
		@Override
		protected Vector<Pair<String, String>> doInBackground(Void... nouse) {
			String[] strSvrIP = FindMediaIP();
			if (strSvrIP == null)
				return null;
			String szClientInfo;
			Integer SearchFlags;
			
			boolean bIsPurchased = mSkuInstance.getPaymentStatus(getApplicationContext());
			int nLicenseChkPolicy = mSkuInstance.getLicenseCheckPolicy();
			final String szAppInfo;
			// Identifies the client by device name once purchased, by Wi-Fi MAC otherwise,
			// followed by "#" and the SKU code.
			if (bIsPurchased == true)
				szAppInfo = Env.GetDeviceName();
			else
				 szAppInfo = Env.getWifiMacAddr(getApplicationContext());
			szClientInfo = szAppInfo + "#" + getString(R.string.skuCode);
			SearchFlags = 32769;

			// Policy 33 appends the stored serial and switches the search mode; policy 34 while
			// unpaid uses mode 32795, whose replies pass through GetTrialDeviceName.
			if (nLicenseChkPolicy == 33) {
				szClientInfo += "#" + Env.getPlayerSN(getApplicationContext());
				SearchFlags = 32799;
			} else if (nLicenseChkPolicy == 34 && bIsPurchased == false)
				SearchFlags = 32795;
			
			final Vector<Pair<String, String>> vMedia = new Vector<Pair<String, String>>();
			
			final Integer Mode = SearchFlags;
			final String szMsg = szClientInfo;
			// One thread per address; Vector's methods are synchronized, so all threads add to the
			// same vMedia.
			Thread[] searchThreads = new Thread[strSvrIP.length];
			for (int i = 0; i < strSvrIP.length; i++) {
				final String szSvrIp = strSvrIP[i];
				Thread mThread = new Thread(new Runnable() {
					public void run() {
						// nPar[0] receives the status; a null reply with -5 clears the stored
						// serial.
						int[] nPar = { -1, 0 };
						byte[] rawData = mDVDMedia.Set(JIDVDMedia.Property.SET_MEDIA_SEARCH, nPar, szSvrIp, Mode, szMsg);
						
						if (rawData == null && nPar[0] == -5)
							Env.setPlayerSN(getApplicationContext(), "");
						
						if (rawData != null && Mode == 32795)
							rawData = GetTrialDeviceName(rawData, szAppInfo);
						if (rawData != null)
							vMedia.addElement(Pair.create(new String(rawData, 0, rawData.length),szSvrIp));
						// Published for every address, answered or not, so the bar reaches its max
						// when all probes finish.
						publishProgress(0);
					}
				});
				searchThreads[i] = mThread;
				searchThreads[i].start();
			}
			 
			// Waits for every probe; an interrupted join is logged and whatever was collected is
			// returned.
			try {
				for(Thread athread : searchThreads)
					athread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return vMedia;
		}
		
		protected void onProgressUpdate(Integer... progress) {
			if (mProgressBar != null)
				mProgressBar.incrementProgressBy(1);
			super.onProgressUpdate(progress);
		}
		 
		@Override
		protected void onPostExecute(Vector<Pair<String, String>> vMedia) {
			if (mProgressBar != null)
				mProgressBar.setVisibility(View.GONE);
			// Once expired, the recorded expiration info is sent with command 32797 to each server
			// that answered, the results are dropped and the machine moves to
			// TRAIL_VERSION_EXPIRATION.
			if (mbIsExpired == true) {
				int len = mszExpirationInfo.length();
				for (Pair<String, String> server : vMedia) {
					int[] nPar = { -1 , 0 };
					RemoteCss.execCmd(server.second, nPar, 32797, mszExpirationInfo.getBytes(), len);
				}
				vMedia.clear();
				mGoState = ScanStatus.TRAIL_VERSION_EXPIRATION;	
			} else {
				mArrayslist.clear();
				
				if(vMedia != null && vMedia.size()!=0)
					Collections.sort(vMedia, new SortElements());
				
				if (vMedia != null)
					for (Pair<String, String> server : vMedia)
						mServerList.addElement(server);
				// Only advances from SCAN_SERVERS, so a state set meanwhile, e.g. by a row click,
				// is not overwritten.
				if (ScanStatus.SCAN_SERVERS == mGoState)
					mGoState = ScanStatus.LIST_AVAILABLE_SERVERS;
				// Rebuilds the rows from mServerList; "url" holds the probed address that a row
				// click passes to GET_MEDIA_URL.
				for (int i = 0; i < mServerList.size(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("device", mServerList.get(i).first);
					map.put("url", mServerList.get(i).second);
					map.put("img", String.valueOf(R.drawable.ic_dvdwifi));
					mArrayslist.add(map);
				}
				
			}

			// The repost runs whichever state now holds: the list, the expiration dialog or a step
			// set meanwhile.
			mMsgHandler.postDelayed(mLauncher, 0);
			mSwipeLayout.setRefreshing(false);
		}
	}

	private boolean listAvailableServers() {
		// Clears any earlier selection so a new click must resolve its own address.
		mServerIP = null;
		if (mSwipeLayout.isRefreshing())
			mSwipeLayout.setRefreshing(false);
		
		ListView lv = findViewById(R.id.listViewWifi);
		lv.invalidateViews();
		// Resizes to the new row count, capped at mMaxHeight, and re-enables the list that
		// __scanServers disabled.
		int height = adjustHeight(lv, mMaxHeight);
		mFrameLayout = findViewById(R.id.frame_containerWifi);
		ViewGroup.LayoutParams layoutParams = mFrameLayout.getLayoutParams();
		layoutParams.height = height;
		mFrameLayout.setLayoutParams(layoutParams);
		mFrameLayout.requestLayout();
		lv.setEnabled(true);
		return true;
	}
	
	
	@SuppressLint("InflateParams")
	private void __showAboutDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	    LayoutInflater inflater = LayoutInflater.from(this);
	    View v = inflater.inflate(R.layout.about_view, null);
	    alertDialog.setTitle(R.string.aboutTitle);
	    TextView aboutView = v.findViewById(R.id.aboutTxtView);
	    // The package version name is formatted into the about text; the dialog closes on back or
	    // an outside touch.
	    aboutView.setText(String.format(getString(R.string.aboutMsg), m_PackageInfo.versionName));
	    alertDialog.setView(v);
	    AlertDialog alert = alertDialog.create();
	    alert.setCancelable(true);
	    alert.setCanceledOnTouchOutside(true);
	    alert.show();
	}
	
	/**
	 * Plain notice with one dismiss button; it changes no state.
	 */
	private void __showExpirationDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(R.string.trialExpiredMsg);
		alertDialog.setPositiveButton(R.string.yesBtn, new DialogInterface.OnClickListener() { 
		    @Override  
		    public void onClick(DialogInterface dialog, int which) {  
		        dialog.dismiss();  
		    }  
		});

		AlertDialog alert = alertDialog.create();
		alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(true);
		alert.show();
    }

	/**
	 * Sums each row's measured height plus dividers and caps at maxHeight, e.g. three 100 px rows
	 * with 2 px dividers give 304; with no adapter it returns -1, which as a layout height equals
	 * MATCH_PARENT.
	 */
	private int adjustHeight(ListView lv, int maxHeight) {
		ListAdapter listAdapter = lv.getAdapter();
		if (listAdapter == null)
			return -1;
		int height = 0;
		// UNSPECIFIED mode lets each row report its natural size.
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, lv);
			listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			height += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = lv.getLayoutParams();
		height += (lv.getDividerHeight() * (listAdapter.getCount() - 1));
		if (height > maxHeight)
			height = maxHeight;
		params.height = height;
		lv.setLayoutParams(params);
		lv.requestLayout();
		return height;
	}
	
	private void InitUI() {
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		// Three fifths of the display height caps every list and the frame.
		mMaxHeight = size.y * 3 / 5;
		HashMap<String, String> map0 = new HashMap<String, String>();
		map0.put("device", "Please pull down to refresh");
		map0.put("url", "");
		map0.put("img", String.valueOf(R.drawable.ic_search));
		mArrayslist.add(map0);
		// Binds the "img", "device" and "url" keys of each map to the row's image and two text
		// views, in that order.
		SimpleAdapter simpleadapter = new SimpleAdapter(getBaseContext(), mArrayslist, R.layout.affichageitem, new String[] { "img", "device", "url" }, new int[] { R.id.img, R.id.device, R.id.url });
		ListView listView = findViewById(R.id.listViewWifi);
		listView.setAdapter(simpleadapter);
		listView.setTextFilterEnabled(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// GET_MEDIA_URL runs on the UI thread with the row's "url" value; its result
				// becomes mServerIP only on a zero status, and LOCK_DISC follows in any case.
				HashMap<String, String> o = (HashMap<String, String>) a.getItemAtPosition(position);
				int[] nPar = { 0 };
				byte[] rawData = mDVDMedia.Get(JIDVDMedia.Property.GET_MEDIA_URL, nPar, o.get("url"));
				if (rawData != null && nPar[0] == 0)
					mServerIP = new String(rawData, 0, rawData.length);
				mLog.i(mLogTag, "Server IP: "+mServerIP);

				mGoState = ScanStatus.LOCK_DISC;
				mMsgHandler.postDelayed(mLauncher, 0);
			}
		});

		int height = adjustHeight(listView, mMaxHeight);

		mSwipeLayout = findViewById(R.id.swipe_containerWifi);
		// Pull-to-refresh restarts the whole flow from SCAN_SERVERS.
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				
				mGoState = ScanStatus.SCAN_SERVERS;
				mMsgHandler.postDelayed(mLauncher, 0);
			}
		});
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
		mSwipeLayout.setProgressBackgroundColorSchemeResource(android.R.color.holo_blue_light);

		// The frame takes the same capped height as the list inside it.
		mFrameLayout = findViewById(R.id.frame_containerWifi);
		ViewGroup.LayoutParams layoutParams = mFrameLayout.getLayoutParams();
		layoutParams.height = height;
		mFrameLayout.setLayoutParams(layoutParams);
		mFrameLayout.requestLayout();
		
		// Second list with the about and purchase rows, sized with the same cap.
		ListView lvAbout = findViewById(R.id.listViewAboutWifi);
		ArrayList<HashMap<String, String>> arrayslist = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map1 = new HashMap<String, String>();
		map1.put("device", getString(R.string.aboutLabel));
		map1.put("url", "");
		map1.put("img", String.valueOf(R.drawable.ic_about_btn1));
		arrayslist.add(map1);
		HashMap<String, String> map2 = new HashMap<String, String>();
		map2.put("device",getString(R.string.buyAndRestoreLabel));
		map2.put("url", "");
		map2.put("img", String.valueOf(R.drawable.ic_purchase_btn1));
		arrayslist.add(map2);
		SimpleAdapter simpleadapter2 = new SimpleAdapter(getBaseContext(), arrayslist, R.layout.affichageitem, new String[] { "img", "device", "url" }, new int[] { R.id.img, R.id.device, R.id.url });
		lvAbout.setAdapter(simpleadapter2);
		adjustHeight(lvAbout, mMaxHeight);
		
		lvAbout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// A click shows a dialog naming the chosen row.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				HashMap<String, String>o = (HashMap<String, String>)parent.getItemAtPosition(position);
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityPrepareWifi.this);
				alertDialog.setTitle("Click item");
				alertDialog.setMessage("Choose : " + o.get("device"));
				alertDialog.setPositiveButton("Ok", null);
				alertDialog.show();
			}
		});
	
	}


}
