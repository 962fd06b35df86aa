package com.calnovia.filefreak.model;

import com.calnovia.filefreak.lestdb.LestUnsafeAdapter;
import com.calnovia.filefreak.utils.LestLogger;

import java.io.Serializable;

/**
 * Technical code, for any entity to be subclassed
 */
public class LestBaseEntity implements Serializable{
	
	/**
	 * The layout here is four longs, then two booleans. read() must consume them in the same
	 * order. Subclasses call this first, so these fields lead every record.
	 */
	private static final long serialVersionUID = -2518143671167959230L;
	
	private long id;//Database row id
	
	private long techId;//Intermediate entity software save timestamp
	
	private long prevTechId;//Previous version of the entity software save timestamp
	
	private long techCreated;//Entity creation software timestamp
		
	private boolean archived;//Wether is archive or not
		
	private boolean deleted;//Wether has been marked for deletion or not
	
	public LestBaseEntity( ) {
		
		
		
	}
	public void write(LestUnsafeAdapter buffer) {
		try {
			
			buffer.putLong(id);
		
			buffer.putLong(techId);
		
			buffer.putLong(prevTechId);
		
			buffer.putLong(techCreated);
			
			buffer.putBoolean(archived);
			
			buffer.putBoolean(deleted);
			
		} catch (Exception err) {
			
			// The error is logged and rethrown, so the caller learns that the buffer
			// may hold a partial record.
			LestLogger.getInstance().writeLog(err);
			throw new RuntimeException(err);
			
		}
		
	}
	/**
	 * This mirrors write(). Changing the order in one method without the other shifts every later
	 * field.
	 */
	public void read(LestUnsafeAdapter buffer) {
		try {
			
			id = buffer.getLong();
		
			techId = buffer.getLong();
		
			prevTechId = buffer.getLong();
		
			techCreated = buffer.getLong();
		
			archived = buffer.getBoolean();
		
			deleted = buffer.getBoolean();
			
		} catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
	}
	
	/**
	 * Default code built from the row id; subclasses may override.
	 *
	 */	
	public String getCode(){
				
		// For example, id 7 gives "code7" and an entity with id 0 gives "code0".
		return new StringBuilder().append("code").append(this.id).toString();
		
	}
	
	/**
	 * No-op in the base entity; subclasses may override.
	 *
	 */	
	public void setCode(String code) {
		
		
	}
	
	/*
	*
	* Getters and setters
	*	 
	 */	
	public void setId(long id) {
		this.id = id;
	}
	/**
	 * database row id field				
	 *  
	 */	
	public long getId() {
		return id;
	}
	public void setTechId(long techId) {
		this.techId = techId;
	}
	public long getTechId() {
		return techId;
	}
	public void setPrevTechId(long prevTechid) {
		this.prevTechId = prevTechid;
	}
	public long getPrevTechId() {
		return prevTechId;
	}
	public void setTechCreated(long techCreated) {
		this.techCreated = techCreated;
	}
	public long getTechCreated() {
		return techCreated;
	}
	public void setArchived(boolean archived) {
		this.archived = archived;
	}
	public boolean isArchived() {
		return archived;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	public boolean isDeleted() {
		return deleted;
	}
	
}
