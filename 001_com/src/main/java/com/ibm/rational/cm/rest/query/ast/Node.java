package com.ibm.rational.cm.rest.query.ast;

/**
 * One element of a parsed simple query (a Query is a list of them); every term is one.
 */
public abstract class Node {
}
