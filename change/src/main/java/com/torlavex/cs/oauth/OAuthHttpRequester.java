/*
 * Makes OAuth-signed HTTP GET and PUT calls for a user to a "friend" server, and starts the
 * authorization dance when that user has no access token yet. Each request resolves the friend for
 * the URL, then looks up an accessor keyed by user name and friend. When none is stored,
 * handleMissingAccessToken fetches a request token, parks its accessor in requestTokens and throws
 * NoAccessTokenException carrying the URL the user must visit. After the user authorizes,
 * exchangeRequestToken trades the request token for an access token and moves the accessor into
 * accessTokens, so later requests for that pair are signed with it. Both maps are read and changed
 * only while holding lock.
 */
package com.torlavex.cs.oauth;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.ParameterStyle;
import net.oauth.client.OAuthClient;
import net.oauth.client.OAuthResponseMessage;
import net.oauth.client.URLConnectionClient;
import net.oauth.http.HttpResponseMessage;

import org.apache.log4j.Logger;

@Version("%full_filespec: OAuthHttpRequester.java,7:java:W#1 %")
public class OAuthHttpRequester
{
   private static final Logger log = Logger.getLogger(OAuthHttpRequester.class);

   /**
    * Monitor guarding both token maps, which are plain hash maps shared by every caller of this
    * instance.
    */
   private final Object lock = new Object();

   /**
    * Pending accessors keyed by request token string, added by handleMissingAccessToken and
    * removed by exchangeRequestToken once the exchange succeeds.
    */
   private final Map<String, OAuthAccessor> requestTokens = Generic.hashMap();
   /**
    * Authorized accessors per user and friend; doGetForFriend drops an entry when the friend
    * answers 401.
    */
   private final Map<UserFriendPair, OAuthAccessor> accessTokens = Generic.hashMap();

   /**
    * This class holds a combination of userid to friend.
    */
   private static class UserFriendPair
   {
      private final String username;
      private final OAuthFriend friend;

      public UserFriendPair(String username, OAuthFriend friend)
      {
         this.username = username;
         this.friend = friend;
      }

      /**
       * Mixes friend then username with the multiplier 31, counting a null part as 0; it hashes
       * the same two fields equals compares, so equal pairs always hash alike.
       */
      @Override
      public int hashCode()
      {
         final int prime = 31;
         int result = 1;
         result = prime * result + ((friend == null) ? 0 : friend.hashCode());
         result = prime * result + ((username == null) ? 0 : username.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj)
      {
         if (this == obj)
         {
            return true;
         }
         if (obj == null)
         {
            return false;
         }
         // Requires the exact same class, not merely a compatible one.
         if (getClass() != obj.getClass())
         {
            return false;
         }
         UserFriendPair other = (UserFriendPair) obj;
         if (friend == null)
         {
            if (other.friend != null)
            {
               return false;
            }
         }
         else if (!friend.equals(other.friend))
         {
            return false;
         }
         if (username == null)
         {
            if (other.username != null)
            {
               return false;
            }
         }
         else if (!username.equals(other.username))
         {
            return false;
         }
         return true;
      }

      public String toString()
      {
         return username + " on " + friend;
      }
   }

   /**
    * Make request over OAuth
    */
   public HttpResponseMessage doGet(UserInfo user, URI url, Map<String, String> headers)
   {
      // A null result means no registered friend serves this URL, which is reported as a resource
      // error.
      OAuthFriend friend = ServiceLocator.oauthFriendService().getFriendForNonExactUrl(url);

      if (friend == null)
      {
         throw ChangeRuntimeException.forResource("resourceXNotOnFriendServer", url.toString());
      }
      return doGetForFriend(user, friend, url, headers);
   }

   public HttpResponseMessage doGetForFriend(UserInfo user, OAuthFriend friend, URI url, Map<String, String> headers)
   {
      // The key uses the user name string, so the same person on different sessions shares one
      // stored token per friend.
      UserFriendPair ff = new UserFriendPair(user.getUser(), friend);
      OAuthAccessor acc;
      synchronized (lock)
      {
         acc = accessTokens.get(ff);
      }
      // handleMissingAccessToken always throws, so past this check acc is non-null and holds an
      // access token.
      if (acc == null || acc.accessToken == null)
      {
         handleMissingAccessToken(user, friend);
      }

      try
      {
         Map<String, Object> params = Generic.hashMap();
         // Added to the message parameters next to the OAuth ones.
         params.put("followRedirects", true);
         OAuthMessage m = acc.newRequestMessage("GET", url.toString(), params.entrySet());
         // Caller headers are appended after the message is built; AUTHORIZATION_HEADER then
         // places the OAuth parameters in the Authorization header rather than the query.
         m.getHeaders().addAll(headers.entrySet());

         OAuthResponseMessage message = getClient().access(m, ParameterStyle.AUTHORIZATION_HEADER);

         HttpResponseMessage response = message.getHttpResponse();
         // A 401 drops the stored accessor, and handleMissingAccessToken then throws
         // NoAccessTokenException, so the caller gets a fresh authorization URL instead of the
         // 401. Any other status, including errors, is returned unchanged.
         if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
         {
            // the access token was rejected, so drop it and ask for a new one
            synchronized (lock)
            {
               accessTokens.remove(ff);
               // Runs while lock is held; Java monitors are reentrant, so the nested synchronized
               // block inside handleMissingAccessToken enters at once.
               handleMissingAccessToken(user, friend);
            }
         }
         return response;
      }
      catch (NoAccessTokenException e)
      {
         // Rethrown as is so the generic catch below does not rewrap it as an unreachable-friend
         // error.
         throw e;
      }
      catch (Exception e)
      {
         throw ChangeRuntimeException.forResource(e, "friendXNotReachable", friend.getDisplayName());
      }
   }

