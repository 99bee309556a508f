/*
 * Static helpers that collect diagnostics about this server: its name, whether it is the central
 * server, thread count, memory use, disabled hosts and database load. getServerSystemInfo calls
 * them one after another and fills a ServerSystemInfo with the results. They keep no state of
 * their own and read everything from the runtime, PTUtility system data and ServiceLocator.
 */
package com.torlavex.cs.internal.services;

import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.session.HostSettings;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.SystemLoadUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerPropertyUtils {

    private static final String STAND_ALONE = "STAND_ALONE";

    /**
     * The current thread count
     */
    public static int getThreadCount() {
        // Walks up from the current thread's group to the root, so activeCount covers threads in
        // all groups; a null group gives 0.
        ThreadGroup root = Thread.currentThread ().getThreadGroup ();
        if (root == null)
            return 0;
        while ( root.getParent() != null )
        {
            root = root.getParent();
        }
        return root.activeCount();
    }

    public static String getMemoryUsage() {
        Runtime rt = Runtime.getRuntime();
        // Integer division truncates to whole MiB, e.g. 1,572,864 bytes used gives 1.
        long used = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long max = rt.maxMemory() / (1024 * 1024);
        // Used and max MiB are placed into the localised "memoryUsageXofY" resource text.
        return PTUtility.getSystemData().getResourceString("memoryUsageXofY", Long.valueOf(used), Long.valueOf(max));
    }

    public static List<String> getDisabledHosts() {
        Hashtable hosts = PTUtility.getSystemData().GetCcmHosts();
        List disabledList = new ArrayList<String>();
        for (Map.Entry entry : (Set<Map.Entry>) hosts.entrySet()) {
            HostSettings settings = (HostSettings) entry.getValue();
            // The enabled setting is a string; parseBoolean treats null or anything but "true"
            // (any case) as false, so such hosts count as disabled.
            if (!Boolean.parseBoolean(settings.getEnabled())) {
                disabledList.add(entry.getKey());
            }
        }
        return disabledList;
    }
    
    public static String getServerName() {
        // Kept when the server is neither central nor remote.
        String serverName = STAND_ALONE;
        ServerTypeService serverTypeService = ServiceLocator.getServerTypeService();
        if (serverTypeService.isCentralServer()) {
            ClusterInfo clusterInfo = PTUtility.getSystemData().getClusterInfo();
            // A central server with no cluster info reports an empty name, not STAND_ALONE.
            serverName = clusterInfo != null ? clusterInfo.getCentralServerName() : "";
        } else if (serverTypeService.isRemoteServer()) {
            serverName = RemoteServerConfiguration.getInstance().getServerName();
        }
        return serverName;
    }

    public static ServerSystemInfo getServerSystemInfo() {
        ServerSystemInfo info = new ServerSystemInfo();
        info.setServerName(getServerName());
        info.setCentral(ServiceLocator.getServerTypeService().isCentralServer());
        info.setThreadCount(getThreadCount());
        info.setMemoryUsage(getMemoryUsage());
        info.setDisabledHosts(getDisabledHosts());
        info.setDatabaseObjects(SystemLoadUtil.getDataBaseLoad());
        return info;
    }
}
