/*
 * Holds a central server's URL, an optional alternative URL and a release level. Only the release
 * level can change after construction, and it is volatile so an update from one thread is seen by
 * others.
 */
package com.torlavex.cs.config;

class CentralServer {
    private volatile int releaseLevel;
    private final String url;
    private final String optionalRealUrl;

    CentralServer(String url, int releaseLevel, String optionalRealUrl) {
        this.url = url;
        this.releaseLevel = releaseLevel;
        this.optionalRealUrl = optionalRealUrl;
    }
    
    public String getUrl() {
        return url;
    }
    
    String getOptionalRealUrl() {
        return optionalRealUrl;
    }

    public int getReleaseLevel() {
        return releaseLevel;
    }
    
    public void setReleaseLevel(int releaseLevel) {
        this.releaseLevel = releaseLevel;
    }

}