   /**
    * Form-encodes a value for a query string; for example, a space becomes + and ':' becomes %3A.
    */
   private static String urlEncode(String s)
   {
      try
      {
         return java.net.URLEncoder.encode(s, "UTF-8");
      }
      catch (java.io.UnsupportedEncodingException e)
      {
         return java.net.URLEncoder.encode(s);
      }
   }

   /**
    * Every path ends in a throw: ChangeRuntimeException when no request token can be obtained,
    * otherwise NoAccessTokenException with the authorization URL.
    */
   private void handleMissingAccessToken(UserInfo user, OAuthFriend friend) throws NoAccessTokenException
   {
      OAuthAccessor consumerAcc = new OAuthAccessor(friend.asConsumer());
      String callbackUrl = null;
      try
      {
         // rootservices and user token are put in the callback url to correlate in the callback
         String state = urlEncode(friend.getRootServices()) + "::" + urlEncode(user.getToken());
         // state is not encoded again here, so the callback query reads
         // rootservices=<encoded>::<encoded>.
         callbackUrl = PTUtility.getBaseUrl() + "/friend_callback.do" + "?rootservices=" + state;
         Map<String, String> parms = Generic.hashMap(new String[] { "oauth_callback", callbackUrl });
         parms.put("token", user.getToken());
         // On success the client stores the returned request token and secret on consumerAcc; that
         // token becomes the map key below.
         getClient().getRequestTokenResponse(consumerAcc, "GET", parms.entrySet());
      }
      catch (OAuthProblemException e)
      {
         // An OAuthProblemException means the friend replied with an OAuth error, so only its
         // message is logged as a warning. Other failures are logged with their stack trace.
         log.warn("Consumer secret or key for '" + friend.getRootServices() + "' may be wrong. Friend server said: "
               + e.getMessage());
         throw new ChangeRuntimeException("FAILED TO GET REQ TOKEN", e);
      }
      catch (Exception e)
      {
         log.error(e.getMessage(), e);
         throw new ChangeRuntimeException("FAILED TO GET REQ TOKEN", e);
      }
      synchronized (lock)
      {
         // Stored before throwing so that exchangeRequestToken can find this accessor when the
         // callback brings back the same token.
         requestTokens.put(consumerAcc.requestToken, consumerAcc);
      }
      String urlToUser = consumerAcc.consumer.serviceProvider.userAuthorizationURL + "?oauth_token="
            + consumerAcc.requestToken;
      if (callbackUrl != null)
      {
         // The whole callback URL is encoded here, so its already-encoded state is encoded a
         // second time inside this link.
         urlToUser += "&oauth_callback=" + urlEncode(callbackUrl);
      }
      throw new NoAccessTokenException("USER NEEDS AUTHORIZATION", urlToUser);
   }

   /**
    * A new client over HttpURLConnection is built for each call, so requests share no client
    * state.
    */
   private static OAuthClient getClient()
   {
      return new OAuthClient(new URLConnectionClient());
   }

   /** Exchange request token for access token */
   public void exchangeRequestToken(UserInfo user, String requestToken, URI redirectingFrom)
   {
      // With a null verifier, no oauth_verifier parameter is sent.
      exchangeRequestToken(user, requestToken, redirectingFrom, null);
   }

