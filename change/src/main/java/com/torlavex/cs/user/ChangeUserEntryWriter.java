/*
 * Subclasses UserEntryWriter with a package-private constructor. The writeEntries override only
 * calls the parent method, so writing works exactly as in UserEntryWriter.
 */
package com.torlavex.cs.user;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.internal.security.helper.LineEntry;
import com.torlavex.cm.internal.security.helper.UserEntryWriter;

import java.io.Writer;
import java.util.List;

@Version("%full_filespec: ChangeUserEntryWriter.java,1:java:W#1 %")
public class ChangeUserEntryWriter extends UserEntryWriter {

    ChangeUserEntryWriter(Writer writer) {
        super(writer);
    }
    @Override
    public void writeEntries(List<LineEntry> entries) {
        super.writeEntries(entries);
    }
}
