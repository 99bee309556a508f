package com.ibm.rational.cm.rest.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class URLTokenizerTest
{
    /**
     * The REST dispatcher walks the path a segment at a time, peeks for a sub handler and, when
     * there is none, takes the rest of the path from the current segment as the resource id.
     */
    @Test
    public void walksPathSegmentsAndGivesTheRemainderAsId()
    {
        URLTokenizer tokens = new URLTokenizer("/db//g1/role/User/cr/12/attachments/");
        assertEquals("db", tokens.nextToken());
        assertEquals("g1", tokens.peekNextToken());
        assertEquals("g1", tokens.nextToken());
        assertEquals("role", tokens.nextToken());
        assertEquals("User", tokens.nextToken());
        assertEquals("cr", tokens.nextToken());
        assertEquals("12", tokens.nextToken());
        assertEquals("attachments", tokens.peekNextToken());
        assertEquals("12/attachments", tokens.getStringRemainder());
        assertFalse(tokens.hasMoreTokens());
        assertNull(tokens.nextToken());

        // the root path names the root handler, ""
        assertEquals("", new URLTokenizer("/").nextToken());
    }
}
