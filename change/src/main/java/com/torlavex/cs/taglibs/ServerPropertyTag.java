package com.torlavex.cs.taglibs;

import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.ldap.TDSInformation;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.session.HostSettings;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 * Prints property information about a particular server or multiple servers in cluster
 * setup.
 * 
 */
public class ServerPropertyTag extends TagSupport {

	private static final long serialVersionUID = 2L;
	
	private static final Logger log = Logger.getLogger(ServerPropertyTag.class);
	
	/*
	 * Types of properties about a particular server or multiple servers in cluster
	 * retrieved by this class.
	 */
	enum ServerProperties {
		/**
		 * A constant's name is what the property attribute must spell, in any case, because
		 * setProperty upper-cases it.
		 */
		CHANGE_HOME {
			String getPropertyValue() {
				return PTUtility.getChangeHome();
			}
		},
		
		SYNERGY_HOME {
			@Override
			String getPropertyValue() {
				return PTUtility.getCcmHome();
			}
		},
		
		TDS_URL {
			String getPropertyValue() {
				return getTdsUrl();
			}
		},
		HELP_SERVER_URL {
			String getPropertyValue() {
				return getHelpSeverUrl();
			}
		},
		SYSTEM_LOCALE {
			String getPropertyValue() {
				return getSystemLocale();
			}
		},
		TIME_ZONE {
			String getPropertyValue() {
				return getTimeZone();
			}
		},
		INSTALLED_PROCESS {
			String getPropertyValue() {
				return getInstalledProcessName();
			}
		},
		/**
		 * Gets the CR process package the server is running on.
		 */
		PROCESS_PACKAGE {
			@Override
			String getPropertyValue() {
				String p = getInstalledProcessPackage();
				// With no CR process package found, the "none" resource string is shown instead of
				// null.
				return p == null ? PTUtility.getSystemData().getResourceString("none") : p;
			}
		},
		MEMORY_USAGE {
			String getPropertyValue() {
				return getMemoryUsage();
			}
		},
		THREAD_COUNT {
			String getPropertyValue() {
				// The int is turned into text by concatenation.
				return getThreadCount() + "";
			}
		},
		DISABLED_HOSTS {
			String getPropertyValue() {
				return getDisabledHosts();
			}
		},
		DATABASE_COUNT {
			String getPropertyValue() {
				return getDatabaseCount();
			}
		},
		SERVER_INFO {
			String getPropertyValue() {
				return getServersInfo();
			}
		};	
		
		/**
		 * Abstract method that returns the value of the property
		 * 
		 * @return
		 * 		Returns a string value of properties.
		 */
		abstract String getPropertyValue();
	};
	
	private String property;
	
	/**
	 * Sets the property type.
	 * 
	 * @param property
	 * 		Property type to get.
	 */
	public void setProperty(String property) {
		// Upper-casing makes the attribute case-insensitive. The attribute must not be null.
		this.property = property.toUpperCase();
	}
	
	public int doStartTag() throws JspTagException {
		try {
			ServerProperties prop = ServerProperties.valueOf(property);
			pageContext.getOut().print(prop.getPropertyValue());
		} catch (IllegalArgumentException e) {
			String errorText = PTUtility.getSystemData().getResourceString("invalidServerPropertyX", property);
			throw new JspTagException(errorText, e);
		} catch (Exception e) {
			throw new JspTagException(e);
		}

		return SKIP_BODY;
	}

	/**
	 * Gets the TDS url.
	 * 
	 * @return
	 * 		The TDS URL.
	 */
	private static String getTdsUrl() { 
		TDSInformation tdsInfo = TDSInformation.getInstance();
		return tdsInfo.getTdsConnectionParameters().getUrl();  
	}
	
	/**
	 * Gets the HelpServer url.
	 * 
	 * @return
	 * 		The HelpServer URL.
	 */
	private static String getHelpSeverUrl() { 
		return PTUtility.getSystemData().getHelpServerURL();
	}

	/**
	 * Gets the system locale of the server.
	 * 
	 * @return
	 * 		The system's locale.
	 */
	private static String getSystemLocale() { 
		return PTUtility.getSystemData().getLocale(); 
	}
	
	/**
	 * Gets the memory usage of the server.
	 * 
	 * @return
	 * 		Memory usage of the server.
	 */
	private static String getMemoryUsage() {
		Runtime runtime = Runtime.getRuntime();

		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		// Dividing bytes by 1048576 (1024 * 1024) gives whole mebibytes, rounded down. For
		// example, 3,670,016 used bytes shows as 3.
		long used = (total - free) / 1048576;
		// maxMemory returns Long.MAX_VALUE when there is no limit, which shows here as a very
		// large figure.
		long max = runtime.maxMemory() / 1048576;

        return PTUtility.getSystemData().getResourceString("memoryUsageXofY", used, max);
	}

	/**
	 * Gets the thread count of the server.
	 * 
	 * @return
	 * 		Thread count of the server.
	 */
	private static int getThreadCount() {		
		ThreadGroup tg = Thread.currentThread().getThreadGroup(); 
 		if (tg == null) 
 			return 0;
 		// This walks up to the root group so the count covers every thread in the JVM, not just
 		// the caller's group. activeCount is only an estimate.
 		while (tg.getParent() != null) 
 			tg = tg.getParent();
 		return tg.activeCount();
	}

