package com.calnovia.filefreak.component;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.grid.EGridComponentRole;
import com.calnovia.filefreak.dialog.MobileConnectDialog;
import com.calnovia.filefreak.filemng.FileActionDbHandler;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.ILestNetObserver;
import com.calnovia.filefreak.utils.LestHostData;
import com.calnovia.filefreak.utils.LestLogger;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class FolderTreeComponent extends Composite implements IUpdateInterface, ILestNetObserver {
	
	/**
	 * Shared by the worker thread to delete database entries for files that no longer exist.
	 */
	FileActionDbHandler fadh = new FileActionDbHandler();

	private final FolderTreeComponent instance;
	private final Tree tree;

	private  HashMap<String, String> tagMap;
	private  HashMap<String, String> tagMapImages;
	private  HashMap<String, String> tagMapVideos;
	private  HashMap<String, String> tagMapMusic;
	private  HashMap<String, String> tagMapDocuments;
	private  HashMap<String, String> tagMapSource;
	private  HashMap<String, String> tagMapArchive;
	private  HashMap<String, String> tagMapApps;

	private HashMap<String, LestCategory> catMap;
	private HashMap<String, LestCategory> catMapImages;
	private HashMap<String, LestCategory> catMapVideos;
	private HashMap<String, LestCategory> catMapMusic;
	private HashMap<String, LestCategory> catMapDocuments;
	private HashMap<String, LestCategory> catMapSource;
	private HashMap<String, LestCategory> catMapArchive;
	private HashMap<String, LestCategory> catMapApps;

	/**
	 * Chooses the tag map by the item's data label; any label not listed here returns null, so
	 * callers must handle null.
	 */
	private HashMap<String, String> getTagMap(final TreeItem ti) {
		HashMap<String, String> resMap = null;
		LestTreeItemData tiData = (LestTreeItemData) ti.getData();
		String tiDataString = tiData.itemData.toString();
		switch(tiDataString){
		case "Image":
			resMap = tagMapImages;
			break;
		case "Video":
			resMap = tagMapVideos;
			break;
		case "Music":
			resMap = tagMapMusic;
			break;
		case "Documents":
			resMap = tagMapDocuments;
			break;
		case "Source Code":
			resMap = tagMapSource;
			break;
		case "Application":
			resMap = tagMapApps;
			break;
		}
		return resMap;
	}
	
	/**
	 * Same lookup for category maps, also returning null for labels not listed.
	 */
	private HashMap<String, LestCategory> getCatMap(final TreeItem ti) {
		HashMap<String, LestCategory> resMap = null;
		LestTreeItemData tiData = (LestTreeItemData) ti.getData();
		String tiDataString = tiData.itemData.toString();
		switch(tiDataString){
		case "Image":
			resMap = catMapImages;
			break;
		case "Video":
			resMap = catMapVideos;
			break;
		case "Music":
			resMap = catMapMusic;
			break;
		case "Documents":
			resMap = catMapDocuments;
			break;
		case "Source Code":
			resMap = catMapSource;
			break;
		case "Archive":
			resMap = catMapArchive;
			break;
		case "Application":
			resMap = catMapApps;
			break;
		}
		return resMap;
	}
	
	/**
	 * Get all tags and categories from db
	 */
	private void getMetaData() {
		// All maps are replaced with new instances on every call, so nothing from an earlier load
		// survives.
		List<LestFileAdapterFull> metaFiles = LestEntityDb.getInstance().getAllEntities(LestFileAdapterFull.class);
		tagMap = new HashMap<String, String>();
		tagMapImages = new HashMap<String, String>();
		tagMapVideos = new HashMap<String, String>();
		tagMapMusic = new HashMap<String, String>();
		tagMapDocuments = new HashMap<String, String>();
		tagMapSource = new HashMap<String, String>();
		tagMapArchive = new HashMap<String, String>();
		tagMapApps = new HashMap<String, String>();
		
		catMap = new HashMap<String, LestCategory>();
		catMapImages = new HashMap<String, LestCategory>();
		catMapVideos = new HashMap<String, LestCategory>();
		catMapMusic = new HashMap<String, LestCategory>();
		catMapDocuments = new HashMap<String, LestCategory>();
		catMapSource = new HashMap<String, LestCategory>();
		catMapArchive = new HashMap<String, LestCategory>();
		catMapApps = new HashMap<String, LestCategory>();
		
		// Tags are comma-separated, trimmed, and blanks dropped, so "beach, ,sunset " yields
		// "beach" and "sunset". Every tag goes into tagMap; a per-type map gets it only when the
		// type is one of the seven listed labels.
		for(LestFileAdapterFull lfaf : metaFiles){
			String[] tagStrings = lfaf.getTags().split(",");
			String type = lfaf.getType();
			for(String tag : tagStrings){
				if (!tagMap.containsKey(tag.trim()) && !tag.trim().equals("")){
					tagMap.put(tag.trim(), tag.trim());
				}
				switch (type){
					case "Image":{
						if(!tagMapImages.containsKey(tag.trim()) && !tag.trim().equals("")){
							tagMapImages.put(tag.trim(), tag.trim());
						}
						break;
					}
					case "Video":{
						if(!tagMapVideos.containsKey(tag.trim()) && !tag.trim().equals("")){
							tagMapVideos.put(tag.trim(), tag.trim());
						}
						break;
					}
					case "Music":{
						if(!tagMapMusic.containsKey(tag.trim()) && !tag.trim().equals("")){
							tagMapMusic.put(tag.trim(), tag.trim());
						}
						break;
					}
					case "Documents":{
						if(!tagMapDocuments.containsKey(tag.trim()) && !tag.trim().equals("")){
							tagMapDocuments.put(tag.trim(), tag.trim());
						}
						break;
					}
					case "Source Code":{
						if(!tagMapSource.containsKey(tag.trim()) && !tag.trim().equals("")){
							tagMapSource.put(tag.trim(), tag.trim());
						}
						break;
					}
					case "Archive":{
						if(!tagMapArchive.containsKey(tag.trim()) && !tag.trim().equals("")){
							tagMapArchive.put(tag.trim(), tag.trim());
						}
						break;
					}
					case "Application":{
						if(!tagMapApps.containsKey(tag.trim()) && !tag.trim().equals("")){
							tagMapApps.put(tag.trim(), tag.trim());
						}
						break;
					}
				}
			}
			List<LestCategory> catList = lfaf.getCategoryList();
			// For a repeated category name, put keeps the last LestCategory seen for that type.
			for(LestCategory cat : catList){
				switch (type){
					case "Image":{
						if(!tagMapImages.containsKey(cat.getName().trim()) && !cat.getName().trim().equals("")){
							catMapImages.put(cat.getName().trim(), cat);
						}
						break;
					}
					case "Video":{
						if(!tagMapVideos.containsKey(cat.getName().trim()) && !cat.getName().trim().equals("")){
							catMapVideos.put(cat.getName().trim(), cat);
						}
						break;
					}
					case "Music":{
						if(!tagMapMusic.containsKey(cat.getName().trim()) && !cat.getName().trim().equals("")){
							catMapMusic.put(cat.getName().trim(), cat);
						}
						break;
					}
					case "Documents":{
						if(!tagMapDocuments.containsKey(cat.getName().trim()) && !cat.getName().trim().equals("")){
							catMapDocuments.put(cat.getName().trim(), cat);
						}
						break;
					}
					case "Source Code":{
						if(!tagMapSource.containsKey(cat.getName().trim()) && !cat.getName().trim().equals("")){
							catMapSource.put(cat.getName().trim(), cat);
						}
						break;
					}
					case "Archive":{
						if(!tagMapArchive.containsKey(cat.getName().trim()) && !cat.getName().trim().equals("")){
							catMapArchive.put(cat.getName().trim(), cat);
						}
						break;
					}
					case "Application":{
						if(!tagMapApps.containsKey(cat.getName().trim()) && !cat.getName().trim().equals("")){
							catMapApps.put(cat.getName().trim(), cat);
						}
						break;
					}
				}
					
			}
		}
	}
	
	public void updateView(final List<LestFileAdapter> fileList) {
		// SWT widgets may only be touched on the display thread, so this is queued there; it is
		// called from the worker thread below.
		Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					try {
						FileFreakConfigurer.getInstance().activeFolderView.setupFolder(fileList,
								 EGridComponentRole.ROLE_SEARCH_VIEW, "");
					} 
					catch(Exception err) {
		            	LestLogger.getInstance().writeLog(err);
		            }
				}
		});
	}
	
	//Open the mobile connect dialog
	public void connectMobile() {
		try {
			MobileConnectDialog mcd = new MobileConnectDialog(instance.getShell(), SWT.NONE);
			mcd.open();
		}
		catch (Exception e) {}
	}
	
	public void connectMobileInstance() {
		try {
			// Only the first selected item is used, and its data must hold LestHostData; any other
			// selection ends in the catch without opening the dialog.
			TreeItem[] selItems = tree.getSelection();
			if(selItems.length > 0){
				TreeItem ti = selItems[0];
				LestTreeItemData ltid = (LestTreeItemData)ti.getData();
				LestHostData lhd = (LestHostData)ltid.itemData;
				MobileConnectDialog mcd = new MobileConnectDialog(instance.getShell(), SWT.NONE);
				mcd.address = lhd.hostAddressString;
				mcd.name = lhd.hostName;
				mcd.open();
			}
		}
		catch (Exception e) {}
	}
	
	public class ChechExistWorker extends Thread {
		public List<LestFileAdapter> fileList;
		public boolean threadActive = true;
		public List<LestFileAdapter> forRemove = new ArrayList<LestFileAdapter>();
		@Override
		public void run(){
			// The loop body runs exactly once, since threadActive is cleared at its end; fileList
			// must be set before start().
			while(threadActive){
				for(LestFileAdapter lfa : fileList){
					// With NOFOLLOW_LINKS a symbolic link counts as present even when its target
					// is gone, so only paths with no entry at all are removed.
					if(!Files.exists(Paths.get(lfa.getPath()), new LinkOption[]{ LinkOption.NOFOLLOW_LINKS })){
						forRemove.add(lfa);
					}
				}
				// Missing files are gathered first and removed after the scan, because removing
				// from fileList while iterating it would throw ConcurrentModificationException.
				for(LestFileAdapter lfarem : forRemove){
					fileList.remove(lfarem);
				}
				// The view refresh and the database delete happen only when at least one file is
				// missing. The same list instance is passed to the UI thread.
				if(forRemove.size() > 0){
					updateView(fileList);
					fadh.deleteFiles(forRemove);
				}
				threadActive = false;
			}
		}
	}
}
