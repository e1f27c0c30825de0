package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;

import java.util.UUID;

/**
 * Stand-in for the social service's native share dialog: there is no native app here, so build
 * throws FacebookException.
 */
public class FacebookDialog {
	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {
		private final UUID m_callId = UUID.randomUUID();

		public int getRequestCode() {
			return 0;
		}

		public UUID getCallId() {
			return m_callId;
		}

		public Intent getRequestIntent() {
			return new Intent();
		}
	}

	public static class ShareDialogBuilder {
		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setCaption(String caption) {
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			return this;
		}

		public FacebookDialog build() {
			throw new FacebookException("The native share dialog is not available!");
		}
	}

	public PendingCall present() {
		return new PendingCall();
	}

	/**
	 * Reports completion for any call and result, while the SDK first checks that the result
	 * belongs to the pending call and reports failures through onError.
	 */
	public static boolean handleActivityResult(Context context, PendingCall appCall, int requestCode, Intent data, Callback callback) {
		callback.onComplete(appCall, data.getExtras());
		return true;
	}
}
