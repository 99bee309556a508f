/*
 * Links and unlinks tasks directly through the relation API on "associated_task", with no ACL
 * checks or triggers, and lists them by looking up that relationship. Submitting moves CCM_TOGGLE
 * attributes out of the form and creates the task from the rest. It then applies the toggles, plus
 * task_number and a modify_time, in a second modify call.
 */
package com.torlavex.cs.task;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.TransitionServiceImpl;
import com.torlavex.cs.api.CreateException;
import com.torlavex.cs.api.ModifyException;
import com.torlavex.cs.dbaccess.RelationshipApi;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

@Version("@(#) %full_filespec: StandaloneTaskStrategy.java,14:java:W#1 %")
public class StandaloneTaskStrategy implements TaskStrategy {

    @Override
    public void addTask(final UserInfo info, final String crId, final ClusterTask task)
            throws ModifyException {
        new RelationApi(new PTError()).relateCrToTaskNoAclsNoTriggers(info.getToken(),
                "associated_task", crId, task.taskId(), false);
    }

    @Override
    public ClusterTask submitTask(final UserInfo info, final FormData data)
            throws CreateException {
        final PTError err = new PTError();
        final ChangeApi api = new ChangeApi(err);

        // Toggle attributes are removed from data, so the creation call sees only the remaining
        // fields.
        final FormData toggles = new FormData();
        for (final String key : data.getAttributeNameList()) {
            if ("CCM_TOGGLE".equals(data.getAttribute(key).getAttributeEntry()
                    .getWebType())) {
                toggles.addAttribute(data.removeAttribute(key));
            }
        }
        // A null result means the creation failed; the reason is read from the shared err.
        final ClusterTask task = api.ccmSubmitTask(info.getToken(), data);
        if (task == null) {
            throw new CreateException(err.getMessage());
        }

        // task_number tells the modify call which task to change. A modify_time of tomorrow is
        // added only if the toggles did not carry one.
        toggles.addAttribute(new FormAttribute("task_number", task.taskId(),
                true));
        if (!toggles.hasAttribute("modify_time")) {
            toggles.addAttribute(new FormAttribute("modify_time",
                    TransitionServiceImpl.tomorrow()));
        }
        if (toggles.size() > 0) {
            api.ccmModifyTask(info.getToken(), toggles);
        }
        // Raises any error that either the submit or the modify call recorded in err without
        // throwing.
        CommonApi.throwOnGeneralError(err);
        return task;
    }

    @Override
    public void removeTask(final UserInfo info, final String crId, final ClusterTask task)
            throws ModifyException {
        new RelationApi(new PTError()).unrelateCrToTaskNoAclsNoTriggers(
                info, "associated_task", crId, task.taskId());
    }

    @Override
    public FormData getTasks(final UserInfo info, final String crId, final FormData attributes,
            final PTError err) {
        // Uses its own error holder rather than err, and fills the caller's attributes FormData in
        // place before returning it. Integer.MAX_VALUE places no practical cap on the number of
        // rows.
        final PTError localErr = new PTError();
        final RelationshipApi rel = new RelationshipApi(info, localErr);
        if (!rel.lookupRelationship(info.getToken(), attributes,
                "associated_task", PTUtility.id_PROBLEM_TASK,
                "problem_number", crId, Integer.MAX_VALUE)) {
            throw new ChangeRuntimeException(localErr.getMessage());
        }

        CommonApi.throwOnGeneralError(localErr);
        return attributes;
    }

}
