/*
 * Wraps Tag Manager: it loads a configuration container, pushes key/value events to the data layer
 * and reads typed configuration values. init() blocks for up to two seconds and must run before
 * any other call that uses m_containerHolder.
 */
package com.drarelin.frf.shell;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AnalyticsManagerProxy
{
	ContainerHolder m_containerHolder;
	MainActivity m_mainActivity;

	public AnalyticsManagerProxy(MainActivity mainActivity)
	{
		m_mainActivity = mainActivity;
	}

	public boolean init(String containerId)
	{
        PendingResult<ContainerHolder> pending = TagManager.getInstance(m_mainActivity).loadContainerPreferNonDefault(containerId, -1);
        m_containerHolder = pending.await(2, TimeUnit.SECONDS);

        // Returns true only when a container is present after the wait.
        return m_containerHolder.getContainer() != null;
	}

	public void pushData(String[] keys, String[] values)
	{
		DataLayer dataLayer = TagManager.getInstance(m_mainActivity).getDataLayer();
		Map<String, Object> data = new HashMap<String, Object>();

		// keys and values are parallel arrays, and values needs at least keys.length entries. If a
		// key repeats, the later value replaces the earlier one in the map.
		for(int i = 0; i < keys.length; ++i)
			data.put(keys[i], values[i]);

		dataLayer.push(data);
	}

	public void refreshConfiguration() { m_containerHolder.refresh(); }

	public boolean getConfigurationBooleanForKey(String key)
	{
		return m_containerHolder.getContainer().getBoolean(key);
	}

	public double getConfigurationDoubleForKey(String key)
	{
		return m_containerHolder.getContainer().getDouble(key);
	}

	public long getConfigurationInt64ForKey(String key)
	{
		return m_containerHolder.getContainer().getLong(key);
	}

	public String getConfigurationStringForKey(String key)
	{
		return m_containerHolder.getContainer().getString(key);
	}
}
