/*
 * Turns a chosen report configuration into a tree of QueryData and QueryItem results. performQuery
 * unpacks the caller's parameter table and falls back to a base report when verification fails.
 * performTopLevelQuery then runs a CVID lookup, a standard query or a per-task-database fan-out,
 * filters rows through ACL read security, converts them into QueryItems, fills mirrored attributes
 * and hands off to performSubQuery, which walks one configured relation level per call.
 * Multi-database and relationship queries run as Callables on the shared thread pool and are
 * gathered through futures. Failures and offline databases go to the PTError given to the
 * constructor, and the LongRequest is polled for cancellation and fed progress counts.
 */
package com.torlavex.cs.report;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.acl.CrAclParser;
import com.torlavex.cs.acl.ObjectAclParser;
import com.torlavex.cs.acl.TaskAclParser;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.MirroredAttribute;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.dynamicroles.ProjectsUtils;
import com.torlavex.cs.internal.services.RuntimeConnectException;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.internal.services.types.QueryResultAttributeBean;
import com.torlavex.cs.internal.services.types.QueryResultBean;
import com.torlavex.cs.internal.services.types.QueryResultItemBean;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.scripting.Attribute;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ScriptingObject;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StopWatch;
import com.torlavex.cs.util.date.DateUtils;

import java.net.ConnectException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

@Version("%full_filespec: QueryRunner.java,61.1.5:java:W#1 %")
class QueryRunner
{
	private static final Logger log = Logger.getLogger( QueryRunner.class );
	
	/**
	 * Shared error sink that the caller reads after performQuery. Error codes, empty-result and
	 * max-query conditions and offline database names are recorded here. The worker Callables give
	 * their DatabaseAccess objects a fresh PTError instead of this one.
	 */
	private final PTError ptError;
	
