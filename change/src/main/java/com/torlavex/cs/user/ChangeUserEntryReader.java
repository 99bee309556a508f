/*
 * Subclasses UserEntryReader without adding behaviour; its constructor is package-private, so only
 * code in this package can create one.
 */
package com.torlavex.cs.user;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.internal.security.helper.UserEntryReader;

import java.io.Reader;

@Version("%full_filespec: ChangeUserEntryReader.java,1:java:W#1 %")
public class ChangeUserEntryReader extends UserEntryReader {

    ChangeUserEntryReader(Reader reader) {
        super(reader);
    }
}
