/*
 * Builds the right-click menus for a file browser's table, gallery, combo box, folder tree and
 * virtual desktop views. One instance is tied to an IUpdateInterface, and the menus read its
 * selection, open folder and grid config. The set* methods bind an SWT menu to a widget. menuSow
 * and showMenuForGallery each throw away the previous pop-up, add this class's own items at once
 * and show the new menu, while a single background thread asks the native support layer for the
 * shell's items and posts them back to the UI thread with asyncExec. addSubMenuForResult filters
 * those native items and remembers the native Properties entry, whose caption addLatestMenuItem
 * later reuses. Click handlers pass the real work to FileActionCoordinator, FileFreakConfigurer,
 * the clipboard helper or casts of updateInterface to its concrete component types.
 */
package com.calnovia.filefreak.control.grid;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.component.FolderTreeComponent;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.dialog.FilePreviewNewDialog;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.nativecall.INativeSupport;
import com.calnovia.filefreak.nativecall.LestMenuItem;
import com.calnovia.filefreak.utils.LestClipboardSupport;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.vdesktop.EDragFigureType;
import com.calnovia.filefreak.vdesktop.LestDragFigure;
import com.calnovia.filefreak.vdesktop.LestRootFigure;
import com.calnovia.filefreak.vdesktop.VDeskComposite;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.nebula.widgets.gallery.Gallery;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.selection.command.SelectCellCommand;
import org.eclipse.nebula.widgets.nattable.ui.action.IMouseAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Implements NatTable's IMouseAction, but run only adjusts the table selection; the menus
 * themselves come from the builder methods below.
 */
public class CalnoviaContentMenuAction implements IMouseAction {
	Menu menu;
	/**
	 * Both setMenu and setMenuComposite assign this field, and the composite listener reads the
	 * field at each showing, so that listener works on whichever menu was assigned last.
	 */
	private Menu menuBlank;
	/**
	 * showMenuForGallery binds this menu to the gallery again each time, while it shows a separate
	 * pop-up of its own.
	 */
	Menu menuGallery;
	Menu menuTree;
	private Menu menuCombo;
	Menu menuVDesk;
	/**
	 * Written by the background task in menuSow and showMenuForGallery and by the combo listener,
	 * then read by the native item handlers when they are clicked. Each handler uses whatever
	 * instance was stored last.
	 */
	INativeSupport nativeSupport;
	IUpdateInterface updateInterface;
	/**
	 * Upper-case captions of native shell items that addSubMenuForResult drops, because this class
	 * offers its own version. Only the keys are consulted.
	 */
	private HashMap<String, String> customCommands;
	/**
	 * The native item whose trimmed, upper-cased caption is PROPERTIES. It is kept across menus
	 * and stays null until a native fetch returns such an item. addLatestMenuItem shows its
	 * caption in place of the default.
	 */
	private LestMenuItem latsetMenuItem;
	private final String latsetMenuItemString = "PROPERTIES";
	private String newName = "New Folder";
	/**
	 * A single worker thread, so native menu queries run one after another in the order they were
	 * submitted. A slow query delays the native items of every menu queued behind it.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();
	private long lastRun;
	/**
	 * The table and gallery pop-ups share this one slot, so opening either one disposes the last
	 * pop-up of the other.
	 */
	private Menu lastPopupMenu;
	
	/**
	 * Stores the target view and fills customCommands. The keys are upper-case because
	 * addSubMenuForResult compares them with trimmed, upper-cased native captions; for example, a
	 * native " Cut " becomes CUT and is skipped.
	 */
	public CalnoviaContentMenuAction(Menu menu, IUpdateInterface updateInterface) {
        this.menu = menu;
        this.updateInterface = updateInterface;
        this.customCommands = new HashMap<String, String>();
        this.customCommands.put("CUT", "Cut");
  		this.customCommands.put("COPY", "Copy");
  		this.customCommands.put("PASTE", "Paste");
  		this.customCommands.put("DELETE", "Delete");
  		this.customCommands.put("RENAME", "Rename");
  		this.customCommands.put("NEW FOLDER", "New Folder");
  		this.customCommands.put("SEND TO", "Send To");
    }
	
