/*
 * Builds and runs a small SWT search window that works beside the main application window, with a
 * toolbar and menu above a stack of pages for results, search criteria and database statistics.
 * open creates the widgets, sizes the window and places it at the lower right of the primary
 * monitor, publishes its shell and result view through the FileFreakConfigurer singleton, then
 * runs the event loop. A search turns the keyword and ticked boxes into a LestCriteria, reads
 * records from LestEntityDb, merges two result sets by path, sorts them and pushes them into the
 * registered view. Closing hides the window, or ends the process when no main application exists.
 */
package com.calnovia.filefreak;

import com.calnovia.filefreak.component.SearchCriteriaComponent;
import com.calnovia.filefreak.component.SearchResultComponent;
import com.calnovia.filefreak.control.grid.EGridComponentRole;
import com.calnovia.filefreak.control.grid.CalnoviaGridUtils;
import com.calnovia.filefreak.lestdb.LestCriteria;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Owns one agent shell and its widgets; the configurer singleton is its only link to the main
 * application window (ffApp) and to the view that searches fill.
 */
public class FileFreakAgent {

	/**
	 * Agent window, registered with the configurer in createContents and again in setupActiveView;
	 * the close handler hides it rather than disposing it.
	 */
	protected Shell shlFileFalconAgent;
	private Text textSearch;

	/**
	 * Switches compositeMain between the search, criteria and dashboard pages; a change of
	 * topControl only shows after compositeMain.layout() is called, which is why every switch
	 * below is followed by that call.
	 */
	private StackLayout stackLayout;
	private SearchResultComponent searchResult;
	
	private Composite compositeMain;
	private Composite compositeSearch;
	private Composite compositeConfiguration;
	private Composite compositeDashboard;
	private Text textStat;
	
