/*
 * Runs a USB DVD-drive start screen: after a logo delay it shows a battery notice, lists supported
 * drives attached over USB, asks for permission to use them, and probes each through the
 * JIDVDMedia object. A single state field, mGoState, chooses the next step, and each step posts
 * mLauncher to mMsgHandler to run it. On a successful scan the first drive is picked: its disc is
 * inspected on a worker thread, a saved bookmark is offered for resume, and SDLActivity is
 * launched with the drive URL. USB attach and detach broadcasts, plus a table check in onResume,
 * move the state back to a rescan or a list refresh.
 */
package com.priravel.dvdplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priravel.truedvdLogitec.R;
import com.priravel.uiwidget.SmiLinkTextView;
import com.priravel.util.Env;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.libsdl.app.SDLActivity;
import org.xmlpull.v1.XmlPullParser;

public class ActivityPrepareUSB extends ActivityMainLite {
	/**
	 * Steps of the launcher state machine; mLauncher maps each value to one method, and
	 * ERR_WIFI_NOT_AVAILABLE and STOP run nothing, so they end the chain.
	 */
	enum ScanStatus {
		LOGO_VIEW,
		STOP,
		SCAN_DEVICE,
		SCAN_DEVICE_AND_PLAYBACK,  /* like SCAN_DEVICE but playback if found one */
		LIST_DEVICE,     /* enable list & select feature in UI */
		LIST_DEVICE_AND_PLAYBACK,
		ERR_WIFI_NOT_AVAILABLE,
		AUTO_PLAYBACK,
		LOCK_DISC,
		CHECK_BOOKMARK,
		CONFIRM_BOOKMARK_PLAY,
		START_PLAYBACK
	}

	/**
	 * Disc check result that __lockDisc writes and __checkBookmark reads to pick the next state.
	 */
	enum DiscStatus {
		NO_DISC,
		DISC_NOT_DVD,
		DVD_VIDEO
	}
	/**
	 * Static, so it is shared by every instance in the process; -1 means no live first instance.
	 */
	private static int mHashCode = -1; /* hash code of the first instance */

	/**
	 * Keys of each row map in the drive and about lists, also used as the SimpleAdapter source
	 * keys.
	 */
	private final String DEVICE_NAME = "DEVICE_NAME";
	private final String DEVICE_URL = "DEVICE_URL";
	private final String ICON_IMAGE = "ICON_IMAGE";

	/* +++ USB port mode definitions */
	private ArrayList<HashMap<String, String>> mOtgDriveList = new ArrayList<HashMap<String, String>>();
    /**
     * Attach and detach listener; non-null only while registered, so ReleaseUSBDeviceListen can
     * unregister it once.
     */
    private BroadcastReceiver mUsbReceiver = null;
	private final String mTag = "ActUSB";
	/**
	 * Prefix read from the media object in onCreate; drive rows get URLs of the form mProtocol
	 * plus the USB device name, and the code finds drive rows by searching for it.
	 */
	private String mProtocol = null;
	/**
	 * Created in onCreate and used for URL lookup, media search, disc info and cleanup in
	 * onDestroy.
	 */
	private JIDVDMedia mDVDMedia = null;
	private PackageInfo m_PackageInfo = null;
	/**
	 * Filled by InitDeviceParam from the device_filter XML before the media object is built with
	 * it.
	 */
	private Vector<Pair<Integer,Integer>> mVendorAndProductId = new Vector<Pair<Integer,Integer>>();
	/**
	 * Linear search; first and second are Integer, so == against an int unboxes and compares
	 * values.
	 */
	private boolean IsSupportedDevice(int vendorId, int productId)
    {
        for(Pair<Integer,Integer> pairVendorAndProductId : mVendorAndProductId) {
            if( pairVendorAndProductId.first == vendorId && pairVendorAndProductId.second == productId)
                return true;
        }
        return false;
    }
	/* --- USB port mode definitions */

	private int mMaxHeight = 0;
	private SwipeRefreshLayout mSwipeLayout = null;
	private FrameLayout mFrameLayout = null;
	/**
	 * Starts at LOGO_VIEW, so the first mLauncher run after the logo delay calls StartFeature;
	 * lifecycle methods also skip USB work while it still holds LOGO_VIEW.
	 */
	private ScanStatus mGoState = ScanStatus.LOGO_VIEW;
	/**
	 * URL of the chosen drive, set from GET_MEDIA_URL and cleared before each new selection.
	 */
	private String mServerIP = null;
	private DiscStatus mIsDvdDiscPresent = DiscStatus.NO_DISC;
	/**
	 * Full path of the bookmark file for the current disc, under the app files directory; null
	 * until a DVD is detected.
	 */
	private String mBookmarkPath = null;
	/**
	 * First records whether the bookmark file exists, then holds the user's resume choice from the
	 * confirm dialog.
	 */
	private boolean mIsBookmarkExist = false;
	
