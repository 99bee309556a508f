package com.torlavex.cs.repo;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.Connections;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.repo.pseudoattr.PseudoAttrs;
import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Pair;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Executes direct SQL queries against the database.
 */
@Version("%full_filespec: SqlRepository.java,12:java:W#1 %")
public class SqlRepository {
	private final static Logger log = Logger.getLogger( SqlRepository.class );

	// column names
	private static final String CVID = "id";
	private static final String NAME = "name";
	private static final String IS_ATTR_OF = "is_attr_of";
	private static final String TEXTVAL = "textval";
	private static final String STRVAL = "strval";
	private static final String FLOATVAL = "floatval";
	private static final String INTVAL = "intval";
	private static final String HAS_ATTYPE = "has_attype";

	private final Connections connections;
	private final Attypes attypes;
	
	public SqlRepository ( Connections connections, Attypes attypes ) {
		this.connections = connections;
		this.attypes     = attypes;
	}
	
	public boolean isSearchEnabledForDatabase ( String database ) {
		return connections.isSearchEnabledForDatabase( database );
	}
	
	public boolean isReportingEnabledForDatabase ( String database ) {
		return connections.isReportingEnabledForDatabase( database );
	}

	public void refresh () {
		connections.refresh();
		attypes.refresh();
	}
	
	/**
	 * Finds all change requests (i.e. records with cvtype='problem') in the database, with no filtering.
	 */
	public List<Integer> findAllCrs ( String database ) throws SQLException {
		return findAllCvsOfCvtype( database, "problem" );
	}
	
	/**
	 * Finds all tasks (i.e. records with cvtype='task') in the database, with no filtering.
	 */
	public List<Integer> findAllTasks ( String database ) throws SQLException {
		return findAllCvsOfCvtype( database, "task" );
	}

	/**
	 * Finds all change requests that match the query given in the SQL string. 
	 * Returns results from a call to asCvids.
	 * 
	 * XXX:
	 * The query is executed exactly as passed in, so it must come from a trusted source.
	 */
	public List<Integer> findCrsWithQuery ( String database, String sql ) throws SQLException {
		int tries = 0;
		// Each attempt takes a fresh connection, which is closed in the finally block whether the
		// attempt succeeds or fails. Error codes not listed as retryable are rethrown at once.
		int maxTries = ServiceLocator.appSettings().getAbsInteger( "jdbc.sql_max_retry_attempts", 1 );

		while( tries < maxTries ) {
			Connection conn = connections.getConnection( database );
			try {
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery( sql );
				return asCvids( rs );
			}
			catch ( SQLException e ){
				// The vendor error code is compared as a decimal string, e.g. -9999 becomes
				// "-9999". Entries in jdbc.sql_retry_error_codes must match that form, sign
				// included, and are separated by "|".
				String errorCode = Integer.valueOf(e.getErrorCode()).toString();
				List<String> acceptedErrors = StringUtils.split( ServiceLocator.appSettings().getString( "jdbc.sql_retry_error_codes", "" ), "|" );
				if ( acceptedErrors.contains(errorCode) ) {
					log.error( "Encountered SQLException in findCrsWithQuery() for Informix Blob error, attempt: " + (tries+1) );
					tries++;
					if( tries >= maxTries ){
						log.error( "Retried SQL command max number of tries, throwing error." );
						throw e;
					}
				} 
				else {
					log.error( "Encountered unknown SQLException error code: '" + errorCode + "'." );
					throw e; 
				}
			}
			finally
			{
				conn.close();
			}
		}
		// This is reached only when no attempt is allowed at all. In that case
		// the caller gets an empty list rather than an exception.
		log.error( "Failed to find CRs even after maximum retry limits." );
		return new ArrayList<Integer>();
	}
	
	private List<Integer> findAllCvsOfCvtype ( String database, String cvtype ) throws SQLException {
		int tries = 0;
		int maxTries = ServiceLocator.appSettings().getAbsInteger( "jdbc.sql_max_retry_attempts", 1 );
		while( tries < maxTries ) {
			Connection conn = connections.getConnection( database );
			try {
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery( "SELECT " + CVID + " FROM compver " +
					"WHERE cvtype='" + cvtype + "' " +
					"ORDER BY ID DESC" );
				return asCvids( rs );
			}
			catch ( SQLException e ){
				String errorCode = Integer.valueOf(e.getErrorCode()).toString();
				List<String> acceptedErrors = StringUtils.split( ServiceLocator.appSettings().getString("jdbc.sql_retry_error_codes", ""), "|" );
				if ( acceptedErrors.contains(errorCode) ) {
					log.error( "Encountered SQLException in findallCvsOfCvtype() for Informix Blob error, attempt: " + (tries+1) );
					tries++;
					if( tries >= maxTries ){
						log.error( "Retried SQL command max number of tries, throwing error." );
						throw e;
					}
				} 
				else {
					log.error( "Encountered unknown SQLException error code: '" + errorCode  + "'." );
					throw e; 
				}
				
			}
			finally
			{
				conn.close();
			}
		}
		log.error( "Failed to find CVs even after maximum retry limits." );
		return new ArrayList<Integer>();
	}

