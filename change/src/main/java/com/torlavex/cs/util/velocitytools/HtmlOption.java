package com.torlavex.cs.util.velocitytools;

/**
 * This encapsulates the name and value of an html option.
 *
 */
public class HtmlOption implements Comparable<HtmlOption>
{
    /**
     * Identifies the source file and revision; nothing in this class reads it.
     */
    public static final String SCCS_ID = "@(#) %full_filespec: HtmlOption.java,4:java:W#1 %";

    /**
     * Both fields are set once in the constructor and never change.
     */
    final String text;
    final String value;

    /**
     * Ctor
     * @param text the text displayed in the list box.
     * @param value the value of the option.
     */
    public HtmlOption(String text, String value)
    {
        this.text = text;
        this.value = value;
    }

    /**
     * Ctor for case when the value is the same as the text.
     * @param text the text displayed in the list box.
     */
    public HtmlOption(String text)
    {
        this(text, text);
    }

    /**
     * @return the text displayed in the list box.
     */
    public String getText()
    {
        return text;
    }

    /**
     * @return the value of the option.
     */
    public String getValue()
    {
        return value;
    }

    // override methods

    public int compareTo(HtmlOption that)
    {
        // Orders by text ignoring case. Two options whose texts differ only in case compare as 0
        // even when equals is false, so a TreeSet keeps only one of them.
        return this.text.compareToIgnoreCase(that.text);
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof HtmlOption))
        {
            return false;
        }
        HtmlOption that = (HtmlOption) obj;
        // Text and value must both be non-null here; this line and hashCode dereference them
        // without a check.
        return this.text.equals(that.text) && this.value.equals(that.value);
    }

    public int hashCode()
    {
        // Hashing on value alone keeps the equals contract, because equal options always share a
        // value.
        return value.hashCode();
    }

    public String toString()
    {
        // Printing an option shows its display text, not its value.
        return text;
    }
}
