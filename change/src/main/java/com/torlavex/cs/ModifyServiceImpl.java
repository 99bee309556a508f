/*
 * Decides whether a loaded view has gone stale by fetching the object's modify_time and
 * modify_user through ChangeApi. It compares them with the calling user and the load time. The
 * view counts as stale only when both attributes come back, the last modifier is another user, and
 * the modification is strictly later than loadDate.
 */
package com.torlavex.cs;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Arrays;
import java.util.Date;

public class ModifyServiceImpl implements ModifyService {
	public static final String SCCS_ID = "@(#) %full_filespec: ModifyServiceImpl.java,1:java:W#1 %";
	@Override
	public boolean isViewStale(UserInfo userInfo, String objectId, Date loadDate) {
		PTError err = new PTError();
		ChangeApi changeApi = new ChangeApi(err);
		
		FormData fd = FormData.forGetAttributeData(
			ServiceLocator.processService().getProcess(), 
			objectId, 
			Arrays.asList(new String[]{"modify_time", "modify_user"}));
			
		changeApi.ccmProblemShow(userInfo.getToken(), fd, false);
		boolean staleness = false;
		
		if(fd.hasAttribute("modify_time") && fd.hasAttribute("modify_user")){
			String modifyUser = fd.getAttribute("modify_user").getValue();
			Date modDate = fd.getAttribute("modify_time").getDate();
			// Own edits never make a view stale. For a view loaded at 10:00 and modified at 10:05,
			// the result is true if another user made the change and false if the same user did.
			if(!userInfo.getUser().equals(modifyUser)){
				staleness = modDate.after(loadDate); // returns true if mod date is after load date
			}
		}
		return staleness;
	}
}
