/*
 * Builds and runs a modal settings window. A tree on the left switches a StackLayout between seven
 * pages: database maintenance, display options, themes, individual colours, fonts, thumbnail and
 * face-detection options, and folder scan jobs. open() builds every widget and centres the shell
 * over the active shell. It then copies current values into the widgets from three sources (the
 * FFConfigParamDb passed in, the FileFreakConfigurer singleton's settings and FFStyleParams) and
 * runs a local event loop until the shell is disposed. Each page's Apply button writes widget
 * state back into those objects and asks the configurer to refresh the main view. Database actions
 * go through the LestEntityDb singleton; shrink and delete run on a worker thread that posts its
 * progress dialog to the UI thread. Scan-table rows follow the order of the application's
 * fileScanList, so a selection index is used directly as a list index.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FFConfigParamDb;
import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.FolderScanData;
import com.calnovia.filefreak.LestBackWorkerFile;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.model.LestImageAdapter;
import com.calnovia.filefreak.utils.CompressConfig;
import com.calnovia.filefreak.utils.ECompressionType;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.utils.LestRestClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Widget references are kept as fields so that prepareDialog, the prepareConfig methods and the
 * listeners can reach them after createContents has returned. Every such field stays null until
 * open() has built the contents.
 */
public class ApplicationConfigDialog extends Dialog {

	/**
	 * Stays null unless the Close button sets it to SWT.OK. Closing with the title-bar button
	 * leaves it null, and open() returns whatever it holds once the shell is disposed.
	 */
	protected Object result;
	/**
	 * Created anew by createContents on each call to open(). It is the parent of every nested
	 * dialog and message box opened from this class.
	 */
	protected Shell shlFileFalconConfiguration;

	private Button btnShowHiddenFiles;
	private Button btnShowRowNumber;
	private Button btnShowTableLines;

	private Button btnOpenImagesIn;

	private Button btnOpenFileFalcon;
	private Button btnMinimizeApplicationIn;

	/**
	 * Parent of all seven page composites; the StackLayout shows only its topControl, and the tree
	 * listener swaps that control and calls layout() so the new page is drawn.
	 */
	private Composite compositeView;
	private StackLayout stackLayout;

	private Composite compositeGeneral;
	private Composite compositeDisplay;
	private Composite compositeThemes;
	private Composite compositeColors;
	private Composite compositeFonts;
	private Composite compositeThumbnails;
	private Composite compositeDiskScan;

	/**
	 * Radio buttons in one group, so SWT keeps at most one of them selected. prepareConfigImage
	 * maps the selected button to 200, 150, 100 or 50, and prepareDialog maps the stored value
	 * back to a button.
	 */
	private Button button200;
	private Button button150;
	private Button button50;
	private Button button100;

	/**
	 * Each label's own font carries the user's choice: openFontDialog sets it, and the font Apply
	 * button reads it back with getFont().
	 */
	private Label lblFont1;
	private Label lblFont2;
	private Label lblFont3;

	private Label lblThemeScreenshot;

	/**
	 * Fonts read from FFStyleParams in prepareDialog and passed to openFontDialog as the starting
	 * font of the chooser; openFontDialog does not write back into these fields.
	 */
	private Font fontSide;
	private Font fontExplorer;
	private Font fontGallery;

	/**
	 * Settings object supplied by the caller and returned by getConfigParams. The prepareConfig
	 * methods replace it with a new FFConfigParamDb only when it is null.
	 */
	private FFConfigParamDb configParamDb;

	/**
	 * Database statistics, one row per entity class; each row's data is that class.
	 */
	private Table table;
	/**
	 * Scan jobs; row i always corresponds to entry i of the application's fileScanList, because
	 * setupDataScanFolders2 adds rows in list order.
	 */
	private Table table_1;

	/**
	 * Colour swatches: each label's background is the chosen colour. prepareDialog sets it from
	 * FFStyleParams, a mouse click changes it through openColorDialog, and prepareConfigColors
	 * reads it back.
	 */
	private Label lblTableBckColor;
	private Label lblTableForeColor;
	private Label lblTableSelBckColor;
	private Label lblSelForeColor;
	private Label lblTableFocBckColor;
	private Label lblTableFocForeColor;

	private Label lblGalBckColor;
	private Label lblGalForeColor;
	private Label lblGalSelBckColor;
	private Label lblGalSelForeColor;
	private Label lblGalFocBckColor;
	private Label lblGalFocForeColor;

	/**
	 * Theme radios. Selecting one only previews it; the theme Apply button turns the selected
	 * radio into theme number 1 to 4.
	 */
	private Button btnDefaultTheme;
	private Button btnLightThemedefault;
	private Button btnDarkTheme;
	private Button btnRetroTheme;

	private Button btnStartScan;

	/**
	 * Shows the name of the statistics row last selected, so the user can see what Clear Table
	 * will empty.
	 */
	private Label lblSelectedTable;
	/**
	 * Entity class stored as data on the selected statistics row and passed to deleteDbTable by
	 * clearSelectedTable; it stays null until a row has been selected.
	 */
	private Class selectedTable;

	/**
	 * Tags stored as data on each tree item; the tree listener compares against them to pick the
	 * page. GENERAL is the item labelled Database.
	 */
	enum PrefType {
		GENERAL, DISPLAY, THEMES, COLORS, FONTS, THUMBNAILS, DISKSCAN
	}

	public boolean scanAdded = false;
	/**
	 * Written by setupDataScanFolders to match the scan state it displays.
	 */
	private boolean scanInProgress = false;
	private long scanClickedTime = 0;
	private Button btnFaceDetection;
	private Button btnFaceFrame;
	private Button btnFaceName;
	private Button btnFaceAddTag;
	private Button btnRemoveMetadataFor;
	/**
	 * preFaceDetection is the face detection flag read in the last prepareDialog call;
	 * postFaceDetection is the checkbox value when Apply is pressed. prepareConfigImage compares
	 * the two to decide whether to start the face service or shut it down.
	 */
	private boolean preFaceDetection;
	private boolean postFaceDetection;
	private Label label_3;
	/**
	 * Computed once, when the class is loaded. DPI_SCALE divides the current horizontal DPI by the
	 * platform default reported by the native support; the int is promoted to float. For example,
	 * 120 over 96 gives 1.25, so the shell becomes 875 by 681 pixels (545 × 1.25 = 681.25,
	 * truncated by the int cast).
	 */
	public static final int DPI_CURRENT = Display.getDefault().getDPI().x;
	public static final float DPI_DEFAULT = FileFreakConfigurer.getInstance().getNativeSupport().getDefaultDpi();
	public static final float DPI_SCALE = DPI_CURRENT / DPI_DEFAULT;
	/**
	 * Progress dialog created by openInfoDialog on the UI thread and closed by closeInfoDialog;
	 * both run through asyncExec, so this field is only touched on the UI thread.
	 */
	private InfoProgressDialog messageProgress;

	/**
	 * Create the dialog.
	 */
	public ApplicationConfigDialog(Shell parent, int style, FFConfigParamDb configParamDb) {
		super(parent, style);
		// Only stores the settings object; no widgets exist until open() calls createContents.
		this.configParamDb = configParamDb;
		setText("SWT Dialog");
	}

	/**
	 * May return a new instance, if a prepareConfig method found the supplied object null and
	 * created one.
	 */
	public FFConfigParamDb getConfigParams() {
		return this.configParamDb;
	}

