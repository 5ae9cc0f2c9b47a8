/*
 * Sets the mosambee variable to "to|invoice|amount|a|b" and checks what the activity does with it.
 * A three-field value, or a zero or non-numeric amount, is answered at once with an error
 * notification. A valid value starts a card-pay activity for a result. That activity is expected
 * to resolve to CardPaymentStandIn, which finishes with RESULT_CANCELED, and feeding that back
 * must post the empty-data notification.
 */
package com.lanrera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanrera.misc.GMosambee;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stubs.CardPaymentStandIn;

/** Card payment requests from the engine, answered by the payment stand-in. */
public class PaymentTest extends EngineTestBase {

	@Test
	public void malformedRequestAndZeroAmountPostTheirErrors() throws Exception {
		// Three fields instead of five is rejected as a format error, before the amount is looked
		// at.
		setOsVar("mosambee", "9876|INV7|250.5");
		waitFor("godb: postNotify 0 1020 4 ERROR Invalid Format Specified");
		setOsVar("mosambee", "9876|INV7|0|a|b");
		// Zero is echoed as the parsed 0.0, while text that does not parse is echoed as given.
		waitFor("godb: postNotify 0 1020 4 ERROR Invalid amount specified 0.0");
		setOsVar("mosambee", "9876|INV7|ten|a|b");
		waitFor("godb: postNotify 0 1020 4 ERROR Invalid amount specified ten");
	}

	@Test
	public void validRequestIsAnsweredUnpaid() throws Exception {
		setOsVar("mosambee", "9876|INV7|250.5|a|b");
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GMosambee.REQ_CODE_CARD_PAY, request.requestCode);
		assertEquals("9876", request.intent.getStringExtra("to"));
		assertEquals("INV7", request.intent.getStringExtra("invoice"));
		// The amount travels as a double extra; 250.5 must arrive exactly.
		assertEquals(250.5, request.intent.getDoubleExtra("amount", 0), 0);
		assertEquals(CardPaymentStandIn.class.getName(),
				activity.getPackageManager().resolveActivity(request.intent, 0).activityInfo.name);
		CardPaymentStandIn payment = Robolectric.buildActivity(CardPaymentStandIn.class, new Intent(request.intent)).setup().get();
		assertTrue(payment.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
		// The result goes back with the request's own intent and the payment screen's code and
		// data.
		shadowOf(activity).receiveResult(request.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		waitFor("godb: postNotify 0 1020 5 DEBUG_KEY_RESPONSE_DATA null");
	}
}
