package com.calnovia.filefreak.component;

import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.control.AutoTreeContainerNew;
import com.calnovia.filefreak.control.IAutoControlHandler;
import com.calnovia.filefreak.control.StarsContainer;
import com.calnovia.filefreak.control.TagContainer;
import com.calnovia.filefreak.control.grid.CalnoviaGridUtils;
import com.calnovia.filefreak.dialog.FileActionSearchDialog;
import com.calnovia.filefreak.filemng.FileActionDbHandler;
import com.calnovia.filefreak.filemng.LestVisitSearch;
import com.calnovia.filefreak.lestdb.LestCriteria;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.vdesktop.LestDragFigure;
import com.calnovia.filefreak.vdesktop.LestRootFigure;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.pgroup.PGroup;
import org.eclipse.nebula.widgets.pgroup.RectangleGroupStrategy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Implements IAutoControlHandler so the category chooser can call back into this panel when Enter
 * is pressed in it. The panel works both inside FileActionSearchDialog and on its own:
 * parentDialog is null in the second case.
 */
public class SearchCriteriaComponent extends Composite implements IAutoControlHandler {

	private static final int MARGIN = 1;
	/**
	 * Shared by every ChechExistWorker started from this panel, which uses it only to delete files
	 * whose paths no longer exist on disk.
	 */
	FileActionDbHandler fadh = new FileActionDbHandler();
	
	private final Text textSearch;
	
	private Button btnCaseSensitive;
	private final Button btnFileName;
	private final Button btnFilePath;
	private final Button btnDescription;
	private final Button btnTags;

	private final Button btnCategories;
	
	private final Button btnImages;
	private final Button btnMusics;
	private final Button btnVideos;
	private final Button btnDocuments;
	private final Button btnFolder;
	private final Button btnSc;
	private Button btnSearchInFiles;
	private Button btnSearchForAll;
	private final CoolBar coolBar;
	private final PGroup group_3;
	private final PGroup group;
	private final PGroup group_2;
	private final Button btnToday;
	private final Button btnThisWeek;
	private final Button btnThisMonth;
	private final Button btnThisYear;
	private final PGroup group_5;
	private final Button button;
	private final Button button_1;
	private final Button button_2;
	private final Button button_3;
	private final Button button_4;
	private final Button button_41;
	private final PGroup group_6;
	private final Button button_5;
	private final Button button_6;
	private final Button button_7;
	private final Button button_8;
	private final PGroup group_7;
	private final Button btnShowOnlyBookmarks;
	private final Button btnOther;
	private final Button btnArchive;
	/**
	 * Category input with completion. Entries accepted by handleAddCategory become tags in
	 * categoriesList, and only those tag ids feed the category filter.
	 */
	private final AutoTreeContainerNew categoriesChooser;
	/**
	 * Holds the chosen categories as tags; filterOtherCriteria reads their tagId values, and
	 * setCategoriesEnabled(false) empties it.
	 */
	private final TagContainer categoriesList;
	/**
	 * Null when the panel is not hosted by the search dialog; every result update tests it to pick
	 * between the dialog and the active search view.
	 */
	private final FileActionSearchDialog parentDialog;
	private final PGroup group_1;
	private final Button btnYearPlus;
	private final Button btnMonthPlus;
	private final Button btnTodayPlus;
	private final Button btnWeekPlus;
	private final Button btnk;
	private final Button btnm;
	private final Button btnm_1;
	private final Button btnm_2;
	private final Button btnAll_2;
	private final Button btnAll;
	private ToolBar toolBar;
	private Button btnVirtualDesktopItems;
	
	public SearchCriteriaComponent(Composite parent, int style, final FileActionSearchDialog parentDialog) {
		super(parent, style);
		this.parentDialog = parentDialog;
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);
		
