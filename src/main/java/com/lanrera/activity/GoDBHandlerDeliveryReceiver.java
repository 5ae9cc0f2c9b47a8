/*
 * Reports an SMS delivery result by posting notification 201 with tag "sms_recv_status": level 1
 * when the result is RESULT_OK and level 2 when it is RESULT_CANCELED.
 */
package com.lanrera.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class GoDBHandlerDeliveryReceiver extends BroadcastReceiver {
	
	final GoDBVMActivity.GoDBHandler handler;
	
	GoDBHandlerDeliveryReceiver(final GoDBVMActivity.GoDBHandler handler) {
		this.handler = handler;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {

        // Any other result code posts nothing.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
            	GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 201, 1, "sms_recv_status", "SMS delivered");
                break;
            case Activity.RESULT_CANCELED:
            	GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 201, 2, "sms_recv_status", "SMS not delivered");
                break;        
        }
    }

}
