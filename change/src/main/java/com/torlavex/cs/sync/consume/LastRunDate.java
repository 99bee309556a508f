/*
 * Stores a timestamp under one settings key and substitutes it into query text as the last_run
 * keyword. set writes a date's milliseconds, and get and replaceKeyword read them back, falling
 * back to two months before now when nothing is stored.
 */
package com.torlavex.cs.sync.consume;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.api.KeywordString;
import com.torlavex.cs.util.Settings;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

@Version("@(#) %full_filespec: LastRunDate.java,2:java:W#1 %")
class LastRunDate {

    private final Settings settings;
    private final String key;

    LastRunDate(Settings appSettings, String key) {
        this.settings = appSettings;
        this.key = key;
    }

    String replaceKeyword(String query) {

        // Milliseconds are cut to whole seconds and prefixed with "i", so a stored 90500 becomes
        // "i90".
        long seconds = get().getTime() / 1000;
        String value = "i" + seconds;
        return new KeywordString(query).replaceKeywords(Collections.singletonMap("last_run", value));
    }

    void set(Date date) {
        settings.putAbsLong(key, date.getTime());
    }

    Date get() {
        Date lastRun;
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The fallback is computed on each call, so until set is called it moves forward with
            // the clock.
            calendar.add(Calendar.MONTH, -2);
            long javaTimestamp = settings.getAbsLong(key, calendar.getTimeInMillis());
            lastRun = new Date(javaTimestamp);
        }
        return lastRun;
    }
}
