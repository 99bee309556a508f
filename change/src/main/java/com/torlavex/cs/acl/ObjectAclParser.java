/*
 * Holds the single, eagerly created parser for the object ACL file and supplies its display name
 * from the system resource strings.
 */
package com.torlavex.cs.acl;

import com.torlavex.cs.util.PTUtility;

/**
 * Single instance to parse and process Object ACL settings 
 *
 */
public final class ObjectAclParser extends AclParser {

	static final String OBJECT_ACL_FILE = "object_acl.xml";

	private static ObjectAclParser instance = new ObjectAclParser();
	
	/**
	 * CTOR. Is private enforce singleton
	 */
	private ObjectAclParser () {
		super(OBJECT_ACL_FILE);
		initialize();
	}

	public static ObjectAclParser getInstance() {
		return instance;
	}

	@Override
	public String getDisplayName() {
		return PTUtility.getSystemData().getResourceString( "aclObjectName" );
	}	


	/**
	 * Registers is_versioned, attachment_name and type, the attributes that ObjectAclEvaluator's
	 * always-allow check reads. The constructor runs only initialize, so these attributes are
	 * added only here.
	 */
	public void reInitialize() 
	{
		super.initialize();
		addAclAttribute( "is_versioned" );
		addAclAttribute( "attachment_name" );
		addAclAttribute( "type" );
	}
}
