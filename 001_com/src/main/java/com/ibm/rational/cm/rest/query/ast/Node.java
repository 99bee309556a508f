package com.ibm.rational.cm.rest.query.ast;

/**
<<<<<<< HEAD
 * One element of a parsed simple query (a Query is a list of them); every term is one.
=======
 * An element of a parsed simple query. Terms are the only kind.
>>>>>>> main
 */
public abstract class Node {
}
