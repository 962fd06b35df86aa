/*
 * Builds the grid's context menu each time it is shown. The previous Menu is torn down, a new one
 * is stored in action.menu, and the fixed entries are added right away on the UI thread. When
 * fewer than 100 objects are selected, their paths go to native support on the executor. The
 * returned entries are appended later through asyncExec, but only if that menu is still the
 * current one.
 */
package com.calnovia.filefreak.control.grid;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.nativecall.LestMenuItem;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.List;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

class ContentMenuShownListener extends MenuAdapter {

final CalnoviaContentMenuAction action;
private final NatTable natTable;
ContentMenuShownListener(CalnoviaContentMenuAction action, NatTable table){
	this.action = action;
	this.natTable = table;
}
  /**
   * Rebuilds the popup on every show: the old menu is disposed and a fresh Menu replaces the field.
   */
  public void menuShown(MenuEvent e) {
	  if (action.menu != null) {
		  MenuItem[] items = action.menu.getItems();
		  for (int i=0;i<items.length;i++) {
			  items[i].dispose();
		  }
		  action.menu.dispose();
	  }
	  action.menu = new Menu(natTable);
	  String[] paths = null;
	  // native menu entries are only requested for fewer than 100 selected items
	  if (action.updateInterface.getSelectedObjects(true).size() < 100) {
		  paths = new String[action.updateInterface.getSelectedObjects(true).size()];
		  for (int i=0;i<action.updateInterface.getSelectedObjects(true).size();i++) {
			  paths[i] = action.updateInterface.getSelectedObjects(true).get(i).getPath();
		  }
	  }	  
	  if (action.updateInterface.getSelectedObjects(true).size() < 100) {
		  final String[] paths2 = paths;
		  // Captured so the background task can later tell whether action.menu was replaced in the
		  // meantime.
		  final Menu menu = action.menu;
		  
		  action.executor.submit(()->{
			  try {
				  action.nativeSupport = FileFreakConfigurer.getInstance().getNativeSupport();
				  List<LestMenuItem> menuItems = action.nativeSupport.getMenuItems(paths2);

				  Display.getDefault().asyncExec(new Runnable() {

					@Override
					public void run() {
						// A later show may have replaced or disposed this menu before the native
						// lookup finished; adding items to it then would touch a stale or disposed
						// widget.
						if (menu != action.menu || menu.isDisposed()) {
							return;
						}
						try {
							  action.addSubMenuForResult(menu, menuItems, paths2);
						} catch (Exception err) {
							LestLogger.getInstance().writeLog(err);
						}					
					}});
			  } catch (Exception err) {
				  LestLogger.getInstance().writeLog(err);
			  }

		  	  });  
	  }
	  action.addPreviewMenuItem(action.menu); 
	  action.addSubMenuForCustom(action.menu);
	  action.addSeparator(action.menu);
	  action.addLatestMenuItem(action.menu); 
	  action.addSeparator(action.menu); 

	  // The menu becomes visible before the native entries arrive; those appear once the asyncExec
	  // runnable runs after this method returns.
	  action.menu.setVisible(true);
  }
}
