/*
 * Refills the virtual desktop's reused popup each time it shows. Paths come from the selected
 * objects, else the open folder, else they stay null. If the object from getSelectedObject is
 * described as a web link, note, code snippet or task, only custom and special entries are added.
 * Otherwise native entries are fetched on the executor and appended later via asyncExec. They
 * follow the preview, custom, separator, latest and special entries added right away.
 */
package com.calnovia.filefreak.control.grid;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.nativecall.LestMenuItem;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.vdesktop.EDragFigureType;

import java.util.List;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;

class VDeskMenuShownListener extends MenuAdapter {

final CalnoviaContentMenuAction action;
VDeskMenuShownListener(CalnoviaContentMenuAction action){
	this.action = action;
}
  public void menuShown(MenuEvent e) {
	  MenuItem[] items = action.menuVDesk.getItems();
	  for (int i=0;i<items.length;i++) {
		  items[i].dispose();
	  }
	  String[] paths = null;
	  if (action.updateInterface.getSelectedObjects(true).size() > 0) {
		  paths = new String[action.updateInterface.getSelectedObjects(true).size()];
		  for (int i=0;i<action.updateInterface.getSelectedObjects(true).size();i++) {
			  // A null selection leaves a null slot, so paths can hold null entries.
			  if (action.updateInterface.getSelectedObjects(true).get(i) != null) {
				  paths[i] = action.updateInterface.getSelectedObjects(true).get(i).getPath();
			  }
		  }
	  } else if (action.updateInterface.getOpenFolder() != null) {
		  paths = new String[1];
		  paths[0] = action.updateInterface.getOpenFolder().getPath();				  
	  }

	  // Copied into a final local because the lambda below can only capture effectively final
	  // variables, and paths is reassigned above.
	  final String[] paths2 = paths;	  

	  LestFileAdapter lfa = action.updateInterface.getSelectedObject();
	  // web links, notes, code snippets and tasks get no native shell menu
	  if (lfa != null && lfa.getDescription() != null &&
			  (lfa.getDescription().equals(EDragFigureType.WEB_LINK_TYPE.toString()) ||
					  lfa.getDescription().equals(EDragFigureType.NOTE_TYPE.toString()) ||
					  lfa.getDescription().equals(EDragFigureType.CODE_SNIPPET.toString()) ||
					  lfa.getDescription().equals(EDragFigureType.TASK.toString()))) {
		  // These types still receive the paths but skip the native lookup entirely.
		  action.addSubMenuForCustomVDesktop(action.menuVDesk, paths);
		  action.addSeparator(action.menuVDesk);
		  action.addVDeskSpecialMenu(action.menuVDesk);
	  } else {
		  action.executor.submit(()->{
				  action.nativeSupport = FileFreakConfigurer.getInstance().getNativeSupport();
				  List<LestMenuItem> menuItems = action.nativeSupport.getMenuItems(paths2);

				  Display.getDefault().asyncExec(new Runnable() {

					@Override
					public void run() {
						try {
							  action.addSubMenuForResult(action.menuVDesk, menuItems, paths2);
						} catch (Exception err) {
							LestLogger.getInstance().writeLog(err);
						}					
					}});

		  	  });  
		  
		  action.addPreviewMenuItem(action.menuVDesk);
		  action.addSubMenuForCustomVDesktop(action.menuVDesk, paths);
		  action.addSeparator(action.menuVDesk);
		  action.addLatestMenuItem(action.menuVDesk); 
		  // Special entries come last among the synchronous ones in both branches.
		  action.addVDeskSpecialMenu(action.menuVDesk);
	  }  
  }
}
