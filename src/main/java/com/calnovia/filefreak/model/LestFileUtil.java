/*
 * Maps a file extension to a broad type label such as "Image", "Music", "Video", "Documents",
 * "Archive", "Application" or "Source Code", and is reached through a lazily created shared
 * instance. getTypeForExtension puts directories first, then checks the extension against each
 * group in turn, so the first group that lists it wins. Matching ignores case because each
 * comparison upper-cases the extension first.
 */
package com.calnovia.filefreak.model;

public class LestFileUtil {
	
	private static LestFileUtil instance;
	
	public static LestFileUtil getInstance() {
		// The instance is created on the first call and the same one is returned after that.
		if (instance == null) {
			
			instance = new LestFileUtil();
			
		}
		return instance;
	}

	public String getTypeForExtension(String extension, boolean isDirectory) {
		
		// An extension found in no group leaves this empty string as the result.
		String resType = "";
		
		// The directory check comes first, so extension may be null for directories; for anything
		// else a null extension throws on toUpperCase. Example: ("MP3", false) gives "Music",
		// ("x", true) gives "Directory", and ("xyz", false) gives "".
		if (isDirectory) {
			
			resType = "Directory";
			
		}else{
			
			// The extension is compared without a leading dot, so "jpg" matches but ".jpg" does
			// not.
			if(extension.toUpperCase().equals("JPG") || extension.toUpperCase().equals("JPEG") || 
					extension.toUpperCase().equals("PNG") || extension.toUpperCase().equals("TIF") || 
					extension.toUpperCase().equals("GIF") || extension.toUpperCase().equals("BMP") ){
				
				resType = "Image";
				
			} else if(extension.toUpperCase().equals("MP3") || extension.toUpperCase().equals("WMA") || 
					extension.toUpperCase().equals("CDA") || extension.toUpperCase().equals("ASF") || 
					extension.toUpperCase().equals("MID") || extension.toUpperCase().equals("AAC") || 
					extension.toUpperCase().equals("WAV") ){
				
				resType = "Music";
				
			} else if(extension.toUpperCase().equals("MP4") || extension.toUpperCase().equals("AVI") || 
					extension.toUpperCase().equals("MPEG") || extension.toUpperCase().equals("MPG") || 
					extension.toUpperCase().equals("MOV") || extension.toUpperCase().equals("WMV") || 
					extension.toUpperCase().equals("MKV") || extension.toUpperCase().equals("VOB") || 
					extension.toUpperCase().equals("WEBM") || extension.toUpperCase().equals("OGG") ){
				
				resType = "Video";
				
			} else if(extension.toUpperCase().equals("TXT") || extension.toUpperCase().equals("PDF") || 
					extension.toUpperCase().equals("DOC") || extension.toUpperCase().equals("DOCX") || 
					extension.toUpperCase().equals("XLS") || extension.toUpperCase().equals("XLSX") || 
					extension.toUpperCase().equals("PPT") || extension.toUpperCase().equals("PPTX") || 
					extension.toUpperCase().equals("RTF") || extension.toUpperCase().equals("XML") || 
					extension.toUpperCase().equals("CONF") || extension.toUpperCase().equals("LOG") || 
					extension.toUpperCase().equals("PROPERTIES") || extension.toUpperCase().equals("HTM") || 
					extension.toUpperCase().equals("INI") || extension.toUpperCase().equals("CMD") || 
					extension.toUpperCase().equals("PROJECT") || extension.toUpperCase().equals("JSON") || 
					extension.toUpperCase().equals("BAS") ){
				
				resType = "Documents";
				
			}else if(extension.toUpperCase().equals("ZIP") || extension.toUpperCase().equals("TAR") || 
					extension.toUpperCase().equals("GZ") || extension.toUpperCase().equals("7Z") || 
					extension.toUpperCase().equals("WIM") || extension.toUpperCase().equals("GZ") ){
				
				resType = "Archive";
				
			}else if(extension.toUpperCase().equals("EXE") || extension.toUpperCase().equals("COM") || 
					extension.toUpperCase().equals("APP") || extension.toUpperCase().equals("EXP") ){
				
				resType = "Application";
				
			}else if(extension.toUpperCase().equals("JAVA") || extension.toUpperCase().equals("CS") || 
					extension.toUpperCase().equals("JS") || extension.toUpperCase().equals("CPP") || 
					extension.toUpperCase().equals("SQL") || extension.toUpperCase().equals("CSS") || 
					extension.toUpperCase().equals("PY") || extension.toUpperCase().equals("TS") || 
					extension.toUpperCase().equals("C") || extension.toUpperCase().equals("VB") || 
					extension.toUpperCase().equals("PHP") || extension.toUpperCase().equals("SCSS") || 
					extension.toUpperCase().equals("HTML") ){
				
				resType = "Source Code";
				
			}
			

		}
		return resType;
		
	}
	
	public LestFileAdapter getClone(LestFileAdapter lfa) {
		
		return new LestFileAdapter();
			
	}

}
