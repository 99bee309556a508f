package com.torlavex.cs.config;

public class ReportingAttr
{
    /** The name of the attribute */
    private String name;

    /** Flag determining whether or not attribute should be column-spanning */
    private boolean columnSpan;

    /** Specifies the sort position of the attribute */
    private int sortPosition;


    public ReportingAttr(String name, boolean columnSpan, int sortPosition)
    {
        this.name = name;
        this.columnSpan = columnSpan;
        this.sortPosition = sortPosition;
    }

    public ReportingAttr(ReportingAttr attr)
    {
        this.name = attr.getName();
        this.columnSpan = attr.getColumnSpan();
        this.sortPosition = attr.getSortPosition();
    }
     /*
      * Format:  attr-name [: INT(sort position)[: true or false(column-spanning)]]
      */
    public ReportingAttr(String attrInfo)
    {
        // Check for an empty string.
        if(attrInfo.length() == 0)
            return;
        // An empty string has already returned, leaving name null, sort position 0 and no column
        // span. Examples: "Status" gives sort -1; "Status:2" gives sort 2; "Status:2:true" also
        // sets column span.
        int colonPos = 0;

        // Look for the first colon.
        if((colonPos = attrInfo.indexOf(":", colonPos)) < 0)
        {
            // No colons. Just name.
            this.name = attrInfo;
            this.sortPosition = -1;
            this.columnSpan = false;
            return;
        }

        // Get the name.
        this.name = attrInfo.substring(0, colonPos);

        // Get the sort position.
        int cur = colonPos + ":".length(); // move cur one past colonPos
        colonPos = attrInfo.indexOf(":", cur);
        if(colonPos < 0)
        {
            // No column-spanning value. End of string.
            this.sortPosition = Integer.parseInt(attrInfo.substring(cur));
            this.columnSpan = false;
            return;
        }
        // A non-numeric sort position throws NumberFormatException.
        this.sortPosition = Integer.parseInt(attrInfo.substring(cur, colonPos));

        // Move cur past the colon, and get the column-spanning value.
        cur = colonPos + ":".length();
        // Only exact lowercase "true" sets column span. Extra colons stay in this text, so
        // "a:1:true:x" gives false.
        this.columnSpan = (attrInfo.substring(cur).equals("true") ? true : false);
    }

    /**
     * Accessor methods.
     */
    public String getName()
    {
        return this.name;
    }

    public boolean getColumnSpan()
    {
        return this.columnSpan;
    }

    public int getSortPosition()
    {
        return this.sortPosition;
    }
}
