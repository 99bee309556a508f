package com.ibm.rational.cm.rest.controller;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The list of available {@link com.ibm.rational.oslc2.controller.RestUriHandler}s registered by component.
 */
public class RestUriHandlerRegistry {

    /**
     * The singleton instance of the registry
     */
    private static RestUriHandlerRegistry instance = null;

    private final ConcurrentHashMap<String, com.ibm.rational.oslc2.controller.RestUriHandler> registry;

    private RestUriHandlerRegistry() {
        registry = new ConcurrentHashMap<String, com.ibm.rational.oslc2.controller.RestUriHandler>();
    }

    /**
     * @return instance
     */
    public static synchronized RestUriHandlerRegistry getInstance() {
        if (null == instance) {
            instance = new RestUriHandlerRegistry();
        }
        return instance;
    }

    /**
     * @param uriHandler
     */
    public void registerUriHandler(com.ibm.rational.oslc2.controller.RestUriHandler uriHandler) {
        registry.put(uriHandler.getUri(), uriHandler);
    }

    /**
     * @param uriRoot
     * @param uriHandler
     */
    public void registerUriHandler(String uriRoot, com.ibm.rational.oslc2.controller.RestUriHandler uriHandler) {
        registry.put(uriRoot, uriHandler);
    }

    /**
     * @param uriRoot
     * @return uri handlers
     */
    public com.ibm.rational.oslc2.controller.RestUriHandler getUriHandler(String uriRoot) {
        return registry.get(uriRoot);
    }

}
