/*
 * Makes a file entity from another LestFileAdapter by copying its name, path, size, dates,
 * archived flag and a few file-system flags. The copy constructor and mergeFileAdapter copy the
 * same fields. Tags, categories, description, mark, bookmark, type and ids are not copied, so a
 * merge keeps this object's own values for them. Errors are logged and swallowed, which can leave
 * the copy partly filled.
 */
package com.calnovia.filefreak.model;

import com.calnovia.filefreak.utils.LestLogger;

public class LestFileAdapterFull extends LestFileAdapter {
        
    public static final boolean doIndexing = true;
	
	public LestFileAdapterFull( ) {
		
		
		
	}
	public LestFileAdapterFull(LestFileAdapter lfa ) {
		try {
			// The name is set before the path, so setPath keeps it; only a null or empty source
			// name is replaced by the path.
			this.setName(lfa.getName());
		
			this.setPath(lfa.getPath());
		
			this.setSize(lfa.getSize());
		
			this.setChanged(lfa.getChanged());
		
			this.setCreated(lfa.getCreated());
			
			// This copies the base entity's archived flag, not the isArchive file attribute.
			this.setArchived(lfa.isArchived());
			
			this.setDirectory(lfa.isDirectory());
			
			this.setExtension(lfa.getExtension());
			
			this.setLastAccessed(lfa.getLastAccessed());
			
			this.setHidden(lfa.isHidden());
			
			this.setReadOnly(lfa.isReadOnly());
			
			this.setRegularFile(lfa.isRegularFile());
			
			this.setSelected(lfa.isSelected());
			
			this.setSystem(lfa.isSystem());
			
		} catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
	}
	public void mergeFileAdapter(LestFileAdapter lfa) {
		try {
			this.setName(lfa.getName());
		
			this.setPath(lfa.getPath());
		
			this.setSize(lfa.getSize());
		
			this.setChanged(lfa.getChanged());
		
			this.setCreated(lfa.getCreated());
			
			this.setArchived(lfa.isArchived());
			
			this.setDirectory(lfa.isDirectory());
			
			this.setExtension(lfa.getExtension());
			
			this.setLastAccessed(lfa.getLastAccessed());
			
			this.setHidden(lfa.isHidden());
			
			this.setReadOnly(lfa.isReadOnly());
			
			this.setRegularFile(lfa.isRegularFile());
			
			this.setSelected(lfa.isSelected());
			
			this.setSystem(lfa.isSystem());
			
		} catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
	}
}
