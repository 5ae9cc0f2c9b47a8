/*
 * Calls engine callbacks through the base class's engine helper, then idles the main looper so
 * GoDBHandler runs the queued work. It then checks Robolectric's shadows and the postNotify lines
 * the engine should receive.
 */
package com.lanrera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


/** Message boxes, sounds, URL dialogs and location, from the engine's side. */
public class CallbacksTest extends EngineTestBase {

	@Test
	public void twoButtonBoxPostsEachButtonToTheEngine() throws Exception {
		// Type 1 should give OK and Cancel but no Skip, so the neutral button must be GONE.
		engine("messageBoxCB", "Save", "Save the order?", 1);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog box = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Save the order?", shadowOf(box).getMessage().toString());
		assertEquals(android.view.View.GONE, box.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// OK is expected to post 1009 and Cancel 1010, each with state 1 and empty strings. A
		// fresh box is opened for the second click because a button click dismisses the dialog.
		waitFor("godb: postNotify 0 1009 1  ");
		engine("messageBoxCB", "Save", "Save the order?", 1);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("godb: postNotify 0 1010 1  ");
	}

	@Test
	public void soundPlaysFromTheAppFolderAndIsReleased() throws Exception {
		// The default appPath is app.bdb in the files folder, so appFile turns beep.wav into this
		// path. The shadow is told the clip lasts 100 ms.
		String path = activity.getFilesDir() + "/beep.wav";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(100, 0));
		engine("playSoundCB", "beep.wav");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.player).getState());
		// Running the looper past the 100 ms clip fires the completion listener. The test then
		// expects END, the state of a released player.
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.player).getState());
	}

	@Test
	public void urlDialogLoadsTheUrl() throws Exception {
		engine("nativeDialogUrlCB", "https://example.com/help", "");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		WebView web = (WebView) shadowOf(dialog).getView();
		assertEquals("https://example.com/help", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void locationFixesReachTheEngineUntilStopped() throws Exception {
		// 0 only means the start was queued; idling the looper makes gps(1) request the updates.
		assertEquals(0, engine("gpsListenerCB", 1, ""));
		shadowOf(Looper.getMainLooper()).idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(12.5);
		fix.setLongitude(77.25);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		// The simulated fix must reach the engine as latitude,longitude.
		waitFor("godb: postNotify 0 230 1 gps 12.5,77.25");
		engine("gpsListenerCB", 0, "");
		shadowOf(Looper.getMainLooper()).idle();
		// After type 0, no GPS request may remain.
		assertEquals(0, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService(Context.LOCATION_SERVICE);
		assertNull(activity.getSystemService(Context.LOCATION_SERVICE));
		assertEquals(-1, engine("gpsListenerCB", 1, ""));
	}
}
