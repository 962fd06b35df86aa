package com.calnovia.filefreak.model;

import com.calnovia.filefreak.lestdb.LestUnsafeAdapter;
import com.calnovia.filefreak.utils.LestLogger;

public class LestCategory extends LestBaseEntity {
	
	private String name;//Category name shown in the tree, dialogs and grid
	
	private long parentId;//Id of the parent category, 0 for top level
	
	private String type;//Category type, "O" for the seeded root
	
	/**
	 * Layout is the base fields, then name, parentId and type; read() must match this order.
	 */
	public void write(LestUnsafeAdapter buffer) {
		try {
			
			super.write(buffer);
		
			buffer.putString(name);
		
			buffer.putLong(parentId);
			
			buffer.putString(type);
			
		} catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
	}
	public void read(LestUnsafeAdapter buffer) {
		try {
			
			super.read(buffer);
			
			this.name = buffer.getString();
		
			this.parentId = buffer.getLong();
			
			this.type = buffer.getString();
		
		} catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getParentId() {
		return parentId;
	}
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
}
