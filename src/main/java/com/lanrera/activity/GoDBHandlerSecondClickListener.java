/*
 * Dialog button listener that posts notification 1010 at level 1 with empty strings on every
 * click; the stored handler is never read.
 */
package com.lanrera.activity;

import android.content.DialogInterface;

class GoDBHandlerSecondClickListener implements DialogInterface.OnClickListener {
	
	final GoDBVMActivity.GoDBHandler handler;
	
	GoDBHandlerSecondClickListener(final GoDBVMActivity.GoDBHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 1010, 1, "", "");
	}

}
