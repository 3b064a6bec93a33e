/*
 * Tree node with a type tag and an ordered list of children, made through the static factories
 * that set the type. The child list starts as the shared empty list and becomes an ArrayList on
 * the first add; methods that change it check for that empty instance first, since it cannot be
 * modified. Subclasses may override the child accessors and the add and remove hooks.
 */
package com.galnovio.freshface.ui.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Node implements Serializable {
	private static final long serialVersionUID = 7293245418404404498L;
	
	public static final int NODE_ROOT = 0;
	public static final int NODE_FILE = 2;
	public static final int NODE_CREATE_FOLDER = 4;
	
	public int type;
	/**
	 * Compared by identity with Collections.EMPTY_LIST, which is the instance emptyList returns.
	 */
	private List<Node> mChildren = Collections.emptyList();
	
	public static final Node newRootNode() {
		Node node = new Node();
		node.type = NODE_ROOT;
		return node;
	}
	
	public static final FileNode newFileNode() {
		FileNode node = new FileNode();
		node.type = NODE_FILE;
		return node;
	}
	
	public static final CreateFolderNode newCreateFolderNode() {
		CreateFolderNode node = new CreateFolderNode();
		node.type = NODE_CREATE_FOLDER;
		return node;
	}
	
	public void sort(Comparator<Node> comparator) {
		if (mChildren != Collections.EMPTY_LIST) {
			Collections.sort(mChildren, comparator);
		}
	}

	public Iterator<Node> getChildrenIterator() {
		return mChildren.iterator();
	}
	
	public List<Node> getChildren() {
		// Returns a copy, so callers changing it leave this node untouched.
		return new ArrayList<Node>(mChildren);
	}
	
	public Node getChildAt(int index) {
		if (index >= 0 && index < mChildren.size()) {
			return mChildren.get(index);
		} else {
			throw new ArrayIndexOutOfBoundsException(
					"Node: Child index is out of bound");
		}
	}
	
	public int indexOfChild(Node child) {
		return child == null ? -1 : mChildren.indexOf(child);
	}

	public void addChild(Node node, int index) {
		if (mChildren == Collections.EMPTY_LIST) {
			mChildren = new ArrayList<Node>();
		}
		// Duplicates are judged by equals, so an equal node is not added twice and its hook does
		// not run.
		if (!mChildren.contains(node)) {
			mChildren.add(index, node);
			node.onAddedAsChild(this);
		}
	}
	
	public void addChild(Node node) {
		if (mChildren == Collections.EMPTY_LIST) {
			mChildren = new ArrayList<Node>();
		}
		if (!mChildren.contains(node)) {
			mChildren.add(node);
			node.onAddedAsChild(this);
		}
	}
	
	public void addChildren(Collection<? extends Node> children) {
		for (Node child : children) {
			addChild(child);
		}
	}
	
	/**
	 * Hook run once a node is actually inserted; empty here.
	 */
	protected void onAddedAsChild(Node parent) {
		
	}

	public void removeChild(Node node) {
		if (mChildren != Collections.EMPTY_LIST) {
			mChildren.remove(node);
			// Runs whenever the list has been created, even if the node was not in it.
			node.onRemovedFromChild(this);
		}
	}

	protected void onRemovedFromChild(Node parent) {
		
	}

	public int getChildCount() {
		return mChildren.size();
	}
	
	public void clear() {
		if (mChildren != Collections.EMPTY_LIST) {
			mChildren.clear();
		}
	}
	
	/**
	 * Defaults for ordering: empty name and weight 0, overridden by subclasses such as FileNode.
	 */
	public String getSortingName() {
		return "";
	}
	
	public int getWeight() {
		return 0;
	}

	public void addAllChildrenOf(Node node) {
		Iterator<Node> i = node.getChildrenIterator();
		while (i.hasNext()) {
			addChild(i.next());
		}
	}

}
