/*
 * Three values: the left side, the right side, or no side.
 */
package com.calnovia.filefreak.utils;

public enum EControlSide {
	SIDE_LEFT, SIDE_RIGHT, SIDE_NONE;
}
