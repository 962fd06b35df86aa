/*
 * Shows one folder, or a network listing, in a NatTable grid and carries out file actions on its
 * rows. createTable builds the layer stack, theme, menus, listeners and drag-and-drop over a list
 * of LestFileAdapter rows. Later navigation replaces the rows in place: updateGrid hands off to
 * updateGrid2, which loads the folder and its index-db metadata on a single background executor,
 * and updateGrid3 and updateData then push the rows into the layer's event list on the SWT display
 * thread. Marked rows and the cursor row are tracked apart: selectedMap, keyed by path, holds the
 * marked rows, selectedObject follows the cursor, and getSelectedObjects merges the two. Directory
 * sizes come from FileActionSizeWorker threads, which are stopped whenever the rows are replaced.
 */
package com.calnovia.filefreak.control.grid;

import ca.odell.glazedlists.FilterList;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.IPanelModeInterface;
import com.calnovia.filefreak.component.FolderUniqueComponent;
import com.calnovia.filefreak.component.ILestObserver;
import com.calnovia.filefreak.control.GridEditControl;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.dialog.IProgressDialogUpdate;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.filemng.LestVisitCount;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.EControlSide;
import com.calnovia.filefreak.utils.ILestNetObserver;
import com.calnovia.filefreak.utils.LestClipboardSupport;
import com.calnovia.filefreak.utils.LestDragAndDropSupport;
import com.calnovia.filefreak.utils.LestGridConfig;
import com.calnovia.filefreak.utils.LestHostData;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.utils.LestNetworkUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.config.AbstractUiBindingConfiguration;
import org.eclipse.nebula.widgets.nattable.config.CellConfigAttributes;
import org.eclipse.nebula.widgets.nattable.config.ConfigRegistry;
import org.eclipse.nebula.widgets.nattable.config.DefaultNatTableStyleConfiguration;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.filterrow.command.ToggleFilterRowCommand;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;
import org.eclipse.nebula.widgets.nattable.painter.layer.CellLayerPainter;
import org.eclipse.nebula.widgets.nattable.painter.layer.ILayerPainter;
import org.eclipse.nebula.widgets.nattable.selection.RowSelectionProvider;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.selection.command.SelectCellCommand;
import org.eclipse.nebula.widgets.nattable.selection.config.DefaultSelectionBindings;
import org.eclipse.nebula.widgets.nattable.selection.config.DefaultSelectionStyleConfiguration;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.eclipse.nebula.widgets.nattable.sort.SortHeaderLayer;
import org.eclipse.nebula.widgets.nattable.sort.command.SortColumnCommand;
import org.eclipse.nebula.widgets.nattable.sort.config.SingleClickSortConfiguration;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.style.IStyle;
import org.eclipse.nebula.widgets.nattable.style.Style;
import org.eclipse.nebula.widgets.nattable.style.theme.IThemeExtension;
import org.eclipse.nebula.widgets.nattable.style.theme.ModernNatTableThemeConfiguration;
import org.eclipse.nebula.widgets.nattable.style.theme.ThemeConfiguration;
import org.eclipse.nebula.widgets.nattable.ui.action.IKeyAction;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;
import org.eclipse.nebula.widgets.nattable.ui.matcher.KeyEventMatcher;
import org.eclipse.nebula.widgets.nattable.ui.matcher.MouseEventMatcher;
import org.eclipse.nebula.widgets.nattable.ui.menu.HeaderMenuConfiguration;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

/**
 * Each instance owns one NatTable and a single-thread executor, and acts as the observer for
 * network host discovery and as the update target handed to file action helpers.
 */
public class CalnoviaUniqueGrid implements ICalnoviaViewInterface, IUpdateInterface, ILestNetObserver{
	
	/**
	 * Static counter shared by every grid; the constructor increments it before copying it, so the
	 * first grid gets id 1, the second id 2, and so on.
	 */
	private static int gridId = 0;
	public int gridInstanceId;
	/**
	 * Formats directory byte totals with grouping separators, so 1234567 becomes 1,234,567 in an
	 * English locale. Size workers share this single instance and synchronize on it because
	 * DecimalFormat is not thread-safe.
	 */
	private NumberFormat numberFormatter = new DecimalFormat("###,###,###");
	private Composite parentComposite;
	public FolderUniqueComponent parentView;
	private final ThemeConfiguration modernTheme;
	@SuppressWarnings("unused")
	private SortHeaderLayer sortHeaderLayerUp;
	/**
	 * Always a CalnoviaGridLayer, created in createGridControl. Most methods cast it without a
	 * null check, so they need createTable to have run first; getSelectionLayer is the one
	 * accessor that returns null before then.
	 */
	private ILayer underlyingLayer;
	private CalnoviaContentMenuAction contentAction;
	/**
	 * Directory-size threads started by handleSpaceAction. stopSizeWorkers signals each of them
	 * and swaps in a new list whenever the grid's rows are reloaded.
	 */
	private List<FileActionSizeWorker> sizeWorkers;
	/**
	 * Rebuilt as a new list by getSelectedObjects and by the marking methods, so a list handed out
	 * earlier does not reflect later changes.
	 */
	private List<LestFileAdapter> selectedObjects;
	/**
	 * Row under the NatTable cursor, set by the selection-changed listener. selectedObjectPrev
	 * keeps the row that was there before and serves as the anchor for shift-click range marking.
	 */
	private LestFileAdapter selectedObject;
	private LestFileAdapter selectedObjectPrev;
	/**
	 * Rows marked for multi-file operations, keyed by path so that a reload, which brings new
	 * adapter objects, can still find them. Each entry is added or removed together with the
	 * adapter's own selected flag.
	 */
	private HashMap<String,LestFileAdapter> selectedMap;
	
	/**
	 * Rows of the open folder, or hosts in network mode. The list passed to createTable is used as
	 * it is and sorted in place, so the caller's list is reordered.
	 */
	private List<LestFileAdapter> fileList;
	private LestFileAdapter openFolder;
	
	private NatTable natTable = null;
	private Menu menu;
	private Menu menuDown;
	
	private final LestGridConfig gridConfig;
	
	private Shell popupShell;
	private GridEditControl gec;
	private long mouseDownTime;
	private int previousSelectedRow;
	/**
	 * Row position and coordinates of the last mouse press. The embedded rename popup uses downY
	 * to find its row instead of the cursor row.
	 */
	private int downSelectedRow;
	private int downX;
	private int downY;
	private boolean dragDetected;
	
	/**
	 * Set to this in createTable; getUpdateInstance returns null until then, and helpers built in
	 * createGridControl receive this reference.
	 */
	private CalnoviaUniqueGrid instance;
	
	public boolean doWatchUpdate = true;
	
	private List<ILestObserver> observers;
	private boolean ctrlPressed;
	private boolean shiftPressed;
	
	/**
	 * Created in addEventListeners. Several toolbar buttons and the image-open path work by
	 * handing an F-key action to this listener.
	 */
	private CalnoviaKeyListener keyListener;
	
	public boolean isFocused;
	private int lastSelectedRow = 0;
	private IPanelModeInterface parentPanel;
	/**
	 * 0 before the first check, 1 when every row fits in the table height, 2 when the rows
	 * overflow it. resizeView reads it so that width changes apply only when the state switches.
	 */
	private int lastViewMode = 0;
	public ECalnoviaGridMode gridMode = ECalnoviaGridMode.FILE_MODE;
	/**
	 * Filled by setupFileList with the first directory adapter found for each name; dirDateMap
	 * does the same keyed by the changed-date string.
	 */
	public HashMap<String,LestFileAdapter> dirNameMap = new HashMap<String,LestFileAdapter>();
	public HashMap<String,LestFileAdapter> dirDateMap = new HashMap<String,LestFileAdapter>();
	/**
	 * A single worker thread, so folder loads and selection restores run one at a time in the
	 * order they were submitted. Because of this, a restore that refreshData queues after a load
	 * runs only after that load has assigned the new fileList.
	 */
	private ExecutorService executor;
	private EGridComponentRole componentRole;
	
