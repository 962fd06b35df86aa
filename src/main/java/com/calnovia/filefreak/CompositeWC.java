/*
 * Builds one file-manager panel out of SWT widgets and tracks which folder view receives user
 * actions. The panel has a details panel beside a files area, and the files area has a navigation
 * tree beside a tab folder of folder tabs and virtual desktop tabs, above a command line and a row
 * of clickable F-key labels. Each tab's data is a string key, and folder tab keys map to their
 * FolderUniqueComponent in the shared FileFreakConfigurer.componentFolderMap. Selecting a tab goes
 * through handleTabSelectionChange, which sets the shared activeFolderView and the activeControl
 * that F-key and toolbar actions are sent to. Closing a tab stops that component's background work
 * and removes its map entry.
 */
package com.calnovia.filefreak;

import com.calnovia.filefreak.component.DetailComponent;
import com.calnovia.filefreak.component.FolderTreeComponent;
import com.calnovia.filefreak.component.FolderUniqueComponent;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.grid.EGridComponentRole;
import com.calnovia.filefreak.control.grid.EKeyAction;
import com.calnovia.filefreak.control.grid.EToolbarAction;
import com.calnovia.filefreak.dialog.FileActionNewFolderDialog;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.EControlSide;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.vdesktop.VDeskHolder;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

public class CompositeWC extends Composite implements IPanelModeInterface {

