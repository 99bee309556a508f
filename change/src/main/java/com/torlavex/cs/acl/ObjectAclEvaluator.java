package com.torlavex.cs.acl;

import com.torlavex.cs.scripting.Attribute;
import com.torlavex.cs.scripting.ScriptingObject;

import java.util.List;

/***
 * 
 *  Evaluate the Object ACL settings to determine which
 * attributes can be seen or updated as required
 * 
 */
public class ObjectAclEvaluator extends AclEvaluator {

	@Override
	public void evaluate(AclInfoBean infoBean) {
		user = infoBean.getUser();
		// Grab reference to the ACLs so we don't have to repeat the method call.
		List<Rule> acls = infoBean.getAcls();
		// Iterate over all attributes and establish whether
		//   they should be visible or not

		for ( ScriptingObject scriptingObject : infoBean.getObjects() ) {

			// First iterate over all the "hard-coded" rules.
			// These give permanent read access to items which
			// must always be accessible for the application 
			// to work properly
			
			// Assume ACL rule does not apply to this object
			boolean aclRuleMatched = false;
			// Objects matched by a hard-coded rule get access without any ACL rule being
			// consulted.
			if ( hardCodedRuleAllowsAccess( scriptingObject )) {
				setScriptingObjectsReadWriteValue( scriptingObject, infoBean.isForReadSecurity(), true );
				continue;
			}
			
			// Rules are processed in order of declaration; the first matching
			// non-granting rule stops the evaluation for this object
			for ( Rule rule : acls ) {
				// this rule doesn't apply since doesn't contain relevant interest
				if ( ( infoBean.isForReadSecurity() && ! rule.readable() ) ||
					 ( ! infoBean.isForReadSecurity() && ! rule.writable() ) ) {
					// A rule that does not cover the permission being evaluated, read or write, is
					// skipped entirely.
					continue;
				}
				// This ACL rule is relevant as it grants or does-not-grant a
				//  specific permission. It may apply positively (Allow) or
				//  negatively (do not Allow)
				if ( isRuleRelevant( scriptingObject, rule) ) {
					// Granting matches do not stop the loop, so a later non-granting match can
					// still override them.
					aclRuleMatched = true;
					// this will just update the object's attribute with the
					//   granted or does-not-grant state. Note that this is
					//   being called as many times as the rule matches.
					setScriptingObjectsReadWriteValue( scriptingObject, infoBean.isForReadSecurity(), rule.isGranting() );
					// once a non-granting rule applies, no other rule for this object is checked
					if ( ! rule.isGranting() ) { break;}
				}
			}
			// When no relevant rule matched, the configured default decides.
			if ( !aclRuleMatched ) {
				setScriptingObjectsReadWriteValue( scriptingObject, infoBean.isForReadSecurity(), infoBean.isDefaultIsGrant() );
			}
		}
	}
	
	/**
	 * Hard-coded  (i.e. always allow) rules. Return true if applies,
	 * otherwise false
	 * @param so ScriptingObject
	 * @return boolean
	 */	private boolean hardCodedRuleAllowsAccess( ScriptingObject so ) {
		// Objects whose is_versioned value is "false" in any case are always allowed.
		if ( so.doesAttributeExist("is_versioned") ) {
			if (so.getAttribute("is_versioned").getValue().equalsIgnoreCase("false") ) {
				return true;
			}			
		}
		// Binary objects are allowed only when they also carry a non-empty attachment_name.
		if ( so.doesAttributeExist("type") && so.doesAttributeExist("attachment_name")) {
			Attribute tA = so.getAttribute("type");
			Attribute aN = so.getAttribute("attachment_name");
			if (tA.getValue().equalsIgnoreCase("binary") 
					&& aN.getValue().length() > 0 ) {
				return true;
			}	
			
		}	
		return false;
	}
}
