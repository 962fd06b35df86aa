/*
 * Describes one folder set up for scanning. It holds the folder path, the files collected for it,
 * flags for which kinds of file to scan, and whether to recurse, create thumbnails, track changes
 * or detect faces, plus two long timestamps.
 */
package com.calnovia.filefreak;

import com.calnovia.filefreak.model.LestFileAdapter;

import java.util.ArrayList;
import java.util.List;

public class FolderScanData {

	public String folderPath;
	
	public List<LestFileAdapter> fileList = new ArrayList<LestFileAdapter>();
	
	public boolean scanImages = false;
	public boolean scanMusic = false;
	public boolean scanVideo = false;
	public boolean scanDocuments = false;
	public boolean scanSourceCode = false;
	public boolean scanApplication = false;
	public boolean scanArchive = false;
	public boolean scanDirectory = false;
	public boolean scanAll = false;
	public boolean scanSubfolders = true;
	public boolean createThumbnails = false; 
	public boolean trackChanges = false;
	public boolean faceDetectionEnabled = true;
	
	public long lastFullScan;
	public long scanCreatedTimestamp;
}
