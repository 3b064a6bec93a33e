/*
 * A file row node that reads size, date and folder status from disk on each call, with a selection
 * flag and a visible child count filled in by FileListNode. Two FileNodes are equal when
 * Utilities.isSameFile matches their files, which Node.addChild relies on to skip duplicates.
 */
package com.galnovio.freshface.ui.models;

import com.galnovio.freshface.utils.Utilities;

import java.io.File;

public class FileNode extends Node {
	private static final long serialVersionUID = -7267929883121994805L;
	
	public File file = null;
	public boolean selected = false;
	/**
	 * Set only for folders, counting entries not starting with a dot.
	 */
	public int childCount = 0;
	
	public long getSize() {
		return file.length();
	}
	
	public long getLastModified() {
		return file.lastModified();
	}
	
	public boolean isFolder() {
		return file.isDirectory();
	}
	
	public boolean isLink() {
		return Utilities.isLink(file);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof FileNode) {
			return Utilities.isSameFile(file, ((FileNode) o).file);
		} else {
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}
	
	@Override
	public String getSortingName() {
		return file.getName();
	}

}
