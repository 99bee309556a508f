/*
 * Declares three constants, OPEN, CLOSED and IGNORE, with no behaviour.
 */
package com.torlavex.cs.lifecycle;

public enum MetaState
{
    OPEN, CLOSED, IGNORE
}
