package com.torlavex.cs.internal.services;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.util.PTUtility;

import java.util.Map;

/**
 * The central server name must be the same on all remote servers. This class
 * updates the local name when a bulletin carries a different central server
 * name.
 */
@Version("%full_filespec: CentralServerNameListener.java,3:java:W#1 %")
public class CentralServerNameListener implements BulletinListener
{
	public static final String NAME_BULLETIN = "CENTRAL_SERVER_NAME";

	private static CentralServerNameListener INSTANCE;

	public static CentralServerNameListener getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new CentralServerNameListener();
		}
		return INSTANCE;
	}

	/**
	 * Read bulletins.
	 */
	@Override
	public void readBulletins(Map<String, Object> bulletins)
	{
		// Serializes name updates when several dispatchers deliver bulletins at once.
		synchronized (this)
		{
			String centralName = (String) bulletins.get(NAME_BULLETIN);
			// Bulletins without a name entry leave the local name alone.
			if (centralName == null)
			{
				return;
			}
			// Updates only when the name differs, so repeated bulletins carrying the same name do
			// nothing.
			if (!centralName.equals(PTUtility.getSystemData().getClusterInfo().getCentralServerName()))
			{
				ServerUtils.updateCentralServerNameInRemoteServer(centralName);
			}
		}
	}
}
