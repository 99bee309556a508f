package com.torlavex.cs.rest.controller;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: QuickSearchUiAction.java,3:java:W#1 %")
public class QuickSearchUiAction extends Action
{

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping
     * , org.apache.struts.action.ActionForm,
     * javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        // Set the token as a request attribute for the upcoming jsp page.
        request.setAttribute("token", request.getParameter("token"));
        // Set the window title from our resource string.
        request.setAttribute("title", PTUtility.getStringProvider().getResourceString("productName"));

        // The jsp reads token and title from the request attributes set above.
        return mapping.findForward("success");
    }

}
