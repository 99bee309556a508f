package com.torlavex.cs.homepage;

/**
 * A bean that represents a summarized report as part of a HomePage.
 * This bean is used to exploit the sorting capabilities of the Collections
 * API.
 * <p>
 */
public class HomePageReport implements Comparable<HomePageReport> {

    /** The name of the report as it appears in the HomePage */
    private String name;

    /** The name of the drop area in the HomePage */
    private String dropArea;

    /** The type of the configuration entry */
    private int configType;

    /** The zero based sort position from top to bottom */
    private int sortPosition;

    /** Member to hold expand status when the home page is loaded */
    private boolean expanded;

    /**
     * Public constructor; the report is expanded by default.
     */
    public HomePageReport(String name,
                          String dropArea,
                          int configType,
                          int sortPosition)
    {
        // A report placed through this constructor starts expanded.
        this.name = name;
        this.dropArea = dropArea;
        this.configType = configType;
        this.sortPosition = sortPosition;
        this.expanded = true;
    }

    /**
     * Public constructor which includes the expand status.
     */
    public HomePageReport(String name,
                          String dropArea,
                          int configType,
                          int sortPosition,
                          boolean expanded)
    {
        this.name = name;
        this.dropArea = dropArea;
        this.configType = configType;
        this.sortPosition = sortPosition;
        this.expanded = expanded;
    }

    /**
     * Creates a new copy of <code>report</code>.
     * @param report the report to copy
     */
    public HomePageReport(HomePageReport report) {
        // Copies every field, including the expand status.
        this.name = report.getName();
        this.dropArea = report.getDropArea();
        this.configType = report.getConfigType();
        this.sortPosition = report.getSortPosition();
        this.expanded = report.isExpanded();
    }

    /** @return the name of the home page report */
    public String getName() {
        return name;
    }

    /**
     * @return the HomePage drop area that the HomePageReport is in.
     *         For example, "drop1" would mean the first drop area of the
     *         HomePage.
     */
    public String getDropArea() {
        return dropArea;
    }

    /** @return the configuration type of the report */
    public int getConfigType() {
        return configType;
    }

    /**
     * @return the sort position of the HomePageReport object based on the
     *         the zero-based index from top to bottom.
     */
    public int getSortPosition() {
        return sortPosition;
    }

    /**
     * This method overrides the compareTo method and defines how the
     * HomePageReport objects should be sorted.  The objects are sorted
     * by their drop area and then more specifically by their sort position.
     *
     * @param report - HomePageReport
     * @return int   - return value of 0 if the objects are equal, a positive
     *                 value if this object is greater than the other, and a
     *                 negative value if this object is less than the other.
     */
    @Override
    public int compareTo(HomePageReport report) {
        // first they are sorted by drop area
        int retVal = dropArea.compareTo(report.getDropArea());
        // Drop areas compare as strings. With names drop1 to drop4 this matches their numeric
        // order, but "drop10" would sort before "drop2". Within one drop area, Integer.compareTo
        // orders by sort position without subtraction, so large values cannot overflow.
        if(retVal != 0)
            return retVal;

        // drop areas both have the same name sort by sort position
        return (new Integer(sortPosition)).compareTo(new Integer(report.getSortPosition()));
    }

    /**
     * Only the expand status can be changed in place. A new name, drop area or position needs a
     * new instance, which is how the Ajax updates replace entries.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }
}
