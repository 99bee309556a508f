package com.torlavex.cs.bulk;

import java.io.Serializable;

/**
 * One CR of a bulk modify that failed or was only partly modified: its id, what went wrong and
 * the URL of its show form.
 */
public class ModifyErrorBean implements Serializable {

    public static final long serialVersionUID = 1l;

    private String crid;
    private String message;
    private String showUrl;

    public String getCrid() {
        return crid;
    }
    public void setCrid(String crid) {
        this.crid = crid;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public String getShowUrl() {
        return showUrl;
    }
    public void setShowUrl(String showUrl) {
        this.showUrl = showUrl;
    }
}
