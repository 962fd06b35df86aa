/*
 * Shows a folder listing as a grid of thumbnails in a Nebula Gallery, either under one default
 * group or grouped by change date, type, tags, rating or categories, and splits listings of more
 * than 1000 entries into pages. Callers load a folder with updateData, which fills fileList, and
 * then call setupFolder, which disposes the old items and thumbnails, builds new items and starts
 * background workers for thumbnails that are not cached. The workers hand finished images back
 * through update, updatePdf and updateVideo, which attach them on the UI thread. Marked items live
 * in selectedMap, keyed by path, and in each adapter's selected flag, while selectedObject holds
 * the single focused item. Every selection change ends in parentView.updateToolBar, so the owning
 * view's toolbar follows this component.
 */
package com.calnovia.filefreak.component;

import com.calnovia.filefreak.FFConfigParamDb;
import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.IPanelModeInterface;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.LestPreviewUtils;
import com.calnovia.filefreak.control.grid.EKeyAction;
import com.calnovia.filefreak.control.grid.ECalnoviaGridMode;
import com.calnovia.filefreak.control.grid.EToolbarAction;
import com.calnovia.filefreak.control.grid.CalnoviaContentMenuAction;
import com.calnovia.filefreak.control.grid.CalnoviaGridUtils;
import com.calnovia.filefreak.control.grid.CalnoviaKeyListener;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.model.LestImageAdapter;
import com.calnovia.filefreak.utils.EControlSide;
import com.calnovia.filefreak.utils.ILestNetObserver;
import com.calnovia.filefreak.utils.LestClipboardSupport;
import com.calnovia.filefreak.utils.LestDragAndDropSupport;
import com.calnovia.filefreak.utils.LestGridConfig;
import com.calnovia.filefreak.utils.LestHostData;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.utils.LestNetworkUtil;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFImageWriter;
import org.eclipse.nebula.widgets.gallery.DefaultGalleryGroupRenderer;
import org.eclipse.nebula.widgets.gallery.DefaultGalleryItemRenderer;
import org.eclipse.nebula.widgets.gallery.Gallery;
import org.eclipse.nebula.widgets.gallery.GalleryItem;
import org.eclipse.nebula.widgets.gallery.NoGroupRenderer;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.imgscalr.Scalr;

public class GalleryViewComponent extends Composite implements IUpdateInterface, ILestNetObserver {

	
	/**
	 * Running thumbnail workers, kept so that the next rebuild or stopGallery can tell each one to
	 * stop through setGalleryActive(false); the other two lists do the same for PDF and video
	 * workers.
	 */
	private ArrayList threads = new ArrayList();
	private ArrayList pdfthreads = new ArrayList();
	private ArrayList videothreads = new ArrayList();
	/**
	 * A listing with more entries than this is paged; for example 2500 entries give 3 pages, the
	 * last holding 500 items.
	 */
	private static final int PAGE_SIZE = 1000;
	/**
	 * Snapshot of the native gallery selection, refreshed by the selection listener.
	 */
	private GalleryItem[] items;
	private final CalnoviaKeyListener keyListener;
	private final CalnoviaContentMenuAction contentAction;
	private final Gallery gallery;
	private LestGridConfig gridConfig;
	private LestFileAdapter openFolder;
	/**
	 * The entries shown now; when paging is on this is a subList view of fileListAll for the
	 * current page, otherwise the same list object.
	 */
	private List<LestFileAdapter> fileList;
	/**
	 * The whole listing last passed to setupFolder, which the paging methods and getFileList work
	 * from.
	 */
	private List<LestFileAdapter> fileListAll;
	/**
	 * Thumbnails this component must dispose: cached picture, video and PDF thumbnails added in
	 * setupFolder and every image a worker attaches. Placeholder icons from getImageForExtension
	 * are not put here.
	 */
	private final ArrayList<Image> images = new ArrayList<Image>();
	/**
	 * Set by stopGallery and cleared by setupFolder; queued thumbnail tasks read it on the UI
	 * thread and dispose their image instead of attaching it while it is set.
	 */
	private boolean galleryStoped;
	/**
	 * Group title to group item in grouped mode; cleared and refilled on each rebuild so that
	 * items with equal keys share one group.
	 */
	private final HashMap<String, GalleryItem> groupMap = new HashMap<String, GalleryItem>();
	/**
	 * Read once at construction; thumbSize below is the value that is re-read and used when items
	 * are laid out.
	 */
	private final int itemSize = FileFreakConfigurer.getInstance().configParamDb.thumbnailsResolution;
	private boolean shiftPressed;
	/**
	 * Four parallel pairs for the picture workers: the item at index k of galItemsN shows the file
	 * at index k of fileItemsN, and worker N reports that k back to update.
	 */
	private ArrayList<LestFileAdapter> fileItems1;
	private ArrayList<GalleryItem> galItems1;
	private ArrayList<LestFileAdapter> fileItems2;
	private ArrayList<GalleryItem> galItems2;
	private ArrayList<LestFileAdapter> fileItems3;
	private ArrayList<GalleryItem> galItems3;
	private ArrayList<LestFileAdapter> fileItems4;
	private ArrayList<GalleryItem> galItems4;
	/**
	 * One PDF pair and one video pair, each served by a single worker, with the same index pairing
	 * as the picture lists.
	 */
	private ArrayList<LestFileAdapter> pdfFileItems1;
	private ArrayList<GalleryItem> pdfGalItems1;
	private ArrayList<LestFileAdapter> videoFileItems1;
	private ArrayList<GalleryItem> videoGalItems1;
	private boolean ctrlPressed;
	private final int numberOfThreads = 2;
	/**
	 * Rebuilt from scratch on every getSelectedObjects call; callers get this fresh list.
	 */
	private List<LestFileAdapter> selectedObjects = new ArrayList<LestFileAdapter>();
	/**
	 * Focused item, set by single selection or by a ctrl/shift click; selectedObjectPrev keeps the
	 * one before, which is the anchor of a shift-click range.
	 */
	private LestFileAdapter selectedObject;
	private LestFileAdapter selectedObjectPrev;
	/**
	 * Marked entries keyed by path; setupFolder replaces it with an empty map, and setSelected()
	 * fills it again from the adapters' selected flags.
	 */
	private HashMap<String, LestFileAdapter> selectedMap = new HashMap<String, LestFileAdapter>();
	/**
	 * Shared calendar and formatter that build the date group keys in setupFolder; the "MMM"
	 * pattern gives the abbreviated month name in the default locale.
	 */
	private final Calendar cal = Calendar.getInstance();
	SimpleDateFormat sdf = new SimpleDateFormat("MMM");
	/**
	 * Renderer kept in a field so that each rebuild can apply the current focus colours to it.
	 */
	private final DefaultGalleryItemRenderer ir;
	private final List<ILestObserver> observers = new ArrayList<ILestObserver>();
	public FolderUniqueComponent parentView;
	public boolean isFocused;
	public boolean doWatchUpdate = true;
	private boolean doWatch;
	/**
	 * Re-read from the configuration on every setupFolder, so a changed thumbnail size applies at
	 * the next rebuild.
	 */
	private int thumbSize = FileFreakConfigurer.getInstance().configParamDb.thumbnailsResolution;
	private NoGroupRenderer gr;
	private DefaultGalleryGroupRenderer gr2;
	/**
	 * Self reference handed to the network utility from inside the anonymous runnable in
	 * setNetwork.
	 */
	private GalleryViewComponent instance;
	private Composite parent;
	/**
	 * The single "Images" group used when grouping is off; gallery.removeAll disposes it, so
	 * setupFolder creates it again when it is disposed.
	 */
	private GalleryItem group;
	private IPanelModeInterface parentPanel;
	/**
	 * Each instance takes the next value of the static counter, so ids start at 101 and never
	 * repeat within one run.
	 */
	public int galleryInstanceId;
	private static int galleryId = 100;
	/**
	 * Number of pages of the last listing (1 when it is not paged) and the 1-based page shown now.
	 */
	public int pageNum;
	public int currentPage = 1;
	public ECalnoviaGridMode gridMode = ECalnoviaGridMode.FILE_MODE;
	

