/*
 * Ajax endpoints that let an admin manage OAuth consumers and friend servers. Consumer methods
 * check the caller with ensureIsAdmin and report both refusal and failure as an
 * AjaxResponseMessage; in this class that message is flagged true for errors and false otherwise.
 * Friend methods call AjaxUtils.activateAdmin, return a plain success string, and rethrow any
 * failure as an AjaxException. All text comes from resource strings, with the consumer's or
 * friend's display name or key filled in.
 */
package com.torlavex.cs.oauth;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxResponseMessage;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import org.apache.log4j.Logger;

@Version("%full_filespec: ManageOAuthConsumersAjax.java,13:java:W#1 %")
public class ManageOAuthConsumersAjax {
    
    private static final Logger log = Logger.getLogger(ManageOAuthConsumersAjax.class);

    /**
     * Moves a provisional consumer to approved; a null result from the service means the key was
     * not known.
     */
    public AjaxResponseMessage approveProvisionalConsumer(String token, String consumerKey) {
        AjaxResponseMessage notAdmin = ensureIsAdmin(token);
        if (notAdmin != null) {
            return notAdmin;
        }
        OAuthConsumerWrapper consumer = ServiceLocator.oAuthConsumerService().approveProvisionalConsumer(consumerKey);
        if (consumer == null) {
            return new AjaxResponseMessage(PTUtility.getStringProvider().getResourceString("unknownConsumerKey"), true);
        }
        return new AjaxResponseMessage(PTUtility.getStringProvider().getResourceString("approvedConsumerKeyX", consumer.getDisplayName()), false);
    }

    /**
     * Unlike approval, a null result here still returns the rejection text with the raw key,
     * flagged as success.
     */
    public AjaxResponseMessage rejectProvisionalConsumer(String token, String consumerKey) {
        AjaxResponseMessage notAdmin = ensureIsAdmin(token);
        if (notAdmin != null) {
            return notAdmin;
        }
        OAuthConsumerWrapper consumer = ServiceLocator.oAuthConsumerService().rejectProvisionalConsumer(consumerKey);
        if (consumer == null) {
            return new AjaxResponseMessage(PTUtility.getStringProvider().getResourceString("rejectectConsumerKeyX", consumerKey), false);
        }
        return new AjaxResponseMessage(PTUtility.getStringProvider().getResourceString("rejectectConsumerKeyX", consumer.getDisplayName()), false);
    }
    
    /**
     * Returns null when the token belongs to an admin, otherwise a ready error message. Check
     * failures are returned as messages instead of being thrown.
     */
    private AjaxResponseMessage ensureIsAdmin(String token) {
        try {
            if (AjaxUtils.isAdmin(token)) {
                return null;
            }
            // This text comes from getSystemData(), unlike the other messages, which use
            // getStringProvider().
            return new AjaxResponseMessage(PTUtility.getSystemData().getResourceString("adminRoleRequired"), true);
        } catch (AjaxException e) {
            return new AjaxResponseMessage(e.getMessage(), true);
        }
    }

    /**
     * Needs an admin token first. Service failures are logged at debug level, then wrapped so the
     * caller sees an AjaxException.
     */
    public String addFriend(String token, OAuthFriend friend) throws AjaxException {
        AjaxUtils.activateAdmin(token);
        try {
            ServiceLocator.oauthFriendService().addFriend(friend);
            return PTUtility.getStringProvider().getResourceString("addedX", friend.getDisplayName());
        } catch (Exception e) {
            log.debug("Could not add friend", e);
            throw new AjaxException(e);
        }
    }
    
    public String editFriend(String token, OAuthFriend friend) throws AjaxException {
        AjaxUtils.activateAdmin(token);
        try {
            ServiceLocator.oauthFriendService().editFriend(friend);
            return PTUtility.getStringProvider().getResourceString("updatedX", friend.getDisplayName());
        } catch (Exception e) {
            log.debug("Could not edit friend", e);
            throw new AjaxException(e);
        }
    }
    
    /**
     * The admin check sits inside the try here, so any exception from it also becomes an error
     * message.
     */
    public AjaxResponseMessage addConsumer(String token, OAuthConsumerWrapper consumer) throws AjaxException {
        try {
            AjaxResponseMessage notAdmin = ensureIsAdmin(token);
            if (notAdmin != null) {
                return notAdmin;
            }
            ServiceLocator.oAuthConsumerService().addConsumer(consumer);
            return new AjaxResponseMessage(PTUtility.getStringProvider().getResourceString("addedX", consumer.getDisplayName()), false);
        } catch (Exception e) {
            log.debug("Could not add OAuth consumer.", e);
            return new AjaxResponseMessage(e.getMessage(), true);
        }
    }
    
    /**
     * The error is reported with the raw consumer key, since the consumer is not looked up first.
     */
    public AjaxResponseMessage removeConsumer(String token, String consumerKey) throws AjaxException {
        AjaxResponseMessage notAdmin = ensureIsAdmin(token);
        if (notAdmin != null) {
            return notAdmin;
        }
        try {
            ServiceLocator.oAuthConsumerService().removeConsumer(consumerKey);
            return new AjaxResponseMessage(PTUtility.getStringProvider().getResourceString("removeOAuthConsumerKeyX", consumerKey), false);
        } catch (Exception e) {
            log.debug("Could not remove OAuth consumer.", e);
            return new AjaxResponseMessage(e.getMessage(), true);
        }
    }

    /**
     * Friends are removed by their root services URL, and that URL is echoed back in the success
     * text.
     */
    public String removeFriend(String token, String rootServices) throws AjaxException {
        AjaxUtils.activateAdmin(token);
        try {
            ServiceLocator.oauthFriendService().removeFriendForRootServices(rootServices);
            return PTUtility.getStringProvider().getResourceString("removedFriend", rootServices);
        } catch (Exception e) {
            log.debug("Could not remove friend.", e);
            throw new AjaxException(e);
        }
    }

    public AjaxResponseMessage editConsumer(String token, OAuthConsumerWrapper consumer) throws AjaxException {
        AjaxResponseMessage notAdmin = ensureIsAdmin(token);
        if (notAdmin != null) {
            return notAdmin;
        }
        try {
            ServiceLocator.oAuthConsumerService().editConsumer(consumer);
            return new AjaxResponseMessage(PTUtility.getStringProvider().getResourceString("updatedX", consumer.getDisplayName()), false);
        } catch (Exception e) {
            log.debug("Could not edit OAuth consumer.", e);
            return new AjaxResponseMessage(e.getMessage(), true);
        }
    }
}
