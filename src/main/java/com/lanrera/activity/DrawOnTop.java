/*
 * Draws a transparent overlay above a camera view that outlines a rectangle described in JSON and,
 * in configure mode, lets the user resize it by touch. setParams reads the "Rect" object into
 * GCameraActivity's static orgRect and rectconfigure flag, and in configure mode seeds eight
 * handle points around the rectangle's edges. onDraw then either connects those handles or draws a
 * plain rectangle with the "Text" caption above it. onTouchEvent drags handles and writes the new
 * bounds back to GCameraActivity.orgRect, so that static state is shared between drawing, touch
 * handling and the activity.
 */
package com.lanrera.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class DrawOnTop
    extends
        View
{
    /**
     * The constructor's black fill style is replaced by a red two-pixel stroke on every onDraw.
     */
    Paint paint = new Paint();
    int deviceScrWidth;
    int deviceScrHeight;
    JSONObject OverlayRect;
    public DrawOnTop(Context context)
    {
        super(context);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
    }
    /**
     * Expects {"Rect":{"X","Y","W","H", optional "rectconfigure"},"Text":...}; a missing or
     * mistyped key stops parsing at that point and is only logged.
     */
    public void setParams(int deviceScrWidth, int deviceScrHeight, JSONObject OverlayRect)
    {
        this.deviceScrWidth = deviceScrWidth;
        this.deviceScrHeight = deviceScrHeight;
        this.OverlayRect = OverlayRect;
        
        try
        {
            JSONObject c = OverlayRect.getJSONObject("Rect");
            if (c.has("rectconfigure")) {
                GCameraActivity.rectconfigure = c.getBoolean("rectconfigure");
            }
            GCameraActivity.orgRect = getRect(c.getInt("X"), c.getInt("Y"), c.getInt("W"), c.getInt("H"));
            if (GCameraActivity.rectconfigure) {
                // Points run clockwise from the top-left: even indexes are corners (0 top-left, 2
                // top-right, 4 bottom-right, 6 bottom-left) and odd indexes are edge midpoints.
                // Example: X=100, Y=50, W=200, H=100 gives orgRect (100,50,300,150), point 1 at
                // (200,50) and point 3 at (300,100).
                points.add(0, new Point(GCameraActivity.orgRect.left, GCameraActivity.orgRect.top));
                points.add(1, new Point(((GCameraActivity.orgRect.left + GCameraActivity.orgRect.right) / 2), GCameraActivity.orgRect.top));
                points.add(2, new Point(GCameraActivity.orgRect.right, GCameraActivity.orgRect.top));
                points.add(3, new Point(GCameraActivity.orgRect.right, ((GCameraActivity.orgRect.top + GCameraActivity.orgRect.bottom) / 2)));
                points.add(4, new Point(GCameraActivity.orgRect.right, GCameraActivity.orgRect.bottom));
                points.add(5, new Point(((GCameraActivity.orgRect.left + GCameraActivity.orgRect.right) / 2), GCameraActivity.orgRect.bottom));
                points.add(6, new Point(GCameraActivity.orgRect.left, GCameraActivity.orgRect.bottom));
                points.add(7, new Point(GCameraActivity.orgRect.left, ((GCameraActivity.orgRect.top + GCameraActivity.orgRect.bottom) / 2)));
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            Log.d("GoDB", "Camera border Parameter Mismatch");
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Clears the canvas to transparent so only the outline covers the camera image.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);        
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(2);
        if (GCameraActivity.rectconfigure) {
            drawRectangleWithPoints(canvas);
        }
        else {
            try
            {
                JSONObject c = OverlayRect.getJSONObject("Rect");
                canvas.drawRect(getRect(c.getInt("X"), c.getInt("Y"), c.getInt("W"), c.getInt("H")), paint);
                // The caption size is the smallest integer size whose measured width reaches the
                // rectangle width W. The caption is drawn from the rectangle's left edge with its
                // baseline 10 px above the top edge.
                int widthOfText = c.getInt("W");
                int sz = determineMaxTextSize(OverlayRect.getString("Text"), widthOfText);
                paint.setTextSize(sz);
                int xPos = c.getInt("X");
                int yPos = c.getInt("Y") - 10;
                canvas.drawText(OverlayRect.getString("Text"),xPos, yPos, paint);
            }
            catch(Exception e)
            {
                Log.d("GoDB", "Camera border Parameter Mismatch");
                return;
            }
            
        }
        super.onDraw(canvas);
    }
    /**
     * Converts x, y, width and height into left, top, right and bottom, e.g. (10,20,30,40) becomes
     * (10,20,40,60).
     */
    Rect getRect(int x, int y, int w, int h) {
        Rect r = new Rect(x, y, x + w, h + y);
        Log.d("GoDB", "getRect " + r.toString());
        return r;
    }
    /**
     * Each even index draws a side from its corner to the next corner (i+2, with 6 wrapping to 0),
     * giving four sides. Each odd index is first recomputed as the midpoint of its neighbours, so
     * edge handles follow moved corners. A handle circle is drawn only when its index digit
     * appears in enableconfigpoints; its radius is a fiftieth of the screen width, e.g. 21 px at
     * 1080.
     */
    private void drawRectangleWithPoints(Canvas canvas) {
        try {
            for (int i = 0; i < points.size(); i++) {
                if (i % 2 == 0) {
                    int loc = i + 2;
                    if (loc >= points.size()) {
                        loc = 0;
                    }
                    canvas.drawLine(points.get(i).x, points.get(i).y, points.get(loc).x, points.get(loc).y, paint);
                    if (GCameraActivity.enableconfigpoints.toString().contains("" + i)) {
                        canvas.drawCircle(points.get(i).x, points.get(i).y, deviceScrWidth / 50, paint);
                    }
                }
                else {
                    int prev = i - 1;
                    int next = i + 1;
                    if (next >= points.size()) {
                        next = 0;
                    }
                    points.set(i, new Point(((points.get(prev).x + points.get(next).x) / 2), ((points.get(prev).y + points.get(next).y) / 2)));
                    if (GCameraActivity.enableconfigpoints.toString().contains("" + i)) {
                        canvas.drawCircle(points.get(i).x, points.get(i).y, deviceScrWidth / 50, paint);
                    }
                }
            }
        }
        catch (Exception e) {
            Log.d("GoDB", "Camera border Parameter Mismatch");
        }
                
    }
    /**
     * touched and pointSelected keep the handle grabbed on ACTION_DOWN until ACTION_UP,
     * ACTION_CANCEL or ACTION_OUTSIDE.
     */
    boolean touched = false;
    int pointSelected;
    List<Point> points = new ArrayList<Point>();
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (GCameraActivity.rectconfigure) {
            int touched_x = (int) event.getX();
            int touched_y = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The hit box is 50 px either side of each point on both axes, and the lowest
                    // matching index wins.
                    for (int i = 0; i < points.size(); i++) {
                        if ((touched_x >= (points.get(i).x - 50) &&
                                touched_x <= (points.get(i).x + 50)) && (
                                touched_y >= ( points.get(i).y - 50 )&&
                                touched_y <= (points.get(i).y + 50)))
                        {
                            touched = true;
                            pointSelected = i;
    
                            Log.d("GodB", "selected = " + touched);
                            break;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A grabbed handle moves only if its index is enabled in enableconfigpoints.
                    if (touched && GCameraActivity.enableconfigpoints.toString().contains("" + pointSelected)) {
                        switch (pointSelected) {
                            // Moving a corner also moves the shared coordinate of its two
                            // neighbouring corners, which keeps the shape axis-aligned. E.g.
                            // dragging 0 to (80,40) sets point 2's y to 40 and point 6's x to 80.
                            case 0:
                                points.set(0, new Point(touched_x, touched_y));
                                points.set(2, new Point(points.get(2).x, touched_y));
                                points.set(6, new Point(touched_x, points.get(6).y));
                                break;
                            case 2:
                                points.set(2, new Point(touched_x, touched_y));
                                points.set(0, new Point(points.get(0).x, touched_y));
                                points.set(4, new Point(touched_x, points.get(4).y));
                                break;
                            case 4:
                                points.set(4, new Point(touched_x, touched_y));
                                points.set(6, new Point(points.get(6).x, touched_y));
                                points.set(2, new Point(touched_x, points.get(2).y));
                                break;
                            case 6:
                                points.set(6, new Point(touched_x, touched_y));
                                points.set(4, new Point(points.get(4).x, touched_y));
                                points.set(0, new Point(touched_x, points.get(0).y));
                                break;
                            // Edge handles move the whole edge by shifting both adjacent corners;
                            // the handle's own position is recomputed in onDraw. Handles 1 and 5
                            // change y, 3 changes x, and 7 uses 0 as its next corner because index
                            // 8 wraps.
                            case 1:
                            case 5:
                                points.set(pointSelected - 1, new Point(points.get(pointSelected - 1).x, touched_y));
                                points.set(pointSelected + 1, new Point(points.get(pointSelected + 1).x, touched_y));
                                break;
                            case 3:
                                points.set(pointSelected - 1, new Point(touched_x, points.get(pointSelected - 1).y));
                                points.set(pointSelected + 1, new Point(touched_x, points.get(pointSelected + 1).y));
                                break;
                            case 7:
                                points.set(pointSelected - 1, new Point(touched_x, points.get(pointSelected - 1).y));
                                points.set(0, new Point(touched_x, points.get(0).y));
                                break;
                            default:
                                points.set(pointSelected, new Point(touched_x, touched_y));
                                break;
                        }
                        // The bounds are rebuilt from corner 0 (top-left) and corner 4
                        // (bottom-right), and invalidate schedules a redraw.
                        GCameraActivity.orgRect = new Rect(points.get(0).x, points.get(0).y, points.get(4).x, points.get(4).y);
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (touched) {
                        GCameraActivity.orgRect = new Rect(points.get(0).x, points.get(0).y, points.get(4).x, points.get(4).y);
                    }
                    touched = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    touched = false;
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    touched = false;
                    break;
            }
        }
        // Consuming every event keeps the move and up events of a gesture coming to this view.
        return true;
    }
    
    /**
     * Starts at size 0 and increases by one, returning the first size at which the measured width
     * is no longer below maxWidth. With maxWidth at or below zero it returns 1.
     */
    private int determineMaxTextSize(String str, float maxWidth) {
         int size = 0;
         Paint paint = new Paint();
         do {
            paint.setTextSize(++size);
        } while(paint.measureText(str) < maxWidth);
        return size;
    }
}
