/*
 * Maps the local relation parameters of a wslet to a relation code and back, and picks the global
 * identifier that goes with that code. Subclasses supply doRun and can call getRelationType first,
 * then pass its code to getRelationName and getIdentifierValue. A result of -1 makes both of those
 * helpers return null. The helpers only call getLocalParam and getGlobalParam, so whatever they
 * return depends on the wslet's current parameter tables.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;

@Version("%full_filespec: BaseRelation.java,2:java:W#1 %")
public abstract class BaseRelation extends Wslet {

	/**
	 * Each subclass supplies its own work here; the helpers below are shared utilities it can
	 * call.
	 */
	protected abstract String doRun() throws WsletException;
	
	/**
	 * Returns 61 to 69 for the first relation parameter that is present, checked in this fixed
	 * order, or -1 when none is set. If several are set, only the earliest in this order counts.
	 */
	protected int getRelationType() {
		// A parameter counts as set whenever it is non-null, so an empty string still selects its
		// relation. A non-String value would throw ClassCastException at the cast.
		if ( (String)getLocalParam("CCM_PROBLEM_PROBLEM") != null )
			return PTUtility.id_PROBLEM_PROBLEM;

		else if ( (String)getLocalParam("CCM_PROBLEM_TASK") != null )
			return PTUtility.id_PROBLEM_TASK;

		else if ( (String)getLocalParam("CCM_PROBLEM_OBJECT") != null )
			return PTUtility.id_PROBLEM_OBJECT;

		else if ( (String)getLocalParam("CCM_TASK_PROBLEM") != null )
			return PTUtility.id_TASK_PROBLEM;

		else if ( (String)getLocalParam("CCM_TASK_TASK") != null )
			return PTUtility.id_TASK_TASK;

		else if ( (String)getLocalParam("CCM_TASK_OBJECT") != null )
			return PTUtility.id_TASK_OBJECT;

		else if ( (String)getLocalParam("CCM_OBJECT_PROBLEM") != null )
			return PTUtility.id_OBJECT_PROBLEM;

		else if ( (String)getLocalParam("CCM_OBJECT_TASK") != null )
			return PTUtility.id_OBJECT_TASK;

		else if ( (String)getLocalParam("CCM_OBJECT_OBJECT") != null )
			return PTUtility.id_OBJECT_OBJECT;

		else
			return -1;
	}
	
	/**
	 * Inverse of getRelationType: returns the value of the parameter that the code stands for. Any
	 * other code, including -1, yields null.
	 */
	protected String getRelationName(int relationType) {
		String relName = null;
		// Case labels must be compile-time constants, so the PTUtility ids used here have to stay
		// constant expressions or this switch stops compiling.
		switch( relationType )
		{
			case PTUtility.id_PROBLEM_PROBLEM :
				relName = (String)getLocalParam("CCM_PROBLEM_PROBLEM");
				break;
			case PTUtility.id_PROBLEM_TASK :
				relName = (String)getLocalParam("CCM_PROBLEM_TASK");
				break;
			case PTUtility.id_PROBLEM_OBJECT :
				relName = (String)getLocalParam("CCM_PROBLEM_OBJECT");
				break;
			case PTUtility.id_TASK_PROBLEM :
				relName = (String)getLocalParam("CCM_TASK_PROBLEM");
				break;
			case PTUtility.id_TASK_TASK :
				relName = (String)getLocalParam("CCM_TASK_TASK");
				break;
			case PTUtility.id_TASK_OBJECT :
				relName = (String)getLocalParam("CCM_TASK_OBJECT");
				break;
			case PTUtility.id_OBJECT_PROBLEM :
				relName = (String)getLocalParam("CCM_OBJECT_PROBLEM");
				break;
			case PTUtility.id_OBJECT_TASK :
				relName = (String)getLocalParam("CCM_OBJECT_TASK");
				break;
			case PTUtility.id_OBJECT_OBJECT :
				relName = (String)getLocalParam("CCM_OBJECT_OBJECT");
				break;
			// The empty default leaves relName at null.
			default :
		}

		// This can also be null for a valid code when its parameter was removed after
		// getRelationType ran.
		return relName;
	}
    
	/**
	 * The first word of the relation picks the identifier: 61-63 read problem_number, 64-66
	 * task_number and 67-69 cvid. Unknown codes yield null.
	 */
	protected String getIdentifierValue(int relationType) {
        String idValue = null;
		// Only the first half of the relation matters here: PROBLEM_TASK and PROBLEM_OBJECT both
		// read problem_number.
		switch( relationType )
		{
			case PTUtility.id_PROBLEM_PROBLEM :
                idValue =  (String)getGlobalParam("problem_number");
                break;
			case PTUtility.id_PROBLEM_TASK :
                idValue =  (String)getGlobalParam("problem_number");
                break;
			case PTUtility.id_PROBLEM_OBJECT :
                idValue =  (String)getGlobalParam("problem_number");
                break;
			case PTUtility.id_TASK_PROBLEM :
                idValue =  (String)getGlobalParam("task_number");
				break;
			case PTUtility.id_TASK_TASK :
                idValue =  (String)getGlobalParam("task_number");
				break;
			case PTUtility.id_TASK_OBJECT :
                idValue =  (String)getGlobalParam("task_number");
				break;
			case PTUtility.id_OBJECT_PROBLEM :
                idValue =  (String)getGlobalParam("cvid");
				break;
			case PTUtility.id_OBJECT_TASK :
                idValue =  (String)getGlobalParam("cvid");
				break;
			case PTUtility.id_OBJECT_OBJECT :
                idValue =  (String)getGlobalParam("cvid");
				break;
		}
        // This can be null even for a known code when that global parameter is absent.
        return idValue;
    }
}
