package com.facebook.widget;

import android.support.v4.app.Fragment;

import com.facebook.FacebookException;
import com.facebook.model.GraphObject;

/**
 * Stand-in for the social service's picker: a headless support fragment keeping its title; with
 * no picker shown, its listeners are never called.
 */
public abstract class PickerFragment<T extends GraphObject> extends Fragment {
	public interface OnErrorListener {
		void onError(PickerFragment<?> fragment, FacebookException error);
	}

	public interface OnDoneButtonClickedListener {
		void onDoneButtonClicked(PickerFragment<?> fragment);
	}

	private String m_titleText;

	/**
	 * Drops the listener, which the service's picker keeps.
	 */
	public void setOnErrorListener(OnErrorListener listener) {
	}

	public void setOnDoneButtonClickedListener(OnDoneButtonClickedListener listener) {
	}

	public void setTitleText(String titleText) {
		m_titleText = titleText;
	}

	public String getTitleText() {
		return m_titleText;
	}
}
