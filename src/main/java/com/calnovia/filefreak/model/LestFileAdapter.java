/*
 * Holds a file's metadata (name, path, size, dates, file-system flags) together with user notes on
 * it (description, tags, categories, mark, bookmark, type, face words), and stores them through a
 * LestUnsafeAdapter buffer. write puts the base entity fields first and then this class's fields
 * in a fixed order, and read must take them back in exactly that order, so adding, removing or
 * reordering a field means changing both methods the same way. The path doubles as the entity
 * code. Tag and category lists are kept free of duplicates by their add methods, and the tag list
 * is re-sorted as a side effect of adding tags or listing them.
 */
package com.calnovia.filefreak.model;

import com.calnovia.filefreak.lestdb.LestUnsafeAdapter;
import com.calnovia.filefreak.utils.LestLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LestFileAdapter extends LestBaseEntity implements Serializable{
	
	private static final long serialVersionUID = -2518143671167959230L;
	
	public static final boolean doIndexing = true;
	
	private String name;//Name of file
	
	private String extension;//Extension of file
	
	private String path;//Path of file
	
	private long size;//Size of file
	
	private Date created;//Date of creation of file
	
	private Date changed;//Date of last modification of file
	
	private Date lastAccessed;//Date of last access of file
	
	private boolean isDirectory;//Is Directory
	
	private boolean isSymbolicLink;//Is Symbolic Link
	
	private boolean isRegularFile;//Is Regular File
	
	private boolean isOther;//Is Other
	
	private boolean isReadOnly;//Is readonly
	
	private boolean isHidden;//Is Hidden
	
	private boolean isArchive;//Is Archive
	
	private boolean isSystem;//Is system file
	
	private boolean isOsSystem;//Is OS system file
	
	private String description;//Description of the file
	
	private List<String> tagList = new ArrayList<>();//List of tags
	
	private List<LestCategory> categoryList = new ArrayList<>();//List of text label categories
	
	private int mark;//Mark
	
	private boolean isBookmark;//Wether it is tagged as bookmark
	
	private int bookmarkColor;//If is bookmark, the color of bookmark icon
	
	private String fileType;//Type of the file
	
	private String faceDetection;//Face comma separated words detection and recognition for searches on video and picture content
	
	/**
	 * These view flags are transient and neither write nor read touches them, so they live only in
	 * memory and keep whatever value the object already had after a read.
	 */
	private transient boolean isExpanded;//Is node expanded, JTree
	
	private transient boolean isParent;//Is parent node, JTree
	
	private transient boolean isSelected;//JTree
	
	private transient boolean isDragFocused;//JTree
	
	public transient int mode = 0;//Mode
	
	private transient boolean isIndexed;//Is indexed
	
	
	public LestFileAdapter() {
		
		
		tagList = new ArrayList<String>();
		
	}
	
	public void write(LestUnsafeAdapter buffer) {
		try{
			// Base entity fields must come first; read calls super.read first as well, so both
			// sides agree on where this class's data starts.
			super.write(buffer);
		
			buffer.putString(name);
		
			buffer.putString(extension);
		
			buffer.putString(path);
		
			buffer.putLong(size);
		
			// created, changed and lastAccessed must be non-null. getTime() on null throws, and
			// the catch logs and rethrows it, so the caller stores no partial record.
			buffer.putLong(created.getTime());//timestamp
		
			buffer.putLong(changed.getTime());//timestamp
		
			buffer.putLong(lastAccessed.getTime());//timestamp
		
			// Booleans are stored as ints, 1 for true and 0 for false; read turns only 1 back into
			// true.
			buffer.putInt(isDirectory?1:0);//boolean
		
			buffer.putInt(isSymbolicLink?1:0);//boolean
		
			buffer.putInt(isRegularFile?1:0);//boolean
		
			buffer.putInt(isOther?1:0);//boolean
		
			buffer.putInt(isReadOnly?1:0);//boolean
		
			buffer.putInt(isHidden?1:0);//boolean
		
			buffer.putInt(isArchive?1:0);//boolean
		
			buffer.putInt(isSystem?1:0);//boolean
		
			buffer.putInt(isOsSystem?1:0);//boolean
		
			buffer.putString(description);
		
			// The list is copied into an array because the buffer takes arrays; an empty list
			// writes an empty array.
			String[] tg = new String[tagList.size()];
		
			for (int i = 0; i < tagList.size(); i++) {
		
				tg[i] = tagList.get(i);
		
			}
		
			buffer.putStringArray(tg);
		
			LestCategory[] cat = new LestCategory[categoryList.size()];
		
			for (int i = 0; i < categoryList.size(); i++) {
		
				cat[i] = categoryList.get(i);
		
			}
		
			// Categories go in as an object array; read rebuilds them with
			// getObjectArray(LestCategory.class) and casts each element back.
			buffer.putObjectArray(cat);
		
			buffer.putInt(mark);
		
			buffer.putInt(isBookmark?1:0);//boolean
		
			buffer.putInt(bookmarkColor);//color
		
			buffer.putString(fileType);
		
			buffer.putString(faceDetection);
			
		} catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			// Rethrown after logging so a caller knows the buffer may hold only part of this
			// record.
			throw new RuntimeException(err);
			
		}
		
	}
	/**
	 * Fields are read in the same order write puts them. Unlike write, a failure here is only
	 * logged, so fields read before the error keep their new values and the later ones keep their
	 * old values.
	 */
	public void read(LestUnsafeAdapter buffer) {
		try{
			super.read(buffer);
			
			this.name = buffer.getString();
		
			this.extension = buffer.getString();
		
			this.path = buffer.getString();
		
			this.size = buffer.getLong();
		
			// Dates are rebuilt from the epoch milliseconds that write stored with getTime().
			this.created = new Date(buffer.getLong());//timestamp
		
			this.changed = new Date(buffer.getLong());//timestamp
		
			this.lastAccessed = new Date(buffer.getLong());//timestamp
		
			int flag;
			
			flag = buffer.getInt();
			
			// Any stored value other than 1, including corrupt data, reads as false.
			if(flag == 1){
				
				this.isDirectory = true;
				
			} else {
				
				this.isDirectory = false;
				
			}//boolean
		
			flag = buffer.getInt();
			
			if(flag == 1){
				
				this.isSymbolicLink = true;
				
			} else {
				
				this.isSymbolicLink = false;
				
			}//boolean
		
			flag = buffer.getInt();
			
			if(flag == 1){
				
				this.isRegularFile = true;
				
			} else {
				
				this.isRegularFile = false;
				
			}//boolean
		
			flag = buffer.getInt();
			
			if(flag == 1){
				
				this.isOther = true;
				
			} else {
				
				this.isOther = false;
				
			}//boolean
		
			flag = buffer.getInt();
			
			if(flag == 1){
				
				this.isReadOnly = true;
				
			} else {
				
				this.isReadOnly = false;
				
			}//boolean
		
			flag = buffer.getInt();
			
			if(flag == 1){
				
				this.isHidden = true;
				
			} else {
				
				this.isHidden = false;
				
			}//boolean
		
			flag = buffer.getInt();
			
			if(flag == 1){
				
				this.isArchive = true;
				
			} else {
				
				this.isArchive = false;
				
			}//boolean
		
			flag = buffer.getInt();
			
			if(flag == 1){
				
				this.isSystem = true;
				
			} else {
				
				this.isSystem = false;
				
			}//boolean
		
			flag = buffer.getInt();
			
			if(flag == 1){
				
				this.isOsSystem = true;
				
			} else {
				
				this.isOsSystem = false;
				
			}//boolean
		
			this.description = buffer.getString();
		
			String[] tg = buffer.getStringArray();
			
			// A fresh list replaces the old one, so tags held before the read are dropped, not
			// merged.
			this.tagList = new ArrayList<String>();
			for (int i = 0; i < tg.length; i++) {
				
				this.tagList.add(tg[i]);
				
			}
		
			Object[] cat = buffer.getObjectArray(LestCategory.class);
			
			this.categoryList = new ArrayList<LestCategory>();
			for (int i = 0; i < cat.length; i++) {
				
				this.categoryList.add((LestCategory)cat[i]);
				
			}
		
			this.mark = buffer.getInt();
		
			flag = buffer.getInt();
			
			if(flag == 1){
				
				this.isBookmark = true;
				
			} else {
				
				this.isBookmark = false;
				
			}//boolean
		
			this.bookmarkColor = buffer.getInt();
		
			this.fileType = buffer.getString();
		
			this.faceDetection = buffer.getString();
		
		} catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
	}
    
	/**
	 * The path serves as this entity's code, and setCode writes the path, so changing the code
	 * moves the file's identity.
	 */
	public String getCode() {
		return path;
	}
	public void setCode(String code) {
		path = code;
		
	}
	
	public String getType() {
		
		// An explicit fileType takes priority; otherwise the type comes from the extension.
		// Example: fileType null, extension "png", not a directory gives "Image"; a directory
		// gives "Directory" whatever its extension.
		if (fileType == null || fileType.isEmpty()) {
			
			return LestFileUtil.getInstance().getTypeForExtension(extension, isDirectory);

		} else {
			
			return fileType;
			
		}
	}

	public String getName() {
		
		return name;
				
	}

	public String getName2() {
		
		// Removes the last extension only for plain files. Example: "report.v2.pdf" gives
		// "report.v2"; ".bashrc" has its dot at index 0 and is returned whole; directories and
		// parent nodes keep the full name. name must be non-null.
		if (name.lastIndexOf(".") != -1 && !isParent && (name.lastIndexOf(".") != 0) && !isDirectory) {
			
			return name.substring(0, name.lastIndexOf("."));
			
		} else {
			
			return name;
			
		}
		
	}

	public void setName(String name) {
		
		this.name = name;
		
	}

	public String getExtension() {
		return extension;
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
		// When no name has been set, the whole path becomes the name; a name set earlier is kept.
		if(name == null ||  name.equals("")){
			
			this.setName(path);
			
		}
	}
	
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	
	public Date getCreated() {
		return created;
	}
	public void setCreated(Date created) {
		this.created = created;
	}
	
	public Date getChanged() {
		return changed;
	}
	public void setChanged(Date changed) {
		this.changed = changed;
	}
	
	public Date getLastAccessed() {
		return lastAccessed;
	}
	public void setLastAccessed(Date lastAccessed) {
		this.lastAccessed = lastAccessed;
	}
	
	public boolean isDirectory() {
		return isDirectory;
	}
	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}
	
	public boolean isSymbolicLink() {
		return isSymbolicLink;
	}
	public void setSymbolicLink(boolean isSymbolicLink) {
		this.isSymbolicLink = isSymbolicLink;
	}
	
	public boolean isRegularFile() {
		return isRegularFile;
	}
	public void setRegularFile(boolean isRegularFile) {
		this.isRegularFile = isRegularFile;
	}
	
	public boolean isOther() {
		return isOther;
	}
	public void setOther(boolean isOther) {
		this.isOther = isOther;
	}
	
	public boolean isReadOnly() {
		return isReadOnly;
	}
	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}
	
	public boolean isHidden() {
		return isHidden;
	}
	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}
	
	public boolean isArchive() {
		return isArchive;
	}
	public void setArchive(boolean isArchive) {
		this.isArchive = isArchive;
	}
	
	public boolean isSystem() {
		return isSystem;
	}
	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public boolean isOsSystem() {
		return isOsSystem;
	}
	public void setOsSystem(boolean isOsSystem) {
		this.isOsSystem = isOsSystem;
	}
	
	public List<LestCategory> getCategoryList() {
		return categoryList;
	}
	public void setCategoryList(List<LestCategory> categoryList) {
		this.categoryList = categoryList;
	}
	
	/**
	 * Duplicates are judged by category id, not by object identity, and the whole list is scanned
	 * before adding. Exceptions are logged and swallowed.
	 */
	public void addCategory(LestCategory category) {
		try{
			
			boolean duplicate = false;
			for (Iterator iterator = this.categoryList.iterator(); iterator.hasNext();) {
				LestCategory categoryCur = (LestCategory) iterator.next();
				if(categoryCur.getId() == category.getId()){
					duplicate = true;
				
				}
				
			}
			
			if(!duplicate){
				
				this.categoryList.add(category);
			}
			
		} catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
	}
	public String getCategories() {
		
		StringBuilder sb = new StringBuilder();
		
		int size = this.categoryList.size();
		int counter = 0;
		// The counter puts ", " between names but not after the last. Example: categories A and B
		// give "A, B"; an empty list gives "".
		for (LestCategory category : this.categoryList) {
			
			counter ++;
			
			sb.append(category.getName());
			
			if(counter<size){
				
				sb.append(", ");
			}
			
		}
		
		return sb.toString();
		
	}
	public boolean removeCategory(long catRem) {
		
		int matchIndex = -1;
		int n = 0;
		// The loop does not stop at a match, so when several categories share the id, the last one
		// is the one removed, and only one is removed.
		for (Iterator iterator = this.categoryList.iterator(); iterator.hasNext();) {
			LestCategory lestCategory = (LestCategory) iterator.next();
			
			if(lestCategory.getId() == catRem){
				matchIndex = n;
			}
			
			n++;
		}
		if(matchIndex != -1){
			// matchIndex is an int, so this calls remove by position, not remove by object.
			this.categoryList.remove(matchIndex);
			return true;
		}else{
			return false;
		}

	}
	
	public List<String> getTagList() {
		return tagList;
	}
	public void setTagList(List<String> tagList) {
		this.tagList = tagList;
	}
	
	public boolean addTag(String tag) {
		 
		boolean res = false;
		
		try{
			boolean duplicate = false;
			// Duplicate check is an exact, case-sensitive equals, so "Work" and "work" can both be
			// stored. Returns true only when the tag was added.
			for (Iterator iterator = this.tagList.iterator(); iterator.hasNext();) {
				String tagCur = (String) iterator.next();
				if(tagCur.equals(tag)){
					duplicate = true;
				
				}
				
			}
			
			if(!duplicate){
				
				this.tagList.add(tag);
				res = true;
				
			}
			
			// The list is sorted in natural String order after every call, even when nothing was
			// added, so uppercase tags come before lowercase ones.
			Collections.sort(tagList);
			
		} catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
		return res;
		
	}
	public String getTags() {
		
		StringBuilder sb = new StringBuilder();
		
		int size = this.tagList.size();
		int counter = 0;
		// Sorting here changes the stored list itself, not a copy.
		Collections.sort(tagList);
		for (String tag : this.tagList) {
			
			counter ++;
			
			sb.append(tag);
			
			if(counter<size){
				
				sb.append(", ");
			}
			
		}
		
		return sb.toString();
		
	}
	public void removeTag(String tagRem) {
		
		int matchIndex = -1;
		int n = 0;
		for (Iterator iterator = this.tagList.iterator(); iterator.hasNext();) {
			String tag = (String) iterator.next();
			
			// Unlike addTag, matching ignores case, and when several tags match, only the last one
			// is removed. tagRem must be non-null.
			if(tag.toUpperCase().equals(tagRem.toUpperCase())){
				matchIndex = n;
			}
			
			n++;
		}
		if(matchIndex != -1){
			this.tagList.remove(matchIndex);
		}

	}

	public String getDescriptionSort(){
		
		// Maps a null description to "" so that sorting by description never meets null.
		if(description==null){
			
			return "";
			
		}else{
			
			return description;
			
		}
		
	}
	
	public int getMark() {
		return mark;
	}
	public void setMark(int mark) {
		this.mark = mark;
	}
	
	public boolean getBookmark() {
		return isBookmark;
	}
	public void setBookmark(boolean isBookmark) {
		this.isBookmark = isBookmark;
	}
	
	public int getBookmarkColor() {
		return bookmarkColor;
	}
	public void setBookmarkColor(int bookmarkColor) {
		this.bookmarkColor = bookmarkColor;
	}
	
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	
	public String getFaceDetection() {
		return faceDetection;
	}
	public void setFaceDetection(String faceDetection) {
		this.faceDetection = faceDetection;
	}
	public boolean isIndexed() {
		return isIndexed;
	}
	public void setIndexed(boolean isIndexed) {
		this.isIndexed = isIndexed;
	}
	public boolean isExpanded() {
		return isExpanded;
	}
	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}
	public boolean isParent() {
		return isParent;
	}
	public void setParent(boolean isParent) {
		this.isParent = isParent;
	}
	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	public boolean isDragFocused() {
		return isDragFocused;
	}
	public void setDragFocused(boolean isDragFocused) {
		this.isDragFocused = isDragFocused;
	}
	/**
	 * The display text is the bare name, which is null until setName or setPath gives it a value.
	 */
	@Override
	public String toString() {
		
		return name;
		
	}
}
