/*
 * Builds an SWT panel that shows one folder's files, or a search or basket result list, in one of
 * three pages stacked in a StackLayout: a table grid, a gallery and a preview. Above the pages sit
 * a path field, an optional disk combo, a paging toolbar and optional navigation or view buttons.
 * The setupFolder overloads build fileList, either from disk through LestFile or from a list the
 * caller gives, enrich entries from LestEntityDb, rebuild the grid and pass the data to whichever
 * page is visible. The switchView methods carry the open folder, selection and focus from the
 * visible page to the target page and set mode to 1, 2 or 3. Child views report back through
 * updateToolBar, which syncs fileList, selection, path text and status on the display thread. A
 * WatchServiceWorker thread watches the open folder and schedules refreshData on file events, and
 * startWatchService must run again after openFolder changes.
 */
package com.calnovia.filefreak.component;

import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.IPanelModeInterface;
import com.calnovia.filefreak.control.ComboHolder;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.grid.EGridComponentRole;
import com.calnovia.filefreak.control.grid.ECalnoviaGridMode;
import com.calnovia.filefreak.control.grid.CalnoviaContentMenuAction;
import com.calnovia.filefreak.control.grid.CalnoviaUniqueGrid;
import com.calnovia.filefreak.dialog.FilePreviewNewDialog;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.lestdb.LestCriteria;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.EControlSide;
import com.calnovia.filefreak.utils.LestGridConfig;
import com.calnovia.filefreak.utils.LestGridConfigData;
import com.calnovia.filefreak.utils.LestLogger;

import java.io.File;
import java.io.StringReader;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.filechooser.FileSystemView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Implements ILestObserver so that every grid built in setupGridFolder, which registers this
 * object as its observer, can push selection changes back through selectionChange.
 */
public class FolderUniqueComponent extends Composite implements ILestObserver {

	/**
	 * Decides which grid configuration is loaded, which toolbar buttons and combo the constructor
	 * creates, and which setupFolder branch runs; setupFolder with a role and setupFolderRefresh
	 * with a role can replace it later.
	 */
	private EGridComponentRole componentRole;
	private Composite parent;
	private EControlSide componentSide;
	/**
	 * Replaced by each setupFolder branch and handed to every new grid and to the gallery and
	 * preview pages, so a change here shows only after the next rebuild.
	 */
	public LestGridConfig gridConfig = null;
	/**
	 * May be null; every use is guarded, and with null the grid is not registered as the active
	 * control and updateToolBar skips the details panel and the toolbar update.
	 */
	private IPanelModeInterface parentControl;

	private Composite compositeMain;
	private Composite compositeStatus;
	/**
	 * The topControl of this layout is the only record of which page is visible; every dispatching
	 * method compares it with compositeTable, compositeImage and compositePreview in that order.
	 */
	private StackLayout stackLayout;
	private Composite composite;
	private Composite compositeTable;
	private Composite compositeImage;
	private Composite compositePreview;

	private Composite compositeStatusImg;
	private Composite compositeStatusPreview;

	/**
	 * Replaced by a new grid on every setupGridFolder call and set to null by setupFolderRefresh
	 * when the role changes, so callers must not keep a reference to it.
	 */
	private CalnoviaUniqueGrid lug;
	/**
	 * Created once in the constructor and never cleared, unlike the grid, so its null checks never
	 * fire after construction.
	 */
	private GalleryViewComponent gvc;
	private FolderPreviewComponent fpc;
	/**
	 * The list currently shown; setupFolder and setupFolderForDisk build a new one, while
	 * updateToolBar and the search overloads take the caller's list by reference.
	 */
	private List<LestFileAdapter> fileList;
	/**
	 * Set only by updateToolBar; updateStatusLabel reads it for the selected-item counts.
	 */
	private List<LestFileAdapter> selectedList;

	/**
	 * The folder on display; search-like roles use the virtual folder from FileFreakConfigurer,
	 * and the watch thread reads this field when it starts.
	 */
	private LestFileAdapter openFolder;

	private Text txtFolderPath;

	private Label lblStatusLabel;
	private Label lblStatusImgLabel;
	private Label lblStatusPreviewLabel;

	private CCombo combo_1;
	private ToolItem tltmNewItem;

	/**
	 * Set by updateToolBar when a child page reports a folder other than openFolder;
	 * switchViewTable then rebuilds the grid from that page's folder and list, and
	 * switchViewGallery clears it.
	 */
	private boolean changeFolderAfterSwitch;
	/**
	 * Lets the anonymous listeners and the asyncExec runnable reach this component's fields.
	 */
	private FolderUniqueComponent instance;

	/**
	 * Groups thousands with the default locale's separator, e.g. 1234567 formats as "1,234,567" in
	 * an English locale.
	 */
	private NumberFormat numberFormatter = new DecimalFormat("###,###,###");

	/**
	 * Navigation history; prevSelectedIndex is a cursor into it that the back and forward getters
	 * move.
	 */
	private LinkedList<LestFileAdapter> prevSelected;
	private int prevSelectedIndex = 0;

	private boolean doWatchUpdate;
	private ToolBar toolBar;

	private Text text;
	private WatchServiceWorker watchService;
	/**
	 * Path text restored to the path field when it loses focus; set whenever the grid is rebuilt
	 * or a typed path opens.
	 */
	private String prevPathLabel = "";

	private ComboHolder comboHolder;
	private CalnoviaContentMenuAction contentAction;
	public CoolBar coolBar;
	public CoolItem coolItem_1;
	public String tabName;
	public LestCriteria lestCriteria;

	/**
	 * Visible page code: 1 table, 2 gallery, 3 preview; the same numbers go to setupToolbarButtons
	 * in updateToolBar.
	 */
	public int mode = 1;
	private final String NETWORK_LABEL = "NETWORK";
	public boolean showPaging = false;
	private ToolItem lblPage;
	private ToolItem tltmPrev_10;
	private ToolItem tltmNext_20;
	private ToolBar toolBar_1;
	private Composite composite_1;
	/**
	 * False for search roles and after setupQueryText; blocks both the focus-loss restore and
	 * making the field editable on click.
	 */
	private boolean pathEditable = true;

	public LestFileAdapter getOpenFolder() {
		return openFolder;
	}

	public void doSelection(int index) {
		lug.setSelectedRow(index, false);
	}

	public EGridComponentRole getComponentRole() {
		return componentRole;
	}

	public void setComponentRole(EGridComponentRole componentRole) {
		this.componentRole = componentRole;
	}

	/**
	 * Appends and puts the cursor on the new last entry, without dropping entries ahead of the old
	 * cursor. Example: history [A,B,C] with cursor 0 after two back steps; adding D gives
	 * [A,B,C,D] with cursor 3, so the next back step returns C.
	 */
	public void addPathToPevSelected(LestFileAdapter lfa) {
		prevSelected.add(lfa);
		prevSelectedIndex = prevSelected.size() - 1;
		// duplicate this function for FFConfigurer to keep it also as global variable
		FileFreakConfigurer.getInstance().addPathToPevSelected(lfa);
	}

	public LinkedList<LestFileAdapter> getPrevSelectedList() {
		return prevSelected;
	}

	/**
	 * Moves the cursor back one and returns that entry; at cursor 0 it returns null and leaves the
	 * cursor where it is. Example: [A,B,C] with cursor 2 moves to 1 and returns B.
	 */
	public LestFileAdapter getPrevSelectedFromList() {
		LestFileAdapter lfa = null;
		if (prevSelectedIndex > 0) {
			prevSelectedIndex--;
			if (prevSelected != null && prevSelected.size() > prevSelectedIndex) {
				lfa = prevSelected.get(prevSelectedIndex);
			}
		}
		return lfa;
	}

	/**
	 * Peeks at the entry before the cursor without moving it, and only when the cursor is above 1.
	 * Example: cursor 2 returns the entry at 1, while cursor 1 returns null even though entry 0
	 * exists.
	 */
	public LestFileAdapter getPrevPrevSelectedFromList() {
		LestFileAdapter lfa = null;
		if (prevSelectedIndex > 1) {
			if (prevSelected != null && prevSelected.size() > prevSelectedIndex - 1) {
				lfa = prevSelected.get(prevSelectedIndex - 1);
			}
		}
		return lfa;
	}

	/**
	 * Moves the cursor forward one and returns that entry when one exists. Example: [A,B,C] with
	 * cursor 0 moves to 1 and returns B; with cursor 2 it returns null.
	 */
	public LestFileAdapter getNextSelectedFromList() {
		LestFileAdapter lfa = null;
		if (prevSelectedIndex + 1 < prevSelected.size()) {
			prevSelectedIndex++;
			if (prevSelected != null && prevSelected.size() > prevSelectedIndex) {
				lfa = prevSelected.get(prevSelectedIndex);
			}
		}
		return lfa;
	}

	/**
	 * Peeks at the entry after the cursor without moving it, and only when at least two entries
	 * lie ahead. Example: [A,B,C] with cursor 0 returns B, while cursor 1 returns null although C
	 * follows.
	 */
	public LestFileAdapter getNextNextSelectedFromList() {
		LestFileAdapter lfa = null;
		if (prevSelectedIndex + 1 < prevSelected.size() - 1) {
			if (prevSelected != null && prevSelected.size() > prevSelectedIndex + 1) {
				lfa = prevSelected.get(prevSelectedIndex + 1);
			}
		}
		return lfa;
	}

