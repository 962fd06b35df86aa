/*
 * Shows a file context menu for the grid when its mouse action runs, and installs a separate menu
 * on the table through setMenu. run makes sure the cell under the pointer is selected, throws away
 * the previous menu, and builds a fresh one with Open, Cut, Copy, Paste, Delete, Rename and
 * Properties. It then enables items from the current selection and clipboard and shows the menu.
 * Cut and Copy put the selected files on the clipboard and record which action it was in the
 * shared configurer; Paste hands a target to the file action coordinator together with the update
 * interface.
 */
package com.calnovia.filefreak.control.grid;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.nativecall.INativeSupport;
import com.calnovia.filefreak.utils.LestClipboardSupport;
import com.calnovia.filefreak.utils.LestLogger;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.selection.command.SelectCellCommand;
import org.eclipse.nebula.widgets.nattable.ui.action.IMouseAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

class CalnoviaPopupMenuAction implements IMouseAction {

	/**
	 * Replaced by a new Menu on every run, so the menu given to the constructor is disposed on
	 * first use.
	 */
	private Menu menu;
	private ICalnoviaViewInterface gridInterface;
	private IUpdateInterface updateInterface;
	
	public CalnoviaPopupMenuAction(Menu menu, ICalnoviaViewInterface gridInterface,
			IUpdateInterface updateInterface) {
		this.menu=menu;
		this.gridInterface=gridInterface;
		this.updateInterface=updateInterface;
	}

	@Override
	public void run(final NatTable natTable, MouseEvent event) {
		try{
			// The pointer position is mapped to a cell; if that cell is not already shown as
			// selected, it becomes the only selection, so the menu acts on the clicked row rather
			// than on an earlier selection.
			int columnPosition = natTable.getColumnPositionByX(event.x);
			int rowPosition = natTable.getRowPositionByY(event.y);
			ILayerCell cell = natTable.getCellByPosition(columnPosition, rowPosition);
			if(!cell.getDisplayMode().equals("SELECT")){
				SelectCellCommand sc=new SelectCellCommand(natTable, columnPosition, rowPosition, false, false);
				natTable.doCommand(sc);
			}
			
			// The old items and menu are disposed before a new menu is built, so menus do not pile
			// up on the table across clicks.
			MenuItem[] items = menu.getItems();
            for (int i = 0; i < items.length; i++) {
            	items[i].dispose();
            }
            menu.dispose();
            menu=new Menu(natTable);

      		MenuItem openItem = new MenuItem(menu, SWT.NONE);
			openItem.setText("Open");	
			openItem.addSelectionListener(new SelectionListener(){
				public void widgetDefaultSelected(SelectionEvent e) {				
				}
				public void widgetSelected(SelectionEvent e) {
					gridInterface.handleSelectionAction();
					
				}
            });
			new MenuItem(menu, SWT.SEPARATOR);
			
			MenuItem cutItem = new MenuItem(menu, SWT.NONE);
			cutItem.setText("Cut");	
			cutItem.addSelectionListener(new SelectionListener(){
				public void widgetDefaultSelected(SelectionEvent e) {				
				}
				public void widgetSelected(SelectionEvent e) {
					LestClipboardSupport.getInstance().saveObjectToClipboard(gridInterface.getSelectedElements(true));
					// Marks the clipboard contents as cut rather than copied for a later paste.
					FileFreakConfigurer.getInstance().selectedAction=EFileAction.ACTION_CUT;
				}
            });
			
			MenuItem copyItem = new MenuItem(menu, SWT.NONE);
			copyItem.setText("Copy");	
			copyItem.addSelectionListener(new SelectionListener(){
				public void widgetDefaultSelected(SelectionEvent e) {				
				}
				public void widgetSelected(SelectionEvent e) {
					LestClipboardSupport.getInstance().saveObjectToClipboard(gridInterface.getSelectedElements(true));
					FileFreakConfigurer.getInstance().selectedAction=EFileAction.ACTION_COPY;
				}
            });	

			MenuItem pasteItem = new MenuItem(menu, SWT.NONE);
			pasteItem.setText("Paste");
			pasteItem.addSelectionListener(new SelectionListener(){
				public void widgetDefaultSelected(SelectionEvent e) {				
				}
				public void widgetSelected(SelectionEvent e) {
					// no selection: paste into the open folder, otherwise into the first selected element
					if(gridInterface.getSelectedElements(true)==null || 
							gridInterface.getSelectedElements(true).size()==0 ){
						FileActionCoordinator.getInstance().completePasteAction(gridInterface.getOpenFolder(),
							updateInterface);
					}else{
						if(gridInterface.getSelectedElements(true)==null && 
								gridInterface.getSelectedElements(true).size()!=1 ){
							if(gridInterface.getSelectedElements(true)!=null || 
									gridInterface.getSelectedElements(true).size()>1 ){
								pasteItem.setEnabled(false);
							}
						}else{
							LestFileAdapter lfa=gridInterface.getSelectedElements(true).get(0);
							FileActionCoordinator.getInstance().completePasteAction(lfa,
								updateInterface);
						}
					}
				}
			});
			
			new MenuItem(menu, SWT.SEPARATOR);

			MenuItem delItem = new MenuItem(menu, SWT.NONE);
			delItem.setText("Delete");	
			delItem.addSelectionListener(new SelectionListener(){
				public void widgetDefaultSelected(SelectionEvent e) {				
				}
				public void widgetSelected(SelectionEvent e) {
					
					
				}
            });	
			
            MenuItem renameItem = new MenuItem(menu, SWT.NONE);
            renameItem.setText("Rename");	
            renameItem.addSelectionListener(new SelectionListener(){
				public void widgetDefaultSelected(SelectionEvent e) {				
				}
				public void widgetSelected(SelectionEvent e) {
					
					
				}
            });	
            new MenuItem(menu, SWT.SEPARATOR);
            
            MenuItem propItem = new MenuItem(menu, SWT.NONE);
            propItem.setText("Properties");	
            propItem.addSelectionListener(new SelectionListener(){
				public void widgetDefaultSelected(SelectionEvent e) {				
				}
				public void widgetSelected(SelectionEvent e) {
					
					
				}
            });	
            
            // With no selection, every item except Paste is disabled; Paste depends only on the
            // clipboard, below.
            if(gridInterface.getSelectedElements(true)==null || 
            		gridInterface.getSelectedElements(true)!=null &&
            		gridInterface.getSelectedElements(true).size()==0 ){
            	copyItem.setEnabled(false);
            	openItem.setEnabled(false);
            	cutItem.setEnabled(false);
            	delItem.setEnabled(false);
            	renameItem.setEnabled(false);
            	propItem.setEnabled(false);
        	}else{
        		copyItem.setEnabled(true);
            	openItem.setEnabled(true);
            	cutItem.setEnabled(true);
            	delItem.setEnabled(true);
            	renameItem.setEnabled(true);
            	propItem.setEnabled(true);
        	}
            
            // This runs after the block above, so Rename ends up enabled only when exactly one
            // element is selected.
            if(gridInterface.getSelectedElements(true)==null ||
            		gridInterface.getSelectedElements(true).size()!=1 ){
            	renameItem.setEnabled(false);
        	}else{
            	renameItem.setEnabled(true);
        	}

            if(LestClipboardSupport.getInstance().isClipboadrEmpty()){
            	pasteItem.setEnabled(false);
            }else{
            	pasteItem.setEnabled(true);
            }
            
            // Stores the NatTable event data on the menu under "natEventData" for code that reads
            // the menu.
            menu.setData("natEventData", event.data);
			menu.setVisible(true);
		}catch(Exception err){
			// Any failure while building or showing the menu is logged and not rethrown.
			LestLogger.getInstance().writeLog(err);
		}		
		
	}

