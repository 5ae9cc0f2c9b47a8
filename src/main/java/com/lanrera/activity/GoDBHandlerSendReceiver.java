/*
 * Reports an SMS send result by posting notification 201 with tag "sms_send_status". Level 1 with
 * "Sms Sent" means RESULT_OK, and level 2 carries a short label for each of four SmsManager error
 * codes.
 */
package com.lanrera.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

class GoDBHandlerSendReceiver extends BroadcastReceiver {
	
	
	final GoDBVMActivity.GoDBHandler handler;
	
	GoDBHandlerSendReceiver(final GoDBVMActivity.GoDBHandler handler) {
		this.handler = handler;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
        
        // Only the five listed codes are handled; any other result code, such as another
        // SmsManager error, posts nothing.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
            	GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 201, 1, "sms_send_status", "Sms Sent");
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            	GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 201, 2, "sms_send_status", "General Failure");
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
            	GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 201, 2, "sms_send_status", "Radio Off");
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
            	GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 201, 2, "sms_send_status", "Null PDU");
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
            	GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 201, 2, "sms_send_status", "No Service");
            	break;
        }
	}

}
