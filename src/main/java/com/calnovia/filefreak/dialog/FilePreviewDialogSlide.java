/*
 * Shows a borderless, maximized preview of one file from a list and lets the user step through the
 * list, switch between fit-to-pane and native size, zoom, drag, delete, or let a timer advance it.
 * open builds the widgets, previews the selected entry, starts a background thread that posts
 * advances to the UI thread, and then runs the event loop until the shell is disposed. previewItem
 * picks a stack page by file type: an image label inside a scrolled panel, or a text viewer. It
 * caches scaled images, captions and zoom percentages in three maps, and cacheNextItem fills those
 * maps ahead for the following entry. A rotated copy is resolved through handleRotated before any
 * move to another entry.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.control.GenericSourceViewer;
import com.calnovia.filefreak.control.LestPreviewUtils;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Modal-style dialog: open blocks in its own event loop and returns only after the shell is
 * disposed, by ESC or otherwise.
 */
public class FilePreviewDialogSlide extends Dialog {

	// additionals
	private NumberFormat numberFormatter = new DecimalFormat("###,###,###.##");
	
	// UIs
	protected Object result;
	protected Shell shell;
	private Label lblImagePreview;
	private Composite compositeImgPreview;
	private Composite compositeTxtPreview;
	private GenericSourceViewer sourceViewer;
	
	private Composite compositeStack;
    private StackLayout stackLayout;
    /**
     * Initial keyword set handed to BuildViewer; source-code previews replace it through
     * setKeywords, while plain documents keep whatever was set last.
     */
    private String[] keyword = new String[] { "int", "String", "double", "void", "private" };
    private Label lblResize;
    /**
     * Same list object the caller passed in; deleteImage and handleRotated remove, rename and
     * re-sort its entries in place.
     */
    private List<LestFileAdapter> fileList;
    private LestFileAdapter selectedObject;
    /**
     * Cache of displayed images. Image entries are keyed by path plus pane or native width and
     * height with no separator, e.g. "/p/a.jpg" in a 1920x1040 pane gives "/p/a.jpg19201040"; PDF
     * and video entries use the bare path. The map owns these images and shellClosed disposes
     * them.
     */
    private HashMap<String, Image> previewImages = new HashMap<String, Image>();
    /**
     * Caption text built for each cached image, stored under the same key as previewImages.
     */
    private HashMap<String, String> previewCaption = new HashMap<String, String>();
    /**
     * Zoom percentage that applied when an image entry was cached, restored into zoomScale on a
     * cache hit.
     */
    private HashMap<String, Double> previewScale = new HashMap<String, Double>();
    private ScrolledComposite scrolledPanel;
	private Composite compositeImgItem;
	/**
	 * Native-size image last shown in full mode; full-size images are not cached, so this field is
	 * the only reference that lets the next display dispose it.
	 */
	private Image prevFullImage;
	/**
	 * Image produced by zoom(); it is disposed when replaced and again after the event loop ends.
	 */
	private Image zoomImage;
	/**
	 * True while the current image is shown at its native size, false while it is fitted to the
	 * pane; the resize listener passes it back to previewItem.
	 */
	private boolean isFullScreen;
	private Composite composite;
	private boolean mouseDown = false;
	/**
	 * Press position in label coordinates, used with the current pointer position to compute drag
	 * scrolling.
	 */
	private int xOffset;
	private int yOffset = 0;
	/**
	 * Percentage of the native size that the current image is shown at; key and wheel handlers
	 * move it in steps of 10 while it is above 10 or below 300.
	 */
	private double zoomScale = 100;
	/**
	 * Percentage for the entry prefetched by cacheNextItem, kept apart so prefetching does not
	 * overwrite zoomScale of the shown image.
	 */
	private double zoomScaleNext = 100;
	/**
	 * Written by resize as a side effect with the fit percentage it used; callers read it right
	 * after calling resize.
	 */
	private double tempScale = 100;
	/**
	 * Set once rotateImage has written a "_rotate.jpg" copy; navigation then runs handleRotated
	 * first.
	 */
	private boolean isRotated = false;
	/**
	 * When true, ESC leaves full-screen mode instead of closing the dialog.
	 */
	private boolean isSlideShow = false;
	/**
	 * Loop flag of SlideShowThread, read from that thread and written on the UI thread, hence
	 * volatile; clearing it stops the timed advances.
	 */
	private volatile boolean isSlideShowNew = true;
	private GridLayout gl_shell;
	/**
	 * Keeps the resize listener from previewing while open is still opening and maximizing the
	 * shell; open clears it after the first preview.
	 */
	private boolean initMode = true;

	/**
	 * Keeps the list and the starting entry; widgets are not built here but in open.
	 */
	public FilePreviewDialogSlide(Shell parent, int style, List<LestFileAdapter> fileList, LestFileAdapter selectedObject) {
		super(parent, style);
		this.fileList = fileList;
		this.selectedObject = selectedObject;
		this.previewImages = new HashMap<String, Image>();
		this.previewCaption = new HashMap<String, String>();
		setText("Preview Dialog");		
	}

