package com.torlavex.cs.user;

import org.apache.log4j.Logger;

/**
 * Contains a user's display name and real name.
 * 
 */
public class DisplayName implements Comparable<DisplayName> {
    
    private static final Logger LOG = Logger.getLogger(DisplayName.class);
    
    /**
     * Equality and hash code go by this field only; display name and the potential-user flag play
     * no part.
     */
    private final String displayName;
    private final String name;
    /**
     * Defaults to true until setAPotentialUser says otherwise.
     */
    private boolean isAPotentialUser = true;

    public DisplayName(String displayName, String name) {
        this.displayName = displayName;
        this.name = name;
    }


    /**
     * @return the displayName.
     */
    public String getDisplayName() {
        return displayName;
    }


    /**
     * @return the name.
     */
    public String getName() {
        return name;
    }


    /**
     * Sets whether or not this user entry represents a potential user, i.e. is a real person and is not an email
     * alias, alias database, or system/service account.
     */
    public void setAPotentialUser(boolean isAPotentialUser) {
        this.isAPotentialUser = isAPotentialUser;
    }
    

    /**
     * Gets whether or not this user entry represents a potential user, i.e. is a real person and is not an email
     * alias, alias database, or system/service account.
     */
    public boolean isAPotentialUser() {
        return isAPotentialUser;
    }

    
    @Override
    public boolean equals(Object o) {
        if (o instanceof DisplayName) {
            DisplayName dn = (DisplayName) o;
            // Two entries with the same name are equal whatever their display names; a null name
            // throws NullPointerException here.
            return name.equals(dn.getName());
        }
        return false;
    }

    
    @Override
    public int hashCode() {
        // Kept in step with equals: both use name alone.
        return name.hashCode();
    }

    
    @Override
    public int compareTo(DisplayName o) {
        // Ordering goes by display name, ignoring case, while equality goes by name.
        return displayName.compareToIgnoreCase(o.getDisplayName());
    }
    
    
    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return displayName;
    }        

    
    /**
     * This method translates database entries into their corresponding display names, and applies the configured
     * format to the entry.
     * <p>
     *   Depending on the value of the flag <b>format</b>, different formats are returned.  
     *   They can be as follows:
     *   <ul>
     *      <li>
     *        <b>FIRSTLAST</b>: Where the first name and last name are displayed beginning with the 
     *        users first name, followed by the user name<br/>
     *        <b><i> John Doe (jdoe)</i></b>
     *      </li>
     *      <li>
     *        <b>LASTFIRST</b>: Where the first name and last name are displayed beginning with the
     *        users last name, followed by the user name<br/>
     *        <b><i>Doe, John (jdoe)</i></b>
     *      </li>
     *      <li>
     *        Any other value: Where the user name only is displayed<br/>
     *        <b><i>jdoe</i></b>
     *      </li>
     *   </ul>
     * </p>
     * 
     * @param format
     *                 formatting to use
     * @param displayName
     *                 display name
     * @param firstname
     *                 first name
     * @param lastname
     *                 last name
     */
    public static String formatDisplayName(String format, String displayName, String firstname, String lastname) {
        if (firstname == null || lastname == null) {
            if (LOG.isDebugEnabled()) {
                LOG.info("The user '" + displayName + "' has a null first or last name.");
                LOG.info("\tFirst Name: " + firstname);
                LOG.info("\tLast Name : " + lastname);
            }
            // A missing first or last name gives the bare display name, whatever the format.
            return displayName;
        }
            
        // if this is a new user create displayName with the given name
        if (firstname.equals("New") && lastname.equals("User")) {
            // The placeholder "New" / "User" pair is never shown; only the display name is
            // returned.
            return  displayName;
        } else if (format.equals("FIRSTLAST")) {
            // Example: "John", "Doe", "jdoe" gives "John Doe (jdoe)". Format is matched
            // case-sensitively, so "firstlast" falls through to the bare display name.
            return firstname + " " + lastname + " (" + displayName + ")";
        } else if (format.equals("LASTFIRST")) {
            return lastname + ", " + firstname + " (" + displayName + ")";
        } else {
            return displayName;
        }
    }
        
}
