package com.torlavex.cs.report;

import com.torlavex.cm.jrfc.types.CV;

import java.util.ArrayList;
import java.util.List;

/**
 * This bean will hold the database name and the
 * cvid of the CR last viewed by user.
 */
public class LastViewed {

	/**
	 * Type codes for the three-argument constructor. Any other value leaves both lists empty.
	 */
	public final static int CR   = 0;
	public final static int TASK = 1;

	private String databasePath;
	private List<CV> crCvids;
	private List<CV> taskCvids;

	/**
	 * With this constructor, the path and both lists stay null.
	 */
	public LastViewed() {
	}
	
	/**
	 * Constructor : 
	 * 
	 * @param databasePath Name of the database
	 * @param cvid cvid of the last viewed MSCR.
	 * @param type type of cvid either 0 for MSCR and 1 for Task.
	 */
	public LastViewed(String databasePath, int cvid, int type) {
		this.databasePath = databasePath;
		crCvids = new ArrayList<CV>();
		taskCvids = new ArrayList<CV>();
		if (type == LastViewed.CR) {
			crCvids.add(new CV(cvid));
		}
		else if (type == LastViewed.TASK)
		{
			taskCvids.add(new CV(cvid));
		}
	}

	/**
	 * Constructor :
	 * 
	 *
	 * @param databasePath Name of the database
	 * @param crCvid cvids of the last viewed 10 MSCR.
	 * @param taskCvid cvids of the last viewed 10 Tasks.
	 */
	public LastViewed(String databasePath, List<CV> crCvid, List<CV> taskCvid) {
		this.databasePath = databasePath;
		crCvids = new ArrayList<CV>();
		taskCvids = new ArrayList<CV>();
		// Copies at most the first 10 entries of each list, the same cap the add methods keep.
		for(int i = 0 ; i < crCvid.size() && i != 10; i++) {
			crCvids.add(crCvid.get(i));
		}		
		for(int i = 0 ; i < taskCvid.size() && i != 10; i++) {
			taskCvids.add(taskCvid.get(i));
		}
	}

	/**
	 * Return the name of the database
	 * @return the name of the database.
	 */
	public String getDatabasePath() {
		return databasePath;
	}

	/**
	 * Return the cvidList of MSCR's.
	 * @return the cvidList of MSCR's.
	 */
	public synchronized CV[] getCrCvids() {
		CV cv[] = new CV[crCvids.size()];
		try{			
			return crCvids.toArray(cv);
		}catch(Exception e) {
			return new CV[0];
		}
	}
	
	/**
	 * Return the cvidList of TASK's.
	 * @return the cvidList of TASK's.
	 */
	public CV[] getTaskCvids() {
		CV cv[] = new CV[taskCvids.size()];
		return taskCvids.toArray(cv);
	}
	
	/**
	 * Add a cvid to the crCvid List.
	 * @param incomeCvid cvid of the last viewed MSCR.
	 */
	public synchronized void addCrCvid(int incomeCvid) {
		CV cv = new CV(incomeCvid);
		// Keeps the most recent entry first. An entry already present moves to the front;
		// otherwise the oldest, at index 9, is dropped once 10 are held. For example, adding 5 to
		// [3,5,7] gives [5,3,7].
		if (crCvids.contains(cv)) {
			crCvids.remove(cv);
		}
		else if (crCvids.size() == 10) {
			crCvids.remove(9);
		}
		crCvids.add(0,cv);
	}
	
	/**
	 * Add a cvid to Task Cvid list.
	 * @param incomeCvid cvid of the last viewed TASK.
	 */
	public void addTaskCvid(int incomeCvid) {
		CV cv = new CV(incomeCvid);
		// Same most-recent-first rule and cap of 10 as addCrCvid.
		if (taskCvids.contains(cv)) {
			taskCvids.remove(cv);
		}
		else if (taskCvids.size() == 10) {
			taskCvids.remove(9);
		}
		taskCvids.add(0,cv);
	}
}
