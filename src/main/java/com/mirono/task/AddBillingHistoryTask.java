/*
 * Records the outcome of an in-app purchase with the backend for the signed-in user. The Sku
 * passed as the first parameter picks which call is made: paid, cancelled or failed. Every path,
 * including a Sku with none of these flags, ends either in an API result or in a caught exception
 * that is returned rather than thrown, and onPostExecute shows the exception's message in an error
 * dialog or hands the result to onSuccess as a string.
 */
package com.mirono.task;

import android.content.Context;

import com.android.vending.billing.Sku;
import com.mirono.api.Api;
import com.mirono.api.Session;
import com.mirono.helper.Task;
import com.hs.view.InfoDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class AddBillingHistoryTask extends Task {

	public AddBillingHistoryTask(Context context, String title,
			String message, boolean cancellable) {
		super(context, title, message, cancellable);
	}

	@Override
	protected Object backgroundTask(Object... params) {
		try {
			Session session = new Session(mContext);
			Api api = new Api();
			Sku sku = (Sku) params[0];

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			// Adds 30 months to the current time, so a call made at 2:00 gives an end date 30
			// months later at the same clock time, formatted as yyyy-MM-dd HH:mm:ss.
			cal.add(Calendar.MONTH, 30);

			String endDate = df.format(cal.getTime());

			// The flags are checked in order, so a Sku marked both paid and cancelled is reported
			// only as paid.
			if (sku.paid) {
				return api.addBillingHistory(session.getUser().user_id,
						"", endDate, "" + sku.orderId,
						"" + sku.price, true, sku.productId);
			} else if (sku.isCancelled) {
				return api.cancelledSubscription(session.getUser().user_id,
						"", endDate, "" + sku.orderId, "" + sku.price,
						false, sku.productId);
			} else if (sku.isFailed) {
				return api.failedPayment(session.getUser().user_id, "",
						endDate, "" + sku.orderId, "" + sku.price, false,
						sku.productId);

			}
			// Reached only when none of the three flags is set; the exception is caught below and
			// returned like any other failure.
			throw new Exception(
					"Unexpected situation, purchase neither failed nor cancelled. Excpected either one.");
		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (result != null && result instanceof Exception) {
			InfoDialog.getInstance(mContext, "Error",
					((Exception) result).getMessage(), "Close").show();
		} else {
			// A null result reaches onSuccess as the text "null".
			onSuccess(String.valueOf(result));
		}

	}

	public abstract void onSuccess(String result);
}
