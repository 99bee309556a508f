/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.server;

/**
 * The CM server of this process; the project only keeps a reference.
 */
public class CcmServer {
}
