package com.torlavex.cs.wslet;

import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: BaseRelation.java,2:java:W#1 %")
public abstract class BaseRelation extends Wslet {

	protected abstract String doRun() throws WsletException;
	
	/**
	 * Returns 61 to 69 for the first relation parameter that is present, checked in this fixed
	 * order, or -1 when none is set. If several are set, only the earliest in this order counts.
	 */
	protected int getRelationType() {
		if ( (String)getLocalParam("CCM_PROBLEM_PROBLEM") != null )
			return 61;

		else if ( (String)getLocalParam("CCM_PROBLEM_TASK") != null )
			return 62;

		else if ( (String)getLocalParam("CCM_PROBLEM_OBJECT") != null )
			return 63;

		else if ( (String)getLocalParam("CCM_TASK_PROBLEM") != null )
			return 64;

		else if ( (String)getLocalParam("CCM_TASK_TASK") != null )
			return 65;

		else if ( (String)getLocalParam("CCM_TASK_OBJECT") != null )
			return 66;

		else if ( (String)getLocalParam("CCM_OBJECT_PROBLEM") != null )
			return 67;

		else if ( (String)getLocalParam("CCM_OBJECT_TASK") != null )
			return 68;

		else if ( (String)getLocalParam("CCM_OBJECT_OBJECT") != null )
			return 69;

		else
			return -1;
	}
	
	/**
	 * Inverse of getRelationType: returns the value of the parameter that the code stands for. Any
	 * other code, including -1, yields null.
	 */
	protected String getRelationName(int relationType) {
		String relName = null;
		switch( relationType )
		{
			case 61 :
				relName = (String)getLocalParam("CCM_PROBLEM_PROBLEM");
				break;
			case 62 :
				relName = (String)getLocalParam("CCM_PROBLEM_TASK");
				break;
			case 63 :
				relName = (String)getLocalParam("CCM_PROBLEM_OBJECT");
				break;
			case 64 :
				relName = (String)getLocalParam("CCM_TASK_PROBLEM");
				break;
			case 65 :
				relName = (String)getLocalParam("CCM_TASK_TASK");
				break;
			case 66 :
				relName = (String)getLocalParam("CCM_TASK_OBJECT");
				break;
			case 67 :
				relName = (String)getLocalParam("CCM_OBJECT_PROBLEM");
				break;
			case 68 :
				relName = (String)getLocalParam("CCM_OBJECT_TASK");
				break;
			case 69 :
				relName = (String)getLocalParam("CCM_OBJECT_OBJECT");
				break;
			default :
		}

		return relName;
	}
    
	/**
	 * The first word of the relation picks the identifier: 61-63 read problem_number, 64-66
	 * task_number and 67-69 cvid. Unknown codes yield null.
	 */
	protected String getIdentifierValue(int relationType) {
        String idValue = null;
		switch( relationType )
		{
			case 61 :
                idValue =  (String)getGlobalParam("problem_number");
                break;
			case 62 :
                idValue =  (String)getGlobalParam("problem_number");
                break;
			case 63 :
                idValue =  (String)getGlobalParam("problem_number");
                break;
			case 64 :
                idValue =  (String)getGlobalParam("task_number");
				break;
			case 65 :
                idValue =  (String)getGlobalParam("task_number");
				break;
			case 66 :
                idValue =  (String)getGlobalParam("task_number");
				break;
			case 67 :
                idValue =  (String)getGlobalParam("cvid");
				break;
			case 68 :
                idValue =  (String)getGlobalParam("cvid");
				break;
			case 69 :
                idValue =  (String)getGlobalParam("cvid");
				break;
		}
        return idValue;
    }
}
