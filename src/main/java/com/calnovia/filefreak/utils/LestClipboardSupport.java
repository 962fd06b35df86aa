/*
 * Keeps the application's file clipboard on one shared instance: path lists go through SWT's file
 * transfer, and a plain string goes through the AWT system clipboard. Paths are stored with
 * forward slashes. Lists holding "MOB:" entries are also kept in deviceFiles, and the read, append
 * and emptiness checks fall back on that list when the system clipboard returns nothing or only
 * part of it. After a save or append, the application's clid component, when present, refreshes
 * through setupData. Each method opens and disposes its own Clipboard on Display.getCurrent(), and
 * logs any exception instead of throwing it.
 */
package com.calnovia.filefreak.utils;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.model.LestFileAdapter;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

public class LestClipboardSupport {

	private static LestClipboardSupport instance=null;
	
	// GTK's file transfer keeps only absolute paths, so device ("MOB:") entries are also held here.
	private String[] deviceFiles=null;
	
	/**
	 * Created on the first call; later calls return the same object, so deviceFiles carries over
	 * between calls.
	 */
	public static LestClipboardSupport getInstance() {
		if(instance==null) {
			instance=new LestClipboardSupport();
		}
		
		return instance;
	}
	
	/**
	 * Replaces the clipboard with the given files; an empty list clears it through
	 * makeClipboadrEmpty, which also drops the held device list.
	 */
	public void saveObjectToClipboard(List<LestFileAdapter> files) {
		try {
			Display display = Display.getCurrent();
			Clipboard clipboard = new Clipboard(display);

			String[] data = new String[files.size()];
			for(int i=0;i<files.size();i++) {
				File fl=new File(files.get(i).getPath());
				data[i]=fl.getPath().replace("\\", "/");
			}
			
			// Only the first entry is checked, so ["MOB:/a", "/home/x"] is held but ["/home/x",
			// "MOB:/a"] is not.
			deviceFiles=data.length>0 && data[0].startsWith("MOB:") ? data : null;
			try {
				if(data.length>0) {
					clipboard.setContents(new Object[]{data}, new Transfer[]{FileTransfer.getInstance()});
				} else {
					makeClipboadrEmpty();
				}
			} finally {
				// The finally block disposes the clipboard even when setContents throws.
				clipboard.dispose();
			}
			
			if(FileFreakConfigurer.getInstance().ffApp.clid!=null) {
				FileFreakConfigurer.getInstance().ffApp.clid.setupData();
			}
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Merges the files into the current list, skipping any path already there after slash
	 * normalisation. For example, existing ["/a"] plus ["/a", "/b"] gives ["/a", "/b"].
	 */
	public void appendObjectToClipboard(List<LestFileAdapter> files) {
		try {
			Display display = Display.getCurrent();
			Clipboard clipboard = new Clipboard(display);
			String[] data = (String[])clipboard.getContents(FileTransfer.getInstance());
			// GTK keeps only local paths, so the held list is used when the clipboard has no more.
			if(deviceFiles!=null && (data==null || Arrays.asList(deviceFiles).containsAll(Arrays.asList(data)))) {
				data=deviceFiles;
			}
			
			HashMap<String, String> existingMap=new HashMap<String, String>();
			
			if(data!=null) {
				for(String ef: data) {
					existingMap.put(ef, ef);
				}
			}
			
			List<LestFileAdapter> uniqueFiles=new ArrayList<LestFileAdapter>();
			for(LestFileAdapter lfa: files) {
				// Only entries already on the clipboard are checked, so two equal entries in files
				// are both added.
				if(!existingMap.containsKey(lfa.getPath().replace("\\", "/"))) {
					uniqueFiles.add(lfa);
				}
			}
			
			int existingCount=0;
			if(data!=null) {
				existingCount+=data.length;
			}
			// The existing entries keep their order at the front, and the new paths follow.
			String[] data2 = new String[uniqueFiles.size()+existingCount];
			if(data!=null) {
				for(int j=0;j<data.length;j++) {
					data2[j]=data[j];
				}
			}
			
			for(int i=0;i<uniqueFiles.size();i++) {
				File fl=new File(uniqueFiles.get(i).getPath());
				data2[i+existingCount]=fl.getPath().replace("\\", "/");
			}
			
			// Unlike the save method, any "MOB:" entry in the merged list keeps the whole list.
			deviceFiles=null;
			for(String df: data2) {
				if(df.startsWith("MOB:")) {
					deviceFiles=data2;
					break;
				}
			}
			
			// A merged list of length zero leaves the clipboard as it was.
			if(data2!=null && data2.length>0) {
				clipboard.setContents(new Object[]{data2}, new Transfer[]{FileTransfer.getInstance()});
			}
			
			clipboard.dispose();
			
			if(FileFreakConfigurer.getInstance().ffApp.clid!=null) {
				FileFreakConfigurer.getInstance().ffApp.clid.setupData();
			}
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * The selection is passed as its own owner to the AWT system clipboard; the SWT file list and
	 * deviceFiles are not touched.
	 */
	public void saveStringToClipboard(String files) {
		try {
			StringSelection selection = new StringSelection(files);
			java.awt.datatransfer.Clipboard clipboard = Toolkit.getDefaultToolkit()
	        .getSystemClipboard();
	        clipboard.setContents(selection, selection);
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Returns at most one string. The clipboard is cleared afterwards, so the next call returns an
	 * empty list.
	 */
	public List<String> readStringFromClipboard(){
		List<String> res=new ArrayList<String>();
		
		try {
			Display display = Display.getCurrent();
			Clipboard clipboard = new Clipboard(display);
			
			Object data = clipboard.getContents(TextTransfer.getInstance());
			if(data!=null) {
				res.add(data.toString());
			}
			
			clipboard.clearContents(DND.CLIPBOARD);
			
			clipboard.dispose();
			
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
		return res;
	}
	
	/**
	 * Returns the raw clipboard paths without the deviceFiles fallback. It then clears the
	 * clipboard but leaves deviceFiles in place.
	 */
	public List<String> getObjectsFromClipboard(){
		List<String> res=new ArrayList<String>();
		
		try {
			Display display = Display.getCurrent();
			Clipboard clipboard = new Clipboard(display);
			
			String[] data = (String[])clipboard.getContents(FileTransfer.getInstance());
			if(data!=null && data.length>0) {
				for(int i=0;i<data.length;i++) {
					res.add(data[i]);
				}
			}
			
			clipboard.clearContents(DND.CLIPBOARD);
			
			clipboard.dispose();
			
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
		return res;
	}
	
	/**
	 * Consumes the list. For example, with clipboard ["/a"] and held ["MOB:/x", "/a"], the held
	 * list is returned. It can return null when both are empty.
	 */
	public String[] getObjectsArrayFromClipboard(){
		
		String[] data=null;
		
		try {
			Display display = Display.getCurrent();
			Clipboard clipboard = new Clipboard(display);
			
			data = (String[])clipboard.getContents(FileTransfer.getInstance());
			// GTK keeps only local paths, so the held list is used when the clipboard has no more.
			if(data==null || data.length==0 || (deviceFiles!=null && Arrays.asList(deviceFiles).containsAll(Arrays.asList(data)))) {
				data=deviceFiles;
			}
			deviceFiles=null;

			clipboard.clearContents(DND.CLIPBOARD);
			clipboard.dispose();
			
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
		return data;
	}
	
	/**
	 * Reports not empty when either the file list or the held device list has entries. An
	 * exception leaves the result true.
	 */
	public boolean isClipboadrEmpty() {
		boolean res=true;
		
		try {
			Display display = Display.getCurrent();
			Clipboard clipboard = new Clipboard(display);
			
			String[] data=(String[])clipboard.getContents(FileTransfer.getInstance());
			clipboard.dispose();
			if((data!=null && data.length>0) || deviceFiles!=null) {
				res=false;
			}
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}		
		
		return res;
	}
	
	public void makeClipboadrEmpty() {
		
		deviceFiles=null;
		try {
			Display display = Display.getCurrent();
			Clipboard clipboard = new Clipboard(display);
			
			// Writing a single space as text replaces any file list on the clipboard.
			clipboard.setContents(new Object[]{" "}, new Transfer[]{TextTransfer.getInstance()});
			
			String[] data = (String[])clipboard.getContents(FileTransfer.getInstance());

			clipboard.dispose();
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
}
