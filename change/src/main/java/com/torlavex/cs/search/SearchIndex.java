package com.torlavex.cs.search;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * 
 * The <code>SearchIndex</code> class is a utility class that provides 
 * functions that work with the indexed attribute data in a
 * database; it is used to index, optimize, and cleanup the index and to handle
 * index requests
 * 
 */
public class SearchIndex {
	/**
	 * All state is static. writer and reader hold whichever instance was opened last, and
	 * closeIndexer also closes them.
	 */
	static final Logger log = Logger.getLogger(SearchIndex.class);
	/**
	 * Stays null when stopwords.txt is missing or unreadable, so loading is tried again on the
	 * next analyzer setup.
	 */
	private static volatile String[] stopWords = null;
	private static Analyzer analyzer = null;
	/**
	 * Makes the "does not accept stop words" notice appear once per class load.
	 */
	private static boolean loggedStopWordError = false;
	private static IndexWriter writer = null;

	private static IndexReader reader = null;

	private static String SEARCH_DIR = "search";

	/**
	 * @return The server search directory: the configured search index
	 *         directory, or the "search" sub directory within wsconfig
	 */
	public static String getSearchDir() {
		String path = PTUtility.getSystemData().getSearchIndexDirectory();
		
		// A configured directory gets a trailing separator so that "index" can be appended
		// directly.
		if (path.length() > 0)  {
			// if the configured path does not end with a '/' or '\',
			// append one to it
			if (!path.endsWith(PTUtility.File_Separator)) {
				path = path + PTUtility.File_Separator;
			}
		} else { //default dir: "wsconfig/search"
			path = PTUtility.getWsconfigDir() + SEARCH_DIR + PTUtility.File_Separator;
		}
		
		File dir = new File(path);
		if (!dir.exists()) {
			try {
				// Creates only the last directory level, so its parent must already exist.
				dir.mkdir();
				log.info("Search directory " + path + " created successfully.");
			} catch (Exception e) {
				log.error("Not able to create search directory " + path +
						", search functionality may not work properly.");
			}
		}
		
		return path;
	}

	/**
	 * @return The server search index directory, "index" sub directory
	 *         within the search directory
	 */
	public static String getIndexPath() {
		// With the default settings this gives <wsconfig>search/index.
		return getSearchDir() + "index";
	}
	
	public static boolean indexDirExists(){
		File indexDir = new File(getIndexPath());
		return indexDir.exists();
	}

