/*
 * Renders one HTML anchor whose kind is chosen by the type attribute: a CR view, a CR transition,
 * a task view, an object report or a source download. doStartTag resolves the type, reads the User
 * from the request attribute "user" and hands it to one builder. Each builder assembles a URL from
 * the user's token, role and the tag attributes. It then wraps the URL in an anchor whose href and
 * onclick both carry it, so the click opens a window and returns false. The CR, transition, task
 * and object builders ask getUserReportLink how to name that window, and the task and object links
 * also get the integration menu from createCSCMLink.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cs.api.User;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.LinkGenerator;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 *
 *  Description: This tag library class builds an HTML link of the given type
 *  (CR, transition, task, object or source download).
 */
public class LinkCreator extends TagSupport{
    /**
     * This is the key under which getUserReportLink seeds and reads the user's report-link
     * preference.
     */
    private static final String USER_REPORT_LINK = "user_report_link_target";

    /**
     * Constant names are matched exactly against the type attribute by valueOf in doStartTag.
     */
    enum LinkTypes{
    	CR_SHOW,
    	CR_TRANSITION, 
    	TASK_SHOW,
    	OBJECT_SHOW,
    	SOURCE_DOWNLOAD}
    
    private String type;
    /**
     * Serves as the visible label in every builder except the source download. For CR_SHOW and
     * TASK_SHOW it is also the id passed to LinkGenerator, and for CR_TRANSITION it is the
     * crstatus value.
     */
    private String text;
    /**
     * Serves as the window name passed to window.open, and also as the cvid parameter of the
     * object and download URLs.
     */
    private String cvid;
    private String mouseOver;
    private String crid;
    private String chosenReport;
    /**
     * This is the label used only by the source download link.
     */
    private String sourceText;
    private String database;
    private String fromDBPath;
    /**
     * Only whether this is null matters. It switches the download template and window options.
     */
    private String attachmentName;
	/**
	 * Defaults to true, so the integration menu is added unless the page turns it off.
	 */
	private boolean showCmMenu = true;

    public void setType(String type)
    {
    	this.type = type;
    }
    
    public void setText(String text)
    {
    	this.text = text;
    }    
    
	public boolean isShowCmMenu() {
		return showCmMenu;
	}

	public void setShowCmMenu(boolean showCmMenu) {
		this.showCmMenu = showCmMenu;
	}

	public void setCvid(String cvid)
    {
    	this.cvid = cvid;
    }
    
    public void setCrid(String crid)
    {
    	this.crid = crid;
    }
    
    public void setMouseOver(String mouseOver)
    {
    	this.mouseOver = mouseOver;
    }
    
    public void setChosenReport(String chosenReport) {
		this.chosenReport = chosenReport;
	}
    
	public void setSourceText(String sourceText) {
		this.sourceText = sourceText;
	}
	
	public void setDatabase(String database){
        this.database = database;
    }
    
    public void setFromDBPath(String fromDBPath){
        this.fromDBPath = fromDBPath;
    }
    
	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

    public int doStartTag() throws JspException
    {
        // Every builder dereferences this user, so a request without the "user" attribute fails
        // with NullPointerException.
        User user = (User)pageContext.getRequest().getAttribute("user");
        LinkTypes linkType;
        
        try
        {
          // An unknown name is reported with the invalidLinkTypeArg resource text. A null type
          // makes valueOf throw NullPointerException, which this catch does not handle.
          linkType = LinkTypes.valueOf(type);
        }
        catch(IllegalArgumentException ie)
        {
            throw new JspTagException(PTUtility.getSystemData().getResourceString("invalidLinkTypeArg", type));
        }
        String link = "";
        switch(linkType)
        {
	        case CR_SHOW:
	        	link = createCRShowLink(user);
	        	break;
	        case CR_TRANSITION:
	        	link = createTransitionShowLink(user);
	        	break;
	        case TASK_SHOW:
	        	link = createTaskShowLink(user);
	        	break;
	        case OBJECT_SHOW:
	            link = createObjectShowLink(user);
	            break;
	        case SOURCE_DOWNLOAD:
	        	link = createObjectSrcDownloadLink(user);
	        	break;
        }
        
        try {
			pageContext.getOut().print(link);
		} catch (IOException e) {
			// A write failure is rethrown as JspException carrying the IOException as its cause.
			throw new JspException(e);
		}

        return SKIP_BODY;
        
    }
    
