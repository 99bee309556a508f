/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc;

/**
 * A call to broadcast to all sessions; the project only names the type.
 */
public class AccentCallSpec<T> {
}
