/*
 * Runs a full-screen camera preview under a DrawOnTop overlay. onCreate stacks the SurfaceView and
 * the overlay in a FrameLayout, reads the overlay JSON, and passes it with the screen size to the
 * overlay. The SurfaceHolder callbacks open the camera once the surface exists and release it when
 * the surface goes. The static fields outlive each activity instance.
 */
package com.lanrera.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.json.JSONObject;

/**
 * Camera preview with a DrawOnTop frame over it. The overlay JSON comes in the "overlay" extra;
 * back ends the screen with RESULT_OK, and orgRect then holds the frame.
 */
public class GCameraActivity extends Activity implements SurfaceHolder.Callback {
	public static boolean rectconfigure = false;
	public static Rect orgRect = new Rect();
	public static String enableconfigpoints = "01234567";
	Camera camera;
	DrawOnTop drawOnTop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		layout.addView(preview);
		drawOnTop = new DrawOnTop(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		try {
			// A missing or malformed overlay throws here and is only logged. The overlay view is
			// still added but gets no params, and enableconfigpoints keeps its previous value. A
			// Rect object without enableconfigpoints gives 01234567.
			JSONObject overlay = new JSONObject(getIntent().getStringExtra("overlay"));
			enableconfigpoints = overlay.getJSONObject("Rect").optString("enableconfigpoints", "01234567");
			drawOnTop.setParams(dm.widthPixels, dm.heightPixels, overlay);
		} catch (Exception e) {
			Log.d("GoDB", "Camera overlay is not valid JSON " + e.toString());
		}
		layout.addView(drawOnTop);
		setContentView(layout);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// If opening or attaching the camera fails, the error is logged and the screen shows
			// no preview. camera may then be null, which surfaceDestroyed checks.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.e("GoDB", "Camera preview failed " + e.toString());
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview stops before release, and camera is cleared so a second call does nothing.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}
}
