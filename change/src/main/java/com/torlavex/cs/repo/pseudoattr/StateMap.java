/*
 * Caches, per database path, the table mapping status integers to status names, loading it on
 * first use through a call made as the database admin user. refresh drops every cached table so
 * the next lookup reloads it.
 */
package com.torlavex.cs.repo.pseudoattr;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.accent.AccentBridge;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

@Version("%full_filespec: StateMap.java,1:java:W#1 %")
public class StateMap
{
    private final ConcurrentMap<String, Map<Integer, String>> states =
            Generic.concurrentHashMap();

    public void refresh()
    {
        states.clear();
    }

    public String getStateForInt(String databasePath, int i)
    {
        Map<Integer, String> stateMap = states.get(databasePath);
        if (stateMap == null)
        {
            stateMap = loadStateMapForDatabase(databasePath);
            states.put(databasePath, stateMap);
        }

        String state = stateMap.get(i);
        // Integers absent from the table yield "<unknown state>" rather than null.
        return state == null ? "<unknown state>" : state;
    }

    private static Map<Integer, String> loadStateMapForDatabase(String databasePath)
    {
        // The loaded map is cached as returned, so an empty table is kept too and every integer
        // then maps to the unknown state until refresh.
        UserInfo api = new ChangeApi(new PTError())
            .activateDatabaseAdminUser(databasePath);

        return AccentBridge.callIntegerStringTableRaw(
            api,
            "cs_cmds",
            "CSApi_get_int_to_status_table",
            RFC_Argument.NO_ARGUMENTS);
    }
}