	/**
	 * Function-call prefixes searched for with indexOf or contains in the raw query string to pick
	 * a special query path. The trailing parenthesis means only the call form matches:
	 * 'is_attachment_of(' matches is_attachment_of('x') but not a bare word.
	 */
	private static final String IS_ASSOSICATED_TASK_OF = "is_associated_task_of(";
	private static final String HAS_ASSOCIATED_TASK = "has_associated_task(";
	private static final String IS_ASSOCIATED_CV_OF = "is_associated_cv_of(";
	private static final String IS_ATTACHMENT_OF = "is_attachment_of(";
	/**
	 * Stands in for an empty mirrored value when values are joined with a delimiter, so each
	 * related item keeps a visible position in the joined text.
	 */
	private static final String BLANK_VALUE = "_BLANK_";
	
	
	QueryRunner( PTError ptError )
	{
		this.ptError = ptError;
	}
	
	
	/**
	 * Expects token, CHOSEN_REPORT, USER_CONFIG as a ConfigFile, and REPORT_CONFIG_TYPE and
	 * QUERY_CONFIG_TYPE as numeric strings, plus the values copied into QueryData below. Returns
	 * null when no usable report entry exists, when the request is cancelled, or when the
	 * top-level query fails, leaving the reason in ptError. Returns a QueryData with query error 1
	 * when copying the fields throws. subreportsOnly stops after the top-level query.
	 */
	QueryData performQuery( LongRequest request, String session, Hashtable table, boolean subreportsOnly )
	{
		// reclaim the values sent in my parameter table
		String token = (String) table.get( "token" );
		String topReportName = (String) table.get( "CHOSEN_REPORT" );
		ConfigFile configFile = (ConfigFile) table.get( "USER_CONFIG" );
		
		// These parses sit outside the try block, so a missing or non-numeric type string escapes
		// as a NumberFormatException rather than becoming a query error.
		int reportType = Integer.parseInt( (String) table.get( "REPORT_CONFIG_TYPE" ) );
		
		int queryType = Integer.parseInt( (String) table.get( "QUERY_CONFIG_TYPE" ) );
		
		// Fetched before verification because the fallback below needs this entry's base name.
		ConfigEntry configEntry = configFile.GetRelReportEntry( topReportName );
		
		 // check the integerity of the report we are reporting on
		if( !configFile.verifyReport( topReportName, token, this.ptError ) )
		{
			log.debug( "QueryRunner: performQuery: Failed to verify report: " + topReportName );
			// A report that fails verification is replaced by its base report when one is named.
			// The replacement is looked up with the same token and report type, and a null lookup
			// ends the query with error code 5 and the java0254 message.
			if( configEntry.GetBaseName().length() > 0 )
			{
				log.debug( "QueryRunner: performQuery: Using base report '" + configEntry.GetBaseName() + "' instead of '" + topReportName + "'" );
				configEntry = PTUtility.getSystemData().GetRelReportItem( configEntry.GetBaseName(), (String) table.get( "token" ), reportType, this.ptError );
				if( configEntry == null )
				{
					log.debug( "QueryRunner: performQuery: Invalid base report to use for '" + topReportName + "'" );
					this.ptError.setErrorCode( 5 );
					this.ptError.appendMessage( PTUtility.getSystemData().getResourceString( "java0254", topReportName ) );
					return null;
				}
			}
			else
			{
				log.debug( "QueryRunner: performQuery: No base report to use for '" + topReportName + "'" );
				this.ptError.setErrorCode( 5 );
				this.ptError.appendMessage( PTUtility.getSystemData().getResourceString( "java0254", topReportName ) );
				return null;
			}
		}
		
		QueryData queryData = new QueryData();
		
		// set the data fields
		try 
		{
			queryData.setQueryError( 0 );
			queryData.setQueryErrorMessage( "" );
			queryData.setRole( (String) table.get( "role" ) );
			queryData.setToken( token );
			queryData.setTimestamp( (String) table.get( "timestamp" ) );
			queryData.setUser( (String) table.get( "user" ) );
			queryData.setReportName( configEntry.GetName() );
			// Reads CHOSEN_REPORT again rather than configEntry. After a base-report fallback the
			// top report name therefore keeps the requested name, while the report name above
			// holds the base entry's name.
			queryData.setTopReportName( (String) table.get( "CHOSEN_REPORT" ) );
			queryData.setReportFormat( configEntry.GetExportForm() );
			queryData.setQueryName( (String) table.get( "CHOSEN_QUERY" ) );
			queryData.setOriginalQueryString( (String) table.get( "ORIGINAL_QUERY_STRING" ) );
			queryData.setQueryString( (String) table.get( "QUERY_STRING" ) );
			queryData.setTitle( (String) table.get( "REPORT_TITLE" ) );
			queryData.retReportParams( (Vector) table.get( "REPORT_PARAMS" ) );
			queryData.setCVIDList( (CV[]) table.get( "CVID_LIST" ) );
			queryData.setIncrementSize( (String) table.get( "INCREMENT_SIZE" ) );
			queryData.setDatabase( session );
			queryData.setReportConfigType( reportType );
			queryData.setQueryConfigType( queryType );
			queryData.setConfigFile( configFile );
			
			// If the base type or definition cannot be read, -1 and an empty definition are
			// stored. performTopLevelQuery overwrites both whenever relation 0 is configured.
			try 
			{
				queryData.setQueryObjectType( configEntry.GetRelReportBaseType() );
				queryData.setQueryObjectDef( configEntry.GetRelReportBaseDef() );
			} 
			catch( Exception e ) 
			{
				queryData.setQueryObjectType( -1 );
				queryData.setQueryObjectDef( "" );
			}
		}
		catch( Exception ex )
		{
			log.info( "QueryRunner: performQuery: " + ex );
			log.info( ex.getMessage(), ex );
			queryData.setQueryError( 1 );
			return queryData;
		}
		
		// Cancellation is reported as null, the same as a failed query.
		if( request.isCanceled() )
		{
			return null;
		}

		//
		// perform the top-level query
		//
		if( !performTopLevelQuery( request, queryData, configEntry, subreportsOnly ) )
		{
			// The PTError message is logged only for fatal errors and only when debug logging is
			// on, though it is written at info level.
			if( this.ptError.isFatalError() && log.isDebugEnabled() )
			{
				log.info( this.ptError.getMessage() );
			}
			
			return null;
		}
		
		return queryData;
	}
	
	
	/**
	 * Runs relation level 0 and starts the sub-query chain. Returns true with no data when no
	 * relation 0 is configured, false on failure, cancellation or an empty result, and otherwise
	 * the outcome of performSubQuery. The order matters: levels are counted and checked against
	 * the system limit before any database work, ACL attributes are forced into the query list
	 * before the query runs, and read security is applied before rows become QueryItems.
	 */
	private boolean performTopLevelQuery( LongRequest request, QueryData queryData, ConfigEntry configEntry, boolean subreportsOnly )
	{
		final int queryObjectType = configEntry.GetRelationType( 0 );

		//
		// check if no query is configured
		//
		if( queryObjectType < 0 )
		{
			return true;
		}
		
		printReportingOnType( queryObjectType );
		
		// Report parameters hold one List per relation level. Element 0 belongs to the top level,
		// and performSubQuery reads the element matching its subLevel.
		final List reportParams = (List) queryData.getReportParams().elementAt( 0 );
		final ConfigEntry configDefinition = getDefinition( 0, configEntry, queryData.getConfigFile() );
		queryData.setQueryObjectDef( configEntry.GetRelationDef( 0 ) );
		queryData.setQueryObjectType( queryObjectType );
		queryData.setQueryObjectPos( 0 );
		queryData.setGroupByAttribute( configDefinition.GetGroupBy() );
		// queryAttrs is a copy because the next call removes mirrored attribute names from the
		// list it is given. reportAttrs therefore keeps all names in requested order for display,
		// while the database is asked only for real attributes.
		final List reportAttrs = getRequestedAttributeList( reportParams, configDefinition, subreportsOnly );
		final List queryAttrs = new ArrayList( reportAttrs );
		final List mirroredAttrs = getMirroredAttrsFromRequestedAttributes( queryAttrs );
		
		// it's important that this be called after stripping out the mirrored
		// attributes from the list of report parameters because the mirrored
		// attributes need to be part of the count of the sub-queries
		boolean performingMirroredAttrLookups = false;
		// Counts configured levels until the first negative relation type, then adds one when
		// mirrored lookups are needed. Example: relation types 17, 18, then -1 give 2 levels;
		// mirrored attributes add 1 for a total of 3, which must not exceed GetSubReportLevel.
		int subReportLevelCount = 0;
		while( configEntry.GetRelationType( subReportLevelCount ) >= 0 )
		{
			subReportLevelCount++;
		}
		
		if( !mirroredAttrs.isEmpty() )
		{
			performingMirroredAttrLookups = true;
			subReportLevelCount++;
		}
		
		if( subReportLevelCount > PTUtility.getSystemData().GetSubReportLevel() )
		{
			ptError.setGeneralError(PTUtility.getSystemData().getResourceString("subReportLevelExceeded", PTUtility.getSystemData().GetSubReportLevel()));
			return false;
		 }
		
		//
		// Set this so the progress bar will know total number of jobs. This
		// counts each sub-query as well as the primary query. See above for more
		// details.
		//
		request.setProgress( LongRequest.ReportPhases.MAIN_QUERY );
		// The total set here is the denominator for later setOperations calls: 1 after the main
		// query, 2 after top-level mirrored lookups, then one step per sub-level.
		request.setOperations( 0, subReportLevelCount );
		request.notifyToReportInfo();
		
		queryData.setReportAttributes( reportAttrs );
		final List aclAttributes = getAclAttributes( queryObjectType );
		// Adds cvid, modifiable_in, the type's number attribute, instance and the defined ACL
		// attributes to the query list. The conversion step parses cvid and reads modifiable_in
		// from every row, so both must be present.
		forceInAttributesToQueryFor( queryAttrs, aclAttributes, queryObjectType );
		
		QueryResultBean qrBean = null;
		if( request.isCanceled() )
		{
			return false;
		}
		
		// special case. handle an "is_associated_task_of" query
		if( queryData.getQueryString().indexOf( IS_ASSOSICATED_TASK_OF ) != -1 )
		{
			if( canPerformThisQuery( request.getOwner() ) )
			{
				return performAssociatedTaskQuery( request, queryData, queryAttrs, queryObjectType, configEntry, subreportsOnly );
			}
			
			return false;
		}
		
		
		// A null CVID list selects the standard query. A non-null one, even an empty array,
		// selects the CVID lookup.
		final CV[] cvidList = queryData.getCVIDList( false );

		PTUtility.printProfile( "Start Query Operation...", 1 );
			
		//
		// perform a cvid query or a "standard" query (that is, a query where we
		// have not been provided a list of CVIDs for the report). Or should
		// probably be performing the query for subreports only..
		//
		try
		{
			if( cvidList != null )
			{
				qrBean = performCvidQuery( request, queryData, queryAttrs, queryObjectType, cvidList );
			}
			else
			{
				qrBean = performStandardQuery( request, queryData, queryAttrs, configEntry, queryObjectType, subreportsOnly );
			}
		}
		catch( QueryException ex )
		{
			// Keeps an error code set earlier by database access and falls back to the exception
			// message only when none was recorded.
			if( ptError.getErrorCode() == PTError.NO_ERROR )
			{
				ptError.setGeneralError( ex.getMessage() );
			}
			return false;
		}
		
		// No rows ends the query with false. No empty-results message is set here, unlike the
		// check after security filtering below.
		if( qrBean.getQueryResultItemBeans().isEmpty() )
		{
			return false;
		}
		else
		{
			request.setOperations( 1 );
		}

		PTUtility.printProfile( "Done Query Operation...", 1 );

		if( request.isCanceled() )
		{
			return false;
		}
		
		// Filtering happens before conversion, so rows the user may not read never become
		// QueryItems or reach sub-queries.
		qrBean = enforceReadSecurityTopLevel( request.getOwner(), qrBean, aclAttributes, queryObjectType );
		
		// Top-level items are keyed by bare identifier (associatedReport false); a repeated
		// identifier gets a numeric suffix such as id(1).
		Map queryItems = convertQueryResultBeanToQueryData( queryData, qrBean, false, configEntry.getMaxStringAsInt( -1 ) );
		
		// Checks the items added to queryData rather than the returned map, so a result emptied by
		// security filtering is reported with the java0339 message.
		if( queryData.size() == 0 )
		{
			this.ptError.setEmptyResultsError( PTUtility.getSystemData().getResourceString( "java0339" ) );
			return false;
		}
		
		// false makes the mirrored merge look items up by bare identifier, matching the keys
		// produced just above.
		performMirroredAttributeLookups( request, mirroredAttrs, queryItems, queryObjectType, false );
		if( performingMirroredAttrLookups )
		{
			// Increase the counter for the progress bar. There might be more
			// opportunities for this number to increase if subQueryLevel > 0,
			// but for now we'll keep it simple.
			request.setOperations( 2 );
		}
		
		if( subreportsOnly )
		{
			return true;
		}
	
		// Sub-queries start at level 1 with associatedReport false, since the parent keys here are
		// bare identifiers.
		return performSubQuery( request, queryData, configEntry, queryItems, false, 1, queryObjectType, performingMirroredAttrLookups );
	}
	
	
	/**
	 * Handles one relation level, then calls itself for the next level, stopping with true at the
	 * first negative relation type. parentQueryItems must be keyed the way the previous level
	 * built them: bare identifiers directly below the top level, database name plus identifier
	 * afterwards. Returns false only on cancellation; a failed relationship query just leaves
	 * items without related data.
	 */
	private boolean performSubQuery( LongRequest request, QueryData queryData, ConfigEntry configEntry, Map<String, QueryItem> parentQueryItems, boolean associatedReport, int subLevel, int parentObjectType, boolean performingMirroredAttrLookups )
	{	
		if( request.isCanceled() )
		{
			return false;
		}
		
		
		//
		// If there are no more sub-queries then we're done.
		//
		final int relationType = configEntry.GetRelationType( subLevel );
		if( relationType < 0 )
		{
			return true;
		}
		
		request.setProgress( LongRequest.ReportPhases.RELATIONSHIP_LOOKUP );

		//
		// construct the list of output/report attributes needed
		//
		List strList = (List) queryData.getReportParams().elementAt( subLevel );
		ConfigEntry relationshipDef = getDefinition( subLevel, configEntry, queryData.getConfigFile() );
		List attrList = getRequestedAttributeList( strList, relationshipDef, false );
		String queryObjectDesc = configEntry.GetRelationName ( subLevel );
		List aclAttrs = getAclAttributes( relationType );
		List qrBeanList = new ArrayList();
		
		// indexOf > 0 requires the flag to follow at least one character. The description is cut
		// at '(RECURSIVE', so 'children(RECURSIVE)' becomes 'children'. Only CR relations take the
		// recursive path; other types fall through with the trimmed name.
		if( queryObjectDesc.indexOf( "RECURSIVE" ) > 0 )
		{
			// trim the special flag characters off of the description, leaving us with the usual "relationship_name" format
			queryObjectDesc = queryObjectDesc.substring( 0, queryObjectDesc.indexOf( "(RECURSIVE" ) );
			
			if( relationType == 17 /* CR */ )
			{
				return performRecursiveQuery( request, queryData, configEntry, parentQueryItems, associatedReport, subLevel, parentObjectType, queryObjectDesc, attrList, aclAttrs, performingMirroredAttrLookups );
			}
		}

		
		// The copy is taken before mirrored names are stripped from attrList. queryAttributes
		// therefore still lists them, while attrList, later used as the associated report
		// attributes, does not.
		final List queryAttributes = new ArrayList( attrList );
		final List mirroredAttributes = getMirroredAttrsFromRequestedAttributes( attrList );
		forceInAttributesToQueryFor( queryAttributes, aclAttrs, relationType );
		boolean objectRelationship = false;

		// Without a default case, any other relation type leaves qrBeanList empty, so no new items
		// are merged and the chain continues with an empty parent map. A task or object relation
		// denied by project security ends the chain with true, keeping the data gathered so far.
		switch( relationType )
		{
			case 17:
				qrBeanList = performXToProblemRelationshipQuery( request, queryObjectDesc, null, queryAttributes, parentQueryItems, parentObjectType );
				break;
				
			case 18:
				
				if( !canPerformThisQuery( request.getOwner() ) )
				{
					return true;
				}
				
				qrBeanList = performXToTaskRelationshipQuery( request, queryObjectDesc, null, queryAttributes, parentQueryItems, parentObjectType );
				break;
				
			case 19:
				
				if( !canPerformThisQuery( request.getOwner() ) )
				{
					return true;
				}
				
				objectRelationship = true;
				qrBeanList = performXToObjectRelationshipQuery( request, queryObjectDesc, null, queryAttributes, parentQueryItems, parentObjectType );
				break;
		}

		
		if( request.isCanceled() )
		{
			return false;
		}
		
		//
		// At this point we have a list of QueryResultBeans. Each QueryResultBean
		// has a format similar to:
		//		QueryResultItemBean - entire relationship!
		// 		List of QueryResultAttributeBeans - one for the source/top-level item parent from the relationship and one for the report
		//
		//		QueryResultItemBean
		//			List of QueryResultAttributeBeans
		//		QueryResultItemBean
		//			List of QueryResultAttributeBeans
		//
		// What we really need is a format like:
		//		QueryResultItemBean - top-level or source item
		// 			QueryResultAttributeBean - name:value
		//			List of QueryResultAttributeBeans - one for each element in the relationship
		//
		//		QueryResultItemBean
		//			List of QueryResultAttributeBeans
		//		QueryResultItemBean
		//			List of QueryResultAttributeBeans
		// 
		// The question is how does what we have fit into what we need? To do this we
		// loop through the queryResultBeanList map, using the queryData map to determine
		// which item the relationship refers to. An item is determined by querying the
		// queryData by identifier and database. If no item is found then the relationship
		// will be skipped. We need to do this for both associated reports and top-level reports
		// because if parent items are removed due to security and enforceReadSecurity is true then
		// the relationships won't have a parent identifier to associate with.
		//
		qrBeanList = enforceReadSecuritySubLevel( request.getOwner(), qrBeanList, aclAttrs, relationType );
		
		// merge the related items into the parent query items
		Map<String, QueryItem> newQueryItems = mergeRelatedResultsIntoQueryData( qrBeanList, parentQueryItems, attrList, queryData, configEntry, associatedReport, subLevel, objectRelationship, false, null );
		
		// true selects the database-plus-identifier key form that mergeRelatedResultsIntoQueryData
		// uses for newQueryItems.
		performMirroredAttributeLookups( request, mirroredAttributes, newQueryItems, relationType, true );
	
		subLevel++;
		
		// With mirrored lookups, one progress step was already spent at the top level, so the
		// count is shifted by one. After level 1, for example, operations become 3 instead of 2.
		if( performingMirroredAttrLookups )
		{
			// Counter is needed for the progress bar. We don't increase the number of sub-queries to perform since this would be observing a possibly larger sub-query level than configurated report configuration.
			request.setOperations( subLevel + 1 );
		}
		else
		{
			request.setOperations( subLevel );
		}

		// The next level sees the current relation type as its parent type and always runs in
		// associated mode.
		return performSubQuery( request, queryData, configEntry, newQueryItems, true, subLevel, relationType, performingMirroredAttrLookups );
	}
	
	
	/**
	 * Expands a CR relation repeatedly. The first pass drops parents without children; later
	 * passes keep them and collect them in recursiveItems as the ends of their chains. Each pass's
	 * children become the next pass's parents, all using the same subLevel configuration. With the
	 * default limit of 5 there is one first pass and four more. The end items are then added to
	 * the last pass's map, and the chain continues at the next level with CR as parent type.
	 */
	private boolean performRecursiveQuery( LongRequest request, QueryData queryData, ConfigEntry configEntry, Map<String, QueryItem> parentQueryItems, boolean associatedReport, int subLevel, int parentObjectType, String relationName, List attributeList, List<String> aclAttrs, boolean performingMirroredAttrLookups )
	{
		if( request.isCanceled() )
		{
			return false;
		}
		Map<String, QueryItem> recursiveItems = new HashMap<String, QueryItem>();
		Map<String, QueryItem> newQueryItems = performRecursiveQuery( request, queryData, configEntry, parentQueryItems, associatedReport, subLevel, parentObjectType, relationName, attributeList, aclAttrs, recursiveItems, false );
		
		// Read from the application settings on each call. A value below 2 leaves only the first
		// pass.
		int maxRecursiveLevel = ServiceLocator.appSettings().getInteger( "report_maximum_recursion_level", 5 );
		for( int i = 2; i <= maxRecursiveLevel; i++ ) // We start with level 2 since level 1 is done above
		{
			newQueryItems = performRecursiveQuery( request, queryData, configEntry, newQueryItems, true, subLevel, parentObjectType, relationName, attributeList, aclAttrs, recursiveItems, true );
		}
		
		// Merge the recursive items into the newQueryItems map. But first we need to make sure there's no key collision so a new unique key is generated in case of collision
		for( String key : recursiveItems.keySet() )
		{
			if( newQueryItems.containsKey( key ) )
			{
				// Collision example: if newQueryItems already holds dbA12 and dbA12(1), the end
				// item is stored as dbA12(2).
				newQueryItems.put( findNextUniquekey( newQueryItems.keySet(), key ), recursiveItems.get( key ) );
			}
			else
			{
				newQueryItems.put( key, recursiveItems.get( key ) );
			}
		}
		
		subLevel++;
		if( performingMirroredAttrLookups )
		{
			// Counter is needed for the progress bar. We don't increase the number of sub-queries to perform since this would be observing a possibly larger sub-query level than configurated report configuration.
			request.setOperations( subLevel + 1 );
		}
		else
		{
			request.setOperations( subLevel );
		}
		return performSubQuery( request, queryData, configEntry, newQueryItems, true, subLevel, 17, performingMirroredAttrLookups );
	}
	
	
	/**
	 * One recursion pass. Queries the named CR relation from the current parents, filters by read
	 * security, and merges the children into a new map keyed by database plus identifier.
	 * keepEmptyItems keeps parents without readable children so they can be recorded in
	 * recursiveItems.
	 */
	private Map<String, QueryItem> performRecursiveQuery( LongRequest request, QueryData queryData, ConfigEntry configEntry, Map<String, QueryItem> parentQueryItems, boolean associatedReport, int subLevel, int parentObjectType, String relationName, List attributeList, List<String> aclAttrs, Map recursiveItems, boolean keepEmptyItems )
	{
		final List queryAttributes = new ArrayList( attributeList );
		final List mirroredAttributes = getMirroredAttrsFromRequestedAttributes( attributeList );
		Map<String, QueryItem> newQueryItems;
		// Type 17 is fixed here because only CR relations recurse.
		forceInAttributesToQueryFor( queryAttributes, aclAttrs, 17 );

		boolean objectRelationship = false;
		List qrBeanList = new ArrayList();
		qrBeanList = performXToProblemRelationshipQuery( request, relationName, null, queryAttributes, parentQueryItems, parentObjectType );
		
		qrBeanList = enforceReadSecuritySubLevel( request.getOwner(), qrBeanList, aclAttrs, 17, keepEmptyItems );
		
		newQueryItems = mergeRelatedResultsIntoQueryData( qrBeanList, parentQueryItems, attributeList, queryData, configEntry, associatedReport, subLevel, objectRelationship, keepEmptyItems, recursiveItems );
		performMirroredAttributeLookups( request, mirroredAttributes, newQueryItems, 17, true );
		
		return newQueryItems;
	}
	
	
	/**
	 * Runs the top-level query by object type and returns the raw bean. Throws QueryException for
	 * unknown types or failed SQL queries. Denied or disallowed task and object queries return an
	 * empty bean, which the caller treats as no results.
	 */
	private QueryResultBean performStandardQuery( LongRequest request, QueryData queryData, List<String> attributeList, ConfigEntry configEntry, int queryObjectType, boolean performingSubQueries ) throws QueryException
	{
		String maxQueryResults = "";
		// The result limit becomes -1 when the system limit is -1 or when this flag, which
		// receives subreportsOnly, is true; otherwise the report entry's own limit applies.
		if( PTUtility.getSystemData().GetMaxQuery().equals( "-1" ) )
		{
			maxQueryResults = "-1";
		}
		else
		{
			if( performingSubQueries )
			{
				maxQueryResults = "-1";
			}
			else
			{
				maxQueryResults = configEntry.GetMaxQuery();
			}
		}
		
		String queryString = queryData.getQueryString();
		
		printQueryInfo( queryString, attributeList, maxQueryResults );
		
		QueryResultBean databaseQueryResultBean = null;
		String database = queryData.getDatabase();
		UserInfo userInfo = request.getOwner();

		// On a central server, CR queries are routed in this order. has_associated_task goes to
		// every task database. The two is_missing_cr_of forms merge central and task results. A
		// database other than the central CR database, or is_unique_cr_of_baseline, goes through
		// the task database. Only the rest run directly.
		final boolean isCentralServer = ServiceLocator.getServerTypeService().isCentralServer();
		final String centralCrDatabase = PTUtility.getSystemData().getCentralCrDatabase();

		switch( queryObjectType )
		{
			// Change Requests
			case 17:
				log.debug( "Performing change request query on: " + database );
				
				DatabaseAccess databaseAccess = DatabaseAccessFactory.getDatabaseAccess( database, ptError );
				
				if( isCentralServer && queryString.contains( HAS_ASSOCIATED_TASK ) )
				{
					databaseQueryResultBean = queryCrsInAllTaskDatabases( request, queryString, attributeList, maxQueryResults );
				}
				else if( isCentralServer && queryString.contains( "is_missing_cr_of_baseline" ) )
				{ 
					// Throws ChangeRuntimeException when the database belongs to a remote server
					// reporting a release level below 200; local databases are not checked.
					checkRemoteServerRelease(database, 200, "5.2");
					databaseQueryResultBean = queryIsMissingCrOfBaselineCentral( request, queryString, attributeList, maxQueryResults, database );
				}
				else if( isCentralServer && queryString.contains( "is_missing_cr_of_release" ) )
				{
					checkRemoteServerRelease(database, 200, "5.2");
					databaseQueryResultBean = queryIsMissingCrOfReleaseCentral( request, queryString, attributeList, maxQueryResults, database );
				}
				else if( isCentralServer && 
						(!database.equals(centralCrDatabase) ||
								queryString.contains("is_unique_cr_of_baseline")) )
				{ 
					checkRemoteServerRelease(database, 200, "5.2");
					// For is_unique_cr_of_baseline on the central CR database, the user's context
					// database is queried instead.
					databaseQueryResultBean = queryCrsInTaskDatabase( request, queryString, attributeList, maxQueryResults, database.equals(centralCrDatabase) ? userInfo.getContextDatabase() : database );
				}
				else
				{
					StopWatch sw = new StopWatch();
					PTUtility.printProfile( "Perform query for change requests", 2 );
					sw.reset();
					
					// If SQL reporting is enabled and query string starts with a 'SQL:' string, try to use SQL reporting instead of MQL.
					if( ServiceLocator.appSettings().getBoolean( "jdbc.sql_reporting", false ) && queryString.startsWith( "SQL:" ) )
					{
						// Used only when jdbc.sql_reporting is true. The 'SQL:' prefix is
						// stripped, so 'SQL:select ...' runs 'select ...'. This path does not
						// receive maxQueryResults, and SQLException is wrapped in a
						// QueryException.
						String sqlQueryString = queryString.substring( 4 );
						try
						{
							databaseQueryResultBean = databaseAccess.sqlQueryForChangeRequests( request, sqlQueryString, attributeList );
						}
						catch(SQLException e)
						{
							throw new QueryException( "Failed to perform SQL query.", e );
						}
					}
					else
					{
						databaseQueryResultBean = databaseAccess.queryForChangeRequests( request, queryString, attributeList, maxQueryResults );
					}
					
					PTUtility.printProfile( "Done performing query for change requests: " + sw.read(), 2 );
				}
				break;
			
			// Tasks
			case 18:
				String taskDatabase = database;
				
				// Task queries against the central CR database are refused with an empty bean
				// labelled with that database.
				if( isCentralServer && centralCrDatabase.equals( taskDatabase ) )
				{
					// we disallow querying for the tasks of the CR database on the central server
					log.debug( "Task query not allowed on central server database." );
					return new QueryResultBean( new ArrayList(), taskDatabase );
				}
				
				if( !canPerformThisQuery( userInfo ) )
				{
					return new QueryResultBean( new ArrayList(), taskDatabase );
				}
				
				log.debug( "Performing task query on: " + taskDatabase );
				DatabaseAccess ta = DatabaseAccessFactory.getDatabaseAccess( taskDatabase, ptError );
				databaseQueryResultBean = ta.queryForTasks( request, queryString, attributeList, maxQueryResults );
				break;
			
			// Objects
			case 19:
				String objectDatabase;
				
				// Only is_associated_cv_of queries can move to another database, and only on a
				// central server querying its CR database.
				if( queryString.indexOf( IS_ASSOCIATED_CV_OF ) == -1 )
				{
					objectDatabase = database;
				}
				else
				{
					objectDatabase = getAssociatedCvQueryDatabase( database, userInfo );
				}
				
				// Attachment queries are exempt from the project security check.
				boolean queryingForAttachments = queryString.indexOf( IS_ATTACHMENT_OF ) != -1;
				if( !queryingForAttachments && !canPerformThisQuery( userInfo ) )
				{
					return new QueryResultBean( new ArrayList(), objectDatabase );
				}
				DatabaseAccess objectAccess = DatabaseAccessFactory.getDatabaseAccess( objectDatabase, ptError );
				databaseQueryResultBean = objectAccess.queryForObjects( request, queryString, attributeList, maxQueryResults );
				break;
			
			default:
				log.info( "QueryRunner.performStandardQuery(): Query failed: Unknown report type" );
				throw new QueryException( PTUtility.getSystemData().getResourceString( "queryFailedUnknownReportType" ) );
		}
		
		return databaseQueryResultBean;
	}
	
