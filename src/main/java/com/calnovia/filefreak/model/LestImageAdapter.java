/*
 * Keeps an image's bytes along with its path and the id of the file it belongs to, and stores them
 * through a LestUnsafeAdapter buffer after the base entity fields. The path serves as the code.
 * write and read are synchronized on the instance, so a write and a read on one object do not run
 * at the same time.
 */
package com.calnovia.filefreak.model;

import com.calnovia.filefreak.lestdb.LestUnsafeAdapter;
import com.calnovia.filefreak.utils.LestLogger;

public class LestImageAdapter extends LestBaseEntity {
	
	
	public static final boolean doIndexing = true;
	
	private String path;//Path of the image
	
	private long fileId;//Id of corresponding file
	
	private byte[] imageBytes;//Image bytes
	
	public LestImageAdapter( byte[] imageBytes ) {
		
		this.imageBytes = imageBytes;
		
	}
	public LestImageAdapter(  ) {
		
		
		
	}
	
	public String getCode() {
		return path;
	}
	
	public  synchronized void write(LestUnsafeAdapter buffer) {
		try {
			
			// Order on both sides: base fields, path, fileId, then the image bytes.
			super.write(buffer);
		
			buffer.putString(path);
		
			buffer.putLong(fileId);
		
			buffer.putByteArray(imageBytes);
			
		} catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
	}
	public  synchronized void read(LestUnsafeAdapter buffer) {
		try {
			
			super.read(buffer);
		
			path = buffer.getString();
		
			fileId = buffer.getLong();
		
			imageBytes = buffer.getByteArray();
			
		} catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
	}
	
	/*
	*
	* Getters and setters
	*	 
	 */	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
	public long getFileId() {
		return fileId;
	}
	public void setFileId(long fileId) {
		this.fileId = fileId;
	}
	
	public byte[] getImageBytes() {
		return imageBytes;
	}
	public void setImageBytes(byte[] imageBytes) {
		this.imageBytes = imageBytes;
	}
	public String getName() {
		String res = "";
		if(this.path != null){
			// Takes the part after the last separator, checking backslash first. Example:
			// "C:\pics\a.png" gives "a.png", "/tmp/b.jpg" gives "b.jpg", and a path with no
			// separator gives "".
			if(this.path.lastIndexOf("\\") != -1){
				res = this.path.substring(this.path.lastIndexOf("\\") + 1);
			}else if(this.path.lastIndexOf("/") != -1){
				res = this.path.substring(this.path.lastIndexOf("/") + 1);
			}
		}
		return res;
	}
	
}
