/*
 * Drives an expired member from the home screen's expiry dialog to the product list, then buys a
 * monthly subscription twice through the billing service registered for the billing bind intent.
 * The first purchase has no recorded sale: the app reports it as cancelled and the account stays
 * at zero days. After recordPurchase, the second is reported as paid and days are granted. The buy
 * helper taps the product's Buy button and replays the intent the list sent for a result in a
 * PurchaseActivity. It then hands that activity's result back to the list. billing() runs before
 * any activity is built, so a bind with that intent resolves to the returned service.
 */
package com.mirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.mirono.api.Api;
import com.mirono.api.model.UserModel;
import com.mirono.tabs.HomeTabActivity;

public class SubscriptionJobsTest extends AppTest {

	/** The billing stand-in, bound where Billing.bind asks for Play's billing service. */
	private static InAppBillingService billing() {
		// The returned instance is what a test later calls recordPurchase on, so it must be the
		// same object that is registered for binding.
		InAppBillingService service = new InAppBillingService(RuntimeEnvironment.getApplication());
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Registers the service for the intent carrying the BIND action and the vending package,
		// so a bindService with an equal intent from the test application connects to this
		// instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), service);
		return service;
	}

	/** Buys the product from the list through the billing stand-in; returns the closing message. */
	private static String buy(SkuListActivity list, String productId) throws Exception {
		// Clears earlier dialogs so the Billing dialog read at the end belongs to this purchase
		// and not to the previous one.
		ShadowDialog.reset();
		ListView products = list.findViewById(R.id.list_sku);
		// Walks every adapter item and clicks the Buy button of each row whose SkuModel has the
		// product id; the row view is built from the adapter, not taken from the screen, and an
		// unmatched id clicks nothing.
		for (int i = 0; i < products.getCount(); i++)
			if (productId.equals(((com.mirono.api.model.SkuModel) products.getItemAtPosition(i)).product_id))
				products.getAdapter().getView(i, null, products).findViewById(R.id.btnBuy).performClick();
		ShadowActivity.IntentSenderRequest request = shadowOf(list).getLastIntentSenderRequest();
		// The purchase screen's intent is the one saved inside the pending intent the list
		// launched for a result.
		Intent purchase = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		PurchaseActivity play = Robolectric.buildActivity(PurchaseActivity.class, purchase).setup().get();
		// Returns the purchase activity's result code and data to the list under the list's own
		// request code, as if that screen had just closed.
		shadowOf(list).callOnActivityResult(request.requestCode, shadowOf(play).getResultCode(), shadowOf(play).getResultIntent());
		return shadowOf(dialog("Billing")).getMessage().toString();
	}

	@Test
	public void expiredMemberBuysASubscriptionThroughTheProductList() throws Exception {
		InAppBillingService play = billing();
		UserModel cy = member("Cy", "secret12");
		logIn(cy, "secret12");
		Robolectric.buildActivity(HomeTabActivity.class).setup();
		AlertDialog expired = dialog("Subscription Expired");
		assertEquals("Your subscription has expired", shadowOf(expired).getMessage().toString());
		press(expired, AlertDialog.BUTTON_POSITIVE);
		Intent next = started();
		assertEquals(SkuListActivity.class.getName(), next.getComponent().getClassName());

		SkuListActivity list = Robolectric.buildActivity(SkuListActivity.class, next).setup().get();
		ListView products = list.findViewById(R.id.list_sku);
		waitFor(() -> products.getCount() == 2);

		assertEquals("Transaction details has been sent to server. This transaction was cancelled.", buy(list, "monthly_subscription"));
		// A cancelled purchase leaves the server's days_left at "0".
		assertEquals("0", new Api().getAccountStatus(cy.user_id).days_left);

		// Only a recorded purchase lets the next flow end as paid, so the same product is bought
		// again after this call.
		play.recordPurchase("monthly_subscription", "$9.99");
		assertEquals("Transaction details has been sent to server. This transaction was paid.", buy(list, "monthly_subscription"));
		assertEquals(false, "0".equals(new Api().getAccountStatus(cy.user_id).days_left));
		assertNotNull(new Api().getLocationsByUser(list, cy.user_id, false));
	}
}