	/**
	 * Builds a nested composite with a fill layout holding a virtual, vertically scrolling,
	 * multi-select gallery, then wires selection, keys, mouse, drag and drop and the context menu.
	 */
	public GalleryViewComponent(Composite parent, int style) {
		
		super(parent, style);

		setLayout(new FillLayout(SWT.HORIZONTAL));
		
        final Composite composite = new Composite(this, SWT.NONE);
        composite.setLayout(new FillLayout(SWT.HORIZONTAL));

		
		gallery = new Gallery(composite, SWT.VIRTUAL | SWT.V_SCROLL | SWT.MULTI);
		gallery.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
		gallery.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
		// Only a single selection moves the focus to a new item; an empty selection clears the
		// focus, and the toolbar is refreshed only while something is selected.
		gallery.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				items = gallery.getSelection();
				if (items.length == 1) {
					selectedObjectPrev = selectedObject;
					selectedObject = (LestFileAdapter) items[0].getData();
				}
				
				if (items.length > 0) {		
					parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(true), getSelectedObject());
				} else {
					selectedObject = null;
				}			
			}
		});
		
		// The key listener is kept in a field because menu, toolbar and open actions also send
		// F-key actions through it.
		keyListener = new CalnoviaKeyListener(this, true);
		gallery.addKeyListener(keyListener);
		
		gallery.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(final MouseEvent e) {
				handleSelectionAction();
			}
			
			@Override
			public void mouseDown(final MouseEvent arg0) {
				final Point coords = new Point(arg0.x, arg0.y);
				final GalleryItem gi = gallery.getItem(coords);
				if (!isFocused) {
					setFocusSide(gi);
				}		
			}
			
			@Override
			public void mouseUp(MouseEvent arg0) {
				if (arg0.button == 1) {
					GalleryItem[] items = new GalleryItem[1];
					if (gallery.getItem(new Point(arg0.x, arg0.y)) != null) {
						items[0] = gallery.getItem(new Point(arg0.x, arg0.y));						
						gallery.setSelection(items);
						if (ctrlPressed) {
							selectedObjectPrev = selectedObject;
							selectedObject = (LestFileAdapter) gallery.getItem(new Point(arg0.x, arg0.y)).getData();
							addSelection(selectedObject);
							parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(true), getSelectedObject());
						}
						if (shiftPressed) {
							selectedObjectPrev = selectedObject;
							selectedObject = (LestFileAdapter) gallery.getItem(new Point(arg0.x, arg0.y)).getData();
							addSelectionRange(selectedObjectPrev, selectedObject);
							parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(true), getSelectedObject());
						}
					}
				}
			}
		});
		
		gallery.setItemRenderer(new DefaultGalleryItemRenderer());		
		
		setDndForGallery();

		// The renderer configured below replaces the plain one set above, turns off drop shadows,
		// rounds selection corners and takes the focus colours from the style settings.
		thumbSize = FileFreakConfigurer.getInstance().configParamDb.thumbnailsResolution;
		ir = new DefaultGalleryItemRenderer();
		ir.setSelectionBackgroundColor(FFStyleParams.getInstance().getGalleryFocusBackgroundColor());
		ir.setSelectionForegroundColor(FFStyleParams.getInstance().getGalleryFocusForegroundColor());
		ir.setDropShadows(false);
		ir.setShowRoundedSelectionCorners(true);
		gallery.setItemRenderer(ir);		
		
		// The context menu action gets no table argument and this component as its target.
		contentAction = new CalnoviaContentMenuAction(null, this);
		contentAction.setMenuForGallery(gallery);
		// Reads and increments the static counter on the constructing thread, which gives each
		// gallery its instance id.
		galleryId++;
		galleryInstanceId = galleryId;
		instance = this;
		
	}
	
	@Override
	public LestFileAdapter getOpenFolder() {
		return openFolder;
	}

	public void setOpenFolder(LestFileAdapter openFolder) {
		this.openFolder = openFolder;
	}

	public List<LestFileAdapter> getFileList() {
		return fileListAll;
	}

	public Gallery getGallery() {
		return gallery;
	}

	public void addObserver(final ILestObserver observer) {
		observers.add(observer);
	}
	
	/**
	 * Marks each entry of the current page whose path is in the given list and stores the
	 * listing's own adapter under that path. Paths not found on the page stay in the map with the
	 * caller's adapter; failures are logged.
	 */
	public void setSelected(List<LestFileAdapter> selectedList) {
		try {
			selectedMap = new HashMap<String, LestFileAdapter>();
			for (LestFileAdapter adapter : selectedList) {
				selectedMap.put(adapter.getPath(), adapter);
			}
			for (LestFileAdapter lfa : fileList) {
				if (selectedMap.containsKey(lfa.getPath())) {
					lfa.setSelected(true);
					selectedMap.put(lfa.getPath(), lfa);
				}
			}		
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Paints the marks that the adapters carry: one top-level item means the single default group
	 * (or one date/type group) is walked directly, otherwise every group is walked. Each marked
	 * item is styled and entered in selectedMap, hidden files get dark grey text, and the focused
	 * item is found again by path.
	 */
	public void setSelected() {
		try {
			GalleryItem[] selItems = new GalleryItem[1];
			if (gallery.getItems().length == 1) {				
				for (GalleryItem gi : gallery.getItem(0).getItems()) {
					LestFileAdapter lfagi = (LestFileAdapter) gi.getData();
					if (lfagi.isSelected()) {
						lfagi.setSelected(true);
						gi.setBackground(FFStyleParams.getInstance().getGallerySelectionBackgroundColor());
						gi.setForeground(FFStyleParams.getInstance().getGallerySelectionForegroundColor());
						gi.setFont(FFStyleParams.getInstance().getGalleryFontSelection());
						selectedMap.put(lfagi.getPath(), lfagi);
					} else {
						lfagi.getBookmark();
					}						
					if (lfagi.isHidden()) {						
						gi.setForeground(GUIHelper.COLOR_DARK_GRAY);
					}				
					if (selectedObject != null && lfagi.getPath() .equals(selectedObject.getPath())) {
						selItems[0] = gi;
					}
				}	
			} else if (gallery.getItems().length > 1) {
				for (GalleryItem groupItem : gallery.getItems()) {
					for (GalleryItem gi : groupItem.getItems()) {
						LestFileAdapter lfagi = (LestFileAdapter) gi.getData();
						if (lfagi.isSelected()) {
							lfagi.setSelected(true);
							gi.setBackground(FFStyleParams.getInstance().getGallerySelectionBackgroundColor());
							gi.setForeground(FFStyleParams.getInstance().getGallerySelectionForegroundColor());
							gi.setFont(FFStyleParams.getInstance().getGalleryFontSelection());
							selectedMap.put(lfagi.getPath(), lfagi);
						} else {
							lfagi.getBookmark();
						}						
						if (lfagi.isHidden()) {						
							gi.setForeground(GUIHelper.COLOR_DARK_GRAY);
						}				
						if (selectedObject != null && lfagi.getPath() .equals(selectedObject.getPath())) {
							selItems[0] = gi;
						}
					}
				}					
			}
			// The focus item found by path is selected again; if it is gone, the first item of the
			// first group is selected instead.
			if (selItems[0] != null) {
				gallery.setSelection(selItems);
			} else {
				if (gallery.getItem(0).getItems().length > 0) {
					selItems[0] = gallery.getItem(0).getItems()[0];
					gallery.setSelection(selItems);
				}
			}
			parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(true), getSelectedObject());
			
			gallery.layout();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	public List<LestFileAdapter> getSelectedElements() {
		return getSelectedObjects(true);
	}
		
	/**
	 * Runs on the UI thread through asyncExec, so it may be called from any thread and returns
	 * before the gallery changes.
	 */
	public void updateGallery(final LestFileAdapter lfa, final boolean keepSelection, final boolean forceNewList) {	
		
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {

					updateData(lfa);
					
					// Marks are copied onto the freshly loaded adapters before setupFolder empties
					// selectedMap; setSelected() at the end then rebuilds the map from those
					// adapter flags, which is how marks survive a reload.
					if (keepSelection) {
						setSelected(selectedMap);
					}
					
					// When the view was paged and no new list is forced, fileListAll is passed in;
					// setupFolder still resets to page 1 because paging is false.
					if (forceNewList) {
						setupFolder(fileList, false);
					} else {
						if (pageNum > 1 && fileListAll != null) {
							setupFolder(fileListAll, false);
						} else {
							setupFolder(fileList, false);
						}
					}					
					setSelected();					
								
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			}
				
		});		
		
	}
	
	/**
	 * Handles a double-click or the open key on a single selected item: a folder is opened, the
	 * parent row goes up one level, and a file is opened. Observers are then told about the
	 * focused item even when several items or none were selected.
	 */
	@Override
	public void handleSelectionAction() {
		try {
			if (gallery.getSelection().length == 1) {
				final LestFileAdapter lfa = (LestFileAdapter) gallery.getSelection()[0].getData();
				// Opening a folder first records it in the parent view's history, which the
				// parent-row branch and the back/forward toolbar actions read.
				if (lfa.isDirectory()) {
					parentView.addPathToPevSelected(lfa);
					if (gridConfig.isOpenFolderAction()) {
						updateData(lfa);
						setupFolder(fileList, false);
						
					}
				} else if (lfa.isParent()) {
					if (gridConfig.isOpenFolderAction()) {
						// Going up restores the focus to the last folder in the history, then
						// drops that entry, so repeated ups walk the history back one step each
						// time.
						LestFileAdapter parentFolder = LestFile.getInstance().getParentFolder(openFolder);	
						LestFileAdapter sel = null;
						if (!parentView.getPrevSelectedList().isEmpty()) {
							sel = parentView.getPrevSelectedList().getLast();
						}
						if (parentFolder != null) {
							updateData(parentFolder);						
							setupFolder(fileList, false);
							setSelectedObject(sel);
							setFocused(true);
						}
						
						if (!parentView.getPrevSelectedList().isEmpty()) {
							parentView.getPrevSelectedList().removeLast();
						}
					}
				} else {
					if (gridConfig.isOpenFileAction()) {
						try {
							// A batch file goes through cmd start in the open folder as working
							// directory; the empty quoted argument fills start's window-title slot
							// so the quoted path is taken as the command.
							if (lfa.getExtension().equalsIgnoreCase("BAT")) {
								Runtime.getRuntime().exec(new String[] {"cmd.exe", "/c", "start", "\"\"", "\"" + lfa.getPath() + "\""}, null, new File(openFolder.getPath()));
							} else if (LestImageHelper.getInstance().isPicture(lfa) && !FileFreakConfigurer.getInstance().configParamDb.openImagesInDefault) {
								keyListener.handleFkeyAction(EKeyAction.F3);
							} else {	
								Desktop.getDesktop().open(new File(lfa.getPath()));
							}					
						} catch (IOException err) {
							LestLogger.getInstance().writeLog(err);
						}
						// Recently opened paths are kept without duplicates and capped at 50:
						// adding a 51st path removes the oldest, at index 0.
						if (!FileFreakConfigurer.getInstance().configParamDb.recentlyOpened.contains(lfa.getPath())) {
							FileFreakConfigurer.getInstance().configParamDb.recentlyOpened.add(lfa.getPath());
							if (FileFreakConfigurer.getInstance().configParamDb.recentlyOpened.size() > 50) {
								FileFreakConfigurer.getInstance().configParamDb.recentlyOpened.remove(0);
							}
						}
					} 
				}			
			}
			
			if (selectedObject != null) {
				for (final ILestObserver observer : observers) {
					if (observer != null) {
						observer.selectionChange(selectedObject);
					}
				}
			}			
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Makes the given folder the open one and loads its entries into fileList, with hidden files
	 * as configured. The parent row is added only when the folder has a parent and the grid shows
	 * an up-level entry, and the list is sorted with the shared file comparator. A null folder
	 * leaves everything as it was, and a failed load is logged.
	 */
	private void updateData(LestFileAdapter lfa) {
		try {
			if (lfa != null) {
				openFolder = lfa;
				fileList = LestFile.getInstance().getFilesFull(lfa, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
				if (LestFile.getInstance().getParentFolder(openFolder) != null && gridConfig.isShowUpLevel()) {
					LestFileAdapter parentRow = FileFreakConfigurer.getInstance().getParentRow();
					fileList.add(parentRow);
				}
				Collections.sort(fileList, CalnoviaGridUtils.getInstance().getLestFileComparator());
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}	
	}
	
	/**
	 * Keeps only the paths present in the current fileList and marks those adapters; for example a
	 * map of three paths of which two are listed becomes a map of those two listed adapters.
	 */
	public void setSelected(final HashMap<String, LestFileAdapter> selectedMap) {
		try {
			final HashMap<String, LestFileAdapter> tempMap = new HashMap<String, LestFileAdapter>();		
			for (LestFileAdapter lfa : fileList) {
				if (selectedMap.containsKey(lfa.getPath())) {
					lfa.setSelected(true);
					tempMap.put(lfa.getPath(), lfa);
				}
			}		
			this.selectedMap = tempMap;			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Page count is the ceiling of size over PAGE_SIZE: 2001 entries give 2 by division, 2000 is
	 * less than 2001, so 3. Nothing happens on the last page.
	 */
	public void setupNext() {
		int pageNum = fileListAll.size() / PAGE_SIZE;
		if (fileListAll.size() > pageNum * PAGE_SIZE) {
			pageNum++;
		}
		if (currentPage < pageNum) {
			currentPage++;
			setupFolder(fileListAll, true);
		}
	}
	
	/**
	 * Page 1 stays put; otherwise the page number drops by one and the view is rebuilt in paging
	 * mode, which keeps currentPage.
	 */
	public void setupPrev() {
		if (currentPage == 1) {		
			return;
		} else if (currentPage > 1) {
			currentPage--;
			setupFolder(fileListAll, true);
		}		
	}
	
	/**
	 * Takes a 1-based page number and rebuilds from fileListAll in paging mode, so the given page
	 * is kept rather than reset.
	 */
	public void setupPage(int page) {
		currentPage = page;
		setupFolder(fileListAll, true);
	}
	
	/**
	 * Central rebuild: chooses the page, disposes old thumbnails and items, stops old workers,
	 * sorts, creates group and file items, queues uncached thumbnails and starts the workers. Any
	 * failure is logged and leaves the gallery partly built.
	 */
	public void setupFolder(final List<LestFileAdapter> files, final boolean paging) {
		try {
			// Only the paging methods pass true; any other rebuild starts again at page 1.
			if (!paging) {
				currentPage  = 1;
			}
			System.currentTimeMillis();
			if (files == null) {
				return;
			}
			
			// Example: 2500 entries on page 3 give start 2000 and stop 3000, clipped to 2500, so
			// 500 items are shown and the label reads "3/3".
			if (files.size() > PAGE_SIZE) {
				int pageNum = files.size() / PAGE_SIZE;
				if (files.size() > pageNum * PAGE_SIZE) {
					pageNum++;
				}
				this.pageNum = pageNum;
				parentView.setShowPaging(true, String.valueOf(currentPage) + "/" + pageNum);
				fileListAll = files;
				int startNum = (currentPage  - 1) * PAGE_SIZE;
				int stopNum = startNum + PAGE_SIZE;
				if (stopNum > fileListAll.size()) {
					stopNum = fileListAll.size();
				}
				// subList is a view of files, so the sorts below reorder that range of the
				// caller's list in place.
				fileList = files.subList(startNum, stopNum);
			} else {
				parentView.setShowPaging(false, "");
				this.pageNum = 1;
				fileListAll = files;
				fileList = files ;
			}
			
			// Cleared before new tasks can be posted. Tasks posted before this hold the old item
			// lists, whose items removeAll disposes, so they dispose their image.
			galleryStoped = false;
			// Thumbnails are disposed before removeAll; the item list is rebuilt from scratch
			// below.
			for (final Image image : images) {
				image.dispose();
			}
			images.clear();
			gallery.removeAll();
			System.gc();
			
			// Old workers see the flag only after they finish their current file, then stop
			// without reporting any more images.
			for (int i = 0; i < threads.size(); i++) {
				((TumbWorker) threads.get(i)).setGalleryActive( false);
			}
			threads.clear();
			threads = new ArrayList();			
			for (int i = 0; i < pdfthreads.size(); i++) {
				((PdfWorker) pdfthreads.get(i)).setGalleryActive(false);
			}
			pdfthreads.clear();
			for (int i = 0; i < videothreads.size(); i++) {
				((VideoWorker) videothreads.get(i)).setGalleryActive(false);
			}
			videothreads.clear();
			// Marks survive a rebuild only through the adapters' selected flags, which
			// setSelected() reads after this method.
			selectedMap = new HashMap<String, LestFileAdapter>();
			
			// Fresh lists, so the new workers' indices start at 0 and match the items created
			// below.
			fileItems1 = new ArrayList<LestFileAdapter>();
			galItems1 = new ArrayList<GalleryItem>();
			fileItems2 = new ArrayList<LestFileAdapter>();
			galItems2 = new ArrayList<GalleryItem>();
			fileItems3 = new ArrayList<LestFileAdapter>();
			galItems3 = new ArrayList<GalleryItem>();
			fileItems4 = new ArrayList<LestFileAdapter>();
			galItems4 = new ArrayList<GalleryItem>();	
			pdfFileItems1 = new ArrayList<LestFileAdapter>();
			pdfGalItems1 = new ArrayList<GalleryItem>();	
			videoFileItems1 = new ArrayList<LestFileAdapter>();
			videoGalItems1 = new ArrayList<GalleryItem>();	
			
			// Colours and thumbnail size are applied again on each rebuild so style changes show
			// without recreating the component.
			gallery.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
			gallery.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
			ir.setSelectionBackgroundColor(FFStyleParams.getInstance().getGalleryFocusBackgroundColor());
			ir.setSelectionForegroundColor(FFStyleParams.getInstance().getGalleryFocusForegroundColor());
			thumbSize = FileFreakConfigurer.getInstance().configParamDb.thumbnailsResolution;
			
			if (!FileFreakConfigurer.getInstance().configParamDb.groupGalleryEnabled) {
				gr = new NoGroupRenderer();
				gallery.setGroupRenderer(gr);
				gr.setMinMargin(1);
				gr.setItemSize(thumbSize, thumbSize);
				// if not group enabled - default file order
				Collections.sort(fileList, CalnoviaGridUtils.getInstance().getLestFileComparator());
			} else {	
				// For YEAR and YEAR-MONTH the newest change date comes first, and for TYPE types
				// sort in reverse order. Other modes return 0, and as Collections.sort is stable
				// the loaded order stays.
				gr2 = new DefaultGalleryGroupRenderer();
				gr2.setTitleBackground(FFStyleParams.getInstance().getPanelBackColor());
				gr2.setTitleForeground(FFStyleParams.getInstance().getTableForegroundColor());
				gallery.setGroupRenderer(gr2);
				gr2.setMinMargin(1);
				gr2.setItemSize(thumbSize, thumbSize);
				// if group enabled - sort by the grouping criterion
				Collections.sort(fileList, new Comparator<Object>() {
					@Override
					public int compare(Object o1, Object o2) {
						if (o1==null || o2==null)
							return 0;
						
						LestFileAdapter of1 = (LestFileAdapter)o1;
						LestFileAdapter of2 = (LestFileAdapter)o2;
						if (FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode.equals("YEAR") || FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode.equals("YEAR-MONTH")) {
							return of2.getChanged().compareTo(of1.getChanged());
						} else if (FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode.equals("TYPE")) {
							return of2.getType().compareTo(of1.getType());
						} else if (FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode == "TAG") {
							return 0;
						} else if (FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode == "RATING") {
							return 0;
						} else if (FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode == "CATEGORY") {
							return 0;
						}
						return 0;
					}
				});
			}			
				
			// Groups are created in the order their first member appears in the sorted list, so
			// that order decides the order of groups on screen.
			groupMap.clear();
			// add images to gallery
			int n = 0;
			
			for (final LestFileAdapter file : fileList) {
				GalleryItem item = null;
				// Stored metadata (tags, categories, rating, bookmark) looked up by path; it is
				// null for files without an entry, and the keys below then fall back to the plain
				// adapter or to a default text.
				final LestFileAdapterFull lfaf = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(file.getPath(), LestFileAdapterFull.class);
			
				if (FileFreakConfigurer.getInstance().configParamDb.groupGalleryEnabled) {
					// if group enabled - find or create the group
					GalleryItem groupNew = null;
						String key = null;
						// YEAR-MONTH keys are the abbreviated month name, a space and the year;
						// YEAR keys are the year alone, both taken from the change date.
						if (FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode.equals("YEAR-MONTH")) {
							cal.setTime(file.getChanged());
							key = sdf.format(cal.getTime()) + " " + cal.get(java.util.Calendar.YEAR);
						} else if (FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode.equals("YEAR")) {							
							cal.setTime(file.getChanged());
							key = "" + cal.get(java.util.Calendar.YEAR);
						} else if (FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode.equals("TYPE")) {
							if (lfaf != null) {
								key = lfaf.getType();
							} else {
								key = file.getType();
							}
						} else if (FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode.equals("TAG")) {
							if (lfaf != null) {
								key = lfaf.getTags();
								if (key == null || key.isEmpty())
									key = "no tags"; 
							} else {
								key = "no tags";
							}
						} else if (FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode.equals("RATING")) {
							if (lfaf != null) {
								int mark = lfaf.getMark();
								if (mark > 0)
									key = "" + mark;
								else 
									key = "no rating";
							} else {
								key = "no rating";
							}
						} else if (FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode.equals("CATEGORY")) {
							if (lfaf != null) {
								key = lfaf.getCategories();
								if (key == null || key.isEmpty())
									key = "no categories"; 
							} else {
								key = "no categories";
							}
						}						
						// A mode that sets no key leaves it null; the null key is replaced by a
						// fixed text, so all such items share one group.
						if (groupMap.containsKey(key)) {
							groupNew = groupMap.get(key);
						} else {
							if (key == null)
								key = "no goup"; 
							if (groupMap.containsKey(key)) {
								groupNew = groupMap.get(key);
							} else {
								groupNew = new GalleryItem(gallery, SWT.NONE);
								groupNew.setText(key);
								groupNew.setExpanded(FFConfigParamDb.EXPAND_ALL_GROUPS);
								groupMap.put(key, groupNew);
							}
						}
					item = new GalleryItem(groupNew, SWT.NONE);					
				} else {
					// add item to default group
					if (group == null || group.isDisposed()) {
						group = new GalleryItem(gallery, SWT.NONE);
						group.setText("Images");
						group.setExpanded(FFConfigParamDb.EXPAND_ALL_GROUPS);
					}
					item = new GalleryItem(group, SWT.NONE);
				}
								
				// A thumbnail that is already available is used at once; otherwise the item gets a
				// placeholder icon and is queued for a worker.
				final Image itemImage = LestImageHelper.getInstance().getImageForGallery(file);
				item.setText(file.getName());
				item.setData(file);	

				addBadge(lfaf, item);
				
				// Cached thumbnails of pictures, videos and PDFs go into images so they are
				// disposed at the next rebuild or at stopGallery.
				if (itemImage != null) {
					item.setImage(itemImage);
					if (LestImageHelper.getInstance().isPicture(file)) {
						images.add(itemImage);
					}
					if (LestImageHelper.getInstance().isVideo(file)) {
						images.add(itemImage);
					}
					if (file.getExtension().toUpperCase().trim().equals("PDF")) {
						images.add(itemImage);
					}
				} else {
					// The extension test upper-cases and trims, so "pdf" and "PDF " both count as
					// PDF.
					if (file.getExtension().toUpperCase().trim().equals("PDF")) {						
						item.setImage(LestImageHelper.getInstance().getImageForExtension("pdf"));
						pdfGalItems1.add(item);
						pdfFileItems1.add(file);
					} else if (LestImageHelper.getInstance().isVideo(file)) {
						item.setImage(LestImageHelper.getInstance().getImageForExtension("video"));
						videoGalItems1.add(item);
						videoFileItems1.add(file);
					} else {
						item.setImage(LestImageHelper.getInstance().getImageForExtension("image"));
						// Uncached pictures are spread round-robin over four workers by n, which
						// counts only these items; for 10 pictures the lists get 3, 3, 2 and 2.
						if (n % 4 == 0) {
							galItems1.add(item);
							fileItems1.add(file);
						} else if (n % 4 == 1) {
							galItems2.add(item);
							fileItems2.add(file);
						} else if (n % 4 == 2) {
							galItems3.add(item);
							fileItems3.add(file);
						} else {
							galItems4.add(item);
							fileItems4.add(file);
						}
						n++;
					}					
				}
			}
			
			// load images in threads
			if (galItems1.size() > 0) {
				TumbWorker tw1 = new TumbWorker(1, fileItems1);
				threads.add(tw1);
				tw1.setGalleryActive(true);	
				tw1.start();
			}			
			if (galItems2.size() > 0) {
				TumbWorker tw2 = new TumbWorker(2, fileItems2);
				threads.add(tw2);
				tw2.setGalleryActive(true);
				tw2.start();
			}
			if (galItems3.size() > 0) {
				TumbWorker tw3 = new TumbWorker(3, fileItems3);
				threads.add(tw3);
				tw3.setGalleryActive(true);
				tw3.start();
			}
			if (galItems4.size() > 0) {
				TumbWorker tw4 = new TumbWorker(4, fileItems4);
				threads.add(tw4);
				tw4.setGalleryActive(true);
				tw4.start();
			}
			if (pdfGalItems1.size() > 0) {
				PdfWorker pdf1 = new PdfWorker(1, pdfFileItems1);
				pdfthreads.add(pdf1);
				pdf1.setGalleryActive(true);
				pdf1.start();
			}	
			if (videoGalItems1.size() > 0) {
				VideoWorker vid1 = new VideoWorker(1, videoFileItems1);
				videothreads.add(vid1);
				vid1.setGalleryActive(true);
				vid1.start();
			}
			// With the default group present, its first item becomes the native selection so the
			// gallery opens with a highlighted item.
			if (group != null && group.getItemCount() > 0) {
				final GalleryItem[] selItem = new GalleryItem[1];
				selItem[0] = group.getItem(0);
				gallery.setSelection(selItem);
			}
			parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(true), getSelectedObject());
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * The bottom-left overlay is cleared first so a removed bookmark disappears on refresh; tag,
	 * category and rating overlays are only set here, never cleared. Ratings 1 to 5 pick the
	 * matching badge and any other value adds none.
	 */
	private void addBadge(LestFileAdapterFull lfaf, GalleryItem item) {
		item.setData("org.eclipse.nebula.widget.gallery.bottomLeftOverlay", null);
		if (lfaf != null) {						
			if (lfaf.getBookmark()) {
				item.setData("org.eclipse.nebula.widget.gallery.bottomLeftOverlay", LestImageHelper.getInstance().bookmarkBadge);
			}
			if (lfaf.getTagList() != null && !lfaf.getTagList().isEmpty()) {
				item.setData("org.eclipse.nebula.widget.gallery.topLeftOverlay", LestImageHelper.getInstance().tagBadge);
			}
			if (lfaf.getCategoryList() != null && !lfaf.getCategoryList().isEmpty()) {
				item.setData("org.eclipse.nebula.widget.gallery.topRightOverlay", LestImageHelper.getInstance().categoryBadge);
			}
			if (lfaf.getMark() != 0) {
				switch (lfaf.getMark()) {
					case 1:
						item.setData("org.eclipse.nebula.widget.gallery.bottomRightOverlay", LestImageHelper.getInstance().ratingBadge1);
						break;
					case 2:
						item.setData("org.eclipse.nebula.widget.gallery.bottomRightOverlay", LestImageHelper.getInstance().ratingBadge2);
						break;
					case 3:
						item.setData("org.eclipse.nebula.widget.gallery.bottomRightOverlay", LestImageHelper.getInstance().ratingBadge3);
						break;
					case 4:
						item.setData("org.eclipse.nebula.widget.gallery.bottomRightOverlay", LestImageHelper.getInstance().ratingBadge4);
						break;
					case 5:
						item.setData("org.eclipse.nebula.widget.gallery.bottomRightOverlay", LestImageHelper.getInstance().ratingBadge5);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Called from worker threads. The lock covers only posting the task. The image is set later on
	 * the UI thread, and only while the gallery is not stopped and the index still names a live
	 * item of the listing shown when the task was posted. count 1 to 4 picks the item list; other
	 * values are ignored. Accepted images join images, so the next rebuild or stopGallery disposes
	 * them; any other image is disposed at once.
	 */
	public synchronized void update(final int count, final int index, final Image image) {
		// The lists are read when the task is posted, not when it runs, so a task posted before a
		// rebuild checks the old list, whose items are disposed, and disposes the image.
		final ArrayList<GalleryItem> gal1 = galItems1, gal2 = galItems2, gal3 = galItems3, gal4 = galItems4;
		
		if (getDisplay() != null && !getDisplay().isDisposed()) {
			getDisplay().asyncExec(new Runnable() {
				public void run() {				
					boolean attached = false;
					if (galleryStoped == false) {
						if (count == 1) {
							if (gal1.size() > index && !gal1.get(index).isDisposed()) {
								gal1.get(index).setImage(image);
								attached = true;
								images.add(image);						
							}
						} else if (count == 2) {
							if (gal2.size() > index && !gal2.get(index).isDisposed()) {
								gal2.get(index).setImage(image);
								attached = true;
								images.add(image);						
							}
						} else if (count == 3) {
							if (gal3.size() > index && !gal3.get(index).isDisposed()) {
								gal3.get(index).setImage(image);
								attached = true;
								images.add(image);						
							}
						} else if (count == 4) {
							if (gal4.size() > index && !gal4.get(index).isDisposed()) {
								gal4.get(index).setImage(image);
								attached = true;
								images.add(image);						
							}
						} 
					}
					// An image that was not attached belongs to no item, so it is disposed here.
					if (!attached) {
						image.dispose();
					}
				}
			});
		}
	}
	
	/**
	 * Same posting rule as update, for the single PDF worker: only count 1 is accepted, against
	 * the PDF item list.
	 */
	public synchronized void updatePdf(final int count, final int index, final Image image) {
		final ArrayList<GalleryItem> gal1 = pdfGalItems1;
		
		if (getDisplay() != null && !getDisplay().isDisposed()) {
			getDisplay().asyncExec(new Runnable() {
				public void run() {				
					boolean attached = false;
					if (galleryStoped == false) {
						if (count == 1) {
							if (gal1.size() > index && !gal1.get(index).isDisposed()) {
								gal1.get(index).setImage(image);
								attached = true;
								images.add(image);						
							}
						} 
					}
					if (!attached) {
						image.dispose();
					}
				}
			});
		}
	}
	
	/**
	 * Same posting rule for the single video worker, accepting only count 1 and matching against
	 * the video item list.
	 */
	public synchronized void updateVideo(final int count, final int index, final Image image) {
		final ArrayList<GalleryItem> gal1 = videoGalItems1;
		
		if (getDisplay() != null && !getDisplay().isDisposed()) {
			getDisplay().asyncExec(new Runnable() {
				public void run() {				
					boolean attached = false;
					if (galleryStoped == false) {
						if (count == 1) {
							if (gal1.size() > index && !gal1.get(index).isDisposed()) {
								if (!gal1.get(index).isDisposed()) {
									gal1.get(index).setImage(image);
									attached = true;
									images.add(image);
								}
							}
						} 
					}
					if (!attached) {
						image.dispose();
					}
				}
			});
		}
	}

	/**
	 * The stopped flag goes first, so tasks already queued dispose their images instead of
	 * attaching them to items about to be removed. After this the gallery shows nothing until
	 * setupFolder runs and clears the flag.
	 */
	public void stopGallery() {
		try {
			galleryStoped = true;
			for (int i = 0; i < threads.size(); i++) {
				((TumbWorker) threads.get(i)).setGalleryActive( false);
			}
			threads.clear();
			threads = new ArrayList();
			for (int i = 0; i < pdfthreads.size(); i++) {
				((PdfWorker) pdfthreads.get(i)).setGalleryActive(false);
			}
			pdfthreads.clear();
			pdfthreads = new ArrayList();
			for (int i = 0; i < videothreads.size(); i++) {
				((VideoWorker) videothreads.get(i)).setGalleryActive(false);
			}
			videothreads.clear();
			videothreads = new ArrayList();
			for (final Image image : images) {
				image.dispose();
			}
			images.clear();
			gallery.removeAll();
			System.gc();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * One drag-and-drop support object serves both as drag source and as drop target, both limited
	 * to copying files through the file transfer type.
	 */
	private void setDndForGallery() {				
		
		try {
			final LestDragAndDropSupport dndSupport = new LestDragAndDropSupport(this);
	        final DragSource ds = new DragSource(gallery, DND.DROP_COPY);
	        ds.setTransfer(FileTransfer.getInstance());
	        ds.addDragListener(dndSupport);
	        final DropTarget dt = new DropTarget(gallery, DND.DROP_COPY);
	        dt.setTransfer(FileTransfer.getInstance());
	        dt.addDropListener(dndSupport);    	
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
        
	}
	
	/**
	 * Left empty, so no subclass check is made for this Composite subclass.
	 */
	@Override
	protected void checkSubclass() {
		// allow subclassing of the SWT widget
	}
	
	private Image resize(final Image image, final int width, final int height) { 

		Image scaled = null;

		try {
			final double img_x = image.getImageData().width;
			final double img_y = image.getImageData().height;

			if (img_x / (double)width > img_y / (double)height) {
				
				final double scale = img_x / (double) width;
				final int heightScaled = (int) ((int)img_y / scale);
				scaled = new Image(Display.getDefault(), width, heightScaled);
				final GC gc = new GC(scaled);
				gc.setAntialias(SWT.ON);
				gc.setInterpolation(SWT.HIGH);
				gc.drawImage(
						image, 
						0, 
						0, 
						image.getBounds().width, 
						image.getBounds().height, 
						0, 
						0, 
						width, 
						heightScaled
						);
				gc.dispose();				
				
			} else {
				
				final double scale = img_y / (double) height;
				final int widthScaled = (int) ((int)img_x / scale);
				scaled = new Image(Display.getDefault(), widthScaled, height);

				final GC gc = new GC(scaled);
				gc.setAntialias(SWT.ON);
				gc.setInterpolation(SWT.HIGH);
				gc.drawImage(
						image,
						0, 
						0, 
						image.getBounds().width, 
						image.getBounds().height, 
						0, 
						0, 
						widthScaled, 
						height
						);
				gc.dispose();
				
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

		return scaled;
		
	}

	/**
	 * Returns without work when no folder is open; a destination folder forces a rebuild from the
	 * freshly loaded list rather than the full list of a paged view.
	 */
	@Override
	public void refreshData(boolean keepSelection, LestFileAdapter destFolder) {
		try {
			if (openFolder == null || openFolder.getPath() == "") {
				return;
			}
			updateGallery(openFolder, keepSelection, destFolder != null);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Unlike updateGallery this runs at once on the caller's thread, so it must be called on the
	 * UI thread; marks come back only through the adapters' own selected flags.
	 */
	public void refreshDataSearch(boolean keepSelection, List<LestFileAdapter> fileList, boolean forceNewList) {
		try {
	
			if (forceNewList) {
				setupFolder(fileList, false);
			} else {
				if (pageNum > 1 && fileListAll != null) {
					setupFolder(fileListAll, false);
				} else {
					setupFolder(fileList, false);
				}
			}
			setSelected();  
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Runs on the UI thread later: redraws, then reloads the stored metadata of the focused item
	 * and refreshes that item's badges.
	 */
	@Override
	public void refreshView() {
		try {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					try {
						gallery.redraw();
						gallery.layout();			
						LestFileAdapter lfaSel = getSelectedObject();
						LestFileAdapterFull lfaSellFull = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(lfaSel.getPath(), LestFileAdapterFull.class);
						if (lfaSellFull != null) {
							List<LestFileAdapterFull> lfaList = new ArrayList<LestFileAdapterFull>(); 
							lfaList.add(lfaSellFull);							
							updateItemsView(lfaList);
						}
					} catch (Exception err) {
						LestLogger.getInstance().writeLog(err);
					}
				}					
			});
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	@Override
	public void setWatchActive(boolean active) {
		// Only stores the flag; the file watcher that reads doWatchUpdate is outside this class.
		doWatchUpdate  = active;
	}

	/**
	 * updateGallery is asynchronous, so the focus is set before the rebuild runs; setSelected() at
	 * the end of the rebuild then finds and selects that entry by path.
	 */
	@Override
	public void setSearchResult(LestFileAdapter lfa) {
		try {		
			LestFileAdapter parentFolder = LestFile.getInstance().getParentFolder(lfa);		
			updateGallery(parentFolder, false, true) ;
			setSelectedObject(lfa);			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}		
	}

	/**
	 * Clears both modifier flags, so the next click neither toggles a mark nor extends a range.
	 */
	@Override
	public void cleanSpecialButtonDown() {
		shiftPressed = false;
		ctrlPressed = false;	
	}
		
	@Override
	public LestGridConfig getGridConfig() {
		return gridConfig;
	}

	public void setGridConfig(LestGridConfig gridConfig) {
		this.gridConfig = gridConfig;
	}

	@Override
	public LestFileAdapter getSelectedObject() {
		return selectedObject;
	}

	public void setSelectedObject(LestFileAdapter selectedObject) {
		try {
			this.selectedObject = selectedObject;
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	@Override
	public LestFileAdapter getSelectedObjectPrev() {
		return selectedObjectPrev;
	}

	/**
	 * Returns the marked entries plus the focused one, sorted. The focus item is added when asked
	 * for or when nothing is marked, but never the parent row or an entry already marked. For
	 * example marks A and B with focus C give A, B, C when asked for and A, B otherwise.
	 */
	@Override
	public List<LestFileAdapter> getSelectedObjects(boolean includeSelectedObject) {
		selectedObjects = new ArrayList<LestFileAdapter>(selectedMap.values());
		if ((includeSelectedObject || selectedObjects.size() == 0) && selectedObject != null && !selectedObject.isParent() && !selectedMap.containsKey(selectedObject.getPath())) {
			selectedObjects.add(selectedObject);
		}
		Collections.sort(selectedObjects, CalnoviaGridUtils.getInstance().getLestFileComparator());
		return selectedObjects;
	}
	
	/**
	 * Like getSelectedObjects, but the focus item is added only when asked for, so with no marks
	 * and false the result is empty.
	 */
	public List<LestFileAdapter> getSelectedObjectsForSwitch(boolean includeSelectedObject) {
		selectedObjects = new ArrayList<LestFileAdapter>(selectedMap.values());
		if (includeSelectedObject && selectedObject != null && !selectedObject.isParent() && !selectedMap.containsKey(selectedObject.getPath())) {
			selectedObjects.add(selectedObject);
		}
		Collections.sort(selectedObjects, CalnoviaGridUtils.getInstance().getLestFileComparator());
		return selectedObjects;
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
	public IUpdateInterface getUpdateInstance() {
		return this;
	}

	/**
	 * Toggles the mark of the item whose path matches, in the default group or in every group; the
	 * parent row is never marked. Style and selectedMap change together so the map matches what is
	 * painted.
	 */
	@Override
	public void addSelection(final LestFileAdapter file) {
		try {
			if (!FileFreakConfigurer.getInstance().configParamDb.groupGalleryEnabled) {
				for (GalleryItem gi : group.getItems()) {
					final LestFileAdapter lfa = (LestFileAdapter) gi.getData();
					if (!lfa.isParent() && lfa.getPath().equals(file.getPath())) {
						if (lfa.isSelected()) {
							lfa.setSelected(false);
							gi.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
							gi.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
							gi.setFont(FFStyleParams.getInstance().getGalleryFontNormal());
							selectedMap.remove(lfa.getPath());
						} else {
							lfa.setSelected(true);
							gi.setBackground(FFStyleParams.getInstance().getGallerySelectionBackgroundColor());
							gi.setForeground(FFStyleParams.getInstance().getGallerySelectionForegroundColor());
							gi.setFont(FFStyleParams.getInstance().getGalleryFontSelection());
							selectedMap.put(lfa.getPath(), lfa);
						}
					}
				}
			} else {
				for (GalleryItem groupNew : groupMap.values()) {
					for (GalleryItem gi : groupNew.getItems()) {					
						final LestFileAdapter lfa = (LestFileAdapter) gi.getData();
						if (!lfa.isParent() && lfa.getPath().equals(file.getPath())) {
							if (lfa.isSelected()) {
								lfa.setSelected(false);
								gi.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
								gi.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
								gi.setFont(FFStyleParams.getInstance().getGalleryFontNormal());
								selectedMap.remove(lfa.getPath());
							} else {
								lfa.setSelected(true);
								gi.setBackground(FFStyleParams.getInstance().getGallerySelectionBackgroundColor());
								gi.setForeground(FFStyleParams.getInstance().getGallerySelectionForegroundColor());
								gi.setFont(FFStyleParams.getInstance().getGalleryFontSelection());
								selectedMap.put(lfa.getPath(), lfa);
							}
						}
					}
				}			
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	@Override
	public void addSelectionRange(final LestFileAdapter fromFile, final LestFileAdapter toFile) {
		try {
			// Skipped while a drag is in progress, so the drag leaves the marks alone, and when
			// both endpoints are the same item. The flag flips at each endpoint in display order,
			// so items from the first endpoint up to the one before the second are toggled. Marked
			// items inside the range get unmarked by that toggle. In grouped mode the walk restarts
			// per group, so a range does not cross groups.
			if (!FileActionCoordinator.getInstance().dndInProgress && !fromFile.getPath().equals(toFile.getPath())) {
	
				if (!FileFreakConfigurer.getInstance().configParamDb.groupGalleryEnabled) {
					boolean doSelection = false;
					for (GalleryItem gi : group.getItems()) {			
						final LestFileAdapter lfa = (LestFileAdapter) gi.getData();		
						if (lfa.getPath().equals(fromFile.getPath()) || lfa.getPath().equals(toFile.getPath())) {
							doSelection = !doSelection;
						}				
						if (doSelection) {
							addSelection(lfa);
						}
					}
				} else {
					for (GalleryItem groupNew : groupMap.values()) {					
						boolean doSelection = false;
						for (GalleryItem gi : groupNew.getItems()) {
							final LestFileAdapter lfa = (LestFileAdapter) gi.getData();		
							if (lfa.getPath().equals(fromFile.getPath()) || lfa.getPath().equals(toFile.getPath())) {
								doSelection = !doSelection;
							}				
							if (doSelection) {			
								addSelection(lfa);
							}
						}
					}					
				}
				
			}
			// The toolbar is refreshed even when the range was skipped.
			parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(true), getSelectedObject());
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}	
		
	}

	/**
	 * Marks every entry but the parent row, in the default group or in every group, then refreshes
	 * the toolbar.
	 */
	@Override
	public void addSelectionAll() {
		try {
			if (!FileFreakConfigurer.getInstance().configParamDb.groupGalleryEnabled) {			
				for (GalleryItem gi : group.getItems()) {						
					final LestFileAdapter lfa = (LestFileAdapter) gi.getData();
					if (!lfa.isParent()) {
						lfa.setSelected(true);
						gi.setBackground(FFStyleParams.getInstance().getGallerySelectionBackgroundColor());
						gi.setForeground(FFStyleParams.getInstance().getGallerySelectionForegroundColor());
						gi.setFont(FFStyleParams.getInstance().getGalleryFontSelection());
						selectedMap.put(lfa.getPath(), lfa);
					}
				}
			} else {
				for (GalleryItem groupNew : groupMap.values()) {
					for (GalleryItem gi : groupNew.getItems()) {	
						final LestFileAdapter lfa = (LestFileAdapter) gi.getData();
						if (!lfa.isParent()) {
							lfa.setSelected(true);
							gi.setBackground(FFStyleParams.getInstance().getGallerySelectionBackgroundColor());
							gi.setForeground(FFStyleParams.getInstance().getGallerySelectionForegroundColor());
							gi.setFont(FFStyleParams.getInstance().getGalleryFontSelection());
							selectedMap.put(lfa.getPath(), lfa);
						}
					}
				}			
			}
			parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(true), getSelectedObject());
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Clears every mark and restores the normal style; the focus item and the native selection are
	 * left as they are.
	 */
	@Override
	public void addSelectionNone() {
		try {
			if (!FileFreakConfigurer.getInstance().configParamDb.groupGalleryEnabled) {
				for (GalleryItem gi : group.getItems()) {	
					final LestFileAdapter lfa = (LestFileAdapter) gi.getData();
					if (!lfa.isParent()) {
						lfa.setSelected(false);
						gi.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
						gi.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
						gi.setFont(FFStyleParams.getInstance().getGalleryFontNormal());
						selectedMap.remove(lfa.getPath());
					}
				}	
			} else {
				for (GalleryItem groupNew : groupMap .values()) {
					for (GalleryItem gi : groupNew.getItems()) {				
						final LestFileAdapter lfa = (LestFileAdapter) gi.getData();
						if (!lfa.isParent()) {
							lfa.setSelected(false);
							gi.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
							gi.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
							gi.setFont(FFStyleParams.getInstance().getGalleryFontNormal());
							selectedMap.remove(lfa.getPath());
						}
					}
				}			
			}
			parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(true), getSelectedObject());
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Flips each entry's mark, again leaving the parent row out.
	 */
	@Override
	public void addSelectionInvert() {
		try {
			if (!FileFreakConfigurer.getInstance().configParamDb.groupGalleryEnabled) {
				for (GalleryItem gi : group.getItems()) {	
					final LestFileAdapter lfa = (LestFileAdapter) gi.getData();
					if (!lfa.isParent()) {
						if (lfa.isSelected()) {
							lfa.setSelected(false);
							gi.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
							gi.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
							gi.setFont(FFStyleParams.getInstance().getGalleryFontNormal());
							selectedMap.remove(lfa.getPath());
						} else {
							lfa.setSelected(true);
							gi.setBackground(FFStyleParams.getInstance().getGallerySelectionBackgroundColor());
							gi.setForeground(FFStyleParams.getInstance().getGallerySelectionForegroundColor());
							gi.setFont(FFStyleParams.getInstance().getGalleryFontSelection());
							selectedMap.put(lfa.getPath(), lfa);
						}
					}
				}
			} else {	
				for (GalleryItem groupNew : groupMap.values()) {
					for (GalleryItem gi : groupNew.getItems()) {		
						final LestFileAdapter lfa = (LestFileAdapter) gi.getData();
						if (!lfa.isParent()) {
							if (lfa.isSelected()) {
								lfa.setSelected(false);
								gi.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
								gi.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
								gi.setFont(FFStyleParams.getInstance().getGalleryFontNormal());
								selectedMap.remove(lfa.getPath());
							} else {
								lfa.setSelected(true);
								gi.setBackground(FFStyleParams.getInstance().getGallerySelectionBackgroundColor());
								gi.setForeground(FFStyleParams.getInstance().getGallerySelectionForegroundColor());
								gi.setFont(FFStyleParams.getInstance().getGalleryFontSelection());
								selectedMap.put(lfa.getPath(), lfa);
							}
						}
					}
				}
			}
			parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(true), getSelectedObject());
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}	
	}
	
	
	

	@Override
	public void handleSpaceAction() {
	}

	/**
	 * On focus the focused item is selected again, or else the first item of the first group, or
	 * nothing when that group is empty. The component then registers as the panel's active
	 * control, refreshes the toolbar and takes keyboard focus later. Losing focus only clears the
	 * native selection and keeps the marks.
	 */
	public void setFocused(boolean isFocused){
		this.isFocused = isFocused;
		if (isFocused) {
			GalleryItem gi = getGalleryItemForEntity(selectedObject);
			if (gi != null) {
				GalleryItem[] giList = new GalleryItem[1];
				giList[0] = gi;
				gallery.setSelection(giList);
			} else {
				if (gallery != null) {
					if (gallery.getItemCount() > 0) {
						GalleryItem[] gil = gallery.getItem(0).getItems() ;
						if (gil.length > 0) {
									GalleryItem[] giList = new GalleryItem[1];
									giList[0] = gil[0];
									gallery.setSelection(giList);
						} else {
							gallery.setSelection(new GalleryItem[0]);
						}
						
					}
				}
								
			}
			
			if (parentPanel != null) {
				parentPanel.setActiveControl(this);
				parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(false), getSelectedObject());
			}
			// Deferred through asyncExec so that keyboard focus is taken after the current event
			// has been handled.
			setFocusedThread();
		} else {
			gallery.setSelection(new GalleryItem[0]);
		}
	}

	
	/**
	 * Same focus handling as setFocused, but it neither restores the selection nor refreshes the
	 * toolbar.
	 */
	public void setFocusedNew(boolean isFocused){
		this.isFocused = isFocused;
		if (isFocused) {
			if (parentPanel != null) {
				parentPanel.setActiveControl(this);
			}
			setFocusedThread();
		} else {
			gallery.setSelection(new GalleryItem[0]);
		}
	}
	
	public void setFocusedThread() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					gallery.setFocus();		
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			}
		});		
	}

	/**
	 * Searches only the children of the first top-level item and keeps the last match by path;
	 * returns null when nothing matches or the gallery is empty.
	 */
	private GalleryItem getGalleryItemForEntity(LestFileAdapter selectedObject) {
		GalleryItem giRes = null;
		if (selectedObject != null && gallery.getItemCount() > 0) {
			for (GalleryItem gi : gallery.getItem(0).getItems()) {
				LestFileAdapter lfa = (LestFileAdapter) gi.getData();
				if (lfa != null && lfa.getPath().equals(selectedObject.getPath())) {
					giRes = gi;
				}
			}		
		}
		return giRes;
	}
	
	/**
	 * Makes this side the active one: the panel's active control, grid focus on the left or right
	 * view as configured, and the focused flag set. A click on empty space selects the first item.
	 * A side that is neither left nor right toggles neither view.
	 */
	private void setFocusSide(GalleryItem gi) {
		try {
			if (parentPanel != null) {
				parentPanel.setActiveControl(this);
			}
			if (gridConfig.getGridSide() == EControlSide.SIDE_LEFT) {
				FileFreakConfigurer.getInstance().activeLeftView.setGridFocus(true);
				FileFreakConfigurer.getInstance().activeRightView.setGridFocus(false);
			} else if (gridConfig.getGridSide() == EControlSide.SIDE_RIGHT) {
				FileFreakConfigurer.getInstance().activeRightView.setGridFocus(true);
				FileFreakConfigurer.getInstance().activeLeftView.setGridFocus(false);
			}
			isFocused = true;	
			if (gi == null) {
				GalleryItem[] gil = gallery.getItem(0).getItems() ;
				if (gil.length > 0) {
					GalleryItem[] giList = new GalleryItem[1];
					giList[0] = gil[0];
					gallery.setSelection(giList);
				}
			}
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}	
	}

	public void resetKeyPress() {
		shiftPressed = false;
		ctrlPressed = false;
	}

	@Override
	public void executeFAction(EKeyAction faction) {
		// Delegates to the key listener, so toolbar, menu and key presses share one action path.
		keyListener.handleFkeyAction(faction);
	}

	@Override
	public IPanelModeInterface getParentPanel() {
		return parentPanel;
	}

	public void setParentPanel(IPanelModeInterface parentPanel) {
		this.parentPanel = parentPanel;
	}

	@Override
	public int getComponentInstanceId() {
		return galleryInstanceId;
	}

	/**
	 * Maps toolbar actions to view switches, selection commands, history navigation and F-key
	 * actions; any failure is logged.
	 */
	@Override
	public void executeToolbarAction(EToolbarAction tbaction, String folder) {	
		try {
			switch (tbaction) {
				case VIEW_GRID:
					parentView.switchViewTable();
					break;	
				case VIEW_GALLERY:
					parentView.switchViewGallery();
					break;
				case VIEW_PREVIEW:
					parentView.switchViewPreview();
					break;
				case SELECTION_SELECT_ALL:
					addSelectionAll();
				break;
				case SELECTION_DESELECT_ALL:
					addSelectionNone();
				break;
				case SELECTION_INVERT:
					addSelectionInvert();	
				break;
				// Back and forward open the folder taken from the history and then focus the
				// neighbouring history entry; nothing happens when the history is empty.
				case NAVIGATION_PREV:
					if (!parentView.getPrevSelectedList().isEmpty()) {
						LestFileAdapter sel = parentView.getPrevSelectedFromList();
						LestFileAdapter prevsel = parentView.getPrevPrevSelectedFromList();
						if (sel != null) {
							updateData(sel);							
							setupFolder(fileList, false);
							setSelectedObject(prevsel);
							setFocused(true);
						}
					}
					break;
				case NAVIGATION_NEXT:
					if (!parentView.getPrevSelectedList().isEmpty()) {
						LestFileAdapter sel = parentView.getNextSelectedFromList();
						LestFileAdapter prevsel = parentView.getNextNextSelectedFromList();
						if (sel != null) {
							updateData(sel);							
							setupFolder(fileList, false);
							setSelectedObject(prevsel);
							setFocused(true);
						}
					}
					break;					
				case NAVIGATION_FOLDER:
					// The folder is given as a path string, so a bare adapter carrying only that
					// path is built to load it.
					if (folder != null) {
						LestFileAdapter lfa = new LestFileAdapter();
						lfa.setPath(folder);
						updateData(lfa);		
						setupFolder(fileList, false);
						setFocused(true);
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
				case COPY_FILE_NAMES:
					// Copies the selected paths one per line with the trailing newline cut off;
					// for example /x/a and /x/b become "/x/a\n/x/b".
					List<LestFileAdapter> selFiles = getSelectedElements();
					if (selFiles.size() > 0) {						
						StringBuilder sb = new StringBuilder();
						for (LestFileAdapter lfa : selFiles) {
							sb.append(lfa.getPath());
							sb.append("\n");
						}
						String files = sb.substring(0, sb.length() -1);
						LestClipboardSupport.getInstance().saveStringToClipboard(files);
					}
					break;
				case OPEN_CMD:
					FileFreakConfigurer.getInstance().getNativeSupport().openComandWindow("", openFolder.getPath());
					break;
				case OPEN_NOTEPAD:
					FileFreakConfigurer.getInstance().getNativeSupport().openNotepad();
					break;
				// Reloads openFolder's data into fileList without rebuilding the items.
				case REFRESH:
					updateData(openFolder);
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
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}

	@Override
	public FolderUniqueComponent getParentUniqueComponent() {
		return parentView;
	}

	/**
	 * With calculateOffset the point is taken as display coordinates and mapped into the gallery's
	 * own coordinates first; returns the entry under the point or null.
	 */
	@Override
	public LestFileAdapter getItemForLocation(int x, int y, boolean calculateOffset) {
		LestFileAdapter lfa = null;
		try {
			Point pt = new Point(x, y);
			if (calculateOffset) {
				pt = Display.getDefault().map(null, gallery, x, y);
			}
			GalleryItem item = gallery.getItem(pt);
			if (item != null) {
				lfa =  (LestFileAdapter) item.getData();
			}		
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return lfa;
	}

	@Override
	public void showRenamePopup(final boolean embedded) {
		try {
			if (selectedObject != null) {
				// Renames the focused item through the coordinator; nothing happens when there is
				// no focus.
				FileActionCoordinator.getInstance().completeRenameAction(selectedObject, this);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}

	@Override
	public void switchFocus() {

	}
	
	@Override
	public void showFilterRowAction() {

	}

	@Override
	public List<LestFileAdapter> getAllObjects() {
		// Returns only the page shown now; getFileList returns the full listing.
		return fileList;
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
			contentAction.showMenuForGallery(gallery);
		} catch (Exception e) {
			LestLogger.getInstance().writeLog(e);
		}
	}

	@Override
	public void switchView(int viewMode) {
		// View mode 1 is the table, 2 the gallery and 3 the preview; other values are ignored.
		if (viewMode == 1) {
			parentView.switchViewTable();
		} else if (viewMode == 2) {
			parentView.switchViewGallery();
		} else if (viewMode == 3) {
			parentView.switchViewPreview();
		}
	}

	@Override
	public void updateItemsView(List<LestFileAdapterFull> items) {
		
		// Runs later on the UI thread and matches items by code rather than path, refreshing only
		// the badges of items present in the given list.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					
					gallery.redraw();
					gallery.layout();			
					HashMap<String, LestFileAdapterFull> updateMap = new HashMap<String, LestFileAdapterFull>();
					for (LestFileAdapterFull lfa : items) {
						updateMap.put(lfa.getCode(), lfa);
					}		
					for (GalleryItem groupItem : gallery.getItems()) {			
						for (GalleryItem gi : groupItem.getItems()) {				
							LestFileAdapter glfa = (LestFileAdapter) gi.getData();
							if (glfa != null && updateMap.containsKey(glfa.getCode())) {
								LestFileAdapterFull lfan = updateMap.get(glfa.getCode());								
								addBadge(lfan, gi);
							}
						}
					}
					gallery.layout();			
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			}
		});		
	}
	
	/**
	 * Picture worker: walks its files in order, using a cached thumbnail when there is one and
	 * otherwise building one, and reports each image with its list number and position. It stops
	 * after the current file once deactivated and then persists the entity store.
	 */
	public class TumbWorker extends Thread {

		private final int count;
		private final List<LestFileAdapter> files;
		private volatile boolean galleryActive = true;

		public TumbWorker(final int count, final List<LestFileAdapter> list) {
			this.count = count;
			this.files = list;
		}
		
		public void setGalleryActive(boolean active) {
			galleryActive = active;
		}

		@Override
		public void run() {
			try {
				int counter = 0;
				for (final LestFileAdapter lfa : files) {			
					Image image = LestImageHelper.getInstance().getImageForGallery(lfa);
					if (image  == null) {
						image = createTumbImgscalrWorker(lfa.getPath(), lfa.getName(), lfa.getExtension());	
					}
					// A file that yields no image is skipped but still advances the counter, so
					// later indices keep matching their items.
					if (image != null && galleryActive) {
						update(count, counter, image);	
					}
					if (!galleryActive) {
						break; //do not launch image extraction if gallery changed
					}
					counter++;
				}
				LestEntityDb.getInstance().doPersist();
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		}

		/**
		 * Reads the picture and keeps it as is when under 200 pixels high; otherwise it is scaled
		 * to fit 300 pixels on its longer side and turned according to its stored orientation. The
		 * result is encoded, cached in the entity store when small, and turned into an SWT image.
		 * Any failure, such as a format ImageIO cannot read, is logged and yields null.
		 */
		private Image createTumbImgscalrWorker(final String path, final String name, final String ext) {
			Image swtImage = null;
			try {

				BufferedImage img = ImageIO.read(new File(path));
			   
			    BufferedImage scaledImg = null;			   			    
			    if (img.getHeight() < 200) {
			        scaledImg = img;
				} else {
					scaledImg = Scalr.resize(img, Scalr.Method.SPEED, 300, Scalr.OP_ANTIALIAS);	
					int orientation = LestPreviewUtils.getInstance().getImageOrientation(path);
					scaledImg = LestPreviewUtils.getInstance().rotateImage(scaledImg, orientation);	
				}
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();	
			    ImageIO.write(scaledImg, ext.toLowerCase(), baos);	
 			    baos.flush();	 			    
			    byte[] imageInByte = baos.toByteArray();			    
			    baos.close();	
			    
			    // if PNG - need to convert into JPG to display
			    if (name.indexOf(".png") != -1) {
			    	final BufferedImage resultJpg = new BufferedImage(scaledImg.getWidth(), scaledImg.getHeight(), BufferedImage.TYPE_INT_RGB);
					resultJpg.createGraphics().drawImage(scaledImg, 0, 0, Color.WHITE, null);
					final ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
					ImageIO.write(resultJpg, "jpg", byteArrayOut);
					imageInByte = byteArrayOut.toByteArray();
			    }
				
			    // release the source and scaled images
			    img.flush();
			    img.getGraphics().dispose();
			    img.flush();
			    img = null;
			    
			    scaledImg.flush();
			    scaledImg.getGraphics().dispose();
			    scaledImg.flush();
			    scaledImg = null;
			    System.gc();	
			    
			    // Only encodings under 30000 bytes are stored as image entities keyed by the file
			    // path.
			    if (imageInByte.length < 30000 ) {		    	
			    	LestImageAdapter lia = new LestImageAdapter();
			    	lia.setPath(path);
			    	lia.setImageBytes(imageInByte);
			    	LestEntityDb.getInstance().insertEntity(lia);
			    }			   
			    final InputStream is = new ByteArrayInputStream(imageInByte);
				swtImage = new Image(Display.getDefault(), new ImageData(is));
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
			return swtImage;
		}	

	}
	
	/**
	 * PDF worker: renders the first page of each file, scales it to fit 300 pixels, stores
	 * encodings under 25000 bytes and reports each image through updatePdf.
	 */
	public class PdfWorker extends Thread {

		private final int count;
		private final List<LestFileAdapter> files;
		private volatile boolean galleryActive = true;

		public PdfWorker(final int count, final List<LestFileAdapter> list) {
			this.count = count;
			this.files = list;
		}
		
		public void setGalleryActive(boolean active) {
			galleryActive = active;
		}

		@Override
		public void run() {
			try {
				int counter = 0;
				for (final LestFileAdapter lfa : files) {			
					Image image = createPdfTumbImgscalrWorker(lfa.getPath(), lfa.getName(), lfa.getExtension());	
					if (image != null && galleryActive) {
						updatePdf(count, counter, image);	
					}
					if (!galleryActive) {
						break; //do not launch image extraction if gallery changed
					}
					counter++;
				}
				LestEntityDb.getInstance().doPersist();
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		}

		private Image createPdfTumbImgscalrWorker(final String path, final String name, final String ext) {
			Image swtImage = null;
			try {
				
				int[] noPages = new int[1];
				BufferedImage pdfImage = getBufferedImageForPdf(path, 1, noPages);
				
			    BufferedImage scaledImg = Scalr.resize(pdfImage, Scalr.Method.SPEED, 300, Scalr.OP_ANTIALIAS);				
									
				ByteArrayOutputStream baos = new ByteArrayOutputStream();				
			    ImageIO.write(scaledImg, "jpg", baos);
			    baos.flush();	    
			    byte[] imageInByte = baos.toByteArray();			    
			    baos.close();	
			    
			    // release the source and scaled images
			    pdfImage.flush();
			    pdfImage.getGraphics().dispose();
			    pdfImage.flush();
			    pdfImage = null;
			    
			    scaledImg.flush();
			    scaledImg.getGraphics().dispose();
			    scaledImg.flush();
			    scaledImg = null;
			    System.gc();	
			    
			    if (imageInByte.length < 25000 ) {		    	
			    	LestImageAdapter lia = new LestImageAdapter();
			    	lia.setPath(path);
			    	lia.setImageBytes(imageInByte);
			    	LestEntityDb.getInstance().insertEntity(lia);
			    }			   
			    final InputStream is = new ByteArrayInputStream(imageInByte);
				swtImage = new Image(Display.getDefault(), new ImageData(is));			
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
			return swtImage;
		}
		
	
		
		/**
		 * Writes the chosen page as a 72 dpi RGB JPEG to a uniquely named file in the application
		 * folder, reads it back and deletes it; noPages receives the page count. The file name is
		 * the prefix plus the page number, so page 1, the only page the worker asks for, is read
		 * from the prefix plus "1.jpg". On failure the file is deleted if present and null is
		 * returned.
		 */
		public synchronized BufferedImage getBufferedImageForPdf(String pdfPath, int page, int[] noPages) throws IOException {
			BufferedImage pdfImage = null;
			String outputPrefix = null;
			PDDocument document = null;
			try {
				document = PDDocument.load(pdfPath);				
				noPages[0] = document.getNumberOfPages();			
				String imageFormat = "jpg";
				String password = "";
				int imageType = BufferedImage.TYPE_INT_RGB;
				int resolution = 72;
				String fileName = "/" + UUID.randomUUID();			
				outputPrefix = FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder() + fileName;			
				PDFImageWriter imageWriter = new PDFImageWriter();		
				imageWriter.writeImage(document, imageFormat, password, page, page, outputPrefix, imageType, resolution);
				outputPrefix = outputPrefix.replace("\\", "/");
				outputPrefix = outputPrefix + "1.jpg";
				pdfImage = ImageIO.read(new File(outputPrefix));			
				Files.delete(Paths.get(outputPrefix));
			} catch (Exception err) {
				if (outputPrefix != null && new File(outputPrefix).exists()) {
					Files.delete(Paths.get(outputPrefix));
				}
				LestLogger.getInstance().writeLog(err);
			} finally {
				if (document != null) {
					document.close();
				}
			}
			return pdfImage;
		}

	}
	
	/**
	 * Video worker: asks the preview helper for a frame with a time string and a size string,
	 * scales it to fit 300 pixels, stores encodings under 25000 bytes and reports each image
	 * through updateVideo.
	 */
	public class VideoWorker extends Thread {

		private final int count;
		private final List<LestFileAdapter> files;
		private volatile boolean galleryActive = true;

		public VideoWorker(final int count, final List<LestFileAdapter> list) {
			this.count = count;
			this.files = list;
		}
		
		public void setGalleryActive(boolean active) {
			galleryActive = active;
		}

		@Override
		public void run() {
			try {
				int counter = 0;
				for (final LestFileAdapter lfa : files) {			
					Image image = createVideoTumbImgscalrWorker(lfa.getPath(), lfa.getName(), lfa.getExtension());	
					if (image != null && galleryActive) {
						updateVideo(count, counter, image);	
					}
					if (!galleryActive) {
						break; //do not launch image extraction if gallery changed
					}
					counter++;
				}
				LestEntityDb.getInstance().doPersist();
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		}

		private Image createVideoTumbImgscalrWorker(final String path, final String name, final String ext) {
			Image swtImage = null;
			try {
				
				BufferedImage videoImage = LestPreviewUtils.getInstance().getBufferedImageForVideoThread(path, "00:00:07", "300x240", true);
				
			    BufferedImage scaledImg = Scalr.resize(videoImage, Scalr.Method.SPEED, 300, Scalr.OP_ANTIALIAS);				
									
				ByteArrayOutputStream baos = new ByteArrayOutputStream();				
			    ImageIO.write(scaledImg, "jpg", baos);
			    baos.flush();	    
			    byte[] imageInByte = baos.toByteArray();			    
			    baos.close();	
			    
			    // release the source and scaled images
			    videoImage.flush();
			    videoImage.getGraphics().dispose();
			    videoImage.flush();
			    videoImage = null;
			    
			    scaledImg.flush();
			    scaledImg.getGraphics().dispose();
			    scaledImg.flush();
			    scaledImg = null;
			    System.gc();	
			    
			    if (imageInByte.length < 25000 ) {		    	
			    	LestImageAdapter lia = new LestImageAdapter();
			    	lia.setPath(path);
			    	lia.setImageBytes(imageInByte);
			    	LestEntityDb.getInstance().insertEntity(lia);
			    }			   
			    final InputStream is = new ByteArrayInputStream(imageInByte);
				swtImage = new Image(Display.getDefault(), new ImageData(is));			
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
			return swtImage;
		}
		
	}
	

	@Override
	public Shell getCustomShell() {
		// Dialogs opened from this component use the shell of the owning view.
		return parentView.getShell();
	}

	
	/**
	 * Posts the host scan to the UI thread; the network utility reports each host back to this
	 * component through hostFound.
	 */
	public void setNetwork() {
		try {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					LestNetworkUtil.getInstance().getHosts(instance);
				}					
			});	
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	
	@Override
	public void hostFound(LestHostData hostData) {
		try {	
			// Only in network mode does a found host become an entry, with the host name as its
			// name and the address as its path; the entry is added to fileList without rebuilding
			// the gallery.
			if (gridMode == ECalnoviaGridMode.NETWORK_MODE) {				
				LestFileAdapter lfa = new LestFileAdapter();
				lfa.setName(hostData.hostName);				
				lfa.setPath(hostData.hostAddressString);						
				fileList.add(lfa);	
			}	
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	
	@Override
	public void deviceFound(LestHostData hostData) {

	}

	@Override
	public void searchNetworkFinished() {
		
	}

	@Override
	public void removeHost(LestHostData hostData) {
		try {	
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	@Override
	public void removeDevice(LestHostData hostData) {

	}


}
