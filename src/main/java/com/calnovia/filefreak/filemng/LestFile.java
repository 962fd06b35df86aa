/*
 * Builds LestFileAdapter records that describe file system entries for browsing: root directories,
 * directory listings and the parent of an entry. A listing is either light (path, name, directory
 * and hidden flags) or full (dates, size, extension, type flags and attribute flags). The listing
 * methods stream a directory and pass each entry to a per-path builder. That builder returns null
 * for hidden entries when showHidden is false, or when a read fails before the record is created,
 * and the listing drops those nulls. On each call, the configurer's native support decides whether
 * DOS attributes or portable Files checks supply the hidden and read-only flags. Errors are
 * printed rather than thrown, so callers can receive partial or empty lists.
 */
package com.calnovia.filefreak.filemng;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.model.LestFileAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.util.ArrayList;
import java.util.Date;

public class LestFile {

	private String abortFile = "";
	private static LestFile instance = null;
	
	/**
	 * Creates the shared instance on the first call and returns that same instance on every later
	 * call.
	 */
	public static LestFile getInstance(){
		if(instance == null){
			instance = new LestFile();
		}
		return instance;
	}
	
	/**
	 * No attributes are read here, so each root record has only its string form as both path and
	 * name and is marked as a directory.
	 */
	public ArrayList<LestFileAdapter> getRootDirectories(){
		ArrayList<LestFileAdapter> result = new ArrayList<LestFileAdapter>();		
		Iterable<Path> dirs = FileSystems.getDefault().getRootDirectories();
		
		for (Path root : dirs) {
			LestFileAdapter lfa = new LestFileAdapter();
			lfa.setPath(root.toString());
			lfa.setName(root.toString());
			lfa.setDirectory(true);
			result.add(lfa);
		}		
		return result;
	}
	public ArrayList<LestFileAdapter> getFiles(LestFileAdapter lfaRoot, boolean onlyDirectories, boolean showHidden){
		ArrayList<LestFileAdapter> result = new ArrayList<LestFileAdapter>();
		Path path = Paths.get(lfaRoot.getPath());
		
		// With onlyDirectories set, only entries for which Files.isDirectory is true pass; that
		// check follows links, so a link to a directory is kept.
		DirectoryStream.Filter<Path> dirFilter = new DirectoryStream.Filter<Path>() {
			@Override
			public boolean accept(Path entry) throws IOException {
				if(onlyDirectories){
					if(Files.isDirectory(entry)){
						return true;
					}
					return false;
				}else{
					return true;
				}
			}
		};
		
		// The stream is closed by try-with-resources. An IOException, such as the path not being a
		// directory, is printed, and the entries gathered up to that point are returned.
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(path, dirFilter)) {
			for (Path file : stream) {
				// Null here means the entry was hidden and filtered out, or reading its attributes
				// failed.
				LestFileAdapter lfa = getLestFileForPathLight(file, showHidden);
				if(lfa != null){
					result.add(lfa);
				}
			}
		} catch (IOException err) {
			System.err.println(err);
		}	
		return result;
	}
	public ArrayList<LestFileAdapter> getFilesFull(LestFileAdapter lfaRoot, boolean showHidden){
		ArrayList<LestFileAdapter> result = new ArrayList<LestFileAdapter>();
		
		Path path = Paths.get(lfaRoot.getPath());
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
			for (Path file : stream) {	
				LestFileAdapter lfa = getLestFileForPath(file, showHidden);
				// Records without a path are dropped as well as nulls.
				if(lfa != null && lfa.getPath() != null){
					result.add(lfa);
				}
			}
		} catch (IOException err) {
			System.err.println(err);
		}	
		return result;
	}	
	/**
	 * Appends into the caller's list without clearing it, so several directories can be gathered
	 * into one list.
	 */
	public void getFilesFull(ArrayList<LestFileAdapter> result, LestFileAdapter lfaRoot, boolean showHidden){		
		Path path = Paths.get(lfaRoot.getPath());

		try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
			for (Path file : stream) {				
				LestFileAdapter lfa = getLestFileForPath(file, showHidden);
				if(lfa != null && lfa.getPath() != null){
					result.add(lfa);
				}
			}
		} catch (IOException err) {
			System.err.println(err);
		}			
	}
	private LestFileAdapter getLestFileForPathLight(Path file, boolean showHidden){
		LestFileAdapter lfa = null;
		try{
			// In the DOS branch, inclusion uses the link's own hidden flag, because it reads with
			// NOFOLLOW_LINKS, while the stored flag comes from Files.isHidden.
			if(FileFreakConfigurer.getInstance().getNativeSupport().hasDosAttributes()){				
				DosFileAttributes dosAttr = Files.readAttributes(file, DosFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
				if(showHidden || !dosAttr.isHidden()){
					lfa = new LestFileAdapter();
					lfa.setPath(file.toAbsolutePath().toString());
					lfa.setName(file.getFileName().toString());
					lfa.setDirectory(Files.isDirectory(file));
					lfa.setHidden(Files.isHidden(file));
				}
			}else{
				if(showHidden || !Files.isHidden(file)){
					lfa = new LestFileAdapter();
					lfa.setPath(file.toAbsolutePath().toString());
					lfa.setName(file.getFileName().toString());									
					lfa.setDirectory(Files.isDirectory(file));
					lfa.setHidden(Files.isHidden(file));
				}				
			}			
		}catch(Exception err){
			System.err.println(err);
		}		
		return lfa;
	}
	public LestFileAdapter getLestFileForPath(Path file, boolean showHidden){
		LestFileAdapter lfa = null;
		try{
			// The string form is compared with the root to detect a bare root. A relative path has
			// no root, so the exception that follows makes the method return null.
			String absPath = file.toString();
			String root = file.getRoot().toString();
			if(absPath.equals(root)){
				lfa = new LestFileAdapter();
				// A bare root such as a drive yields only a path, with a backslash appended when it
				// has no trailing separator ("/" stays "/"), no name or attributes, and returns
				// before any hidden check.
				lfa.setPath(absPath.endsWith(File.separator) ? absPath : absPath+"\\");
				return lfa;
			}
			// A link whose target exists is read through the link; a broken link is read itself.
			LinkOption[] follow = Files.exists(file) ? new LinkOption[0] : new LinkOption[] { LinkOption.NOFOLLOW_LINKS };
			if(FileFreakConfigurer.getInstance().getNativeSupport().hasDosAttributes()){				
				// Both attribute reads happen before the hidden check, so a failing read drops
				// even a visible entry.
				DosFileAttributes dosAttr = Files.readAttributes(file, DosFileAttributes.class, follow);
				BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class, follow);							
				if(showHidden || !dosAttr.isHidden()){
					lfa = new LestFileAdapter();
					lfa.setPath(file.toAbsolutePath().toString());
					lfa.setName(file.getFileName().toString());
					// Each FileTime is converted to epoch milliseconds for the Date fields.
					lfa.setChanged(new Date(attr.lastModifiedTime().toMillis()));
					lfa.setCreated(new Date(attr.creationTime().toMillis()));
					lfa.setLastAccessed(new Date(attr.lastAccessTime().toMillis()));
					// Non-directories get the text after the last dot as their extension;
					// directories get the "[dir]" marker instead.
					if(!attr.isDirectory()){
						lfa.setExtension(getExtension(file.getFileName().toString()));
					}else{
						lfa.setExtension("[dir]");
					}
				
					lfa.setSize(attr.size());
					lfa.setDirectory(attr.isDirectory());
					// Files.isSymbolicLink inspects the entry itself, so this stays true even when
					// the other attributes were read through the link.
					lfa.setSymbolicLink(Files.isSymbolicLink(file));
					lfa.setRegularFile(attr.isRegularFile());
					lfa.setOther(attr.isOther());
					
					lfa.setHidden(dosAttr.isHidden());
					lfa.setReadOnly(dosAttr.isReadOnly());
					lfa.setArchive(dosAttr.isArchive());
					lfa.setSystem(dosAttr.isSystem());				
				}
			}else{
				// The hidden check runs before any attribute read, so skipped entries cost no
				// read. Archive and system flags stay unset in this branch, and read-only is
				// derived from the entry not being writable.
				if(showHidden || !Files.isHidden(file)){
					BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class, follow);
					lfa = new LestFileAdapter();
					lfa.setPath(file.toAbsolutePath().toString());
					lfa.setName(file.getFileName().toString());
					lfa.setChanged(new Date(attr.lastModifiedTime().toMillis()));
					lfa.setCreated(new Date(attr.creationTime().toMillis()));
					lfa.setLastAccessed(new Date(attr.lastAccessTime().toMillis()));
					if(!attr.isDirectory()){
						lfa.setExtension(getExtension(file.getFileName().toString()));
					}else{
						lfa.setExtension("[dir]");
					}
					lfa.setSize(attr.size());
					lfa.setDirectory(attr.isDirectory());
					lfa.setSymbolicLink(Files.isSymbolicLink(file));
					lfa.setRegularFile(attr.isRegularFile());
					lfa.setOther(attr.isOther());
					
					lfa.setHidden(Files.isHidden(file));
					lfa.setReadOnly(!Files.isWritable(file));
				}				
			}			
		}catch(Exception err){
			System.err.println(err);
		}		
		return lfa;
	}
	/**
	 * Reads attributes with default link following and fills the record in place.
	 */
	private void fillLestFromFile(LestFileAdapter lfa, Path file){
		try{
			BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);			
			// The path is set only after the first attribute read succeeds. If that read fails,
			// the path stays unset, which getParentFolder uses as its failure signal.
			lfa.setPath(file.toAbsolutePath().toString());
			
			// A root path has no file name, so its full string is used as the name.
			if(file.getFileName() != null) lfa.setName(file.getFileName().toString());
			else lfa.setName(file.toString()); // for getting root dir names			
			
			lfa.setChanged(new Date(attr.lastModifiedTime().toMillis()));
			lfa.setCreated(new Date(attr.creationTime().toMillis()));
			lfa.setLastAccessed(new Date(attr.lastAccessTime().toMillis()));
			
			if(!attr.isDirectory()){
				lfa.setExtension(getExtension(file.getFileName().toString()));
			}else{
				lfa.setExtension("[dir]");
			}
			lfa.setSize(attr.size());
			lfa.setDirectory(attr.isDirectory());
			// Because the attributes were read through links, this reports the kind of the target
			// rather than the link.
			lfa.setSymbolicLink(attr.isSymbolicLink());
			
			if(FileFreakConfigurer.getInstance().getNativeSupport().hasDosAttributes()){
				DosFileAttributes dosAttr = Files.readAttributes(file, DosFileAttributes.class);											
				lfa.setHidden(dosAttr.isHidden());
				lfa.setReadOnly(dosAttr.isReadOnly());							
				lfa.setArchive(dosAttr.isArchive());
				lfa.setSystem(dosAttr.isSystem());
			}else{
				lfa.setHidden(Files.isHidden(file));
				lfa.setReadOnly(!Files.isWritable(file));
			}
		}catch(IOException err){
			System.err.println(err);
		}		
	}
	/**
	 * Returns the text after the last dot. For example, "archive.tar.gz" gives "gz", ".bashrc"
	 * gives "bashrc", and both "README" and "name." give "".
	 */
	private String getExtension(String fileName){
		String extension = "";
		int dot = fileName.lastIndexOf('.');
		if(dot != -1){
			extension = fileName.substring(dot+1);
		}
		return extension;
	}
	/**
	 * Returns null for a null input and for a path with no parent, such as a root or a single
	 * relative name.
	 */
	public LestFileAdapter getParentFolder(LestFileAdapter lfa){
		LestFileAdapter parent = null;
		
		try{
			if(lfa != null){
				File file = new File(lfa.getPath());			
				if(file.getParent() != null){
					Path fileParent = Paths.get(file.getParent());
					if(fileParent != null){
						parent = new LestFileAdapter();
						fillLestFromFile(parent, fileParent);
						// A record without a path means fillLestFromFile failed on its first read,
						// so no parent is returned.
						if(parent.getPath() == null){
							parent = null;
						}
					}
				}			
			}			
		}catch(Exception err){
			err.printStackTrace();
		}
		return parent;
	}
}
