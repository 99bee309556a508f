/*
 * CcmApiException for a database that cannot start, always tagged with DATABASE_NO_START (3).
 */
package com.torlavex.cs.cmapi;

import com.torlavex.cm.annotations.Version;

@Version("@(#) %full_filespec: DatabaseProtectedException.java,1:java:W#1 %")
public class DatabaseProtectedException extends CcmApiException  {

    public DatabaseProtectedException(String msg) {
        super(msg, CcmApiException.DATABASE_NO_START);
    }

}
