package com.torlavex.cs.api;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text with %keyword place holders, e.g. a query "modify_time >= time('%last_run')". Each
 * keyword found in the given map is replaced by its value; other keywords stay as they are.
 */
public class KeywordString
{
    private static final Pattern KEYWORD = Pattern.compile("%([A-Za-z_][A-Za-z0-9_]*)");

    private final String text;

    public KeywordString(String text)
    {
        this.text = text;
    }

    public String replaceKeywords(Map<String, String> values)
    {
        Matcher m = KEYWORD.matcher(text);
        StringBuffer result = new StringBuffer();
        while (m.find())
        {
            String value = values.get(m.group(1));
            m.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(result);
        return result.toString();
    }

    @Override
    public String toString()
    {
        return text;
    }
}
