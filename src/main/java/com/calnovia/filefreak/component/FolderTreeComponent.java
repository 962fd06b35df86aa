package com.calnovia.filefreak.component;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.grid.EGridComponentRole;
import com.calnovia.filefreak.control.grid.CalnoviaContentMenuAction;
import com.calnovia.filefreak.control.grid.CalnoviaKeyListener;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.filemng.FileActionDbHandler;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.EControlSide;
import com.calnovia.filefreak.utils.ILestNetObserver;
import com.calnovia.filefreak.utils.LestClipboardSupport;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.eclipse.jface.action.CoolBarManager;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * HashMap for criteria:
 * [field1 = 'label1' OR field1='label2'] AND [field2 = 'label3']
 * -> criteriaMap->put("field1", ['label1', 'label2']);
 * -> criteriaMap->put("field2", ['label3']);
 *
 */
public class FolderTreeComponent extends Composite implements IUpdateInterface, ILestNetObserver {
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
	private TreeItem p1Disks;
	private TreeItem p2Network;
	private TreeItem p3Libraries;
	private TreeItem p4VirtualDesktop;
	private TreeItem p5Share;
	private TreeItem p6ShareDevices;
	private TreeItem p6FileTypes;
	private TreeItem p6WindowsRelated;
	private TreeItem p6Categories;
	private TreeItem p6Tags;
	private TreeItem p6Rating;
	private TreeItem p6Bookmarks;

	/** Context menu action */
	private CalnoviaContentMenuAction contentAction;
	/** Search component */
	private FolderUniqueComponent searchComponent;

	/** Category image */
	private final Image catImg;
	private boolean networkScanFinished = false;
	/** Cool bar to display menu and buttons */
	private final CoolBar coolBar;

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
	 */
	private final HashMap<String, HashMap<String, Object>> criteriaMap = new HashMap<String, HashMap<String, Object>>();

	/** Multisearch */
	private boolean multisearch = false;
	/** Key listener */
	private CalnoviaKeyListener keyListener;

	/** HashMap of domains and its updateFolderInProcess status */
	private HashMap<String, String> domainInProgressMap = new HashMap<String, String>();

