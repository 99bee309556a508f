package com.torlavex.cs.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A NodeList that is filled by hand, for nodes picked out of several parents.
 */
public class NodeListImpl implements NodeList {
	private final List<Node> nodes = new ArrayList<Node>();

	public void appendNode(Node node) {
		nodes.add(node);
	}

	public Node item(int index) {
		return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
	}

	public int getLength() {
		return nodes.size();
	}
}
