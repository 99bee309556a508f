/*
 * Runs the configured relation triggers around linking a task to an item, using the relation name
 * "associated_task" and the id_PROBLEM_TASK relation id. The two pre methods run a trigger only
 * when process security reports one exists, and they turn any failure into a ModifyException so
 * the caller can stop the change. The two post methods only log a failed trigger, then hand the
 * same event to the general trigger service.
 */
package com.torlavex.cs.task;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.process.trigger.Trigger;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

@Version( "@(#) %full_filespec: TaskTriggers.java,2:java:W#1 %" ) 
class TaskTriggers {
    public void firePreAdd(UserInfo user, String item, String task) throws ModifyException {
        // Pre-associate task trigger.
        if (task==null) task="";
        if (PTUtility.getCRProcessSecurity().hasCreatePreRelationTriggers("associated_task")) {
            try{
                Trigger trig = new Trigger();
                trig.relationPreTrigger(user.getToken(), PTUtility.id_PROBLEM_TASK, item, task, "associated_task", true);
            } catch( Exception e ){
                // Only the message is carried over; the original exception and its stack trace are
                // not attached.
                throw new ModifyException(e.getMessage());
            }
        }       
    }
    
    public void firePreRemove(UserInfo user, String item, String task) throws ModifyException {
        // Pre-unassociate task trigger.
        if (PTUtility.getCRProcessSecurity().hasDeletePreRelationTriggers("associated_task")) {
            try{
                Trigger trig = new Trigger();
                trig.relationPreTrigger(user.getToken(), PTUtility.id_PROBLEM_TASK, item, task, "associated_task", false);
            } catch( Exception e ){
                throw new ModifyException(e.getMessage());
            }
        }       
    }

    public void firePostAdd(UserInfo user, String item, String task) {
        // Post-associate task trigger.
        // fire only if a relation trigger exists..
        if (PTUtility.getCRProcessSecurity().hasCreateRelationTriggers("associated_task")){
            try{
                Trigger trig = new Trigger();
                trig.RelationPostTrigger(user.getToken(), PTUtility.id_PROBLEM_TASK, item, task, "associated_task", true);
            } catch( Exception e ){
                TaskService.log.warn("Post-relate trigger failed for change request " + item + " to task " + task + ".");
            }
        }
        // Reached whether the relation trigger was skipped, ran or failed, with the create flag
        // set to true.
        ServiceLocator.generalTriggerService().relationTrigger(user.getToken(), PTUtility.id_PROBLEM_TASK, item, task, "associated_task", true);
    }
    
    public void firePostRemove(UserInfo user, String item, String task) {
        // Post-unassociate task trigger.
        try{
            if (PTUtility.getCRProcessSecurity().hasDeleteRelationTriggers("associated_task")){
                Trigger trig = new Trigger();
                trig.RelationPostTrigger(user.getToken(), PTUtility.id_PROBLEM_TASK, item, task, "associated_task", false);
            }
        } catch( Exception e ){
            TaskService.log.warn("Post-unrelate trigger failed for change request " + item + " to task " + task + ".");
        }
        ServiceLocator.generalTriggerService().relationTrigger(user.getToken(), PTUtility.id_PROBLEM_TASK, item, task, "associated_task", false);
    }    
}
