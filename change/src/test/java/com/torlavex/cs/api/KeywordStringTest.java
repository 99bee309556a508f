package com.torlavex.cs.api;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class KeywordStringTest
{
    /** The stale CR sync fills %last_run into its query; other keywords and text stay. */
    @Test
    public void replacesOnlyTheKeywordsItIsGiven()
    {
        String query = "cvtype = 'problem' and dcm_receive_time >= time('%last_run')";
        assertEquals("cvtype = 'problem' and dcm_receive_time >= time('i5')",
                     new KeywordString(query).replaceKeywords(Collections.singletonMap("last_run", "i5")));

        Map<String, String> values = new HashMap<String, String>();
        values.put("a", "$1\\x");
        // a value is taken literally; an unknown keyword and a keyword that only starts like a
        // known one are left alone
        assertEquals("$1\\x %b %ab 100%", new KeywordString("%a %b %ab 100%").replaceKeywords(values));
    }
}
