/*
 * Refills the gallery's reused popup each time it shows. Existing items are disposed, then
 * preview, custom, separator and latest entries are added on the UI thread. When fewer than 100
 * objects are selected, native entries are fetched on the executor for their paths, or for the
 * open folder when nothing is selected. Those entries are appended later via asyncExec.
 */
package com.calnovia.filefreak.control.grid;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.nativecall.LestMenuItem;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.List;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;

class GalleryMenuShownListener extends MenuAdapter {

final CalnoviaContentMenuAction action;
GalleryMenuShownListener(CalnoviaContentMenuAction action){
	this.action = action;
}
  public void menuShown(MenuEvent e) {
	  // Unlike the grid listener, the Menu object itself is kept; only its items are cleared.
	  MenuItem[] items = action.menuGallery.getItems();
	  for (int i=0;i<items.length;i++) {
		  items[i].dispose();
	  }
	  String[] paths = null;
	  if (action.updateInterface.getSelectedObjects(true).size() < 100) {
		  if (action.updateInterface.getSelectedObjects(true).size() > 0) {
			  paths = new String[action.updateInterface.getSelectedObjects(true).size()];
			  for (int i=0;i<action.updateInterface.getSelectedObjects(true).size();i++) {
				  paths[i] = action.updateInterface.getSelectedObjects(true).get(i).getPath();
			  }
		  } else {
			  // nothing selected: use the open folder
			  paths = new String[1];
			  paths[0] = action.updateInterface.getOpenFolder().getPath();
		  }
	  }	  
	  if (action.updateInterface.getSelectedObjects(true).size() < 100) {
		  final String[] paths2 = paths;
		  
		  action.executor.submit(()->{
				  action.nativeSupport = FileFreakConfigurer.getInstance().getNativeSupport();
				  List<LestMenuItem> menuItems = action.nativeSupport.getMenuItems(paths2);

				  Display.getDefault().asyncExec(new Runnable() {

					@Override
					public void run() {
						try {
							  // This runs only after menuShown has returned, so the synchronous
							  // entries below are already in menuGallery when the native ones are
							  // added.
							  action.addSubMenuForResult(action.menuGallery, menuItems, paths2);
						} catch (Exception err) {
							LestLogger.getInstance().writeLog(err);
						}					
					}});

		  	  }); 
	  }
	  action.addPreviewMenuItem(action.menuGallery); 
	  action.addSubMenuForCustom(action.menuGallery);
	  action.addSeparator(action.menuGallery);
	  action.addLatestMenuItem(action.menuGallery); 
  }
}
