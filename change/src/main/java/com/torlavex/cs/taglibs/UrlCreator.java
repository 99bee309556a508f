/*
 * Prints a URL path chosen by the webResource attribute. The setter upper-cases the attribute,
 * doStartTag matches it to a WebResources constant, and that constant's getUrlResource result is
 * written to the page. An unknown name produces a localized error, and other failures are rethrown
 * with only their message.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cs.util.PTUtility;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Prints url-related information.
 */
public class UrlCreator extends TagSupport {
	private static final long serialVersionUID = 1L;
	
	/*
	 * Types of web resources retrieved by this class.
	 */
	enum WebResources {
		BASEURL{
			public String getUrlResource() {
				return PTUtility.getUrlVir();
			}
		},
		IMAGES{
			public String getUrlResource() {
				return PTUtility.getImages();
			}
		},
		PTACTION{
			public String getUrlResource() {
				return PTUtility.getPTaction();
			}
		},
		PTADMINACTION{
			public String getUrlResource() {
				return PTUtility.getPTAdminAction();
			}
		},
		PTIMAGES{
			public String getUrlResource() {
				return PTUtility.getPTImages();
			}
		},
		PTWEB{
			public String getUrlResource() {
				return PTUtility.getPTweb();
			}
		},
		RELATIONSHIPIMAGES{
			public String getUrlResource() {
				return PTUtility.getRelationshipImages();
			}
		},
		TRAPEZE{
			public String getUrlResource() {
				return PTUtility.getTrapeze();
			}
		},
		WSFILES{
			public String getUrlResource() {
				return PTUtility.getWsFiles();
			}
		},
		WSUPDATE{
			public String getUrlResource() {
				return PTUtility.getWsUpdate();
			}
		},
		JS {
			public String getUrlResource() {
				return PTUtility.getJsUrl();
			}
		};
		
		/**
		 * Each constant above overrides this, so the empty-string default is not returned by any
		 * of them.
		 */
		public String getUrlResource() {
			return "";
		}
	};

	private String webResource;
	
	public void setWebResource(String webResource) 
	       { this.webResource = webResource.toUpperCase(); }
	
	public int doStartTag() throws JspTagException {
		try {
			// valueOf is case-sensitive, which is why the setter upper-cases; for example
			// "ptImages" becomes PTIMAGES. If the attribute was never set, valueOf receives null
			// and throws NullPointerException, which reaches the generic handler.
			WebResources webResource = WebResources.valueOf(this.webResource);
			pageContext.getOut().print(webResource.getUrlResource());
			return SKIP_BODY;
		} catch (IllegalArgumentException e) {
			// The local enum variable is out of scope here, so this is the field holding the
			// upper-cased text.
			String errorText = PTUtility.getSystemData().getResourceString(
					"invalidWebResourceArg", webResource);
			throw new JspTagException(errorText);
		} catch (Exception e) {
			throw new JspTagException(e.getMessage());
		}		
	}
}
