package com.lanrera.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.lanrera.embedbrow.GoDBWrap;

import java.lang.reflect.Method;

public class GView extends SurfaceView implements SurfaceHolder.Callback{
	GoDBVMActivity gVmActivity;
	Paint paint = new Paint();
	Rect src = new Rect();
	Rect dst = new Rect();

	public GView(Context ctx) 
	{
		super(ctx);
		getHolder().addCallback(this);
		requestFoc() ;
		// SurfaceView skips onDraw by default. This enables it.
		setWillNotDraw(false);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
	}

	public GView(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		getHolder().addCallback(this);
		requestFoc() ;
		setWillNotDraw(false);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
	}
	 private void setHwAccel() {
		    try {
		        // setLayerType is looked up by reflection so devices whose API lacks it only log
		        // and carry on.
		        Method method = this.getClass().getMethod("setLayerType", Integer.TYPE, Paint.class);
		        method.invoke(this, LAYER_TYPE_HARDWARE, null);
		    } catch (Exception e) {
		        Log.d("GoDB","This device doesnt support View HW Accel ");
		    }

		}
	public void setGActivity(GoDBVMActivity act)
	{
		// Must be set before the surface is created, because surfaceCreated and onDraw read this
		// activity.
		gVmActivity = act ;
	}
	public void requestFoc() 
	{
		setFocusable(true) ;
	}

	//called for resize too
	protected void onSizeChanged(int w, int h, int ow, int oh)
	{
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (GoDBVMActivity.gWrap!=null && GoDBVMActivity.gWrap.mBitmapOffScreen != null) 
		{
			if(gVmActivity.godbW == gVmActivity.deviceScrWidth && gVmActivity.godbH == gVmActivity.deviceScrHeight) {
				//same sized just get the posLeft,posTop from canvas 
				//and just paste directly without scaling
				canvas.getClipBounds(src);
				// The clip bounds serve as both source and destination, so only the invalidated
				// region is copied, unscaled.
				canvas.drawBitmap(GoDBVMActivity.gWrap.mBitmapScreen, src, src, null);
			}
			else {
				//need to compute scale ,and get canvas screenw,h
				//and blit with src,dst

				src.set(0, 0, gVmActivity.godbW, gVmActivity.godbH);
				dst.set(0, 0,gVmActivity.deviceScrWidth, gVmActivity.deviceScrHeight);
				// The whole godbW x godbH bitmap is stretched to the device screen, e.g. 320x480
				// to 640x960 is a 2x scale, with the filtering paint.
				canvas.drawBitmap(GoDBVMActivity.gWrap.mBitmapScreen, src, dst,paint);
			}
		}
	}
	//implements SurfaceHolder.Callback 
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {

	}
	public void surfaceCreated(SurfaceHolder holder) {
		// gWrap is static and outlives this view. The engine is created and started only once; a
		// recreated surface just repaints the full area.
		if (GoDBVMActivity.gWrap == null) {
			// create new instance
			GoDBVMActivity.gWrap = new GoDBWrap(gVmActivity.godbW,gVmActivity.godbH, GoDBVMActivity.appPath, gVmActivity.deviceStr,false);
			GoDBVMActivity.gWrap.setGoDBIfc(gVmActivity);
			/* start godb thread */
			GoDBVMActivity.gWrap.startGoDB();
		} else {
			//also trigger paintCB so that it actally paints up in the UI
			GoDBVMActivity.gWrap.paintCB(0, 0, 0,gVmActivity.godbW, gVmActivity.godbH);
		}
	}
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	
	// Input connection with visible-password text input and a "done" IME action.
	public InputConnection onCreateInputConnection11(EditorInfo outAttrs) {
		InputConnectionAccomodatingLatinIMETypeNullIssues ic = new InputConnectionAccomodatingLatinIMETypeNullIssues(this, false);
		// The visible-password variation keeps keyboards from offering suggestions or
		// auto-correction.
		outAttrs.inputType = EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
		return ic;
	}
}
