/*
 * Unlike the service's dialog, which loads a web page, this shows only a line of text with the
 * action and its parameters. Each button dismisses the dialog before the listener runs.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the social service's web dialogs: a plain dialog listing the parameters, whose Send
 * button (android.R.id.button1) stores the request or post in the in-memory graph and completes it,
 * and whose Cancel button (android.R.id.button2) completes it as canceled.
 */
public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Context m_context;
		private final Bundle m_parameters;
		private OnCompleteListener m_listener;

		/**
		 * The session is ignored here, while the service's builder uses it; send always uses
		 * Session.getActiveSession() instead.
		 */
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			m_context = context;
			m_parameters = parameters;
		}

		public RequestsDialogBuilder setTitle(String title) {
			m_parameters.putString("title", title);
			return this;
		}

		public RequestsDialogBuilder setMessage(String message) {
			m_parameters.putString("message", message);
			return this;
		}

		public RequestsDialogBuilder setData(String data) {
			m_parameters.putString("data", data);
			return this;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			m_listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(m_context, "apprequests", m_parameters, android.R.style.Theme_Translucent_NoTitleBar, m_listener);
		}
	}

	private final String m_action;
	private final Bundle m_parameters;

	public WebDialog(Context context, String action, Bundle parameters, int theme, final OnCompleteListener listener) {
		super(context, theme);
		m_action = action;
		m_parameters = parameters;

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(0xFFFFFFFF);
		TextView text = new TextView(context);
		text.setTextColor(0xFF000000);
		text.setText(action + " " + parameters);
		layout.addView(text);

		addButton(layout, android.R.id.button1, "Send", new Runnable() {
			public void run() {
				listener.onComplete(send(), null);
			}
		});
		addButton(layout, android.R.id.button2, "Cancel", new Runnable() {
			public void run() {
				listener.onComplete(null, new FacebookOperationCanceledException("User canceled the dialog!"));
			}
		});

		setContentView(layout);
	}

	private void addButton(LinearLayout layout, int id, String text, final Runnable complete) {
		Button button = new Button(getContext());
		button.setId(id);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
				complete.run();
			}
		});
		layout.addView(button);
	}

	private Bundle send() {
		Bundle values = new Bundle();
		if (!m_action.equals("apprequests")) {
			values.putString("post_id", (String) new Request(Session.getActiveSession(), "me/" + m_action, m_parameters, HttpMethod.POST)
					.executeAndWait().getGraphObject().getProperty("id"));
			return values;
		}

		Map<String, Object> request = new HashMap<String, Object>();
		request.put("message", m_parameters.getString("message"));
		request.put("data", m_parameters.getString("data"));
		GraphObject me = new Request(Session.getActiveSession(), "me", null, HttpMethod.GET).executeAndWait().getGraphObject();
		if (me != null) {
			request.put("from", new JSONObject(me.asMap()));
		}
		values.putString("request", Request.putGraphObject("me/apprequests", request));

		// Recipients come only from the comma-separated to parameter, since there is no friend
		// selection: "1,2" gives to[0]=1 and to[1]=2, and with no to parameter no to entries are
		// returned.
		String to = m_parameters.getString("to");
		if (to != null) {
			String[] recipients = to.split(",");
			for (int i = 0; i < recipients.length; ++i) {
				values.putString("to[" + i + "]", recipients[i]);
			}
		}
		return values;
	}
}