	/**
	 * Does nothing for local databases. For a remote one, the server is found through its URL, and
	 * the exception message carries the database label and releaseString.
	 */
	private static void checkRemoteServerRelease(String centralServerDatabase, int minimumRelease, String releaseString) {
		DatabaseInfoProvider provider = ServiceLocator.databaseInfoProvider();
		if (provider.isDatabaseLocal(centralServerDatabase))
			return;
		
		String serverUrl = provider.getRemoteServerUrlFromDatabaseName(centralServerDatabase);
		int referredServerRelease = ServiceLocator.remoteServers()
				.getRemoteServer(serverUrl).getReleaseLevel();
		if (referredServerRelease < minimumRelease)
			throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString(
					"databaseXServerTooOldRequiresReleaseX",
					provider.getDatabase(centralServerDatabase).getLabel(),
					releaseString));
	}

	/**
	 * Groups 1 and 2 capture the two single-quoted arguments, which cannot contain a quote.
	 * Example: is_missing_cr_of_baseline('b1', 'r2') gives group 1 'b1' and group 2 'r2'.
	 */
	private final Pattern IS_MISSING_CR_OF_BASELINE_RE = Pattern.compile("\\bis_missing_cr_of_baseline\\(\\s*'([^']+)'\\s*,\\s*'([^']+)'\\s*\\)");

	/**
	 * Only the release argument is used for the central query, which asks for CRs of that release
	 * without associated tasks. The task database receives the original query with the function
	 * renamed to is_missing_ghost_cr_of_baseline. A query without a matching call throws
	 * QuerySyntaxException.
	 */
	private QueryResultBean queryIsMissingCrOfBaselineCentral(LongRequest request, String queryString, List<String> attributeList,
			String maxQueryResults, String database) throws QueryException {
		Matcher m = IS_MISSING_CR_OF_BASELINE_RE.matcher(queryString);
		if (!m.find())
			throw new QuerySyntaxException("Could not extract baseline and release from query '" + queryString + "'.");
		String release = m.group(2);
		
		return mergeQueryResultsFromCentralAndTaskDatabase(request,
				"cvtype='problem' and release='" + release + "' and has_no_associated_task()",
				queryString.replaceAll("is_missing_cr_of_baseline", "is_missing_ghost_cr_of_baseline"),
				attributeList, maxQueryResults, database);
	}

	/**
	 * A single quoted argument is captured in group 1; is_missing_cr_of_release('r2') gives 'r2'.
	 */
	private final Pattern IS_MISSING_CR_OF_RELEASE_RE = Pattern.compile("\\bis_missing_cr_of_release\\(\\s*'([^']+)'\\s*\\)");
	
	/**
	 * Uses the same central query as the baseline variant, but the task database receives the
	 * original query unchanged.
	 */
	private QueryResultBean queryIsMissingCrOfReleaseCentral(LongRequest request, String queryString, List<String> attributeList,
			String maxQueryResults, String database) throws QueryException {
		Matcher m = IS_MISSING_CR_OF_RELEASE_RE.matcher(queryString);
		if (!m.find())
			throw new QuerySyntaxException("Could not extract release from query '" + queryString + "'.");
		String release = m.group(1);
		
		return mergeQueryResultsFromCentralAndTaskDatabase(request,
				"cvtype='problem' and release='" + release + "' and has_no_associated_task()",
				queryString, attributeList, maxQueryResults, database);
	}

	/**
	 * Starts the central query for cvid on the thread pool and, meanwhile, runs the ghost query
	 * for central_cvid on the task database in the calling thread. It then joins both cvid sets
	 * and fetches the requested attributes for them in one bulk call. The set removes CRs found by
	 * both queries, and the result is labelled with the central CR database.
	 */
	private QueryResultBean mergeQueryResultsFromCentralAndTaskDatabase(final LongRequest request, final String centralQuery,
			final String ghostQuery, final List<String> attributeList, final String maxQueryResults, String database)
			throws QueryException {
		final String centralCrDatabase = PTUtility.getSystemData().getCentralCrDatabase();
		// A central CR database argument is replaced by the user's context database; if that is
		// also the central database, the task part is skipped.
		if (database.equals(centralCrDatabase))
			database = request.getOwner().getContextDatabase();
		final DatabaseAccess centralAccess = DatabaseAccessFactory.getDatabaseAccess(centralCrDatabase, new PTError());
		// the central query runs in the background while the task database is queried
		final Future<QueryResultBean> centralQueryResult = ServiceLocator.getGenericThreadPool().submit(
				new Callable<QueryResultBean>() {
					@Override
					public QueryResultBean call() throws Exception {
						return centralAccess.queryForChangeRequests(request, centralQuery, Arrays.asList("cvid"), maxQueryResults);
					}
				});

		final Set<String> cvids = Generic.hashSet();
		
		if (!database.equals(centralCrDatabase)) {
			final DatabaseAccess taskAccess = DatabaseAccessFactory.getDatabaseAccess(database, new PTError());
			final QueryResultBean taskQueryResult = taskAccess.queryForChangeRequests(request.createChildRequest(), ghostQuery,
					Arrays.asList("central_cvid"), maxQueryResults);
			cvids.addAll(pluckAttributeValues(taskQueryResult, "central_cvid"));
		}
		// Blocks until the central query finishes; a failure there surfaces as
		// ChangeRuntimeException.
		cvids.addAll(pluckAttributeValues(getFuture(centralQueryResult), "cvid"));
		
		final UserInfo userInfo = request.getOwner();
		return ReportUtils.convertFormDataToQueryResultsBean(ServiceLocator.commonApi()
				.getBulkCrAttributes(userInfo, asCvs(cvids), attributeList,
						ServiceLocator.processService().getProcess()), attributeList, centralCrDatabase);
	}

	/**
	 * Restores the interrupt flag before rethrowing, and unwraps ExecutionException so the task's
	 * own cause is reported.
	 */
	private static <T> T getFuture(Future<T> future) {
		try {
			return future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ChangeRuntimeException(e);
		} catch (ExecutionException e) {
			throw new ChangeRuntimeException(e.getCause());
		}
	}

	/**
	 * Collects central_cvid values from every task database's ghost query, then fetches the
	 * requested attributes for them in one bulk call labelled with the user's database. A
	 * connection failure marks the database offline and is skipped, a syntax error is held back,
	 * and any other failure is rethrown at once. An interrupt stops collecting and keeps the cvids
	 * gathered so far.
	 */
	private QueryResultBean queryCrsInAllTaskDatabases(LongRequest request,
			String input, List<String> attributeList, String maxQueryResults) {
		// first, query the ghost CRs
		Map<String, Future<QueryResultBean>> tasks = queryGhostCrsInAllTaskDatabases(request, input, maxQueryResults);
		
		// plug together the results
		final Set<String> cvids = Generic.hashSet();
		QuerySyntaxException exception = null;
		for (Map.Entry<String, Future<QueryResultBean>> me : tasks.entrySet())
		{
			try
			{
				QueryResultBean queryResultBean = me.getValue().get();
				cvids.addAll(pluckAttributeValues(queryResultBean, "central_cvid"));
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			catch (ExecutionException e)
			{
				if (isConnectException(e)) {
					String dbname = me.getKey();
					ptError.addOfflineDatabase(dbname);
					continue;
				}
				if (e.getCause() instanceof QuerySyntaxException)
					exception = (QuerySyntaxException) e.getCause();
				else
					throw new ChangeRuntimeException(e.getCause());
			}
		}
		// A held syntax error fails the query only when no database produced cvids. Example: with
		// three databases, one syntax error and two with results give a normal result; if only the
		// erroring database answered, the error is thrown. When several databases fail this way,
		// the last one seen is kept.
		if (cvids.isEmpty() && exception != null)
			throw new ChangeRuntimeException(exception);
		final UserInfo userInfo = request.getOwner();
		return ReportUtils.convertFormDataToQueryResultsBean(ServiceLocator.commonApi()
				.getBulkCrAttributes(userInfo, asCvs(cvids), attributeList,
						ServiceLocator.processService().getProcess()), attributeList, userInfo.getDatabase());
	}

	/**
	 * Submits one ghost CR query per online task database and returns the futures keyed by
	 * database name, so callers can report which database failed. Offline databases are recorded
	 * in ptError and skipped; cancellation stops submitting and returns the futures created so
	 * far.
	 */
	private Map<String, Future<QueryResultBean>> queryGhostCrsInAllTaskDatabases(final LongRequest request, final String queryString,
			final String maxQueryResults) {
		final ExecutorService executor = ServiceLocator.getGenericThreadPool();
		final List<String> ghostCrAttributes = Arrays.asList("central_cvid");
		final UserInfo userInfo = request.getOwner();
		final Map<String, Future<QueryResultBean>> tasks = Generic.hashMap(userInfo.getTaskDatabases().size());
		for (final DatabaseEntry database : userInfo.getTaskDatabases())
		{
			if (request.isCanceled())
				break;
			if (!database.isOnline()) {
				ptError.addOfflineDatabase(database.getName());
				continue;
			}
			tasks.put(database.getName(), executor.submit(new Callable<QueryResultBean>() {
				@Override
				public QueryResultBean call() throws Exception {
					final DatabaseAccess dba = DatabaseAccessFactory.getDatabaseAccess(database.getName(), new PTError());
					return dba.queryForChangeRequests(request.createChildRequest(), queryString, ghostCrAttributes,
							maxQueryResults);
				}
			}));
		}
		return tasks;
	}

	/**
	 * Works in two steps: asks the task database for central_cvid of the matching CRs, then
	 * fetches the requested attributes for those cvids, labelling the result with the central CR
	 * database.
	 */
	private QueryResultBean queryCrsInTaskDatabase(LongRequest request, String queryString, List<String> attributeList,
			String maxQueryResults, String taskDatabase) throws QueryException {
		final DatabaseAccess dbAccess = DatabaseAccessFactory.getDatabaseAccess(taskDatabase, new PTError());
		
		final List<String> centralCvidAttributes = Arrays.asList("central_cvid");
		final QueryResultBean queryResult = dbAccess.queryForChangeRequests(request.createChildRequest(), queryString,
				centralCvidAttributes, maxQueryResults);
		final Set<String> cvids = pluckAttributeValues(queryResult, "central_cvid");
		final UserInfo userInfo = request.getOwner();
		return ReportUtils.convertFormDataToQueryResultsBean(ServiceLocator.commonApi()
				.getBulkCrAttributes(userInfo, asCvs(cvids), attributeList,
						ServiceLocator.processService().getProcess()), attributeList,
				PTUtility.getSystemData().getCentralCrDatabase());
	}

	/**
	 * Rows lacking the attribute are skipped, and the set merges repeated values.
	 */
	private static Set<String> pluckAttributeValues(QueryResultBean queryResult, String attributeName) {
		final Set<String> cvids = Generic.hashSet(queryResult.getQueryResultItemBeans().size());
		for (QueryResultItemBean item : queryResult.getQueryResultItemBeans()) {
			QueryResultAttributeBean cvidAttr = item.getAttribute(attributeName);
			if (cvidAttr != null) {
				cvids.add(cvidAttr.getValue());
			}
		}
		return cvids;
	}

	/**
	 * Values that do not parse as integers are dropped with a debug message. Example: 12, x7 and 7
	 * give CVs 12 and 7.
	 */
	private static List<CV> asCvs(Collection<String> values) {
		final List<CV> cvids = Generic.arrayList(values.size());
		for (String cv : values)
		{
			try
			{
				cvids.add(new CV(Integer.parseInt(cv)));
			}
			catch (NumberFormatException nfe)
			{
				// Probably a new CR waiting for its first sync. Skip
				log.debug("Number format exception while parsing CVIDs. Probably a CR that is still waiting for its first sync.");
			}
		}
		return cvids;
	}
	
	
	/**
	 * Looks up the given CVIDs instead of running the query string, choosing the database by type.
	 * CRs use the central CR database on a central server, tasks the context database, and objects
	 * the associated CV database. Task and object lookups denied by project security return an
	 * empty bean labelled with the user's database.
	 */
	private QueryResultBean performCvidQuery(LongRequest request, QueryData queryData, List<String> attributeList, int queryObjectType, CV[] cvidList) throws QueryException
	{
		QueryResultBean qrBean = null;
		String queryString = queryData.getQueryString();
		String db = queryData.getDatabase();
		String database;
		UserInfo userInfo = request.getOwner();
		
		printQueryInfo( queryString, attributeList, "NA" );
		
		switch( queryObjectType )
		{
			case 17:
				if( ServiceLocator.getServerTypeService().isCentralServer() )
				{
					database = PTUtility.getSystemData().getCentralCrDatabase();
				}
				else
				{
					database = db;
				}
				
				log.debug( "Performing change request cvid query on: " + db );
				
				DatabaseAccess da1 = DatabaseAccessFactory.getDatabaseAccess( database, ptError );
				qrBean = da1.cvidLookUpForChangeRequests( request, cvidList, attributeList );
				break;
				
			case 18:
				database = userInfo.getContextDatabase();
				log.debug( "Performing change request cvid query on: " + database );
				
				DatabaseAccess da2 = DatabaseAccessFactory.getDatabaseAccess( database, ptError );
				if( !canPerformThisQuery( userInfo ) )
				{
					qrBean = new QueryResultBean( new ArrayList(), userInfo.getDatabase() );
				}
				else
				{
					qrBean = da2.cvidLookUpForTasks( request, cvidList, attributeList );
				}
				break;
				
			case 19:
				
				String objectDatabase = db;
				if( queryString.indexOf( IS_ASSOCIATED_CV_OF ) != -1 )
				{
					objectDatabase = getAssociatedCvQueryDatabase( db, userInfo );
				}
				
				DatabaseAccess da3 = DatabaseAccessFactory.getDatabaseAccess( objectDatabase, ptError );
				if( !canPerformThisQuery( userInfo ) )
				{
					qrBean = new QueryResultBean( new ArrayList(), userInfo.getDatabase() );
				}
				else
				{
					qrBean = da3.cvidLookUpForObjects( request, cvidList, attributeList );
				}
				break;
			
		default:
			log.info( "QueryRunner.performCvidQuery(): Query failed: Unknown report type" );
			throw new QueryException( PTUtility.getSystemData().getResourceString( "queryFailedUnknownReportType" ) );
		}
		
		return qrBean;
	}

	
	/**
	 * Runs the task query on every online task database in parallel and combines the results. Each
	 * Callable catches its own exceptions into a TaskQueryWrapper, so a failure stays tied to its
	 * database. The method then applies the max-query and error rules and filters and converts
	 * each successful result. Unless the flag holding subreportsOnly is set, it starts sub-queries
	 * at level 1.
	 */
	private boolean performAssociatedTaskQuery( final LongRequest request, final QueryData queryData, final List<String> attributeList, final int queryObjectType, final ConfigEntry configEntry, final boolean performingSubQueries)
	{
		final String maxQueryResults;
		if( PTUtility.getSystemData().GetMaxQuery().equals( "-1" ) )
		{
			maxQueryResults = "-1";
		}
		else
		{
			if( performingSubQueries )
			{
				maxQueryResults = "-1";
			}
			else
			{
				maxQueryResults = configEntry.GetMaxQuery();
			}
		}
		
		final String queryString = queryData.getQueryString();
		final CV[] cvidList = queryData.getCVIDList( false );
		final UserInfo userInfo = request.getOwner();
		final List<DatabaseEntry> taskDatabases = userInfo.getTaskDatabases();
		// taskDbNames is filled in step with tasks, so the running counter below maps each future
		// back to its database name, which a timeout would not otherwise reveal.
		List<Future<TaskQueryWrapper>> tasks = Generic.arrayList();
		List<String> taskDbNames = Generic.arrayList();
		for( final DatabaseEntry database : taskDatabases )
		{
			if( request.isCanceled() )
			{
				return false;
			}
			if (!database.isOnline()) {
				// skip offline databases and report them
	        	ptError.addOfflineDatabase(database.getName());
	        	continue;
			}

			Callable<TaskQueryWrapper> callable = new Callable<TaskQueryWrapper>()
			{
				@Override
				public TaskQueryWrapper call()
				{
					TaskQueryWrapper queryRunnerTask = null;
					
					DatabaseAccess dba = DatabaseAccessFactory.getDatabaseAccess( database.getName(), new PTError() );
					
					try
					{
						final QueryResultBean queryResultBean;
						//
						// perform a cvid query or a "standard" query (that is, a query where we have not been provided a list of CVIDs 
						// for the report). Or should probably be performing the query for subreports only..
						//
						if( cvidList != null )
						{
							queryResultBean = dba.cvidLookUpForTasks( request.createChildRequest(), cvidList, attributeList );
						}
						else
						{
							queryResultBean = dba.queryForTasks( request.createChildRequest(), queryString, attributeList, maxQueryResults );
						}
						queryRunnerTask = new TaskQueryWrapper( queryResultBean );
					}
					catch( Exception ex )
					{
						queryRunnerTask = new TaskQueryWrapper( ex, database.getName() );
					}
					
					return queryRunnerTask;
				}
			};
			taskDbNames.add( database.getName() );
			Future<TaskQueryWrapper> f = ServiceLocator.getGenericThreadPool().submit( callable );
			tasks.add( f );
		}
		
		List<TaskQueryWrapper> results = Generic.arrayList();
		
		boolean hasException = false;
		boolean allTasksHaveException = true;
		int totalResultCount = 0;
		// The limit string must be numeric. A limit of -1 or 0 disables the count check below,
		// because only positive limits are compared.
		int maxQueryResultsInt = Integer.parseInt( maxQueryResults );
		int counter = 0;
		for( Future<TaskQueryWrapper> future : tasks )
		{
			final String db = taskDbNames.get( counter++ );
			try
			{
				// Each wait is bounded by max_task_retrieval_time_secs, 60 by default. The bound
				// applies to each get separately, and a database that times out is reported as
				// offline.
				TaskQueryWrapper qrb = future.get( ServiceLocator.appSettings().getAbsLong("max_task_retrieval_time_secs", 60), TimeUnit.SECONDS );
				results.add( qrb );
				
				/* if we get a runtime connect exception or a connect exception we need to display
				 * the reports nonetheless - so let's pick up all the task databases which are down
				 * and continue with the results of the other ones
				 */
				if(isConnectException(qrb.getException())) {
					ptError.addOfflineDatabase(qrb.getDatabase());
					continue;
				}
				
				if( qrb.hasException() )
				{
					hasException = true;
					continue;
				}
				
				allTasksHaveException = false;
				totalResultCount += qrb.getQueryResultBean().getQueryResultItemBeans().size();
			}
			catch( InterruptedException ex )
			{
				Thread.currentThread().interrupt();
				break;
			}
			catch( ExecutionException ex )
			{
				log.error( "Failed to query for all associated tasks.", ex );
			}
			catch( TimeoutException ex )
			{
				log.info( "Threshold time exceeded while task is being retrieved" );
				/* a database that exceeds the threshold time is treated as offline */
				ptError.addOfflineDatabase(db);
			}
		}
		
		// When a database failed with another exception, a MaxQueryException sets error code 10
		// with its message, and other failures become a general error only if no database
		// succeeded. The count limit is checked only when no such failure happened. Example: 40
		// and 70 rows against a limit of 100 give 110, so the max query error is set and false
		// returned.
		if( hasException )
		{
			for( TaskQueryWrapper qrb: results )
			{
				if( qrb.hasException() )
				{
					if( qrb.getException() instanceof MaxQueryException )
					{
						log.info( "queryRunner: Max query error return false" );
						this.ptError.setErrorCode( 10 );
						this.ptError.setMessage( qrb.getException().getMessage() );
					}
					else
					{
						if( allTasksHaveException )
						{
							log.info( "queryRunner: general error" + qrb.getException().getMessage() );
							this.ptError.setGeneralError( qrb.getException().getMessage() );
						}
					}
				}
			}
		}
		else
		{
			if( maxQueryResultsInt > 0 && totalResultCount > maxQueryResultsInt )
			{
				log.info( "queryRunner: Max query error item count exceeded" );
				this.ptError.setErrorCode( 10 );
				this.ptError.setMaxQueryError( maxQueryResultsInt, totalResultCount );
				return false;
			}
		}
		
		if( request.isCanceled() )
		{
			return false;
		}
		
		final List aclAttributes = getAclAttributes( queryObjectType );
		Map queryResultDataList = Generic.hashMap();
		
		// Only successful wrappers are converted, each through read security. Items are keyed by
		// bare identifier and merged with putAll, so a later map replaces an earlier entry with
		// the same key.
		for( int i = 0; i < results.size(); i++ )
		{
			if( !results.get( i ).hasException() )
			{
				Map queryResultData = convertQueryResultBeanToQueryData( queryData, enforceReadSecurityTopLevel( request.getOwner(), results.get( i ).getQueryResultBean(), aclAttributes, queryObjectType ), false, configEntry.getMaxStringAsInt( -1 ) );
				queryResultDataList.putAll( queryResultData );
			}
		}
		
		// An empty result keeps any error set above and otherwise reports java0339.
		if( queryData.size() == 0 )
		{
			if( this.ptError.getErrorCode() == PTError.NO_ERROR )
			{
				this.ptError.setEmptyResultsError( PTUtility.getSystemData().getResourceString( "java0339" ) );
			}
			return false;
		}
		
		return performingSubQueries ? true : performSubQuery( request, queryData, configEntry, queryResultDataList, false, 1, queryObjectType, false );
	}
	
	/**
	 * Walks the cause chain. A null argument gives false, which lets successful wrappers with no
	 * exception pass through.
	 */
	private boolean isConnectException(Throwable t) {
		while (t != null) {
			if (t instanceof RuntimeConnectException || t instanceof ConnectException)
				return true;
			
			t = t.getCause();
		}
		
		return false;
	}
	
	/**
	 * Fills mirrored attributes on queryItems by querying the related objects they name. Nothing
	 * happens when there are none or when the parent type is 19, objects. Mirrored attributes
	 * sharing query string, name and type are queried once as a group. Each item first gets empty
	 * slots, ACL attributes are added to the query only for that run, and the related results are
	 * security filtered before their values are appended into the slots. perfomingSubQueries
	 * selects the key form used to find items.
	 */
	private void performMirroredAttributeLookups( LongRequest request, List<MirroredAttribute> mirroredAttributes, Map<String, QueryItem> queryItems, int parentObjectType, boolean perfomingSubQueries )
	{
		if( mirroredAttributes.isEmpty() || parentObjectType == 19 )
		{
			return;
		}
		
		request.setProgress( LongRequest.ReportPhases.RELATIONSHIP_LOOKUP );
		
		final Map<String, MirroredAttribute> mergedMirroredAttributes = new HashMap<String, MirroredAttribute>( mirroredAttributes.size() );
		
		for( MirroredAttribute mirroredAttr : mirroredAttributes )
		{
			// Group members already handled with an earlier mirrored attribute are skipped; this
			// relies on MirroredAttribute equality.
			if( mergedMirroredAttributes.containsValue( mirroredAttr ) )
			{
				continue; // already queried together with an earlier mirrored attribute
			}
			
			final Map<String, MirroredAttribute> mirroredAttributesToQuery = getMirroredAttributesToQueryFor( mirroredAttributes, mirroredAttr );
			final List mirroredAttributeList = new ArrayList<String>( mirroredAttributesToQuery.keySet() );
			
			// modify my list of QueryData items so that it can carry the data
			// for the mirrored attribute
			addMirroredAttributesToSourceQueryItems( mirroredAttributesToQuery, queryItems, mirroredAttributes );
			mergedMirroredAttributes.putAll( mirroredAttributesToQuery );
			
			final List mirroredAclAttributes = getMirroredAclAttributes( mirroredAttr );
			
			// ACL names not already requested are queried only for security filtering and are
			// removed from the list again after filtering.
			final List mirroredAclAttributesToRemove = new ArrayList();
			
			for( java.util.Iterator iterator = mirroredAclAttributes.iterator(); iterator.hasNext(); )
			{
				final String aclAttributeName = (String)iterator.next();
				
				if( !mirroredAttributeList.contains( aclAttributeName ) )
				{
					mirroredAttributeList.add( aclAttributeName );
					mirroredAclAttributesToRemove.add( aclAttributeName );
				}
			}
			
			int relationshipType;
			List localQueryResultBeanList = new ArrayList();
			
			// The target kind decides which relationship query runs; the mirrored attribute's
			// query string is passed instead of a relation name.
			if( mirroredAttr.isForChangeRequests() )
			{
				relationshipType = 17;  // CR
				localQueryResultBeanList = performXToProblemRelationshipQuery( request, null, mirroredAttr.getQueryString(), mirroredAttributeList, queryItems, parentObjectType );
			}
			else if( mirroredAttr.isForTasks() )
			{
				relationshipType = 18;  // TASK
				localQueryResultBeanList = performXToTaskRelationshipQuery( request, null, mirroredAttr.getQueryString(), mirroredAttributeList, queryItems, parentObjectType );
			}
			else
			{
				relationshipType = 19;  // OBJECT
				localQueryResultBeanList = performXToObjectRelationshipQuery( request, null, mirroredAttr.getQueryString(), mirroredAttributeList, queryItems, parentObjectType );
			}
			
			// Cancellation returns with the slots of this and later groups left empty.
			if( request.isCanceled() )
			{
				return;
			}
				
			localQueryResultBeanList = enforceReadSecuritySubLevel( request.getOwner(), localQueryResultBeanList, mirroredAclAttributes, relationshipType );
				
			// get ready for the next go-around
			mirroredAttributeList.removeAll( mirroredAclAttributesToRemove );
			
			// copy the mirrored attributes into the queryItems
			mergeMirroredAttributesIntoResults( queryItems, localQueryResultBeanList, mirroredAttributesToQuery, mirroredAttributes, perfomingSubQueries );
		}
	}
	
	
	/**
	 * For each relation row with related items, finds the parent QueryItem by database plus
	 * identifier when perfomingSubQueries is set, by bare identifier otherwise. It then appends
	 * each related item's value for every group attribute into the matching slot. Example with
	 * delimiter ',' and related values A, empty and C: A, then A,_BLANK_, then A,_BLANK_,C.
	 */
	private void mergeMirroredAttributesIntoResults( Map<String, QueryItem> queryItems, List<QueryResultBean> resultsFromQuery, Map<String, MirroredAttribute> mirroredAttributesMap, List<MirroredAttribute> listMirroredAttributes, boolean perfomingSubQueries )
	{
		for( QueryResultBean queryResultBean : resultsFromQuery )
		{
			for( QueryResultItemBean queryResultItemBean : queryResultBean.getQueryResultItemBeans() )
			{
				// skip items without related items
				List relatedQueryResultItems = queryResultItemBean.getRelatedItems();
				
				if( relatedQueryResultItems.isEmpty() )
				{
					continue;
				}
				
				final String identifier = queryResultItemBean.getIdentifier();
				final QueryItem queryItem;
				if( perfomingSubQueries )
				{
					queryItem = queryItems.get( queryResultBean.getDatabase() + identifier );
				}
				else
				{
					queryItem = queryItems.get( identifier );
				}
				
				for( java.util.Iterator queryResultItemIterator = relatedQueryResultItems.iterator(); queryResultItemIterator.hasNext(); )
				{
					final QueryResultItemBean relatedQueryResultItem = (QueryResultItemBean)queryResultItemIterator.next();
					
					for( java.util.Iterator mirroredAttributesIterator = mirroredAttributesMap.keySet().iterator(); mirroredAttributesIterator.hasNext(); )
					{
						final String currentAttrKey  = (String)mirroredAttributesIterator.next();
						QueryResultAttributeBean qrabMirroredAttribute = relatedQueryResultItem.getAttribute( currentAttrKey );
						final MirroredAttribute currentAttr = mirroredAttributesMap.get( currentAttrKey );
						
						if( qrabMirroredAttribute == null )
						{
							continue;
						}
						
						// The slot was created under the name of the matching entry in the full
						// list, so the same lookup finds it here.
						final MirroredAttribute copyFromListMirroredAttribute = getMirroredAttributeByAttrNameAndAttrLabel( currentAttr, listMirroredAttributes );
						
						// copy the mirrored attribute into the QueryItem's master list
						QueryAttribute queryAttr = queryItem.getAttribute( copyFromListMirroredAttribute.getName() );
						String value = queryAttr.getValue();
						
						// ensure that we add a new value to the list, not overwrite the existing value
						if( value.length() != 0 )
						{
							value = value + copyFromListMirroredAttribute.getDelimiter();
						}
						
						// Empty values become BLANK_VALUE; others are formatted for dates and
						// users.
						String attributeValue = value + ( ( qrabMirroredAttribute.getValue().isEmpty() ) ? BLANK_VALUE : formatValueToDisplay( qrabMirroredAttribute ) );
						
						queryAttr.setValue( attributeValue );
					}
				}
			}
		}
	}
	
	
	/**
	 * Finds all {@link MirroredAttribute}s that are identical to the given
	 * {@link MirroredAttribute} with the exception that they map back to a
	 * different attribute on the descendant objects. We query for all of these
	 * mirrored attributes at the same time in case the attribute map back to
	 * something that needs ACLs.
	 * 
	 * @param mirroredAttributes The entire list of {@link MirroredAttribute}s
	 *                           for this report.
	 * 
	 * @param parentMirroredAttribute The {@link MirroredAttribute} used to
	 *                                identify identical mirrored attributes.
	 *                                Should be an element from the
	 *                                {@code mirroredAttributes} map.
	 * 
	 * @return A mapping of the attribute name to the matching
	 *         {@link MirroredAttribute}s.
	 */
	private Map<String, MirroredAttribute> getMirroredAttributesToQueryFor( final List<MirroredAttribute> mirroredAttributes, final MirroredAttribute parentMirroredAttribute )
	{
		// The map is keyed by the attribute each member maps back to, and the given attribute is
		// put in first.
		final Map<String, MirroredAttribute> mirroredAttributesToQueryFor = new HashMap<String, MirroredAttribute>();
		mirroredAttributesToQueryFor.put( parentMirroredAttribute.getAttribute(), parentMirroredAttribute );
		
		for( MirroredAttribute mirroredAttr : mirroredAttributes )
		{
			if( mirroredAttr.equals( parentMirroredAttribute ) )
			{
				// skip duplicates
				continue;
			}
			
			// Only members with the same query string, name and type join the group; the chain of
			// continue statements checks these one at a time.
			if( !parentMirroredAttribute.getQueryString().equals( mirroredAttr.getQueryString() ) )
			{
				continue;
			}
			
			if( !parentMirroredAttribute.getName().equals( mirroredAttr.getName() ) )
			{
				continue;
			}
			
			if( !parentMirroredAttribute.getType().equals( mirroredAttr.getType() ) )
			{
				continue;
			}
			
			mirroredAttributesToQueryFor.put( mirroredAttr.getAttribute(), mirroredAttr );
		}
		
		return mirroredAttributesToQueryFor;
	}
	
	
	/**
	 * Adds the mirrored attributes from the given map to the given
	 * {@link QueryItem}s. Each QueryItem gets one empty attribute per
	 * MirroredAttribute so the data can be populated when the query is run.
	 * 
	 * @param mirroredAttributes The MirroredAttributes to be added.
	 * @param queryItems The QueryItem objects to which the MirroredAttributes
	 *                   will be added.
	 */
	private void addMirroredAttributesToSourceQueryItems( final Map<String, MirroredAttribute> mirroredAttributes, final Map<String, QueryItem> queryItems, List<MirroredAttribute> listMirroredAttributes )
	{
		// Adds one empty slot per group member to every item, named after the matching entry in
		// the full mirrored list.
		for( String itemId : queryItems.keySet() )
		{
			final QueryItem queryItem = queryItems.get( itemId );
			for( String attrName : mirroredAttributes.keySet() )
			{
				MirroredAttribute mirroredAttr = mirroredAttributes.get( attrName );
				final MirroredAttribute copyToListMirroredAttribute = getMirroredAttributeByAttrNameAndAttrLabel( mirroredAttr, listMirroredAttributes );
				
				//
				// Add an attribute to the QueryDataItem even though it doesn't
				// have a value yet. We do this so the data can be added when
				// the query is run. The QueryDataItem doesn't want to maintain
				// duplicates of the ordered list of attributes, which is why we
				// do this.
				//
				QueryAttribute queryAttr = new QueryAttribute(
						copyToListMirroredAttribute.getName(),
						"", // no value yet
						1000,
						queryItem.getDatabase(),
						queryItem ); // needed for group-by
				
				// The slot is created with 1000 in the position that elsewhere carries the maximum
				// string length.
				queryItem.addAttribute( queryAttr );
			}
		}
	}
	
	
	/**
	 * Runs a CR relationship query from the given parent items on one database: the central CR
	 * database on a central server, otherwise the user's database. Sub-queries pass a relationship
	 * name and a null query string; mirrored lookups pass the reverse. Every parent identifier is
	 * sent along with the parent type. Cancellation before submission returns an empty list.
	 */
	private List<QueryResultBean> performXToProblemRelationshipQuery( LongRequest request, String relationshipName, String queryString, List<String> attributeList, Map<String, QueryItem> queryItems, int queryObjectType )
	{
		List<String> databases;
		
		if( ServiceLocator.getServerTypeService().isCentralServer() )
		{
			databases = Collections.singletonList( PTUtility.getSystemData().getCentralCrDatabase() );
		}
		else
		{
			databases = Collections.singletonList( request.getOwner().getDatabase() );
		}
		
		final List<String> identifiers = getSourceIdentifiers( queryItems );
		
		Map<String, Future> tasks = Generic.hashMap();
		for( final String database : databases )
		{
			if( request.isCanceled() )
			{
				return Collections.emptyList();
			}
			
			Callable<QueryResultBean> queryResultBeanCallable = new Callable<QueryResultBean>()
			{
				@Override
				public QueryResultBean call()
				{
					DatabaseAccess da = DatabaseAccessFactory.getDatabaseAccess( database, new PTError() );
					return da.bulkRelationQueryForChangeRequests( request.createChildRequest(), relationshipName, queryString, attributeList, identifiers, queryObjectType );
				}
			};
			Future<QueryResultBean> queryResultBean = ServiceLocator.getGenericThreadPool().submit( queryResultBeanCallable );
			tasks.put( database, queryResultBean );
		}
		
		return waitForFutureTasks( tasks );
	}

	
	/**
	 * Chooses databases by parent type. From a CR, the query runs on each online task database of
	 * the user, recording offline ones in ptError; otherwise it runs on each distinct database of
	 * the parent items. Every database receives the full identifier list.
	 */
	private List<QueryResultBean> performXToTaskRelationshipQuery( LongRequest request, String relationshipName, String queryString, List<String> attributeList, Map<String, QueryItem> queryItems, int queryObjectType )
	{
		final List<String> identifiers = getSourceIdentifiers( queryItems );
		Map<String, Future> tasks = Generic.hashMap();
		List<String> taskDbs;
		
		if( queryObjectType != 17 )
		{
			// determine which databases the query should be run on
			taskDbs = getDatabasesToQueryFromSourceQueryItems( queryItems );
		}
		else
		{
			// querying from a problem to a task runs on every online task
			// database of the user
			taskDbs = Generic.arrayList();
			for(DatabaseEntry dbe : request.getOwner().getTaskDatabases())
			{
				if(dbe.isOnline())
				{
					taskDbs.add(dbe.getName());
				}
				else
				{
					ptError.addOfflineDatabase(dbe.getName());
				}
			}
		}
		
		for( final String database : taskDbs )
		{
			if( request.isCanceled() )
			{
				return Collections.emptyList();
			}

			Callable<QueryResultBean> queryResultBeanCallable = new Callable<QueryResultBean>()
			{
				@Override
				public QueryResultBean call()
				{
					DatabaseAccess da = DatabaseAccessFactory.getDatabaseAccess( database, new PTError() );
					return da.bulkRelationQueryForTasks( request.createChildRequest(), relationshipName, queryString, attributeList, identifiers, queryObjectType );
				}
			};
			Future<QueryResultBean> qrb = ServiceLocator.getGenericThreadPool().submit( queryResultBeanCallable );
			tasks.put( database, qrb );
		}

		return waitForFutureTasks( tasks );
	}

	
	/**
	 * Runs on each distinct database holding a parent item, with one Callable per database on the
	 * shared pool.
	 */
	private List<QueryResultBean> performXToObjectRelationshipQuery( LongRequest request, String relationshipName, String queryString, List<String> attributeList, Map<String, QueryItem> queryItems, int queryObjectType )
	{
		List<String> objectDbs = getDatabasesToQueryFromSourceQueryItems( queryItems );
		final List<String> identifiers = getSourceIdentifiers( queryItems );
		Map<String, Future> tasks = Generic.hashMap();
		
		for( final String database : objectDbs )
		{
			if( request.isCanceled() )
			{
				return Collections.emptyList();
			}
			
			Callable<QueryResultBean> queryResultBeanCallable = new Callable<QueryResultBean>()
			{
				@Override
				public QueryResultBean call()
				{
					DatabaseAccess da = DatabaseAccessFactory.getDatabaseAccess( database, new PTError() );
					return da.bulkRelationQueryForObjects( request.createChildRequest(), relationshipName, queryString, attributeList, identifiers, queryObjectType );
				}
			};
			Future<QueryResultBean> qrb = ServiceLocator.getGenericThreadPool().submit( queryResultBeanCallable );
			tasks.put( database, qrb );
		}
		
		return waitForFutureTasks( tasks );
	}
	
	
	/**
	 * Waits for each future in map iteration order, which need not be submission order. A
	 * connection failure marks the database offline; other failures are logged at debug and
	 * dropped, so the report continues without that database's relations. An interrupt stops
	 * waiting and returns what was gathered.
	 */
	private List<QueryResultBean> waitForFutureTasks( Map<String, Future> tasks )
	{
		List<QueryResultBean> queryResults = Generic.arrayList( tasks.size() );
		for( Map.Entry<String, Future> qrb : tasks.entrySet() )
		{
			try
			{
				queryResults.add ( (QueryResultBean) qrb.getValue().get() );
			}
			catch( InterruptedException ex )
			{
				Thread.currentThread().interrupt();
				break;
			}
			catch( ExecutionException ex )
			{
				// Generally the relationship query causes this error. We can log the error but we don't want to
				// throw anything out because the report results (e.g. report data without relationship data) will
				// still be useful to the user.
				if(isConnectException(ex)) {
					String dbname = qrb.getKey();
					ptError.addOfflineDatabase(dbname);
					continue;
				}
				log.debug( "Relationship query error. Result incomplete.", ex );
			}
		}
		return queryResults;
	}
	
	
	/**
	 * Returns the distinct databases in order of first appearance among the items.
	 */
	private List<String> getDatabasesToQueryFromSourceQueryItems( Map<String, QueryItem> queryItems )
	{
		List<String> databases = new ArrayList<String>();
		
		for( QueryItem queryItem : queryItems.values() )
		{
			String database = queryItem.getDatabase();
			if( !databases.contains( database ) )
			{
				databases.add( database );
			}
		}
		
		return databases;
	}
	
	
	/**
	 * Only a central server asked for its own CR database is redirected to the user's context
	 * database.
	 */
	private String getAssociatedCvQueryDatabase( String database, UserInfo userInfo )
	{
		if( ServiceLocator.getServerTypeService().isCentralServer() && PTUtility.getSystemData().getCentralCrDatabase().equals( database ) )
		{
			// The following happens when user views reports using
			// a CCB central server with a synergy database setting.
			return userInfo.getContextDatabase();
		}
		
		return database;
	}
	
	
	/**
	 * One identifier per item, repeats included; items from different databases can share an
	 * identifier.
	 */
	private List<String> getSourceIdentifiers( final Map<String, QueryItem> queryItems )
	{
		final List<String> identifiers = new ArrayList<String>();
		for( QueryItem queryItem : queryItems.values() )
		{
			identifiers.add( queryItem.getIdentifier() );
		}
		
		return identifiers;
	}
	
	
	private Map<String, QueryItem> convertQueryResultBeanToQueryData( QueryData queryData, QueryResultBean queryResultBean, boolean associatedReport, int maxStringLength )
	{
		Map<String, QueryItem> queryItems = new HashMap<String, QueryItem>( queryResultBean.getQueryResultItemBeans().size() );
		mergeQueryResultItemBeansIntoQueryData( queryData, queryResultBean.getQueryResultItemBeans(), queryItems, queryResultBean.getDatabase(), associatedReport, maxStringLength );
		return queryItems;
	}
	
	
	/**
	 * Every bean must carry cvid with an integer value and modifiable_in, which
	 * forceInAttributesToQueryFor adds to queries. For associated data the key is database plus
	 * identifier, so db1 and T5 give db1T5. A taken key receives the next free suffix: with db1T5
	 * and db1T5(1) present, the new item becomes db1T5(2). Each item is also added to queryData,
	 * which at sub-levels is the parent item's associated QueryData.
	 */
	private void mergeQueryResultItemBeansIntoQueryData( QueryData queryData, List<QueryResultItemBean> queryResultItemBeanList, final Map<String, QueryItem> queryResultDataList, String database, boolean associatedReport, int maxStringLength )
	{
		for( final QueryResultItemBean queryResultItemBean : queryResultItemBeanList )
		{
			QueryResultAttributeBean idAttribute = queryResultItemBean.getAttribute( "cvid" );
			QueryResultAttributeBean mdifAttribute = queryResultItemBean.getAttribute( "modifiable_in" );
			
			final QueryItem item = new QueryItem( queryData, queryResultItemBean.getIdentifier(), database, Integer.parseInt( idAttribute.getValue() ), mdifAttribute.getValue().toString() );
			final String identifierString;
			
			if( associatedReport )
			{
				identifierString = database + queryResultItemBean.getIdentifier();
			}
			else
			{
				identifierString = queryResultItemBean.getIdentifier();
			}
			
			// If the key already exists, append the next free suffix in the
			// form (intValue) to make it unique.
			if( queryResultDataList.containsKey( identifierString ) )
			{
				queryResultDataList.put( identifierString + "(" + findNextIndex( queryResultDataList.keySet(), identifierString )+ ")", item );
			}
			else
			{
				queryResultDataList.put( identifierString, item );
			}
			
			for( QueryResultAttributeBean attr : queryResultItemBean.getAttributes() )
			{
				item.addAttribute( new QueryAttribute( attr.getName(), attr.getValue(), maxStringLength, database, item ) );
			}
			
			queryData.addItem( item );
		}
	}
	
	/**
	 * Drops everything from the first '(' on and appends the next free index. Example: with dbA12
	 * and dbA12(1) present, dbA12(1) becomes dbA12(2). An identifier that itself contains '(' is
	 * cut at that point too.
	 */
	private String findNextUniquekey( Set<String> keySet, String identifierString )
	{	
		// Check if the key already has a numerical index appended on. If so, get rid of it.
		if( identifierString.indexOf( "(" ) != -1 )
		{
			identifierString = identifierString.substring( 0, identifierString.indexOf( "(" ) );
		}
		return identifierString + "(" + findNextIndex( keySet, identifierString ) + ")";
	}
	
	/**
	 * Returns the highest numeric suffix among keys that equal the base or have the form base(n),
	 * plus one; with no suffixed keys it returns 1. Example: X, X(1) and X(4) give 5. The text
	 * between the first '(' and the first ')' must be an integer.
	 */
	private int findNextIndex( Set<String> keySet, String identifierString )
	{
		int largestIntSoFar = 0;
		
		if( identifierString.indexOf( "(" ) != -1 )
		{
			identifierString = identifierString.substring( 0, identifierString.indexOf( "(" ) );
		}
		
		for( String key : fetchKeysWithPattern( keySet, identifierString ) )
		{
			if( key.indexOf( identifierString + "(" ) > -1 )
			{
				int index = Integer.parseInt( key.substring( key.indexOf( "(" ) + 1, key.indexOf( ")" ) ) );
				
				if( index > largestIntSoFar )
				{
					largestIntSoFar = Integer.parseInt( key.substring( key.indexOf( "(" ) + 1, key.indexOf( ")" ) ) );
				}
			}
		}
		return largestIntSoFar + 1;
	}
	
	
	/**
	 * Each relation row's identifier names a parent, and its related items are that parent's
	 * children. For every matching parent key, this creates associated QueryData on the parent and
	 * adds the children to it and to the returned map. That map is keyed by database plus
	 * identifier and becomes the next level's parent map. identifiersSeen is reset for each bean.
	 * recursiveQueryItems is touched only when keepsEmptyRelatedItems is true, which only the
	 * recursive pass sets.
	 */
	private Map<String, QueryItem> mergeRelatedResultsIntoQueryData( List<QueryResultBean> relatedQueryResultBeans, Map<String, QueryItem> queryItems, List<String> attributeList, QueryData queryData, ConfigEntry configEntry, boolean associatedReport, int subLevel, boolean objectRelationship, boolean keepsEmptyRelatedItems, Map<String, QueryItem> recursiveQueryItems )
	{
		Map<String, QueryItem> newQueryItems = new HashMap<String, QueryItem>();

		final List<String> databases = getDatabasesToQueryFromSourceQueryItems( queryItems );
		
		for( QueryResultBean relatedQueryResultBean : relatedQueryResultBeans )
		{
			final List<String> identifiersSeen = new ArrayList<String>();
			
			for( QueryResultItemBean relatedQueryResultItemBean : relatedQueryResultBean.getQueryResultItemBeans() )
			{
				final List<QueryResultItemBean> relatedItems = relatedQueryResultItemBean.getRelatedItems();
				
				if( relatedItems.isEmpty() && !keepsEmptyRelatedItems )
				{
					continue;
				}
				
				final String identifier = relatedQueryResultItemBean.getIdentifier();
				
				if( identifiersSeen.contains( identifier ) )
				{
					//
					// This check is needed because when a task is related to
					// (say) 3 source items, the query will result in 3 combos
					// of QueryResultBeans for the same relationship (task)
					//
					continue;
				}
				
				identifiersSeen.add( identifier );
				
				// Here parent keys carry the parent's database, which can differ from the database
				// the relation row came from, so each parent database is tried as a prefix. Object
				// relations and top-level parents use the row's database or the bare identifier
				// instead.
				if( associatedReport && !objectRelationship ) 
				{
					// This code block needed when we are dealing with a report on an associated task or object.. therefore we need to modify all items with the same identifier
					for( String database : databases )
					{
						// If associated reports exist then we should have unique keys for each record. If not we'll prepend the database so we don't have conflicting keys.
						final String identifierString = database + identifier;
						for( String key : fetchKeysWithPattern( queryItems.keySet(), identifierString ) )
						{
							QueryItem queryItem = queryItems.get( key );
							
							if( queryItem != null )
							{
								createAssociatedQueryData( queryItem, queryData, attributeList, configEntry, subLevel );
								mergeQueryResultItemBeansIntoQueryData( queryItem.getAssociated(), relatedItems, newQueryItems, relatedQueryResultBean.getDatabase(), true, configEntry.getMaxStringAsInt( -1 ) );
								// In recursive passes, a parent without children ends its chain
								// and is recorded. A key already recorded gets a numeric suffix so
								// both entries stay.
								if( relatedItems.isEmpty() && keepsEmptyRelatedItems )
								{
									// This item has no parent... 
									if( recursiveQueryItems.containsKey( key ) )
									{
										// Show the this item is dupicated since it has no parent.
										recursiveQueryItems.put( findNextUniquekey( recursiveQueryItems.keySet(), key ), queryItem );
									}
									else
									{
										recursiveQueryItems.put( key, queryItem );
									}
								}
							}
						}
					}
				}
				else
				{
					final String identifierString;
					
					if( associatedReport )
					{
						// This code block needed when we are dealing with a report on an associated task or object.. therefore we need to modify all items with the same identifier
						identifierString = relatedQueryResultBean.getDatabase() + identifier;
					}
					else
					{
						identifierString = identifier;
					}
					
					for( String key : fetchKeysWithPattern( queryItems.keySet(), identifierString ) )
					{
						QueryItem queryItem = queryItems.get( key );
						createAssociatedQueryData( queryItem, queryData, attributeList, configEntry, subLevel );
						mergeQueryResultItemBeansIntoQueryData( queryItem.getAssociated(), relatedItems, newQueryItems, relatedQueryResultBean.getDatabase(), true, configEntry.getMaxStringAsInt( -1 ) );
						if( relatedItems.isEmpty() && keepsEmptyRelatedItems )
						{
							// This item has no parent... 
							if( recursiveQueryItems.containsKey( key ) )
							{
								// Show the this item is dupicated since it has no parent.
								recursiveQueryItems.put( findNextUniquekey( recursiveQueryItems.keySet(), key ), queryItem );
							}
							else
							{
								recursiveQueryItems.put( key, queryItem );
							}
						}
					}
				}
			}
		}
		
		return newQueryItems;
	}
	
	/**
	 * Package-visible. Matches keys that equal the pattern or continue with '(' right after it.
	 * Example: for db12, db12 and db12(3) match but db123 does not, so one identifier never claims
	 * another that shares its prefix.
	 */
	Set<String> fetchKeysWithPattern( Set<String> keys, String pattern )
	{
		Set<String> result = new HashSet<String>();
		for( String s : keys )
		{
			if( s.startsWith( pattern ) )
			{
				try
				{
					if( s.equalsIgnoreCase(pattern) || s.charAt(pattern.length()) == '(' )
						result.add( s );
				}
				catch( IndexOutOfBoundsException iie ) {}
			}
		}
		return result;
	}
	
	
	/**
	 * Each parent gets a fresh associated QueryData carrying the parent's header fields. Report
	 * name, object definition, type, position and group-by come from the relation at subLevel.
	 */
	private void createAssociatedQueryData( QueryItem queryItem, QueryData queryData, List<String> attributeList, ConfigEntry configEntry, int subLevel )
	{
		queryItem.createAssociated( false );
		queryItem.getAssociated().setRole( queryData.getRole() );
		queryItem.getAssociated().setToken( queryData.getToken() );
		queryItem.getAssociated().setDatabase( queryData.getDatabase() );
		queryItem.getAssociated().setTitle( queryData.getTitle() );
		queryItem.getAssociated().setQueryString( queryData.getQueryString() );
		queryItem.getAssociated().setOriginalQueryString( queryData.getOriginalQueryString() );
		queryItem.getAssociated().setQueryName( queryData.getQueryName() );
		queryItem.getAssociated().setReportName( configEntry.GetRelationDef( subLevel ) );
		queryItem.getAssociated().setTopReportName( queryData.getTopReportName() );
		queryItem.getAssociated().setReportFormat( queryData.getReportFormat() );
		queryItem.getAssociated().retReportParams( queryData.getReportParams() );
		queryItem.getAssociated().setConfigFile( queryData.getConfigFile() );
		queryItem.getAssociated().setQueryObjectDef( configEntry.GetRelationDef( subLevel ) );
		queryItem.getAssociated().setQueryObjectType( configEntry.GetRelationType( subLevel ) );
		queryItem.getAssociated().setQueryObjectPos( subLevel );
		queryItem.getAssociated().setReportAttributes( attributeList );
		// see if any grouping is needed
		final ConfigEntry definition = getDefinition( subLevel, configEntry, queryData.getConfigFile() );
		queryItem.getAssociated().setGroupByAttribute( definition.GetGroupBy() );
	}
	
	
	/**
	 * Keeps only rows the user may read and returns them in a new bean for the same database.
	 */
	private QueryResultBean enforceReadSecurityTopLevel( UserInfo userInfo, QueryResultBean queryResultBean, List<String> aclAttributes, int queryObjectType )
	{
		final List<QueryResultItemBean> queryResultItemBeans = queryResultBean.getQueryResultItemBeans();
		final List<ScriptingObject> scriptingObjects = createScriptingObjectsFromQueryResultItemBeans( queryResultItemBeans, aclAttributes );
		final List<QueryResultItemBean> accessibleQueryResultItemBeans = enforceSecurityOnQueryResultItemBeans( userInfo, scriptingObjects, queryResultItemBeans, queryObjectType );
		return new QueryResultBean( accessibleQueryResultItemBeans, queryResultBean.getDatabase() );
	}
	
	
	/**
	 * Builds one ScriptingObject per row holding just its ACL attributes. List positions match the
	 * rows, which enforceSecurityOnQueryResultItemBeans depends on. With no ACL attributes, each
	 * object is empty.
	 */
	private List<ScriptingObject> createScriptingObjectsFromQueryResultItemBeans( List<QueryResultItemBean> queryResultItemBeans, List<String> aclAttributes )
	{
		final List<ScriptingObject> scriptingObjects = new ArrayList<ScriptingObject>();
		
		for( QueryResultItemBean queryResultItemBean : queryResultItemBeans )
		{
			final Map<String, Attribute> attributes = new HashMap<String, Attribute>( aclAttributes.size() );
			
			for( QueryResultAttributeBean attribute : queryResultItemBean.getAttributes() )
			{
				final String attributeName = attribute.getName();
				if( aclAttributes.contains( attributeName ) )
				{
					attributes.put( attributeName, new Attribute( attributeName, attribute.getValue() ) );
				}
			}
			
			scriptingObjects.add( new ScriptingObject( attributes ) );
		}
		
		return scriptingObjects;
	}
	
	
	/**
	 * If all objects are readable, the original list is returned unchanged. Otherwise each
	 * object's isReadable flag selects the row at the same index.
	 */
	private List<QueryResultItemBean> enforceSecurityOnQueryResultItemBeans( UserInfo userInfo, List<ScriptingObject> scriptingObjects, List<QueryResultItemBean> queryResultItemBeans, int queryObjectType )
	{
		final List<QueryResultItemBean> readable = new ArrayList<QueryResultItemBean>();
		final int groupSecurityType = getGroupSecurityType( queryObjectType );
		final GroupSecurity groupSecurity = new GroupSecurity( userInfo, groupSecurityType );
		
		if( groupSecurity.areObjectsReadable( scriptingObjects ) )
		{
			return queryResultItemBeans;
		}
		
		for( int i = 0; i < scriptingObjects.size(); i++ )
		{
			if( scriptingObjects.get( i ).isReadable() )
			{
				readable.add( queryResultItemBeans.get( i ) );
			}
		}
		
		return readable;
	}
	
	
	private List<QueryResultBean> enforceReadSecuritySubLevel( UserInfo userInfo, List<QueryResultBean> relatedQueryResultBeans, List<String> aclAttributes, int relationshipType )
	{
		return enforceReadSecuritySubLevel( userInfo, relatedQueryResultBeans, aclAttributes, relationshipType, false );
	}
	
	
	/**
	 * Rebuilds each relation bean, keeping only readable related items. A relation row without
	 * readable children is dropped unless keepsEmptyItems is set, and a bean left without rows is
	 * dropped. The rebuilt rows carry only the identifier and children.
	 */
	private List<QueryResultBean> enforceReadSecuritySubLevel( UserInfo userInfo, List<QueryResultBean> relatedQueryResultBeans, List<String> aclAttributes, int relationshipType, boolean keepsEmptyItems )
	{
		final List<QueryResultBean> newRelatedQueryResultBean = new ArrayList<QueryResultBean>();
		
		for( QueryResultBean relatedQueryResultBean : relatedQueryResultBeans )
		{
			final List<QueryResultItemBean> relatedQueryResultItemBeans = relatedQueryResultBean.getQueryResultItemBeans();
			final List<QueryResultItemBean> newRelatedQueryResultItemBeans = new ArrayList<QueryResultItemBean>();
			
			for( QueryResultItemBean relatedQueryResultItemBean : relatedQueryResultItemBeans )
			{
				List<QueryResultItemBean> relatedItems = relatedQueryResultItemBean.getRelatedItems();
				
				List<ScriptingObject> scriptingObjects = createScriptingObjectsFromQueryResultItemBeans( relatedItems, aclAttributes );
				List<QueryResultItemBean> accessibleRelatedQueryResultItemBeans = enforceSecurityOnQueryResultItemBeans( userInfo, scriptingObjects, relatedItems, relationshipType );
				
				if( !accessibleRelatedQueryResultItemBeans.isEmpty() || keepsEmptyItems )
				{
					QueryResultItemBean accessibleRelatedQueryResultItemBean = new QueryResultItemBean( relatedQueryResultItemBean.getIdentifier(), accessibleRelatedQueryResultItemBeans );
					newRelatedQueryResultItemBeans.add( accessibleRelatedQueryResultItemBean );
				}
			}
			
			if( !newRelatedQueryResultItemBeans.isEmpty() )
			{
				QueryResultBean newQueryResultBean = new QueryResultBean( newRelatedQueryResultItemBeans, relatedQueryResultBean.getDatabase() );
				newRelatedQueryResultBean.add( newQueryResultBean );
			}
		}
		return newRelatedQueryResultBean;
	}

	
	/**
	 * Debug-only output of the query, attributes and limit, with attributes joined by ', '.
	 */
	private void printQueryInfo( String queryString, List<String> attributeList, String maxQueryResults )
	{
		if( !log.isDebugEnabled() )
		{
			return;
		}
		
		log.debug( "BuildReportData" );
		log.debug( "---------------" );
		log.debug( "Query string: '" + queryString + "'" );
		
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < attributeList.size(); i++ )
		{
			if( i > 0 )
			{
				sb.append( ", " );
			}
			sb.append( attributeList.get( i ) );
		}
		
		log.debug( "Query attribute list: '" + sb.toString() + "'" );
		log.debug( "Query max results: '" + maxQueryResults + "'" );
	}
	
	
	private void printReportingOnType(int returnType)
	{
		if (!log.isDebugEnabled())
			return;
		
		switch (returnType)
		{
			case 17:
				log.debug( "Reporting on: 'CRs'" );
				break;
			case 18:
				log.debug( "Reporting on: 'Tasks'" );
				break;
			case 19:
				log.debug( "Reporting on: 'Objects'" );
				break;
			default:
				log.debug( "Reporting on: 'Unknown Types'" );
		}
	}
	
	
	/**
	 * Keeps the part before the first colon and drops entries where that part is empty; entries
	 * without a colon are kept whole. Example: status:Status, :x and owner give status and owner.
	 */
	private static List<String> parseNames(Vector vector)
	{
		List<String> result = new ArrayList<String>();
		if (vector.isEmpty())
			return result;
		
		for (int i = 0; i < vector.size(); i++)
		{
			String value = (String) vector.elementAt(i);
			int pos = value.indexOf( ":", 0 );
			if (pos != -1)
			{
				String s = value.substring( 0, pos );
				if (s.length() > 0)
					result.add( s );
			}
			else
				result.add( value );
		}
		return result;
	}
	
	
	/**
	 * Finds the problem, task or object definition named by the relation at the given level;
	 * unknown types give null.
	 */
	private ConfigEntry getDefinition(int subReportLevelCount, ConfigEntry configEntry, ConfigFile configFile)
	{
		ConfigEntry definitionEntry = null;
		
		switch (configEntry.GetRelationType( subReportLevelCount ))
		{
		case 17: // CR
			definitionEntry = configFile.GetProblemEntry( configEntry.GetRelationDef( subReportLevelCount ) );
			break;
		case 18: // TASK
			definitionEntry = configFile.GetTaskEntry( configEntry.GetRelationDef( subReportLevelCount ) );
			break;
		case 19: // OBJECT
			definitionEntry = configFile.GetObjectEntry( configEntry.GetRelationDef( subReportLevelCount ) );
			break;
		default: // Unknown Types
			break;
		}
		return definitionEntry;
	}
	
	
	/**
	 * Each object type has its own ACL setting; unknown types never enforce.
	 */
	private boolean shouldEnforceReadSecurity( int returnType )
	{
		switch( returnType )
		{
			case 17: // CR
				return PTUtility.getSystemData().getCrAclSecuritySetting();

			case 18: // TASK
				return PTUtility.getSystemData().getTaskAclSecuritySetting();

			case 19: // OBJECT
				return PTUtility.getSystemData().getObjectAclSecuritySetting();
		}
		return false;
	}
	
	
	private List<String> getMirroredAclAttributes( MirroredAttribute mirroredAttr )
	{
		final List<String> mirroredAclAttributes;
		
		if( mirroredAttr.isForChangeRequests() )
		{
			mirroredAclAttributes = getAclAttributes( 17 );
		}
		else if( mirroredAttr.isForTasks() )
		{
			mirroredAclAttributes = getAclAttributes( 18 );
		}
		else
		{
			mirroredAclAttributes = getAclAttributes( 19 );
		}
		
		return mirroredAclAttributes;
	}
	
	
	/**
	 * Returns an empty list when read security is off for the type, otherwise a new copy of the
	 * parser's ACL attribute names that callers may modify.
	 */
	private List<String> getAclAttributes( int returnType )
	{
		if( !shouldEnforceReadSecurity( returnType ) )
		{
			return Collections.emptyList();
		}
		
		switch( returnType )
		{
			case 17: // CR
				return new ArrayList<String>( CrAclParser.getInstance().getAclAttributes() );
				
			case 18: // TASK
				return new ArrayList<String>( TaskAclParser.getInstance().getAclAttributes() );
				
			case 19: // OBJECT
				return new ArrayList<String>( ObjectAclParser.getInstance().getAclAttributes() );
		}
		
		// not reachable
		return Collections.emptyList();
	}
	
	
	/**
	 * Maps CR, task and object to the GroupSecurity type codes 0, 1 and 2; anything else gives -1.
	 */
	private int getGroupSecurityType( int returnType )
	{
		switch( returnType )
		{
			case 17: // CR
				return 0;
				
			case 18: // TASK
				return 1;
				
			case 19: // OBJECT
				return 2;
				
			default:
				return -1;
		}
	}
	
	/**
	 * Uses element 1 of the level's parameters for subreports and element 0 otherwise. Unless it
	 * is NO_ACTION, the string is split on the system delimiter and cut to names; with '|' as
	 * delimiter, status:Status|owner gives status and owner. NO_ACTION takes names from the
	 * configuration instead: the sort order for subreports, the attribute list otherwise.
	 */
	private List<String> getRequestedAttributeList( List reportParams, ConfigEntry config, boolean subReport )
	{
		List<String> attrs;
		String list;
		
		if( subReport )
		{
			list = (String) reportParams.get( 1 );
		}
		else
		{
			list = (String) reportParams.get( 0 );
		}
		
		if( !list.equals( "NO_ACTION" ) )
		{
			return parseNames( PTUtility.parseValues( list, PTUtility.getSystemData().GetDelimiter() ) );
		}
		
		int count;
		
		if( subReport )
		{
			count = config.SizeSortOrder();
		}
		else
		{
			count = config.SizeAttrs();
		}
		
		attrs = new ArrayList<String>( count );
		
		for( int i = 0; i < count; i++ )
		{
			String name;
			
			if( subReport )
			{
				name = config.GetSortOrderbyIndex( i );
			}
			else
			{
				name = config.GetAttrbyIndex( i ).getName();
			}
			
			attrs.add( name );
		}
		
		return attrs;
	}
	
	/**
	 * Holds either a query result or the exception and database name of a failed task query, so a
	 * Callable never throws and each failure stays attributable.
	 */
	private static class TaskQueryWrapper
	{
		private final QueryResultBean queryResultBean;
		private final Exception exception;
		private final String database;
		
		public TaskQueryWrapper( final QueryResultBean qrb )
		{
			this.queryResultBean = qrb;
			this.exception = null;
			this.database = null;
		}
		
		public TaskQueryWrapper( final Exception ex, final String db )
		{
			this.exception = ex;
			this.queryResultBean = null;
			this.database = db;
		}
		
		/**
		 * A successful wrapper reports the bean's database, a failed one the stored name.
		 */
		public String getDatabase()
		{
			return this.queryResultBean != null? this.queryResultBean.getDatabase(): this.database;
		}
		
		public boolean hasException()
		{
			return this.exception != null;
		}
		
		public Exception getException()
		{
			return this.exception;
		}
		
		public QueryResultBean getQueryResultBean()
		{
			return this.queryResultBean;
		}
	}
	
	
	/**
	 * Extends the query list in place with what result handling needs. It adds cvid and
	 * modifiable_in for conversion, and problem_number or task_number by type. For objects it adds
	 * type when source is requested. It also adds instance and each ACL attribute defined in the
	 * lifecycle; undefined ACL attributes are only logged.
	 */
	private void forceInAttributesToQueryFor( List<String> reportAttributeCollection, List<String> aclAttributeCollection, int returnType )
	{
		if( !reportAttributeCollection.contains( "cvid" ) )
		{
			reportAttributeCollection.add( "cvid" );
		}
		
		if( !reportAttributeCollection.contains( "modifiable_in" ) )
		{
			reportAttributeCollection.add( "modifiable_in" );
		}
		
		if( returnType == 17 )
		{
			if( !reportAttributeCollection.contains( "problem_number" ) )
			{
				reportAttributeCollection.add( "problem_number" );
			}
		}
		else if( returnType == 18 )
		{
			if( !reportAttributeCollection.contains( "task_number" ) )
			{
				reportAttributeCollection.add( "task_number" );
			}
		}
		else if( returnType == 19 )
		{
			// for query data consistency we need "type" if "source" is in the query
			if( reportAttributeCollection.contains( "source" ) )
			{
				reportAttributeCollection.add( "type" );
			}
		}
		
		// "instance" is always queried for
		reportAttributeCollection.add( "instance" );
		
		for( String name : aclAttributeCollection )
		{
			if( PTUtility.getSystemData().getAttributeEntry( name ) != null )
			{
				if( !reportAttributeCollection.contains( name ) )
				{
					reportAttributeCollection.add( name );
				}
			}
			else
			{
				log.info( "ACL contains an attribute '" + name + "' that is not defined in the current lifecycle." );
			}
		}
	}
	
	
	/**
	 * Walks backwards so remove(i) never shifts an index still to be visited. The returned list is
	 * in reverse request order: a, m1, b, m2 leaves a, b and returns m2, m1.
	 */
	private List<MirroredAttribute> getMirroredAttrsFromRequestedAttributes( List<String> reportParams )
	{
		List<MirroredAttribute> mirroredAttrs = new ArrayList<MirroredAttribute>();
		
		for( int i = reportParams.size() - 1; i >= 0; i-- )
		{
			String requestedAttributeName = reportParams.get( i );
			
			MirroredAttribute mirroredAttr = PTUtility.getSystemData().getMirroredAttribute( requestedAttributeName );
			if( mirroredAttr != null )
			{
				mirroredAttrs.add( mirroredAttr );
				
				// remove the mirrored attribute from the report parameter list
				reportParams.remove( i );
			}
		}
		return mirroredAttrs;
	}
	
	
	/**
	 * Allowed unless project security is on and the user lacks access to their own database.
	 */
	private boolean canPerformThisQuery( final UserInfo userInfo )
	{
		boolean canPerformThisQuery = true;
		
		if( PTUtility.getSystemData().isProjectSecurityEnabled() )
		{
			canPerformThisQuery = ProjectsUtils.hasSynergyAccess( userInfo.getUser(), userInfo.getDatabase() );
		}
		return canPerformThisQuery;
	}
	
	/**
	 * Matches mapped attribute and name case-insensitively; no match throws
	 * ChangeRuntimeException.
	 */
	private MirroredAttribute getMirroredAttributeByAttrNameAndAttrLabel ( MirroredAttribute mirroredAttr, List<MirroredAttribute> listMirroredAttrs )
	{
		for( MirroredAttribute attr : listMirroredAttrs )
		{
			if( attr.getAttribute().equalsIgnoreCase( mirroredAttr.getAttribute() ) && attr.getName().equalsIgnoreCase( mirroredAttr.getName() ) )
			{
				return attr;
			}
		}
		throw new ChangeRuntimeException( "This shouldn't happen!" );
	}
	
	
	/**
	 * Format the value to display
	 * @param qrabAttr the attribute whose value is formatted
	 */
	private String formatValueToDisplay( QueryResultAttributeBean qrabAttr )
	{
		// Any failure, including an attribute with no entry, leaves the raw value, and an error is
		// logged only in debug mode.
		AttributeEntry attrentry = PTUtility.getSystemData().getAttributeEntry( qrabAttr.getName() );
		String val = qrabAttr.getValue();
		try {

			// Dates must be formatted.
			if( "CCM_DATE".equals( attrentry.getWebType() ) )
			{
				// Converts the stored date form to the configured query date format.
				val = DateUtils.formatDate( DateUtils.createDateFromAccentDate(
						val ), PTUtility.getSystemData().GetQueryDateFormat() );
			}

			// Names rather than user ids please
			if( "CCM_USER".equals( attrentry.getWebType() ) )
			{
				// Replaces a user id with its display name from the LDAP cache.
				val = LdapCacheService.getUserDisplayName( val );
			}

		} catch( Exception ex ) {
			if( PTUtility.getDebug() )
				log.error( "Could not format display value for mirrored attribute." );
		}
		return val;
	}
}
