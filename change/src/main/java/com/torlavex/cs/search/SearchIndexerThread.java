/*
 * Runs background search indexing. A single-thread loop runs only while this server owns the lock
 * file in the search directory. For each online database it queries for changed CRs and tasks and
 * writes their ids to per-database list files, then reads those lists in blocks, loads each
 * block's attributes and adds the documents to SearchIndex. A second executor optimizes the index,
 * taking a static write lock that each per-database indexing step also takes, so the two never
 * overlap. Flags checked by canIndex between steps let callers stop, suspend, pause or rebuild,
 * and interrupts wake the sleeping loop. startSearchIndexingThread must run first, because it
 * creates the hook that shutdown starts.
 */
package com.torlavex.cs.search;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.api.TokenException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.repo.SqlRepository;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.util.PTDebug;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.CsDateFormat;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Instance state is read and written by the indexer thread, the optimizer thread, the shutdown
 * hook and callers of the public methods.
 */
public class SearchIndexerThread
{
	static final Logger log = Logger.getLogger(SearchIndexerThread.class);

	// constants
	private static final String CreateTmr = "create.tmr";
	/**
	 * Names of configured queries looked up through GetQueryEntry. The create variants run when a
	 * database has no recorded query time (0); the update variants run otherwise.
	 */
	private static final String CreateCRQuery = "search_tool_create_cr_query";
	private static final String UpdateCRQuery = "search_tool_update_cr_query";
	private static final String CreateTskQuery = "search_tool_create_tsk_query";
	private static final String UpdateTskQuery = "search_tool_update_tsk_query";
	/**
	 * File in the search directory that holds the serialized SearchIndexInformation, the
	 * per-database query and completion times that let progress survive a restart.
	 */
	private static final String SEARCH_INFORMATION = "searchInformation.dat";
	/**
	 * Suffixes added to the filtered database name. The .idx files hold ids still to be indexed;
	 * the .redo files hold ids whose block failed, and the redo pass retries them.
	 */
	private static final String CR_IDX = "_cr.idx";
	private static final String CR_REDO = "_cr.redo";
	private static final String TSK_IDX = "_tsk.idx";
	private static final String TSK_REDO = "_tsk.redo";
	/**
	 * Lock file whose content is the base URL of the server that owns indexing for this search
	 * directory.
	 */
	private static final String SEARCH_LOCK = "search.lock";

	// state
	private boolean stopState = false;
	/**
	 * True while indexDocuments or redoDocuments holds the optimize write lock. The optimizer
	 * waits while it is set, and UpdateIndex and wakeUpIndexer refuse to interrupt.
	 */
	private boolean busyIndexing = false;
	/**
	 * Name of the database being processed, reported by getCurrentDatabaseBeingIndexed; null
	 * between passes.
	 */
	private String currentDatabase = null;
	private boolean suspendIndexing = false;
	private boolean isCRProcessInstalled = false;
	/**
	 * Keys are attribute names whose configured web type is CCM_USER; the values are unused empty
	 * strings. Rebuilt on each pass by getCCMUserAttrs.
	 */
	private HashMap ccm_user_attrs = null;
	/**
	 * Reportable attribute names followed by searchable ones, reloaded on each pass; indexCRs also
	 * appends ACL attribute names.
	 */
	private Vector cr_attrs = null;
	private Vector task_attrs = null;
	/**
	 * Set by CreateIndex to abandon the pass in progress. Only the loop clears it, just before
	 * cleanIndexes runs on a missing create.tmr. canIndex returns false while it is set.
	 */
	private boolean recreatePending = false;
	/**
	 * pauseIndexing sets this flag. The next canIndex call then sets isIndexerPaused, which the
	 * indexer loop checks before it idles. resumeIndexing clears both.
	 */
	private boolean isPauseRequired = false;
	private boolean isIndexerPaused = false;
	
	// log
	private PTDebug iLog = null;
	
	private CsDateFormat logDateFormat = new CsDateFormat("HH:mm:ss MM/dd/yyyy");

	/**
	 * Replaced on every owned pass by initSearchIndexInfo and reloaded by
	 * getSearchIndexInformation. It stays null until first loaded, and the optimizer tests for
	 * that.
	 */
	private SearchIndexInformation searchIndexInfo;
	private MyShutdownHook shutdownHook = null;

	/**
	 * Executor for the indexing loop; indexerThread records the thread it runs on so
	 * interruptIndexer can wake it.
	 */
	private ExecutorService searchIndexerThread = Executors.newSingleThreadExecutor();
	/**
	 * Published only after the 10 second startup delay and cleared when the loop ends, so
	 * interruptIndexer does nothing outside that window.
	 */
	private volatile Thread indexerThread = null;
	private ExecutorService optimizeIndexerThread = Executors.newSingleThreadExecutor();
	/**
	 * Static, so every instance shares it. The optimizer and each database's indexing or redo step
	 * take the write lock, so they run one at a time.
	 */
	private static ReentrantReadWriteLock searchOptimizeLock = new ReentrantReadWriteLock();
	/**
	 * Guards the isPauseRequired and isIndexerPaused updates in canIndex, pauseIndexing and
	 * resumeIndexing.
	 */
	private final Lock lock = new ReentrantLock();

	/**
	 * Chooses which per-database time updateDatabaseTime sets.
	 */
	enum SearchTimes
	{
		CR_QUERY_TIME,
		TASK_QUERY_TIME,
		INDEX_COMPLETE_TIME
	};

	/**
	 * Checked before almost every step of a pass, so a flag change takes effect between blocks. If
	 * a pause was requested, it first marks the indexer paused. The pause itself does not make
	 * this return false; the disabled setting that pauseIndexing also writes does. It then returns
	 * false when stopping, suspended, disabled, without a CR process, or while a recreate is
	 * pending.
	 */
	private boolean canIndex()
	{
		if(isPauseRequired) {
			lock.lock();
			try {
				isIndexerPaused = true;
				log.info("Search Indexer is disabled.");
			} catch (Exception e) {

			} finally {
				lock.unlock();
			}
		}
		
		if (getStopState())
		{
			return false;
		}

		if (isIndexingSuspended())
		{
			return false;
		}

		if (!isIndexingEnabled())
		{
			return false;
		}

		if (!getisCRProcessInstalled())
		{
			return false;
		}

		if (recreatePending)
		{
			return false;
		}

		return true;
	}

	/**
	 * Returns the reason CreateIndex cannot proceed, or null. It leaves out the disabled check and
	 * recreatePending, because CreateIndex enables indexing itself and then sets recreatePending.
	 */
	private String getCanCreateIndexMessage()
	{
		if (getStopState())
		{
			return PTUtility.getSystemData().getResourceString("searchThreadExpiring");
		}

		if (isIndexingSuspended())
		{
			return PTUtility.getSystemData().getResourceString("searchPaused");
		}

		if (!getisCRProcessInstalled())
		{
			return PTUtility.getSystemData().getResourceString("searchNoCRProcess");
		}

		return null;
	}

	public boolean getBusyIndexing()
	{
		return busyIndexing;
	}

	private void setBusyIndexing(boolean value)
	{
		busyIndexing = value;
		log("Setting busy indexing: " + busyIndexing + ".");
	}

	private boolean getisCRProcessInstalled()
	{
		return isCRProcessInstalled;
	}

	public void setisCRProcessInstalled(boolean value)
	{
		isCRProcessInstalled = value;
		log("Setting cr process installed: " + isCRProcessInstalled + ".");
	}

