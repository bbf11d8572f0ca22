/*
 * Wraps the in-app billing service (API version 3, subscription type only) behind a bound-service
 * connection. bind() starts an asynchronous bind. onServiceConnected stores the service proxy in
 * mService, which every query and purchase method then uses, and onServiceDisconnected clears it,
 * so isConnected tells whether calls can be made. A purchase is started with purchase(), and the
 * result that arrives in the caller's onActivityResult must be handed to this class's
 * onActivityResult to be parsed into a Sku. unbind() releases the connection, and finalize calls
 * it as a fallback.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.mirono.exception.BillingException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Billing implements ServiceConnection {
	/**
	 * Service proxy, null until onServiceConnected runs and null again after
	 * onServiceDisconnected; every billing call dereferences it, so callers should check
	 * isConnected first.
	 */
	private IInAppBillingService mService;
	private Context context;

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * User pressed back or canceled a dialog
	 */
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/**
	 * Billing API version is not supported for the type requested
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Requested product is not available for purchase
	 */
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	/**
	 * Invalid arguments provided to the API. This error can also indicate that
	 * the application was not correctly signed or properly set up for in-app
	 * billing in Google Play, or does not have the necessary permissions in its
	 * manifest
	 */
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	/**
	 * Fatal error during the API action
	 */
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	/**
	 * Failure to purchase since item is already owned
	 */
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	/**
	 * Failure to consume since item is not owned
	 */
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * Only stores the context, which is used for the package name and for binding; no connection
	 * exists until bind() is called and the service connects.
	 */
	public Billing(Context context) {
		this.context = context;
	}

	/**
	 * Billing response for querying inventory
	 */
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	/**
	 * Type of purchase for subscription
	 */
	public static final String PURCHASE_TYPE_SUBS = "subs";
	/**
	 * Billing response for obtaining the to be redirected intent
	 */
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	/**
	 * Billing response code
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Billing response for querying owned items
	 */
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	/**
	 * Billing response for receiving purchase data
	 */
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	/**
	 * Billing response for the purchase data list
	 */
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	/**
	 * Billing response for the purchase signature list
	 */
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Billing response for continuation token
	 */
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	/**
	 * Billing response for receiving purchase data signature
	 */
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * Asks the service for owned subscriptions and returns the product ids under
	 * RESPONSE_INAPP_ITEM_LIST when the response code is OK. Any other code, and any exception
	 * (including a call made before mService is set), yields null rather than an empty list. The
	 * continuation token argument is null and INAPP_CONTINUATION_TOKEN is never read, so only the
	 * first batch the service returns is used.
	 */
	public ArrayList<String> getOwnedItems() {
		ArrayList<String> ownedItemList = null;
		try {
			Bundle ownedItems = mService.getPurchases(3,
					context.getPackageName(), PURCHASE_TYPE_SUBS, null);
			int response = ownedItems.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				ownedItemList = ownedItems
						.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ownedItemList;
	}

	/**
	 * Starts the purchase flow for a subscription
	 * 
	 * @param activity
	 *            - activity receiving the result
	 * @param requestCode
	 *            - request code passed back to onActivityResult
	 * @param sku
	 *            - subscription to purchase
	 * @throws Exception
	 */
	public void purchase(Activity activity, int requestCode, Sku sku)
			throws Exception {
		// Defaults the payload to the Sku's string form; this writes into the caller's Sku object,
		// not a copy.
		if (sku.developerPayload == null) {
			sku.developerPayload = sku.toString();
		}
		Bundle buyIntentBundle = mService.getBuyIntent(3,
				context.getPackageName(), sku.productId, PURCHASE_TYPE_SUBS,
				sku.developerPayload);

		// The pending intent opens the store's purchase screen, and its result comes back to the
		// activity's onActivityResult with requestCode. The three zeros are the fill-in flags
		// mask, flags values and extra flags, so the intent is sent unchanged.
		PendingIntent pendingIntent = buyIntentBundle
				.getParcelable(RESPONSE_BUY_INTENT);
		activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
				requestCode, new Intent(), Integer.valueOf(0),
				Integer.valueOf(0), Integer.valueOf(0));
	}

	/**
	 * call from onActivityResult
	 * 
	 * @param resultCode
	 * @param data
	 * @return purchased item, or null if the purchase was not completed
	 * @throws Exception
	 */
	public Sku onActivityResult(int resultCode, Intent data) throws Exception {
		String sku = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		// A missing RESPONSE_CODE extra defaults to 0, which the switch treats as OK.
		int response = data.getIntExtra(RESPONSE_CODE, 0);

		switch (response) {
		case BILLING_RESPONSE_RESULT_OK: {
			Log.i(this.getClass().getName(), "billing- OK");
			Sku skuObj = null;
			// When the response code is OK but resultCode is not RESULT_OK, null is returned
			// instead of an exception.
			if (resultCode == Activity.RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(sku);
					skuObj = new Sku();
					// productId and orderId are required, because getString throws JSONException
					// if either is missing; the other fields fall back to an empty string or 0
					// through the opt getters.
					skuObj.productId = jo.getString("productId");
					skuObj.orderId = jo.getString("orderId");
					skuObj.packageName = jo.optString("packageName");
					skuObj.purchaseTime = jo.optLong("purchaseTime");
					skuObj.purchaseState = jo.optInt("purchaseState");
					skuObj.developerPayload = jo.optString("developerPayload");
					skuObj.purchaseToken = jo.optString("purchaseToken");

				} catch (JSONException e) {
					throw e;
				} catch (Exception e) {
					throw e;
				}
			}

			return skuObj;
		}
		// Any non-OK response code, for example 7 for an item already owned, is raised as a
		// BillingException carrying that code.
		default:
			throw new BillingException(response);
		}
	}

	/**
	 * Get detailed item information from market
	 * 
	 * @param skuList
	 *            - SKU list to query from market
	 */
	public ArrayList<Sku> getAvailableItems(ArrayList<String> skuList) {
		// The service reads the requested ids from the ITEM_ID_LIST key.
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		try {
			Bundle skuDetails = mService.getSkuDetails(3,
					context.getPackageName(), PURCHASE_TYPE_SUBS, querySkus);
			int response = skuDetails.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				ArrayList<String> responseList = skuDetails
						.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
				ArrayList<Sku> itemList = new ArrayList<Sku>();
				// Each entry is a JSON string, and only productId and price are copied into the
				// Sku. A missing field throws, is caught below, and turns the whole result into
				// null.
				for (String thisResponse : responseList) {
					JSONObject object = new JSONObject(thisResponse);

					Sku sku = new Sku();
					sku.productId = object.getString("productId");
					sku.price = object.getString("price");
					itemList.add(sku);
				}
				return itemList;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached on a non-OK code or after any caught exception, so null means failure while an
		// empty list means the service returned no details.
		return null;
	}

	/**
	 * Binding is asynchronous: mService is still null when this returns and is set later in
	 * onServiceConnected. The explicit package limits the bind to the Play Store billing service,
	 * and BIND_AUTO_CREATE starts that service if it is not running.
	 */
	public void bind() {
		context.bindService(new Intent(
				"com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), this,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		try {
			// The proxy is kept even when the support check below fails, so isConnected becomes
			// true either way and only a log line records whether subscriptions are supported.
			mService = IInAppBillingService.Stub.asInterface(service);
			int response = mService.isBillingSupported(3,
					context.getPackageName(), PURCHASE_TYPE_SUBS);
			switch (response) {
			case BILLING_RESPONSE_RESULT_OK:
				Log.i(this.getClass().getName(), "for V3, subscriptions are supported");
				break;
			default:
				Log.e(this.getClass().getName(),
						"for V3, in-app purchases aren't supported, neither are subscriptions");
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Clearing the proxy makes isConnected false until the service connects again.
		mService = null;
	}

	public boolean isConnected() {
		return mService != null;
	}

	/**
	 * Unlike the other queries, this one catches only RemoteException, so it should be called only
	 * while isConnected is true.
	 */
	public boolean isBillingAvailable() {
		boolean res = false;
		try {
			res = mService.isBillingSupported(3, context.getPackageName(),
					PURCHASE_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public void unbind()
	{
		try {
			// unbindService throws IllegalArgumentException when this connection is not bound, for
			// example when finalize runs after an explicit unbind; the catch absorbs that.
			context.unbindService(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Releases the binding when the object is garbage-collected without an explicit unbind.
		unbind();
		super.finalize();
	}
}
