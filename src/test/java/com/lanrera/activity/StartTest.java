/*
 * Tests the activity's life with the engine: the start log and app path, copying a painted rect
 * from the offscreen bitmap to the screen bitmap, stretching the screen bitmap over the view,
 * finishing and destroying, rotation resizing the engine and bitmaps, forwarding keys, text and
 * touches, and the keyboard callback. The last test checks GUtils' splitting and escaping
 * directly, without the engine.
 */
package com.lanrera.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.lanrera.embedbrow.GUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start, exit, resize, input forwarding and keyboard, and the GUtils rules they rest on. */
public class StartTest extends EngineTestBase {

	@Test
	public void startInitsAndPaintsOffscreenToScreen() throws Exception {
		assertTrue(ShadowLog.getLogsForTag("GoDB").stream().anyMatch(l -> l.msg.equals("GoDB engine initialised")));
		assertEquals(activity.getFilesDir() + "/app.bdb", GoDBVMActivity.appPath);
		// the engine paints a rect: only that rect of the offscreen bitmap reaches the screen
		GoDBVMActivity.gWrap.mBitmapOffScreen.setPixel(5, 7, Color.RED);
		GoDBVMActivity.gWrap.mBitmapOffScreen.setPixel(20, 7, Color.BLUE);
		// Pixel 5,7 lies inside the rect given to paintCB and 20,7 lies outside it, so only the
		// red pixel may reach the screen bitmap.
		engine("paintCB", 0, 2, 3, 10, 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.RED, GoDBVMActivity.gWrap.mBitmapScreen.getPixel(5, 7));
		assertEquals(0, GoDBVMActivity.gWrap.mBitmapScreen.getPixel(20, 7));
	}

	@Test
	public void engineScreenOfAnotherHeightIsStretchedToTheDevice() throws Exception {
		int w = activity.deviceScrWidth, h = activity.deviceScrHeight;
		// The engine screen is made half the device height. Row h - 2 of the drawn view can only
		// be red if the bitmap is stretched to the full height.
		engine("resizeCB", w, h / 2);
		GoDBVMActivity.gWrap.mBitmapScreen.eraseColor(Color.RED);
		Bitmap shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		activity.gView.onDraw(new Canvas(shown));
		assertEquals(Color.RED, shown.getPixel(w / 2, h - 2));
	}

	@Test
	public void closeFinishesAndDestroyStopsTheEngine() throws Exception {
		engine("closeCB");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		controller.destroy();
		// Both lines print only once destroy has run, and gWrap is cleared afterwards.
		assertTrue(output().contains("godb: exitGoDB 0\n"));
		assertTrue(output().contains("godb: startGoDB returns 0\n"));
		assertNull(GoDBVMActivity.gWrap);
	}

	@Test
	public void configurationChangeResizesTheEngine() throws Exception {
		int w = activity.deviceScrWidth, h = activity.deviceScrHeight;
		// Landscape swaps the sizes: the resize line and godbW carry the old height, and godbH
		// carries the old width.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		waitFor("godb: handleScreenResize " + h + " " + w + " 1");
		assertEquals(h, activity.godbW);
		assertEquals(w, activity.godbH);
		assertEquals(h, GoDBVMActivity.gWrap.mBitmapScreen.getWidth());
		assertEquals(w, GoDBVMActivity.gWrap.mBitmapOffScreen.getHeight());
	}

	@Test
	public void keysTouchesAndTextReachTheEngine() throws Exception {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		waitFor("godb: handleKey " + KeyEvent.KEYCODE_A);
		// This KeyEvent constructor makes an ACTION_MULTIPLE event carrying characters. It must
		// reach the engine as one string with its non-ASCII letters intact.
		activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "héllo wörld", 0, 0));
		waitFor("godb: handleStringInput héllo wörld");
		// The engine screen is half the device size in each direction, so a touch at 100,200 must
		// reach the engine as 50,100.
		engine("resizeCB", activity.deviceScrWidth / 2, activity.deviceScrHeight / 2);
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		waitFor("godb: handleTouch 50 100 " + MotionEvent.ACTION_DOWN);
	}

	@Test
	public void keyboardShowsAndHides() throws Exception {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		engine("keyboardCB", 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(imm).isSoftInputVisible());
		engine("keyboardCB", 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void gutilsSplitsAndEscapes() {
		// Empty fields between and after separators are kept, so "a||b|" gives four fields.
		assertArrayEquals(new String[] { "a", "", "b", "" }, GUtils.csv2Array("a||b|", "|"));
		// A two-character separator splits as a whole, and spaces inside fields are kept.
		assertArrayEquals(new String[] { "X: 1", "Y:2" }, GUtils.csv2Array("X: 1\r\nY:2", "\r\n"));
		byte[] raw = { 'h', 'i', ' ', '~', '\\', 0, 0x1f, 0x7f, (byte) 0xff };
		// Printable ASCII passes through except the backslash. The backslash, control bytes, 0x7F
		// and bytes above it become \xHH in upper-case hex; 0xFF is shown as FF, not as a negative
		// value.
		assertEquals("hi ~\\x5C\\x00\\x1F\\x7F\\xFF", GUtils.escapeGoDBStringBin(raw, 0, raw.length));
		// The third argument is a length: offset 1, length 2 gives "i ". A negative length gives
		// an empty string.
		assertEquals("i ", GUtils.escapeGoDBStringBin(raw, 1, 2));
		assertEquals("", GUtils.escapeGoDBStringBin(raw, 0, -1));
	}
}
