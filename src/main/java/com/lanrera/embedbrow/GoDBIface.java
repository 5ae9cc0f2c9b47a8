/*
 * Callbacks that a host implements to receive requests from the native engine wrapped by GoDBWrap.
 * Most of them are reached through GoDBWrap's callback methods, which drop the call and log an
 * error if no implementation has been set.
 */
package com.lanrera.embedbrow;

public interface GoDBIface {
    public void onGoDBPaint(int type, int x, int y, int width, int height);

    public void onGoDBInit();

    public void onGoDBSetOsVar(String command, byte[] value);

    /**
     * The returned string goes back to the native side through getOsVarCB, which returns ""
     * instead when no implementation is set.
     */
    public String onGoDBGetOsVar(String command);

    public void onGoDBMessageBox(String title, String message, int type);

    public void onGoDBPlaySound(String soundFile);

    public void onKeyboardHideShow(int toShow);

    public void onResizeScreen(int width, int height);

    public void onNativeDialogUrlCB(String url, String dialogAttrib);

    /**
     * The result is handed back to the native side, which gets 0 instead when no implementation is
     * set.
     */
    public int onGPSListener(int type, String args);

    public void onNativeDownloadHTTPFileCB(String tPath,
                                           String QueryString, String LocalFile, String RequestHeaders);

    public void onNativeUploadHTTPFileCB(String tPath,
                                         String QueryString, String LocalFile, String FileName,
                                         byte[] Buffer, String RequestHeaders);

    public void onSendSmsMessage(String toNumber, String msg, int type);

    public String onGetProperty(String propId);

    void onGoDBExit();
}
