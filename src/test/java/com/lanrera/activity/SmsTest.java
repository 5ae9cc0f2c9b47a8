/*
 * Checks SMS in both directions. sendMessageCB must send through the default SmsManager with sent
 * and delivery PendingIntents, whose results are posted to the engine as readable status text. An
 * SMS_RECEIVED broadcast must post one notification per PDU with the sender's number, and after
 * the activity is destroyed a further broadcast must post nothing. pdu() builds each PDU by hand.
 */
package com.lanrera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;

/** Sending with sent and delivered reports, and incoming SMS. */
public class SmsTest extends EngineTestBase {

	@Test
	public void sentMessageReportsItsStatusesToTheEngine() throws Exception {
		engine("sendMessageCB", "+15550001111", "Order shipped", 0);
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+15550001111", sent.getDestinationAddress());
		assertEquals("Order shipped", sent.getText());
		// Firing the PendingIntent with a result code plays the part of the radio's report; OK and
		// no-service map to different texts.
		sent.getSentIntent().send(activity, Activity.RESULT_OK, null);
		waitFor("godb: postNotify 0 201 1 sms_send_status Sms Sent");
		sent.getSentIntent().send(activity, SmsManager.RESULT_ERROR_NO_SERVICE, null);
		waitFor("godb: postNotify 0 201 2 sms_send_status No Service");
		sent.getDeliveryIntent().send(activity, Activity.RESULT_OK, null);
		waitFor("godb: postNotify 0 201 1 sms_recv_status SMS delivered");
	}

	@Test
	public void incomingSmsPostsEachPartWhileTheAppRuns() throws Exception {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu("Order 42 is"), pdu("ready now") });
		// Both parts in the one broadcast must each give their own notify line.
		activity.sendBroadcast(sms);
		waitFor("godb: postNotify 0 203 1 +15551234567 Order 42 is");
		waitFor("godb: postNotify 0 203 1 +15551234567 ready now");
		controller.destroy();
		// Sent through the application context after destroy. After idling, the absence of "too
		// late" in the output shows the receiver no longer reacts.
		activity.getApplicationContext().sendBroadcast(sms.putExtra("pdus", new Object[] { pdu("too late") }));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(output().contains("too late"));
	}

	/** An SMS-DELIVER PDU from +15551234567 with text in the GSM 7-bit alphabet. */
	static byte[] pdu(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { 0x00, 0x04, 11, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7, 0, 0,
				0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00, (byte) text.length() });
		// Packs each character's 7 bits, low bits first, into an accumulator and writes a byte
		// whenever 8 or more bits are held. For "ab": 'a' (0x61) leaves 7 bits and writes nothing.
		// 'b' (0x62) shifted by 7 gives 0x3161, so 0x61 is written and 0x31 is left with 6 bits.
		// That remainder is written by the final step.
		int acc = 0, bits = 0;
		for (char c : text.toCharArray()) {
			acc |= c << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) {
				out.write(acc & 0xff);
			}
		}
		if (bits > 0) {
			out.write(acc);
		}
		return out.toByteArray();
	}
}
