/*
 * Lists a folder's files after the node's ordinary children, as one flat row sequence for an
 * adapter. setFiles supplies the files and clears the cache, then FileNode objects are made lazily
 * per row and kept in a map keyed by File, which also holds the selection flags. Selection counts
 * and results see only cached nodes, so preSelect should follow setFiles to bring back earlier
 * picks from the same folder.
 */
package com.galnovio.freshface.ui.models;

import com.galnovio.freshface.utils.Utilities;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileListNode extends Node {
	private static final long serialVersionUID = 4557603426491540409L;
	
	/**
	 * Cache of row nodes and their selection state; a file appears here only once shown, selected
	 * or preselected.
	 */
	private Map<File, FileNode> mFileNodeMaps = new HashMap<File, FileNode>();
	private File[] mFiles;

	private FileNode getFileNode(File f) {
		FileNode fn = mFileNodeMaps.get(f);
		if (fn == null) {
			fn = Node.newFileNode();
			fn.file = f;
			if (f.isDirectory()) {
				// Dot-prefixed names are left out, so a folder holding ".a" and "b" gets
				// childCount 1.
				String[] names = f.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return !filename.startsWith(".");
					}
				});
				// null for a folder that cannot be read
				fn.childCount = names == null ? 0 : names.length;
			}
			mFileNodeMaps.put(f, fn);
		}
		return fn;
	}
	
	/**
	 * Uses the first file's parent as the current folder and caches only given nodes in that
	 * folder, so their selected flag carries over.
	 */
	public void preSelect(List<FileNode> nodes) {
		if (mFiles == null || mFiles.length == 0) {
			return;
		}
		
		File dir = mFiles[0].getParentFile();
		for (FileNode fn : nodes) {
			if (Utilities.isSameFile(dir, fn.file.getParentFile())) {
				mFileNodeMaps.put(fn.file, fn);
			}
		}
	}
	
	public void deselectAll() {
		for (Map.Entry<File, FileNode> entry : mFileNodeMaps.entrySet()) {
			entry.getValue().selected = false;
		}
	}
	
	public void selectAll() {
		for (File f : mFiles) {
			FileNode fn = getFileNode(f);
			fn.selected = true;
		}
	}
	
	/**
	 * Walks the cache rather than mFiles, so uncached files always count as unselected.
	 */
	public int getSelectionCount() {
		int count = 0;
		for (Map.Entry<File, FileNode> entry : mFileNodeMaps.entrySet()) {
			if (entry.getValue().selected) {
				count++;
			}
		}
		return count;
	}
	
	public List<FileNode> getSelectedFileNode() {
		List<FileNode> ret = new ArrayList<FileNode>();
		for (Map.Entry<File, FileNode> entry : mFileNodeMaps.entrySet()) {
			if (entry.getValue().selected) {
				ret.add(entry.getValue());
			}
		}
		return ret;
	}
	
	public int getFileCount() {
		return mFiles == null ? 0 : mFiles.length;
	}
	
	@Override
	public Iterator<Node> getChildrenIterator() {
		// Should not be called
		throw new RuntimeException("Operation not allowed");
	}
	
	@Override
	public int getChildCount() {
		// Plain children come first, then files: 1 plain child and 3 files give 4.
		return super.getChildCount() + getFileCount();
	}

	@Override
	public Node getChildAt(int index) {
		int childCount = super.getChildCount();
		if (index >= 0 && index < childCount + getFileCount()) {
			// With 1 plain child, index 0 is that child and index 2 maps to mFiles[1].
			return index < childCount ? super.getChildAt(index) :
				getFileNode(mFiles[index - childCount]);
		} else {
			throw new ArrayIndexOutOfBoundsException(
					"Node: Child index is out of bound");
		}
	}
	
	@Override
	public int indexOfChild(Node child) {
		if (child == null) {
			return -1;
		}
		if (child.type != NODE_FILE) {
			return super.indexOfChild(child);
		}
		// File rows follow the plain children, as in getChildAt.
		int index = indexOf((FileNode) child);
		return index == -1 ? -1 : super.getChildCount() + index;
	}
	
	private int indexOf(FileNode fn) {
		File f = fn.file;
		int count = getFileCount();
		for (int i = 0; i < count; i++) {
			// Matches by reference, which holds for nodes built by getFileNode from this array.
			if (mFiles[i] == f) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public void removeChild(Node node) {
		if (node.type != NODE_FILE) {
			super.removeChild(node);
		} else {
			int index = indexOf((FileNode) node);
			if (index != -1) {
				// Removing index 1 of 4 files copies element 0, then elements 2 and 3 into slots 1
				// and 2 of a new array of 3.
				File[] tmp = new File[getFileCount() - 1];
				System.arraycopy(mFiles, 0, tmp, 0, index);
				System.arraycopy(mFiles, index + 1, tmp, index, tmp.length - index);
				mFiles = tmp;
				
				mFileNodeMaps.remove(((FileNode) node).file);
			}
		}
	}

	/**
	 * Clearing the cache drops all earlier selections along with the old nodes.
	 */
	public void setFiles(File[] files) {
		mFiles = files;
		mFileNodeMaps.clear();
	}
}
