/*
 * Pairs a code to be indexed with the id of the indexed item, and stores both through a
 * LestUnsafeAdapter buffer after the base entity fields.
 */
package com.calnovia.filefreak.model;

import com.calnovia.filefreak.lestdb.LestUnsafeAdapter;
import com.calnovia.filefreak.utils.LestLogger;

public class LestIndexItem extends LestBaseEntity {
	
	private String indexCode;//The code that has to be indexed
	
	private long indexId;//Id of the indexed item
	
	/**
	 * Order on both sides: base fields, indexCode, indexId. Errors are logged only, not rethrown.
	 */
	public void write(LestUnsafeAdapter buffer) {
		try {
			
			super.write(buffer);
		
			buffer.putString(indexCode);
		
			buffer.putLong(indexId);
			
		} catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
	}
	public void read(LestUnsafeAdapter buffer) {
		try {
			
			super.read(buffer);
			
			this.indexCode = buffer.getString();
		
			this.indexId = buffer.getLong();
		
		} catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
	}
    
	public String getCode() {
		
		// Same scheme as the base entity: row id 42 gives "code42". setCode ignores its argument,
		// so this code can't be changed.
		return new StringBuilder().append("code").append(super.getId()).toString();
		
	}
	public void setCode(String code) {
		
		
	}
	
	public String getIndexCode() {
		return indexCode;
	}
	public void setIndexCode(String indexCode) {
		this.indexCode = indexCode;
	}
	public void setIndexId(long indexId) {
		this.indexId = indexId;
	}
	public long getIndexId() {
		return indexId;
	}
	
}
