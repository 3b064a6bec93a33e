/*
 * Marker node for a create-folder row, typed by Node.newCreateFolderNode.
 */
package com.galnovio.freshface.ui.models;

public class CreateFolderNode extends Node {

	private static final long serialVersionUID = -7048570824931770359L;

}
