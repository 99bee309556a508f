/*
 * Handles a Struts request whose JSON body has "name" and "secret" and answers with JSON of the
 * form {"key": ...} holding a new provisional consumer key. When name is absent, the caller's host
 * name is used. It writes the response itself and returns null, so Struts forwards nowhere.
 */
package com.torlavex.cs.oauth;

import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.ServiceLocator;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: ProvisionalConsumerKeyAction.java,3:java:W#1 %")
public class ProvisionalConsumerKeyAction extends Action
{
   @Override
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) throws Exception
   {
      JSONObject req = JSONObject.parse(request.getInputStream());
      // A name that is present but not a JSON string fails this cast with ClassCastException.
      String name = (String) req.get("name");
      if (name == null)
      {
         name = getServerName(request);
      }
      // A missing secret is passed on as null.
      String secret = (String) req.get("secret");
      String key = ServiceLocator.oAuthConsumerService().newProvisionalConsumerKey(name, secret);
      JSONObject resp = new JSONObject();
      resp.put("key", key);
      resp.serialize(response.getOutputStream());
      return null;
   }

   private static String getServerName(HttpServletRequest request)
   {
      String name = request.getRemoteHost();
      try
      {
         // Resolves the remote address to its canonical host name; when the name cannot be found,
         // the method returns the address text instead.
         name = InetAddress.getByName(name).getCanonicalHostName();
      }
      catch (UnknownHostException ignore)
      {
         // fall back to the remote host as reported
      }
      return name;
   }
}
