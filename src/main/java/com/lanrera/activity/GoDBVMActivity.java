/*
 * Hosts the native engine and records the device screen size and the app file path. It forwards
 * keys, text and scaled touches to gWrap. The engine callbacks that touch the UI only queue a
 * message, and GoDBHandler later paints, shows keyboards, boxes and dialogs, plays sounds, starts
 * or stops GPS and runs setOsVar commands. Downloads, uploads and Bluetooth tasks run on threads
 * of their own and answer through gWrap.postNotify. The list and camera screens report back
 * through onActivityResult as notifications 1030 and 1040. The key, touch and result handlers fall
 * back or return while gWrap is null.
 */
package com.lanrera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.lanrera.embedbrow.GMPUpload;
import com.lanrera.embedbrow.GUtils;
import com.lanrera.embedbrow.GoDBIface;
import com.lanrera.embedbrow.GoDBWrap;
import com.lanrera.misc.GMosambee;
import com.openda.apps.qxmobilelineside.R;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The launcher: shows the engine's screen in a GView and answers the engine's callbacks. UI work
 * is posted to the GoDBHandler, which runs on the main looper.
 */
public class GoDBVMActivity extends Activity implements GoDBIface {
	/**
	 * Static, so the handler, worker threads and tests all see one engine. onDestroy stops it and
	 * sets it back to null.
	 */
	public static GoDBWrap gWrap = null;
	public static String appPath = null;
	/**
	 * Background upload settings, written by the bguploadfolder, bguploadurl, bguploadinterval and
	 * bgupload setOsVar commands. The interval defaults to 60000 ms, one minute.
	 */
	public static String backGroundFolderToMonitor = "";
	public static String backGroundUploadUrl = "";
	public static boolean shouldMonitorBgFolder = false;
	public static long bgMonitorIntervalMs = 60000;
	/** Serial port profile, for RFCOMM connections to Bluetooth devices. */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Broadcast actions for the SMS sent and delivered reports. The PendingIntents aim them at
	 * this package, and the receivers are registered as not exported.
	 */
	static final String SMS_SENT = "com.lanrera.activity.SMS_SENT";
	static final String SMS_DELIVERED = "com.lanrera.activity.SMS_DELIVERED";
	/**
	 * Each request code equals the notification id that onActivityResult posts for that screen's
	 * result.
	 */
	static final int REQ_LISTVIEW = 1030;
	static final int REQ_CAMERA = 1040;

	static {
		// Runs once when the class is first initialised, so the native library is loaded before
		// any instance or engine call.
		System.loadLibrary("godb");
	}