	/**
	 * Returns a list of cvids representing CRs modified after the given timestamp.
	 */
	public List<Integer> findCrsModifiedSince ( String database, Date date ) throws SQLException {
		return findCvsOfCvtypeModifiedSince( database, "problem", date );
	}
	
	/**
	 * Returns a list of cvids representing tasks modified after the given timestamp.
	 */
	public List<Integer> findTasksModifiedSince ( String database, Date date ) throws SQLException {
		return findCvsOfCvtypeModifiedSince( database, "task", date );
	}
	
	private List<Integer> findCvsOfCvtypeModifiedSince ( String database, String cvtype, Date date ) throws SQLException {
		// Unlike the other queries, this one is not retried. Any SQLException propagates after the
		// statement and the connection are closed, in that order.
		Connection conn = connections.getConnection( database );
		try {
			Statement stmt = conn.createStatement();
			try {
				ResultSet rs = stmt.executeQuery( replaceKeywords( 
					"SELECT id FROM compver " +
					"WHERE cvtype='" + cvtype + "' and modify_time>%modify_time " +
					"ORDER BY id DESC",
					date ) );
				return asCvids( rs );
			} finally {
				stmt.close();
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * Loads the given attributes for the given CVs. crsPerAttrQuery limits the max number
	 * of CRs in each 'WHERE is_attr_of IN (' query.
	 */
	public FormData loadAttributes ( String database, List<String> cvids, List<String> attribs, int crsPerAttrQuery, CrProcess process ) throws SQLException {
		Map<Integer, Attypes.BaseType> baseTypes = attypes.baseTypesForDatabase( database );
		// pseudo attributes are computed from other attributes.
		PseudoAttrs pseudoAttrs = PseudoAttrs.forAttributes( database, attribs );
		// These are the stored attributes needed to compute the requested pseudo attributes. They
		// are resolved once, outside the retry loop, so every attempt reuses them.
		List<String> realAttribs = pseudoAttrs.getRealAttributes();
		int tries = 0;
		int maxTries = ServiceLocator.appSettings().getAbsInteger( "jdbc.sql_max_retry_attempts", 1 );

		while( tries < maxTries ) {
			Connection conn = connections.getConnection( database );
			try {
				// split the attribute list into compver and attrib table attributes
				Pair<List<String>, List<String>> attribLists = divideAttributesByTable( realAttribs );
				FormData results = new FormData();
				// An empty cvid list returns before any query, since the IN clause would otherwise
				// be IN (), which is not valid SQL.
				if ( cvids.isEmpty() )
					return results;

				// Each query covers at most crsPerAttrQuery cvids, which keeps each IN list
				// bounded. All slices share one connection, and their results are merged into one
				// FormData.
				for( List<String> crs : TDSService.slice( cvids, crsPerAttrQuery ) )
				{
					FormData intermediate = loadAttributesFromBothTables( conn, crs, attribLists.getA(), attribLists.getB(), baseTypes, process );
					// since we're combining multiple calls to loadAttributesFromBothTables,
					// we should handle all pseudo attributes at this level.
					pseudoAttrs.insertPseudoAttributesForAll( intermediate );
					results.addAllItems( intermediate );
				}
				return results;
			}
			catch ( SQLException e ){
				String errorCode = Integer.valueOf(e.getErrorCode()).toString();
				List<String> acceptedErrors = StringUtils.split( ServiceLocator.appSettings().getString("jdbc.sql_retry_error_codes", ""), "|" );
				if ( acceptedErrors.contains(errorCode) ) {
					log.error( "Encountered SQLException in loadAttributes() for Informix Blob error, attempt: " + (tries+1) );
					tries++;
					if( tries >= maxTries ){
						log.error( "Retried SQL command max number of tries, throwing error." );
						throw e;
					}
				} 
				else {
					log.error( "Encountered unknown SQLException error code: '" + errorCode  + "'." );
					throw e; 
				}
			}
			finally
			{
				conn.close();
			}
		}
		log.error( "Failed to load attributes from database even after maximum retry limits." );
		return new FormData();
	}
	
	/**
	 * Retrieves a slice of attributes for the given CVs from the compver and attrib tables,
	 * identifying them by their cvid.
	 */
	private static FormData loadAttributesFromBothTables( Connection conn, List<String> cvids, List<String> crAttribs, List<String> attribAttribs, Map<Integer, Attypes.BaseType> baseTypes, CrProcess process ) throws SQLException {
		FormData results = new FormData();

		Statement stmt = conn.createStatement();
		try {
			if( !crAttribs.isEmpty() )
				loadAttributesFromCompverTable( stmt, cvids, crAttribs, results );
			if( !attribAttribs.isEmpty() )
				loadAttributesFromAttrTable( stmt, cvids, attribAttribs, results, baseTypes, process );
		}
		finally {
			stmt.close();
		}
		return results;
	}
	
	private static Object getAttribRowValue ( ResultSet rs, Map<Integer, Attypes.BaseType> baseTypes ) throws SQLException {
		// baseTypes is keyed by the has_attype id of the row. An id missing from the map yields
		// null, and switching on a null enum throws NullPointerException.
		Attypes.BaseType baseType = baseTypes.get( rs.getInt( HAS_ATTYPE ) );
		switch ( baseType ) {
		case STRING:
		case TEXT:
			// textval takes precedence over strval and is passed through AccentStrings.clean.
			// strval is returned as is, and may be null.
			String result = rs.getString( TEXTVAL );
			if ( result != null ) {
				return AccentStrings.clean( result );
			}
			return rs.getString( STRVAL );
		case TIME: // datetime values are stored as just INTVAL seconds since 1/1/1970
			long unix_time = rs.getLong( INTVAL );
			// Date expects time_millis, so we convert from seconds
			return new Date( unix_time * 1000 );
		case INTEGER:
			return rs.getLong( INTVAL );
		case FLOAT:
			return rs.getFloat( FLOATVAL );
		default:
			throw new AssertionError( "Attribute "+rs.getString( NAME )+" has a base attype that Change does not understand: "+baseType );
		}
	}
	
	private static String inClause ( String attribName, List<String> cvids ) {
		StringBuilder clause = new StringBuilder( cvids.size() * 10 );
		clause.append( attribName+" IN (" );
		boolean first = true;
		for ( String cvid : cvids ) {
			if ( !first )
				clause.append( ", " );
			else
				first = false;
			clause.append( "'" );
			// escape embedded quotes so the value stays a single SQL literal
			clause.append( cvid == null ? null : cvid.replace( "'", "''" ) );
			clause.append( "'" );
		}
		clause.append( ")" );
		return clause.toString();
	}

	/**
	 * Loads attribute values exclusively from the attrib table into the given FormData,
	 * creating an item for every CVID that has at least one matching attribute.
	 */
	private static void loadAttributesFromAttrTable ( Statement stmt, List<String> cvids, List<String> attribNames, FormData data, Map<Integer, Attypes.BaseType> baseTypes, CrProcess process ) throws SQLException {
		String cvidClause = inClause( IS_ATTR_OF, cvids );
		String nameClause = inClause( NAME, attribNames );
		if ( stmt.execute( "SELECT * FROM attrib "+
			"WHERE ("+cvidClause+") AND ("+nameClause+") "+
			"ORDER BY "+IS_ATTR_OF+" DESC" ) ) {
			ResultSet rs = stmt.getResultSet();
			int lastIsAttrOf = -1;
			FormItem curItem = null;
			while ( rs.next() ) {
				int isAttrOf = rs.getInt( IS_ATTR_OF );
				if ( isAttrOf != lastIsAttrOf ) {
					curItem = getOrCreateCv( isAttrOf, data );
				}
				curItem.addAttribute( valueAsFormAttribute( rs.getString( NAME), getAttribRowValue( rs, baseTypes ), process ) );
			}
		}
	}
	
	private static FormAttribute valueAsFormAttribute ( String attribName, Object value, CrProcess process ) {
		// Dates stay typed. Every other value becomes a string, which is why
		// valueAsChangeSafeString asserts that it never sees a Date.
		if ( value instanceof Date )
			return new FormAttribute( attribName, (Date)value );
		else {
			String escapedString = valueAsChangeSafeString( attribName, value, process );
			return new FormAttribute( attribName, escapedString, false );
		}
	}

	/**
	 * Converts a Java object to a string representation that Change can understand.
	 * CCM_EXTENDED_TEXT values are converted to HTML.
	 * @param attribName Name of the attribute; we need this to check whether it's an ETX attribute.
	 */
	private static String valueAsChangeSafeString ( String attribName, Object value, CrProcess process ){
		if( value instanceof String ){
			String strValue = (String)value;
			
			// ASSUMPTION: If a CrProcess is not provided, this attribute is not HTML
			if(process != null)
			{
				// With a process, only attributes whose web type is CCM_EXTENDED_TEXT are
				// converted to HTML. Without a process, strings pass through unchanged.
				String attType = process.getAttributeDef(attribName).getWebType();
				if( attType.equals("CCM_EXTENDED_TEXT") )
					return ExtendedTextMgr.fromDatabaseString( strValue ).toHtml();
			}
			return strValue;
		}
		else {
			// This assert is checked only when the JVM runs with assertions enabled.
			assert !(value instanceof Date) : "Dates should be used directly, not connverted to string.";
			return value.toString();
		}
	}

	/**
	 * Loads attributes directly from the compver table.
	 */
	private static void loadAttributesFromCompverTable ( Statement stmt, List<String> cvids, List<String> attribNames, FormData data ) throws SQLException {
		String attribs = PTUtility.join( attribNames, ", " );
		String cvidClause = inClause( CVID, cvids );
		// Attribute names are joined straight into the column list, so every name here must be an
		// actual compver column. divideAttributesByTable ensures this by using COMPVER_ATTRS.
		if ( stmt.execute( "SELECT "+CVID+", "+attribs+" FROM compver "+
		                   "WHERE "+cvidClause ) ) {
			FormItem curItem;
			ResultSet rs = stmt.getResultSet();
			while ( rs.next() )
			{
				curItem=getOrCreateCv(rs.getInt(CVID), data);
				for(String attrib:attribNames){
					String value = rs.getString( attrib );
					// null and empty values are skipped entirely.
					if( value!=null && !value.isEmpty() )
					{
						// XXX: THESE ARE SECONDS SINCE THE EPOCH, NOT REAL DATES!
						if (  attrib.equals( "create_time" ) || 
								  attrib.equals( "modify_time" ) ) {
							// These columns hold seconds as text. Long.parseLong throws
							// NumberFormatException if the text is not numeric.
							long unix_time = Long.parseLong( value );
							curItem.addAttribute( new FormAttribute( attrib, new Date( unix_time * 1000 ) ) );
						}
						else {
							curItem.addAttribute( new FormAttribute( attrib, value , false ) );
						}
					}
				}
			}
		}
	}
	
	/**
	 * Both the compver and attrib loaders go through here, so values for one cvid from either
	 * table end up on a single item. The "cvid" attribute is added only when the item is first
	 * created.
	 */
	private static FormItem getOrCreateCv ( int cvid, FormData data ) {
		String cvidStr = String.valueOf( cvid );
		FormItem item = data.getItem( cvidStr );
		if ( item == null ) {
			item = new FormItem();
			item.addAttribute( new FormAttribute( "cvid", cvidStr, false ) );
			data.addItem( cvidStr, item );
		}
		return item;
	}

	// attributes stored as columns of the compver table
	private final Set<String> COMPVER_ATTRS = Collections.unmodifiableSet( Generic.hashSet( new String[] {
			"status", "create_time", "modify_time", "owner", "is_asm", 
			"is_model", "subsystem", "cvtype", "name", "version", "is_product",
			"ui_info", "release", "has_cvtype", "has_model", "has_super_type"
	} ) );
	
	/**
	 * Names listed in COMPVER_ATTRS are read as compver columns, and all others are looked up by
	 * name in the attrib table. The input order is kept within each list.
	 */
	private Pair<List<String>, List<String>> divideAttributesByTable( List<String> attribNames ){
		List<String> compverAttribs = Generic.arrayList();
		List<String> attribTableAttribs = Generic.arrayList();
		for ( String attribName : attribNames ) {
			if ( COMPVER_ATTRS.contains( attribName ) )
				compverAttribs.add( attribName );
			else
				attribTableAttribs.add( attribName );
		}
		return new Pair<List<String>, List<String>>( compverAttribs, attribTableAttribs );
	}
	
	/**
	 * Converts java time (in milliseconds) to database time (in seconds).
	 */
	private static long asDbTimestamp ( Date date ) {
		// Integer division drops the milliseconds, e.g. 1700 ms becomes 1 s. Because the caller
		// compares with a strict modify_time>, records modified within the same second as the
		// given date are not returned.
		return date.getTime() / 1000;
	}

	/**
	 * Replaces the %modify_time keyword in a string with the given time in database seconds.
	 */
	private static String replaceKeywords ( String str, Date modifyTime ) {
		// Every occurrence of %modify_time is replaced with the date in whole database seconds.
		return str.replace( "%modify_time", String.valueOf(asDbTimestamp( modifyTime ) ) );
	}

	private static List<Integer> asCvids ( ResultSet rs ) throws SQLException {
		// The large initial capacity avoids repeated growth for big result sets. The list keeps
		// the order of the query's ORDER BY.
		List<Integer> cvids = Generic.arrayList( 20000 );
		while( rs.next() )
			cvids.add( rs.getInt( CVID ) );
		return cvids;
	}
}
