/*
 * Runs a native browser engine on its own thread and connects it to Android drawing and to a host
 * GoDBIface. The constructor asks the native side for the pixel format and allocates two bitmaps,
 * which startGoDB passes to the native entry point along with the path, size and device string.
 * The native side then calls the protected *CB methods, which forward to the interface set by
 * setGoDBIfc. Input travels the other way through the native handle* methods. Call setGoDBIfc
 * before startGoDB, or early callbacks are dropped, and call stopGoDB to ask the engine to exit
 * and then wait for its thread.
 */
package com.lanrera.embedbrow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

public class GoDBWrap implements Runnable {
    public Bitmap mBitmapOffScreen = null;
    public Bitmap mBitmapScreen = null;
    public Canvas canvas = new Canvas();
    public Canvas canvasOffscreen = new Canvas();
    /**
     * Passed as the first argument of postNotify by callers such as GMosambee.
     */
    public int tbc = 0;
    int width = 0;
    int height = 0;
    String bdbFullPath = null;
    /**
     * Set and cleared only by run, on the engine thread, so it stays true for as long as the
     * native loop is running.
     */
    boolean isGoDBRunning = false;
    GoDBIface ifc = null;
    String deviceStr = null;
    boolean useOpenGL = false;
    Matrix matrix = new Matrix();
    Paint paint = new Paint();
    Thread runner = null;
    /**
     * Replaced in the constructor by the native getBufType value, and 32 selects 32-bit bitmaps.
     */
    int bufType = 0x10;
    ThreadGroup group = new ThreadGroup("GoDBThreadGroup");
    /**
     * A 2 MiB (2,097,152 bytes) stack for the engine thread, which the VM may treat only as a
     * hint.
     */
    final long STACK_SIZE = 2 * 1024l * 1024l;
    Rect src = new Rect();
    Rect dst = new Rect();
    /**
     * Track the size from the latest resizeCB, while width and height keep the size given to the
     * constructor and passed to the native start.
     */
    int newWidth, newHeight;

