/*
 * Fetches an object's source from its database into the temporary directory and describes it as a
 * CachedDownload. The FormData starts from the group security attributes and adds displayname,
 * name, object_web_type and the cvid key, which showObject fills in. An empty or "<void>" display
 * name stops the download with a ChangeRuntimeException carrying a localized message, before any
 * source is retrieved.
 */
package com.torlavex.cs;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.scripting.ObjectNotReadableException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;

@Version(value="%full_filespec: ObjectDownloadService.java,3:java:W#1 %")
public class ObjectDownloadService {
	public static CachedDownload cacheObject(UserInfo userInfo, String cvid, String dbId) throws ObjectNotReadableException {
		DatabaseAccess dbaccess = DatabaseAccessFactory.getDatabaseAccess(dbId, new PTError());
		FormData fd = PTUtility.getObjectProcessSecurity().getGroupSecurityAttributes();
		fd.addAttribute(new FormAttribute("displayname", false));
		fd.addAttribute(new FormAttribute("cvid", cvid, false));
		fd.addAttribute(new FormAttribute("name", false));
		fd.addAttribute(new FormAttribute("object_web_type", false));
		dbaccess.showObject(userInfo, fd, true);
		
		String dname = fd.getAttribute("displayname").getValue();
		
		if(dname.equals("<void>") || dname.length() == 0 ){
			throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString("java0183"));
		}
		
		
		// let me download this object, name it per <name>, <web_type> and return its
		// location.
		String retrievedFile = dbaccess.getObjectSource(userInfo, cvid);
		
		// The file path joins getTempDir with the name returned by getObjectSource, so the result
		// points at the copy just retrieved.
		return new CachedDownload(fd.getAttribute("name").getValue(),
				fd.getAttribute("object_web_type").getValue(),
				new File(PTUtility.getTempDir() + retrievedFile),
				false);

		
	}
}
