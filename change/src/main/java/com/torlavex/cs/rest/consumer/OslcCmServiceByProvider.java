/*
 * Reads the OSLC change management service description of a friend server and collects its
 * selection and creation dialogs. getAService looks up the friend for a URL and GETs the document
 * at serviceUri through the OAuth requester. For each oslc_cm:changeRequests child of the root, it
 * hands the selection and creation dialog elements to the two parse methods, which build Dialog
 * objects and append them to the shared dialogs list. serviceUri must be set, through the
 * constructor or the setter, before getAService is called.
 */
package com.torlavex.cs.rest.consumer;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.oauth.OAuthFriend;
import com.torlavex.cs.oauth.OAuthHttpRequester;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ServiceLocator;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.oauth.http.HttpResponseMessage;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Version("%full_filespec: OslcCmServiceByProvider.java,2:java:W#1 %")
public class OslcCmServiceByProvider
{
    private static final Logger log = Logger.getLogger(OslcCmServiceByProvider.class);

    private String serviceName = null;

    private String serviceUri = null;

    /**
     * Only ever appended to: getAService never clears it, so a second call on the same object adds
     * the dialogs again.
     */
    private List<Dialog> dialogs = null;

    /**
     * dc:title is read as a child element of a dialog, while the height, width and default names
     * are matched against attributes of the dialog element itself.
     */
    private String DIALOG_LABEL = "dc:title";

    private String DIALOG_HEIGHT = "oslc_cm:hintHeight";

    private String DIALOG_WIDTH = "oslc_cm:hintWidth";

    private String DIALOG_URL = "oslc_cm:url";

    private String DIALOG_DEFAULT = "oslc_cm:default";

    private String OSLC_CHANGE_REQUESTS = "oslc_cm:changeRequests";

    public OslcCmServiceByProvider()
    {
        dialogs = new ArrayList<Dialog>();
    }

    public OslcCmServiceByProvider(String serviceName, String serviceUri)
    {
        this.serviceName = serviceName;
        this.serviceUri = serviceUri;
        dialogs = new ArrayList<Dialog>();
    }

    public String getServiceName()
	{
		return serviceName;
	}

	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	public String getServiceUri()
	{
		return serviceUri;
	}

	public void setServiceUri(String serviceUri)
	{
		this.serviceUri = serviceUri;
	}

	public List<Dialog> getDialogs()
	{
		return dialogs;
	}

	public void setDialogs(List<Dialog> dialogs)
	{
		this.dialogs = dialogs;
	}

	/**
	 * The url argument only selects the friend server; the document comes from this.serviceUri,
	 * and a null serviceUri makes new URI throw. Errors are logged with url and rethrown, and the
	 * method returns this so calls can be chained.
	 */
	public OslcCmServiceByProvider getAService(UserInfo userInfo, String url) throws Exception
    {
        OAuthHttpRequester requester = ServiceLocator.oauthHttpRequester();

        try
        {
            URI friendUri = new URI(url);
            OAuthFriend friend = ServiceLocator.oauthFriendService().getFriendForNonExactUrl(friendUri);

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Accept", "application/rdf+xml,application/xml");
            HttpResponseMessage responseMsg = requester.doGetForFriend(userInfo, friend, new URI(this.serviceUri), headers);
            InputStream pubXml = responseMsg.getBody();
            
            Document document = XmlMgrBase.loadDocument(pubXml);
            Node root = document.getDocumentElement();
            
            NodeList nList = root.getChildNodes();
            // Only direct children of the root are examined.
            for (int i = 0; i < nList.getLength(); i++)
            {
                Node node = nList.item(i);
                if (node.getNodeName().equals(OSLC_CHANGE_REQUESTS))
                {
                    // Selection dialogs are added before creation dialogs, so for each
                    // changeRequests element the list holds its selection dialogs first.
                    NodeList nodeList = XmlMgrBase.getChildElementsByTagName(node, "oslc_cm:creationDialog");
                    parseSelectionDialogs(XmlMgrBase.getChildElementsByTagName(node, "oslc_cm:selectionDialog"));
                    parseCreationDialogs(nodeList);
                }
            }
        }
        catch (Exception e)
        {
            log.error("Unable to get the service from the friend server: " + url);
            throw e;
        }

        return this;
    }