    /**
     * The URL is
     * PTweb?ACTION_FLAG=frameset_form&TEMPLATE_FLAG=ProblemTransitionView&token=..&role=..&problem_number=..&crstatus=...
     * The role, crid and text are URL-escaped, while the token is appended as is.
     */
    private String createTransitionShowLink(User user) {
        String chosenFrame = cvid;
        
        if(getUserReportLink(user).equals("false"))
            chosenFrame =  "' + (top == self ? '_self' : '"+ cvid +"') +'";
        
        StringBuilder buffer = new StringBuilder();
        
        buffer.append(PTUtility.getPTweb());
        buffer.append("?");
    	buffer.append("ACTION_FLAG");
    	buffer.append("=");
    	buffer.append("frameset_form");
    	buffer.append("&");
    	buffer.append("TEMPLATE_FLAG");
    	buffer.append("=");
    	buffer.append("ProblemTransitionView");
    	buffer.append("&");
    	buffer.append("token");
    	buffer.append("=");
    	buffer.append(user.getToken());
    	buffer.append("&");
    	buffer.append("role");
    	buffer.append("=");
    	buffer.append(PTUtility.urlEscape(user.getRole()));
    	buffer.append("&");
    	buffer.append("problem_number");
    	buffer.append("=");
    	buffer.append(PTUtility.urlEscape(crid));
    	buffer.append("&");
    	buffer.append("crstatus");
    	buffer.append("=");
    	buffer.append(PTUtility.urlEscape(text));
    	
        StringBuilder href = new StringBuilder();
        String url = buffer.toString();
        
        // The same URL goes in href and in the onclick window.open. Returning false after focus()
        // keeps the browser from also following the href when scripts run.
        href.append("<a ");
        href.append("href=\"");
        href.append(url);
        href.append("\" ");
        href.append("onclick=\"");
        href.append("window.open(");
        href.append("'" + url + "', ");
        href.append("'" + chosenFrame + "', ");
        href.append("'" + PTUtility.getSystemData().GetUserWindowOptions() + "'");
        href.append(").focus(); ");
        href.append("return false;");
        href.append("\" ");
        if(mouseOver != null)href.append("title=\"" + mouseOver + "\"");
        href.append(">");
        href.append(text);
        href.append("</a>");
        
    	return href.toString();
    }
    
    /**
     * A non-empty database selects the database-based LinkGenerator URL, and otherwise the
     * token-based one. text is passed as the id in both cases, and the window target follows the
     * same report-link rule as the transition link.
     */
    private String createCRShowLink(User user) {
		String chosenFrame = cvid;
		
		if(getUserReportLink(user).equals("false"))
			chosenFrame =  "' + (top == self ? '_self' : '"+ cvid +"') +'";		
		String crShowUrl = null;		
        if (database != null && database.length() > 0)
        {
    		crShowUrl = LinkGenerator.buildCrShowFormUrl(text, user.getRole(), database, false);
        }
        else
        {
    		crShowUrl = LinkGenerator.buildCrShowFormUrlWithToken(text, user.getRole(), user.getToken(), false);
        }
        		
		// The escaped user name is appended with a leading '&' after whatever URL LinkGenerator
		// returned.
		crShowUrl = crShowUrl + "&user=" + PTUtility.urlEscape(user.getUserName());		
		StringBuilder buffer = new StringBuilder();
        
        buffer.append("<a ");
        buffer.append("href=\"");
        buffer.append(crShowUrl);
        buffer.append("\" ");
        buffer.append("onclick=\"");
        buffer.append("window.open(");
        buffer.append("'" + crShowUrl + "', ");
        buffer.append("'" + chosenFrame + "', ");
        buffer.append("'" + PTUtility.getSystemData().GetUserWindowOptions() + "'");
        buffer.append(").focus(); ");
        buffer.append("return false;");
        buffer.append("\" ");
        if(mouseOver != null)buffer.append("title=\"" + mouseOver + "\"");
        buffer.append(">");
        buffer.append(text);
        buffer.append("</a>");
		
		return buffer.toString();
	}
    
    
    
