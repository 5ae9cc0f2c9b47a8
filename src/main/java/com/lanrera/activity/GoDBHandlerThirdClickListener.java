/*
 * Dialog button listener that posts notification 1009 at level 1 with empty strings on every
 * click, the same as GoDBHandlerFirstClickListener.
 */
package com.lanrera.activity;

import android.content.DialogInterface;

class GoDBHandlerThirdClickListener implements DialogInterface.OnClickListener{
	
	final GoDBVMActivity.GoDBHandler handler;
	
	GoDBHandlerThirdClickListener (final GoDBVMActivity.GoDBHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 1009, 1, "", "");
	}

}
