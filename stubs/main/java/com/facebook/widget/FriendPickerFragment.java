package com.facebook.widget;

import com.facebook.model.GraphUser;

/**
 * Stand-in for the social service's friend picker: a headless fragment keeping its settings.
 */
public class FriendPickerFragment extends PickerFragment<GraphUser> {
	private boolean m_multiSelect;

	public void setMultiSelect(boolean multiSelect) {
		m_multiSelect = multiSelect;
	}

	public boolean getMultiSelect() {
		return m_multiSelect;
	}
}
