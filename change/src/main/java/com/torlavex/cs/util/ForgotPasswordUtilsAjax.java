/*
 * Handles both steps of a self-service password reset through TDSService and the request table
 * kept by ForgotPasswordUtils. forgotPasswordRequest asks TDSService.getDisabledUsers for the
 * accounts tied to an e-mail address, records a pending request for each, and mails the generated
 * links. resetUserPassword later accepts a key from such a link, checks it against the stored
 * request, sets the new password and removes the request. The table is the only state the two
 * methods share: the first fills it and the second reads and clears it. Failures come back as a
 * localized message or a false result, except directory communication failures during the reset.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.process.trigger.TriggerException;
import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.common.TDSInvalidCredentialsException;
import com.torlavex.tds.common.TDSPasswordInHistoryException;

import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.InvalidAttributeValueException;

import org.apache.log4j.Logger;

public class ForgotPasswordUtilsAjax {
  private static final Logger log = Logger.getLogger( ForgotPasswordUtilsAjax.class );

  public String resetUserPassword(String userId, String newPassword, String resetKey) throws CommunicationException {
    String error = null;
    newPassword = RequestParameters.unencodePassword(newPassword);

    // If any argument is null, nothing is attempted and error stays null, so the caller gets the
    // same return value as after a successful reset.
    if (userId != null && newPassword != null && resetKey != null) {
      // The key must be this user's pending request, stored as "<userName>|<flag>" when it was made.
      String request = ForgotPasswordUtils.findInRequestTable(resetKey);
      if (request == null || !userId.equals(request.split("\\|")[0])) {
        return StringUtils.valueToJSString(PTUtility.getSystemData().getResourceString("resetPasswordLinkExpired"));
      }
      try {
        // The account is first reset to a generated temporary password, then changed from that
        // temporary password to the new one. That is why a credentials failure in the change step
        // maps to the wrong-old-password message.
        String tempPassword = ForgotPasswordUtils.generateTempPassword();
        if (TDSService.resetUserPassword(userId, tempPassword)) {
          TDSService.changeUserPassword(userId, tempPassword, newPassword);
          // The key is removed only after both calls succeed. If the change step throws, the reset
          // has already taken effect and the key stays in the table.
          ForgotPasswordUtils.removeFromRequestTable(resetKey);
          log.info("Password reset operation was successful for user Id: " + userId);
        } else {
          error = PTUtility.getSystemData().getResourceString("unableToProcessForgotPasswordRequest");
          log.error("Unable to reset password for user Id: "+userId);
        }
      } catch (InvalidAttributeValueException e) {
        error = PTUtility.getSystemData().getResourceString("passwordRequired");
        log.error(e.getMessage());
      } catch (CommunicationException e) {
        log.error(e.getMessage());
        // Only the message text is kept; the original exception is logged, not chained.
        throw new CommunicationException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
      } catch (NamingException e) {
        error = PTUtility.getSystemData().getResourceString("java0481");
        log.error(e.getMessage());
      } catch (TDSException e) {
        log.error("Failed to change password...", e);
        if (e instanceof TDSPasswordInHistoryException) {
          error = PTUtility.getSystemData().getResourceString("tdsPasswdInHistory");
        } else if (e instanceof TDSInvalidCredentialsException) {
          error = PTUtility.getSystemData().getResourceString("tdsPasswdWrongOldPassword");
        } else {
          error = PTUtility.getSystemData().getResourceString("java0481");
        }
      }
    }
    return StringUtils.valueToJSString(error);
  }

  public boolean forgotPasswordRequest(String emailId, boolean haveAccessToChangePw) {
    boolean isEmailSent = false;
    try {
      // check if the forgot password is enabled or not
      if (PTUtility.getSystemData().getForgotPasswordLinkStatus()) {
        // get the disabled user detail(s) from the TDS server
        Map disabledUserDetails = TDSService.getDisabledUsers(emailId);
        // A non-empty map leads to a pending request and an e-mail; an empty map is only logged.
        if (disabledUserDetails.size() >= 1) {
          Map requestedUserDetails = ForgotPasswordUtils.addInRequestsTable(disabledUserDetails, haveAccessToChangePw);
          // addInRequestsTable may return null or an empty map, in which case no links are
          // generated and no e-mail is sent.
          if (requestedUserDetails != null && !requestedUserDetails.isEmpty()) {
            Map userDetailsMap = ForgotPasswordUtils.generateUrlMap(requestedUserDetails);
            // The access flag per user is derived from the full disabled-user map, not from the
            // subset that was added to the table.
            Map canAllUsersChangePw = ForgotPasswordUtils.canAllUsersChangePassword(disabledUserDetails);
            // send an email to the user
            ForgotPasswordUtils.sendEmail(emailId, userDetailsMap, canAllUsersChangePw);
            isEmailSent = true;
            log.info("Forgot password request is been submitted by " + emailId);
          } else {
            // No user details are found for the existing request.
            log.info("Unable to process forgot password request for e-mail Id: " + emailId);
          }
        } else if (disabledUserDetails.isEmpty()) {
          // No user details are found for the existing request.
          log.info("No user Id is found for e-mail Id: " + emailId);
        } else {
          log.info("Unable to process forgot password request for e-mail Id: " + emailId);
        }
      } else {
        log.info("Forgot password feature is disabled.");
      }
    } catch (NamingException e) {
      log.error("Unable to process forgot password request." + e.getMessage());
    } catch (TDSException e) {
      log.error("Unable to process your forgot password request." + e.getMessage());
    } catch (TriggerException e) {
      log.error("Unable to process forgot password request." + e.getMessage());
    }
    // Any of the three caught exceptions leaves the result false, the same value as when the
    // feature is switched off or no user matches.
    return isEmailSent;
  }
}
