/* Stand-in for the Facebook SDK 3.x WebDialog (its requests dialog): it reports the friends a test picked with setRecipients, else an error, as a cancelled dialog does. */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {
	private static String[] recipients = new String[0];
	private final OnCompleteListener listener;

	private WebDialog(Context context, String title, String message, OnCompleteListener listener) {
		super(context);
		setTitle(title);
		TextView text = new TextView(context);
		text.setText(message);
		setContentView(text);
		this.listener = listener;
	}

	/**
	 * Test hook: the Facebook ids of the friends the user sends the next requests to; none cancels.
	 */
	public static void setRecipients(String... ids) {
		recipients = ids;
	}

	@Override
	public void show() {
		super.show();
		// The SDK's dialog waits on a web page; this one dismisses itself on the next main-loop
		// turn and reports at once.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				dismiss();
				if (listener == null) {
					return;
				}
				if (recipients.length == 0) {
					// The SDK reports a cancel with FacebookOperationCanceledException, a
					// subclass; here it is a plain FacebookException.
					listener.onComplete(null, new FacebookException("User canceled request"));
					return;
				}
				Bundle values = new Bundle();
				for (int i = 0; i < recipients.length; i++) {
					values.putString("to[" + i + "]", recipients[i]);
				}
				listener.onComplete(values, null);
			}
		});
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private String title;
		private String message;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session) {
			this.context = context;
		}

		public RequestsDialogBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * The data travels with the requests to the friends; nothing here reads it.
		 */
		public RequestsDialogBuilder setData(String data) {
			return this;
		}

		public RequestsDialogBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, title, message, listener);
		}
	}
}
