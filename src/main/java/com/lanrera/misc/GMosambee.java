/*
 * Connects the engine to an external card-payment activity. A "|"-separated request is checked and
 * turned into a card-pay intent, and when the activity result comes back a notification is posted
 * to the native side through GoDBWrap.postNotify.
 */
package com.lanrera.misc;

import android.app.Activity;
import android.content.Intent;

import com.lanrera.embedbrow.GUtils;
import com.lanrera.embedbrow.GoDBWrap;

public class GMosambee {
    /**
     * The request code that the host should match in its own onActivityResult before calling the
     * one here.
     */
    public static final int REQ_CODE_CARD_PAY = 3002;
    /** The card payment request, answered by the payment service. */
    public static final String ACTION_CARD_PAY = "com.lanrera.misc.action.CARD_PAY";

    /**
     * Posts notification 1020 with type 5 under the key "DEBUG_KEY_RESPONSE_DATA". Any exception
     * from the native call is swallowed.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, GoDBWrap gWrap) {
        String responseData = null;
        try {
            gWrap.postNotify(gWrap.tbc, 1020, 5, "DEBUG_KEY_RESPONSE_DATA", responseData);
        } catch (Exception ex) {
        }
    }

    /**
     * Expects exactly five "|"-separated fields, such as "5551234|INV7|250.00|a|b", which gives
     * to=5551234, invoice=INV7 and amount=250.0, while fields 3 and 4 are not read. A null input
     * is treated as empty and so fails the field-count check.
     */
    public static void handleMopsambeeSetOsVarVal(String mopsambeeResult, GoDBWrap gWrap, Activity activity) {
        mopsambeeResult = ((mopsambeeResult != null) ? mopsambeeResult : "");
        String data[] = GUtils.csv2Array(mopsambeeResult, "|");
        if (data != null && data.length == 5) {
            String toNumber = data[0];
            String invoiceNo = data[1];
            try {
                double amount = Double.parseDouble(data[2]);
                // Zero or negative amounts are reported to the native side as errors with type 4,
                // and no intent is sent.
                if (amount <= 0) {
                    gWrap.postNotify(gWrap.tbc, 1020, 4, "ERROR", "Invalid amount specified " + amount);
                } else {
                    Intent intent = new Intent(ACTION_CARD_PAY);
                    intent.putExtra("to", toNumber);
                    intent.putExtra("invoice", invoiceNo);
                    intent.putExtra("amount", amount);
                    activity.startActivityForResult(intent, REQ_CODE_CARD_PAY);
                }
            } catch (Exception ex) {
                gWrap.postNotify(gWrap.tbc, 1020, 4, "ERROR", "Invalid amount specified " + data[2]);
            }
        } else {
            gWrap.postNotify(gWrap.tbc, 1020, 4, "ERROR", "Invalid Format Specified");
        }
    }

}