	/**
	 * Attaches a second menu as the table's own menu and rebuilds its items each time it is shown,
	 * so Paste reflects the clipboard at that moment. The local menu hides the field, so this menu
	 * is separate from the one run builds.
	 */
	public void setMenu(NatTable natTable) {
		try{
			Menu menu=new Menu(natTable);
			natTable.setMenu(menu);
			menu.addMenuListener(new MenuAdapter() {
              public void menuShown(MenuEvent e) {
                  MenuItem[] items = menu.getItems();
                  for (int i = 0; i < items.length; i++) {
                     items[i].dispose();
                  }
                  INativeSupport nativeSupport=FileFreakConfigurer.getInstance().getNativeSupport();
				  // Native support is queried only when a folder is open.
				  if(gridInterface.getOpenFolder()!=null){
					  nativeSupport.getMenuItems(gridInterface.getOpenFolder().getPath());
				  }
                  MenuItem paItem = new MenuItem(menu, SWT.NONE);
                  paItem.setText("Paste");
      			  paItem.addSelectionListener(new SelectionListener(){
      					public void widgetDefaultSelected(SelectionEvent e) {				
      					}
      					public void widgetSelected(SelectionEvent e) {
      						// Paste goes into the open folder and does nothing when none is open.
      						if(gridInterface.getOpenFolder()!=null){
      							FileActionCoordinator.getInstance().completePasteAction(gridInterface.getOpenFolder(),
      								updateInterface);
      						}
      					}
                  });

                  if(LestClipboardSupport.getInstance().isClipboadrEmpty()){
                  	paItem.setEnabled(false);
                  }else{
                  	paItem.setEnabled(true);
                  }
              }
			});
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}

}
