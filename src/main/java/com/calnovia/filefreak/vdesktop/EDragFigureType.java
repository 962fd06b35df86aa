/*
 * Enumerates the five kinds of item a dragged figure can represent.
 */
package com.calnovia.filefreak.vdesktop;

public enum EDragFigureType {
	FILE_TYPE,WEB_LINK_TYPE,NOTE_TYPE,CODE_SNIPPET,TASK;
}
