/*
 * Names the file operations, such as copy, move, delete and compress, plus none.
 */
package com.calnovia.filefreak;

public enum EFileAction { 
	ACTION_COPY,
	ACTION_MOVE,
	ACTION_COPY_OR_MOVE,
	ACTION_CUT,
	ACTION_DELETE,
	ACTION_PASTE,
	ACTION_NONE,
	ACTION_COMPRESS,
	ACTION_DECOMPRESS,
	ACTION_RENAME
}
