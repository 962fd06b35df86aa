/*
 * Holds a shared backslash path separator constant for the utilities.
 */
package com.calnovia.filefreak.utils;

public class LestConstants {
	public static final String PATH_SEPARATOR="\\";
	
}
