package com.torlavex.cs.dynamicroles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RoleTest
{
    /**
     * Saving roles keeps a role whose privileges did not change, and treats one with the same
     * name and other privileges as a modification: equality is name plus privileges in any order.
     */
    @Test
    public void rolesAreEqualByNameAndPrivilegeSet()
    {
        Role stored = new Role("dev", Arrays.asList("submit", "modify"));
        Role sameReordered = new Role("dev", Arrays.asList("modify", "submit"));
        Role modified = new Role("dev", Arrays.asList("submit"));

        assertEquals(stored, sameReordered);
        assertFalse(stored.equals(modified));
        assertFalse(stored.equals(new Role("qa", Arrays.asList("submit", "modify"))));

        // an unchanged role drops out of the list of roles to change, a modified one stays
        List<Role> toChange = new ArrayList<Role>(Arrays.asList(sameReordered, modified));
        toChange.remove(stored);
        assertEquals(Arrays.asList(modified), toChange);
    }
}
