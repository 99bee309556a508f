package com.torlavex.cs.homepage;

/**
 * JavaBeans Specification class implementation for a home page report,
 * used to pass report properties to the {@link HomePageUtilsAjax} methods.
 */
public class HomePageReportBean {

    /** name of the home page report */
    private String name;

    /** name of the drop area on the page which contains the report */
    private String dropArea;

    /** zero based sort position of the report from top to bottom */
    private int sortPosition;

    /** if the report is expanded or collapsed */
    private boolean expanded;

    /** public default constructor for JavaBeans Specification. */
    public HomePageReportBean() {}

    /**
     * Unlike HomePageReport, this constructor and the default one leave expanded false. The bean
     * carries no config type, so updates keep the type of the report they replace.
     */
    public HomePageReportBean(String name, String dropArea, int sortPosition) {
        this.name = name;
        this.dropArea = dropArea;
        this.sortPosition = sortPosition;
    }

    /** get method for the expand/collapse property of the report */
    public boolean isExpanded() {
        return expanded;
    }

    /** set method for the expand/collapse property of the report */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** get method for the name of the report */
    public String getName() {
        return name;
    }

    /** name set method for the report */
    public void setName(String name) {
        this.name = name;
    }

    /** get method for the drop area of the report */
    public String getDropArea() {
        return dropArea;
    }

    /** set method for the drop area that the report is located */
    public void setDropArea(String dropArea) {
        this.dropArea = dropArea;
    }

    /** get method for the sort position of a report */
    public int getSortPosition() {
        return sortPosition;
    }

    /** set method for the sort position of a report */
    public void setSortPosition(int sortPosition) {
        this.sortPosition = sortPosition;
    }
}
