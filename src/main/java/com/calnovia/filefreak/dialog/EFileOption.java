/*
 * Plain set of twelve file-handling option constants, with no fields or methods.
 */
package com.calnovia.filefreak.dialog;

public enum EFileOption {

	NONE, OVERWRITE, OVERWRITE_ALL, SKIP, CANCEL, OVERWRITE_ALL_OLDER, SKIP_ALL, RENAME, RENAME_ALL_COPIED, 
	COMPARE, SHOW_THUMBS, COPY_SAME_FOLDER;
}
