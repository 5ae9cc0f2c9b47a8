/*
 * Holds a progress dialog reference, but its run does nothing.
 */
package com.lanrera.embedbrow;

import android.app.ProgressDialog;

class PRunnable implements Runnable {
    ProgressDialog progDailog;

    public PRunnable(ProgressDialog progDailog) {
        this.progDailog = progDailog;
    }

    @Override
    public void run() {
    }
}