		// The cool bar holds a single item whose control is composite_2, which in turn holds the
		// toolbar with the Search and Clear Result items.
		coolBar = new CoolBar(this, SWT.FLAT);
		coolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		coolBar.setBackground(FFStyleParams.getInstance().getTabsBackColor());
		coolBar.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
		// On every paint, a 12 by 23 pixel block at the top-left corner of the cool bar is filled
		// with the tab background colour.
		coolBar.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent paintEvent) {

				GC gc=paintEvent.gc;
              	   gc.setBackground(FFStyleParams.getInstance().getTabsBackColor());
              	   gc.fillRectangle(0,0,12,23);
				
			}} );
		
		CoolItem coolItem = new CoolItem(coolBar, SWT.NONE);
		coolItem.setSize(new Point(115, 22));
		coolItem.setMinimumSize(new Point(100, 18));
		Composite composite_2 = new Composite(coolBar, SWT.NONE);
		coolItem.setControl(composite_2);
		GridLayout gl_composite_2 = new GridLayout(1, false);
		gl_composite_2.verticalSpacing = 0;
		gl_composite_2.marginWidth = 0;
		gl_composite_2.marginHeight = 0;
		gl_composite_2.horizontalSpacing = 0;
		composite_2.setLayout(gl_composite_2);
		
		toolBar = new ToolBar(composite_2, SWT.FLAT | SWT.RIGHT);
		toolBar.setBackground(FFStyleParams.getInstance().getTabsBackColor());
		toolBar.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
		
		// Runs the same executeSearch as pressing Enter in the query box.
		ToolItem tltmNewItem = new ToolItem(toolBar, SWT.NONE);
		tltmNewItem.setToolTipText("Search all files: Scaned Files + Files with meta info, tags ...");
		tltmNewItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				executeSearch();
			}
		});
		tltmNewItem.setWidth(22);
		tltmNewItem.setImage(SWTResourceManager.getImage(SearchCriteriaComponent.class, "/images/icons-search.png"));
		tltmNewItem.setText("Search");
		
		ToolItem tltmCleanResults = new ToolItem(toolBar, SWT.NONE);
		tltmCleanResults.setToolTipText("Clear Search Result");
		// Clearing shows an empty list in the same target a search would use: the dialog if there
		// is one, otherwise the active search view.
		tltmCleanResults.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				List<LestFileAdapter> fileArray = new ArrayList<>();
				if(parentDialog != null) {
					parentDialog.updateResult3(new ArrayList<LestFileAdapter>());
				} else {
					FileFreakConfigurer.getInstance().activeSearchView.setupFolder(fileArray);
				}
			}
		});
		tltmCleanResults.setWidth(22);
		tltmCleanResults.setImage(SWTResourceManager.getImage(SearchCriteriaComponent.class, "/images_toolbar/actions-close.png"));
		tltmCleanResults.setText("Clear Result");
		
		// The scrolled composite expands its content to the available size; together with
		// setMinSize below, scroll bars appear once the panel gets smaller than that minimum.
		ScrolledComposite scrolledComposite = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
		Composite composite = new Composite(scrolledComposite, SWT.NONE);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginTop = 2;
		gl_composite.marginRight = 2;
		gl_composite.marginLeft = 2;
		gl_composite.marginBottom = 2;
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);
		
		// This group's header gets a fixed dark-green fill (two equal colours with one stop at 100
		// percent) and white text. updateStyleView restyles the other groups but not this one, so
		// it keeps these colours.
		group_3 = new PGroup(composite, SWT.NONE);
		Color[] colors = new Color[2];
        colors[0] = (SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
        colors[1] = (SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
        int[] perc = new int[1];
		perc[0] = 100;
		RectangleGroupStrategy rgs1 = new RectangleGroupStrategy();
		group_3.setStrategy(rgs1);
		rgs1.setBackground(colors, perc, true);
		group_3.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gl_group_3 = new GridLayout(1, false);
		gl_group_3.verticalSpacing = 0;
		gl_group_3.marginWidth = 0;
		gl_group_3.marginHeight = 0;
		gl_group_3.horizontalSpacing = 0;
		gl_group_3.marginBottom = 1;
		gl_group_3.marginTop = 1;
		gl_group_3.marginRight = 1;
		gl_group_3.marginLeft = 1;
		group_3.setLayout(gl_group_3);
		group_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		group_3.setText("Search for indexed files with metadata");
		
		textSearch = new Text(group_3, SWT.NONE);
		
		// Enter runs the search, F9 asks the dialog to switch criteria, and Right Arrow moves
		// focus to the dialog's result list. F9 and Right Arrow do nothing without a dialog.
		textSearch.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.keyCode == SWT.CR) {
					executeSearch();
				} else if(e.keyCode == SWT.F9) {
					if(parentDialog != null) {
						parentDialog.switchCriteria();
					}
				} else if(e.keyCode == SWT.ARROW_RIGHT && parentDialog != null) {
					parentDialog.focusResult();
				}
			}
		});
		GridData gd_textSearch = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textSearch.heightHint = 18;
		textSearch.setLayoutData(gd_textSearch);
		
		group = new PGroup(composite, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		group.setText("Search In");
		GridLayout gl_group = new GridLayout(2, false);
		gl_group.marginTop = 1;
		gl_group.marginRight = 1;
		gl_group.marginLeft = 1;
		gl_group.marginBottom = 1;
		group.setLayout(gl_group);
		
		// Of the "Search In" boxes, File Name, Tags, Description and Virtual Desktop Items start
		// checked and File Path starts unchecked. executeSearch adds one LIKE criterion for each
		// checked field and makes sure at least File Name is on.
		btnFileName = new Button(group, SWT.CHECK);
		btnFileName.setSelection(true);
		btnFileName.setText("File Name");
		btnFileName.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/folder-pictures.png"));
		
		btnFilePath = new Button(group, SWT.CHECK);
		btnFilePath.setText("File Path");
		btnFilePath.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images/icons-folder-open-icon16.png"));
		
		btnTags = new Button(group, SWT.CHECK);
		btnTags.setSelection(true);
		btnTags.setText("Tags");
		btnTags.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/icons-tag-icon.png"));
		
		btnDescription = new Button(group, SWT.CHECK);
		btnDescription.setSelection(true);
		btnDescription.setText("Description");
		btnDescription.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolicon_view_grid.png"));
		
		
		btnVirtualDesktopItems = new Button(group, SWT.CHECK);
		btnVirtualDesktopItems.setSelection(true);
		btnVirtualDesktopItems.setText("Virtual Desktop Items");
		btnVirtualDesktopItems.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/computer_B.png"));
		
		// Empty filler for the sixth cell of the two-column grid, so the five check boxes lay out
		// as three full rows.
		new Label(group, SWT.NONE);
		
		group_2 = new PGroup(composite, SWT.NONE);
		group_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		group_2.setText("Search Type");
		GridLayout gl_group2 = new GridLayout(2, false);
		gl_group2.marginTop = 1;
		gl_group2.marginRight = 1;
		gl_group2.marginLeft = 1;
		gl_group2.marginBottom = 1;
		group_2.setLayout(gl_group2);
		
		// The type boxes start checked and disabled because the type "ALL" box starts checked.
		// filterOtherCriteria maps each box to the type name it accepts.
		btnImages = new Button(group_2, SWT.CHECK);
		btnImages.setSelection(true);
		btnImages.setText("Images");
		btnImages.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/file-image.png"));
		btnImages.setEnabled(false);
		
		btnMusics = new Button(group_2, SWT.CHECK);
		btnMusics.setSelection(true);
		btnMusics.setText("Music");
		btnMusics.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/player-audio_E.png"));
		btnMusics.setEnabled(false);
		
		btnVideos = new Button(group_2, SWT.CHECK);
		btnVideos.setSelection(true);
		btnVideos.setText("Videos");
		btnVideos.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/player-video.png"));
		btnVideos.setEnabled(false);
		
		btnDocuments = new Button(group_2, SWT.CHECK);
		btnDocuments.setSelection(true);
		btnDocuments.setText("Documents");
		btnDocuments.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/libreoffice-writer.png"));
		btnDocuments.setEnabled(false);
		
		btnSc = new Button(group_2, SWT.CHECK);
		btnSc.setSelection(true);
		btnSc.setText("Source code");
		btnSc.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/ide.png"));
		btnSc.setEnabled(false);
		
		btnFolder = new Button(group_2, SWT.CHECK);
		btnFolder.setSelection(true);
		btnFolder.setText("Folder");
		btnFolder.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images/icons-folder-open-icon16.png"));
		btnFolder.setEnabled(false);
		
		btnArchive = new Button(group_2, SWT.CHECK);
		btnArchive.setSelection(true);
		btnArchive.setText("Archive");
		btnArchive.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolicon_compress.png"));
		btnArchive.setEnabled(false);
		
		btnOther = new Button(group_2, SWT.CHECK);
		btnOther.setSelection(true);
		btnOther.setText("ALL");
		btnOther.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/folder-pictures.png"));
		// Unchecking "ALL" enables the type boxes and clears them, so the user picks types from
		// scratch. Checking it disables them and checks them all again.
		btnOther.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				setTypeEnabled(!btnOther.getSelection());
			}
		});
		
		group_5 = new PGroup(composite, SWT.NONE);
		group_5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		group_5.setText("Rating");
		// Six equal columns: one for each of the five star-rating boxes and one for "ALL", which
		// is pushed to the right.
		GridLayout gl_group_5 = new GridLayout(6, true);
		gl_group_5.marginTop = 1;
		gl_group_5.marginRight = 1;
		gl_group_5.marginLeft = 1;
		group_5.setLayout(gl_group_5);
		
		// The five rating boxes stand for marks 1 to 5 in that order. They start checked and
		// disabled, which filterOtherCriteria treats as "no rating filter".
		button = new Button(group_5, SWT.CHECK);
		button.setEnabled(false);
		button.setSelection(true);
		button.setImage(LestImageHelper.getInstance().imageRating1);
		
		button_1 = new Button(group_5, SWT.CHECK);
		button_1.setEnabled(false);
		button_1.setSelection(true);
		button_1.setImage(LestImageHelper.getInstance().imageRating2);
		
		button_2 = new Button(group_5, SWT.CHECK);
		button_2.setEnabled(false);
		button_2.setSelection(true);
		button_2.setImage(LestImageHelper.getInstance().imageRating3);
		
		button_3 = new Button(group_5, SWT.CHECK);
		button_3.setEnabled(false);
		button_3.setSelection(true);
		button_3.setImage(LestImageHelper.getInstance().imageRating4);
		
		button_4 = new Button(group_5, SWT.CHECK);
		button_4.setEnabled(false);
		button_4.setSelection(true);
		button_4.setImage(LestImageHelper.getInstance().imageRating5);
		
		button_41 = new Button(group_5, SWT.CHECK);
		button_41.setSelection(true);
		button_41.setText("ALL");
		button_41.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		// Same pattern as the type "ALL" box: unchecking enables the five rating boxes and clears
		// them, and checking disables and re-checks them.
		button_41.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				setRatingEnabled(!button_41.getSelection());
			}
		});
		
		group_7 = new PGroup(composite, SWT.NONE);
		group_7.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		group_7.setText("Bookmarks and categories");
		GridLayout gl_group_7 = new GridLayout(1, true);
		gl_group_7.marginTop = 1;
		gl_group_7.marginRight = 1;
		gl_group_7.marginLeft = 1;
		group_7.setLayout(gl_group_7);
		
		// When checked, only files whose getBookmark() is true survive filterOtherCriteria.
		btnShowOnlyBookmarks = new Button(group_7, SWT.CHECK);
		btnShowOnlyBookmarks.setText("Show only bookmarks");
		btnShowOnlyBookmarks.setImage(SWTResourceManager.getImage(StarsContainer.class, "/images/icons-star-full-icon.png"));
		
		btnCategories = new Button(group_7, SWT.CHECK);
		btnCategories.setSelection(true);
		btnCategories.setText("All categories");
		btnCategories.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolicon_categories.png"));
		// "All categories" checked means no category filter. Unchecking it enables the chooser,
		// and checking it again disables the chooser and removes every chosen tag.
		btnCategories.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				setCategoriesEnabled(!btnCategories.getSelection());
			}
		});
		
		// Passing this panel as handler routes Enter in the chooser to
		// enterPressedHandlerCategory. The chooser starts non-editable and disabled because "All
		// categories" starts checked.
		categoriesChooser = new AutoTreeContainerNew(group_7, SWT.NONE, this);
		GridData gd_categoriesChooser = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_categoriesChooser.heightHint = 18;
		categoriesChooser.setLayoutData(gd_categoriesChooser);
		categoriesChooser.editableAuto = false;
		categoriesChooser.text.setEnabled(false);
		
		categoriesList = new TagContainer(group_7, SWT.NONE, TagContainer.CONTAINER_TYPE_CATEGORY);
		GridData gd_categoriesList = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_categoriesList.heightHint = 35;
		categoriesList.setLayoutData(gd_categoriesList);
		
		group_6 = new PGroup(composite, SWT.NONE);
		group_6.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		group_6.setText("File time");
		group_6.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolbar-calendar.png"));
		// Five columns: the first row holds Today, Week, Month, Year and an empty label; the
		// second holds the four "+" options and "ALL", so the "+" options line up under the plain
		// ones.
		GridLayout gl_group_6 = new GridLayout(5, false);
		gl_group_6.horizontalSpacing = 0;
		group_6.setLayout(gl_group_6);
		
		// All eight time radios share group_6 as parent, so SWT keeps at most one of them selected
		// at a time.
		btnToday = new Button(group_6, SWT.RADIO);
		btnToday.setEnabled(false);
		btnToday.setText("Today");
		
		btnThisWeek = new Button(group_6, SWT.RADIO);
		btnThisWeek.setEnabled(false);
		btnThisWeek.setText("Week");
		
		btnThisMonth = new Button(group_6, SWT.RADIO);
		btnThisMonth.setEnabled(false);
		btnThisMonth.setText("Month");
		
		btnThisYear = new Button(group_6, SWT.RADIO);
		btnThisYear.setEnabled(false);
		btnThisYear.setText("Year");
		
		Label label = new Label(group_6, SWT.NONE);
		
		btnTodayPlus = new Button(group_6, SWT.RADIO);
		btnTodayPlus.setEnabled(false);
		btnTodayPlus.setText("Today+");
		
		btnWeekPlus = new Button(group_6, SWT.RADIO);
		btnWeekPlus.setEnabled(false);
		btnWeekPlus.setText("Week+");
		
		btnMonthPlus = new Button(group_6, SWT.RADIO);
		btnMonthPlus.setEnabled(false);
		btnMonthPlus.setText("Month+");
		
		btnYearPlus = new Button(group_6, SWT.RADIO);
		btnYearPlus.setEnabled(false);
		btnYearPlus.setText("Year+");
		
		// The listener is added before setSelection(true). A programmatic setSelection raises no
		// selection event in SWT, so the time radios stay disabled from construction and
		// setTimeAll is not run here.
		btnAll = new Button(group_6, SWT.CHECK);
		btnAll.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		btnAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setTimeAll(!btnAll.getSelection());
			}
		});
		btnAll.setSelection(true);
		btnAll.setText("ALL");
		
		group_1 = new PGroup(composite, SWT.NONE);
		GridLayout gl_group_1 = new GridLayout(5, false);
		gl_group_1.horizontalSpacing = 0;
		group_1.setLayout(gl_group_1);
		group_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		group_1.setText("File size");
		
		// The size radios mirror the time group: "<" limits on the first row, ">" limits on the
		// second, one selection at a time within group_1.
		button_5 = new Button(group_1, SWT.RADIO);
		button_5.setEnabled(false);
		button_5.setText("<100K");
		
		button_6 = new Button(group_1, SWT.RADIO);
		button_6.setEnabled(false);
		button_6.setText("<1M");
		
		button_7 = new Button(group_1, SWT.RADIO);
		button_7.setEnabled(false);
		button_7.setText("<10M");
		
		button_8 = new Button(group_1, SWT.RADIO);
		button_8.setEnabled(false);
		button_8.setText("<100M");
		
		label = new Label(group_1, SWT.NONE);
		
		btnk = new Button(group_1, SWT.RADIO);
		btnk.setEnabled(false);
		btnk.setText(">100K");
		
		btnm = new Button(group_1, SWT.RADIO);
		btnm.setEnabled(false);
		btnm.setText(">1M");
		
		btnm_1 = new Button(group_1, SWT.RADIO);
		btnm_1.setEnabled(false);
		btnm_1.setText(">10M");
		
		btnm_2 = new Button(group_1, SWT.RADIO);
		btnm_2.setEnabled(false);
		btnm_2.setText(">100M");
		
		// Like the time "ALL" box: unchecking enables the size radios and preselects "<100M", and
		// checking disables them and clears every selection.
		btnAll_2 = new Button(group_1, SWT.CHECK);
		btnAll_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		btnAll_2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setSizeAll(!btnAll_2.getSelection());
			}
		});
		btnAll_2.setSelection(true);
		btnAll_2.setText("ALL");
		
		// Static notice only; nothing in this panel limits the result count.
		Label resultSize = new Label(composite, SWT.NONE);
		resultSize.setText("The first 20.000 results will be displayed !");
				
		// 250 by 580 is the smallest size the content is laid out at before the scrolled composite
		// shows scroll bars.
		scrolledComposite.setMinSize(250, 580);
		scrolledComposite.setContent(composite);
		
		// Applies the current theme colours to the cool bar, toolbar and every group except
		// group_3.
		updateStyleView();
		
		// Starts the dialog with an empty result list; outside a dialog this has no effect.
		clearResult();
	}

	/**
	 * Unlike the Clear Result tool item, this touches only the parent dialog and never the active
	 * search view.
	 */
	private void clearResult() {
		if(parentDialog != null) {
			parentDialog.updateResult3(new ArrayList<LestFileAdapter>());
		}
	}

	/**
	 * status is the inverse of the "ALL" box. true: the seven specific type boxes become enabled
	 * and unchecked, so filterOtherCriteria keeps nothing but the types the user checks
	 * afterwards. false: they become disabled and checked, matching the "ALL" state.
	 */
	private void setTypeEnabled(boolean status) {
		if(status) {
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
	 * With the rating filter on (status true) all five boxes start unchecked, so ratingMap in
	 * filterOtherCriteria is empty and every file is dropped until at least one star box is
	 * checked.
	 */
	private void setRatingEnabled(boolean status) {
		if(status) {
			button.setEnabled(true);
			button_1.setEnabled(true);
			button_2.setEnabled(true);
			button_3.setEnabled(true);
			button_4.setEnabled(true);
			
			button.setSelection(false);
			button_1.setSelection(false);
			button_2.setSelection(false);
			button_3.setSelection(false);
			button_4.setSelection(false);
		} else {
			button.setEnabled(false);
			button_1.setEnabled(false);
			button_2.setEnabled(false);
			button_3.setEnabled(false);
			button_4.setEnabled(false);
			
			button.setSelection(true);
			button_1.setSelection(true);
			button_2.setSelection(true);
			button_3.setSelection(true);
			button_4.setSelection(true);
		}
	}
	
	/**
	 * Turning the chooser off also empties categoriesList, so re-enabling it later starts with no
	 * chosen categories.
	 */
	private void setCategoriesEnabled(boolean status) {
		if(status) {
			categoriesChooser.editableAuto = true;
			categoriesChooser.text.setEnabled(true);
		} else {
			categoriesChooser.editableAuto = false;
			categoriesChooser.text.setEnabled(false);
			categoriesList.removeAllTag();
		}
	}
	
	/**
	 * Enabling preselects "<100M"; because the radios share group_1, selecting another one later
	 * clears it. Disabling clears all eight so none is left selected while "ALL" is on.
	 */
	private void setSizeAll(boolean status) {
		if(status) {
			button_5.setEnabled(true);
			button_6.setEnabled(true);
			button_7.setEnabled(true);
			button_8.setEnabled(true);
			btnk.setEnabled(true);
			btnm.setEnabled(true);
			btnm_1.setEnabled(true);
			btnm_2.setEnabled(true);
			
			button_8.setSelection(true);
		} else {
			button_5.setEnabled(false);
			button_6.setEnabled(false);
			button_7.setEnabled(false);
			button_8.setEnabled(false);
			btnk.setEnabled(false);
			btnm.setEnabled(false);
			btnm_1.setEnabled(false);
			btnm_2.setEnabled(false);
			
			button_5.setSelection(false);
			button_6.setSelection(false);
			button_7.setSelection(false);
			button_8.setSelection(false);
			btnk.setSelection(false);
			btnm.setSelection(false);
			btnm_1.setSelection(false);
			btnm_2.setSelection(false);
		}
	}
	
	/**
	 * Enabling preselects "Year", the widest of the plain ranges. Disabling clears all eight time
	 * radios.
	 */
	private void setTimeAll(boolean status) {
		if(status) {
			btnToday.setEnabled(true);
			btnThisWeek.setEnabled(true);
			btnThisMonth.setEnabled(true);
			btnThisYear.setEnabled(true);
			
			btnTodayPlus.setEnabled(true);
			btnWeekPlus.setEnabled(true);
			btnMonthPlus.setEnabled(true);
			btnYearPlus.setEnabled(true);
			
			btnThisYear.setSelection(true);
		} else {
			btnToday.setEnabled(false);
			btnThisWeek.setEnabled(false);
			btnThisMonth.setEnabled(false);
			btnThisYear.setEnabled(false);
			
			btnTodayPlus.setEnabled(false);
			btnWeekPlus.setEnabled(false);
			btnMonthPlus.setEnabled(false);
			btnYearPlus.setEnabled(false);
			
			btnToday.setSelection(false);
			btnThisWeek.setSelection(false);
			btnThisMonth.setSelection(false);
			btnThisYear.setSelection(false);
			
			btnTodayPlus.setSelection(false);
			btnWeekPlus.setSelection(false);
			btnMonthPlus.setSelection(false);
			btnYearPlus.setSelection(false);
		}
	}
	
	/**
	 * Used after each search so typing can continue straight away, including after a click on the
	 * Search tool item.
	 */
	public void setTextFocus() {
		textSearch.setFocus();
	}
	
	/**
	 * Query text, "Search In" boxes and the other filter groups are all read from the widgets at
	 * call time; nothing is cached between searches. Any exception is logged and the earlier
	 * results stay on screen.
	 */
	private void executeSearch() {
		try {
			String searchText = textSearch.getText();

			String[] keywords = null;
			String keyword = null;
			// Text wrapped in double quotes is searched as one phrase, quotes included, for
			// example "\"red car\"" is passed unchanged as a single value.
			if(searchText.startsWith("\"") && searchText.endsWith("\"")) {
				keyword = searchText;
			} else {
				// Unquoted text is split on single spaces. "holiday" gives one piece and is
				// searched as a single value; "red car" gives ["red", "car"] and is searched with
				// TYPE_MULTI_AND. Blank text fails the trim test below and falls to the array
				// branch.
				keywords = searchText.split(" ");
				if(keywords.length < 2) {
					keyword = searchText;
				}
			}
			
			LestCriteria lc = new LestCriteria();
			Object value = null;
			int type = 0;
			if(keyword != null && !keyword.trim().equals("")) {
				value = keyword;
				type = LestCriteria.TYPE_SINGLE;
			} else if(keywords != null) {
				value = keywords;
				type = LestCriteria.TYPE_MULTI_AND;
			}
			
			if(value != null) {
				// If none of these boxes is checked, name search is switched on.
				if(!(btnFileName.getSelection() || btnFilePath.getSelection() || 
						btnDescription.getSelection() || btnTags.getSelection())) {
					btnFileName.setSelection(true);
				}
				// One LIKE criterion is added per checked field, each carrying the same value and
				// type, for example name and tags for "red car" when only those two boxes are
				// checked.
				if(btnFileName.getSelection()) {
					lc.addCriteriaItem("name", value, LestCriteria.OPERATION_LIKE, type);
				}
				if(btnFilePath.getSelection()) {
					lc.addCriteriaItem("path", value, LestCriteria.OPERATION_LIKE, type);
				}
				if(btnDescription.getSelection()) {
					lc.addCriteriaItem("description", value, LestCriteria.OPERATION_LIKE, type);
				}
				if(btnTags.getSelection()) {
					lc.addCriteriaItem("tags", value, LestCriteria.OPERATION_LIKE, type);
				}
			}
			// The per-field criteria are combined with TYPE_MULTI_OR, so a match in any checked
			// field is enough.
			lc.setMultyMode(LestCriteria.TYPE_MULTI_OR);
			
			List<LestFileAdapter> fileArray = new ArrayList<>();
			HashMap<String, String> pathMap = new HashMap<>();
			
			// The full-adapter query runs first; each of its paths is recorded in pathMap so the
			// second query cannot add the same path again.
			List<LestFileAdapterFull> fileArray1 = LestEntityDb.getInstance().getEntities(lc,
					LestFileAdapterFull.class);
			fileArray.addAll(fileArray1);
			for (LestFileAdapterFull lfaf : fileArray1) {
				pathMap.put(lfaf.getPath(), "");
				lfaf.setIndexed(true);
			}
			// The plain LestFileAdapter results are added only for paths not already present.
			// Example: if /a.jpg comes back from both queries, only the LestFileAdapterFull entry
			// is kept.
			List<LestFileAdapter> fileArray2 = LestEntityDb.getInstance().<LestFileAdapter>getEntities(lc,
					LestFileAdapter.class);
			for (LestFileAdapter lfa : fileArray2) {
                   if(!pathMap.containsKey(lfa.getPath())) {
                	   pathMap.put(lfa.getPath(), "");
                       fileArray.add(lfa);
                   }
                   // Marked indexed even when the entry is skipped as a duplicate.
                   lfa.setIndexed(true);
			}
			
			// Virtual-desktop matches are appended before filterOtherCriteria, so they go through
			// the same type, size, time, rating, bookmark and category filters as files.
			if(btnVirtualDesktopItems.getSelection()) {
				searchVDesktop(fileArray);
			}

			pathMap.clear();
			pathMap = null;
			// filterOtherCriteria returns a new list; fileArray is replaced by it, so everything
			// shown and checked afterwards is the filtered list.
			fileArray = filterOtherCriteria(fileArray);
			
			Collections.sort(fileArray, CalnoviaGridUtils.getInstance().getLestFileComparator());
			
			// The criteria object is handed to the active search view only when there is no
			// dialog.
			if(parentDialog != null) {
				parentDialog.updateResult3(fileArray);
			} else {
				FileFreakConfigurer.getInstance().activeSearchView.lestCriteria = lc;
				FileFreakConfigurer.getInstance().activeSearchView.setupFolder(fileArray);
			}
			// The worker gets the same list object that was just handed to the view, and removes
			// missing files from it in place.
			if(FileFreakConfigurer.getInstance().configParamDb.removeNonExistingMetadata) {
				ChechExistWorker cew = new ChechExistWorker();
				cew.fileList = fileArray;
				cew.start();
			}
			
			
			keyword = textSearch.getText();
			setTextFocus();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Matches the whole query text as one case-insensitive substring of each figure's noteUrl,
	 * without the splitting or quote handling used for the database search. Blank text adds
	 * nothing.
	 */
	private void searchVDesktop(List<LestFileAdapter> fileArray) {
		String searchText = textSearch.getText();
		if(searchText.trim().equals("")) {
			return;
		}
		// Keys of componentVDeskMap are used as the path of every synthetic entry built from that
		// desktop's figures.
		HashMap<String, LestRootFigure> vDeskMap = FileFreakConfigurer.getInstance().componentVDeskMap;
		for (String key : vDeskMap.keySet()) {
			LestRootFigure root = vDeskMap.get(key);
			List<LestDragFigure> items = root.getChildren();
			for (LestDragFigure ldf : items) {
				if(ldf.noteUrl != null) {
					int index = ldf.noteUrl.toUpperCase().indexOf(searchText.toUpperCase());
					if(index != -1) {
						LestFileAdapterFull lfa = new LestFileAdapterFull();
						String name = (ldf.lfa != null) ? ldf.lfa.getName() : "";
						// The name is the figure type plus "_" plus the linked file's name, or
						// just the type and "_" when the figure has no linked file.
						lfa.setName(ldf.figureType.name() + "_" + name);
						lfa.setPath(key);
						lfa.setCreated(new Date());
						lfa.setChanged(new Date());
						// Size 0 and change date "now" let these entries pass the plain size and
						// time ranges; the "+" ranges depend on LestVisitSearch.
						lfa.setSize(0L);
						// The extension "vDesktop" is what ChechExistWorker tests to skip these
						// entries, since their path is a desktop key rather than a file.
						lfa.setExtension("vDesktop");
						lfa.setFileType(ldf.figureType.name());
						lfa.setId(ldf.figureId);
						
						// The description holds a short snippet of the note around the first
						// match.
						lfa.setDescription(getContent(index, ldf.noteUrl, searchText));
						fileArray.add(lfa);
					}
				} else {
					// Figures without a noteUrl are printed to standard output and not searched.
					System.out.println(ldf);
				}
			}
		}
		
	}

	/**
	 * Cuts a snippet with up to five characters on each side of the match. Example: index 12,
	 * keyword "cat", content of 30 characters: start = 7, end = 15, and since 30 > 20 end becomes
	 * 20, giving content.substring(7, 20). For an index of 5 or less, start stays at index.
	 */
	private String getContent(int index, String content, String keyword) {
		int start = index;
		if(index > 5) {
			start = index - 5;
		}
		int end = index + keyword.length();
		
		if(content.length() > (end + 5)) {
			end = end + 5;
		}
		
		return content.substring(start,end);
	}

	/**
	 * Builds one lookup per filter group from the widget states, then keeps only the files that
	 * pass every group. Each map uses "ALL" or "99" as a key meaning that group does not filter.
	 */
	private List<LestFileAdapter> filterOtherCriteria(List<LestFileAdapter> fileArray) {
		//Filter type
		Map<String, String> typeMap = new HashMap<>();
		// Keys are the type names compared with lfa.getType(), for example "Source Code" for btnSc
		// and "Directory" for btnFolder.
		if(btnImages.getSelection()) {
			typeMap.put("Image", "Image");
		}
		if(btnMusics.getSelection()) {
			typeMap.put("Music", "Music");
		}
		if(btnVideos.getSelection()) {
			typeMap.put("Video", "Video");
		}
		if(btnDocuments.getSelection()) {
			typeMap.put("Documents", "Documents");
		}
		if(btnSc.getSelection()) {
			typeMap.put("Source Code", "Source Code");
		}
		if(btnFolder.getSelection()) {
			typeMap.put("Directory", "Directory");
		}
		if(btnArchive.getSelection()) {
			typeMap.put("Archive", "Archive");
		}
		
		if(btnOther.getSelection()) {
			typeMap.put("ALL", "ALL");
		}
		
		//Filter time
		String fileTime = "";
		// Checks run in a fixed order with "ALL" first, so the first selected option wins; because
		// the radios share one parent, normally only one is selected. If none is selected the
		// string stays empty.
		if(btnAll.getSelection()) {
			fileTime = "ALL";
		} else if(btnThisYear.getSelection()) {
			fileTime = "YEAR";
		} else if(btnThisMonth.getSelection()) {
			fileTime = "MONTH";
		} else if(btnThisWeek.getSelection()) {
			fileTime = "WEEK";
		} else if(btnToday.getSelection()) {
			fileTime = "TODAY";
		} else if(btnToday.getSelection()) {
			fileTime = "TODAY";
		} else if(btnTodayPlus.getSelection()) {
			fileTime = "TODAY+";
		} else if(btnWeekPlus.getSelection()) {
			fileTime = "WEEK+";
		} else if(btnMonthPlus.getSelection()) {
			fileTime = "MONTH+";
		} else if(btnYearPlus.getSelection()) {
			fileTime = "YEAR+";
		}
		
		//Filter size
		String fileSize = "";
		// Same precedence scheme as time: "ALL", then the "<" limits from largest to smallest,
		// then the ">" limits. With nothing selected the string stays empty.
		if(btnAll_2.getSelection()) {
			fileSize = "ALL";
		} else if(button_8.getSelection()) {
			fileSize = "100M";
		} else if(button_7.getSelection()) {
			fileSize = "10M";
		} else if(button_6.getSelection()) {
			fileSize = "1M";
		} else if(button_5.getSelection()) {
			fileSize = "100K";
		} else if(button_5.getSelection()) {
			fileSize = "100K";
		} else if(btnk.getSelection()) {
			fileSize = "100K+";
		} else if(btnm.getSelection()) {
			fileSize = "1M+";
		} else if(btnm_1.getSelection()) {
			fileSize = "10M+";
		} else if(btnm_2.getSelection()) {
			fileSize = "100M+";
		}
		
		//Filter rating
		Map<String, String> ratingMap = new HashMap<>();
		// All five star boxes checked is stored as the single key "99" and disables the rating
		// filter. Otherwise the keys are the checked marks as strings, for example {"4","5"} keeps
		// marks 4 and 5 and drops a file with mark 3.
		if(button.getSelection() && button_1.getSelection() && button_2.getSelection() &&
				button_3.getSelection() && button_4.getSelection()) {
			ratingMap.put("99", "99");
		} else {
			if(button.getSelection()) {
				ratingMap.put("1", "1");
			}
			if(button_1.getSelection()) {
				ratingMap.put("2", "2");
			}
			if(button_2.getSelection()) {
				ratingMap.put("3", "3");
			}
			if(button_3.getSelection()) {
				ratingMap.put("4", "4");
			}
			if(button_4.getSelection()) {
				ratingMap.put("5", "5");
			}
		}
		
		//Filter bookmark
		boolean onlyBookmarked = btnShowOnlyBookmarks.getSelection();
				
		//Filter category
		Map<String, String> categoryMap = new HashMap<>();
		// With specific categories chosen, each chosen tag id is looked up among all categories,
		// and the category and all its descendants are added under the key name + id. Example: tag
		// 7 "Work" with child "Reports" id 9 gives keys "Work7" and "Reports9".
		if(btnCategories.getSelection()) {
			categoryMap.put("ALL", "ALL");
		} else {
			List<TagContainer.TagItem> tags = categoriesList.getTags();
			List<LestCategory> categories = LestEntityDb.getInstance().getAllEntities(LestCategory.class);
			for (TagContainer.TagItem ti : tags) {
				for (LestCategory lcat : categories) {
					if(lcat.getId() == ti.tagId) {
						categoryMap.put(lcat.getName() + lcat.getId(), lcat.getCode());
						fillChildCategories(ti.tagId, categoryMap, categories);
					}
				}
			}
			
		}
		
		List<LestFileAdapter> resFiles = new ArrayList<LestFileAdapter>();
		// A file is kept only if it passes every group; each failing test skips it with continue,
		// so the order of the tests does not change the result.
		for (LestFileAdapter lfa : fileArray) {
			// Type filter: with "ALL" absent, a file whose type is not among the checked names is
			// dropped.
			if(!typeMap.containsKey("ALL")) {
				String type = lfa.getType();
				if(!typeMap.containsKey(type)) {
					continue;
				}
			}
			
			// fitsSize keeps every file for an "ALL" or empty size string. The thresholds are decimal: "100K" keeps sizes up to 100000 bytes and
			// "100K+" keeps sizes from 100000 up, so a file of exactly 100000 bytes passes both.
			if(!fileSize.equals("All") && !LestVisitSearch.fitsSize(fileSize, lfa.getSize())) {
				continue;
			}
			
			// Age is measured from the file's changed date to now. A changed date in the future
			// gives a negative age, which passes the plain ranges and fails the "+" ranges.
			if(!fileTime.equals("ALL") && !LestVisitSearch.fitsTime(fileTime, lfa.getChanged().getTime())) {
				continue;
			}
			
			// getMark() is turned into a string so it can be compared with the keys "1" to "5".
			if(!ratingMap.containsKey("99")) {
				String rating = String.valueOf(lfa.getMark());
				if(!ratingMap.containsKey(rating)) {
					continue;
				}
			}
			
			if(onlyBookmarked) {
				if(!(lfa.getBookmark())) {
					continue;
				}
			}
			
			// A file passes if any one of its categories, keyed as name + id, was chosen or
			// descends from a chosen category. A file with no categories fails.
			if(!categoryMap.containsKey("ALL")) {
				boolean find = false;
				for (LestCategory lc : lfa.getCategoryList()) {
					if(categoryMap.containsKey(lc.getName() + lc.getId())) {
						find = true;
						break;
					}
				}
				if(!find) {
					continue;
				}
			}
			
			resFiles.add(lfa);
		}
		
		return resFiles;
	}

	/**
	 * Depth-first walk over parentId: every category whose parent is catId is added, then its own
	 * children, so a whole subtree lands in catMap.
	 */
	private void fillChildCategories(long catId, Map<String, String> catMap, List categories) {
		for (Object lcatObj : categories) {
			LestCategory lcat = (LestCategory) lcatObj;
			if(lcat.getParentId() == catId) {
				catMap.put(lcat.getName() + lcat.getId(), lcat.getCode());
				fillChildCategories(lcat.getId(), catMap, categories);
			}
		}
	}
	
	@Override
	protected void checkSubclass() {
		// allow subclassing of the SWT composite
	}
	
	@Override
	public void enterPressedHandlerTags() {
		
	}

	@Override
	public void enterPressedHandlerCategory() {
		// Enter in the category chooser adds its current text as category tags.
		handleAddCategory();
	}
	/**
	 * The input is a comma-separated list of "name:id" pairs, e.g. "Photos:12,Work:7". A pair with
	 * no colon is skipped. A pair with a non-numeric id is logged and skipped, and the remaining
	 * pairs are still added.
	 */
	public void handleAddCategory() {
		try {
			String tagtext = categoriesChooser.getText();
			String[] tags = tagtext.split(",");
			for (String tag : tags) {
				String[] cats = tag.split(":");
				if(cats.length >= 2) {
					try {
						// Only the first two pieces of a pair are used, so "Work:7:x" adds tag
						// "Work" with id 7, while "Work:x:7" fails here and is logged.
						long id = new Long(cats[1]);
						categoriesList.addNewTag(cats[0], id, true);
					} catch (NumberFormatException nfe) {
						LestLogger.getInstance().writeLog(nfe);
					}
				}
			}
			// The chooser is reset once after all pairs are handled, whether or not any pair was
			// added.
			categoriesChooser.resetSelection();
		
		} catch (Exception e) {
			LestLogger.getInstance().writeLog(e);
		}
		
	}
	
	public void updateView(final List<LestFileAdapter> fileList) {
		// Called from ChechExistWorker, so the view update is posted to the SWT UI thread. It
		// goes to the parent dialog when one is given, otherwise to the active search view.
		Display.getDefault().asyncExec(new Runnable(){
			public void run() {
				try {
					if(parentDialog != null) {
						parentDialog.updateResult3(fileList);
					} else {
						FileFreakConfigurer.getInstance().activeSearchView.setupFolder(fileList);
					}
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			}
		});
	}
	
	/**
	 * One-shot background check of a result list: after a one-second pause it collects entries
	 * whose path no longer exists, removes them from the list, shows the shortened list and
	 * deletes their records.
	 */
	public class ChechExistWorker extends Thread {
		
		public List<LestFileAdapter> fileList;
		/**
		 * Set to false at the end of the first pass, so the loop body runs exactly once.
		 */
		public boolean threadActive = true;
		public List<LestFileAdapter> forRemove = new ArrayList<>();
		
		@Override
		public void run() {
			while(threadActive) {
				try {
					Thread.sleep(1000); 
					for (LestFileAdapter lfa : fileList) {
						// Virtual-desktop entries carry a desktop key as path, so they are never
						// checked on disk.
						if(lfa.getExtension() != null && lfa.getExtension().equals("vDesktop")) {
							continue;
						}
						// With NOFOLLOW_LINKS a symbolic link counts as existing even when its
						// target is gone, so such links are kept.
						if(!Files.exists(Paths.get(lfa.getPath()), LinkOption.NOFOLLOW_LINKS)){
							forRemove.add(lfa);
						}
					}
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
				// Removal happens after the scan finishes; removing inside the for-each above
				// would throw ConcurrentModificationException. It also runs after a logged
				// exception, removing whatever was collected before it.
				for (LestFileAdapter lfarem : forRemove) {
					fileList.remove(lfarem);
				}
				// The view is refreshed and the records deleted only when something was actually
				// missing.
				if(forRemove.size() > 0) {
					updateView(fileList);
					fadh.deleteFiles(forRemove);
				}
				threadActive = false;
			}
		}
		
	}
	
	
	/**
	 * Reapplies the current FFStyleParams colours to the cool bar, the toolbar and six of the
	 * groups; group_3 keeps the colours set in the constructor.
	 */
	public void updateStyleView() {
		coolBar.setBackground(FFStyleParams.getInstance().getTabsBackColor());
		coolBar.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
		
		toolBar.setBackground(FFStyleParams.getInstance().getTabsBackColor());
		toolBar.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
		
		// Both gradient colours are the same panel colour with one stop at 100 percent, so each
		// group header is a solid fill. Each group gets its own RectangleGroupStrategy instance
		// while sharing these arrays.
		Color[] colors = new Color[2];
        colors[0] = (FFStyleParams.getInstance().getPanelBackColor());
        colors[1] = (FFStyleParams.getInstance().getPanelBackColor());
        int[] perc = new int[1];
		perc[0] = 100;
		RectangleGroupStrategy rgs2 = new RectangleGroupStrategy();
		group.setStrategy(rgs2);
		rgs2.setBackground(colors, perc, true);
		group.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
		
		RectangleGroupStrategy rgs4 = new RectangleGroupStrategy();
		group_2.setStrategy(rgs4);
		rgs4.setBackground(colors, perc, true);
		group_2.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
		
		RectangleGroupStrategy rgs6 = new RectangleGroupStrategy();
		group_5.setStrategy(rgs6);
		rgs6.setBackground(colors, perc, true);
		group_5.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
		
		RectangleGroupStrategy rgs7 = new RectangleGroupStrategy();
		group_6.setStrategy(rgs7);
		rgs7.setBackground(colors, perc, true);
		group_6.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
		
		RectangleGroupStrategy rgs8 = new RectangleGroupStrategy();
		group_7.setStrategy(rgs8);
		rgs8.setBackground(colors, perc, true);
		group_7.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
		
		RectangleGroupStrategy rgs9 = new RectangleGroupStrategy();
		group_1.setStrategy(rgs9);
		rgs9.setBackground(colors, perc, true);
		group_1.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
		
	}
}
