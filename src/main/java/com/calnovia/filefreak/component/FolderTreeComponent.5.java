package com.calnovia.filefreak.component;

import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.grid.EGridComponentRole;
import com.calnovia.filefreak.control.grid.CalnoviaGridUtils;
import com.calnovia.filefreak.lestdb.LestCriteria;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.ILestNetObserver;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.utils.LestNetworkUtil;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class FolderTreeComponent extends Composite implements IUpdateInterface, ILestNetObserver{


	/**
	 * Kept so the anonymous Runnables below can pass this component as the observer, since "this"
	 * there is the Runnable.
	 */
	private final FolderTreeComponent instance;
	private final Tree tree;	
	private TreeItem p2Network;
	private TreeItem p6ShareDevices;
	private boolean networkScanFinished = false;
	/**
	 * Keys are the toString() of a group's ETreeItemType. Each inner map holds that group's
	 * selected entries, with empty inner maps ignored by executeQuery. HashMap order means keyword
	 * order, and so query text order, can vary.
	 */
	private final HashMap<String, HashMap<String,Object>> criteriaMap = new HashMap<String, HashMap<String,Object>>();
	
	/**
	 * Background check that drops entries whose files no longer exist
	 * and removes them from the database.
	 */
	public class ChechExistWorker extends Thread{
		public List<LestFileAdapter> fileList;
		public boolean threadActive = true;
		public List<LestFileAdapter> forRemove = new ArrayList<LestFileAdapter>();
		@Override
		public void run() {
			
			while(threadActive){
				
			for(LestFileAdapter lfa:fileList){
				if(!Files.exists(Paths.get(lfa.getPath()), LinkOption.NOFOLLOW_LINKS)){
					forRemove.add(lfa);
				}
			}
			
			// Removal happens after the scan, because removing from the list while iterating it
			// with for-each would throw ConcurrentModificationException.
			for(LestFileAdapter lfarem:forRemove){				
				fileList.remove(lfarem);				
			}
			
			// The view is refreshed and entries are handed to deleteFiles only when at least one
			// path was missing.
			if(forRemove.size()>0){
				updateView(fileList);
				fadh.deleteFiles(forRemove);
			}
			
			// Clearing the flag at the end of the first pass makes the loop body run exactly once.
			threadActive = false;
			}
		
		}
	}
	
	
	/**
	 * Resets every child of a group root to its unchecked icon and default color, and drops that
	 * group's criteria. Item data must be a LestTreeItemData.
	 */
	private void changeCheckIconParent(TreeItem item){
		
		LestTreeItemData ltid = (LestTreeItemData)item.getData();
		
		if(ltid.itemType.equals(ETreeItemType.TAGS)){
			
			for(TreeItem ti:item.getItems()){
				
				ti.setImage(new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_TAGS)));
				ti.setForeground(FFStyleParams.getInstance().getExplorerForegroundColor());				
				
			}
			
			
			criteriaMap.remove(ETreeItemType.TAG.toString());
			
			
		}else if(ltid.itemType.equals(ETreeItemType.RATING_ROOT)){
			
			for(TreeItem ti:item.getItems()){
				
				ti.setImage(new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
				ti.setForeground(FFStyleParams.getInstance().getExplorerForegroundColor());				
				
			}
			
			criteriaMap.remove(ETreeItemType.RATING.toString());
			
		}else if(ltid.itemType.equals(ETreeItemType.FILTER)){
			
			// Each filter child has its own criteria key, so each is removed separately, unlike
			// the single key of the other groups.
			for(TreeItem ti:item.getItems()){
				LestTreeItemData ltid2 = (LestTreeItemData)ti.getData();
				
				if(ltid2.itemType.equals(ETreeItemType.FILTER_IMAGES)){
					ti.setImage(new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_IMAGE)));
					criteriaMap.remove(ETreeItemType.FILTER_IMAGES.toString());
				}else if(ltid2.itemType.equals(ETreeItemType.FILTER_MUSIC)){ 
					ti.setImage(new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_MUSIC)));
					criteriaMap.remove(ETreeItemType.FILTER_MUSIC.toString());
				}else if(ltid2.itemType.equals(ETreeItemType.FILTER_DOCUMENTS)){ 
					ti.setImage(new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DOCUMENT)));
					criteriaMap.remove(ETreeItemType.FILTER_DOCUMENTS.toString());
				}else if(ltid2.itemType.equals(ETreeItemType.FILTER_VIDEOS)){ 
					ti.setImage(new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_VIDEO)));
					criteriaMap.remove(ETreeItemType.FILTER_VIDEOS.toString());
				}else if(ltid2.itemType.equals(ETreeItemType.FILTER_ARCHIVES)){ 
					ti.setImage(new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_COMPRESS)));
					criteriaMap.remove(ETreeItemType.FILTER_ARCHIVES.toString());
				}else if(ltid2.itemType.equals(ETreeItemType.FILTER_APPS)){ 
					ti.setImage(new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_APPS)));
					criteriaMap.remove(ETreeItemType.FILTER_APPS.toString());
				}else if(ltid2.itemType.equals(ETreeItemType.FILTER_SOURCECODE)){ 
					ti.setImage(new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_SOURCE)));
					criteriaMap.remove(ETreeItemType.FILTER_SOURCECODE.toString());
				}
				
				ti.setForeground(FFStyleParams.getInstance().getExplorerForegroundColor());				
			
				
			}
			
			
		}else if(ltid.itemType.equals(ETreeItemType.CATEGORIES_ROOT)){
			
			for(TreeItem ti:item.getItems()){
				
				ti.setImage(new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_CATEGORIES)));
				ti.setForeground(FFStyleParams.getInstance().getExplorerForegroundColor());	
								
				if(ti.getItems()!=null){
					setCategoriesIcon(ti.getItems());
				}
				
			}
			
			criteriaMap.remove(ETreeItemType.CATEGORIES.toString());
		}
		
		
	}
	
	/**
	 * Recurses so nested categories at any depth are reset.
	 */
	private void setCategoriesIcon(TreeItem[] items){
		
		for(TreeItem ti:items){			
			ti.setImage(new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_CATEGORIES)));
			ti.setForeground(FFStyleParams.getInstance().getExplorerForegroundColor());
			
			if(ti.getItems()!=null){
				setCategoriesIcon(ti.getItems());
			}
		}
		
	}
	
	/**
	 * Items without data are ignored. Types with no icon mapping keep their image, but the tree is
	 * still laid out.
	 */
	private void changeCheckIcon(TreeItem item,boolean status){
		
		LestTreeItemData ltid = (LestTreeItemData)item.getData();
		if(ltid==null){
			return;
		}
		
		
		Image image = null;
		if(ltid.itemType.equals(ETreeItemType.TAG)){
			image = new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_TAGS));
		}else if(ltid.itemType.equals(ETreeItemType.RATING)){
			image = new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING));
		}else if(ltid.itemType.equals(ETreeItemType.BOOKMARKS)){
			image = new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_BOOKMARKED));
		}else if(ltid.itemType.equals(ETreeItemType.CATEGORIES)){
			image = new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_CATEGORIES));
		}else if(ltid.itemType.equals(ETreeItemType.FILTER_IMAGES)){
			image = new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_IMAGE));
		}else if(ltid.itemType.equals(ETreeItemType.FILTER_MUSIC)){
			image = new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_MUSIC));
		}else if(ltid.itemType.equals(ETreeItemType.FILTER_DOCUMENTS)){
			image = new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DOCUMENT));
		}else if(ltid.itemType.equals(ETreeItemType.FILTER_SOURCECODE)){
			image = new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_SOURCE));
		}else if(ltid.itemType.equals(ETreeItemType.FILTER_APPS)){
			image = new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_APPS));
		}else if(ltid.itemType.equals(ETreeItemType.FILTER_VIDEOS)){
			image = new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_VIDEO));
		}else if(ltid.itemType.equals(ETreeItemType.FILTER_ARCHIVES)){
			image = new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_COMPRESS));
		}
		
		if(image!=null){
			if(status){
				
				// Draw the icon with a frame to mark the item as checked
				Image selectedImage = new Image(getDisplay(),16,16);
				Color color = FFStyleParams.getInstance().getTableSelectionForegroundColor();
				GC gc = new GC(selectedImage);
				gc.setLineWidth(2);
				gc.setForeground(color);
				gc.drawImage(image, 0, 0);
				// A 2-pixel frame drawn at (1,1) with size 14 runs along the edges of the 16x16
				// icon.
				gc.drawRectangle(1,1,14,14);				
							
				// The GC is disposed before the image is assigned, so drawing is complete when the
				// item shows it.
				gc.dispose();
				
			

				item.setImage(selectedImage);
				item.setForeground(FFStyleParams.getInstance().getTableSelectionForegroundColor());
			}else{
				item.setImage(image);
				item.setForeground(FFStyleParams.getInstance().getExplorerForegroundColor());
			}
			
		}
		
		
		tree.layout();
		
	}
	
	private void executeQuery(){
		
		LestCriteria lcAll = new LestCriteria();
		List<String> types = new ArrayList<String>();
		
		for(String key1:criteriaMap.keySet()){
			
			if(key1.equals(ETreeItemType.TAG.toString())){
				if(criteriaMap.get(key1).size()>0){
					String[] keywords = new String[criteriaMap.get(key1).size()];
					LestCriteria.LestCriteriaItem lci = lcAll.new LestCriteriaItem();
					int i =0;
				for(String key2:criteriaMap.get(key1).keySet()){
					keywords[i] = key2;
					i++;
				}
				lci.type = LestCriteria.TYPE_MULTI_OR;
				lci.field = "tags";
				lci.value = keywords;
				lci.operation = LestCriteria.OPERATION_LIKE;				
				
				lcAll.addCriteriaItem(lci);
				}
			}else if(key1.equals(ETreeItemType.RATING.toString())){
				if(criteriaMap.get(key1).size()>0){
				Integer[] keywords = new Integer[criteriaMap.get(key1).size()];
				LestCriteria.LestCriteriaItem lci = lcAll.new LestCriteriaItem();
				int i =0;
			for(String key2:criteriaMap.get(key1).keySet()){
				// Rating keys must be decimal integers, or Integer.valueOf throws
				// NumberFormatException.
				keywords[i] = Integer.valueOf(key2);
				i++;
			}
			lci.type = LestCriteria.TYPE_MULTI_OR;
			lci.field = "mark";
			lci.value = keywords;
			lci.operation = LestCriteria.OPERATION_EQUAL;
			
			
			lcAll.addCriteriaItem(lci);
			}
				
			}else if(key1.equals(ETreeItemType.CATEGORIES.toString())){
				if(criteriaMap.get(key1).size()>0){
					String[] keywords = new String[criteriaMap.get(key1).size()];
					LestCriteria.LestCriteriaItem lci = lcAll.new LestCriteriaItem();
					int i =0;
				for(String key2:criteriaMap.get(key1).keySet()){
					// For categories the stored value must be a LestCategory, and its name, not
					// the map key, is what gets queried.
					LestCategory lc = (LestCategory)criteriaMap.get(key1).get(key2);
					keywords[i] = lc.getName();
					i++;
				}
				lci.type = LestCriteria.TYPE_MULTI_OR;
				lci.field = "categories";
				lci.value = keywords;
				lci.operation = LestCriteria.OPERATION_EQUAL;
				
				lcAll.addCriteriaItem(lci);
				}
					
				}else if(key1.equals(ETreeItemType.BOOKMARKS.toString())){
					if(criteriaMap.get(key1).size()>0){
						String[] keywords = new String[criteriaMap.get(key1).size()];
						LestCriteria.LestCriteriaItem lci = lcAll.new LestCriteriaItem();
						int i =0;
					for(String key2:criteriaMap.get(key1).keySet()){						
					keywords[i] = key2;
					i++;
					
					}
					lci.type = LestCriteria.TYPE_SINGLE;
					lci.field = "bookmark";
					// Only the first key is used, and Boolean.valueOf yields true only for "true"
					// in any case. Any other key gives false.
					lci.value = Boolean.valueOf(keywords[0]);
					lci.operation = LestCriteria.OPERATION_EQUAL;
					
					lcAll.addCriteriaItem(lci);
					}						
					
					}else if(key1.equals(ETreeItemType.FILTER_IMAGES.toString())|| 
							 key1.equals(ETreeItemType.FILTER_MUSIC.toString())||
							 key1.equals(ETreeItemType.FILTER_DOCUMENTS.toString())||
							 key1.equals(ETreeItemType.FILTER_SOURCECODE.toString())||
							 key1.equals(ETreeItemType.FILTER_APPS.toString())||
							 key1.equals(ETreeItemType.FILTER_ARCHIVES.toString())||
							 key1.equals(ETreeItemType.FILTER_VIDEOS.toString())){
						if(criteriaMap.get(key1).size()>0){
					
							int i =0;
						for(String key2:criteriaMap.get(key1).keySet()){						
						types.add(key2);
						
						}							
						
					}						
			}
		}
		
		// The filter types are merged here into one "type" OR item after the loop, so picking
		// images and music matches either type rather than requiring both.
		if(!types.isEmpty()){			
			
			Object[] keywords = types.toArray();
			LestCriteria.LestCriteriaItem lci = lcAll.new LestCriteriaItem();
			lci.type = LestCriteria.TYPE_MULTI_OR;
			lci.field = "type";
			lci.value = keywords;
			lci.operation = LestCriteria.OPERATION_EQUAL;
			
			lcAll.addCriteriaItem(lci);
		}
		

		// Each group becomes one OR item, and all items are ANDed. Selecting two tags and one
		// rating matches files having either tag and that rating.
		lcAll.setMultyMode(LestCriteria.TYPE_MULTI_AND);
		
		
		if(!lcAll.getCriteriaItems().isEmpty()){
			List<LestFileAdapter> fileArray = new ArrayList<LestFileAdapter>();
			
			HashMap<String, String> pathMap = new HashMap<String, String>();
			
			// Both adapter classes are queried with the same criteria. Full results go in first
			// and win; a plain result is added only if its path was not already seen, so each path
			// appears once.
			List<LestFileAdapter> fileListCat2 = 
					LestEntityDb.getInstance().getEntities(lcAll, LestFileAdapterFull.class);

			fileArray.addAll(fileListCat2);
			
			for(LestFileAdapter lfaf:fileListCat2){
				pathMap.put(lfaf.getPath(), "");
			}
			
			List<LestFileAdapter> fileListCat3 = LestEntityDb.getInstance().getEntities(lcAll, LestFileAdapter.class);
			for(LestFileAdapter lfa :fileListCat3){
				if(!pathMap.containsKey(lfa.getPath())){
					fileArray.add(lfa);
				}
			}
			pathMap.clear();
			pathMap = null;
			
			// Sorting happens after merging, so the two query results end up interleaved by the
			// grid comparator rather than grouped by class.
			Collections.sort(fileArray, CalnoviaGridUtils.getInstance().getLestFileComparator());
			FileFreakConfigurer.getInstance().activeFolderView.setupFolder(fileArray,EGridComponentRole.ROLE_SEARCH_VIEW,getQueryText(lcAll.getCriteriaItems()));
			
			FileFreakConfigurer.getInstance().activeFolderView.setupQueryText(getQueryText(lcAll.getCriteriaItems()));
			FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
		}else{
			FileFreakConfigurer.getInstance().activeFolderView.setupFolder(new ArrayList<LestFileAdapter>(),EGridComponentRole.ROLE_SEARCH_VIEW,"");
			FileFreakConfigurer.getInstance().activeFolderView.setupQueryText("");
			FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
		}
		
		
	}
	
	private String getQueryText(List<LestCriteria.LestCriteriaItem> critItems){
		StringBuilder sb = new StringBuilder();
		
		for(LestCriteria.LestCriteriaItem lci:critItems){
			// Bookmark values are Boolean, not arrays, so they skip the Object[] cast below and
			// always print as true.
			if(lci.field.toUpperCase().trim().equals("BOOKMARK")){
				sb.append(lci.field.toUpperCase()).append(" : [ true ] ");
			}else{
				if(lci.field.toUpperCase().trim().equals("MARK")){
					sb.append("RATING").append(" : [ ");
				}else{
					sb.append(lci.field.toUpperCase()).append(" : [ ");
				}
				
				Object[] values = (Object[])lci.value;
				for(Object value:values){
					sb.append(value.toString()).append("  ");
				}
				// Each value is followed by two spaces, and the last pair is trimmed. Values {a,
				// b} for "tags" give "TAGS : [ a  b ]  ".
				sb.delete(sb.length()-2, sb.length());
				sb.append(" ]  ");
			}
		}		
		
		return sb.toString();
		
	}
	
	/**
	 * Builds a single criterion label such as "TAG : [ work ]".
	 */
	private String getQueryText(String type,String value){
		StringBuilder sb = new StringBuilder();
		sb.append(type).append(" : [ ").append(value).append(" ]");
		return sb.toString();
	}
	
	
	/**
	 * The worker runs without being joined and changes the given list in place, so callers see
	 * entries disappear later.
	 */
	private void checkExistance(List<LestFileAdapter> fileListAll){
		ChechExistWorker cew = new ChechExistWorker();
		cew.fileList = fileListAll;
		cew.start();
		
		
	}
	
	
	
	private void updateTreeItemRecords(final TreeItem tItem,int number){
		String text = tItem.getText();
		
		if(text.indexOf("[")!=-1){
			
			// Everything from the first "[" onward is replaced. "Music [3]" with 5 becomes "Music
			// [5]", and text without a bracket gets " [5]" appended.
			tItem.setText((tItem.getText().substring(0,text.indexOf("["))+"[" + number + "]"));
		}else{
			
			tItem.setText((tItem.getText()+ " [" + number + "]"));
		}
		
	}
	
	/**
	 * The scan runs on the UI thread via asyncExec and only until networkScanFinished is set.
	 * Exceptions thrown inside the Runnable happen later and are not caught by this try.
	 */
	private void getNetworkHosts(TreeItem domain){
		
		try{
			if(!networkScanFinished){
				Display.getDefault().asyncExec(new Runnable(){
					public void run(){
					LestNetworkUtil.getInstance().getHosts(instance);
				
				p2Network.setText("Network [SEARCHING...]");
				p6ShareDevices.setText("Share Devices [SEARCHING...]");
					}
				});
			}
								
			
		}catch(Exception err){
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
		
	}
	
	/**
	 * Unlike getNetworkHosts, this starts a new scan even after the first one has finished.
	 */
	public void getNetworkHostsRefresh(){		
		
		try{
			
				Display.getDefault().asyncExec(new Runnable(){
					public void run(){
					LestNetworkUtil.getInstance().getHosts(instance);				
				
				p2Network.setText("Network [SEARCHING...]");
				p6ShareDevices.setText("Share Devices [SEARCHING...]");
					}
				});				
			
								
			
		}catch(Exception err){
			
			LestLogger.getInstance().writeLog(err);
			
		}		
		
	}
		
	private void getDevices(TreeItem domain){
		
		try{
			if(!networkScanFinished){
				Display.getDefault().asyncExec(new Runnable(){
					public void run(){
					LestNetworkUtil.getInstance().getHosts(instance);				
				
				p2Network.setText("Network [SEARCHING...]");
				p6ShareDevices.setText("Share Devices [SEARCHING...]");
					}
				});
			}						
		}catch(Exception err){			
			LestLogger.getInstance().writeLog(err);			
		}
		
		
	}
	
	/**
	 * Unlike getDevices, this starts a new scan even after the first one has finished.
	 */
	public void getDevicesRefresh(){		
		
		try{			
				Display.getDefault().asyncExec(new Runnable(){
					public void run(){
					LestNetworkUtil.getInstance().getHosts(instance);				
				
				p2Network.setText("Network [SEARCHING...]");
				p6ShareDevices.setText("Share Devices [SEARCHING...]");
					}
				});				
									
		}catch(Exception err){			
			LestLogger.getInstance().writeLog(err);			
		}	
		
	}	
	
	
}
