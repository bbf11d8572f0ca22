/* Stand-in for Google Play's in-app billing service, the binder behind IInAppBillingService: it answers unpaid (no owned items; a purchase comes back cancelled) unless a test records a purchase with recordPurchase. A test hands it in through shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(...). */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> purchases = new LinkedHashMap<String, String>();

	public InAppBillingService(Context context) {
		this.context = context;
	}

	/**
	 * Test hook: the user pays for productId at price; it is owned from now on, and buying it
	 * comes back paid.
	 */
	public synchronized void recordPurchase(String productId, String price) {
		purchases.put(productId, price);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Always 0 (OK), whatever the version or type, whereas Google Play can answer that billing
		// is unavailable.
		return 0;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		// Only recorded products get details, and only productId and price. Google Play describes
		// every listed product, owned or not.
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (purchases.containsKey(sku)) {
				Map<String, Object> detail = new HashMap<String, Object>();
				detail.put("productId", sku);
				detail.put("price", purchases.get(sku));
				details.add(new JSONObject(detail).toString());
			}
		}
		Bundle result = ok();
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	/**
	 * The buy intent opens PurchaseActivity, which returns the outcome put in it here.
	 */
	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent outcome = new Intent(context, PurchaseActivity.class);
		if (purchases.containsKey(sku)) {
			Map<String, Object> purchase = new HashMap<String, Object>();
			purchase.put("productId", sku);
			purchase.put("orderId", UUID.randomUUID().toString());
			purchase.put("packageName", packageName);
			purchase.put("purchaseTime", System.currentTimeMillis());
			purchase.put("purchaseState", 0);
			purchase.put("developerPayload", developerPayload);
			purchase.put("purchaseToken", UUID.randomUUID().toString());
			outcome.putExtra("RESPONSE_CODE", 0);
			// No INAPP_DATA_SIGNATURE goes with the data, unlike Google Play.
			outcome.putExtra("INAPP_PURCHASE_DATA", new JSONObject(purchase).toString());
		} else {
			outcome.putExtra("RESPONSE_CODE", 1);
		}
		Bundle result = ok();
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, outcome, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = ok();
		// Only the item list; Google Play also returns purchase data and signature lists.
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(purchases.keySet()));
		return result;
	}

	private static Bundle ok() {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		return result;
	}
}