	@Override
	public void run(NatTable natTable, MouseEvent event) {
	    // Supports right-clicks: if the cell under the pointer is not already shown as selected,
	    // it is selected on its own (no shift or control modifier), so the menu that follows acts
	    // on the clicked row.
	    try {
		    lastRun = Calendar.getInstance().getTimeInMillis();
		    ILayerCell cell;
			// Pixel coordinates become column and row positions. If no cell is found there, the
			// getDisplayMode call below throws and the catch logs it.
			int columnPosition = natTable.getColumnPositionByX(event.x);
			int rowPosition = natTable.getRowPositionByY(event.y);
			cell = natTable.getCellByPosition(columnPosition, rowPosition);
			// Display mode SELECT means the cell is already part of the selection. Selecting it
			// again without modifiers would drop a multi-row selection before the menu could act
			// on it.
			if(!cell.getDisplayMode().equals("SELECT")) {
				natTable.doCommand(new SelectCellCommand(natTable, columnPosition,	rowPosition, false, false));
			}			
	    }
		catch (Exception err) {
			// As in the other methods here, errors are logged and swallowed, so a failing step
			// leaves a partly built menu instead of an exception.
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Table menu. Each showing builds and shows a fresh pop-up, with native items added later.
	 */
	public void setMenu(NatTable natTable) {
	    try {
			this.menuBlank = new Menu(natTable);
			natTable.setMenu(menuBlank);
			menuBlank.addMenuListener(new ContentMenuShownListener(this, natTable));
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}		
	}
	
	public void menuSow(NatTable natTable) {
		try {
			// Disposing the previous pop-up also frees its items and submenus. Each showing then
			// builds a fresh Menu on the table, so it starts empty.
			if(lastPopupMenu != null && !lastPopupMenu.isDisposed())
				lastPopupMenu.dispose();
			Menu menu = new Menu(natTable);
			lastPopupMenu = menu;
			String[]  paths = null;
			// Native items are requested only when fewer than 100 objects are selected. At 100 or
			// more, paths stays null, no background query is made, and the menu holds only this
			// class's items. With an empty selection, paths is a zero-length array.
			if(this.updateInterface.getSelectedObjects(true).size()<100) {
				paths = new String[this.updateInterface.getSelectedObjects(true).size()];
				// The selection list is fetched again on every use. The loop assumes the list
				// keeps its size while it is copied.
				for (int i=0; i<this.updateInterface.getSelectedObjects(true).size(); i++) {
					paths[i] = this.updateInterface.getSelectedObjects(true).get(i).getPath(); 
				}
			}

			if(this.updateInterface.getSelectedObjects(true).size()<100) {
				// Copied into an effectively final local so that the lambda can capture it.
				final String[]  paths2 = paths;
				// The native query runs on the executor thread so the UI thread is not held up.
				// Its result comes back through asyncExec because SWT widgets may only be touched
				// on the UI thread. The runnable runs after this method returns, so native items
				// are appended after the closing separator added below.
				executor.submit(() -> {
					nativeSupport = FileFreakConfigurer.getInstance().
							getNativeSupport();
					List<LestMenuItem> menuItems = nativeSupport.getMenuItems(paths2);
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							// menu is the local pop-up captured when it was created. If a newer
							// showing has disposed it in the meantime, creating the first item
							// fails and addSubMenuForResult logs the error.
							addSubMenuForResult(menu, menuItems, paths2);
						}
					});
				});
			}
			// The items added at once come in this order: open and preview, the custom block, a
			// separator, the Properties item, and a closing separator that divides them from the
			// native items appended later.
			addPreviewMenuItem(menu);
			addSubMenuForCustom(menu);
			addSeparator(menu);
			// This runs before this call's native result arrives, so the caption it picks comes
			// from latsetMenuItem as set by an earlier fetch, or the default if there has been
			// none.
			addLatestMenuItem(menu);
			addSeparator(menu);
			 		    
	 		menu.setVisible(true);
	 		// Clears the view's shift-pressed flag once the menu has been shown.
	 		this.updateInterface.setShiftPressed(false);
		}
		catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Blank-area menu bound to a plain composite, rebuilt on every showing without native items.
	 */
	public void setMenuComposite(Composite compMain) {
	    try {
			menuBlank = new Menu(compMain);
			compMain.setMenu(menuBlank);
					
			menuBlank.addMenuListener(new MenuAdapter() {
				public void menuShown(MenuEvent e) {
				   // The same menuBlank object is reused, so the items from the previous showing
				   // are disposed before the menu is filled again.
				   MenuItem[] items = menuBlank.getItems();
	     		   for (int i = 0; i < items.length; i++){
	     			   items[i].dispose();
	     		   }		     		   
		     	   final String[] paths = {updateInterface.getOpenFolder().getPath()}; 
		     	   // Unlike the table and gallery menus, this one fetches no native items and adds
		     	   // no separator after the Properties item.
		     	   addPreviewMenuItem(menuBlank);
		     	   addSubMenuForCustom(menuBlank);
		     	   addSeparator(menuBlank);
		     	   addLatestMenuItem(menuBlank);
				}
			});	
	    }
		catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Gallery menu, rebuilt on every showing, with native items added later.
	 */
	public void setMenuForGallery(Gallery gallery) {
	    try {
			menuGallery = new Menu(gallery);
			gallery.setMenu(menuGallery);
					
			menuGallery.addMenuListener(new GalleryMenuShownListener(this));
	    }
		catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	public void showMenuForGallery(Gallery gallery) {
	    try {
			// Same disposal as in menuSow; the gallery and table pop-ups share lastPopupMenu.
			if(lastPopupMenu != null && !lastPopupMenu.isDisposed())
				lastPopupMenu.dispose();
			Menu menu = new Menu(gallery);
			lastPopupMenu = menu;
			gallery.setMenu(menuGallery);
			String[]  paths = null;

			// Differs from menuSow in one way: with nothing selected, the open folder's path
			// becomes the only path, so native items refer to the folder itself. For example, no
			// selection while C:\docs is open gives paths of {"C:\docs"}. At 100 or more selected,
			// paths stays null and no query runs.
			if(this.updateInterface.getSelectedObjects(true).size()<100) {
				if(this.updateInterface.getSelectedObjects(true).size()>0) {
					paths = new String[this.updateInterface.getSelectedObjects(true).size()];
					for (int i=0; i<this.updateInterface.getSelectedObjects(true).size(); i++) {
						paths[i] = this.updateInterface.getSelectedObjects(true).get(i).getPath(); 
					}
				} else {
					paths = new String[1];
					paths[0] = updateInterface.getOpenFolder().getPath();
				}
			}

			if(this.updateInterface.getSelectedObjects(true).size()<100) {
				final String[]  paths2 = paths;
				// The same background query and asyncExec hand-back as in menuSow, so native items
				// end up after the Properties item.
				executor.submit(() -> {
					nativeSupport = FileFreakConfigurer.getInstance().
							getNativeSupport();
					List<LestMenuItem> menuItems = nativeSupport.getMenuItems(paths2);
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							addSubMenuForResult(menu, menuItems, paths2);
						}
					});
				});
			}
			// The same order of items as in menuSow, without the closing separator.
			addPreviewMenuItem(menu);
			addSubMenuForCustom(menu);
			addSeparator(menu);
			addLatestMenuItem(menu);

	 		menu.setVisible(true);
	 		this.updateInterface.setShiftPressed(false);
		}
		catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	public void setMenuForTree(Tree tree) {
	    try {
			this.menuTree = new Menu(tree);
			tree.setMenu(this.menuTree);
			this.menuTree.addMenuListener(new TreeMenuShownListener(this, tree));
	    }
		catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	public void setMenuForCombo(CCombo combo) {
	    try {
			menuCombo = new Menu(combo);
			combo.setMenu(menuCombo);
					
			menuCombo.addMenuListener(new MenuAdapter() {
				public void menuShown(MenuEvent e) {
				   // The combo's single menu is reused, so its old items are disposed first.
				   MenuItem[] items = menuCombo.getItems();
	     		   for (int i = 0; i < items.length; i++){
	     			   items[i].dispose();
	     		   }
	     		   
	     		   String[] paths = null;
	  				// With an empty selection the open folder's path is used, as in the gallery
	  				// menu.
	  				if(updateInterface.getSelectedObjects(true).size()>0) {
						paths = new String[updateInterface.getSelectedObjects(true).size()];
						for (int i=0; i<updateInterface.getSelectedObjects(true).size(); i++) {
							paths[i] = updateInterface.getSelectedObjects(true).get(i).getPath(); 
						}
	  				} else {
	  				  paths = new String[1];
	  				  paths[0] = updateInterface.getOpenFolder().getPath();
	  				}	  				
	  				// Here the native query runs at once on the UI thread, with no 100-item limit.
	  				// Native items therefore sit between the preview block and the custom block
	  				// instead of arriving at the end, and a slow query delays the menu.
	  				nativeSupport = FileFreakConfigurer.getInstance().
								getNativeSupport();
	  				List<LestMenuItem> menuItems = nativeSupport.getMenuItems(paths);
	  				addPreviewMenuItem(menuCombo);
	  				addSubMenuForResult(menuCombo, menuItems, paths);
	  				addSubMenuForCustom(menuCombo);
	  				addSeparator(menuCombo);
	  				addLatestMenuItem(menuCombo);
				}
			});	
	    }
		catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Binds a menu to the virtual desktop canvas. It offers actions on the selected figures.
	 */
	public void setMenuForVDesk(Canvas vDeskCanvas) {
	    try {
			this.menuVDesk = new Menu(vDeskCanvas);
			vDeskCanvas.setMenu(menuVDesk);
					
			this.menuVDesk.addMenuListener(new VDeskMenuShownListener(this));
	    }
		catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	 
	
	/**
	 * Builds the file actions for the virtual desktop canvas. It assumes updateInterface is a
	 * VDeskComposite for Paste, Delete and Duplicate.
	 */
	final void addSubMenuForCustomVDesktop(final Menu menu, final String[] paths) {
		try {
			 // showAll stays false only when the selected object's description names a web link,
			 // note, code snippet or task figure. For those, Copy and Open in Origin Folder are
			 // left out, while Paste, Delete and Duplicate still apply.
			 boolean showAll = false;
			 LestFileAdapter lfa = updateInterface.getSelectedObject();
			 if(lfa!=null && lfa.getDescription()!=null && (lfa.getDescription().equals(EDragFigureType.WEB_LINK_TYPE.toString()) || 
					 lfa.getDescription().equals(EDragFigureType.NOTE_TYPE.toString()) ||
					 lfa.getDescription().equals(EDragFigureType.CODE_SNIPPET.toString()) ||
					 lfa.getDescription().equals(EDragFigureType.TASK.toString()))) {
				 
			 } else {
				 showAll = true;
			 }
			 // This unbraced if guards the whole if statement that follows. paths must not be
			 // null, or paths.length throws and the catch logs it, leaving only the items added so
			 // far. Only the first path is checked for being a root.
			 if(showAll)
			 if(updateInterface.getSelectedObjects(true).size()>0 && paths.length > 0 && !isItRoot(paths[0])) {
		   			MenuItem newItemCopy = new MenuItem(menu, SWT.NONE);
		   			newItemCopy.setText("Copy");
		   			newItemCopy.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent event) {}
						public void widgetSelected(SelectionEvent event) {
					  		// The action flag is global state on the configurer, shared with the
					  		// Cut and Copy items built in addSubMenuForCustom.
					  		LestClipboardSupport.getInstance().saveObjectToClipboard(updateInterface.getSelectedObjects(true));
					  		FileFreakConfigurer.getInstance().selectedAction = EFileAction.ACTION_COPY;
						}
					});
		   	 } 
			// Paste depends only on the clipboard helper holding something, not on the selection,
			// and leaves the work to the desktop composite.
			if(!LestClipboardSupport.getInstance().isClipboadrEmpty()) {
				final MenuItem newItemPaste = new MenuItem(menu, SWT.NONE);
				newItemPaste.setText("Paste");
				newItemPaste.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent event) {}
					public void widgetSelected(SelectionEvent event) {
						((VDeskComposite)updateInterface).handlePasteAction();
					}
				});
			}
			 
			// Delete and Duplicate appear for every figure type, including the types that hide
			// Copy.
			if(updateInterface.getSelectedObjects(true).size()>0 && paths.length > 0 && !isItRoot(paths[0])) {
			   new MenuItem(menu, SWT.SEPARATOR);
			   
  			   MenuItem newItemDelete = new MenuItem(menu, SWT.NONE);
  			   newItemDelete.setText("Delete [move to trash]");
  			   newItemDelete.addSelectionListener(new SelectionListener() {
     				public void widgetDefaultSelected(SelectionEvent event) {}
     				public void widgetSelected(SelectionEvent event) {
     					((VDeskComposite)updateInterface).deleteSelectedItems();
     				}
     			});

  			   MenuItem newItemDuplicate = new MenuItem(menu, SWT.NONE);
  			   newItemDuplicate.setText("Duplicate items");
  			   newItemDuplicate.addSelectionListener(new SelectionListener() {
       				public void widgetDefaultSelected(SelectionEvent event) {}
       				public void widgetSelected(SelectionEvent event) {
       					((VDeskComposite)updateInterface).duplicateSelectedItems();
       				}
       			 });
			}
			
			if(showAll)
			if(updateInterface.getSelectedObjects(true).size()>0 && paths.length > 0 && !isItRoot(paths[0])) {
				MenuItem newItemOpenOrigin = new MenuItem(menu, SWT.NONE);
				newItemOpenOrigin.setText("Open in Origin Folder");
				newItemOpenOrigin.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent event) {}
					public void widgetSelected(SelectionEvent event) {
					   LestFileAdapter lfa = updateInterface.getSelectedObject();
					   if(lfa!=null) {
						   if(lfa.getDescription()!=null && (lfa.getDescription().equals("WEBLINK") || lfa.getDescription().equals("NOTE")) ) {
							   return;
						   }
						   // A file is replaced by its parent folder's entry, so C:\docs\a.txt
						   // opens C:\docs. A directory is opened as it is.
						   if(!lfa.isDirectory()) {
							   // get parent
							   Path lfaPath = Paths.get(lfa.getPath());
							   lfa = LestFile.getInstance().getLestFileForPath(lfaPath.getParent(), true);
						   }
						   // Loads the folder into the active folder view, then moves focus to
						   // that view.
						   FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfa, EGridComponentRole.ROLE_FOLDER_VIEW);
						   FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
					   }
					}
				});
			}
	  } catch (Exception err) {
		   LestLogger.getInstance().writeLog(err);
	  }
	}
	
	/**
	 * Actions for the virtual desktop root node. The backup, restore and import items assume
	 * updateInterface is a FolderTreeComponent.
	 */
	final void addSubmenuForVDesktop(Menu menu) {
		try {
			MenuItem newItem = new MenuItem(menu, SWT.NONE);
			newItem.setText("New Virtual Desktop");
			newItem.addSelectionListener(new SelectionListener() {
  			public void widgetDefaultSelected(SelectionEvent event) {}
  			public void widgetSelected(SelectionEvent event) {
	  			 updateInterface.newVirtualDesktop();
  			}
			 });			 

			 MenuItem newItemBackup = new MenuItem(menu, SWT.NONE);
			 newItemBackup.setText("Backup virtual desktop");
			 newItemBackup.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {}
				public void widgetSelected(SelectionEvent event) {
					 ((FolderTreeComponent)updateInterface).backupVirtualDesktop();
				}
			 });
			
			 MenuItem newItemRestore = new MenuItem(menu, SWT.NONE);
			 newItemRestore.setText("Restore virtual desktop");
			 newItemRestore.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {}
				public void widgetSelected(SelectionEvent event) {
					 ((FolderTreeComponent)updateInterface).restoreVirtualDesktop();
				}
			});
			
			 MenuItem newItemImport = new MenuItem(menu, SWT.NONE);
			 newItemImport.setText("Import virtual desktop page");
			 newItemImport.addSelectionListener(new SelectionListener() {
				 public void widgetDefaultSelected(SelectionEvent event) {}
				 public void widgetSelected(SelectionEvent event) {
					 ((FolderTreeComponent)updateInterface).importVirtualDesktop();	    			
				}
			 });
	  } catch (Exception err) {
		   LestLogger.getInstance().writeLog(err);
	  }	
	}
	
	final void addSubmenuForVDesktopInstance(Menu menu, final TreeItem tItem) {
		try {
			 MenuItem newItem = new MenuItem(menu, SWT.NONE);
			 newItem.setText("Edit");
			 newItem.addSelectionListener(new SelectionListener() {
			 public void widgetDefaultSelected(SelectionEvent event) {}
			 public void widgetSelected(SelectionEvent event) {
				// The desktop is identified by the tree item's visible text, read when the item is
				// clicked.
				updateInterface.editVirtualDesktop(tItem.getText());
			}
			});
			
			MenuItem newItem2 = new MenuItem(menu, SWT.NONE);
			newItem2.setText("Remove");
			newItem2.addSelectionListener(new SelectionListener() {
				 public void widgetDefaultSelected(SelectionEvent event) {}
				 public void widgetSelected(SelectionEvent event) {
					updateInterface.removeVirtualDesktop(tItem.getText());
				}
			 });
			 // Export also casts updateInterface to FolderTreeComponent, unlike Edit and Remove,
			 // which use the interface directly.
			 MenuItem newItemExport = new MenuItem(menu, SWT.NONE);
			 newItemExport.setText("Export");
			 newItemExport.addSelectionListener(new SelectionListener() {
				 public void widgetDefaultSelected(SelectionEvent event) {}
				 public void widgetSelected(SelectionEvent event) {
					((FolderTreeComponent)updateInterface).exportVirtualDesktop(tItem.getText());
				}
			 });
	
		 } catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		 }
	}
	
	final void addVDeskSpecialMenu(Menu menu) {
		try {
  			 // lfa is captured when the menu is built, so each handler here acts on the figure
  			 // that was selected then, even if the selection changes before the click. One branch
  			 // adds items for each figure type; tasks and other types get none here.
  			 LestFileAdapter lfa = updateInterface.getSelectedObject();
  			 if(lfa!=null && lfa.getDescription()!=null && lfa.getDescription().equals(EDragFigureType.WEB_LINK_TYPE.toString())) {
  				MenuItem newItem1 = new MenuItem(menu, SWT.NONE);
  			    newItem1.setText("Open Web Link");
  				newItem1.addSelectionListener(new SelectionListener() {
  					public void widgetDefaultSelected(SelectionEvent event) {}
  					public void widgetSelected(SelectionEvent event) {
  						((VDeskComposite)updateInterface).openWebLink(lfa);
  					}
  				});
  				 
  				MenuItem newItem = new MenuItem(menu, SWT.NONE);
				newItem.setText("Edit Web Link");
				newItem.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent event) {}
					public void widgetSelected(SelectionEvent event) {
					   ((VDeskComposite)updateInterface).editWebLink(lfa);
					}
				});
					
				// Web links get three items: open, edit and refresh the stored page preview.
				MenuItem newItemRefresh = new MenuItem(menu, SWT.NONE);
				newItemRefresh.setText("Refresh Web Page Preview");
				newItemRefresh.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent event) {}
					public void widgetSelected(SelectionEvent event) {
						((VDeskComposite)updateInterface).refreshWebLink(lfa);
					}
				});
  			 } else if(lfa!=null && lfa.getDescription()!=null && lfa.getDescription().equals(EDragFigureType.NOTE_TYPE.toString())) {
  				MenuItem newItem = new MenuItem(menu, SWT.NONE);
				newItem.setText("Edit Note");
				newItem.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent event) {}
					public void widgetSelected(SelectionEvent event) {
						((VDeskComposite)updateInterface).editNote(lfa);
					}
				});
				
				MenuItem newItem2 = new MenuItem(menu, SWT.NONE);
				newItem2.setText("Execute note in system console");
				newItem2.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent event) {}
					public void widgetSelected(SelectionEvent event) {
						((VDeskComposite)updateInterface).openComandWindow(lfa);
					}
					});
  			 } else if(lfa!=null && lfa.getDescription()!=null && lfa.getDescription().equals(EDragFigureType.CODE_SNIPPET.toString())) {
   				MenuItem newItem = new MenuItem(menu, SWT.NONE);
 				newItem.setText("Edit Code Snippet");
 				newItem.addSelectionListener(new SelectionListener() {
 					public void widgetDefaultSelected(SelectionEvent event) {}
 					public void widgetSelected(SelectionEvent event) {
 						((VDeskComposite)updateInterface).editCodeSnippetText(lfa);
 					}
 				});
 				
 				// Notes and code snippets share the same openComandWindow action for running in a
 				// console.
 				MenuItem newItem2 = new MenuItem(menu, SWT.NONE);
 				newItem2.setText("Execute snippet in system console");
 				newItem2.addSelectionListener(new SelectionListener() {
 					public void widgetDefaultSelected(SelectionEvent event) {}
 					public void widgetSelected(SelectionEvent event) {
 						((VDeskComposite)updateInterface).openComandWindow(lfa);
 					}
 					});			
  			 }
		}
  		catch (Exception err) {
  			LestLogger.getInstance().writeLog(err);
  		}
  }
	
	/**
	 * Items for the network root node. Both cast updateInterface to FolderTreeComponent.
	 */
	final void addSubmenuForNetwork(Menu menu) {
		try {
			MenuItem newItem = new MenuItem(menu, SWT.NONE);
			newItem.setText("Refresh");
			newItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {}
				public void widgetSelected(SelectionEvent event) {
					((FolderTreeComponent)updateInterface).getNetworkHostsRefresh();
				}
			});
			final MenuItem stopItem = new MenuItem(menu, SWT.NONE);
			stopItem.setText("Stop network scan");
			stopItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {}
				public void widgetSelected(SelectionEvent event) {
					((FolderTreeComponent)updateInterface).stopNetworkScan();
				}
			});
		 } catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		 }
	}
	
	/**
	 * No handler here passes a category, so the target of rename and delete comes from state held
	 * by the tree component.
	 */
	final void addSubmenuForCategory(Menu menu) {
		try {
			MenuItem newItem = new MenuItem(menu, SWT.NONE);
			newItem.setText("Add new");
			newItem.addSelectionListener(new SelectionListener() {
				 public void widgetDefaultSelected(SelectionEvent event) {}
				 public void widgetSelected(SelectionEvent event) {
					((FolderTreeComponent)updateInterface).addCategory();
				}
			});

			MenuItem renameItem = new MenuItem(menu, SWT.NONE);
			renameItem.setText("Rename");
			renameItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {}
				public void widgetSelected(SelectionEvent event) {
					((FolderTreeComponent)updateInterface).renameCategory();
				}
			});
			MenuItem delItem = new MenuItem(menu, SWT.NONE);
			delItem.setText("Delete");
			delItem.addSelectionListener(new SelectionListener() {
				 public void widgetDefaultSelected(SelectionEvent event) {}
				 public void widgetSelected(SelectionEvent event) {
					((FolderTreeComponent)updateInterface).removeCategory();
				}
			});
		 } catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		 }
	}
	
	/**
	 * A tag parent uses the same addCategory call as category nodes.
	 */
	final void addSubmenuForTagParent(Menu menu) {
		try {
			MenuItem newItem = new MenuItem(menu, SWT.NONE);
			newItem.setText("Add new");
			newItem.addSelectionListener(new SelectionListener() {
				 public void widgetDefaultSelected(SelectionEvent event) {}
				 public void widgetSelected(SelectionEvent event) {
					((FolderTreeComponent)updateInterface).addCategory();
				}
			});
		 } catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		 }
	}
	
	/**
	 * Tags are renamed and deleted through the category methods.
	 */
	final void addSubmenuForTag(Menu menu) {
		try {
			MenuItem renameItem = new MenuItem(menu, SWT.NONE);
			renameItem.setText("Rename");
			renameItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {}
				public void widgetSelected(SelectionEvent event) {
					((FolderTreeComponent)updateInterface).renameCategory();
				}
			});
			MenuItem delItem = new MenuItem(menu, SWT.NONE);
			delItem.setText("Delete");
			delItem.addSelectionListener(new SelectionListener() {
				 public void widgetDefaultSelected(SelectionEvent event) {}
				 public void widgetSelected(SelectionEvent event) {
					((FolderTreeComponent)updateInterface).removeCategory();
				}
			});
		 } catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		 }
	}
	
	/**
	 * Stop uses the same stopNetworkScan call as the network root menu.
	 */
	final void addSubmenuForMobileRoot(Menu menu) {
		try {
			MenuItem refreshItem = new MenuItem(menu, SWT.NONE);
			refreshItem.setText("Refresh");
			refreshItem.addSelectionListener(new SelectionListener() {
				 public void widgetDefaultSelected(SelectionEvent event) {}
				 public void widgetSelected(SelectionEvent event) {
					((FolderTreeComponent)updateInterface).getDevicesRefresh();
				}
			});
			MenuItem stopItem = new MenuItem(menu, SWT.NONE);
			stopItem.setText("Stop network scan");
			stopItem.addSelectionListener(new SelectionListener() {
				 public void widgetDefaultSelected(SelectionEvent event) {}
				 public void widgetSelected(SelectionEvent event) {
					((FolderTreeComponent)updateInterface).stopNetworkScan();
				}
			});
			MenuItem connectItem = new MenuItem(menu, SWT.NONE);
			connectItem.setText("Connect");
			connectItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {}
				public void widgetSelected(SelectionEvent event) {
					((FolderTreeComponent)updateInterface).connectMobile();
				}
			});
		 } catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		 }
	}
	
	final void addSubmenuForNetworkInstance(Menu menu, String[] paths) {
		try {
			if(paths.length>0) {
				// Every backslash is stripped, so the UNC host \\server becomes server, and a
				// longer path such as \\server\share becomes servershare. Only the first path is
				// used, and nothing is added when paths is empty.
				final String host = paths[0].replace("\\", "");
				MenuItem newItem = new MenuItem(menu, SWT.NONE);
				newItem.setText("Login as a Different User");
				newItem.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(SelectionEvent event) {}
					public void widgetSelected(SelectionEvent event) {
						FileFreakConfigurer.getInstance().getNativeSupport().openNetworkLogin(host);
					}
				});
			}
		 } catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		 }
	}
	
	final void addSubmenuForMobileInstance(Menu menu) {
		try {
			MenuItem newItem = new MenuItem(menu, SWT.NONE);
			newItem.setText("Connect to device");
			newItem.addSelectionListener(new SelectionListener() {
				 public void widgetDefaultSelected(SelectionEvent event) {}
				 public void widgetSelected(SelectionEvent event) {
					((FolderTreeComponent)updateInterface).connectMobileInstance();
				}
			});
		 } catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		 }
	}
	
  final void addSubMenuForResult(Menu menu, List<LestMenuItem> menuItems, final String[] paths) {
		try {
			// Copies the native shell items into the menu in their given order, leaving out two
			// kinds of caption.
			for(final LestMenuItem lmi:menuItems) {
				// The native Properties entry is held back here so that addLatestMenuItem can show
				// it with this class's icon. The match ignores surrounding spaces and case, so "
				// properties " also matches.
				if(lmi.caption.trim().toUpperCase().equals(latsetMenuItemString)) {
					latsetMenuItem = lmi;
					continue;
				}
				// Captions that repeat this class's own commands are dropped; for example, a
				// native Copy upper-cases to COPY, which is a key in customCommands. Only
				// top-level captions are filtered, not those inside submenus.
				if(this.customCommands.containsKey(lmi.caption.trim().toUpperCase()))
					continue;
				// An item with children becomes a cascade holding one level of leaves. Any
				// children of those leaves are not shown.
				if(lmi.subMenuItems.size()>0) {
					MenuItem newItem1 = new MenuItem(menu, SWT.CASCADE);
					newItem1.setText(lmi.caption);
					final Menu subMenu2 = new Menu(menu);
					newItem1.setMenu(subMenu2);
					for(final LestMenuItem lmi2:lmi.subMenuItems) {
						MenuItem newItem3 = new MenuItem(subMenu2, SWT.NONE);
						newItem3.setText(lmi2.caption);
						newItem3.addSelectionListener(new SelectionListener() {
							public void widgetDefaultSelected(SelectionEvent event) {}
							public void widgetSelected(SelectionEvent event) {
								// A leaf with a verb runs that verb. Without one, the command
								// string is the parent and caption joined by a backslash and
								// wrapped in quotes; for example, parent Tools and caption Scan
								// give "Tools\Scan" with the quotes. paths is the array captured
								// when the menu was built.
								if(lmi2.verb!=null)
									nativeSupport.executeMenuCommand(lmi2.verb, paths);
								else {
									String execStr = "\""+lmi2.parent+"\\"+lmi2.caption+"\"";
									nativeSupport.executeSubMenuCommand(execStr, paths);
								}
							}
					   });
					}
				} else {
					MenuItem newItem = new MenuItem(menu, SWT.NONE);
					newItem.setText(lmi.caption);
					newItem.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent event) {}
						public void widgetSelected(SelectionEvent event) {
							// A top-level leaf passes its verb through as it is, even when it is
							// null.
							nativeSupport.executeMenuCommand(lmi.verb, paths);
						}
					});
			    }
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	final void addSubMenuForCustom(Menu menu) {
		try {
   		   // This guard and the later ones test only the first selected object for being a root,
   		   // so a selection that starts with an ordinary file gets the file actions. Indexing is
   		   // offered only for such a selection.
   		   if(updateInterface.getSelectedObjects(true).size()>0 && !isItRoot(updateInterface.getSelectedObjects(true).get(0).getPath())) {
   			   new MenuItem(menu, SWT.SEPARATOR);
   			   final MenuItem newItemIndex = new MenuItem(menu, SWT.CASCADE);
	 		   newItemIndex.setText("Indexing");
	 		   newItemIndex.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_next.png"));
	 		   final Menu subMenuIndexing = new Menu(menu);
	 		   newItemIndex.setMenu(subMenuIndexing);
	 		   MenuItem newItemIndexingAddFull = new MenuItem(subMenuIndexing, SWT.NONE);
			   // The count is the selection size when the menu is built; three selected files show
			   // [3].
			   newItemIndexingAddFull.setText("Add/Remove selected files with sub folders recursively to index no ["+updateInterface.getSelectedObjects(true).size()+"]");
			   newItemIndexingAddFull.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_folder-new.png"));
			   newItemIndexingAddFull.addSelectionListener(new SelectionListener() {
			  	  public void widgetDefaultSelected(SelectionEvent event) {}
			  	  public void widgetSelected(SelectionEvent event) {
			  		  // Both indexing entries fire toolbar actions and pass no selection of their
			  		  // own.
			  		  FileFreakConfigurer.getInstance().ffApp.executeToolbarAction(EToolbarAction.INDEX_DIALOG);
			  	  	}
			   	});
			   MenuItem newItemIndexingAddMeta = new MenuItem(subMenuIndexing, SWT.NONE);
			   newItemIndexingAddMeta.setText("Add/Remove meta data [tags, categories, comment, rating, bookmark] to selected files, no ["+updateInterface.getSelectedObjects(true).size()+"]");
			   newItemIndexingAddMeta.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/icons-tag-icon.png"));
			   newItemIndexingAddMeta.addSelectionListener(new SelectionListener() {
				  public void widgetDefaultSelected(SelectionEvent event) {}
				  public void widgetSelected(SelectionEvent event) {
					  FileFreakConfigurer.getInstance().ffApp.executeToolbarAction(EToolbarAction.METADATA);
					}
				});
   		   }
   		   
   		   // View codes passed to switchView: 1 for table, 2 for gallery, 3 for preview.
   		   new MenuItem(menu, SWT.SEPARATOR);
 		   final MenuItem newItemView = new MenuItem(menu, SWT.CASCADE);
 		   newItemView.setText("Switch view");
 		   newItemView.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/computer_B.png"));
 		   final Menu subMenuView = new Menu(menu);
 		   newItemView.setMenu(subMenuView);
 		   MenuItem newItemViewTable = new MenuItem(subMenuView, SWT.NONE);
		   newItemViewTable.setText("Table view");
		   newItemViewTable.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_view_grid.png"));
		   newItemViewTable.addSelectionListener(new SelectionListener() {
		  	  public void widgetDefaultSelected(SelectionEvent event) {}
		  	  public void widgetSelected(SelectionEvent event) {
		  		updateInterface.switchView(1);
		  	  	}
		   });
		   MenuItem newItemViewGalery = new MenuItem(subMenuView, SWT.NONE);
		   newItemViewGalery.setText("Gallery view");
		   newItemViewGalery.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_view_gallery.png"));
		   newItemViewGalery.addSelectionListener(new SelectionListener() {
		  	  public void widgetDefaultSelected(SelectionEvent event) {}
		  	  public void widgetSelected(SelectionEvent event) {
		  		updateInterface.switchView(2);
				}
			});
		   MenuItem newItemViewPreview = new MenuItem(subMenuView, SWT.NONE);
		   newItemViewPreview.setText("Preview view");
		   newItemViewPreview.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_view_preview.png"));
		   newItemViewPreview.addSelectionListener(new SelectionListener() {
	  	   public void widgetDefaultSelected(SelectionEvent event) {}
	  	   public void widgetSelected(SelectionEvent event) {
	  		updateInterface.switchView(3);
	  		}
		   });
		   
		   new MenuItem(menu, SWT.SEPARATOR);
  		   final MenuItem newItemNewTab = new MenuItem(menu, SWT.NONE);
  		   newItemNewTab.setText("Open folder in new tab");
  		   newItemNewTab.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_newtab.png"));
  		   newItemNewTab.addSelectionListener(new SelectionListener() {
   		   public void widgetDefaultSelected(SelectionEvent event) {}
   		   public void widgetSelected(SelectionEvent event) {
   			   // The folder for the new tab is chosen in order: the selected object if it is a
   			   // directory, else the open folder if its path is not empty, else the part of the
   			   // selected path before its last slash.
   			   if(updateInterface.getSelectedObject()!=null && updateInterface.getSelectedObject().isDirectory()) {
   				   FileFreakConfigurer.getInstance().ffApp.executeToolbarAction(updateInterface.getSelectedObject().getPath());
   			   } else {
   				   String openPath = updateInterface.getOpenFolder().getPath();
   				   if(openPath!=null && !openPath.isEmpty())
   					   FileFreakConfigurer.getInstance().ffApp.executeToolbarAction(updateInterface.getOpenFolder().getPath());
   				   else {
	   					   // Backslashes become slashes first, so a single lastIndexOf handles
	   					   // both separators; C:\docs\a.txt becomes C:/docs/a.txt and opens
	   					   // C:/docs. A path with no slash opens nothing.
	   					   String selectedPath = updateInterface.getSelectedObject().getPath().replace("\\", "/");
	      				   if(selectedPath!=null && !selectedPath.isEmpty() && selectedPath.indexOf("/")!=-1) {
	      					selectedPath = selectedPath.substring(0, selectedPath.lastIndexOf("/"));
	      					FileFreakConfigurer.getInstance().ffApp.executeToolbarAction(selectedPath);
	      					}
	      				  }
   			   	}
   			}
   		});
   	   
		   new MenuItem(menu, SWT.SEPARATOR);
	 		MenuItem openConsole = new MenuItem(menu, SWT.NONE);
	 		openConsole.setText("Open console");
	 		openConsole.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_comand_prompt.png"));
	 		openConsole.addSelectionListener(new SelectionListener() {
	 			 public void widgetDefaultSelected(SelectionEvent event) {}
	 			 public void widgetSelected(SelectionEvent event) {
	 				FileFreakConfigurer.getInstance().ffApp.executeToolbarAction(EToolbarAction.OPEN_CMD);
	 			}
	 		});
	 		
	 		MenuItem openSearch = new MenuItem(menu, SWT.NONE);
	 		openSearch.setText("Search");
	 		openSearch.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_search.png"));
	 		openSearch.addSelectionListener(new SelectionListener() {
	 			 public void widgetDefaultSelected(SelectionEvent event) {}
	 			 public void widgetSelected(SelectionEvent event) {
	 				FileFreakConfigurer.getInstance().ffApp.executeToolbarAction(EToolbarAction.SEARCH);		 			
	 			}
	 		});
	 		
		   // Cut and Copy differ only in the global action flag. Both save the whole selection to
		   // the clipboard helper when clicked.
		   if(updateInterface.getSelectedObjects(true).size()>0 && !isItRoot(updateInterface.getSelectedObjects(true).get(0).getPath())) {
			   new MenuItem(menu, SWT.SEPARATOR);
	  		   final MenuItem newItemCut = new MenuItem(menu, SWT.NONE);
	  		   newItemCut.setText("Cut");
	  		   newItemCut.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/vdesktool_zoom-out.png"));
	  		   newItemCut.addSelectionListener(new SelectionListener() {
	   		   public void widgetDefaultSelected(SelectionEvent event) {}
	   		   public void widgetSelected(SelectionEvent event) {
			  		LestClipboardSupport.getInstance().saveObjectToClipboard(updateInterface.getSelectedObjects(true));
			  		FileFreakConfigurer.getInstance().selectedAction = EFileAction.ACTION_CUT;
				}
	   		});
	  		   final MenuItem newItemCopy = new MenuItem(menu, SWT.NONE);
	  		   newItemCopy.setText("Copy");
	  		   newItemCopy.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_copy.png"));
	  		   newItemCopy.addSelectionListener(new SelectionListener() {
	   		   public void widgetDefaultSelected(SelectionEvent event) {}
	   		   public void widgetSelected(SelectionEvent event) {
			  		LestClipboardSupport.getInstance().saveObjectToClipboard(updateInterface.getSelectedObjects(true));
			  		FileFreakConfigurer.getInstance().selectedAction = EFileAction.ACTION_COPY;
				}
			});
		}
	 	
		// Paste is offered whenever the clipboard helper holds something, even with no selection,
		// and it pastes into the open folder.
		if(!LestClipboardSupport.getInstance().isClipboadrEmpty()) {
	  		   final MenuItem newItemPaste = new MenuItem(menu, SWT.NONE);
	  		   newItemPaste.setText("Paste");
	  		   newItemPaste.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_paste.png"));
	  		   newItemPaste.addSelectionListener(new SelectionListener() {
	  			   public void widgetDefaultSelected(SelectionEvent event) {}
	  			   public void widgetSelected(SelectionEvent event) {
	  				   FileActionCoordinator.getInstance().completePasteAction(updateInterface.getOpenFolder(), updateInterface);
	  			   }
	  		   });
	  	   }
		// Two delete entries, one through the trash and one permanent. Both read the selection
		// when clicked.
		if(updateInterface.getSelectedObjects(true).size()>0 && !isItRoot(updateInterface.getSelectedObjects(true).get(0).getPath())) {
			   MenuItem newItemDelete = new MenuItem(menu, SWT.NONE);
			   newItemDelete.setText("Delete [Move to trash]");
		 	   newItemDelete.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_remove.png"));
			   newItemDelete.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {}
				public void widgetSelected(SelectionEvent event) {
					FileActionCoordinator.getInstance().completeDeleteToTrashAction(updateInterface.getSelectedObjects(true), 
						updateInterface);
				}
			});
			
   		   	MenuItem newItemDeletePerm = new MenuItem(menu, SWT.NONE);
   		   	newItemDeletePerm.setText("Delete [Permanently]");
   		   	newItemDeletePerm.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_remove.png"));
   		   	newItemDeletePerm.addSelectionListener(new SelectionListener() {
     			public void widgetDefaultSelected(SelectionEvent event) {}
     			public void widgetSelected(SelectionEvent event) {
     				FileActionCoordinator.getInstance().completeDeleteAction(updateInterface.getSelectedObjects(true), 
     					updateInterface);
     			}
     		});
   	   }
		
	 	// Pack and Rename need the same non-root first selection as the earlier guards.
	 	if(updateInterface.getSelectedObjects(true).size()>0 && !isItRoot(updateInterface.getSelectedObjects(true).get(0).getPath())) {
				 new MenuItem(menu, SWT.SEPARATOR);
		   		 MenuItem newItemPack = new MenuItem(menu, SWT.NONE);
		   		 newItemPack.setText("Pack files");
		   		 newItemPack.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolbar-package-zip.png"));
		   		 newItemPack.addSelectionListener(new SelectionListener() {
		 			public void widgetDefaultSelected(SelectionEvent event) {}
		 			public void widgetSelected(SelectionEvent event) {
		 				FileActionCoordinator.getInstance().completeCompressionAction(updateInterface.getSelectedObjects(true), 
		 						updateInterface.getOpenFolder(), EFileAction.ACTION_COMPRESS, updateInterface);
		 			}
		 		});
		   		 
		   		 MenuItem newItemRename = new MenuItem(menu, SWT.NONE);
		   		 newItemRename.setText("Rename");
		   		 newItemRename.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_multi_rename.png"));
		   		 newItemRename.addSelectionListener(new SelectionListener() {
		 	     public void widgetDefaultSelected(SelectionEvent event) {}
		 	     public void widgetSelected(SelectionEvent event) {
		 	    	// One selected object gets the inline rename popup, several go to
		 	    	// multi-rename, and an empty selection at click time does nothing.
		 	    	if(updateInterface.getSelectedObjects(true).size()==1) {
		 	    	   updateInterface.showRenamePopup(false);
		 		   } else if(updateInterface.getSelectedObjects(true).size()>1) {
		 			  FileActionCoordinator.getInstance().completeMultirenameAction(updateInterface.getSelectedObjects(true), updateInterface);
		 			}
		 	    }
		 	  });
		   		// newName becomes the last path segment of the first selected path, and New
		   		// Folder uses it as its name. For example, C:\docs\report gives "report". With no
		   		// selection, or a root selected, it keeps its previous value, which starts as "New
		   		// Folder".
		   		newName = updateInterface.getSelectedObjects(true).get(0).getPath().substring(updateInterface.getSelectedObjects(true).get(0).getPath().lastIndexOf(File.separator)+1);
	 	}			
	 	// The Selection submenu is added whatever the selection. Its entries are direct calls on
	 	// updateInterface.
	 	new MenuItem(menu, SWT.SEPARATOR);
  	    final MenuItem newItemSelection = new MenuItem(menu, SWT.CASCADE);
	 	 newItemSelection.setText("Selection");
	 	 newItemSelection.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_invertselection.png"));
	 	 final Menu subMenuSelection = new Menu(menu);
	 	 newItemSelection.setMenu(subMenuSelection);

	 	 MenuItem newItemSelect = new MenuItem(subMenuSelection, SWT.NONE);
		 newItemSelect.setText("Select file");
		 newItemSelect.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_selectall.png"));
		 newItemSelect.addSelectionListener(new SelectionListener() {
			 public void widgetDefaultSelected(SelectionEvent event) {}
			 public void widgetSelected(SelectionEvent event) {
				 // Adds the object that getSelectedObject returns to the selection.
				 updateInterface.addSelection(updateInterface.getSelectedObject());
			}
		 });
	 	 MenuItem newItemSelectAll = new MenuItem(subMenuSelection, SWT.NONE);
		 newItemSelectAll.setText("Select all");
		 newItemSelectAll.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_selectall.png"));
		 newItemSelectAll.addSelectionListener(new SelectionListener() {
			 public void widgetDefaultSelected(SelectionEvent event) {}
			 public void widgetSelected(SelectionEvent event) {
				 updateInterface.addSelectionAll();
			}
		 });
		 
		 MenuItem newItemDeselect = new MenuItem(subMenuSelection, SWT.NONE);
		 newItemDeselect.setText("Deselect all");
		 newItemDeselect.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_deselectall.png"));
		 newItemDeselect.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {}
			public void widgetSelected(SelectionEvent event) {
			  updateInterface.addSelectionNone();
	 	     }
		 });
						 
	 	 MenuItem newItemInvert = new MenuItem(subMenuSelection, SWT.NONE);
		 newItemInvert.setText("Invert selection");
		 newItemInvert.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_invertselection.png"));
		 newItemInvert.addSelectionListener(new SelectionListener() {
			 public void widgetDefaultSelected(SelectionEvent event) {}
			 public void widgetSelected(SelectionEvent event) {
				updateInterface.addSelectionInvert();
			}
		 });
		 new MenuItem(menu, SWT.SEPARATOR);
		 // New Folder appears when there is no grid config or when the config allows open-folder
		 // actions. It creates the folder inside the open folder, using newName as its name.
		 if(updateInterface.getGridConfig()==null || updateInterface.getGridConfig().isOpenFolderAction()) {
 			   MenuItem newItemNewFolder = new MenuItem(menu, SWT.NONE);
 			   newItemNewFolder.setText("New Folder");
 		 	   newItemNewFolder.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_folder-new.png"));
 				  newItemNewFolder.addSelectionListener(new SelectionListener() {
   				   public void widgetDefaultSelected(SelectionEvent event) {}
   				   public void widgetSelected(SelectionEvent event) {
   					FileActionCoordinator.getInstance().completeNewFolderAction(updateInterface.getOpenFolder(), newName, updateInterface);
   				}
   			});
 		   }
		   // Shown only when the config disallows open-folder actions, so whenever a config
		   // exists, New Folder and this entry never appear together.
		   if(updateInterface.getSelectedObjects(true).size()>0 && !isItRoot(updateInterface.getSelectedObjects(true).get(0).getPath()) && !updateInterface.getGridConfig().isOpenFolderAction()) {
			   MenuItem newItemOpenOrigin = new MenuItem(menu, SWT.NONE);
			   newItemOpenOrigin.setText("Open in Origin Folder");
			   newItemOpenOrigin.addSelectionListener(new SelectionListener() {
			   public void widgetDefaultSelected(SelectionEvent event) {}
			   public void widgetSelected(SelectionEvent event) {
				   LestFileAdapter lfa = updateInterface.getSelectedObject();
				   if(lfa!=null) {
					   // Web link and note entries have no origin folder, so the click does
					   // nothing.
					   if(lfa.getDescription()!=null && (lfa.getDescription().equals("WEBLINK") || lfa.getDescription().equals("NOTE")) ) {
						   return;
					   }
					   // An entry with the extension vDesktop stands for a virtual desktop. It is
					   // opened in a new tab by its path and the explorer view is switched. If
					   // that desktop is already in componentVDeskMap, the figure whose id matches
					   // the entry is marked selected. Either way the method ends without the
					   // folder navigation below.
					   if(lfa.getExtension().equals("vDesktop")) {
					   	 	String vdName = lfa.getPath();
						  	FileFreakConfigurer.getInstance().activeWC.executeToolbarAction(EToolbarAction.NEW_TAB_VDESK, vdName);
						   	FileFreakConfigurer.getInstance().ffApp.switchExplorerView();
						   	if(FileFreakConfigurer.getInstance().componentVDeskMap.containsKey(vdName)) {
						   		LestRootFigure lrf = FileFreakConfigurer.getInstance().componentVDeskMap.get(vdName);
						   		List<LestDragFigure> items = lrf.getChildren();
						   		for(LestDragFigure ldf:items) {
						   			if(ldf.figureId==lfa.getId()) {
							   			ldf.selected = true;
							   		}
						   		}
						   		return;
						   	}
					   } else {
						   // For a file, its parent folder's entry is used, so C:\docs\a.txt opens
						   // C:\docs.
						   if(!lfa.isDirectory()) {
							   // get parent
							   Path lfaPath = Paths.get(lfa.getPath());
							   lfa = LestFile.getInstance().getLestFileForPath(lfaPath.getParent(), true);
						   }
						   FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfa, EGridComponentRole.ROLE_FOLDER_VIEW);
						   FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
						   // Unlike the virtual desktop version of this action, this one also
						   // calls setWindowsView after navigating.
						   FileFreakConfigurer.getInstance().ffApp.setWindowsView();
					   }
				   }
				}
			});
		 }
    }
	catch (Exception err) {
		LestLogger.getInstance().writeLog(err);
	}
 }
	
	final void addSeparator(Menu menu) {
	  try {
		  new MenuItem(menu, SWT.SEPARATOR);
	}
	catch (Exception err) {
		LestLogger.getInstance().writeLog(err);
	}
}
	
	final void addLatestMenuItem(Menu menu) {
	    try {
	    	// Added only when an object is selected. The caption comes from the remembered native
	    	// Properties item, or is Properties if there is none.
	    	if(updateInterface.getSelectedObject()!=null) {
	    		MenuItem newItem2 = new MenuItem(menu, SWT.NONE);
	    		if(latsetMenuItem != null)
	    			newItem2.setText(latsetMenuItem.caption);
	    		else
	    			newItem2.setText("Properties");
	    		newItem2.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_details3.png"));
	    		newItem2.addSelectionListener(new SelectionListener() {
	    				public void widgetDefaultSelected(SelectionEvent event) {}
	    				public void widgetSelected(SelectionEvent event) {
	    					LestFileAdapter lfa = updateInterface.getSelectedObject();
	    					if(lfa!=null) {
	    						   // The click does nothing for web link and note entries and for
	    						   // the literal path PARENT_PATH.
	    						   if(lfa.getDescription()!=null && (lfa.getDescription().equals("WEBLINK") || lfa.getDescription().equals("NOTE")) )
	    							   return;
	    						   if(lfa.getPath().equals("PARENT_PATH"))
	    							   return;
	    						   // Errors from the property dialog are logged.
	    						   try {
	    							 // The object is read again when clicked, so the dialog opens
	    							 // for whatever is selected at that moment.
	    							 FileFreakConfigurer.getInstance().getNativeSupport().openPropertyDialog2(lfa.getPath());
	    						} catch (Exception e) {
	    							LestLogger.getInstance().writeLog(e);
	    					}
	    				}
	    			}
	    		});
	    	}
	    }
	    catch (Exception err) {
	    	LestLogger.getInstance().writeLog(err);
	    }
	 }
	
	final void addPreviewMenuItem(Menu menu) {
     	try {
			// Needs a non-empty selection. It adds Open/Exec, a separator and two preview entries:
			// one over all objects in the view and one over the selected objects only.
			if(updateInterface.getSelectedObjects(true).size()>0) {
	    		MenuItem newItem0 = new MenuItem(menu, SWT.NONE);
	    		newItem0.setText("Open/Exec file");
	    		newItem0.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/preview_rating.png"));
	    		newItem0.addSelectionListener(new SelectionListener() {
	    				public void widgetDefaultSelected(SelectionEvent event) {}
	    				public void widgetSelected(SelectionEvent event) {
	    					openExecFile();
	    				}
	    		});
		   		addSeparator(menu);
		   		MenuItem newItem = new MenuItem(menu, SWT.NONE);
		   		newItem.setText("Preview files");
		   		newItem.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_view_preview.png"));
		   		newItem.addSelectionListener(new SelectionListener() {
		 			public void widgetDefaultSelected(SelectionEvent event) {}
		 			public void widgetSelected(SelectionEvent event) {
		 				openPreviewDialog();
		 			}
		 		});
		   	
		 	 MenuItem newItem2 = new MenuItem(menu, SWT.NONE);
		 	 newItem2.setText("Preview selected files");
		 	 newItem2.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_view_preview.png"));
		 	 newItem2.addSelectionListener(new SelectionListener() {
		 		 public void widgetDefaultSelected(SelectionEvent event) {}
		 		 public void widgetSelected(SelectionEvent event) {
		 			 openPreviewSelectedDialog();
		 			}
		 		});
		 	}
	 	}
	 	catch (Exception err) {
	 		LestLogger.getInstance().writeLog(err);
	 	}
	}
	
	private void openPreviewDialog() {
		try {
			// Deferred with asyncExec so that the dialog opens after the menu's selection event
			// has finished. The parent is the view's custom shell, or the application shell if
			// there is none.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
			 		Shell parentShl = updateInterface.getCustomShell();
			 		if(parentShl==null)
			 			parentShl = FileFreakConfigurer.getInstance().getShell();
			 		FilePreviewNewDialog fpd = new FilePreviewNewDialog(parentShl, 2, updateInterface.getAllObjects(), 
			 				updateInterface.getSelectedObject(), false, false, updateInterface); 
			 		fpd.open();
			  	
				}
			});
 	} catch (Exception err) {
		LestLogger.getInstance().writeLog(err);
 	}
	 	
	}
	
	private void openPreviewSelectedDialog() {
		try {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
				 		Shell parentShl = updateInterface.getCustomShell();
				 		if(parentShl==null)
				 			parentShl = FileFreakConfigurer.getInstance().getShell();
				 		// Differs from openPreviewDialog only in passing the selected objects
				 		// instead of all objects.
				 		FilePreviewNewDialog fpd = new FilePreviewNewDialog(parentShl, 2, updateInterface.getSelectedObjects(true), 
				 				updateInterface.getSelectedObject(), false, false, updateInterface); 
				 		fpd.open();	

					}
				});
 	} catch (Exception err) {
		LestLogger.getInstance().writeLog(err);
 	}
 	}
	
	private void openExecFile() {
		try {
			// Directories are ignored, and a file opens in the platform's default application
			// through java.awt.Desktop. With nothing selected, lfa is null and the resulting
			// exception is logged.
			LestFileAdapter lfa = updateInterface.getSelectedObject();
 			if(!lfa.isDirectory()) {
 				Desktop.getDesktop().open(new File(lfa.getPath()));
 			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Checks whether the path is the root of its file system.
	 */
	private boolean isItRoot(String path) {
		boolean result = false;
		try {
			// A path equals its root only when it has no name elements. On Windows, C:\ has the
			// root C:\ and returns true, while C:\docs returns false. A relative path has a null
			// root, so the comparison throws and the method logs the error and returns false; a
			// null path or one that Paths.get rejects also returns false.
			Path checkPath = Paths.get(path);
			if(checkPath.toString().equals(checkPath.getRoot().toString()))
				result = true;
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return result;
	}
}
