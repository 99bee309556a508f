/*
 * Converts a loaded status integer into its status name through the shared StateMap for this
 * database, adding a void placeholder when the item has no status. Nothing is injected, since only
 * the status value is read.
 */
package com.torlavex.cs.repo.pseudoattr;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.util.ServiceLocator;

import java.util.List;

import org.apache.log4j.Logger;

@Version("%full_filespec: Status.java,2:java:W#1 %")
class Status extends AbstractPseudoAttr
{
    private static final Logger log = Logger.getLogger(Status.class);
    private final String databasePath;

    Status(String databasePath)
    {
        this.databasePath = databasePath;
    }

    protected void processImpl(FormItem item)
    {
        FormAttribute att = item.getAttributeNoException("status");
        if (att == null)
        {
            FormAttribute newAttr = new FormAttribute("status", "<void>", false);
            item.addAttribute(newAttr);
        } else {
            String stateInt = att.getValue();
            Integer state = null;
            try
            {
                // A value that is not an integer, such as a name already in place, is left
                // unchanged.
                state = Integer.parseInt(stateInt);
            } catch (NumberFormatException e) {
                return;
            }

            try
            {
                StateMap stateMap = ServiceLocator.stateMap();
                att.setValue(stateMap.getStateForInt(databasePath,
                    state));
            } catch (ChangeRuntimeException e)
            {
                log.debug("Failed to map object status int to string.", e);
                // The failure is rethrown as a resource-keyed error naming the database, so the
                // caller sees a connection message while the original cause is only logged at
                // debug level.
                throw ChangeRuntimeException.forResource("unableToConnectToDatabaseX", databasePath);
            }
        }
    }

    public List<String> getAttributesToLoadFromDb(List<String> originalAttributes)
    {
        return originalAttributes;
    }
}
