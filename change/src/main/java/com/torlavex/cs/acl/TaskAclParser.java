package com.torlavex.cs.acl;

import com.torlavex.cs.util.PTUtility;

/**
 * Single instance to parse and process Task ACL settings 
 *
 */
public final class TaskAclParser extends AclParser {
	
	static final String TASK_ACL_FILE = "task_acl.xml";

	/**
	 * Created eagerly when the class loads. The constructor reads task_acl.xml through
	 * initialize().
	 */
	private static TaskAclParser instance = new TaskAclParser();
	
	/**
	 * CTOR. Is private to enforce singleton pattern
	 */
	private TaskAclParser () {
		super(TASK_ACL_FILE);
		initialize();
	}

	public static TaskAclParser getInstance() {
		return instance;
	}

	@Override
	public String getDisplayName() {
		return PTUtility.getSystemData().getResourceString( "aclTaskName" );
	}	

	public void reInitialize() 
	{
		// Unlike ObjectAclParser, this only reruns initialize and adds no extra attributes.
		super.initialize();
	}
	
}
