/*
 * The archive formats a compression job can choose, with ZIP as CompressConfig's default.
 */
package com.calnovia.filefreak.utils;

public enum ECompressionType {
	ARJ, JAR, SEVEN_Z, TAR, ZIP, GZIP;
}