	private boolean isIndexingSuspended()
	{
		return suspendIndexing;
	}

	public void suspendIndexing(boolean value)
	{
		suspendIndexing = value;
		log("Setting suspend indexing: " + suspendIndexing + ".");
	}

	public String getCurrentDatabaseBeingIndexed()
	{
		// A localized resource string stands in when no database is in progress.
		if (currentDatabase == null)
		{
			return PTUtility.getSystemData().getResourceString("lbl00159");
		}
		return currentDatabase;
	}

	/**
	 * Reloads from searchInformation.dat when another server owns the lock file, so a non-owner
	 * sees the owner's last saved progress. It also loads the info on first use.
	 */
	public SearchIndexInformation getSearchIndexInformation()
	{
		if (!isSearchOwner(false) || searchIndexInfo == null)
		{
			initSearchIndexInfo();
		}
		return searchIndexInfo;
	}

	private boolean getStopState()
	{
		return stopState;
	}

	public void setStopState(boolean value)
	{
		stopState = value;
		log("Setting stop indexing: " + stopState + ".");
	}

	/**
	 * Created lazily; both log methods call this, so logging works even before the indexer thread
	 * starts.
	 */
	private void createLog()
	{
		if (iLog == null)
		{
			iLog = new PTDebug("search.log", "search.old", PTUtility.getLogDir());
		}
	}

	private void log(String message)
	{
		if (iLog == null)
		{
			createLog();
		}
		String msg = logDateFormat.format(new Date()) + ": " + message;
		iLog.logMessage(msg);
	}

	private void log(Throwable exception)
	{
		if (iLog == null)
		{
			createLog();
		}
		iLog.logError(exception);
	}

