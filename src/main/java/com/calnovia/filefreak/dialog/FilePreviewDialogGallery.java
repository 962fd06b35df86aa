/*
 * Shows a preview dialog for a list of files: a large view of the selected file above a horizontal
 * thumbnail strip and a toolbar row. open() builds the widgets, fills the strip through
 * setupFolder and then runs the SWT event loop. previewItem renders the selection by type (image,
 * first PDF page, video frame, source or plain text, or a type icon) and asks cacheNextItem to
 * prepare the following file. Thumbnails are produced off the UI thread by TumbWorker, PdfWorker
 * and VideoWorker, which hand each result to update, updatePdf or updateVideo; those move the work
 * onto the UI thread and discard results from workers that are no longer registered. Navigation,
 * zoom, rotation, save and delete all act on the shared selectedObject and fileList, and rendered
 * previews stay in the previewImages, previewCaption and previewScale maps until the shell closes.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.component.FolderUniqueComponent;
import com.calnovia.filefreak.control.GenericSourceViewer;
import com.calnovia.filefreak.control.LestPreviewUtils;
import com.calnovia.filefreak.control.grid.CalnoviaKeyListener;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestImageAdapter;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFImageWriter;
import org.eclipse.nebula.widgets.gallery.DefaultGalleryItemRenderer;
import org.eclipse.nebula.widgets.gallery.Gallery;
import org.eclipse.nebula.widgets.gallery.GalleryItem;
import org.eclipse.nebula.widgets.gallery.NoGroupRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;
import org.imgscalr.Scalr;

/**
 * SWT dialog whose shell is created in createContents; every other method assumes that shell and
 * its widgets already exist, so open() is the only valid entry point.
 */
public class FilePreviewDialogGallery extends Dialog {
	/**
	 * Used by getSizeFormated: grouping separators and at most two decimals, so 1536 bytes become
	 * "1.5" and 2621440 bytes become "2.5".
	 */
	private NumberFormat numberFormatter = new DecimalFormat("###,###,###.##");
	protected Object result;
	protected Shell shell;
	private Label lblImagePreview;
	private Composite compositeImgPreview;
	private Composite compositeTxtPreview;
	private GenericSourceViewer sourceViewer;
	private Composite compositeStack;
	private StackLayout stackLayout;
	/**
	 * Initial keyword set given to the source viewer; previewItem replaces it per extension when a
	 * source file is shown.
	 */
	private String[] keyword = new String[] { "int", "String", "double",
			"void", "private" };
	private Composite compositeInfo;
	private Label lblInfoBar;
	private Label lblResize;
	private java.util.List<LestFileAdapter> fileList;
	private LestFileAdapter selectedObject;
	/**
	 * Rendered previews owned by the dialog. Image entries are keyed by path plus width plus
	 * height, e.g. "/p/a.jpg" fitted to an 800x600 panel gives "/p/a.jpg800600"; PDF and video
	 * entries are keyed by the bare path. Entries are disposed by resetBuffer or when the shell
	 * closes.
	 */
	private HashMap<String, Image> previewImages = new HashMap<String, Image>();
	/**
	 * Info-bar text for each previewImages key, so a cache hit restores the caption together with
	 * the image.
	 */
	private HashMap<String, String> previewCaption = new HashMap<String, String>();
	/**
	 * Zoom percentage that was in effect when each image entry was cached; previewItem copies it
	 * back into zoomScale on a hit.
	 */
	private HashMap<String, Double> previewScale = new HashMap<String, Double>();
	private ScrolledComposite scrolledPanel;
	private Composite compositeImgItem;
	private Label lblDoResize;
	private Label lblDoRotateRight;
	private Label lblDoDelete;
	private Label lblDoSave;
	/**
	 * Last full-size render. Full-size images are not cached, so this reference is what allows the
	 * next full-size render or the close handler to dispose it.
	 */
	private Image prevFullImage;
	/**
	 * Image produced by zoom(); it is disposed when the next zoom step replaces it.
	 */
	private Image zoomImage;
	private Label lblNext;
	private Label lblPrev;
	private Label lblZoomIn;
	private Label lblZoomOut;
	private Label lblSlideShow;
	private Label lblGallery;
	private Label lblSettings;
	/**
	 * True while an image is shown at its own pixel size rather than fitted to the panel;
	 * previewItem records the mode it was last asked for.
	 */
	private boolean isFullScreen;
	private Composite composite;
	private Composite composite_1;
	/**
	 * Drag-to-pan state: set on a press over the preview label and cleared on release.
	 */
	private boolean mouseDown = false;
	private int xOffset;
	private int yOffset = 0;
	/**
	 * Current zoom in percent. Toolbar, keypad and wheel step it by 10 and keep it within 10 to
	 * 300.
	 */
	private double zoomScale = 100;
	/**
	 * Scale stored with entries that cacheNextItem adds; it is copied from tempScale after that
	 * method's resize call.
	 */
	private double zoomScaleNext = 100;
	/**
	 * Percentage written as a side effect of every resize call; e.g. fitting a 4000 px wide image
	 * into 800 px sets it to 20.
	 */
	private double tempScale = 100;
	/**
	 * Set once the selection has been redirected to a _rotate.jpg copy. Navigation checks it and
	 * runs handleRotated before moving on.
	 */
	private boolean isRotated = false;
	private boolean isSlideShow = false;
	private GridData gd_compositeInfo;
	private GridLayout gl_shell;
	/**
	 * Keeps the resize listener quiet until open() has drawn the first preview, so no render
	 * happens before the panel has a size.
	 */
	private boolean initMode = true;
	/**
	 * Thumbnail cell edge in pixels taken from configuration; it is reread in createContents and
	 * in setupFolder.
	 */
	private int thumbSize = FileFreakConfigurer.getInstance().configParamDb.thumbnailsResolution;
	private NoGroupRenderer gr;
	/**
	 * Current gallery selection, refreshed by the gallery selection listener.
	 */
	private GalleryItem[] items;
	public FolderUniqueComponent parentView;
	private Gallery gallery;
	private GalleryItem group;
	private Composite parent;
	private GridData gd_compositeGallery;
	private Composite compositeGallery;
	private CalnoviaKeyListener keyListener;
	private DefaultGalleryItemRenderer ir;
    /**
     * Parallel lists. Thumbnail worker N receives fileItemsN and reports back an index into
     * galItemsN, so position i in both lists must describe the same file.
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
     * Workers started by the latest setupFolder. The update methods dispose any image delivered by
     * a worker that is not in these lists.
     */
    private ArrayList threads = new ArrayList();
    private ArrayList pdfthreads = new ArrayList();
    private ArrayList videothreads = new ArrayList();
    /**
     * Thumbnail images owned by the dialog; they are disposed when the folder is reloaded or the
     * shell closes.
     */
    private ArrayList<Image> images = new ArrayList<Image>();
    private int numberOfThreads = 2;
    private ArrayList<LestFileAdapter> pdfFileItems1;
	private ArrayList<GalleryItem> pdfGalItems1;
	private ArrayList<LestFileAdapter> videoFileItems1;
	private ArrayList<GalleryItem> videoGalItems1;
	private boolean galleryStoped;
	private HashMap<String, LestFileAdapter> selectedMap = new HashMap<String, LestFileAdapter>();

	//
	// Constructor
	//
	public FilePreviewDialogGallery(Shell parent, int style,
			java.util.List<LestFileAdapter> fileList, LestFileAdapter selectedObject) {
		super(parent, style);

		// The constructor only stores the inputs; no widget exists until open() runs
		// createContents.
		this.fileList = fileList;
		this.selectedObject = selectedObject;
		this.previewImages = new HashMap<String, Image>();
		this.previewCaption = new HashMap<String, String>();
		setText("Preview Dialog");
	}

	//
	// Open
	//
	public Object open() {
		// Order matters: setupPosition and setupSize need the shell created here, and setupFolder
		// needs the gallery and renderers built here.
		createContents();
		setupPosition();
		setupSize();
		setupFolder(fileList);

		// The first preview is drawn only after open and layout, so compositeImgPreview has a real
		// size to fit the image into.
		shell.open();
		shell.layout();
		previewItem(selectedObject, isFullScreen);
		// From here on, shell resizes re-render the selection through the resize listener.
		initMode=false;
		Display display = getParent().getDisplay();
		// Standard SWT loop; the method returns once the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	//
	// Setup Position
	//
	private void setupPosition() {
		try {
			// Centers the shell on the active shell. For an active shell at 0,0 sized 1920x1080
			// and this shell at its 930x664 default, the location becomes 495,208. If no shell is
			// active the null result makes getBounds throw, the error is logged and the default
			// position stays.
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shell.getBounds();
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;

			shell.setLocation(x, y);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	//
	// Setup Size
	//
	private void setupSize() {
		try {
			// default width and height
			if (FileFreakConfigurer.getInstance().configParamDb != null) {
				if (FileFreakConfigurer.getInstance().configParamDb.previewOpenFullScreen) {
					shell.setMaximized(true);
				} else {
					int x = 800;
					int y = 600;

					Shell primary = Display.getDefault().getActiveShell();

					// If 800x600 does not fit the active shell, the size drops to the active
					// shell's size minus 50 in each direction; e.g. a 1024x576 shell gives
					// 974x526.
					if (x > primary.getBounds().width
							|| y > primary.getBounds().height) {
						Rectangle bounds = primary.getBounds();
						x = bounds.width - 50;
						y = bounds.height - 50;
					}

					shell.setSize(x, y);
				}
			} else {
				shell.setMaximized(true);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	//
	// Get Full Mode
	//
	private boolean getFullMode(Image tempImage) {
		// True only when the image is strictly smaller than the preview panel in both directions;
		// an image exactly as wide as the panel counts as not fitting.
		boolean fullSize = false;

		int x = compositeImgPreview.getSize().x;
		int y = compositeImgPreview.getSize().y;
		int x2 = tempImage.getImageData().width;
		int y2 = tempImage.getImageData().height;

		if (x2 < x && y2 < y) {
			fullSize = true;
		}

		return fullSize;
	}

	//
	// Create contents of the dialog.
	//
	private void createContents() {
		shell = new Shell(getParent(), SWT.TITLE | SWT.RESIZE | SWT.CLOSE
				| SWT.MAX | SWT.MIN);

		// Each resize re-renders the selection in its current mode. In fit mode the new panel size
		// yields a new cache key, so the image is fitted again.
		shell.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				if (!initMode) {
					previewItem(selectedObject, isFullScreen);
				}
			}
		});

		shell.setImage(SWTResourceManager.getImage(FilePreviewDialog.class,
				"/images_toolbar/toolicon_view_preview.png"));

		// Arrows navigate left and right. Up shows the image at its own pixel size and Down fits
		// it to the panel, through zoomIn and zoomOut. Keypad plus and minus step zoomScale by 10
		// within 10 to 300. Delete moves the file to the trash.
		shell.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.ARROW_RIGHT) {
					getNextItem();
				} else if (e.keyCode == SWT.ARROW_LEFT) {
					getPrevItem();
				} else if (e.keyCode == SWT.ARROW_UP) {
					zoomIn();
				} else if (e.keyCode == SWT.ARROW_DOWN) {
					zoomOut();
				} else if (e.keyCode == SWT.ESC) {
					// Esc first leaves slide-show mode, restoring the toolbar row, the info text
					// and the bar height; only a second Esc closes the dialog.
					if (isSlideShow) {
						isSlideShow = false;
						shell.setFullScreen(false);
						composite_1.setVisible(true);
						lblInfoBar.setVisible(true);
						gd_compositeInfo.heightHint = 35;
					} else {
						shell.close();
					}
				} else if (e.keyCode == SWT.DEL) {
					deleteImage();
				} else if (e.keyCode == SWT.KEYPAD_ADD) {
					if (zoomScale < 300) {
						zoomScale = zoomScale + 10;
						zoom();
					}
				} else if (e.keyCode == SWT.KEYPAD_SUBTRACT) {
					if (zoomScale > 10) {
						zoomScale = zoomScale - 10;
						zoom();
					}
				}
			}
		});