	/**
	 * Builds every widget before calling updateStyleView, because that method styles each of them
	 * and the detail component. initialTabConfigurer runs last because it needs tabFolderFilesView
	 * and the shared component map in place.
	 */
	public CompositeWC(final Composite parent, int style) {
		super(parent, style);

		this.setLayout(new FillLayout(SWT.HORIZONTAL));

		compositeMain = new Composite(this, SWT.NONE);
		compositeMain.setLayout(new FillLayout(SWT.HORIZONTAL));

		sashForm_1 = new SashForm(compositeMain, SWT.NONE);
		sashForm_1.setSashWidth(2);

		// Keeps the details panel near rightWidth pixels whatever the window width. Weights are in
		// thousandths of the client width: at 1280 px, 320 / 1280 = 0.25, so the right weight
		// becomes 250. The left weight is set from the right weight computed for this resize.
		sashForm_1.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {

				int width = sashForm_1.getClientArea().width;
				int[] weights = sashForm_1.getWeights();

				// If the client width is 0, the division gives Infinity and the int cast gives
				// Integer.MAX_VALUE. Any width under 320 also pushes weights[1] past 1000. In both
				// cases weights[0] goes negative and the guard below skips setWeights.
				double perChange = (double) rightWidth / (double) width;

				weights[1] = (int) (perChange * 1000);

				weights[0] = 1000 - weights[1];
				oldWeight = weights[0];

				if (weights[0] > 0 && weights[1] > 0) {
					sashForm_1.setWeights(weights);
				}
			}
		});

		compositeFilesMain = new Composite(sashForm_1, SWT.NONE);
		GridLayout gl_compositeFilesMain = new GridLayout(1, false);
		gl_compositeFilesMain.verticalSpacing = 0;
		gl_compositeFilesMain.marginWidth = 0;
		gl_compositeFilesMain.marginHeight = 0;
		compositeFilesMain.setLayout(gl_compositeFilesMain);

		compositeFiles = new Composite(compositeFilesMain, SWT.NONE);
		compositeFiles.setLayout(new FillLayout(SWT.HORIZONTAL));
		compositeFiles.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		sashForm_2 = new SashForm(compositeFiles, SWT.NONE);
		sashForm_2.setSashWidth(2);

		// Keeps the navigation panel near leftWidth pixels in the same way. At 1200 px, 300 / 1200
		// = 0.25, so the left weight is 250 and the right weight is 750. A width under 300 makes
		// weights[1] negative, so the weights are left as they were.
		sashForm_2.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {

				int width = sashForm_2.getClientArea().width;
				int[] weights = sashForm_2.getWeights();

				double perChange = (double) leftWidth / (double) width;

				weights[0] = (int) (perChange * 1000);
				weights[1] = 1000 - weights[0];
				oldWeight = weights[0];

				if (weights[0] > 0 && weights[1] > 0) {
					sashForm_2.setWeights(weights);
				}
			}
		});

		compositeFLeft = new Composite(sashForm_2, SWT.NONE);
		compositeFLeft.setLayout(new FillLayout(SWT.HORIZONTAL));

		// Left panel tree view
		tabFolderNavigation = new CTabFolder(compositeFLeft, SWT.FLAT);
		tabFolderNavigation.setBorderVisible(false);
		// Single mode shows only the selected tab's header, and this folder has one tab.
		tabFolderNavigation.setSingle(true);
		tabFolderNavigation.setSimple(true);
		CTabItem tbtmLeftpanel = new CTabItem(tabFolderNavigation, SWT.NONE);

		tbtmLeftpanel.setText("Navigation");
		tabFolderNavigation.setSelection(0);

		compositeFRight = new Composite(sashForm_2, SWT.NONE);
		compositeFRight.setLayout(new FillLayout(SWT.HORIZONTAL));

		tabFolderFilesView = new CTabFolder(compositeFRight, SWT.FLAT);
		tabFolderFilesView.setBorderVisible(false);
		tabFolderFilesView.setSimple(true);
		tabFolderFilesView.setSelectionBarThickness(0);
		tabFolderFilesView.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Every tab in this folder gets a key from addTabFolder or addNewTabVDesk. A
				// virtual desktop key has no map entry, so selecting that tab leaves activeControl
				// as it was.
				String tabKey = e.item.getData().toString();
				handleTabSelectionChange(tabKey);
			}
		});
		tabFolderFilesView.addCTabFolder2Listener(new CTabFolder2Adapter() {
			public void close(CTabFolderEvent event) {
				String tabKey = event.item.getData().toString();
				// Only folder tabs have entries in the map, so for a virtual desktop tab
				// handleCloseTabAction releases nothing. The event's doit is left unchanged, so the
				// tab still closes; its holder is disposed here.
				handleCloseTabAction(tabKey);
				if (((CTabItem) event.item).getControl() != null)
					((CTabItem) event.item).getControl().dispose();
			}
		});

		// Gives an even split only until the next resize event recomputes the weights from
		// leftWidth.
		sashForm_2.setWeights(new int[] { 200, 200 });

		compositeDetails = new Composite(sashForm_1, SWT.NONE);
		compositeDetails.setLayout(new FillLayout(SWT.HORIZONTAL));

		tabFolder_2 = new CTabFolder(compositeDetails, SWT.FLAT);
		tabFolder_2.setBorderVisible(false);
		tabFolder_2.setSingle(true);
		tabFolder_2.setSelectionBarThickness(0);
		tabFolder_2.addCTabFolder2Listener(new CTabFolder2Adapter() {
			public void close(CTabFolderEvent event) {
				// Vetoing the close keeps the Details tab, and its close button toggles the
				// panel's visibility instead.
				event.doit = false;
				showDetailsPanel();
			}
		});

		CTabItem tbtmDetails = new CTabItem(tabFolder_2, SWT.CLOSE);
		tbtmDetails.setText("Details");

		Composite holderDetails = new Composite(tabFolder_2, SWT.NONE);
		tbtmDetails.setControl(holderDetails);
		holderDetails.setLayout(new FillLayout(SWT.HORIZONTAL));

		// The left weight is larger, so the files area starts wider than the details panel; the
		// resize listener then replaces these weights.
		sashForm_1.setWeights(new int[] { 400, 150 });

		detailComponent = new DetailComponent(holderDetails, SWT.NONE);

		tabFolder_2.setSelection(0);

		Composite holder = new Composite(tabFolderNavigation, SWT.NONE);
		tbtmLeftpanel.setControl(holder);
		holder.setLayout(new FillLayout(SWT.NONE));
		treeComponent = new FolderTreeComponent(holder, SWT.NONE);

		// The command line and the status row are added after compositeFiles to the one-column
		// grid, so they stack beneath the files area in that order.
		compositeCommandLine = new Composite(compositeFilesMain, SWT.NONE);
		GridLayout gl_compositeCommandLine = new GridLayout(2, false);
		gl_compositeCommandLine.horizontalSpacing = 0;
		gl_compositeCommandLine.verticalSpacing = 0;
		gl_compositeCommandLine.marginWidth = 0;
		gl_compositeCommandLine.marginHeight = 0;
		compositeCommandLine.setLayout(gl_compositeCommandLine);
		GridData gd_compositeCommandLine = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_compositeCommandLine.minimumHeight = 23;
		compositeCommandLine.setLayoutData(gd_compositeCommandLine);

		pathLabel = new Label(compositeCommandLine, SWT.FLAT);
		// Grabs spare width and aligns right, so the path prompt sits directly against the command
		// text box.
		pathLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));

		cmdText = new Text(compositeCommandLine, SWT.NONE);
		cmdText.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// Only the main Enter key runs the command. The keypad Enter key reports a
				// different code and does not trigger it.
				if (e.keyCode == SWT.CR) {
					String commandText = cmdText.getText();
					// The command runs in currentPath, which updatePathLabel last stored.
					openComandWindow(commandText);
				}
			}

		});
		GridData gd_cmdText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_cmdText.widthHint = 500;
		cmdText.setLayoutData(gd_cmdText);
		cmdText.setText("");

		compositeStatus = new Composite(compositeFilesMain, SWT.NONE);
		// Eight columns hold the eight F-key labels in a single row.
		GridLayout gl_compositeStatus = new GridLayout(8, false);
		gl_compositeStatus.horizontalSpacing = 2;
		gl_compositeStatus.verticalSpacing = 0;
		gl_compositeStatus.marginWidth = 0;
		gl_compositeStatus.marginHeight = 0;
		compositeStatus.setLayout(gl_compositeStatus);
		GridData gd_compositeStatus = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_compositeStatus.minimumHeight = 22;
		gd_compositeStatus.heightHint = 22;
		compositeStatus.setLayoutData(gd_compositeStatus);

		lblPack = new Label(compositeStatus, SWT.CENTER);
		lblPack.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// A click on a label sends the same action as its function key, through
				// executeFAction to the active grid.
				executeFAction(EKeyAction.F1);
			}
		});
		// Uses the same values createStatusLabelGridData returns for the other labels.
		GridData gd_lblButtons = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_lblButtons.verticalIndent = 3;
		gd_lblButtons.heightHint = 19;
		lblPack.setLayoutData(gd_lblButtons);
		lblPack.setText("F1 Pack [P]");

		lblUnPack = new Label(compositeStatus, SWT.CENTER);
		lblUnPack.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				executeFAction(EKeyAction.F2);
			}
		});
		lblUnPack.setLayoutData(createStatusLabelGridData());
		lblUnPack.setText("F2 Unpack [U]");

		lblView = new Label(compositeStatus, SWT.CENTER);
		lblView.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				executeFAction(EKeyAction.F3);
			}
		});
		lblView.setLayoutData(createStatusLabelGridData());
		lblView.setText("F3 View [V]");

		lblEdit = new Label(compositeStatus, SWT.CENTER);
		lblEdit.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				executeFAction(EKeyAction.F4);
			}
		});
		lblEdit.setLayoutData(createStatusLabelGridData());
		lblEdit.setText("F4 Edit [E]");

		lblNewFolder = new Label(compositeStatus, SWT.CENTER);
		lblNewFolder.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				executeFAction(EKeyAction.F7);
			}
		});
		lblNewFolder.setLayoutData(createStatusLabelGridData());
		lblNewFolder.setText("F7 New Folder [N]");

		lblDelete = new Label(compositeStatus, SWT.CENTER);
		lblDelete.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				executeFAction(EKeyAction.F8);
			}
		});
		lblDelete.setLayoutData(createStatusLabelGridData());
		lblDelete.setText("F8 Delete");

		lblSearch = new Label(compositeStatus, SWT.CENTER);
		lblSearch.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				executeFAction(EKeyAction.F9);
			}
		});
		lblSearch.setLayoutData(createStatusLabelGridData());
		lblSearch.setText("F9 Search [S]");

		lblMetadata = new Label(compositeStatus, SWT.CENTER);
		lblMetadata.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				executeFAction(EKeyAction.F10);
			}
		});
		lblMetadata.setLayoutData(createStatusLabelGridData());
		lblMetadata.setText("F10 Metadata [T]");

		// Runs only after every label and detailComponent exist, since it sets colours on each of
		// them.
		updateStyleView();
		compositeMain.layout();

		initialTabConfigurer();
	}

	/**
	 * Returns a new GridData on each call, because SWT layout data instances are not meant to be
	 * shared between controls.
	 */
	private GridData createStatusLabelGridData() {
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd.verticalIndent = 3;
		gd.heightHint = 19;
		return gd;
	}

	/**
	 * Does nothing until a grid has become active. Any exception the grid throws is logged, so a
	 * failing action does not escape into the mouse listener.
	 */
	private void executeFAction(EKeyAction faction) {
		try {
			if (activeControl != null) {
				activeControl.executeFAction(faction);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * This method act as configurer for tabs which are open when
	 * FileFreakWindow is initialized. Opens the tabs stored in the
	 * configuration, or a default tab when none are stored.
	 * 
	 * @variable cpdb open tabtreefolder list from configuration
	 */
	private void initialTabConfigurer() {
		try {
			FFConfigParamDb cpdb = FileFreakConfigurer.getInstance().configParamDb;

			// With nothing saved, creates the default tab, which has no close button because its
			// name equals defaultTabName, and then points it at the first root directory.
			if (cpdb == null || (cpdb != null && cpdb.openTabTreeFolder.size() == 0)) {
				String key = addTabFolder(defaultTabName, null, null);
				tabFolderFilesView.setSelection(0);

				initConfigurer(key);

			} else {

				// Tab folder and VDesk
				List<String[]> folderTabs = cpdb.openTabTreeFolder;
				// Each saved entry is {name, folder, type, mode} and must have all four elements.
				// Entries whose type matches neither tab string are skipped.
				for (String[] fTab : folderTabs) {
					String tabName = fTab[0];
					String openFolder = fTab[1];
					String tabType = fTab[2];
					String mode = fTab[3];
					if (tabType.equals(folderTabString)) {
						addTabFolder(tabName, openFolder, mode);
					} else if (tabType.equals(vDeskTabString)) {
						addNewTabVDesk(tabName);
					}
				}
				// For example, with a saved index of 4 and three restored tabs, 4 < 3 fails, so
				// the first tab is selected.
				int folderTabIndex = cpdb.treeFolderIndex;

				// After restoring, the saved tab is selected, or the first when it is gone.
				tabFolderFilesView.setSelection(folderTabIndex < tabFolderFilesView.getItemCount() ? folderTabIndex : 0);
				// setSelection sends no selection event, so the tab's component is activated here.
				handleTabSelectionChange(tabFolderFilesView.getSelection().getData().toString());
			}

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * This method initialize FFconfigurer folder
	 * 
	 * @variable key folder key
	 * @variable disks root path of disk
	 * 
	 */
	private void initConfigurer(String key) {
		try {
			// Sets the shared active folder view directly, because no selection event fires for
			// the default tab. If there are no root directories, the view keeps whatever folder
			// addTabFolder opened.
			FileFreakConfigurer.getInstance().activeFolderView = FileFreakConfigurer.getInstance().componentFolderMap
					.get(key);

			// Root disks
			ArrayList<LestFileAdapter> disks = LestFile.getInstance().getRootDirectories();

			if (disks.size() > 0) {
				LestFileAdapter lfa = disks.get(0);
				FileFreakConfigurer.getInstance().activeFolderView.setupFolder(lfa);
				FileFreakConfigurer.getInstance().activeFolderView.setGridFocus(true);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	private final Composite compositeMain;
	private final Composite compositeFilesMain;
	private final Composite compositeFiles;
	private final Composite compositeFLeft;
	private final Composite compositeFRight;
	private final Composite compositeDetails;
	private final SashForm sashForm_1;
	private final SashForm sashForm_2;
	private final Composite compositeStatus;
	/**
	 * Starts false while compositeDetails is created visible. The two agree once setupPanelView or
	 * showDetailsPanel runs.
	 */
	public boolean showDetails = false;
	private final Composite compositeCommandLine;

	private final Label pathLabel;
	private final CTabFolder tabFolderNavigation;
	public CTabFolder tabFolderFilesView;
	private final CTabFolder tabFolder_2;
	private final FolderTreeComponent treeComponent;
	private FolderUniqueComponent viewComponent;
	private final DetailComponent detailComponent;
	private int oldWeight;
	/**
	 * Pixel widths that the resize listeners aim for: navigation on the left of the files area,
	 * and the details panel on the right of the main sash.
	 */
	private final int leftWidth = 300;
	private final int rightWidth = 320;
	/**
	 * Receives F-key and toolbar actions. Set by setActiveControl or by handleTabSelectionChange,
	 * and null until one of them runs.
	 */
	private IUpdateInterface activeControl;

	/**
	 * Working directory handed to the command window; null until updatePathLabel is first called.
	 */
	private String currentPath;
	private final Text cmdText;
	private final String defaultTabName = "ViewPanel";

	/**
	 * Joins the tab name, the creation time in milliseconds and the tab type into a key. For
	 * example, "Docs", 1000 and FOLDER_TAB give "Docs%*-*%1000%*-*%FOLDER_TAB".
	 */
	public final String separator = "%*-*%";
	/**
	 * Used as the key suffix and compared against the type field of saved tab entries.
	 */
	public final String folderTabString = "FOLDER_TAB";
	public final String vDeskTabString = "VDESK_TAB";

	private Label lblPack;
	private Label lblUnPack;
	private Label lblView;
	private Label lblEdit;
	private Label lblCopy;
	private Label lblMove;
	private Label lblNewFolder;
	private Label lblDelete;
	private Label lblSearch;
	private Label lblMetadata;

	@Override
	public void showDetailsPanel() {
		showDetails = !showDetails;
		compositeDetails.setVisible(showDetails);
		refreshForm();
	}

	@Override
	public void showConsolePanel() {
	}

	/**
	 * Lays out both sashes and then the shell, so the space of a hidden details panel is handed
	 * back to the files area.
	 */
	private void refreshForm() {
		sashForm_1.layout();
		sashForm_2.layout();

		this.getShell().layout();

	}

	@Override
	public void setupPanelView() {
		compositeDetails.setVisible(showDetails);
		refreshForm();
	}

	@Override
	public void layoutComponent() {

	}

	@Override
	public void updateDetailsPanel(List<LestFileAdapter> fileList, LestFileAdapter focusedFile) {
		if (showDetails) {
			detailComponent.updateDetails(fileList, focusedFile);
		}
	}

	@Override
	public void updatePathLabel(String pathString) {
		currentPath = pathString;
		pathLabel.setText(pathString + "> ");
		compositeCommandLine.layout();

	}

	@Override
	public void showTab(int leftRight, EControlSide side) {
		if (side == EControlSide.SIDE_NONE) {

			int tabindex = tabFolderFilesView.getSelectionIndex();
			if (leftRight == 1) {

				if (tabFolderFilesView.getItemCount() > tabindex + 1) {
					tabFolderFilesView.setSelection(tabindex + 1);

					String tabKey = tabFolderFilesView.getSelection().getData().toString();
					handleTabSelectionChange(tabKey);
				}

			} else if (leftRight == -1) {
				if (tabindex > 0) {
					tabFolderFilesView.setSelection(tabindex - 1);

					String tabKey = tabFolderFilesView.getSelection().getData().toString();
					handleTabSelectionChange(tabKey);
				}
			}
		}
	}

	@Override
	public int getPanelIdentifier() {
		// Fixed identifier that this panel reports through IPanelModeInterface.
		return 2;
	}

	public IUpdateInterface getActiveControl() {
		return activeControl;
	}

	@Override
	public void setActiveControl(IUpdateInterface activeControl) {
		this.activeControl = activeControl;
		FileFreakConfigurer.getInstance().activeFolderView = activeControl.getParentUniqueComponent();

		LestLogger.getInstance().writeLog("WC Set Active control -> ControlId: " + this.activeControl.getComponentInstanceId());
	}

	/**
	 * Reads the text box again instead of using the argument, and passes it with currentPath to
	 * the platform's native support.
	 */
	private void openComandWindow(String command) {
		try {
			String commandText = cmdText.getText();
			FileFreakConfigurer.getInstance().getNativeSupport().openComandWindow(commandText, currentPath);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Opening tabs is handled here. For NEW_TAB_VDESK, folder carries the desktop name. Every
	 * other action goes to the active grid and is dropped when there is none.
	 */
	public void executeToolbarAction(EToolbarAction tbaction, String folder) {
		try {

			if (tbaction == EToolbarAction.NEW_TAB_FOLDER) {
				if (folder != null) {
					addNewTabFolder(folder);
				} else {
					addNewTabFolder();
				}
			} else if (tbaction == EToolbarAction.NEW_TAB_VDESK) {
				addNewTabVDesk(folder);
			} else if (activeControl != null) {
				activeControl.executeToolbarAction(tbaction, folder);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * This method add tab folder according to selection in SWT new folder
	 * dialog.
	 */
	private void addNewTabFolder() {
		try {

			int count = tabFolderFilesView.getItemCount();

			String defaultName = "ViewPanel_" + count;

			// Setup new name dialog
			FileActionNewFolderDialog nameDialog = new FileActionNewFolderDialog(tabFolderFilesView.getShell(), SWT.OK, defaultName,
					"Enter the new tab name");

			if ((Integer) nameDialog.open() == SWT.OK) {

				// New tab name
				defaultName = nameDialog.folderName;

				String key = addTabFolder(defaultName, null, null);

				count = tabFolderFilesView.getItemCount();
				changeTabSelection(tabFolderFilesView, count - 1);

				ArrayList<LestFileAdapter> disks = LestFile.getInstance().getRootDirectories();

				if (disks.size() > 0) {
					LestFileAdapter lfa = disks.get(0);

					// Folder view component setup
					FolderUniqueComponent leftFilesComponent = FileFreakConfigurer.getInstance().componentFolderMap.get(key);
					leftFilesComponent.setupFolder(lfa);
					leftFilesComponent.setGridFocus(true);
				}
				handleTabSelectionChange(key);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * This method adds new tab folder with name that is last part of the path
	 * 
	 * @param path
	 *            folder opened in the new tab
	 * 
	 * @variable defaultName String that is parsed from path as last argument
	 *           after last slash
	 * @variable key String used as folder key
	 * 
	 */
	private void addNewTabFolder(String path) {
		try {
			// Takes the text after the last slash or backslash, so "C:\Users\Docs" gives "Docs". A
			// path that ends in a separator, such as "C:\", gives an empty name.
			String defaultName = path.substring(path.replace("\\", "/").lastIndexOf("/") + 1);

			// Opens the folder in MODE-1, the table view.
			String key = addTabFolder(defaultName, path, "MODE-1");

			int count = tabFolderFilesView.getItemCount();
			changeTabSelection(tabFolderFilesView, count - 1);

			// The returned list is not used here.
			LestFile.getInstance().getRootDirectories();
			FolderUniqueComponent leftFilesComponent = FileFreakConfigurer.getInstance().componentFolderMap.get(key);
			leftFilesComponent.setGridFocus(true);
			handleTabSelectionChange(key);

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * This method adds tab in folder tab
	 * 
	 * @param tabName
	 *            name of the tab
	 * @param openFolder
	 *            folder opened in the new tab, the system drive when null or
	 *            blank
	 * @param mode
	 *            view mode (MODE-1 table, MODE-2 gallery, MODE-3 preview)
	 * 
	 * @variable res String key for new added tab in folder
	 * 
	 */
	private String addTabFolder(String tabName, String openFolder, String mode) {
		// Returns the new tab's key, or null if a step fails before the key is stored. The key is
		// stored in the map before any folder is opened, so a later failure still returns the key
		// of a registered tab. Keys are unique per millisecond as long as tab names differ.
		String res = null;
		try {

			// Left Panel setup
			CTabItem tbtmLeftpanel = new CTabItem(tabFolderFilesView, SWT.NONE);
			tbtmLeftpanel.setText(tabName);
			tbtmLeftpanel.setImage(LestImageHelper.getInstance().getFolderImage());
			// Shows the close button on every tab except the one named defaultTabName.
			tbtmLeftpanel.setShowClose(!tabName.equals(defaultTabName) == true ? true : false);

			Date now = new Date();
			String key = tabName + separator + now.getTime() + separator + folderTabString;
			tbtmLeftpanel.setData(key);

			// Setup holder
			Composite holderLeft = new Composite(tabFolderFilesView, SWT.NONE);

			tbtmLeftpanel.setControl(holderLeft);
			holderLeft.setLayout(new FillLayout(SWT.HORIZONTAL));

			// Files component setup
			FolderUniqueComponent leftFilesComponent = new FolderUniqueComponent(holderLeft, SWT.NONE,
					EGridComponentRole.ROLE_FOLDER_VIEW, EControlSide.SIDE_NONE, this);
			leftFilesComponent.tabName = tabName;

			HashMap<String, FolderUniqueComponent> fmap = FileFreakConfigurer.getInstance().componentFolderMap;
			fmap.put(key, leftFilesComponent);

			res = key;

			// SystemDrive is an environment variable. Where it is unset, openFolder stays null and
			// the component is left without a folder.
			if (openFolder == null || (openFolder != null && openFolder.trim().isEmpty())) {
				openFolder = System.getenv("SystemDrive");
			}

			if (openFolder != null) {

				// With NOFOLLOW_LINKS a symbolic link counts as existing even when its target does
				// not. A missing folder falls back to SystemDrive, or where that is unset to the
				// first root directory.
				if (!Files.exists(Paths.get(openFolder), LinkOption.NOFOLLOW_LINKS)) {
					openFolder = System.getenv("SystemDrive");
					if (openFolder == null) {
						openFolder = LestFile.getInstance().getRootDirectories().get(0).getPath();
					}
				}

				// Whether hidden files are listed comes from the configuration, read when the tab
				// is created.
				Path file = Paths.get(openFolder);
				LestFileAdapter lfa = LestFile.getInstance().getLestFileForPath(file,
						FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);

				leftFilesComponent.setupFolder(lfa);
			}

			// A null or unknown mode leaves the component in the view it starts with.
			if (mode != null) {

				if (mode.equals("MODE-1")) {

					leftFilesComponent.switchViewTable();
				} else if (mode.equals("MODE-2")) {
					leftFilesComponent.switchViewGallery();
				} else if (mode.equals("MODE-3")) {
					leftFilesComponent.switchViewPreview();

				}
			}

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return res;
	}

	/**
	 * This method adds new tab which is virtual desktop, or selects the
	 * existing tab with the same name
	 * 
	 * @variable vdName String virtual desktop name
	 * 
	 */
	private void addNewTabVDesk(String vdName) {
		// Matches by visible tab text, so a folder tab with the same name also counts. An existing
		// tab is only selected, and no component is activated, since virtual desktop tabs have no
		// map entry.
		try {
			int index = -1;
			CTabItem[] tabItems = tabFolderFilesView.getItems();
			for (int i = 0; i < tabItems.length; i++) {
				if (tabItems[i].getText().equals(vdName)) {
					index = i;
					break;
				}
			}

			if (index != -1) {
				tabFolderFilesView.setSelection(index);
				return;
			}

			CTabItem tbtmLeftpanel = new CTabItem(tabFolderFilesView, SWT.NONE);
			tbtmLeftpanel.setText(vdName);
			// The stream is closed as soon as the image is built. Each tab owns its own image,
			// which is disposed along with the tab item.
			try (InputStream imageStream = this.getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_VIRTUAL_DESKTOP)) {
				final Image vdImage = new Image(this.getDisplay(), imageStream);
				tbtmLeftpanel.setImage(vdImage);
				tbtmLeftpanel.addListener(SWT.Dispose, new Listener() {
					public void handleEvent(Event event) {
						vdImage.dispose();
					}
				});
			}

			Date now = new Date();
			String key = vdName + separator + now.getTime() + separator + vDeskTabString;
			tbtmLeftpanel.setData(key);
			tbtmLeftpanel.setShowClose(true);

			// Setup holder
			Composite holderLeft = new Composite(tabFolderFilesView, SWT.NONE);

			tbtmLeftpanel.setControl(holderLeft);
			holderLeft.setLayout(new FillLayout(SWT.HORIZONTAL));

			new VDeskHolder(holderLeft, SWT.NONE, vdName);

			// Selecting the new tab leaves activeControl unchanged, because no folder component
			// belongs to this tab.
			tabFolderFilesView.setSelection(tabFolderFilesView.getItemCount() - 1);

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Matches the active view's tab name against tab text and selects the first match only. The
	 * selection sends no event, so activeControl is not changed.
	 */
	public void focusActiveFolderView() {
		try {

			String activeTabName = FileFreakConfigurer.getInstance().activeFolderView.tabName;

			int index = -1;
			CTabItem[] tabItems = tabFolderFilesView.getItems();
			for (int i = 0; i < tabItems.length; i++) {
				if (tabItems[i].getText().equals(activeTabName)) {
					index = i;
					break;
				}
			}

			if (index != -1) {
				tabFolderFilesView.setSelection(index);
			}

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Posts the selection to run later on the UI thread, after the caller returns. Callers that
	 * need the tab active right away must call handleTabSelectionChange themselves.
	 */
	private void changeTabSelection(final CTabFolder tabFolder, final int selection) {
		try {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					try {
						tabFolder.setSelection(selection);
					} catch (Exception err) {
						LestLogger.getInstance().writeLog(err);
					}
				}
			});
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Stops the component's gallery, preview and watch service before its map entry is removed.
	 * Once the entry is gone, these can no longer be reached through its key.
	 */
	private void handleCloseTabAction(String tabKey) {
		try {
			HashMap<String, FolderUniqueComponent> fmap = FileFreakConfigurer.getInstance().componentFolderMap;
			if (fmap.containsKey(tabKey)) {
				FolderUniqueComponent fuc = fmap.get(tabKey);
				fuc.stopGalleryAndPreview();
				fuc.stopWatchService();
				fmap.remove(tabKey);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Clears focus on every folder-view component in the shared map and then sets it on the
	 * selected one, so at most one folder-view grid keeps focus. Components with other roles are
	 * left alone. An unknown key, such as a virtual desktop key, changes nothing.
	 */
	private void handleTabSelectionChange(String tabKey) {
		try {
			HashMap<String, FolderUniqueComponent> fmap = FileFreakConfigurer.getInstance().componentFolderMap;
			if (fmap.containsKey(tabKey)) {
				FolderUniqueComponent parentComponent = fmap.get(tabKey);

				FileFreakConfigurer.getInstance().activeFolderView = parentComponent;
				activeControl = parentComponent.getGrid();

				List<FolderUniqueComponent> components = new ArrayList<>(fmap.values());
				for (FolderUniqueComponent fcomp : components) {
					if (fcomp.getComponentRole() == EGridComponentRole.ROLE_FOLDER_VIEW) {
						fcomp.setGridFocus(false);

					}
				}
				parentComponent.setGridFocus(true);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Applies the current FFStyleParams colours to every widget and to the detail component, then
	 * lays out the three tab folders. It can be called again after a style change. An exception
	 * ends the styling and is ignored.
	 */
	public void updateStyleView() {
		try {

			compositeMain.setBackground(FFStyleParams.getInstance().getStatusLinesColor());
			compositeMain.setForeground(FFStyleParams.getInstance().getTableForegroundColor());

			sashForm_1.setBackground(FFStyleParams.getInstance().getStatusLinesColor());

			compositeFilesMain.setBackground(FFStyleParams.getInstance().getStatusLinesColor());
			compositeFilesMain.setForeground(FFStyleParams.getInstance().getTableForegroundColor());

			compositeFiles.setBackground(FFStyleParams.getInstance().getStatusLinesColor());
			compositeFiles.setForeground(FFStyleParams.getInstance().getTableForegroundColor());

			sashForm_2.setBackground(FFStyleParams.getInstance().getStatusLinesColor());

			compositeFLeft.setBackground(FFStyleParams.getInstance().getStatusLinesColor());
			compositeFLeft.setForeground(FFStyleParams.getInstance().getTableForegroundColor());

			tabFolderNavigation.setBackground(FFStyleParams.getInstance().getPanelBackColor());
			tabFolderNavigation.setSelectionBackground(FFStyleParams.getInstance().getPanelBackColor());
			tabFolderNavigation.setSelectionForeground(FFStyleParams.getInstance().getTableForegroundColor());
			tabFolderNavigation.setForeground(FFStyleParams.getInstance().getTableForegroundColor());

			compositeFRight.setBackground(FFStyleParams.getInstance().getStatusLinesColor());
			compositeFRight.setForeground(FFStyleParams.getInstance().getTableForegroundColor());

			tabFolderFilesView.setBackground(FFStyleParams.getInstance().getPanelBackColor());
			tabFolderFilesView.setSelectionBackground(FFStyleParams.getInstance().getTableBackgroundColor());
			tabFolderFilesView.setSelectionForeground(FFStyleParams.getInstance().getTableForegroundColor());
			tabFolderFilesView.setForeground(FFStyleParams.getInstance().getTableForegroundColor());

			tabFolder_2.setSelectionBackground(FFStyleParams.getInstance().getPanelBackColor());
			tabFolder_2.setSelectionForeground(FFStyleParams.getInstance().getExplorerBackgroundColor());
			tabFolder_2.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			tabFolder_2.setSelectionForeground(FFStyleParams.getInstance().getTableForegroundColor());

			compositeCommandLine.setBackground(FFStyleParams.getInstance().getStatusLinesColor());
			pathLabel.setBackground(FFStyleParams.getInstance().getStatusLinesColor());
			pathLabel.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			cmdText.setBackground(FFStyleParams.getInstance().getTableBackgroundColor());
			cmdText.setForeground(FFStyleParams.getInstance().getTableForegroundColor());

			compositeStatus.setBackground(FFStyleParams.getInstance().getPanelBackColor());
			compositeStatus.setForeground(FFStyleParams.getInstance().getTableForegroundColor());

			compositeDetails.setBackground(FFStyleParams.getInstance().getPanelBackColor());
			compositeDetails.setForeground(FFStyleParams.getInstance().getTableForegroundColor());

			lblPack.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblPack.setBackground(FFStyleParams.getInstance().getTabsBackColor());

			lblUnPack.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblUnPack.setBackground(FFStyleParams.getInstance().getTabsBackColor());

			lblView.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblView.setBackground(FFStyleParams.getInstance().getTabsBackColor());

			lblEdit.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblEdit.setBackground(FFStyleParams.getInstance().getTabsBackColor());

			lblNewFolder.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblNewFolder.setBackground(FFStyleParams.getInstance().getTabsBackColor());

			lblDelete.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblDelete.setBackground(FFStyleParams.getInstance().getTabsBackColor());

			lblSearch.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblSearch.setBackground(FFStyleParams.getInstance().getTabsBackColor());

			lblMetadata.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblMetadata.setBackground(FFStyleParams.getInstance().getTabsBackColor());

			detailComponent.updateStyleView();

			tabFolderNavigation.layout();
			tabFolderFilesView.layout();
			tabFolder_2.layout();

		} catch (Exception e) {
		}
	}

	/**
	 * Adds one item per recent entry to the given menu without clearing items already there. The
	 * item text is the path, which is read back on selection and sent as NAVIGATION_FOLDER to the
	 * active grid.
	 */
	public void getToolbarRecentMenu(Menu menu) {
		LinkedList<LestFileAdapter> recentList = FileFreakConfigurer.getInstance().getRecentSelected();
		for (LestFileAdapter lfa : recentList) {
			MenuItem mi = new MenuItem(menu, SWT.NONE);
			mi.setText(lfa.getPath());
			mi.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent event) {
				}

				@Override
				public void widgetSelected(SelectionEvent event) {
					String folder = ((MenuItem) event.widget).getText();
					executeToolbarAction(EToolbarAction.NAVIGATION_FOLDER, folder);
				}
			});
		}
	}

}