   public void exchangeRequestToken(UserInfo user, String requestToken, URI redirectingFrom, String oauthVerifier)
   {
      OAuthAccessor oAuthAccessor = null;
      synchronized (lock)
      {
         oAuthAccessor = requestTokens.get(requestToken);
      }
      // The token was either never issued by this instance or has already been exchanged.
      if (oAuthAccessor == null)
      {
         throw new ChangeRuntimeException("STALE REQUEST TOKEN");
      }
      try
      {
         Map<String, String> params = new HashMap<String, String>();
         if (oauthVerifier != null)
         {
            params.put("oauth_verifier", oauthVerifier);
         }

         // The client fills the accessor's access token and secret from the friend's reply.
         getClient().getAccessToken(oAuthAccessor, null, params.entrySet());
         // The key's friend comes from redirectingFrom, so it must resolve to the same friend that
         // later requests find by URL, or the token will not be found.
         OAuthFriend friend = ServiceLocator.oauthFriendService().getFriendForNonExactUrl(redirectingFrom);
         UserFriendPair ff = new UserFriendPair(user.getUser(), friend);
         synchronized (lock)
         {
            // Removal and insertion happen in one hold of lock, so other lock holders never see
            // the token in both maps or in neither.
            requestTokens.remove(requestToken);
            accessTokens.put(ff, oAuthAccessor);
         }
      }
      catch (Exception e)
      {
         // Any failure leaves the request token in requestTokens, so the same token can be tried
         // again.
         log.error(e.getMessage(), e);
         throw new ChangeRuntimeException("failed to get access token", e);
      }
   }

   /**
    * This method is used to GET data completely along with its headers and HTTP response
    */

   public HttpResponseMessage doGetWithParams(UserInfo user, URI url, Map<String, String> params, Map<String, String> headers)
   {
      // Same lookup and authorization steps as doGet with doGetForFriend, but the caller's params
      // become message parameters and no followRedirects entry is added.
      OAuthFriend friend = ServiceLocator.oauthFriendService().getFriendForNonExactUrl(url);

      if (friend == null)
      {
         throw ChangeRuntimeException.forResource("resourceXNotOnFriendServer", url.toString());
      }

      UserFriendPair ff = new UserFriendPair(user.getUser(), friend);

      OAuthAccessor acc;
      synchronized (lock)
      {
         acc = accessTokens.get(ff);
      }

      if (acc == null || acc.accessToken == null)
      {
         handleMissingAccessToken(user, friend);
      }

      try
      {
         Map<String, Object> paramsMap = Generic.hashMap();
         paramsMap.putAll(params);
         OAuthMessage reqMsg = acc.newRequestMessage("GET", url.toString(), paramsMap.entrySet());

         reqMsg.getHeaders().addAll(headers.entrySet());

         OAuthResponseMessage respMsg = getClient().access(reqMsg, ParameterStyle.AUTHORIZATION_HEADER);

         HttpResponseMessage response = respMsg.getHttpResponse();

         int length = response.headers.size();
         // Prints each response header to standard output, last to first; the response itself is
         // not changed.
         for (int i = length; i > 0; i--)
         {
            Map.Entry<String, String> entry = response.headers.get(i - 1);
            System.out.println("RESPONSE HEADER -> " + entry.getKey() + " <-> " + entry.getValue());

         }

         // Unlike doGetForFriend, a 401 is returned as is and the stored token is kept.
         return response;
      }
      catch (Exception e)
      {
         throw ChangeRuntimeException.forResource(e, "friendXNotReachable", friend.getDisplayName());
      }
   }

   /**
    * This method is used to PUT data and return the HTTP response
    */

   public HttpResponseMessage doPutWithParams(UserInfo user, URI url, Map<String, String> params, Map<String, String> headers, String reqData)
   {
      OAuthFriend friend = ServiceLocator.oauthFriendService().getFriendForNonExactUrl(url);

      if (friend == null)
      {
         throw ChangeRuntimeException.forResource("resourceXNotOnFriendServer", url.toString());
      }

      UserFriendPair ff = new UserFriendPair(user.getUser(), friend);

      OAuthAccessor acc;
      synchronized (lock)
      {
         acc = accessTokens.get(ff);
      }

      if (acc == null || acc.accessToken == null)
      {
         handleMissingAccessToken(user, friend);
      }

      try
      {
         Map<String, Object> paramsMap = Generic.hashMap();
         paramsMap.putAll(params);

         // The request body is the UTF-8 bytes of reqData; an encoding or network failure is
         // wrapped like any other error below.
         java.io.InputStream is = new ByteArrayInputStream(reqData.getBytes("UTF-8"));

         // Same OAuth signing as the GET calls, with the body stream attached to the PUT message.
         OAuthMessage reqMsg = acc.newRequestMessage("PUT", url.toString(), paramsMap.entrySet(), is);

         reqMsg.getHeaders().addAll(headers.entrySet());

         OAuthResponseMessage respMsg = getClient().access(reqMsg, ParameterStyle.AUTHORIZATION_HEADER);

         HttpResponseMessage response = respMsg.getHttpResponse();

         return response;
      }
      catch (Exception e)
      {
         throw ChangeRuntimeException.forResource(e, "friendXNotReachable", friend.getDisplayName());
      }
   }

}
