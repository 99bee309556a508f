package com.torlavex.cs.webservices;

import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Pair;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.util.logbuilder.LogBuilder;
import com.torlavex.cs.webservices.types.ArrayOfTransitionLogEntry;
import com.torlavex.cs.webservices.types.TransitionLogEntry;
import com.torlavex.cs.webservices.types.TransitionLogEntryType;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class SoapLogBuilder implements LogBuilder {

    public static final String SCCS_ID = "@(#) %full_filespec: SoapLogBuilder.java,12.1.1:java:W#2 %";

    private static final Logger log = Logger.getLogger(SoapLogBuilder.class);

    private List<TransitionLogEntry> entries = Generic.arrayList();

    private final CsDateFormat dateFormat;

    private TransitionLogEntryType type;

    private Pair<String, Date> displayNameAndTimestamp;

    private String header;

    private StringBuilder body;

    private StringBuilder extendedTextBuffer = new StringBuilder(256);

    SoapLogBuilder() {
        this(getLegacyLogDateFormat());
    }

    public static CsDateFormat getLegacyLogDateFormat() {

        String accentFormat = ServiceLocator.dateFormatProvider().getAccentJavaFormat();
        if (accentFormat == null) {
            accentFormat = "LONG";
        }
        return new CsDateFormat(accentFormat);
    }

    SoapLogBuilder(CsDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    @Override
    public void addModificationHeader(String header) {
        displayNameAndTimestamp = parseDisplayNameAndDate(dateFormat, header);
        type = TransitionLogEntryType.modification;
        this.header = header;
    }

    @Override
    public void addNoteHeader(String header) {
        displayNameAndTimestamp = parseDisplayNameAndDate(dateFormat, header);
        type = TransitionLogEntryType.note;
        this.header = header;
    }

    @Override
    public void addTransitionHeader(String header) {
        displayNameAndTimestamp = parseDisplayNameAndDate(dateFormat, header);
        type = TransitionLogEntryType.transition;
        this.header = header;
    }

    public static Pair<String, Date> parseDisplayNameAndDate(CsDateFormat dateFormat, String header) {
        Pair<String, Date> result = null;
        try {
            int byIndex = header.indexOf(" by ", 0);
            int onIndex = header.indexOf(" on ", 0);
            String displayName = header.substring(byIndex + 4, onIndex);
            int start = onIndex + 4;
            String dateString;
            int fromIndex = header.indexOf(" from ");
            if (fromIndex != -1) {
                dateString = header.substring(start, fromIndex);
            } else {
                dateString = header.substring(start, header.length());
            }
            Date d = new Date(dateString);
            result = new Pair<String, Date>(displayName, dateFormat.parse(dateFormat.format(d)));
        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
        return result;
    }

    @Override
    public void beginLogText() {
        body = new StringBuilder();
    }

    @Override
    public void addLogText(String text) {
        body.append(text);
        body.append(PTUtility.Line_Separator);
    }

    @Override
    public void addExtendedLogText(String text) {
        if (body != null) {
            body.append(ExtendedTextMgr.fromDatabaseString(text).toText());
        }
    }

    @Override
    public void endLogText() {
        TransitionLogEntry entry = new TransitionLogEntry();
        if (displayNameAndTimestamp != null) {
            entry.setUserDisplayName(displayNameAndTimestamp.getA());
            entry.setTimestamp(WsUtils.toXmlCal(displayNameAndTimestamp.getB()));
        } else {
            entry.setUserDisplayName("");
            entry.setTimestamp(WsUtils.toXmlCal(new Date(0)));
        }
        entry.setType(type);
        entry.setSummary(header);
        entry.setText(body.toString().trim());
        entries.add(entry);
    }

    @Override
    public void addToExtendedTextBuffer(String text) {
        char[] chars = text.toCharArray();
        for (char c : chars) {
            // text containing the \u0002 separator is appended without a line separator
            if (c == '\u0002') {
                extendedTextBuffer.append(text);
                return;
            }
        }
        extendedTextBuffer.append(text + PTUtility.Line_Separator);
    }

    @Override
    public void flushExtendedTextBuffer() {
        if (extendedTextBuffer.length() > 0) {
            addExtendedLogText(extendedTextBuffer.toString().trim());
            extendedTextBuffer.setLength(0);
        }
    }

    /**
     * Do not use method. Instead, call finishAndGet()
     */
    @Override
    public String finish() {
        return "<call finishAndGet() instead>";
    }

    public ArrayOfTransitionLogEntry finishAndGet() {
        ArrayOfTransitionLogEntry result = new ArrayOfTransitionLogEntry();
        result.setLogEntry(entries.toArray(new TransitionLogEntry[entries.size()]));
        return result;
    }

}
