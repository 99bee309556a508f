package com.torlavex.cs.wslet;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.report.Placeholder;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Includes files from the include directory. If any SUB_ or CCM_FORM parameter is present, each
 * file has its substitution keys replaced before template parsing. Otherwise the files are
 * concatenated and parsed as they are.
 */
public class PTInclude
	extends Wslet
{
	private ContextData contextData;
	/**
	 * Hashtable rejects null keys and values, so every value put here must be non-null.
	 */
	private Map<String, String> substitutions = new Hashtable<String, String>();
	private static final Logger log = Logger.getLogger( PTInclude.class );

	private static final String INTEGRATION_APPLET_ONLY = "INTEGRATION_APPLET_ONLY";
	private static final String SUB_USE_FORM_TOKEN = "SUB_USE_FORM_TOKEN";
	private static final String SUB_LABEL_RESOURCE = "SUB_LABEL_RESOURCE";

	/* (non-Javadoc)
	 * @see com.torlavex.cs.wslet.Wslet#doRun()
	 */
	@Override
	public String doRun() {
		PTError error = ( PTError ) this.getGlobalParam( "PT_ERROR");
		if (error == null || error.isFatalError()) {
			return null;
		}

		// context data
		this.contextData = ( ContextData ) this.getGlobalParam( "CONTEXT_DATA");
		// An empty context data is treated as absent, so attribute properties keep their defaults.
		if (this.contextData != null && this.contextData.size() == 0) {
			this.contextData = null;
		}

		// check if this file can be seen from Integration Studio
		// only. If not, return nothing.
		boolean integrationAppletOnly = this.getLocalParam( INTEGRATION_APPLET_ONLY) != null;
		if (integrationAppletOnly) {
			if (!this.displayApplet()) {
				return "";
			}
		}
		// This must be removed before the file loops below. They treat every remaining local
		// parameter without SUB_ as a file name under the include directory.
		this.removeLocalParam( INTEGRATION_APPLET_ONLY); // we don't want to include it in the substitution table

		// if we have "submit" form parameter local parameter, make it
		// global so local "replace" wslets can see it
		String submitFormParam = (String) this.getLocalParam( "SUB_TYPE_OF_FORM");
		if (submitFormParam != null) {
			// Published globally before the substitution loop, so it reaches wslets that read only
			// global params.
			this.addGlobalParam( "SUB_TYPE_OF_FORM", submitFormParam);
		}
		String depCheck = (String) this.getLocalParam( "SUB_DEP_CHECK" );		// dependency check
		if( depCheck != null )
			this.addGlobalParam( "SUB_DEP_CHECK", depCheck );


		// put this value in a local variable since it may have to be
		// converted to the resource string AND it is used
		// below to set or remove the SUB_LABEL substitution.
		String mySubLabel = (String) this.getLocalParam("SUB_LABEL");
		String subLabelResource = (String) this.getLocalParam(SUB_LABEL_RESOURCE);
		if ( subLabelResource != null )
		{
			// The resource string replaces the raw SUB_LABEL. It is applied after the substitution
			// loop, so it wins over the raw value the loop copies.
			mySubLabel = PTUtility.getSystemData().getResourceString( subLabelResource );
		}

		// figure out if the context data is read-only, required or
		// optional
		String readOnlyString = "false";
		String requiredString = "false";
		String optionalString = "true";
		String hasSubmitContentString = "false";
		String attributeName = (String) this.getLocalParam("SUB_ATTR");
		if(attributeName != null) {
			// use context data to figure out whether the form attribute
			// is to be readonly, required or optional.
			if (this.contextData != null) {
				FormAttribute contextDataItem = this.contextData.getContextDataAttribute(attributeName);
				if (contextDataItem != null) {
					log.debug("Found attribute in context data: " + contextDataItem);
					readOnlyString = contextDataItem.isReadOnly();
					requiredString = contextDataItem.isRequired();
					optionalString = contextDataItem.isOptional();
					// The flag is "true" only when the form type is exactly "SUBMIT" and the
					// attribute already has a value.
					if( "SUBMIT".equals(submitFormParam) && contextDataItem.hasValue() )
						hasSubmitContentString = "true";
				}
				else {
					log.debug("Did not find attribute in context data: " + attributeName);
				}
			}
			else {
				log.debug("No context data in which to find attribute properties for: " + attributeName);
			}
		}
		// These are defaults. The loop below runs later, so explicit local SUB_IS_READONLY,
		// SUB_REQUIRED, SUB_OPTIONAL or SUB_IS_MODIFIABLE parameters overwrite them in both
		// tables.
		this.substitutions.put("SUB_IS_READONLY", readOnlyString);
		this.addGlobalParam( "SUB_IS_READONLY", readOnlyString);
		this.substitutions.put("SUB_REQUIRED", requiredString);
		this.addGlobalParam( "SUB_REQUIRED", requiredString);
		this.substitutions.put("SUB_OPTIONAL", optionalString);
		this.addGlobalParam( "SUB_OPTIONAL", optionalString);
		this.substitutions.put("SUB_IS_MODIFIABLE", Boolean.toString(true));
		this.addGlobalParam( "SUB_IS_MODIFIABLE", "true");
		this.substitutions.put( "SUB_HAS_SUBMIT_CONTENT", hasSubmitContentString );
		// Boolean.valueOf gives true only for "true", ignoring case. A missing or any other value
		// becomes "false".
		String useFormToken = Boolean.valueOf( (String) this.getLocalParam( SUB_USE_FORM_TOKEN )).toString();
		this.substitutions.put( SUB_USE_FORM_TOKEN, useFormToken);
		this.addGlobalParam( SUB_USE_FORM_TOKEN, useFormToken );

		// loop through all the local params set by the other wslets
		boolean isSubParameterPresent = false;
		for (Enumeration subs = this.enumLocalParams(); subs.hasMoreElements();) {
			String key = (String)subs.nextElement();
			// seek all params containing SUB_ and the CCM_FORM parameter
			if (key.indexOf("SUB_") >= 0 || key.equals("CCM_FORM")) {
				isSubParameterPresent = true;
				String value = (String)this.getLocalParam(key);
				// finally, put the parameter into the table.
				this.substitutions.put(key, value);

				// while we're at it, copy into global params
				if(key.equals("SUB_IS_READONLY") ||
				   key.equals("SUB_REQUIRED") ||
				   key.equals("SUB_OPTIONAL") ||
				   key.equals("SUB_IS_MODIFIABLE") ||
				   key.equals("SUB_ATTR")) {
					this.addGlobalParam(key, value);
				}
			}
		}

		// now add in SUB_ATTR_LITERAL if we have SUB_ATTR
		this.addSubAttrLiteral(this.substitutions);

		// handle SUB_LABEL
		if (mySubLabel != null) {
			this.substitutions.put("SUB_LABEL", mySubLabel);
			this.addGlobalParam( "SUB_LABEL", mySubLabel );
		}
		else {
			// This stops a label already present in global params from reaching this include's
			// template.
			this.removeGlobalParam( "SUB_LABEL");
		}

		// A single SUB_ or CCM_FORM parameter switches every listed file to substitution mode.
		if (isSubParameterPresent) {
			return this.parseForms(error);
		}
		else {
			return this.parseFiles(error);
		}
	}

	/**
	 * Returns true if the active user can display the integration applet
	 */
	private boolean displayApplet(){
		String tokenID = null;
		CcmApi api = null;
		UserInfo ui = null;
		try{
			tokenID =  ( String ) this.getGlobalParam( "token");
			api = new CcmApi();
			ui = api.GetActiveUserInfo(tokenID);
		}catch(Exception e){
			return false;
		}
		return PTUtility.canDisplayApplet(ui);
	}

	/**
	 * Adds the substitution list element SUB_ATTR_LITERAL.  This
	 * needs to be in human-readable form.
	 *
	 * @param substitutionList Hash table for substitution parameters
	 */
	private void addSubAttrLiteral(Map substitutionList) {
		// add in SUB_ATTR_LITERAL if we have SUB_ATTR
		String subAttrAlias = (String)substitutionList.get("SUB_ATTR");
		if(subAttrAlias != null) {
			Placeholder placeholder = (Placeholder)this.getGlobalParam("PLACEHOLDER");
			String subAttrLiteral = subAttrAlias;
			if(placeholder != null && placeholder.isAttributeBased()) {
				subAttrLiteral = placeholder.getAttributeOrType();
			}
			substitutionList.put("SUB_ATTR_LITERAL", subAttrLiteral);
		}
	}

	/**
	 * Parses a set of files, appends to one another, and returns the
	 * result string.
	 *
	 * @param error PTError object to which any failures can be appended
	 *
	 * @return The substituted text
	 */
	private String parseFiles(PTError error) {
		// Every local parameter is read as a file name relative to the include directory. Files
		// are joined in enumeration order, each followed by a line separator. One missing or
		// unreadable file aborts the whole include with null.
		StringBuilder html = new StringBuilder();
		// cycle through the files identified by the wslet
		for (Enumeration e = this.enumLocalParams(); e.hasMoreElements();) {
			String localParam = (String)e.nextElement();
			String physFileName = PTUtility.getIncludeDir() + localParam;
			// read the file if it exists
			File file = new File(physFileName);
			if(!file.exists() || !file.canRead()) {
				log.error("File does not exist or cannot be read: " + physFileName);
				error.setGeneralError("Unable to load specified format.");
				return null;
			}
			String fileContents = PackageInstaller.ReadFile(physFileName, false);
			html.append(fileContents);
			html.append(PTUtility.Line_Separator);
		}
		return this.parseBuffer(html, error);
	}

	/**
	 * Satisfies the tokens in a buffer of text (html) identified by
	 * the substitution Hashtable SUBTITUTIONS
	 *
	 * @param error PTError object to which any failures can be appended
	 *
	 * @return The substituted text
	 */
	private String parseForms(PTError error) {
		// the substitution list may not have all the parameters of a
		// certain file.  however, they may have the parameters that
		// another file has.  therefore, don't be concerned about
		// there being extra keys.

		StringBuilder html = new StringBuilder();
		List<String> keys = new ArrayList <String>(this.substitutions.keySet());

		// sort in reverse order since we need to replace longer keys
		// first in case one contains the other (e.g. SUB_ATTR_LITERAL
		// and SUB_ATTR).
		Collections.sort(keys, Collections.reverseOrder());

		// if attr_controls file, use the cached TemplateParser and return
		boolean enableCache = PTUtility.getSystemData().getCacheAttributeControls();

		// cycle through the files identified by the wslet
		for (Enumeration e = enumLocalParams(); e.hasMoreElements();) {
			String localParamKey = (String)e.nextElement();

			// ignore key names containing SUB_ (substitution
			// parameters) and CCM_FORM.
			if (localParamKey.indexOf("SUB_") < 0 && !localParamKey.equals("CCM_FORM")) {
				// if we are caching the report format files
				// and this is an attr_controls file,
				// we can short circuit and return immediately.
				if (enableCache && localParamKey.startsWith("attr_controls")) {
					// if we have already pulled and parsed this file
					if (ServiceLocator.attributeControlCache().containsTemplateParser(localParamKey, this.substitutions)) {
						return this.expandTemplateParser(ServiceLocator.attributeControlCache().get(localParamKey, this.substitutions), error);
					}
				}

				String filePath = PTUtility.getIncludeDir() + localParamKey;

				File file = new File(filePath);

				if (!file.exists() || !file.canRead()) {
					log.error("File does not exist or cannot be read: " + filePath);
					error.setGeneralError("Unable to load specified format.");
					return null;
				}
				String txtBuffer = PackageInstaller.ReadFile(filePath, false);

				// cycle through the list : key=param, value=value
				for (String subKey : keys) {
					// replace every instance of @key in the buffer
					// with value
					txtBuffer = PTUtility.substitute(txtBuffer, subKey, this.substitutions.get(subKey));
				}
				html.append(txtBuffer);
				html.append(PTUtility.Line_Separator);
				// On the uncached path, the first attr_controls file also ends the loop. Only its
				// own substituted text is parsed and cached.
				if (enableCache && localParamKey.startsWith("attr_controls")) {
					// early return to evaluate template parser
					return this.parseAndCache(localParamKey, txtBuffer, error);
				}
			}
		}
		return this.parseBuffer(html, error);
	}

	/**
	 * Satisfies the tokens in a buffer of text (html) identified by
	 * the substitution parameters set elsewhere in the document.
	 *
	 * @param html Text to evaluate
	 * @param error PTError object to which any failures can be appended
	 *
	 * @return The substituted text
	 */
	private String parseBuffer(StringBuilder html, PTError error) {
		// With no files there is nothing to parse, and the parser is not run.
		if (html == null || html.length() == 0) {
			return "";
		}
		// parse
		String result = null;
		try {
			// The template is evaluated against global params, not the substitution table. That is
			// why the values above are copied into globals.
			result = new TemplateParser().evaluate(convertGlobalParamsToParamTable(), html.toString());
		}
		catch (WsletException we) {
			log.error(we.toString());
			error.setGeneralError("Failed to parse the included file");
		}
		// Null after a parse failure, with the general error already set.
		return result;
	}

	/**
	 * Pre-parsed/cached files undergo final 'expansion' here, rather
	 * than the complete, 'from-scratch' evaluation in
	 * parseBuffer().
	 *
	 * @param parser Previously parsed instance of TemplateParser
	 * @param error PTError object to which any failures can be appended
	 *
	 * @return The substituted text
	 */
	private String expandTemplateParser(TemplateParser parser, PTError error) {
		// expand previously parsed template
		String result = null;
		try {
			result = parser.expand(convertGlobalParamsToParamTable());
		}
		catch (WsletException we) {
			log.error(we.toString());
			error.setGeneralError("Failed to parse the included file");
		}
		return result;
	}

	/**
	 * Fetches all global params from the wslet and returns a Hashtable
	 * with these key/values.
	 *
	 * @return param and value pairs
	 */
	private Hashtable convertGlobalParamsToParamTable() {
		// This is a snapshot taken at call time. Hashtable rejects null values, so a null global
		// param would throw here.
		Hashtable paramTable = new Hashtable();
		// put global params in table
		for (Enumeration params = this.enumGlobalParams(); params.hasMoreElements();) {
			String key = (String)params.nextElement();
			Object param = this.getGlobalParam(key);
			paramTable.put(key, param);
		}
		return paramTable;
	}

	/**
	 * parses the buffer and caches the parsed TemplateParser instance.
	 * This method performs the final substitution before returning.
	 *
	 * @param fileName Name of the 'parsed' file
	 * @param buffer input text to parse
	 * @param error PTError object to which any failures can be appended
	 *
	 * @return The substituted text
	 */
	private String parseAndCache(String fileName, String buffer, PTError error) {
		TemplateParser parser = new TemplateParser();
		try {
			parser.parse(buffer);
		}
		catch (WsletException we) {
			log.error(we.toString());
			error.setGeneralError("Failed to parse the included file");
			return null;
		}
		// Only a successfully parsed template is cached; a parse failure leaves the cache
		// unchanged.
		ServiceLocator.attributeControlCache().addToCache(fileName, this.substitutions, parser);
		return this.expandTemplateParser(parser, error);
	}
}
