package com.torlavex.cs.util;

import com.torlavex.cs.util.date.DateUtils;

import java.util.Hashtable;
import java.util.UUID;

/**
 * Provide a cache of uuids that can only be used once before they expire.
 * 
 * This allows GETs and POSTs to show a form to a user without allowing multiple un-used requests,
 * which provides a kind of replay protection to the form handling.
 *
 */
public class ChallengeResponseStrings {

    private static final Hashtable<String,Long> cache = new Hashtable<String, Long>();
    /**
     * A token expires five minutes after it is generated.
     */
    private static final long expirationTime = DateUtils.minToMs( 5 );

    public static String generate() {
        String uuid = UUID.randomUUID().toString();
        cache.put( uuid, System.currentTimeMillis() );
        return uuid;
    }
    
    public static boolean validate( String uuid ) {
        boolean isValid = false;
        // A null uuid makes Hashtable throw NullPointerException; an unknown one gives false.
        // Removed even when expired, so a token can pass at most once.
        Long time = cache.remove( uuid ); // one-time use
        if( time != null ) {
            isValid = System.currentTimeMillis() < ( time + expirationTime );
        }
        return isValid;
    }
}