	/**
	 * Order matters: widgets must exist before positioning and sizing, and the first preview runs
	 * after shell.open and layout so the image pane has its real size to fit into.
	 */
	public Object open() {
		
		createContents();
		setupPosition();
		setupSize();
		shell.open();
		shell.layout();
		previewItem(this.selectedObject, isFullScreen);
		// The timer thread starts only after the first preview, so the first advance comes one
		// configured interval later.
		SlideShowThread sst = new SlideShowThread();
		sst.start();
		initMode = false;
		Display display = getParent().getDisplay();		
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Clearing the flag ends the thread loop; interrupt wakes it from sleep, and the resulting
		// InterruptedException is caught inside run, ending the thread.
		isSlideShowNew = false;
		sst.interrupt();
		// Cached images were already disposed by the shellClosed handler; the zoom image is
		// outside that cache and is disposed here.
		if (zoomImage != null && !zoomImage.isDisposed())
			zoomImage.dispose();
		return result;
	}
	
	/**
	 * Centers the shell over the active shell: with the active shell at 0,0 1920x1080 and this one
	 * 930x664, x = (1920 - 930) / 2 = 495 and y = (1080 - 664) / 2 = 208. With no active shell,
	 * getBounds fails, the exception is logged, and the location stays unchanged.
	 */
	private void setupPosition() {
		
		try {
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shell.getBounds();
			
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;	
			shell.setLocation(x, y);
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Maximizing makes the shell fill the screen, so the pane size used for fitting follows the
	 * screen rather than the initial 930x664.
	 */
	private void setupSize() {
		
		try {
			shell.setMaximized(true);
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * True only when the image is strictly smaller than the pane on both axes; an 800x600 image in
	 * a 1920x1040 pane gives true, while one exactly 1920 wide gives false.
	 */
	private boolean getFullMode(Image tempImage) {
		
		boolean fullSize = false;
		int x = compositeImgPreview.getSize().x;
		int y = compositeImgPreview.getSize().y;
		
		int x2 = tempImage.getImageData().width;
		int y2 = tempImage.getImageData().height;
		
		if (x2 < x && y2 < y)
			fullSize = true;
		return fullSize;
	}

	private void createContents() {
		
		// NO_TRIM removes the title bar and borders, so the key bindings below are the main way to
		// navigate and close.
		shell = new Shell(getParent(), SWT.NO_TRIM);
		shell.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// A new pane size produces a new cache key, so a resize re-fits the image instead
				// of reusing the old scaled copy.
				if (!initMode)
					previewItem(selectedObject, isFullScreen);
			}
		});
		shell.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/toolicon_view_preview.png"));
		
		shell.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Right and left move through the list, up shows native size, down fits the pane,
				// and keypad plus and minus change zoomScale by 10. The bounds are tested before
				// stepping, so from a fit scale of 37.5 minus gives 27.5, 17.5 and then 7.5,
				// because 17.5 is still above 10.
				if (e.keyCode == SWT.ARROW_RIGHT)
					getNextItem();
				else if (e.keyCode == SWT.ARROW_LEFT)
					getPrevItem();
				else if (e.keyCode == SWT.ARROW_UP)
					zoomIn();
				else if (e.keyCode == SWT.ARROW_DOWN)
					zoomOut();
				else if (e.keyCode == SWT.ESC) {
					// The first ESC only leaves full-screen mode while isSlideShow is set;
					// otherwise it stops the timer and closes.
					if (isSlideShow) {
						isSlideShow = false;
						shell.setFullScreen(false);
					} else {
						isSlideShowNew = false;
						shell.close();
					}
				} else if (e.keyCode == SWT.DEL) {
					// Deletes the shown file to the trash and advances to the next entry.
					deleteImage();
				} else if (e.keyCode == SWT.KEYPAD_ADD) {
					if (zoomScale < 300) {
						zoomScale += 10;
						zoom();
					}
				} else if (e.keyCode == SWT.KEYPAD_SUBTRACT) {
					if (zoomScale > 10) {
						zoomScale -= 10;
						zoom();
					}
				}
			}
		});
		
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				// Iterates over a copy of the values so the map can be cleared afterwards; the
				// maps are then replaced so no later event finds a disposed image.
				List<Image> prevImages = new ArrayList<Image>(previewImages.values());
				for (Image prevImage : prevImages) {
					if (prevImage != null && !prevImage.isDisposed()) {
						prevImage.dispose();
					}
				}
				previewImages.clear();
				System.gc();
				previewImages = new HashMap<String, Image>();
				previewCaption = new HashMap<String, String>();
			}
		});
		// Initial size, used by setupPosition for centering before setupSize maximizes the shell.
		shell.setSize(930, 664);
		shell.setText(getText());
		gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 0;
		gl_shell.marginWidth = 0;
		gl_shell.marginHeight = 0;
		gl_shell.horizontalSpacing = 0;
		shell.setLayout(gl_shell);
		
		// Two pages share this stack, the image page and the text page; previewItem swaps them
		// through topControl and a layout call.
		compositeStack = new Composite(shell, SWT.NONE);
		stackLayout = new StackLayout();
		compositeStack.setLayout(stackLayout);
		compositeStack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,1, 1));
		// Build Image Panel
		compositeImgPreview = new Composite(compositeStack, SWT.NONE);
		compositeImgPreview.setLayout(new FillLayout(SWT.HORIZONTAL));
		// The scrolled panel gets a minimum content size per image, so scrollbars appear only when
		// the image is larger than the pane; expand flags stretch smaller content to fill it.
		scrolledPanel = new ScrolledComposite(compositeImgPreview, SWT.V_SCROLL | SWT.H_SCROLL);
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
		
		// Inner FillLayout stretches the label over the area, and the label's center alignment
		// keeps the image centered.
		composite = new Composite(compositeImgItem, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,1, 1));
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		lblImagePreview = new Label(composite, SWT.NONE);
		// apply preview pane background color
		int[] back = FileFreakConfigurer.getInstance().configParamDb.previewBackgroundColor;
		Color backColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);
		if (back != null && back.length == 3 && back[0] != -1) {
			backColor = new Color(Display.getCurrent(), back[0], back[1], back[2]);
		}
		lblImagePreview.setBackground(backColor);
		lblImagePreview.setAlignment(SWT.CENTER);
		// Placeholder text that is replaced once an image is assigned to the label.
		lblImagePreview.setText("New Label");
		lblImagePreview.addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseScrolled(MouseEvent arg0) {
				// A negative count means the wheel turned down, which zooms out; any other count,
				// including zero, zooms in.
				if (arg0.count < 0) {
					if (zoomScale > 10) {
						zoomScale -= 10;
						zoom();
					}
				} else {
					if (zoomScale < 300) {
						zoomScale += 10;
						zoom();
					}
				}					
			}
		});
		lblImagePreview.addMouseListener(new MouseListener() {
	
			@Override
			public void mouseUp(MouseEvent arg0) {
				// SWT cursors are OS resources, so the current one is disposed before the arrow
				// cursor replaces it.
				mouseDown = false;
				Cursor cursor = shell.getCursor();
				if (cursor != null)
					cursor.dispose();
				cursor = new Cursor(shell.getDisplay(), SWT.CURSOR_ARROW);
				shell.setCursor(cursor);
				
				scrolledPanel.getHorizontalBar().getSelection();				
				scrolledPanel.layout();
			}
	
			@Override
			public void mouseDown(MouseEvent arg0) {
				mouseDown = true;
				// Stores the press point; mouseMove measures the drag from it.
				xOffset = arg0.x;
				yOffset = arg0.y;
				Cursor cursor = shell.getCursor();
				if (cursor != null)
					cursor.dispose();
				cursor = new Cursor(shell.getDisplay(), SWT.CURSOR_HAND);
				shell.setCursor(cursor);
			}
	
			@Override
			public void mouseDoubleClick(MouseEvent arg0) {
			}
		});
		lblImagePreview.addMouseMoveListener(new MouseMoveListener() {
	
			@Override
			public void mouseMove(MouseEvent arg0) {
				if (mouseDown) {
					try {
						// Scrolls opposite to the pointer so the content follows the hand: with
						// the bar at 100, a press at x=300 and the pointer now at 280, the new
						// origin x is 100 + 20 = 120.
						int x = scrolledPanel.getHorizontalBar().getSelection() + (xOffset - arg0.x);
						int y = scrolledPanel.getVerticalBar().getSelection() + (yOffset - arg0.y);
						scrolledPanel.setOrigin(x, y);
					} catch (Exception err) {
						LestLogger.getInstance().writeLog(err);
					}
				}
			}
		});
		
		// Text page holding the syntax viewer, used for source code, documents and files without
		// an extension.
		compositeTxtPreview = new Composite(compositeStack, SWT.NONE);
		sourceViewer = new GenericSourceViewer();
        sourceViewer.BuildViewer(compositeTxtPreview, this.keyword, false);		
		compositeTxtPreview.setLayout(new FillLayout(SWT.HORIZONTAL));
	}
	
	/**
	 * Reloads the file from disk on every step and scales it to zoomScale percent of its native
	 * size; a 2000x1500 image at 40 becomes 800x600. The new image is set on the label before the
	 * previous zoom image is disposed, so the label never holds a disposed image. Only the image
	 * type is handled here.
	 */
	private void zoom() {
		
		try {
			if (selectedObject.getType() == "Image") {
				stackLayout.topControl = compositeImgPreview;
				Image tempImage = new Image(null, selectedObject.getPath());
				Image showImage = resizeScale(tempImage, zoomScale);
				if (tempImage != null) {
					tempImage.dispose();
				}
				int x = showImage.getImageData().width;
				int y = showImage.getImageData().height;
				
				// Minimum content size equal to the zoomed image makes the panel scroll when
				// zooming past the pane.
				scrolledPanel.setMinWidth(x);
				scrolledPanel.setMinHeight(y);
				scrolledPanel.layout();

				lblImagePreview.setImage(showImage);
				if (zoomImage != null && !zoomImage.isDisposed())
					zoomImage.dispose();
				zoomImage = showImage;
				System.gc();
			}
			compositeStack.layout();
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Removes and disposes the first cached image whose key contains the path as a substring.
	 * Image keys are path plus dimensions, so this finds an entry for that file at any size, but
	 * only one entry is removed, and the caption and scale entries stay.
	 */
	private void resetBuffer(String path) {
		
		String foundKey = "";
		
		for (String key : previewImages.keySet()) {
			if (key.indexOf(path) != -1) {
				foundKey = key;
				break;
			}
		}
		if (foundKey != "") {
			previewImages.get(foundKey).dispose();
			previewImages.remove(foundKey);
		}	
	}
	
	/**
	 * Dispatches in this order: image type, "pdf" extension, video type, source code type,
	 * documents type or empty extension, and anything else as a gallery icon. After any branch the
	 * stack is laid out and the next entry is prefetched. Any exception is logged and the view
	 * stays as it was.
	 */
	private void previewItem(LestFileAdapter selItem, boolean fullSize) {
		
		try {
			if (selItem.getType().equals("Image")) {
				isFullScreen = fullSize;
				stackLayout.topControl = compositeImgPreview;
				Image showImage = null;
				String showText = null; 
				int x = 0;
				int y = 0;
				Image tempImage = null;				
				
				// Full mode keys and sizes by the image's native dimensions; fit mode uses the
				// pane size.
				if (fullSize) {					
					if (tempImage == null)
						tempImage = new Image(null, selItem.getPath());
					
					// full mode uses the image's own dimensions
					x = tempImage.getImageData().width;
					y = tempImage.getImageData().height;
				} else {
					x = compositeImgPreview.getSize().x;
					y = compositeImgPreview.getSize().y;
				}
				
				// A native 4000x3000 "/p/a.jpg" gives "/p/a.jpg40003000" in full mode and
				// "/p/a.jpg19201040" when fitted into a 1920x1040 pane, so each pane size gets its
				// own cached copy.
				String key = selItem.getPath() + x + y;
				if (previewImages.containsKey(key)) {
					showImage = previewImages.get(key);
					showText = previewCaption.get(key);
					if (previewScale.containsKey(key)) {
						zoomScale = previewScale.get(key);
					}
				} else {
					if (tempImage == null)
						tempImage = new Image(null, selItem.getPath());
						
					// Full mode shows the loaded image itself at 100 percent. Fit mode scales it:
					// 4000x3000 into 1920x1040 is bound by height, giving 1386x1040 and a
					// tempScale of 1040 * 100 / 3000 = 34.67.
					if (fullSize) { 
						showImage = tempImage;
						zoomScale = 100;
					} else {
						showImage = resize(tempImage, x, y);			
						zoomScale = tempScale;
					}
					showText = selItem.getName() + 
						   "   [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]" +
						   "   [" + tempImage.getImageData().width + " x " + tempImage.getImageData().height + "]";							
				}
				
				// In fit mode the loaded original is no longer needed after resizing; in full mode
				// it is the displayed image and must stay alive.
				if (!fullSize && tempImage != null)
					tempImage.dispose();
				// Minimum size is the pane size in fit mode and the native size in full mode,
				// which is what lets a full-size image scroll.
				scrolledPanel.setMinWidth(x);
				scrolledPanel.setMinHeight(y);
				scrolledPanel.layout();

				lblImagePreview.setImage(showImage);
				
				// Full-size images and cache hits are not stored again; the previous full-size
				// image is disposed here, and a new full-size image takes its place.
				if (fullSize || previewImages.containsKey(key)) {

					// Consume full image
					
					if (prevFullImage != null) {
						prevFullImage.dispose();
						System.gc();
					}
										
					// Add full set the latest
					if (fullSize) {
						prevFullImage = showImage;
					}						
				} else {
										
					// Add new resized image to buffer
					previewImages.put(key, showImage);
					previewCaption.put(key, showText);
					previewScale.put(key, new Double(zoomScale));
				}
			} else if (selItem.getExtension().equals("pdf")) {
				stackLayout.topControl = compositeImgPreview;
				Image showImage = null;
				String showText = null;
				int[] noPages = new int[1];
				if (previewImages.containsKey(selItem.getPath())) {
					showImage = previewImages.get(selItem.getPath());
					showText = previewCaption.get(selItem.getPath());
				} else {
					Image pdfImage = LestPreviewUtils.getInstance().getImageForPdf(selItem.getPath(), 1, noPages);			
					int x = compositeImgPreview.getSize().x;
					int y = compositeImgPreview.getSize().y;
					
					showImage = resize(pdfImage, x, y);
					showText = selItem.getName() + 
							   "    [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]" +
							   "   [" + noPages[0] + " pages]";
					pdfImage.dispose();
					System.gc();
				}
				
				scrolledPanel.setMinWidth(showImage.getImageData().width);
				scrolledPanel.setMinHeight(showImage.getImageData().height);
				scrolledPanel.layout();
				lblImagePreview.setImage(showImage);
				if (!previewImages.containsKey(selItem.getPath())) {
					previewImages.put(selItem.getPath(), showImage);
					previewCaption.put(selItem.getPath(), showText);
				}
			} else if (selItem.getType().equals("Video")) {
				stackLayout.topControl = compositeImgPreview;
				Image showImage = null;
				String showText = null;
				int[] noPages = new int[1];
				if (previewImages.containsKey(selItem.getPath())) {
					showImage = previewImages.get(selItem.getPath());
					showText = previewCaption.get(selItem.getPath());
				} else {
					Image videoImage = LestPreviewUtils.getInstance().getImageForVideo(selItem.getPath());			
					int x = compositeImgPreview.getSize().x;
					int y = compositeImgPreview.getSize().y;
					
					showImage = resize(videoImage, x, y);
					showText = selItem.getName() + 
							   "    [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]" +
							   "   [" + noPages[0] + " pages]";
					videoImage.dispose();
				}
			
				lblImagePreview.setImage(showImage);
				if (lblResize != null)
					lblResize.setText("Text");
				
				if (!previewImages.containsKey(selItem.getPath())) {
					previewImages.put(selItem.getPath(), showImage);
					previewCaption.put(selItem.getPath(), showText);
				}
			} else if (selItem.getType().equals("Source Code")) {
				stackLayout.topControl = compositeTxtPreview;
				String[] keywords = LestPreviewUtils.getInstance().getKeywordsForFile(selItem.getExtension());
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
			    sourceViewer.setKeywords(keywords);
			    sourceViewer.setText(text);
				compositeTxtPreview.layout();			
			} else if (selItem.getType().equals("Documents") || selItem.getExtension().equals("")) {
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
			    sourceViewer.setText(text);
				compositeTxtPreview.layout();
			} else {
				stackLayout.topControl = compositeImgPreview;
				
				// Any other type shows the gallery image from LestImageHelper at its own size; it
				// is neither cached nor disposed here.
				Image itemImage = LestImageHelper.getInstance().getImageForGallery(selItem);
				
				scrolledPanel.setMinWidth(itemImage.getImageData().width);
				scrolledPanel.setMinHeight(itemImage.getImageData().height);
				scrolledPanel.layout();				
				lblImagePreview.setImage(itemImage);
			}	
			
			// Changing topControl takes effect only after the stack is laid out again.
			compositeStack.layout();
			cacheNextItem();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Prefetches the entry after the current one so the next right-arrow or timer step finds a
	 * cached image. The work is posted with asyncExec, so it runs on the UI thread after the
	 * current event finishes. There is no wrap to the start of the list here.
	 */
	private void cacheNextItem() {
		
		try {
			Display.getDefault().asyncExec(new Runnable() {
	
				@Override
				public void run() {
					
					try {
						LestFileAdapter nextObject = null;
						for (int i = 0; i < fileList.size(); i++) {
							LestFileAdapter lfa = fileList.get(i);
							if (lfa.getPath().equals(selectedObject.getPath())) {
								// size >= i + 2 means index i + 1 exists: with 5 entries and the
								// match at i = 3, index 4 is used; with the match at i = 4 there
								// is no next entry and nothing is prefetched.
								if (fileList.size() >= i + 2) {
									nextObject = fileList.get(i + 1);
									break;
								}
							}
						}
											
						if (nextObject == null)
							return;
						
						if (nextObject.getType() == "Image") {
							boolean isTempImg = false;
							Image showImage = null;
							String showText = null; 
							int x = compositeImgPreview.getSize().x;
							int y = compositeImgPreview.getSize().y;
							Image tempImage = null;
							// Same key scheme as fit mode in previewItem, so a later previewItem
							// call with the same pane size hits this entry.
							String key = nextObject.getPath() + x + y;
							
							if (previewImages.containsKey(key))
								return;
							
							tempImage = new Image(null, nextObject.getPath());
							
							// check if we have to do full mode, i.e. size is smaller than available space
							int x2 = tempImage.getImageData().width;
							int y2 = tempImage.getImageData().height;
							
							// An image smaller than the pane in both directions is disposed
							// below without being cached; only images that had to be shrunk are
							// stored in the cache.
							if (x2 < x && y2 < y) {
								showImage = tempImage;
								key = nextObject.getPath() + x2 + y2;
							} else {
								showImage = resize(tempImage, x, y);
								// Stores the fit percentage in zoomScaleNext so the shown image's
								// zoomScale is left untouched.
								zoomScaleNext = tempScale;
								isTempImg = true;
							}
							showText = nextObject.getName() + 
								   "   [" + getSizeFormated(nextObject.getSize(), nextObject.isDirectory()) + "]" +
								   "   [" + tempImage.getImageData().width + " x " + tempImage.getImageData().height + "]";							
							
							// isTempImg is set only on the resize path; there the scaled copy is
							// cached and the loaded original is disposed.
							if (tempImage != null && isTempImg == true) {
								tempImage.dispose();

								if (!previewImages.containsKey(key)) {
									previewImages.put(key, showImage);
									previewCaption.put(key, showText);
									previewScale.put(key, new Double(zoomScaleNext));
								} else {
									// An entry is never replaced, so a scaled image that is not
									// stored is disposed rather than left without an owner.
									showImage.dispose();
								}
							} else if (tempImage != null) {
								tempImage.dispose();
							}
						} else if (nextObject.getExtension().equals("pdf")) {
							Image showImage = null;
							String showText = null;
							int[] noPages = new int[1];
							// PDF entries are keyed by the bare path, matching previewItem, so any
							// cached size stops the prefetch.
							if (previewImages.containsKey(nextObject.getPath())) {
								return;
							}
							
							Image pdfImage = LestPreviewUtils.getInstance().getImageForPdf(nextObject.getPath(), 1, noPages);			
							int x = compositeImgPreview.getSize().x;
							int y = compositeImgPreview.getSize().y;
							
							showImage = resize(pdfImage, x, y);
							zoomScaleNext = tempScale;
							showText = nextObject.getName() + 
									   "    [" + getSizeFormated(nextObject.getSize(), nextObject.isDirectory()) + "]" +
									   "   [" + noPages[0] + " pages]";
							pdfImage.dispose();
							System.gc();
									
							if (!previewImages.containsKey(nextObject.getPath())) {
								previewImages.put(nextObject.getPath(), showImage);
								previewCaption.put(nextObject.getPath(), showText);
							} else {
								showImage.dispose();
							}
						}
					} catch(Exception err) {
						LestLogger.getInstance().writeLog(err);
					}
				}
			});			
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Directories show "Directory"; otherwise the unit is bytes below 1024, Kb below 1048576, and
	 * Mb above that. For example 999 gives "999 b", 1536 gives "1.5 Kb", and 5242880 gives "5 Mb".
	 * Negative sizes fall in the bytes branch.
	 */
	private String getSizeFormated(long size, boolean isDirectory) {
		String res = "";
		
		if (isDirectory) {
			res = "Directory";
		} else if (size < 1024) {
			res = numberFormatter.format(size) + " b";				
		} else if (size >= 1024 && size < 1048576) {
			double sized = (double) size / 1024;
			res = numberFormatter.format(sized) + " Kb";				
		} else {
			double sized = (double) size / 1048576;
			res = numberFormatter.format(sized) + " Mb";				
		}
		
		return res;
	}

	/**
	 * Fits the image into width by height while keeping its aspect ratio, and never enlarges it:
	 * when both sides are already smaller, the target becomes the native size, so the scale is 1
	 * and tempScale is 100. The caller owns the returned image, and the source image is not
	 * disposed. Null is returned if anything throws.
	 */
	private Image resize(Image image, int width, int height) {
		Image scaled = null;
		
		try {
			double img_x = image.getImageData().width;
			double img_y = image.getImageData().height;
			
			if (img_x < width && img_y < height) {
				width = (int) img_x;
				height = (int) img_y;
			}
			
			// The axis with the larger shrink ratio binds: 3000x1000 into 1920x1040 gives 1.5625
			// against 0.96, so width binds, the height becomes 1000 / 1.5625 = 640, and tempScale
			// is 64.
			if (img_x / width > img_y / height) {
				double scale = img_x / width;
				tempScale = width * 100 / img_x;
				// The source size is truncated to int before the division and the result truncated
				// again, so the scaled side can come out one pixel short.
				int heightScaled = (int) ((int) img_y / scale);
				scaled = new Image(Display.getDefault(), width, heightScaled);
				GC gc = new GC(scaled);
				gc.setAntialias(SWT.ON);
				gc.setInterpolation(SWT.HIGH);
				gc.drawImage(image, 0, 0, image.getBounds().width,
						image.getBounds().height, 0, 0, width, heightScaled);
				gc.dispose();
			} else {
				double scale = img_y / height;
				tempScale = height * 100 / img_y;
				int widthScaled = (int) ((int) img_x / scale);
				scaled = new Image(Display.getDefault(), widthScaled, height);
				GC gc = new GC(scaled);
				gc.setAntialias(SWT.ON);
				gc.setInterpolation(SWT.HIGH);
				gc.drawImage(image, 0, 0, image.getBounds().width,
						image.getBounds().height, 0, 0, widthScaled, height);
				gc.dispose();				
			}
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return scaled;
	}

	/**
	 * Scales both sides by scaleNew percent, truncating, so 4000x3000 at 34.67 gives 1386x1040. A
	 * side that truncates to 0 makes the Image constructor throw; that is logged and null is
	 * returned.
	 */
	private Image resizeScale(Image image, double scaleNew) {
		Image scaled = null;
		
		try {
			double img_x = image.getImageData().width;
			double img_y = image.getImageData().height;
			
			int widthScaled = (int) ((int) img_x * (scaleNew / 100));
			int heightScaled = (int) ((int) img_y * (scaleNew / 100));
				
			scaled = new Image(Display.getDefault(), widthScaled, heightScaled);
			GC gc = new GC(scaled);
			gc.setAntialias(SWT.ON);
			gc.setInterpolation(SWT.HIGH);
			gc.drawImage(image, 0, 0, image.getBounds().width,
					image.getBounds().height, 0, 0, widthScaled, heightScaled);
			gc.dispose();				
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return scaled;
	}
	
	/**
	 * Rotates the image by 90 degrees clockwise with nearest-neighbour sampling; the rotation
	 * argument is not read. On success it returns true; any exception is logged and it returns
	 * false.
	 */
	private boolean rotateImage(String imgPath, int rotation) {
		boolean rotSuc = true;
		
		try {
			File imageFile = new File(imgPath);
		    BufferedImage bufferedImage = ImageIO.read(imageFile); 
		    // Width and height swap; for 400x300 the translation (300 - 400) / 2 = -50, (400 -
		    // 300) / 2 = 50 shifts the result, rotated about its center (200, 150), back inside
		    // the new 300x400 canvas.
		    int newW = bufferedImage.getHeight(); 
		    int newH = bufferedImage.getWidth();

		    AffineTransform transform = new AffineTransform(); 
		    transform.translate((newW - bufferedImage.getWidth()) / 2, // x
		            (newH - bufferedImage.getHeight()) / 2 // y
		    );
		    transform.rotate(Math.toRadians(90), bufferedImage.getWidth() / 2, bufferedImage.getHeight() / 2);

		    AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		    bufferedImage = op.filter(bufferedImage, null);
		    
		    if (!isRotated) {
			    // The first rotation writes a JPEG copy beside the original, e.g. "/p/a.png"
			    // becomes "/p/a_rotate.jpg", and points selectedObject at it; later rotations
			    // overwrite that copy.
			    String rotName = imgPath.substring(0, imgPath.lastIndexOf(".")) + "_rotate.jpg";
		    	File rotFile = new File(rotName);
		    	ImageIO.write(bufferedImage, "jpg", rotFile);
		    	isRotated = true;
		    	selectedObject.setPath(rotName);
		    } else {
		    	ImageIO.write(bufferedImage, "jpg", imageFile);
		    }
		    System.gc();
		} catch(Exception err) {
			rotSuc = false;
			LestLogger.getInstance().writeLog(err);
		}
		return rotSuc;
	}

	/**
	 * Sends the shown entry to the trash through FileActionCoordinator. On success it advances
	 * before removing the entry, because getNextItem locates the current position by the deleted
	 * entry's path.
	 */
	private void deleteImage() {

		try {
			List<LestFileAdapter> selObjects = new ArrayList<LestFileAdapter>();
			selObjects.add(selectedObject);
			boolean res = FileActionCoordinator.getInstance().completeDeleteToTrashAction(selObjects, null);
			if (res) {
				getNextItem();
				fileList.remove(selObjects.get(0));
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Down arrow: back to the pane-fitted view.
	 */
	private void zoomOut() {
		
		previewItem(selectedObject, false);
	}

	/**
	 * Up arrow: native-size view.
	 */
	private void zoomIn() {
		
		previewItem(selectedObject, true);
	}

	/**
	 * Resolves a pending rotation first, then moves to the previous entry. It does not move when
	 * the current entry is first or the previous entry is the "PARENT_PATH" placeholder, and there
	 * is no wrap to the end.
	 */
	private void getPrevItem() {
		
		try {
			if (isRotated)
				handleRotated();
			isRotated = false;
			
			for (int i = 0; i < fileList.size(); i++) {
				LestFileAdapter lfa = fileList.get(i);
				if (lfa.getPath().equals(selectedObject.getPath())) {
					if (i - 1 >= 0) {
						if (!fileList.get(i - 1).getPath().equals("PARENT_PATH")) {
							selectedObject = fileList.get(i - 1);
							isFullScreen = false;
							previewItem(selectedObject, isFullScreen);
						}
						break;
					}
				}
			}
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Resolves a pending rotation first, then moves to the next entry, or wraps to the first entry
	 * after the "PARENT_PATH" placeholder. A missing next file is skipped because the selection
	 * has already moved: with [a, b, c], a selected and b missing, i=0 selects b, i=1 then matches
	 * b and selects c, which is shown.
	 */
	private void getNextItem() {
		
		try {
			if (isRotated)
				handleRotated();
			isRotated = false;

			for (int i = 0; i < fileList.size(); i++) {
				LestFileAdapter lfa = fileList.get(i);
				
				if (lfa.getPath().equals(selectedObject.getPath())) {
					if (fileList.size() >= i + 2) {
						selectedObject = fileList.get(i + 1);
						
						// NOFOLLOW_LINKS tests the link itself, so a symbolic link whose target is
						// gone still counts as existing.
						if (!Files.exists(Paths.get(selectedObject.getPath()), LinkOption.NOFOLLOW_LINKS)) {
							// Do nothing 
						} else {
							isFullScreen = false;
							previewItem(selectedObject, isFullScreen);
							break;
						}							
					} else if (fileList.size() > 0) {
						if (fileList.get(0).getPath().equals("PARENT_PATH")) {
							// With only the placeholder in the list the selection stays unchanged
							// and is previewed again.
							if (fileList.size() > 1)
								selectedObject = fileList.get(1);
						} else {
							selectedObject = fileList.get(0);
						}
						isFullScreen = false;
						previewItem(selectedObject, isFullScreen);
						break;
					}
				}
			}
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Runs when leaving a rotated image, whose path is the "_rotate.jpg" file. Any dialog result
	 * other than SWT.OK discards the rotation: the rotated file is deleted, dropped from fileList, and
	 * selectedObject's path is rebuilt by cutting at the last underscore and appending
	 * selectedObject's extension.
	 */
	private void handleRotated() {
		
		try {
			String path = selectedObject.getPath();
			// Asks for the name to save the rotated image under, starting from the rotated file's
			// path; the entered name comes back in folderName.
			FileActionNewFolderDialog fan = new FileActionNewFolderDialog(shell, 292, path, "Save Rotated Image");
			
			if ((int) fan.open() != SWT.OK) { // not save
				// Cut at the last underscore, e.g. "/p/my_pic_rotate.jpg" with extension "jpg"
				// becomes "/p/my_pic.jpg", so underscores earlier in the name survive.
				String oldPath = path.substring(0, path.lastIndexOf("_")) + "." + selectedObject.getExtension();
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
			String fileName = fan.folderName;			
			// Keeping the same name leaves the rotated copy on disk under its "_rotate.jpg" name
			// and only restores the selection's path below.
			if (!fileName.equals(path)) {
				if (!Files.exists(Paths.get(fileName), LinkOption.NOFOLLOW_LINKS)) {
					File file = new File(path);
					File file2 = new File(fileName);
					file.renameTo(file2);
					for (int i = 0; i < fileList.size(); i++) {
						if (fileList.get(i).getPath().equals(path)) {
							fileList.get(i).setPath(fileName); 
							break;
						}
					}
					// Re-sorts so the "PARENT_PATH" placeholder stays first and the renamed entry
					// takes its place by path order.
					Collections.sort(fileList, new Comparator<LestFileAdapter>() {
					
						@Override
						public int compare(LestFileAdapter o1, LestFileAdapter o2) {
							
							if (o1.getPath().equals("PARENT_PATH"))
								return -1;
							if (o2.getPath().equals("PARENT_PATH"))
								return 1;
							return o1.getPath().compareTo(o2.getPath());
						}
					});
				} else {
					FileActionConfirmSingleDialog facsid = new FileActionConfirmSingleDialog(shell, 292, 
												"Overwrite existing image ?", 
												null,
												EFileAction.ACTION_MOVE);
					// Cancelling the overwrite discards the rotated copy; confirming deletes the
					// existing target, moves the rotated file onto it, drops the rotated entry
					// from the list, and evicts the target's cached preview so the old image is
					// not shown.
					if ((int) facsid.open() != SWT.OK) {	// cancel
						Files.delete(Paths.get(path));
						for (int i = 0; i < fileList.size(); i++) {
							if (fileList.get(i).getPath().equals(path)) {
								fileList.remove(i);
								break;
							}
						}						
					} else {	// ok
						Files.delete(Paths.get(fileName));
						File file = new File(path);
						File file2 = new File(fileName);
						file.renameTo(file2);						
						for (int i = 0; i < fileList.size(); i++) {
							if (fileList.get(i).getPath().equals(path)) {
								fileList.remove(i);
								break;
							}
						}
						resetBuffer(fileName);
					}
				}
			}
			// After a save or a same-name answer the selection points back at the original name,
			// so navigation continues from the original entry's position.
			String oldPath = path.substring(0, path.lastIndexOf("_")) + "." + selectedObject.getExtension();
			selectedObject.setPath(oldPath);
			
		} catch(Exception err) {
			// do nothing
		}
	}
	
	/**
	 * Sleeps the configured interval in seconds, read again each cycle, then posts an advance to
	 * the UI thread. The loop tests isSlideShowNew, not isSlideShow, so it keeps advancing until
	 * the dialog closes in any way. A negative interval makes sleep throw, which ends the thread
	 * silently.
	 */
	public class SlideShowThread extends Thread {

		public SlideShowThread() {
		}
		@Override
		public void run() {
			
			try {
				while(isSlideShowNew) {
					// The configured value is in seconds and is read again each cycle, so changing
					// it takes effect on the next wait.
					int interval = FileFreakConfigurer.getInstance().configParamDb.previewSlideShowInterval * 1000;
					SlideShowThread.sleep(interval);
					getNextItemThread();
				}					
			} catch(Exception err) {
				// Do nothing
			}
		}
	}

	/**
	 * Widgets may only be touched on the UI thread, so the advance is posted there. The flag is
	 * checked again because the runnable can run after the dialog has started closing.
	 */
	private void getNextItemThread() {
		
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				try {
					if (isSlideShowNew)
						getNextItem();
				} catch(Exception err) {
					// Do nothing
				}
			}
		});
	}
}
