/*
 * Builds and runs a navigation tree in an SWT composite: a thin toolbar strip sits above a Tree
 * whose Computer root holds disk, network, library, virtual-desktop, share-device and backup
 * groups. Clicks, Enter and double-clicks go to showFolder, which either points the shared active
 * folder view at a path or runs a LestEntityDb query and shows the result list with a caption. A
 * press on a criteria item's icon instead toggles an entry in criteriaMap, and the following mouse
 * release runs executeQuery over all checked entries. Folder nodes are filled by listing the disk
 * on a single-thread executor and adding TreeItems back on the UI thread through asyncExec, while
 * domainInProgressMap keeps a node from being checked twice at once. Network observer callbacks
 * rebuild the host and device lists, and public methods maintain virtual desktops, categories and
 * tags; getMetaData must run before initTree because the file-type sub-trees read the maps it
 * fills.
 */
package com.calnovia.filefreak.component;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.IPanelModeInterface;
import com.calnovia.filefreak.VirtualDesktopHolder;
import com.calnovia.filefreak.VirtualDesktopItem;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.grid.EGridComponentRole;
import com.calnovia.filefreak.control.grid.CalnoviaContentMenuAction;
import com.calnovia.filefreak.control.grid.CalnoviaGridUtils;
import com.calnovia.filefreak.control.grid.CalnoviaKeyListener;
import com.calnovia.filefreak.control.grid.CalnoviaUniqueGrid;
import com.calnovia.filefreak.control.grid.EKeyAction;
import com.calnovia.filefreak.control.grid.EToolbarAction;
import com.calnovia.filefreak.dialog.FileActionConfirmSingleDialog;
import com.calnovia.filefreak.dialog.FileActionNewFolderDialog;
import com.calnovia.filefreak.dialog.FileActionProgressDialog;
import com.calnovia.filefreak.dialog.MobileConnectDialog;
import com.calnovia.filefreak.dialog.VDesktopRestoreDialog;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.filemng.FileActionDbHandler;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.lestdb.LestCriteria;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.CompressConfig;
import com.calnovia.filefreak.utils.ECompressionType;
import com.calnovia.filefreak.utils.EControlSide;
import com.calnovia.filefreak.utils.ILestNetObserver;
import com.calnovia.filefreak.utils.LestClipboardSupport;
import com.calnovia.filefreak.utils.LestDragAndDropSupport;
import com.calnovia.filefreak.utils.LestGridConfig;
import com.calnovia.filefreak.utils.LestHostData;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.utils.LestNetworkUtil;
import com.calnovia.filefreak.vdesktop.EDragFigureType;
import com.calnovia.filefreak.vdesktop.LestDragFigure;
import com.calnovia.filefreak.vdesktop.LestRootFigure;
import com.calnovia.filefreak.vdesktop.NewVDeskDialog;
import com.google.gson.Gson;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.filechooser.FileSystemView;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.CoolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Left-hand navigation tree holding disks, network, libraries, virtual desktops, share devices and
 * backup targets. It also observes network events and takes updates through IUpdateInterface.
 *
 * tree component
 *
 * Tree panel of drives, folders and network shares. Folder children are loaded one level ahead, so
 * every visible folder already holds its own child items before it is opened. Disk listings run on
 * the executor, and widget changes are posted to the UI thread with Display.asyncExec.
 *
 * Tree panel with network hosts, virtual desktops and share devices, fed by network-observer
 * callbacks. It also creates, backs up, restores, imports and exports virtual desktops.
 *
 * Tree panel that also observes network scans. criteriaMap is keyed "CATEGORIES" and "TAG"; when a
 * category or tag tree item is built, it gets the check icon if its key appears in the matching
 * inner map.
 *
 * HashMap for criteria:
 * [field1 = 'label1' OR field1='label2'] AND [field2 = 'label3']
 * -> criteriaMap->put("field1", ['label1', 'label2']);
 * -> criteriaMap->put("field2", ['label3']);
 *
 */
public class FolderTreeComponent extends Composite implements IUpdateInterface, ILestNetObserver {
	/**
	 * Database handler that the ChechExistWorker thread uses to delete the records of files it
	 * finds missing on disk.
	 */
	FileActionDbHandler fadh = new FileActionDbHandler();
	/** Link to the tree view component */
	private final FolderTreeComponent instance;
	/** Tree control */
	private final Tree tree;
	/** Root item */
	private TreeItem treeRoot;
	/** Last selected item */
	private TreeItem lastSelected;
	// Root groups
	// Tree root folders
	private TreeItem p1Disks;
	/**
	 * Holds one NETWORK_HOST child per discovered host; hostFound and removeHost rebuild its
	 * children, and its label reads Network [SEARCHING...] while a scan started from here is
	 * running.
	 */
	private TreeItem p2Network;
	/**
	 * Parent of the Computer, File Types, Categories, Tags, Rating and Bookmarks groups. Its
	 * LIBRARIES item type is what the TAG, RATING and BOOKMARKS branches of showFolder look for to
	 * decide that a query gets no file-type restriction.
	 */
	private TreeItem p3Libraries;
	/**
	 * Children are rebuilt from componentVDeskMap by addVDeskTreeItems after a restore, edit or
	 * removal; newVirtualDesktop and importVirtualDesktop append a single item instead.
	 */
	private TreeItem p4VirtualDesktop;
	private TreeItem p5Share;
	/**
	 * Holds SHARE_DEVICES_ITEM children that deviceFound and removeDevice rebuild from scratch on
	 * each change.
	 */
	private TreeItem p6ShareDevices;
	/**
	 * FILTER group whose children are the seven file-type nodes; each child's item data is the
	 * type name that its own sub-tree queries restrict on.
	 */
	private TreeItem p6FileTypes;
	/**
	 * Groups the user home folder items; it carries no item data, so showFolder ignores clicks on
	 * the group itself.
	 */
	private TreeItem p6WindowsRelated;
	/**
	 * Library category tree, rebuilt by addCategories after a category is added, renamed or
	 * removed.
	 */
	private TreeItem p6Categories;
	/**
	 * Library tag list, rebuilt by addTags from the configured tag list plus the tags found in the
	 * database.
	 */
	private TreeItem p6Tags;
	/**
	 * Library rating group; its five leaves query without a type restriction because their
	 * grandparent is the Libraries item.
	 */
	private TreeItem p6Rating;
	/**
	 * Its item data is the string true, so an icon toggle stores the key true under BOOKMARKS,
	 * which executeQuery turns back into Boolean.valueOf for the bookmark field.
	 */
	private TreeItem p6Bookmarks;

	/** Context menu action */
	private CalnoviaContentMenuAction contentAction;
	/** Search component */
	private FolderUniqueComponent searchComponent;

	/** Category image */
	private final Image catImg;
	/**
	 * Set by searchNetworkFinished; once true, getNetworkHosts and getDevices stop starting scans,
	 * while the two Refresh methods still start one every time.
	 */
	private boolean networkScanFinished = false;
	/** Cool bar to display menu and buttons */
	private final CoolBar coolBar;

	/**
	 * Only the values of these maps become tree nodes; the keys are never shown.
	 */
	// tag maps
	private HashMap<String, String> tagMap;
	// For tag Images
	private HashMap<String, String> tagMapImages;
	// For tag Videos
	private HashMap<String, String> tagMapVideos;
	// For tag Music
	private HashMap<String, String> tagMapMusic;
	// For tag Documents
	private HashMap<String, String> tagMapDocuments;
	// For tag SourceCode
	private HashMap<String, String> tagMapSource;
	// For tag Archives
	private HashMap<String, String> tagMapArchive;
	// For tag Applications
	private HashMap<String, String> tagMapApps;

	// Category maps
	private HashMap<String, LestCategory> catMap;
	// For category Images
	private HashMap<String, LestCategory> catMapImages;
	// For category Videos
	private HashMap<String, LestCategory> catMapVideos;
	// For category Music
	private HashMap<String, LestCategory> catMapMusic;
	// For category Documents
	private HashMap<String, LestCategory> catMapDocuments;
	// For category SourceCode
	private HashMap<String, LestCategory> catMapSource;
	// For category Archives
	private HashMap<String, LestCategory> catMapArchive;
	// For category Applications
	private HashMap<String, LestCategory> catMapApps;

	/** Executor task */
	private final ExecutorService executor;
	/** Scheduled task */
	private final ScheduledExecutorService executorService;

	/** Used flag for processing */
	private final AtomicBoolean refreshed = new AtomicBoolean(true);
	/** Previously shown path */
	private String prevPath = "";

	/**
	 * Criteria HashMap(criteriaField, criteriaValueList)
	 * Example:
	 *
	 * [field1 = 'label1' OR field1='label2'] AND [field2 = 'label3'] - Criteria
	 *
	 * criteriaField → [label1, label2] etc...
	 *
	 * Keys are the toString() of a group's ETreeItemType. Each inner map holds that group's
	 * selected entries, with empty inner maps ignored by executeQuery. HashMap order means keyword
	 * order, and so query text order, can vary.
	 */
	private final HashMap<String, HashMap<String, Object>> criteriaMap = new HashMap<String, HashMap<String, Object>>();
	/**
	 * The item kinds that executeQuery turns into criteria and changeCheckIcon marks as checked.
	 */
	private static final EnumSet<ETreeItemType> CRITERIA_ITEM_TYPES = EnumSet.of(ETreeItemType.TAG, ETreeItemType.RATING,
			ETreeItemType.BOOKMARKS, ETreeItemType.CATEGORIES, ETreeItemType.FILTER_IMAGES, ETreeItemType.FILTER_MUSIC,
			ETreeItemType.FILTER_DOCUMENTS, ETreeItemType.FILTER_SOURCECODE, ETreeItemType.FILTER_APPS,
			ETreeItemType.FILTER_VIDEOS, ETreeItemType.FILTER_ARCHIVES);

	/** Multisearch */
	private boolean multisearch = false;
	/** Key listener */
	private CalnoviaKeyListener keyListener;

	/** HashMap of domains and its updateFolderInProcess status */
    // paths of nodes whose children are currently being checked in the background
	private HashMap<String, String> domainInProgressMap = new HashMap<String, String>();