	/**
	 * Constructor
	 *
	 * @param parent
	 * @param style
	 */
	public FolderTreeComponent(final Composite parent, final int style) {
		super(parent, style);
		instance = this;

		// set main layout
		final GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		// Two single-thread executors; the scheduled one only resets the refreshed flag in this
		// class.
		executor = Executors.newSingleThreadExecutor();
		executorService = Executors.newSingleThreadScheduledExecutor();

		// create top panel (toolbar)
		new CoolBarManager(SWT.NONE);
		coolBar = new CoolBar(this, SWT.FLAT);
		coolBar.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(final PaintEvent paintEvent) {
				final GC gc = paintEvent.gc;
				gc.setBackground(FFStyleParams.getInstance().getStatusLinesColor());
				// Paints a 10 by 22 strip at the left edge; 22 matches the cool item height set
				// below.
				gc.fillRectangle(0, 0, 10, 22);
			}
		});
		coolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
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
		composite.setBounds(0, 0, 64, 64);

		tree = new Tree(composite, SWT.NONE);
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent event) {
				// stateMask must equal SWT.CTRL exactly, so Ctrl held with any other modifier
				// skips these shortcuts.
				if (event.stateMask == SWT.CTRL && event.keyCode == 99) {
					event.doit = false;
					handleCopyAction();
				} else if (event.stateMask == SWT.CTRL && event.keyCode == 118) {
					event.doit = false;
					handlePasteAction();
				} else if (event.stateMask == SWT.CTRL && event.keyCode == 13) {
					event.doit = false;
					handleSwitchFocusAction();
				} else if (event.keyCode == SWT.CR) {
					event.doit = false;
					final TreeItem domain = tree.getSelection()[0];
					showFolder(domain);
				}
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(final MouseEvent e) {
				// The synthetic MouseUp carries button 0, so the mouseUp handler opens the folder
				// only if the item text differs from prevPath, or runs executeQuery when
				// multisearch is set.
				tree.notifyListeners(SWT.MouseUp, null);
				// Shadows the tree field; both refer to the same widget because these listeners
				// are only attached to it.
				final Tree tree = (Tree) e.widget;
				final TreeItem domain = tree.getSelection()[0];
				expandNode(domain);
				domain.setExpanded(true);

				handleDoubleClick(domain);
			}

			@Override
			public void mouseUp(final MouseEvent e) {
				// If multi-selection is used
				if (multisearch) {
					executeQuery();
				} else {
					final Tree tree = (Tree) e.widget;
					if (tree.getSelection().length > 0) {
						// Get selected item
						final TreeItem domain = tree.getSelection()[0];
						// && binds tighter than ||, so a left click opens the folder only while
						// refreshed is true, but any click on an item whose text differs from
						// prevPath always opens it, whatever the flag or button.
						if (e.button == 1 && refreshed.get() || !prevPath.equals(domain.getText())) {
							showFolder(domain);
							// prevPath holds the item's text, not a full path, so two items with
							// the same label count as the same folder here.
							prevPath = domain.getText();
							// Blocks repeat openings of the same item for one second; the reset
							// runs on the scheduler thread, which is why refreshed is an
							// AtomicBoolean.
							refreshed.set(false);
							// reset the flag after one second
							final Runnable task2 = () -> refreshed.set(true);
							executorService.schedule(task2, 1, TimeUnit.SECONDS);
						}
					}
				}
			}

			@Override
			public void mouseDown(final MouseEvent e) {
				// Reset on every press so a click outside an item's image falls back to opening a
				// single folder; mouseDown runs before mouseUp, so the value set here decides
				// which branch mouseUp takes.
				multisearch = false;
				final Tree tree = (Tree) e.widget;
				// if one item of the treeview has been selected
				if (tree.getSelection().length > 0) {
					final TreeItem item = tree.getSelection()[0];
					// click on the item's image toggles its criteria value
					if (item.getImage() != null && e.x > item.getImageBounds(0).x
							&& e.x < item.getImageBounds(0).x + item.getImage().getBounds().width
							&& e.y > item.getImageBounds(0).y
							&& e.y < item.getImageBounds(0).y + item.getImage().getBounds().height
							&& item.getData() != null) {
						final LestTreeItemData ltid = (LestTreeItemData) item.getData();

						// The item type names the criteria field and the item data's string names
						// the value. For example, clicking the same item twice adds and then
						// removes that value.
						final String key1 = ltid.itemType.toString();
						if (ltid.itemData != null) {
							final String key2 = ltid.itemData.toString();
							// criteriaField exists, toggle criteria value
							if (criteriaMap.containsKey(key1)) {
								if (criteriaMap.get(key1).containsKey(key2)) {
									// An emptied inner map stays in criteriaMap under its field
									// key.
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
						// Runs even when itemData is null, so the parent's icon is recomputed on
						// every image click.
						changeCheckIconParent(item);
						// Makes the following mouseUp run executeQuery instead of showFolder.
						multisearch = true;
					}
				}
			}
		});
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final TreeItem domain = (TreeItem) e.item;
			}
		});
		tree.addTreeListener(new TreeAdapter() {
			@Override
			public void treeExpanded(final TreeEvent e) {
				// Suppresses a left-click reopening of the same item for 500 ms, so the click that
				// expanded the node does not also reload its folder.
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
				// Collapsing holds the flag for one second, longer than expanding.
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
		tree.layout();

		// set as default tree view
		FileFreakConfigurer.getInstance().activeTreeView = this;

		parent.layout();
		catImg = LestImageHelper.getInstance().categoryIcon;

		keyListener = new CalnoviaKeyListener(this, false);
	}

	/**
	 * Prepare search component
	 */
	private void prepareSearchGrid() {
		// Each call creates a new search component as a child of this composite.
		searchComponent = new FolderUniqueComponent(this, SWT.NONE,
				EGridComponentRole.ROLE_SEARCH_VIEW, EControlSide.SIDE_NONE, null);
	}

	/**
	 * Copy action
	 */
	private void handleCopyAction() {
		try {
			// Acts only on exactly one selected item, and only when it is a file item; other item
			// types are ignored.
			if (tree.getSelection() != null && tree.getSelection().length == 1) {
				final LestTreeItemData itemDataObject = (LestTreeItemData) tree.getSelection()[0].getData();
				if (itemDataObject != null) {
					switch (itemDataObject.itemType) {
						case VALUE_FILE :
							final ArrayList<LestFileAdapter> files = new ArrayList<>();
							files.add((LestFileAdapter) itemDataObject.itemData);
							// A one-element list goes to the clipboard, then the pending action is
							// marked as copy; if saving throws, the action is left unchanged and
							// the error is only logged.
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
		try {
			if (tree.getSelection() != null && tree.getSelection().length == 1) {
				final LestTreeItemData itemDataObject = (LestTreeItemData) tree.getSelection()[0].getData();
				if (itemDataObject != null) {
					switch (itemDataObject.itemType) {
						case VALUE_FILE :
							final LestFileAdapter lfa = (LestFileAdapter) itemDataObject.itemData;
							// The selected file item is handed over as the paste target, together
							// with this component.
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
		try {
			// If no folder view is registered, the resulting NullPointerException is caught and
			// logged, so the key press does nothing.
			FileFreakConfigurer.getInstance().activeFolderView.setGridFocus(true);
		} catch (final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
}
