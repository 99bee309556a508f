/*
 * Indexes Named objects by getName() in a HashMap; for a duplicate name the one iterated last is
 * kept.
 */
package com.torlavex.cs.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CollectionMapper {
    public static final String SCCS_ID = "@(#) %full_filespec: CollectionMapper.java,2:java:W#1 %";

    public static <T extends Named> Map<String,T> mapNamesToObjects(Collection<T> ds) {
        Map<String, T> ret = new HashMap<String, T>(ds.size());
        for (T t : ds) {
            ret.put(t.getName(), t);
        }
        return ret;
    }

}
