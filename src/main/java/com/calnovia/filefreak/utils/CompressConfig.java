/*
 * Settings for one compression job; the defaults are ZIP, path names and subfolders packed, no
 * move to the archive and no encryption.
 */
package com.calnovia.filefreak.utils;

public class CompressConfig {
	public ECompressionType compressionType = ECompressionType.ZIP;
	public String destinationPath;
	public boolean packPathName = true;
	public boolean packSubfolder = true;
	public boolean moveToArchive = false;
	public boolean encrypt = false;
	public String password;
}
