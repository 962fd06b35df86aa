/*
 * Shows a folder as a horizontal thumbnail strip under a large preview pane and an info bar for
 * the selected file. updateData reads a folder into fileList; setupFolder rebuilds the gallery
 * items, pages listings over 1000 entries and starts worker threads whose thumbnails return
 * through update, updatePdf and updateVideo onto the UI thread. Selecting an item runs
 * previewItem, which switches a StackLayout between a scaled image, a text viewer and an embedded
 * browser, then pre-renders the next file. Selection lives both in each adapter's selected flag
 * and in selectedMap keyed by path, and setSelected rebuilds one from the other after reloads.
 */
package com.calnovia.filefreak.component;

import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.IPanelModeInterface;
import com.calnovia.filefreak.control.BookmarkContainer;
import com.calnovia.filefreak.control.GenericSourceViewer;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.LestPreviewUtils;
import com.calnovia.filefreak.control.StarsContainer;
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
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFImageWriter;
import org.eclipse.nebula.widgets.gallery.DefaultGalleryItemRenderer;
import org.eclipse.nebula.widgets.gallery.Gallery;
import org.eclipse.nebula.widgets.gallery.GalleryItem;
import org.eclipse.nebula.widgets.gallery.NoGroupRenderer;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StackLayout;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.imgscalr.Scalr;

public class FolderPreviewComponent extends Composite implements IUpdateInterface, ILestNetObserver{

	/**
	 * Largest number of files shown at once; longer listings are split into pages of this size by
	 * setupFolder.
	 */
	private static final int PAGE_SIZE = 1000;

	/**
	 * currentPage is 1-based and pageNum is the page count of the last listing setupFolder loaded
	 * (1 when it was not paged).
	 */
	public int currentPage = 1, pageNum;
	
	/**
	 * Shared counter across all instances; each constructor increments it and takes the new value,
	 * so the first instance gets 201, the next 202 and so on.
	 */
	private static int galleryId = 200;
	private final int itemSize = FileFreakConfigurer.getInstance().configParamDb.thumbnailsResolution;

	/**
	 * Per-instance id from galleryId, returned by getComponentInstanceId.
	 */
	public int galleryInstanceId;
	
	/**
	 * Owning view; toolbar updates, paging display, view switches and the previous-folder history
	 * all go through it, so it must be assigned before any folder is loaded.
	 */
	public FolderUniqueComponent parentView;
	/**
	 * Only written by setWatchActive.
	 */
	public boolean doWatchUpdate = true;

	/**
	 * Set by setFocused, setFocusedNew and setFocusSide; while false, a mouse press first makes
	 * this side the active one.
	 */
	public boolean isFocused;
	/**
	 * Only NETWORK_MODE is tested, in hostFound and removeHost.
	 */
	public ECalnoviaGridMode gridMode = ECalnoviaGridMode.FILE_MODE; 

	
	private GalleryViewComponent instance;
	/**
	 * The files currently shown, which is one page of fileListAll when the listing is paged and
	 * the same list otherwise.
	 */
	private List<LestFileAdapter> fileList;
	/**
	 * The whole listing last passed to setupFolder, used for paging and for toolbar updates.
	 */
	private List<LestFileAdapter> fileListAll;
	/**
	 * Gallery selection captured by the selection listener.
	 */
	private GalleryItem[] items;
	private final Gallery gallery;
	/**
	 * The single parent item that setupFolder creates; every file item is its child, which is why
	 * the gallery's item 0 is walked to reach the files.
	 */
	private GalleryItem group;
	private Composite parent;
	/**
	 * fileItemsN holds the files handed to TumbWorker N and galItemsN the gallery items at the
	 * same positions, so a worker's file index is also the item index. All four pairs are replaced
	 * on each setupFolder.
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
	 * Running TumbWorker threads of the current listing, signalled to stop on reload and in
	 * stopGallery.
	 */
	private ArrayList threads = new ArrayList();
	private ArrayList pdfthreads = new ArrayList();
	private ArrayList videothreads = new ArrayList();
	/**
	 * Images this component owns and must dispose: picture thumbnails and worker results; shared
	 * extension icons are never added.
	 */
	private final ArrayList<Image> images = new ArrayList<Image>();
	/**
	 * Cache of scaled preview images; image previews are keyed by path plus pane width and height,
	 * video stills and PDF pages by path alone. Entries are disposed only in stopGallery.
	 */
	private HashMap<String, Image> previewImages = new HashMap<>();
	/**
	 * Info bar captions stored under the same keys as previewImages, plus captions for browser
	 * previews keyed by path.
	 */
	private HashMap<String, String> previewCaption = new HashMap<>();
	private final int numberOfThreads = 2;
	/**
	 * The PDF and video counterparts of the fileItems/galItems pairs, each served by one worker.
	 */
	private ArrayList<LestFileAdapter> pdfFileItems1;
	private ArrayList<GalleryItem> pdfGalItems1;
	private ArrayList<LestFileAdapter> videoFileItems1;
	private ArrayList<GalleryItem> videoGalItems1;
	private LestGridConfig gridConfig;
	/**
	 * Folder whose contents are shown; set by updateData and setOpenFolder.
	 */
	private LestFileAdapter openFolder;
	/**
	 * Set by stopGallery and cleared by setupFolder; while set, thumbnails still arriving from
	 * workers are disposed instead of shown.
	 */
	private boolean galleryStoped;
	/**
	 * Modifier state pushed in through setCtrlPressed and setShiftPressed, read on mouse up to
	 * choose toggle or range selection.
	 */
	private boolean ctrlPressed;
	private boolean shiftPressed;

	/**
	 * Rebuilt on every getSelectedObjects call; it is a fresh list each time, not a live view.
	 */
	private List<LestFileAdapter> selectedObjects = new ArrayList<>();
	private LestFileAdapter selectedObject;
	/**
	 * Last file that previewItem finished; the browser branches compare against it so the same
	 * file is not reloaded.
	 */
	private LestFileAdapter currentFile;
	/**
	 * The object selected before the current one, the start point of a shift range.
	 */
	private LestFileAdapter selectedObjectPrev;
	/**
	 * Multi-selection keyed by file path; cleared on each setupFolder and refilled by setSelected
	 * from the adapters' flags.
	 */
	private HashMap<String, LestFileAdapter> selectedMap = new HashMap<>(); 
	private final CalnoviaKeyListener keyListener;
	private boolean doWatch;
	/**
	 * Edge length of a gallery cell, reread from configuration on each setupFolder so a changed
	 * setting takes effect on the next load.
	 */
	private int thumbSize = FileFreakConfigurer.getInstance().configParamDb.thumbnailsResolution;
	private final NoGroupRenderer gr;
	private IPanelModeInterface parentPanel;
	private final CalnoviaContentMenuAction contentAction;
	/**
	 * Layout data of the thumbnail strip; setupFolder sets its heightHint from the thumbnail
	 * resolution.
	 */
	private final GridData gd_compositeGallery;
	/**
	 * Used by getSizeFormated; keeps at most two decimals, so 1.5 prints as "1.5" and 3.0 as "3".
	 */
	private final NumberFormat numberFormatter = new DecimalFormat("###,###,###.##");
	private final Composite compositeGallery;
	private final Label lblImagePreview;
	private final Composite compositeImgPreview;
	private final Composite compositeTxtPreview;
	/**
	 * Text preview for source code and documents; built with the keyword list below and given
	 * per-extension keywords in previewItem.
	 */
	private final GenericSourceViewer sourceViewer;
	private final Composite compositeStack;
	/**
	 * Selects which of the image label, text viewer or browser is visible in the preview pane.
	 */
	private final StackLayout stackLayout;
	/**
	 * Initial keyword set passed to the source viewer when it is built.
	 */
	private final String[] keyword = { "int", "String", "double", "void", "private" };
	private final Composite compositeInfo;
	private final Label lblInfoBarIcon;
	private final Label lblInfoBarText;
	private final Label lblInfoBarDateIcon;
	private final Label lblInfoBarDateText;
	private final Label lblInfoBarTagsIcon;
	private final Label lblInfoBarTagsText;
	BookmarkContainer compositeBookmark;
	StarsContainer starsContainer;
	private final Label lblInfoBarBookmark;
	private final Label lblInfoBarRating;
	private final Label lblInfoBarTextAdd;
	private final Composite browserComposite;
	/**
	 * Created lazily by checkBrowser and disposed by stopGallery, so it may be null or disposed;
	 * every direct use outside previewItem checks both.
	 */
	private Browser browser;
	private final DefaultGalleryItemRenderer ir;
	/**
	 * Format of the modification date shown in the info bar, for example 2021-03-05 14:07.
	 */
	private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Listeners told by handleSelectionAction which object is selected.
	 */
	private final List<ILestObserver> observers = new ArrayList<>();

	public FolderPreviewComponent(Composite parent, int style) {
		
		super(parent, style);
		
		// Three rows stacked vertically: the preview stack fills the space, the info bar sits in
		// the middle and the thumbnail strip is at the bottom.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 2;
		gridLayout.marginWidth = 2;
		gridLayout.marginHeight = 2;
		gridLayout.horizontalSpacing = 2;
		
		this.setLayout(gridLayout);
		
		this.setBackground(FFStyleParams.getInstance().getGalleryFocusBackgroundColor());
		
		// The stack has three children (image, text, browser) and only stackLayout.topControl is
		// shown.
		compositeStack = new Composite(this, SWT.NONE);
		
		stackLayout = new StackLayout();
		compositeStack.setLayout(stackLayout);
		compositeStack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Image previews are drawn as the image of this label, which fills the composite.
		compositeImgPreview = new Composite(compositeStack, SWT.NONE);
		compositeImgPreview.setLayout(new GridLayout(1, false));
		compositeImgPreview.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
		
		lblImagePreview = new Label(compositeImgPreview, SWT.NONE);
		lblImagePreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		lblImagePreview.setText("");
		lblImagePreview.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());

		// The source viewer builds its own widgets inside this composite, which the FillLayout
		// stretches to full size.
		compositeTxtPreview = new Composite(compositeStack, SWT.NONE);
		sourceViewer = new GenericSourceViewer();
		sourceViewer.BuildViewer(compositeTxtPreview, keyword, false);
		compositeTxtPreview.setLayout(new FillLayout(SWT.HORIZONTAL));

		// Empty host for the browser; checkBrowser adds the browser later and relies on this
		// zero-margin grid to fill it.
		browserComposite = new Composite(compositeStack, SWT.NONE);
		GridLayout gl_browserComposite = new GridLayout(1, false);
		gl_browserComposite.verticalSpacing = 0;
		gl_browserComposite.marginWidth = 0;
		gl_browserComposite.marginHeight = 0;
		gl_browserComposite.horizontalSpacing = 0;
		browserComposite.setLayout(gl_browserComposite);
		
		// Info bar laid out in one row; the fixed RowData widths below keep the name at 300, the
		// size text at 140 and the date at 100 pixels so the row does not shift when texts change.
		compositeInfo = new Composite(this, SWT.NONE);
		compositeInfo.setLayout(new RowLayout(SWT.HORIZONTAL));
		compositeInfo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblInfoBarIcon = new Label(compositeInfo, SWT.NONE);
		lblInfoBarText = new Label(compositeInfo, SWT.NONE);
		lblInfoBarText.setLayoutData(new RowData(300, SWT.DEFAULT));
		
