package stubs;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the card payment service, which is outside code and not part of this project.
 * It takes every GMosambee.ACTION_CARD_PAY request and answers it unpaid (RESULT_CANCELED).
 */
public class CardPaymentStandIn extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
