package com.torlavex.cs.task;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormData;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;

/**
 * This is the container interface to which everything task related is passed and from
 * which everything task related is delegated.  This could be an interface with any number
 * of implementations for working with tasks associated with items in Torlavex CM.
 *
 */
@Version( "@(#) %full_filespec: TaskStrategy.java,9:java:W#1 %" ) 
public interface TaskStrategy {
    /**
     * Submit a new task built from the given form data.
     * @param user
     * @param formdata
     * @return
     * @throws CreateException
     */
	public ClusterTask submitTask( UserInfo user, FormData formdata ) throws CreateException;
	/**
	 * Associate a task with an item in Torlavex CM.
	 * @param user
	 * @param task
	 * @param cvtypeId
	 * @throws ModifyException
	 */
    public void addTask( UserInfo user, String task, ClusterTask cvtypeId ) throws ModifyException;
    /**
     * Remove association between task and item in Torlavex CM.
     * @param user
     * @param cvtypeId
     * @param taskId
     * @throws ModifyException
     */
    public void removeTask( UserInfo user, String cvtypeId, ClusterTask taskId )  throws ModifyException ;
    /**
     * return formdata containing task property information for tasks associated with the
     * provided item.
     * @param user
     * @param cvtypeId
     * @param formdata
     * @param mesg
     * @return
     */
    public FormData getTasks(UserInfo user, String cvtypeId ,FormData formdata,PTError mesg);
}