	/**
	 * Builds only the widgets; no grid exists until a setupFolder overload runs, so doSelection,
	 * addObserver and getGrid calls made before that find the grid null.
	 */
	public FolderUniqueComponent(final Composite parent, final int style, EGridComponentRole componentRole,
			EControlSide componentSide, IPanelModeInterface parentControl) {
		super(parent, style);
		this.parent = parent;
		instance = this;
		prevSelected = new LinkedList<LestFileAdapter>();

		this.parentControl = parentControl;
		this.componentRole = componentRole;
		this.componentSide = componentSide;
		comboHolder = new ComboHolder();

		// Must run before the toolbar is built, because the navigation buttons depend on
		// gridConfig.isShowToolBarNavigation; for roles that none of its branches cover,
		// gridConfig stays null.
		getGridConfigForRole();

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		coolBar = new CoolBar(this, SWT.FLAT);
		coolBar.setLocked(true);
		coolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// On every repaint fills the 12x23 pixel area at the cool bar's top-left corner with the
		// tab background color.
		coolBar.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent paintEvent) {
				GC gc = paintEvent.gc;
				gc.setBackground(FFStyleParams.getInstance().getTabsBackColor());
				gc.fillRectangle(0, 0, 12, 23);
			}
		});

		coolItem_1 = new CoolItem(coolBar, SWT.NONE);

		composite_1 = new Composite(coolBar, SWT.NONE);
		coolItem_1.setControl(composite_1);
		GridLayout gl_composite_1 = new GridLayout(4, false);
		gl_composite_1.verticalSpacing = 0;
		gl_composite_1.marginWidth = 0;
		gl_composite_1.marginHeight = 0;
		gl_composite_1.horizontalSpacing = 0;
		composite_1.setLayout(gl_composite_1);

		// Only the side view gets a disk combo, so every other use of combo_1 must check for null
		// or be limited to this role.
		if (componentRole == EGridComponentRole.ROLE_SIDE_VIEW) {
			combo_1 = new CCombo(composite_1, SWT.READ_ONLY | SWT.FLAT);
			// Rebuilds the combo items on each mouse press so that disks mounted since the last
			// build appear before the list opens.
			combo_1.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					checkDiskCombo();
				}
			});
			GridData gd_combo_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_combo_1.widthHint = 50;
			combo_1.setLayoutData(gd_combo_1);
			combo_1.setToolTipText("Select Disk");
			combo_1.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}

				@Override
				public void widgetSelected(SelectionEvent arg0) {

					// The chosen item's text goes to setupFolderForDisk, which matches either the
					// shortcut labels, the network label or the part before the first space.
					String selectedDisk = instance.combo_1.getItem(instance.combo_1.getSelectionIndex());
					instance.setupFolderForDisk(selectedDisk);
				}
			});
			combo_1.addKeyListener(new KeyListener() {

				@Override
				public void keyReleased(KeyEvent arg0) {
				}

				@Override
				public void keyPressed(KeyEvent arg0) {
					// Enter hands keyboard focus back to the visible page.
					if (arg0.keyCode == SWT.CR) {
						setGridFocus(true);
					}
				}
			});
		}

		txtFolderPath = new Text(composite_1, SWT.NONE);
		// Leaving the field discards an unsubmitted edit by restoring the last opened path;
		// read-only roles keep their query or hint text.
		txtFolderPath.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (pathEditable) {
					txtFolderPath.setText(prevPathLabel);
				}
			}
		});
		txtFolderPath.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter opens the typed text as a path; handlePathExecution does nothing when the
				// path does not resolve, so the view stays as it was.
				if (e.keyCode == SWT.CR) {
					String path = txtFolderPath.getText();
					handlePathExecution(path);
				}
			}
		});
		txtFolderPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		coolItem_1.setControl(composite_1);
		// Sizes the cool item from the composite's preferred size with a 300 pixel width hint and
		// 23 pixel height hint.
		coolItem_1.setSize(coolItem_1.computeSize(300, 23));

		txtFolderPath.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				handlePathClick();
			}
		});
		toolBar_1 = new ToolBar(composite_1, SWT.FLAT | SWT.RIGHT);

		// The popup belongs to the shell, not to this component, so the dispose listener removes
		// it together with this panel.
		Menu menuPages = new Menu(FileFreakConfigurer.getInstance().getShell(), SWT.POP_UP);
		addListener(SWT.Dispose, e -> menuPages.dispose());

		lblPage = new ToolItem(toolBar_1, SWT.DROP_DOWN);
		lblPage.setText("page 1/1");
		lblPage.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Only the arrow half of the drop-down opens the page menu; clicking the label
				// text does nothing.
				if (event.detail == SWT.ARROW) {
					Rectangle rect = lblPage.getBounds();
					Point pt = new Point(rect.x, rect.y + rect.height);
					pt = toolBar_1.toDisplay(pt);

					// Old items are disposed so each opening lists the current page count of the
					// visible page.
					MenuItem[] items = menuPages.getItems();
					for (MenuItem item : items) {
						item.dispose();
					}
					
					menuPages.setLocation(pt.x, pt.y);
					menuPages.setVisible(true);

					// The table page has no paging, so the count starts from the gallery's page
					// number and is replaced only for the preview page.
					int pageNum = gvc.pageNum;
					if (stackLayout.topControl == compositeTable) {
					} else if (stackLayout.topControl == compositeImage) {
						pageNum = gvc.pageNum;
					} else if (stackLayout.topControl == compositePreview) {
						pageNum = fpc.pageNum;
					}
					
					for (int n = 1; n <= pageNum; n++) {
						MenuItem mi = new MenuItem(menuPages, SWT.NONE);
						mi.setText(n + "");
						mi.addSelectionListener(new SelectionListener() {
							@Override
							public void widgetDefaultSelected(SelectionEvent arg0) {
							}

							@Override
							public void widgetSelected(SelectionEvent arg0) {
								// The page number is read back from the clicked item's own text,
								// e.g. an item labelled "3" calls setupPage(3) on the visible
								// paging page.
								Object selObj = arg0.widget;
								String page = ((MenuItem) selObj).getText();
								int pg = Integer.parseInt(page.trim());

								if (stackLayout.topControl == compositeTable) {
								} else if (stackLayout.topControl == compositeImage) {
									gvc.setupPage(pg);
								} else if (stackLayout.topControl == compositePreview) {
									fpc.setupPage(pg);
								}
							}
						});
					}
				}
			}
		});

		tltmPrev_10 = new ToolItem(toolBar_1, SWT.NONE);
		// Delegates to whichever paging page is visible; on the table page the button has no
		// effect.
		tltmPrev_10.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (stackLayout.topControl == compositeTable) {
				} else if (stackLayout.topControl == compositeImage) {
					gvc.setupPrev();
				} else if (stackLayout.topControl == compositePreview) {
					fpc.setupPrev();
				}
			}
		});
		tltmPrev_10.setToolTipText("Prev");
		tltmPrev_10.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_prev.png"));

		tltmNext_20 = new ToolItem(toolBar_1, SWT.NONE);
		tltmNext_20.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (stackLayout.topControl == compositeTable) {
				} else if (stackLayout.topControl == compositeImage) {
					gvc.setupNext();
				} else if (stackLayout.topControl == compositePreview) {
					fpc.setupNext();
				}
			}
		});
		tltmNext_20.setToolTipText("Next");
		tltmNext_20.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_next.png"));

		
		toolBar = new ToolBar(composite_1, SWT.FLAT | SWT.RIGHT);

		Label spaceF = new Label(composite_1, SWT.NONE);
		Label spaceF1 = new Label(composite_1, SWT.NONE);
		Label spaceF11 = new Label(composite_1, SWT.NONE);
		Label spaceF12 = new Label(composite_1, SWT.NONE);

		// The root and up buttons exist only when the role's grid configuration enables
		// navigation.
		if (gridConfig.isShowToolBarNavigation()) {
			ToolItem tltmNewItem_2 = new ToolItem(toolBar, SWT.NONE);
			tltmNewItem_2.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Walks getParentFolder until it returns null and keeps the last non-null
					// folder. Example: from C:\a\b it visits C:\a and C:\ and opens C:\; when
					// already at a root nothing happens.
					LestFileAdapter parentFolder = openFolder;
					LestFileAdapter rootFolder = null;
					while ((parentFolder = LestFile.getInstance().getParentFolder(parentFolder)) != null) {
						rootFolder = parentFolder;
					}
					if (rootFolder != null) {
						changeCurrentFolder(rootFolder, null, true);
					}
				}
			});
			tltmNewItem_2.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/lestfoldertool_harddisk.png"));

			ToolItem tltmNewItem_3 = new ToolItem(toolBar, SWT.NONE);
			tltmNewItem_3.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Opens the parent folder; at a root getParentFolder gives null and nothing
					// changes.
					LestFileAdapter parentFolder = LestFile.getInstance().getParentFolder(openFolder);
					if (parentFolder != null) {
						changeCurrentFolder(parentFolder, null, true);
					}
				}
			});
			tltmNewItem_3.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/lestfoldertool_up.png"));
		}

		// The basic search view gets a preview button and three page switch buttons, and its path
		// field becomes a read-only hint.
		if (componentRole == EGridComponentRole.ROLE_BASIC_SEARCH_VIEW) {
			ToolItem tltmNewItem_2 = new ToolItem(toolBar, SWT.NONE);
			tltmNewItem_2.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					openPreviewDialog();
				}
			});
			tltmNewItem_2.setToolTipText("Preview");
			tltmNewItem_2.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/preview_rating.png"));

			ToolItem tltmNewItem_21 = new ToolItem(toolBar, SWT.NONE);
			tltmNewItem_21.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					switchViewTable();
				}
			});
			tltmNewItem_21.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_view_grid.png"));
			tltmNewItem_21.setToolTipText("Grid mode");

			ToolItem tltmNewItem_22 = new ToolItem(toolBar, SWT.NONE);
			tltmNewItem_22.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					switchViewGallery();
				}
			});
			tltmNewItem_22.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_view_gallery.png"));
			tltmNewItem_22.setToolTipText("Gallery mode");

			ToolItem tltmNewItem_23 = new ToolItem(toolBar, SWT.NONE);
			tltmNewItem_23.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					switchViewPreview();
				}
			});
			tltmNewItem_23.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_view_preview.png"));
			tltmNewItem_23.setToolTipText("Preview mode");

			txtFolderPath.setEditable(false);
			txtFolderPath.setText(
					"Click on file to see it in origin folder, or use buttons on the right to preview file or switch view");
		}

		// Search results have no real path, so the field is read-only and focus loss does not
		// restore prevPathLabel.
		if (componentRole == EGridComponentRole.ROLE_SEARCH_VIEW) {
			txtFolderPath.setEditable(false);
			pathEditable = false;
		}

		// Holds the three pages; the StackLayout shows only its topControl and lays that one out.
		composite = new Composite(this, SWT.NONE);
		stackLayout = new StackLayout();
		composite.setLayout(stackLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		composite.setBounds(0, 0, 64, 64);

		compositeTable = new Composite(composite, SWT.NONE);
		GridLayout gl_compositeTable = new GridLayout(1, false);
		gl_compositeTable.verticalSpacing = 0;
		gl_compositeTable.marginWidth = 0;
		gl_compositeTable.marginHeight = 0;
		gl_compositeTable.horizontalSpacing = 0;
		compositeTable.setLayout(gl_compositeTable);

		compositeMain = new Composite(compositeTable, SWT.NONE);
		GridLayout gl_compositeMain = new GridLayout(1, false);
		gl_compositeMain.verticalSpacing = 0;
		gl_compositeMain.marginWidth = 0;
		gl_compositeMain.marginHeight = 0;
		gl_compositeMain.horizontalSpacing = 0;
		compositeMain.setLayout(gl_compositeMain);
		compositeMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Status bar under the table; the gallery and preview pages each have their own copy, all
		// three filled with the same text by updateStatusLabel.
		compositeStatus = new Composite(compositeTable, SWT.NONE);
		compositeStatus.setBackground(FFStyleParams.getInstance().getTabsBackColor());
		compositeStatus.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
		GridLayout gl_compositeStatus = new GridLayout(1, false);
		gl_compositeStatus.verticalSpacing = 0;
		gl_compositeStatus.marginWidth = 0;
		gl_compositeStatus.marginHeight = 0;
		gl_compositeStatus.horizontalSpacing = 0;
		compositeStatus.setLayout(gl_compositeStatus);
		GridData gd_compositeStatus = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_compositeStatus.minimumHeight = 24;
		compositeStatus.setLayoutData(gd_compositeStatus);

		lblStatusLabel = new Label(compositeStatus, SWT.NONE);
		lblStatusLabel.setBackground(FFStyleParams.getInstance().getTabsBackColor());
		lblStatusLabel.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
		GridData gd_lblStatusLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// Gives the status label a minimum width of 1000 pixels in the grid layout.
		gd_lblStatusLabel.minimumWidth = 1000;
		lblStatusLabel.setLayoutData(gd_lblStatusLabel);
		lblStatusLabel.setBounds(0, 0, 255, 15);
		// The table page is the first visible page, which matches the initial mode of 1.
		stackLayout.topControl = compositeTable;

		compositeImage = new Composite(composite, SWT.NONE);
		GridLayout gl_compositeImage = new GridLayout(1, false);
		gl_compositeImage.verticalSpacing = 0;
		gl_compositeImage.marginWidth = 0;
		gl_compositeImage.marginHeight = 0;
		gl_compositeImage.horizontalSpacing = 0;
		compositeImage.setLayout(gl_compositeImage);

		Composite compositeImagePanel = new Composite(compositeImage, SWT.NONE);
		compositeImagePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		compositeImagePanel.setBounds(0, 0, 81, 64);
		compositeImagePanel.setLayout(new FillLayout(SWT.HORIZONTAL));

		// The gallery page's component is built once here and only fed new data afterwards.
		gvc = new GalleryViewComponent(compositeImagePanel, SWT.NONE);

		compositeStatusImg = new Composite(compositeImage, SWT.NONE);
		compositeStatusImg.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		compositeStatusImg.setBounds(0, 0, 450, 15);
		GridLayout gl_compositeStatusImg = new GridLayout(1, false);
		gl_compositeStatusImg.verticalSpacing = 0;
		gl_compositeStatusImg.marginWidth = 0;
		gl_compositeStatusImg.marginHeight = 0;
		gl_compositeStatusImg.horizontalSpacing = 0;
		compositeStatusImg.setLayout(gl_compositeStatusImg);

		lblStatusImgLabel = new Label(compositeStatusImg, SWT.NONE);
		GridData gd_lblStatusImgLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_lblStatusImgLabel.minimumWidth = 1000;
		lblStatusImgLabel.setLayoutData(gd_lblStatusImgLabel);

		compositePreview = new Composite(composite, SWT.NONE);
		GridLayout gl_compositePreview = new GridLayout(1, false);
		gl_compositePreview.verticalSpacing = 0;
		gl_compositePreview.marginWidth = 0;
		gl_compositePreview.marginHeight = 0;
		gl_compositePreview.horizontalSpacing = 0;
		compositePreview.setLayout(gl_compositePreview);

		Composite compositePreviewPanel = new Composite(compositePreview, SWT.NONE);
		compositePreviewPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		compositePreviewPanel.setBounds(0, 0, 81, 64);
		compositePreviewPanel.setLayout(new FillLayout(SWT.HORIZONTAL));

		// The preview page's component is built once here, like the gallery.
		fpc = new FolderPreviewComponent(compositePreviewPanel, SWT.NONE);

		compositeStatusPreview = new Composite(compositePreview, SWT.NONE);
		compositeStatusPreview.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		compositeStatusPreview.setBounds(0, 0, 450, 15);
		GridLayout gl_compositeStatusPreview = new GridLayout(1, false);
		gl_compositeStatusPreview.verticalSpacing = 0;
		gl_compositeStatusPreview.marginWidth = 0;
		gl_compositeStatusPreview.marginHeight = 0;
		gl_compositeStatusPreview.horizontalSpacing = 0;
		compositeStatusPreview.setLayout(gl_compositeStatusPreview);

		lblStatusPreviewLabel = new Label(compositeStatusPreview, SWT.NONE);
		GridData gd_lblStatusPreviewLabel = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_lblStatusPreviewLabel.minimumWidth = 1000;
		lblStatusPreviewLabel.setLayoutData(gd_lblStatusPreviewLabel);

		// Adds the content menu to the disk combo; comboHolder is later updated with the open disk
		// root so that menu can refer to it.
		this.contentAction = new CalnoviaContentMenuAction(null, comboHolder);
		if (combo_1 != null)
			contentAction.setMenuForCombo(combo_1);

		// Starts with the paging toolbar hidden and its label empty; the gallery and preview pages
		// set it through setShowPaging.
		setShowPaging(showPaging, "");
		updateStyleView();
		
		composite.layout();
	}

	/**
	 * Stores the flag, sets the drop-down's text (e.g. "page 2/5") and re-lays out the path bar so
	 * the toolbar's visibility change shows.
	 */
	public void setShowPaging(boolean value, String text) {
		showPaging = value;
		lblPage.setText(text);
		toolBar_1.setVisible(value);
		composite_1.layout();
		toolBar_1.layout();
	}
	
	/**
	 * Needs a grid, so it must follow a setupFolder call; a grid that setupGridFolder builds later
	 * registers only this component, so observers added here are not carried over to it.
	 */
	public void addObserver(ILestObserver observer) {
		lug.addObserver(observer);
		gvc.addObserver(observer);
		fpc.addObserver(observer);
	}

	/**
	 * Runs later on the display thread; it takes the selection of the visible page, falling back
	 * to an empty adapter, and opens the preview dialog on the whole fileList with the visible
	 * page as its update target.
	 */
	private void openPreviewDialog() {
		try {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					LestFileAdapter selected = new LestFileAdapter();
					if (stackLayout.topControl == compositeTable) {
						selected = lug.getSelectedObject();
					} else if (stackLayout.topControl == compositeImage) {
						selected = gvc.getSelectedObject();
					} else if (stackLayout.topControl == compositePreview) {
						selected = fpc.getSelectedObject();
					}

					IUpdateInterface updateInt = getUpdateInteface();
					FilePreviewNewDialog fpd = new FilePreviewNewDialog(getShell(), 2, fileList, selected, false, false,
							updateInt);
					fpd.open();
				}
			});
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Returns the visible page as the update target, or null when topControl matches none of the
	 * three pages.
	 */
	private IUpdateInterface getUpdateInteface() {
		if (stackLayout.topControl == compositeTable) {
			return lug;
		} else if (stackLayout.topControl == compositeImage) {
			return gvc;
		} else if (stackLayout.topControl == compositePreview) {
			return fpc;
		}
		return null;
	}

	/**
	 * Reloads only the visible page at the given folder and restarts the watcher, which reads
	 * openFolder when its thread starts. It then drops the newest history entry and gives focus to
	 * the view on this grid's side while removing it from the other side's view.
	 */
	private void changeCurrentFolder(LestFileAdapter parentFolder, LestFileAdapter selectedRow, boolean doSelect) {
		try {
			if (stackLayout.topControl == compositeTable) {
				lug.updateGrid(parentFolder, selectedRow, doSelect);
				lug.resizeView(doSelect);
			} else if (stackLayout.topControl == compositeImage) {
				gvc.updateGallery(parentFolder, doSelect, true);
			} else if (stackLayout.topControl == compositePreview) {
				fpc.updateGallery(parentFolder, doSelect, true);
			}
			startWatchService();
			if (!getPrevSelectedList().isEmpty()) {
				getPrevSelectedList().removeLast();
			}
			if (gridConfig.getGridSide() == EControlSide.SIDE_LEFT) {
				FileFreakConfigurer.getInstance().activeLeftView.setGridFocus(true);
				FileFreakConfigurer.getInstance().activeRightView.setGridFocus(false);
			} else if (gridConfig.getGridSide() == EControlSide.SIDE_RIGHT) {
				FileFreakConfigurer.getInstance().activeRightView.setGridFocus(true);
				FileFreakConfigurer.getInstance().activeLeftView.setGridFocus(false);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Takes the open folder, selection and focus from the visible page, stops it and resets its
	 * paging to page 1 of 1, then shows the table with that state. When no grid exists yet it
	 * falls back to setupFolder with the field openFolder.
	 */
	public void switchViewTable() {
		try {
			if (lug != null) {
				List<LestFileAdapter> selectedList = null;
				LestFileAdapter openFolder = null;
				LestFileAdapter selectedObject = null;
				boolean isFocused = false;
				if (stackLayout.topControl == compositeImage) {
					selectedList = gvc.getSelectedObjectsForSwitch(false);
					selectedObject = gvc.getSelectedObject();
					isFocused = gvc.isFocused;
					openFolder = gvc.getOpenFolder();
					// After a child reported a folder change, the grid is rebuilt from that page's
					// folder and list; setupGridFolder reads the field openFolder, which
					// updateToolBar has already moved.
					if (changeFolderAfterSwitch) {
						openFolder = gvc.getOpenFolder();
						fileList = gvc.getFileList();
						gvc.stopGallery();
						setupGridFolder();
					}
					gvc.stopGallery();
					gvc.currentPage = 1;
					gvc.pageNum = 1;
					

				} else if (stackLayout.topControl == compositePreview) {
					selectedList = fpc.getSelectedObjectsForSwitch(false);
					selectedObject = fpc.getSelectedObject();
					isFocused = fpc.isFocused;
					openFolder = fpc.getOpenFolder();
					if (changeFolderAfterSwitch) {
						openFolder = fpc.getOpenFolder();
						fileList = fpc.getFileList();
						fpc.stopGallery();
						setupGridFolder();
					}
					fpc.stopGallery();
					fpc.currentPage = 1;
					fpc.pageNum = 1;
					
				}

				setShowPaging(false, "");
				
				stackLayout.topControl = compositeTable;
				// No list when the table was already showing; its selection stays.
				if (selectedList != null)
					lug.setSelected(selectedList);
				lug.setFocused(isFocused);
				lug.resetKeyPress();
				// A folder with a path is reloaded from disk; otherwise the table gets fileList as
				// it stands, which is the case for search results.
				if (openFolder != null && openFolder.getPath() != "") {
					lug.refreshData(true, openFolder);
				} else {
					lug.updateData(fileList);
				}
				// The focused entry is restored after the data is loaded, since loading replaces
				// the rows.
				if (selectedObject != null) {
					lug.setSelectedObject(selectedObject);
				}
				composite.layout();
				mode = 1;
			} else {
				setupFolder(openFolder);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Mirrors switchViewTable for the gallery. When the gallery is already visible nothing is
	 * collected, so openFolder stays null, neither refresh branch runs and only focus and layout
	 * are touched.
	 */
	public void switchViewGallery() {
		try {
			if (gvc != null) {
				List<LestFileAdapter> selectedList = null;
				LestFileAdapter openFolder = null;
				LestFileAdapter selectedObject = null;
				boolean isFocused = false;
				if (stackLayout.topControl == compositeTable) {
					// State is taken from the table only when it has a filter list; otherwise the
					// gallery is opened with no folder and no selection.
					if (lug != null && lug.getFilterList() != null) {
						openFolder = lug.getOpenFolder();
						selectedObject = lug.getSelectedObject();
						selectedList = lug.getSelectedObjectsForSwitch(false);
						isFocused = lug.isFocused;
					}
				} else if (stackLayout.topControl == compositePreview) {
					if (fpc != null && fpc.getFileList() != null) {
						openFolder = fpc.getOpenFolder();
						selectedObject = fpc.getSelectedObject();
						selectedList = fpc.getSelectedObjectsForSwitch(false);
						isFocused = fpc.isFocused;
					}
					fpc.stopGallery();
					fpc.currentPage = 1;
					fpc.pageNum = 1;
				}
				// Cleared because the gallery receives the current folder directly, so the table
				// must not rebuild from a stale report.
				changeFolderAfterSwitch = false;
				gvc.setOpenFolder(openFolder);
				gvc.setParentPanel(parentControl);
				gvc.setSelectedObject(selectedObject);
				gvc.setSelected(selectedList);
				if (openFolder != null && openFolder.getPath() != "") {
					gvc.refreshData(true, openFolder);
				} else {
					// Search results carry no folder, so the gallery gets the list of the page
					// being left: the table's filtered list or the preview's list.
					if (stackLayout.topControl == compositeTable) {
						gvc.refreshDataSearch(true, lug.getFilterList(), false);
					} else if (stackLayout.topControl == compositePreview) {
						gvc.refreshDataSearch(true, fpc.getFileList(), false);
					}
				}
				stackLayout.topControl = compositeImage;
				gvc.setFocusedNew(isFocused);

				composite.layout();
				mode = 2;
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Mirrors switchViewGallery for the preview page; the preview's setOpenFolder also receives
	 * fileList, so fileList must be set by a setupFolder call first.
	 */
	public void switchViewPreview() {
		try {
			if (fpc != null) {
				List<LestFileAdapter> selectedList = null;
				LestFileAdapter openFolder = null;
				LestFileAdapter selectedObject = null;
				boolean isFocused = false;
				if (stackLayout.topControl == compositeImage) {
					selectedList = gvc.getSelectedObjectsForSwitch(false);
					openFolder = gvc.getOpenFolder();
					selectedObject = gvc.getSelectedObject();
					isFocused = gvc.isFocused;
					gvc.stopGallery();
					gvc.currentPage = 1;
					gvc.pageNum = 1;
				} else if (stackLayout.topControl == compositeTable) {
					selectedList = lug.getSelectedObjectsForSwitch(false);
					openFolder = lug.getOpenFolder();
					selectedObject = lug.getSelectedObject();
					isFocused = lug.isFocused;
				}

				int listSize = fileList.size();
				fpc.setOpenFolder(openFolder, fileList);
				fpc.setParentPanel(parentControl);
				fpc.setSelectedObject(selectedObject);
				fpc.setSelected(selectedList);

				if (openFolder != null && openFolder.getPath() != "") {
					fpc.refreshData(true, openFolder);
				} else {

					if (stackLayout.topControl == compositeTable) {
						fpc.refreshDataSearch(true, lug.getFilterList(), false);
					} else if (stackLayout.topControl == compositeImage) {
						fpc.refreshDataSearch(true, gvc.getFileList(), false);
					}
				}

				stackLayout.topControl = compositePreview;
				fpc.setFocusedNew(isFocused);

				composite.layout();
				mode = 3;
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Loads the configuration for the role; the basket role reuses the search view configuration.
	 */
	private void getGridConfigForRole() {

		if (componentRole == EGridComponentRole.ROLE_SIDE_VIEW) {
			gridConfig = LestGridConfigData.getInstance().getGridConfigForSideView();

		} else if (componentRole == EGridComponentRole.ROLE_FOLDER_VIEW) {
			gridConfig = LestGridConfigData.getInstance().getGridConfigForFolderView();

		} else if (componentRole == EGridComponentRole.ROLE_SEARCH_VIEW) {
			gridConfig = LestGridConfigData.getInstance().getGridConfigForSearchView();

		} else if (componentRole == EGridComponentRole.ROLE_BASIC_SEARCH_VIEW) {
			gridConfig = LestGridConfigData.getInstance().getGridConfigForBasicSearchView();

		} else if (componentRole == EGridComponentRole.ROLE_BASKET_VIEW) {
			gridConfig = LestGridConfigData.getInstance().getGridConfigForSearchView();
		}
	}

	/**
	 * Loads a real folder from disk for the side and folder roles; other roles leave fileList as
	 * it was. Afterwards both paths add a parent row when configured, enrich every entry from the
	 * index, rebuild the grid, feed the visible gallery or preview page and refresh the status
	 * text.
	 */
	public void setupFolder(LestFileAdapter lfa) {
		try {
			pathEditable = true;
			if (componentRole == EGridComponentRole.ROLE_SIDE_VIEW) {
				openFolder = lfa;
				// The side view combo is rebuilt with disks and the network label only; the Home,
				// Download, Desktop and Documents shortcuts appear after the next checkDiskCombo.
				combo_1.removeAll();
				ArrayList<LestFileAdapter> disks = LestFile.getInstance().getRootDirectories();
				String displayName, typeDescription;
				for (LestFileAdapter lfaDisk : disks) {
					File f = new File(lfaDisk.getPath());
					displayName = FileSystemView.getFileSystemView().getSystemDisplayName(f);
					typeDescription = FileSystemView.getFileSystemView().getSystemTypeDescription(f);
					String diskName = "";
					if (displayName != null && !displayName.equals("")) {
						diskName = lfaDisk.getName() + "     " + displayName;
					} else {
						diskName = lfaDisk.getName() + "     " + typeDescription;
					}
					this.combo_1.add(diskName);
				}
				combo_1.add(NETWORK_LABEL);

				if (lfa != null && lfa.getPath() != null && lfa.getPath() != "") {
					this.openFolder = lfa;
					// The old grid's widgets are disposed before the new list is loaded, since
					// setupGridFolder builds a fresh table in compositeMain.
					for (Control control : this.compositeMain.getChildren()) {
						control.dispose();
					}
					fileList = new ArrayList<LestFileAdapter>();
					LestFile.getInstance().getFilesFull((ArrayList<LestFileAdapter>) fileList, lfa,
							FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
					// changing the selection
					Path file = Paths.get(lfa.getPath());
					// The combo entry whose text before the first space equals this root is
					// selected. Example: C:\Users\x has root C:\ and matches "C:\     Local Disk";
					// a root without a colon, such as a UNC share, matches the network label; with
					// no match the first item is selected.
					String root = file.getRoot().toString();
					int selIndex = 0;
					for (int n = 0; n < this.combo_1.getItemCount(); n++) {
						String item = combo_1.getItem(n);
						if(item.indexOf(" ") != -1 && item.substring(0, item.indexOf(" ")).equals(root)) {
							selIndex = n;
							break;
						} else {
							// this is network
							if(root.indexOf(":") == -1 && item.equals(NETWORK_LABEL)) {
								selIndex = n;
								break;
							}
						}
					}
					combo_1.select(selIndex);
					
					
					// The combo holder gets an adapter whose path and name are both the root
					// string.
					LestFileAdapter lfaSelDisk = new LestFileAdapter();
					lfaSelDisk.setPath(root);
					lfaSelDisk.setName(root);
					comboHolder.openFolder = lfaSelDisk;
				} else {
					// Without a usable folder the first root directory opens; with no root
					// directories fileList is not rebuilt.
					if (disks.size() > 0) {
						this.combo_1.select(0);
						this.openFolder = disks.get(0);
						comboHolder.openFolder = this.openFolder;
						fileList = new ArrayList<LestFileAdapter>();
						LestFile.getInstance().getFilesFull((ArrayList<LestFileAdapter>) fileList, this.openFolder,
								FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
					}
				}
				// Re-fetches the side view configuration and stamps it with this panel's side,
				// which changeCurrentFolder reads to decide which side gets focus.
				gridConfig = LestGridConfigData.getInstance().getGridConfigForSideView();
				gridConfig.setGridSide(componentSide);

				startWatchService();

			} else if (componentRole == EGridComponentRole.ROLE_FOLDER_VIEW) {
				openFolder = lfa;
				for (Control control : compositeMain.getChildren()) {
					control.dispose();
				}
				fileList = new ArrayList<LestFileAdapter>();
				LestFile.getInstance().getFilesFull((ArrayList<LestFileAdapter>) fileList, lfa,
						FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);

				gridConfig = LestGridConfigData.getInstance().getGridConfigForFolderView();
				startWatchService();
			}
			// The parent row shared by FileFreakConfigurer goes at the end of the list only when
			// the folder has a parent and the configuration shows an up-level entry.
			if (LestFile.getInstance().getParentFolder(openFolder) != null && gridConfig.isShowUpLevel()) {
				LestFileAdapter parentRow = FileFreakConfigurer.getInstance().getParentRow();
				fileList.add(parentRow);
			}
			
			// One index lookup per entry by path, so the cost grows with the folder's size;
			// updateLfa copies what it finds onto the entry.
			for (LestFileAdapter lfa2 : fileList) {
				LestFileAdapterFull lfa3 = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(lfa2.getPath(), LestFileAdapterFull.class);
				updateLfa(lfa2, lfa3);
			}
			setupGridFolder();
			setupImageFolder();
			updateStatusLabel();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * A full index record marks the entry indexed and copies bookmark, mark, tags, categories and
	 * description. Without one, a basic record looked up by the entry's code only marks it
	 * indexed, and with neither the entry is left unchanged.
	 */
	private void updateLfa(LestFileAdapter lfa2, LestFileAdapterFull lfa3) {
		if (lfa3 != null) {
			lfa2.setIndexed(true);
			lfa2.setBookmark(lfa3.getBookmark());
			lfa2.setMark(lfa3.getMark());
			lfa2.setTagList(lfa3.getTagList());
			lfa2.setCategoryList(lfa3.getCategoryList());
			lfa2.setDescription(lfa3.getDescription());
		} else {
			LestFileAdapter lfa4 = (LestFileAdapter) LestEntityDb.getInstance().getEntity(lfa2.getCode(), LestFileAdapter.class);
			if(lfa4 != null) {
				lfa2.setIndexed(true);
			}
		}
	}

	/**
	 * Shows a list the caller built, for the search, basic search and basket roles, under the
	 * virtual folder. The list is kept by reference, so a parent row is added to the caller's own
	 * list. Ends by focusing the grid's table.
	 */
	public void setupFolder(List<LestFileAdapter> fileList) {
		try {
			if (componentRole == EGridComponentRole.ROLE_SEARCH_VIEW) {
				openFolder = FileFreakConfigurer.getInstance().getVirtualFolder();
				for (Control control : compositeMain.getChildren()) {
					control.dispose();
				}

				this.fileList = fileList;
				gridConfig = LestGridConfigData.getInstance().getGridConfigForSearchView();
			} else if (componentRole == EGridComponentRole.ROLE_BASIC_SEARCH_VIEW) {
				openFolder = FileFreakConfigurer.getInstance().getVirtualFolder();
				for (Control control : compositeMain.getChildren()) {
					control.dispose();
				}

				this.fileList = fileList;
				gridConfig = LestGridConfigData.getInstance().getGridConfigForBasicSearchView();
			} else if (componentRole == EGridComponentRole.ROLE_BASKET_VIEW) {
				openFolder = FileFreakConfigurer.getInstance().getVirtualFolder();
				for (Control control : compositeMain.getChildren()) {
					control.dispose();
				}

				this.fileList = fileList;
				gridConfig = LestGridConfigData.getInstance().getGridConfigForSearchView();
			}

			if (LestFile.getInstance().getParentFolder(openFolder) != null && gridConfig.isShowUpLevel()) {
				LestFileAdapter parentRow = FileFreakConfigurer.getInstance().getParentRow();
				fileList.add(parentRow);
			}

			setupGridFolder();
			setupImageFolder();
			updateStatusLabel();

			if (componentRole == EGridComponentRole.ROLE_BASIC_SEARCH_VIEW) {
				txtFolderPath.setEditable(false);
				txtFolderPath.setText(
						"Click on file to see it in origin folder, or use buttons on the right to preview file or switch view");
			}

			lug.getNatTable().setFocus();

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Shows the query as read-only text and stops focus loss from replacing it with a path.
	 */
	public void setupQueryText(String queryText) {
		pathEditable = false;
		txtFolderPath.setText(queryText);
		txtFolderPath.setEditable(false);
	}

	/**
	 * An empty pathText keeps the current field text. With an unchanged role only the visible
	 * page's data is replaced through refreshDataSearch with a forced new list; with a new role
	 * the grid is rebuilt as in the list overload of setupFolder.
	 */
	public void setupFolder(List<LestFileAdapter> fileList, EGridComponentRole newRole, String pathText) {
		try {
			if(!pathText.isEmpty()) {
				txtFolderPath.setText(pathText);
			}			
			txtFolderPath.setEditable(false);
			pathEditable = false;
			if (this.componentRole == newRole) {
				this.fileList = fileList;
				refreshDataSearch(false, true);
			} else {
				this.componentRole = newRole;
				if (componentRole == EGridComponentRole.ROLE_SEARCH_VIEW) {
					openFolder = FileFreakConfigurer.getInstance().getVirtualFolder();
					for (Control control : compositeMain.getChildren()) {
						control.dispose();
					}

					this.fileList = fileList;
					gridConfig = LestGridConfigData.getInstance().getGridConfigForSearchView();
				} else if (componentRole == EGridComponentRole.ROLE_BASIC_SEARCH_VIEW) {
					openFolder = FileFreakConfigurer.getInstance().getVirtualFolder();
					for (Control control : compositeMain.getChildren()) {
						control.dispose();
					}

					this.fileList = fileList;
					gridConfig = LestGridConfigData.getInstance().getGridConfigForBasicSearchView();
				} else if (componentRole == EGridComponentRole.ROLE_BASKET_VIEW) {
					openFolder = FileFreakConfigurer.getInstance().getVirtualFolder();
					for (Control control : compositeMain.getChildren()) {
						control.dispose();
					}

					this.fileList = fileList;
					gridConfig = LestGridConfigData.getInstance().getGridConfigForSearchView();
				}

				if (LestFile.getInstance().getParentFolder(openFolder) != null && gridConfig.isShowUpLevel()) {
					LestFileAdapter parentRow = FileFreakConfigurer.getInstance().getParentRow();
					fileList.add(parentRow);
				}

				setupGridFolder();
				setupImageFolder();
				updateStatusLabel();

				lug.getNatTable().setFocus();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Navigates the visible page to lfa; only a missing grid triggers a full setupFolder, since
	 * the gallery and preview components exist from the constructor on.
	 */
	public void setupFolderRefresh(LestFileAdapter lfa) {
		try {
			if (stackLayout.topControl == compositeTable) {
				if (lug == null) {
					setupFolder(lfa);
				} else {
					lug.updateGrid(lfa, null, true);
				}
			} else if (stackLayout.topControl == compositeImage) {
				if (gvc == null) {
					setupFolder(lfa);
				} else {
					gvc.updateGallery(lfa, true, true);
				}
			} else if (stackLayout.topControl == compositePreview) {
				if (fpc == null) {
					setupFolder(lfa);
				} else {
					fpc.updateGallery(lfa, true, true);
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * A role change disposes the grid's widgets, drops the grid and stops both paging pages, then
	 * runs a full setupFolder whatever page is visible; with the same role only the visible page
	 * navigates to lfa.
	 */
	public void setupFolderRefresh(LestFileAdapter lfa, EGridComponentRole newRole) {
		try {
			boolean newRoleIndicator = false;
			if (this.componentRole != newRole) {
				this.componentRole = newRole;
				// global refresh with control redraw
				newRoleIndicator = true;
				for (Control control : compositeMain.getChildren()) {
					control.dispose();
				}
				lug = null;
				if (gvc != null) {
					gvc.stopGallery();
				}
				if (fpc != null) {
					fpc.stopGallery();
				}
			}
			if (stackLayout.topControl == compositeTable) {
				if (lug == null) {
					setupFolder(lfa);
				} else {
					lug.updateGrid(lfa, null, true);
				}
			} else if (stackLayout.topControl == compositeImage) {
				if (newRoleIndicator) {
					setupFolder(lfa);
				} else {
					gvc.updateGallery(lfa, true, true);
				}
			} else if (stackLayout.topControl == compositePreview) {
				if (newRoleIndicator) {
					setupFolder(lfa);
				} else {
					fpc.updateGallery(lfa, true, true);
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * The network item switches all three views to network mode without loading a folder. Shortcut
	 * items and disk items open a folder, rebuild fileList, reset grid mode to file mode, rebuild
	 * the grid, feed the visible page, update the status text and restart the watcher.
	 */
	private void setupFolderForDisk(String diskName) {
		try {
			if (diskName.equals(NETWORK_LABEL)) {
				if (lug != null) {
					lug.gridMode = ECalnoviaGridMode.NETWORK_MODE;
					lug.setNetwork();
				}
				if (gvc != null) {
					gvc.gridMode = ECalnoviaGridMode.NETWORK_MODE;
					gvc.setNetwork();
				}
				if (fpc != null) {
					fpc.gridMode = ECalnoviaGridMode.NETWORK_MODE;
					fpc.setNetwork();
				}
			} else {
				boolean isDisk = false;
				LestFileAdapter lastFolder = this.openFolder;
				if(diskName.equals("Home")) {
					// Shortcut folders are resolved under the user's home directory, and the combo
					// moves to the entry for that path's root.
					String homePath = System.getProperty("user.home");
					this.openFolder = LestFile.getInstance().getLestFileForPath(Paths.get(homePath), true);
					setDiskCombo(homePath);
				} else if(diskName.equals("Documents")) {
					String docPath = System.getProperty("user.home") + "/Documents/";
					this.openFolder = LestFile.getInstance().getLestFileForPath(Paths.get(docPath), true);
					setDiskCombo(docPath);
				} else if(diskName.equals("Download")) {
					String downloadPath = System.getProperty("user.home") + "/Downloads/";
					this.openFolder = LestFile.getInstance().getLestFileForPath(Paths.get(downloadPath), true);
					setDiskCombo(downloadPath);
				} else if(diskName.equals("Desktop")) {
					String desktopPath = System.getProperty("user.home") + "/Desktop/";
					this.openFolder = LestFile.getInstance().getLestFileForPath(Paths.get(desktopPath), true);
					setDiskCombo(desktopPath);
				} else {
					isDisk = true;
					// The item's part before the first space is the disk name. Example: "C:\
					// Local Disk" gives "C:\". With no matching disk, openFolder keeps its old
					// value.
					String diskNameShort = diskName.substring(0, diskName.indexOf(' '));
					ArrayList<LestFileAdapter> disks = LestFile.getInstance().getRootDirectories();
					for (LestFileAdapter lfaDisk : disks) {
						if (lfaDisk.getName().equals(diskNameShort)) {
							this.openFolder = lfaDisk;
						}
					}
				}
				// A shortcut whose folder is missing leaves openFolder and the list as they were.
				if (this.openFolder == null) {
					this.openFolder = lastFolder;
					return;
				}
				comboHolder.openFolder = openFolder;
				fileList = new ArrayList<LestFileAdapter>();
				LestFile.getInstance().getFilesFull((ArrayList<LestFileAdapter>) fileList, this.openFolder,
						FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);

				// Only shortcut folders get the parent row; a disk root has no parent to go up to.
				if (!isDisk) {
					LestFileAdapter lfaParent = FileFreakConfigurer.getInstance().getParentRow();
					fileList.add(lfaParent);
				}
				setupGridMode(ECalnoviaGridMode.FILE_MODE);
				setupGridFolder();
				setupImageFolder();
				updateStatusLabel();
				startWatchService();
				composite.layout();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Uses the same root matching as the side view branch of setupFolder. Example:
	 * /home/u/Downloads/ has root /, which selects the first item whose text before its first
	 * space is /.
	 */
	private void setDiskCombo(String path) {
		Path file = Paths.get(path);
		String root = file.getRoot().toString();
		int selIndex = 0;
		for (int n = 0; n < this.combo_1.getItemCount(); n++) {
			String item = combo_1.getItem(n);
			if(item.indexOf(" ") != -1 && item.substring(0, item.indexOf(" ")).equals(root)) {
				selIndex = n;
				break;
			} else {
				// this is network
				if(root.indexOf(":") == -1 && item.equals(NETWORK_LABEL)) {
					selIndex = n;
					break;
				}
			}
		}
		combo_1.select(selIndex);
	}

	private void setupGridMode(ECalnoviaGridMode mode) {
		try {
			if (lug != null) {
				lug.gridMode = mode;
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Rebuilds the disk list, then appends the network label and the four shortcuts. The earlier
	 * selection is found again only among disk items, so a previously chosen network or shortcut
	 * item falls back to index 0.
	 */
	private void checkDiskCombo() {
		try {
			String selectedCombo = combo_1.getItem(combo_1.getSelectionIndex());
			
			combo_1.removeAll();
			ArrayList<LestFileAdapter> disks = LestFile.getInstance().getRootDirectories();
			String displayName, typeDescription;
			int counter = 0;
			int selIndex = 0;
			for (LestFileAdapter lfaDisk : disks) {
				File f = new File(lfaDisk.getPath());
				displayName = FileSystemView.getFileSystemView().getSystemDisplayName(f);
				typeDescription = FileSystemView.getFileSystemView().getSystemTypeDescription(f);
				String diskName = "";
				if (displayName != null && !displayName.equals("")) {
					diskName = lfaDisk.getName() + "     " + displayName;
				} else {
					diskName = lfaDisk.getName() + "     " + typeDescription;
				}
				this.combo_1.add(diskName);
				if(selectedCombo.equals(diskName)) {
					selIndex = counter;
				}
				counter++;
			}
			combo_1.add(NETWORK_LABEL);
			
			combo_1.add("Home");
			combo_1.add("Download");
			combo_1.add("Desktop");
			combo_1.add("Documents");
			
			combo_1.select(selIndex);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Stops the old grid's executor and disposes its selection layer and table before a new grid
	 * is built in compositeMain. The new grid observes this component, becomes the parent's active
	 * control, and its open folder's path goes into the path field and prevPathLabel, so
	 * openFolder must be non-null.
	 */
	private void setupGridFolder() {
		try {
			Class adaptedClazz = LestFileAdapter.class;
			if (lug != null) {
				lug.stopExecutor();
				if (lug.getSelectionLayer() != null) {
					lug.getSelectionLayer().dispose();
				}
				if (lug.getNatTable() != null) {
					lug.getNatTable().dispose();
				}
			}
			lug = new CalnoviaUniqueGrid(gridConfig, this.parentControl, this.componentRole);
			lug.addObserver(this);
			lug.parentView = this;
			lug.createTable(fileList, adaptedClazz, compositeMain, openFolder);
			if (parentControl != null) {
				parentControl.setActiveControl(lug);
			}

			txtFolderPath.setText(openFolder.getPath());
			this.prevPathLabel = openFolder.getPath();
			compositeMain.layout();
			this.layout();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Both paging pages always get the current configuration and this component as parent view,
	 * but only the visible one is loaded with fileList; a hidden page gets its data when a
	 * switchView method shows it.
	 */
	private void setupImageFolder() {
		try {
			gvc.setGridConfig(gridConfig);
			gvc.parentView = this;
			if (stackLayout.topControl == compositeImage) {

				gvc.setGridConfig(gridConfig);
				gvc.setOpenFolder(openFolder);
				gvc.setupFolder(fileList, false);
				gvc.setParentPanel(parentControl);
				gvc.layout();
				gvc.setFocused(true);
				gvc.setSelected();
			}

			fpc.setGridConfig(gridConfig);
			fpc.parentView = this;
			if (stackLayout.topControl == compositePreview) {

				fpc.setGridConfig(gridConfig);
				fpc.setOpenFolder(openFolder, fileList);
				fpc.setupFolder(fileList, false);
				fpc.setParentPanel(parentControl);
				fpc.layout();
				fpc.setFocused(true);
				fpc.setSelected();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * May be called from any thread; the body runs later on the display thread. fileList is
	 * replaced only when the reported folder has a path, so search results keep their list. The
	 * flag check must run before openFolder is replaced, because both compare against the old
	 * folder.
	 */
	public void updateToolBar(List<LestFileAdapter> fileList, LestFileAdapter openFolder,
			List<LestFileAdapter> selectedList, LestFileAdapter focusedFile) {
		try {
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					try {
						if (openFolder != null && !openFolder.getPath().equals("")) {
							instance.fileList = fileList;
						}
						instance.selectedList = selectedList;
						if (!instance.openFolder.getPath().equals(openFolder.getPath())) {
							changeFolderAfterSwitch = true;
						}
						if (!instance.openFolder.getPath().equals(openFolder.getPath())) {
							instance.openFolder = openFolder;
							startWatchService();
						}
						if (componentRole != EGridComponentRole.ROLE_BASIC_SEARCH_VIEW
								&& !openFolder.getPath().isEmpty()) {
							txtFolderPath.setText(openFolder.getPath());
						}
						updateStatusLabel();
						if (parentControl != null)
							parentControl.updateDetailsPanel(selectedList, focusedFile);

						compositeMain.layout();
						compositeStatus.layout();

						// The agent's result view has no parent panel, so no path label or toolbar.
						if (parentControl == null)
							return;
						parentControl.updatePathLabel(openFolder.getPath());

						// Toolbar buttons are set up only for the visible page and only when it
						// holds focus, using the same 1, 2, 3 codes as mode.
						if (stackLayout.topControl == compositeTable) {
							if (lug.isFocused) {
								FileFreakConfigurer.getInstance().ffApp.setupToolbarButtons(1, parentControl.getPanelIdentifier());
							}
						} else if (stackLayout.topControl == compositeImage) {
							if (gvc.isFocused) {
								FileFreakConfigurer.getInstance().ffApp.setupToolbarButtons(2, parentControl.getPanelIdentifier());
							}
						} else if (stackLayout.topControl == compositePreview) {
							if (fpc.isFocused) {
								FileFreakConfigurer.getInstance().ffApp.setupToolbarButtons(3, parentControl.getPanelIdentifier());
							}
						}
					}catch (Exception err) {
						LestLogger.getInstance().writeLog(err);
					}
				}
			});
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Counts folders, and files with their sizes, over fileList, then counts the selected entries
	 * without the parent row. Example: 3 files of 1,500 bytes and 2 folders, one file selected,
	 * gives "[ 1K / 4K ]   [ 1 / 3 Files ]   [ 0 / 2 Folders ]   [ 1 / 5 Items ]", since sizes are
	 * divided by 1000 in whole numbers.
	 */
	private void updateStatusLabel() {
		try {
			int allNumber = fileList.size();
			int folderNumber = 0;
			int fileNumber = 0;
			long fileSize = 0;
			
			int allSelNumber = 0;
			int folderSelNumber = 0;
			int fileSelNumber = 0;
			
			long fileSelSize = 0;

			for (LestFileAdapter file : fileList) {
				if (file.isDirectory()) {
					folderNumber++;
				} else {
					// The parent row is never counted as a file or added to the total size, though
					// the item total still includes it.
					if (!file.isParent()) {
						fileNumber++;
						fileSize += file.getSize();
					}
				}
			}

			String selectedItem = "";
			if(selectedList != null) {

				for (Object fileObj : selectedList) {
					LestFileAdapter file = (LestFileAdapter) fileObj;
					if (file.isParent()) {
						continue;
					}
					allSelNumber++;
					if (file.isDirectory()) {
						folderSelNumber++;
						// A selected folder's size comes from its extension text when that is not
						// "[dir]", with separators removed, e.g. "12,345" adds 12345; text that
						// does not parse is logged and skipped.
						if (!file.getExtension().equals("[dir]")) {
							try {
								long sz = Long.parseLong(file.getExtension().replace(",", ""));
								fileSelSize += sz;
							} catch (Exception err) {
								LestLogger.getInstance().writeLog(err);
							}
						}
					} else {
						fileSelNumber++;
						fileSelSize += file.getSize();
					}
				}
			}
			String regularItem = "[ " + numberFormatter.format(fileSelSize / 1000) + "K / "
				+ numberFormatter.format(fileSize / 1000) + "K"
				+ " ]   [ " + fileSelNumber + " / " + fileNumber + " Files ]" +
				"   [ " + folderSelNumber + " / " + folderNumber + " Folders ]" +
				"   [ " + allSelNumber + " / " + allNumber + " Items ]  "; 
			lblStatusLabel.setText(regularItem);
			lblStatusImgLabel.setText(regularItem);
			lblStatusPreviewLabel.setText(regularItem);

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Sets focus on the visible page only and clears its key-press state; hidden pages keep their
	 * focus flags.
	 */
	public void setGridFocus(boolean isFocused) {
		try {
			if (stackLayout.topControl == compositeTable) {
				if (lug != null) {
					lug.setFocused(isFocused);
					lug.resetKeyPress();
				}
			} else if (stackLayout.topControl == compositeImage) {
				if (gvc != null) {
					gvc.setFocused(isFocused);
					gvc.resetKeyPress();
				}
			} else if (stackLayout.topControl == compositePreview) {
				if (fpc != null) {
					fpc.setFocused(isFocused);
					fpc.resetKeyPress();
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Empty override so SWT allows this Composite subclass; the default check rejects subclasses
	 * of its widgets.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * Reloads the visible page at destFolder without keeping its selection; a missing or empty
	 * folder pushes fileList instead through refreshDataSearch.
	 */
	public void refreshData(LestFileAdapter destFolder) {
		if (destFolder != null && destFolder.getPath() != "") {
			if (stackLayout.topControl == compositeTable) {
				if (lug != null) {
					lug.refreshData(false, destFolder);
				}
			} else if (stackLayout.topControl == compositeImage) {
				if (gvc != null) {
					gvc.refreshData(false, destFolder);
				}
			} else if (stackLayout.topControl == compositePreview) {
				if (fpc != null) {
					fpc.refreshData(false, destFolder);
				}
			}
		} else {
			refreshDataSearch(true, false);
		}
	}

	/**
	 * Runs the same steps as refreshData with a folder argument.
	 */
	public void refreshDataNew(LestFileAdapter destFolder) {
		if (destFolder != null && destFolder.getPath() != "") {
			if (stackLayout.topControl == compositeTable) {
				if (lug != null) {
					lug.refreshData(false, destFolder);
				}
			} else if (stackLayout.topControl == compositeImage) {
				if (gvc != null) {
					gvc.refreshData(false, destFolder);
				}
			} else if (stackLayout.topControl == compositePreview) {
				if (fpc != null) {
					fpc.refreshData(false, destFolder);
				}
			}
		} else {
			refreshDataSearch(true, false);
		}
	}

	/**
	 * Asks each existing page to reset its special-button state.
	 */
	public void cleanData() {
		if (lug != null) {
			lug.cleanSpecialButtonDown();
		}
		if (gvc != null) {
			gvc.cleanSpecialButtonDown();
		}
		if (fpc != null) {
			fpc.cleanSpecialButtonDown();
		}
	}

	public void stopGalleryAndPreview() {
		if (gvc != null) {
			gvc.stopGallery();
		}
		if (fpc != null) {
			fpc.stopGallery();
		}
	}

	public CalnoviaUniqueGrid getGrid() {
		return lug;
	}

	/**
	 * Only the gallery and preview pages follow a reported selection by reloading at that folder;
	 * on the table page the report is ignored.
	 */
	@Override
	public void selectionChange(LestFileAdapter lfa) {
		if (stackLayout.topControl == compositeImage) {
			gvc.refreshData(true, lfa);
		} else if (stackLayout.topControl == compositePreview) {
			fpc.refreshData(true, lfa);
		}
	}

	/**
	 * Clicking inside the path opens the ancestor folder that ends at the first separator at or
	 * after the caret. Example: "C:\Users\bob\docs" with the caret at 5 copies characters up to
	 * the separator at 8 and opens C:\Users. A click at or past the end makes an editable field
	 * editable and selects all.
	 */
	private void handlePathClick() {
		try {
			prevPathLabel = txtFolderPath.getText();
			String ptext = txtFolderPath.getText();
			int cpos = txtFolderPath.getCaretPosition();
			int cloc = txtFolderPath.getCaretLocation().x;
			
			// When the caret reports 0 but its pixel location is further right, the index is
			// estimated at 6 pixels per character, e.g. x = 60 gives 10.
			if(cpos == 0 && cloc > 0) {
				cpos = cloc/6;
			}

			if (cpos < ptext.length()) {
				String resultedText = "";
				boolean done = false;
				StringReader buffer = new StringReader(ptext);

				char[] src = new char[1];
				int counter = 0;
				while (!done) {
					int ch = buffer.read(src, 0, 1);
					if (ch == -1) {
						break;
					}
					if (((src[0] == '\\' || src[0] == '/')) && counter >= cpos) {
						break;
					}
					resultedText += String.valueOf(src[0]);
					counter++;
				}
				// When no separator follows the caret the copy equals the whole path, so the
				// folder already shown is not reopened.
				if(!resultedText.equals(ptext)) {
					handlePathExecution(resultedText);
				}
				return;
			}
			if(pathEditable) {
				txtFolderPath.setEditable(true);
				txtFolderPath.setSelection(0, ptext.length());
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Resolves the text with the hidden-files setting; when it resolves, the visible page
	 * navigates there and prevPathLabel takes the new path so a later focus loss keeps it.
	 */
	private void handlePathExecution(String path) {
		try {
			Path file = Paths.get(path);
			LestFileAdapter lfa = LestFile.getInstance().getLestFileForPath(file,
					FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
			if (lfa != null) {
				setupFolderRefresh(lfa);
				prevPathLabel = lfa.getPath();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * A missing or empty open folder falls back to pushing fileList; otherwise the visible page
	 * reloads at openFolder keeping its selection. The watch worker's tasks call this from its
	 * executor thread.
	 */
	public void refreshData(boolean keepSelection) {
		try {
			if(openFolder == null || openFolder.getPath() == "") {
				refreshDataSearch(true, false);
				return;
			}
			if (stackLayout.topControl == compositeTable) {
				if (lug == null) {
					setupFolder(openFolder);
				} else {
					lug.refreshData(true, openFolder);
				}
			} else if (stackLayout.topControl == compositeImage) {
				if (gvc == null) {
					setupFolder(openFolder);
				} else {
					gvc.refreshData(true, openFolder);
				}
			} else if (stackLayout.topControl == compositePreview) {
				if (fpc == null) {
					setupFolder(openFolder);
				} else {
					fpc.refreshData(true, openFolder);
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Pushes the current fileList into the visible page, or runs a full setupFolder when no grid
	 * exists; the preview page also takes focus afterwards.
	 */
	public void refreshDataSearch(boolean keepSelection, boolean forceNewList) {
		try {
			if (stackLayout.topControl == compositeTable) {
				if (lug == null) {
					setupFolder(openFolder);
				} else {
					lug.updateData(fileList);
				}
			} else if (stackLayout.topControl == compositeImage) {
				if (gvc == null) {
					setupFolder(openFolder);
				} else {
					gvc.refreshDataSearch(true, fileList, forceNewList);
				}
			} else if (stackLayout.topControl == compositePreview) {
				if (fpc == null) {
					setupFolder(openFolder);
				} else {
					fpc.refreshDataSearch(true, fileList, forceNewList);
					fpc.setFocusedNew(true);
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Stops the current watcher by cancelling its key and closing its service through
	 * setDoWatchFlag, and stops the grid's executor.
	 */
	public void stopWatchService() {
		try {
			if (this.watchService != null) {
				watchService.setDoWatchFlag(false);
			}
			if (lug != null) {
				lug.stopExecutor();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Stops any running worker before starting a new one, so each call leaves one live watcher, on
	 * the folder that openFolder holds when the new thread starts.
	 */
	public void startWatchService() {
		try {
			if (this.watchService != null) {
				watchService.setDoWatchFlag(false);
			}
			watchService = new WatchServiceWorker();
			watchService.start();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Inner thread so it can read openFolder and call refreshData. The refreshed flag allows one
	 * queued refresh at a time, and events that arrive while a refresh is pending set waithingJob
	 * instead of queueing another.
	 */
	public class WatchServiceWorker extends Thread {
		/**
		 * Volatile so a stop issued on the display thread is seen by the watch loop.
		 */
		private volatile boolean doWatchFlag = true;
		private WatchService watchService;
		private WatchKey key;
		private String watchPath;
		/**
		 * One worker thread runs refresh tasks in submission order, off the thread blocked in
		 * take; the finally block in run shuts it down.
		 */
		private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
		/**
		 * True when no throttled refresh task is queued or running; the task sets it back to true
		 * at its end.
		 */
		private AtomicBoolean refreshed = new AtomicBoolean(true);

		/**
		 * Synchronized with the start of run, so a stop issued before run creates its service
		 * makes run return at once. Closing the service makes a blocked take throw, which ends the
		 * loop through the catch block.
		 */
		public synchronized void setDoWatchFlag(boolean flag) {
			try {
				if (key != null) {
					key.cancel();
				}
				if (watchService != null) {
					watchService.close();
				}
				doWatchFlag = flag;
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		}

		/**
		 * Set when events arrive during a pending refresh; only the mode 0 task reads and clears
		 * it, after its optional two-second wait.
		 */
		private AtomicBoolean waithingJob = new AtomicBoolean(false);

		@Override
		public void run() {
			try {
				// Check and creation share one lock with setDoWatchFlag, so a stop cannot slip
				// between them.
				synchronized (this) {
					if (!doWatchFlag) {
						return;
					}
					watchService = FileSystems.getDefault().newWatchService();
				}
				Path path = Paths.get(openFolder.getPath());
				path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
						StandardWatchEventKinds.ENTRY_DELETE);
				doWatchFlag = true;
				watchPath = openFolder.getPath();
				while (doWatchFlag) {
					// Blocks until events arrive or the service is closed.
					key = watchService.take();
					for (WatchEvent<?> watchEvent : key.pollEvents()) {

						final WatchEvent.Kind<?> kind = watchEvent.kind();
						// Overflow events carry no file and are skipped.
						if (kind == StandardWatchEventKinds.OVERFLOW) {
							continue;
						}

						Runnable task = null;
						boolean flag = FileFreakConfigurer.getInstance().getWatchServiceFlag();
						int watchMode = FileFreakConfigurer.getInstance().watchServiceMode;

						// Mode 0 with no recent timestamp refreshes at once and, when the
						// configurer's flag is set, waits two seconds and refreshes once more if
						// events came in meanwhile. Example: a timestamp of 0 makes the elapsed
						// time far above 500 ms, so this branch runs.
						if (watchMode == 0
								&& ((System.currentTimeMillis()
										- FileFreakConfigurer.getInstance().watchServiceTimestamp) > 500)) {

							if (refreshed.get()) {
								refreshed.set(false);
								task = () -> {
									refreshData(true);
									try {
										if (flag)
											Thread.sleep(2000);
										if (waithingJob.get()) {
											waithingJob.set(false);
											refreshData(true);
										}
									} catch (Exception e) {
									}
									refreshed.set(true);
								};
								executorService.submit(task);
							} else {
								waithingJob.set(true);
							}
							// Reset after each handled event, so the next event counts as old and
							// uses the mode 0 path unless something sets the timestamp again.
							FileFreakConfigurer.getInstance().watchServiceTimestamp = 0;
						} else if (watchMode == 1 || ((System.currentTimeMillis()
								- FileFreakConfigurer.getInstance().watchServiceTimestamp) < 500)) {

							if (refreshed.get()) {
								refreshed.set(false);
								task = () -> {
									try {
										Thread.sleep(1000);
										refreshData(true);
										Thread.sleep(1000);
									} catch (Exception e) {
									}
									refreshed.set(true);
								};
								executorService.submit(task);
							} else {
								waithingJob.set(true);
							}
							FileFreakConfigurer.getInstance().watchServiceTimestamp = 0;
						}
						// Mode 3 refreshes once per event with no throttling and regardless of the
						// branches above.
						if (watchMode == 3) {
							task = () -> {
								refreshData(true);
							};
							executorService.submit(task);
						}
					}
					// A stop requested while events were being handled ends the thread before the
					// key is reset.
					if (!doWatchFlag) {
						return;
					}
					// reset returns false once the key is no longer valid, for instance when the
					// watched folder is deleted, which ends the thread.
					boolean valid = key.reset();
					if (!valid) {
						return;
					}

				}
			} catch (Exception err) {
				// Closing the service on stop arrives here as an exception, so this also logs
				// normal shutdown.
				LestLogger.getInstance().writeLog("Watch thread end");
			} finally {
				// Tasks already submitted still run, but no new ones are accepted.
				executorService.shutdown();
			}
		}
	}

	public void setWatchActive(boolean active) {
		doWatchUpdate = active;
	}

	public List<LestFileAdapter> getSelectedList() {
		return selectedList;
	}

	/**
	 * The side view focuses the disk combo; the folder view makes the path field editable and
	 * focuses it; other roles do nothing.
	 */
	public void setFocusOnDiskCombo() {
		if (componentRole == EGridComponentRole.ROLE_SIDE_VIEW) {
			combo_1.setFocus();
		} else if (componentRole == EGridComponentRole.ROLE_FOLDER_VIEW) {
			txtFolderPath.setEditable(true);
			txtFolderPath.setFocus();
		}
	}

	/**
	 * Reapplies the current theme colors to the path bar, pages and status labels; the constructor
	 * calls it only after all of them exist, and any exception here is ignored.
	 */
	public void updateStyleView() {
		try {
	    	coolBar.setBackground(FFStyleParams.getInstance().getTabsBackColor());
	    	coolBar.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			if(combo_1 != null) {
		    	combo_1.setBackground(FFStyleParams.getInstance().getTabsBackColor());
		    	combo_1.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
	    	}
	    	txtFolderPath.setBackground(FFStyleParams.getInstance().getTabsBackColor());
	    	txtFolderPath.setForeground(FFStyleParams.getInstance().getTableForegroundColor());

	    	compositeTable.setBackground(FFStyleParams.getInstance().getTabsBackColor());
	    	compositeTable.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
	    	
	    	composite.setBackground(FFStyleParams.getInstance().getTabsBackColor());
	    	
	    	compositeMain.setBackground(FFStyleParams.getInstance().getTabsBackColor());
	    	compositeMain.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
	    	
	    	compositeStatus.setBackground(FFStyleParams.getInstance().getTabsBackColor());
	    	compositeStatus.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
	    	
	    	lblStatusLabel.setBackground(FFStyleParams.getInstance().getTabsBackColor());
	    	lblStatusLabel.setForeground(FFStyleParams.getInstance().getTableForegroundColor());      
	    	
	    	compositeStatusImg.setBackground(FFStyleParams.getInstance().getTabsBackColor());
	    	compositeStatusImg.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
	    	
	    	compositeStatusPreview.setBackground(FFStyleParams.getInstance().getTabsBackColor());
	    	compositeStatusPreview.setForeground(FFStyleParams.getInstance().getTableForegroundColor());

	    	lblStatusImgLabel.setBackground(FFStyleParams.getInstance().getTabsBackColor());
	    	lblStatusImgLabel.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
	    	
	    	lblStatusPreviewLabel.setBackground(FFStyleParams.getInstance().getTabsBackColor());
	    	lblStatusPreviewLabel.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
	    	
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing until a grid exists; otherwise restyles, resizes the grid with selection and
	 * gives it focus.
	 */
	public void focusView() {
		if(lug != null) {
			this.updateStyleView();
			lug.resizeView(true);
			lug.setFocused(true);
		}
	}

	/**
	 * Restyles and runs a full setupFolder on the current open folder, which rebuilds the grid;
	 * nothing happens before a grid exists.
	 */
	public void refreshView() {
		if(lug != null) {
			this.updateStyleView();
			setupFolder(openFolder);
		}
	}

}
