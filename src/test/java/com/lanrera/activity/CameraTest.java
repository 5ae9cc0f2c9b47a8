/*
 * Opens the camera screen the way the engine does, through setOsVar camera with overlay JSON. It
 * then builds GCameraActivity from the intent the activity started and checks the drawn frame,
 * drags on it and the result sent back. The frame from X 10, Y 60, W 300, H 300 spans 10,60 to
 * 310,360. orgRect and rectconfigure are static, so they outlive each screen.
 */
package com.lanrera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The camera screen with its overlay frame, on Robolectric's camera shadow. */
public class CameraTest extends EngineTestBase {

	GCameraActivity open(String rect) throws Exception {
		// rect adds keys inside the Rect object, such as rectconfigure or enableconfigpoints. The
		// request code must be REQ_CAMERA so that onActivityResult sends orgRect back.
		setOsVar("camera", "{\"Rect\":{\"X\":10,\"Y\":60,\"W\":300,\"H\":300" + rect + "},\"Text\":\"Scan\"}");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GoDBVMActivity.REQ_CAMERA, started.requestCode);
		return Robolectric.buildActivity(GCameraActivity.class, started.intent).setup().get();
	}

	static void drag(DrawOnTop frame, int fromX, int fromY, int toX, int toY) {
		long t = SystemClock.uptimeMillis();
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, toY, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void fixedFrameIsDrawnWhereXYWHPutItWithItsLabel() throws Exception {
		// rectconfigure is static and is not in this JSON, so it is set to false here before the
		// screen opens.
		GCameraActivity.rectconfigure = false;
		GCameraActivity camera = open("");
		// surfaceCreated is called by hand with a null holder, after which the shadow camera must
		// be previewing.
		camera.surfaceCreated(null);
		assertTrue(shadowOf(camera.camera).isPreviewing());
		Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		camera.drawOnTop.onDraw(new Canvas(screen));
		// The right edge at x 310 and the bottom edge at y 360 must be red, and x 300, inside the
		// frame, must not be. Some red in the band above y 50 counts as the Scan label.
		assertEquals(Color.RED, screen.getPixel(310, 200));
		assertEquals(Color.RED, screen.getPixel(160, 360));
		assertNotEquals(Color.RED, screen.getPixel(300, 200));
		int label = 0;
		for (int x = 10; x < 320; x++) {
			for (int y = 0; y < 50; y++) {
				label += (screen.getPixel(x, y) == Color.RED) ? 1 : 0;
			}
		}
		assertTrue(label > 0);
	}

	@Test
	public void draggedFrameReachesTheEngineWhenTheScreenEnds() throws Exception {
		GCameraActivity camera = open(",\"rectconfigure\":true");
		// The first drag moves the top-left corner from 10,60 to 40,90 and the second moves the
		// right edge from 310 to 280, so the engine should get 40,90,280,360.
		drag(camera.drawOnTop, 10, 60, 40, 90);
		drag(camera.drawOnTop, 310, 210, 280, 210);
		camera.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// Hands the activity the camera result as if the screen had returned, which runs
		// onActivityResult.
		shadowOf(activity).receiveResult(new Intent(activity, GCameraActivity.class), Activity.RESULT_OK, null);
		waitFor("godb: postNotify 0 1040 1 rect 40,90,280,360");
	}

	@Test
	public void pointLeftOutOfEnableconfigpointsDoesNotMove() throws Exception {
		// With 0246 allowed, dragging the right edge at 310,210 must leave orgRect as it was,
		// while dragging the corner at 310,360 moves both right and bottom.
		GCameraActivity camera = open(",\"rectconfigure\":true,\"enableconfigpoints\":\"0246\"");
		drag(camera.drawOnTop, 310, 210, 280, 210);
		assertEquals("Rect(10, 60 - 310, 360)", GCameraActivity.orgRect.toString());
		drag(camera.drawOnTop, 310, 360, 300, 350);
		assertEquals("Rect(10, 60 - 300, 350)", GCameraActivity.orgRect.toString());
	}
}