	/**
	 * Background scan and watch workers stay null until their start method runs; the stop methods
	 * skip a null worker.
	 */
	private LestBackWorkerFile backWorkerFile;
	private LestBackWorkerImage backWorkerImage;
	private LestBackWatcher backWatcher;
	/**
	 * Field toggles on the criteria page, read by executeSearch in this order: name, path,
	 * description, tags and categories.
	 */
	private Button btnCheckButton;
	private Button btnCheckButton_1;
	private Button btnCheckButton_2;
	private Button btnCheckButton_3;
	private Button btnCheckButton_4;
	/**
	 * Choose which entity sets executeSearch queries: records with metadata (LestFileAdapterFull)
	 * and scanned files (LestFileAdapter).
	 */
	private Button btnSearchMeta;
	private Button btnSearchScaned;

	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		// Any exception while building or running the window is printed and main returns; open
		// itself blocks in the event loop until then.
		try {
			FileFreakAgent window = new FileFreakAgent();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Size is fixed before position because setupPosition reads the current bounds, and the search
	 * view is registered before the loop so every later search or clear finds
	 * activeAgentSearchView set.
	 */
	public void open() {
		Display display = Display.getDefault();
		createContents();

		setupSize();
		setupPosition();
		setupActiveView();
		
		shlFileFalconAgent.open();
		shlFileFalconAgent.layout();
		
		// Standard SWT loop: dispatch pending events, sleep when none. Closing the window never
		// disposes the shell, since the close handler either vetoes the close or exits the
		// process, so in practice the loop ends through System.exit.
		while (!shlFileFalconAgent.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	/**
	 * Places the window at the primary monitor's lower right, 20 pixels in from the right edge and
	 * 40 up from the bottom. With a 1920x1080 monitor at 0,0 and the 500x350 size from setupSize:
	 * x = 1920 - 500 - 20 = 1400, y = 1080 - 350 - 40 = 690.
	 */
	private void setupPosition(){
		try {
			Monitor primary = Display.getDefault().getPrimaryMonitor();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlFileFalconAgent.getBounds();
			int x = bounds.x + (bounds.width - rect.width - 20);
			int y = bounds.y + (bounds.height - rect.height - 40);
			shlFileFalconAgent.setLocation(x, y);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private void setupSize() {
		try {
			// Overrides the 538x343 size set in createContents; setupPosition depends on this
			// final size.
			shlFileFalconAgent.setSize(500, 350);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Turns the close button into minimize-to-tray: the close is vetoed, the shell hidden and a
	 * balloon tip shown. When the platform has no system tray only a log entry is written and no
	 * icon is created, though the close listener is already in place by then.
	 */
	private void setupTray() {
		try {
			final ToolTip tipTray = new ToolTip(shlFileFalconAgent, SWT.ICON_INFORMATION | SWT.BALLOON);
			tipTray.setMessage(FileFreakConfigurer.getInstance().APP_NAME + " Agent is minimized! Click on icon to restore.");

			shlFileFalconAgent.addListener(SWT.Close, new Listener() {
				@Override
				public void handleEvent(Event event) {
					event.doit = false;
					shlFileFalconAgent.setVisible(false);
					tipTray.setVisible(true);
				}
			});

			final Tray tray = Display.getDefault().getSystemTray();
			if (tray == null) {
				LestLogger.getInstance().writeLog("The system tray is not available");
			}
			else {
				final TrayItem item = new TrayItem(tray, SWT.NONE);
				item.setToolTipText(FileFreakConfigurer.getInstance().APP_NAME);
				item.setToolTip(tipTray);

				// Selection and DefaultSelection get the same handler, so a single or a double
				// click on the tray icon shows the window and gives it focus.
				item.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						shlFileFalconAgent.setVisible(true);
						shlFileFalconAgent.forceActive();
						shlFileFalconAgent.forceFocus();
					}
				});

				item.addListener(SWT.DefaultSelection, new Listener() {
					public void handleEvent(Event event) {
						shlFileFalconAgent.setVisible(true);
						shlFileFalconAgent.forceActive();
						shlFileFalconAgent.forceFocus();
					}
				});

				item.setImage(new Image(Display.getDefault(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_FF_APP)));
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	protected void createContents() {
		
		// Created without a parent, so the agent is a top-level window independent of the main
		// application shell.
		shlFileFalconAgent = new Shell();
		// The result view below parents its pop-up menus on the configurer's shell.
		FileFreakConfigurer.getInstance().setShell(shlFileFalconAgent);
		shlFileFalconAgent.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				// Vetoes the close, then hides the agent and brings the main application shell
				// forward instead. Started on its own, with no ffApp, closing the agent quits.
				if (FileFreakConfigurer.getInstance().ffApp == null)
					exitApplication();
				e.doit = false;
				FileFreakConfigurer.getInstance().ffApp.shlFileFalcon.setVisible(true);
				shlFileFalconAgent.setVisible(false);
				FileFreakConfigurer.getInstance().ffApp.shlFileFalcon.forceActive();
				FileFreakConfigurer.getInstance().ffApp.shlFileFalcon.forceFocus();
			}
		});
		shlFileFalconAgent.setSize(538, 343);
		shlFileFalconAgent.setText(FileFreakConfigurer.getInstance().APP_NAME + " Agent"); //$NON-NLS-1$
		shlFileFalconAgent.setImage(SWTResourceManager
				.getImage(FileFreakApplication.class, "/images_toolbar/appicon_file_falcon.png")); //$NON-NLS-1$
		// Zero margins and spacing let the toolbar and the page stack sit flush against the shell
		// edges.
		GridLayout gl_shlFileFalconAgent = new GridLayout(1, false);
		gl_shlFileFalconAgent.verticalSpacing = 0;
		gl_shlFileFalconAgent.marginWidth = 0;
		gl_shlFileFalconAgent.marginHeight = 0;
		gl_shlFileFalconAgent.horizontalSpacing = 0;
		shlFileFalconAgent.setLayout(gl_shlFileFalconAgent);

		Menu menu = new Menu(shlFileFalconAgent, SWT.BAR);
		shlFileFalconAgent.setMenuBar(menu);

		MenuItem mntmApplication = new MenuItem(menu, SWT.CASCADE);
		mntmApplication.setText("Application");

		Menu menu_1 = new Menu(mntmApplication);
		mntmApplication.setMenu(menu_1);

		MenuItem mntmNewItem = new MenuItem(menu_1, SWT.NONE);
		mntmNewItem.setText(FileFreakConfigurer.getInstance().APP_NAME + " Application");
		mntmNewItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Without a main application the item does nothing; otherwise it swaps visibility
				// so only the main shell shows and takes focus.
				if (FileFreakConfigurer.getInstance().ffApp == null)
					return;
				FileFreakConfigurer.getInstance().ffApp.shlFileFalcon.setVisible(true);
				shlFileFalconAgent.setVisible(false);
				FileFreakConfigurer.getInstance().ffApp.shlFileFalcon.forceActive();
				FileFreakConfigurer.getInstance().ffApp.shlFileFalcon.forceFocus();
			}
		});
		
		MenuItem mntmExit = new MenuItem(menu_1, SWT.NONE);
		mntmExit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// System.exit inside exitApplication does not return, so the steps below run only
				// when a main application exists: its own close handling runs first, its shell is
				// closed, then the process ends.
				if (FileFreakConfigurer.getInstance().ffApp == null)
					exitApplication();
				FileFreakConfigurer.getInstance().ffApp.shellCloseAction();
				FileFreakConfigurer.getInstance().ffApp.shlFileFalcon.close();
				exitApplication();
			}
		});
		mntmExit.setText("Exit");

		MenuItem mntmAbout = new MenuItem(menu, SWT.CASCADE);
		mntmAbout.setText("About");

		Menu menu_2 = new Menu(mntmAbout);
		mntmAbout.setMenu(menu_2);

		MenuItem mntmHelp = new MenuItem(menu_2, SWT.NONE);
		mntmHelp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileFreakApplication.openHelpPage();
			}
		});
		mntmHelp.setText("Help");

		ToolBar toolBar = new ToolBar(shlFileFalconAgent, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));

		ToolItem tltmSearch = new ToolItem(toolBar, SWT.NONE);
		tltmSearch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The first click only brings the search page to the front; a click while it is
				// already showing runs the search, like Enter in the field or a click on the
				// magnifier icon.
				if (stackLayout.topControl == compositeSearch) {
					executeSearch();
				}
				else {
					stackLayout.topControl = compositeSearch;
					compositeMain.layout();
				}
			}
		});
		tltmSearch.setText("Search");
		tltmSearch.setImage(SWTResourceManager.getImage(
				FileFreakApplication.class,
				"/images_toolbar/toolicon_search.png")); //$NON-NLS-1$

		ToolItem tltmConfiguration = new ToolItem(toolBar, SWT.NONE);
		tltmConfiguration.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only switches pages; unlike Search there is no second-click action.
				stackLayout.topControl = compositeConfiguration;
				compositeMain.layout();
			}
		});
		tltmConfiguration.setText("Criteria");
		tltmConfiguration.setImage(SWTResourceManager.getImage(
				FileFreakApplication.class,
				"/images_toolbar/toolicon_details3.png")); //$NON-NLS-1$
		
		ToolItem tltmMax = new ToolItem(toolBar, SWT.NONE);
		tltmMax.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Shows the main shell and hides the agent, but unlike the Application menu item
				// it does not force focus onto the main shell; with no main application it does
				// nothing.
				if (FileFreakConfigurer.getInstance().ffApp == null)
					return;
				FileFreakConfigurer.getInstance().ffApp.shlFileFalcon.setVisible(true);
				shlFileFalconAgent.setVisible(false);
			}
		});
		tltmMax.setText("Max");
		tltmMax.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
						"/images_toolbar/min-version.png")); //$NON-NLS-1$

		ToolItem tltmtmsep1 = new ToolItem(toolBar, SWT.SEPARATOR);
	
		ToolItem tltmTab = new ToolItem(toolBar, SWT.NONE);
		tltmTab.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Table, Gallery and Preview change the display mode of the single view that
				// results are pushed into.
				searchResult.viewComponent.switchViewTable();
			}
		});
		tltmTab.setText("Table");
		tltmTab.setImage(SWTResourceManager.getImage(
				FileFreakApplication.class,
				"/images_toolbar/toolicon_view_grid.png")); //$NON-NLS-1$
		
		ToolItem tltmGal = new ToolItem(toolBar, SWT.NONE);
		tltmGal.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				searchResult.viewComponent.switchViewGallery();
			}
		});
		tltmGal.setText("Gallery");
		tltmGal.setImage(SWTResourceManager.getImage(
				FileFreakApplication.class,
				"/images_toolbar/toolicon_view_gallery.png")); //$NON-NLS-1$
		
		ToolItem tltmPrev = new ToolItem(toolBar, SWT.NONE);
		tltmPrev.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				searchResult.viewComponent.switchViewPreview();
			}
		});
		tltmPrev.setText("Preview");
		tltmPrev.setImage(SWTResourceManager.getImage(
				FileFreakApplication.class,
				"/images_toolbar/toolicon_view_preview.png")); //$NON-NLS-1$

		// Page stack holding compositeSearch, compositeConfiguration and compositeDashboard; only
		// the topControl page is visible.
		compositeMain = new Composite(shlFileFalconAgent, SWT.NONE);
		stackLayout = new StackLayout();
		compositeMain.setLayout(stackLayout);
		GridData gd_compositeMain = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_compositeMain.heightHint = 224;
		compositeMain.setLayoutData(gd_compositeMain);

		compositeSearch = new Composite(compositeMain, SWT.NONE);
		// Four columns: the search field, the search icon spanning two, and the clear icon; the
		// result area on the next row spans all four.
		GridLayout gl_compositeSearch = new GridLayout(4, false);
		gl_compositeSearch.verticalSpacing = 0;
		gl_compositeSearch.marginWidth = 0;
		gl_compositeSearch.marginHeight = 0;
		gl_compositeSearch.horizontalSpacing = 0;
		compositeSearch.setLayout(gl_compositeSearch);

		textSearch = new Text(compositeSearch, SWT.BORDER);
		textSearch.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Pressing Enter in the field runs the search.
				if (e.keyCode == SWT.CR) {
					executeSearch();
				}
			}
		});
		textSearch.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));

		Label lblSearch = new Label(compositeSearch, SWT.NONE);
		lblSearch.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false,
				2, 1));
		lblSearch.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				executeSearch();
			}
		});
		lblSearch.setImage(SWTResourceManager.getImage(
				SearchCriteriaComponent.class, "/images/icons-search.png"));

		Label lblCearchClear = new Label(compositeSearch, SWT.NONE);
		lblCearchClear.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				clearSearch();
			}
		});
		lblCearchClear.setImage(SWTResourceManager.getImage(
				SearchCriteriaComponent.class, "/images/icons-delete-icon.png"));
		
		Composite compositeResult = new Composite(compositeSearch, SWT.NONE);
		GridLayout gl_compositeResult = new GridLayout(1, false);
		gl_compositeResult.verticalSpacing = 0;
		gl_compositeResult.marginWidth = 0;
		gl_compositeResult.marginHeight = 0;
		gl_compositeResult.horizontalSpacing = 0;
		compositeResult.setLayout(gl_compositeResult);
		compositeResult.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

		// Later registered as activeAgentSearchView in setupActiveView; executeSearch and
		// clearSearch fill it through the configurer, not through this field.
		searchResult = new SearchResultComponent(compositeResult, SWT.NONE, null, EGridComponentRole.ROLE_SEARCH_VIEW, true);
		GridLayout gridLayout = (GridLayout) searchResult.getLayout();
		gridLayout.horizontalSpacing = 0;
		searchResult.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// Collapses the view component's cool item to zero size so it takes no room in the compact
		// agent window.
		searchResult.viewComponent.coolItem_1.setSize(0, 0);
		
		// Nothing on this page takes effect on change; executeSearch reads the check boxes each
		// time it runs.
		compositeConfiguration = new Composite(compositeMain, SWT.NONE);
		compositeConfiguration.setLayout(new GridLayout(1, false));
		
		Group grpPrfeocessing = new Group(compositeConfiguration, SWT.NONE);
		grpPrfeocessing.setLayout(new GridLayout(2, false));
		GridData gd_grpPrfeocessing = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		grpPrfeocessing.setLayoutData(gd_grpPrfeocessing);
		grpPrfeocessing.setText("Search In");
		
		// The group has two columns and each control is followed by an empty label, so every check
		// box starts a new row.
		btnSearchMeta = new Button(grpPrfeocessing, SWT.CHECK);
		btnSearchMeta.setSelection(true);
		btnSearchMeta.setText("Search in files that have comments, tags...");
		
		Label label_4 = new Label(grpPrfeocessing, SWT.NONE);
		
		btnSearchScaned = new Button(grpPrfeocessing, SWT.CHECK);
		btnSearchScaned.setSelection(true);
		btnSearchScaned.setText("Search in all scaned files (set in settings)");
		
		Label label_5 = new Label(grpPrfeocessing, SWT.NONE);
		
		Label label_2 = new Label(grpPrfeocessing, SWT.SEPARATOR | SWT.HORIZONTAL);
		label_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label_3 = new Label(grpPrfeocessing, SWT.NONE);
		
		btnCheckButton = new Button(grpPrfeocessing, SWT.CHECK);
		btnCheckButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				btnCheckButton.getSelection();
			}
		});
		btnCheckButton.setSelection(true);
		btnCheckButton.setText("File Name");
		
		Label lblLastFileScan = new Label(grpPrfeocessing, SWT.NONE);
		GridData gd_lblLastFileScan = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblLastFileScan.widthHint = 100;
		lblLastFileScan.setLayoutData(gd_lblLastFileScan);
		
		// Of the field toggles only File Path starts unticked, so by default a keyword is matched
		// against name, description, tags and categories.
		btnCheckButton_1 = new Button(grpPrfeocessing, SWT.CHECK);
		btnCheckButton_1.setText("File Path");
		
		Label lblLastImageScan = new Label(grpPrfeocessing, SWT.NONE);
		
		btnCheckButton_2 = new Button(grpPrfeocessing, SWT.CHECK);
		btnCheckButton_2.setSelection(true);
		btnCheckButton_2.setText("Description");
		
		Label lblLastFolderScan = new Label(grpPrfeocessing, SWT.NONE);
		
		btnCheckButton_3 = new Button(grpPrfeocessing, SWT.CHECK);
		btnCheckButton_3.setSelection(true);
		btnCheckButton_3.setText("Tags");
		
		Label lblLastDriveScan = new Label(grpPrfeocessing, SWT.NONE);
		
		btnCheckButton_4 = new Button(grpPrfeocessing, SWT.CHECK);
		btnCheckButton_4.setSelection(true);
		btnCheckButton_4.setText("Category");
		
		Label label = new Label(grpPrfeocessing, SWT.NONE);
		
		compositeDashboard = new Composite(compositeMain, SWT.NONE);
		compositeDashboard.setLayout(new GridLayout(1, false));
		
		// Statistics load only on demand, each press replacing the contents of the text area.
		Button btnRefresh = new Button(compositeDashboard, SWT.NONE);
		btnRefresh.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getDbStatistics();
			}
		});
		btnRefresh.setText("Show Statistics");
		
		textStat = new Text(compositeDashboard, SWT.MULTI);
		textStat.setEditable(false);
		GridData gd_textStat = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_textStat.heightHint = 87;
		textStat.setLayoutData(gd_textStat);
		
		// The search page is the first one shown.
		stackLayout.topControl = compositeSearch;
	}
	
	/**
	 * Publishes this agent to the configurer: its shell, the view that searches write into, and
	 * the instance type marking this process as the agent.
	 */
	private void setupActiveView(){
		FileFreakConfigurer.getInstance().setShell(shlFileFalconAgent);
		FileFreakConfigurer.getInstance().activeAgentSearchView = searchResult.viewComponent;
		FileFreakConfigurer.getInstance().instanceType = EInstanceType.FF_AGENT;
	}

	/**
	 * Disposes the system tray before quitting; a failure there is logged, and the exit still
	 * happens because System.exit sits outside the try.
	 */
	private void exitApplication() {
		try {
			if (Display.getDefault().getSystemTray() != null) {
				Display.getDefault().getSystemTray().dispose();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		System.exit(0);
	}
	
	private void getDbStatistics(){
		try {
			// On failure the error is logged and the previous statistics text stays on screen.
			String stats = LestEntityDb.getInstance().getDbStatistics();
			textStat.setText(stats);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Variant that takes its field switches from the stored agent configuration instead of the
	 * check boxes, caps the result count with noOfRecord, queries only LestFileAdapter records and
	 * leaves the criteria's multi mode at its default.
	 */
	private void executeSearch2(){
		try {
			String keyword = textSearch.getText();
			
			// Get configuration settings
			int nom = FileFreakConfigurer.getInstance().agentConfigDb.noOfRecord;
			
			LestCriteria lc = new LestCriteria();
			lc.setTopRecords(nom);
			
			// A blank or whitespace-only keyword adds no field criteria, so lc carries only the
			// record cap.
			if (!keyword.trim().equals("")) {
				if (FileFreakConfigurer.getInstance().agentConfigDb.searchInName) {
					lc.addCriteriaItem("name", keyword, LestCriteria.OPERATION_LIKE);
				}
				if (FileFreakConfigurer.getInstance().agentConfigDb.searchInPath) {
					lc.addCriteriaItem("path", keyword, LestCriteria.OPERATION_LIKE);
				}
				if (FileFreakConfigurer.getInstance().agentConfigDb.searchInDescription) {
					lc.addCriteriaItem("description", keyword, LestCriteria.OPERATION_LIKE);
				}
				if (FileFreakConfigurer.getInstance().agentConfigDb.searchInTags) {
					lc.addCriteriaItem("tags", keyword, LestCriteria.OPERATION_LIKE);
				}
				if (FileFreakConfigurer.getInstance().agentConfigDb.searchInCategory) {
					lc.addCriteriaItem("categories", keyword, LestCriteria.OPERATION_LIKE);
				}
			}
			
			List<LestFileAdapter> fileArray = LestEntityDb.getInstance().getEntities(lc, LestFileAdapter.class);
			FileFreakConfigurer.getInstance().activeAgentSearchView.setupFolder(fileArray);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Builds one OR criteria from the keyword and the ticked fields, runs it against one or both
	 * entity sets, merges them by path and hands the sorted list to the active search view.
	 */
	private void executeSearch(){
		try {
			String keyword = textSearch.getText();
			
			LestCriteria lc = new LestCriteria();
			// A match in any ticked field is enough.
			lc.setMultyMode(LestCriteria.TYPE_MULTI_OR);
			
			// For a blank keyword no items are added and lc goes to the database without field
			// filters.
			if (!keyword.trim().equals("")) {
				if (btnCheckButton.getSelection()) {
					lc.addCriteriaItem("name", keyword, LestCriteria.OPERATION_LIKE, LestCriteria.TYPE_SINGLE);
				}
				if (btnCheckButton_1.getSelection()) {
					lc.addCriteriaItem("path", keyword, LestCriteria.OPERATION_LIKE, LestCriteria.TYPE_SINGLE);
				}
				if (btnCheckButton_2.getSelection()) {
					lc.addCriteriaItem("description", keyword, LestCriteria.OPERATION_LIKE, LestCriteria.TYPE_SINGLE);
				}
				if (btnCheckButton_3.getSelection()) {
					lc.addCriteriaItem("tags", keyword, LestCriteria.OPERATION_LIKE, LestCriteria.TYPE_SINGLE);
				}
				if (btnCheckButton_4.getSelection()) {
					lc.addCriteriaItem("categories", keyword, LestCriteria.OPERATION_LIKE, LestCriteria.TYPE_SINGLE);
				}
			}
			
			// Raw list because it mixes LestFileAdapterFull and LestFileAdapter objects, so the
			// comparator used below receives both kinds.
			List fileArray = new ArrayList();
			// Only the keys matter: the paths of the metadata results, used to drop the same files
			// from the scanned results.
			HashMap<String, String> pathMap = new HashMap<String, String>();
			
			// With both boxes unticked nothing is queried and the view receives an empty list, the
			// same outcome as clearSearch.
			if (btnSearchMeta.getSelection()) {
				List<LestFileAdapterFull> fileArray1 = LestEntityDb.getInstance().getEntities(lc, LestFileAdapterFull.class);
				fileArray.addAll(fileArray1);
				for (LestFileAdapterFull lfaf : fileArray1) {
					pathMap.put(lfaf.getPath(), "");
				}
			}
			
			// Metadata results win: a scanned record whose path already came back with metadata is
			// skipped. If /photos/a.jpg is returned by both queries, only its LestFileAdapterFull
			// stays. Paths are not added to pathMap here, so a path repeated within the scanned
			// list itself stays repeated.
			if (btnSearchScaned.getSelection()) {
				List<LestFileAdapter> fileArray2 = LestEntityDb.getInstance().getEntities(lc, LestFileAdapter.class);
				for (LestFileAdapter lfa : fileArray2) {
					if (!pathMap.containsKey(lfa.getPath())) {
						fileArray.add(lfa);
					}
				}
			}
			
			pathMap.clear();
			pathMap = null;
			
			// Sorting after the merge interleaves both sets in one order instead of listing
			// metadata results first.
			Collections.sort(fileArray, CalnoviaGridUtils.getInstance().getLestFileComparator());
			FileFreakConfigurer.getInstance().activeAgentSearchView.setupFolder(fileArray);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Empties the result view by handing it an empty list; the typed keyword and the criteria
	 * boxes stay as they are.
	 */
	private void clearSearch(){
		try {
			List fileArray = new ArrayList();
			FileFreakConfigurer.getInstance().activeAgentSearchView.setupFolder(fileArray);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Each start creates a new worker and replaces the field, so the matching stop method reaches
	 * only the most recently started worker.
	 */
	private void startScaningFiles(){
		try {
			backWorkerFile = new LestBackWorkerFile();
			backWorkerFile.startScan();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Does nothing before the first start, because the worker field is still null.
	 */
	private void stopScaningImages(){
		try {
			if (backWorkerImage != null) {
				backWorkerImage.stopWorkers();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	private void startScaningImages(){
		try {
			backWorkerImage = new LestBackWorkerImage();
			backWorkerImage.startScan();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	private void stopScaningFiles(){
		try {
			if (backWorkerFile != null) {
				backWorkerFile.stopWorkers();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Same start pattern for the watcher: a fresh LestBackWatcher replaces any earlier reference
	 * before startScan runs.
	 */
	private void startWatching(){
		try {
			backWatcher = new LestBackWatcher();
			backWatcher.startScan();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Errors from stopping are logged, not thrown, so a caller cannot tell whether the watcher
	 * stopped.
	 */
	private void stopWatching(){
		try {
			if (backWatcher != null) {
				backWatcher.stopWorkers();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
}