	/**
	 * Centres this dialog over whichever shell is active at the time. Example: an active shell at
	 * x=100 and 1200 wide, with this shell 700 wide, gives x = 100 + (1200 - 700) / 2 = 350; y is
	 * found the same way. Integer division drops any half pixel. With no active shell,
	 * getActiveShell returns null, the exception is logged and the default position stays.
	 */
	private void setupPosition() {
		try {
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = this.shlFileFalconConfiguration.getBounds();
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;
			shlFileFalconConfiguration.setLocation(x, y);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// createContents must run first: setupPosition reads the shell size it sets, and
		// prepareDialog writes into the widgets it creates.
		createContents();
		setupPosition();
		prepareDialog();
		shlFileFalconConfiguration.open();
		shlFileFalconConfiguration.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until the shell is disposed, dispatching events for all windows in the
		// meantime and sleeping when none are pending.
		while (!shlFileFalconConfiguration.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// APPLICATION_MODAL blocks input to the application's other windows while this one is
		// open. Width and height are scaled by DPI_SCALE so the fixed layout keeps its proportions
		// on high-DPI screens.
		shlFileFalconConfiguration = new Shell(getParent(), SWT.CLOSE | SWT.TITLE | SWT.APPLICATION_MODAL);
		shlFileFalconConfiguration.setSize((int) (700 * DPI_SCALE), (int) (545 * DPI_SCALE));
		shlFileFalconConfiguration.setText("Settings");
		// Two columns: the navigation tree on the left and the page area on the right. The button
		// row added later spans both columns.
		shlFileFalconConfiguration.setLayout(new GridLayout(2, false));
		shlFileFalconConfiguration.setImage(
				SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_preferences.png"));

		Composite compositeTree = new Composite(shlFileFalconConfiguration, SWT.NONE);
		compositeTree.setLayout(new GridLayout(1, false));
		GridData gd_compositeTree = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		// Fixed tree width, so the page area takes all the remaining horizontal space.
		gd_compositeTree.widthHint = 164;
		compositeTree.setLayoutData(gd_compositeTree);

		Tree tree = new Tree(compositeTree, SWT.BORDER);
		// Chooses the visible page from the PrefType stored on the clicked item. The Database page
		// also re-queries the table statistics each time it is shown, so the counts reflect recent
		// clears or shrinks.
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem ti = (TreeItem) e.item;
				if ((PrefType) ti.getData() == PrefType.GENERAL) {
					stackLayout.topControl = compositeGeneral;
					setupDatabaseStats();
				} else if ((PrefType) ti.getData() == PrefType.DISPLAY) {
					stackLayout.topControl = compositeDisplay;
				} else if ((PrefType) ti.getData() == PrefType.THEMES) {
					stackLayout.topControl = compositeThemes;
				} else if ((PrefType) ti.getData() == PrefType.COLORS) {
					stackLayout.topControl = compositeColors;
				} else if ((PrefType) ti.getData() == PrefType.FONTS) {
					stackLayout.topControl = compositeFonts;
				} else if ((PrefType) ti.getData() == PrefType.THUMBNAILS) {
					stackLayout.topControl = compositeThumbnails;
				} else if ((PrefType) ti.getData() == PrefType.DISKSCAN) {
					stackLayout.topControl = compositeDiskScan;
				}
				compositeView.layout();
			}
		});
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Items appear in this order whatever the enum order is; the listener relies only on each
		// item's data, not on its position.
		TreeItem trtmDisplay = new TreeItem(tree, SWT.NONE);
		trtmDisplay.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/computer_B.png"));
		trtmDisplay.setText("Display");
		trtmDisplay.setData(PrefType.DISPLAY);
		trtmDisplay.setExpanded(true);

		TreeItem trtmGeneral = new TreeItem(tree, SWT.NONE);
		trtmGeneral.setText("Database");
		trtmGeneral.setImage(
				SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/settings-database.png"));
		trtmGeneral.setData(PrefType.GENERAL);

		TreeItem trtmThemes = new TreeItem(tree, SWT.NONE);
		trtmThemes.setText("Themes");
		trtmThemes
				.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/settings-color_B.png"));
		trtmThemes.setData(PrefType.THEMES);

		TreeItem trtmColor = new TreeItem(tree, SWT.NONE);
		trtmColor.setText("Colors");
		trtmColor.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/settings-color.png"));
		trtmColor.setData(PrefType.COLORS);

		TreeItem trtmFonts = new TreeItem(tree, SWT.NONE);
		trtmFonts.setText("Fonts");
		trtmFonts.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/settings-font.png"));
		trtmFonts.setData(PrefType.FONTS);

		TreeItem trtmThumbnails = new TreeItem(tree, SWT.NONE);
		trtmThumbnails.setText("Images");
		trtmThumbnails.setImage(
				SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/toolicon_view_gallery.png"));
		trtmThumbnails.setData(PrefType.THUMBNAILS);
		trtmThumbnails.setExpanded(true);

		TreeItem trtmDiskScan = new TreeItem(tree, SWT.NONE);
		trtmDiskScan.setText("Disk Scan");
		trtmDiskScan.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/drive-harddisk.png"));
		trtmDiskScan.setData(PrefType.DISKSCAN);
		trtmDiskScan.setExpanded(true);

		compositeView = new Composite(shlFileFalconConfiguration, SWT.NONE);

		stackLayout = new StackLayout();
		compositeView.setLayout(stackLayout);
		compositeView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Database page: statistics table, refresh, clear of one table, then whole-database
		// shrink, delete, backup and restore.
		compositeGeneral = new Composite(compositeView, SWT.NONE);
		compositeGeneral.setLayout(new GridLayout(1, false));

		Label lblGeneral = new Label(compositeGeneral, SWT.NONE);
		lblGeneral.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblGeneral.setText("General");
		lblGeneral.setBackground(SWTResourceManager.getColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

		Label lblDatabase = new Label(compositeGeneral, SWT.NONE);
		lblDatabase.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		lblDatabase.setText("Database");

		table = new Table(compositeGeneral, SWT.BORDER | SWT.FULL_SELECTION);
		// Takes the first selected row: its name goes into the label and its entity class into
		// selectedTable, for use by Clear Table.
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem tilist[] = table.getSelection();
				if (tilist.length > 0) {
					lblSelectedTable.setText("Selected Table: " + tilist[0].getText(0));
					selectedTable = (Class) tilist[0].getData();
				}
			}
		});
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// minimumHeight keeps the statistics table at least 160 pixels tall when the page is
		// squeezed.
		gd_table.minimumHeight = 160;
		gd_table.heightHint = 153;
		table.setLayoutData(gd_table);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		Button btnRefresh = new Button(compositeGeneral, SWT.NONE);
		// Rebuilds the statistics rows on demand; any selection is lost, because the rows are
		// recreated.
		btnRefresh.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setupDatabaseStats();
			}
		});
		GridData gd_btnRefresh = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnRefresh.widthHint = 140;
		btnRefresh.setLayoutData(gd_btnRefresh);
		btnRefresh.setText("Refresh");
		btnRefresh.setImage(
				SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/img-edit-rotate-left.png"));

		// Empty label used as a vertical spacer in the one-column grid.
		new Label(compositeGeneral, SWT.NONE);

		Composite composite_2 = new Composite(compositeGeneral, SWT.NONE);
		RowLayout rl_composite_2 = new RowLayout(SWT.HORIZONTAL);
		rl_composite_2.center = true;
		composite_2.setLayout(rl_composite_2);
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Button btnClearTable = new Button(composite_2, SWT.NONE);
		btnClearTable.setLayoutData(new RowData(140, SWT.DEFAULT));
		// Asks for confirmation, then empties the table held in selectedTable.
		btnClearTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				clearSelectedTable();
			}
		});
		btnClearTable.setToolTipText("Delete just the data from selected table");
		btnClearTable.setText("Clear Table");
		btnClearTable
				.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/toolicon_remove.png"));

		lblSelectedTable = new Label(composite_2, SWT.NONE);
		lblSelectedTable.setLayoutData(new RowData(341, SWT.DEFAULT));
		lblSelectedTable.setText("Selected Table:");

		new Label(compositeGeneral, SWT.NONE);
		
		Composite composite_4 = new Composite(compositeGeneral, SWT.NONE);
		composite_4.setLayout(new GridLayout(2, false));
		composite_4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Button btnStart = new Button(composite_4, SWT.NONE);
		GridData gd_btnStart = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnStart.widthHint = 140;
		btnStart.setLayoutData(gd_btnStart);
		// Starts the confirm-then-shrink sequence, which runs off the UI thread.
		btnStart.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shringDatabase();
			}
		});
		btnStart.setText("Shrink Database");
		btnStart.setImage(
				SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/previewtool_zoom-fit.png"));

		Button btnDeleteDatabase = new Button(composite_4, SWT.NONE);
		GridData gd_btnDeleteDatabase = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnDeleteDatabase.widthHint = 140;
		btnDeleteDatabase.setLayoutData(gd_btnDeleteDatabase);
		btnDeleteDatabase.setToolTipText("Clear all data from database");
		// Starts the confirm-then-delete sequence, which runs off the UI thread.
		btnDeleteDatabase.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteDatabase();
			}
		});
		btnDeleteDatabase.setText("Delete Database");
		btnDeleteDatabase
				.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/actions-close.png"));
		
		Composite composite_3 = new Composite(compositeGeneral, SWT.NONE);
		composite_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite_3.setLayout(new GridLayout(2, false));

		Button btnBackupDatabase = new Button(composite_3, SWT.NONE);
		// Asks for a name and zips the database folder into the backup directory.
		btnBackupDatabase.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				backupDatabase();
			}
		});
		GridData gd_btnBackupDatabase = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnBackupDatabase.widthHint = 140;
		btnBackupDatabase.setLayoutData(gd_btnBackupDatabase);
		btnBackupDatabase.setText("Backup Database");
		btnBackupDatabase
				.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/img-edit-file-save.png"));

		Button btnRestoreDatabase = new Button(composite_3, SWT.NONE);
		// Delegates to the restore dialog.
		btnRestoreDatabase.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				restoreDatabase();
			}
		});
		GridData gd_btnRestoreDatabase = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnRestoreDatabase.widthHint = 140;
		btnRestoreDatabase.setLayoutData(gd_btnRestoreDatabase);
		btnRestoreDatabase.setText("Restore Database");
		btnRestoreDatabase
				.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/indexed16_icon.png"));
		new Label(compositeGeneral, SWT.NONE);

		compositeDisplay = new Composite(compositeView, SWT.NONE);
		GridLayout gl_compositeDisplay = new GridLayout(1, false);
		gl_compositeDisplay.verticalSpacing = 10;
		compositeDisplay.setLayout(gl_compositeDisplay);

		// Bottom row, spanning both shell columns, so the Close button sits below both the tree
		// and the pages.
		Composite compositeButtons = new Composite(shlFileFalconConfiguration, SWT.NONE);
		compositeButtons.setLayout(new GridLayout(1, false));
		compositeButtons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		compositeButtons.setBounds(0, 0, 64, 64);

		Composite compositeButtons2 = new Composite(compositeButtons, SWT.NONE);
		compositeButtons2.setLayout(new RowLayout(SWT.HORIZONTAL));
		compositeButtons2.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, true, false, 1, 1));

		Button btnOk = new Button(compositeButtons2, SWT.NONE);
		// Closing the shell disposes it, which ends the event loop in open(); result is set first
		// so open() returns SWT.OK.
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = SWT.OK;
				shlFileFalconConfiguration.close();
			}
		});
		btnOk.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnOk.setText("Close");

		// The Display page is shown first, which matches the first item in the tree.
		stackLayout.topControl = compositeDisplay;
		Label lblDisplay = new Label(compositeDisplay, SWT.NONE);
		lblDisplay.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblDisplay.setText("Display");
		lblDisplay.setBackground(SWTResourceManager.getColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

		new Label(compositeDisplay, SWT.NONE);

		btnShowHiddenFiles = new Button(compositeDisplay, SWT.CHECK);
		btnShowHiddenFiles.setText("Show hidden files");

		new Label(compositeDisplay, SWT.NONE);

		btnShowRowNumber = new Button(compositeDisplay, SWT.CHECK);
		btnShowRowNumber.setText("Show Row Number [Row Header]");

		btnShowTableLines = new Button(compositeDisplay, SWT.CHECK);
		btnShowTableLines.setText("Show Table Lines");

		new Label(compositeDisplay, SWT.NONE);

		btnOpenImagesIn = new Button(compositeDisplay, SWT.CHECK);
		// This default is overwritten by prepareDialog. The checkbox is stored inverted: checked
		// means openImagesInDefault is false.
		btnOpenImagesIn.setSelection(true);
		btnOpenImagesIn.setText("Open Images in " + "Northwind Files" + " Viewer by Default");

		btnOpenFileFalcon = new Button(compositeDisplay, SWT.CHECK);
		btnOpenFileFalcon.setSelection(true);
		btnOpenFileFalcon.setText("Open " + "Northwind Files" + " Viewer Maximized");

		btnMinimizeApplicationIn = new Button(compositeDisplay, SWT.CHECK);
		btnMinimizeApplicationIn.setText("Minimize application in to system tray on close button");

		btnRemoveMetadataFor = new Button(compositeDisplay, SWT.CHECK);
		btnRemoveMetadataFor.setText("Remove metadata for non-existing files");
		new Label(compositeDisplay, SWT.NONE);

		// Display-page Apply: writes the checkboxes into the settings and FFStyleParams before the
		// main view is asked to redraw, so the redraw sees the new values.
		Button btnChangeSettings = new Button(compositeDisplay, SWT.NONE);
		GridData gd_btnChangeSettings = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnChangeSettings.widthHint = 160;
		btnChangeSettings.setLayoutData(gd_btnChangeSettings);
		btnChangeSettings.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				prepareConfigDisplay();
				FileFreakConfigurer.getInstance().refreshView();
			}
		});
		btnChangeSettings.setText("Apply");
		btnChangeSettings
				.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/computer_B.png"));

		// Themes page: four radios preview a theme; the Apply button below applies it.
		compositeThemes = new Composite(compositeView, SWT.NONE);
		GridLayout gl_compositeThemes = new GridLayout(1, false);
		gl_compositeThemes.verticalSpacing = 10;
		compositeThemes.setLayout(gl_compositeThemes);

		Label label = new Label(compositeThemes, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setText("Themes");
		label.setBackground(SWTResourceManager.getColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

		Label lblChoosePredefinedTheme = new Label(compositeThemes, SWT.NONE);
		lblChoosePredefinedTheme.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		lblChoosePredefinedTheme.setText("Choose predefined theme and click on \"Apply\" to apply changes");

		Group group = new Group(compositeThemes, SWT.NONE);
		GridLayout gl_group = new GridLayout(1, false);
		gl_group.marginHeight = 0;
		group.setLayout(gl_group);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		btnDefaultTheme = new Button(group, SWT.RADIO);
		// The radio listeners only preview: they swap the screenshot and the description text, and
		// nothing is applied until Apply is pressed. Default and Light show the same screenshot
		// image.
		btnDefaultTheme.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				lblThemeScreenshot.setImage(
						SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/theme_light.png"));
				label_3.setText("Default theme has light color grids and dark color gallery view");
			}
		});
		btnDefaultTheme.setText("Default Theme");

		btnLightThemedefault = new Button(group, SWT.RADIO);
		btnLightThemedefault.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				lblThemeScreenshot.setImage(
						SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/theme_light.png"));
				label_3.setText("Light theme has light color grids and light color gallery view");
			}
		});
		btnLightThemedefault.setText("Light Theme");

		btnDarkTheme = new Button(group, SWT.RADIO);
		btnDarkTheme.setText("Dark Theme");
		btnDarkTheme.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				lblThemeScreenshot
						.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/theme_dark.png"));
				label_3.setText("Dark theme has dark color grids and dark color gallery view");
			}
		});

		btnRetroTheme = new Button(group, SWT.RADIO);
		btnRetroTheme.setText("Retro Theme");
		btnRetroTheme.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				lblThemeScreenshot
						.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/theme_retro.png"));
				label_3.setText("Retro theme has blue color grids and blue color gallery view");
			}
		});

		// Description line filled by the radio listeners; widthHint 400 keeps room for the longest
		// description.
		label_3 = new Label(compositeThemes, SWT.NONE);
		GridData gd_label_3 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_label_3.widthHint = 400;
		label_3.setLayoutData(gd_label_3);

		lblThemeScreenshot = new Label(compositeThemes, SWT.NONE);
		lblThemeScreenshot.setText("Theme Screenshot");
		lblThemeScreenshot
				.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/theme_light.png"));

		new Label(compositeThemes, SWT.NONE);

		Button btnNewButton = new Button(compositeThemes, SWT.NONE);
		GridData gd_btnNewButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnNewButton.widthHint = 140;
		btnNewButton.setLayoutData(gd_btnNewButton);
		// Applies the selected theme to both the table and the gallery styles. It records the
		// theme number (1 default, 2 light, 3 dark, 4 retro) in the configurer's settings and in
		// this dialog's settings. With no radio selected, no style changes, but the view is still
		// refreshed. prepareDialog then reloads the colour swatches and font labels from the new
		// style values.
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnDefaultTheme.getSelection()) {
					FFStyleParams.getInstance().setLightThemeTable();
					FFStyleParams.getInstance().setDarkThemeGallery();
					FileFreakConfigurer.getInstance().configParamDb.colorTheme = 1;
					configParamDb.colorTheme = 1;
				} else if (btnLightThemedefault.getSelection()) {
					FFStyleParams.getInstance().setLightThemeTable();
					FFStyleParams.getInstance().setLightThemeGallery();
					FileFreakConfigurer.getInstance().configParamDb.colorTheme = 2;
					configParamDb.colorTheme = 2;
				} else if (btnDarkTheme.getSelection()) {
					FFStyleParams.getInstance().setDarkThemeTable();
					FFStyleParams.getInstance().setDarkThemeGallery();
					FileFreakConfigurer.getInstance().configParamDb.colorTheme = 3;
					configParamDb.colorTheme = 3;
				} else if (btnRetroTheme.getSelection()) {
					FFStyleParams.getInstance().setRetroThemeTable();
					FFStyleParams.getInstance().setRetroThemeGallery();
					FileFreakConfigurer.getInstance().configParamDb.colorTheme = 4;
					configParamDb.colorTheme = 4;
				}
				FileFreakConfigurer.getInstance().refreshView();
				prepareDialog();
			}
		});
		btnNewButton.setText("Apply");
		btnNewButton
				.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/settings-color_B.png"));

		compositeColors = new Composite(compositeView, SWT.NONE);
		// Two columns: a caption on the left and its clickable swatch on the right, one pair per
		// row.
		GridLayout gl_compositeColors = new GridLayout(2, false);
		gl_compositeColors.verticalSpacing = 10;
		compositeColors.setLayout(gl_compositeColors);

		Label lblColors = new Label(compositeColors, SWT.NONE);
		lblColors.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblColors.setText("Colors");
		lblColors.setBackground(SWTResourceManager.getColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

		Label lblNewLabel_9 = new Label(compositeColors, SWT.NONE);
		lblNewLabel_9.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		lblNewLabel_9.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblNewLabel_9.setText("Choose individual color for UI element and click \"Apply\" to apply changes");

		// Two empty labels fill one blank row of the two-column grid, so the next caption starts
		// in the first column.
		new Label(compositeColors, SWT.NONE);
		new Label(compositeColors, SWT.NONE);

		Label lblTableBckgroundColor = new Label(compositeColors, SWT.NONE);
		lblTableBckgroundColor.setText("Table Background Color");

		lblTableBckColor = new Label(compositeColors, SWT.NONE);
		// Clicking a swatch opens the colour chooser, seeded with the swatch's current background;
		// the other swatches below use the same pattern.
		lblTableBckColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				openColorDialog(lblTableBckColor);
			}
		});
		lblTableBckColor.setText("COLOR");
		GridData gd_lblTableBckColor = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_lblTableBckColor.widthHint = 100;
		lblTableBckColor.setLayoutData(gd_lblTableBckColor);

		Label lblTableForegroundColor = new Label(compositeColors, SWT.NONE);
		lblTableForegroundColor.setText("Table Foreground Color");

		lblTableForeColor = new Label(compositeColors, SWT.NONE);
		lblTableForeColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblTableForeColor.setText("COLOR");
		lblTableForeColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				openColorDialog(lblTableForeColor);
			}
		});

		Label lblTableSelectionBackground = new Label(compositeColors, SWT.NONE);
		lblTableSelectionBackground.setText("Table Selection Background Color");

		lblTableSelBckColor = new Label(compositeColors, SWT.NONE);
		lblTableSelBckColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblTableSelBckColor.setText("COLOR");
		lblTableSelBckColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				openColorDialog(lblTableSelBckColor);
			}
		});

		Label lblTableSelectionForeground = new Label(compositeColors, SWT.NONE);
		lblTableSelectionForeground.setText("Table Selection Foreground Color");

		lblSelForeColor = new Label(compositeColors, SWT.NONE);
		lblSelForeColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblSelForeColor.setText("COLOR");
		lblSelForeColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				openColorDialog(lblSelForeColor);
			}
		});

		Label lblTableFocusedRow = new Label(compositeColors, SWT.NONE);
		lblTableFocusedRow.setText("Table Focused Row Background Color");

		lblTableFocBckColor = new Label(compositeColors, SWT.NONE);
		lblTableFocBckColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblTableFocBckColor.setText("COLOR");
		lblTableFocBckColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				openColorDialog(lblTableFocBckColor);
			}
		});

		Label lblTableFocusedRow_1 = new Label(compositeColors, SWT.NONE);
		lblTableFocusedRow_1.setText("Table Focused Row Foreground Color");

		lblTableFocForeColor = new Label(compositeColors, SWT.NONE);
		lblTableFocForeColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblTableFocForeColor.setText("COLOR");
		lblTableFocForeColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				openColorDialog(lblTableFocForeColor);
			}
		});

		Label lblGalleryBackgroundColor = new Label(compositeColors, SWT.NONE);
		lblGalleryBackgroundColor.setText("Gallery Background Color");

		lblGalBckColor = new Label(compositeColors, SWT.NONE);
		lblGalBckColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblGalBckColor.setText("COLOR");
		lblGalBckColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				openColorDialog(lblGalBckColor);
			}
		});

		Label lblGalleryForegroundColor = new Label(compositeColors, SWT.NONE);
		lblGalleryForegroundColor.setText("Gallery Foreground Color");

		lblGalForeColor = new Label(compositeColors, SWT.NONE);
		lblGalForeColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblGalForeColor.setText("COLOR");
		lblGalForeColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				openColorDialog(lblGalForeColor);
			}
		});

		Label lblNewLabel = new Label(compositeColors, SWT.NONE);
		lblNewLabel.setText("Gallery Selection Background Color");

		lblGalSelBckColor = new Label(compositeColors, SWT.NONE);
		lblGalSelBckColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblGalSelBckColor.setText("COLOR");
		lblGalSelBckColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				openColorDialog(lblGalSelBckColor);
			}
		});

		Label lblNewLabel_1 = new Label(compositeColors, SWT.NONE);
		lblNewLabel_1.setText("Gallery Selection Foreground Color");

		lblGalSelForeColor = new Label(compositeColors, SWT.NONE);
		lblGalSelForeColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblGalSelForeColor.setText("COLOR");
		lblGalSelForeColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				openColorDialog(lblGalSelForeColor);
			}
		});

		Label lblNewLabel_4 = new Label(compositeColors, SWT.NONE);
		lblNewLabel_4.setText("Gallery Focus Background Color");

		lblGalFocBckColor = new Label(compositeColors, SWT.NONE);
		lblGalFocBckColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblGalFocBckColor.setText("COLOR");
		lblGalFocBckColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				openColorDialog(lblGalFocBckColor);
			}
		});

		Label lblNewLabel_8 = new Label(compositeColors, SWT.NONE);
		lblNewLabel_8.setText("Gallery Focus Foreground Color");

		lblGalFocForeColor = new Label(compositeColors, SWT.NONE);
		lblGalFocForeColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblGalFocForeColor.setText("COLOR");

		// Blank row, so the Apply button starts on a new row in the first column.
		new Label(compositeColors, SWT.NONE);
		new Label(compositeColors, SWT.NONE);

		Button btnAppyChanges = new Button(compositeColors, SWT.NONE);
		// Copies every swatch colour into FFStyleParams, then redraws the main view.
		btnAppyChanges.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				prepareConfigColors();
				FileFreakConfigurer.getInstance().refreshView();
			}
		});
		GridData gd_btnAppyChanges = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnAppyChanges.widthHint = 140;
		btnAppyChanges.setLayoutData(gd_btnAppyChanges);
		btnAppyChanges.setText("Apply");
		btnAppyChanges
				.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/settings-color.png"));
		// Fills the cell beside Apply so that the grid row is complete.
		new Label(compositeColors, SWT.NONE);

		// Same click-to-choose handler as the other swatches, attached to the last gallery swatch.
		lblGalFocForeColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				openColorDialog(lblGalFocForeColor);
			}
		});

		// Fonts page: each clickable label shows and carries one font; Apply pushes the fonts to
		// the styles.
		compositeFonts = new Composite(compositeView, SWT.NONE);
		GridLayout gl_compositeFonts = new GridLayout(1, false);
		gl_compositeFonts.verticalSpacing = 10;
		compositeFonts.setLayout(gl_compositeFonts);

		Label lblFonts = new Label(compositeFonts, SWT.NONE);
		lblFonts.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblFonts.setText("Fonts");
		lblFonts.setBackground(SWTResourceManager.getColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

		Label lblClickOnFont = new Label(compositeFonts, SWT.NONE);
		lblClickOnFont.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		lblClickOnFont.setText("Click on font type to change and then click on \"Apply\" to apply changes");

		new Label(compositeFonts, SWT.NONE);

		Label lblNewLabel_2 = new Label(compositeFonts, SWT.NONE);
		lblNewLabel_2.setText("Two Side View Table Font");

		lblFont1 = new Label(compositeFonts, SWT.NONE);
		GridData gd_lblFont1 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_lblFont1.heightHint = 40;
		lblFont1.setLayoutData(gd_lblFont1);
		// Opens the font chooser, starting from the font read in prepareDialog; the choice lands
		// on the label, not on fontSide.
		lblFont1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				openFontDialog(fontSide, lblFont1);
			}
		});
		lblFont1.setText("Font1");

		new Label(compositeFonts, SWT.NONE);

		Label lblExplorerViewTable = new Label(compositeFonts, SWT.NONE);
		lblExplorerViewTable.setText("Explorer View Table Font");

		lblFont2 = new Label(compositeFonts, SWT.NONE);
		GridData gd_lblFont2 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_lblFont2.heightHint = 40;
		lblFont2.setLayoutData(gd_lblFont2);
		lblFont2.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				openFontDialog(fontExplorer, lblFont2);
			}
		});
		lblFont2.setText("Font2");

		new Label(compositeFonts, SWT.NONE);

		Label lblGalleryViewFont = new Label(compositeFonts, SWT.NONE);
		lblGalleryViewFont.setText("Gallery View Font");

		lblFont3 = new Label(compositeFonts, SWT.NONE);
		GridData gd_lblFont3 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_lblFont3.widthHint = 200;
		gd_lblFont3.heightHint = 40;
		lblFont3.setLayoutData(gd_lblFont3);
		lblFont3.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				openFontDialog(fontGallery, lblFont3);
			}
		});
		lblFont3.setText("Segoe UI 9 1");

		Composite composite_1 = new Composite(compositeFonts, SWT.NONE);
		composite_1.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Button btnChange = new Button(composite_1, SWT.NONE);
		btnChange.setLayoutData(new RowData(140, SWT.DEFAULT));
		// Pushes the fonts currently on the three labels into FFStyleParams, then redraws.
		// prepareConfigFont makes the same three calls.
		btnChange.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FFStyleParams.getInstance().setTableFontSide(lblFont1.getFont());
				FFStyleParams.getInstance().setTableFontExplorer(lblFont2.getFont());
				FFStyleParams.getInstance().setGalleryFontNormal(lblFont3.getFont());
				FileFreakConfigurer.getInstance().refreshView();
			}
		});
		btnChange.setText("Apply");
		btnChange.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/settings-font.png"));

		Button btnSetDefault = new Button(composite_1, SWT.NONE);
		// Restores the style defaults and shows them on the labels. The gallery font is set from
		// tableFontSideDefault, the same default used for the side table.
		btnSetDefault.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FFStyleParams.getInstance().setTableFontSide(FFStyleParams.getInstance().tableFontSideDefault);
				FFStyleParams.getInstance().setTableFontExplorer(FFStyleParams.getInstance().tableFontExplorerDefault);
				FFStyleParams.getInstance().setGalleryFontNormal(FFStyleParams.getInstance().tableFontSideDefault);
				FileFreakConfigurer.getInstance().refreshView();
				lblFont1.setFont(FFStyleParams.getInstance().tableFontSideDefault);
				lblFont2.setFont(FFStyleParams.getInstance().tableFontExplorerDefault);
				lblFont3.setFont(FFStyleParams.getInstance().tableFontSideDefault);
			}
		});
		btnSetDefault.setLayoutData(new RowData(140, SWT.DEFAULT));
		btnSetDefault.setText("Set Default");
		btnSetDefault
				.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/indexed16_icon.png"));

		compositeThumbnails = new Composite(compositeView, SWT.NONE);
		GridLayout gl_compositeThumbnails = new GridLayout(1, false);
		gl_compositeThumbnails.verticalSpacing = 10;
		compositeThumbnails.setLayout(gl_compositeThumbnails);

		Label lblThumbnails = new Label(compositeThumbnails, SWT.NONE);
		lblThumbnails.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblThumbnails.setText("Thumbnails");
		lblThumbnails.setBackground(SWTResourceManager.getColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

		// These three checkboxes are shown disabled and checked, so the user cannot change them.
		Button button = new Button(compositeThumbnails, SWT.CHECK);
		button.setEnabled(false);
		button.setText("Show thumbnails for images");
		button.setSelection(true);

		Button button_1 = new Button(compositeThumbnails, SWT.CHECK);
		button_1.setEnabled(false);
		button_1.setSelection(true);
		button_1.setText("Show thumbnails for videos");

		Button btnCheckButton = new Button(compositeThumbnails, SWT.CHECK);
		btnCheckButton.setEnabled(false);
		btnCheckButton.setSelection(true);
		btnCheckButton.setText("Show thumbnails for pdf");

		new Label(compositeThumbnails, SWT.NONE);

		Group grpThumbnailsSetup = new Group(compositeThumbnails, SWT.NONE);
		GridData gd_grpThumbnailsSetup = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_grpThumbnailsSetup.heightHint = 116;
		grpThumbnailsSetup.setLayoutData(gd_grpThumbnailsSetup);
		grpThumbnailsSetup.setText("Thumbnail size");
		grpThumbnailsSetup.setLayout(new GridLayout(1, false));

		// Initial choice only; prepareDialog selects the button that matches the stored
		// resolution.
		button200 = new Button(grpThumbnailsSetup, SWT.RADIO);
		button200.setText("200x200 [px]");
		button200.setSelection(true);

		button150 = new Button(grpThumbnailsSetup, SWT.RADIO);
		button150.setText("150x150 [px]");

		button100 = new Button(grpThumbnailsSetup, SWT.RADIO);
		button100.setText("100x100 [px]");

		button50 = new Button(grpThumbnailsSetup, SWT.RADIO);
		button50.setText("50x50 [px]");

		btnFaceDetection = new Button(compositeThumbnails, SWT.CHECK);
		// Enables the three face sub-options only while face detection is checked.
		btnFaceDetection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnFaceDetection.getSelection()) {
					btnFaceName.setEnabled(true);
					btnFaceFrame.setEnabled(true);
					btnFaceAddTag.setEnabled(true);
				} else {
					btnFaceName.setEnabled(false);
					btnFaceFrame.setEnabled(false);
					btnFaceAddTag.setEnabled(false);
				}
			}
		});
		btnFaceDetection.setText("Enable face detection and recognition");

		// Created disabled; only the face detection listener enables these sub-options.
		btnFaceFrame = new Button(compositeThumbnails, SWT.CHECK);
		btnFaceFrame.setEnabled(false);
		GridData gd_btnFaceFrame = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnFaceFrame.horizontalIndent = 20;
		btnFaceFrame.setLayoutData(gd_btnFaceFrame);
		btnFaceFrame.setText("Show frame around face");

		btnFaceName = new Button(compositeThumbnails, SWT.CHECK);
		btnFaceName.setEnabled(false);
		GridData gd_btnFaceName = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnFaceName.horizontalIndent = 20;
		btnFaceName.setLayoutData(gd_btnFaceName);
		btnFaceName.setText("Show name for detected face");

		btnFaceAddTag = new Button(compositeThumbnails, SWT.CHECK);
		btnFaceAddTag.setEnabled(false);
		btnFaceAddTag.setText("Add automatically tag for detected faces");
		GridData gd_btnFaceAddTag = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
		gd_btnFaceAddTag.horizontalIndent = 20;
		btnFaceAddTag.setLayoutData(gd_btnFaceAddTag);

		new Label(compositeThumbnails, SWT.NONE);

		Button btnChangeSettings_1 = new Button(compositeThumbnails, SWT.NONE);
		// Stores the thumbnail size and face options, possibly starting or stopping the face
		// service, and then redraws.
		btnChangeSettings_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				prepareConfigImage();
				FileFreakConfigurer.getInstance().refreshView();
			}
		});
		GridData gd_btnChangeSettings_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnChangeSettings_1.widthHint = 160;
		btnChangeSettings_1.setLayoutData(gd_btnChangeSettings_1);
		btnChangeSettings_1.setText("Apply");
		btnChangeSettings_1.setImage(
				SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/preview-photo-edit-icon16.png"));

		// Disk Scan page: the scan-job table plus Edit, Delete, Refresh and Start/Stop buttons, in
		// a five-column row.
		compositeDiskScan = new Composite(compositeView, SWT.NONE);
		compositeDiskScan.setLayout(new GridLayout(1, false));

		Label lblDiskScan = new Label(compositeDiskScan, SWT.NONE);
		lblDiskScan.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblDiskScan.setText("Disk Scan");
		lblDiskScan.setBackground(SWTResourceManager.getColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

		Label lblFoldersForScan = new Label(compositeDiskScan, SWT.NONE);
		lblFoldersForScan.setText("Folders for scan");

		table_1 = new Table(compositeDiskScan, SWT.BORDER | SWT.FULL_SELECTION);
		table_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table_1.setHeaderVisible(true);
		table_1.setLinesVisible(true);

		// Sets the Start/Stop caption from the state of the selected job, using the row index as a
		// fileScanList index.
		table_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);

				int selection = table_1.getSelectionIndex();
				if (FileFreakConfigurer.getInstance().ffApp.fileScanList.get(selection).isScanInProgress()) {
					btnStartScan.setText("Stop scan");
				} else
					btnStartScan.setText("Start scan");

			}
		});

		Composite composite = new Composite(compositeDiskScan, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite.setLayout(new GridLayout(5, false));

		Button btnEdit = new Button(composite, SWT.NONE);
		// Opens IndexFileDialog on the selected job's folder scan data. When it returns SWT.OK,
		// the dialog's fsd replaces the job's; the table is rebuilt either way. With no selection
		// the index is -1 and nothing happens.
		btnEdit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int selection = table_1.getSelectionIndex();
				if (selection > -1) {
					LestBackWorkerFile lbwf = FileFreakConfigurer.getInstance().ffApp.fileScanList.get(selection);
					IndexFileDialog ifd = new IndexFileDialog(shlFileFalconConfiguration, SWT.ICON_INFORMATION,
							lbwf.fsd.fileList);
					ifd.setupFsd(lbwf.fsd);
					if ((Integer) ifd.open() == SWT.OK) {
						FileFreakConfigurer.getInstance().ffApp.fileScanList.get(selection).fsd = ifd.fsd;
					}
					setupDataScanFolders2();
				}

			}
		});
		GridData gd_btnEdit = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnEdit.widthHint = 100;
		btnEdit.setLayoutData(gd_btnEdit);
		btnEdit.setText("Edit");
		btnEdit.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/indexed16_icon.png"));

		Button btnDelete = new Button(composite, SWT.NONE);
		// Workers are stopped before the job is removed, because once it is out of the list no row
		// gives access to it to stop it. The table is then rebuilt so that rows again match list
		// indices.
		btnDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int selection = table_1.getSelectionIndex();
				if (selection > -1) {
					FileFreakConfigurer.getInstance().ffApp.fileScanList.get(selection).stopWorkers();
					FileFreakConfigurer.getInstance().ffApp.fileScanList.remove(selection);
					setupDataScanFolders2();
				}
			}
		});
		GridData gd_btnDelete = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnDelete.widthHint = 100;
		btnDelete.setLayoutData(gd_btnDelete);
		btnDelete.setText("Delete");
		btnDelete.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/toolicon_remove.png"));

		Button btnRefresh_1 = new Button(composite, SWT.NONE);
		btnRefresh_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setupDataScanFolders2();
			}
		});
		GridData gd_btnRefresh_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnRefresh_1.widthHint = 100;
		btnRefresh_1.setLayoutData(gd_btnRefresh_1);
		btnRefresh_1.setText("Refresh");
		btnRefresh_1
				.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/img-edit-rotate-left.png"));

		btnStartScan = new Button(composite, SWT.NONE);
		btnStartScan.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {

			}
		});
		// Toggles the selected job: a running scan is stopped, otherwise a scan is started; the
		// table is then rebuilt to show the new state.
		btnStartScan.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int selection = table_1.getSelectionIndex();
				if (selection > -1) {
					if (FileFreakConfigurer.getInstance().ffApp.fileScanList.get(selection).isScanInProgress()) {
						FileFreakConfigurer.getInstance().ffApp.fileScanList.get(selection).stopWorkers();
					} else {
						FileFreakConfigurer.getInstance().ffApp.fileScanList.get(selection).startScan();
					}
					setupDataScanFolders2();
				}
			}
		});
		GridData gd_btnStartScan = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnStartScan.widthHint = 100;
		btnStartScan.setLayoutData(gd_btnStartScan);
		btnStartScan.setText("Start Scan");
		btnStartScan
				.setImage(SWTResourceManager.getImage(ApplicationConfigDialog.class, "/images_toolbar/task-inprogress.png"));

		new Label(composite, SWT.NONE);

		// Adds the columns of both tables and fills the statistics. It must run only once per
		// shell, since each call adds another set of columns.
		setupDatabaseTable();

	}

	/**
	 * After confirmation, runs the shrink on a single worker thread so the UI keeps responding.
	 * The steps run in order: database shrink, application-level preparation, then repository
	 * reinitialisation. shutdown() lets the queued task finish and then ends the thread.
	 * Exceptions raised while showing the message box are discarded.
	 */
	private void shringDatabase() {
		try {
			MessageBox message = new MessageBox(shlFileFalconConfiguration, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
			message.setMessage("Shrink database ? \nThe action will take a minute !");
			if (message.open() == SWT.OK) {
				ExecutorService executor = Executors.newSingleThreadExecutor();
				executor.execute(() -> {
					// Widget work is posted to the UI thread by openInfoDialog and
					// closeInfoDialog, because SWT allows widget access only from that thread.
					openInfoDialog("Please wait until the action is finished !");
					LestEntityDb.getInstance().shrinkDb();
					FileFreakApplication.prepareShrinkDatabase();
					LestEntityDb.getInstance().initRepo();
					closeInfoDialog();
				});
				executor.shutdown();
			}
		} catch (Exception e1) {
		}
	}

	/**
	 * Queues creation of the progress dialog on the UI thread and returns at once; messageProgress
	 * is assigned only when the runnable runs.
	 */
	private void openInfoDialog(String text) {
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				try {
					messageProgress = new InfoProgressDialog(shlFileFalconConfiguration, SWT.ICON_INFORMATION,
							text, false, null, false);
					messageProgress.open();
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}

			}
		});

	}

	/**
	 * Posted by the same worker after the open request, so asyncExec runs it afterwards. It closes
	 * the progress dialog and refreshes the statistics table; any exception is logged.
	 */
	private void closeInfoDialog() {
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				try {
					messageProgress.closeInfoDialog();
					setupDatabaseStats();
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}

			}
		});
	}

	/**
	 * Same worker-thread pattern as shringDatabase, but it only calls deleteDb between opening and
	 * closing the progress dialog.
	 */
	private void deleteDatabase() {
		try {
			MessageBox message = new MessageBox(shlFileFalconConfiguration, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
			message.setMessage("Delete database ? \nAll metadata, tags, categories, thumbnails... will be removed !");
			if (message.open() == SWT.OK) {
				ExecutorService executor = Executors.newSingleThreadExecutor();
				executor.execute(() -> {
					openInfoDialog("Please wait until the action is finished !");
					LestEntityDb.getInstance().deleteDb();
					closeInfoDialog();
				});
				executor.shutdown();
			}
		} catch (Exception e1) {
		}
	}

	/**
	 * Runs on the UI thread and blocks it until deleteDbTable returns, then refreshes the counts.
	 * Any exception is logged and reported in an error box.
	 */
	private void clearSelectedTable() {
		try {
			MessageBox message = new MessageBox(shlFileFalconConfiguration, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
			message.setMessage("Clear all data from selected table ?");
			if (message.open() == SWT.OK) {
				LestEntityDb.getInstance().deleteDbTable(selectedTable);
				setupDatabaseStats();
			}
		} catch (Exception e) {
			LestLogger.getInstance().writeLog(e);
			MessageBox error = new MessageBox(shlFileFalconConfiguration, SWT.OK | SWT.ICON_ERROR);
			error.setMessage("The selected table could not be cleared.");
			error.open();
		}
	}

	/**
	 * The statistics table gets Table, Records and Size [MB] columns; the scan table gets the
	 * directory and the last scan time.
	 */
	private void setupDatabaseTable() {
		TableColumn tc1 = new TableColumn(table, SWT.LEFT);
		tc1.setText("Table");
		tc1.setWidth(240);
		TableColumn tc2 = new TableColumn(table, SWT.LEFT);
		tc2.setWidth(100);
		tc2.setText("Records");
		TableColumn tc3 = new TableColumn(table, SWT.LEFT);
		tc3.setText("Size [MB]");
		tc3.setWidth(120);
		table.setHeaderVisible(true);

		TableColumn ts1 = new TableColumn(table_1, SWT.LEFT);
		ts1.setText("Directory for scan");
		ts1.setWidth(300);
		TableColumn ts2 = new TableColumn(table_1, SWT.LEFT);
		ts2.setWidth(150);
		ts2.setText("Last scan");

		setupDatabaseStats();
	}

	/**
	 * Rebuilds the statistics rows from four getDbStatistics calls. Element 0 of each array fills
	 * Records and element 1 fills Size [MB]. Each row's data is the entity class that the
	 * selection listener copies into selectedTable for Clear Table.
	 */
	private void setupDatabaseStats() {
		table.removeAll();

		String[] lfaf = LestEntityDb.getInstance().getDbStatistics(LestFileAdapterFull.class);
		String[] lia = LestEntityDb.getInstance().getDbStatistics(LestImageAdapter.class);
		String[] cat = LestEntityDb.getInstance().getDbStatistics(LestCategory.class);
		String[] lfa = LestEntityDb.getInstance().getDbStatistics(LestFileAdapter.class);

		TableItem item1 = new TableItem(table, SWT.NONE);
		item1.setText(new String[] { "General File Scan", lfa[0], lfa[1] });
		item1.setData(LestFileAdapter.class);

		TableItem item2 = new TableItem(table, SWT.NONE);
		item2.setText(new String[] { "File Metadata", lfaf[0], lfaf[1] });
		item2.setData(LestFileAdapterFull.class);

		TableItem item3 = new TableItem(table, SWT.NONE);
		item3.setText(new String[] { "Thumbnail Images", lia[0], lia[1] });
		item3.setData(LestImageAdapter.class);

		TableItem item4 = new TableItem(table, SWT.NONE);
		item4.setText(new String[] { "Categories", cat[0], cat[1] });
		item4.setData(LestCategory.class);

	}

	/**
	 * Writes the Display page into the settings object. The Open Images checkbox is stored
	 * inverted, matching prepareDialog. Grid lines and row numbers also go to FFStyleParams, which
	 * is where prepareDialog reads them from.
	 */
	private void prepareConfigDisplay() {
		try {
			if (configParamDb == null)
				configParamDb = new FFConfigParamDb();
			configParamDb.showHiddenFiles = btnShowHiddenFiles.getSelection();
			configParamDb.useSystemTray = btnMinimizeApplicationIn.getSelection();
			configParamDb.previewOpenFullScreen = btnOpenFileFalcon.getSelection();
			configParamDb.openImagesInDefault = !btnOpenImagesIn.getSelection();
			configParamDb.showHiddenFiles = btnShowHiddenFiles.getSelection();
			configParamDb.showRowNumber = btnShowRowNumber.getSelection();
			configParamDb.showGridLines = btnShowTableLines.getSelection();
			configParamDb.removeNonExistingMetadata = btnRemoveMetadataFor.getSelection();

			FFStyleParams.getInstance().setShowGridLines(btnShowTableLines.getSelection());
			FFStyleParams.getInstance().setShowRowNumberColumn(btnShowRowNumber.getSelection());

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Reads each swatch's background into the matching FFStyleParams setter. The settings object
	 * is only created if missing and is not otherwise changed.
	 */
	private void prepareConfigColors() {
		try {
			if (configParamDb == null)
				configParamDb = new FFConfigParamDb();
			// Table
			FFStyleParams.getInstance().setTableBackgroundColor(lblTableBckColor.getBackground());
			FFStyleParams.getInstance().setTableForegroundColor(lblTableForeColor.getBackground());
			FFStyleParams.getInstance().setTableSelectionBackgroundColor(lblTableSelBckColor.getBackground());
			FFStyleParams.getInstance().setTableSelectionForegroundColor(lblSelForeColor.getBackground());
			FFStyleParams.getInstance().setTableFocusBackgroundColor(lblTableFocBckColor.getBackground());
			FFStyleParams.getInstance().setTableFocusForegroundColor(lblTableFocForeColor.getBackground());
			// Gallery
			FFStyleParams.getInstance().setGalleryBackgroundColor(lblGalBckColor.getBackground());
			FFStyleParams.getInstance().setGalleryForegroundColor(lblGalForeColor.getBackground());
			FFStyleParams.getInstance().setGallerySelectionBackgroundColor(lblGalSelBckColor.getBackground());
			FFStyleParams.getInstance().setGallerySelectionForegroundColor(lblGalSelForeColor.getBackground());
			FFStyleParams.getInstance().setGalleryFocusBackgroundColor(lblGalFocBckColor.getBackground());
			FFStyleParams.getInstance().setGalleryFocusForegroundColor(lblGalFocForeColor.getBackground());
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Pushes the three label fonts into FFStyleParams, the same calls the font Apply button makes.
	 */
	private void prepareConfigFont() {
		try {
			if (configParamDb == null)
				configParamDb = new FFConfigParamDb();
			FFStyleParams.getInstance().setTableFontSide(lblFont1.getFont());
			FFStyleParams.getInstance().setTableFontExplorer(lblFont2.getFont());
			FFStyleParams.getInstance().setGalleryFontNormal(lblFont3.getFont());

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Stores the thumbnail size in this dialog's settings; if no size radio is selected, the old
	 * value stays. The face flags go to the configurer's settings. A transition from off at the
	 * last prepareDialog to checked now loads the tagged faces, launches the native face detection
	 * app and marks it started. A transition from on to cleared shuts the REST client down and
	 * clears that mark. If the flag is unchanged, nothing is started or stopped.
	 */
	private void prepareConfigImage() {
		try {
			if (configParamDb == null)
				configParamDb = new FFConfigParamDb();
			if (button200.getSelection()) {
				configParamDb.thumbnailsResolution = 200;
			} else if (button150.getSelection()) {
				configParamDb.thumbnailsResolution = 150;
			} else if (button50.getSelection()) {
				configParamDb.thumbnailsResolution = 50;
			} else if (button100.getSelection()) {
				configParamDb.thumbnailsResolution = 100;
			}
			FileFreakConfigurer.getInstance().configParamDb.enableFaceDetection = btnFaceDetection.getSelection();
			FileFreakConfigurer.getInstance().configParamDb.enableFaceDetectionFrame = btnFaceFrame.getSelection();
			FileFreakConfigurer.getInstance().configParamDb.enableFaceDetectionName = btnFaceName.getSelection();
			FileFreakConfigurer.getInstance().configParamDb.enableFaceDetectionTag = btnFaceAddTag.getSelection();
			postFaceDetection = btnFaceDetection.getSelection();
			if (!preFaceDetection && postFaceDetection) {
				FileFreakConfigurer.getInstance().loadTagedFaces();
				FileFreakConfigurer.getInstance().getNativeSupport().runFaceDetectionApp();
				FileFreakConfigurer.getInstance().startedFaceApp = true;
			} else if (preFaceDetection && !postFaceDetection) {
				LestRestClient.getInstance().shutdown();
				FileFreakConfigurer.getInstance().startedFaceApp = false;
			}
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Copies current values into every page; it is called from open() and again after a theme is
	 * applied. An exception stops the remaining steps and is only logged.
	 */
	private void prepareDialog() {
		try {
			btnShowHiddenFiles.setSelection(configParamDb.showHiddenFiles);
			btnShowRowNumber.setSelection(FFStyleParams.getInstance().isShowRowNumberColumn());
			btnShowTableLines.setSelection(FFStyleParams.getInstance().isShowGridLines());
			btnMinimizeApplicationIn.setSelection(configParamDb.useSystemTray);
			btnOpenFileFalcon.setSelection(configParamDb.previewOpenFullScreen);
			btnOpenImagesIn.setSelection(!configParamDb.openImagesInDefault);
			btnRemoveMetadataFor.setSelection(configParamDb.removeNonExistingMetadata);

			// Values of 200 or more select 200, while 150, 100 and 50 must match exactly. Any
			// other value leaves the radios as they are: for example, 120 keeps the 200 default
			// from createContents on first open.
			if (configParamDb.thumbnailsResolution >= 200) {
				button200.setSelection(true);
				button100.setSelection(false);
				button50.setSelection(false);
				button150.setSelection(false);
			} else if (configParamDb.thumbnailsResolution == 150) {
				button150.setSelection(true);
				button200.setSelection(false);
				button50.setSelection(false);
				button100.setSelection(false);
			} else if (configParamDb.thumbnailsResolution == 100) {
				button50.setSelection(false);
				button150.setSelection(false);
				button200.setSelection(false);
				button100.setSelection(true);
			} else if (configParamDb.thumbnailsResolution == 50) {
				button50.setSelection(true);
				button150.setSelection(false);
				button200.setSelection(false);
				button100.setSelection(false);
			}

			fontSide = FFStyleParams.getInstance().getTableFontSide();
			fontExplorer = FFStyleParams.getInstance().getTableFontExplorer();
			fontGallery = FFStyleParams.getInstance().getGalleryFontNormal();
			lblFont1.setFont(fontSide);
			lblFont2.setFont(fontExplorer);
			lblFont3.setFont(fontGallery);
			// These local arrays shadow the Font fields of the same names, which were assigned
			// above. Elements 0 to 2 are joined with spaces to form the label text.
			String[] fontExplorer = FFStyleParams.getInstance().getTableFontExplorerArray();
			lblFont2.setText(fontExplorer[0] + " " + fontExplorer[1] + " " + fontExplorer[2]);
			String[] fontSide = FFStyleParams.getInstance().getTableFontSideArray();
			lblFont1.setText(fontSide[0] + " " + fontSide[1] + " " + fontSide[2]);
			lblTableBckColor.setBackground(FFStyleParams.getInstance().getTableBackgroundColor());
			lblTableForeColor.setBackground(FFStyleParams.getInstance().getTableForegroundColor());
			lblTableSelBckColor.setBackground(FFStyleParams.getInstance().getTableSelectionBackgroundColor());
			lblSelForeColor.setBackground(FFStyleParams.getInstance().getTableSelectionForegroundColor());
			lblTableFocBckColor.setBackground(FFStyleParams.getInstance().getTableFocusBackgroundColor());
			lblTableFocForeColor.setBackground(FFStyleParams.getInstance().getTableFocusForegroundColor());

			lblGalBckColor.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
			lblGalForeColor.setBackground(FFStyleParams.getInstance().getGalleryForegroundColor());
			lblGalSelBckColor.setBackground(FFStyleParams.getInstance().getGallerySelectionBackgroundColor());
			lblGalSelForeColor.setBackground(FFStyleParams.getInstance().getGallerySelectionForegroundColor());
			lblGalFocBckColor.setBackground(FFStyleParams.getInstance().getGalleryFocusBackgroundColor());
			lblGalFocForeColor.setBackground(FFStyleParams.getInstance().getGalleryFocusForegroundColor());

			// Theme numbers 1 to 4 select the matching radio; any other number leaves all four
			// radios unselected.
			if (configParamDb.colorTheme == 1) {
				btnDefaultTheme.setSelection(true);
			} else if (configParamDb.colorTheme == 2) {
				btnLightThemedefault.setSelection(true);
			} else if (configParamDb.colorTheme == 3) {
				btnDarkTheme.setSelection(true);
			} else if (configParamDb.colorTheme == 4) {
				btnRetroTheme.setSelection(true);
			}

			// Rebuilds the scan-job table, so that rows match fileScanList each time the dialog is
			// prepared.
			setupDataScanFolders2();

			btnFaceDetection.setSelection(FileFreakConfigurer.getInstance().configParamDb.enableFaceDetection);
			btnFaceFrame.setSelection(FileFreakConfigurer.getInstance().configParamDb.enableFaceDetectionFrame);
			btnFaceName.setSelection(FileFreakConfigurer.getInstance().configParamDb.enableFaceDetectionName);
			btnFaceAddTag.setSelection(FileFreakConfigurer.getInstance().configParamDb.enableFaceDetectionTag);

			// Baseline for prepareConfigImage's comparison, taken from the configurer's settings
			// rather than from the checkbox.
			preFaceDetection = FileFreakConfigurer.getInstance().configParamDb.enableFaceDetection;
			// The face detection checkbox is disabled when the configurer reports no face
			// recognition support.
			boolean hasFace=FileFreakConfigurer.getInstance().hasFaceRecognition();
			btnFaceDetection.setEnabled(hasFace);
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Fills the scan table from the configuration's folderScanList, which it sorts in place by
	 * folderPath; the comparator treats a null entry or a null path as equal to anything. One
	 * in-progress flag from ffApp.lbwf marks every row and sets both the button caption and
	 * scanInProgress. Exceptions are discarded.
	 */
	private void setupDataScanFolders() {
		try {
			table_1.removeAll();
			Collections.sort(FileFreakConfigurer.getInstance().configParamDb.folderScanList, new Comparator() {

				@Override
				public int compare(Object o1, Object o2) {
					if ((o1 == null) || (o2 == null)) {
						return 0;
					} else {
						FolderScanData fsd1 = (FolderScanData) o1;
						FolderScanData fsd2 = (FolderScanData) o2;
						if ((fsd1.folderPath != null) && (fsd2.folderPath != null))
							return fsd1.folderPath.compareTo(fsd2.folderPath);
						else
							return 0;
					}
				}
			});
			boolean isScan = false;
			if (FileFreakConfigurer.getInstance().ffApp.lbwf != null) {
				isScan = FileFreakConfigurer.getInstance().ffApp.lbwf.isScanInProgress();
			}

			for (int i = 0; i < FileFreakConfigurer.getInstance().configParamDb.folderScanList.size(); i++) {
				FolderScanData fsold = FileFreakConfigurer.getInstance().configParamDb.folderScanList.get(i);
				TableItem ti = new TableItem(table_1, SWT.NONE);
				ti.setText(0, fsold.folderPath);
				if (isScan) {
					ti.setText(1, "Scan in progress");
				} else {
					// lastFullScan is in milliseconds since the epoch and is shown with
					// Date.toString; zero or a negative value leaves the cell empty.
					if (fsold.lastFullScan > 0) {
						String dt = new Date(fsold.lastFullScan).toString();
						ti.setText(1, dt);
					} else
						ti.setText(1, "");
				}
			}
			if (isScan) {
				btnStartScan.setText("Stop Scan");
				scanInProgress = true;
			} else {
				btnStartScan.setText("Start Scan");
				scanInProgress = false;
			}
		} catch (Exception err) {
		}
	}

	/**
	 * Adds one row per fileScanList entry, in list order. The button listeners rely on this to use
	 * table_1's selection index as a list index. Column 0 is the job identity; column 1 shows
	 * either Scan in progress or the last full scan time.
	 */
	private void setupDataScanFolders2() {
		table_1.removeAll();
		List<LestBackWorkerFile> scanList = FileFreakConfigurer.getInstance().ffApp.fileScanList;
		for (LestBackWorkerFile lbwf : scanList) {
			String ident = lbwf.getJobIdentity();
			TableItem ti = new TableItem(table_1, SWT.NONE);
			ti.setText(0, ident);
			if (lbwf.isScanInProgress()) {
				ti.setText(1, "Scan in progress");
			} else {
				// Zero or negative lastFullScan means no completed full scan is shown, and the
				// cell is left empty.
				if (lbwf.fsd.lastFullScan > 0) {
					String dt = new Date(lbwf.fsd.lastFullScan).toString();
					ti.setText(1, dt);
				} else
					ti.setText(1, "");
			}
		}
	}

	/**
	 * Seeds the chooser with the first FontData of the given font; cancelling returns null and
	 * leaves the label unchanged. The chosen font is obtained through NatTable's GUIHelper and set
	 * on the label. The label text becomes name, height and style: for example, Arial at 10 points
	 * with SWT.BOLD (1) gives "Arial 10 1". Reassigning the parameter does not change the caller's
	 * field.
	 */
	private void openFontDialog(Font font, Label lbl) {
		try {
			FontDialog fd = new FontDialog(shlFileFalconConfiguration, SWT.NONE);
			fd.setText("Select Font");
			FontData defaultFont = font.getFontData()[0];
			fd.setFontData(defaultFont);
			FontData newFont = fd.open();
			if (newFont == null) {
				return;
			}
			font = GUIHelper.getFont(newFont);
			lbl.setFont(font);
			lbl.setText(newFont.getName() + " " + newFont.getHeight() + " " + newFont.getStyle());
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Seeds the chooser with the label's current background; cancelling returns null and leaves it
	 * as it was. The chosen RGB becomes a new Color on this shell's display, which
	 * prepareConfigColors later reads back.
	 */
	private void openColorDialog(Label label) {
		try {
			ColorDialog cd = new ColorDialog(shlFileFalconConfiguration);
			cd.setText("Choose background color");
			cd.setRGB(label.getBackground().getRGB());
			RGB newColor = cd.open();
			if (newColor != null) {
				label.setBackground(new Color(shlFileFalconConfiguration.getDisplay(), newColor));
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Asks for a backup name, makes sure LestDbRepoBackup exists under the application folder,
	 * then zips the whole database folder there through FileActionProgressDialog. For example, the
	 * name weekly at 123456 ms gives LestDbRepoBackup/weekly_123456.zip, so repeated backups with
	 * one name do not collide. The file watch service flag is switched off before compression
	 * starts. Errors are logged and reported in a message box.
	 */
	private void backupDatabase() {
		try {
			FileActionNewFolderDialog fan = new FileActionNewFolderDialog(shlFileFalconConfiguration,
					SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION, "", "Enter backup name");

			if ((int) fan.open() == SWT.OK) {
				String dbFolder = FileFreakConfigurer.getInstance().getNativeSupport().getDatabaseFolder();
				String appFolder = FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder();
				checkDirectory(appFolder + "/LestDbRepoBackup");
				String destFolder = appFolder + "/LestDbRepoBackup";
				String destFolderZip = appFolder + "/LestDbRepoBackup/" + fan.folderName + "_"
						+ Calendar.getInstance().getTimeInMillis() + ".zip";
				String[] compressionList = new String[1];
				compressionList[0] = dbFolder;
				CompressConfig compressConfig = new CompressConfig();
				compressConfig.compressionType = ECompressionType.ZIP;
				compressConfig.destinationPath = destFolderZip;
				FileFreakConfigurer.getInstance().setWatchServiceFlag(false);
				FileActionProgressDialog fapd = new FileActionProgressDialog(shlFileFalconConfiguration,
						SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION, compressionList, destFolder, true, null,
						EFileAction.ACTION_COMPRESS);
				fapd.compressConfig = compressConfig;
				fapd.open();
			}
		} catch (Exception e) {
			LestLogger.getInstance().writeLog(e);
			MessageBox error = new MessageBox(shlFileFalconConfiguration, SWT.OK | SWT.ICON_ERROR);
			error.setMessage("The database backup could not be created.");
			error.open();
		}
	}

	/**
	 * Opens the restore dialog modally from this shell; any exception it throws is discarded.
	 */
	private void restoreDatabase() {
		try {
			AppConfigDbRestoreDialog restoreDialog = new AppConfigDbRestoreDialog(shlFileFalconConfiguration, SWT.NONE);
			restoreDialog.open();
		} catch (Exception e) {
		}
	}

	/**
	 * Creates only the last path element when the path is missing or is not a directory. If the
	 * parent does not exist, or a file already has that name, createDirectory throws; the error is
	 * logged and the method returns normally.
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
}
