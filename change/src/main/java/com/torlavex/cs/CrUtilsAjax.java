package com.torlavex.cs;

import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.oauth.NoAccessTokenException;
import com.torlavex.cs.oauth.OAuthFriend;
import com.torlavex.cs.rest.consumer.UiPreviewConsumer;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringProvider;
import com.torlavex.cs.util.date.CsDateFormat;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Ajax-called helpers for checking view staleness and building link preview data.
 */
public class CrUtilsAjax
{
   /** Static string containing the SCCS identifier. */
   public static final String SCCS_ID = "@(#) %full_filespec: CrUtilsAjax.java,4:java:W#1 %";

   /** Log4j initialization. */
   static final Logger log = Logger.getLogger(CrUtilsAjax.class);

   private final UiPreviewConsumer consumer = UiPreviewConsumer.newDefaultInstance();

   /**
    * Returns whether the view has been modified since a given timestamp.
    *
    * @param token                  The user's session token.
    * @param viewTag                The view identifier.
    * @param lastModified           A string containing the last modified date,
    *                               in the submit date format.
    * @return                       Whether the view has been modified since
    *                               the supplied date.
    * @throws AjaxException If the user cannot be activated.
    */
   public boolean isViewStale(String token, String viewTag, String lastModified) throws AjaxException {
      // The user is activated before the date is parsed, so a bad token throws even when the date
      // is also invalid.
      UserInfo info = AjaxUtils.activateUser(token);

      // Convert the last modification date string into a date
      Date lastModifiedDate;
      try {
         // lastModified must use the system's submit date format; other formats fail to parse.
         CsDateFormat dateFmt = new CsDateFormat(PTUtility.getSystemData().GetSubmitDateFormat());
         lastModifiedDate = dateFmt.parse(lastModified);
      }
      catch (ParseException exception) {
         // If the date cannot be parsed, the view is treated as not stale.
         log.warn("Couldn't parse modify time (" + lastModified + "). The form you're coming from could be stale.");

         // An unparsable date reports the view as not stale instead of failing.
         return false;
      }

      return ServiceLocator.modifyService().isViewStale(info, viewTag, lastModifiedDate);
   }

   /**
    * Returns a representation to display for the preview of the link represented by the href in the
    * content of a link of rel="ui-preview". The rel="ui-preview" should already have been resolved
    * to a real (not relative), absolute URL to the ui-preview representation.
    */
   public Map<String, Object> getUiPreview(String token, String uiPreviewHref) throws IOException {
      // The result always carries showPreview, false unless a preview or an authorization offer is
      // available.
      Map<String, Object> result = Generic.hashMap();
      result.put("showPreview", false);

      try {
         StringProvider stringProvider = PTUtility.getStringProvider();
         UserInfo userInfo = new ChangeApi(new PTError()).getActiveUserInfo(token);
         OAuthFriend friend = ServiceLocator.oauthFriendService().getFriendForNonExactUrl(URI.create(uiPreviewHref));
         try {
            if (friend == null) {
               // no way to ask permission
               return result;
            }
            // See if we already have permission to access the preview.
            result.putAll(consumer.getCompactRepresentationForFriend(userInfo, friend, uiPreviewHref));
            result.put("showPreview", true);
            result.put("moreLink", stringProvider.getResourceString("moreLink"));
            result.put("moreLinkTitle", stringProvider.getResourceString("moreLinkHelp"));
         } catch (NoAccessTokenException e) {
            // We don't have permission; offer the authorization URL instead.
            result.put("showPreview", true);
            result.put("authorizationUrl", e.getAuthorizationUrl());
            // friend cannot be null here, because the null case already returned.
            result.put("allowLink", stringProvider.getResourceString("enablePreviewsForX", friend.getDisplayName()));
            return result;
         }
      }
      // invalid user
      catch (CcmApiException e) {
         log.debug("Stale token for UI preview", e);
         return result;
      }
      catch (Exception e) {
         // Catch all because if we fail we want to catch everything and not show the preview in the
         // UI.
         return result;
      }
      return result;
   }
}