    /**
     * This follows the same steps as createCRShowLink, but uses the task URL builders, which also
     * receive fromDBPath. It then appends the integration menu in task mode.
     */
    private String createTaskShowLink(User user) {
	    String chosenFrame = cvid;
		
		if(getUserReportLink(user).equals("false"))
			chosenFrame =  "' + (top == self ? '_self' : '"+ cvid +"') +'";		
		String taskShowUrl = null;		
        if (database != null && database.length() > 0)
        {
        	taskShowUrl = LinkGenerator.buildTaskShowFormUrl(text, user.getRole(), database, fromDBPath, false);
        }
        else
        {
        	taskShowUrl = LinkGenerator.buildTaskShowFormUrlWithToken(text, user.getRole(), user.getToken(), fromDBPath, false);
        }
        		
        taskShowUrl = taskShowUrl + "&user=" + PTUtility.urlEscape(user.getUserName());		
		StringBuilder buffer = new StringBuilder();
        
        buffer.append("<a ");
        buffer.append("href=\"");
        buffer.append(taskShowUrl);
        buffer.append("\" ");
        buffer.append("onclick=\"");
        buffer.append("window.open(");
        buffer.append("'" + taskShowUrl + "', ");
        buffer.append("'" + chosenFrame + "', ");
        buffer.append("'" + PTUtility.getSystemData().GetUserWindowOptions() + "'");
        buffer.append(").focus(); ");
        buffer.append("return false;");
        buffer.append("\" ");
        if(mouseOver != null)buffer.append("title=\"" + mouseOver + "\"");
        buffer.append(">");
        buffer.append(text);
        buffer.append("</a>");
        buffer.append(createCSCMLink(user, false));
		
		return buffer.toString();
	}
    
	/**
	 * The object report URL starts from PTaction rather than PTweb. A non-empty database is sent
	 * as the database parameter, after StringUtils.convertChar with the arguments shown; otherwise
	 * the user's token is sent. The role, cvid, the lbl00208 resource text as REPORT_TITLE and
	 * chosenReport follow.
	 */
	private String createObjectShowLink(User user) {
        String chosenFrame = cvid;
        
        if(getUserReportLink(user).equals("false"))
            chosenFrame =  "' + (top == self ? '_self' : '"+ cvid +"') +'";
        
        StringBuilder buffer = new StringBuilder();
        
        buffer.append(PTUtility.getPTaction());
        buffer.append("?");
    	buffer.append("ACTION_FLAG");
    	buffer.append("=");
    	buffer.append("objectreport");
    	
        if(database != null && database.length() > 0)
        {
            buffer.append("&");
            buffer.append("database");
            buffer.append("=");
            buffer.append(PTUtility.urlEscape(StringUtils.convertChar(database,"\\\\", "|")));
        }
        else
        {
            buffer.append("&");
	    	buffer.append("token");
	    	buffer.append("=");
	    	buffer.append(user.getToken());
        }
        
        buffer.append("&");
    	buffer.append("role");
    	buffer.append("=");
    	buffer.append(PTUtility.urlEscape(user.getRole()));
    	buffer.append("&");
    	buffer.append("cvid");
    	buffer.append("=");
    	buffer.append(PTUtility.urlEscape(cvid));
    	buffer.append("&");
    	buffer.append("REPORT_TITLE");
    	buffer.append("=");
    	buffer.append(PTUtility.urlEscape(PTUtility.getSystemData().getResourceString("lbl00208")));
    	buffer.append("&");
    	buffer.append("CHOSEN_REPORT");
    	buffer.append("=");
    	buffer.append(PTUtility.urlEscape(chosenReport));
        
        // Only null is checked here, so an empty fromDBPath still adds an empty QUERY_DBS
        // parameter.
        if(fromDBPath != null)
        {
            buffer.append("&");
            buffer.append("QUERY_DBS");
            buffer.append("=");
            buffer.append(PTUtility.urlEscape(StringUtils.convertChar(fromDBPath, "\\\\", "|")));
        }
    	// The user name is always appended last, so it comes after QUERY_DBS when that parameter
    	// is present.
    	buffer.append("&user=" + PTUtility.urlEscape(user.getUserName()));
        StringBuilder href = new StringBuilder();
        String url = buffer.toString();
        
        href.append("<a ");
        href.append("href=\"");
        href.append(url);
        href.append("\" ");
        href.append("onclick=\"");
        href.append("window.open(");
        href.append("'" + url + "', ");
        href.append("'" + chosenFrame + "', ");
        href.append("'" + PTUtility.getSystemData().GetUserWindowOptions() + "'");
        href.append(").focus(); ");
        href.append("return false;");
        href.append("\" ");
        if(mouseOver != null)href.append("title=\"" + mouseOver + "\"");
        href.append(">");
        href.append(text);
        href.append("</a>");
        // true selects objectMenu in the integration menu, where the task link passes false for
        // taskMenu.
        href.append(createCSCMLink(user, true));
        
    	return href.toString();

    }
    