	/**
	 * Constructor
	 *
	 * @param parent
	 * @param style
	 */
	public FolderTreeComponent(final Composite parent, final int style) {
		// The constructor builds the layout and widgets first, then attaches listeners, then loads
		// tag and category metadata before initTree, because the file-type sub-trees read those
		// maps; last it registers this component as the configurer's active tree view.
		super(parent, style);
		instance = this;

		// set main layout
		final GridLayout gridLayout = new GridLayout(1, false);
		// Zero spacing and margins let the toolbar strip and the tree sit flush against each other
		// and against the panel edges.
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		// Single-thread executor for disk listings: submitted tasks run one after another in
		// submission order, so the expand and update checks of this tree never list folders at the
		// same time as each other.
		executor = Executors.newSingleThreadExecutor();
		// Separate scheduler used only to switch the refreshed flag back on after a delay, so
		// those timers never wait behind a slow disk listing on the other executor.
		executorService = Executors.newSingleThreadScheduledExecutor();

		// create top panel (toolbar)
		new CoolBarManager(SWT.NONE);
		coolBar = new CoolBar(this, SWT.FLAT);
		// Paints a 10 by 22 pixel block of the status-line colour at the left edge of the bar on
		// every repaint.
		coolBar.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(final PaintEvent paintEvent) {
				final GC gc = paintEvent.gc;
				gc.setBackground(FFStyleParams.getInstance().getStatusLinesColor());
				gc.fillRectangle(0, 0, 10, 22);
			}
		});
		coolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The bar is locked so its single item cannot be dragged; the item is 160 by 22 pixels,
		// the same height as the painted block.
		coolBar.setLocked(true);
		final CoolItem coolItem = new CoolItem(coolBar, SWT.NONE);
		coolBar.setBackground(FFStyleParams.getInstance().getStatusLinesColor());
		coolItem.setSize(new Point(160, 22));

		// set content part (tree)
		final Composite composite = new Composite(this, SWT.NONE);
		final GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.verticalSpacing = 0;
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Only initial bounds; the parent's GridLayout recomputes position and size on the next
		// layout pass.
		composite.setBounds(0, 0, 64, 64);

		// Created without SWT.MULTI, so at most one item is selected, which every handler relies
		// on when it reads getSelection()[0].
		tree = new Tree(composite, SWT.NONE);
		// stateMask must equal CTRL exactly, so Ctrl combined with Shift or Alt falls through to
		// the plain Enter branch or is ignored. The two Ctrl key codes route to copy and paste,
		// Ctrl+Enter hands focus to the folder grid, and plain Enter opens the selected item; each
		// branch sets doit false so the tree does not also act on the key.
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent event) {
				if (event.stateMask == SWT.CTRL && event.keyCode == 99) {
					event.doit = false;
					handleCopyAction();
				} else if (event.stateMask == SWT.CTRL && event.keyCode == 118) {
					event.doit = false;
					handlePasteAction();
				} else if (event.stateMask == SWT.CTRL && event.keyCode == SWT.CR) {
					event.doit = false;
					handleSwitchFocusAction();
				} else if (event.keyCode == SWT.CR && tree.getSelectionCount() > 0) {
					event.doit = false;
					final TreeItem domain = tree.getSelection()[0];
					showFolder(domain);
				}
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(final MouseEvent e) {
				// Fires the mouseUp handler first with a fresh event whose button is 0, so that
				// handler opens the selected item only when its text differs from prevPath; a
				// repeat of the same item is left to the code below.
				tree.notifyListeners(SWT.MouseUp, null);
				final Tree tree = (Tree) e.widget;
				final TreeItem domain = tree.getSelection()[0];
				// expandNode loads children one level ahead for folder and drive items and does
				// nothing for other types; setExpanded then opens the node in the widget itself.
				expandNode(domain);
				domain.setExpanded(true);

				// handleDoubleClick acts only on Categories and Tags group nodes, reloading their
				// children.
				handleDoubleClick(domain);
			}

			@Override
			public void mouseUp(final MouseEvent e) {
				// If multi-selection is used
				if (multisearch) {
					// multisearch is true only when the preceding mouseDown toggled a criteria
					// icon, so this release runs the combined query instead of opening the clicked
					// item.
					executeQuery();
				} else {
					final Tree tree = (Tree) e.widget;
					if (tree.getSelection().length > 0) {
						// Get selected item
						final TreeItem domain = tree.getSelection()[0];
						// Reads as (left button and refreshed) or the text differs from prevPath.
						// Clicking the same item again within a second of the last open, or within
						// half a second of an expand, is ignored, while clicking a differently
						// labelled item always opens it.
						if (e.button == 1 && refreshed.get() || !prevPath.equals(domain.getText())) {
							showFolder(domain);
							// Read after showFolder, so it includes any [n] count that call has
							// just appended; for example a click on Images that finds 12 records
							// leaves prevPath as Images [12].
							prevPath = domain.getText();
							refreshed.set(false);
							// reset the flag after one second
							final Runnable task2 = () -> refreshed.set(true);
							// The flag is switched back on the scheduler thread after one second;
							// the AtomicBoolean makes that write visible to the UI thread.
							executorService.schedule(task2, 1, TimeUnit.SECONDS);
						}
					}
				}
			}

			@Override
			public void mouseDown(final MouseEvent e) {
				// Every press starts with multisearch off; only a press on a criteria item's icon
				// turns it back on, which decides what the following mouseUp does.
				multisearch = false;
				final Tree tree = (Tree) e.widget;
				// if one item of the treeview has been selected
				if (tree.getSelection().length > 0) {
					final TreeItem item = tree.getSelection()[0];
					// click on the image of a criteria item toggles its criteria value; a drive
					// or folder icon opens its folder like the rest of the item
					if (item.getImage() != null && e.x > item.getImageBounds(0).x
							&& e.x < item.getImageBounds(0).x + item.getImage().getBounds().width
							&& e.y > item.getImageBounds(0).y
							&& e.y < item.getImageBounds(0).y + item.getImage().getBounds().height
							&& item.getData() != null
							&& CRITERIA_ITEM_TYPES.contains(((LestTreeItemData) item.getData()).itemType)) {
						// The hit test uses the first column's image bounds with strict
						// comparisons, so a press exactly on the icon's border pixels counts as a
						// click on the item text.
						final LestTreeItemData ltid = (LestTreeItemData) item.getData();

						// Criteria layout: the outer key is the item type's string, the inner key
						// the item data's toString and the inner value the item data itself; a
						// rating leaf with Integer 3 is stored as RATING -> {3: 3}.
						final String key1 = ltid.itemType.toString();
						// Items whose data is null, such as the Bookmarks entries inside the
						// file-type sub-trees, change nothing in criteriaMap here, yet multisearch
						// is still switched on below.
						if (ltid.itemData != null) {
							final String key2 = ltid.itemData.toString();
							// criteriaField exists, toggle criteria value
							if (criteriaMap.containsKey(key1)) {
								if (criteriaMap.get(key1).containsKey(key2)) {
									criteriaMap.get(key1).remove(key2);
									changeCheckIcon(item, false);
								} else {
									criteriaMap.get(key1).put(key2, ltid.itemData);
									changeCheckIcon(item, true);
								}
							} else {
								criteriaMap.put(key1, new HashMap<String, Object>());
								criteriaMap.get(key1).put(key2, ltid.itemData);
								changeCheckIcon(item, true);
							}
						}
						changeCheckIconParent(item);
						multisearch = true;
					}
				}
			}
		});
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
			}
		});
		tree.addTreeListener(new TreeAdapter() {
			@Override
			public void treeExpanded(final TreeEvent e) {
				// Expanding blocks the repeat-click path for half a second, so the mouse release
				// that follows a click on the expander arrow does not reopen the item shown last.
				refreshed.set(false);
				// reset the flag after 500 milliseconds
				final Runnable task2 = () -> refreshed.set(true);
				executorService.schedule(task2, 500, TimeUnit.MILLISECONDS);
				final TreeItem domain = (TreeItem) e.item;
				// expand group
				expandNode(domain);
			}

			@Override
			public void treeCollapsed(final TreeEvent e) {
				// Collapsing blocks the repeat-click path for a full second; no children are
				// disposed, so a later expand finds its items still there.
				refreshed.set(false);
				final Runnable task2 = () -> refreshed.set(true);
				executorService.schedule(task2, 1, TimeUnit.SECONDS);
			}
		});
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// get lookup data for tree
		getMetaData();

		// initialize tree
		initTree();

		// initialize drag'n'drop
		setDndForTree();

		// apply right-click menu
		setMenu(tree);

		// apply style params
		updateStyleView();
		// Lays out the tree once after items, menu and colours are in place.
		tree.layout();

		// set as default tree view
		FileFreakConfigurer.getInstance().activeTreeView = this;

		parent.layout();
		// Shared category icon taken from the image helper after the tree is built.
		catImg = LestImageHelper.getInstance().categoryIcon;

		// Used by executeFAction, which forwards F10 and F12 to it.
		keyListener = new CalnoviaKeyListener(this, false);
	}

	/**
	 * Prepare search component
	 */
	private void prepareSearchGrid() {
		// Creates a FolderUniqueComponent in the search role with no control side as another child
		// of this panel.
		searchComponent = new FolderUniqueComponent(this, SWT.NONE,
				EGridComponentRole.ROLE_SEARCH_VIEW, EControlSide.SIDE_NONE, null);
	}

	/**
	 * Copy action
	 */
	private void handleCopyAction() {
		// Copies only when exactly one FOLDER item is selected: its adapter goes to the clipboard
		// as a one-element list and the configurer's selectedAction becomes copy. Drives, home
		// folders and every other item type are ignored by the switch, and exceptions are logged.
		try {
			if (tree.getSelection() != null && tree.getSelection().length == 1) {
				final LestTreeItemData itemDataObject = (LestTreeItemData) tree.getSelection()[0].getData();
				if (itemDataObject != null) {
					switch (itemDataObject.itemType) {
						case FOLDER :
							final ArrayList<LestFileAdapter> files = new ArrayList<>();
							files.add((LestFileAdapter) itemDataObject.itemData);
							LestClipboardSupport.getInstance().saveObjectToClipboard(files);
							FileFreakConfigurer.getInstance().selectedAction = EFileAction.ACTION_COPY;
							break;

						default :
							break;
					}
				}
			}
		} catch (final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Paste action
	 */
	private void handlePasteAction() {
		// Pastes into the single selected FOLDER item by handing its adapter and this component to
		// the coordinator; drives and other item types are ignored.
		try {
			if (tree.getSelection() != null && tree.getSelection().length == 1) {
				final LestTreeItemData itemDataObject = (LestTreeItemData) tree.getSelection()[0].getData();
				if (itemDataObject != null) {
					switch (itemDataObject.itemType) {
						case FOLDER :
							final LestFileAdapter lfa = (LestFileAdapter) itemDataObject.itemData;
							FileActionCoordinator.getInstance().completePasteAction(lfa, instance);
							break;

						default :
							break;
					}
				}
			}
		} catch (final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Handle focus action (switch between tree and folder)
	 */
	private void handleSwitchFocusAction() {
		// Ctrl+Enter target: gives keyboard focus to the active folder grid; if no folder view is
		// set, the resulting exception is only logged.
		try {
			FileFreakConfigurer.getInstance().activeFolderView.setGridFocus(true);
		} catch (final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Builds the fixed tree once, synchronously on the UI thread. For each disk it lists two
	 * levels of folders, so startup time grows with the number of top-level folders on the disks.
	 * Adapters are marked expanded down to the first level and not expanded at the second, which
	 * is the state expandNode reads later. An exception stops building at that point and is
	 * logged; groups not yet created stay absent.
	 */
	@SuppressWarnings("unused")
	private void initTree() {
		
		try {
			// ROOT
			treeRoot = new TreeItem(tree, SWT.NULL);
			treeRoot.setText("Computer");
			// Each group icon is a new Image read from a classpath resource named by the image
			// helper.
			treeRoot.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_COMPUTER)));

			// DISKS
			p1Disks = new TreeItem(treeRoot, SWT.NULL);
			p1Disks.setText("Disks");
			p1Disks.setData(new LestTreeItemData(ETreeItemType.DRIVE_GROUP, null));
			p1Disks.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DISK_GROUP)));

			// DISKS
			ArrayList<LestFileAdapter> disks = LestFile.getInstance().getRootDirectories();
			for(LestFileAdapter lfa : disks) {					
								
				// Drive adapters are marked expanded because their first level is filled right
				// here; expandNode later re-checks them against the disk instead of listing them
				// again.
				lfa.setExpanded(true);
				
				TreeItem disk = new TreeItem(p1Disks, SWT.NULL);
				// Label comes from getDiskName, which falls back to the raw path when the system
				// gives no name.
				disk.setText(getDiskName(lfa));
				disk.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DISK)));
				disk.setData(new LestTreeItemData(ETreeItemType.DRIVE, lfa));
					
				// Subfolders

				ArrayList<LestFileAdapter> firstLevelList = new ArrayList<LestFileAdapter>();
				// Listing arguments are the adapter, true and the configured hidden-file flag;
				// every folder listing in this class uses the same call shape, so all paths show
				// the same entries.
				firstLevelList = LestFile.getInstance().getFiles(lfa, true, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
				
				// Sorted with the same comparator the background refresh paths use, so a rebuilt
				// node keeps the order it had at startup.
				Collections.sort(firstLevelList, CalnoviaGridUtils.getInstance().getLestFileComparator());
				
				for(LestFileAdapter lfaFirstLevel : firstLevelList) {
					
					// First-level folders are marked expanded because their children are added in
					// the loop just below.
					lfaFirstLevel.setExpanded(true);
					TreeItem firstLevel = new TreeItem(disk, SWT.NULL);
					firstLevel.setText(lfaFirstLevel.getName());
					firstLevel.setImage(LestImageHelper.getInstance().getFolderImage());
					firstLevel.setData(new LestTreeItemData(ETreeItemType.FOLDER, lfaFirstLevel));
					
					ArrayList<LestFileAdapter> secondLevelList = new ArrayList<LestFileAdapter>();
					secondLevelList = LestFile.getInstance().getFiles(lfaFirstLevel, true, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
					
					Collections.sort(secondLevelList, CalnoviaGridUtils.getInstance().getLestFileComparator());
					
					//Children
					for(LestFileAdapter lfaSecondLevel : secondLevelList) {							
					
						// Second-level folders get an item but no children, so they stay not
						// expanded; when their parent is expanded, expandTreeSubnodes lists them
						// in the background.
						lfaSecondLevel.setExpanded(false);
						TreeItem secondLevel = new TreeItem(firstLevel, SWT.NULL);						
						secondLevel.setText(lfaSecondLevel.getName());
						secondLevel.setImage(LestImageHelper.getInstance().getFolderImage());
						secondLevel.setData(new LestTreeItemData(ETreeItemType.FOLDER, lfaSecondLevel));		
					}							
				}
			}

			// NETWORK
			p2Network = new TreeItem(treeRoot, SWT.NULL);
			p2Network.setText("Network");
			p2Network.setData(new LestTreeItemData(ETreeItemType.NETWORK, null));
			p2Network.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_NETWORK)));
			
			// LIBRARIES
			p3Libraries = new TreeItem(treeRoot, SWT.NULL);
			p3Libraries.setText("Libraries");
			p3Libraries.setData(new LestTreeItemData(ETreeItemType.LIBRARIES, null));
			p3Libraries.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_LIBRARY)));
			
			//COMPUTER SUBFOLDER
			p6WindowsRelated = new TreeItem(p3Libraries, SWT.NULL);
			p6WindowsRelated.setText("Computer");
			p6WindowsRelated.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_WINDOWS)));			
				//Home							
				TreeItem home = new TreeItem(p6WindowsRelated, SWT.NULL);
				home.setText("Home");
				String homePath = System.getProperty("user.home");
				// The adapter stored here is what getItemForLocation returns for the item;
				// showFolder builds a fresh adapter from the same path when the item is opened.
				LestFileAdapter lfaHome = LestFile.getInstance().getLestFileForPath(Paths.get(homePath), true);
				home.setData(new LestTreeItemData(ETreeItemType.WINDOWS_HOME, lfaHome));
				home.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_WINDOW_HOME)));			
				//Downloads							
				TreeItem downloads = new TreeItem(p6WindowsRelated, SWT.NULL);
				downloads.setText("Downloads");
				// The path ends in a separator; Paths.get drops the trailing separator when it
				// parses the string.
				String downloadsPath =  System.getProperty("user.home") + "/Downloads/";
				LestFileAdapter lfaDownload = LestFile.getInstance().getLestFileForPath(Paths.get(downloadsPath), true);
				downloads.setData(new LestTreeItemData(ETreeItemType.WINDOWS_DOWNLOADS, lfaDownload));
				downloads.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DOWNLOADS)));
				//Desktop							
				TreeItem desktop = new TreeItem(p6WindowsRelated, SWT.NULL);
				desktop.setText("Desktop");
				String desktopPath = System.getProperty("user.home") + "/Desktop/";
				LestFileAdapter lfaDesktop = LestFile.getInstance().getLestFileForPath(Paths.get(desktopPath), true);
				desktop.setData(new LestTreeItemData(ETreeItemType.WINDOWS_DESKTOP, lfaDesktop));
				desktop.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DESKTOP)));
				//Documents							
				TreeItem documents = new TreeItem(p6WindowsRelated, SWT.NULL);
				documents.setText("Documents");
				String documentsPath = System.getProperty("user.home") + "/Documents/";
				LestFileAdapter lfaDocuments = LestFile.getInstance().getLestFileForPath(Paths.get(documentsPath), true);
				documents.setData(new LestTreeItemData(ETreeItemType.WINDOWS_DOCUMENTS, lfaDocuments));
				documents.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DOCUMENTS)));
				
				//FILE TYPES SUBFOLDER
				p6FileTypes = new TreeItem(p3Libraries, SWT.NULL);
				p6FileTypes.setText("File Types");
				p6FileTypes.setData(new LestTreeItemData(ETreeItemType.FILTER, null));
				p6FileTypes.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_FILETYPE)));
				//Images
				TreeItem images = new TreeItem(p6FileTypes, SWT.CHECK);
				images.setText("Images");
				// The item data string is the type name that the ALL, TAG, RATING, BOOKMARKS and
				// category leaves of this sub-tree read from their ancestor to restrict queries,
				// and that getTagMap and getCatMap switch on.
				images.setData(new LestTreeItemData(ETreeItemType.FILTER_IMAGES, "Image"));
				Image imgImages = new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_IMAGE));
				images.setImage(imgImages);
				// Uses the per-type maps filled by getMetaData, so the sub-tree reflects the
				// database as of construction until a double-click on its Tags or Categories node
				// reloads that list.
				addTypeSubTree(images, tagMapImages, catMapImages, imgImages);
				//Music
				TreeItem music = new TreeItem(p6FileTypes, SWT.NULL);
				music.setText("Music");
				music.setData(new LestTreeItemData(ETreeItemType.FILTER_MUSIC, "Music"));
				Image imgMusic = new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_MUSIC));
				music.setImage(imgMusic);
				addTypeSubTree(music, tagMapMusic, catMapMusic, imgMusic);
				//Video
				TreeItem video = new TreeItem(p6FileTypes, SWT.NULL);
				video.setText("Video");
				video.setData(new LestTreeItemData(ETreeItemType.FILTER_VIDEOS, "Video"));
				Image imgVideos = new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_VIDEO));
				video.setImage(imgVideos);
				addTypeSubTree(video, tagMapVideos, catMapVideos, imgVideos);
				//Documents
				TreeItem document = new TreeItem(p6FileTypes, SWT.NULL);
				document.setText("Documents");
				document.setData(new LestTreeItemData(ETreeItemType.FILTER_DOCUMENTS, "Documents"));
				Image imgDocs = new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DOCUMENT));
				document.setImage(imgDocs);
				addTypeSubTree(document, tagMapDocuments, catMapDocuments, imgDocs);
				//Source Code
				TreeItem sourceCode = new TreeItem(p6FileTypes, SWT.NULL);
				sourceCode.setText("Source Code");
				sourceCode.setData(new LestTreeItemData(ETreeItemType.FILTER_SOURCECODE, "Source Code"));
				Image imgSrc = new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_SOURCE));
				sourceCode.setImage(imgSrc);
				addTypeSubTree(sourceCode, tagMapSource, catMapSource, imgSrc);
				//Archive
				TreeItem archives = new TreeItem(p6FileTypes, SWT.NULL);
				archives.setText("Archives");
				archives.setData(new LestTreeItemData(ETreeItemType.FILTER_ARCHIVES, "Archive"));
				Image imgArc = new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_COMPRESS));
				archives.setImage(imgArc);
				addTypeSubTree(archives, tagMapArchive, catMapArchive, imgArc);
				//Applications
				TreeItem apps = new TreeItem(p6FileTypes, SWT.CHECK);
				apps.setText("Applications");
				apps.setData(new LestTreeItemData(ETreeItemType.FILTER_APPS, "Application"));
				Image imgApp = new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_APPS));
				apps.setImage(imgApp);
				addTypeSubTree(apps, tagMapApps, catMapApps, imgApp);						
				
				//CATEGORIES SUBFOLDER
				p6Categories = new TreeItem(p3Libraries, SWT.NULL);
				p6Categories.setText("Categories");
				p6Categories.setData(new LestTreeItemData(ETreeItemType.CATEGORIES_ROOT, null));
				p6Categories.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_CATEGORIES)));
				//Fill categories				
				addCategories(p6Categories);
				
				//TAGS SUBFOLDER
				p6Tags = new TreeItem(p3Libraries, SWT.NULL);
				p6Tags.setText("Tags");
				p6Tags.setData(new LestTreeItemData(ETreeItemType.TAGS, null));
				p6Tags.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_TAGS)));					
				//Fill tags				
				addTags(p6Tags);
				
				//RATING SUBFOLDER
				p6Rating = new TreeItem(p3Libraries, SWT.NULL);
				p6Rating.setText("Rating");
				p6Rating.setData(new LestTreeItemData(ETreeItemType.RATING_ROOT, null));
				p6Rating.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
				//Rating Subfolder 1
				TreeItem p6Rating1 = new TreeItem(p6Rating, SWT.NULL);
				p6Rating1.setText("1");
				// Rating leaves carry Integer data 1 to 5; as criteria they are stored under their
				// string form and parsed back with Integer.valueOf in executeQuery.
				p6Rating1.setData(new LestTreeItemData(ETreeItemType.RATING, 1));
				p6Rating1.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
				//Rating Subfolder 2
				TreeItem p6Rating2 = new TreeItem(p6Rating, SWT.NULL);
				p6Rating2.setText("2");
				p6Rating2.setData(new LestTreeItemData(ETreeItemType.RATING, 2));
				p6Rating2.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
				//Rating Subfolder 3
				TreeItem p6Rating3 = new TreeItem(p6Rating, SWT.NULL);
				p6Rating3.setText("3");
				p6Rating3.setData(new LestTreeItemData(ETreeItemType.RATING, 3));
				p6Rating3.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
				//Rating Subfolder 4
				TreeItem p6Rating4 = new TreeItem(p6Rating, SWT.NULL);
				p6Rating4.setText("4");
				p6Rating4.setData(new LestTreeItemData(ETreeItemType.RATING, 4));
				p6Rating4.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
				//Rating Subfolder 5
				TreeItem p6Rating5 = new TreeItem(p6Rating, SWT.NULL);
				p6Rating5.setText("5");
				p6Rating5.setData(new LestTreeItemData(ETreeItemType.RATING, 5));
				p6Rating5.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
			
				
				//BOOKMARKS SUBFOLDER
				p6Bookmarks = new TreeItem(p3Libraries, SWT.NULL);
				p6Bookmarks.setText("Bookmarks");
				p6Bookmarks.setData(new LestTreeItemData(ETreeItemType.BOOKMARKS, "true"));
				p6Bookmarks.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_BOOKMARKED)));
						
			// VIRTUAL DESKTOP
			p4VirtualDesktop = new TreeItem(treeRoot, SWT.NULL);
			p4VirtualDesktop.setText("Virtual Desktops");
			p4VirtualDesktop.setData(new LestTreeItemData(ETreeItemType.VIRTUAL_DESKTOP, null));
			p4VirtualDesktop.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_VIRTUAL_DESKTOP)));
			// Creates a Default VD entry in the shared map when no desktop configuration exists.
			addVDeskTreeItems(p4VirtualDesktop);
			
			// SHARE DEVICES
			p6ShareDevices = new TreeItem(treeRoot, SWT.NULL);
			p6ShareDevices.setText("Share Devices");
			p6ShareDevices.setData(new LestTreeItemData(ETreeItemType.SHARE_DEVICES, null));
			p6ShareDevices.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_ANDROID)));
			
			// BACKUP
			TreeItem p6Backup = new TreeItem(treeRoot, SWT.NULL);
			p6Backup.setText("Backup");
			p6Backup.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_CLOUD)));			
			//Cloud service
				TreeItem cloudService = new TreeItem(p6Backup, SWT.NULL);
				cloudService.setText("Cloud Storage");
				cloudService.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_CLOUD)));
					//Google drive
					TreeItem googleDrive = new TreeItem(cloudService, SWT.NULL);
					googleDrive.setText("Google Drive");
					// Cloud leaves have a null adapter, so after opening their folder the
					// checkNodeForUpdate call returns at once.
					googleDrive.setData(new LestTreeItemData(ETreeItemType.CLOUD_GOOGLEDRIVE, null));
					googleDrive.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_GOOGLE_DRIVE)));
					//Dropbox
					TreeItem dropBox = new TreeItem(cloudService, SWT.NULL);
					dropBox.setText("Dropbox");
					dropBox.setData(new LestTreeItemData(ETreeItemType.CLOUD_DROPBOX, null));
					dropBox.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DROP_BOX)));
					//OneDrive
					TreeItem oneDrive = new TreeItem(cloudService, SWT.NULL);
					oneDrive.setText("OneDrive");
					oneDrive.setData(new LestTreeItemData(ETreeItemType.CLOUD_ONEDRIVE, null));
					oneDrive.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_WINDOWS)));
			
			// Only the root, the disk group and the library group start open; network, desktops,
			// devices and backup stay collapsed.
			treeRoot.setExpanded(true);
			p1Disks.setExpanded(true);			
			p3Libraries.setExpanded(true);
			
		} catch (Exception err) {			
			LestLogger.getInstance().writeLog(err);
		}				
	}
	
	/**
	 * Adds to a file-type node the same Rating, Bookmarks, Categories, Tags and All children the
	 * library has, with categories and tags drawn from the given per-type maps. Leaves here hold
	 * no type themselves: showFolder finds it two levels up for rating, tag and category leaves
	 * and one level up for Bookmarks and All.
	 */
	private void addTypeSubTree(TreeItem vdParent, HashMap<String,String> tagMap, HashMap<String, LestCategory> catMap, Image allImage) {
		TreeItem rating = new TreeItem(vdParent, SWT.NULL);
		rating.setText("Rating");
		rating.setData(new LestTreeItemData(ETreeItemType.RATING_ROOT, null));
		rating.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
		TreeItem rating1 = new TreeItem(rating, SWT.NULL);
		rating1.setText("1");
		rating1.setData(new LestTreeItemData(ETreeItemType.RATING, 1));
		rating1.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
		TreeItem rating2 = new TreeItem(rating, SWT.NULL);
		rating2.setText("2");
		rating2.setData(new LestTreeItemData(ETreeItemType.RATING, 2));
		rating2.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
		TreeItem rating3 = new TreeItem(rating, SWT.NULL);
		rating3.setText("3");
		rating3.setData(new LestTreeItemData(ETreeItemType.RATING, 3));
		rating3.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
		TreeItem rating4 = new TreeItem(rating, SWT.NULL);
		rating4.setText("4");
		rating4.setData(new LestTreeItemData(ETreeItemType.RATING, 4));
		rating4.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
		TreeItem rating5 = new TreeItem(rating, SWT.NULL);
		rating5.setText("5");
		rating5.setData(new LestTreeItemData(ETreeItemType.RATING, 5));
		rating5.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
		
		TreeItem bookmark = new TreeItem(vdParent, SWT.NULL);
		bookmark.setText("Bookmarks");
		// Bookmarks here has null data: an icon click toggles no criterion, but a normal click
		// still runs a type-restricted bookmark query because showFolder reads the parent's type.
		bookmark.setData(new LestTreeItemData(ETreeItemType.BOOKMARKS, null));
		bookmark.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_BOOKMARKED)));
		
		TreeItem categories = new TreeItem(vdParent, SWT.NULL);
		categories.setText("Categories");
		categories.setData(new LestTreeItemData(ETreeItemType.CATEGORIES_ROOT, null));
		categories.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_CATEGORIES)));
		
		// Categories appear in HashMap iteration order, not alphabetically.
		Collection<LestCategory> cats = catMap.values();
		for(LestCategory cat : cats) {		
			TreeItem catNode = new TreeItem(categories, SWT.NULL);
			catNode.setText(cat.getName());
			// CATEGORIES_TYPE, unlike the library's CATEGORIES items, is not among the criteria
			// item types, so an icon press here does not toggle a criterion.
			catNode.setData(new LestTreeItemData(ETreeItemType.CATEGORIES_TYPE, cat));
			catNode.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_CATEGORIES)));
		}
		
		TreeItem tags = new TreeItem(vdParent, SWT.NULL);
		tags.setText("Tags");
		tags.setData(new LestTreeItemData(ETreeItemType.TAGS, null));
		tags.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_TAGS)));
		
		// Tags also appear in HashMap iteration order.
		Collection<String> tagsList = tagMap.values();
		for(String tag : tagsList) {		
			TreeItem tagNode = new TreeItem(tags, SWT.NULL);
			tagNode.setText(tag);
			tagNode.setData(new LestTreeItemData(ETreeItemType.TAG, tag));
			tagNode.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_TAGS)));
		}
		
		TreeItem allItems = new TreeItem(vdParent, SWT.NULL);
		allItems.setText("All (+Scaned)");
		// The All node lists every record of this type from both entity classes and then starts a
		// background existence check.
		allItems.setData(new LestTreeItemData(ETreeItemType.ALL, null));
		allItems.setImage(allImage);				
	}
	
	
	
	/**
	 * Rebuilds the desktop children from componentVDeskMap in sorted key order, first asking the
	 * configurer to load desktops if the map is empty. If it is still empty, a Default VD entry is
	 * created from the field values of a NewVDeskDialog that is constructed but not opened here;
	 * nothing is saved by this method.
	 */
	private void addVDeskTreeItems(final TreeItem vdParent){
		try {
			if (FileFreakConfigurer.getInstance().componentVDeskMap.size() == 0) {
				FileFreakConfigurer.getInstance().initVDesk();
			}
			// read all virtual desks from configurer data object
			if (FileFreakConfigurer.getInstance().componentVDeskMap.size() != 0) {
				final Set<String> keySet = FileFreakConfigurer.getInstance().componentVDeskMap.keySet();
				final List<String> keyList = new ArrayList<String>(keySet);
				Collections.sort(keyList);
				for (final String key : keyList) {
					final TreeItem vdDefault = new TreeItem(this.p4VirtualDesktop, SWT.NONE);
					vdDefault.setText(key);
					// Item data carries no payload; the desktop is identified by the item text,
					// which showFolder passes on as the tab name, so the text must stay equal to
					// its map key.
					vdDefault.setData(new LestTreeItemData(ETreeItemType.VIRTUAL_DESKTOP_INSTANCE, null));
					vdDefault.setImage(new Image(this.getDisplay(), this.getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_VIRTUAL_DESKTOP)));
				}
			} else {
				// no virtual desk configs found, set default virtual desk
				final String vdeskName = "Default VD";
				final TreeItem vdDefault = new TreeItem(this.p4VirtualDesktop, SWT.NONE);
				vdDefault.setText(vdeskName);
				vdDefault.setData(new LestTreeItemData(ETreeItemType.VIRTUAL_DESKTOP_INSTANCE, null));
				vdDefault.setImage(new Image(this.getDisplay(), this.getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_VIRTUAL_DESKTOP)));
				final NewVDeskDialog vdeskDialog = new NewVDeskDialog(this.getShell(), SWT.NULL);
				final Color backColor = vdeskDialog.backgroundColor;
				final Color foreColor = vdeskDialog.foregroundColor;
				final String wallpaperPath = vdeskDialog.wallpaperPath;
				final int sizeX = vdeskDialog.sizeX;
				final int sizeY = vdeskDialog.sizeY;
				final boolean enableResize = vdeskDialog.enableIconResize;
				final boolean allignGrid = vdeskDialog.allignIconToGrid;
				// Only one background colour, the foreground colour, wallpaper, icon size and the
				// two icon flags are set; the second colour, gradient and grid settings keep
				// LestRootFigure's defaults.
				final LestRootFigure lrf = new LestRootFigure();
				lrf.setBackgroundColorRGB(new int[] { backColor.getRed(), backColor.getGreen(), backColor.getBlue() });
				lrf.setForegroundColorRGB(new int[] { foreColor.getRed(), foreColor.getGreen(), foreColor.getBlue() });
				lrf.setWallpaperPath(wallpaperPath, vdeskName);
				lrf.iconHeigh = sizeY;
				lrf.iconWidth = sizeX;
				lrf.allignIconToGrid = allignGrid;
				lrf.enableIconResize = enableResize;
				final HashMap<String, LestRootFigure> vdeskMap = FileFreakConfigurer.getInstance().componentVDeskMap;
				vdeskMap.put(vdeskName, lrf);
			}
		} catch (final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Picks a disk label: the system display name, else the system type description, else the raw
	 * path. If FileSystemView throws before a value is chosen, the empty string is returned and
	 * becomes the item text.
	 */
	private String getDiskName(final LestFileAdapter lfa){
		String diskName = "";
		try {
			final File f = new File(lfa.getPath());
			final String displayName =FileSystemView.getFileSystemView().getSystemDisplayName(f); 
			final String typeDescription =FileSystemView.getFileSystemView().getSystemTypeDescription(f);
			if(displayName != null && !displayName.equals("")){
				diskName = displayName;
			} else if(typeDescription != null && !typeDescription.equals("")){
				diskName = typeDescription;
			} else {
				diskName = lfa.getPath();
			}
		} catch (final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return diskName;
	}
	
	/**
	 * Registers the tree as both drag source and drop target for file lists, with copy as the only
	 * operation and one LestDragAndDropSupport handling both sides; failures are logged and leave
	 * the tree without drag and drop.
	 */
	private void setDndForTree(){
		try{
			final LestDragAndDropSupport dndSupport = new LestDragAndDropSupport(instance);
			final DragSource ds = new DragSource(this.tree, DND.DROP_COPY);
			ds.setTransfer(FileTransfer.getInstance());
			ds.addDragListener(dndSupport);
			final DropTarget dt = new DropTarget(this.tree, DND.DROP_COPY);
			dt.setTransfer(FileTransfer.getInstance());
			dt.addDropListener(dndSupport);
		}catch (final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Dispatches on the item's type. File-system items point the active folder view at a path and
	 * then start a background check of the node's children; library items query LestEntityDb, show
	 * the list with a caption and append a [n] count to the item; network items start discovery or
	 * list shares. Nothing happens while a drag-and-drop is in progress, so a drop gesture does
	 * not also navigate.
	 */
	private void showFolder(TreeItem domain)
	{
		try
		{
			if (!FileActionCoordinator.getInstance().dndInProgress)
			{
				LestTreeItemData itemDataObject = (LestTreeItemData) domain.getData();
				if (itemDataObject != null)
				{
					switch (itemDataObject.itemType)
					{
					case DRIVE_GROUP:
						// The disk group re-reads the root directories on the UI thread and adds
						// or removes drive items to match.
						checkDisksForUpdate(domain);
						break;
					case DRIVE:
						{
							LestFileAdapter lfaDrive = (LestFileAdapter) itemDataObject.itemData;
							if (lfaDrive != null)
							{
								// Drives get the one-argument refresh and then, through the
								// fall-through, the FOLDER two-argument call as well; the second
								// checkNodeForUpdate normally returns at once because the first
								// has just put the drive's path into domainInProgressMap.
								FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfaDrive);
								FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							}
							checkNodeForUpdate(domain);
						}
						// a disk also gets the plain folder handling below
					case FOLDER:

						LestFileAdapter lfa = (LestFileAdapter) itemDataObject.itemData;
						if (lfa != null)
						{
							FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfa, EGridComponentRole.ROLE_FOLDER_VIEW);
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
						}
						checkNodeForUpdate(domain);
						break;
					case WINDOWS_HOME:
						{
							// Opens a newly built adapter holding only the home path, not the
							// adapter stored in the item.
							LestFileAdapter lfaHome = new LestFileAdapter();
							String homePath = System.getProperty("user.home");
							lfaHome.setPath(homePath);
							FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfaHome, EGridComponentRole.ROLE_FOLDER_VIEW);
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							checkNodeForUpdate(domain);
							break;
						}
					case WINDOWS_DOWNLOADS:
						{
							LestFileAdapter lfaDownloads = new LestFileAdapter();
							String downloadsPath = System.getProperty("user.home") + "/Downloads/";
							lfaDownloads.setPath(downloadsPath);
							FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfaDownloads, EGridComponentRole.ROLE_FOLDER_VIEW);
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							checkNodeForUpdate(domain);
							break;
						}
					case WINDOWS_DOCUMENTS:
						{
							LestFileAdapter lfaDocuments = new LestFileAdapter();
							String documentsPath = System.getProperty("user.home") + "/Documents/";
							lfaDocuments.setPath(documentsPath);
							FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfaDocuments, EGridComponentRole.ROLE_FOLDER_VIEW);
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							checkNodeForUpdate(domain);
							break;
						}
					case WINDOWS_DESKTOP:
						{
							LestFileAdapter lfaDesktop = new LestFileAdapter();
							String desktopPath = System.getProperty("user.home") + "/Desktop/";
							lfaDesktop.setPath(desktopPath);
							FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfaDesktop, EGridComponentRole.ROLE_FOLDER_VIEW);
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							checkNodeForUpdate(domain);
							break;
						}
					case CLOUD_GOOGLEDRIVE:
						{
							LestFileAdapter lfaGoogledrive = new LestFileAdapter();
							// Cloud items open a folder of that name under the user's home only if
							// it exists without following links, so a symbolic link of that name
							// counts as existing; otherwise the click does nothing.
							String googleDrivePath = System.getProperty("user.home") + "/Google Drive/";
							if (Files.exists(Paths.get(googleDrivePath), LinkOption.NOFOLLOW_LINKS))
							{
								lfaGoogledrive.setPath(googleDrivePath);
								FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfaGoogledrive, EGridComponentRole.ROLE_FOLDER_VIEW);
								FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
								checkNodeForUpdate(domain);
							}
							break;
						}
					case CLOUD_DROPBOX:
						{
							LestFileAdapter lfaDropbox = new LestFileAdapter();
							String dropboxPath = System.getProperty("user.home") + "/Dropbox/";
							if (Files.exists(Paths.get(dropboxPath), LinkOption.NOFOLLOW_LINKS))
							{
								lfaDropbox.setPath(dropboxPath);
								FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfaDropbox, EGridComponentRole.ROLE_FOLDER_VIEW);
								FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
								checkNodeForUpdate(domain);
							}
							break;
						}
					case CLOUD_ONEDRIVE:
						{
							LestFileAdapter lfaOnedrive = new LestFileAdapter();
							String onedrivePath = System.getProperty("user.home") + "/OneDrive/";
							if (Files.exists(Paths.get(onedrivePath), LinkOption.NOFOLLOW_LINKS))
							{
								lfaOnedrive.setPath(onedrivePath);
								FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfaOnedrive, EGridComponentRole.ROLE_FOLDER_VIEW);
								FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
								checkNodeForUpdate(domain);
							}
							break;
						}
					// Share folders are opened with the one-argument refresh and get no child
					// check, since they have no child items in this tree.
					case NETWORK_HOST_SHAREFOLDER:
						LestFileAdapter lfasf = (LestFileAdapter) itemDataObject.itemData;
						if (lfasf != null)
						{
							FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfasf);
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
						}
						break;
					case CATEGORIES_TYPE:
						{
							// Category leaf inside a file-type sub-tree: the grandparent is the
							// type node, so the query is a LIKE on the category name plus an
							// equality restriction on that type.
							TreeItem parentCat = domain.getParentItem().getParentItem();
							LestTreeItemData dataParentCat = (LestTreeItemData) parentCat.getData();
							LestTreeItemData dataCat2 = (LestTreeItemData) domain.getData();
							LestCriteria lcCat2 = new LestCriteria();
							String type2 = dataParentCat.itemData.toString();
							lcCat2.addCriteriaItem("categories", ((LestCategory) dataCat2.itemData).getName(), LestCriteria.OPERATION_LIKE);
							lcCat2.addRestrictionItem("type", type2, LestCriteria.OPERATION_EQUAL);
							List<LestFileAdapter> fileListCat2 = LestEntityDb.getInstance().getEntities(lcCat2, LestFileAdapterFull.class);
							// Caption is built by getQueryText, for example CATEGORIES and Holiday
							// give CATEGORIES : [ Holiday ].
							FileFreakConfigurer.getInstance().activeFolderView.setupFolder(fileListCat2, EGridComponentRole.ROLE_SEARCH_VIEW, getQueryText("CATEGORIES", ((LestCategory) dataCat2.itemData).getName()));
							FileFreakConfigurer.getInstance().activeFolderView.setupQueryText(getQueryText("CATEGORIES", ((LestCategory) dataCat2.itemData).getName()));
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							updateTreeItemRecords(domain, fileListCat2.size());
						}
						break;
					case CATEGORIES:
						{

							// Library category: a single LIKE criterion on the name with no type
							// restriction, queried on the LestFileAdapterFull class only.
							LestTreeItemData dataCat = (LestTreeItemData) domain.getData();
							LestCriteria lcCat = new LestCriteria();
							lcCat.addCriteriaItem("categories", ((LestCategory) dataCat.itemData).getName(), LestCriteria.OPERATION_LIKE, LestCriteria.TYPE_SINGLE);

							List<LestFileAdapter> fileListCat = LestEntityDb.getInstance().getEntities(lcCat, LestFileAdapterFull.class);

							FileFreakConfigurer.getInstance().activeFolderView.setupFolder(fileListCat, EGridComponentRole.ROLE_SEARCH_VIEW, getQueryText("CATEGORIES", ((LestCategory) dataCat.itemData).getName()));
							FileFreakConfigurer.getInstance().activeFolderView.setupQueryText(getQueryText("CATEGORIES", ((LestCategory) dataCat.itemData).getName()));
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							updateTreeItemRecords(domain, fileListCat.size());

							break;
						}
					case ALL:
						{
							// All: Full records first, then plain records whose path is not among
							// them; 3 Full and 5 plain records with 2 shared paths give 6 rows.
							TreeItem parentAll = domain.getParentItem();
							LestTreeItemData dataParentAll = (LestTreeItemData) parentAll.getData();
							LestCriteria lcAll = new LestCriteria();
							String type = dataParentAll.itemData.toString();
							lcAll.addRestrictionItem("type", type, LestCriteria.OPERATION_EQUAL);
							HashMap<String, String> pathMap = new HashMap<>();
							List<LestFileAdapter> fileListAll = LestEntityDb.getInstance().getEntities(lcAll, LestFileAdapterFull.class);
							List<LestFileAdapter> fileListAllScan = LestEntityDb.getInstance().getEntities(lcAll, LestFileAdapter.class);
							for (LestFileAdapter lfaf : fileListAll)
							{
								pathMap.put(lfaf.getPath(), "");
							}
							for (LestFileAdapter lfaf : fileListAllScan)
							{
								if (!pathMap.containsKey(lfaf.getPath()))
								{
									fileListAll.add(lfaf);
								}
							}
							pathMap.clear();
							pathMap = null;
							FileFreakConfigurer.getInstance().activeFolderView.setupFolder(fileListAll, EGridComponentRole.ROLE_SEARCH_VIEW, "All indexed files");
							FileFreakConfigurer.getInstance().activeFolderView.setupQueryText("All indexed files");
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							updateTreeItemRecords(domain, fileListAll.size());
							// A background thread then removes rows whose files are gone and
							// deletes their records.
							checkExistance(fileListAll);
							break;
						}
					case TAG:
						{
							// Tag leaves sit under a Tags node, so the grandparent sets the scope:
							// Libraries gives an unrestricted LIKE on tags, a file-type node adds
							// a type equality taken from its data.
							TreeItem parentTag = domain.getParentItem().getParentItem();

							LestTreeItemData dataParentTag = (LestTreeItemData) parentTag.getData();
							LestTreeItemData dataTag = (LestTreeItemData) domain.getData();
							LestCriteria lcTag = new LestCriteria();
							if (dataParentTag.itemType == ETreeItemType.LIBRARIES)
							{
								lcTag.addCriteriaItem("tags", dataTag.itemData, LestCriteria.OPERATION_LIKE, LestCriteria.TYPE_SINGLE);
							}
							else
							{
								String type = dataParentTag.itemData.toString();
								lcTag.addCriteriaItem("tags", dataTag.itemData, LestCriteria.OPERATION_LIKE);
								lcTag.addRestrictionItem("type", type, LestCriteria.OPERATION_EQUAL);
							}

							List<LestFileAdapter> fileListTag = LestEntityDb.getInstance().getEntities(lcTag, LestFileAdapterFull.class);
							FileFreakConfigurer.getInstance().activeFolderView.setupFolder(fileListTag, EGridComponentRole.ROLE_SEARCH_VIEW, getQueryText("TAGS", dataTag.itemData.toString()));
							FileFreakConfigurer.getInstance().activeFolderView.setupQueryText(getQueryText("TAGS", dataTag.itemData.toString()));
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							updateTreeItemRecords(domain, fileListTag.size());

							break;
						}
					case RATING:
						{
							// Rating leaves sit two levels below their scope node; the mark field
							// is compared for equality with the leaf's Integer data.
							TreeItem parentRating = domain.getParentItem().getParentItem();

							LestTreeItemData dataParentRating = (LestTreeItemData) parentRating.getData();
							LestTreeItemData dataRating = (LestTreeItemData) domain.getData();
							LestCriteria lcRating = new LestCriteria();
							if (dataParentRating.itemType == ETreeItemType.LIBRARIES)
							{
								lcRating.addCriteriaItem("mark", dataRating.itemData, LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							}
							else
							{
								String type = dataParentRating.itemData.toString();
								lcRating.addCriteriaItem("mark", dataRating.itemData, LestCriteria.OPERATION_EQUAL);
								lcRating.addRestrictionItem("type", type, LestCriteria.OPERATION_EQUAL);
							}

							List<LestFileAdapter> fileListRating = LestEntityDb.getInstance().getEntities(lcRating, LestFileAdapterFull.class);
							FileFreakConfigurer.getInstance().activeFolderView.setupFolder(fileListRating, EGridComponentRole.ROLE_SEARCH_VIEW, getQueryText("RATING", dataRating.itemData.toString()));
							FileFreakConfigurer.getInstance().activeFolderView.setupQueryText(getQueryText("RATING", dataRating.itemData.toString()));
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							updateTreeItemRecords(domain, fileListRating.size());
							break;
						}
					case BOOKMARKS:
						{
							// Bookmarks items sit directly under their scope node, so one
							// getParentItem reaches Libraries or the file-type node; the literal
							// true is matched on the bookmark field.
							TreeItem parentBookmark = domain.getParentItem();

							LestTreeItemData dataParentBookmark = (LestTreeItemData) parentBookmark.getData();
							LestCriteria lcBookmark = new LestCriteria();
							if (dataParentBookmark.itemType == ETreeItemType.LIBRARIES)
							{
								lcBookmark.addCriteriaItem("bookmark", true, LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							}
							else
							{
								String type = dataParentBookmark.itemData.toString();
								lcBookmark.addCriteriaItem("bookmark", true, LestCriteria.OPERATION_EQUAL);
								lcBookmark.addRestrictionItem("type", type, LestCriteria.OPERATION_EQUAL);
							}

							List<LestFileAdapter> fileListBookmark = LestEntityDb.getInstance().getEntities(lcBookmark, LestFileAdapterFull.class);
							FileFreakConfigurer.getInstance().activeFolderView.setupFolder(fileListBookmark, EGridComponentRole.ROLE_SEARCH_VIEW, getQueryText("BOOKMARK", "true"));
							FileFreakConfigurer.getInstance().activeFolderView.setupQueryText(getQueryText("BOOKMARK", "true"));
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							updateTreeItemRecords(domain, fileListBookmark.size());
							break;
						}
					case VIRTUAL_DESKTOP_INSTANCE:
						// Opens a desktop tab named by the item text; no count is appended, so the
						// text keeps matching its map key.
						String vdName = domain.getText();
						FileFreakConfigurer.getInstance().activeWC.executeToolbarAction(EToolbarAction.NEW_TAB_VDESK, vdName);

						break;
					case NETWORK:
					{
						// Starts discovery only while no scan has reported completion.
						getNetworkHosts(domain);
					}
						break;
					case NETWORK_HOST:
						// Replaces the host item's children with the host's shared folders.
						getGetSharedFoldersForHost(domain);
						break;
					case SHARE_DEVICES:
						// Uses the same discovery start as the Network node, since devices are
						// reported through the same observer.
						getDevices(domain);
						break;
					case FILTER_IMAGES:
						{
							// Each file-type node runs a single equality on the type field with
							// its type name and hands off to executeTreeItem, which merges the two
							// entity classes by path.
							LestCriteria lc = new LestCriteria();
							lc.addCriteriaItem("type", "Image", LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							executeTreeItem(lc, domain, "TYPE", "Image");

							break;
						}
					case FILTER_DOCUMENTS:
						{
							LestCriteria lcDoc = new LestCriteria();
							lcDoc.addCriteriaItem("type", "Documents", LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							executeTreeItem(lcDoc, domain, "TYPE", "Documents");

							break;
						}
					case FILTER_VIDEOS:
						{
							LestCriteria lcVid = new LestCriteria();
							lcVid.addCriteriaItem("type", "Video", LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							executeTreeItem(lcVid, domain, "TYPE", "Video");

							break;
						}
					case FILTER_MUSIC:
						{
							LestCriteria lcMus = new LestCriteria();
							lcMus.addCriteriaItem("type", "Music", LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							executeTreeItem(lcMus, domain, "TYPE", "Music");

							break;
						}
					case FILTER_SOURCECODE:
						{
							LestCriteria lcSc = new LestCriteria();
							lcSc.addCriteriaItem("type", "Source Code", LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							executeTreeItem(lcSc, domain, "TYPE", "Source code");

							break;
						}
					case FILTER_ARCHIVES:
						{
							LestCriteria lcArc = new LestCriteria();
							lcArc.addCriteriaItem("type", "Archive", LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							executeTreeItem(lcArc, domain, "TYPE", "Archive");

							break;
						}
					case FILTER_APPS:
						{
							LestCriteria lcApps = new LestCriteria();
							lcApps.addCriteriaItem("type", "Application", LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							executeTreeItem(lcApps, domain, "TYPE", "Application");

							break;
						}
					// Group items such as Libraries, File Types, Tags, the rating roots, the
					// category roots and the Virtual Desktops group have no action here.
					default:
						break;
					}
				}

			}

		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Shows the files matching lc, merged from both entity classes, and records the count on the
	 * node. Unlike the ALL branch, plain records are kept first here. A Full record is added
	 * only if no plain record shares its path. For example, 4 plain records and 3 Full records
	 * with 2 shared paths give 5 rows.
	 */
	private void executeTreeItem(LestCriteria lc, TreeItem domain, String type, String value)
	{
		List<LestFileAdapter> fileListFull = LestEntityDb.getInstance().getEntities(lc, LestFileAdapterFull.class);
		List<LestFileAdapter> fileList = LestEntityDb.getInstance().getEntities(lc, LestFileAdapter.class);
		HashMap<String, String> pathMap = new HashMap<>();
		for (LestFileAdapter lfaf : fileList)
		{
			pathMap.put(lfaf.getPath(), "");
		}
		for (LestFileAdapter lfaf : fileListFull)
		{
			if (!pathMap.containsKey(lfaf.getPath()))
			{
				fileList.add(lfaf);
			}
		}
		pathMap.clear();

		// Unlike executeQuery, the merged list is shown in the order the database returned it,
		// without sorting.
		FileFreakConfigurer.getInstance().activeFolderView.setupFolder(fileList, EGridComponentRole.ROLE_SEARCH_VIEW, getQueryText(type, value));
		FileFreakConfigurer.getInstance().activeFolderView.setupQueryText(getQueryText(type, value));

		FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
		updateTreeItemRecords(domain, fileList.size());
	}



	
	
	/**
	 * Resets a group item: each child gets its plain icon and the explorer foreground colour back,
	 * and the group's criteria entry is removed from criteriaMap so executeQuery ignores it. Only
	 * Tags, rating root, File Types and category root items have a branch here; other item types
	 * pass through unchanged.
	 */
	private void changeCheckIconParent(TreeItem item){
		
		LestTreeItemData ltid = (LestTreeItemData)item.getData();
		
		if(ltid.itemType.equals(ETreeItemType.TAGS)){
			
			for(TreeItem ti:item.getItems()){
				
				ti.setImage(new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_TAGS)));
				ti.setForeground(FFStyleParams.getInstance().getExplorerForegroundColor());				
				
			}
			
			
			// Removes the whole TAG inner map rather than single entries.
			criteriaMap.remove(ETreeItemType.TAG.toString());
			
			
		}else if(ltid.itemType.equals(ETreeItemType.RATING_ROOT)){
			
			for(TreeItem ti:item.getItems()){
				
				ti.setImage(new Image(getDisplay(),getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
				ti.setForeground(FFStyleParams.getInstance().getExplorerForegroundColor());				
				
			}
			
			criteriaMap.remove(ETreeItemType.RATING.toString());
			
		}else if(ltid.itemType.equals(ETreeItemType.FILTER)){
			
			// Type filters are keyed per child type, so each child removes its own key; a child of
			// another type keeps its icon but still gets the colour reset.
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
					// Category children can nest, so their icons are reset through the recursive
					// helper.
					setCategoriesIcon(ti.getItems());
				}
				
			}
			
			criteriaMap.remove(ETreeItemType.CATEGORIES.toString());
		}
		
		
	}
	
	/**
	 * Depth-first reset of a category subtree to the plain category icon and explorer colour;
	 * recursion stops at items with no children because getItems then returns an empty array.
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
	 * Marks or unmarks a criteria item by icon. For checked, the type's icon is drawn into a new
	 * 16 by 16 image and framed with a 2-pixel rectangle in the table-selection foreground colour,
	 * which is also used for the text; unchecked restores the plain icon and explorer colour.
	 * Types without a branch here, such as CATEGORIES_TYPE, leave the item unchanged.
	 */
	private void changeCheckIcon(TreeItem item,boolean status){
		
		LestTreeItemData ltid = (LestTreeItemData)item.getData();
		// Items without data, such as the Computer root, are left alone.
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
				// Placed at 1,1 with size 14 so the 2-pixel line runs along the outer edge of the
				// 16-pixel image.
				gc.drawRectangle(1,1,14,14);				
							
				// The GC is released once drawing is done, before the image is handed to the item.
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
	
	/**
	 * Turns each non-empty group of criteriaMap into one criteria item and joins them with AND:
	 * tags as an OR of LIKE matches, ratings as an OR of equal marks, categories as an OR of equal
	 * names, bookmarks as one equality, and all checked type filters pooled into one OR on type.
	 * Tags a and b with rating 4 give (tags LIKE a OR tags LIKE b) AND mark = 4. With no criterion
	 * the view is cleared to an empty search list.
	 */
	private void executeQuery(){
		
		LestCriteria lcAll = new LestCriteria();
		List<String> types = new ArrayList<String>();
		
		for(String key1:criteriaMap.keySet()){
			
			if(key1.equals(ETreeItemType.TAG.toString())){
				if(criteriaMap.get(key1).size()>0){
					// The array is sized to the inner map before it is filled, so keys and slots
					// match one to one.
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
				// Rating keys are the Integer item data's toString, so Integer.valueOf gets back a
				// value from 1 to 5.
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
					// Categories use the stored LestCategory value rather than the key, because
					// the key is only the object's toString.
					LestCategory lc = (LestCategory)criteriaMap.get(key1).get(key2);
					keywords[i] = lc.getName();
					i++;
				}
				lci.type = LestCriteria.TYPE_MULTI_OR;
				lci.field = "categories";
				lci.value = keywords;
				// Combined category search matches names exactly, whereas a single library
				// category click uses LIKE.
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
					// Only the first key is used; the group can only hold true, since the sub-tree
					// Bookmarks items have null data and add no entry.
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
					
						for(String key2:criteriaMap.get(key1).keySet()){						
						// Keys of the type groups are the type names held by the file-type items,
						// pooled across all seven groups into one list.
						types.add(key2);
						
						}							
						
					}						
			}
		}
		
		if(!types.isEmpty()){			
			
			Object[] keywords = types.toArray();
			LestCriteria.LestCriteriaItem lci = lcAll.new LestCriteriaItem();
			lci.type = LestCriteria.TYPE_MULTI_OR;
			lci.field = "type";
			lci.value = keywords;
			lci.operation = LestCriteria.OPERATION_EQUAL;
			
			lcAll.addCriteriaItem(lci);
		}
		

		// The separate criteria items are combined with AND.
		lcAll.setMultyMode(LestCriteria.TYPE_MULTI_AND);
		
		
		if(!lcAll.getCriteriaItems().isEmpty()){
			List<LestFileAdapter> fileArray = new ArrayList<LestFileAdapter>();
			
			HashMap<String, String> pathMap = new HashMap<String, String>();
			
			List<LestFileAdapter> fileListFull = 
					LestEntityDb.getInstance().getEntities(lcAll, LestFileAdapterFull.class);

			// Full records go first; a plain record is added only when no Full record has its
			// path.
			fileArray.addAll(fileListFull);
			
			for(LestFileAdapter lfaf:fileListFull){
				pathMap.put(lfaf.getPath(), "");
			}
			
			List<LestFileAdapter> fileListScan = LestEntityDb.getInstance().getEntities(lcAll, LestFileAdapter.class);
			for(LestFileAdapter lfa :fileListScan){
				if(!pathMap.containsKey(lfa.getPath())){
					fileArray.add(lfa);
				}
			}
			pathMap.clear();
			pathMap = null;
			
			// The merged list is sorted with the shared file comparator before it is shown.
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
	
	/**
	 * Builds the caption of a combined query, one section per criteria item in criteria order:
	 * bookmark becomes BOOKMARK : [ true ], mark is shown as RATING, other fields use their
	 * upper-cased name. For tags a and b the section is TAGS : [ a  b ] followed by two spaces.
	 * Each non-bookmark value must be an Object array.
	 */
	private String getQueryText(List<LestCriteria.LestCriteriaItem> critItems){
		StringBuilder sb = new StringBuilder();
		
		for(LestCriteria.LestCriteriaItem lci:critItems){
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
				// Removes the two-space separator after the last value before the bracket is
				// closed.
				sb.delete(sb.length()-2, sb.length());
				sb.append(" ]  ");
			}
		}		
		
		return sb.toString();
		
	}
	
	/**
	 * Single-criterion caption; RATING and 3 give RATING : [ 3 ].
	 */
	private String getQueryText(String type,String value){
		StringBuilder sb = new StringBuilder();
		sb.append(type).append(" : [ ").append(value).append(" ]");
		return sb.toString();
	}
	
	
	/**
	 * Starts a new ChechExistWorker over the list just shown; the worker removes missing entries
	 * from that very list object.
	 */
	private void checkExistance(List<LestFileAdapter> fileListAll){
		ChechExistWorker cew = new ChechExistWorker();
		cew.fileList = fileListAll;
		cew.start();
		
		
	}
	
	
	
	/**
	 * Shows a record count after the item text: text without a bracket gets space, [n] appended,
	 * text with one has everything from the first bracket replaced. Images becomes Images [12],
	 * and a later run with 7 gives Images [7].
	 */
	private void updateTreeItemRecords(final TreeItem tItem,int number){
		String text = tItem.getText();
		
		if(text.indexOf("[")!=-1){
			
			tItem.setText((tItem.getText().substring(0,text.indexOf("["))+"[" + number + "]"));
		}else{
			
			tItem.setText((tItem.getText()+ " [" + number + "]"));
		}
		
	}
	
	/**
	 * Starts host discovery only until a scan has reported completion. The getHosts call and the
	 * SEARCHING labels run later on the UI thread, the labels after getHosts returns; results
	 * arrive through this component's observer callbacks.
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
	 * Same as getNetworkHosts but starts a scan regardless of networkScanFinished.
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
		
	/**
	 * Same scan start as getNetworkHosts, setting both group labels, because devices are reported
	 * through the same getHosts run.
	 */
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
	 * Unconditional variant of getDevices, started even after a scan has finished.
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
	
	
    
    /**
     * Replaces a host item's children with its shared folders. The share lookup itself runs inside
     * the UI-thread runnable, and the old children are disposed only after it returns.
     */
    private void getGetSharedFoldersForHost(final TreeItem domain) {
        
        try {
        
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                
                LestTreeItemData ltid = (LestTreeItemData)domain.getData();
                
                LestHostData lhd = (LestHostData)ltid.itemData;
                
                final List<LestFileAdapter> sharedFolders = LestNetworkUtil.getInstance().getSharedFolderForHost(lhd.hostName);
                
                disposeTreeItemSubs(domain.getItems());
                
                for (LestFileAdapter lfa : sharedFolders) {
                    TreeItem ti = new TreeItem(domain, SWT.NONE);
                    ti.setText(lfa.getName());
                    // Share folders become NETWORK_HOST_SHAREFOLDER items, which showFolder opens
                    // with the one-argument folder refresh.
                    ti.setData(new LestTreeItemData(ETreeItemType.NETWORK_HOST_SHAREFOLDER, lfa));
                    ti.setImage(LestImageHelper.getInstance().getFolderImage());
                }
                
            }
        });
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    private void setMenu(final Tree tree) {
        try {
        
        // The context menu is built by CalnoviaContentMenuAction, created with null and this
        // component.
        contentAction = new CalnoviaContentMenuAction(null, this);
        contentAction.setMenuForTree(tree);
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    /**
     * Loads children one level ahead, for FOLDER and DRIVE items only. An adapter not yet expanded
     * is listed in the background and gets two levels of items; an expanded one first has its own
     * children re-checked against the disk and then each child not yet expanded gets its children
     * loaded.
     */
    private void expandNode(final TreeItem domain) {
        try {

            LestTreeItemData itemDataObject = (LestTreeItemData)domain.getData();
            
            if (itemDataObject.itemType != ETreeItemType.FOLDER && itemDataObject.itemType != ETreeItemType.DRIVE) {
                return;
            }
            
            final LestFileAdapter lfa = (LestFileAdapter)itemDataObject.itemData;
            
            if (lfa == null) {
                return;
            }
            
            // Skipped while a background check of the same path is pending; that check calls
            // expandNode itself when it finds a mismatch.
            if (domainInProgressMap.containsKey(lfa.getPath())) {
                return;
            }
            
            if(!lfa.isExpanded()) {
                expandTreeSubnodesNotExpanded(domain, lfa);
            }
            else if (lfa.isExpanded()) {
                
                checkNodeForUpdate(domain);
                
                TreeItem[] child = domain.getItems();
                expandTreeSubnodes(child);
            }

        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    /**
     * Worker half of a first expansion: lists the folder's children and grandchildren on the
     * executor, marks children expanded and grandchildren not, then marks the folder expanded and
     * hands the lists to the UI thread. It is reached after refreshTreeItem or a failed update
     * check has disposed the node's children and reset its adapter.
     */
    private void expandTreeSubnodesNotExpanded(final TreeItem domain, final LestFileAdapter lfa) {
        
    	executor.submit(() -> {
            
        final HashMap<String, ArrayList<LestFileAdapter>> adapterMap = new HashMap<>();
        
        final ArrayList<LestFileAdapter> lfaListFirst = LestFile.getInstance().getFiles(lfa, true, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
        
        Collections.sort(lfaListFirst, CalnoviaGridUtils.getInstance().getLestFileComparator());
        
        for (LestFileAdapter lfaFirst : lfaListFirst) {
            
            lfaFirst.setExpanded(true);
            
            final ArrayList<LestFileAdapter> lfaListSecond = LestFile.getInstance().getFiles(lfaFirst, true, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
            
            Collections.sort(lfaListSecond, CalnoviaGridUtils.getInstance().getLestFileComparator());
            
            if (lfaListSecond != null) {
                // Grandchild lists are keyed by child path so the UI step can find them while it
                // creates each child item.
                adapterMap.put(lfaFirst.getPath(), lfaListSecond);
                for (LestFileAdapter lfaSecond : lfaListSecond) {
                    lfaSecond.setExpanded(false);  
                }
            }
        }
        
        lfa.setExpanded(true);
            
        expandTreeSubnodesRefreshExpanded(domain, lfaListFirst, adapterMap);
    	});
    }
    
    /**
     * UI-thread half: appends one item per listed child under the node and, beneath each, one item
     * per grandchild from the map, then redraws. It appends without clearing, so the node is
     * expected to be empty at this point.
     */
    private void expandTreeSubnodesRefreshExpanded(final TreeItem domain, final ArrayList<LestFileAdapter> lfaListFirst, final HashMap<String, ArrayList<LestFileAdapter>> data) {
        
        try {
        
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                
                for (LestFileAdapter lfaFirst : lfaListFirst) {
                    
                    lfaFirst.setExpanded(true);
                    
                    final TreeItem to1 = new TreeItem(domain, SWT.NONE);
                    to1.setText(lfaFirst.getName());
                    to1.setData(new LestTreeItemData(ETreeItemType.FOLDER, lfaFirst));
                    to1.setImage(LestImageHelper.getInstance().getFolderImage());

                    final ArrayList<LestFileAdapter> lfaListSecond = data.get(lfaFirst.getPath());
                    if (lfaListSecond != null) {
                        for (LestFileAdapter lfaSecond : lfaListSecond) {

                            lfaSecond.setExpanded(false);  

                            final TreeItem to2 = new TreeItem(to1, SWT.NONE);
                            to2.setText(lfaSecond.getName());
                            to2.setData(new LestTreeItemData(ETreeItemType.FOLDER, lfaSecond));
                            to2.setImage(LestImageHelper.getInstance().getFolderImage());
                        }
                    }
                }            
                
                tree.redraw();
            }
        });
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Called for an already expanded node. Child adapters are collected here on the UI thread,
     * since widgets may only be read there; the children not yet expanded are then listed on the
     * executor and the results go to expandTreeSubnodesRefresh.
     */
    private void expandTreeSubnodes(final TreeItem[] childNodes) {
        
    	final List<LestFileAdapter> adapterList = new ArrayList<>();
        
        for (TreeItem to : childNodes) {
            final LestTreeItemData idoFirst = (LestTreeItemData)to.getData();
            // Each child is cast to a LestFileAdapter, which holds under FOLDER and DRIVE items,
            // whose children are all FOLDER items.
            final LestFileAdapter lfaFirst = (LestFileAdapter)idoFirst.itemData;
            adapterList.add(lfaFirst);
        }
        
    	final HashMap<String, ArrayList<LestFileAdapter>> adapterMap = new HashMap<>();
        
        executor.submit(() -> {
            
            for (LestFileAdapter lfaFirst : adapterList) {
            
            // Expanded children already have their items, so they are not listed again.
            if (lfaFirst.isExpanded()) {
                continue;
            }
            
            final ArrayList<LestFileAdapter> lfaListSecond = LestFile.getInstance().getFiles(lfaFirst, true, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
            
            Collections.sort(lfaListSecond, CalnoviaGridUtils.getInstance().getLestFileComparator());
            
            if (lfaListSecond != null) {
                adapterMap.put(lfaFirst.getPath(), lfaListSecond);
            }
            }
            
            expandTreeSubnodesRefresh(childNodes, adapterMap);
        });
    }

    /**
     * Adds grandchild items under each still-unexpanded child and then marks it expanded, so a
     * later pass skips it; children disposed in the meantime, for example by a rebuild, are passed
     * over.
     */
    private void expandTreeSubnodesRefresh(final TreeItem[] childNodes, final HashMap<String, ArrayList<LestFileAdapter>> data) {
        
        try {
            
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                
                for (TreeItem to : childNodes) {

                    if (to.isDisposed()) continue;

                    final LestTreeItemData idoFirst = (LestTreeItemData)to.getData();
                    final LestFileAdapter lfaFirst = (LestFileAdapter)idoFirst.itemData;
                    
                    if (lfaFirst.isExpanded()) {
                        lfaFirst.setExpanded(true);
                        continue;
                    }
                    
                    final ArrayList<LestFileAdapter> lfaListSecond = data.get(lfaFirst.getPath());
                    
                    Collections.sort(lfaListSecond, CalnoviaGridUtils.getInstance().getLestFileComparator());
                    
                    if (lfaListSecond != null) {
                        for (LestFileAdapter lfaSecond : lfaListSecond) {

                            lfaSecond.setExpanded(false);  

                            final TreeItem to3 = new TreeItem(to, SWT.NONE);
                            to3.setText(lfaSecond.getName());
                            to3.setData(new LestTreeItemData(ETreeItemType.FOLDER, lfaSecond));
                            to3.setImage(LestImageHelper.getInstance().getFolderImage());
                        }
                    }
                    
                    // The child is marked expanded here on the UI thread, after its items exist.
                    lfaFirst.setExpanded(true);
                }
                
                tree.redraw();
            }
        });
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Empty override allows subclassing Composite; SWT's default check throws for subclasses
     * outside its own packages.
     */
    @Override
    protected void checkSubclass () {
    }
    
    /**
     * Callback after a file operation: searches the drive subtrees depth first for the item whose
     * adapter path equals destFolder and rebuilds it. The search runs later on the UI thread, a
     * null destFolder does nothing, and only items under the disk group are searched, so library
     * and network items are never refreshed this way.
     */
    @Override
    public void refreshData(final boolean keepSelection, final LestFileAdapter destFolder) {

        try {
            
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                
                if (destFolder == null) {
                    return;
                }
                
                TreeItem[] items = p1Disks.getItems();
                
                for (TreeItem ti : items) {
                    
                    LestTreeItemData ido = (LestTreeItemData)ti.getData();
                            
                    LestFileAdapter lfa = (LestFileAdapter)ido.itemData;
                    
                    if (lfa == null) {
                        continue;
                    }
                    
                    // A drive whose own path matches is rebuilt and ends the search; otherwise
                    // that drive's subtree is searched before the next drive.
                    if (lfa.getPath().equals(destFolder.getPath())) {
                        
                        refreshTreeItem(ti);
                        
                        return;
                    }
                    else {
                        
                        if (ti.getItemCount() > 0) {
                            refreshDataItem(ti, destFolder);
                        }
                    }
                }
            }
        });
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    /**
     * Recursive step of refreshData over one subtree: a matching child is rebuilt and its
     * remaining siblings at that level are skipped, while non-matching children that have items
     * are searched in turn.
     */
    public void refreshDataItem(final TreeItem tiParent, final LestFileAdapter destFolder) {
        
        try {
            
        TreeItem[] items = tiParent.getItems();
        
        for (TreeItem ti : items) {
                    
                    LestTreeItemData ido = (LestTreeItemData)ti.getData();
                            
                    LestFileAdapter lfa = (LestFileAdapter)ido.itemData;
                    
                    if (lfa == null) {
                        continue;
                    }
            
            if (lfa.getPath().equals(destFolder.getPath())) {
                        
                        refreshTreeItem(ti);
                        
                        return;
            }
            else {

                if (ti.getItemCount() > 0) {
                    refreshDataItem(ti, destFolder);
                }
            }
        }
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    /**
     * Rebuilds one folder item: disposes all its descendants, marks its adapter not expanded and
     * lets expandNode list it again in the background.
     */
    private synchronized void refreshTreeItem(TreeItem ti) {
        
        try {
            
        LestTreeItemData ido = (LestTreeItemData)ti.getData();
        
        LestFileAdapter lfa = (LestFileAdapter)ido.itemData;
        
        disposeTreeItemSubs(ti.getItems());
        
        lfa.setExpanded(false);
        
        expandNode(ti);
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    /**
     * Starts a background comparison of a node's child items with its folder on disk. The path is
     * put into domainInProgressMap first, so another check or an expandNode for the same path
     * returns early until the worker removes it. Child paths are gathered here on the UI thread,
     * because the worker cannot read widgets.
     */
    private void checkNodeForUpdate(final TreeItem domain) {
        
        try {
        final LestTreeItemData idoRoot = (LestTreeItemData)domain.getData();
        final LestFileAdapter lfaRoot = (LestFileAdapter)idoRoot.itemData;
        
        // Cloud items carry no adapter and are therefore never checked.
        if (lfaRoot == null) {
            return;
        }
        
        if (domainInProgressMap.containsKey(lfaRoot.getPath())) {
            return;
        }
        
        domainInProgressMap.put(lfaRoot.getPath(), "");
        
            final TreeItem[] items = domain.getItems();
            
            HashMap<String, String> itemMap = new HashMap<>();
            
            for (TreeItem ti : items) {
                
                LestTreeItemData ido = (LestTreeItemData)ti.getData();
                
                LestFileAdapter lfa = (LestFileAdapter)ido.itemData;
                
                if (lfa == null) {
                    continue;
                }
                
                itemMap.put(lfa.getPath(), "");
            }
            
            checkNodeForUpdateThread(lfaRoot, itemMap, domain);
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    // Rebuilds the node when the folders on disk no longer match its tree items
    private void checkNodeForUpdateThread(final LestFileAdapter lfaRoot, final HashMap<String, String> itemMap, final TreeItem domain) {
        
        executor.submit(() -> {
                    
                ArrayList<LestFileAdapter> lfaList = LestFile.getInstance().getFiles(lfaRoot, true, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
                
                Collections.sort(lfaList, CalnoviaGridUtils.getInstance().getLestFileComparator());
                
                int counter = 0;
                
                // Equal counts with every listed path found among the items mean unchanged;
                // otherwise the adapter is reset and the node rebuilt. Items a and b against disk
                // a and c match in count, but c is missing, so counter drops to 0 and the node is
                // rebuilt; items a against disk a and b differ in count and are rebuilt at once.
                if (itemMap.size() == lfaList.size()) {
                    for (LestFileAdapter lfaItem : lfaList) {
                        if (itemMap.containsKey(lfaItem.getPath())) {
                            counter++;
                        }
                        else {
                            counter =0;
                            break;
                        }
                    }
    
                    if (counter != lfaList.size()) {
                        lfaRoot.setExpanded(false);
                        checkNodeForUpdateThreadDispose(domain);
                    }
                }
                else {
                    lfaRoot.setExpanded(false);
                    checkNodeForUpdateThreadDispose(domain);
                }
                
                // The path is released once the rebuild has been posted, not after it has run on
                // the UI thread.
                domainInProgressMap.remove(lfaRoot.getPath());
        });
    }
    
    /**
     * UI-thread rebuild: clears all descendants, after which expandNode finds the adapter not
     * expanded and lists the folder again.
     */
    private void checkNodeForUpdateThreadDispose(final TreeItem domain) {
        
        try {
            
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                disposeTreeItemSubs(domain.getItems());
                expandNode(domain);
            }
        });
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    /**
     * Syncs the drive items under the disk group with the current root directories on the UI
     * thread: a new root gets a DRIVE item that expandNode fills, and an item whose path is no
     * longer a root is disposed with its subtree. Matching is by path string, so an existing drive
     * keeps the label it was first given.
     */
    private void checkDisksForUpdate(final TreeItem domain) {
        
        try {
            
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                
                final TreeItem[] items = domain.getItems();
                
                HashMap<String, TreeItem> itemMap = new HashMap<>();
                
                for (TreeItem ti : items) {
                    
                    LestTreeItemData ido = (LestTreeItemData)ti.getData();
                    
                    LestFileAdapter lfa = (LestFileAdapter)ido.itemData;
                    
                    if (lfa == null) {
                        continue;
                    }
                    
                    itemMap.put(lfa.getPath(), ti);
                }
                
                final List<LestFileAdapter> lfaList = LestFile.getInstance().getRootDirectories();
                
                HashMap<String, LestFileAdapter> diskMap = new HashMap<>();
                
                for (LestFileAdapter lfaDisk : lfaList) {
                    
                    if (!itemMap.containsKey(lfaDisk.getPath())) {
                                
                        TreeItem ti = new TreeItem(domain, SWT.NONE);
                        ti.setData(new LestTreeItemData(ETreeItemType.DRIVE, lfaDisk));
                        String diskText = getDiskName(lfaDisk);
                        ti.setText(diskText);
                        ti.setImage(new Image(Display.getDefault(), this.getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DISK)));
                        
                        expandNode(ti);
                    }
                            
                    diskMap.put(lfaDisk.getPath(), lfaDisk);
                }
                
                for (String key : itemMap.keySet()) {
                    if (!diskMap.containsKey(key)) {
                        TreeItem tid = itemMap.get(key);

                        disposeTreeItemSubs(tid.getItems());

                        tid.dispose();
                    }
                }
                
            }
        });
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    /**
     * Disposes the given items depth first, each after its descendants; callers pass a parent's
     * getItems(), so the parent itself stays.
     */
    private void disposeTreeItemSubs(TreeItem[] items) {
        
        try {
        
        for (TreeItem ti : items) {
            if (ti.getItemCount() > 0) {
                TreeItem[] subItems = ti.getItems();
                disposeTreeItemSubs(subItems);
            }
            
            ti.dispose();
        }
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    @Override
    public void refreshView() {
    }

    /**
     * Returns the selected item's adapter when its data is one; host items and all others give
     * null, and an empty selection throws on index 0, which is logged before null is returned.
     */
    @Override
    public LestFileAdapter getSelectedObject() {
        
        try {
            
        TreeItem domain = this.tree.getSelection()[0];
        
        LestTreeItemData ido = (LestTreeItemData)domain.getData();
        
        Object idata = ido.itemData;
        
        if (idata instanceof LestFileAdapter) {
            return (LestFileAdapter)ido.itemData;
        }
        else if (idata instanceof LestHostData) {
            
        }
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
        
        return null;
    }
    
    /**
     * One-element list for the selected item: its adapter, or for a network host a new adapter
     * whose path and name are two backslashes followed by the host name, so host SRV gives \\SRV.
     * Other items and an empty selection give an empty list.
     */
    @Override
    public List<LestFileAdapter> getSelectedObjects(boolean includeSelectedObject) {
        
        List<LestFileAdapter> selectedFiles = new ArrayList<>();
        
        try {
        
        TreeItem domain = this.tree.getSelection()[0];
        
        LestTreeItemData ido = (LestTreeItemData)domain.getData();
        
        Object idata = ido.itemData;
        
        if (idata instanceof LestFileAdapter) {
            LestFileAdapter lfa = (LestFileAdapter)ido.itemData;
            selectedFiles.add(lfa);
        }
        else if (idata instanceof LestHostData) {
            
            LestHostData lhd = (LestHostData)ido.itemData;
            
            LestFileAdapter lfa = new LestFileAdapter();
            
            lfa.setPath("\\\\" + lhd.hostName);
            
            lfa.setName("\\\\" + lhd.hostName);
            
            selectedFiles.add(lfa);
        }
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
        
        return selectedFiles;
    }

    @Override
    public void setWatchActive(boolean active) {
    }

    /**
     * Grid-specific members of IUpdateInterface are stubs here that return null, false or 0, or do
     * nothing.
     */
    @Override
    public CalnoviaUniqueGrid getUpdateInstance() {
        return null;
    }

    @Override
    public boolean isShiftPressed() {
        return false;
    }

    @Override
    public void setShiftPressed(boolean sfihtPressed) {
    }

    @Override
    public boolean isCtrlPressed() {
        return false;
    }

    @Override
    public void setCtrlPressed(boolean ctrlPressed) {
    }

    @Override
    public FolderUniqueComponent getParentUniqueComponent() {
        return null;
    }

    @Override
    public IPanelModeInterface getParentPanel() {
        return null;
    }

    @Override
    public LestGridConfig getGridConfig() {
        return null;
    }

    @Override
    public int getComponentInstanceId() {
        return 0;
    }

    @Override
    public void executeToolbarAction(EToolbarAction tbaction, String folder) {
    }

    @Override
    public void handleSelectionAction() {
    }

    @Override
    public LestFileAdapter getSelectedObjectPrev() {
        return null;
    }

    @Override
    public void addSelection(LestFileAdapter file) {
    }

    @Override
    public void addSelectionRange(LestFileAdapter fromFile, LestFileAdapter toFile) {
    }

    @Override
    public void addSelectionNone() {
    }

    @Override
    public void addSelectionAll() {
    }

    @Override
    public void addSelectionInvert() {
    }

    @Override
    public void handleSpaceAction() {
    }

    /**
     * Adapter of the selected item, or null when its data is not an adapter; unlike
     * getSelectedObject it does not catch the exception raised by an empty selection or an item
     * without data.
     */
    @Override
    public LestFileAdapter getOpenFolder() {
        
        TreeItem domain = this.tree.getSelection()[0];
        
        LestFileAdapter lfa = null;
        LestTreeItemData ido = (LestTreeItemData)domain.getData();
        if (ido.itemData instanceof LestFileAdapter) {
            lfa = (LestFileAdapter)ido.itemData;
        }
        
        return lfa;
    }

    @Override
    public void setSearchResult(LestFileAdapter lfa) {
    }

    /**
     * Forwards only F10 and F12 to the key listener; other keys do nothing and any exception is
     * dropped without logging.
     */
    @Override
    public void executeFAction(EKeyAction faction) {
    	
        try {
            
            switch (faction) {
            case F10:
                keyListener.handleFkeyAction(EKeyAction.F10);
            	break;
            case F12:
                keyListener.handleFkeyAction(EKeyAction.F12);
            	break;
            }
            
        }
        catch (Exception err) {
        }
    }

    @Override
    public void cleanSpecialButtonDown() {
    }


	@Override
	public void showFilterRowAction() {

	}

	/**
	 * Hit-tests the tree at a point, first mapping display coordinates into tree coordinates when
	 * calculateOffset is set. Folders, drives and the four home folders return their adapter,
	 * every other item returns its LestTreeItemData, and empty space returns null; an item without
	 * data ends in a logged exception and null.
	 */
	@Override
	public Object getItemForLocation(int x, int y, boolean calculateOffset) {
		LestFileAdapter lfa = null;
		try {
			Point pt = new Point(x, y);
			if (calculateOffset) {
				pt = Display.getDefault().map(null, tree, x, y);
			}
			TreeItem item = tree.getItem(pt);
			if (item == null) {
				return lfa;
			}
			LestTreeItemData ido = (LestTreeItemData) item.getData();
			if (ido.itemType == ETreeItemType.FOLDER
					|| ido.itemType == ETreeItemType.DRIVE
					|| ido.itemType == ETreeItemType.WINDOWS_HOME
					|| ido.itemType == ETreeItemType.WINDOWS_DESKTOP
					|| ido.itemType == ETreeItemType.WINDOWS_DOWNLOADS
					|| ido.itemType == ETreeItemType.WINDOWS_DOCUMENTS) {
				lfa = (LestFileAdapter) ido.itemData;
				return lfa;
			} else {
				return ido;
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			return lfa;
		}
	}

	/**
	 * Renames the selected item's file through the coordinator; an item holding data other than a
	 * LestFileAdapter fails the cast and the exception is logged.
	 */
	@Override
	public void showRenamePopup(boolean embedded) {
		try {
			TreeItem[] selItems = tree.getSelection();
			if (selItems.length > 0) {
				LestTreeItemData ido = (LestTreeItemData) selItems[0]
						.getData();
				LestFileAdapter selectedObject = (LestFileAdapter) ido.itemData;
				String newName = FileActionCoordinator.getInstance()
						.completeRenameAction(selectedObject, this);
				newName.equals("");
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	@Override
	public void switchFocus() {
		tree.setFocus();
		
	}

	@Override
	public List<LestFileAdapter> getAllObjects() {
		
		return null;
	}

	/**
	 * Adds a discovered host under Network unless an item already has the same trimmed,
	 * case-insensitive name: existing hosts are collected, all items disposed, and the list with
	 * the new host re-added sorted by LestHostData.toString. The work runs on the UI thread; the
	 * synchronized block only covers posting it.
	 */
	@Override
	public void hostFound(LestHostData hostData) {
		try {
			synchronized (this) {

				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						HashMap<String, LestHostData> hostMap = new HashMap<String, LestHostData>();
						TreeItem[] items = p2Network.getItems();
						for (TreeItem item : items) {
							LestTreeItemData ltid = (LestTreeItemData) item
									.getData();
							LestHostData lhd = (LestHostData) ltid.itemData;
							// Keys are trimmed and upper-cased, so hostA and HOSTA count as one
							// host, and the rebuild from hostMap.values() keeps just one item for
							// them.
							hostMap.put(lhd.hostName.trim().toUpperCase(), lhd);
						}
						if (!hostMap.containsKey(hostData.hostName.trim()
								.toUpperCase())) {

							disposeTreeItemSubs(items);
							List<LestHostData> hostList = new ArrayList<>(
									hostMap.values());
							hostList.add(hostData);
							Collections.sort(hostList,
									new Comparator<LestHostData>() {
										@Override
										public int compare(LestHostData o1,
												LestHostData o2) {
											return o1.toString().compareTo(
													o2.toString());
										}

									});
							for (LestHostData hd : hostList) {
								TreeItem ti = new TreeItem(p2Network, SWT.NONE);
								ti.setText(hd.hostName);
								ti.setData(new LestTreeItemData(
										ETreeItemType.NETWORK_HOST, hd));
								ti.setImage(new org.eclipse.swt.graphics.Image(
										Display.getDefault(), this.getClass()
												.getResourceAsStream(
														LestImageHelper
																.getInstance().IMAGE_DISK_GROUP)));
							}
						}
					}
				});

			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Rebuilds the Network children without the host whose trimmed name matches
	 * case-insensitively; survivors are keyed by their raw host name, and the rebuild happens even
	 * when nothing matched.
	 */
	@Override
	public void removeHost(LestHostData hostData) {
		try {
			synchronized (this) {

				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						HashMap<String, LestHostData> hostMap = new HashMap<String, LestHostData>();
						TreeItem[] items = p2Network.getItems();
						for (TreeItem item : items) {
							LestTreeItemData ltid = (LestTreeItemData) item
									.getData();
							LestHostData lhd = (LestHostData) ltid.itemData;
							if (!hostData.hostName.trim().equalsIgnoreCase(
									lhd.hostName.trim())) {
								hostMap.put(lhd.hostName, lhd);
							}
						}
						disposeTreeItemSubs(items);
						List<LestHostData> hostList = new ArrayList<>(
								hostMap.values());

						Collections.sort(hostList,
								new Comparator<LestHostData>() {
									@Override
									public int compare(LestHostData o1,
											LestHostData o2) {
										return o1.toString().compareTo(
												o2.toString());
									}

								});
						for (LestHostData hd : hostList) {
							TreeItem ti = new TreeItem(p2Network, SWT.NONE);
							ti.setText(hd.hostName);
							ti.setData(new LestTreeItemData(
									ETreeItemType.NETWORK_HOST, hd));
							ti.setImage(new org.eclipse.swt.graphics.Image(
									Display.getDefault(), this.getClass()
											.getResourceAsStream(
													LestImageHelper
															.getInstance().IMAGE_DISK_GROUP)));
						}

					}
				});

			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Adds a discovered device under Share Devices with the same collect, dispose and sorted
	 * rebuild as hostFound. Labels are address [share] when a share name exists, else address
	 * [name] when the name differs from the address string, else just the name.
	 */
	@Override
	public void deviceFound(LestHostData hostData) {
		try {
			synchronized (this) {

				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						HashMap<String, LestHostData> hostMap = new HashMap<String, LestHostData>();
						TreeItem[] items = p6ShareDevices.getItems();
						for (TreeItem item : items) {
							LestTreeItemData ltid = (LestTreeItemData) item
									.getData();
							LestHostData lhd = (LestHostData) ltid.itemData;
							hostMap.put(lhd.hostName.trim().toUpperCase(), lhd);
						}
						if (!hostMap.containsKey(hostData.hostName.trim()
								.toUpperCase())) {

							disposeTreeItemSubs(items);
							List<LestHostData> hostList = new ArrayList<>(
									hostMap.values());
							hostList.add(hostData);
							Collections.sort(hostList,
									new Comparator<LestHostData>() {
										@Override
										public int compare(LestHostData o1,
												LestHostData o2) {
											return o1.toString().compareTo(
													o2.toString());
										}

									});
							for (LestHostData hd : hostList) {
								TreeItem ti = new TreeItem(p6ShareDevices,
										SWT.NONE);
								String text = hd.hostName;
								if (hd.shareName != null) {
									text = hd.hostAddressString + " ["
											+ hd.shareName + "]";
								} else {
									if (!hd.hostName
											.equals(hd.hostAddressString))
										text = hd.hostAddressString + " ["
												+ hd.hostName + "]";
								}
								ti.setText(text);
								ti.setData(new LestTreeItemData(
										ETreeItemType.SHARE_DEVICES_ITEM, hd));
								ti.setImage(new org.eclipse.swt.graphics.Image(
										Display.getDefault(), this.getClass()
												.getResourceAsStream(
														LestImageHelper
																.getInstance().IMAGE_ANDROID)));
							}
						}
					}
				});

			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Rebuilds Share Devices without the matching device; surviving devices are re-added with
	 * their host name as text and the disk-group icon.
	 */
	@Override
	public void removeDevice(LestHostData hostData) {
		try {
			synchronized (this) {

				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						HashMap<String, LestHostData> hostMap = new HashMap<String, LestHostData>();
						TreeItem[] items = p6ShareDevices.getItems();
						for (TreeItem item : items) {
							LestTreeItemData ltid = (LestTreeItemData) item
									.getData();
							LestHostData lhd = (LestHostData) ltid.itemData;
							if (!hostData.hostName.trim().equalsIgnoreCase(
									lhd.hostName.trim()))
								hostMap.put(lhd.hostName, lhd);
						}
						disposeTreeItemSubs(items);
						List<LestHostData> hostList = new ArrayList<>(
								hostMap.values());

						Collections.sort(hostList,
								new Comparator<LestHostData>() {
									@Override
									public int compare(LestHostData o1,
											LestHostData o2) {
										return o1.toString().compareTo(
												o2.toString());
									}

								});
						for (LestHostData hd : hostList) {
							TreeItem ti = new TreeItem(p6ShareDevices,
									SWT.NONE);
							ti.setText(hd.hostName);
							ti.setData(new LestTreeItemData(
									ETreeItemType.SHARE_DEVICES_ITEM, hd));
							ti.setImage(new org.eclipse.swt.graphics.Image(
									Display.getDefault(), this.getClass()
											.getResourceAsStream(
													LestImageHelper
															.getInstance().IMAGE_DISK_GROUP)));
						}
					}
				});

			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * On OK builds a LestRootFigure from the dialog fields, stores it in componentVDeskMap under
	 * the chosen name, appends a tree item and saves all desktops. A name already in use replaces
	 * that map entry while a second tree item with the same text is appended.
	 */
	@Override
	public void newVirtualDesktop() {
		try {
			NewVDeskDialog vdeskDialog = new NewVDeskDialog(this.getShell(),
					SWT.NONE);
			int cmd = (int) vdeskDialog.open();
			if (cmd == SWT.OK) {
				String vdeskName = vdeskDialog.vdeskName;
				Color backColor = vdeskDialog.backgroundColor;
				Color backColor2 = vdeskDialog.backgroundColor2;
				Color foreColor = vdeskDialog.foregroundColor;
				String wallpaperPath = vdeskDialog.wallpaperPath;
				int sizeX = vdeskDialog.sizeX;
				int sizeY = vdeskDialog.sizeY;
				boolean enableResize = vdeskDialog.enableIconResize;
				boolean allignGrid = vdeskDialog.allignIconToGrid;
				LestRootFigure lrf = new LestRootFigure();
				lrf.setBackgroundColorRGB(new int[] { backColor.getRed(),
						backColor.getGreen(), backColor.getBlue() });
				lrf.setBackgroundColorRGB2(new int[] { backColor2.getRed(),
						backColor2.getGreen(), backColor2.getBlue() });
				lrf.setForegroundColorRGB(new int[] { foreColor.getRed(),
						foreColor.getGreen(), foreColor.getBlue() });
				lrf.setWallpaperPath(wallpaperPath, vdeskName);
				lrf.iconHeigh = sizeY;
				lrf.iconWidth = sizeX;
				lrf.allignIconToGrid = allignGrid;
				lrf.enableIconResize = enableResize;
				lrf.gradientBackColor = vdeskDialog.gradientBackColor;
				lrf.showGrid = vdeskDialog.showGrid;
				HashMap<String, LestRootFigure> vdeskMap = FileFreakConfigurer
						.getInstance().componentVDeskMap;
				vdeskMap.put(vdeskName, lrf);

				/*
				 * update the tree
				 */
				TreeItem vdDefault = new TreeItem(p4VirtualDesktop, SWT.NONE);
				vdDefault.setText(vdeskName);
				vdDefault.setData(new LestTreeItemData(
						ETreeItemType.VIRTUAL_DESKTOP_INSTANCE, null));
				vdDefault
						.setImage(new org.eclipse.swt.graphics.Image(
								this.getDisplay(), this.getClass()
										.getResourceAsStream(
												LestImageHelper.getInstance().IMAGE_VIRTUAL_DESKTOP)));
				
				/*
				 * save
				 */
				FileFreakConfigurer.getInstance().saveVirtualDesktopObject();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Asks for a backup name, then compresses the application folder's virtualDesktop.json into
	 * LestVDesktopBackup as name_millis.zip through the progress dialog; a name nightly gives
	 * nightly_ followed by the current milliseconds. File watching is switched off via
	 * setWatchServiceFlag before compression starts.
	 */
	public void backupVirtualDesktop() {
		try {
			FileActionNewFolderDialog fan = new FileActionNewFolderDialog(
					this.getShell(), 292, "",
					"Enter backup name");
			int cmd = (int) fan.open();
			if (cmd == SWT.OK) {
				String appFolder = FileFreakConfigurer.getInstance()
						.getNativeSupport().getApplicationFolder();
				// createDirectory creates only the last path level, so the application folder
				// itself must already exist.
				checkDirectory(appFolder + "/LestVDesktopBackup");
				String destFolder = appFolder + "/LestVDesktopBackup";
				String destFolderZip = appFolder + "/LestVDesktopBackup/"
						+ fan.folderName + "_"
						+ Calendar.getInstance().getTimeInMillis() + ".zip";
				String[] compressionList = new String[1];
				compressionList[0] = appFolder + "/virtualDesktop.json";
				CompressConfig compressConfig = new CompressConfig();
				compressConfig.compressionType = ECompressionType.ZIP;
				compressConfig.destinationPath = destFolderZip;
				FileFreakConfigurer.getInstance().setWatchServiceFlag(false);
				FileActionProgressDialog fapd = new FileActionProgressDialog(
						this.getShell(), 292,
						compressionList, destFolder, true, null,
						EFileAction.ACTION_COMPRESS);
				fapd.compressConfig = compressConfig;
				fapd.open();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Creates the directory when the path is missing or is not a directory; if a regular file has
	 * that name, createDirectory fails and the error is logged.
	 */
	private void checkDirectory(String pathString) {
		try {
			Path path = Paths.get(pathString);
			if (!Files.exists(path) || !Files.isDirectory(path)) {
				Files.createDirectory(path);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Runs whatever the restore dialog's outcome: reloads desktops from storage, replaces
	 * componentVDeskMap with an empty map that initVDesk fills again, and rebuilds the desktop
	 * items.
	 */
	public void restoreVirtualDesktop() {
		try {
			VDesktopRestoreDialog restoreDialog = new VDesktopRestoreDialog(
					this.getShell(), SWT.NONE);
			restoreDialog.open();
			FileFreakConfigurer.getInstance().readVirtualDesktop();
			FileFreakConfigurer.getInstance().componentVDeskMap = new HashMap<String, LestRootFigure>();
			FileFreakConfigurer.getInstance().initVDesk();
			disposeTreeItemSubs(p4VirtualDesktop.getItems());
			addVDeskTreeItems(p4VirtualDesktop);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Reads a chosen .json file with Gson into a VirtualDesktopHolder, converts it into a
	 * LestRootFigure and adds it under a name made unique by getVDeskName, plus one tree item;
	 * unlike newVirtualDesktop, nothing is saved here.
	 */
	public void importVirtualDesktop() {
		try {
			FileDialog dialog = new FileDialog(this.getShell(), SWT.OPEN);
			dialog.setFilterExtensions(new String[] { "*.json" });
			String fileVdesk = dialog.open();
			if (fileVdesk != null && Files.exists(new File(fileVdesk).toPath())) {
				Path filePath = Paths.get(fileVdesk);
				String content = Files.readString(filePath);
				Gson gson = new Gson();
				VirtualDesktopHolder vdh = gson.fromJson(content,
						VirtualDesktopHolder.class);
				LestRootFigure lrf = getCalnoviaLestRootFigure(vdh);
				String newName = getVDeskName(lrf.vdeskName);
				lrf.vdeskName = newName;
				HashMap<String, LestRootFigure> vdeskMap = FileFreakConfigurer
						.getInstance().componentVDeskMap;
				vdeskMap.put(newName, lrf);

				/*
				 * update the tree
				 */
				TreeItem vdDefault = new TreeItem(p4VirtualDesktop, SWT.NONE);
				vdDefault.setText(newName);
				vdDefault.setData(new LestTreeItemData(
						ETreeItemType.VIRTUAL_DESKTOP_INSTANCE, null));
				vdDefault
						.setImage(new org.eclipse.swt.graphics.Image(
								this.getDisplay(), this.getClass()
										.getResourceAsStream(
												LestImageHelper.getInstance().IMAGE_VIRTUAL_DESKTOP)));
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Returns the name unchanged if it is free, otherwise the first of name_1 to name_19 not in
	 * use, and name_ plus current milliseconds if all are taken. With Work and Work_1 taken, Work
	 * gives Work_2.
	 */
	private String getVDeskName(String initVdesk) {
		String result = initVdesk + "_"
				+ Calendar.getInstance().getTimeInMillis();
		if (!FileFreakConfigurer.getInstance().componentVDeskMap
				.containsKey(initVdesk)) {
			result = initVdesk;
		} else {
			for (int i = 1; i < 20; i++) {
				String nvdesk = initVdesk + "_" + i;
				if (!FileFreakConfigurer.getInstance().componentVDeskMap
						.containsKey(nvdesk)) {
					result = nvdesk;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Writes the named desktop as Gson JSON into a chosen existing folder as name_millis.json; an
	 * unknown name or a cancelled dialog does nothing.
	 */
	public void exportVirtualDesktop(String vdeskNameReq) {
		try {
			HashMap<String, LestRootFigure> vdeskMap = FileFreakConfigurer
					.getInstance().componentVDeskMap;
			if (vdeskMap.containsKey(vdeskNameReq)) {
				LestRootFigure lrf = vdeskMap.get(vdeskNameReq);
				DirectoryDialog dialog = new DirectoryDialog(this.getShell());
				String folder = dialog.open();
				if (folder != null && Files.exists(new File(folder).toPath())) {
					VirtualDesktopHolder vdh = getVirtualDesktopHolder(lrf);
					Gson gson = new Gson();
					String lrfStr = gson.toJson(vdh);
					String fileStr = folder + "/" + vdeskNameReq + "_"
							+ Calendar.getInstance().getTimeInMillis() + ".json";
					PrintWriter out = new PrintWriter(fileStr);
					out.println(lrfStr);
					out.close();
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Flattens a root figure into the serialisable holder: desktop settings plus one item per
	 * child figure with bounds, path, note link, preview flag, type and colours. Each child is
	 * cast to LestDragFigure and must carry an adapter.
	 */
	public static VirtualDesktopHolder getVirtualDesktopHolder(LestRootFigure lrf) {
		VirtualDesktopHolder vdh = new VirtualDesktopHolder();
		vdh.backgroundColor = lrf.getBackgroundColorRGB();
		vdh.backgroundColor2 = lrf.getBackgroundColorRGB2();
		vdh.foregroundColor = lrf.getForegroundColorRGB();
		vdh.backgroundPath = lrf.getWallpaperPath();
		vdh.iconSizeX = lrf.iconWidth;
		vdh.iconSizeY = lrf.iconHeigh;
		vdh.allignIconToGrid = lrf.allignIconToGrid;
		vdh.enableIconResize = lrf.enableIconResize;
		vdh.gradientBackground = lrf.gradientBackColor;
		vdh.showGrid = lrf.showGrid;
		vdh.vdeskName = lrf.vdeskName;
		List<Figure> items = lrf.getChildren();
		for (Figure item : items) {
			LestDragFigure ldf = (LestDragFigure) item;
			VirtualDesktopItem vdi = new VirtualDesktopItem();
			vdi.x = ldf.getBounds().x;
			vdi.y = ldf.getBounds().y;
			vdi.width = ldf.getBounds().width;
			vdi.height = ldf.getBounds().height;
			vdi.path = ldf.lfa.getPath();
			vdi.noteUrl = ldf.noteUrl;
			vdi.showPreview = ldf.showPreview;
			vdi.type = ldf.figureType;
			vdi.backgroundColor = ldf.getBackgroundColorRGB();
			vdi.textColor = ldf.getTextColorRGB();
			vdh.desktopItems.add(vdi);
		}
		return vdh;
	}



	/**
	 * Inverse of getVirtualDesktopHolder: FILE_TYPE items are resolved through LestFile so they
	 * carry real file data, while other types get a bare adapter holding the path and the type
	 * name as description. Each figure takes the desktop's foreground colour and its icon resize
	 * and grid flags.
	 */
	public static LestRootFigure getCalnoviaLestRootFigure(final VirtualDesktopHolder vdh) {

		final LestRootFigure lrf = new LestRootFigure();
		lrf.setBackgroundColorRGB(vdh.backgroundColor);
		lrf.setBackgroundColorRGB2(vdh.backgroundColor2);
		lrf.setForegroundColorRGB(vdh.foregroundColor);
		lrf.setWallpaperPath(vdh.backgroundPath, vdh.vdeskName);
		lrf.iconHeigh = vdh.iconSizeY;
		lrf.iconWidth = vdh.iconSizeX;
		lrf.vdeskName = vdh.vdeskName;
		lrf.allignIconToGrid = vdh.allignIconToGrid;
		lrf.enableIconResize = vdh.enableIconResize;
		lrf.gradientBackColor = vdh.gradientBackground;
		lrf.showGrid = vdh.showGrid;

		final List<VirtualDesktopItem> vdeskItems = vdh.desktopItems;

		for (final VirtualDesktopItem vdi : vdeskItems) {

			final String path = vdi.path;

			LestFileAdapter lfa = new LestFileAdapter();

			if (vdi.type == EDragFigureType.FILE_TYPE) {
				final Path file = Paths.get(path);
				lfa = LestFile.getInstance().getLestFileForPath(file,
				        FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
			} else {
				lfa.setPath(vdi.path);
				lfa.setDescription(vdi.type.toString());
			}

			final LestDragFigure ldf = new LestDragFigure(lfa, vdi.type);
			ldf.foregroundColor = lrf.getForegroundColorCustom();
			ldf.enableIconResize = lrf.enableIconResize;
			ldf.allignIconToGrid = lrf.allignIconToGrid;
			ldf.showPreview = vdi.showPreview;
			ldf.figureType = vdi.type;
			ldf.noteUrl = vdi.noteUrl;
			ldf.setBackgroundColorRGB(vdi.backgroundColor);
			ldf.setTextColorRGB(vdi.textColor);

			final Rectangle rect = new Rectangle(vdi.x, vdi.y, vdi.width, vdi.height);
			ldf.setBounds(rect);

			// Web links with preview load their thumbnail first; the stored width and height are
			// then put back so the saved size wins.
			if (ldf.figureType == EDragFigureType.WEB_LINK_TYPE && ldf.showPreview) {

				ldf.getWebsiteThumbnailInit();

				final Rectangle rect2 = ldf.getBounds();
				rect2.width = vdi.width;
				rect2.height = vdi.height;
				ldf.setBounds(rect2);

			}

			lrf.add(ldf);

		}

		return lrf;

	}

	/**
	 * After OK, deletes the desktop's wallpaper file if one is set, removes the desktop from the
	 * map, clears the configurer's vDesktopList when none is left, rebuilds the items and saves.
	 * If the map is still empty after initVDesk, addVDeskTreeItems puts a Default VD back.
	 */
	@Override
	public void removeVirtualDesktop(final String vdeskNameReq) {

		try {

			final MessageBox messageBox = new MessageBox(getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
			messageBox.setText("Question");
			messageBox.setMessage("Remove Virtual Desktop " + vdeskNameReq + " ?");

			final int response = messageBox.open();
			if (response == SWT.OK) {

				final HashMap<String, LestRootFigure> vdeskMap = FileFreakConfigurer.getInstance().componentVDeskMap;

				if (vdeskMap.containsKey(vdeskNameReq)) {

					final LestRootFigure lrf = vdeskMap.get(vdeskNameReq);

					final String wallpaperPath = lrf.getWallpaperPath();
					if (wallpaperPath != null) {
						Files.deleteIfExists(Paths.get(wallpaperPath));
					}

					vdeskMap.remove(vdeskNameReq);

					if (vdeskMap.size() == 0) {
						FileFreakConfigurer.getInstance().vDesktopList = new ArrayList<>();
					}

					disposeTreeItemSubs(p4VirtualDesktop.getItems());

					addVDeskTreeItems(p4VirtualDesktop);

					FileFreakConfigurer.getInstance().saveVirtualDesktopObject();

				}

			}

		} catch (final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Prefills the dialog from the existing figure and on OK writes the new settings into that
	 * same figure, moves it to the new name in the map, rebuilds the items, pushes the colour and
	 * icon flags down to the child figures and saves.
	 */
	@Override
	public void editVirtualDesktop(final String vdeskNameReq) {

		try {

			final HashMap<String, LestRootFigure> vdeskMap = FileFreakConfigurer.getInstance().componentVDeskMap;

			if (vdeskMap.containsKey(vdeskNameReq)) {

				final LestRootFigure lrf = vdeskMap.get(vdeskNameReq);

				final NewVDeskDialog vdeskDialog = new NewVDeskDialog(getShell(), SWT.NONE);

				vdeskDialog.setupRootFigure(lrf);

				final int response = (int) vdeskDialog.open();
				if (response == SWT.OK) {

					final String vdeskName = vdeskDialog.vdeskName;
					final Color backColor = vdeskDialog.backgroundColor;
					final Color backColor2 = vdeskDialog.backgroundColor2;
					final Color foreColor = vdeskDialog.foregroundColor;
					final String wallpaperPath = vdeskDialog.wallpaperPath;
					final int sizeX = vdeskDialog.sizeX;
					final int sizeY = vdeskDialog.sizeY;
					final boolean enableResize = vdeskDialog.enableIconResize;
					final boolean allignGrid = vdeskDialog.allignIconToGrid;
					final boolean gradient = vdeskDialog.gradientBackColor;
					final boolean showGrid = vdeskDialog.showGrid;

					lrf.setBackgroundColorRGB(
					        new int[] { backColor.getRed(), backColor.getGreen(), backColor.getBlue() });
					lrf.setBackgroundColorRGB2(
					        new int[] { backColor2.getRed(), backColor2.getGreen(), backColor2.getBlue() });
					lrf.setForegroundColorRGB(
					        new int[] { foreColor.getRed(), foreColor.getGreen(), foreColor.getBlue() });
					lrf.setWallpaperPath(wallpaperPath, vdeskName);
					lrf.iconHeigh = sizeY;
					lrf.iconWidth = sizeX;
					lrf.allignIconToGrid = allignGrid;
					lrf.enableIconResize = enableResize;
					lrf.gradientBackColor = gradient;
					lrf.showGrid = showGrid;

					// Removing before putting matters when the name is unchanged: the reverse
					// order would delete the entry just stored.
					vdeskMap.remove(vdeskNameReq);
					vdeskMap.put(vdeskName, lrf);

					disposeTreeItemSubs(p4VirtualDesktop.getItems());

					addVDeskTreeItems(p4VirtualDesktop);

					for (final Object fig : lrf.getChildren()) {
						final LestDragFigure ldf = (LestDragFigure) fig;
						ldf.foregroundColor = lrf.getForegroundColorCustom();
						ldf.enableIconResize = lrf.enableIconResize;
						ldf.allignIconToGrid = lrf.allignIconToGrid;
					}

					FileFreakConfigurer.getInstance().saveVirtualDesktopObject();

				}

			}

		} catch (final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	@Override
	public void openContextMenu() {
	}

	@Override
	public void switchView(final int viewMode) {

	}

	@Override
	public Shell getCustomShell() {
		return this.getShell();
	}

	@Override
	public void updateItemsView(final List<LestFileAdapterFull> items) {

	}

	/**
	 * Resets both group labels on the UI thread and sets networkScanFinished, after which only the
	 * two Refresh methods start another scan.
	 */
	@Override
	public void searchNetworkFinished() {

		try {

			synchronized (this) {

				Display.getDefault().asyncExec(new Runnable() {

					@Override
					public void run() {
						FolderTreeComponent.this.p2Network.setText("Network");
						FolderTreeComponent.this.p6ShareDevices.setText("Share Devices");
					}

				});

				this.networkScanFinished = true;
			}

		} catch (final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Applies the current explorer colours to the tree and the status colour to the toolbar;
	 * exceptions are dropped without logging.
	 */
	public void updateStyleView() {

		try {

			this.tree.setBackground(FFStyleParams.getInstance().getExplorerBackgroundColor());
			this.tree.setForeground(FFStyleParams.getInstance().getExplorerForegroundColor());
			this.coolBar.setBackground(FFStyleParams.getInstance().getStatusLinesColor());
			
			tree.layout();

		} catch (final Exception err) {

		}

	}
	
	/**
	 * Rebuilds the library category tree from all LestCategory entities: roots have parent id 0,
	 * each item is expanded and children are attached recursively by parent id. The full list is
	 * scanned once per category, so the work grows with the square of the category count.
	 */
	public void addCategories(final TreeItem tree) {
		
		try {
			
			disposeTreeItemSubs(tree.getItems());
			
			final List categories = LestEntityDb.getInstance().getAllEntities(LestCategory.class);
			
			final List roots = getCategoriesForParent(categories, 0);
			
			for(final Object lcObj: roots) {
				final LestCategory lc = (LestCategory)lcObj;
				final TreeItem trtRootCat = new TreeItem(tree, SWT.NONE);
				trtRootCat.setText(lc.getName());
				trtRootCat.setData(lc);
				final Image img = new Image(getDisplay(), getClass()
						.getResourceAsStream(LestImageHelper.getInstance().IMAGE_CATEGORIES));
				trtRootCat.setImage(img);
				trtRootCat.setData(new LestTreeItemData(ETreeItemType.CATEGORIES, lc));
				addChildCategories(categories, lc, trtRootCat);
				
				trtRootCat.setExpanded(true);
				
				if(this.criteriaMap != null && this.criteriaMap.containsKey("CATEGORIES")) {
					final HashMap<String, Object> catMap = this.criteriaMap.get("CATEGORIES");
					if(catMap.containsKey(lc.toString())) {
						changeCheckIcon(trtRootCat, true);
					}
				}
			}
			
		} catch(final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	/**
	 * Recursive step: attaches the categories whose parent id equals this category's id, each
	 * expanded and marked if it is a current criterion.
	 */
	private void addChildCategories(final List categories, LestCategory lc, final TreeItem ti) {
		
		try {
			
			final List roots = getCategoriesForParent(categories, lc.getId());
			
			for(final Object lcObj: roots) {
				final LestCategory lcCat = (LestCategory)lcObj;
				final TreeItem trtRootCat = new TreeItem(ti, SWT.NONE);
				trtRootCat.setText(lcCat.getName());
				trtRootCat.setData(lcCat);
				final Image img = new Image(getDisplay(), getClass()
						.getResourceAsStream(LestImageHelper.getInstance().IMAGE_CATEGORIES));
				trtRootCat.setImage(img);
				trtRootCat.setData(new LestTreeItemData(ETreeItemType.CATEGORIES, lcCat));
				addChildCategories(categories, lcCat, trtRootCat);
				
				trtRootCat.setExpanded(true);
				
				if(this.criteriaMap != null && this.criteriaMap.containsKey("CATEGORIES")) {
					final HashMap<String, Object> catMap = this.criteriaMap.get("CATEGORIES");
					if(catMap.containsKey(lcCat.toString())) {
						changeCheckIcon(trtRootCat, true);
					}
				}
			}
			
		} catch(final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	/**
	 * Linear filter by parent id, where 0 selects top-level categories; if an element is not a
	 * LestCategory, the children collected so far are returned.
	 */
	private List getCategoriesForParent(final List categories, final long parentId) {
		
		final List childCategries = new ArrayList();
		
		try {
			
			for(final Object lcObj: categories) {
				final LestCategory lc = (LestCategory)lcObj;
				if(lc.getParentId() == parentId) {
					childCategries.add(lc);
				}
			}
			
			return childCategries;
			
		} catch(final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
		return childCategries;
		
	}
	
	/**
	 * Rebuilds the library tag list from the configured tag list followed by the tags found in the
	 * database, sorted; the two lists are concatenated without removing duplicates, so a tag in
	 * both appears twice.
	 */
	public void addTags(final TreeItem tree) {
		
		try {
			
			disposeTreeItemSubs(tree.getItems());
			
			tree.removeAll();
			
			final List<String> tagls = new ArrayList<String>();
			tagls.addAll(FileFreakConfigurer.getInstance().tagList);
			tagls.addAll(this.tagMap.values());
			
			Collections.sort(tagls);
			
			for(final String tag: tagls) {
				final TreeItem trtTag = new TreeItem(tree, SWT.NONE);
				trtTag.setText(tag);
				final Image img = new Image(getDisplay(), getClass()
						.getResourceAsStream(LestImageHelper.getInstance().IMAGE_TAGS));
				trtTag.setImage(img);
				trtTag.setData(new LestTreeItemData(ETreeItemType.TAG, tag));
				trtTag.setExpanded(true);
				
				if(criteriaMap != null && criteriaMap.containsKey("TAG")) {
					HashMap<String, Object> tagCriteria = criteriaMap.get("TAG");
					if(tagCriteria.containsKey(tag)) {
						changeCheckIcon(trtTag, true);
					}
				}
			}
			
		} catch(final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}

	/**
	 * Stops discovery and resets the Network label; the Share Devices label and
	 * networkScanFinished are not touched here.
	 */
	public void stopNetworkScan() {

		LestNetworkUtil.getInstance().stopNetworkScan();

		try {
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					FolderTreeComponent.this.p2Network.setText("Network");
				}

			});
		} catch (final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}
	
	/**
	 * With a library category selected, inserts a child category named from the dialog and
	 * rebuilds the category tree; with a Tags node selected, adds a new name to the configured tag
	 * list and rebuilds the library tags. Empty names are ignored, and a tag already in the list
	 * is not added again.
	 */
	public void addCategory() {
		
		final TreeItem[] selectedItems = this.tree.getSelection();
		
		if(selectedItems.length > 0) {
			
			final TreeItem selItem = selectedItems[0];
			
			final LestTreeItemData ltid = (LestTreeItemData)selItem.getData();
			
			if(ltid.itemType == ETreeItemType.CATEGORIES) {
			
				final LestCategory lc = (LestCategory)ltid.itemData;
				
				final FileActionNewFolderDialog fan = new FileActionNewFolderDialog(getShell(),
						SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION, "", "Add Category under " + lc.getName());
				
				final int res = (int)fan.open();
				if(res == SWT.OK) {
					
					final String name = fan.folderName;
					
					if (!"".equals(name)) {
						final LestCategory lcNew = new LestCategory();
						lcNew.setParentId(lc.getId());
						lcNew.setName(name);
						LestEntityDb.getInstance().insertEntity(lcNew);
						addCategories(this.p6Categories);
					}
					
				}
				
			} else if(ltid.itemType == ETreeItemType.TAGS) {
				
				final FileActionNewFolderDialog fan = new FileActionNewFolderDialog(getShell(),
						SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION, "", "Add tag");
				
				final int res = (int)fan.open();
				if(res == SWT.OK) {
					
					final String name = fan.folderName;
					
					if (!"".equals(name) && !FileFreakConfigurer.getInstance().tagList.contains(name)) {
					
						FileFreakConfigurer.getInstance().tagList.add(name);
						
						this.addTags(this.p6Tags);
						
					}
					
				}
				
				
			}
			
		}
		
	}
	
	/**
	 * For a category, after confirmation, clears it and all its descendants from every file,
	 * deletes the entities and rebuilds; for a tag, strips it from files, drops it from the
	 * configured list, reloads metadata and rebuilds the tags.
	 */
	public void removeCategory() {
		
		final TreeItem[] selectedItems = this.tree.getSelection();
		
		if(selectedItems.length > 0) {
			
			final TreeItem selItem = selectedItems[0];
			
			final LestTreeItemData ltid = (LestTreeItemData)selItem.getData();
			
			if(ltid.itemType == ETreeItemType.CATEGORIES) {
				
				final LestCategory lc = (LestCategory)ltid.itemData;
				
				final FileActionConfirmSingleDialog facsid = new FileActionConfirmSingleDialog(getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION, "Delete category " + lc.getName(), null, EFileAction.ACTION_DELETE);
				
				final int res = (int)facsid.open();
				if(res == SWT.OK) {
					
					// File references are cleared while the category still exists; only then is
					// the entity deleted. Child categories are removed the same way first.
					removeChildCategories(lc);
					removeCategory(lc.getId(), lc.getName());
					
					LestEntityDb.getInstance().deleteEntity(lc);
					
					this.addCategories(this.p6Categories);
					
				}
				
			} else if(ltid.itemType == ETreeItemType.TAG) {
			
				final String tag = ltid.itemData.toString();
				
				final FileActionConfirmSingleDialog facsid = new FileActionConfirmSingleDialog(getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION, "Delete tag " + tag, null, EFileAction.ACTION_DELETE);
				
				final int res = (int)facsid.open();
				
				if(res == SWT.OK) {
					
					removeTag(tag);
					
					if(FileFreakConfigurer.getInstance().tagList.contains(tag)) {
						FileFreakConfigurer.getInstance().tagList.remove(tag);
					}
					
					this.getMetaData();
					
					this.addTags(this.p6Tags);
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Every file whose "tags" criterion contains the tag is rewritten without it. Any failure is
	 * ignored, so some files may keep the tag.
	 */
	private void removeTag(final String tag) {
		
		try {
			
			final LestCriteria lcTag = new LestCriteria();
			final int type = LestCriteria.TYPE_SINGLE;
			lcTag.addCriteriaItem("tags", tag, LestCriteria.OPERATION_LIKE, type);
			final List<LestFileAdapterFull> fileListTag = LestEntityDb.getInstance()
					.getEntities(lcTag, LestFileAdapterFull.class);
			
			for(final LestFileAdapterFull lfaf: fileListTag) {
				
				lfaf.removeTag(tag);
				
				LestEntityDb.getInstance().updateEntity(lfaf);
				
			}
			
		} catch(final Exception e) {
			
		}
		
	}
	
	/**
	 * Depth first: grandchildren are cleared and deleted before their parent, and the category
	 * list is reloaded from the database on each call.
	 */
	private void removeChildCategories(final LestCategory lc) {
		for(final Object lcObj: getCategoriesForParent(LestEntityDb.getInstance().getAllEntities(LestCategory.class), lc.getId())) {
			final LestCategory child = (LestCategory)lcObj;
			removeChildCategories(child);
			removeCategory(child.getId(), child.getName());
			LestEntityDb.getInstance().deleteEntity(child);
		}
	}
	
	/**
	 * Finds files whose categories field equals the name and removes the category id from each,
	 * saving only files where removeCategory reports a change; any error stops the loop without
	 * logging.
	 */
	private void removeCategory(final long catId, final String cat) {
		
		try {
			
			final LestCriteria lcCat = new LestCriteria();
			final int type = LestCriteria.TYPE_SINGLE;
			lcCat.addCriteriaItem("categories", cat, LestCriteria.OPERATION_EQUAL, type);
			final List<LestFileAdapterFull> fileListCat = LestEntityDb.getInstance()
					.getEntities(lcCat, LestFileAdapterFull.class);
			
			for(final LestFileAdapterFull lfaf: fileListCat) {
				
				if(lfaf.removeCategory(catId)) {
					
					LestEntityDb.getInstance().updateEntity(lfaf);
					
				}
				
			}
			
		} catch(final Exception e) {
			
		}
		
	}
	
	/**
	 * Renames a selected library category in the database, or a tag in the configured tag list; a
	 * tag known only from file metadata and not in that list is not renamed.
	 */
	public void renameCategory() {
		
		final TreeItem[] selectedItems = this.tree.getSelection();
		
		if(selectedItems.length > 0) {
			
			final TreeItem selItem = selectedItems[0];
			
			final LestTreeItemData ltid = (LestTreeItemData)selItem.getData();
			
			if(ltid.itemType == ETreeItemType.CATEGORIES) {
			
				final LestCategory lc = (LestCategory)ltid.itemData;
				
				final FileActionNewFolderDialog fan = new FileActionNewFolderDialog(getShell(),
						SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION, lc.getName(), "Rename category" + lc.getName());
				
				final int res = (int)fan.open();
				if(res == SWT.OK) {
					
					final String name = fan.folderName;
					
					if (!"".equals(name)) {
						lc.setName(name);
						LestEntityDb.getInstance().updateEntity(lc);
						addCategories(this.p6Categories);
					}
					
				}
				
			} else if(ltid.itemType == ETreeItemType.TAG) {
				
				final String tag = ltid.itemData.toString();
				
				final FileActionNewFolderDialog fan = new FileActionNewFolderDialog(getShell(),
						SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION, tag, "Rename tag" + tag);
				
				final int res = (int)fan.open();
				if(res == SWT.OK) {
					
					final String name = fan.folderName;
					
					if (name != null && !"".equals(name) && FileFreakConfigurer.getInstance().tagList.contains(tag)) {
					
						FileFreakConfigurer.getInstance().tagList.remove(tag);
						FileFreakConfigurer.getInstance().tagList.add(name);
						
						this.addTags(this.p6Tags);
						
					}
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Reloads a Categories or Tags node on double-click. Inside a file-type sub-tree, metadata is
	 * reread and the children rebuilt from that type's map, chosen by the parent's type name;
	 * under Libraries the library list is rebuilt instead.
	 */
	private void handleDoubleClick(final TreeItem selItem) {

		final LestTreeItemData ltid = (LestTreeItemData) selItem.getData();

		if (ltid != null) {

			if (ltid.itemType == ETreeItemType.CATEGORIES_ROOT) {

				final TreeItem parentCat = selItem.getParentItem();

				final LestTreeItemData dataParentCat = (LestTreeItemData) parentCat.getData();

				if (dataParentCat.itemType != ETreeItemType.LIBRARIES) {

					getMetaData();

					this.disposeTreeItemSubs(selItem.getItems());

					final HashMap<String, LestCategory> catMap2 = getCatMap(parentCat);

					for (final LestCategory cat : catMap2.values()) {
						final TreeItem catNode = new TreeItem(selItem, SWT.NONE);
						catNode.setText(cat.getName());
						catNode.setData(new LestTreeItemData(ETreeItemType.CATEGORIES_TYPE, cat));
						final Image img = new Image(getDisplay(), getClass()
								.getResourceAsStream(LestImageHelper.getInstance().IMAGE_CATEGORIES));
						catNode.setImage(img);
					}

				} else {
					
					// Library categories come from the category entities, so no metadata reload is
					// needed here, whereas the tag branch reloads because addTags reads tagMap.
					this.addCategories(this.p6Categories);
					
				}

			} else if (ltid.itemType == ETreeItemType.TAGS) {

				final TreeItem parentCat = selItem.getParentItem();

				final LestTreeItemData dataParentCat = (LestTreeItemData) parentCat.getData();

				if (dataParentCat.itemType != ETreeItemType.LIBRARIES) {

					getMetaData();

					this.disposeTreeItemSubs(selItem.getItems());

					final HashMap<String, String> tagMap2 = getTagMap(parentCat);
					getCatMap(parentCat);

					for (final String tag : tagMap2.values()) {
						
						final TreeItem tagNode = new TreeItem(selItem, SWT.NONE);
						tagNode.setText(tag);
						tagNode.setData(new LestTreeItemData(ETreeItemType.TAG, tag));
						final Image img = new Image(getDisplay(), getClass()
								.getResourceAsStream(LestImageHelper.getInstance().IMAGE_TAGS));
						tagNode.setImage(img);
						
					}

				} else {
					
					this.getMetaData();
					
					addTags(this.p6Tags);
					
				}

			}

		}

	}



	/**
	 * Maps a file-type node's data string to its tag map; any other string gives null.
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
		case "Archive":
			resMap = tagMapArchive;
			break;
		case "Application":
			resMap = tagMapApps;
			break;
		}
		return resMap;
	}
	
	/**
	 * Maps a file-type node's data string to its category map; any other string gives null.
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
		// Replaces all sixteen maps with new ones built from every LestFileAdapterFull record.
		// Each comma-separated, trimmed, non-empty tag goes into tagMap and into the map of the
		// record's type; tags " a, ,b" on an Image record add a and b to both. Types other than
		// the seven names add to tagMap only.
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
			for(LestCategory cat : catList){
				switch (type){
					case "Image":{
						// The first category seen with a given trimmed name is kept; later objects
						// with the same name do not replace it.
						if(!catMapImages.containsKey(cat.getName().trim()) && !cat.getName().trim().equals("")){
							catMapImages.put(cat.getName().trim(), cat);
						}
						break;
					}
					case "Video":{
						if(!catMapVideos.containsKey(cat.getName().trim()) && !cat.getName().trim().equals("")){
							catMapVideos.put(cat.getName().trim(), cat);
						}
						break;
					}
					case "Music":{
						if(!catMapMusic.containsKey(cat.getName().trim()) && !cat.getName().trim().equals("")){
							catMapMusic.put(cat.getName().trim(), cat);
						}
						break;
					}
					case "Documents":{
						if(!catMapDocuments.containsKey(cat.getName().trim()) && !cat.getName().trim().equals("")){
							catMapDocuments.put(cat.getName().trim(), cat);
						}
						break;
					}
					case "Source Code":{
						if(!catMapSource.containsKey(cat.getName().trim()) && !cat.getName().trim().equals("")){
							catMapSource.put(cat.getName().trim(), cat);
						}
						break;
					}
					case "Archive":{
						if(!catMapArchive.containsKey(cat.getName().trim()) && !cat.getName().trim().equals("")){
							catMapArchive.put(cat.getName().trim(), cat);
						}
						break;
					}
					case "Application":{
						if(!catMapApps.containsKey(cat.getName().trim()) && !cat.getName().trim().equals("")){
							catMapApps.put(cat.getName().trim(), cat);
						}
						break;
					}
				}
					
			}
		}
	}
	
	/**
	 * Posts a search-view refresh of the given list to the UI thread, because ChechExistWorker
	 * calls it from its own thread, where widgets may not be touched.
	 */
	public void updateView(final List<LestFileAdapter> fileList) {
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
		// Exceptions are swallowed without logging.
		try {
			MobileConnectDialog mcd = new MobileConnectDialog(instance.getShell(), SWT.NONE);
			mcd.open();
		}
		catch (Exception e) {}
	}
	
	/**
	 * Opens the connect dialog prefilled with the selected item's host address and name; an item
	 * whose data is not LestHostData fails the cast and the exception is swallowed.
	 */
	public void connectMobileInstance() {
		try {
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
	
	/**
	 * Background check that drops entries whose files no longer exist
	 * and removes them from the database.
	 */
	public class ChechExistWorker extends Thread {
		/**
		 * Set by checkExistance before start; missing entries are removed from this list in place.
		 */
		public List<LestFileAdapter> fileList;
		/**
		 * Cleared at the end of the first pass, so the loop body runs exactly once.
		 */
		public boolean threadActive = true;
		public List<LestFileAdapter> forRemove = new ArrayList<LestFileAdapter>();
		@Override
		public void run(){
			while(threadActive){
				for(LestFileAdapter lfa : fileList){
					// A dangling symbolic link counts as existing, since links are not followed.
					if(!Files.exists(Paths.get(lfa.getPath()), new LinkOption[]{ LinkOption.NOFOLLOW_LINKS })){
						forRemove.add(lfa);
					}
				}
				for(LestFileAdapter lfarem : forRemove){
					fileList.remove(lfarem);
				}
				// The view is refreshed and records deleted only when at least one path is gone.
				if(forRemove.size() > 0){
					updateView(fileList);
					fadh.deleteFiles(forRemove);
				}
				threadActive = false;
			}
		}
	}
}
