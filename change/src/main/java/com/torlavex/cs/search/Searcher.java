package com.torlavex.cs.search;

import com.torlavex.cs.acl.CrAclParser;
import com.torlavex.cs.acl.TaskAclParser;
import com.torlavex.cs.scripting.Attribute;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.scripting.ScriptingObject;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.queryParser.TokenMgrError;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class Searcher {
	static final Logger log = Logger.getLogger(Searcher.class);

	// Lucene Index Searcher
	private static IndexSearcher searcher = null;

	private static MyShutdownHook shutdownHook = null;

	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	// The UserInfo this instance was created with, kept per instance rather
	// than as a static class variable.
	private UserInfo userInfo;

	private DocumentWrapper documentWrapper;

	/**
	 * No two instances of this class are ever considered equal.
	 */

	public boolean equals(Object obj) {
		// This holds even for the same instance. A constant hashCode keeps equal objects with
		// equal hashes, as the contract requires.
		return false;
	}

	public int hashCode() {
		return 0;
	}

	/**
	 * Builds a new searcher when there is none or the index has changed. The
	 * check runs under the read lock; the rebuild runs under the write lock.
	 */
	private static void updateSearcherIfRequired() {
		lock.readLock().lock();
		try {
			// Falling out of this block without returning, whether because there is no searcher,
			// the index changed, or the check threw, always leads to a rebuild below.
			if (searcher == null || !searcher.getIndexReader().isCurrent()) {
			} else {
				return;
			}
		} catch (IOException ex) {
			log.info("Failed to determine if search indexer was current.", ex);
		} catch (AlreadyClosedException ex) {
			log.info("Index reader is already closed.", ex);
		} finally {
			lock.readLock().unlock();
		}

		// The read lock was released just above because ReentrantReadWriteLock cannot upgrade a
		// held read lock; taking the write lock while still holding it would block this thread
		// forever.
		lock.writeLock().lock(); // lock must be held exclusively only after the
											// read
		// lock was released by the same thread
		try {
			// Closing runs under the write lock, so no search holding the read lock can be using
			// this searcher. A failed close is ignored so that a new searcher is still opened.
			if (searcher != null) {
				try {
					searcher.close();
				} catch (IOException ioe) {
				}
			}
			try {

				// Create a new index searcher
				searcher = new IndexSearcher(FSDirectory.open(new File(SearchIndex.getIndexPath())));
				searcher.setSimilarity(new ChangeSimilarity());
				log.info("A new index searcher has been created.");
			} catch (IOException ex) {
				log.error("Index searcher cannot be created.", ex);
				throw new SearchFailedException(PTUtility.getSystemData().getResourceString("java0001"), ex);
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	private static void createShutdownHook() {
		// Only one hook object is ever created. It runs only when shutdown() starts it, and since
		// a Thread cannot be started twice, shutdown may be called once.
		if (shutdownHook == null)
			shutdownHook = new MyShutdownHook();
	}

	public Searcher(UserInfo userInfo) {
		this.userInfo = userInfo;
		updateSearcherIfRequired();
		createShutdownHook();
	}

	/**
	 * Determine whether or not all of the databases selected in the search
	 * screen are accessible to the user and if not, construct a new select
	 * statement using only the databases that the user can access. If the user
	 * can access all of the databases, set the select to just "all".
	 * 
	 * @param databases
	 *            value from search screen
	 * @return List containing all database names user can access.
	 */
	public List<String> examineSearchDatabases(String databases) {
		List<String> accessibleDatabases = new ArrayList<String>();
		List<String> unlockedDatabases = userInfo.getLoginDatabases();
		String[] selectedDatabases = PTUtility.parseValuesMultiDelim(databases, ";");
		boolean userHasAccessToAll = true;

		// "all" is recognised only as the first selected entry.
		if (selectedDatabases[0].equals("all")) {
			// Check every database configured at the system level against
			// the databases unlocked for the user.
			for (String configuredDBname : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames()) {

				// Just make sure that nothing goofy happens with a null value.
				if (configuredDBname == null)
					continue;

				// If a database is locked for the user, set the return select
				// statement
				// to overtly list the databases the user IS authorized to
				// access.
				if (unlockedDatabases.contains(configuredDBname)) {
					accessibleDatabases.add(configuredDBname);
				} else {
					userHasAccessToAll = false;
				}
			}
			// If the user has access to all unlocked databases, set the
			// select statement to just "all."
			if (userHasAccessToAll) {
				// The result is ["all"] only when every configured database is unlocked. Otherwise
				// it is the explicit list, which can be empty.
				accessibleDatabases.clear();
				accessibleDatabases.add("all");
			}
		} else {
			// User selected single or multiple databases; keep only the
			// ones accessible to the user.

			for (String name : selectedDatabases) {
				if (unlockedDatabases.contains(name))
					accessibleDatabases.add(name);
			}
		}
		return accessibleDatabases;
	}

	public void doSearch(String queryUnparsed, String cvtype, String databases) {
		if (!SearchIndex.indexDirExists())
			throw new SearchFailedException(PTUtility.getSystemData().getResourceString("java0001"));

		try {
			// getSearchResults returns null for an unparseable query or no hits, and throws on
			// other failures. Both null cases lead to the no-documents handling below.
			documentWrapper = getSearchResults(databases, cvtype, queryUnparsed);
		} catch (TokenMgrError lucene_ex) { // This should never happen because
														// Lucene
														// parser should never emit
														// this error
			throw new SearchFailedException(PTUtility.getSystemData().getResourceString("java0548"));
		}

		// Enforce security
		if (documentWrapper != null)
			documentWrapper.setDocuments(enforceGroupSecurity(cvtype));

		// There is no documents to show for user
		if (documentWrapper == null || documentWrapper.getDocuments().length == 0) {

			SearchIndexerThread indexerThread = PTUtility.getSessionTable().getSearchMgr();

			if (indexerThread != null) {
				SearchIndexInformation info = indexerThread.getSearchIndexInformation();

				// We have no results, because we have not completed indexing
				if (info.getLastIndexCompleteTime() == 0) {
					int nbrDbsComplete = 0;

					Map<String, SearchDatabaseInfo> map = info.getAllDatabaseInfos();
					for (String db : map.keySet()) {
						if (map.get(db).getIndexCompleteTime() != 0) {
							nbrDbsComplete++;
						}
					}

					List<String> databaseList = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();

					throw new SearchFailedException(PTUtility.getSystemData().getResourceString(
							"searchNoMatchesIndexing", nbrDbsComplete, databaseList.size()));
				}
			}

			String errorText = PTUtility.getSystemData().getResourceString("java0004");

			if (("task".equals(cvtype) || cvtype.equals("both")) && !SearchIndex.isTaskIndexingEnabled()) {
				// only show the incomplete notification when the user is searching task
				// change records.

				errorText = errorText + "<BR><BR> <i>"
						+ PTUtility.getSystemData().getResourceString("incompleteTaskSearchResults") + "</i>";
			}

			throw new SearchFailedException(errorText);
		}
	}

	public SearchResults sortAndCreateSearchResults(String problemSortBy, boolean problemSortReverse,
			String taskSortBy, boolean taskSortReverse) {

		// The delimiter and dbid decide whether file names are split into a DCMID prefix and a
		// number for sorting.
		String delimiter = DbUtils.GetDCMDelimiter(userInfo.getToken());
		String dbid = DbUtils.GetDCM_dbid(userInfo.getToken());

		List<Document> problems = new ArrayList<Document>();
		List<Document> tasks = new ArrayList<Document>();
		// break into problems and tasks
		for (Document doc : documentWrapper.getDocuments()) {
			if (doc.get("cvtype").equalsIgnoreCase("problem")) {
				if (problemSortBy != null)
					doc = addsortAttribute(doc, problemSortBy, delimiter, dbid);
				problems.add(doc);
			} else {
				if (taskSortBy != null)
					doc = addsortAttribute(doc, taskSortBy, delimiter, dbid);
				tasks.add(doc);
			}
		}
		if (problemSortBy != null) {
			if (problemSortBy.equalsIgnoreCase("problem_number")) {
				Collections.sort(problems, ID_COMPARATOR);
			} else if (problemSortBy.equalsIgnoreCase("")) { // rank
				Collections.sort(problems, RANK_COMPARATOR);
			} else {
				Collections.sort(problems, STRING_COMPARATOR);
			}
		}

		// Reversal also applies when no sort key was given, which reverses the order the hits
		// arrived in.
		if (problemSortReverse == true)
			Collections.reverse(problems);

		if (taskSortBy != null) {

			if (taskSortBy.equalsIgnoreCase("task_number")) {
				Collections.sort(tasks, ID_COMPARATOR);
			} else if (taskSortBy.equalsIgnoreCase("")) { // rank
				Collections.sort(tasks, RANK_COMPARATOR);
			} else {
				Collections.sort(tasks, STRING_COMPARATOR);
			}
		}

		if (taskSortReverse == true)
			Collections.reverse(tasks);

		return SearchResultsFactory.getSearchResults(problems, tasks, documentWrapper.getTotalHits(),
				documentWrapper.getSearchWasLimited());
	}

	private Document addsortAttribute(Document doc, String sortAttr, String delimiter, String dbid) {

		doc.removeFields("SORT_ORDER");
		String path = doc.get("path");
		// Keeps the part after the last separator, or the whole path when there is none.
		String fileName = path.substring(path.lastIndexOf(PTUtility.File_Separator) + 1);

		if (sortAttr.equalsIgnoreCase("problem_number") || sortAttr.equalsIgnoreCase("task_number")) {
			if (dbid != null && !dbid.equals("#DCM_NOT_ENABLED#") && dbid.length() != 0) {
				// The part after the last delimiter becomes the number, and the part before it
				// becomes DCMID. With delimiter "#", "db1#123" gives SORT_ORDER "123" and DCMID
				// "db1". Without a delimiter, lastIndexOf returns -1, so the whole name is used
				// and no DCMID is added.
				doc.add(new Field("SORT_ORDER", fileName.substring(fileName.lastIndexOf(delimiter) + 1),
						Field.Store.YES, Field.Index.ANALYZED));

				if (fileName.lastIndexOf(delimiter) != -1) {

					doc.add(new Field("DCMID", fileName.substring(0, fileName.lastIndexOf(delimiter)), Field.Store.YES,
							Field.Index.ANALYZED));
				}
			} else {
				doc.add(new Field("SORT_ORDER", fileName, Field.Store.YES, Field.Index.ANALYZED));
			}

		} else if (sortAttr.equalsIgnoreCase("")) { // rank
			String score = doc.get("score");
			doc.add(new Field("SORT_ORDER", score, Field.Store.YES, Field.Index.ANALYZED));
		} else {
			String sortvalue = doc.get(sortAttr);
			// A document without the attribute sorts as the empty string, ahead of every non-empty
			// value in ascending order.
			if (sortvalue == null)
				sortvalue = "";
			doc.add(new Field("SORT_ORDER", sortvalue, Field.Store.YES, Field.Index.ANALYZED));
		}

		return doc;
	}

	private QueryWrapperFilter createSearchFilter(String cvType, String databases) {

		List<String> selectedDbs = examineSearchDatabases(databases);

		// Build a query for cvtype
		boolean useCriteria = false;

		BooleanQuery booleanQuery = new BooleanQuery();

		// "both" adds no type clause. Any other value must match the cvtype term exactly.
		if (!cvType.equals("both")) {// filter cvtype
			useCriteria = true;
			Term cvtypeTerm = new Term("cvtype", cvType);

			booleanQuery.add(new TermQuery(cvtypeTerm), BooleanClause.Occur.MUST);
		}

		// FILTER readsecurity
		String readfield = PTUtility.getCRProcessSecurity().getProcessReadSecurityAttribute();

		// Read security is applied only when both the attribute name and the user's value are
		// non-empty.
		if (!readfield.equals("") && !userInfo.getReadSecurityValue().equals("")) {
			useCriteria = true;
			Term readsecTerm = new Term(readfield, userInfo.getReadSecurityValue());

			booleanQuery.add(new TermQuery(readsecTerm), BooleanClause.Occur.MUST);
		}

		// Based upon the selected databases create the appropriate filter

		// For user databases
		BooleanQuery subQuery = new BooleanQuery();
		// examineSearchDatabases returns "all" only as the sole entry. In that case subQuery stays
		// empty and is not added. Otherwise SHOULD clauses require at least one dbpath to match.
		for (int i = 0; i < selectedDbs.size(); i++) {
			String dbpath = selectedDbs.get(i);
			if (dbpath.equals("all")) {
				break;
			} else {
				Term databaseTerm = new Term("dbpath", dbpath);
				subQuery.add(new TermQuery(databaseTerm), BooleanClause.Occur.SHOULD);
			}
		}
		if (!selectedDbs.get(0).equals("all")) {
			useCriteria = true;
			booleanQuery.add(subQuery, BooleanClause.Occur.MUST);

		}

		// A null filter makes Lucene search the whole index.
		if (useCriteria == true) {
			return new QueryWrapperFilter(booleanQuery);
		} else
			return null;

	}

	private DocumentWrapper getSearchResults(String databases, String cvtype, String queryUnparsed) {
		// The read lock is held for the whole search so that a rebuild or the shutdown hook cannot
		// close the searcher while it is being used.
		lock.readLock().lock();
		try {
			Analyzer analyzer = SearchIndex.getNewAnalyzer();

			QueryParser queryParser = new QueryParser(Version.LUCENE_30, "_all_attr_values", analyzer);
			queryParser.setAllowLeadingWildcard(PTUtility.getSystemData().getWildcardSearchStatus());

			Query query = queryParser.parse(queryUnparsed);

			QueryWrapperFilter filter = createSearchFilter(cvtype, databases);

			int maxResults = PTUtility.getSystemData().getSearchMaxResults();

			// A maximum of zero or less means no limit, so every hit is streamed through the
			// collector.
			if (maxResults > 0) { // really a subset ?

				TopDocs topDocs = searcher.search(query, filter, maxResults);

				if (topDocs.scoreDocs.length == 0) {
					return null;
				}

				Document[] docs = convertTopDocsToDocuments(topDocs);

				// For example, 250 total hits with a maximum of 100 return 100 documents with the
				// limited flag set.
				boolean searchWasLimited = topDocs.totalHits != docs.length;

				return new DocumentWrapper(docs, topDocs.totalHits, searchWasLimited);
			} else { // no limit to the number of results

				StreamingHitCollector hitCollector = new StreamingHitCollector();

				searcher.search(query, filter, hitCollector);

				if (!hitCollector.hasDocuments()) {
					return null;
				}

				Document[] docs = hitCollector.getDocuments();

				// With no limit, every hit is collected, so the total equals the number of
				// documents and the search is never limited.
				return new DocumentWrapper(hitCollector.getDocuments(), docs.length, false);
			}
		} catch (org.apache.lucene.queryParser.ParseException ex) {
			// An unparseable query returns null, which doSearch reports as no matches.
			log.debug(ex.getMessage()); // Doesn't warrant to log it as
													// error
			return null;
		}

		catch (Exception ex) {
			log.error(ex.getMessage());
			log.debug("Lucene search failed.", ex);
			throw new SearchFailedException(PTUtility.getSystemData().getResourceString("java0001"), ex);
		} finally {
			lock.readLock().unlock();
		}
	}

	private Document[] convertTopDocsToDocuments(TopDocs topDocs) throws IOException {

		// The read lock is reentrant, so taking it again here while getSearchResults already holds
		// it does not block.
		lock.readLock().lock();
		try {
			Document[] rtnDocs = new Document[topDocs.scoreDocs.length];
			for (int i = 0; i < rtnDocs.length; i++) {
				int docId = topDocs.scoreDocs[i].doc;

				rtnDocs[i] = searcher.doc(docId);
				// The score is stored as an unanalyzed text field so that rank sorting can later
				// read it back and parse it as a float.
				rtnDocs[i].add(new Field("score", String.valueOf(topDocs.scoreDocs[i].score), Field.Store.YES,
						Field.Index.NOT_ANALYZED));
			}

			return rtnDocs;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Removes from the search results the problems and tasks the user may not
	 * read under group security. When group security is not active for the
	 * searched record types, the documents found by Lucene are returned as is.
	 * 
	 * @param cvtype
	 *            value from search screen
	 */
	private Document[] enforceGroupSecurity(String cvtype) {
		// Check to see if group security is active for user
		GroupSecurity problemGroupSecurity = new GroupSecurity(userInfo, GroupSecurity.CHANGE_REQUEST);
		// Code 0 is used with problem documents and CrAclParser, and 1 with task documents and
		// TaskAclParser. createScriptingObject relies on the same pairing.
		GroupSecurity taskGroupSecurity = new GroupSecurity(userInfo, GroupSecurity.TASK);
		boolean problemSecVal = problemGroupSecurity.isSecurityActiveForUser();
		boolean taskSecVal = taskGroupSecurity.isSecurityActiveForUser();

		// If no group security is used, no need to continue. Return what Lucene
		// found.
		if (cvtype.equals("problem") && !problemSecVal) {
			return documentWrapper.getDocuments();
		}
		if (cvtype.equals("task") && !taskSecVal) {
			return documentWrapper.getDocuments();
		}
		if (cvtype.equals("both") && !problemSecVal && !taskSecVal) {
			return documentWrapper.getDocuments();
		}

		// There was some kind of security found - create a list of these
		// objects.
		ArrayList<ScriptingObject> scriptingProblemObjects = new ArrayList<ScriptingObject>();
		ArrayList<ScriptingObject> scriptingTaskObjects = new ArrayList<ScriptingObject>();

		int totalNumberHidden = 0;

		Document[] returnedDocs = documentWrapper.getDocuments();

		for (int x = 0; x < returnedDocs.length; x++) {
			Document doc = returnedDocs[x];
			ScriptingObject so;
			// doc may be either a problem or a task
			String docsIdType = doc.get("cvtype");

			// Problems that are governed by group security
			if (docsIdType.equals("problem") && problemSecVal) {
				// create a new ScriptingObject from this Doc
				so = createScriptingObject(doc, 0, x);
				scriptingProblemObjects.add(so);
			}

			// Tasks that are governed by group security
			if (docsIdType.equals("task") && taskSecVal) {
				// create a new ScriptingObject from this Doc
				so = createScriptingObject(doc, 1, x);
				scriptingTaskObjects.add(so);
			}

		}

		// All group security queries on problems are done here.
		if (!problemGroupSecurity.areObjectsReadable(scriptingProblemObjects)) {
			// with group security on & some objects were unreadable, take note
			// of where in the results they occur.

			for (int x = 0; x < scriptingProblemObjects.size(); x++) {
				Object object = scriptingProblemObjects.get(x);
				ScriptingObject scrObject = (ScriptingObject) object;
				if (!scrObject.isReadable()) {
					totalNumberHidden++;
					returnedDocs[scrObject.getSearchHitNumber()] = null;
				}
			}
		}

		// All group security queries on tasks are done here.
		if (!taskGroupSecurity.areObjectsReadable(scriptingTaskObjects)) {
			// with group security on & some objects were unreadable, take note
			// of where in the results they occur.

			for (int x = 0; x < scriptingTaskObjects.size(); x++) {
				Object object = scriptingTaskObjects.get(x);
				ScriptingObject scrObject = (ScriptingObject) object;
				if (!scrObject.isReadable()) {
					totalNumberHidden++;
					returnedDocs[scrObject.getSearchHitNumber()] = null;
				}
			}
		}

		// prep for a new list of Document objects
		Document[] newDocuments = new Document[returnedDocs.length - totalNumberHidden];

		// move Documents from original list to the new list
		int x = 0;

		for (int y = 0; y < returnedDocs.length; y++) {

			if (returnedDocs[y] != null) {
				newDocuments[x] = returnedDocs[y];
				x++;
			}
		}

		return newDocuments;
	}

	private ScriptingObject createScriptingObject(Document doc, int type, int index) {

		HashMap<String, Attribute> attrMap = new HashMap<String, Attribute>();
		List<String> aclAttribs = null;

		if (type == 0) {
			aclAttribs = CrAclParser.getInstance().getAclAttributes();
		}
		if (type == 1) {
			aclAttribs = TaskAclParser.getInstance().getAclAttributes();
		}

		// Only codes 0 and 1 fill aclAttribs. An ACL attribute missing from the document is passed
		// to Attribute as null.
		for (int x = 0; x < aclAttribs.size(); x++) {
			String aclAtrib = aclAttribs.get(x);
			String value = doc.get(aclAtrib);
			Attribute a = new Attribute(aclAtrib, value);
			attrMap.put(aclAtrib, a);

		}
		return new ScriptingObject(attrMap, index);
	}

	// Sort comparator methods

	private final static Comparator<Document> ID_COMPARATOR = new Comparator<Document>() {
		public int compare(Document o1, Document o2) {

			String v1 = o1.get("DCMID");
			String v2 = o2.get("DCMID");

			int resultFromCaseInsensitiveCompare = 0;

			int result1 = 1;
			int result2 = -1;
			int result3 = -1;

			String value1 = null;
			String value2 = null;

			// DCMID decides the order only when both documents have one. Otherwise, or on a tie,
			// the numeric SORT_ORDER decides.
			if (v1 != null && v2 != null) {
				resultFromCaseInsensitiveCompare = v1.compareToIgnoreCase(v2);
				if (resultFromCaseInsensitiveCompare != 0) {
					return resultFromCaseInsensitiveCompare;
				}
			}

			value1 = o1.get("SORT_ORDER");
			value2 = o2.get("SORT_ORDER");
			// Comparing as integers puts "9" before "10", which a string comparison would not.
			// SORT_ORDER must therefore be numeric here.
			result1 = Integer.parseInt(value1);
			result2 = Integer.parseInt(value2);

			if (result1 == result2) {
				result3 = 0;

			} else if (result1 > result2) {
				result3 = 1;

			} else if (result1 < result2) {
				result3 = -1;

			}

			return result3;
		}
	};

	private final static Comparator<Document> RANK_COMPARATOR = new Comparator<Document>() {
		public int compare(Document o1, Document o2) {

			float result1 = 1;
			float result2 = -1;
			float result3 = -1;

			String value1 = null;
			String value2 = null;

			try {
				value1 = o1.get("SORT_ORDER");
				value2 = o2.get("SORT_ORDER");
				result1 = Float.parseFloat(value1);
				result2 = Float.parseFloat(value2);
			} catch (NumberFormatException ne) {
				log.error("Error occured during rank comparision.", ne);
				// A missing or non-numeric score makes compare return -1 whatever the argument
				// order.
				return -1;
			} catch (Exception e) {
				log.error("Error occured during comparision, continue with the search", e);
				return -1;
			}

			if (result1 == result2) {
				result3 = 0;

			} else if (result1 > result2) {
				result3 = 1;

			} else if (result1 < result2) {
				result3 = -1;

			}

			// result3 only ever holds -1, 0 or 1, so the cast loses nothing.
			return (int) result3;
		}
	};

	private final static Comparator<Document> STRING_COMPARATOR = new Comparator<Document>() {
		public int compare(Document o1, Document o2) {
			return o1.get("SORT_ORDER").compareToIgnoreCase(o2.get("SORT_ORDER"));
		}
	};

	private class StreamingHitCollector extends Collector {
		private Scorer scorer;
		private int docBase;
		private Document d;
		private List<Document> docs = new ArrayList<Document>();

		public StreamingHitCollector() {
		}

		public void setScorer(Scorer scorer) {
			this.scorer = scorer;
		}

		/**
		 * Hits may arrive out of score order, so the collected list carries no ranking until
		 * sortAndCreateSearchResults sorts it.
		 */
		public boolean acceptsDocsOutOfOrder() {
			return true;
		}

		/**
		 * The docID passed in is relative to the current segment. Adding docBase gives the
		 * index-wide id that searcher.doc expects, e.g. docBase 1000 plus docID 5 gives 1005.
		 */
		public void collect(int docID) throws IOException {
			d = searcher.doc(docID + docBase);

			d.add(new Field("score", String.valueOf(scorer.score()), Field.Store.YES, Field.Index.NOT_ANALYZED));

			docs.add(d);
		}

		public void setNextReader(IndexReader reader, int docBase) {
			this.docBase = docBase;
		}

		public Document[] getDocuments() {
			Document[] rtnDocsArr = new Document[docs.size()];
			docs.toArray(rtnDocsArr);

			return rtnDocsArr;
		}

		public boolean hasDocuments() {
			return (!docs.isEmpty());
		}
	}

	public static void shutdown() {
		if (shutdownHook != null) {
			shutdownHook.start();
		}
	}

	private static class MyShutdownHook extends Thread {
		MyShutdownHook() {
			setName("Shutdown Hook");
		}

		public void run() {
			log.info("Calling searcher shutdown hook...");

			// Taking the write lock waits until all running searches have released their read
			// locks before the searcher is closed.
			lock.writeLock().lock();
			try {
				if (searcher != null) {
					searcher.close();
				}
			} catch (Exception e) {
			} finally {
				lock.writeLock().unlock();
			}

			log.info("Searcher shutdown hook completed.");
		}
	}
}