	/**
	 * Only prepares state; the NatTable does not exist until createTable. The owner must assign
	 * the public parentView field before createTable, because createTable calls it directly.
	 */
	public CalnoviaUniqueGrid(LestGridConfig gridConfig, IPanelModeInterface parentPanel, EGridComponentRole componentRole) {
		this.gridConfig = gridConfig;
		this.modernTheme = new ModernLestNatTableThemeConfiguration();
		this.sizeWorkers = new ArrayList<FileActionSizeWorker>();
		observers = new ArrayList<ILestObserver>();
		selectedMap = new HashMap<String,LestFileAdapter>();
		selectedObjects = new ArrayList<LestFileAdapter>();
		this.parentPanel = parentPanel;
		gridId++;
		this.gridInstanceId = gridId;
		this.executor = Executors.newSingleThreadExecutor();
		this.componentRole = componentRole;
	}

	@Override
	public List<LestFileAdapter> getSelectedElements(boolean includeCursor) {
		return getSelectedObjects(includeCursor);
	}

	public void addObserver(ILestObserver observer) {
		observers.add(observer);
	}
	
	@Override
	public FilterList getFilterList() {
		// Rows left after the layer's filter. Code in this class treats positions in this list as
		// row numbers for SelectCellCommand and as targets for index lookups.
		return ((CalnoviaGridLayer)underlyingLayer).filterList;
	}

	@Override
	public NatTable getNatTable() {
		return natTable;
	}

	@Override
	public LestFileAdapter getOpenFolder() {
		return openFolder;
	}

