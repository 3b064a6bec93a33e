/*
 * Adapter that lists the direct children of one Node, using each position as its id; subclasses
 * supply the row views.
 */
package com.galnovio.freshface.ui.models;

import android.widget.BaseAdapter;

public abstract class ModelBasedAdapter extends BaseAdapter {

	private Node mRoot;
	
	public ModelBasedAdapter(Node root) {
		mRoot = root;
	}
	
	@Override
	public int getCount() {
		return mRoot.getChildCount();
	}

	@Override
	public Object getItem(int position) {
		return mRoot.getChildAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public Node getRoot() {
		return mRoot;
	}

	public void setRoot(Node root) {
		this.mRoot = root;
		// Invalidated rather than changed, since the whole child list is replaced.
		this.notifyDataSetInvalidated();
	}
}
