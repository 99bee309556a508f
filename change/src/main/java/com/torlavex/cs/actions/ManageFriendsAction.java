/*
 * Lists the registered OAuth friends. It activates the caller's token, reads every friend from the
 * friend service, and gives the page both the list and a single JSON string built from it.
 * Failures from token activation or from the service are not caught here; execute declares
 * Exception, so they propagate to Struts.
 */
package com.torlavex.cs.actions;

import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.api.User;
import com.torlavex.cs.oauth.OAuthFriend;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ServiceLocator;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: ManageFriendsAction.java,2:java:W#1 %")
public class ManageFriendsAction extends Action {

    @SuppressWarnings("unchecked")
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, @SuppressWarnings("unused") HttpServletResponse response) throws Exception {

        UserInfo user = ActionUtils.activateUser(request.getParameter("token"));

        List<OAuthFriend> friends = ServiceLocator.oauthFriendService().getFriends();

        JSONObject friendsObj = new JSONObject();
        // Each friend becomes an object with consumerKey, name and rootServices, stored in
        // friendsObj under its root services value. If two friends share a root services value,
        // only the later one remains in the JSON, while both stay in the friends list.
        for (OAuthFriend friend : friends) {
            JSONObject friendObject = new JSONObject();
            friendObject.put("consumerKey", friend.getConsumerKey());
            friendObject.put("name", friend.getDisplayName());
            friendObject.put("rootServices", friend.getRootServices());
            friendsObj.put(friend.getRootServices(), friendObject);
        }
        request.setAttribute("jsonFriends", friendsObj.serialize(false));
        request.setAttribute("user", new User(user));
        request.setAttribute("friends", friends);
        return mapping.findForward("success");
    }
}