	public synchronized static Analyzer getNewAnalyzer()
			throws InstantiationException, ClassNotFoundException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		// Builds a new analyzer on every call. setAnalyzer builds one once and caches it.
		return setupAnalyzer();
	}

	public static Analyzer getAnalyzer() throws InstantiationException {
		// setAnalyzer must run first, or every index operation here fails with this exception.
		if (analyzer == null) {
			throw new InstantiationException(
					"Analyzer is null; Call setAnalyzer() first.");
		}
		return analyzer;
	}

	public synchronized static void setAnalyzer()
			throws InstantiationException, ClassNotFoundException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {

		if (analyzer == null) {
			analyzer = setupAnalyzer();
		}
	}

	/**
	 * Optimize the search index by merging index segments into one.
	 */
	public static void doOptimize() {
 
		boolean failed = false;
		
		try {
			File indexDir = new File(getIndexPath());
			// Creates a new index only when the directory is missing, otherwise opens the existing
			// one.
			writer = new IndexWriter(FSDirectory.open(indexDir), getAnalyzer(),
					!indexDir.exists(), getMaxFieldLength());
			writer.optimize();
		} catch (Exception e) {
			failed = true;
			log.error("Failed to optimize search index.", e);
		} finally {
			if (writer != null) {
				try {
					// After a failure, the writer closes without waiting for merges to finish.
					if (failed)
						writer.close(false);
					else
						writer.close();
				} catch (IOException e) {
				}
			}
		}
    }

	/**
	 * Remove all index files and directory
	 */
	public static boolean doCleanup() {
		File indexDir = new File(getIndexPath());

		// Do nothing if the index directory does not exist
		if (!indexDir.exists())
			return true;

		try {
			// Remove all files in the directory
			String[] files = indexDir.list();
			// Stops at the first file that cannot be deleted and returns false, which can leave
			// the index partly removed.
			for (int i = 0; i < files.length; i++) {
				File delFile = new File(indexDir, files[i]);
				if (!delFile.delete()) {
					log.error("Failed to remove index file: " + files[i]);
					return false;
				}
			}
			// Remove the index directory that should now be empty
			if (!indexDir.delete()) {
				log.error("Failed to delete index directory");
				return false;
			}
			// Recreate the index
			writer = new IndexWriter(FSDirectory.open(indexDir),
					getAnalyzer(), true, getMaxFieldLength());
			writer.close();
			return true;
		} catch (Exception e) {
			log.error(e);
			return false;
		} finally {
			if (writer != null)
				try {
					writer.close();
				} catch (IOException e) {
				}
		}
	}
	
	/**
	 * Returns the number of documents deleted for the database path. Returns 0 when no index
	 * exists or the delete fails.
	 */
	public static int removeDatabase(String dbpath){
		File dirFile = new File(getIndexPath());
		
		if (!dirFile.exists()) {
			return 0;
		}
		
		// A local reader, separate from the static field that closeIndexer closes.
		IndexReader reader = null;
		try {
			reader = IndexReader.open(FSDirectory.open(dirFile), false);
			return reader.deleteDocuments(new Term(SearchConstants.DATABASE_PATH, dbpath));
		}
		catch (Exception ex) {
			log.error(ex);
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (Exception e) {
					
				}
			}
		}
		return 0;
	}

	public static void doIndex(SearchItem[] items) throws IOException, FileNotFoundException {

		File indexDir = new File(getIndexPath());

		// Deleting by PATH first makes re-indexing an item replace its old document instead of
		// adding a duplicate.
		if (indexDir.exists()) {
			// if the index directory exists, remove existing objects from the
			// index.
			try {
				// open the document for delete mode
				reader = IndexReader.open(FSDirectory.open(indexDir), false);

				for (int i = 0; i < items.length; i++) {
					reader.deleteDocuments(new Term(SearchConstants.PATH, items[i]
							.getObjectID()));
				}
			} catch (Exception e) {
				log.error(e);
				throw new IOException(e.toString());
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}

		// open the index for adding documents
		try {
			try {
				// Opens the existing index for appending. If that throws an IOException, a new
				// index is created. ChangeSimilarity is set in either case.
				writer = new IndexWriter(FSDirectory.open(indexDir),
						getAnalyzer(), false, getMaxFieldLength());
				writer.setSimilarity(new ChangeSimilarity());
			} catch (IOException e) {
				// Create the index and open it for writing
				writer = new IndexWriter(FSDirectory.open(indexDir),
						getAnalyzer(), true, getMaxFieldLength());
				writer.setSimilarity(new ChangeSimilarity());
			}

			// Buffers 100 documents before each flush and lets 100 segments build up before
			// merging, which suits bulk loading.
			writer.setMergeFactor(100);
			writer.setMaxBufferedDocs(100);

			for (int count = 0; count < items.length; count++) {
				writer.addDocument(items[count].getDoc());
			}
		} catch (Exception e) {
			log.error(e);
			throw new IOException(e.toString());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Analyzer setupAnalyzer() throws InstantiationException,
			ClassNotFoundException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {

		loadStopWords();
		String analyzerClassName = PTUtility.getSystemData().GetSearchAnalyzer();

		// StandardAnalyzer gets the stopwords file itself. Any other analyzer gets the parsed word
		// array.
		if (analyzerClassName.equals("org.apache.lucene.analysis.standard.StandardAnalyzer")) {
			File stopWordsFile = new File(
					PTUtility.getEtcDir() + "stopwords.txt");

			if (stopWordsFile.exists()) {
				return (Analyzer) Class
						.forName(analyzerClassName).getConstructor(
								new Class[] { Version.class, File.class })
						.newInstance(
								new Object[] { Version.LUCENE_30, stopWordsFile });
			} else {
				log.info("Unable to load stopword list, using default.");
				return (Analyzer) Class.forName(analyzerClassName).getConstructor(
						new Class[] { Version.class }).newInstance(
						new Object[] { Version.LUCENE_30 });
			}
		} else {
			if (stopWords == null) {
				log.info("Unable to load stopword list, using default.");
				return (Analyzer) Class.forName(analyzerClassName).newInstance();
			} else {
				// Try to find a constructor that accepts a stopword list
				Constructor[] cons = Class.forName(analyzerClassName).getConstructors();

				for (int ii = 0; ii < cons.length; ii++) {
					Class[] args = cons[ii].getParameterTypes();
					// Only a single-parameter constructor whose type accepts a String[] qualifies.
					if (args.length == 1 && args[0].isInstance(stopWords)) {
						return (Analyzer) cons[ii]
								.newInstance(new Object[] { stopWords });
					}
				}
				if (!loggedStopWordError) {
					log.info("The Search Analyzer does not accept stop words.");
					log
							.info("The stop words specified in stopwords.txt file would not be considered while indexing.");
					loggedStopWordError = true;
				}
				// No constructor, so use the default constructor
				return (Analyzer) Class.forName(analyzerClassName).newInstance();
			}
		}
	}

	private static void loadStopWords() {
		// Loads the list once; later calls keep the cached array.
		if (stopWords != null)
			return;

		String fileName = PTUtility.getEtcDir() + "stopwords.txt";
		File stopWordFile = new File(fileName);

		if (!stopWordFile.exists())
			return;

		BufferedReader fin = null;
		StringBuilder stopWordStr = new StringBuilder();
		String line = null;

		try {
			try {
				fin = new BufferedReader(new InputStreamReader(
						new FileInputStream(fileName), "UTF-8"));
			} catch (FileNotFoundException e) {
				log.info("Read file not found: " + fileName);
				return;
			} catch (SecurityException e) {
				log.info("Read file security error: " + fileName);
				return;
			} catch (UnsupportedEncodingException e) {
				log.info("Unsupported encoding of stop word list");
				return;
			}

			while ((line = fin.readLine()) != null) {
				// Lines are joined without a separator, so words must be separated by commas.
				// Example: "a, an," then "the" becomes "a, an,the".
				stopWordStr.append(line);
			}
		} catch (IOException e) {
			// This should only happen when there is something wrong with the system
			log.info("Error reading from stop word list file");
			return;
		} catch (Exception e) {
			log.error(e);
			return;
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
				}
			}
		}

		// Empty tokens between adjacent commas are skipped, but a token of only spaces trims to
		// "". Example: "a, ,b" gives "a", "" and "b".
		StringTokenizer strTokenizer = new StringTokenizer(stopWordStr
				.toString(), ",");
		Vector<String> stopWordsVector = new Vector<String>();

		while ( strTokenizer.hasMoreTokens() ) {
			stopWordsVector.add( strTokenizer.nextToken().trim() );
		}

		stopWords = new String[stopWordsVector.size()];

		stopWordsVector.copyInto(stopWords);
	}

	/**
	 * Closes whatever writer and reader the static fields last held, ignoring errors from either.
	 */
	public static void closeIndexer() {
		try {
			if (writer != null) {
				writer.close();
			}
		} catch (IOException e) {
		}
		
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (IOException e) {
		}
	}
	
	public static String getSearchDirName() {
		return SEARCH_DIR;
	}
	
	public static boolean isTaskIndexingEnabled() {
		// Task indexing is on unless the setting turns it off.
		return ServiceLocator.appSettings().getBoolean("search.enable_task_indexing", true);
	}
	
	private static IndexWriter.MaxFieldLength getMaxFieldLength() {
		// Defaults to LIMITED, which truncates very long fields while indexing. UNLIMITED keeps
		// every term.
		if (ServiceLocator.appSettings().getBoolean("search.index_field_length_limited", true)) {
			return IndexWriter.MaxFieldLength.LIMITED;
		} else {
			return IndexWriter.MaxFieldLength.UNLIMITED;
		}
	}
}