	/**
	 * godbW/godbH hold the engine's screen size and deviceScr* the device's. They start equal, so
	 * touches pass unscaled until onResizeScreen or a configuration change makes them differ.
	 */
	int godbW, godbH;
	int deviceScrWidth, deviceScrHeight;
	String deviceStr;
	BluetoothAdapter mBluetoothAdapter;
	BluetoothSocket btSocket;
	InputStream btInputStream;
	OutputStream btOutputStream;
	BtThreadReader btReader;
	MediaPlayer player;
	GoDBHandler handler;
	GView gView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		deviceScrWidth = godbW = dm.widthPixels;
		deviceScrHeight = godbH = dm.heightPixels;
		// appPath is static and replaced on each create. Without the extra it falls back to
		// app.bdb in the files folder, and appFile then uses that folder as the base for relative
		// names.
		appPath = getIntent().getStringExtra("appPath");
		if (appPath == null) {
			appPath = new File(getFilesDir(), "app.bdb").getAbsolutePath();
		}
		deviceStr = Build.MODEL;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The handler must exist before the receivers are registered below, because they are its
		// fields.
		handler = new GoDBHandler(this);
		// Records this activity so that GUtils.handleGoDBActivity(null) can hand it out while it
		// is not destroyed.
		GUtils.handleGoDBActivity(this);
		gView = new GView(this);
		gView.setGActivity(this);
		setContentView(gView);
		// RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app, which is where
		// the SMS PendingIntents send them.
		registerReceiver(handler.sendReceiver, new IntentFilter(SMS_SENT), Context.RECEIVER_NOT_EXPORTED);
		registerReceiver(handler.deliveryReceiver, new IntentFilter(SMS_DELIVERED), Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onDestroy() {
		if (gWrap != null) {
			gWrap.stopGoDB();
			gWrap = null;
		}
		// Stops location updates so the handler, which is the listener, gets no fixes after the
		// activity is gone. The two unregister calls match the registrations in onCreate.
		handler.gps(0);
		unregisterReceiver(handler.sendReceiver);
		unregisterReceiver(handler.deliveryReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (gWrap == null) {
			return super.onKeyDown(keyCode, event);
		}
		// Once the engine exists, every key goes to it and true is returned, so the activity's own
		// key handling is skipped.
		gWrap.onGoDBKeyDown(keyCode);
		return true;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		// Only multiple-key events that carry text from getCharacters go to the engine, as one
		// string. Other events fall through to the default handling.
		if (gWrap == null || event.getCharacters() == null) {
			return super.onKeyMultiple(keyCode, repeatCount, event);
		}
		gWrap.onGoDBInputString(event.getCharacters());
		return true;
	}

	/** Touches reach the engine in its own coordinates, scaled from the device screen. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gWrap == null) {
			return super.onTouchEvent(event);
		}
		// Example: with godbW 480 and deviceScrWidth 1080, a touch at x 540 becomes 540 * 480 /
		// 1080 = 240. The float result is truncated to int.
		gWrap.onGoDBTouch((int) (event.getX() * godbW / deviceScrWidth), (int) (event.getY() * godbH / deviceScrHeight), event.getAction());
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		deviceScrWidth = dm.widthPixels;
		deviceScrHeight = dm.heightPixels;
		if (gWrap != null) {
			// Passes the new device size with 1 for landscape and 0 otherwise. Only deviceScr*
			// change here; godbW/godbH wait for onResizeScreen.
			gWrap.handleScreenResize(deviceScrWidth, deviceScrHeight, newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (gWrap == null) {
			return;
		}
		if (requestCode == REQ_LISTVIEW) {
			if (resultCode == RESULT_OK) {
				// A chosen row posts 1030 with state 1 and the index and name extras. Any other
				// result posts state 2, with an empty message when no data came back.
				gWrap.postNotify(gWrap.tbc, 1030, 1, data.getStringExtra("index"), data.getStringExtra("name"));
			} else {
				gWrap.postNotify(gWrap.tbc, 1030, 2, "error", data == null ? "" : data.getStringExtra("error"));
			}
		} else if (requestCode == REQ_CAMERA && resultCode == RESULT_OK) {
			Rect r = GCameraActivity.orgRect;
			gWrap.postNotify(gWrap.tbc, 1040, 1, "rect", r.left + "," + r.top + "," + r.right + "," + r.bottom);
		} else if (requestCode == GMosambee.REQ_CODE_CARD_PAY) {
			GMosambee.onActivityResult(requestCode, resultCode, data, gWrap);
		}
	}

	/**
	 * A relative path is taken from the folder that holds appPath: appPath "/data/app/main.x" and
	 * "out.bin" give "/data/app/out.bin". With no "/" in appPath the path is used as it is.
	 */
	String appFile(String file) {
		if (file.startsWith("/")) {
			return file;
		}
		return appPath.substring(0, appPath.lastIndexOf("/") + 1) + file;
	}

	public void onGoDBInit() {
		Log.d("GoDB", "GoDB engine initialised");
	}

	public void onGoDBPaint(int type, int x, int y, int width, int height) {
		// Turns x, y, width, height into corners: 10, 20, 100, 50 gives Rect(10, 20, 110, 70), the
		// area that PAINT copies.
		handler.obtainMessage(GoDBHandler.PAINT, new Rect(x, y, x + width, y + height)).sendToTarget();
	}

	public void onResizeScreen(int width, int height) {
		// Stores the engine's new size, which onTouchEvent uses to scale later touches, then asks
		// for a redraw.
		godbW = width;
		godbH = height;
		handler.sendEmptyMessage(GoDBHandler.INVALIDATE);
	}

	public void onKeyboardHideShow(int toShow) {
		handler.obtainMessage(GoDBHandler.KEYBOARD, toShow, 0).sendToTarget();
	}

	public void onGoDBSetOsVar(String command, byte[] value) {
		// The command and the raw bytes travel together in an Object[]. Decoding is left to
		// setOsVar on the main looper.
		handler.obtainMessage(GoDBHandler.SET_OS_VAR, new Object[] { command, value }).sendToTarget();
	}

	public String onGoDBGetOsVar(String command) {
		// Only bguploadfile is answered, with the file the background upload is on. Any other
		// command gives an empty string.
		if ("bguploadfile".equals(command)) {
			return BgUpldRunnable.currentUploadingFile;
		}
		return "";
	}

	public void onGoDBMessageBox(String title, String message, int type) {
		// type travels in arg1 and decides which buttons the box gets in handleMessage.
		handler.obtainMessage(GoDBHandler.MESSAGE_BOX, type, 0, new String[] { title, message }).sendToTarget();
	}

	public void onGoDBPlaySound(String soundFile) {
		handler.obtainMessage(GoDBHandler.PLAY_SOUND, soundFile).sendToTarget();
	}

	public void onNativeDialogUrlCB(String url, String dialogAttrib) {
		handler.obtainMessage(GoDBHandler.DIALOG_URL, url).sendToTarget();
	}

	/** Returns -1 when the device has no location service. */
	public int onGPSListener(int type, String args) {
		// The check runs at once, so the engine gets -1 synchronously. The start or stop itself
		// runs later on the main looper, so 0 only means it was queued.
		if (getSystemService(Context.LOCATION_SERVICE) == null) {
			return -1;
		}
		handler.obtainMessage(GoDBHandler.GPS, type, 0).sendToTarget();
		return 0;
	}

	/** POST when the query is non-empty, else GET. */
	public void onNativeDownloadHTTPFileCB(String tPath, String QueryString, String LocalFile, String RequestHeaders) {
		int type = (QueryString != null && QueryString.length() > 0) ? NativeDownThread.POST : NativeDownThread.GET;
		// The download runs on a thread of its own, so this returns before the transfer ends.
		new NativeDownThread(this, tPath, LocalFile, QueryString, type, RequestHeaders).start();
	}

	/**
	 * Sends the query's name=value pairs and the file, or the buffer when there is no file, as one
	 * multipart POST on a thread of its own.
	 */
	public void onNativeUploadHTTPFileCB(final String tPath, final String QueryString, final String LocalFile, final String FileName,
			final byte[] Buffer, String RequestHeaders) {
		new Thread(new Runnable() {
			public void run() {
				ArrayList<String> names = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				// Pairs without exactly one '=' are dropped. For a=1&b=&c=3=4 only a=1 is kept,
				// since b= splits into one field and c=3=4 into three.
				if (QueryString != null) {
					for (String pair : QueryString.split("\\&")) {
						String[] nv = pair.split("\\=");
						if (nv.length == 2) {
							names.add(nv[0]);
							values.add(nv[1]);
						}
					}
				}
				// A relative LocalFile is resolved by appFile. An explicit FileName wins over the
				// file's own name, and with neither the part's filename is empty.
				File file = (LocalFile != null && LocalFile.length() > 0) ? new File(appFile(LocalFile)) : null;
				String name = (FileName != null) ? FileName : (file != null ? file.getName() : "");
				StringBuffer sb = new StringBuffer();
				// Success posts 41 with the server's reply; failure posts 40 with whatever upload
				// appended to sb.
				if (new GMPUpload().upload(tPath, names, values, name, file, sb, Buffer)) {
					gWrap.postNotify(gWrap.tbc, 41, 0, "httpupload", sb.toString());
				} else {
					gWrap.postNotify(gWrap.tbc, 40, 0, "", sb.toString());
				}
			}
		}).start();
	}

	/** Sent and delivered reports reach GoDBHandlerSendReceiver and GoDBHandlerDeliveryReceiver. */
	public void onSendSmsMessage(String toNumber, String msg, int type) {
		// The two PendingIntents differ by action, so the sent and delivered reports stay apart
		// even though both use request code 0.
		PendingIntent sent = PendingIntent.getBroadcast(this, 0, new Intent(SMS_SENT).setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		PendingIntent delivered = PendingIntent.getBroadcast(this, 0, new Intent(SMS_DELIVERED).setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		try {
			// A failure to hand the message to the SMS service is only logged, and the engine gets
			// no notification from here.
			SmsManager.getDefault().sendTextMessage(toNumber, null, msg, sent, delivered);
		} catch (Exception e) {
			Log.e("GoDB", "SMS send failed " + GUtils.getStackTrace(e));
		}
	}

	public String onGetProperty(String propId) {
		// Looks up a Java system property, giving an empty string when it is unset.
		return System.getProperty(propId, "");
	}

	public void onGoDBExit() {
		// The finish itself runs on the main looper, through EXIT.
		handler.sendEmptyMessage(GoDBHandler.EXIT);
	}

	/**
	 * Does the engine's UI work on the main looper, and creates the listeners, receivers and tasks
	 * of the GoDBHandler* classes.
	 */
	static class GoDBHandler extends Handler implements LocationListener {
		/**
		 * Message codes sent by the engine callbacks. arg1 and obj carry each message's data as
		 * the sender packed it.
		 */
		static final int PAINT = 1;
		static final int INVALIDATE = 2;
		static final int KEYBOARD = 3;
		static final int SET_OS_VAR = 4;
		static final int MESSAGE_BOX = 5;
		static final int PLAY_SOUND = 6;
		static final int DIALOG_URL = 7;
		static final int GPS = 8;
		static final int EXIT = 9;
		/**
		 * Static, so a new upload thread is started only when none is alive, across activity
		 * instances. A finished thread is replaced on the next bgupload 1.
		 */
		static Thread bgUploadThread = null;

		final GoDBVMActivity activity;
		final GoDBHandlerSendReceiver sendReceiver;
		final GoDBHandlerDeliveryReceiver deliveryReceiver;

		GoDBHandler(GoDBVMActivity activity) {
			// Bound to the main looper, so messages sent from engine or worker threads are handled
			// on the UI thread, where Android requires views and dialogs to be touched.
			super(Looper.getMainLooper());
			this.activity = activity;
			sendReceiver = new GoDBHandlerSendReceiver(this);
			deliveryReceiver = new GoDBHandlerDeliveryReceiver(this);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PAINT:
				// Copies only the dirty rectangle from the engine's off-screen bitmap onto gWrap's
				// canvas, then invalidates the view. This is skipped once gWrap is gone.
				if (gWrap != null) {
					Rect r = (Rect) msg.obj;
					gWrap.canvas.drawBitmap(gWrap.mBitmapOffScreen, r, r, null);
					activity.gView.invalidate();
				}
				break;
			case INVALIDATE:
				activity.gView.invalidate();
				break;
			case KEYBOARD:
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// arg1 1 focuses the view and forces the keyboard open; any other value hides it.
				if (msg.arg1 == 1) {
					activity.gView.requestFocus();
					imm.showSoftInput(activity.gView, InputMethodManager.SHOW_FORCED);
				} else {
					imm.hideSoftInputFromWindow(activity.gView.getWindowToken(), 0);
				}
				break;
			case SET_OS_VAR:
				Object[] nv = (Object[]) msg.obj;
				setOsVar((String) nv[0], (byte[]) nv[1]);
				break;
			case MESSAGE_BOX:
				String[] text = (String[]) msg.obj;
				// The box cannot be cancelled, so it closes only through a button. Type 0 has OK,
				// type 1 adds Cancel, and type 2 adds Cancel and Skip.
				AlertDialog.Builder box = new AlertDialog.Builder(activity).setTitle(text[0]).setMessage(text[1]).setCancelable(false)
						.setPositiveButton(R.string.ok, new GoDBHandlerFirstClickListener(this));
				if (msg.arg1 == 1 || msg.arg1 == 2) {
					box.setNegativeButton(R.string.cancel, new GoDBHandlerSecondClickListener(this));
				}
				if (msg.arg1 == 2) {
					box.setNeutralButton(R.string.skip, new GoDBHandlerThirdClickListener(this));
				}
				box.show();
				break;
			case PLAY_SOUND:
				try {
					// Each sound gets a new player, and its path is resolved by appFile. Any
					// failure to load or start is logged.
					activity.player = new MediaPlayer();
					activity.player.setDataSource(activity.appFile((String) msg.obj));
					activity.player.setOnCompletionListener(new GoDBHandlerPlaybackListener(this));
					activity.player.prepare();
					activity.player.start();
				} catch (Exception e) {
					Log.e("GoDB", "Playing " + msg.obj + " failed " + e.toString());
				}
				break;
			case DIALOG_URL:
				// The URL is loaded into a WebView shown inside a plain dialog.
				WebView web = new WebView(activity);
				web.loadUrl((String) msg.obj);
				new AlertDialog.Builder(activity).setView(web).show();
				break;
			case GPS:
				gps(msg.arg1);
				break;
			case EXIT:
				activity.finish();
				break;
			}
		}

		/** 1 starts location updates from GPS, any other type stops them. */
		void gps(int type) {
			LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			try {
				if (type == 1) {
					// A minTime and minDistance of 0 ask for every fix. A failure such as a
					// missing permission is caught and logged.
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
				} else if (lm != null) {
					lm.removeUpdates(this);
				}
			} catch (Exception e) {
				Log.e("GoDB", "Location updates failed " + e.toString());
			}
		}

		public void onLocationChanged(Location location) {
			// Posts the fix as latitude,longitude, for example 12.5,77.25.
			gWrap.postNotify(gWrap.tbc, 230, 1, "gps", location.getLatitude() + "," + location.getLongitude());
		}

		/** The engine's setOsVar commands; the value is UTF-8 text but for btwrite. */
		void setOsVar(String command, byte[] value) {
			String val = (value == null) ? "" : new String(value, StandardCharsets.UTF_8);
			switch (command) {
			case "btpairedlist":
				// Bluetooth tasks that may block run on threads of their own and report to the
				// engine from there.
				new Thread(new GoDBHandlerPairedDevicesTask(this)).start();
				break;
			case "btconnect":
				new Thread(new GoDBHandlerConnectTask(this, val)).start();
				break;
			case "btwrite":
				try {
					// Sends value itself rather than val, so bytes such as 0xff, which UTF-8
					// decoding would alter, go out unchanged. A write with no connection throws,
					// and the error is posted as BE701 with state 3.
					activity.btOutputStream.write(value);
					activity.btOutputStream.flush();
				} catch (Exception e) {
					gWrap.postNotify(gWrap.tbc, 220, 3, "BE701", "BtOutputStream write failed " + e.toString());
				}
				break;
			case "btdisconnect":
				// The reader is told to stop before its stream is closed. Each close ignores its
				// own failure so the rest still close, and the nulled fields make later btwrite
				// calls fail.
				if (activity.btReader != null) {
					activity.btReader.shouldRun = false;
				}
				close(activity.btInputStream);
				close(activity.btOutputStream);
				close(activity.btSocket);
				activity.btInputStream = null;
				activity.btOutputStream = null;
				activity.btSocket = null;
				break;
			case "listtitle":
				GListViewActivity.title = val;
				break;
			case "listtitleheight":
				GListViewActivity.setTitleHeight(val);
				break;
			case "listtitletextsize":
				GListViewActivity.setTitleTextSize(val);
				break;
			case "listtitlecolor":
				GListViewActivity.setListTitleTextColor(val);
				break;
			case "listtitlealign":
				GListViewActivity.setTitleTextAlignment(val);
				break;
			case "listbgcolor":
				GListViewActivity.setBackGroundColor(val);
				break;
			case "listfgcolor":
				GListViewActivity.setForeGroundColor(val);
				break;
			case "listtextalign":
				GListViewActivity.setListTextAlignment(val);
				break;
			case "listdividerwidth":
				GListViewActivity.setDividerWidth(val);
				break;
			case "listdividercolors":
				GListViewActivity.setDividerGradientColors(val);
				break;
			case "listhighlightcolors":
				GListViewActivity.setHighlightGradientColors(val);
				break;
			case "listview":
				// db and sql are split at the first '|'. For example, orders.db|select * from t
				// gives db orders.db and that query; with no '|' the whole value is the db and sql
				// is empty.
				int bar = val.indexOf("|");
				Intent list = new Intent(activity, GListViewActivity.class);
				list.putExtra("db", bar < 0 ? val : val.substring(0, bar));
				list.putExtra("sql", bar < 0 ? "" : val.substring(bar + 1));
				activity.startActivityForResult(list, REQ_LISTVIEW);
				break;
			case "bguploadurl":
				backGroundUploadUrl = val;
				break;
			case "bguploadfolder":
				backGroundFolderToMonitor = val;
				break;
			case "bguploadinterval":
				try {
					// The value is in milliseconds. A value that does not parse leaves the
					// previous interval in place.
					bgMonitorIntervalMs = Long.parseLong(val.trim());
				} catch (NumberFormatException e) {
					Log.e("GoDB", "bguploadinterval is not a number " + val);
				}
				break;
			case "bgupload":
				// 1 turns monitoring on and starts a thread if none is alive. Any other value only
				// clears the flag.
				shouldMonitorBgFolder = val.equals("1");
				if (shouldMonitorBgFolder && (bgUploadThread == null || !bgUploadThread.isAlive())) {
					bgUploadThread = new Thread(new BgUpldRunnable(activity));
					bgUploadThread.start();
				}
				break;
			case "camera":
				// The value is the overlay JSON that GCameraActivity reads from the overlay extra.
				activity.startActivityForResult(new Intent(activity, GCameraActivity.class).putExtra("overlay", val), REQ_CAMERA);
				break;
			case "mosambee":
				GMosambee.handleMopsambeeSetOsVarVal(val, gWrap, activity);
				break;
			default:
				Log.d("GoDB", "Unknown setOsVar " + command);
			}
		}

		/**
		 * Ignores null and any failure on close.
		 */
		private static void close(Closeable c) {
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
