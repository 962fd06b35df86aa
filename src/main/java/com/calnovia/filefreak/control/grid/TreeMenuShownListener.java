/*
 * Refills the tree's reused popup whenever it shows, choosing entries by the type stored as data
 * on the first selected tree item. Drive and folder items get preview, custom and latest entries
 * at once, plus native entries that are fetched on the executor and appended through asyncExec. A
 * network host instead queries native entries synchronously on the UI thread. Each other listed
 * type gets its own submenu. With no selection, null data or an unlisted type, the menu stays
 * empty.
 */
package com.calnovia.filefreak.control.grid;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.component.ETreeItemType;
import com.calnovia.filefreak.component.LestTreeItemData;
import com.calnovia.filefreak.nativecall.LestMenuItem;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.List;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

class TreeMenuShownListener extends MenuAdapter {

final CalnoviaContentMenuAction action;
private final Tree tree;
TreeMenuShownListener(CalnoviaContentMenuAction action, Tree tree){
	this.action = action;
	this.tree = tree;
}
  public void menuShown(MenuEvent e) {
	  MenuItem[] items = action.menuTree.getItems();
	  for (int i=0;i<items.length;i++) {
		  items[i].dispose();
	  }
	  // Only the first selected item decides the menu, even when several are selected.
	  TreeItem[] tItems = tree.getSelection();
	  if (tItems.length > 0) {
		  LestTreeItemData ltd = (LestTreeItemData) tItems[0].getData();
		  if (ltd != null && (ltd.itemType == ETreeItemType.DRIVE
				  || ltd.itemType == ETreeItemType.FOLDER)) {
				  String[] paths = null;
				  // Paths come from the view's selected objects, not from the tree selection; with
				  // none, only the open folder is used. Unlike the grid and gallery listeners, no
				  // 100-object limit applies here.
				  if (action.updateInterface.getSelectedObjects(true).size() > 0) {
					  paths = new String[action.updateInterface.getSelectedObjects(true).size()];
					  for (int i=0;i<action.updateInterface.getSelectedObjects(true).size();i++) {
						  paths[i] = action.updateInterface.getSelectedObjects(true).get(i).getPath();
					  }
				  } else {
					  paths = new String[1];
					  paths[0] = action.updateInterface.getOpenFolder().getPath();    				  
				  }
				  final String[] paths2 = paths;
				  // Preview is added before the task is submitted; the custom, separator and
				  // latest entries follow on the UI thread, all ahead of the native entries.
				  action.addPreviewMenuItem(action.menuTree); 

				  action.executor.submit(()->{

						  action.nativeSupport = FileFreakConfigurer.getInstance().getNativeSupport();
						  List<LestMenuItem> menuItems = action.nativeSupport.getMenuItems(paths2);
						  

						  Display.getDefault().asyncExec(new Runnable() {

							@Override
							public void run() {
								try {
									  action.addSubMenuForResult(action.menuTree, menuItems, paths2);
								} catch (Exception err) {
									LestLogger.getInstance().writeLog(err);
								}					
							}});

				  	  });  
				  action.addSubMenuForCustom(action.menuTree);
				  action.addSeparator(action.menuTree);
				  action.addLatestMenuItem(action.menuTree);
		  } else if (ltd != null && ltd.itemType == ETreeItemType.NETWORK) {
			  action.addSubmenuForNetwork(action.menuTree);
    	  } else if (ltd != null && ltd.itemType == ETreeItemType.NETWORK_HOST) {
    		  // With nothing selected, a network host gets no entries at all.
    		  if (action.updateInterface.getSelectedObjects(true).size() > 0) {
				  String[] paths = null;
				  paths = new String[action.updateInterface.getSelectedObjects(true).size()];
				  for (int i=0;i<action.updateInterface.getSelectedObjects(true).size();i++) {
					  paths[i] = action.updateInterface.getSelectedObjects(true).get(i).getPath();
				  }
				  // Here the native lookup blocks the UI thread, and native entries are added
				  // before the network-instance submenu.
				  action.nativeSupport = FileFreakConfigurer.getInstance().getNativeSupport();

				  List<LestMenuItem> menuItems = action.nativeSupport.getMenuItems(paths);
				  action.addSubMenuForResult(action.menuTree, menuItems, paths);
				  
	    		  action.addSubmenuForNetworkInstance(action.menuTree, paths);
    		  }
    	  } else if (ltd != null && ltd.itemType == ETreeItemType.VIRTUAL_DESKTOP) {
    		  action.addSubmenuForVDesktop(action.menuTree); 
    	  } else if (ltd != null && ltd.itemType == ETreeItemType.VIRTUAL_DESKTOP_INSTANCE) {
    		  // This branch alone passes the tree item itself rather than a menu-only call or
    		  // paths.
    		  action.addSubmenuForVDesktopInstance(action.menuTree, tItems[0]);
    	  } else if (ltd != null && ltd.itemType == ETreeItemType.CATEGORIES) {
    		  action.addSubmenuForCategory(action.menuTree); 
    	  } else if (ltd != null && ltd.itemType == ETreeItemType.TAGS) {
    		  action.addSubmenuForTagParent(action.menuTree);    		  
    	  } else if (ltd != null && ltd.itemType == ETreeItemType.TAG) {
    		  action.addSubmenuForTag(action.menuTree);
    	  } else if (ltd != null && ltd.itemType == ETreeItemType.SHARE_DEVICES) {
    		  action.addSubmenuForMobileRoot(action.menuTree); 
    	  } else if (ltd != null && ltd.itemType == ETreeItemType.SHARE_DEVICES_ITEM) {
    		  action.addSubmenuForMobileInstance(action.menuTree);
    	  }	    	  
	  }
  }
}