		lblInfoBarTextAdd = new Label(compositeInfo, SWT.NONE);
		lblInfoBarTextAdd.setLayoutData(new RowData(140, SWT.DEFAULT));
		
		lblInfoBarDateIcon = new Label(compositeInfo, SWT.NONE);
		lblInfoBarDateIcon.setImage(LestImageHelper.getInstance().imageCalendar);
		
		lblInfoBarDateText = new Label(compositeInfo, SWT.NONE);
		lblInfoBarDateText.setLayoutData(new RowData(100, SWT.DEFAULT));
		
		lblInfoBarBookmark = new Label(compositeInfo, SWT.NONE);
		lblInfoBarRating = new Label(compositeInfo, SWT.NONE);
	
		lblInfoBarTagsIcon = new Label(compositeInfo, SWT.NONE);
		lblInfoBarTagsIcon.setImage(LestImageHelper.getInstance().imageTag);
		
		lblInfoBarTagsText = new Label(compositeInfo, SWT.NONE);
		
		lblInfoBarText.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
		lblInfoBarText.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
		lblInfoBarTextAdd.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
		lblInfoBarTextAdd.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
		lblInfoBarIcon.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
		lblInfoBarDateIcon.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
		lblInfoBarDateText.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
		lblInfoBarDateText.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
		lblInfoBarTagsIcon.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
		lblInfoBarTagsText.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
		lblInfoBarTagsText.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
		lblInfoBarBookmark.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
		lblInfoBarBookmark.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
		lblInfoBarRating.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
		lblInfoBarRating.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
		compositeInfo.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
		