		// Frees every image the dialog owns: cached previews, thumbnails, the last full-size
		// render and the zoom image. The preview maps are then replaced with empty ones.
		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				java.util.List<Image> prevImages = new ArrayList<Image>(
						previewImages.values());

				for (Image prevImage : prevImages) {
					if (prevImage != null && !prevImage.isDisposed()) {
						prevImage.dispose();
					}
				}

				previewImages.clear();

				for (Image image : images) {
					if (!image.isDisposed()) {
						image.dispose();
					}
				}
				images.clear();

				if (prevFullImage != null && !prevFullImage.isDisposed()) {
					prevFullImage.dispose();
				}

				if (zoomImage != null && !zoomImage.isDisposed()) {
					zoomImage.dispose();
				}
				System.gc();

				previewImages = new HashMap<String, Image>();
				previewCaption = new HashMap<String, String>();
			}
		});
		// Initial size. setupPosition runs before setupSize, so centering uses these dimensions.
		shell.setSize(930, 664);
		shell.setText(getText());
		gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 0;
		gl_shell.marginWidth = 0;
		gl_shell.marginHeight = 0;
		gl_shell.horizontalSpacing = 0;
		shell.setLayout(gl_shell);

		// The stack holds the image page and the text page; each previewItem branch chooses which
		// one is on top.
		compositeStack = new Composite(shell, SWT.NONE);
		stackLayout = new StackLayout();
		compositeStack.setLayout(stackLayout);
		compositeStack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 1, 1));

		compositeImgPreview = new Composite(compositeStack, SWT.NONE);
		compositeImgPreview.setLayout(new FillLayout(SWT.HORIZONTAL));

		// The image label sits inside this scrolled panel. The preview code sets its minimum size
		// to the image size, so an image larger than the panel gets scrollbars.
		scrolledPanel = new ScrolledComposite(compositeImgPreview,
				SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledPanel.setExpandVertical(true);
		scrolledPanel.setExpandHorizontal(true);

		compositeImgItem = new Composite(scrolledPanel, SWT.NONE);
		scrolledPanel.setContent(compositeImgItem);
		GridLayout gl_compositeImgItem = new GridLayout(1, false);
		gl_compositeImgItem.verticalSpacing = 0;
		gl_compositeImgItem.marginWidth = 0;
		gl_compositeImgItem.marginHeight = 0;
		gl_compositeImgItem.horizontalSpacing = 0;
		compositeImgItem.setLayout(gl_compositeImgItem);

		composite = new Composite(compositeImgItem, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1));
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));

		lblImagePreview = new Label(composite, SWT.NONE);
		// A configured color is used only when it has three components and the first is not -1;
		// otherwise the background is black.
		int[] back = FileFreakConfigurer.getInstance().configParamDb.previewBackgroundColor;
		Color backColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);

		if (back != null && back.length == 3 && back[0] != -1) {
			backColor = new Color(Display.getCurrent(), back[0], back[1],
					back[2]);
		}

		lblImagePreview.setBackground(backColor);
		lblImagePreview.setAlignment(SWT.CENTER);
		lblImagePreview.setText("New Label");
		// Wheel down (negative count) zooms out by 10 percent and wheel up zooms in, within 10 to
		// 300.
		lblImagePreview.addMouseWheelListener(new MouseWheelListener() {
			public void mouseScrolled(MouseEvent event) {
				if (event.count < 0) {
					if (zoomScale > 10) {
						zoomScale = zoomScale - 10;
						zoom();
					}
				} else {
					if (zoomScale < 300) {
						zoomScale = zoomScale + 10;
						zoom();
					}
				}
			}
		});

		lblImagePreview.addMouseListener(new MouseListener() {
			public void mouseUp(MouseEvent event) {
				mouseDown = false;
				// Each press and release disposes the shell's current cursor before installing a
				// new one, so these handlers keep at most one cursor of their own alive.
				Cursor cursor = shell.getCursor();
				if (cursor != null)
					cursor.dispose();
				cursor = new Cursor(shell.getDisplay(), SWT.CURSOR_ARROW);
				shell.setCursor(cursor);

				scrolledPanel.getHorizontalBar().getSelection();
				scrolledPanel.layout();
			}

			public void mouseDown(MouseEvent event) {
				mouseDown = true;
				// The press point is the reference for panning; it is not updated while the mouse
				// moves.
				xOffset = event.x;
				yOffset = event.y;
				Cursor cursor = shell.getCursor();
				if (cursor != null)
					cursor.dispose();
				cursor = new Cursor(shell.getDisplay(), SWT.CURSOR_HAND);
				shell.setCursor(cursor);
			}

			public void mouseDoubleClick(MouseEvent event) {

			}
		});

		// Drag to pan: the scroll origin moves by the pointer travel since the press. With the
		// horizontal bar at 100, a press at x=50 and the pointer now at x=30, the new x origin is
		// 120.
		lblImagePreview.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent event) {
				if (mouseDown) {
					try {
						int x = scrolledPanel.getHorizontalBar().getSelection()
								+ (xOffset - event.x);
						int y = scrolledPanel.getVerticalBar().getSelection()
								+ (yOffset - event.y);

						scrolledPanel.setOrigin(x, y);
					} catch (Exception err) {
						LestLogger.getInstance().writeLog(err);
					}
				}
			}
		});

		compositeTxtPreview = new Composite(compositeStack, SWT.NONE);

		// Create Source Viewer
		sourceViewer = new GenericSourceViewer();
		sourceViewer.BuildViewer(compositeTxtPreview, keyword, false);
		compositeTxtPreview.setLayout(new FillLayout(SWT.HORIZONTAL));

		compositeGallery = new Composite(shell, SWT.NONE);
		gd_compositeGallery = new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1);
		compositeGallery.setLayoutData(gd_compositeGallery);
		compositeGallery.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		// Thumbnail strip with multi-selection and a horizontal bar; its items are created in
		// setupFolder.
		gallery = new Gallery(compositeGallery, SWT.MULTI | SWT.H_SCROLL | SWT.VIRTUAL);
		gallery.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
		gallery.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
		gallery.addSelectionListener(new SelectionAdapter() {
		  
			public void widgetSelected(SelectionEvent e) {
				items = gallery.getSelection();
			}
		});
		
		gallery.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
			}

			public void mouseDown(MouseEvent event) {
				Point coords = new Point(event.x, event.y);
				gallery.getItem(coords);
			}

			// A left-button release selects only the item under the pointer, replacing any
			// multi-selection. A release over empty space leaves the selection unchanged.
			public void mouseUp(MouseEvent event) {
				if (event.button == 1) {
					
					GalleryItem[] items = new GalleryItem[1];
					if (gallery.getItem(new Point(event.x, event.y)) != null) {
				
						items[0] = gallery.getItem(new Point(event.x, event.y));
						gallery.setSelection(items);
					}
				}
			}
		});

