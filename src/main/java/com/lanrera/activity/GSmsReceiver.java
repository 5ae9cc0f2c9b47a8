/*
 * Relays incoming SMS to the running VM wrapper, one postNotify call per PDU carrying the sender
 * and the body. The broadcast is dropped when handleGoDBActivity returns null, when gWrap is null
 * or when the intent has no extras.
 */
package com.lanrera.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.lanrera.embedbrow.GUtils;

public class GSmsReceiver extends BroadcastReceiver {

    public static final String SMS_EXTRA_NAME = "pdus";
    final SmsManager sms = SmsManager.getDefault();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("GoDB","GoDB SMS onReceive called");
		GoDBVMActivity act = GUtils.handleGoDBActivity(null);
		if(act == null) {
			Log.d("GoDB","GoDB SMS onReceive Ignored as GoDB Not running");
			return;
		}
		if(GoDBVMActivity.gWrap==null) {
			Log.d("GoDB","GoDB SMS onReceive Ignored as GoDB gWrap doesnt exist");
			return;
		}
		// Get the SMS message.
		Bundle extras = intent.getExtras();
		if (extras == null) {
			Log.d("GoDB","GoDB SMS onReceive Ignored as no extras present");
			return;
		}
		// Get the SMS map from Intent.
		Object[] smsExtras = (Object[]) extras.get(SMS_EXTRA_NAME);

		if (smsExtras != null) {
			try {
				String senderNum = "";
				String message = "";
				for (int i = 0; i < smsExtras.length; i++) {
					// Get byte array
					byte[] byteData = (byte[]) smsExtras[i];

					// Parse Pdu
					SmsMessage currentMessage = SmsMessage.createFromPdu(byteData);

					senderNum = currentMessage.getDisplayOriginatingAddress();
					message = currentMessage.getDisplayMessageBody();
					// gWrap is checked again for each PDU, since it is a shared static that can
					// change during the loop.
					if(GoDBVMActivity.gWrap!=null)
						GoDBVMActivity.gWrap.postNotify(0, 203, 1,senderNum,message);
				}


			} catch (Exception e) {
				// A bad PDU ends the loop here, so later PDUs in the same broadcast are not
				// relayed.
				Log.e("GoDB", "SMS Receive Excecption " + GUtils.getStackTrace(e));
			}
		}
	}

}