	/**
	 *
	 * Gets the server's Time Zone.
	 * 
	 * @return
	 * 		The server's time zone.
	 */
	private static String getTimeZone() {
		return TimeZone.getDefault().getDisplayName();
	}
	
	private static String getDisabledHosts() {		
		String DISABLED_HOST_DELIMITER = ", ";
		
		// build the string of disabled hosts
		StringBuilder sb = new StringBuilder();
 		Map<String, HostSettings> hostMap = PTUtility.getSystemData().GetCcmHosts();
 		for (Map.Entry<String, HostSettings> entry : hostMap.entrySet()) {
 			// Enabled is held as text. Anything but "true" (in any case), including null, counts
 			// as disabled.
 			if (!Boolean.parseBoolean(entry.getValue().getEnabled())) {
 	 			sb.append(entry.getKey());
    			sb.append(DISABLED_HOST_DELIMITER);
    		}	
 		}
		
 		// delete the extra delimiter
 		int len = sb.length();
		if (len > 0) {
			// This trims the trailing ", " after the last host, so "a, b, " becomes "a, b". No
			// disabled hosts gives an empty string.
			sb.delete(len - DISABLED_HOST_DELIMITER.length(), len);
		}
		return sb.toString();
	}
	
	/**
	 * Gets the installed process name on the server.
	 * 
	 * @return
	 * 		Process name that is installed on the server.
	 */
	private static String getInstalledProcessName()
	{
		String processName =  PTUtility.getCRProcessSecurity().getInstalledProcessName();
		// A known process shows as "name (file)". No process shows the "none" resource string.
		return processName == null ? PTUtility.getSystemData().getResourceString("none") : processName + " (" + getInstalledProcessFileName() + ")";
	}
		
	private static String getInstalledProcessFileName() {
		String p = getInstalledProcessPackage();
		if (p == null) return null;
		// The packages directory path is joined without a separator, so it must end with one.
		File packages = new File(PTUtility.getPackagesDir() + p + File.separator + "cr_process");
		File[] files = packages.listFiles();
		if (files != null && files.length > 0) {
			// Only the first entry is used, and listFiles gives no guaranteed order.
			return files[0].getName();
		} else {
			// A missing directory, an empty directory and a read failure all end up here.
			log.error("Unexpected contents in the directory " + packages.getPath());
			return null;
		}
	}

	/**
	 * Reads packages.cfg in the packages directory to find the CR process package.
	 * @return
	 * 		The package name, or null if none was found.
	 */
	private static String getInstalledProcessPackage() {
		File packages = new File(PTUtility.getPackagesDir() + "packages.cfg");
		// try-with-resources closes the reader on every path, including the early return inside
		// the loop.
		try (BufferedReader in  = new BufferedReader(new InputStreamReader(new FileInputStream(packages), "UTF-8"))) {
			
			String line = null;
			while ((line = in.readLine()) != null) {
				// The first line ending in CRPROCESS wins. The package name is the text before the
				// first PackageInstaller.Delimiter.
				if (line.endsWith("CRPROCESS")) {
					int idx = line.indexOf(PackageInstaller.Delimiter);
					return line.substring(0, idx);
				}
			}
		} catch (Exception e) {
			// Any failure is logged and treated the same as finding no package.
			log.error("Error reading " + packages.getPath(), e);
		}			
		return null;
	}
	/**
	 * Returns the number of database of this server. 
	 *
	 */
	private static String getDatabaseCount() {
		return String.valueOf(ServiceLocator.databaseInfoProvider().getAllLocalDatabases().size());
	}	
	
	/**
	 * Returns the servers in the cluster setup, separated by line breaks.
	 * @return
	 */
	private static String getServersInfo() {
		String serverInfo = "";
		// On a central server, remote server names are listed sorted, each followed by <br/>, so
		// the output is HTML.
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			List<RemoteServer> remoteServers = ServiceLocator.remoteServers().getRemoteServers();
			if (!remoteServers.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				// This sorts the list returned by the service in place.
				Collections.sort(remoteServers);
				for(RemoteServer remoteServer : remoteServers) {
					sb.append(remoteServer.getName());
					sb.append("<br/>");
				}
				serverInfo = sb.toString();
			} else {
				serverInfo = PTUtility.getSystemData().getResourceString("none");
			}	
		} else if (ServiceLocator.getServerTypeService().isRemoteServer()) {
			ClusterInfo clusterInfo = PTUtility.getSystemData().getClusterInfo();
			// Without a central server URL or cluster info, the "none" resource string is shown. A
			// server that is neither central nor remote gets an empty string.
			if (RemoteServerConfiguration.getInstance().getCentralServerUrl() == null || clusterInfo == null) {
				serverInfo = PTUtility.getSystemData().getResourceString("none");
			} else {
				serverInfo = clusterInfo.getCentralServerName();
			}
		}			
		return serverInfo;
	}
}
