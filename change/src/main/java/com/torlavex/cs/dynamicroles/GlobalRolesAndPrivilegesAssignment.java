/*
 * Holds one global assignment: a user or group name, a flag saying which of the two it is, and a
 * list of entries that the provider treats as role names or privilege names. Lists passed in and
 * handed out are copies, so outside code cannot change the stored list. Two instances are equal
 * when the name, the flag and the privilege list all match. The hash uses only the flag and the
 * name.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Named;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.List;

@Version("%full_filespec: GlobalRolesAndPrivilegesAssignment.java,1:java:W#1 %")
public class GlobalRolesAndPrivilegesAssignment implements Named{

    private String name;
    private boolean isForGroup;
    /**
     * Stays null after the no-argument constructor until setPrivileges is called; toString and
     * equals both allow for that null.
     */
    private List<String> privileges;

    public GlobalRolesAndPrivilegesAssignment() {
        super();
    }
    
    /**
     * A null privileges list makes the ArrayList copy throw NullPointerException, so callers must
     * pass a list, which may be empty.
     */
    public GlobalRolesAndPrivilegesAssignment(String name, List<String> privileges, boolean isForGroup) {
        this.name = name;
        this.isForGroup = isForGroup;
        // The list is copied on the way in and on the way out, so callers never share the internal
        // list.
        this.privileges = new ArrayList<String>(privileges);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isForGroup() {
        return isForGroup;
    }

    public void setIsForGroup(boolean isForGroup) {
        this.isForGroup = isForGroup;
    }

    public List<String> getPrivileges() {
        return new ArrayList<String>(privileges);
    }

    public void setPrivileges(List<String> privileges) {
        this.privileges = new ArrayList<String>(privileges);
    }
    
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        buffer.append("Name: ");
        buffer.append(name);
        buffer.append(PTUtility.Line_Separator);
        
        buffer.append(" Is for group: ");
        buffer.append(isForGroup);
        buffer.append(PTUtility.Line_Separator);
        
        buffer.append(" Privileges: ");
        // A counter used only to put ", " before every privilege but the first, giving e.g. "a, b,
        // c".
        int nonFirstIteration = 0;
        for (String privilege : (privileges == null ? new ArrayList<String>() : privileges)) {
            if (nonFirstIteration != 0) {
                buffer.append(", ");
            }
            buffer.append(privilege);
            nonFirstIteration++;
        }
        buffer.append(PTUtility.Line_Separator);
        
        return buffer.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GlobalRolesAndPrivilegesAssignment == false) {
            return false;
        }
        GlobalRolesAndPrivilegesAssignment testObj = (GlobalRolesAndPrivilegesAssignment) obj;
        // Privilege order counts, since List.equals compares element by element.
        return (this.name == null ? testObj.name == null : this.name.equals(testObj.name))
                && (this.privileges == null ? testObj.privileges == null : this.privileges.equals(testObj.privileges))
                && this.isForGroup == testObj.isForGroup;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Privileges are left out of the hash, so instances differing only in privileges collide.
        // It still agrees with equals, because equal instances always share name and flag.
        result = prime * result + (isForGroup ? 1231 : 1237);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }
}