    public GoDBWrap(int width, int height, String fullPath, String deviceStr, boolean openGL) {
        this.width = width;
        this.height = height;
        newWidth = width;
        newHeight = height;
        bdbFullPath = fullPath;
        this.deviceStr = deviceStr;
        useOpenGL = openGL;
        // This must come before setScrParams, because the bitmap format depends on bufType.
        bufType = getBufType();
        setScrParams(width, height);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    /**
     * Reallocates both bitmaps at the given size, as ARGB_8888 (4 bytes per pixel) when bufType is
     * 32 and RGB_565 (2 bytes) otherwise, so 480x800 takes 1,536,000 bytes per bitmap in the
     * 32-bit case. It rebinds canvas to the screen bitmap and canvasOffscreen to the off-screen
     * one, and returns the off-screen bitmap. In OpenGL mode nothing is allocated and null is
     * returned.
     */
    public Bitmap setScrParams(int width, int height) {
        if (!useOpenGL) {
            if (bufType == 32) {
                mBitmapOffScreen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } else {
                mBitmapOffScreen = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            }
            if (bufType == 32) {
                mBitmapScreen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } else {
                mBitmapScreen = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            }
            canvas.setBitmap(mBitmapScreen);
            canvasOffscreen.setBitmap(mBitmapOffScreen);
            return mBitmapOffScreen;
        } else {
            return null;
        }
    }

    public void log(String str) {
        Log.i("GoDB", str);
    }

    public void setGoDBIfc(GoDBIface ifc) {
        this.ifc = ifc;
    }

    /**
     * Does nothing while run still has the flag set. Otherwise it starts a new thread in the GoDB
     * thread group whose run calls the native startGoDB.
     */
    public void startGoDB() {
        if (!isGoDBRunning) {
            Log.d("GoDB", "Setting Stack size to " + STACK_SIZE);
            runner = new Thread(group, this, "GoDBMainThread", STACK_SIZE);
            runner.start();
            Log.d("GoDB", "Set Stack size to " + STACK_SIZE);
        }
    }

    @Override
    public void run() {
        if (!isGoDBRunning) {
            isGoDBRunning = true;
            // Blocks until the native engine returns, which ends the thread.
            startGoDB(mBitmapOffScreen, mBitmapScreen, bdbFullPath, width, height, 0, deviceStr);
            isGoDBRunning = false;
        }
    }

    /**
     * Asks the native side to exit, then joins the engine thread. An interrupted join is retried,
     * and every pass sleeps 100 ms, so a successful stop takes at least 100 ms. The result is the
     * value returned by exitGoDB.
     */
    public int stopGoDB() {
        int ret = exitGoDB(0);
        boolean retry = true;
        while (retry) {
            try {
                log("Waiting for GoDB thread to join ");
                if (runner != null) {
                    runner.join();
                }
                runner = null;
                log("GoDB thread joined ");
                retry = false;
            } catch (InterruptedException e) {
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        isGoDBRunning = false;
        log("GoDB exited successfully ");
        return ret;
    }

    protected native int startGoDB(Bitmap offScreen, Bitmap Screen, String bdbPath, int width, int height, int debug, String deviceStr);

    /**
     * These three entry points pass input straight to the native handlers on the caller's thread.
     */
    public void onGoDBKeyDown(int key) {
        handleKey(key);
    }

    public void onGoDBInputString(String str) {
        handleStringInput(str);
    }

    public void onGoDBTouch(int x, int y, int id) {
        handleTouch(x, y, id);
    }

    /**
     * Forwards a paint notification for the region x, y, width, height, and the host is expected
     * to redraw from the bitmaps.
     */
    public void paintCB(int type, int x, int y, int width, int height) {
        if (ifc == null) {
            //don't paint null
            Log.e("GoDB", "GoDBWrap's setGoDBIfc not set, so ignoring onGoDBPaint");
            return;
        }
        if (useOpenGL) {
            ifc.onGoDBPaint(type, x, y, width, height);
        } else {
            ifc.onGoDBPaint(type, x, y, width, height);
        }

    }

    protected void initCB() {
        if (ifc == null) {
            Log.e("GoDB", "GoDBWrap's initCB not set, so ignoring initCB");
            return;
        } else {
            ifc.onGoDBInit();
        }
    }

    protected void closeCB() {
        if (ifc == null) {
            Log.e("GoDB", "GoDBWrap's closeCB not set, so ignoring closeCB");
            return;
        } else {
            ifc.onGoDBExit();
        }
    }

    protected void setOsVarCB(String name, byte[] value) {
        if (ifc == null) {
            Log.e("GoDB", "GoDBWrap's setOsVarCB not set, so ignoring setOsVarCB");
            return;
        } else {
            ifc.onGoDBSetOsVar(name, value);
        }
    }

    protected String getOsVarCB(String name) {
        if (ifc == null) {
            Log.e("GoDB", "GoDBWrap's getOsVarCB not set, so ignoring getOsVarCB");
            // Gives the native side an empty string rather than null.
            return "";
        } else {
            return ifc.onGoDBGetOsVar(name);
        }
    }

    protected void messageBoxCB(String title, String message, int type) {
        if (ifc == null) {
            Log.e("GoDB", "GoDBWrap's messageBoxCB not set, so ignoring messageBoxCB");
            return;
        } else {
            ifc.onGoDBMessageBox(title, message, type);
        }
    }

    protected void playSoundCB(String file) {
        if (ifc == null) {
            Log.e("GoDB", "GoDBWrap's playSoundCB not set, so ignoring playSoundCB");
            return;
        } else {
            ifc.onGoDBPlaySound(file);
        }
    }

    protected void keyboardCB(int toShow) {
        if (ifc == null) {
            Log.e("GoDB", "GoDBWrap's onKeyboardHideShow not set, so ignoring onKeyboardHideShow");
            return;
        } else {
            ifc.onKeyboardHideShow(toShow);
        }
    }


    /**
     * Reallocates the bitmaps before telling the host, so the host already sees the new size. The
     * returned off-screen bitmap is what the native side draws into next. With no interface set,
     * it returns null and keeps the old bitmaps.
     */
    protected Bitmap resizeCB(int width, int height) {
        if (ifc == null) {
            Log.e("GoDB", "GoDBWrap's resizeCB not set, so ignoring resizeCB");
            return null;
        } else {
            newWidth = width;
            newHeight = height;
            Bitmap b = setScrParams(width, height);
            ifc.onResizeScreen(width, height);
            return b;
        }
    }

    protected void sendMessageCB(String toNumber, String msg, int type) {
        if (ifc == null) {
            Log.e("GoDB", "GoDBWrap's sendMessageCB not set, so ignoring sendMessageCB");
            return;
        } else {
            ifc.onSendSmsMessage(toNumber, msg, type);
        }
    }

    protected int gpsListenerCB(int type, String args) {
        if (ifc == null) {
            Log.e("GoDB", "GoDBWrap's smsListenerCB not set, so ignoring smsListenerCB");
            return 0;
        } else {
            return ifc.onGPSListener(type, args);
        }
    }

    protected void nativeDialogUrlCB(String url, String dialogAttrib) {
        if (ifc != null) {
            ifc.onNativeDialogUrlCB(url, dialogAttrib);
        }
    }

    protected void nativeUploadHTTPFileCB(String tPath,
                                          String QueryString, String LocalFile, String FileName,
                                          byte[] Buffer, int BufSize, int ExternalFile, int UseThread, String RequestHeaders, String ResponseHeader, int ResponseHeaderSize) {
        if (ifc != null) {
            byte[] tmpBuf = null;
            // The buffer is only forwarded for an in-memory upload, so when a local file is named,
            // the host gets null and reads the file instead.
            if (LocalFile == null) {
                tmpBuf = Buffer;
            }
            ifc.onNativeUploadHTTPFileCB(tPath, QueryString, LocalFile, FileName, tmpBuf, RequestHeaders);
        }
    }

    protected void nativeDownloadHTTPFileCB(String tPath,
                                            String QueryString, int QueryStringLen, String LocalFile, int SaveLocation,
                                            int SupressUI, String RequestHeaders, int UseThread, String ResponseHeader, int ResponseHeaderSize, byte[] RetBuf, int RetBufSize) {
        if (ifc != null) {
            // Only the path, query, local file and headers are passed on, and the remaining native
            // arguments are not used here.
            ifc.onNativeDownloadHTTPFileCB(tPath, QueryString, LocalFile, RequestHeaders);
        }
    }

    public native int clipMaxRectImage(String src, String dest);

    public native void postNotify(int tbc, int what, int type_chars, String key, String obj);

    protected native int getBufType();

    public native String getConfigVar(int pos, int arg);

    protected native int exitGoDB(int arg0);

    public native String getCurrentFocusFieldVal(int dontcare);

    public native int handleActivityState(int evt, int genArg);

    protected native void handleKey(int key);

    public native int handleScreenResize(int width, int height, int landscape);

    protected native void handleStringInput(String str);

    protected native void handleTouch(int x, int y, int eventId
    );

    /**
     * Copies a width by height block inside the off-screen bitmap, so moving fromY=10 to toY=0
     * shifts that block up by 10 pixels.
     */
    protected void moveScreenPortion(int fromX, int fromY, int width, int height, int toX, int toY) {
        Rect src = new Rect(fromX, fromY, fromX + width, fromY + height);
        Rect dst = new Rect(toX, toY, toX + width, toY + height);
        canvasOffscreen.drawBitmap(mBitmapOffScreen, src, dst, paint);
    }

}