	/**
	 * Adds one row; the image value is a drawable id as a string, which SimpleAdapter binds to the
	 * row ImageView.
	 */
	private void InsertArrayList(ArrayList<HashMap<String, String>> ArrayListObj, String name, String server, String imagePath) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(DEVICE_NAME, name);
		map.put(DEVICE_URL, server);
		map.put(ICON_IMAGE, imagePath);
		ArrayListObj.add(map);
	}

	/* Scrollviews does not work with nested list views */
	private int adjustHeight(ListView listviewView, int maxHeight) {
		// Sums each row's measured height plus dividers so the list can be sized inside a
		// scrolling layout, capped at maxHeight; for example, three 100 px rows with 2 px dividers
		// give 300 + 2 * 2 = 304.
		int totalHeight = 0;
		ListAdapter adapter = listviewView.getAdapter();
		if (adapter == null)
			return -1;
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(
				listviewView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listviewView);
			listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listviewView.getLayoutParams();
		// Dividers sit only between rows, hence count minus one; callers always add at least one
		// row first, so the count is never zero here.
		params.height = totalHeight + listviewView.getDividerHeight()
				* (adapter.getCount() - 1);
		// Larger lists are clipped to maxHeight and scroll within that height.
		if (params.height > maxHeight)
			params.height = maxHeight;
		listviewView.setLayoutParams(params);
		listviewView.requestLayout();
		return params.height;
	}

	/**
	 * Builds the about dialog from an inflated layout; it can be closed by back or by touching
	 * outside.
	 */
	@SuppressLint("InflateParams")
	private void __showAboutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.about_view, null);

		builder.setTitle(R.string.aboutTitle);
		TextView aboutMsgView = dialogView.findViewById(R.id.aboutTxtView);

		// The version name from m_PackageInfo is placed into the about message format before HTML
		// parsing, so links in it become clickable through the custom movement method.
		aboutMsgView.setText(Html.fromHtml(String.format(
				getString(R.string.aboutMsg), m_PackageInfo.versionName)));
		aboutMsgView.setMovementMethod(SmiLinkTextView.SmiLinkTextViewMovementMethod.getInstance());

		builder.setView(dialogView);
		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Walks the row view tree depth-first and sets visibility on every TextView, hiding only the
	 * URL field when its text starts with mProtocol.
	 */
	void FindChildView(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				FindChildView(((ViewGroup) view).getChildAt(i));
			}
		}

		// Rows are recycled by the adapter, so each TextView is set explicitly back to VISIBLE
		// unless hidden; otherwise a reused view could stay hidden.
		if (view instanceof TextView) {
			String urlText = null;
			if (view.getId() == R.id.url) {
				urlText = ((TextView) view).getText().toString();
			}

			if (null != urlText && null != mProtocol) {
				if (urlText.indexOf(mProtocol) == 0) {
					view.setVisibility(View.INVISIBLE);
					return;
				}
			}
			view.setVisibility(View.VISIBLE);
		}
		return;
	}
	
	/**
	 * One dispatch per post: it reads mGoState at run time, so the state must be set before
	 * posting, and each step sets the next state and posts again.
	 */
	private Runnable mLauncher = new Runnable() {
	    public void run() {
	    	switch (mGoState) {
			case LOGO_VIEW:{
				StartFeature();
                break;
            }
			case SCAN_DEVICE_AND_PLAYBACK:
			case SCAN_DEVICE:{
				__scanServers();
				break;
			}
			case LIST_DEVICE_AND_PLAYBACK:
			case LIST_DEVICE:{
				listAvailableServers();
				break;
			}
			case AUTO_PLAYBACK:{
				AutoSelectServers();
				break;
			}
			case LOCK_DISC:{
				__lockDisc();
				break;
			}
			case CHECK_BOOKMARK:{
				__checkBookmark();
				break;
			}
			case CONFIRM_BOOKMARK_PLAY:{
				__confirmBookmarkPlay();
				break;
			}
			case START_PLAYBACK:{
				__startPlayer(mServerIP, mBookmarkPath);
				break;
			}
			case ERR_WIFI_NOT_AVAILABLE:
			case STOP:
			default:
				break;
			}
	    }
	};
	
	/**
	 * Builds the USB page: the drive list with swipe-to-rescan, a frame sized to that list, and
	 * the about and user guide list.
	 */
	private void InitUI() {
		String undefinedStr = "";
		Point size = new Point();
		
		getWindowManager().getDefaultDisplay().getSize(size);
		// Lists may take at most three fifths of the display height, e.g. 1920 px gives 1152 px.
		mMaxHeight = size.y * 3 / 5;
		
		// Placeholder row with an empty URL, shown until a scan fills the list.
		InsertArrayList(mOtgDriveList, getString(R.string.pulldownToRescan), undefinedStr
				, String.valueOf(R.drawable.ic_search));
		// The adapter runs over mOtgDriveList itself, so later code changes that list and calls
		// invalidateViews to refresh it; getView also passes each row to FindChildView.
		SimpleAdapter liststrAdapter = new SimpleAdapter(getBaseContext()
				, mOtgDriveList, R.layout.affichageitem, new String[] {
					ICON_IMAGE, DEVICE_NAME, DEVICE_URL
				}, new int[] { R.id.img, R.id.device, R.id.url }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				FindChildView(view);
				return view;
			}
		};

		ListView listView = findViewById(R.id.listViewUSB);
		listView.setAdapter(liststrAdapter);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>)adapterView.getItemAtPosition(position);
				
				String urlStr = map.get(DEVICE_URL);
				int streamid[] = new int[] { 0 };
				// Resolves the row URL through the media object; streamid carries a status, and
				// only 0 with non-null bytes counts as success, which moves straight to locking
				// the disc.
				byte[] addrID = mDVDMedia.Get(
						JIDVDMedia.Property.GET_MEDIA_URL, 
						streamid, urlStr);

				if (null != addrID) {
					if (streamid[0] == 0){
						mServerIP = new String(
								addrID, 0, addrID.length);
						mLog.i(mLogTag, "Server IP: " + mServerIP);
						mGoState = ScanStatus.LOCK_DISC;
						mMsgHandler.postDelayed(mLauncher, 0);
						return;
					}
				}
			}
		});
		
		// The frame around the swipe layout is given the same height as the list, so the pull
		// gesture covers exactly the rows.
		int heightValue = adjustHeight(listView, mMaxHeight);
		
		// Initialize SwipeLayout
		mSwipeLayout = findViewById(R.id.swipe_containerUSB);
		mSwipeLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A manual pull rescans and, like the first scan, goes on to auto playback if a
				// drive is found.
				mGoState = ScanStatus.SCAN_DEVICE_AND_PLAYBACK;
				mMsgHandler.postDelayed(mLauncher, 0);
			}
		});

		// Configure the refreshing colors
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, 
			android.R.color.holo_green_light, android.R.color.holo_orange_light, 
			android.R.color.holo_red_light);
		mSwipeLayout.setProgressBackgroundColorSchemeResource(
				android.R.color.holo_blue_light);

		mFrameLayout = findViewById(R.id.frame_containerUSB);
		ViewGroup.LayoutParams layoutParams = mFrameLayout.getLayoutParams();
		layoutParams.height = heightValue;
		mFrameLayout.setLayoutParams(layoutParams);
		mFrameLayout.requestLayout();

		// Second list: about and online user guide rows; the URL field is empty, so clicks are
		// told apart by the displayed name.
		listView = findViewById(R.id.listViewAboutUSB);
		ArrayList<HashMap<String, String>> strArList = new ArrayList<HashMap<String, String>>();
		InsertArrayList(strArList, getString(R.string.aboutLabel), undefinedStr
				, String.valueOf(R.drawable.ic_about_btn1));
		InsertArrayList(strArList, getString(R.string.userGuide), undefinedStr
				, String.valueOf(R.drawable.ic_manual_btn1));

		SimpleAdapter listStrAr = new SimpleAdapter(getBaseContext(), strArList, R.layout.affichageitem
				, new String[] { ICON_IMAGE, DEVICE_NAME, DEVICE_URL }
				, new int[] { R.id.img, R.id.device, R.id.url });
		listView.setAdapter(listStrAr);
		adjustHeight(listView, mMaxHeight);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) 
			{
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) adapterView.getItemAtPosition(position);

				// Matches the tapped row's name against the string resources; a name that matches
				// neither does nothing.
				if (getString(R.string.aboutLabel).compareTo(map.get(DEVICE_NAME)) == 0) {
					__showAboutDialog();
				}else if( getString(R.string.userGuide).compareTo(map.get(DEVICE_NAME)) == 0){
			        startActivity(new Intent(Intent.ACTION_VIEW,
			                Uri.parse(getString(R.string.onlineManual))));
				}
			}
		});

	}
	
	/**
	 * Runs once after the logo delay and switches to the USB page; the guard makes a repeated post
	 * in any other state do nothing.
	 */
	private void StartFeature() {
		mLog.i(mTag, "StartFeature");
		if (mGoState != ScanStatus.LOGO_VIEW)
			return;
		boolean isDisplayedBatteryNotice = false;
		// A stored BatteryNotice above 0 means the user chose not to see the notice again.
		if (Env.getRegInt(this, "BatteryNotice", 0) > 0)
			isDisplayedBatteryNotice = true;
		if (!isDisplayedBatteryNotice) {
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.notice_view);
			dialog.setTitle(getString(R.string.batteryTitle));
			final CheckBox chkbox = dialog.findViewById(R.id.chkbox);
			Button btnOK = dialog.findViewById(R.id.btn_OK);
			btnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The setting is saved only when the box is ticked, so without it the notice
					// appears on the next launch too.
					if (chkbox.isChecked())
						Env.setRegInt(ActivityPrepareUSB.this,
								"BatteryNotice", 1);
					dialog.dismiss();

					// The page is built and the first scan started only after OK, since the dialog
					// cannot be cancelled.
					setContentView(R.layout.activity_usb);
					InitUI();
					mGoState = ScanStatus.SCAN_DEVICE_AND_PLAYBACK;
					mMsgHandler.postDelayed(mLauncher, 0);
				}
			});
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			setContentView(R.layout.activity_usb);
			InitUI();
			mGoState = ScanStatus.SCAN_DEVICE_AND_PLAYBACK;
			mMsgHandler.postDelayed(mLauncher, 0);
		}
	}
	
	/**
	 * Starts a device scan: shows the refresh spinner, disables the list, shows a scanning row,
	 * resizes the frame and runs MediaUSBTask, whose result moves the state on.
	 */
	private void __scanServers() {
	    mLog.i(mTag, "__scanServers");
	    // When the SKU disallows USB devices nothing happens and the state stays as it is.
	    if(false == mSkuInstance.allowUSBDevice()){
	    	return;
	    }
		// setRefreshing is posted to the layout's queue, so it takes effect after the current
		// layout pass; a pull gesture already shows the spinner.
		if (!mSwipeLayout.isRefreshing()) {
			mSwipeLayout.post(new Runnable() {
				@Override
				public void run() {
					mSwipeLayout.setRefreshing(true);
				}
			});
		}

		ListView listviewView = findViewById(R.id.listViewUSB);
        // Disabled so rows cannot be tapped while mOtgDriveList is being replaced.
        listviewView.setEnabled(false);
        
        mOtgDriveList.clear();
    	InsertArrayList(mOtgDriveList,  getString(R.string.scanningODD), ""
                , String.valueOf(R.drawable.ic_search));
		listviewView.invalidateViews();
		
		int heightValue = adjustHeight(listviewView, mMaxHeight);
		mFrameLayout = findViewById(R.id.frame_containerUSB);
		ViewGroup.LayoutParams layoutParams = mFrameLayout.getLayoutParams();
		layoutParams.height = heightValue;
		mFrameLayout.setLayoutParams(layoutParams);
		mFrameLayout.requestLayout();
		
		// A new task per scan, since an AsyncTask can be executed only once.
		new MediaUSBTask().execute();
	}
	
	/**
	 * Refreshes the drive list after a scan or a detach and ends the spinner; from
	 * LIST_DEVICE_AND_PLAYBACK it chains into auto selection.
	 */
	private boolean listAvailableServers() {
	    mLog.i(mTag, "listAvailableServers");
		// Cleared so no earlier drive URL survives a list change.
		mServerIP = null;

		ListView listviewView = findViewById(R.id.listViewUSB);
		// An empty list gets the pull-to-rescan row back, which also keeps adjustHeight from
		// measuring zero rows.
		if (mOtgDriveList.size() == 0) {
			InsertArrayList(mOtgDriveList, getString(R.string.pulldownToRescan), ""
					, String.valueOf(R.drawable.ic_search));
		}
		listviewView.invalidateViews();
		int heightValue = adjustHeight(listviewView, mMaxHeight);
		mFrameLayout = findViewById(R.id.frame_containerUSB);
		ViewGroup.LayoutParams layoutparams = mFrameLayout.getLayoutParams();
		layoutparams.height = heightValue;
		mFrameLayout.setLayoutParams(layoutparams);
		mFrameLayout.requestLayout();
		
		if (mGoState == ScanStatus.LIST_DEVICE_AND_PLAYBACK) {
			mGoState = ScanStatus.AUTO_PLAYBACK;
			mMsgHandler.postDelayed(mLauncher, 0);
		}

		if (mSwipeLayout.isRefreshing())
			mSwipeLayout.setRefreshing(false);
		
		listviewView.setEnabled(true);
		return true;
	}
	
	/**
	 * Picks the first row of mOtgDriveList, resolves its URL, and goes to LOCK_DISC on success or
	 * STOP with a plug-in-drive toast otherwise.
	 */
	private void AutoSelectServers() {
	    mLog.i(mTag, "AutoSelectServers");
		
		mServerIP = null;
		int streamid[] = new int[] { 0 };
		byte[] addrID = null;
		
		if( mOtgDriveList.size() > 0 ){
    		HashMap<String, String> map = mOtgDriveList.get(0);
    		addrID = mDVDMedia.Get(
    				JIDVDMedia.Property.GET_MEDIA_URL, 
    				streamid, map.get(DEVICE_URL));
		}

		// Same success rule as a tap: non-null bytes and status 0.
		if (addrID != null && streamid[0] == 0){
			mServerIP = new String(
					addrID, 0, addrID.length);
		}else {
			toastMsgShort(getString(R.string.plzPlugODD));
		}
		mGoState = (mServerIP != null)? ScanStatus.LOCK_DISC : ScanStatus.STOP;
		mMsgHandler.postDelayed(mLauncher, 0);
	}
	
	/**
	 * Reads disc info off the main thread behind a non-cancellable progress dialog, stores the
	 * disc status and bookmark state in fields, then posts CHECK_BOOKMARK so the next step runs on
	 * the handler.
	 */
	private void __lockDisc() {
		mLog.i(mTag, "__lockDisc");
		final ProgressDialog checkBmkDialog = ProgressDialog.show(this, null
				, getString(R.string.detectBookmarksMsg), true);
		checkBmkDialog.setCancelable(false);
		checkBmkDialog.setCanceledOnTouchOutside(false);
		new Thread(new Runnable() {
            public void run() {
            	int[] streamid = { 0 };
    			
    		    // Fields are reset first so a failed or empty read leaves NO_DISC and no bookmark.
    		    mIsDvdDiscPresent = DiscStatus.NO_DISC;
    			mBookmarkPath = null;
    			mIsBookmarkExist = false;
            	byte[] dvdInfo = mDVDMedia.Get(
            			JIDVDMedia.Property.GET_MEDIA_INFO, 
        				streamid, mServerIP);
            	// The status returned in streamid is checked before the bytes: -29 maps to
            	// NO_DISC, -31 to DISC_NOT_DVD, and otherwise non-null bytes give a DVD with a
            	// bookmark name.
            	if( streamid[0] == -29){
					mIsDvdDiscPresent = DiscStatus.NO_DISC;
				}else if (streamid[0] == -31){
					mIsDvdDiscPresent = DiscStatus.DISC_NOT_DVD;
				}else if( dvdInfo != null ){
					/* detect if a bookmark exists */
					String bmarkName = new String(
							dvdInfo, 0, dvdInfo.length);
					mIsDvdDiscPresent = DiscStatus.DVD_VIDEO;
					// The bookmark name from the info bytes is joined to the app's private files
					// directory.
					mBookmarkPath = getFilesDir().getAbsolutePath() + "/" + bmarkName;
    				File bmarkFile = new File(mBookmarkPath);
    				mIsBookmarkExist = bmarkFile.exists();
    				if(true == mIsBookmarkExist){
    					mLog.i(mLogTag, "bmark detected: " + mBookmarkPath);
    				}
				}
            	checkBmkDialog.dismiss();

            	// State is set before posting, so mLauncher sees CHECK_BOOKMARK when it runs.
            	mGoState = ScanStatus.CHECK_BOOKMARK;
				mMsgHandler.postDelayed(mLauncher, 0);
            }
        }).start();
	}

	/**
	 * Turns the disc status into a toast and STOP, or into CONFIRM_BOOKMARK_PLAY for a DVD.
	 */
	private void __checkBookmark() {
	    mLog.i(mTag, "__checkBookmark");
		if (DiscStatus.NO_DISC == mIsDvdDiscPresent) {
			toastMsgShort(R.string.insertDVDToast);
			mGoState = ScanStatus.STOP;
		} else if (DiscStatus.DISC_NOT_DVD == mIsDvdDiscPresent) {
			toastMsgShort(R.string.insertDVDToast2);
			mGoState = ScanStatus.STOP;
		} else {
			mGoState = ScanStatus.CONFIRM_BOOKMARK_PLAY;
		}
		// Posted after 200 ms in every case; for STOP the launcher runs nothing.
		mMsgHandler.postDelayed(mLauncher, 200);
    }

	/**
	 * Without a bookmark file playback starts at once; with one, a dialog asks whether to resume
	 * and stores the answer in mIsBookmarkExist before START_PLAYBACK.
	 */
	private void __confirmBookmarkPlay() {
    	mLog.i(mTag, "__confirmBookmarkPlay");
		
		// A null path here means no DVD info was stored for the current drive, so the chain stops.
		if (null == mBookmarkPath) {
			mLog.e(mTag, "server state error!");
			toastMsgShort(R.string.serverLostToast);
			mGoState = ScanStatus.STOP;
			return;
		}
		
		if(false == mIsBookmarkExist) {
			mGoState = ScanStatus.START_PLAYBACK; // no bookmark 
			mMsgHandler.postDelayed(mLauncher, 0);
			return;
		}
		
		/* bookmark exists */
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				di.dismiss();
								
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					// Positive keeps the bookmark for resume, negative marks it for deletion in
					// __startPlayer.
					mIsBookmarkExist = true;
					break;
				case Dialog.BUTTON_NEGATIVE:
					mIsBookmarkExist = false;
					break;
				}

				mGoState = ScanStatus.START_PLAYBACK;
				mMsgHandler.postDelayed(mLauncher, 0);
			}
		};
		builder.setPositiveButton(R.string.yesBtn, listener);
		builder.setNegativeButton(R.string.noBtn, listener);
		builder.setCancelable(false);
		builder.setMessage(R.string.continueFromLastPosMsg);
		builder.show(); /* select playback position */
	}

	/**
	 * Launches SDLActivity with the drive URL as PATH and, when known, the bookmark path as
	 * Bookmark.
	 */
	private void __startPlayer(String serverIp, String bmarkPath) {
	    mLog.i(mTag, "Playback Url: "+ serverIp + ", bmark: "+bmarkPath);
		
        Intent locPlayIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("PATH", serverIp);
        if(null != bmarkPath) {
        	bundle.putString("Bookmark", bmarkPath);
        	mLog.d(mTag, "set bmark: " + bmarkPath + " resume: " + mIsBookmarkExist);
			// A declined resume deletes the file before launch, yet the path is still passed; when
			// no file existed, delete simply returns false.
			if( false == mIsBookmarkExist )
			{
				File bmarkFile = new File(bmarkPath);
				bmarkFile.delete();
				mLog.d(mTag, "delete bmark: " + bmarkPath);
			}
        }
        
        locPlayIntent.putExtras(bundle);
        locPlayIntent.setClass(this, SDLActivity.class);
        startActivity(locPlayIntent);
    }
	
    /**
     * Compares the current USB device table with mOtgDriveList: a supported, permitted device
     * missing from the list gives SCAN_DEVICE_AND_PLAYBACK, a listed drive no longer attached
     * gives SCAN_DEVICE, and otherwise STOP.
     */
    private ScanStatus OnUpdateDeviceTable() {
        // find device list and permit info
    	UsbManager objUSBManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = objUSBManager.getDeviceList();
        
        Iterator<UsbDevice> deviceIterator =  deviceList.values().iterator();

    	// check new device
		while (deviceIterator.hasNext()) {
		    UsbDevice device =  deviceIterator.next();
	    	if( IsSupportedDevice(device.getVendorId(), device.getProductId()) ){
	    		if(objUSBManager.hasPermission(device)){
	    			// True means no row URL contains this device's name, i.e. the device is new to
	    			// the list.
	    			boolean bFound = true;
		    		for( HashMap<String, String> map : mOtgDriveList ){
		    			if( map.get(DEVICE_URL).indexOf(device.getDeviceName()) == -1 )
		    				continue;
		    			bFound = false;
		    			break;
		    		}
		    		if( bFound )
		    			return ScanStatus.SCAN_DEVICE_AND_PLAYBACK;
		    		
	    		}
	    	}
		}
		
		// check removed device
		for( HashMap<String, String> map : mOtgDriveList ){
			// Only drive rows are checked; placeholder and scanning rows lack mProtocol.
			if( map.get(DEVICE_URL).indexOf(mProtocol) == -1 )
				continue;

			boolean bNotFoundDevice = true;

	        // A fresh iterator is needed because the first loop used up the earlier one.
	        deviceIterator =  objUSBManager.getDeviceList().values().iterator();
			while (deviceIterator.hasNext()) {
			    UsbDevice device =  deviceIterator.next();
		    	if( IsSupportedDevice(device.getVendorId(), device.getProductId()) ){
		    		if(objUSBManager.hasPermission(device)){
		    			if( map.get(DEVICE_URL).indexOf(device.getDeviceName()) != -1 ){
		    				bNotFoundDevice = false;
		    				break;
		    			}
		    		}
		    	}
			}

    		// The first missing drive triggers a rescan without auto playback.
    		if( bNotFoundDevice )
    			return ScanStatus.SCAN_DEVICE;
		}

    	return ScanStatus.STOP;
    }
    
    /**
     * Registers a fresh attach and detach receiver; the release call first keeps repeated onResume
     * calls from registering twice.
     */
    private synchronized void ListenUSBDevice() {
    	ReleaseUSBDeviceListen();
        mUsbReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                
                String action = intent.getAction();
                if(action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)){
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if( !IsSupportedDevice(device.getVendorId(), device.getProductId()) ){
                    	return;
                    }

                    UsbManager objUSBManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    // Without permission the attach is ignored here; permission is requested
                    // during the next scan.
                    if(objUSBManager.hasPermission(device)){
    		    		mLog.i(mTag, "ListenUSBDevice() SCAN_DEVICE_AND_PLAYBACK");
    					mGoState = ScanStatus.SCAN_DEVICE_AND_PLAYBACK;
    					mMsgHandler.postDelayed(mLauncher, 0);
                    }

				}else if(action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)){

                    // With no rows there is nothing a detach could remove.
                    if( mOtgDriveList.size() == 0 )
    					return;
                	
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if( !IsSupportedDevice(device.getVendorId(), device.getProductId()) ){
                    	return;
                    }
	                
	        		for( HashMap<String, String> map : mOtgDriveList ){
	        			if ( map.get(DEVICE_URL).indexOf(mProtocol) == -1 
	        					|| map.get(DEVICE_URL).indexOf(device.getDeviceName()) == -1 ){
	        				continue;
	        			}
	        			// The loop breaks right after removal, so the list is not iterated further
	        			// after being changed.
	        			mOtgDriveList.remove(map);
	        			mGoState = ScanStatus.LIST_DEVICE;
	    				mMsgHandler.postDelayed(mLauncher, 0);
	        			break;
	        		}
                } 
            }
        };
        
	    IntentFilter objActionFilter = new IntentFilter();
        objActionFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		objActionFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
	    this.registerReceiver(mUsbReceiver, objActionFilter);

    }
    
    /**
     * Synchronized with ListenUSBDevice so the receiver field is not replaced and released at
     * once.
     */
    private synchronized void ReleaseUSBDeviceListen() {
        if(mUsbReceiver != null){
        	this.unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;
        }
    }
    
    /**
     * Rebuilds the supported vendor and product id pairs from the usb-device tags of the
     * device_filter XML resource.
     */
    private void InitDeviceParam() {
    	mVendorAndProductId.clear();
        XmlPullParser xrp = this.getResources().getXml(R.xml.device_filter);
        try {
            while (xrp.next() != XmlPullParser.END_DOCUMENT) {
                if (xrp.getEventType() == XmlPullParser.START_TAG) {
                    String name = xrp.getName();
                    if (name != null && name.equals("usb-device")) {
                        int vendorId = 0;
                        int productId = 0;

                        int count = xrp.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            String attrName = xrp.getAttributeName(i);
                            if (attrName == null) continue;

                            String attrValue = xrp.getAttributeValue(i);
                            if( attrValue == null ) continue;

                            // All non-digit characters are dropped before parsing as decimal, so
                            // "1234" gives 1234; a value with no digits makes valueOf throw, and
                            // the catch below ends parsing, keeping pairs already added.
                            if (attrName.equals("vendor-id"))
                            	vendorId = Integer.valueOf(attrValue.replaceAll("[^0-9]", ""));
                            else if (attrName.equals("product-id"))
                            	productId = Integer.valueOf(attrValue.replaceAll("[^0-9]", ""));
                        }
                        // Pairs with a missing or zero id are skipped.
                        if( vendorId > 0 && productId >0 ){
                        	mVendorAndProductId.addElement(Pair.create(vendorId, productId));
                        }
                    }
                }
            }
        } catch (Exception e) {
        } 
    }
    
    /**
     * Scans USB devices off the main thread, requesting permission where needed and probing each
     * permitted device; the result is a list of label and URL pairs that onPostExecute copies into
     * mOtgDriveList.
     */
    public class MediaUSBTask extends AsyncTask<Void, Integer, Vector<Pair<String,String>>> {
        private Activity mActivity = null;
        /**
         * Separate from the activity's attach and detach receiver; it only waits for permission
         * replies.
         */
        private BroadcastReceiver mUsbReceiver = null;
        
        /**
         * Private action and extra names tie each permission reply to the device it was asked for.
         */
        private static final String ACTION_USB_PERMISSION = "jp.co.calvero.scsisample.USB_PERMISSION";
        private static final String KEY_EXTRA_USB_DEVICE = "jp.co.calvero.scsisample.USB_DEVICE";
        /**
         * Lock and monitor used to block the background thread until the permission reply arrives.
         */
        private final Object mUsbSyncObj = new Object();

        MediaUSBTask(){
        	mActivity = ActivityPrepareUSB.this;
        }
        
    	/**
    	 * Creates the receiver once per task; it wakes the waiting thread only for this action and
    	 * a matching device name.
    	 */
    	private void InitUsbReceiver()
        {
            if(mUsbReceiver != null)
                return;

            mUsbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if(!action.equals(ACTION_USB_PERMISSION)){
                        return;
                    }

                    UsbDevice objUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if(objUsbDevice == null){
                        return;
                    }
                    // The name placed in the request intent must match the granted device, so a
                    // reply for another device does not wake the wait.
                    if(!objUsbDevice.getDeviceName().equals(intent.getStringExtra(KEY_EXTRA_USB_DEVICE))){
                        return;
                    }
                    // notify does not report the answer; the background thread checks
                    // hasPermission again afterwards.
                    synchronized (mUsbSyncObj) {
                        mUsbSyncObj.notify();
                    }
                }
            };
        }
        private void ListenUsbDevice()
        {
            InitUsbReceiver();
            IntentFilter objActionFilter = new IntentFilter();
            objActionFilter.addAction(ACTION_USB_PERMISSION);

            mActivity.registerReceiver(mUsbReceiver, objActionFilter);
        }
        
    	/**
    	 * The permission receiver is registered on the main thread before doInBackground can
    	 * request permission.
    	 */
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            ListenUsbDevice();
        }

    	/**
    	 * Runs per supported device: request permission and block until the reply, then, if
    	 * permitted, run a media search and keep devices that return a session.
    	 */
    	@SuppressWarnings("serial")
		@Override
        protected Vector<Pair<String,String>> doInBackground(Void... nothing) {
            final UsbManager objUsbManager = ((UsbManager)mActivity.getSystemService(Context.USB_SERVICE));

            Vector<Pair<String,String>> pair = new Vector<Pair<String,String>>();
        	// check new device
            for (final UsbDevice usbDevice : objUsbManager.getDeviceList().values()) {
		    	if( !IsSupportedDevice(usbDevice.getVendorId(), usbDevice.getProductId()) ){
		    		continue;
		    	}

            	if(!objUsbManager.hasPermission(usbDevice)){

                    // FLAG_UPDATE_CURRENT replaces the extras of the pending intent, so each
                    // request carries the current device name.
                    PendingIntent objPermissionIntent = PendingIntent.getBroadcast(
                            mActivity, 0, new Intent(){
                                {
                                    setAction(ACTION_USB_PERMISSION);
                                    putExtra(KEY_EXTRA_USB_DEVICE, usbDevice.getDeviceName());
                                }
                            }
                            , PendingIntent.FLAG_UPDATE_CURRENT);
                    objUsbManager.requestPermission(usbDevice, objPermissionIntent);

                    // wait for the user's answer to the permission request
                    try {
                        // Waits with no timeout until the receiver calls notify for this device.
                        synchronized (mUsbSyncObj) {
                            mUsbSyncObj.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            	}
        		
            	// Checked again because the user may have denied the request.
            	if( objUsbManager.hasPermission(usbDevice) ){
        			int[] streamid = { 0 };
        			byte[] sessionId = mDVDMedia.Set(
        					JIDVDMedia.Property.SET_MEDIA_SEARCH, streamid, usbDevice);
        			
        			// A failed search or a missing protocol leaves the device out of the result.
        			if( sessionId == null || mProtocol == null) 
        				continue;

        			pair.addElement(Pair.create(getString(R.string.usbDVD)
        					, mProtocol + usbDevice.getDeviceName()));
        		}
			}

            return pair;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Vector<Pair<String,String>> itemUSB) {
        	// Drive rows from the scan replace the whole list, including the scanning row.
        	mOtgDriveList.clear();
        	
        	for( Pair<String,String> pair : itemUSB ){
        		InsertArrayList(mOtgDriveList, pair.first, pair.second
        				, String.valueOf(R.drawable.ic_dvdusb));
        	}
        	
			// Only the two scan states advance; if the state changed during the scan, the result
			// is stored but no step is posted.
			if( mGoState == ScanStatus.SCAN_DEVICE_AND_PLAYBACK ){
	    		mLog.i(mTag, "ListenUSBDevice() LIST_DEVICE_AND_PLAYBACK");
				mGoState = ScanStatus.LIST_DEVICE_AND_PLAYBACK;
				mMsgHandler.postDelayed(mLauncher, 200);
			}else if( mGoState == ScanStatus.SCAN_DEVICE ){
				mGoState = ScanStatus.LIST_DEVICE;
	    		mLog.i(mTag, "ListenUSBDevice() LIST_DEVICE");
	    		mMsgHandler.postDelayed(mLauncher, 200);
			}
			
        	// Unregistered here, matching the registration in onPreExecute.
        	mActivity.unregisterReceiver(mUsbReceiver);
        }

    }
   
    /**
     * Logs the masks of the launch flags and changes no state.
     */
    @Override
	protected void onNewIntent(Intent intent){
        mLog.d(mTag, "onNewIntent(): " + this.hashCode());
        mLog.d(mTag, "FLAG_ACTIVITY_CLEAR_TOP(): " + (intent.getFlags()&Intent.FLAG_ACTIVITY_CLEAR_TOP));
        mLog.d(mTag, "FLAG_ACTIVITY_CLEAR_TASK(): " + (intent.getFlags()&Intent.FLAG_ACTIVITY_CLEAR_TASK));
        mLog.d(mTag, "FLAG_ACTIVITY_SINGLE_TOP(): " + (intent.getFlags()&Intent.FLAG_ACTIVITY_SINGLE_TOP));
        mLog.d(mTag, "FLAG_ACTIVITY_NEW_TASK(): " + (intent.getFlags()&Intent.FLAG_ACTIVITY_NEW_TASK));
        mLog.d(mTag, "FLAG_ACTIVITY_REORDER_TO_FRONT(): " + (intent.getFlags()&Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }
    
    /**
     * Keeps a single live instance, loads the logo, the device filter and the media object, and
     * schedules the launcher after 2.5 s.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	int streamid[] = new int[] { 0 };
    	super.onCreate(savedInstanceState);
        mLog.v(mTag, "onCreate(): " + this.hashCode());
        
        // A second instance finishes at once and skips all setup, so only the first one runs the
        // scan flow.
        if( mHashCode < 0 ){
            mHashCode  = this.hashCode();
        }
        else{
        	super.finish(); /* only one instance is kept */
        	return;
        }
        
        setContentView(R.layout.start_view);
        
        m_PackageInfo = Env.getPackageInfo(this);
        InitDeviceParam();
        float ratio = Env.getDisplayAspectRatio(this);
        if( ratio < 1.0 )
        	((ImageView)findViewById(R.id.Viewlogo)).setImageResource(R.drawable.ic_logo_43);
        
        // The post runs later on the handler, so the media object and protocol below are ready
        // before StartFeature runs.
        mMsgHandler.postDelayed(mLauncher, 2500);
        mDVDMedia = new JDVDMediaUSB(this, mVendorAndProductId);
        if( null != mDVDMedia ){
        	byte[] protocol = mDVDMedia.Get(
        			JIDVDMedia.Property.GET_MEDIA_PROTOCAL, streamid);
        	mProtocol = new String(protocol, 0, protocol.length);
        }
    }
    
    @Override
	public void onRestart(){
        mLog.i(mTag, "onRestart()");
        super.onRestart();
    }
	
	/**
	 * Clears the single-instance marker only if this is the first instance, then asks the media
	 * object to release its resources.
	 */
	@Override
    public void onDestroy(){
        mLog.i(mTag, "onDestroy() "+this.hashCode());
        if(mHashCode == this.hashCode()){
            mHashCode = -1;
        }

        if( null != mDVDMedia ){
        	int[] statusId = new int[] { 0 };
            mDVDMedia.Set(
            JIDVDMedia.Property.SET_CLEAN_RESOURCE, statusId);
        }
        
        super.onDestroy();
    }
    
	/**
	 * Once past the logo the attach and detach receiver is removed while paused.
	 */
	@Override
	public void onPause(){
        mLog.i(mTag, "onPause()");

		if( mGoState != ScanStatus.LOGO_VIEW ){
			ReleaseUSBDeviceListen();
        }

        super.onPause();
	}
 
	/**
	 * After the logo phase, reconciles the list with devices changed while paused, then listens
	 * for USB events again.
	 */
	@Override
	public void onResume(){
        mLog.i(mTag, "onResume()");
        if( mGoState != ScanStatus.LOGO_VIEW ){

        	// STOP means no change, so nothing is posted and the current state is kept.
        	ScanStatus status = OnUpdateDeviceTable();

        	if( status != ScanStatus.STOP ){
        		mGoState = status;
        		mMsgHandler.postDelayed(mLauncher, 0);
        	}
        	ListenUSBDevice();
        }
        super.onResume();
    } 
	
	/**
	 * Only logs the stop and defers to the superclass.
	 */
	@Override
	protected void onStop(){
        mLog.i(mTag, "onStop()");
        super.onStop();
    } 
}