    /**
     * Builds a selection Dialog for each element node. The label is oslc_cm:label, else dc:title,
     * else empty, and a missing oslc_cm:url becomes an empty string rather than null.
     */
    private void parseSelectionDialogs(NodeList nodeList)
    {
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Node dialogNode = nodeList.item(i);
            if (dialogNode.getNodeType() == Node.ELEMENT_NODE)
            {
                Dialog dialog = new Dialog();
                dialog.setSelection(true);

                String label = XmlMgrBase.getChildElementValue(dialogNode, "oslc_cm:label");
                label = (label != null) ? label : getTitle(dialogNode);
                dialog.setLabel(label);

                String uri = XmlMgrBase.getChildElementValue(dialogNode, "oslc_cm:url");
                dialog.setDialogUri((uri != null) ? uri : "");

                parseAttributes(dialogNode, dialog);

                dialogs.add(dialog);
            }
        }
    }

    /**
     * Same as parseSelectionDialogs, but marks each dialog as a creation dialog.
     */
    private void parseCreationDialogs(NodeList nodeList)
    {
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Node dialogNode = nodeList.item(i);
            if (dialogNode.getNodeType() == Node.ELEMENT_NODE)
            {
                Dialog dialog = new Dialog();
                dialog.setSelection(false);

                String label = XmlMgrBase.getChildElementValue(dialogNode, "oslc_cm:label");
                label = (label != null) ? label : getTitle(dialogNode);
                dialog.setLabel(label);

                String uri = XmlMgrBase.getChildElementValue(dialogNode, "oslc_cm:url");
                dialog.setDialogUri((uri != null) ? uri : "");

                parseAttributes(dialogNode, dialog);

                dialogs.add(dialog);
            }
        }
    }
    
    /**
     * Falls back to an empty string, so a parsed dialog's label is never null.
     */
    private String getTitle(Node nodeList)
    {
        String title = XmlMgrBase.getChildElementValue(nodeList, DIALOG_LABEL);
        return (title != null) ? title : "";
    }

    /**
     * Height and width are copied as raw strings, unparsed. Default uses Boolean.parseBoolean, so
     * only true in any letter case sets it; values such as 1 or yes leave it false. Attributes
     * missing from the element leave the fields at null or false.
     */
    private void parseAttributes(Node dialogNode, Dialog dialog)
    {
        NamedNodeMap attr = dialogNode.getAttributes();
        for (int i = 0; i < attr.getLength(); i++)
        {
            Node currentNode = attr.item(i);

            if (currentNode.getNodeName().equals(DIALOG_HEIGHT))
            {
                dialog.setDialogHeight(currentNode.getNodeValue());
            }
            else if (currentNode.getNodeName().equals(DIALOG_WIDTH))
            {
                dialog.setDialogWidth(currentNode.getNodeValue());
            }
            else if (currentNode.getNodeName().equals(DIALOG_DEFAULT))
            {
                dialog.setDefaultDialog(Boolean.parseBoolean(currentNode.getNodeValue()));
            }
        }
    }

    /**
     * A non-static inner class: each Dialog holds a reference to the OslcCmServiceByProvider that
     * created it, and code outside this package cannot construct one because both constructors are
     * package-private.
     */
    @SuppressWarnings("unused")
    public class Dialog
    {
        private String label;

        private String dialogUri;

        private boolean isSelection;

        private String dialogHeight;

        private String dialogWidth;

        private boolean defaultDialog;

        Dialog()
        {
        }

        /**
         * Sets every field at once; the parse methods use the empty constructor and setters
         * instead.
         */
        Dialog(String label, String uri, boolean isSelection, String height, String width, boolean defaultDialog)
        {
            this.label = label;
            this.dialogUri = uri;
            this.isSelection = isSelection;
            this.dialogHeight = height;
            this.dialogWidth = width;
            this.defaultDialog = defaultDialog;
        }

        public String getLabel()
		{
			return label;
		}

		public void setLabel(String label)
		{
			this.label = label;
		}

		public String getDialogUri()
		{
			return dialogUri;
		}

		public void setDialogUri(String dialogUri)
		{
			this.dialogUri = dialogUri;
		}

		public boolean isSelection()
		{
			return isSelection;
		}

		public void setSelection(boolean isSelection)
		{
			this.isSelection = isSelection;
		}

		public String getDialogHeight()
		{
			return dialogHeight;
		}

		public void setDialogHeight(String dialogHeight)
		{
			this.dialogHeight = dialogHeight;
		}

		public String getDialogWidth()
		{
			return dialogWidth;
		}

		public void setDialogWidth(String dialogWidth)
		{
			this.dialogWidth = dialogWidth;
		}

		public boolean isDefaultDialog()
		{
			return defaultDialog;
		}

		public void setDefaultDialog(boolean defaultDialog)
		{
			this.defaultDialog = defaultDialog;
		}
	}
}