	@Override
	public SelectionLayer getSelectionLayer() {
		if(underlyingLayer != null) {
			return ((CalnoviaGridLayer)underlyingLayer).getSelectionLayer();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Marks every row of fileList whose path appears in selectedList. The map is first filled from
	 * the given adapters, then matching paths are overwritten with the adapters from fileList, so
	 * paths missing from the current folder stay in the map with the caller's objects. Flags on
	 * other rows are left as they are.
	 */
	public void setSelected(List<LestFileAdapter> selectedList) {
		try {
			selectedMap = new HashMap<String,LestFileAdapter>();
			for(LestFileAdapter lfa : selectedList) {
				selectedMap.put(lfa.getPath(), lfa);
			}
			
			for(LestFileAdapter lfa : fileList) {
				if(selectedMap.containsKey(lfa.getPath())) {
					lfa.setSelected(true);
					selectedMap.put(lfa.getPath(), lfa);
				}
			}
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Unlike the list overload, the new map keeps only paths that exist in fileList, so marks for
	 * rows that disappeared in a reload are dropped. Flags are only set here, never cleared.
	 * refreshData calls this with the map saved from before the reload.
	 */
	public void setSelected(HashMap<String,LestFileAdapter> selectedMap) {
		try {
			HashMap<String,LestFileAdapter> tempMap = new HashMap<String,LestFileAdapter>();
			for(LestFileAdapter lfa : fileList) {
				if(selectedMap.containsKey(lfa.getPath())) {
					lfa.setSelected(true);
					tempMap.put(lfa.getPath(), lfa);
				}
			}
			this.selectedMap = tempMap;
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Moves the cursor to column 0 of a row on the display thread, so it can be called from any
	 * thread. A row at or past the filtered size falls back to row 0: with 5 rows, a request for
	 * row 7 selects row 0. A row of -1, sent when focus is lost, is passed through unchanged.
	 * ctrlFlag is the ctrl modifier of SelectCellCommand, which adds to NatTable's selection
	 * instead of replacing it.
	 */
	public void setSelectedRow(int row, boolean ctrlFlag) {
		try {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					try {
						if(((CalnoviaGridLayer)underlyingLayer).filterList.size() > row) {
							natTable.doCommand(new SelectCellCommand(((CalnoviaGridLayer)underlyingLayer).getSelectionLayer(), 0, row, false, ctrlFlag));
						}
						else {
							natTable.doCommand(new SelectCellCommand(((CalnoviaGridLayer)underlyingLayer).getSelectionLayer(), 0, 0, false, ctrlFlag));
						}
					}
					catch(Exception err) {
						LestLogger.getInstance().writeLog(err);
					}
				}
			});
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Builds the grid. fileList and instance must be set before createGridControl runs, because it
	 * hands instance to the menu, comparator and drag-and-drop helpers. The rows are sorted in
	 * place with the file comparator before they become the layer's data. Exceptions are logged,
	 * and the NatTable is returned as far as it was built, or null if it was never created.
	 */
	public <E> NatTable createTable(List data, final Class<E> clazz, Composite parent, LestFileAdapter openFolder)
	{
		try {
			
			this.openFolder = openFolder;
			fileList = data;
			instance = this;

			setupFileList(fileList);
			
			Collections.sort(data, CalnoviaGridUtils.getInstance().getLestFileComparator());

			parentComposite = parent;
			natTable = createGridControl(data, clazz, parent);
			// The styling extension is added before setTheme so that its labels are registered
			// when the theme is applied.
			modernTheme.addThemeExtension(new ConditionalStylingThemeExtension());
			natTable.setTheme(modernTheme);
			natTable.setBackground(FFStyleParams.getInstance().getTableBackgroundColor());
			natTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			
			if(this.gridConfig.getGridSide() == EControlSide.SIDE_NONE) {
				natTable.setFont(FFStyleParams.getInstance().getTableFontExplorer());
			}
			else {
				natTable.setFont(FFStyleParams.getInstance().getTableFontSide());
			}
			
			// setupEditPopup needs parentComposite, which is set just above. The contentAction
			// used on the next line is the one created in createGridControl; the lines after it
			// create a new menu and action and bind that action to the parent composite.
			setupEditPopup();
			this.contentAction.setMenu(natTable);
			
			this.menu = new Menu(natTable);
			this.contentAction = new CalnoviaContentMenuAction(menu, instance);
			this.contentAction.setMenuComposite(parent);
			// Records the opened folder in the view's history, which the parent-row step and the
			// back and forward buttons read.
			this.parentView.addPathToPevSelected(openFolder);
			this.parentView.updateToolBar(fileList, openFolder, getSelectedObjects(true), getSelectedObject());
			
			if(this.parentView.getComponentRole() == EGridComponentRole.ROLE_SIDE_VIEW) {
				resizeViewInit();
			}
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return natTable;
	}

	/**
	 * NatTable is constructed with autoconfigure false, so every configuration here has to be
	 * added before the configure() call at the end. Anything added after that call would not be
	 * applied.
	 */
	private <E> NatTable createGridControl(List data, final Class<E> clazz, Composite parent) {
		try {
		    IConfigRegistry configRegistry = new ConfigRegistry();
		    
		    // Without grid lines, the body layer is subclassed so that it paints plain cells in
		    // place of the default grid-line painter.
		    if(FFStyleParams.getInstance().isShowGridLines() == false) {
			    underlyingLayer = new CalnoviaGridLayer<E>(
			    		configRegistry, data, clazz, gridConfig, componentRole){
			        public ILayerPainter getLayerPainter() {
			        	new CellLayerPainter();
			    		return new CellLayerPainter();
			        }
			    };
		    }
		    else {
			    underlyingLayer = new CalnoviaGridLayer<E>(configRegistry, data, clazz, gridConfig, componentRole);
		    }
		    
		    // Side views get double buffering, a vertical scroll bar only, and no background
		    // erase. Other roles use NatTable's default style bits.
		    if(componentRole.equals(EGridComponentRole.ROLE_SIDE_VIEW)) {
		        natTable = new NatTable(parent, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE | SWT.DOUBLE_BUFFERED | SWT.V_SCROLL, underlyingLayer, false);
		    }
		    else {
		        natTable = new NatTable(parent, underlyingLayer, false);
		    }
		    natTable.setConfigRegistry(configRegistry);
		    
		    // add all the NatTable configurations
		    natTable.addConfiguration(new DefaultNatTableStyleConfiguration());
		    natTable.addConfiguration(new SingleClickSortConfiguration());
		    natTable.addConfiguration(new DefaultSelectionStyleConfiguration());
		    natTable.addConfiguration(new HeaderMenuConfiguration(natTable));
		    
		    ((CalnoviaGridLayer)underlyingLayer).getSelectionLayer().addConfiguration(new DefaultSelectionBindings() {
	            @Override
	            protected void configureMoveUpBindings(
	                UiBindingRegistry uiBindingRegistry, IKeyAction action) {
	            	uiBindingRegistry.unregisterKeyBinding(new KeyEventMatcher(SWT.CR));
	            }
	            @Override
	            protected void configureMoveDownBindings(
	                UiBindingRegistry uiBindingRegistry, IKeyAction action) {
	            	super.configureMoveDownBindings(uiBindingRegistry, action);
	            	uiBindingRegistry.unregisterKeyBinding(new KeyEventMatcher(SWT.CR));
	            }
	            
	        });
		    
		    // The last argument false means a row counts as selected when any of its cells is
		    // selected, not only when the whole row is.
		    ISelectionProvider selectionProvider = new RowSelectionProvider(((CalnoviaGridLayer)underlyingLayer).getSelectionLayer(), ((CalnoviaGridLayer)underlyingLayer).getBodyDataProvider(), false);		    
		    selectionProvider.addSelectionChangedListener(
		    		new ISelectionChangedListener() {
						@Override
		    			public void selectionChanged(SelectionChangedEvent event) {
		    					IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		    					selection.iterator();

		    					// Only the first selected row becomes the cursor object. An empty
		    					// selection leaves selectedObject and selectedObjectPrev as they
		    					// were.
		    					if(selection.toList().size() > 0) {
    								selectedObjectPrev = selectedObject;
		    						selectedObject = ((LestFileAdapter)selection.toList().get(0));
				    				parentView.updateToolBar(fileList, openFolder, getSelectedObjects(false), getSelectedObject());
		    					}
		    			}
		    
		    	});
		    			 
			// Created here because the right-click binding below needs the action; createTable
			// replaces both the menu and the action after the table exists.
			menu = new Menu(natTable);
			contentAction = new CalnoviaContentMenuAction(menu, instance);
		    natTable.addConfiguration(new AbstractUiBindingConfiguration() {
		        public void configureUiBindings(UiBindingRegistry uiBindingRegistry) {
		            // A right-button press in the body opens the content menu.
		            uiBindingRegistry.registerMouseDownBinding(
		                new MouseEventMatcher(SWT.NONE, GridRegion.BODY, MouseEventMatcher.RIGHT_BUTTON), contentAction);
		        }
		    });
		    
		    sortHeaderLayerUp = ((CalnoviaGridLayer)underlyingLayer).getColumnHeaderLayerStack().getSortHeaderLayer();
		    natTable.addConfiguration(CalnoviaGridUtils.getInstance().getCustomComparatorConfiguration(((CalnoviaGridLayer)underlyingLayer).getColumnHeaderLayerStack().getDataLayer(), gridConfig, sortHeaderLayerUp, instance));
		    
		    addEventListeners(natTable);
		    
		    ((CalnoviaGridLayer)underlyingLayer).addColumnHighlight(natTable.getConfigRegistry());
		    
			// Drag and drop both use FileTransfer with copy as the only operation, and they share
			// one helper bound to this grid.
			LestDragAndDropSupport dndSupport = new LestDragAndDropSupport(instance);
			Transfer[] transfer = new Transfer[] { FileTransfer.getInstance() };
			natTable.addDragSupport(DND.DROP_COPY, transfer, dndSupport);
			natTable.addDropSupport(DND.DROP_COPY, transfer, dndSupport);

		    natTable.configure();
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return natTable;
	}
	
	/**
	 * Returns the marked rows, plus the cursor row when asked for or when nothing is marked,
	 * unless the cursor is on the parent row or already marked. The result is sorted with the file
	 * comparator. For example, with nothing marked and the cursor on a.txt, the result is [a.txt]
	 * even when includeSelectedObject is false.
	 */
	@Override
	public List<LestFileAdapter> getSelectedObjects(boolean includeSelectedObject) {
		selectedObjects = new ArrayList<LestFileAdapter>(selectedMap.values());
		
		if(includeSelectedObject || selectedObjects.size() == 0) {
			if(selectedObject != null && !selectedObject.isParent() && !selectedMap.containsKey(selectedObject.getPath())) {
				selectedObjects.add(selectedObject);
			}
		}
		
		Collections.sort(selectedObjects, CalnoviaGridUtils.getInstance().getLestFileComparator());
		return selectedObjects;
	}
	
	/**
	 * Works like getSelectedObjects, except that the cursor row is added only when
	 * includeSelectedObject is true. With no marks and false, the result is empty.
	 */
	public List<LestFileAdapter> getSelectedObjectsForSwitch(boolean includeSelectedObject) {
		selectedObjects = new ArrayList<LestFileAdapter>(selectedMap.values());
		
		if(includeSelectedObject && selectedObject != null && !selectedObject.isParent() && !selectedMap.containsKey(selectedObject.getPath())) {
			selectedObjects.add(selectedObject);
		}
		
		Collections.sort(selectedObjects, CalnoviaGridUtils.getInstance().getLestFileComparator());
		return selectedObjects;
	}
	
	/**
	 * Toggles the mark on one row and keeps the map in step with the flag; the parent row is
	 * ignored. The table is redrawn so the mark styling shows, then the toolbar is refreshed. A
	 * null argument throws inside the try block and is only logged.
	 */
	@Override
	public void addSelection(LestFileAdapter lfa) {
		try {
			if(!lfa.isParent()) {
				if(lfa.isSelected()) {
					lfa.setSelected(false);
					if(selectedMap.containsKey(lfa.getPath())) {
						selectedMap.remove(lfa.getPath());
					}
				}
				else {
					lfa.setSelected(true);
					selectedMap.put(lfa.getPath(), lfa);
				}
				selectedObjects = new ArrayList<LestFileAdapter>(selectedMap.values());
				natTable.redraw();
				natTable.layout();
				parentView.updateToolBar(fileList, openFolder, getSelectedObjects(false), getSelectedObject());
			}
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Walks the filtered rows in display order. doSelection turns on at whichever endpoint comes
	 * first and off at the other, so rows from the first endpoint up to, but not including, the
	 * second are toggled; addSelection then toggles lfaCur. Example: rows a,b,c,d with prev=b and
	 * cur=d: b and c toggle in the loop, and d toggles afterwards. Nothing happens while a
	 * drag-and-drop is in progress.
	 */
	@Override
	public void addSelectionRange(LestFileAdapter lfaPrev, LestFileAdapter lfaCur) {
		try {
			if(FileActionCoordinator.getInstance().dndInProgress == false) {
				List<LestFileAdapter> flist = ((CalnoviaGridLayer)underlyingLayer).filterList;
				boolean doSelection = false;
				for(LestFileAdapter lfa : flist) {
					if(lfa.getPath().equals(lfaPrev.getPath()) || lfa.getPath().equals(lfaCur.getPath())) {
						doSelection = !doSelection;
					}
					
					if(doSelection) {
						if(!lfa.isParent()) {
							if(lfa.isSelected()) {
								lfa.setSelected(false);
								if(selectedMap.containsKey(lfa.getPath())) {
									selectedMap.remove(lfa.getPath());
								}
							}
							else {
								lfa.setSelected(true);
								selectedMap.put(lfa.getPath(), lfa);
							}
						}
					}
				}
				selectedObjects = new ArrayList<LestFileAdapter>(selectedMap.values());
				addSelection(lfaCur);
			}
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Marks only the rows visible through the current filter; rows hidden by the filter keep
	 * whatever state they had.
	 */
	@Override
	public void addSelectionAll() {
		try {
			List<LestFileAdapter> flist = ((CalnoviaGridLayer)underlyingLayer).filterList;
			for(LestFileAdapter lfa : flist) {
				if(!lfa.isParent()) {
					lfa.setSelected(true);
					selectedMap.put(lfa.getPath(), lfa);
				}
			}
			parentView.updateToolBar(fileList, openFolder, getSelectedObjects(false), getSelectedObject());
			natTable.redraw();
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Clears marks only on the rows visible through the filter; map entries for rows the filter
	 * hides remain.
	 */
	@Override
	public void addSelectionNone() {
		try {
			List<LestFileAdapter> flist = ((CalnoviaGridLayer)underlyingLayer).filterList;
			for(LestFileAdapter lfa : flist) {
				if(!lfa.isParent()) {
					lfa.setSelected(false);
					if(selectedMap.containsKey(lfa.getPath())) {
						selectedMap.remove(lfa.getPath());
					}
				}
			}
			parentView.updateToolBar(fileList, openFolder, getSelectedObjects(false), getSelectedObject());
			natTable.redraw();
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Flips the mark on each visible non-parent row, so marked rows become unmarked and the rest
	 * become marked.
	 */
	@Override
	public void addSelectionInvert() {
		try {
			List<LestFileAdapter> flist = ((CalnoviaGridLayer)underlyingLayer).filterList;
			for(LestFileAdapter lfa : flist) {
				if(!lfa.isParent()) {
					if(lfa.isSelected()) {
						lfa.setSelected(false);
						if(selectedMap.containsKey(lfa.getPath())) {
							selectedMap.remove(lfa.getPath());
						}
					}
					else {
						lfa.setSelected(true);
						selectedMap.put(lfa.getPath(), lfa);
					}
				}
			}
			parentView.updateToolBar(fileList, openFolder, getSelectedObjects(false), getSelectedObject());
			natTable.redraw();
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private void addEventListeners(NatTable natTable) {
		try {
			natTable.addMouseListener(new MouseListener() {
				
				// Marking happens when the left button is released, using selectedObject and
				// selectedObjectPrev as set by the selection listener. Ctrl toggles the cursor
				// row, and shift marks the range between the previous cursor row and the current
				// one.
				public void mouseUp(MouseEvent event) {
					if(event.button == 1) {
						if(ctrlPressed == true) {
							addSelection(selectedObject);
						}
	
						if(shiftPressed == true) {
							addSelectionRange(selectedObjectPrev, selectedObject);
						}
					}
				}
				
				// Stores the press row and its coordinates for the rename popup. An unfocused grid
				// takes focus here; a press that hits no row gives -1, and setFocusSide then
				// selects row 0.
				public void mouseDown(MouseEvent event) {
					downSelectedRow = natTable.getRowPositionByY(event.y);
					downX = event.x;
					downY = event.y;
					
					if(isFocused == false) {
						setFocusSide(downSelectedRow);
					}
				}
				
				// Row position 0 is skipped, and nothing is opened while a drag-and-drop is in
				// progress. The row trackers are reset after the action.
				public void mouseDoubleClick(MouseEvent event) {
					int selRow = natTable.getRowPositionByY(event.y);
					if(selRow > 0 && FileActionCoordinator.getInstance().dndInProgress == false) {
						handleSelectionAction();
						previousSelectedRow = -1;
						downSelectedRow = -1;
					}
				}
			});
			keyListener = new CalnoviaKeyListener(this, false);
			natTable.addKeyListener(keyListener);
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Acts on the cursor row by kind. Directories open in this grid. The parent row goes up one
	 * level and reselects the folder just left. Mode 1 rows list that host's shares, and mode 2
	 * rows open through updateGrid. Plain files are launched. Observers are told about the row
	 * afterwards in each case, unless an exception is thrown.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void handleSelectionAction() {
		try {
			if(selectedObject != null) {
				LestFileAdapter lfa = selectedObject;
				// The directory test comes before the parent-row and mode tests, so a directory
				// row always takes this branch.
				if(lfa.isDirectory()) {
					this.parentView.addPathToPevSelected(lfa);
					if(gridConfig.isOpenFolderAction() == true) {
						updateGrid(lfa, null, true);
						// selectedMap is cleared as soon as the load has been submitted, not when
						// it finishes, because the load itself runs on the executor.
						selectedMap.clear();
					}
				}
				else if(lfa.isParent()) {
					if(gridConfig.isOpenFolderAction() == true) {
						// The last history entry is passed as the row to reselect in the parent
						// listing, then removed from the history. The removal happens even when
						// there is no parent folder to open.
						LestFileAdapter parentFolder = LestFile.getInstance().getParentFolder(openFolder);
						LestFileAdapter sel = null;
						if(!parentView.getPrevSelectedList().isEmpty()) {
							sel = parentView.getPrevSelectedList().getLast();
						}
						
						if(parentFolder != null) {
							updateGrid(parentFolder, sel, true);
							selectedMap.clear();
						}
						
						if(!parentView.getPrevSelectedList().isEmpty()) {
							parentView.getPrevSelectedList().removeLast();
						}
					}
				}
				else if(lfa.mode != 0) {
					if(lfa.mode == 1) {
						gridMode = ECalnoviaGridMode.NETWORK_HOST_MODE;
						String hostName = selectedObject.getName();
						// The host's shares are fetched on the calling thread and then pushed into
						// the grid through updateData.
						fileList = LestNetworkUtil.getInstance().getSharedFolderForHost(hostName);
						updateData(fileList);
						refreshView();
						
					}
					else if(lfa.mode == 2) {
						gridMode = ECalnoviaGridMode.NETWORK_HOST_SHARED_FOLDER_MODE;
						updateGrid(selectedObject, null, false);
					}
				}
				else {
					if(gridConfig.isOpenFileAction() == true) {
						try {
							// Batch files run through cmd.exe start. The empty title argument
							// keeps the quoted path from being taken as the window title. The
							// working directory is the open folder, or the file's own folder when
							// no folder is open or its path is empty.
							if(lfa.getExtension().toUpperCase().equals("BAT") == true) {
								
								File parentFolder = null;
								if(openFolder == null || openFolder.getPath().equals("") == true) {
									parentFolder = new File(lfa.getPath()).getParentFile();
								}
								else {
									parentFolder = new File(openFolder.getPath());
								}
								
								Runtime.getRuntime().exec(new String[] {"cmd.exe", "/c", "start", "\"\"", "\"" + lfa.getPath() + "\""}, null, parentFolder);
							}
							else if(LestImageHelper.getInstance().isPicture(lfa) && FileFreakConfigurer.getInstance().configParamDb.openImagesInDefault == false) {
								keyListener.handleFkeyAction(EKeyAction.F3);								
							}
							else {
								Desktop.getDesktop().open(new File(lfa.getPath()));	
							}
							
							// The recently opened list holds at most 50 distinct paths; adding a
							// 51st drops the oldest entry, at index 0. A path already in the list
							// is not added again or moved.
							if(FileFreakConfigurer.getInstance().configParamDb.recentlyOpened.contains(lfa.getPath()) == false) {
								FileFreakConfigurer.getInstance().configParamDb.recentlyOpened.add(lfa.getPath());
								if(FileFreakConfigurer.getInstance().configParamDb.recentlyOpened.size() > 50) {
									FileFreakConfigurer.getInstance().configParamDb.recentlyOpened.remove(0);
								}
							}
						}
						catch(IOException err) {LestLogger.getInstance().writeLog(err);}
					}
				}
				
				for(ILestObserver observer : observers) {
					if(observer != null) {
						observer.selectionChange(lfa);
					}
				}
			}
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Can be called from any thread; the work runs on the display thread. It repaints, relays out
	 * and refreshes the toolbar, then copies index-db metadata onto every row of fileList, one
	 * database lookup per row.
	 */
	@Override
	public void refreshView() {
		try {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					try {
						natTable.redraw();
						natTable.layout();
						parentView.updateToolBar(fileList, openFolder, getSelectedObjects(false), getSelectedObject());
						for(LestFileAdapter item : fileList) {
							LestFileAdapterFull full = (LestFileAdapterFull)LestEntityDb.getInstance().getEntity(item.getPath(), LestFileAdapterFull.class);
							updateLfa(item, full);
						}
					}
					catch(Exception err) {
						LestLogger.getInstance().writeLog(err);
					}
				}
			});
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Does work only when clearSort is true. It removes the sort on column 1 and, in the
	 * folder-view role, changes the width by 10 px when the rows switch between fitting and
	 * overflowing the height. Example: 30 rows of 20 px need 600 px; in a 500 px table that is
	 * overflow, so the table widens by 10 coming from mode 1 or by 20 coming from mode 0.
	 */
	public void resizeView(final boolean clearSort) {
		try {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					if(clearSort == true) {
						natTable.doCommand(new SortColumnCommand(natTable, 1, SortDirectionEnum.NONE));
						
						if(componentRole == EGridComponentRole.ROLE_FOLDER_VIEW) {
							int no = ((CalnoviaGridLayer)underlyingLayer).filterList.size();
							int rowh = natTable.getRowHeightByPosition(0);
							if(no*rowh < natTable.getSize().y) {
								if(lastViewMode == 2 || lastViewMode == 0) {
									natTable.setSize(natTable.getSize().x-10, natTable.getSize().y);
								}
								lastViewMode = 1;
							}
							else {
								if(lastViewMode == 1) {
									natTable.setSize(natTable.getSize().x+10, natTable.getSize().y);
								}
								else if(lastViewMode == 0) {
									natTable.setSize(natTable.getSize().x+10+10, natTable.getSize().y);
								}
								lastViewMode = 2;
							}
						}
					}
				}
			});
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}


	public void resizeViewInit() {
	}

	/**
	 * Clears the ctrl and shift flags so the next mouse-up is not treated as a toggle or range
	 * click.
	 */
	public void resetKeyPress() {
		this.shiftPressed = false;
		this.ctrlPressed = false;
	}
	
	/**
	 * Reloads the open folder and can restore the marks by path. Nothing happens when no folder is
	 * open or its path is empty. The old map is set aside and the field replaced before the
	 * reload, so marks come back only when the restore queued behind the load has run on the
	 * executor.
	 */
	@Override
	public void refreshData(boolean keepSelection, LestFileAdapter destFolder) {
		try {
			if(openFolder != null && !"".equals(openFolder.getPath())) {
				updateGrid(openFolder, null, false);

				HashMap<String,LestFileAdapter> tempMap = selectedMap;
				this.selectedMap =  new HashMap<String,LestFileAdapter>();
				
				// Re-applies the current focus state so that the cursor is placed again through
				// setSelectedRow.
				setFocused(this.isFocused);
		
				this.shiftPressed = false;
				this.ctrlPressed = false;
				
				if(keepSelection) {
					executor.submit(() -> {
						setSelected(tempMap);
						refreshView();
					});
				}
				
				for(ILestObserver observer : observers) {
					if(observer != null) {
						observer.selectionChange(getOpenFolder());
					}
				}
			}
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Stops size workers and clears the modifier flags on the calling thread. On the executor, it
	 * reads the folder, including hidden files if the configuration says so, copies index-db
	 * metadata onto each row, and hands off to updateGrid3. With one executor thread, rapid
	 * navigation runs the loads in order and the last one shown wins.
	 */
	public void updateGrid2(LestFileAdapter lfa, LestFileAdapter selectedRow, boolean doSelect) {
		stopSizeWorkers();
		
		this.shiftPressed = false;
		this.ctrlPressed = false;
		executor.submit(() -> {
        	List<LestFileAdapter> data = LestFile.getInstance().getFilesFull(lfa,FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
        	System.currentTimeMillis();
        	for(LestFileAdapter item : data) {
        		LestFileAdapterFull full = (LestFileAdapterFull)LestEntityDb.getInstance().getEntity(item.getPath(), LestFileAdapterFull.class);
        		updateLfa(item, full);
        	}
        	updateGrid3(lfa, selectedRow, doSelect, data);
		});		
	}
	
	/**
	 * A row with a full database entry gets its bookmark, mark, tags, categories and description
	 * and is flagged as indexed. Otherwise a plain entry looked up by code sets only the indexed
	 * flag. A row with neither is left untouched.
	 */
	private void updateLfa(LestFileAdapter adapter, LestFileAdapterFull full) {
		if(full != null) {
			adapter.setIndexed(true);
			adapter.setBookmark(full.getBookmark());
			adapter.setMark(full.getMark());
			adapter.setTagList(full.getTagList());
			adapter.setCategoryList(full.getCategoryList());
			adapter.setDescription(full.getDescription());
		}
		else {
			LestFileAdapter dbAdapter = (LestFileAdapter)LestEntityDb.getInstance().getEntity(adapter.getCode(), LestFileAdapter.class);
			if(dbAdapter != null) {
				adapter.setIndexed(true);
			}
		}
	}
	
	/**
	 * Runs on the executor thread. UI work is posted to the display thread by updateData,
	 * resizeView and the asyncExec below; SWT runs these in the order they were posted, so the row
	 * lookup already sees the new rows. The lookup walks the layer's sortedList by path, and
	 * without a match or a selectedRow it selects row 0.
	 */
	@SuppressWarnings("rawtypes")
	public void updateGrid3(LestFileAdapter lfa, LestFileAdapter selectedRow, boolean doSelect, List data) {
		try {
    		openFolder = lfa;
    		setupFileList(data);
    		updateData(data);    	
    		resizeView(doSelect);
    		fileList = data;
    		if(doSelect == true) {
	    		Display.getDefault().asyncExec(new Runnable() {
	    			public void run() {
	    				try {
	    					int row = 0;
		    				if(selectedRow != null) {
		    					int counter = 0;
	    						for(Object lfasort : ((CalnoviaGridLayer)underlyingLayer).sortedList) {
	    							if(selectedRow.getPath().equals(((LestFileAdapter)lfasort).getPath())) {
		    							row = counter;
		    							break;
	    							}
	    							counter++;
	    						}
		    				}
		    				
		    				natTable.doCommand(new SelectCellCommand(((CalnoviaGridLayer)underlyingLayer).getSelectionLayer(),0, row, false, false));
		    				((CalnoviaGridLayer)underlyingLayer).refreshRowNumberWidth();
	    				}
	    				catch(Exception err) {
	    					LestLogger.getInstance().writeLog(err);
	    				}
	    			}
	    		});
    		}
    		parentView.updateToolBar(data, openFolder, selectedObjects, selectedObject);
    		refreshView();
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Public entry for loading a folder. Failures while submitting the load, such as a rejected
	 * task after stopExecutor, are logged here.
	 */
	public void updateGrid(LestFileAdapter lfa, LestFileAdapter selectedRow, boolean doSelect) {
		try {
			updateGrid2(lfa, selectedRow, doSelect);
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void updateData(final List data) {
		if(data == null) {
			return;
		}
		stopSizeWorkers();
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					((CalnoviaGridLayer)underlyingLayer).eventList.getReadWriteLock().writeLock().lock();
					while(((CalnoviaGridLayer)underlyingLayer).eventList.size() > 0) {
						((CalnoviaGridLayer)underlyingLayer).eventList.remove(0);
					}
					for(Object item : data) {
						((CalnoviaGridLayer)underlyingLayer).eventList.add(item);
					}

					if (LestFile.getInstance().getParentFolder(openFolder) != null && gridConfig.isShowUpLevel()) {
				    	LestFileAdapter parentRow = FileFreakConfigurer.getInstance().getParentRow();
				    	if(data.size() == 0 || !((LestFileAdapter)data.get(0)).getName().equals("[..]")) {
				    		((CalnoviaGridLayer)underlyingLayer).eventList.add(parentRow);
				    	}
				    }

					
					setupFileList(data);
					
					Collections.sort(((CalnoviaGridLayer)underlyingLayer).eventList, CalnoviaGridUtils.getInstance().getLestFileComparator());
					
					parentView.updateToolBar(data, openFolder, selectedObjects, selectedObject);
					((CalnoviaGridLayer)underlyingLayer).refreshRowNumberWidth();
					
				}
				catch(Exception e) {
					LestLogger.getInstance().writeLog(e);
				}
				finally {
					((CalnoviaGridLayer)underlyingLayer).eventList.getReadWriteLock().writeLock().unlock();
				}
			}
			
	    	// Maps a row count to a column width by number of digits: up to 99 gives 25, 100 to
	    	// 999 gives 30, and each extra digit adds 10, up to 70 above 999999.
	    	private int getRowNumberWidth2(int size) {
	    		int res = 25;
	    		if(size > 999999) {
	    			return 70;
	    		}
	    		else if(size > 99999) {
	    			return 60;
	    		}
	    		else if(size > 9999) {
	    			return 50;
	    		}
	    		else if(size > 999) {
	    			return 40;
	    		}
	    		else if(size > 99) {
	    			return 30;
	    		}
	    		else {
	    			return res;
	    		}
	    	}
		});
	}
	
	/**
	 * Creates the hidden rename shell on top of the parent's shell, holding the edit control. The
	 * listener is registered on that shell for Close, Paint, Deactivate and Help, and popupEvent
	 * handles the first three.
	 */
	private void setupEditPopup() {
		try {
			popupShell = new Shell(parentComposite.getShell(), SWT.ON_TOP | SWT.NO_TRIM);
			this.gec = new GridEditControl(popupShell, SWT.NONE, instance);
			popupShell.setVisible(false);
			Listener listener = new Listener() {
				public void handleEvent(final Event event) {
					if (parentComposite.isDisposed()) return;
					if (popupShell == event.widget) {
						popupEvent(event);
						return;
					}
					if (parentComposite.getShell() == event.widget) {
						parentComposite.getDisplay().asyncExec(new Runnable() {
							public void run() {
								if (parentComposite.isDisposed()) return;
							}
						});
					}
				}
			};
			int[] popupEvents = new int[] {SWT.Close, SWT.Paint, SWT.Deactivate, SWT.Help};
			for (int i = 0; i < popupEvents.length; i++) {
				popupShell.addListener(popupEvents[i], listener);
			}
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	/**
	 * Close is cancelled with doit=false and the shell is only hidden, so the same shell can be
	 * shown again for the next rename. When the shell loses activation it is also hidden, and the
	 * table is repainted.
	 */
	private void popupEvent(Event event) {
		switch (event.type) {
		case SWT.Paint:
			// Draw a border around the drop down area
			Rectangle tableRect = gec.getBounds();
			event.gc.setForeground(parentComposite.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
			// The border is drawn one pixel wider and taller than the edit control, so it
			// surrounds the control.
			event.gc.drawRectangle(0, 0, tableRect.width + 1, tableRect.height + 1);
			break;
		case SWT.Close:
			event.doit = false;
			dropDown(false);
			break;
		case SWT.Deactivate:
			dropDown(false);
			this.natTable.redraw();
			this.parentComposite.layout();
			break;
		default:
			break;
		}
		
	}
	private void dropDown(boolean drop) {
		popupShell.setVisible(drop);
	}


	/**
	 * Places the popup over the name cell of the row under the last mouse press. Screen x is the
	 * parent composite's x plus 40 with the row-number column shown, or plus 15 without it. Screen
	 * y is the parent's y plus the row's top, and the width is column 1's width minus 10. Example:
	 * parent at (100,200), row top 60, column width 210, row numbers shown: bounds
	 * (140,260,200,height).
	 */
	private void showRenamePopup(int x, int y, LestFileAdapter lfa) {
		try {
			Display display = parentComposite.getDisplay();
			Rectangle parentRect = display.map(parentComposite.getParent(), null, parentComposite.getBounds());
			parentComposite.getMonitor().getClientArea();
			
			int position = natTable.getRowPositionByY(downY);
			int height = natTable.getRowHeightByPosition(position);
			
			int rowStartY = natTable.getStartYOfRowPosition(position);
			
			int columnWidth = natTable.getColumnWidthByPosition(1);
			
			if(FFStyleParams.getInstance().isShowRowNumberColumn()) {
				popupShell.setBounds(parentRect.x + 40, parentRect.y + rowStartY, columnWidth-10, height);
			}
			else {
				popupShell.setBounds(parentRect.x + 15, parentRect.y + rowStartY, columnWidth-10, height);
			}
			
			popupShell.setVisible(true);
			gec.setBounds(0,0,columnWidth-10, height);
			gec.setSelectedFile(lfa);
			gec.setFocus();
			
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	@Override
	public boolean isDragDetected() {
		return this.dragDetected;
	}

	/**
	 * The embedded rename edits in place at the row of the last mouse press, found from downY, not
	 * the cursor row. The row position is converted to an index into the filtered list. Otherwise
	 * the rename of the cursor row is handed to the file action coordinator.
	 */
	@Override
	public void showRenamePopup(boolean embedded) {
		if(embedded == true) {
			int position = natTable.getRowPositionByY(downY);
			int index = natTable.getRowIndexByPosition(position);
			LestFileAdapter lfa = (LestFileAdapter)getFilterList().get(index);
			showRenamePopup(downX, downY, lfa);
			
			previousSelectedRow = -1;
			downSelectedRow = -1;
		}
		else {
			if(selectedObject != null) {
				FileActionCoordinator.getInstance().completeRenameAction(selectedObject, this);
			}
		}
	}
	
	/**
	 * Signals each worker and drops the list without waiting for the workers, so a worker may
	 * still finish its walk and call refreshView after the reload.
	 */
	private void stopSizeWorkers() {
		try {
			for(FileActionSizeWorker sizeWorker : sizeWorkers) {
				if(sizeWorker != null) {
					sizeWorker.stopAction();
				}
			}
			sizeWorkers.clear();
			sizeWorkers = new ArrayList<FileActionSizeWorker>();
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * shutdown lets queued tasks finish but rejects new ones. A later updateGrid then fails to
	 * submit, and the exception is logged.
	 */
	public void stopExecutor() {
		if(this.executor != null) {
			this.executor.shutdown();
		}
	}
	/**
	 * Starts a new size thread for the cursor row on every call. The thread writes the total into
	 * the row's extension field, and only a reload stops it.
	 */
	@Override
	public void handleSpaceAction() {
		FileActionSizeWorker sizeWorker = new FileActionSizeWorker(selectedObject);
		sizeWorkers.add(sizeWorker);
		sizeWorker.start();
	}
	
	/**
	 * Opens the folder that holds a found item and puts the cursor on that item once the load has
	 * finished.
	 */
	@Override
	public void setSearchResult(LestFileAdapter lfa) {
		try {
			LestFileAdapter parentFolder = LestFile.getInstance().getParentFolder(lfa);
			updateGrid(parentFolder, lfa, true);
			selectedMap.clear();
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	@Override
	public void cleanSpecialButtonDown() {
		this.ctrlPressed = false;
		this.shiftPressed = false;
	}
	
	
	
// SETTERS AND GETTERS
	
	@Override
	public LestGridConfig getGridConfig() {
		return gridConfig;
	}
	
	@Override
	public LestFileAdapter getSelectedObject() {
		return selectedObject;
	}
	
	@Override
	public LestFileAdapter getSelectedObjectPrev() {
		return selectedObjectPrev;
	}
	
	@Override
	public boolean isShiftPressed() {
		return shiftPressed;
	}

	@Override
	public void setShiftPressed(boolean shiftPressed) {
		this.shiftPressed = shiftPressed;
	}

	@Override
	public boolean isCtrlPressed() {
		return ctrlPressed;
	}

	@Override
	public void setCtrlPressed(boolean ctrlPressed) {
		this.ctrlPressed = ctrlPressed;
	}

	@Override
	public CalnoviaUniqueGrid getUpdateInstance() {
		return instance;
	}

	/**
	 * Gaining focus posts a runnable that makes this the panel's active control, moves the cursor
	 * to selectedObject's row (row 0 if it is not found), focuses the table and refreshes the
	 * toolbar. Losing focus passes -1 to setSelectedRow.
	 */
	public void setFocused(final boolean isFocused) {
		try {
			this.isFocused = isFocused;
			if(this.isFocused ==  true) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if(parentPanel != null && isFocused == true) {
							parentPanel.setActiveControl(instance);
						}
						lastSelectedRow = getRowPositionForEntity(selectedObject);
						setSelectedRow(lastSelectedRow, false);
						
						if(natTable != null && !natTable.isDisposed()) {
							natTable.setFocus();
						}
						parentView.updateToolBar(fileList, openFolder, getSelectedObjects(false), getSelectedObject());
					}
				});
			}
			else {
				setSelectedRow(-1, false);
			}
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * When the grid is unfocused, the object is not stored and the cursor gets -1. When focused,
	 * the field is set directly, the table cursor follows it, and keyboard focus goes to the
	 * table.
	 */
	public void setSelectedObject(LestFileAdapter selectedObject) {
		try {
			if(isFocused == true) {
				this.selectedObject = selectedObject;
				lastSelectedRow = getRowPositionForEntity(selectedObject);
				setSelectedRow(lastSelectedRow, false);
				
				this.getNatTable().setFocus();
			}
			else {
				setSelectedRow(-1, false);
			}
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Searches the filtered rows one by one, comparing paths. It returns 0 for null, for a path
	 * that is not found, and for a match in the first row.
	 */
	private int getRowPositionForEntity(LestFileAdapter lfa) {
		int res = 0;
		try {
			if(lfa != null) {
				List<LestFileAdapter> fileList = ((CalnoviaGridLayer)underlyingLayer).filterList;
				int counter = 0;
				for(LestFileAdapter lfac : fileList) {
					if(lfac.getPath().equals(lfa.getPath())) {
						res = counter;
						break;
					}
					counter++;
				}
			}
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return res;
	}

	/**
	 * Marks this grid as focused and tells the configurer's views which side holds grid focus; a
	 * grid with SIDE_NONE changes neither view. A press that hit no row (-1) puts the cursor on
	 * row 0.
	 */
	private void setFocusSide(int selectedRow) {
		try {
			if(parentPanel != null) {
				parentPanel.setActiveControl(this);
			}
			
			if(gridConfig.getGridSide() == EControlSide.SIDE_LEFT) {
				FileFreakConfigurer.getInstance().activeLeftView.setGridFocus(true);
				FileFreakConfigurer.getInstance().activeRightView.setGridFocus(false);
			}
			else if(gridConfig.getGridSide() == EControlSide.SIDE_RIGHT) {
				FileFreakConfigurer.getInstance().activeRightView.setGridFocus(true);
				FileFreakConfigurer.getInstance().activeLeftView.setGridFocus(false);
			}
	
			isFocused = true;
			if(selectedRow == -1) {
				setSelectedRow(0, false);
			}
		}
		catch(Exception err) {
			LestLogger.getInstance();
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	@Override
	public void executeFAction(EKeyAction faction) {
		if(keyListener != null) {
			keyListener.handleFkeyAction(faction);
		}
	}

	@Override
	public IPanelModeInterface getParentPanel() {
		return this.parentPanel;
	}

	@Override
	public int getComponentInstanceId() {
		return this.gridInstanceId;
	}

	/**
	 * Dispatches toolbar buttons. View switches go to the parent view and marking goes to the
	 * add-selection methods. Navigation reloads through updateGrid and clears the marks. Several
	 * tools become F-key actions on the key listener. Exceptions are logged.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void executeToolbarAction(EToolbarAction tbaction, String folder) {
		try {
			switch(tbaction) {
				
				case VIEW_GRID:
					this.parentView.switchViewTable();
					break;
				case VIEW_GALLERY:
					this.parentView.switchViewGallery();
					break;
				case VIEW_PREVIEW:
					this.parentView.switchViewPreview();
					break;
				case SELECTION_SELECT_ALL:
					this.addSelectionAll();
					break;
				case SELECTION_DESELECT_ALL:
					this.addSelectionNone();
					break;
				case SELECTION_INVERT:
					this.addSelectionInvert();
					break;
				// Both history buttons need a non-empty history. The first lookup gives the folder
				// to open, and the second gives the row to put the cursor on after the load.
				case NAVIGATION_PREV:
				{
					if(!parentView.getPrevSelectedList().isEmpty()) {
						LestFileAdapter sel = parentView.getPrevSelectedFromList();
						LestFileAdapter prevsel = parentView.getPrevPrevSelectedFromList();
						if(sel != null) {
							updateGrid(sel, prevsel, true);
							selectedMap.clear();
						}
					}	
				}
					break;
				case NAVIGATION_NEXT:
				{
					if(!parentView.getPrevSelectedList().isEmpty()) {
						LestFileAdapter sel = parentView.getNextSelectedFromList();
						LestFileAdapter prevsel = parentView.getNextNextSelectedFromList();
						if(sel != null) {
							updateGrid(sel, prevsel, true);
							selectedMap.clear();
						}
					}
				}					
					break;
				case NAVIGATION_FOLDER:
					if(folder != null) {
						LestFileAdapter lfa = LestFile.getInstance().getLestFileForPath(Paths.get(folder), false);
						updateGrid(lfa, null, true);
						selectedMap.clear();
					}
					break;
				case SEARCH:
					keyListener.handleFkeyAction(EKeyAction.F9);
					break;
				case NEW_FOLDER:
					keyListener.handleFkeyAction(EKeyAction.F7);
					break;
				case COMPRESS:
					keyListener.handleFkeyAction(EKeyAction.F1);
					break;
				case DECOMPRESS:
					keyListener.handleFkeyAction(EKeyAction.F2);
					break;
				case MULTIRENAME_TOOL:
					keyListener.handleFkeyAction(EKeyAction.MULTI_RENAME);
					break;
				// Joins the marked paths, or the cursor row when nothing is marked, with newlines
				// and drops the trailing one. For example, two files give "a.txt\nb.txt".
				case COPY_FILE_NAMES:
				{
					List<LestFileAdapter> selFiles = getSelectedElements(false);
					if(selFiles.size() > 0) {
						StringBuilder sb = new StringBuilder();
						for(LestFileAdapter lfa : selFiles) {
							sb.append(lfa.getPath());
							sb.append("\n");
						}
						String files = sb.toString().substring(0, sb.length() - 1);
						LestClipboardSupport.getInstance().saveStringToClipboard(files);
					}
				}
					break;
				case OPEN_CMD:
					FileFreakConfigurer.getInstance().getNativeSupport().openComandWindow("", this.openFolder.getPath());
					break;
				case OPEN_NOTEPAD:
					FileFreakConfigurer.getInstance().getNativeSupport().openNotepad();
					break;
				// Puts the selected adapters on the clipboard and records copy as the pending
				// action, which a later paste reads.
				case COPY:
					LestClipboardSupport.getInstance().saveObjectToClipboard(getSelectedObjects(false));
					FileFreakConfigurer.getInstance().selectedAction = EFileAction.ACTION_COPY;
					break;
				case PASTE:
					FileActionCoordinator.getInstance().completePasteAction(getOpenFolder(), getUpdateInstance());
				break;
				case DELETE:
				{
					FileActionCoordinator.getInstance().completeDeleteToTrashAction(getSelectedObjects(false), getUpdateInstance());
				}
				break;
				// addSelectionNone runs right after the load has been submitted, against the rows
				// still shown, so it clears the marks on the old listing.
				case REFRESH:
					this.updateGrid(openFolder, getSelectedObject(), true);
					addSelectionNone();
					break;
				case METADATA:
					keyListener.handleFkeyAction(EKeyAction.F10);
					break;
				case INDEX_DIALOG:
					keyListener.handleFkeyAction(EKeyAction.F12);
					break;
				default:
					break;
			}
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	@Override
	public FolderUniqueComponent getParentUniqueComponent() {
		return parentView;
	}

	/**
	 * With calculateOffset, the point is taken as display coordinates and mapped into the table
	 * first. Row positions 0 and 1 return null; from position 2 on, the position is converted to
	 * an index into the filtered list.
	 */
	@Override
	public LestFileAdapter getItemForLocation(int x, int y, boolean calculateOffset) {
		LestFileAdapter lfa = null;
		try {
			int yPos = y;
			if(calculateOffset) {
				Point pt = Display.getDefault().map(null, natTable, x, y);
				yPos = pt.y;
			}
			int position = natTable.getRowPositionByY(yPos);
			if(position >= 2) {
				int index = natTable.getRowIndexByPosition(position);
				lfa = (LestFileAdapter)getFilterList().get(index);
			}
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return lfa;
	}

	@Override
	public void setWatchActive(boolean active) {
	}

	@Override
	public void switchFocus() {
	}

	@Override
	public void showFilterRowAction() {
		natTable.doCommand(new ToggleFilterRowCommand());
	}
	
	/**
	 * Returns the filtered rows, not the whole folder.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<LestFileAdapter> getAllObjects() {
		return getFilterList();
	}
	
	@Override
	public void newVirtualDesktop() {
		
	}
	
	@Override
	public void removeVirtualDesktop(String vdeskName) {
		
	}
	
	@Override
	public void editVirtualDesktop(String vdeskName) {
		
	}

	@Override
	public void openContextMenu() {
		try {
			this.contentAction.menuSow(natTable);			
		}
		catch(Exception e) {
			LestLogger.getInstance().writeLog(e);
		}
	}

	/**
	 * 1 switches to the table view, 2 to the gallery and 3 to the preview; any other value is
	 * ignored.
	 */
	@Override
	public void switchView(int viewMode) {
		if(viewMode == 1) {
			parentView.switchViewTable();
		}
		else if(viewMode == 2) {
			parentView.switchViewGallery();
		}
		else if(viewMode == 3) {
			parentView.switchViewPreview();
		}
	}

	@Override
	public void updateItemsView(List<LestFileAdapterFull> items) {
		
	}

	@Override
	public Shell getCustomShell() {
		return parentView.getShell();
	}

	
// NETWORK	
	
	public void setNetwork() {
		try {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					fileList.clear();
					updateData(fileList);
	    			refreshView();					
					LestNetworkUtil.getInstance().getHosts(instance);
				}
			});
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * The row is built and added inside asyncExec, so fileList and the grid change on the display
	 * thread. Each host becomes a mode 1 row with its address as the path, and the whole list is
	 * loaded into the grid again.
	 */
	@Override
	public void hostFound(final LestHostData hostData) {
		try {
			if(gridMode == ECalnoviaGridMode.NETWORK_MODE) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						LestFileAdapter lfa = new LestFileAdapter();
						lfa.setName(hostData.hostName);
						lfa.setPath(hostData.hostAddressString);
						lfa.mode = 1;
						fileList.add(lfa);
						updateData(fileList);
						refreshView();
					}
				});
			}
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	@Override
	public void removeHost(LestHostData hostData) {
		try {
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}



	@Override
	public void searchNetworkFinished() {

	}

	@Override
	public void deviceFound(LestHostData hostData) {
		
	}

	@Override
	public void removeDevice(LestHostData hostData) {
		
	}
	

	
	
	/**
	 * Only directories are indexed. The first directory for each name and for each changed-date
	 * string is kept, and later duplicates are ignored.
	 */
	private void setupFileList(List<LestFileAdapter> fileList) {
		dirNameMap.clear();
		dirDateMap.clear();
		for(LestFileAdapter lfa : fileList) {
			if(lfa.isDirectory() == true && lfa.getName() != null) {
				if(dirNameMap.containsKey(lfa.getName()) == false) {
					dirNameMap.put(lfa.getName(), lfa);
				}
			}
			if(lfa.isDirectory() == true && lfa.getChanged() != null) {
				if(dirDateMap.containsKey(lfa.getChanged().toString()) == false) {
					dirDateMap.put(lfa.getChanged().toString(), lfa);
				}
			}
		}
	}

	
	/**
	 * Registers four named cell styles for the normal display mode: a light yellow bookmark style,
	 * the selection colors, dark gray text for hidden rows, and a drop-target color. Unregistering
	 * removes only the bookmark style.
	 */
	class ConditionalStylingThemeExtension implements IThemeExtension
	{
		public void registerStyles(IConfigRegistry configRegistry) {
			
			IStyle bookmarkYellowStyle = new Style();
			bookmarkYellowStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, new Color(Display.getCurrent(), 255, 255, 205));
			bookmarkYellowStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, GUIHelper.COLOR_BLACK);
		    configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, 
		    		bookmarkYellowStyle, DisplayMode.NORMAL, "BookmarkYellowLabel");
		    
			IStyle selectionStyle = new Style();
			selectionStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, FFStyleParams.getInstance().getTableSelectionBackgroundColor());
			selectionStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, FFStyleParams.getInstance().getTableSelectionForegroundColor());
			configRegistry.registerConfigAttribute(
				CellConfigAttributes.CELL_STYLE, selectionStyle, DisplayMode.NORMAL, "SelectionLabel");
			
			IStyle hiddenStyle = new Style();
			hiddenStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, GUIHelper.COLOR_DARK_GRAY);
			configRegistry.registerConfigAttribute(
					CellConfigAttributes.CELL_STYLE, hiddenStyle, DisplayMode.NORMAL, "HiddenLabel");
		    
			IStyle dragFocusedStyle = new Style();
			dragFocusedStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, FFStyleParams.getInstance().getTableDragFocusColor());
			dragFocusedStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, GUIHelper.COLOR_BLACK);
		    configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, 
		    		dragFocusedStyle, DisplayMode.NORMAL, "DropFocusLabel");
		}
		
		public void unregisterStyles(IConfigRegistry configRegistry) {
	        configRegistry.unregisterConfigAttribute(CellConfigAttributes.CELL_STYLE, DisplayMode.NORMAL, "BookmarkYellowLabel");
	    }

	}
	
	/**
	 * Even and odd rows both use the table background, so rows are not striped. The column header
	 * uses the selection background, and the filter row color is changed only when one is
	 * configured.
	 */
	public class ModernLestNatTableThemeConfiguration extends ModernNatTableThemeConfiguration
	{
		public ModernLestNatTableThemeConfiguration() {
			defaultFgColor = FFStyleParams.getInstance().getTableForegroundColor();
			defaultBgColor = FFStyleParams.getInstance().getTableBackgroundColor();
			
			evenRowBgColor = FFStyleParams.getInstance().getTableBackgroundColor();
			oddRowBgColor = FFStyleParams.getInstance().getTableBackgroundColor();
			if(FFStyleParams.getInstance().getFilterRowBgColor() != null) {
				filterRowBgColor = FFStyleParams.getInstance().getFilterRowBgColor();
			}
			
			cHeaderBgColor = FFStyleParams.getInstance().getTableSelectionBackgroundColor();
			cHeaderFgColor = FFStyleParams.getInstance().getTableForegroundColor();
			
			cHeaderSelectionBgColor = FFStyleParams.getInstance().getTableFocusBackgroundColor();
			cHeaderSelectionFgColor = FFStyleParams.getInstance().getTableForegroundColor();
			
			defaultSelectionBgColor = FFStyleParams.getInstance().getTableFocusBackgroundColor();
			defaultSelectionFgColor = null;

			selectionAnchorSelectionBgColor = FFStyleParams.getInstance().getTableFocusBackgroundColor();
			selectionAnchorSelectionFgColor = null;
		}
	}
	
	/**
	 * Adds up the bytes of a directory tree, following symbolic links. While it runs the row's
	 * extension shows "?", and when it is done the extension shows the formatted total. Rows that
	 * are not directories are left unchanged.
	 */
	public class FileActionSizeWorker extends Thread {
		private LestFileAdapter sourcePath;
		/**
		 * Replaced at the start of each pass and read by stopAction from another thread, which
		 * sets the visitor's stop flag.
		 */
		private LestVisitCount walkCount;
		public boolean threadActive = true;
		@SuppressWarnings("unused")
		private IProgressDialogUpdate progressDialog;
		
		public FileActionSizeWorker(LestFileAdapter sourcePath) {
			this.sourcePath = sourcePath;
		}
		
		@Override
		public void run() {
			// Runs once. An exception is logged and ends the worker.
			while(threadActive) {
				try {
					walkCount = new LestVisitCount();
					
				    EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
				    
					LestFileAdapter lfa = sourcePath;
					if(lfa.isDirectory() == true) {
						lfa.setExtension("?");
						refreshView();
						Path path = Paths.get(lfa.getPath());
						
						// With NOFOLLOW_LINKS, a link to a directory is not walked; Files.size is
						// recorded for it as a single file.
						if(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) == true) {
					    	Files.walkFileTree(path, opts, Integer.MAX_VALUE, walkCount);
						}
						else {
					    	walkCount.addFileSize(Files.size(path));
					    	walkCount.addFileNumber(1);
						}
						
						// Several workers share the one formatter, so formatting is done under its
						// lock.
						synchronized(numberFormatter) {
							lfa.setExtension(numberFormatter.format(walkCount.fileSize));
						}
						refreshView();
					}
					threadActive = false;
					
				}
				catch(Exception err) {
					LestLogger.getInstance().writeLog(err);
					threadActive = false;
				}
			}
			LestLogger.getInstance().writeLog("*** THREAD STOP");
		}
		
		/**
		 * Clears the loop flag and, if a walk has started, sets the visitor's stopVisit field so
		 * the walk can stop early.
		 */
		public void stopAction() {
			threadActive = false;
			LestVisitCount count = walkCount;
			if(count != null) {
				count.stopVisit = true;
			}
		}
	}
	
}
