package com.ibm.rational.cm.rest.query.ast;

/**
 * An element of a parsed simple query. Terms are the only kind.
 */
public abstract class Node {
}
