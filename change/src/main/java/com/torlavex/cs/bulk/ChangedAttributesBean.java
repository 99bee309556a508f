package com.torlavex.cs.bulk;

import java.io.Serializable;
import java.util.List;

/**
 * What the bulk modify page is told when list values are added or removed: the attributes the
 * change touches and a message naming them.
 */
public class ChangedAttributesBean implements Serializable {

    public static final long serialVersionUID = 1l;

    private List attributes;
    private String message;

    public List getAttributes() {
        return attributes;
    }
    public void setAttributes(List attributes) {
        this.attributes = attributes;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
}