    /**
     * Unlike the other links, this one always sends the token, never a database, and adds no user
     * parameter. It opens in a fixed window named related_obj and uses sourceText as its label.
     */
    private String createObjectSrcDownloadLink(User user)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(PTUtility.getPTweb());
        buffer.append("?");
    	buffer.append("ACTION_FLAG");
    	buffer.append("=");
    	buffer.append("object_show_form");
    	buffer.append("&");
    	buffer.append("TEMPLATE_FLAG");
    	buffer.append("=");
		if(attachmentName != null)
			buffer.append("DownloadAttachment");
		else
			buffer.append("DownloadObject");
    	buffer.append("&");
    	buffer.append("RELATION_NAME");
    	buffer.append("="); 
    	buffer.append("attachment");
    	buffer.append("&");
    	buffer.append("token");
    	buffer.append("=");
    	buffer.append(user.getToken());
    	buffer.append("&");
    	buffer.append("role");
    	buffer.append("=");
    	buffer.append(PTUtility.urlEscape(user.getRole()));
    	buffer.append("&");
    	buffer.append("cvid");
    	buffer.append("=");
    	buffer.append(PTUtility.urlEscape(cvid));



        // fromDBPath is sent here as from_db_path, where the object report calls the same value
        // QUERY_DBS.
        if(fromDBPath != null)
        {
        	buffer.append("&");
        	buffer.append("from_db_path");
        	buffer.append("=");
            buffer.append(PTUtility.urlEscape(StringUtils.convertChar(fromDBPath, "\\\\", "|")));
        }
        StringBuilder href = new StringBuilder();
        String url = buffer.toString();
        
        href.append("<a ");
        href.append("href=\"");
        href.append(url);
        href.append("\" ");
        href.append("onclick=\"");
        href.append("window.open(");
        href.append("'" + url + "', ");
        href.append("'" + "related_obj" + "', ");
        if(attachmentName != null)
        	href.append("'" + PTUtility.getSystemData().GetFileDownloadWindowOptions() + "'");
        else
            href.append("'" + PTUtility.getSystemData().GetUserWindowOptions() + "'");        	
    	href.append(").focus(); ");
        href.append("return false;");
        href.append("\" ");
        if(mouseOver != null)href.append("title=\"" + mouseOver + "\"");
        href.append(">");
        href.append(sourceText);
        href.append("</a>");
    	
    	return href.toString();
    	
    }
    
    /**
     * Seeds the table with an empty string under USER_REPORT_LINK, then lets UserPreferenceMgr
     * fill it. A false return gives "false", so callers build the top == self frame expression. If
     * the call succeeds without changing the entry, "" is returned and callers use cvid directly.
     */
    private String getUserReportLink(User user)
    {
		Hashtable linkType = new Hashtable();
		linkType.put(USER_REPORT_LINK, "");
		if(!UserPreferenceMgr.getUserLdapInfoCached(user.getUserName(), user.getToken(), linkType)){
			return "false";
		}
		else
		{
			return (String)linkType.get(USER_REPORT_LINK); 
		}
    }
    
	/**
	 * Returns an empty string unless PTUtility.canDisplayApplet(user) holds and showCmMenu is
	 * true. Otherwise it returns an image anchor whose mouse-over calls DropDownMenu with the menu
	 * name, the user's database, cvid and the context database. Both database names must be
	 * non-null here, since replaceAll is called on them.
	 */
	private String createCSCMLink(User user, boolean showObject)
	{
		StringBuilder integUrl=new StringBuilder();
    	String db=user.getDatabase();
    	String activeObjectDb = user.getContextDatabase();
    	
    	if(PTUtility.canDisplayApplet(user) && showCmMenu)
    	{
        	integUrl.append("<A HREF='' ONCLICK='return false' ONMOUSEOVER='DropDownMenu(this, event,");

    		if (showObject)
    			integUrl.append("objectMenu,");
	        else
	            integUrl.append("taskMenu,");

	        // In regex form, "\\\\" matches one backslash and the replacement "\\\\\\\\" writes
	        // two. So a\b becomes a\\b and stays a literal backslash inside the quoted script
	        // argument.
	        String encDb = db.replaceAll("\\\\", "\\\\\\\\");
	        
	        integUrl.append("\""+encDb+"\",");
	
	        // cvid is inserted unquoted, so the menu script receives it as a bare expression
	        // rather than a string.
	        integUrl.append(cvid + ",");
			
			// add the context database
	        String escActiveDbNames = activeObjectDb.replaceAll("\\\\", "\\\\\\\\");
	        integUrl.append("\"" + escActiveDbNames + "\"");
	        // ONMOUSEOUT calls DelayHideMenu to close the menu opened by the mouse-over.
	        integUrl.append(")' ONMOUSEOUT='DelayHideMenu()'> <IMG SRC='");
	        integUrl.append(PTUtility.getPTImages()+"integrationMenu.gif");
	        integUrl.append("' BORDER=0 VALIGN=middle></A>");
    	}
        return integUrl.toString();
	}

}
