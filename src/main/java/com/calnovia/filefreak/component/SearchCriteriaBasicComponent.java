/*
 * Builds an SWT panel where a user sets file-search criteria and starts or clears a search. The
 * constructor lays out a toolbar strip above a scrolled column of PGroups: keyword, where to
 * search, file types, file time and file size. It ends by calling setupFolder, setStyle and
 * clearResult in that order. Enter in the keyword field or the Search tool item runs
 * executeSearch, which reads every widget into a LestCriteria and passes it to the owning dialog.
 * The three "All" checkboxes switch their sibling widgets on and off through setTypeEnabled,
 * setTimeAll and setSizeAll.
 */
package com.calnovia.filefreak.component;

import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.dialog.FileActionSearchDialog;
import com.calnovia.filefreak.dialog.FileListDialog;
import com.calnovia.filefreak.lestdb.LestCriteria;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.pgroup.PGroup;
import org.eclipse.nebula.widgets.pgroup.RectangleGroupStrategy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class SearchCriteriaBasicComponent extends Composite {
	/**
	 * One-pixel margin used on every side of the Search In and Search Type grid layouts.
	 */
	private static final int MARGIN = 1;
	private final Text textSearch;
	private final Button btnName;
	private final Button btnPath;
	private final Button btnText;
	private final Button btnCaseSens;
	private final Button btnLike;
	private Button btnCaseSensitive;
	private final Label lblFolder;
	/**
	 * May be null; the key handler and both result-clearing paths test for null before calling it.
	 */
	private final FileActionSearchDialog parentDialog;
	/**
	 * Folders being searched; setupFolder derives the folder label from it and showFileList opens
	 * the list only when it is non-null.
	 */
	private final String[] sourcePath;
	/**
	 * Groups restyled by setStyle: Search In, Search Type, File time and File size. The keyword
	 * group is never added, so it keeps its dark blue header.
	 */
	private final ArrayList<PGroup> pgroups = new ArrayList<PGroup>();
	/**
	 * Type checkboxes start checked and disabled because "All" (btnOther) starts checked;
	 * setTypeEnabled keeps the two states paired.
	 */
	private final Button btnImages;
	private final Button btnMusics;
	private final Button btnVideos;
	private final Button btnDocuments;
	private final Button btnSc;
	private final Button btnFolder;
	private final Button btnArchive;
	private final Button btnOther;
	/**
	 * Time radios start disabled because the time ALL checkbox starts checked.
	 */
	private final Button btnThisToday;
	private final Button btnThisWeek;
	private final Button btnThisMonth;
	private final Button btnThisYear;
	private final Button btnAll;
	/**
	 * Size radios start disabled because the size ALL checkbox starts checked.
	 */
	private final Button btnSize100K;
	private final Button btnSize1M;
	private final Button btnSize10M;
	private final Button btnSize100M;
	private final Button btnAll_1;
	private final Button btnTodayPlus;
	private final Button btnWeekPlus;
	private final Button btnMonthPlus;
	private final Button btnYearPlus;
	private final Button btnSizeGt100K;
	private final Button btnSizeGt1M;
	private final Button btnSizeGt10M;
	private final Button btnSizeGt100M;
	private final Button btnSubdirectories;

	/**
	 * Create the composite.
	 */
	public SearchCriteriaBasicComponent(Composite parent, int style, FileActionSearchDialog parentDialog, String[] sourcePath) {
		super(parent, style);
		this.parentDialog = parentDialog;
		this.sourcePath = sourcePath;

		// Zero margins and spacing let the toolbar strip and the scroll area sit flush against
		// each other and against the parent.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		CoolBar coolBar = new CoolBar(this, SWT.FLAT);
		coolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		coolBar.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
		
		// Repaints a 12 by 23 pixel block at the coolbar's left edge in the tab background colour
		// on every paint event.
		coolBar.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				final GC gc = e.gc;
				gc.setBackground(FFStyleParams.getInstance().getTabsBackColor());
				gc.fillRectangle (0, 0, 12, 23);
			}
		});
		
		// Replaces the light-shadow background set just above with the style colour.
		coolBar.setBackground(FFStyleParams.getInstance().getTabsBackColor());
		coolBar.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
		

		CoolItem coolItem = new CoolItem(coolBar, SWT.NONE);
		// Preferred size of 215 by 22 pixels; the coolbar will not shrink the item below 100 by
		// 18.
		coolItem.setSize(new Point(215, 22));
		coolItem.setMinimumSize(new Point(100, 18));

		Composite coolItemComposite = new Composite(coolBar, SWT.NONE);
		coolItem.setControl(coolItemComposite);
		GridLayout coolItemLayout = new GridLayout(1, false);
		coolItemLayout.verticalSpacing = 0;
		coolItemLayout.marginWidth = 0;
		coolItemLayout.marginHeight = 0;
		coolItemLayout.horizontalSpacing = 0;
		coolItemComposite.setLayout(coolItemLayout);

		ToolBar toolBar = new ToolBar(coolItemComposite, SWT.FLAT | SWT.RIGHT);
		toolBar.setBackground(FFStyleParams.getInstance().getTabsBackColor());
		toolBar.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
		
		
		// Runs the same executeSearch as pressing Enter in the keyword field.
		ToolItem itemSearch = new ToolItem(toolBar, SWT.NONE);
		itemSearch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				executeSearch();
			}
		});
		itemSearch.setWidth(22);
		itemSearch.setImage(SWTResourceManager.getImage(SearchCriteriaComponent.class, "/images/icons-search.png"));
		itemSearch.setText("Search");

		ToolItem tltmCleanResults = new ToolItem(toolBar, SWT.NONE);
		tltmCleanResults.setToolTipText("Clear Search Result");
		tltmCleanResults.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Empties the result display: an empty list goes to the dialog when one was given,
				// otherwise to the active search view held by FileFreakConfigurer.
				List fileArray = new ArrayList<>();
				if (parentDialog != null) {
					parentDialog.updateResult(new ArrayList<>());
				} else {
					FileFreakConfigurer.getInstance().activeSearchView.setupFolder(fileArray);
				}
			}
		});
		tltmCleanResults.setWidth(22);
		tltmCleanResults.setImage(SWTResourceManager.getImage(SearchCriteriaComponent.class, "/images_toolbar/actions-close.png"));
		tltmCleanResults.setText("Clear Result");

		ScrolledComposite scrolledComposite = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gdScrolled = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// Preferred height of 620 pixels; the minimum content size of 250 by 400 set at the end of
		// the constructor decides when scrollbars appear.
		gdScrolled.heightHint = 620;
		scrolledComposite.setLayoutData(gdScrolled);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		// With both expand flags on, ScrolledComposite resizes this content to at least 250 by 400
		// once it is set as content, so these initial 64 by 64 bounds do not last.
		Composite contentComposite = new Composite(scrolledComposite, SWT.NONE);
		contentComposite.setBounds(0, 0, 64, 64);
		GridLayout contentLayout = new GridLayout(1, false);
		contentLayout.marginTop = 2;
		contentLayout.marginRight = 2;
		contentLayout.marginLeft = 2;
		contentLayout.marginBottom = 2;
		contentLayout.marginWidth = 0;
		contentComposite.setLayout(contentLayout);

		// Both colour stops are the same dark blue with one stop at 100 percent, so the header
		// fill is flat.
		Color[] colors = { SWTResourceManager.getColor(SWT.COLOR_DARK_BLUE), SWTResourceManager.getColor(SWT.COLOR_DARK_BLUE) };
		int[] perc = { 100 };
		RectangleGroupStrategy rectangleStrategy = new RectangleGroupStrategy();
		PGroup groupSearchFor = new PGroup(contentComposite, SWT.NONE);
		groupSearchFor.setStrategy(rectangleStrategy);
		rectangleStrategy.setBackground(colors, perc, true);
		groupSearchFor.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout groupSearchForLayout = new GridLayout(1, false);
		groupSearchForLayout.marginWidth = 0;
		groupSearchForLayout.marginHeight = 0;
		groupSearchForLayout.horizontalSpacing = 0;
		groupSearchForLayout.marginBottom = 1;
		groupSearchForLayout.marginTop = 1;
		groupSearchForLayout.marginRight = 1;
		groupSearchForLayout.marginLeft = 1;
		groupSearchFor.setLayout(groupSearchForLayout);
		groupSearchFor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		groupSearchFor.setText("Search for files in folders and sub-folders");

		textSearch = new Text(groupSearchFor, SWT.NONE);
		// Enter always starts a search. F9 and Right arrow act only when a dialog is present, and
		// Right arrow moves focus to the results wherever the caret is.
		textSearch.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					executeSearch();
				} else if (e.keyCode == SWT.F9 && parentDialog != null) {
					parentDialog.switchCriteria();
				} else if (e.keyCode == SWT.ARROW_RIGHT && parentDialog != null) {
					parentDialog.focusResult();
				}
			}
		});
		GridData gd_textSearch = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textSearch.heightHint = 18;
		textSearch.setLayoutData(gd_textSearch);

		// Three-column grid. Rows: folder label over two cells plus the list icon; Name, Path and
		// a filler; Like, Case sensitive and a filler; subdirectories over two cells plus a
		// filler; then "Search inside files" over two cells.
		PGroup groupSearchIn = new PGroup(contentComposite, SWT.NONE);
		pgroups.add(groupSearchIn);
		GridLayout groupSearchInLayout = new GridLayout(3, false);
		groupSearchInLayout.marginBottom = MARGIN;
		groupSearchInLayout.marginTop = MARGIN;
		groupSearchInLayout.marginRight = MARGIN;
		groupSearchInLayout.marginLeft = MARGIN;
		groupSearchIn.setLayout(groupSearchInLayout);
		groupSearchIn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		groupSearchIn.setText("Search In");

		lblFolder = new Label(groupSearchIn, SWT.NONE);
		GridData gd_lblFolder = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_lblFolder.heightHint = 18;
		lblFolder.setLayoutData(gd_lblFolder);
		lblFolder.setText("Folder");

		Label lblfileList = new Label(groupSearchIn, SWT.NONE);
		// A plain label has no selection event, so a mouse-down listener makes the icon clickable.
		lblfileList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				showFileList();
			}
		});
		lblfileList.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolicon_multi_rename.png"));
		lblfileList.setToolTipText("Click to see list of selected files");

		btnName = new Button(groupSearchIn, SWT.CHECK);
		btnName.setText("Name");
		btnName.setSelection(true);
		btnName.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/folder-pictures.png"));
		btnPath = new Button(groupSearchIn, SWT.CHECK);
		btnPath.setText("Path");
		btnPath.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images/icons-folder-open-icon16.png"));
		// Empty label that fills the third column so the next checkbox starts a new row.
		new Label(groupSearchIn, SWT.NONE);
		btnLike = new Button(groupSearchIn, SWT.CHECK);
		btnLike.setText("Like");
		btnLike.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolicon_multi_rename.png"));
		btnLike.setSelection(true);
		btnCaseSens = new Button(groupSearchIn, SWT.CHECK);
		btnCaseSens.setText("Case sensitive");
		btnCaseSens.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/settings-font.png"));
		new Label(groupSearchIn, SWT.NONE);
		// Checked by default; executeSearch passes its state to setSearchInSubfolders.
		btnSubdirectories = new Button(groupSearchIn, SWT.CHECK);
		btnSubdirectories.setSelection(true);
		btnSubdirectories.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnSubdirectories.setText("Search in subdirectories, unlimited depth");
		new Label(groupSearchIn, SWT.NONE);
		btnText = new Button(groupSearchIn, SWT.CHECK);
		btnText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnText.setText("Search inside files");

		// ==========================
		// Type
		// ==========================
		PGroup groupSearchType = new PGroup(contentComposite, SWT.NONE);
		groupSearchType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		groupSearchType.setText("Search Type");
		groupSearchType.setStrategy(new RectangleGroupStrategy());
		groupSearchType.setForeground(SWTResourceManager.getColor(0, 0, 0));

		// Two columns for eight checkboxes, giving four rows.
		GridLayout groupSearchTypeLayout = new GridLayout(2, false);
		groupSearchTypeLayout.marginTop = MARGIN;
		groupSearchTypeLayout.marginRight = MARGIN;
		groupSearchTypeLayout.marginLeft = MARGIN;
		groupSearchTypeLayout.marginBottom = MARGIN;
		groupSearchType.setLayout(groupSearchTypeLayout);
		pgroups.add(groupSearchType);
		
		btnImages = new Button(groupSearchType, SWT.CHECK);
		btnImages.setText("Images");
		btnImages.setSelection(true);
		btnImages.setImage(SWTResourceManager.getImage(SearchCriteriaBasicComponent.class, "/images_toolbar/file-image.png"));
		btnImages.setEnabled(false);
		btnMusics = new Button(groupSearchType, SWT.CHECK);
		btnMusics.setText("Music");
		btnMusics.setSelection(true);
		btnMusics.setImage(SWTResourceManager.getImage(SearchCriteriaBasicComponent.class, "/images_toolbar/player-audio_E.png"));
		btnMusics.setEnabled(false);
		btnVideos = new Button(groupSearchType, SWT.CHECK);
		btnVideos.setText("Videos");
		btnVideos.setSelection(true);
		btnVideos.setImage(SWTResourceManager.getImage(SearchCriteriaBasicComponent.class, "/images_toolbar/player-video.png"));
		btnVideos.setEnabled(false);
		btnDocuments = new Button(groupSearchType, SWT.CHECK);
		btnDocuments.setText("Documents");
		btnDocuments.setSelection(true);
		btnDocuments.setImage(SWTResourceManager.getImage(SearchCriteriaBasicComponent.class, "/images_toolbar/libreoffice-writer.png"));
		btnDocuments.setEnabled(false);
		btnSc = new Button(groupSearchType, SWT.CHECK);
		btnSc.setText("Source code");
		btnSc.setSelection(true);
		btnSc.setImage(SWTResourceManager.getImage(SearchCriteriaBasicComponent.class, "/images_toolbar/ide.png"));
		btnSc.setEnabled(false);
		btnFolder = new Button(groupSearchType, SWT.CHECK);
		btnFolder.setSelection(true);
		btnFolder.setText("Folder");
		btnFolder.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images/icons-folder-open-icon16.png"));
		btnFolder.setEnabled(false);
		
		btnArchive = new Button(groupSearchType, SWT.CHECK);
		btnArchive.setSelection(true);
		btnArchive.setText("Archive");
		btnArchive.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolicon_compress.png"));
		btnArchive.setEnabled(false);
		
		// Labelled "All" and checked at start, which matches the other seven boxes being created
		// checked and disabled.
		btnOther = new Button(groupSearchType, SWT.CHECK);
		btnOther.setSelection(true);
		btnOther.setText("All");
		btnOther.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/folder-pictures.png"));
		// Unchecking "All" calls setTypeEnabled(true), which enables the seven type boxes and
		// clears them so the user picks. Checking it disables them and checks them all again.
		btnOther.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e); 
				setTypeEnabled( !btnOther.getSelection() ); 
			} 
		});

		// ==========================
		// File Date
		// ==========================
		PGroup groupFileTime = new PGroup(contentComposite, SWT.NONE);
		pgroups.add(groupFileTime);
		// Five columns: the four "this period" radios and a filler on the first row, then the four
		// "+" radios and the ALL checkbox on the second.
		GridLayout groupFileTimeLayout = new GridLayout(5, false);
		groupFileTimeLayout.horizontalSpacing = 0;
		groupFileTime.setLayout(groupFileTimeLayout);
		groupFileTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		groupFileTime.setText("File time");
		groupFileTime.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolbar-calendar.png"));

		btnThisToday = new Button(groupFileTime, SWT.RADIO);
		btnThisToday.setEnabled(false);
		btnThisToday.setText("Today");
		btnThisWeek = new Button(groupFileTime, SWT.RADIO);
		btnThisWeek.setEnabled(false);
		btnThisWeek.setText("Week");
		btnThisMonth = new Button(groupFileTime, SWT.RADIO);
		btnThisMonth.setEnabled(false);
		btnThisMonth.setText("Month");
		btnThisYear = new Button(groupFileTime, SWT.RADIO);
		btnThisYear.setEnabled(false);
		btnThisYear.setText("Year");

		new Label(groupFileTime, SWT.NONE);

		btnTodayPlus = new Button(groupFileTime, SWT.RADIO);
		btnTodayPlus.setEnabled(false);
		btnTodayPlus.setText("Today+");

		btnWeekPlus = new Button(groupFileTime, SWT.RADIO);
		btnWeekPlus.setEnabled(false);
		btnWeekPlus.setText("Week+");

		btnMonthPlus = new Button(groupFileTime, SWT.RADIO);
		btnMonthPlus.setEnabled(false);
		btnMonthPlus.setText("Month+");

		btnYearPlus = new Button(groupFileTime, SWT.RADIO);
		btnYearPlus.setEnabled(false);
		btnYearPlus.setText("Year+");

		// A checkbox, not a radio, so it is outside the radio group formed by the eight time
		// buttons in the same parent.
		btnAll = new Button(groupFileTime, SWT.CHECK);
		btnAll.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		// Unchecking ALL enables the radios and preselects Year. Checking it disables and clears
		// all eight.
		btnAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setTimeAll(!btnAll.getSelection());
			}
		});
		btnAll.setText("ALL");
		// Setting the selection from code fires no selection event, so the radios above are
		// disabled explicitly to match this starting state.
		btnAll.setSelection(true);

		// ============================
		// File Size
		// ============================
		PGroup groupFileSize = new PGroup(contentComposite, SWT.NONE);
		pgroups.add(groupFileSize);
		// Same five-column shape as the time group: four "<" radios and a filler, then four ">"
		// radios and the ALL checkbox.
		GridLayout groupFileSizeLayout = new GridLayout(5, false);
		groupFileSizeLayout.horizontalSpacing = 0;
		groupFileSize.setLayout(groupFileSizeLayout);
		groupFileSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		groupFileSize.setText("File size");

		btnSize100K = new Button(groupFileSize, SWT.RADIO);
		btnSize100K.setEnabled(false);
		btnSize100K.setText("<100K");
		btnSize1M = new Button(groupFileSize, SWT.RADIO);
		btnSize1M.setEnabled(false);
		btnSize1M.setText("<1M");
		btnSize10M = new Button(groupFileSize, SWT.RADIO);
		btnSize10M.setEnabled(false);
		btnSize10M.setText("<10M");
		btnSize100M = new Button(groupFileSize, SWT.RADIO);
		btnSize100M.setEnabled(false);
		btnSize100M.setText("<100M");
		new Label(groupFileSize, SWT.NONE);
		btnSizeGt100K = new Button(groupFileSize, SWT.RADIO);
		btnSizeGt100K.setEnabled(false);
		btnSizeGt100K.setText(">100K");
		btnSizeGt1M = new Button(groupFileSize, SWT.RADIO);
		btnSizeGt1M.setEnabled(false);
		btnSizeGt1M.setText(">1M");
		btnSizeGt10M = new Button(groupFileSize, SWT.RADIO);
		btnSizeGt10M.setEnabled(false);
		btnSizeGt10M.setText(">10M");
		btnSizeGt100M = new Button(groupFileSize, SWT.RADIO);
		btnSizeGt100M.setEnabled(false);
		btnSizeGt100M.setText(">100M");

		btnAll_1 = new Button(groupFileSize, SWT.CHECK);
		btnAll_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		// Unchecking ALL enables the eight size radios and preselects <100M. Checking it disables
		// and clears them.
		btnAll_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setSizeAll(!btnAll_1.getSelection());
			}
		});
		btnAll_1.setText("ALL");
		btnAll_1.setSelection(true);
		Label resultSize = new Label(contentComposite, SWT.NONE);
		// The count shown here matches setTopRecords(20000) in executeSearch, so the two must
		// change together.
		resultSize.setText("The first 20.000 results will be displayed !");

		textSearch.setFocus();

		scrolledComposite.setMinSize(250, 400);
		scrolledComposite.setContent(contentComposite);

		// setStyle must run after all four groups are in pgroups. clearResult runs last so an
		// earlier result list is emptied when the panel opens.
		setupFolder();

		setStyle();
		
		clearResult();
		
	}
	
	/**
	 * Same clearing as the toolbar item, but the view branch also requires activeSearchView to be
	 * non-null.
	 */
	private void clearResult() {
		List fileArray = new ArrayList<>();
		if (parentDialog != null) {
			parentDialog.updateResult(new ArrayList<>());
		} else if (FileFreakConfigurer.getInstance().activeSearchView != null) {
			FileFreakConfigurer.getInstance().activeSearchView.setupFolder(fileArray);
		}
	}
	

	/**
	 * true enables the seven specific type boxes and unchecks them; false disables them and checks
	 * them. btnOther itself is never touched here. Example: after unchecking "All", a search with
	 * no type ticked sends an empty type map.
	 */
	private void setTypeEnabled(boolean status) {
		if (status) {
			btnImages.setEnabled(true);
			btnMusics.setEnabled(true);
			btnVideos.setEnabled(true);
			btnDocuments.setEnabled(true);
			btnSc.setEnabled(true);
			btnFolder.setEnabled(true);
			btnArchive.setEnabled(true);
			btnImages.setSelection(false);
			btnMusics.setSelection(false);
			btnVideos.setSelection(false);
			btnDocuments.setSelection(false);
			btnSc.setSelection(false);
			btnFolder.setSelection(false);
			btnArchive.setSelection(false);
		} else {
			btnImages.setEnabled(false);
			btnMusics.setEnabled(false);
			btnVideos.setEnabled(false);
			btnDocuments.setEnabled(false);
			btnSc.setEnabled(false);
			btnFolder.setEnabled(false);
			btnArchive.setEnabled(false);
			btnImages.setSelection(true);
			btnMusics.setSelection(true);
			btnVideos.setSelection(true);
			btnDocuments.setSelection(true);
			btnSc.setSelection(true);
			btnFolder.setSelection(true);
			btnArchive.setSelection(true);
		}
	}

	/**
	 * The false branch clears all eight radios, so after unchecking ALL again only <100M is
	 * selected, and the true branch needs no clearing of its own.
	 */
	private void setSizeAll(boolean status) {
		if (status) {
			btnSize100K.setEnabled(true);
			btnSize1M.setEnabled(true);
			btnSize10M.setEnabled(true);
			btnSize100M.setEnabled(true);
			btnSizeGt1M.setEnabled(true);
			btnSizeGt100K.setEnabled(true);
			btnSizeGt10M.setEnabled(true);
			btnSizeGt100M.setEnabled(true);
			btnSize100M.setSelection(true);
		} else {
			btnSize100K.setEnabled(false);
			btnSize1M.setEnabled(false);
			btnSize10M.setEnabled(false);
			btnSize100M.setEnabled(false);
			btnSizeGt1M.setEnabled(false);
			btnSizeGt100K.setEnabled(false);
			btnSizeGt10M.setEnabled(false);
			btnSizeGt100M.setEnabled(false);
			btnSize100K.setSelection(false);
			btnSize1M.setSelection(false);
			btnSize10M.setSelection(false);
			btnSize100M.setSelection(false);
			btnSizeGt1M.setSelection(false);
			btnSizeGt100K.setSelection(false);
			btnSizeGt10M.setSelection(false);
			btnSizeGt100M.setSelection(false);
		}
	}

	/**
	 * Same pairing as setSizeAll. Re-enabling selects only Year, because every radio was cleared
	 * when ALL was checked.
	 */
	private void setTimeAll(boolean status) {
		if (status) {
			btnThisToday.setEnabled(true);
			btnThisWeek.setEnabled(true);
			btnThisMonth.setEnabled(true);
			btnThisYear.setEnabled(true);
			btnTodayPlus.setEnabled(true);
			btnWeekPlus.setEnabled(true);
			btnMonthPlus.setEnabled(true);
			btnYearPlus.setEnabled(true);
			btnThisYear.setSelection(true);
		} else {
			btnThisToday.setEnabled(false);
			btnThisWeek.setEnabled(false);
			btnThisMonth.setEnabled(false);
			btnThisYear.setEnabled(false);
			btnTodayPlus.setEnabled(false);
			btnWeekPlus.setEnabled(false);
			btnMonthPlus.setEnabled(false);
			btnYearPlus.setEnabled(false);
			btnThisToday.setSelection(false);
			btnThisWeek.setSelection(false);
			btnThisMonth.setSelection(false);
			btnThisYear.setSelection(false);
			btnTodayPlus.setSelection(false);
			btnWeekPlus.setSelection(false);
			btnMonthPlus.setSelection(false);
			btnYearPlus.setSelection(false);
		}
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/**
	 * Called after each search so the user can type the next keyword at once.
	 */
	public void setTextFocus() {
		textSearch.setFocus();
		
	}

	/**
	 * Opens a primary-modal FileListDialog over sourcePath. A null path opens nothing, and any
	 * exception is logged instead of propagating into the SWT event loop.
	 */
	private void showFileList() {
		try {
			if (sourcePath != null) {
				FileListDialog fld = new FileListDialog(getShell(), SWT.CLOSE | SWT.TITLE | SWT.PRIMARY_MODAL, null, sourcePath);
				fld.open();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Setup the folder where we search
	 */
	private void setupFolder() {
		// With one path the label shows its last segment. The backslash-to-slash replace only
		// locates the index, and it keeps the string length, so the index is valid in the
		// original. Example: "C:\data\music" becomes "C:/data/music", the last '/' is at 7, and
		// substring(8) gives "music". A path with no separator shows in full, a trailing separator
		// gives an empty label, and three paths give "3 directories ...". A null array throws,
		// which is logged, and the label stays "Folder".
		try {
			if (sourcePath.length == 1) {
				lblFolder.setText(sourcePath[0].substring(sourcePath[0].replace("\\", "/").lastIndexOf("/") + 1));
			} else {
				lblFolder.setText(sourcePath.length + " directories ...");
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Builds one LestCriteria from the widgets: name and/or path match, flags, record cap, type
	 * map, time and size. It then hands it to the dialog and returns focus to the keyword field.
	 * Any exception is logged.
	 */
	private void executeSearch() {
		try {
			// Taken as typed, without trimming; an empty keyword is still sent.
			String keyword = textSearch.getText();
			
			LestCriteria lc = new LestCriteria();
			// When neither Name nor Path is ticked, Name is ticked in the visible UI, so at least
			// one match criterion is always added.
			if (!btnName.getSelection() && !btnPath.getSelection()) {
				btnName.setSelection(true);
			}
			
			// Like selects OPERATION_LIKE over OPERATION_EQUAL for both fields. With both Name and
			// Path ticked, the same keyword is added twice, once per field.
			if (btnName.getSelection()) {
				if (btnLike.getSelection()) {
					lc.addCriteriaItem("name", keyword, LestCriteria.OPERATION_LIKE);
				} else {
					lc.addCriteriaItem("name", keyword, LestCriteria.OPERATION_EQUAL);
				}
			}

			if (btnPath.getSelection()) {
				if (btnLike.getSelection()) {
					lc.addCriteriaItem("path", keyword, LestCriteria.OPERATION_LIKE);
				} else {
					lc.addCriteriaItem("path", keyword, LestCriteria.OPERATION_EQUAL);
				}
			}
			
			// These three flags go on the criteria object itself, not as criteria items.
			lc.setCaseSensitive(btnCaseSens.getSelection());
			lc.setSearchInText(btnText.getSelection());
			lc.setSearchInSubfolders(btnSubdirectories.getSelection());
			
			lc.setTopRecords(20000);
			
			// Keys and values are the same label, added under one "type" item with
			// OPERATION_CONTAINS. When "All" is checked the seven specific boxes are forced
			// checked too, so the map holds all eight entries.
			Map<String, String> typeMap = new HashMap<String, String>();
			if (btnImages.getSelection()) {
				typeMap.put("Image", "Image");
			}
			if (btnMusics.getSelection()) {
				typeMap.put("Music", "Music");
			}
			if (btnVideos.getSelection()) {
				typeMap.put("Video", "Video");
			}
			if (btnDocuments.getSelection()) {
				typeMap.put("Documents", "Documents");
			}
			if (btnSc.getSelection()) {
				typeMap.put("Source Code", "Source Code");
			}
			if (btnFolder.getSelection()) {
				typeMap.put("Directory", "Directory");
			}
			if (btnArchive.getSelection()) {
				typeMap.put("Archive", "Archive");
			}
			if (btnOther.getSelection()) {
				typeMap.put("ALL", "ALL");
			}
			lc.addCriteriaItem("type", typeMap, LestCriteria.OPERATION_CONTAINS);
			
			// The ALL checkbox wins over any radio. The radios share one group, so at most one of
			// them is selected.
			String fileTime = "";
			// The value stays "" only when ALL is unchecked and no radio is selected.
			if (btnAll.getSelection()) {
				fileTime = "ALL";
			} else if (btnThisYear.getSelection()) {
				fileTime = "YEAR";
			} else if (btnThisMonth.getSelection()) {
				fileTime = "MONTH";
			} else if (btnThisWeek.getSelection()) {
				fileTime = "WEEK";
			} else if (btnThisToday.getSelection()) {
				fileTime = "TODAY";
			} else if (btnTodayPlus.getSelection()) {
				fileTime = "TODAY+";
			} else if (btnWeekPlus.getSelection()) {
				fileTime = "WEEK+";
			} else if (btnMonthPlus.getSelection()) {
				fileTime = "MONTH+";
			} else if (btnYearPlus.getSelection()) {
				fileTime = "YEAR+";
			}
			// Every time value, including the "+" ones, is sent with OPERATION_LESS; the
			// distinction lives only in the string.
			lc.addCriteriaItem("time", fileTime, LestCriteria.OPERATION_LESS);

			// Same precedence as the time chain: the ALL checkbox first, then the "<" radios from
			// largest to smallest, then the ">" radios.
			String fileSize = "";
			// Because the "<" radios are tested from 100M down, the value preselected when ALL is
			// unchecked is the first one matched.
			if (btnAll_1.getSelection()) {
				fileSize = "ALL";
			} else if (btnSize100M.getSelection()) {
				fileSize = "100M";
			} else if (btnSize10M.getSelection()) {
				fileSize = "10M";
			} else if (btnSize1M.getSelection()) {
				fileSize = "1M";
			} else if (btnSize100K.getSelection()) {
				fileSize = "100K";
			} else if (btnSizeGt100K.getSelection()) {
				fileSize = "100K+";
			} else if (btnSizeGt1M.getSelection()) {
				fileSize = "1M+";
			} else if (btnSizeGt10M.getSelection()) {
				fileSize = "10M+";
			} else if (btnSizeGt100M.getSelection()) {
				fileSize = "100M+";
			}
			// As with time, each size value uses OPERATION_LESS and the "+" suffix carries the
			// "greater than" meaning.
			lc.addCriteriaItem("size", fileSize, LestCriteria.OPERATION_LESS);
			
			parentDialog.executeSearch(lc);
			
			this.setTextFocus();
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Gives each group in pgroups its own RectangleGroupStrategy with a flat panel-colour fill
	 * (two equal colours, one 100 percent stop) and the table foreground colour.
	 */
	private void setStyle() {
		Color[] colors = { 
				FFStyleParams.getInstance().getPanelBackColor(), 
				FFStyleParams.getInstance().getPanelBackColor() 
		};
		int[] perc = { 100 };
		for (PGroup pg : pgroups) {
			RectangleGroupStrategy rectangleStrategy = new RectangleGroupStrategy();
			pg.setStrategy(rectangleStrategy);
			rectangleStrategy.setBackground(colors, perc, true);
			pg.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
		}
	}
	
}
