/* Stand-in for Google Play's purchase screen: it returns at once the outcome InAppBillingService put in its intent (paid, or cancelled). */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Echoes the extras back, with no INAPP_DATA_SIGNATURE, which Google Play returns with the
		// data.
		Intent outcome = new Intent().putExtras(getIntent());
		setResult(outcome.getIntExtra("RESPONSE_CODE", 1) == 0 ? RESULT_OK : RESULT_CANCELED, outcome);
		finish();
	}
}