	/**
	 * Loops until it is interrupted while stopState is set. While indexing is disabled it polls
	 * every 5 minutes, and while the optimize timer is 0 or less it polls every minute without
	 * optimizing. Otherwise it optimizes when index info exists and no indexing is busy, then
	 * sleeps for the timer; if indexing is busy it retries after 3 seconds.
	 */
	public void startOptimizerThread()
	{
		optimizeIndexerThread.execute(new Runnable()
		{
			public void run()
			{

				log.info("Started search index optimizer thread.");
				Thread.currentThread().setName("Search index optimizer thread");
				while (true)
				{
					if (!isIndexingEnabled())
					{
						try
						{
							Thread.sleep(1000 * 60 * 5);
						}
						catch (InterruptedException e)
						{
							// An interrupt ends the loop only when stopState is set; otherwise it
							// just cuts the sleep short.
							if (getStopState())
							{
								break;
							}
						}
						continue;
					}

					long timer = PTUtility.getSystemData().getSearchOptimizeTimerMs();
					if (timer <= 0 )
					{
						try
						{
							Thread.sleep(1000 * 60);
						}
						catch (InterruptedException e)
						{
							if (getStopState())
							{
								break;
							}
						}
					}
					else if (searchIndexInfo != null && !getBusyIndexing())
					{
						try
						{
							// Holding the write lock keeps indexDocuments and redoDocuments
							// waiting until optimization ends. The finally releases the lock even
							// if doOptimize throws.
							searchOptimizeLock.writeLock().lock();
							log("Starting search index optimization...");
							SearchIndex.doOptimize();
						}
						finally
						{
							log("Finished optimization.");
							searchOptimizeLock.writeLock().unlock();
						}
						try
						{
							Thread.sleep(timer);
						}
						catch (InterruptedException e)
						{
							if (getStopState())
							{
								break;
							}
						}
					}
					else
					{
						try
						{
							Thread.sleep(1000 * 3);
						}
						catch (InterruptedException e)
						{
							if (getStopState())
							{
								break;
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Starts the indexing loop on its executor. Each iteration is one pass: state checks,
	 * ownership, attribute caching, a query-and-index step per database, saving times, a sleep,
	 * and a redo step per database. Any exception escaping a pass ends the loop for good.
	 */
	public void startSearchIndexingThread()
	{
		searchIndexerThread.execute(new Runnable()
		{

			public void run()
			{
				try
				{
					Thread.currentThread().setName("Search Indexing Thread");

					// On a remote server this returns before indexerThread and shutdownHook are
					// set, so interrupts and shutdown have no effect there.
					if (ServiceLocator.getServerTypeService().isRemoteServer())
					{
						log("Search indexer not available on remote servers.");
						return;
					}

					createLog();
					log("Starting indexer thread.");

					// interruptIndexer calls made during this delay find no thread and do nothing.
					TimeUnit.SECONDS.sleep(10);
					indexerThread = Thread.currentThread();

					SearchIndex.setAnalyzer();

					//First initialize the CR process status here, if not installed, then no indexing,
					//but keep the thread alive because they could install process later
					setisCRProcessInstalled(PackageInstaller.isCRProcessInstalled());
					//create the shutdown hook
					shutdownHook = new MyShutdownHook();

					//initialize search index info, if file does not exist, it resets info
					initSearchIndexInfo();

					while (true)
					{
						if (getStopState())
						{
							break;
						}

						if (!isIndexingEnabled())
						{
							try
							{
								Thread.sleep(1000 * 60 * 5);
							}
							catch (InterruptedException e)
							{
								if (getStopState())
								{
									break;
								}
							}
							continue;
						}

						// Suspend and pause idle in 3 second steps. An interrupt without stop
						// skips the continue and falls through to the checks below.
						if (isIndexingSuspended() || isIndexerPaused())
						{
							try
							{
								Thread.sleep(1000 * 3);
								continue;
							}
							catch (InterruptedException e)
							{
								if (getStopState())
								{
									break;
								}
							}
						}

						// Repeated because the branch above can fall through after an interrupt,
						// and pauseIndexing disables indexing.
						if (!isIndexingEnabled())
						{
							try
							{
								Thread.sleep(1000 * 60 * 5);
							}
							catch (InterruptedException e)
							{
								if (getStopState())
								{
									break;
								}
							}
							continue;
						}

						//ok, Index thread is active, but this could be a different server that is the
						//current owner of indexing, do not index
						if (!isSearchOwner(true))
						{
							// isSearchOwner(true) writes this server's URL into the lock file when
							// none exists, so the first server to get here becomes owner. Other
							// servers sleep for the index timer and check again.
							try
							{
								Thread.sleep(PTUtility.getSystemData().GetSearchIndexTimer());
							}
							catch (InterruptedException e)
							{
								if (getStopState())
								{
									break;
								}
							}
							continue;
						}

						// Reloads saved progress each pass, so times written by cleanIndexes or by
						// an earlier owner are used.
						initSearchIndexInfo();

						// After an interrupt without stop this falls through to the pass; canIndex
						// then ends every database loop at once, because no CR process is
						// installed.
						if (!getisCRProcessInstalled())
						{
							log("A CR Process is not installed; indexing will not proceed "
									+ "until one is installed.");
							//no CR process installed cannot be reindexing, just sleep
							try
							{
								Thread.sleep(PTUtility.getSystemData().GetSearchIndexTimer());
								continue;
							}
							catch (InterruptedException e)
							{
								if (getStopState())
								{
									break;
								}
							}
						}
						else
						{
							log("Caching search attributes.");

							//get the searchable attributes
							Vector ccmAttrs = PTUtility.getSystemData().GetValueListBoxEntry(
									"SEARCHABLE_ATTRIBUTES").GetValues();
							// Copied into a new Vector, so appending searchable and ACL names does
							// not touch the configured list. A name present in both lists appears
							// twice.
							cr_attrs = new Vector( PTUtility.getSystemData().GetValueListBoxEntry(
									"REPORTABLE_ATTRIBUTES").GetValues());
							for (int i = 0; i < ccmAttrs.size(); i++)
							{
								cr_attrs.add(ccmAttrs.get(i));
							}
							task_attrs = PTUtility.getSystemData().GetValueListBoxEntry(
									"REPORTABLE_TASK_ATTRIBUTES").GetValues();
							// Must follow the two assignments above, since it reads cr_attrs and
							// task_attrs.
							ccm_user_attrs = getCCMUserAttrs();
						}

						// Block size comes from app settings with a default of 100; zero or a
						// negative value falls back to 100.
						int blockSize = ServiceLocator.appSettings().getInteger("search.indexer_block_size", 100);
						if (blockSize <= 0)
						{
							blockSize = 100;
						}
						log("Will read up to " + blockSize + " objects at once from database.");

						List dbList = ServiceLocator.databaseInfoProvider().getAllDatabases();
						String ccmdb = PTUtility.getSystemData().getCentralCrDatabase();
						// Moves the central CR database to the front so it is indexed first. The
						// loop breaks right after the move, so the iterator is not used on the
						// changed list.
						for (Iterator iter = dbList.iterator(); iter.hasNext();)
						{
							DatabaseEntry entry = (DatabaseEntry) iter.next();
							String dbname = entry.getName();
							if (dbname.equals(ccmdb))
							{
								dbList.remove(entry);
								dbList.add(0, entry);
								break;
							}
						}

						File tmr = new File(SearchIndex.getSearchDir(), CreateTmr);
						// A missing create.tmr means the index was never built or CreateIndex
						// removed it. recreatePending is cleared first because cleanIndexes checks
						// canIndex, which fails while it is set.
						if (!tmr.exists())
						{
							recreatePending = false;
							cleanIndexes();
						}

						SearchIndexTimer searchTimer = new SearchIndexTimer();
						searchTimer.start();

						SqlRepository sqlRepo = ServiceLocator.repository();

						// we index each database one by one
						for (Iterator it = dbList.iterator(); it.hasNext();)
						{
							// Ends the database loop at the first canIndex failure. Offline
							// databases are skipped here but still reach the redo pass, which does
							// not check for them.
							if (!canIndex())
							{
								break;
							}

							DatabaseEntry dbEntry = (DatabaseEntry) it.next();
							String dbName = dbEntry.getName();
							if (!dbEntry.isOnline())
							{
								continue;
							}

							if (sqlRepo.isSearchEnabledForDatabase(dbName))
							{
								log("Indexing database: " + dbName + " using JDBC and SQL.");
							}
							else
							{
								log("Indexing database: " + dbName);
							}

							currentDatabase = dbName;

							DatabaseTimer crTimer = searchTimer.crTimerForDatabase(dbName);
							DatabaseTimer taskTimer = searchTimer.taskTimerForDatabase(dbName);

							// index all CRs or Tasks
							indexDocuments(dbEntry, crTimer, blockSize, taskTimer);

						}

						searchTimer.stop();
						if (log.isTraceEnabled())
						{
							log(searchTimer.toString());
						}

						// Completion time and next time are saved even when the database loop
						// broke early. With a 600000 ms index timer, the next time is ten minutes
						// after now.
						Date now = new Date();
						currentDatabase = null;
						searchIndexInfo.setLastIndexCompleteTime(now.getTime());
						searchIndexInfo.setNextIndexTime(now.getTime()
								+ PTUtility.getSystemData().GetSearchIndexTimer());
						saveSearchIndexInfo();

						//its best to go back to step one
						if (getStopState())
						{
							break;
						}
						// A recreate request skips the sleep and the redo pass, so the next
						// iteration finds create.tmr missing and rebuilds.
						if (recreatePending)
						{
							continue;
						}

						//sleep until the next indexing run
						try
						{
							// An interrupt from UpdateIndex or wakeUpIndexer ends this sleep early
							// and moves straight on to the redo pass.
							Thread.sleep(PTUtility.getSystemData().GetSearchIndexTimer());
						}
						catch (InterruptedException e)
						{
							if (getStopState())
							{
								break;
							}
						}

						//now lets process the redo entries
						for (Iterator it = dbList.iterator(); it.hasNext();)
						{
							if (!canIndex())
							{
								break;
							}

							DatabaseEntry dbEntry = (DatabaseEntry) it.next();
							String dbName = dbEntry.getName();
							// The redo pass merges each database's .redo ids back into its .idx
							// list and indexes them, without running any query.
							if (dbName == null)
							{
								continue;
							}

							currentDatabase = dbName;

							DatabaseTimer crTimer = searchTimer.crTimerForDatabase(dbName);
							DatabaseTimer taskTimer = searchTimer.taskTimerForDatabase(dbName);

							//reindex the redo entries
							redoDocuments(dbName, crTimer, blockSize, taskTimer);
						}

						currentDatabase = null;
					}

					log("Indexer loop terminated.");
				}
				catch (Exception e)
				{
					log("Exception in indexing.");
					log(e);
				}
				finally
				{
					// Cleared so interruptIndexer stops targeting this thread once the loop has
					// ended.
					indexerThread = null;
					log("Stopping indexer thread.");
					if (iLog != null)
					{
						iLog.close();
					}
				}
				log.info(Thread.currentThread().getName() + " has been shutdown");
			}
		});
	}

	/**
	 * Read-only form: it never creates the lock file.
	 */
	public boolean isSearchOwner()
	{
		return isSearchOwner(false);
	}

	/**
	 * True when there is no lock file or when its content equals this server's base URL. With
	 * aquireLock set and no file present, it writes this server's URL first.
	 */
	private boolean isSearchOwner(boolean aquireLock)
	{
		File lock = new File(SearchIndex.getSearchDir(), SEARCH_LOCK);
		String serverUrl = PTUtility.getBaseUrl();
		//if no lock file create one
		if (!lock.exists())
		{
			if (aquireLock)
			{
				PackageInstaller.WriteFile(SearchIndex.getSearchDir() + SEARCH_LOCK, serverUrl);
			}
			return true;
		}
		else
		{
			String searchServer = PackageInstaller.ReadFile(lock.getPath(), false);
			if (searchServer.equals(serverUrl))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an empty string when no server owns the index.
	 */
	public String getSearchOwnerUrl()
	{
		File lock = new File(SearchIndex.getSearchDir(), SEARCH_LOCK);
		if (!lock.exists()) {
			return "";
		}
		return PackageInstaller.ReadFile(lock.getPath(), false);

	}

	public boolean isIndexingEnabled()
	{
		return !PTUtility.getSystemData().isSearchIndexerDisabled();
	}

	/**
	 * Writes the negation into both system data and the config file, so the setting persists; for
	 * example, enabled=true writes "false" to DISABLE_SEARCH_INDEX.
	 */
	public synchronized void setEnabled(boolean enabled)
	{
		PTUtility.getSystemData().setSearchIndexerDisabled("" + !enabled);
		PTUtility.mergeConfig("[DISABLE_SEARCH_INDEX]", "" + !enabled, "[/DISABLE_SEARCH_INDEX]");
		log("Setting indexing enabled: " + enabled + ".");
	}

	/* Creates the index in a separate thread */
	public synchronized void CreateIndex() throws SearchException
	{
		// A rebuild request enables indexing first if it is disabled.
		if (!isIndexingEnabled())
		{
			setEnabled(true);
		}
		String message = getCanCreateIndexMessage();
		if (message != null)
		{
			log(message);
			throw new SearchException(message);
		}

		// Deleting create.tmr is what makes the loop call cleanIndexes on its next pass.
		File tmr = new File(SearchIndex.getSearchDir(), CreateTmr);
		if (tmr.exists())
		{
			tmr.delete();
		}

		// The pass in progress stops at its next canIndex check while recreatePending is set.
		// The indexer thread is interrupted, so a sleeping loop wakes immediately.
		recreatePending = true;
		interruptIndexer();
	}

	/**
	 * Resumes indexing if it is disabled and claims the lock file if it is free. It interrupts
	 * only when this server owns indexing, canIndex passes and no database is being indexed, so it
	 * only cuts a sleep short.
	 */
	public synchronized void UpdateIndex()
	{
		if (!isIndexingEnabled())
		{
			resumeIndexing();
		}

		if (!isSearchOwner(true))
		{
			log("This server is not the owner of the search index, " + "cannot update index at this time.");
			return;
		}

		if (!canIndex() || getBusyIndexing())
		{
			log("Update index request; Cannot update the index at this time.");
			return;
		}
		interruptIndexer();

	}

	/**
	 * Unlike UpdateIndex, it never claims ownership. A failing canIndex only logs, and the
	 * interrupt is still sent unless a database is being indexed.
	 */
	public synchronized void wakeUpIndexer()
	{
		if (!isIndexingEnabled())
		{
			return;
		}
		if (!canIndex())
		{
			log("Wake up indexer request; Indexer is not able to index at " + "this time.");
		}
		if (getBusyIndexing())
		{
			log("Wake up indexer request; Indexer is already active.");
			return;
		}
		
		interruptIndexer();
	}

	private void interruptIndexer()
	{
		// Reads the volatile field once, so the null check and the interrupt act on the same
		// thread.
		Thread t = indexerThread;
		if (t != null)
		{
			t.interrupt();
		}
	}

	/**
	 * Expands the named query with the database's modifiable_in value and the last run time, runs
	 * it through searchForCvids, and appends the ids to fileName in reverse order. It returns true
	 * on success, and also when expansion yields null. It returns false on a query error or
	 * another exception; SQLException propagates. performQuery records the query time only on
	 * true.
	 */
	private boolean doQuery(long lastRunMs, String fileName, String token, DatabaseEntry entry, String queryName,
			boolean isCR, boolean createIndex) throws SQLException
	{
		try
		{
			if (!canIndex())
			{
				return false;
			}
			// Get the unexpanded query string
			String queryStr = PTUtility.getSystemData().GetQueryEntry(queryName).GetQryString();
			String query = expandSearchKeywords(queryStr, entry.getDbid(), lastRunMs);
			if (query == null)
			{
				return true;
			}

			PTError error = new PTError();
			DatabaseAccess da = DatabaseAccessFactory.getDatabaseAccess(entry.getName(), error);

			// The createIndex flag is true only for a first full query, where lastRunMs is 0.
			List cvidList = da.searchForCvids(token, query, isCR, createIndex, lastRunMs);
			if (error.isFatalError() || error.isSyntaxError() || error.isMaxQueryError())
			{
				log("Search index: Query failed: " + error.getMessage());
				return false;
			}

			log("Query '" + query + "' found: " + cvidList.size() + " items.");

			// reverse the order of the found items before writing them
			Collections.reverse(cvidList);

			writeCvidFile(fileName, cvidList);
			return true;
		}
		catch (SQLException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			log("Fatal error while indexing.");
			log(e);
			return false;
		}
	}

	/**
	 * Writes each id followed by the line separator; an empty collection writes an empty string.
	 */
	private static void writeCvidFile(String fileName, Collection cvidList)
	{
		StringBuilder toWrite = new StringBuilder("");
		for (Object object : cvidList)
		{
			toWrite.append(object + PTUtility.Line_Separator);
		}

		PackageInstaller.WriteFile(fileName, toWrite.toString(), true);

	}

	/**
	 * Clears all index state and then writes create.tmr with the current time, so the loop does
	 * not clean again until CreateIndex deletes it. If canIndex fails, nothing is cleared and
	 * create.tmr is not written, so the next pass tries again.
	 */
	private void cleanIndexes()
	{
		log("Creating index.");
		if (!isIndexingEnabled())
			setEnabled(true);

		if (!canIndex())
		{
			return;
		}

		// delete previous queries and redo files
		cleanUpFiles();

		SearchIndex.doCleanup();

		// cleanUpFiles has already deleted searchInformation.dat, so this resets every local
		// database to time 0, and the next queries are the create variants.
		initSearchIndexInfo();

		// create file to stamp current date/time and indicate the index was cleared
		PackageInstaller.WriteFile(SearchIndex.getSearchDir() + CreateTmr, Long.toString(new Date().getTime()));
		log("Cleared index files.");
	}

	/**
	 * Deletes create.tmr, searchInformation.dat and every .idx or .redo file in the search
	 * directory; other files are kept.
	 */
	private void cleanUpFiles()
	{
		File tmr = new File(SearchIndex.getSearchDir(), CreateTmr);
		if (tmr.exists())
		{
			tmr.delete();
		}

		File si = new File(SearchIndex.getSearchDir(), SEARCH_INFORMATION);
		if (si.exists())
		{
			si.delete();
		}

		File dir = new File(SearchIndex.getSearchDir());
		File[] fileList = dir.listFiles();
		for (File file : fileList)
		{
			String fileName = file.getName();
			if (fileName.endsWith(CR_IDX) || fileName.endsWith(CR_REDO) || fileName.endsWith(TSK_IDX)
					|| fileName.endsWith(TSK_REDO))
			{
				file.delete();
			}
		}
	}

	/**
	 * Consumes the CR list file block by block. It reads the first blockSize ids, loads their
	 * attributes, adds them to the index, then removes them from the file. A block that fails is
	 * removed and appended to the redo file instead. Because ids are removed only after their
	 * block is handled, a stop mid-block leaves them to retry. With isRedo, the redo file is
	 * merged into the list first.
	 */
	private void indexCRs(boolean isRedo, String dbName, int blockSize, DatabaseTimer dbtimer)
	{
		// On a central server, CRs are indexed only for the central CR database.
		if (!canIndexCRsForDb(dbName))
		{
			return;
		}
		String token = null;

		CcmApi ccmapi;

		// always run as administrator
		ccmapi = new CcmApi();
		token = ccmapi.activateDatabaseAdmin(dbName);

		try
		{
			if (!canIndex())
			{
				return;
			}

			String filteredDbName = fileNameFilter(dbName);
			String redoFileName = SearchIndex.getSearchDir() + filteredDbName + CR_REDO;
			String listFileName = SearchIndex.getSearchDir() + filteredDbName + CR_IDX;
			// Document ids are this key plus the CR number. For example, database "my-db" filters
			// to my_db, giving my_db, separator, problem, separator.
			String dbKey = filteredDbName + PTUtility.File_Separator + "problem" + PTUtility.File_Separator;

			if (isRedo)
			{
				copyRedoToIndexList(redoFileName, listFileName);
			}

			while (true)
			{
				if (!canIndex())
				{
					return;
				}

				Vector cvids = getNextBlock(listFileName, blockSize, isRedo);
				if (cvids == null)
				{
					return;
				}

				if (!getisCRProcessInstalled())
				{
					// process uninstalled cleanup files and waiting
					log("CR Process has been uninstalled, cannot index block.");
					cleanLastBlock(listFileName, blockSize);
					addToRedo(redoFileName, cvids);
					continue;
				}

				// add the ACL attributes to the CR attributes
				for (String s : new GroupSecurity(new CcmApi().activateDatabaseAdmin(dbName), 0).getAclAttributes())
				{
					// Each ACL name is added only once, and it stays in cr_attrs for the rest of
					// the pass.
					if (!cr_attrs.contains(s))
					{
						cr_attrs.add(s);
					}
				}

				// Builds a FormData for the block's ids that carries cr_attrs; bulkCrLookUp fills
				// in the values.
				FormData fd = PTUtility.getCRProcessSecurity().SearchAttrs(cvids, "COMPVER_ARR", cr_attrs);

				// here we use the attributes to quickly lookup this group of CR/Task
				DatabaseAccess da = DatabaseAccessFactory.getDatabaseAccess(dbName, new PTError());

				dbtimer.startLoadBlock();
				if (!da.bulkCrLookUp(token, fd))
				{
					log("Failed to load details for block of CVS.");
					cleanLastBlock(listFileName, blockSize);
					addToRedo(redoFileName, cvids);
					continue;
				}
				dbtimer.stopLoadBlock();

				SearchItem[] items = convertFormItemsToSearchItems(fd, dbName, dbKey);

				if (!canIndex())
				{
					return;
				}

				dbtimer.startAddToIndex();
				SearchIndex.doIndex(items);
				dbtimer.stopAddToIndex();

				// Removed only after doIndex, so a stop before this line indexes the same block
				// again next time.
				cleanLastBlock(listFileName, blockSize);
				log("Finished cr index block.");
			}

		}
		catch (Exception e)
		{
			log("Fatal error while indexing CRs.");
			log(e);
		}
	}

	/**
	 * The id is dbKey plus the CR number; dbpath and cvtype record where the document came from.
	 */
	private static SearchItem newSearchItem(String crName, String dbKey, String dbName)
	{
		SearchItem item = new SearchItem(dbKey + crName);
		item.addAttr("dbpath", dbName);
		item.addAttr("cvtype", "problem");
		return item;
	}

	/**
	 * Makes one SearchItem per FormItem in an array sized from fd.size() and skips empty attribute
	 * values. A user-type attribute keeps its raw value and also gets an underscore-prefixed
	 * attribute holding the display name from LdapCacheService. In transition_log values, each
	 * character with code 28, 29 or 30 is replaced by a space.
	 */
	private SearchItem[] convertFormItemsToSearchItems(FormData fd, String dbName, String dbKey)
	{
		Enumeration enCr;
		FormItem item;
		SearchItem[] items = null;
		String crName;
		enCr = fd.enumValues();

		int i = 0;
		items = new SearchItem[fd.size()];
		while (enCr.hasMoreElements())
		{
			item = (FormItem) enCr.nextElement();
			crName = item.getAttribute("problem_number").getValue();

			items[i] = newSearchItem(crName, dbKey, dbName);

			// this is where we add all the attributes to the indexed document
			int cnt = item.attributeCount();
			for (int j = 0; j < cnt; j++)
			{
				FormAttribute attr = item.getAttribute(j);
				String attrName = attr.getName();
				String attrValue = attr.getValue();
				if (attrName.equals("transition_log"))
				{
					attrValue = removeSpecialChars(attrValue);
				}

				if (attrValue.length() > 0)
				{
					if (ccm_user_attrs.containsKey(attrName))
					{
						items[i].addAttr("_" + attrName, LdapCacheService.getUserDisplayName(attrValue));
					}
					items[i].addAttr(attrName, attrValue);
				}
			}
			i++;
		}
		return items;
	}

	/**
	 * Same block cycle as indexCRs, run on the task list. A TokenException skips this database
	 * until the next pass. Tasks with status task_automatic are left out of the index. For a
	 * user-type attribute, the raw value is replaced by a space followed by the display name, not
	 * kept beside it.
	 */
	private void indexTasks(boolean isRedo, String dbName, int blockSize, DatabaseTimer dbtimer)
	{
		// The complement of canIndexCRsForDb: on a central server, tasks are indexed only for
		// databases other than the central CR one.
		if (!canIndexTasksForDb(dbName))
		{
			return;
		}
		String token = null;

		try
		{
			token = getAdminTaskToken(dbName);
		}
		catch (TokenException e)
		{
			log("Skipped indexing of tasks on unavailable '" + dbName + "'. Will try again soon.");
			if (log.isDebugEnabled())
			{
				log(e);
			}
			return;
		}

		try
		{
			if (!canIndex())
			{
				return;
			}

			String filteredDbName = fileNameFilter(dbName);
			String redoFileName = SearchIndex.getSearchDir() + filteredDbName + TSK_REDO;
			String listFileName = SearchIndex.getSearchDir() + filteredDbName + TSK_IDX;
			String dbKey = filteredDbName + PTUtility.File_Separator + "task" + PTUtility.File_Separator;

			if (isRedo)
			{
				copyRedoToIndexList(redoFileName, listFileName);
			}

			while (true)
			{
				if (!canIndex())
				{
					return;
				}

				Vector ids = getNextBlock(listFileName, blockSize, isRedo);
				if (ids == null)
				{
					return;
				}

				if (!getisCRProcessInstalled())
				{
					// process uninstalled cleanup files and waiting
					log("CR Process has been uninstalled, cannot index block.");
					cleanLastBlock(listFileName, blockSize);
					addToRedo(redoFileName, ids);
					continue;
				}

				// here we use the attributes to quickly lookup this group of CR/Task
				FormData fd = PTUtility.getTaskProcessSecurity().SearchAttrs(ids, "COMPVER_ARR", task_attrs);
				PTError ptError = new PTError();
				DatabaseAccess da = DatabaseAccessFactory.getDatabaseAccess(dbName, ptError);

				dbtimer.startLoadBlock();
				if (!da.bulkTaskLookUp(token, fd))
				{
					log("Failed to load details for block of CVS.");
					log(ptError.getMessage());
					cleanLastBlock(listFileName, blockSize);
					addToRedo(redoFileName, ids);
					continue;
				}
				dbtimer.stopLoadBlock();

				Enumeration en = fd.enumValues();
				List itemList = new ArrayList();
				while (en.hasMoreElements())
				{
					FormItem item = (FormItem) en.nextElement();
					SearchItem searchItem;
					String taskNumber = item.getAttribute("task_number").getValue();
					FormAttribute formAttribute = item.getAttribute("status");
					//skip system tasks
					if (formAttribute != null && formAttribute.getValue().equals("task_automatic"))
					{
						continue;
					}
					searchItem = new SearchItem(dbKey + taskNumber);
					searchItem.addAttr("dbpath", dbName);
					searchItem.addAttr("cvtype", "task");

					// this is where we add all the attributes to the indexed document
					int cnt = item.attributeCount();
					for (int i = 0; i < cnt; i++)
					{
						FormAttribute attr = item.getAttribute(i);
						String attrName = attr.getName();
						String attrValue = attr.getValue();

						if (attrValue.length() > 0)
						{
							if (ccm_user_attrs.containsKey(attrName))
							{
								attrValue = " " + LdapCacheService.getUserDisplayName(attrValue);
							}
							searchItem.addAttr(attrName, attrValue);
						}
					}
					itemList.add(searchItem);
				}

				if (!canIndex())
				{
					return;
				}

				dbtimer.startAddToIndex();
				SearchIndex.doIndex((SearchItem[]) itemList.toArray(new SearchItem[itemList.size()]));
				dbtimer.stopAddToIndex();

				cleanLastBlock(listFileName, blockSize);
				log("Finished task index block.");
			}

		}
		catch (Exception e)
		{
			log("Fatal error while indexing tasks.");
			log(e);
		}
	}

	/**
	 * Redo step for one database under the optimize write lock: it merges .redo into .idx and runs
	 * the CR, then task, block loops. It records no times. The finally always clears busyIndexing
	 * and releases the lock.
	 */
	private void redoDocuments(String dbName, DatabaseTimer crTimer, int blockSize, DatabaseTimer taskTimer)
	{
		try
		{
			searchOptimizeLock.writeLock().lock();

			setBusyIndexing(true);

			if (!canIndex())
			{
				return;
			}

			crTimer.startTiming();
			indexCRs(true, dbName, blockSize, crTimer);
			crTimer.stopTiming();

			if (!canIndex())
			{
				return;
			}

			if (SearchIndex.isTaskIndexingEnabled())
			{
				taskTimer.startTiming();
				indexTasks(true, dbName, blockSize, taskTimer);
				taskTimer.stopTiming();
			}

			if (!canIndex())
			{
				return;
			}
		}
		catch (Exception e)
		{
			log("Fatal error while indexing.");
			log(e);
		}
		finally
		{
			setBusyIndexing(false);
			searchOptimizeLock.writeLock().unlock();
		}
	}

	/**
	 * On a central server, only the central CR database passes; on other servers every database
	 * passes.
	 */
	private boolean canIndexCRsForDb(String dbName)
	{
		if (ServiceLocator.getServerTypeService().isCentralServer()
				&& !PTUtility.getSystemData().getCentralCrDatabase().equals(dbName))
		{
			return false;
		}
		return true;
	}

	private boolean canIndexTasksForDb(String dbName)
	{
		if (ServiceLocator.getServerTypeService().isCentralServer()
				&& PTUtility.getSystemData().getCentralCrDatabase().equals(dbName))
		{
			return false;
		}
		return true;
	}

	/**
	 * Runs the create query when no query time is recorded, and otherwise the update query
	 * restricted to changes since that time. If the list file still exists, the previous results
	 * are not fully indexed, so the query is skipped and the old ids are finished first. The
	 * recorded time is taken before the query starts, so changes made while it runs come up again
	 * next time.
	 */
	private void performQuery(DatabaseEntry dbEntry, boolean isCR) throws SQLException
	{
		String token = "";
		String dbName = dbEntry.getName();
		String filteredDbName = fileNameFilter(dbName);

		if (isCR)
		{
			if (!canIndexCRsForDb(dbName))
			{
				return;
			}

			CcmApi ccmapi = new CcmApi();

			// always run as administrator
			token = ccmapi.activateDatabaseAdmin(dbName);
			String listFileName = SearchIndex.getSearchDir() + filteredDbName + CR_IDX;
			long lastRunMs = searchIndexInfo.getDatabaseInfo(dbName).getCrQueryTime();
			long lastQueryTime = new Date().getTime();

			// skip the query while results of the last query are still pending
			if (!new File(listFileName).exists())
			{
				// perform query according to lastRunMs
				String queryName = lastRunMs == 0 ? CreateCRQuery : UpdateCRQuery;
				if (doQuery(lastRunMs, listFileName, token, dbEntry, queryName, true, lastRunMs == 0))
				{
					updateDatabaseTime(dbName, lastQueryTime, SearchTimes.CR_QUERY_TIME);
				}
			}
			else
			{
				log("Index resuming last CR query results. Server may have been shut-down.");
			}
		}
		else
		{

			if (!canIndexTasksForDb(dbName))
			{
				return;
			}
			try
			{
				token = getAdminTaskToken(dbName);
			}
			catch (TokenException e)
			{
				log.info("Skipped indexing of tasks on unavailable '" + dbName + "'.");
				log.debug("Get search token failed.", e);
				return;
			}
			String listFileName = SearchIndex.getSearchDir() + filteredDbName + TSK_IDX;
			long lastRunMs = searchIndexInfo.getDatabaseInfo(dbName).getTaskQueryTime();
			long lastQueryTime = new Date().getTime();

			// skip the query while results of the last query are still pending
			if (!new File(listFileName).exists())
			{
				// perform query according to lastRunMs
				String queryName = lastRunMs == 0 ? CreateTskQuery : UpdateTskQuery;
				if (doQuery(lastRunMs, listFileName, token, dbEntry, queryName, false, lastRunMs == 0))
				{
					updateDatabaseTime(dbName, lastQueryTime, SearchTimes.TASK_QUERY_TIME);
				}
			}
			else
			{
				log("Index resuming last Task query results. Server may have been shut-down.");
			}
		}
	}

	/**
	 * Main step for one database under the write lock: CR query, task query, CR block indexing,
	 * task block indexing, then the completion time. Any canIndex failure between steps returns
	 * early. The completion time is recorded once both block loops return, whatever made them
	 * return. The finally always clears busyIndexing and releases the lock.
	 */
	private void indexDocuments(DatabaseEntry dbEntry, DatabaseTimer crTimer, int blockSize, DatabaseTimer taskTimer)
	{
		String dbName = dbEntry.getName();

		try
		{
			searchOptimizeLock.writeLock().lock();

			setBusyIndexing(true);

			if (!canIndex())
			{
				return;
			}

			crTimer.startQuery();
			performQuery(dbEntry, true);
			crTimer.stopQuery();

			if (!canIndex())
			{
				return;
			}

			if (SearchIndex.isTaskIndexingEnabled())
			{
				taskTimer.startQuery();
				performQuery(dbEntry, false);
				taskTimer.stopQuery();
			}

			if (!canIndex())
			{
				return;
			}

			crTimer.startTiming();
			indexCRs(false, dbName, blockSize, crTimer);
			crTimer.stopTiming();

			if (!canIndex())
			{
				return;
			}

			if (SearchIndex.isTaskIndexingEnabled())
			{
				taskTimer.startTiming();
				indexTasks(false, dbName, blockSize, taskTimer);
				taskTimer.stopTiming();
			}

			updateDatabaseTime(dbName, new Date().getTime(), SearchTimes.INDEX_COMPLETE_TIME);

			if (!canIndex())
			{
				return;
			}
			
		}
		catch (Exception e)
		{
			log.error("Failed to create search index. " + e.getMessage());
			log("Fatal error while indexing.");
			log(e);
		}
		finally
		{
			setBusyIndexing(false);
			searchOptimizeLock.writeLock().unlock();
		}
	}

	/**
	 * A central server takes the task token from the task token service; other servers activate a
	 * database admin through CcmApi.
	 */
	private String getAdminTaskToken(String dbName)
	{
		String token;
		if (ServiceLocator.getServerTypeService().isCentralServer())
		{
			token = ServiceLocator.taskTokens().getDatabaseAdminTaskToken(dbName);
		}
		else
		{
			token = new CcmApi().activateDatabaseAdmin(dbName);
		}
		return token;
	}

	/**
	 * Always replaces searchIndexInfo with a new object. If the file is missing, each local
	 * database gets zero times and the file is written. Otherwise the saved data is deserialized,
	 * and a deserialization error is logged, leaving the object as constructed.
	 */
	private void initSearchIndexInfo()
	{
		//first set object
		searchIndexInfo = new SearchIndexInformation();

		//now check if searchInformation.dat file exists
		File info = new File(SearchIndex.getSearchDir(), SEARCH_INFORMATION);
		if (!info.exists()) //does not exist, reset times to 0
		{
			initializeAllDatabasesSearchInfo();
		}
		else
		{
			String serializedData = PackageInstaller.ReadFile(info.getPath(), false);
			try
			{
				searchIndexInfo.deserialize(serializedData);
			}
			catch (ChangeRuntimeException e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Each updateDatabaseTime call rewrites the file, so this writes three times per database.
	 * When there are no names, nothing is written.
	 */
	private void initializeAllDatabasesSearchInfo()
	{
		List<String> dbNames = ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames();
		if (dbNames == null)
		{
			return;
		}
		for (String dbName : dbNames)
		{
			updateDatabaseTime(dbName, 0, SearchTimes.CR_QUERY_TIME);
			updateDatabaseTime(dbName, 0, SearchTimes.TASK_QUERY_TIME);
			updateDatabaseTime(dbName, 0, SearchTimes.INDEX_COMPLETE_TIME);
		}
	}

	private void saveSearchIndexInfo()
	{
		String serializedData = searchIndexInfo.serialize();
		PackageInstaller.WriteFile(SearchIndex.getSearchDir() + SEARCH_INFORMATION, serializedData);
	}

	/**
	 * Reads the database's entry, sets one time, stores it back, and saves the whole info to disk
	 * on every call.
	 */
	private void updateDatabaseTime(String dbName, long time, SearchTimes type)
	{
		SearchDatabaseInfo dbinfo = searchIndexInfo.getDatabaseInfo(dbName);
		switch (type)
		{
		case CR_QUERY_TIME:
			dbinfo.setCrQueryTime(time);
			break;
		case TASK_QUERY_TIME:
			dbinfo.setTaskQueryTime(time);
			break;
		case INDEX_COMPLETE_TIME:
			dbinfo.setIndexCompleteTime(time);
			break;
		default:
			break;
		}
		searchIndexInfo.setDatabaseInfo(dbName, dbinfo);
		saveSearchIndexInfo();
	}

	private String removeSpecialChars(String value)
	{
		if (value.length() == 0)
		{
			return "";
		}

		StringBuilder newVal = new StringBuilder("");
		for (int j = 0, length = value.length(); j < length; j++)
		{
			if (value.charAt(j) != (char) 28 && value.charAt(j) != (char) 29
					&& value.charAt(j) != (char) 30)
			{
				newVal.append(value.charAt(j));
			}
			else
			{
				newVal.append(' ');
			}
		}
		return newVal.toString();
	}

	/**
	 * Replaces %modifiable_in, %modify_time and %last_run in the query. Presence is tested on the
	 * original string, while replacements build on one another. A time above 5001 ms is moved back
	 * 5 seconds, so items changed around the last run are found again; for example, 1000000
	 * becomes 995000. A time of 0 removes the time placeholders, leaving the query unrestricted. A
	 * formatting failure drops the placeholder. Returns null when canIndex fails.
	 */
	private String expandSearchKeywords(String originalQry, String modifableIn, long lastRunMs)
	{
		if (!canIndex())
		{
			return null;
		}
		if (lastRunMs > 5001)
			lastRunMs -= 5000; // look back by 5 seconds

		String expandedQry = originalQry;

		// Expand %modifiable_in
		if (originalQry.indexOf("%modifiable_in") >= 0)
		{
			if (modifableIn == null)
			{
				expandedQry = PTUtility.substitute(expandedQry, "%modifiable_in", "");
			}
			else
			{
				// For example, value abc turns the placeholder into and(modifiable_in='abc'); a
				// null value just removes it.
				expandedQry = PTUtility.substitute(expandedQry, "%modifiable_in", "and(modifiable_in='"
						+ modifableIn + "')");
			}
		}

		// Expand %modify_time
		if (originalQry.indexOf("%modify_time") >= 0)
		{
			if (lastRunMs == 0)
			{
				expandedQry = PTUtility.substitute(expandedQry, "%modify_time", "");
			}
			else
			{
				try
				{
					CsDateFormat cdf = new CsDateFormat(PTUtility.getSystemData().getAccentJavaFormat());
					String lastRun = cdf.format(new Date(lastRunMs));
					String modifyTimeExpr = "and(modify_time>time('" + lastRun + "'))";
					expandedQry = PTUtility.substitute(expandedQry, "%modify_time", modifyTimeExpr);
				}
				catch (Exception e)
				{
					expandedQry = PTUtility.substitute(expandedQry, "%modify_time", "");
				}
			}
		}

		// Expand %last_run
		if (originalQry.indexOf("%last_run") >= 0)
		{
			if (lastRunMs == 0)
			{
				expandedQry = PTUtility.substitute(expandedQry, "%last_run", "");
			}
			else
			{
				try
				{
					CsDateFormat cdf = new CsDateFormat(PTUtility.getSystemData().getAccentJavaFormat());
					expandedQry = PTUtility.substitute(expandedQry, "%last_run", cdf.format(new Date(lastRunMs)));
				}
				catch (Exception e)
				{
					expandedQry = PTUtility.substitute(expandedQry, "%last_run", "");
				}
			}
		}

		return expandedQry;
	}

	/**
	 * Reads the whole list file and returns its first blockSize entries, leaving the file
	 * unchanged; cleanLastBlock removes them later. It returns null when canIndex fails, when the
	 * file is missing, or when the file has no entries, in which case it deletes the file. For
	 * example, with 250 ids and a block of 100, it returns the first 100 and logs 150 cached.
	 */
	private Vector getNextBlock(String listFileName, int blockSize, boolean isRedo)
	{
		if (!canIndex())
		{
			return null;
		}

		File list = new File(listFileName);
		if (!list.exists())
		{
			return null;
		}

		String blocks = PackageInstaller.ReadFile(listFileName, true);
		Vector vectorBlocks = PTUtility.parseValues(blocks, PTUtility.getSystemData().GetDelimiter());
		if (vectorBlocks.size() == 0)
		{
			list.delete();
			return null;
		}

		Vector block = new Vector();
		if (vectorBlocks.size() <= blockSize)
		{
			int count = vectorBlocks.size();
			for (int i = 0; i < count; i++)
			{
				block.addElement(vectorBlocks.elementAt(i));
			}
			if (isRedo)
			{
				log("Redo list found: " + block.size() + " items.");
			}
			else
			{
				log("Next index list found: " + block.size() + " items.");
			}
			return block;
		}

		int count = blockSize;
		for (int i = 0; i < count; i++)
		{
			block.addElement(vectorBlocks.elementAt(i));
		}
		if (isRedo)
		{
			log("Redo list found: " + blockSize + " items.");
		}
		else
		{
			log("Next index list found: " + blockSize + " items.");
		}
		log("Cached index list: " + (vectorBlocks.size() - blockSize) + " items.");

		return block;
	}

	/**
	 * Rewrites the file without its first blockSize entries, or deletes it when blockSize or fewer
	 * remain; 250 ids become 150, then 50, then none. It must get the same blockSize as the
	 * getNextBlock before it, or ids would be skipped or repeated.
	 */
	private void cleanLastBlock(String listFileName, int blockSize)
	{
		File list = new File(listFileName);
		if (!list.exists())
		{
			return;
		}

		String blocks = PackageInstaller.ReadFile(listFileName, true);
		Vector vectorBlocks = PTUtility.parseValues(blocks, PTUtility.getSystemData().GetDelimiter());
		if (vectorBlocks.size() == 0)
		{
			list.delete();
			return;
		}

		if (vectorBlocks.size() <= blockSize)
		{
			list.delete();
			return;
		}

		StringBuilder newBlocks = new StringBuilder("");

		for (int i = blockSize, n = vectorBlocks.size(); i < n; i++)
		{
			newBlocks.append((String) vectorBlocks.elementAt(i) + PTUtility.Line_Separator);
		}

		PackageInstaller.WriteFile(listFileName, newBlocks.toString());
	}

	/**
	 * Appends the block to the redo file. If the existing content has no trailing separator, one
	 * is added first so the ids do not run together.
	 */
	private void addToRedo(String redoFileName, Vector block)
	{
		StringBuilder toWrite = new StringBuilder(PackageInstaller.ReadFile(redoFileName));
		if (toWrite.length() > 0 && !toWrite.toString().endsWith(PTUtility.Line_Separator))
		{
			toWrite.append(PTUtility.Line_Separator);
		}

		for (int i = 0, n = block.size(); i < n; i++)
		{
			toWrite.append(block.get(i) + PTUtility.Line_Separator);
		}

		PackageInstaller.WriteFile(redoFileName, toWrite.toString());
	}

	/**
	 * Appends every redo id to the index list and then deletes the redo file. A redo file with no
	 * entries is left in place and the list is not touched.
	 */
	private void copyRedoToIndexList(String redoFileName, String indexListFileName)
	{
		if (!new File(redoFileName).exists())
		{
			return;
		}

		String blocks = PackageInstaller.ReadFile(redoFileName, true);
		Vector vectorBlocks = PTUtility.parseValues(blocks, PTUtility.getSystemData().GetDelimiter());
		int count = vectorBlocks.size();
		if (count == 0)
		{
			return;
		}

		StringBuilder toWrite = new StringBuilder(PackageInstaller.ReadFile(indexListFileName));
		if (toWrite.length() > 0 && !toWrite.toString().endsWith(PTUtility.Line_Separator))
		{
			toWrite.append(PTUtility.Line_Separator);
		}

		for (int i = 0; i < count; i++)
		{
			toWrite.append(vectorBlocks.get(i) + PTUtility.Line_Separator);
		}

		PackageInstaller.WriteFile(indexListFileName, toWrite.toString());

		new File(redoFileName).delete();
	}

	/**
	 * Maps the name to a string of the same length: letters, digits and dots stay, and every other
	 * character becomes an underscore. For example, "/db/prod" becomes "_db_prod". An empty name
	 * gives "attachment".
	 */
	private String fileNameFilter(String dbName)
	{
		try
		{
			if (dbName.length() == 0)
			{
				return "attachment";
			}
			char[] fileName = new char[dbName.length()];
			for (int i = 0, n = dbName.length(); i < n; i++)
			{
				try
				{
					if (Character.isDigit(dbName.charAt(i)) || Character.isLetter(dbName.charAt(i))
							|| dbName.charAt(i) == '.')
					{
						fileName[i] = dbName.charAt(i);
					}
					else
					{
						fileName[i] = '_';
					}
				}
				catch (Exception e)
				{
					fileName[i] = '_';
				}
			}
			return new String(fileName);
		}
		catch (Exception e)
		{
			return dbName;
		}
	}

	/**
	 * Builds a set of names from cr_attrs and task_attrs whose configured entry has web type
	 * CCM_USER; names with no entry are skipped.
	 */
	private HashMap getCCMUserAttrs()
	{

		HashMap map = new HashMap();
		for (int i = 0; i < cr_attrs.size(); i++)
		{
			String attrName = (String) cr_attrs.get(i);
			AttributeEntry ent = PTUtility.getSystemData().getAttributeEntry(attrName);
			if (ent == null)
			{
				continue;
			}

			if (ent.webTypeEquals("CCM_USER"))
			{
				map.put(attrName, "");
			}
		}

		for (int i = 0; i < task_attrs.size(); i++)
		{
			String attrName = (String) task_attrs.get(i);
			AttributeEntry ent = PTUtility.getSystemData().getAttributeEntry(attrName);
			if (ent == null)
			{
				continue;
			}

			if (ent.webTypeEquals("CCM_USER"))
			{
				map.put(attrName, "");
			}
		}

		return map;
	}

	/**
	 * Disables indexing in the stored setting and requests a pause; the indexer's next canIndex
	 * call marks it paused.
	 */
	public void pauseIndexing()
	{
		lock.lock();
		try
		{
			setEnabled(false);
			isPauseRequired = true;
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Enables indexing again and clears both pause flags, so the loop resumes within its next 3
	 * second check.
	 */
	public void resumeIndexing()
	{
		lock.lock();
		setEnabled(true);
		isPauseRequired = false;
		isIndexerPaused = false;
		lock.unlock();
		log.info("Search indexer is resumed.");
	}

	public boolean isIndexerPaused()
	{
		return isIndexerPaused;
	}

	/**
	 * Thread that shutdown() starts; it carries out the stop sequence for both executors.
	 */
	private class MyShutdownHook extends Thread
	{
		MyShutdownHook()
		{
			super();
			setName("Shutdown Hook");
		}

		/**
		 * Sets stopState so that the interrupts from shutdownNow end both loops instead of only
		 * cutting sleeps short. If this server owns the lock file, it deletes it so another server
		 * can take over. The finally closes the indexer and shuts down both executors even if the
		 * lock handling throws.
		 */
		public void run()
		{
			log.info("Calling search indexer shutdown hook...");
			try
			{
				setStopState(true);
				if (isSearchOwner())
				{
					File lockFile = new File(SearchIndex.getSearchDir(), SEARCH_LOCK);
					if (lockFile.delete())
					{
						log.info("Successfuly deleted the 'search.lock' file. " +
								"Another Change installation pointing to the same search directory can take over the search indexing process.");
					}
					else
					{
						log.info("Failed to delete the 'search.lock' file. The " +
								"search index cannot be updated until this server comes back online.");
					}
				}
			}
			finally
			{
				SearchIndex.closeIndexer();
				searchIndexerThread.shutdownNow();
				optimizeIndexerThread.shutdownNow();
			}

			log.info("Search indexer shutdown hook completed.");
		}
	}

	/**
	 * Removes the database's documents from the index and its saved times, then saves.
	 * getSearchIndexInformation may reload the info from disk first.
	 */
	public void databaseRemoved(String dbName)
	{
		log("Removing database from index: " + dbName);
		log(SearchIndex.removeDatabase(dbName) + " documents removed for database " + dbName);
		getSearchIndexInformation().removeDatabaseInfo(dbName);
		saveSearchIndexInfo();
	}

	/**
	 * Does nothing on a remote server, or when the indexing thread never created the hook. Starts
	 * the hook in its own thread, so this returns without waiting for it.
	 */
	public void shutdown()
	{
		if (!ServiceLocator.getServerTypeService().isRemoteServer()
				&& shutdownHook != null)
		{
			shutdownHook.start();
		}
	}
}