gallery.setItemRenderer (new DefaultGalleryItemRenderer ());
gallery.getOrientation ();

		// The image page starts on top.
		stackLayout.topControl = compositeImgPreview;

		thumbSize=FileFreakConfigurer.getInstance().configParamDb.thumbnailsResolution;
		
		// The single "Images" group created in setupFolder is laid out by this renderer with
		// square cells of the thumbnail size and a minimum margin of 3 px.
		gr = new NoGroupRenderer();
		gallery.setGroupRenderer(gr);
		gr.setMinMargin(3);
		gr.setItemSize(thumbSize, thumbSize);
		
		  ir = new DefaultGalleryItemRenderer ();
		  ir.setSelectionBackgroundColor(FFStyleParams.getInstance().getGalleryFocusBackgroundColor());
		  ir.setSelectionForegroundColor(FFStyleParams.getInstance().getGalleryFocusForegroundColor());
		  ir.setDropShadows(false);
		  ir.setShowRoundedSelectionCorners(true);
		  gallery.setItemRenderer (ir);
		
		
		// Bottom bar with two columns: the info text on the left and the row of toolbar labels on
		// the right, 35 px high.
		compositeInfo = new Composite(shell, SWT.NONE);

		compositeInfo.setBackground(backColor);
		gd_compositeInfo = new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1);
		gd_compositeInfo.heightHint = 35;
		compositeInfo.setLayoutData(gd_compositeInfo);
		GridLayout gl_compositeInfo = new GridLayout(2, false);
		gl_compositeInfo.verticalSpacing = 0;
		gl_compositeInfo.marginWidth = 0;
		gl_compositeInfo.marginHeight = 0;
		gl_compositeInfo.horizontalSpacing = 0;
		compositeInfo.setLayout(gl_compositeInfo);

		lblInfoBar = new Label(compositeInfo, SWT.NONE);

		Color frontColor = SWTResourceManager.getColor(SWT.COLOR_WHITE);
		int[] front = FileFreakConfigurer.getInstance().configParamDb.previewForegroundColor;

		if (front != null && front.length == 3 && front[0] != -1) {
			frontColor = new Color(Display.getCurrent(), front[0], front[1],
					front[2]);
		}

		lblInfoBar.setForeground(frontColor);
		lblInfoBar.setBackground(backColor);
		lblInfoBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		lblInfoBar.setBounds(0, 0, 55, 15);

		composite_1 = new Composite(compositeInfo, SWT.NONE);
		composite_1.setBackground(backColor);
		RowLayout rl_composite_1 = new RowLayout(SWT.HORIZONTAL);
		composite_1.setLayout(rl_composite_1);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1);
		gd_composite_1.heightHint = 35;
		composite_1.setLayoutData(gd_composite_1);

		// The toolbar entries are plain labels; they act as buttons through mouseDown listeners
		// attached here or at the end of this method.
		lblPrev = new Label(composite_1, SWT.NONE);
		lblPrev.setToolTipText("Previous");
		lblPrev.setImage(SWTResourceManager.getImage(FilePreviewDialog.class,
				"/images_toolbar/preview-left-icon32.png"));
		lblPrev.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_WHITE));
		lblPrev.setBackground(backColor);

		lblNext = new Label(composite_1, SWT.NONE);
		lblNext.setToolTipText("Next");
		lblNext.setImage(SWTResourceManager.getImage(FilePreviewDialog.class,
				"/images_toolbar/preview-right-icon32.png"));
		lblNext.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_WHITE));
		lblNext.setBackground(backColor);

		lblZoomIn = new Label(composite_1, SWT.NONE);
		lblZoomIn.setToolTipText("Zoom In");
		lblZoomIn.setImage(SWTResourceManager.getImage(FilePreviewDialog.class,
				"/images_toolbar/preview-zoomin-icon32.png"));
		lblZoomIn.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_WHITE));
		lblZoomIn.setBackground(backColor);

		lblZoomOut = new Label(composite_1, SWT.NONE);
		lblZoomOut.setToolTipText("Zoom Out");
		lblZoomOut.setImage(SWTResourceManager.getImage(
				FilePreviewDialog.class,
				"/images_toolbar/preview-zoomout-icon32.png"));
		lblZoomOut.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_WHITE));
		lblZoomOut.setBackground(backColor);

		lblDoResize = new Label(composite_1, SWT.NONE);
		lblDoResize.setToolTipText("Resize");
		lblDoResize.setImage(SWTResourceManager.getImage(
				FilePreviewDialog.class,
				"/images_toolbar/preview-scale-icon32.png"));
		lblDoResize.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_WHITE));
		lblDoResize.setBackground(backColor);

		lblDoRotateRight = new Label(composite_1, SWT.NONE);
		lblDoRotateRight.setToolTipText("Rotate");
		lblDoRotateRight
				.setImage(SWTResourceManager
						.getImage(FilePreviewDialog.class,
								"/images_toolbar/preview-rotate-right-icon32.png"));
		lblDoRotateRight.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_WHITE));
		lblDoRotateRight.setBackground(backColor);

		lblDoDelete = new Label(composite_1, SWT.NONE);
		lblDoDelete.setToolTipText("Delete");
		lblDoDelete.setImage(SWTResourceManager.getImage(
				FilePreviewDialog.class,
				"/images_toolbar/preview-remove-icon32.png"));
		lblDoDelete.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_WHITE));
		lblDoDelete.setBackground(backColor);
		lblDoDelete.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				deleteImage();
			}
		});

		lblDoSave = new Label(composite_1, SWT.NONE);
		lblDoSave.setToolTipText("Save");
		lblDoSave.setImage(SWTResourceManager.getImage(FilePreviewDialog.class,
				"/images_toolbar/preview-save-icon32.png"));
		lblDoSave.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_WHITE));
		lblDoSave.setBackground(backColor);
		lblDoSave.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				saveImage();
			}
		});

		lblSlideShow = new Label(composite_1, SWT.NONE);
		lblSlideShow.setToolTipText("Slide Show");
		lblSlideShow
				.setImage(SWTResourceManager
						.getImage(FilePreviewDialog.class,
								"/images_toolbar/preview-slides-icon32.png"));
		lblSlideShow.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_WHITE));
		lblSlideShow.setBackground(backColor);
		lblSlideShow.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Opens a separate slide-show dialog on the same list and the current selection.
				FilePreviewDialogSlide fpd = new FilePreviewDialogSlide(shell,
						2, fileList, selectedObject);
				fpd.open();
			}
		});

		lblGallery = new Label(composite_1, SWT.NONE);
		lblGallery.setToolTipText("Gallery View");
		lblGallery
				.setImage(SWTResourceManager
						.getImage(FilePreviewDialog.class,
								"/images_toolbar/preview-slides-icon32.png"));
		lblGallery.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_WHITE));
		lblGallery.setBackground(backColor);
		lblGallery.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Toggles the thumbnail strip, then lays out again so the preview area reflects
				// the change.
				if (compositeGallery.isVisible()) { 
					compositeGallery.setVisible(false);
				} else {
					compositeGallery.setVisible(true);
				}
				compositeStack.layout();
				shell.layout();
			}
		});
		
		lblSettings = new Label(composite_1, SWT.NONE);
		lblSettings.setToolTipText("Settings");
		lblSettings
				.setImage(SWTResourceManager
						.getImage(FilePreviewDialog.class,
								"/images_toolbar/preview-settings-icon32.png"));
		lblSettings.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_WHITE));
		lblSettings.setBackground(backColor);
		lblSettings.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				PreviewSettingsDialog psd = new PreviewSettingsDialog(shell,
						SWT.OK);
				// The settings dialog result is compared with SWT.OK. On OK the colors are reread
				// from configuration and applied to the preview, the info bar and the toolbar
				// labels.
				Object result = psd.open();

				if (result != null && ((Integer) result).intValue() == SWT.OK) {
					int[] back = FileFreakConfigurer.getInstance().configParamDb.previewBackgroundColor;
					Color backColor = SWTResourceManager
							.getColor(SWT.COLOR_BLACK);

					if (back != null && back.length == 3 && back[0] != -1) {
						backColor = SWTResourceManager.getColor(back[0],
								back[1], back[2]);
					}

					lblImagePreview.setBackground(backColor);
					compositeInfo.setBackground(backColor);
					lblInfoBar.setBackground(backColor);
					composite_1.setBackground(backColor);
					lblSettings.setBackground(backColor);
					lblSlideShow.setBackground(backColor);
					lblDoSave.setBackground(backColor);
					lblDoDelete.setBackground(backColor);
					lblDoRotateRight.setBackground(backColor);
					lblDoResize.setBackground(backColor);
					lblZoomOut.setBackground(backColor);
					lblZoomIn.setBackground(backColor);
					lblNext.setBackground(backColor);
					lblPrev.setBackground(backColor);

					Color frontColor = SWTResourceManager
							.getColor(SWT.COLOR_WHITE);
					int[] front = FileFreakConfigurer.getInstance().configParamDb.previewForegroundColor;

					if (front != null && front.length == 3 && front[0] != -1) {
						frontColor = SWTResourceManager.getColor(front[0],
								front[1], front[2]);
					}

					lblInfoBar.setForeground(frontColor);
				}
			}
		});

		lblDoRotateRight.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// After rotateImage the selection names the _rotate.jpg copy. resetBuffer drops
				// any previews cached for that path, so a second rotation that overwrites the copy
				// is not hidden behind an older render.
				fileList.size();

				// rotate image and save it
				rotateImage(selectedObject.getPath(), 90);
				// remove old image from cache
				resetBuffer(selectedObject.getPath());

				// re-preview current image
				previewItem(selectedObject, isFullScreen);
			}
		});

		lblDoResize.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Resize toggles between fitted and full size by asking for the opposite of the
				// current mode.
				previewItem(selectedObject, !isFullScreen);
			}
		});

		lblNext.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				getNextItem();
			}
		});

		lblPrev.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				getPrevItem();
			}
		});

		lblZoomIn.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Zoom steps are capped, so repeated clicks stop at 300 percent and at 10 percent.
				if (zoomScale < 300) {
					zoomScale = zoomScale + 10;
					zoom();
				}
			}
		});

		lblZoomOut.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				if (zoomScale > 10) {
					zoomScale = zoomScale - 10;
					zoom();
				}
			}
		});
	}

	/**
	 * Rebuilds the strip for a new list. It clears the preview, disposes the old thumbnails, stops
	 * and forgets the old workers, then creates one gallery item per file with a ready image or a
	 * placeholder icon and starts workers for the placeholders. A null list only clears the
	 * preview.
	 */
	public void setupFolder(java.util.List<LestFileAdapter> files) {
		try {

			lblImagePreview.setImage(null);
			sourceViewer.setText("");
			lblInfoBar.setText("");

			if (files == null) {
				return;
			}
			
			galleryStoped=false;

			fileList = files;
			
			for(Image image : images) {
				image.dispose();
			}
			images.clear();			
			gallery.removeAll();
			
			System.gc();
			
			// stop the running thumbnail workers
			for (int i=0;i<threads.size();i++) {
				// Workers are not joined. Clearing the flag makes each one stop after its current
				// file, and removing them from the lists makes the update methods dispose anything
				// they still deliver.
				TumbWorker tw = (TumbWorker) threads.get(i);
				tw.setGalleryActive(false);
			}
			threads.clear();
			threads = new ArrayList();
			for (int i=0;i<pdfthreads.size();i++) {
				((PdfWorker) pdfthreads.get(i)).setGalleryActive(false);
			}
			pdfthreads.clear();
			for (int i=0;i<videothreads.size();i++) {
				((VideoWorker) videothreads.get(i)).setGalleryActive(false);
			}
			videothreads.clear();
			
			selectedMap = new HashMap<String, LestFileAdapter>();
	    	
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
	    	
	    	compositeImgPreview.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
	    	lblImagePreview.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
	    	lblInfoBar.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
	    	lblInfoBar.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
	    	
	    	gallery.setBackground(FFStyleParams.getInstance().getGalleryBackgroundColor());
	    	gallery.setForeground(FFStyleParams.getInstance().getGalleryForegroundColor());
		
			  ir.setSelectionBackgroundColor(FFStyleParams.getInstance().getGalleryFocusBackgroundColor());
			  ir.setSelectionForegroundColor(FFStyleParams.getInstance().getGalleryFocusForegroundColor());
			  
			  thumbSize=FileFreakConfigurer.getInstance().configParamDb.thumbnailsResolution;
				
			  gr.setItemSize(thumbSize, thumbSize);

				// Every file becomes a child of this one expanded group.
				group = new GalleryItem(gallery, SWT.NONE);
				group.setText("Images");
				group.setExpanded(true);
				
				Image itemImage;
				int n = 0;		
				
				for (LestFileAdapter file : fileList) {
					GalleryItem item = new GalleryItem(group, SWT.NONE);
					
					// When LestImageHelper has an image ready it is shown as is and, for pictures,
					// kept in images for later disposal; otherwise a type icon is shown and the
					// file is queued for a worker.
					itemImage = LestImageHelper.getInstance().getImageForGallery(
							file);

					item.setText(file.getName());
					item.setData(file);

					if (itemImage != null) {
						item.setImage(itemImage);

						if (LestImageHelper.getInstance().isPicture(file)) {
							images.add(itemImage);
						}
					} else {
						// PDF detection ignores case and surrounding spaces, so "Pdf" and "PDF"
						// both match.
						if (file.getExtension().toUpperCase().trim().equals("PDF")) {
							
							itemImage = LestImageHelper.getInstance()
	    							.getImageForExtension("pdf");
    		    			
    		    			item.setImage(itemImage);
    		    			
    		    			pdfGalItems1.add(item);
    		    			pdfFileItems1.add(file);
							
						} else {
    	
							if (LestImageHelper.getInstance().isVideo(file)) {
								itemImage = LestImageHelper.getInstance()
		    							.getImageForExtension("video");
								
		    			    	item.setImage(itemImage);
		    				
		    			    	videoGalItems1.add(item);
		    			    	videoFileItems1.add(file);
							} else {
								 itemImage = LestImageHelper.getInstance()
		    							.getImageForExtension("image");
		    			    			
		    			    	// The partition index n is bumped here and again at the end of the
		    			    	// loop, so it advances by 2 per queued image and by 1 per other
		    			    	// file. With only images, n runs 0, 2, 4, 6, 8, 10 and the files
		    			    	// go to lists 1, 3, 1, 4, 1, 2, because n%4==0 is tested before
		    			    	// n%3.
		    			    	item.setImage(itemImage);
			    			    			
			    			// spread the thumbnails over the workers
			    			if (n%4==0) {
			    				galItems1.add(item);
			    				fileItems1.add(file);
			    					
			    			} else if (n%3==1) {
			    				galItems2.add(item);
			    				fileItems2.add(file);
			    						
							} else if (n%3==2) {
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
					n++;
				}
				
				 // One TumbWorker is started per non-empty list, numbered 1 to 4. That number is
				 // the count the worker reports back, so update picks the matching galItems list.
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
				 
		    	 // All PDF placeholders are handled by a single worker numbered 1, and all video
		    	 // placeholders by another.
		    	 if (pdfGalItems1.size()>0) {
		    		 	PdfWorker pdf1 = new PdfWorker(1, pdfFileItems1);
		    		 	pdfthreads.add(pdf1);
		    		 	pdf1.setGalleryActive(true);
				    	pdf1.start();
				}
		    	 
		    	 if (videoGalItems1.size()>0) {
		    		 VideoWorker vid1 = new VideoWorker(1, videoFileItems1);
		    		 videothreads.add(vid1);
		    		 vid1.setGalleryActive(true);
		    		 vid1.start();
		    	 }
			
			// Highlights the first item in the strip; this changes neither selectedObject nor the
			// preview.
			if (group.getItemCount()>0) {
				GalleryItem[] selItem = new GalleryItem[1];
				selItem[0] = group.getItem(0);
				
				gallery.setSelection(selItem);						
			}
			
			// The strip height is the thumbnail size plus 40 pixels; e.g. 160 gives 200.
			gd_compositeGallery.heightHint=FileFreakConfigurer.getInstance().configParamDb.thumbnailsResolution+40;
			compositeGallery.layout();
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private void zoom() {
		try {
			// Re-renders an image selection at zoomScale percent of the file's pixel size, reading
			// the file again on every step; other types are only laid out again.
			if (selectedObject.getType() == "Image") {
				stackLayout.topControl = compositeImgPreview;

				// The file is loaded directly from its path, whereas previewItem goes through
				// getImageRotated.
				Image tempImage = new Image(null, selectedObject.getPath());
				Image showImage = resizeScale(tempImage, zoomScale);

				if (tempImage != null) {
					tempImage.dispose();
				}

				int x = showImage.getImageData().width;
				int y = showImage.getImageData().height;

				// The panel's minimum size equals the scaled image, so the scrollbars cover the
				// whole image.
				scrolledPanel.setMinWidth(x);
				scrolledPanel.setMinHeight(y);
				scrolledPanel.layout();
				lblImagePreview.setImage(showImage);

				// The previous zoom image is disposed only after the label already shows the new
				// one.
				if (zoomImage != null && !zoomImage.isDisposed()) {
					zoomImage.dispose();
				}
				zoomImage = showImage;

				System.gc();
			}
			compositeStack.layout();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Drops every cached preview whose key contains the path, whatever size it was cached at.
	 */
	private void resetBuffer(String path) {
		// Keys are collected first because removing from the map while iterating its key set would
		// throw ConcurrentModificationException. Matching is by substring, so every size variant
		// (path plus width plus height) and the bare-path key are caught.
		java.util.List<String> foundKeys = new ArrayList<String>();

		for (String key : previewImages.keySet()) {
			if (key.indexOf(path) != -1) {
				foundKeys.add(key);
			}
		}

		for (String foundKey : foundKeys) {
			previewImages.get(foundKey).dispose();
			previewImages.remove(foundKey);
		}
	}

	//
	// Preview Item
	//
	private void previewItem(LestFileAdapter selItem, boolean fullSize) {
		try {
			// Image branch: it picks the target size by mode, looks up the cache, and otherwise
			// loads and renders the file.
			if (selItem.getType().equals("Image")) {
				boolean cached = false;
				isFullScreen = fullSize;
				stackLayout.topControl = compositeImgPreview;

				Image showImage = null;
				String showText = null;
				int x = 0;
				int y = 0;
				Image tempImage = null;

				// Full-size mode measures the loaded image itself, while fit mode measures the
				// panel, so the key differs per mode and per panel size.
				if (fullSize) {
					if (tempImage == null) {
						tempImage = LestPreviewUtils.getInstance()
								.getImageRotated(selItem.getPath());
					}

					x = tempImage.getImageData().width;
					y = tempImage.getImageData().height;
				} else {
					x = compositeImgPreview.getSize().x;
					y = compositeImgPreview.getSize().y;
				}

				// For example "/p/a.jpg" in an 800x600 panel gives "/p/a.jpg800600"; in full-size
				// mode for a 4000x3000 file it gives "/p/a.jpg40003000".
				String key = selItem.getPath() + String.valueOf(x)
						+ String.valueOf(y);

				// get image from cache
				if (previewImages.containsKey(key)) {
					showImage = previewImages.get(key);
					showText = previewCaption.get(key);

					if (previewScale.containsKey(key)) {
						// A cache hit also restores the zoom percentage that was in effect when
						// the entry was made.
						zoomScale = previewScale.get(key);
					}

					cached = true;
				} else {
					if (tempImage == null) {
						tempImage = LestPreviewUtils.getInstance()
								.getImageRotated(selItem.getPath());
					}

					// Full size shows the loaded image itself at 100 percent; fit mode shows a
					// scaled copy and takes resize's percentage.
					if (fullSize) {
						showImage = tempImage;
						zoomScale = 100;
					} else {
						showImage = resize(tempImage, x, y);
						zoomScale = tempScale;
					}

					// The caption reads like "a.jpg   [1.5 Kb]   [4000 x 3000]" and uses the
					// dimensions of the file, not of the rendered copy.
					showText = selItem.getName()
							+ "   ["
							+ getSizeFormated(selItem.getSize(),
									selItem.isDirectory()) + "]" + "   ["
							+ tempImage.getImageData().width + " x "
							+ tempImage.getImageData().height + "]";
				}

				// The loaded image is freed when a scaled copy is shown (fit mode) or when it was
				// loaded only for its size on a cache hit. An uncached full-size image is the one
				// on screen and survives.
				if ((!fullSize && tempImage != null)
						|| (tempImage != null && cached)) {
					tempImage.dispose();
				}

				scrolledPanel.setMinWidth(x);
				scrolledPanel.setMinHeight(y);
				scrolledPanel.layout();

				lblImagePreview.setImage(showImage);
				lblInfoBar.setText(showText);

				// Only fitted renders enter the cache. A new full-size render replaces
				// prevFullImage and frees the former one; cache hits leave prevFullImage
				// untouched.
				if (!fullSize && !previewImages.containsKey(key)) {
					previewImages.put(key, showImage);
					previewCaption.put(key, showText);
					previewScale.put(key, new Double(zoomScale));
				} else {
					if (prevFullImage != null && !cached) {
						prevFullImage.dispose();
						System.gc();
					}

					if (fullSize && !cached) {
						prevFullImage = showImage;
					}
				}
			} else if (selItem.getExtension().equals("pdf")) {
				// The PDF branch matches the exact lowercase extension "pdf". Its key is the bare
				// path, so the first page is fitted once to the panel size of the first render and
				// reused after resizes.
				stackLayout.topControl = compositeImgPreview;

				Image showImage = null;
				String showText = null;
				// Single-element out-parameter that getImageForPdf fills with the page count for
				// the caption.
				int[] noPages = new int[1];

				// get image from cache
				if (previewImages.containsKey(selItem.getPath())) {
					showImage = previewImages.get(selItem.getPath());
					showText = previewCaption.get(selItem.getPath());
				} else {
					Image pdfImage = LestPreviewUtils.getInstance()
							.getImageForPdf(selItem.getPath(), 1, noPages);
					int x = compositeImgPreview.getSize().x;
					int y = compositeImgPreview.getSize().y;
					showImage = resize(pdfImage, x, y);
					showText = selItem.getName()
							+ "    ["
							+ getSizeFormated(selItem.getSize(),
									selItem.isDirectory()) + "]" + "   ["
							+ noPages[0] + " pages]";

					pdfImage.dispose();
					System.gc();
				}

				scrolledPanel.setMinWidth(showImage.getImageData().width);
				scrolledPanel.setMinHeight(showImage.getImageData().height);
				scrolledPanel.layout();

				lblImagePreview.setImage(showImage);
				lblInfoBar.setText(showText);

				if (!previewImages.containsKey(selItem.getPath())) {
					previewImages.put(selItem.getPath(), showImage);
					previewCaption.put(selItem.getPath(), showText);
				}
			} else if (selItem.getType().equals("Video")) {
				// Video branch: a frame from getImageForVideo is fitted to the panel and cached by
				// bare path, like PDFs.
				stackLayout.topControl = compositeImgPreview;

				Image showImage = null;
				String showText = null;

				// get image from cache
				if (previewImages.containsKey(selItem.getPath())) {
					showImage = previewImages.get(selItem.getPath());
					showText = previewCaption.get(selItem.getPath());
				} else {
					Image videoImage = LestPreviewUtils.getInstance()
							.getImageForVideo(selItem.getPath());
					int x = compositeImgPreview.getSize().x;
					int y = compositeImgPreview.getSize().y;
					showImage = resize(videoImage, x, y);
					showText = selItem.getName()
							+ "    ["
							+ getSizeFormated(selItem.getSize(),
									selItem.isDirectory()) + "]";

					videoImage.dispose();
					System.gc();
				}

				lblImagePreview.setImage(showImage);
				lblInfoBar.setText(showText);
				if (lblResize != null) {
					lblResize.setText("Text");
				}

				if (!previewImages.containsKey(selItem.getPath())) {
					previewImages.put(selItem.getPath(), showImage);
					previewCaption.put(selItem.getPath(), showText);
				}

			} else if (selItem.getType().equals("Source Code")) {
				// The file is read line by line and joined with the platform line separator, so a
				// file without a trailing newline gains one.
				stackLayout.topControl = compositeTxtPreview;

				String[] keywords = LestPreviewUtils.getInstance()
						.getKeywordsForFile(selItem.getExtension());

				String text = "";
				BufferedReader br = new BufferedReader(new FileReader(
						selItem.getPath()));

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

				lblInfoBar.setText(selItem.getName() + "    ["
						+ getSizeFormated(selItem.getSize(), selItem.isDirectory())
						+ "]");
				sourceViewer.setKeywords(keywords);
				sourceViewer.setText(text);
				compositeTxtPreview.layout();
			} else if (!selItem.getType().equals("Documents") && !selItem.getExtension().equals("")) {
				// Any other file that is not a Document and has an extension is shown as its
				// gallery icon at the icon's own size.
				stackLayout.topControl = compositeImgPreview;
				
				Image itemImage = LestImageHelper.getInstance().getImageForGallery(
						selItem);
				
				scrolledPanel.setMinWidth(itemImage.getImageData().width);
				scrolledPanel.setMinHeight(itemImage.getImageData().height);
				scrolledPanel.layout();

				lblImagePreview.setImage(itemImage);
				lblInfoBar.setText(selItem.getName() + "    ["
						+ getSizeFormated(selItem.getSize(), selItem.isDirectory())
						+ "]");
			
			} else {
				// Documents and files without an extension are read as text with FileReader, which
				// uses the platform default charset.
				stackLayout.topControl = compositeTxtPreview;

				String text = "";
				BufferedReader br = new BufferedReader(new FileReader(
						selItem.getPath()));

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

				lblInfoBar.setText(selItem.getName() + "    ["
						+ getSizeFormated(selItem.getSize(), selItem.isDirectory())
						+ "]");
				sourceViewer.setText(text);
				compositeTxtPreview.layout();
			}

			compositeStack.layout();

			// Every successful render schedules preparation of the following file.
			cacheNextItem();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private void cacheNextItem() {
		try {
			// Runs later on the UI thread, after the current event handling returns, so the
			// preview just set is not held up by the next file's decoding.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					try {
						LestFileAdapter nextObject = null;

						// Finds the entry after the current path. The last entry has no successor
						// here, so nothing is prepared and there is no wrap-around.
						for (int i = 0; i < fileList.size(); i++) {
							LestFileAdapter lfa = fileList.get(i);

							if (lfa.getPath().equals(selectedObject.getPath()) && fileList.size() >= i + 2) {
								nextObject = fileList.get(i + 1);

								break;
							}
						}

						if (nextObject != null) {
							if (nextObject.getType() == "Image") {
								boolean isTempImg = false;
								Image showImage = null;
								String showText = null;
								int x = compositeImgPreview.getSize().x;
								int y = compositeImgPreview.getSize().y;
								Image tempImage = null;
								String key = nextObject.getPath()
										+ String.valueOf(x)
										+ String.valueOf(y);

								// get image from cache
								if (previewImages.containsKey(key)) {
									// Nothing is done when the fitted entry for the next file
									// already exists.
									return;
								}

								if (tempImage == null) {
									tempImage = LestPreviewUtils.getInstance()
											.getImageRotated(
													nextObject.getPath());
								}

								int x2 = tempImage.getImageData().width;
								int y2 = tempImage.getImageData().height;

								// An image smaller than the panel in both directions is stored
								// unscaled under path plus its own size, the key previewItem
								// builds in full-size mode; larger images are stored fitted under
								// the panel key. E.g. a 640x480 image in an 800x600 panel is
								// stored as the path plus "640480".
								if (x2 < x && y2 < y) {
									showImage = tempImage;
									key = nextObject.getPath()
											+ String.valueOf(x2)
											+ String.valueOf(y2);
								} else {
									showImage = resize(tempImage, x, y);
									zoomScaleNext = tempScale;
									isTempImg = true;
								}

								showText = nextObject.getName()
										+ "   ["
										+ getSizeFormated(
												nextObject.getSize(),
												nextObject.isDirectory())
										+ "]" + "   ["
										+ tempImage.getImageData().width
										+ " x "
										+ tempImage.getImageData().height + "]";

								// If the chosen key is already present, the new render is freed
								// instead of replacing the cached entry.
								if (!previewImages.containsKey(key)) {
									previewImages.put(key, showImage);
									previewCaption.put(key, showText);
									previewScale.put(key, new Double(
											zoomScaleNext));
								} else {
									showImage.dispose();
								}

								// The loaded image is freed only when a scaled copy was stored; an
								// unscaled image is itself the cache entry.
								if (tempImage != null && isTempImg) {
									tempImage.dispose();
								}
							} else if (nextObject.getExtension().equals("pdf")) {
								Image showImage = null;
								String showText = null;
								int[] noPages = new int[1];

								// get image from cache
								if (previewImages.containsKey(nextObject
										.getPath())) {
									return;
								} else {
									Image pdfImage = LestPreviewUtils
											.getInstance().getImageForPdf(
													nextObject.getPath(), 1,
													noPages);
									int x = compositeImgPreview.getSize().x;
									int y = compositeImgPreview.getSize().y;
									showImage = resize(pdfImage, x, y);
									zoomScaleNext = tempScale;

									showText = nextObject.getName()
											+ "    ["
											+ getSizeFormated(
													nextObject.getSize(),
													nextObject.isDirectory())
											+ "]" + "   [" + noPages[0]
											+ " pages]";

									pdfImage.dispose();
									System.gc();
								}

								if (!previewImages.containsKey(nextObject
										.getPath())) {
									previewImages.put(nextObject.getPath(),
											showImage);
									previewCaption.put(nextObject.getPath(),
											showText);
								} else {
									showImage.dispose();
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

	private String getSizeFormated(long size, boolean isDirectory) {
		String res = "";

		// Directories show "Directory" whatever the size. Otherwise below 1024 gives bytes, below
		// 1048576 gives Kb and anything larger gives Mb; e.g. 500 gives "500 b", 1536 gives "1.5
		// Kb" and 1048576 gives "1 Mb".
		if (isDirectory) {
			res = "Directory";
		} else if (size < 1024) {
			res = numberFormatter.format(size) + " b";
		} else if (size >= 1024 && size < 1048576) {
			double sized = size / 1024.0;
			res = numberFormatter.format(sized) + " Kb";
		} else {
			double sized = size / 1024.0 / 1024.0;
			res = numberFormatter.format(sized) + " Mb";
		}

		return res;
	}

	private Image resize(Image image, int width, int height) {
		Image scaled = null;

		// Fits the image inside width x height while keeping its aspect ratio, and records the
		// percentage in tempScale. On any exception the error is logged and null is returned.
		try {
			double img_x = image.getImageData().width;
			double img_y = image.getImageData().height;

			// cancel image scale
			if (img_x < width && img_y < height) {
				width = (int) img_x;
				height = (int) img_y;
			}

			// The side with the larger image-to-box ratio sets the scale. 4000x2000 into 800x600
			// has ratios 5 and 3.33, giving 800x400 and tempScale 20; equal ratios take the height
			// branch.
			if ((img_x / width) > (img_y / height)) {
				double scale = img_x / width;
				tempScale = (width * 100) / img_x;
				int heightScaled = (int) (img_y / scale);
				scaled = new Image(Display.getDefault(), width, heightScaled);
				GC gc = new GC(scaled);
				gc.setAntialias(SWT.ON);
				gc.setInterpolation(SWT.HIGH);
				gc.drawImage(image, 0, 0, image.getBounds().width,
						image.getBounds().height, 0, 0, width, heightScaled);
				gc.dispose();
			} else {
				double scale = img_y / height;
				tempScale = (height * 100) / img_y;
				int widthScaled = (int) (img_x / scale);
				scaled = new Image(Display.getDefault(), widthScaled, height);
				GC gc = new GC(scaled);
				gc.setAntialias(SWT.ON);
				gc.setInterpolation(SWT.HIGH);
				gc.drawImage(image, 0, 0, image.getBounds().width,
						image.getBounds().height, 0, 0, widthScaled, height);
				gc.dispose();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

		return scaled;
	}

	private Image resizeScale(Image image, double scaleNew) {
		Image scaled = null;

		try {
			double img_x = image.getImageData().width;
			double img_y = image.getImageData().height;

			// Scales by percent and truncates: 1000x750 at 150 gives 1500x1125, and at 15 gives
			// 150x112. On any exception the error is logged and null is returned.
			int widthScaled = (int) (img_x * (scaleNew / 100));
			int heightScaled = (int) (img_y * (scaleNew / 100));

			scaled = new Image(Display.getDefault(), widthScaled, heightScaled);
			GC gc = new GC(scaled);
			gc.setAntialias(SWT.ON);
			gc.setInterpolation(SWT.HIGH);
			gc.drawImage(image, 0, 0, image.getBounds().width,
					image.getBounds().height, 0, 0, widthScaled, heightScaled);
			gc.dispose();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

		return scaled;
	}

	// rotate image and store
	private boolean rotateImage(String imgPath, int rotation) {
		// Turns the file's pixels a quarter turn clockwise and writes a JPEG; it returns false and
		// logs on any failure.
		boolean rotSuc = true;

		try {
			File imageFile = new File(imgPath);

			BufferedImage bufferedImage = ImageIO.read(imageFile);
			// Width and height swap. The translation centers the turned content in the swapped
			// box: for 400x300 it is (-50, 50), followed by a rotation about the center (200,
			// 150).
			int newW = bufferedImage.getHeight();
			int newH = bufferedImage.getWidth();
			AffineTransform transform = new AffineTransform();
			transform.translate(
					(newW - bufferedImage.getWidth()) / 2,
					(newH - bufferedImage.getHeight()) / 2);
			transform.rotate(Math.toRadians(90.0),
					bufferedImage.getWidth() / 2,
					bufferedImage.getHeight() / 2);

			// Nearest-neighbour sampling copies pixels without blending them.
			AffineTransformOp op = new AffineTransformOp(transform,
					AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
			bufferedImage = op.filter(bufferedImage, null);

			// The first rotation writes a copy next to the file, e.g. /p/cat.png becomes
			// /p/cat_rotate.jpg, and points the selection at it. Later rotations, while isRotated
			// stays set, overwrite that copy in place. Both paths write JPEG whatever the source
			// format.
			if (!isRotated) {
				String rotName = imgPath.substring(0, imgPath.lastIndexOf("."))
						+ "_rotate.jpg";
				File rotFile = new File(rotName);
				ImageIO.write(bufferedImage, "jpg", rotFile);

				isRotated = true;
				selectedObject.setPath(rotName);
			} else {
				ImageIO.write(bufferedImage, "jpg", imageFile);
			}

			System.gc();
		} catch (Exception err) {
			rotSuc = false;

			LestLogger.getInstance().writeLog(err);
		}

		return rotSuc;
	}
	
	//
	// Delete Image
	//
	private void deleteImage() {
		try {		
			java.util.List<LestFileAdapter> selObjects = new ArrayList<LestFileAdapter>();
			selObjects.add(selectedObject);
			
			// The coordinator is given a one-element list holding the current selection.
			boolean res = FileActionCoordinator.getInstance().completeDeleteToTrashAction(selObjects, null);
			
			// Order matters: getNextItem finds the successor by locating the current path in
			// fileList, so the entry must still be present; it is removed only afterwards.
			if (res) {
				getNextItem();				
				fileList.remove(selObjects.get(0));
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	//
	// Zoom Out
	//
	private void zoomOut() {
		// Down arrow fits the selection to the panel; zoomScale is not stepped.
		previewItem(selectedObject, false);
	}

	//
	// Zoom In
	//
	private void zoomIn() {
		// Up arrow shows the selection at its own pixel size.
		previewItem(selectedObject, true);
	}

	/**
	 * Moves the selection one step back after settling any pending rotated copy. Nothing happens
	 * on the first entry or when the previous entry is the PARENT_PATH placeholder, so there is no
	 * wrap-around.
	 */
	private void getPrevItem() {
		try {
			if (isRotated) {
				handleRotated();				
			}

			isRotated = false;

			for (int i = 0; i < fileList.size(); i++) {
				LestFileAdapter lfa = fileList.get(i);

				if (lfa.getPath().equals(selectedObject.getPath())
						&& i - 1 >= 0) {
					if (fileList.get(i - 1).getPath().equals("PARENT_PATH")) {
						return;
					}

					selectedObject = fileList.get(i - 1);
					isFullScreen = false;
					previewItem(selectedObject, isFullScreen);

					return;
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	//
	// Get Next Item
	//
	private void getNextItem() {
		// Moves the selection one step forward after settling any pending rotated copy. On the
		// last entry it wraps to the first entry, or to the second when the first is the
		// PARENT_PATH placeholder.
		try {
			if (isRotated) {
				handleRotated();
			}

			isRotated = false;

			for (int i = 0; i < fileList.size(); i++) {
				LestFileAdapter lfa = fileList.get(i);

				if (lfa.getPath().equals(selectedObject.getPath())) {
					// fileList.size() >= i + 2 means index i+1 exists; e.g. in a list of 5, i=3
					// advances to 4 and i=4 wraps.
					if (fileList.size() >= i + 2) {
						selectedObject = fileList.get(i + 1);
						
						// a missing file is skipped by the next loop pass
						if (Files.exists(Paths.get(selectedObject.getPath()), LinkOption.NOFOLLOW_LINKS)) {
							isFullScreen = false;
							previewItem(selectedObject, isFullScreen);
							return;
						}
					} else if (fileList.size() > 0) {	

						if (fileList.get(0).getPath()
								.equals("PARENT_PATH")) {
		
								if (fileList.size() > 1) {
									selectedObject = fileList.get(1);
								}
							
						} else {
							selectedObject = fileList.get(0);
						}

						isFullScreen = false;
						previewItem(selectedObject, isFullScreen);
						return;
					}
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	//
	// Handle Rotated
	//
	private void handleRotated() {
		// Settles a pending rotated copy before navigation leaves it. The name dialog is prefilled
		// with the copy's path. Cancel deletes the copy and drops it from the list. A different
		// name that already exists is overwritten only after confirmation; otherwise the copy is
		// deleted. A new name renames the copy and resorts the list. Every path except cancel ends
		// by pointing the selection back at the original file name. Any exception is logged and, if
		// the selection still names the rotated copy, it is pointed back at the original file name.
		try {
			// path is the _rotate.jpg copy that rotateImage made the selection point to.
			String path = selectedObject.getPath();
			FileActionNewFolderDialog fan = new FileActionNewFolderDialog(shell,
					292, path,
					"Save Rotated Image");

			Object returnCode = fan.open();

			if (((Integer) returnCode).intValue() != SWT.OK) {
				// The original name is the text before the last underscore plus the adapter's
				// extension: /p/my_cat_rotate.jpg with extension png gives /p/my_cat.png.
				String oldPath = path.substring(0, path.lastIndexOf("_"))
						+ "." + selectedObject.getExtension();
				selectedObject.setPath(oldPath);

				Files.delete(Paths.get(path));

				for (int i = 0; i < fileList.size(); i++) {
					if (fileList.get(i).getPath().equals(path)) {
						fileList.remove(i);
						break;
					}
				}

				return;
			}
			
			// folderName is the full path typed into the dialog; it is compared as a whole string
			// with the copy's path.
			String fileName = fan.folderName;

			if (!fileName.equals(path)) {
				if (Files.exists(Paths.get(fileName),
						LinkOption.NOFOLLOW_LINKS)) {
					FileActionConfirmSingleDialog facsid = new FileActionConfirmSingleDialog(
							shell, 292,
							"Overwrite existing image ?", null,
							EFileAction.ACTION_MOVE);

					returnCode = facsid.open();

					if (((Integer) returnCode).intValue() == SWT.OK) {
						// The existing file is deleted first, then the copy is renamed onto its
						// name.
						Files.delete(Paths.get(fileName));
						File file = new File(path);
						File file2 = new File(fileName);
						file.renameTo(file2);

						for (int i = 0; i < fileList.size(); i++) {
							// The selected adapter is skipped, since its path is pointed back at
							// the original name below.
							if (fileList.get(i).getPath().equals(path) && fileList.get(i) != selectedObject) {
								fileList.remove(i);
								break;
							}
						}
						
						// drop cached previews of the overwritten image
						resetBuffer(fileName);
					} else {
						Files.delete(Paths.get(path));

						for (int i = 0; i < fileList.size(); i++) {
							if (fileList.get(i).getPath().equals(path) && fileList.get(i) != selectedObject) {
								fileList.remove(i);
								break;
							}
						}
					}
				} else {
					// The list entry for the copy takes the new name, and the list is then
					// resorted.
					File file = new File(path);
					File file2 = new File(fileName);
					file.renameTo(file2);

					for (int i = 0; i < fileList.size(); i++) {
						if (fileList.get(i).getPath().equals(path)) {
							fileList.get(i).setPath(fileName);
							break;
						}
					}

					Collections.sort(this.fileList, new Comparator<LestFileAdapter>() {
						@Override
						public int compare(LestFileAdapter o1,
								LestFileAdapter o2) {
							// PARENT_PATH sorts ahead of everything. Other entries compare by the
							// case-sensitive String order of the full path, so "/p/B.jpg" comes
							// before "/p/a.jpg".
							if (o1.getPath().equals("PARENT_PATH")) {
								return -1;
							}
							if (o2.getPath().equals("PARENT_PATH")) {
								return 1;
							}

							return o1.getPath().compareTo(o2.getPath());
						}
					});
				}
			}

			String oldPath = path.substring(0, path.lastIndexOf("_")) + "."
					+ selectedObject.getExtension();
			selectedObject.setPath(oldPath);
		} catch (Exception e1) {
			LestLogger.getInstance().writeLog(e1);

			String rotPath = selectedObject.getPath();
			if (rotPath.endsWith("_rotate.jpg")) {
				selectedObject.setPath(rotPath.substring(0, rotPath.lastIndexOf("_"))
						+ "." + selectedObject.getExtension());
			}
		}
	}

	//
	// Save Image
	//
	private void saveImage() {
		try {
			// At 100 percent the suggested name gets a _copy suffix, e.g. /p/cat.jpg gives
			// /p/cat_copy.jpg; otherwise it gets _resized. Both branches write the image currently
			// shown in the preview label, not the file on disk.
			if (zoomScale==100) {
			 	String path = selectedObject.getPath();
			 	String newPath = path.substring(0, path.lastIndexOf(".")) + "_copy." + selectedObject.getExtension();
			 	FileActionNewFolderDialog fan = new FileActionNewFolderDialog(shell,
						292, newPath,
						"Save Image Copy");
			 	
			 	Object returnCode = fan.open();
				
				if (((Integer) returnCode).intValue() == SWT.OK)
				{
					
				String fileName = fan.folderName;
				
				// An existing target is refused with an error box and nothing is written.
				if (Files.exists(Paths.get(fileName), LinkOption.NOFOLLOW_LINKS)) {
					MessageBox message = new MessageBox(shell,
							SWT.ICON_ERROR | SWT.OK);
					message.setMessage("File with name: \""
							+ fileName
							+ "\" already exist! Please choose different name.");
					message.open();
				} else {
			
				String ext = selectedObject.getExtension().toUpperCase().trim();
				// Only PNG and JPG sources are saved, each in its own format; for other types the
				// method returns without a message after the name was chosen.
				if (!ext.equals("PNG") && !ext.equals("JPG")) {
					return;
				}
				Image img = lblImagePreview.getImage();

				ImageLoader loader = new ImageLoader();
				loader.data = new ImageData[] { img.getImageData() };
        
				if(selectedObject.getExtension().toUpperCase().trim().equals("PNG")) {
					loader.save(fileName, SWT.IMAGE_PNG);
				} else if(selectedObject.getExtension().toUpperCase().trim().equals("JPG")) {
					loader.save(fileName, SWT.IMAGE_JPEG);
				}
				
					// The new entry has only its path set; it is added and the list is resorted
					// with PARENT_PATH first.
					LestFileAdapter lfa = new LestFileAdapter();
					lfa.setPath(fileName);

					fileList.add(lfa);
					Collections.sort(this.fileList, new Comparator<LestFileAdapter>() {
						@Override
						public int compare(LestFileAdapter o1,
								LestFileAdapter o2) {
							if (o1.getPath().equals("PARENT_PATH")) {
								return -1;
							}
							if (o2.getPath().equals("PARENT_PATH")) {
								return 1;
							}

							return o1.getPath().compareTo(o2.getPath());
						}
					});
				}
			}	
			} else {
				 	String path = selectedObject.getPath();
				 	String newPath = path.substring(0, path.lastIndexOf(".")) + "_resized." + selectedObject.getExtension();
				 	FileActionNewFolderDialog fan = new FileActionNewFolderDialog(shell,
							292, newPath,
							"Save Resized Image");
				 	
				 	Object returnCode = fan.open();
					
					if (((Integer) returnCode).intValue() == SWT.OK)
					{
						
					String fileName = fan.folderName;
					
					if (Files.exists(Paths.get(fileName), LinkOption.NOFOLLOW_LINKS)) {
						MessageBox message = new MessageBox(shell,
								SWT.ICON_ERROR | SWT.OK);
						message.setMessage("File with name: \""
								+ fileName
								+ "\" already exist! Please choose different name.");
						message.open();
					} else {
				
					String ext = selectedObject.getExtension().toUpperCase().trim();
					if (!ext.equals("PNG") && !ext.equals("JPG")) {
						return;
					}
					Image img = lblImagePreview.getImage();
			
					ImageLoader loader = new ImageLoader();
					loader.data = new ImageData[] { img.getImageData() };
	        
					if(selectedObject.getExtension().toUpperCase().trim().equals("PNG")) {
						loader.save(fileName, SWT.IMAGE_PNG);
					} else if(selectedObject.getExtension().toUpperCase().trim().equals("JPG")) {
						loader.save(fileName, SWT.IMAGE_JPEG);
					}
					
						LestFileAdapter lfa = new LestFileAdapter();
						lfa.setPath(fileName);
						// This branch also records the extension, taken from after the last dot of
						// the chosen name.
						lfa.setExtension(fileName.substring(fileName.lastIndexOf(".")+1));

						fileList.add(lfa);
						Collections.sort(this.fileList, new Comparator<LestFileAdapter>() {
							@Override
							public int compare(LestFileAdapter o1,
									LestFileAdapter o2) {
								if (o1.getPath().equals("PARENT_PATH")) {
									return -1;
								}
								if (o2.getPath().equals("PARENT_PATH")) {
									return 1;
								}

								return o1.getPath().compareTo(o2.getPath());
							}
						});
					}
				}	
				
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}	

	/**
	 * While isSlideShow holds, queues a step to the next file on the UI thread every 2 seconds; an
	 * interrupt or any error ends the loop silently.
	 */
	public class SlideShowThread extends Thread {
		public void run() {
			try {
				while (isSlideShow) {
					Thread.sleep(2000);
					getNextItemThread();
				}
			} catch (Exception e) {

			}
		}

	}

	/**
	 * The flag is checked again on the UI thread, so a step queued just before Esc cleared
	 * isSlideShow does nothing.
	 */
	private void getNextItemThread() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					if (isSlideShow)
						getNextItem();
				} catch (Exception e) {

				}
			}
		});
	}
	
	 /**
	  * Called from worker threads with the worker's list number and the position within that list.
	  * It returns at once if the display is gone; otherwise the image is applied on the UI thread.
	  * For example, count 3 and index 2 set the third item of galItems3.
	  */
	 public synchronized void update(final int count, final int index, final Image image) {
		 final Thread worker = Thread.currentThread();
		    
		    			if (shell.getDisplay()==null || shell.getDisplay().isDisposed()) {
		    				return;
		    			}
		    			
		    	        shell.getDisplay().asyncExec(new Runnable() {
		    	            public void run() {
		    	                // Update UI widget here
		    	            	if (worker instanceof TumbWorker && !threads.contains(worker)) {
		    	            		image.dispose();
		    	            		return;
		    	            	}
		    	            	if (!galleryStoped) {
		    	            		if (count==1) {
		    	            			// An index past the end of the list is ignored, and the
		    	            			// image is neither shown nor recorded.
		    	            			if (galItems1.size() > index) {
		    	                			galItems1.get(index).setImage(image); 
		    	                			images.add(image);
		    	                		}
		    	                	} else if (count==2) {
		    	                		if (galItems2.size() > index) {
		    	                			galItems2.get(index).setImage(image); 
		    	                			images.add(image);
		    	                		}
		    	                	} else if (count==3) {
		    	                		if (galItems3.size() > index) {
		    	                			galItems3.get(index).setImage(image); 
		    	                			images.add(image);
		    	                		}
		    	                	} else if (count==4) {
		    	                		if (galItems4.size() > index) {
		    	                			galItems4.get(index).setImage(image); 
		    	                			images.add(image);
		    	                		}
		    	                	} 		    	                
		    	            	}
		    	            }
		    	       
		    	       });
		    	}
	 
	 /**
	  * Same hand-off for PdfWorker results; only count 1 exists, and the image goes into
	  * pdfGalItems1.
	  */
	 public synchronized void updatePdf(final int count, final int index, final Image image) {
		 final Thread worker = Thread.currentThread();
		    
	    			if (shell.getDisplay()==null || shell.getDisplay().isDisposed()) {
	    				return;
	    			}
	    			
	    	        shell.getDisplay().asyncExec(new Runnable() {
	    	            public void run() {
	    	                // Update UI widget here
	    	            	if (worker instanceof PdfWorker && !pdfthreads.contains(worker)) {
	    	            		image.dispose();
	    	            		return;
	    	            	}
	    	            	if (!galleryStoped) {
	    	            		if (count==1) {
	    	            			if (pdfGalItems1.size() > index) {
	    	                			pdfGalItems1.get(index).setImage(image); 
	    	                			images.add(image);
	    	                		}
	    	                	}
	    	                }	    	                
	    	       }
	    	       });
		    	}
	 
	 /**
	  * Same hand-off for VideoWorker results into videoGalItems1.
	  */
	 public synchronized void updateVideo(final int count, final int index, final Image image) {
		 final Thread worker = Thread.currentThread();
		    
	    			if (shell.getDisplay()==null || shell.getDisplay().isDisposed()) {
	    				return;
	    			}
	    			
	    	        shell.getDisplay().asyncExec(new Runnable() {
	    	            public void run() {
	    	                // Update UI widget here
	    	            	if (worker instanceof VideoWorker && !videothreads.contains(worker)) {
	    	            		image.dispose();
	    	            		return;
	    	            	}
	    	            	if (!galleryStoped) {
	    	            		if (count==1) {
	    	            			if (videoGalItems1.size() > index) {
	    	            				videoGalItems1.get(index).setImage(image); 
	    	                			images.add(image);
	    	                		}
	    	                	}
	    	                }	    	                
	    	       }
	    	       });
		    	}


	 /**
	  * Builds thumbnails for one list of image files in order, hands each to update with its list
	  * number and position, and persists the thumbnail database when done.
	  */
	 public class TumbWorker extends Thread {
		 
		   private int count;
		   private java.util.List<LestFileAdapter> files;
		   /**
		    * Cleared by setupFolder from the UI thread and read after each file, so the worker
		    * stops at the next check.
		    */
		   private boolean galleryActive=true;
		   
		   public void setGalleryActive(boolean active) {
			   galleryActive = active;
		   } 

		    public TumbWorker(int count, java.util.List<LestFileAdapter> list) {
		        this.count = count;
		        this.files = list;
		    }
		    public void run() {
		    	try {
		    		// counter equals the position in files, which matches the galItems index
		    		// because setupFolder filled fileItemsN and galItemsN together.
		    		int counter = 0;
		    		
		        	for (LestFileAdapter lfa : files) {
		        	 
		        		Image image = createTumbImgscalrWorker(lfa.getPath(), lfa.getName(), lfa.getExtension());
		            
		        		// A thumbnail that finishes after the gallery went inactive is disposed
		        		// here instead of being delivered.
		        		if (image!=null && galleryActive) {
		        			update(count, counter, image);
		        		} else if (image!=null) {
		        			image.dispose();
		        		}
		            
		        		if (!galleryActive){		            
		        			break;
		        		} else {
		            		counter++;
		            		System.out.print(".");
		        		}
		        	}
		        	
		        	// Database writes queued by insertEntity during the loop are persisted once at
		        	// the end.
		        	LestEntityDb.getInstance().doPersist();
		    	} catch (Exception err) {
		    		
		    		LestLogger.getInstance().writeLog(err);
		    	}
		    }
		    
		    /**
		     * Any failure is logged and yields null, which run() skips.
		     */
		    private Image createTumbImgscalrWorker(String path, String name, String ext) {
				Image swtImage = null;

				try {
					BufferedImage img = ImageIO.read(new File(path));
					BufferedImage scaledImg = null;
					
					// Images under 200 px tall are used as they are. Taller ones are scaled so the
					// longer side becomes 300 px, e.g. 4000x3000 gives 300x225, and then turned by
					// the orientation LestPreviewUtils reports for the file.
					if (img.getHeight()<200) {
						scaledImg = img;
					}  else {
						scaledImg = Scalr.resize(img, 300);						
						
					    int orientation = LestPreviewUtils.getInstance()
						.getImageOrientation(path);
						
						scaledImg = LestPreviewUtils.getInstance().rotateImage(scaledImg,
								orientation);
					}

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
			        // The thumbnail is encoded in the file's own format, using the lowercase
			        // extension as the ImageIO format name.
			        ImageIO.write(scaledImg, ext.toLowerCase(), baos);
			        baos.flush();
			        byte[] imageInByte = baos.toByteArray();
			        baos.close();
			        
					// For names containing ".png" the thumbnail is re-encoded as JPEG on an RGB
					// canvas; transparent areas become white because drawImage fills with white
					// behind the source.
					if(name.indexOf(".png")!=-1) { 
						 BufferedImage resultJpg = new BufferedImage(scaledImg.getWidth(), scaledImg.getHeight(), BufferedImage.TYPE_INT_RGB);
						    resultJpg.createGraphics().drawImage(scaledImg, 0, 0, java.awt.Color.WHITE, null);
						    ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
						    ImageIO.write(resultJpg, "jpg", byteArrayOut);
						    
						    imageInByte = byteArrayOut.toByteArray();
					} 

					//
					// Clean and persist
					//

					img.flush();
					img.getGraphics().dispose();
					img.flush();
					img = null;
				
					scaledImg.flush();
					scaledImg.getGraphics().dispose();
					scaledImg.flush();
					scaledImg = null;

					System.gc();
					
					// Only encodings under 25000 bytes are stored in LestEntityDb under the file
					// path; the SWT image is decoded from the same bytes either way.
					if (imageInByte.length < 25000) {
						LestImageAdapter lia = new LestImageAdapter();
						lia.setPath(path);
						lia.setImageBytes(imageInByte);

						LestEntityDb.getInstance().insertEntity(lia);
					}

					InputStream is = new ByteArrayInputStream(imageInByte);
					swtImage = new Image(Display.getDefault(), new ImageData(
							is));

				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}

				return swtImage;
			}

	 }

	 /**
	  * Same loop as TumbWorker for PDF files: page 1 is rendered, scaled to 300 px with Scalr
	  * SPEED and antialiasing, and encoded as JPEG.
	  */
	 public class PdfWorker extends Thread {
		 
		   private int count;
		   private java.util.List<LestFileAdapter> files;
		   private boolean galleryActive=true;
		   
		   public void setGalleryActive(boolean active) {
			   galleryActive = active;
		   } 

		    public PdfWorker(int count, java.util.List<LestFileAdapter> list) {
		        this.count = count;
		        this.files = list;
		    }
		    public void run() {
		    	try {
		    		int counter = 0;
		    		
		        	for (LestFileAdapter lfa : files) {
		        			 
		        			Image image = createPdfTumbImgscalrWorker(lfa.getPath(), lfa.getName(), lfa.getExtension());
		            
		        			if (image!=null && galleryActive) {
		        				updatePdf(count, counter, image);
		        			} else if (image!=null) {
		        				image.dispose();
		        			}
		            
		        			if (!galleryActive){		            
		        				break;
		        			} else {
		            		counter++;
		            		System.out.print(".");
		        			}
		        	}
		        	
		        	LestEntityDb.getInstance().doPersist();
		    	} catch (Exception err) {
		    		
		    		LestLogger.getInstance().writeLog(err);
		    	}
		    }
		    
		    private Image createPdfTumbImgscalrWorker(String path, String name, String ext) {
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
				
					pdfImage.flush();
					pdfImage.getGraphics().dispose();
					pdfImage.flush();
					pdfImage = null;
				
					scaledImg.flush();
					scaledImg.getGraphics().dispose();
					scaledImg.flush();
					scaledImg = null;

					System.gc();
					
					if (imageInByte.length < 25000) {
						LestImageAdapter lia = new LestImageAdapter();
						lia.setPath(path);
						lia.setImageBytes(imageInByte);

						LestEntityDb.getInstance().insertEntity(lia);
					}

					InputStream is = new ByteArrayInputStream(imageInByte);
					swtImage = new Image(Display.getDefault(), new ImageData(
							is));

				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}

				return swtImage;
			}		    
		    
		    //
			// Get Buffered Image
			//
			public synchronized BufferedImage getBufferedImageForPdf(String pdfPath, int page, int[] noPages)
					throws IOException {
				// Renders the page through PDFImageWriter into a temporary JPEG in the application
				// folder, named by a random UUID, then reads it back and deletes it. noPages[0]
				// receives the page count. On failure the document is closed, any leftover file is
				// removed, the error is logged and null is returned.
				BufferedImage pdfImage = null;
				String outputPrefix = null;
				PDDocument document = null;

				try {
					document = PDDocument.load(pdfPath);
					noPages[0] = document.getNumberOfPages();

					// default imagetype
					String imageFormat = "jpg";
					// default password
					String password = "";
					int imageType = BufferedImage.TYPE_INT_RGB;
					int resolution = 72;
					String fileName = "/" + UUID.randomUUID().toString();

					outputPrefix = FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder()+ fileName;

					PDFImageWriter imageWriter = new PDFImageWriter();
					imageWriter.writeImage(document, imageFormat, password, page, page,
							outputPrefix, imageType, resolution);
					
					// Backslashes become forward slashes and "1.jpg" is appended, the name the
					// writer produces for page 1, which is the page this worker asks for.
					outputPrefix = outputPrefix.replace("\\", "/") + "1.jpg";
					pdfImage = ImageIO.read(new File(outputPrefix));

					document.close();
					document = null;
					
					Files.delete(Paths.get(outputPrefix));
				} catch (Exception err) {
					if (document != null) {
						document.close();
					}

					if (outputPrefix != null
							&& new File(outputPrefix).exists()) {
						Files.delete(Paths.get(outputPrefix));
					}

					LestLogger.getInstance().writeLog(err);
				}

				return pdfImage;
			}

	 }

	 /**
	  * Same loop for video files: a 300x240 frame at 00:00:07 is grabbed through LestPreviewUtils,
	  * scaled to 200 px and encoded as JPEG.
	  */
	 public class VideoWorker extends Thread {
		 
		   private int count;
		   private java.util.List<LestFileAdapter> files;
		   private boolean galleryActive=true;
		   
		   public void setGalleryActive(boolean active) {
			   galleryActive = active;
		   } 

		    public VideoWorker(int count, java.util.List<LestFileAdapter> list) {
		        this.count = count;
		        this.files = list;
		    }
		    public void run() {
		    	try {
		    		int counter = 0;
		    		
		        	for (LestFileAdapter lfa : files) {
		        			 
		        			Image image = createVideoTumbImgscalrWorker(lfa.getPath(), lfa.getName(), lfa.getExtension());
		            
		        			if (image!=null && galleryActive) {
		        				updateVideo(count, counter, image);
		        			} else if (image!=null) {
		        				image.dispose();
		        			}
		            
		        			if (!galleryActive){		            
		        				break;
		        			} else {
		            		counter++;
		            		System.out.print(".");
		        			}
		        	}
		        	
		        	LestEntityDb.getInstance().doPersist();
		    	} catch (Exception err) {
		    		
		    		LestLogger.getInstance().writeLog(err);
		    	}
		    }
		    
		    private Image createVideoTumbImgscalrWorker(String path, String name, String ext) {
				Image swtImage = null;
				
				try {
									
					BufferedImage videoImage = LestPreviewUtils.getInstance()
					.getBufferedImageForVideoThread(path, "00:00:07", "300x240", true);			
					BufferedImage scaledImg = Scalr.resize(videoImage, Scalr.Method.SPEED, 200, Scalr.OP_ANTIALIAS);	
										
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
					
					// As with the other workers, only encodings under 25000 bytes are stored in
					// LestEntityDb.
					if (imageInByte.length < 25000) {
						LestImageAdapter lia = new LestImageAdapter();
						lia.setPath(path);
						lia.setImageBytes(imageInByte);

						LestEntityDb.getInstance().insertEntity(lia);
					}

					InputStream is = new ByteArrayInputStream(imageInByte);
					swtImage = new Image(Display.getDefault(), new ImageData(
							is));

				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}

				return swtImage;
			}		    

	 }

}