		// The strip does not grab extra height; its height comes only from the heightHint set in
		// setupFolder.
		compositeGallery = new Composite(this, SWT.NONE);
		gd_compositeGallery = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		compositeGallery.setLayoutData(gd_compositeGallery);
		compositeGallery.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		// VIRTUAL lets the gallery create item content on demand, H_SCROLL gives a horizontal
		// strip and MULTI allows several selected items.
		gallery = new Gallery(compositeGallery, SWT.VIRTUAL | SWT.H_SCROLL | SWT.MULTI);
		gallery.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
		gallery.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());

		// Tracks the gallery's own selection and previews its first item.
		gallery.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				items = gallery.getSelection();
				// Only a single selection moves selectedObject; with several items selected the
				// previous focus object is kept.
				if (items.length == 1){

					selectedObjectPrev = selectedObject;
					selectedObject = (LestFileAdapter) items[0].getData();

				}
				// The toolbar is refreshed and the first selected item previewed on every
				// non-empty selection.
				if (items.length > 0){
					parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(true), getSelectedObject());

					previewItem(items[0]);
				}else{
					
					// An empty selection clears the focus object but leaves selectedMap as it is.
					selectedObject = null;
				
				}
					
			}
		});
		
		// Keyboard handling lives in CalnoviaKeyListener, which calls back into this component;
		// F-key actions from the toolbar are routed through it too.
		keyListener = new CalnoviaKeyListener(this, true);
		gallery.addKeyListener(keyListener);

		gallery.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				
				// Double click opens the item: enters a folder, goes up a level or launches the
				// file.
				handleSelectionAction();
			}
			
			@Override
			public void mouseDown(MouseEvent arg0) {
				
				// The item under the pointer, or null when the press landed on empty space.
				Point coords = new Point(arg0.x, arg0.y);
				GalleryItem gi = gallery.getItem(coords);	
					
				// The first press on an unfocused gallery only makes this side active; focus is
				// not taken away again on later presses.
				if (!isFocused)
					setFocusSide(gi);

			}

			@Override
			public void mouseUp(MouseEvent arg0) {

				// Only the left button changes the selection, so a right click leaves it intact
				// for the context menu.
				if (arg0.button == 1) {

					GalleryItem[] items = new GalleryItem[1];
					// The clicked item becomes the single gallery selection; ctrl and shift then
					// add to selectedMap, which is shown through item colours rather than the
					// gallery selection.
					if (gallery.getItem(new Point(arg0.x, arg0.y)) != null){
						items[0] = gallery.getItem(new Point(arg0.x, arg0.y));
						gallery.setSelection(items);
					
						// Ctrl click toggles the clicked file in or out of selectedMap.
						if (ctrlPressed) {

							selectedObjectPrev = selectedObject;
							selectedObject = (LestFileAdapter) (gallery.getItem(new Point(arg0.x,arg0.y)).getData());

							addSelection(selectedObject);
							parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(true), getSelectedObject());
						}

						// Shift click selects from the previous focus object to the clicked one.
						if (shiftPressed) {

							selectedObjectPrev = selectedObject;
							selectedObject = (LestFileAdapter) (gallery.getItem(new Point(arg0.x,arg0.y)).getData());
							addSelectionRange(selectedObjectPrev, selectedObject);

							parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(true),	getSelectedObject());
						}
					}
				}
			}
		});

		gallery.setItemRenderer(new DefaultGalleryItemRenderer());
		gallery.getOrientation();
		// The image preview is shown until a selection picks another pane.
		stackLayout.topControl = compositeImgPreview;

		// set the drag support
		setDndForGallery();
		
		thumbSize = FileFreakConfigurer.getInstance().configParamDb.thumbnailsResolution;  
	    // Items are laid out without group headers, with a 3 pixel margin and square cells of the
	    // configured thumbnail size.
	    gr = new NoGroupRenderer();
	    gallery.setGroupRenderer(gr);
	    gr.setMinMargin(3);
	    gr.setItemSize(thumbSize, thumbSize);
	    
		// Selected items are painted with the focus colours, with rounded corners and no shadow.
		ir = new DefaultGalleryItemRenderer();
		ir.setSelectionBackgroundColor(FFStyleParams.getInstance().getGalleryFocusBackgroundColor());
		ir.setSelectionForegroundColor(FFStyleParams.getInstance().getGalleryFocusForegroundColor());
	    ir.setDropShadows( false );
	    ir.setShowRoundedSelectionCorners( true );
	    gallery.setItemRenderer(ir);
	    
		// Attaches this component's context menu to the gallery.
		contentAction = new CalnoviaContentMenuAction(null, this);
		contentAction.setMenuForGallery(gallery);
		
		// Increment first, then copy, so the id is unique among instances created on this class
		// loader.
		galleryId++;
		galleryInstanceId = galleryId;
		
	}

	
	public LestFileAdapter getOpenFolder() {
		return openFolder;
	}

	/**
	 * Creates the Edge browser lazily, only when the listing has a video, PDF, HTML, XML or MP3 file,
	 * and only if none exists or the old one was disposed by stopGallery.
	 */
	private void checkBrowser(List<LestFileAdapter> fileListInit) {

		// A browser is only made when none exists or the previous one was disposed by stopGallery.
		if (browser == null || browser.isDisposed()){
			
			boolean hasMedia = false;
			if (fileListInit != null){
				
				// The scan stops at the first media file; a listing without one leaves browser as
				// it was.
				for (LestFileAdapter lfa : fileListInit) {
					
					if (isMedia(lfa)){
						hasMedia = true;
						break;
					}
				}
			}
			
			if (hasMedia){
				browser = new Browser(browserComposite, SWT.EDGE);
				browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
				browser.setLayout(new FillLayout(SWT.HORIZONTAL));
				// The new child must be laid out explicitly, or it stays at zero size until the
				// next resize.
				browserComposite.layout();
			}
		}
	}

	/**
	 * Must be called with the listing before the browser is needed, because previewItem uses
	 * browser for PDFs and web files without creating it.
	 */
	public void setOpenFolder(LestFileAdapter openFolder, List<LestFileAdapter> fileListInit) {

		checkBrowser(fileListInit);
		
		this.openFolder = openFolder;
	}


	/**
	 * True for the type "Video" and the extensions PDF, HTML, XML and MP3, in any case.
	 */
	private boolean isMedia(LestFileAdapter lfa) {
		
		if (lfa.getType().equals("Video") || 
			lfa.getExtension().toUpperCase().equals("PDF") ||
			lfa.getExtension().toUpperCase().equals("HTML") ||
			lfa.getExtension().toUpperCase().equals("XML") ||
			lfa.getExtension().toUpperCase().equals("MP3")){
			
			return true;
			
		}else{
		
			return false;
		
		}
	}


	public List<LestFileAdapter> getFileList() {
		return fileListAll;
	}

	public Gallery getGallery() {
		return gallery;
	}

	public void addObserver(ILestObserver observer) {

		observers.add(observer);
	}

	/**
	 * Marks the files of the current listing whose paths are keys of the given map and replaces
	 * selectedMap with just those, so paths no longer in the folder drop out. For example a map
	 * with a.jpg and b.jpg over a listing that holds only a.jpg leaves a one-entry map.
	 */
	public void setSelected(HashMap<String, LestFileAdapter> selectedMap) {
		
		try {
			
			HashMap<String, LestFileAdapter> tempMap = new HashMap<>();
			// Iterates fileList, so on a paged listing only the visible page is matched.
			for (LestFileAdapter lfa : fileList) {

				if (selectedMap.containsKey(lfa.getPath())){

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
	 * Unlike the map version, selectedMap keeps every entry of the given list; files found in the
	 * current listing are marked and their entries replaced by the listing's own adapter objects.
	 */
	public void setSelected(List<LestFileAdapter> selectedList) {
		
		try {
			selectedMap = new HashMap<>();
			for (LestFileAdapter lfa : selectedList) {
				selectedMap.put(lfa.getPath(), lfa);
			}
			
			for (LestFileAdapter lfa : fileList) {

				if (selectedMap.containsKey(lfa.getPath())){

					lfa.setSelected(true);
					selectedMap.put(lfa.getPath(), lfa);
				}

			}
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Rebuilds the visible selection from the adapters' selected flags: selected items get the
	 * selection colours and font and are added to selectedMap, hidden files are greyed, and the
	 * gallery selection is put on selectedObject's item or else the first item.
	 */
	public void setSelected() {

		try {
			
			GalleryItem[] selItems = new GalleryItem[1];
			// Item 0 is the group created by setupFolder; its children are the file items.
			for (GalleryItem gi : gallery.getItem(0).getItems()) {

				LestFileAdapter lfagi = (LestFileAdapter) gi.getData();
				if (lfagi.isSelected()) {

					lfagi.setSelected(true);

					gi.setBackground(FFStyleParams.getInstance().getGallerySelectionBackgroundColor());
					gi.setForeground(FFStyleParams.getInstance().getGallerySelectionForegroundColor());
					gi.setFont(FFStyleParams.getInstance().getGalleryFontSelection());
					selectedMap.put(lfagi.getPath(), lfagi);

				} else if (lfagi.getBookmark()) {

				}
				
				// Hidden files are greyed whether or not they are selected; a selected hidden file
				// ends with the grey foreground.
				if (lfagi.isHidden()){
			    	gi.setForeground(GUIHelper.COLOR_DARK_GRAY);
			    }
				
				// The last item whose path equals the focus object's is remembered for the gallery
				// selection.
				if (selectedObject != null && lfagi.getPath().equals(selectedObject.getPath())){
					
						selItems[0] = gi;
				}

			}
	
			// Falls back to the first item when the focus object is not in this listing, so a
			// non-empty gallery always ends with one selected item.
			if (selItems[0] != null){
				gallery.setSelection(selItems);
			}else if (gallery.getItem(0).getItems().length > 0){
				
				selItems[0] = gallery.getItem(0).getItems()[0];
				gallery.setSelection(selItems);
			}
			parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(true), getSelectedObject());

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	public List<LestFileAdapter> getSelectedElements() {

		return getSelectedObjects(true);
	}

	/**
	 * Runs later on the UI thread. The fresh listing from updateData is marked with the previous
	 * selectedMap first; setupFolder then clears selectedMap, and setSelected rebuilds it from
	 * those marks, which is how a selection survives a refresh.
	 */
	public void updateGallery(final LestFileAdapter lfa, final boolean keepSelection, final boolean forceNewList) {
	
		Display.getDefault().asyncExec(new Runnable() {
	
			@Override
			public void run() {
				try {

					updateData(lfa);
					if (keepSelection)
						setSelected(selectedMap);
					
					// forceNewList loads the freshly read listing; otherwise a paged listing
					// reloads the whole previous list and any other listing the fresh one. Either
					// way setupFolder resets to page 1.
					if (forceNewList)
						setupFolder(fileList, false);
					else if (pageNum > 1 && fileListAll != null)
						setupFolder(fileListAll, false);
					else
						setupFolder(fileList, false);
					
					setSelected();
	
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			}
		});
	}

	/**
	 * Clears any browser content first, then acts on a single selected item only: folders are
	 * entered and recorded in the view's history, the parent row goes up one level and reselects
	 * the last folder from the history, and other files are launched. Observers are told of the
	 * focus object in every case, even with no or several items selected.
	 */
	public void handleSelectionAction() {

		try {
			if (browser != null && !browser.isDisposed()){
				browser.setText( "<html></html>" );  
			}
			if (gallery.getSelection().length == 1){

				final LestFileAdapter lfa = (LestFileAdapter) gallery.getSelection()[0].getData(); 
				
				if (lfa.isDirectory()){
					
					parentView.addPathToPevSelected(lfa);
					// Entering a folder and going up only happen when the grid configuration
					// allows folder opening; the history entry above is recorded regardless.
					if (gridConfig.isOpenFolderAction()){
						updateData(lfa);
						checkBrowser(fileList);
						setupFolder(fileList, false);
						setFocused(true);
					}
				}else if (lfa.isParent()){
					
					if (gridConfig.isOpenFolderAction()){
						LestFileAdapter parentFolder = LestFile.getInstance().getParentFolder(openFolder);
						LestFileAdapter sel = null;
						// The folder last entered from the parent is read before the reload so it
						// can be reselected after going up.
						if (!parentView.getPrevSelectedList().isEmpty())
							sel = parentView.getPrevSelectedList().getLast();
						if (parentFolder != null){
						
							updateData(parentFolder);
							checkBrowser(fileList);
							setupFolder(fileList, false);
							setSelectedObject(sel);
							setFocused(true);
						}
						
						// The history entry is removed whether or not a parent folder existed.
						if (!parentView.getPrevSelectedList().isEmpty())
							parentView.getPrevSelectedList().removeLast();
					}
				}else{
					
					// File launching is likewise gated by the grid configuration.
					if (gridConfig.isOpenFileAction()){
						// start the file with the default OS program
						try {
							
							if (lfa.getExtension().equalsIgnoreCase("BAT")){
								
								// Batch files go through cmd.exe start with the open folder as
								// working directory, so the script runs in its own window there;
								// the empty quoted first argument is the window title expected by
								// start.
								Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", "start", "\"\"", "\"" + lfa.getPath() + "\"" }, null, new File(openFolder.getPath()));
							
							}else if (LestImageHelper.getInstance().isPicture(lfa) && !FileFreakConfigurer.getInstance().configParamDb.openImagesInDefault){
							
							keyListener.handleFkeyAction(EKeyAction.F3);
							
							}else{
								
								java.awt.Desktop.getDesktop().open(new java.io.File(lfa.getPath()));
								
							}
							
							// The recently opened list holds at most 50 paths without duplicates;
							// adding the 51st removes the oldest at index 0.
							if (!FileFreakConfigurer.getInstance().configParamDb.recentlyOpened.contains(lfa.getPath())){
								FileFreakConfigurer.getInstance().configParamDb.recentlyOpened.add(lfa.getPath());
								if (FileFreakConfigurer.getInstance().configParamDb.recentlyOpened.size() > 50)
									FileFreakConfigurer.getInstance().configParamDb.recentlyOpened.remove(0);
							}
							
						} catch (IOException err) {
							LestLogger.getInstance().writeLog(err);
						}
					}
				}
			}
			
			if(selectedObject != null){
				for (ILestObserver observer : observers ){  
					if (observer != null)
						observer.selectionChange(selectedObject);
				}  
				
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}


	/**
	 * Makes lfa the open folder and reads its files, including hidden ones when configured, and
	 * appends the parent row when the folder has a parent and the grid shows an up-level entry.
	 * The list is sorted with the shared comparator. A null folder changes nothing, and on failure
	 * fileList may still hold the previous listing.
	 */
	private void updateData(LestFileAdapter lfa) {
		
		try {
			
			if (lfa != null){
			openFolder = lfa;
			fileList = LestFile.getInstance().getFilesFull(lfa, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
			
			if (LestFile.getInstance().getParentFolder(openFolder) != null && gridConfig.isShowUpLevel()){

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
	 * Page count is the ceiling of size over PAGE_SIZE: 2500 files give 2 full pages plus a
	 * remainder, so 3. The page only advances while it is below that count.
	 */
	public void setupNext(){
		
		int pageNum = fileListAll.size() / PAGE_SIZE;
		if (fileListAll.size() > (pageNum * PAGE_SIZE))
			pageNum++;
		if (currentPage < pageNum){
			currentPage++;
			setupFolder(fileListAll, true);
		}
	}
	
	/**
	 * Stays on page 1; otherwise steps back one page and reloads the same full list in paging mode
	 * so currentPage is kept.
	 */
	public void setupPrev(){
		
		if (currentPage == 1)
			return;
		
		if (currentPage > 1){
			currentPage--;
			setupFolder(fileListAll, true);
		}
		
	}
	
	/**
	 * No range check is done here; the page number is used as given to compute the slice in
	 * setupFolder.
	 */
	public void setupPage(int page){
		
		currentPage = page;
		setupFolder(fileListAll, true);
		
	}

	/**
	 * Clears the preview, pages the list, disposes the previous thumbnails and stops its workers,
	 * then creates one gallery item per file with a placeholder or ready image and starts workers
	 * for the files still needing thumbnails. paging=false resets to page 1; paging=true keeps
	 * currentPage. A null list only clears the preview.
	 */
	public void setupFolder(List<LestFileAdapter> files, boolean paging) {

		try {
			
			if (!paging){
				currentPage = 1;
			}
			
			lblImagePreview.setImage(null);
			sourceViewer.setText("");
			lblInfoBarText.setText("");

			if (files == null)
				return;
			
			// Example with 2500 files on page 3: pageNum is 3, the slice runs from index 2000 to
			// 2500 and the paging label reads "3/3".
			if (files.size() > PAGE_SIZE){
				
				int pageNum = files.size() / PAGE_SIZE;
				if (files.size() > (pageNum * PAGE_SIZE))
					pageNum++;
				
				this.pageNum = pageNum;
				
				parentView.setShowPaging(true, currentPage + "/" + pageNum);
				
				fileListAll = files;
				
				int startNum = (currentPage - 1) * PAGE_SIZE;
				int stopNum = startNum + PAGE_SIZE;
				if (stopNum > fileListAll.size())
					stopNum = fileListAll.size();
				
				// fileList becomes a view backed by files, so both refer to the same adapter
				// objects.
				fileList = files.subList(startNum, stopNum);
				
			}else{

				parentView.setShowPaging(false, "");
				this.pageNum = 1;
				
				fileListAll = files;
				fileList = files;
			}

			galleryStoped = false;
			// The previous thumbnails are disposed before the items are removed, since the gallery
			// items only reference them.
			for (Image image : images) {
				image.dispose();
			}
			images.clear();
			gallery.removeAll();
			System.gc();

			// kill all running threads
			for (int i = 0; i < threads.size(); i++) {
				TumbWorker tumbWorker = (TumbWorker) threads.get(i);
				tumbWorker.setGalleryActive(false);
				
			}
			threads.clear();
			threads = new ArrayList();
			for (int i = 0; i < pdfthreads.size(); i++) {
				PdfWorker pdfWorker = (PdfWorker) pdfthreads.get(i);
				pdfWorker.setGalleryActive(false);
			}
			pdfthreads.clear();
			for (int i = 0; i < videothreads.size(); i++) {
				VideoWorker videoWorker = (VideoWorker) videothreads.get(i);
				videoWorker.setGalleryActive(false);
			}
			videothreads.clear();
			// The multi-selection starts empty for every load; callers that want to keep it call
			// setSelected afterwards.
			selectedMap = new HashMap<>();

			// start new bunch of threads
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

			// Colours and the cell size are reapplied on every load so style or configuration
			// changes show up without rebuilding the widget.
			setBackground(FFStyleParams.getInstance().getGalleryFocusBackgroundColor());
			compositeImgPreview.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
			lblImagePreview.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
			lblInfoBarText.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
			lblInfoBarText.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
			gallery.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
			gallery.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
			ir.setSelectionBackgroundColor(FFStyleParams.getInstance().getGalleryFocusBackgroundColor());
			ir.setSelectionForegroundColor(FFStyleParams.getInstance().getGalleryFocusForegroundColor());
			
			thumbSize = FileFreakConfigurer.getInstance().configParamDb.thumbnailsResolution;  
		    gr.setItemSize(thumbSize, thumbSize);
			
			// Every file item is a child of this one group, rendered without a header by the
			// NoGroupRenderer.
			group = new GalleryItem(gallery, SWT.NONE);
			group.setText("Images");
			group.setExpanded(true);

			int n = 0;
			for (LestFileAdapter file : fileList) {
				
				// Stored metadata is looked up by path for the badges; a file with no stored entry
				// gets none.
				LestFileAdapterFull lfaf = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(file.getPath(), LestFileAdapterFull.class);
				GalleryItem item = new GalleryItem(this.group, SWT.NONE);
				Image itemImage = LestImageHelper.getInstance().getImageForGallery(file);
				item.setText(file.getName());
				item.setData(file);
				
				addBadge(lfaf, item);
				
				// When the helper already supplies an image no worker is needed; it is kept for
				// disposal only when the file is a picture.
				if (itemImage != null) {
					item.setImage(itemImage);
					if (LestImageHelper.getInstance().isPicture(file))
						images.add(itemImage);
				} else if (file.getExtension().toUpperCase().trim().equals("PDF")) {
					item.setImage(LestImageHelper.getInstance().getImageForExtension("pdf"));
					pdfGalItems1.add(item);
					pdfFileItems1.add(file);
				} else if (LestImageHelper.getInstance().isVideo(file)) {
					
					item.setImage(LestImageHelper.getInstance().getImageForExtension("video"));
					videoGalItems1.add(item);
					videoFileItems1.add(file);
					
				} else {

					// Remaining files show a generic image icon and are placed in one of the four
					// TumbWorker lists chosen from the running counter n.
					item.setImage(LestImageHelper.getInstance().getImageForExtension("image"));
					if (n % 4 == 0) {

						galItems1.add(item);
						fileItems1.add(file);
					} else if (n % 3 == 1) {

						galItems2.add(item);
						fileItems2.add(file);
					} else if (n % 3 == 2) {

						galItems3.add(item);
						fileItems3.add(file);
					} else {

						galItems4.add(item);
						fileItems4.add(file);
					}
					
					n++;
				}
				n++;
			}

			// A worker is only started for a non-empty list; each one gets its list number so its
			// results go back to the matching galItems list.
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
			
			// The first item is selected so the preview and toolbar have a subject after each
			// load.
			if (group.getItemCount() > 0) {
				GalleryItem[] selItem = { this.group.getItem(0) };
				gallery.setSelection(selItem);
			}
			
			parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(true), getSelectedObject());
			
			// The strip is 40 pixels taller than a thumbnail to leave room for the caption; with a
			// resolution of 120 it becomes 160 pixels high.
			gd_compositeGallery.heightHint = FileFreakConfigurer.getInstance().configParamDb.thumbnailsResolution + 40;
			
			compositeGallery.layout();
			this.layout();
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Sets corner overlay images as item data under the keys the gallery item renderer reads:
	 * bookmark bottom left, tags top left, categories top right and a rating badge bottom right
	 * for marks 1 to 5. Other mark values and a null entry add nothing, and existing overlays are
	 * not cleared.
	 */
	private void addBadge(LestFileAdapterFull lfaf, GalleryItem item) {
		if (lfaf != null){
			
			if (lfaf.getBookmark())
				item.setData("org.eclipse.nebula.widget.gallery.bottomLeftOverlay", LestImageHelper.getInstance().bookmarkBadge);
			if (lfaf.getTagList() != null && !lfaf.getTagList().isEmpty())
				item.setData("org.eclipse.nebula.widget.gallery.topLeftOverlay", LestImageHelper.getInstance().tagBadge);
			if (lfaf.getCategoryList() != null && !lfaf.getCategoryList().isEmpty())
				item.setData("org.eclipse.nebula.widget.gallery.topRightOverlay", LestImageHelper.getInstance().categoryBadge);
			if (lfaf.getMark() != 0){
				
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
	 * Called from a TumbWorker; the work is posted to the UI thread because gallery items may only
	 * be touched there. count picks the galItems list and index the item within it. Each posted
	 * image ends either in images, to be disposed with the listing, or disposed at once.
	 */
	public synchronized void update(final int count, final int index,final Image image) {
		final ArrayList<GalleryItem> gal1 = galItems1, gal2 = galItems2, gal3 = galItems3, gal4 = galItems4;

		if (getDisplay() != null && !getDisplay().isDisposed()){
			
			getDisplay().asyncExec(new Runnable() {
	
				@Override
				public void run() {
					
					// After stopGallery the listing is gone, so late thumbnails are freed rather
					// than leaked.
					if (galleryStoped) {
						image.dispose();
						return;
					}
					
					if (count == 1) {
						
						// fileItemsN and galItemsN are parallel lists. The index is checked
						// against the lists taken when the update was posted, because setupFolder
						// replaces these lists on every load and disposes their items, and a late
						// result must not land on the new listing.
						if (gal1.size() > index && !gal1.get(index).isDisposed()) {
							
							gal1.get(index).setImage(image);
							images.add(image);
						} else {
							image.dispose();
						}
					} else if (count == 2) {
						
						if (gal2.size() > index && !gal2.get(index).isDisposed()) {
							
							gal2.get(index).setImage(image);
							images.add(image);
						} else {
							image.dispose();
						}
					} else if (count == 3) {
						
						if (gal3.size() > index && !gal3.get(index).isDisposed()) {
							
							gal3.get(index).setImage(image);
							images.add(image);
						} else {
							image.dispose();
						}
					} else if (count == 4) {
						
						if (gal4.size() > index && !gal4.get(index).isDisposed()) {
							
							gal4.get(index).setImage(image);
							images.add(image);
						} else {
							image.dispose();
						}
					} 
				}
			});
		}
	}

	/**
	 * PDF counterpart of update; only list 1 exists, so any other count leaves the image
	 * undisposed and unused.
	 */
	public synchronized void updatePdf(final int count, final int index, final Image image) {
		final ArrayList<GalleryItem> gal1 = pdfGalItems1;

		if (getDisplay() != null && !getDisplay().isDisposed()){
			
			getDisplay().asyncExec(new Runnable() {
	
				@Override
				public void run() {
	
					if (galleryStoped) {
						image.dispose();
						return;
					}
					
					 if (count == 1) {
											
						if (gal1.size() > index && !gal1.get(index).isDisposed()) {
							
							gal1.get(index).setImage(image);
							images.add(image);
						} else {
							image.dispose();
						}
					}
				}
			});
		}
	}

	/**
	 * Video counterpart of update with the same single list.
	 */
	public synchronized void updateVideo(final int count, final int index, final Image image) {
		final ArrayList<GalleryItem> gal1 = videoGalItems1;

		if (getDisplay() != null && !getDisplay().isDisposed()){
			
			getDisplay().asyncExec(new Runnable() {
	
				@Override
				public void run() {
	
					if (galleryStoped) {
						image.dispose();
						return;
					}
					
					 if (count == 1) {
											
						if (gal1.size() > index && !gal1.get(index).isDisposed()) {
							
							gal1.get(index).setImage(image);
							images.add(image);
						} else {
							image.dispose();
						}
					}
				}
			});
		}
	}
	

	/**
	 * Builds thumbnails for one list of files off the UI thread and posts each through update with
	 * its position in the list.
	 */
	public class TumbWorker extends Thread {

		private final List<LestFileAdapter> files;
		private final int count;
		/**
		 * Written by the UI thread and read by the worker loop; volatile makes the stop request
		 * visible without locking.
		 */
		private volatile boolean galleryActive = true;

		public TumbWorker(int count, List<LestFileAdapter> list) {

			this.count = count;
			this.files = list;
		}
		
		public void setGalleryActive(boolean active){
			
			this.galleryActive = active;
		}
		
		@Override
		public void run() {
				try {
				
					int counter = 0;
					// counter advances even when a thumbnail fails, so positions stay aligned with
					// the galItems list built in the same order.
					for (LestFileAdapter lfa : files) {
						final Image image = createTumbImgscalrWorker(lfa.getPath(), lfa.getName(), lfa.getExtension());
						
						if (image != null && galleryActive)
							update(count, counter, image);
						if (!galleryActive)
							break;
						
						counter++;
					}
					
					// Thumbnails queued with insertEntity are persisted once per batch, also when
					// the loop stopped early.
					LestEntityDb.getInstance().doPersist();
				
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			
		}

		/**
		 * Reads the file, scales and rotates it, re-encodes it, stores small results in the
		 * database and decodes the bytes into an SWT image. Any failure is logged and null is
		 * returned, so the item keeps its placeholder icon.
		 */
		private Image createTumbImgscalrWorker(String path, String name, String ext) {

			Image swtImage = null;
			try {
	
				BufferedImage img = ImageIO.read(new File(path));
				
				BufferedImage scaledImg = null;
				// Images under 200 pixels high are used as read, without scaling or rotation.
				if (img.getHeight() < 200)
					scaledImg = img;
				else{
					
					// imgscalr fits the image inside a 300 by 300 box keeping its aspect ratio, so
					// 4000 x 3000 becomes 300 x 225; rotation by the stored orientation is applied
					// after scaling.
					scaledImg = Scalr.resize(img, 300);
					int orientation = LestPreviewUtils.getInstance().getImageOrientation(path);
					scaledImg = LestPreviewUtils.getInstance().rotateImage(scaledImg, orientation);
				}
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The thumbnail is encoded in the format named by the file's extension.
				ImageIO.write(scaledImg, ext.toLowerCase(), baos);
				baos.flush();
				byte[] imageInByte = baos.toByteArray();
				baos.close();
				
				//check if PNG
				if (name.indexOf(".png") != -1){
					
					BufferedImage resultJpg = new BufferedImage(scaledImg.getWidth(), scaledImg.getHeight(), BufferedImage.TYPE_INT_RGB);
					resultJpg.createGraphics().drawImage(scaledImg, 0, 0, Color.WHITE, null);
					
					ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
					ImageIO.write(resultJpg, "jpg", byteArrayOut);
					imageInByte = byteArrayOut.toByteArray();
				}
				
				img.flush(); 
				img.getGraphics().dispose(); 
				img.flush();
				img = null;
				
				scaledImg.flush(); 
				scaledImg.getGraphics().dispose();  
				scaledImg.flush();
				scaledImg = null;
				
				System.gc();
				
				// store small thumbnails in the database
				if (imageInByte.length < 25000 ){
					LestImageAdapter	lia = new LestImageAdapter();
					lia.setPath(path);
					lia.setImageBytes(imageInByte);
					LestEntityDb.getInstance().insertEntity(lia);	
				}
				InputStream imageStream = new ByteArrayInputStream(imageInByte);
		
				// The SWT image is decoded from the same bytes that were stored.
				swtImage = new Image(Display.getDefault(), new ImageData(imageStream));
			
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
	
			return swtImage;
		}
		
	}

	/**
	 * Renders the first page of each PDF as a thumbnail and posts it through updatePdf.
	 */
	public class PdfWorker extends Thread {

		private final List<LestFileAdapter> files;
		private final int count;
		private volatile boolean galleryActive = true;

		public PdfWorker(int count, List<LestFileAdapter> list) {
			this.count = count;
			this.files = list;
		}
		
		public void setGalleryActive(boolean active){
			
			this.galleryActive = active;
		}
		
		@Override
		public void run() {
				try {
				
					int counter = 0;
					for (LestFileAdapter lfa : files) {
						final Image image = createPdfTumbImgscalrWorker(lfa.getPath(), lfa.getName(), lfa.getExtension());
						
						if (image != null && galleryActive)
							updatePdf(count, counter, image);
						if (!galleryActive)
							break;
						
						counter++;
					}
					
					LestEntityDb.getInstance().doPersist();
				
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			
		}

		/**
		 * Renders page 1, scales it into a 300 pixel box with the fast method plus antialiasing
		 * and encodes it as JPEG; storage and decoding then match the picture worker. A failed
		 * render leaves pdfImage null, the resize throws and null is returned.
		 */
		private Image createPdfTumbImgscalrWorker(String path, String name, String ext) {

			Image swtImage = null;
			try {

				int[] noPages = new int[1];
				BufferedImage pdfImage = getBufferedImageForPdf(path, 1, noPages);
				
				BufferedImage scaledImg = Scalr.resize(pdfImage, Scalr.Method.SPEED, 300, new BufferedImageOp[] { Scalr.OP_ANTIALIAS });
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(scaledImg, "jpg", baos);
				baos.flush();
				byte[] imageInByte = baos.toByteArray();
				baos.close();
				
				pdfImage.flush(); 
				pdfImage.getGraphics().dispose(); 
				pdfImage.flush();
				pdfImage = null;
				
				scaledImg.flush(); 
				scaledImg.getGraphics().dispose();  
				scaledImg.flush();
				scaledImg = null;
				
				System.gc();
				
				// store small thumbnails in the database
				if (imageInByte.length < 25000 ){
					LestImageAdapter	lia = new LestImageAdapter();
					lia.setPath(path);
					lia.setImageBytes(imageInByte);
					LestEntityDb.getInstance().insertEntity(lia);	
					
				}

				InputStream imageStream = new ByteArrayInputStream(imageInByte);
		
				swtImage = new Image(Display.getDefault(), new ImageData(imageStream));
			
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
	
			return swtImage;
		}
		
		/**
		 * Renders one page to a temporary JPEG at 72 dpi in RGB, reads it back and deletes it.
		 * noPages is an output parameter of length 1 that receives the page count. Returns null
		 * after logging on any failure.
		 */
		public synchronized BufferedImage getBufferedImageForPdf(String pdfPath, int page, int[] noPages) throws IOException {

			BufferedImage pdfImage = null;
			String outputPrefix = null;
			try {
		
	            // the format to use when writing the file
	            String imageFormat = "jpg";
	            // the password used to decrypt the document
	            String password = "";
	            // the color depth to use when converting to AWT images
	            int imageType = BufferedImage.TYPE_INT_RGB;
	            // the resolution to use
	            int resolution = 72;
	            
	            // load the pdf
	            PDDocument document = PDDocument.load(pdfPath);
	            try {

	        	noPages[0] = document.getNumberOfPages();
	            
	        	// A random name per call keeps concurrent renders from writing the same temporary
	        	// file.
	        	String fileName = "/" + UUID.randomUUID();
	        	outputPrefix = FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder() + fileName;
	            PDFImageWriter imageWriter = new PDFImageWriter();
	            // The start and end page are the same, so exactly one page is written.
	            imageWriter.writeImage(document, imageFormat, password,	page, page, outputPrefix, imageType, resolution);
				
	            // The image writer names its output after the prefix plus the page number, so the
	            // file read back is the prefix followed by "1.jpg", matching page 1, the only page
	            // this class asks for.
	            outputPrefix += "1.jpg";
	            outputPrefix = outputPrefix.replace("\\", "/");
	            pdfImage = ImageIO.read(new File(outputPrefix));
	            } finally {
	            	// The document is closed even when rendering or reading fails.
	            	document.close();
	            }
	            
	            Files.delete(Paths.get(outputPrefix));
	            
			} catch (Exception err) {
				// On failure the temporary file is removed if it was written.
				if (outputPrefix != null && new File(outputPrefix).exists()) {
					Files.delete(Paths.get(outputPrefix));
				}
				LestLogger.getInstance().writeLog(err);
			}
	
			return pdfImage;
		}
	}

	
	
	/**
	 * Grabs one frame from each video and posts it through updateVideo.
	 */
	public class VideoWorker extends Thread {

		private final List<LestFileAdapter> files;
		private final int count;
		private volatile boolean galleryActive = true;

		public VideoWorker(int count, List<LestFileAdapter> list) {
			this.count = count;
			this.files = list;
		}
		
		public void setGalleryActive(boolean active){
			
			this.galleryActive = active;
		}
		
		@Override
		public void run() {
				try {
				
					int counter = 0;
					for (LestFileAdapter lfa : files) {
						final Image image = createVideoTumbImgscalrWorker(lfa.getPath(), lfa.getName(), lfa.getExtension());
						
						if (image != null && galleryActive)
							updateVideo(count, counter, image);
						if (!galleryActive)
							break;
						
						counter++;
					}
					
					LestEntityDb.getInstance().doPersist();
				
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			
		}

		/**
		 * Asks for the frame at seven seconds with the size string "300x240", then scales,
		 * encodes, stores and decodes it like the PDF thumbnail. Any failure yields null.
		 */
		private Image createVideoTumbImgscalrWorker(String path, String name, String ext) {

			Image swtImage = null;
			try {

				BufferedImage videoImage = LestPreviewUtils.getInstance().getBufferedImageForVideoThread(path, "00:00:07", "300x240", true);
				
				BufferedImage scaledImg = Scalr.resize(videoImage, Scalr.Method.SPEED, 300, new BufferedImageOp[] { Scalr.OP_ANTIALIAS });
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(scaledImg, "jpg", baos);
				baos.flush();
				byte[] imageInByte = baos.toByteArray();
				baos.close();
				
				videoImage.flush(); 
				videoImage.getGraphics().dispose(); 
				videoImage.flush();
				videoImage = null;
				
				scaledImg.flush(); 
				scaledImg.getGraphics().dispose();  
				scaledImg.flush();
				scaledImg = null;
				
				System.gc();
				
				//add to database
				if (imageInByte.length < 25000 ){
					LestImageAdapter	lia = new LestImageAdapter();
					lia.setPath(path);
					lia.setImageBytes(imageInByte);
					LestEntityDb.getInstance().insertEntity(lia);	
					
				}
				
				InputStream imageStream = new ByteArrayInputStream(imageInByte);
		
				swtImage = new Image(Display.getDefault(), new ImageData(imageStream));
			
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
	
			return swtImage;
		}
		
		
	}



	
	/**
	 * Releases everything tied to the current listing: the browser, worker threads, thumbnails,
	 * gallery items and cached previews, and resets the preview pane. The next setupFolder starts
	 * fresh, and checkBrowser creates a new browser when one is needed.
	 */
	public void stopGallery() {
	
		try {
			
			// The browser is disposed here, which is why checkBrowser also treats a disposed
			// browser as missing.
			if (browser != null && !browser.isDisposed()){
				browser.setText( "<html></html>" );  
				browser.stop();
				browser.dispose();
			}

			// Set before the workers are signalled so results already queued for the UI thread are
			// disposed on arrival.
			galleryStoped = true;
			for (int i = 0; i < threads.size(); i++) {

				TumbWorker tumbWorker = (TumbWorker) threads.get(i);
				tumbWorker.setGalleryActive(false);
			}
			threads.clear();
			threads = new ArrayList();
			
			for (int i = 0; i < pdfthreads.size(); i++) {

				PdfWorker pdfWorker = (PdfWorker) pdfthreads.get(i);
				pdfWorker.setGalleryActive(false);
			}
			pdfthreads.clear();
			pdfthreads = new ArrayList();
			
			for (int i = 0; i < videothreads.size(); i++) {

				VideoWorker videoWorker = (VideoWorker) videothreads.get(i);
				videoWorker.setGalleryActive(false);
			}
			videothreads.clear();
			videothreads = new ArrayList();
			
			for (Image image : images) {
				
				image.dispose();
			}
			images.clear();
			
			gallery.removeAll();
			
			// Copied first so the map can be replaced independently of the loop.
			List<Image> prevImages = new ArrayList<>(previewImages.values());
			for (Image prevImage : prevImages) {
				prevImage.dispose();
			}
			
			previewImages = new HashMap<>();
			previewCaption = new HashMap<>();
			
			stackLayout.topControl = compositeImgPreview;
			lblImagePreview.setImage(null);
			lblInfoBarText.setText("");
			lblInfoBarDateText.setText(" ");
			System.gc();
		
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	
	/**
	 * Registers the gallery as both drag source and drop target for file lists, copy only;
	 * LestDragAndDropSupport handles both sides.
	 */
	private void setDndForGallery() {
	
		try {
		
			// set the drag support
			LestDragAndDropSupport dndSupport = new LestDragAndDropSupport(this);
	
			// setup the DragSource for the gallery
			DragSource ds = new DragSource(gallery, DND.DROP_COPY);
	
			ds.setTransfer(FileTransfer.getInstance());
			ds.addDragListener(dndSupport);
		
			// setup the DropTarget for the gallery
			DropTarget dt = new DropTarget(gallery, DND.DROP_COPY);
			
			dt.setTransfer(FileTransfer.getInstance()); 
			dt.addDropListener(dndSupport);
		
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	
	}
	
	@Override
	protected void checkSubclass() {

	}

	/**
	 * Does nothing before a folder is opened. A destination folder forces the freshly read listing
	 * to be shown; the reload itself runs later on the UI thread.
	 */
	@Override
	public void refreshData(boolean keepSelection, final LestFileAdapter destFolder) {
		
		try {
			
			if (openFolder == null || openFolder.getPath() == "")
				return;
			
			updateGallery(openFolder, keepSelection, destFolder != null);
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}

	@Override
	public void refreshView() {
		
		try {
			
			Display.getDefault().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					try {
						gallery.redraw();
						gallery.layout();
						
						LestFileAdapter lfaSel = getSelectedObject();
						// Metadata is looked up by path here, while updateItemsView matches items
						// by code.
						LestFileAdapterFull lfaSellFull = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(lfaSel.getPath(), LestFileAdapterFull.class);
						if (lfaSellFull != null){
							
							List<LestFileAdapterFull> lfaList = new ArrayList<>();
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
		this.doWatchUpdate = active;
	}


	/**
	 * Shows the folder of a search hit with the hit selected. The reload is queued, while
	 * selectedObject is set immediately, so it is already in place when the queued setSelected
	 * picks the item to select.
	 */
	@Override
	public void setSearchResult(LestFileAdapter lfa) {

		try {
			
			LestFileAdapter parentFolder = LestFile.getInstance().getParentFolder(lfa);
			updateGallery(parentFolder, true, true);
			
			setSelectedObject(lfa);
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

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


	/**
	 * Only stores the focus object; the gallery selection follows on the next setSelected or
	 * setFocused(true).
	 */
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
	 * Returns selectedMap's files plus the focus object, sorted. The focus object is added when
	 * requested or when nothing else is selected, and never when it is the parent row or already
	 * in the map. With a and b in the map and c focused, false gives [a, b] and true gives [a, b,
	 * c]; with an empty map, c is returned either way.
	 */
	@Override
	public List<LestFileAdapter> getSelectedObjects(boolean includeSelectedObject) {
	
		selectedObjects = new ArrayList<>(selectedMap.values());
		
		if ((includeSelectedObject || selectedObjects.size() == 0) &&
			selectedObject != null && 
			!selectedObject.isParent() && 
			!selectedMap.containsKey(selectedObject.getPath())) {
			selectedObjects.add(selectedObject);
		}
		Collections.sort(selectedObjects, CalnoviaGridUtils.getInstance().getLestFileComparator());
			
		return selectedObjects;
	}


	/**
	 * Like getSelectedObjects, but the focus object is only added when requested, so an empty map
	 * with false gives an empty list.
	 */
	public List<LestFileAdapter> getSelectedObjectsForSwitch(boolean includeSelectedObject) {
	
		selectedObjects = new ArrayList<>(selectedMap.values());
		
		if (includeSelectedObject && selectedObject != null && !selectedObject.isParent() && !selectedMap.containsKey(selectedObject.getPath())){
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
	 * Toggles the file: a selected item is unselected and removed from selectedMap, otherwise
	 * selected and added. The parent row is never selected. Matching is by path over the current
	 * group only.
	 */
	@Override
	public void addSelection(LestFileAdapter file) {
		try {
			
			for (GalleryItem gi : group.getItems()) {
				LestFileAdapter lfa = (LestFileAdapter) gi.getData();
				
				if (!lfa.isParent()){
					if (lfa.getPath().equals(file.getPath())){
						if (lfa.isSelected()){
							lfa.setSelected(false);
							
							gi.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
							gi.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
							gi.setFont(FFStyleParams.getInstance().getGalleryFontNormal());
							
							selectedMap.remove(lfa.getPath());
							
						}else{
							
							lfa.setSelected(true);
							gi.setBackground(FFStyleParams.getInstance().getGallerySelectionBackgroundColor());
							gi.setForeground(FFStyleParams.getInstance().getGallerySelectionForegroundColor());
							gi.setFont(FFStyleParams.getInstance().getGalleryFontSelection());
							
							selectedMap.put(lfa.getPath(), lfa);
							
						}
					}
				}
				
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}		
	}


	@Override
	public void addSelectionRange(LestFileAdapter fromFile, LestFileAdapter toFile) {
	
		try {
			
			// No range selection is made while a drag is in progress, nor when both endpoints
			// are the same item.
			if (!FileActionCoordinator.getInstance().dndInProgress && !fromFile.getPath().equals(toFile.getPath())){
				
				boolean doSelection = false;
				
				// Walks the items in display order and flips doSelection at each endpoint. With
				// items A B C D E and endpoints B and D, B and C are toggled through addSelection
				// while D flips the flag off and is left unchanged.
				for (GalleryItem gi : group.getItems()) {
		
					LestFileAdapter lfa = (LestFileAdapter) gi.getData();
					if (lfa.getPath().equals(fromFile.getPath()) || lfa.getPath().equals(toFile.getPath()))
						doSelection = !doSelection;
					
					if (doSelection)
						addSelection(lfa);
					
				}
			}			
			// The toolbar is refreshed even when no range was applied.
			parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(true), getSelectedObject());
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}


	/**
	 * Selects every file item except the parent row; already selected items stay selected.
	 */
	@Override
	public void addSelectionAll() {
		
		try {
			
			for (GalleryItem gi : group.getItems()) {

				LestFileAdapter lfa = (LestFileAdapter) gi.getData();
				if (!lfa.isParent()){
				
					lfa.setSelected(true);
					
					gi.setBackground(FFStyleParams.getInstance().getGallerySelectionBackgroundColor());
					gi.setForeground(FFStyleParams.getInstance().getGallerySelectionForegroundColor());
					gi.setFont(FFStyleParams.getInstance().getGalleryFontSelection());
					
					selectedMap.put(lfa.getPath(), lfa);
				}
			}
			parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(true), getSelectedObject());
		
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	
	}


	/**
	 * Unselects every file item except the parent row; the focus object is untouched.
	 */
	@Override
	public void addSelectionNone() {

		try {
			
			for (GalleryItem gi : group.getItems()) {

				LestFileAdapter lfa = (LestFileAdapter) gi.getData();
				
				if (!lfa.isParent()){
					lfa.setSelected(false);
					
					gi.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
					gi.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
					gi.setFont(FFStyleParams.getInstance().getGalleryFontNormal());
					
					selectedMap.remove(lfa.getPath());
				}
			}
			parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(true), getSelectedObject());
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	
	}


	/**
	 * Flips each file item's state, so with a and b of a, b, c selected only c remains selected.
	 */
	@Override
	public void addSelectionInvert() {

		try {
			
			for (GalleryItem gi : group.getItems()) {

				LestFileAdapter lfa = (LestFileAdapter) gi.getData();
				if (!lfa.isParent()){
					if (lfa.isSelected()){
						
						lfa.setSelected(false);
						gi.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
						gi.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
						gi.setFont(FFStyleParams.getInstance().getGalleryFontNormal());
						
						selectedMap.remove(lfa.getPath());
					}else{
						lfa.setSelected(true);
						
						gi.setBackground(FFStyleParams.getInstance().getGallerySelectionBackgroundColor());
						gi.setForeground(FFStyleParams.getInstance().getGallerySelectionForegroundColor());
						gi.setFont(FFStyleParams.getInstance().getGalleryFontSelection());
						
						selectedMap.put(lfa.getPath(), lfa);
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
	 * Focusing puts the gallery selection on the focus object's item, else on the first item, else
	 * clears it; then it activates this panel, refreshes the toolbar and queues keyboard focus and
	 * a preview. Unfocusing only clears the gallery selection.
	 */
	public void setFocused(boolean isFocused) {
		this.isFocused = isFocused;
		 
		if (isFocused){
			
			GalleryItem gi = getGalleryItemForEntity(selectedObject);
			if (gi != null){
				GalleryItem[] giList = new GalleryItem[1];
				giList[0] = gi;
				gallery.setSelection(giList);
			}else if (gallery != null && gallery.getItemCount() > 0){
				
				GalleryItem[] gil = gallery.getItem(0).getItems();
				if (gil.length > 0){
					
					GalleryItem[] giList = new GalleryItem[1];
					giList[0] = gil[0];
					gallery.setSelection(giList);
					
				}else{ 
					gallery.setSelection(new GalleryItem[0]);
				}
			}
			
			if (parentPanel != null){
			
				parentPanel.setActiveControl(this);
				parentView.updateToolBar(fileListAll, openFolder, getSelectedObjects(false), getSelectedObject());
			}			
			setFocusedThread();
		}else{
			
			gallery.setSelection(new GalleryItem[0]);
		}
	}

	/**
	 * Activates this panel and queues focus without changing the gallery selection or the toolbar.
	 */
	public void setFocusedNew(boolean isFocused) {
	
		this.isFocused = isFocused;
		 
		if (isFocused){
	  	
			if (parentPanel != null)
				parentPanel.setActiveControl(this);
			
			setFocusedThread();
		}else{
			gallery.setSelection(new GalleryItem[0]);
		}
	}

	/**
	 * Queued on the UI thread so it runs after the current event has finished; the first selected
	 * item is previewed again once focus is set.
	 */
	public void setFocusedThread(){
		
		Display.getDefault().asyncExec(new Runnable() {
			
			@Override
			public void run() {
			
				try {
					gallery.setFocus();
					
					GalleryItem[] selItems = gallery.getSelection();
						
					if(selItems.length > 0){
						previewItem(selItems[0]);
					}
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}	
			}
		});
	}
		
	/**
	 * Linear search by path over the group's items; with several matches the last one wins, and
	 * null is returned when nothing matches or the gallery is empty.
	 */
	private GalleryItem getGalleryItemForEntity(final LestFileAdapter selectedObject) {
		
		GalleryItem giRes = null;
		if (selectedObject != null && gallery.getItemCount() > 0){
			
			for (GalleryItem gi : gallery.getItem(0).getItems()) {
				LestFileAdapter lfa = (LestFileAdapter) gi.getData();
				if (lfa != null && lfa.getPath().equals(selectedObject.getPath())){
					giRes = gi;
				}
			}
		
			return giRes;
		}else{
			return giRes;
		}
	}


	/**
	 * Makes this side the active one and removes focus from the grid on the opposite side. A press
	 * on empty space selects the first item, and any failure, such as an empty gallery, is logged.
	 */
	private void setFocusSide(GalleryItem gi) {
		
		try {
			
			if (parentPanel != null)
				parentPanel.setActiveControl(this);
			
			if (gridConfig.getGridSide() == EControlSide.SIDE_LEFT)
				FileFreakConfigurer.getInstance().activeRightView.setGridFocus(false);
			else if (gridConfig.getGridSide() == EControlSide.SIDE_RIGHT)
				FileFreakConfigurer.getInstance().activeLeftView.setGridFocus(false); 
			
		    isFocused = true;
			if (gi == null){
				GalleryItem[] gil = gallery.getItem(0).getItems();
				if (gil.length > 0){
					
					GalleryItem[] giList = new GalleryItem[1];
					giList[0] = gil[0];
					gallery.setSelection(giList);
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		} 
	}
	
	public void resetKeyPress(){
		
		shiftPressed = false;
		ctrlPressed = false;
	}


	@Override
	public void executeFAction(EKeyAction faction) {
		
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
	 * Dispatches toolbar commands: view switches and selection commands are handled directly,
	 * navigation reloads a folder and focuses it, and tools are mapped to the keyboard handler's
	 * F-key actions.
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
	
			case NAVIGATION_PREV:
				// History navigation loads the folder returned by the view and then reselects the
				// entry it returns as the one to focus.
				if (!parentView.getPrevSelectedList().isEmpty()){
					LestFileAdapter sel = parentView.getPrevSelectedFromList();
					LestFileAdapter prevsel = parentView.getPrevPrevSelectedFromList();
					if (sel != null){
					
						updateData(sel);
						setupFolder(fileList, false);
						setSelectedObject(prevsel);
						setFocused(true);
					}
				}
				break;
				
			case NAVIGATION_NEXT:
				if (!parentView.getPrevSelectedList().isEmpty()){
					LestFileAdapter sel = parentView.getNextSelectedFromList();
					LestFileAdapter prevsel = parentView.getNextNextSelectedFromList();
					if (sel != null){
					
						updateData(sel);
						setupFolder(fileList, false);
						setSelectedObject(prevsel);
						setFocused(true);
					}				
				}
				break;
				
			case NAVIGATION_FOLDER:
				if (folder != null){
					
					// A bare adapter with only a path is enough for updateData to read the folder.
					final LestFileAdapter lfa = new LestFileAdapter();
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
				List<LestFileAdapter> selFiles = getSelectedElements();
				if (selFiles.size() > 0) {
					StringBuilder sb = new StringBuilder();
					for (LestFileAdapter lfa : selFiles) {
						sb.append(lfa.getPath()).append("\n");
					}
				
					// Paths are joined with newlines and the trailing newline is cut, so two files
					// give "a" newline "b" with nothing after it.
					String files = sb.substring(0, sb.length() - 1); 
					
					LestClipboardSupport.getInstance().saveStringToClipboard(files);
				}
				break;
				
			case OPEN_CMD:
				FileFreakConfigurer.getInstance().getNativeSupport().openComandWindow("", openFolder.getPath());
				break;
				
			case OPEN_NOTEPAD:
				FileFreakConfigurer.getInstance().getNativeSupport().openNotepad();
				break;
				
			case REFRESH:
				// Rereads the open folder from disk and shows it from page 1.
				updateData(openFolder);
				setupFolder(fileList, false);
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
	 * Switches the preview pane by file kind: pictures and non-browser videos as a scaled image,
	 * PDF, MP3, HTML, XML and MP4/WEBM/OGG in the browser, source code and documents as text,
	 * everything else as its icon. It then fills the info bar, stores currentFile and queues
	 * pre-rendering of the next file. Errors are logged and leave the pane partly updated.
	 */
	private void previewItem(GalleryItem gi) {
		
		try {
			
			saveMetadata();
			
			String CONFIG_NAME = FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder() + "/FFAppConfig.json";
			
			// Moving to another file first blanks the browser so audio or video from the previous
			// file stops showing.
			if (currentFile != null && !currentFile.getPath().equals(selectedObject.getPath())){
				if (browser != null && !browser.isDisposed())
					browser.setText( "<html></html>" );  
			}
				
			LestFileAdapter selItem = (LestFileAdapter)gi.getData();
			
			if (selItem.getType().equals("Image")){
				
				stackLayout.topControl = compositeImgPreview;
			
				Image showImage = null;
				String showText = null;
				
				final int x = compositeImgPreview.getSize().x;
				final int y = compositeImgPreview.getSize().y;
				
				// The pane size is part of the key, so a resize renders a new preview: path
				// "C:/a.jpg" in an 800 by 600 pane gives key "C:/a.jpg800600", and the old entry
				// stays cached.
				String key = selItem.getPath() + "" + x + "" + y;
				
				if (previewImages.containsKey(key)){
				
					showImage = previewImages.get(key);
					showText = previewCaption.get(key);
					
				}else{ 
					
					// The full-size rotated image gives the pixel dimensions for the caption, for
					// example " [1.5 Mb]   [4000 x 3000]", and is disposed once scaled.
					Image tempImage = LestPreviewUtils.getInstance().getImageRotated(selItem.getPath()); 
					showImage = resize(tempImage, x, y);
					showText = " [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]" 
							+ "   [" + tempImage.getImageData().width + " x " + tempImage.getImageData().height + "]";;
							
					tempImage.dispose();
				}
				
				lblImagePreview.setImage(showImage);
				lblInfoBarTextAdd.setText(showText);
				lblInfoBarIcon.setImage(LestImageHelper.getInstance().getImage(selItem));
				
				// The scaled image is owned by the cache from here on and must not be disposed
				// while it is shown.
				if (!previewImages.containsKey(key)){ 
					previewImages.put(key, showImage);
					previewCaption.put(key, showText);
				}
				
			}else if (selItem.getExtension().equalsIgnoreCase("PDF")){
	
				// The browser is only pointed at a new URL when the selection changed, so
				// previewing the same file again does not reload the page.
				if (currentFile == null || !currentFile.getPath().equals(selectedObject.getPath())){
					
					stackLayout.topControl = browserComposite;
					browser.setUrl("file:///" + selItem.getPath().replace("\\", "/").replace(" ", "%20"));
					String showText = null;
					
					int[] noPages = new int[1];
					// A cached PDF page from cacheNextItem means its caption, with the page count,
					// is reused instead of opening the document again.
					if (previewImages.containsKey(selItem.getPath())){
					
						showText = previewCaption.get(selItem.getPath());
						
					}else{ 
					
						noPages[0] = LestPreviewUtils.getInstance().getPdfPageCount(selItem.getPath());
						showText = " [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]   [" + noPages[0] + " pages]";
					}
					
					lblInfoBarTextAdd.setText(" " + showText);
					
					// Only the caption is stored here; the containsKey test above looks at
					// previewImages, which only cacheNextItem fills for PDFs.
					if (!previewImages.containsKey(selItem.getPath())){
						previewCaption.put(selItem.getPath(), showText);
					}
				}
				
			}else if (selItem.getExtension().equalsIgnoreCase("MP3")){
	
				if (currentFile == null || !currentFile.getPath().equals(selectedObject.getPath())){
					
					stackLayout.topControl = browserComposite;
					browser.setUrl("file:///" + selItem.getPath().replace("\\", "/").replace(" ", "%20"));
					String showText = null;
					
					if (previewImages.containsKey(selItem.getPath())){
					
						showText = previewCaption.get(selItem.getPath());
						
					}else{ 
						showText = " [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]";
					}
					
					lblInfoBarTextAdd.setText(" " + showText);
					
					if (!previewImages.containsKey(selItem.getPath())){
						previewCaption.put(selItem.getPath(), showText);
					}
				}
				
			}else if (selItem.getExtension().equalsIgnoreCase("HTML") || selItem.getExtension().equalsIgnoreCase("XML")){
	
				if (currentFile == null || !currentFile.getPath().equals(selectedObject.getPath())){
				
					stackLayout.topControl = browserComposite;
					browser.setUrl("file:///" + selItem.getPath().replace("\\", "/").replace(" ", "%20"));
					String showText = null;
					
					if (previewImages.containsKey(selItem.getPath())){
					
						showText = previewCaption.get(selItem.getPath());
						
					}else{ 
					
						showText = " [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]";
						
					}
					
					lblInfoBarTextAdd.setText(" " + showText);
					
					if (!previewImages.containsKey(selItem.getPath())){
						previewCaption.put(selItem.getPath(), showText);
					}
				}
				
			}else if (selItem.getType().equals("Video")){
				
				// Only these three formats go to the browser; other video types show a still frame
				// below.
				if (selItem.getExtension().equalsIgnoreCase("MP4") || selItem.getExtension().equalsIgnoreCase("WEBM") || selItem.getExtension().equalsIgnoreCase("OGG")){
			
					if (currentFile == null || !currentFile.getPath().equals(selectedObject.getPath())){
					
						stackLayout.topControl = browserComposite;
						browser.setUrl("file:///" + selItem.getPath().replace("\\", "/").replace(" ", "%20"));
						String showText = null;
						
						int[] noPages = new int[1];
						if (previewImages.containsKey(selItem.getPath())){
						
							showText = previewCaption.get(selItem.getPath());
							
						}else{ 
						
							showText = " [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]   [" + noPages[0] + " pages]";
						}
						
						lblInfoBarTextAdd.setText(" " + showText);
						
						if (!previewImages.containsKey(selItem.getPath())){
							previewCaption.put(selItem.getPath(), showText);
						}
					}
					
				}else{
					
					stackLayout.topControl = compositeImgPreview;
					Image showImage = null;
					String showText = null;
					
					if (previewImages.containsKey(selItem.getPath())){
					
						showImage = previewImages.get(selItem.getPath());
						showText = previewCaption.get(selItem.getPath());
						
					}else{ 
					
						// The frame is scaled to the pane and the full-size frame disposed; the
						// scaled one is cached by path, so later panes of a different size reuse
						// it as is.
						Image videoImage = LestPreviewUtils.getInstance().getImageForVideo(selItem.getPath());
						
						int x = compositeImgPreview.getSize().x;
						int y = compositeImgPreview.getSize().y;
		
						showImage = resize(videoImage, x, y);
						showText = " [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]";
		
						videoImage.dispose();
						videoImage = null;
						System.gc();
					}
			
					lblImagePreview.setImage(showImage);
					lblInfoBarTextAdd.setText(" " + showText);
					
					if (!previewImages.containsKey(selItem.getPath())){
						previewImages.put(selItem.getPath(), showImage);
						previewCaption.put(selItem.getPath(), showText);
					}
				}
				
			}else if (selItem.getType().equals("Source Code")){
				
				stackLayout.topControl = compositeTxtPreview;
				
				// Keyword highlighting is chosen by extension before the text is set.
				String[] keywords = LestPreviewUtils.getInstance().getKeywordsForFile(selItem.getExtension());
				
				String text = "";
				
				// The whole file is read line by line, with each line ending replaced by the
				// platform separator; large files are read fully into memory.
				BufferedReader br = new BufferedReader(new FileReader(selItem.getPath()));
				try {
				    StringBuilder sb = new StringBuilder();
				    String line = br.readLine();
				
				    while (line != null) {
				        sb.append(line);
				        sb.append(System.lineSeparator());
				        line = br.readLine();
				    }
				    text = sb.toString();
				} finally {
				    br.close();
				}
				    
				lblInfoBarTextAdd.setText(" [" + getSizeFormated(selItem.getSize(), selItem.isDirectory())+ "]"); 
				lblInfoBarIcon.setImage(LestImageHelper.getInstance().getImage(selItem));
				
				sourceViewer.setKeywords(keywords);
				sourceViewer.setText(text);
				compositeTxtPreview.layout();
				
			}else if (selItem.getType().equals("Documents") || selItem.getExtension().equals("")){
				
				stackLayout.topControl = compositeTxtPreview;
				
				String text = "";
				
				BufferedReader br = new BufferedReader(new FileReader(selItem.getPath()));
				try {
				    StringBuilder sb = new StringBuilder();
				    String line = br.readLine();
				
				    while (line != null) {
				        sb.append(line);
				        sb.append(System.lineSeparator());
				        line = br.readLine();
				    }
				    text = sb.toString();
				} finally {
				    br.close();
				}
				    
				lblInfoBarTextAdd.setText(" [" + getSizeFormated(selItem.getSize(), selItem.isDirectory())+ "]");
				lblInfoBarIcon.setImage(LestImageHelper.getInstance().getImage(selItem));
				
				sourceViewer.setText(text);
				compositeTxtPreview.layout();
				
			}else{
			
				// Any other file, including folders and the parent row, shows its gallery image in
				// the image pane.
				stackLayout.topControl = compositeImgPreview;
				Image itemImage = LestImageHelper.getInstance().getImageForGallery(selItem);
				lblImagePreview.setImage(itemImage);
				
				// "[..]" is the name of the parent row; it has no size text.
				if (selItem.getName().equals("[..]")){
					lblInfoBarTextAdd.setText("");
				}else{ 
					lblInfoBarTextAdd.setText("    [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]"); 
					lblInfoBarIcon.setImage(LestImageHelper.getInstance().getImage(selItem));
				}
			}

			lblInfoBarText.setText(getFileNameLabel(selItem.getName()));
			
			// The parent row shows "Level up" without icon or date, replacing the name set just
			// above.
			if (selItem.getName().equals("[..]")){
				lblInfoBarDateText.setText("");
				lblInfoBarDateIcon.setImage(null);
				lblInfoBarIcon.setImage(null);
				lblInfoBarText.setText("Level up");
			}else{
				lblInfoBarDateIcon.setImage(LestImageHelper.getInstance().imageCalendar);
				lblInfoBarDateText.setText(" " + simpleDateFormat.format(selItem.getChanged()));
			}

			readMetadata();
			
			// Recorded after the preview so the next call can tell whether the selection changed.
			currentFile = selectedObject;
			 
			compositeInfo.layout(); 
			compositeStack.layout();
			
			// Pre-rendering runs later on the UI thread, after this preview is shown.
			cacheNextItem();

			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	private void saveMetadata() {

		
	} 

	/**
	 * Fills the bookmark, rating and tag parts of the info bar from the stored entry of the focus
	 * object, looked up by code; without an entry all three are cleared.
	 */
	private void readMetadata() {
		
		LestFileAdapterFull lfa = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(selectedObject.getCode(), LestFileAdapterFull.class);
		
		if (lfa != null){

			if (lfa.getBookmark())
				lblInfoBarBookmark.setImage(LestImageHelper.getInstance().imageBookmark);
			else
				lblInfoBarBookmark.setImage(null);
			
			if (lfa.getMark() > 0)
				lblInfoBarRating.setImage(getRatingImage(lfa.getMark()));
			else
				lblInfoBarRating.setImage(null);

			// Tags are joined with a space after each, so tags a and b show as " a b ".
			StringBuilder sb = new StringBuilder();
			if (!lfa.getTagList().isEmpty()){
			
				for (String tag : lfa.getTagList()) {
					sb.append(tag).append(" ");
				}
				lblInfoBarTagsText.setText(" " + sb);
				lblInfoBarTagsIcon.setImage(LestImageHelper.getInstance().imageTag);
			}else{ 
			
				lblInfoBarTagsText.setText("");
				lblInfoBarTagsIcon.setImage(null);
			}
			
		}else{ 
						
			lblInfoBarRating.setImage(null);
			lblInfoBarBookmark.setImage(null);
			lblInfoBarTagsIcon.setImage(null);
			lblInfoBarTagsText.setText("");
		}
		
		compositeInfo.layout();
		compositeInfo.redraw();
	}

	/**
	 * Names over 50 characters keep their first 47, then " .. ", then the tail from one character
	 * before the last dot, or the last 4 characters without a dot. Shorter names pass unchanged.
	 */
	private String getFileNameLabel(String name) {
		
		String res = name;
		if (name.length() > 50){
			
			if ( name.lastIndexOf( "." ) != -1) {
				
				StringBuilder sb = new StringBuilder();
				sb.append(name, 0, 47).append(" .. ").append(name.substring(name.lastIndexOf(".") - 1));
				res = sb.toString();
			
			}else{

				StringBuilder sb = new StringBuilder();
				sb.append(name, 0, 47).append(" .. ").append(name.substring(name.length() - 4));
				res = sb.toString();
			}
		}
		
		return res;
	}

	/**
	 * Marks 1 to 5 map to the five rating images; any other value gives null, which clears the
	 * label.
	 */
	private Image getRatingImage(final int rating) {
	
		Image res = null;
		if (rating == 1){
			res = LestImageHelper.getInstance().imageRating1;
		}else if (rating == 2){
			res = LestImageHelper.getInstance().imageRating2;
		}else if (rating == 3){
			res = LestImageHelper.getInstance().imageRating3;
		}else if (rating == 4){
			res = LestImageHelper.getInstance().imageRating4;
		}else if (rating == 5){
			res = LestImageHelper.getInstance().imageRating5;
		}
		
		return res;
	}

	/**
	 * Directories show "Directory"; files show bytes below 1024, kilobytes below 1024 times 1024,
	 * and megabytes above that. Examples: 512 gives "512 b", 1536 gives "1.5 Kb", 5242880 gives "5
	 * Mb".
	 */
	private String getSizeFormated(final long size, boolean isDirectory) {
		
		String res = "";
		if (isDirectory){
			
			res = "Directory";
		
		}else{
			if (size < 1024){
				res = numberFormatter.format(size)  + " b";
			}else if (size >= 1024 && size < (1024 * 1024)){
				double sized = size / 1024.0; 
				res = numberFormatter.format(sized) + " Kb";
			}else{
				double sized = size / (1024.0 * 1024.0); 
				res = numberFormatter.format(sized) + " Mb";
			}
		}
		
		return res;
	}

	/**
	 * Fits the image to the target box keeping its aspect ratio, scaling up as well as down; the
	 * side with the larger ratio sets the scale. Returns a new image the caller must dispose, or
	 * null after logging an error.
	 */
	private Image resize(Image image, int width, int height) {
		
		Image scaled = null;
		try {
			
			double img_x = image.getImageData().width;
			double img_y = image.getImageData().height;
			
			// 4000 x 2000 into 800 x 600: the width ratio 5 exceeds the height ratio 3.33, so the
			// scale is 5 and the result is 800 x 400.
			if (img_x / width > img_y / height) {
				
				double scale = img_x / width;
				int heightScaled = (int) ((int)img_y / scale);
				scaled = new Image(Display.getDefault(), width, heightScaled);
			    GC gc = new GC(scaled);
			    gc.setAntialias(SWT.ON);
			    gc.setInterpolation(SWT.HIGH);
			    gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 
			                 0, 0, width, heightScaled);
			    gc.dispose();
			    
			}else{
				
				// 4000 x 3000 into 800 x 600: both ratios are 5, so this branch gives 800 x 600; a
				// 400 x 300 image is enlarged to the same size.
				double scale = img_y / height;
				int widthScaled = (int) ((int)img_x / scale);
				scaled = new Image(Display.getDefault(), widthScaled, height);
			    GC gc = new GC(scaled);
			    gc.setAntialias(SWT.ON);
			    gc.setInterpolation(SWT.HIGH);
			    gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 
			                 0, 0, widthScaled, height);
			    gc.dispose();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
		return scaled;
	}

	/**
	 * With calculateOffset the point is taken as display coordinates and mapped into the gallery
	 * first; otherwise it must already be relative to the gallery. Returns null over empty space
	 * or on error.
	 */
	@Override
	public LestFileAdapter getItemForLocation(final int x, final int y, boolean calculateOffset) {
	
		LestFileAdapter lfa = null;
		try{ 

			Point pt = new Point(x, y);
			
			if (calculateOffset){
				pt = Display.getDefault().map(null, gallery, x, y);
			}
			
			GalleryItem item = gallery.getItem(pt);
		
			if (item != null)
				lfa = (LestFileAdapter)item.getData();
		
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
		return lfa;
	}

	
	@Override
	public void showRenamePopup(boolean embedded) {

		try {
		
			if (selectedObject != null){
			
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
		return fileList;
	}


	/**
	 * Queued on the UI thread: finds the file after the focus object in fileList and, for a
	 * picture or a lower-case "pdf" file, renders its preview into the cache with the same keys
	 * previewItem uses, so stepping forward shows it at once. It stops early when the entry is
	 * already cached.
	 */
	private void cacheNextItem(){
		
		try {
		
			Display.getDefault().asyncExec(new Runnable() {
				
				@Override
				public void run() {
				
					try {
						
						LestFileAdapter nextObject = null;
						
						for (int i = 0; i < fileList.size(); i++) {
							
							LestFileAdapter lfa = fileList.get(i);
							if (lfa.getPath().equals(selectedObject.getPath())){
								
								// A next file exists only when the list has at least i + 2
								// entries: with 5 files, i = 3 finds index 4 while i = 4 finds
								// none.
								if (fileList.size() >= (i + 2)){
									
									nextObject = fileList.get(i + 1);
									break;
								}
							}
						}
						
						if (nextObject != null){
							
							if (nextObject.getType() == "Image"){
								
								Image showImage = null;
								String showText = null;
								
								int x = compositeImgPreview.getSize().x;
								int y = compositeImgPreview.getSize().y;
								
								Image tempImage = null;
								String key = nextObject.getPath() + "" + x + "" + y;
								if (previewImages.containsKey(key)){
			
									return;
									
								}else{ 
									
									tempImage = LestPreviewUtils.getInstance().getImageRotated(nextObject.getPath()); 
									showImage = resize(tempImage, x, y);
									showText = " [" + getSizeFormated(nextObject.getSize(), nextObject.isDirectory()) + "]" 
											+ "   [" + tempImage.getImageData().width + " x " + tempImage.getImageData().height + "]";;
											
									if (tempImage != null)		
										tempImage.dispose();
									tempImage = null;
									
								}
								
								if (!previewImages.containsKey(key)){ 
									previewImages.put(key, showImage);
									previewCaption.put(key, showText);
								}else{
									if (showImage != null)
										showImage.dispose();
									showImage = null;
								}
							}else if (nextObject.getExtension().equals("pdf")){
								
								Image showImage = null;
								String showText = null;
								
								int[] noPages = new int[1];
								if (previewImages.containsKey(nextObject.getPath())){
			
									return;
									
								}else{ 
									
									// noPages is filled by the call and used in the caption, which
									// previewItem later reuses for the browser preview.
									Image pdfImage = LestPreviewUtils.getInstance().getImageForPdf(nextObject.getPath(), 1, noPages);	
									
									int x = compositeImgPreview.getSize().x;
									int y = compositeImgPreview.getSize().y;
			
									showImage = resize(pdfImage, x, y);
									showText = " [" + getSizeFormated(nextObject.getSize(), nextObject.isDirectory()) + "]" + "   [" + noPages[0] + " pages]";
						
									pdfImage.dispose();
									pdfImage = null;
									System.gc();
								}
								
								if (!previewImages.containsKey(nextObject.getPath())){ 
									previewImages.put(nextObject.getPath(), showImage);
									previewCaption.put(nextObject.getPath(), showText);
								}else{ 
									
									showImage.dispose();
									showImage = null;
								}
							}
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
		if (viewMode == 1){
			
			parentView.switchViewTable();
		}else if (viewMode == 2){
			
			parentView.switchViewGallery();
		}else if (viewMode == 3){
			
			parentView.switchViewPreview(); 
		}
	}

	
	/**
	 * Runs on the UI thread: reapplies badges to every item whose code matches one of the given
	 * entries, then refreshes the info bar for the focus object.
	 */
	@Override
	public void updateItemsView(final List<LestFileAdapterFull> items) {
		Display.getDefault().asyncExec(new Runnable() {
			
			@Override
			public void run() {
					
				try {
				
					gallery.redraw();
					gallery.layout();
					
					HashMap<String, LestFileAdapterFull> updateMap = new HashMap<>();
					for (LestFileAdapterFull lfa : items) {
						updateMap.put(lfa.getCode(), lfa);
					}
					
					for (GalleryItem groupItem : gallery.getItems()) {
						for (GalleryItem gi : groupItem.getItems()) {
						
							LestFileAdapter glfa = (LestFileAdapter)gi.getData();
							if (glfa != null && updateMap.containsKey(glfa.getCode())){
							
								LestFileAdapterFull lfan = updateMap.get(glfa.getCode());
								addBadge(lfan, gi);
							}
						}
					}
				
					readMetadata();
					gallery.layout();
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}	
			}
		});

	}


	@Override
	public Shell getCustomShell() {
		
		return parentView.getShell();
	}


	/**
	 * Starts host discovery with this component as the observer that receives hostFound and
	 * removeHost.
	 */
	public void setNetwork() {
		
		try {
			
			Display.getDefault().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					LestNetworkUtil.getInstance().getHosts(FolderPreviewComponent.this);
				}
			});

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}


	/**
	 * In network mode each discovered host is appended to fileList with its name and address as
	 * path; the gallery is not rebuilt here, so the host appears on the next setupFolder.
	 */
	@Override
	public void hostFound(LestHostData hostData) {
		
		try {
			
			if (gridMode == ECalnoviaGridMode.NETWORK_MODE){
				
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
	public void removeHost(LestHostData hostData) {
		
		try {
			
			if (gridMode == ECalnoviaGridMode.NETWORK_MODE){
			
			}
			
		} catch (Exception err) {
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
	 * Synchronous counterpart of updateGallery for a list supplied by the caller, such as search
	 * results; the same rule picks between the new list and a paged full list, and setSelected
	 * then restores the selection from the adapters' flags.
	 */
	public void refreshDataSearch(boolean keepSelection, final List<LestFileAdapter> files, final boolean forceNewList) {
		
		try {
			
			if (forceNewList)
				setupFolder(files, false);
			else if (pageNum > 1 && fileListAll != null)
				setupFolder(fileListAll, false);
			else
				setupFolder(files, false);
			
			setSelected();
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}	
	}

	
}
