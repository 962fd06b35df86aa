/*
 * Shows a resizable preview window that steps through a list of files. Images, PDF first pages and
 * video frames are drawn as scaled pictures, and source or text files go into a highlighting text
 * viewer. open builds the widgets, places and sizes the shell, previews the selected entry and
 * then runs the event loop until the shell is disposed. previewItem does the drawing for
 * selectedObject and is called by navigation, the fit/full toggle, rotation and resize events;
 * after each preview, cacheNextItem posts a UI task that prepares the following entry. Scaled
 * pictures are shared through previewImages with matching captions and zoom values, and are
 * disposed when the shell closes.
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
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Dialog whose handlers all share the fields below; everything except the SlideShowThread loop
 * runs on the UI thread.
 */
public class FilePreviewDialog extends Dialog {

	/**
	 * Used by getSizeFormated: groups digits in threes and keeps at most two decimals, with
	 * separators from the default locale, so 1234567 prints as 1,234,567 and 1.5 stays 1.5.
	 */
	private NumberFormat numberFormatter = new DecimalFormat("###,###,###.##");

	/**
	 * Value handed back by open once the shell is disposed.
	 */
	protected Object 	result;
	protected Shell 	shell;
	private Label 		lblImagePreview;
	private Composite 	compositeImgPreview;
	private Composite 	compositeTxtPreview;
	
	private GenericSourceViewer sourceViewer;
	private Composite 	compositeStack;
	private StackLayout stackLayout;
	/**
	 * Starting keyword list for the source viewer; previewItem swaps in a list chosen by file
	 * extension for source code.
	 */
	private String[] 	keyword = { "int", "String", "double", "void", "private" };

	private Composite 	compositeInfo;
	private Label 		lblInfoBar;
	private Label 		lblResize;

	private final List<LestFileAdapter> 			fileList;
	private LestFileAdapter 						selectedObject;
    /**
     * Scaled pictures keyed by path plus the width and height digits they were made for (images)
     * or by the bare path (PDF and video), e.g. "/p/a.png" fitted into 800 x 600 is stored under
     * "/p/a.png800600"; the dialog disposes them all on close.
     */
    private HashMap<String, Image> 					previewImages = new HashMap<String, Image>();  
    /**
     * Info-bar captions stored under the same keys as previewImages.
     */
    private HashMap<String, String> 				previewCaption = new HashMap<String, String>();  
    /**
     * Zoom percentage to restore when a cached image is shown again, under the same keys as
     * previewImages.
     */
    private HashMap<String, Double> 				previewScale = new HashMap<String, Double>();  

	private ScrolledComposite 	scrolledPanel;
	private Composite 			compositeImgItem;

    private Label 			lblDoResize;
    private Label 			lblDoRotateRight;
    private Label 			lblDoDelete;
    private Label 			lblDoSave;

    /**
     * Last picture shown at file size; such pictures are not cached, so this one reference is kept
     * and disposed when another uncached full-size picture replaces it.
     */
    private Image 			prevFullImage;	
    private Label 			lblNext;
    private Label 			lblPrev;
    private Label 			lblZoomIn;
    private Label 			lblZoomOut;
    private Label 			lblSlideShow;
    private Label 			lblGallery;
    private Label 			lblSettings;
    /**
     * True while the current image is shown at its own pixel size instead of fitted to the preview
     * area; resize events re-preview in this mode.
     */
    private boolean 		isFullScreen;
	
	/**
	 * Drag state: set between press and release on the picture, while xOffset and yOffset hold the
	 * press position.
	 */
	private boolean 		mouseDown = false;
	private int 			xOffset;
	private int 			yOffset = 0;
	private Composite 		composite;
	private Composite 		composite_1;
	
	/**
	 * Zoom in percent of the file's own size; buttons, keypad and wheel keep it between 10 and 300
	 * in steps of 10.
	 */
	private double 			zoomScale = 100;
	/**
	 * Zoom percentage worked out for the prefetched next entry, stored into previewScale.
	 */
	private double 			zoomScaleNext = 100;
	/**
	 * Percentage of the original size that the last resize call produced; previewItem reads it
	 * right after resize to set zoomScale.
	 */
	private double 			tempScale = 100;
	/**
	 * Set once the selection has a rotated copy on disk; navigation then calls handleRotated
	 * before moving.
	 */
	private boolean 		isRotated = false;
	private boolean 		isSlideShow = false;
	private GridData gd_compositeInfo;
	private GridLayout gl_shell;
	/**
	 * Keeps resize events from previewing before open has done the first preview with the real
	 * widget size.
	 */
	private boolean		initMode = true;
	/**
	 * Display-wide key filter, added while the shell is active and removed on deactivation and
	 * close.
	 */
	private CustomKeyListener keyListener;
		
	public FilePreviewDialog(Shell parent, int style, List<LestFileAdapter> fileList, LestFileAdapter selectedObject) {
		super(parent, style);
		// Copies the list so adding and removing entries here leaves the caller's list unchanged;
		// the entries themselves are shared, so path changes made on them show outside too.
		this.fileList = new ArrayList<LestFileAdapter>(fileList);				
		this.selectedObject = selectedObject;
		previewImages = new HashMap<String, Image>();  
	    previewCaption = new HashMap<String, String>();  		
		setText("Preview Dialog");
	}

	/**
	 * Builds the UI, places and sizes the shell, shows it and blocks in the event loop until the
	 * shell is disposed.
	 */
	public Object open() {		
		
		createContents();
		setupPosition();
		setupSize();
		
		shell.open();
		shell.layout();
		
		// The first preview runs after open and layout so compositeImgPreview reports its real
		// size, which fit mode uses as the target box; initMode is cleared only after it.
		previewItem(selectedObject, isFullScreen);
		initMode = false;
		
		Display display = getParent().getDisplay();		
		// SWT event loop: dispatch pending events, sleep when none are left, stop when the shell
		// is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}		
		
		return result;
	}

	/**
	 * Centres the shell over the display's active shell using the size set in createContents;
	 * setupSize runs afterwards and may change that size. If there is no active shell the
	 * exception is logged and the location stays as it is.
	 */
	private void setupPosition() {
		try{
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shell.getBounds();			
			// Example: active shell at x=100 with width 1200 and a 930 wide dialog gives x = 100 +
			// 270 / 2 = 235; the same is done for y.
			int x = bounds.x + (bounds.width - rect.width) / 2;
            int y = bounds.y + (bounds.height - rect.height) / 2;			
			shell.setLocation(x, y);
		} catch (Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Chooses the opening size; without a loaded configuration the shell opens maximized.
	 */
	private void setupSize() {
		try{
			if(FileFreakConfigurer.getInstance().configParamDb != null){
				if(FileFreakConfigurer.getInstance().configParamDb.previewOpenFullScreen){
					shell.setMaximized(true);
				} else {
					
					// Windowed default is 800 x 600; if either side exceeds the active shell, both
					// sides become the active shell's size minus 50, e.g. a 700 x 900 shell gives
					// 650 x 850.
					int x = 800;
	    			int y = 600;
	    			Shell primary = Display.getDefault().getActiveShell();
	    			if( (x > primary.getBounds().width)  ||
	    					(y > primary.getBounds().height)){
	    				Rectangle bounds = primary.getBounds();
	    				x = bounds.width - 50;
	    				y = bounds.height - 50;
	    			}						
					shell.setSize(x, y);
				}
			} else {
                shell.setMaximized(true);
			}			
		} catch (Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}

	
	/**
     * Check images is bigger or smaller than composite
     * @param tempImage
     * @return
     */
    private boolean getFullMode(Image tempImage){
        // Counts as fitting only when strictly smaller on both axes: 640 x 480 in an 800 x 600
        // area gives true, 800 x 400 gives false because the widths are equal.
        boolean fullSize = false;
        int x = compositeImgPreview.getSize().x;
        int y = compositeImgPreview.getSize().y;
        int x2 = tempImage.getImageData().width;
        int y2 = tempImage.getImageData().height;
        if ((x2 < x) && (y2 < y)) {
            fullSize = true;
        }
        return fullSize;
   }
    
    
    /**
     * Key handler installed as a Display filter, so it sees key presses before the focused widget
     * while this shell is active.
     */
    class CustomKeyListener  implements Listener {

        String name;
        public CustomKeyListener() {
        	this.name = this.name;
        }
        
        @Override
        public void handleEvent(Event e){
        	// Left and right step through the list; up shows the current item at file size and
        	// down fits it to the area, through zoomIn and zoomOut.
        	if(e.keyCode == SWT.ARROW_RIGHT){
                getNextItem();
        		
        	} else if(e.keyCode == SWT.ARROW_LEFT){
                getPrevItem();

        	} else if(e.keyCode == SWT.ARROW_UP){
                zoomIn();
                
        	} else if(e.keyCode == SWT.ARROW_DOWN){
                zoomOut();
            
        	} else if(e.keyCode == SWT.ESC){
        		// Escape first leaves slide-show mode, bringing back the button row, the caption
        		// and the 35 pixel info-bar height; only outside slide show does it close the
        		// dialog.
        		if(isSlideShow){
        			isSlideShow = false;
        			shell.setFullScreen(false);
        			composite_1.setVisible(true);
        			lblInfoBar.setVisible(true);
        			gd_compositeInfo.heightHint = 35;
        		} else {
        			shell.close();	
        		}
                
        	} else if(e.keyCode == SWT.DEL){
                deleteImage();
                
        	} else if(e.keyCode == SWT.KEYPAD_ADD){
        		// Keypad plus and minus move zoomScale by 10 within 10 to 300 and redraw from the
        		// file; from 290 plus reaches 300, after which it does nothing.
        		if(zoomScale < 300){
        			zoomScale = zoomScale + 10;
                	zoom();
        		}
                
        	} else if(e.keyCode == SWT.KEYPAD_SUBTRACT){
        		if(zoomScale > 10){
        			zoomScale = zoomScale - 10;
                	zoom();
        		}
        	}
        }
    }

	
	/**
	 * Builds the widget tree: the shell's one-column grid holds compositeStack, whose StackLayout
	 * switches between the scrolled picture view and the text view, and under it compositeInfo
	 * with the caption and the button row. It also wires the shell listeners and all mouse
	 * handlers.
	 */
	private void createContents() {
		
		shell = new Shell(getParent(), SWT.SHELL_TRIM);
		shell.addControlListener(new ControlAdapter() {			
			@Override
			public void controlResized(ControlEvent e) {
			}
		});		
		
		
		shell.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/toolicon_view_preview.png"));
		
		keyListener = new CustomKeyListener();
		
		// On close the maximized state is saved to the configuration for the next setupSize, every
		// cached picture is disposed and the key filter is removed.
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				
				// Cleanup all Image and other object
				if(FileFreakConfigurer.getInstance().configParamDb != null)
					FileFreakConfigurer.getInstance().configParamDb.previewOpenFullScreen = shell.getMaximized();
				
				// Disposes from a copy of the map's values, so the loop does not walk the live
				// map.
				List<Image> prevImages = new ArrayList<Image>(previewImages.values());
				for (Image prevImage : prevImages) {
					if(prevImage != null && !prevImage.isDisposed()){
						prevImage.dispose();
					}
				}
				previewImages.clear();
				System.gc();
				previewImages = new HashMap<String, Image>();  
			    previewCaption = new HashMap<String, String>();  			    
			    Display.getDefault().removeFilter(SWT.KeyDown, keyListener);
			}
		});
		
		
		// Re-previews after each resize so fit mode matches the new area; the work is posted with
		// asyncExec to run after the current event, and initMode skips resizes that come before
		// open's first preview.
		shell.addListener (SWT.Resize, new Listener () {			
			public void handleEvent (Event event) {
				Display.getDefault().asyncExec( new Runnable() {					
					@Override
					public void run() {
						if(!initMode){
							previewItem(selectedObject, isFullScreen);
						}
					}
				});
			}
		});
		
		shell.addShellListener(new ShellAdapter() {			
			@Override
			public void shellActivated(ShellEvent e) {
				super.shellActivated(e);
			}		
		});



		// Keys drive this dialog only while it is active: the filter is added on activation and
		// removed on deactivation or close, so keys typed in other windows do not navigate here.
		shell.addShellListener(new ShellListener() {
			
			@Override
			public void shellIconified(ShellEvent shellEvent) {
			}
			
			@Override
			public void shellDeiconified(ShellEvent shellEvent) {
			}
			
			@Override
			public void shellDeactivated(ShellEvent shellEvent) {
				Display.getDefault().removeFilter(SWT.KeyDown, keyListener);
			}
			
			@Override
			public void shellClosed(ShellEvent shellEvent) {				
				Display.getDefault().removeFilter(SWT.KeyDown, keyListener);
			}
			
			@Override
			public void shellActivated(ShellEvent shellEvent) {
				Display.getDefault().addFilter(SWT.KeyDown, keyListener);				
			}
		});		
		
		// Starting size; setupPosition centres the shell with it before setupSize may replace it.
		shell.setSize(930, 664);
		shell.setText(getText());
		
		gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 0;
		gl_shell.marginWidth = 0;
		gl_shell.marginHeight = 0;
		gl_shell.horizontalSpacing = 0;
		shell.setLayout(gl_shell);		
		
		compositeStack = new Composite(shell, SWT.NONE);
		stackLayout = new StackLayout();
		compositeStack.setLayout(stackLayout);		
		compositeStack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		

		compositeImgPreview = new Composite(compositeStack, SWT.NONE);
		compositeImgPreview.setLayout(new FillLayout(SWT.HORIZONTAL) );
		
		// Scrolling wrapper around the picture; previewItem and zoom set its minimum size to the
		// picture size, so scroll bars appear once the picture is larger than the visible area.
		scrolledPanel = new ScrolledComposite(compositeImgPreview, SWT.NONE| SWT.H_SCROLL | SWT.V_SCROLL);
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
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		lblImagePreview = new Label(composite, SWT.NONE);
		
		// Colours are stored as three RGB ints, and a first value of -1 means none was chosen, so
		// black is kept as the background.
		int[] back = (FileFreakConfigurer.getInstance().configParamDb != null) ? FileFreakConfigurer.getInstance().configParamDb.previewBackgroundColor : null;
		Color backColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);
		if ((back != null) && (back.length == 3) && (back[0] != -1)) {
			backColor = new Color(Display.getCurrent(), back[0], back[1], back[2]);
		}		
		lblImagePreview.setBackground(backColor);
		lblImagePreview.setAlignment(SWT.CENTER);
		lblImagePreview.setText("New Label");		

		// Wheel down (negative count) zooms out and wheel up zooms in, each by 10 percent within
		// 10 to 300.
		lblImagePreview.addMouseWheelListener(new MouseWheelListener() {			
			@Override
			public void mouseScrolled(MouseEvent event) {
				if (event.count < 0) { // scroll down   = Zoom out																				
					if(zoomScale > 10){
            			zoomScale = zoomScale - 10;
                    	zoom();
            		}
					
				} else { // scroll up = Zoom in				
					if(zoomScale < 300){
            			zoomScale = zoomScale + 10;
                    	zoom();
            		}					
				}				
			}
	    });
		
		// Press on the picture starts a drag with a move cursor and release brings back the arrow;
		// the shell's previous cursor is disposed each time before a new one is made, so repeated
		// clicks do not pile up cursor handles.
		lblImagePreview.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent event) {
				mouseDown = false;				
				Cursor cursor = shell.getCursor();
				if(cursor != null) {
					cursor.dispose();
				}
				cursor = new Cursor(shell.getDisplay(), SWT.CURSOR_ARROW);
				shell.setCursor(cursor);
				scrolledPanel.getHorizontalBar().getSelection();
				scrolledPanel.layout();
			}
			
			@Override
			public void mouseDown(MouseEvent event) {
				mouseDown = true;
				xOffset = event.x;
				yOffset = event.y;
				Cursor cursor = shell.getCursor();
				if(cursor != null) {
					cursor.dispose();
				}
				cursor = new Cursor(shell.getDisplay(), SWT.CURSOR_SIZEALL);
				shell.setCursor(cursor);				
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent event) {
			}
		});

		lblImagePreview.addMouseMoveListener(new MouseMoveListener() {			
			@Override
			public void mouseMove(MouseEvent event) {				
				if(mouseDown){					
					try{
						// New origin is the current scroll position plus how far the pointer moved
						// from the press point: pressing at x=100 and moving to x=80 scrolls 20
						// pixels further right, so the picture follows the hand.
						int x = scrolledPanel.getHorizontalBar().getSelection() + (xOffset - event.x);
						int y = scrolledPanel.getVerticalBar().getSelection() + (yOffset - event.y);
						scrolledPanel.setOrigin(x, y);	
					} catch (Exception err){
						LestLogger.getInstance().writeLog(err);
					}
				}
			}
		});
		
		// Text view for source and document files, built by GenericSourceViewer inside
		// compositeTxtPreview with the starting keyword list.
		compositeTxtPreview = new Composite(compositeStack, SWT.NONE);
		sourceViewer = new GenericSourceViewer();		
		sourceViewer.BuildViewer(compositeTxtPreview, keyword, false);
		compositeTxtPreview.setLayout(new FillLayout(SWT.HORIZONTAL) );
		
		// Info bar under the preview, two columns: caption on the left and button row on the
		// right, held at 35 pixels high by gd_compositeInfo, which the Escape handler sets back.
		compositeInfo = new Composite(shell, SWT.NONE);
		compositeInfo.setBackground(backColor);
		
		gd_compositeInfo = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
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
		int[] front = (FileFreakConfigurer.getInstance().configParamDb != null) ? FileFreakConfigurer.getInstance().configParamDb.previewForegroundColor : null;
		if( (front != null) && 
				(front.length == 3) && 
				(front[0] != -1)){			
			frontColor = new Color(Display.getCurrent(), front[0], front[1], front[2]);
		}
		lblInfoBar.setForeground(frontColor);
		
		lblInfoBar.setBackground(backColor);
		lblInfoBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblInfoBar.setBounds(0, 0, 55, 15);
		
		composite_1 = new Composite(compositeInfo, SWT.NONE);		
		composite_1.setBackground(backColor);
		RowLayout rl_composite_1 = new RowLayout(SWT.HORIZONTAL);		
		composite_1.setLayout(rl_composite_1);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_composite_1.heightHint = 35;
		composite_1.setLayoutData(gd_composite_1);
							
		// Buttons are plain labels with icons and tooltips; their mouseDown listeners are attached
		// inline or further down.
		lblPrev = new Label(composite_1, SWT.NONE);
		lblPrev.setToolTipText("Previous");
		lblPrev.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-left-icon32.png"));		
		lblPrev.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblPrev.setBackground(backColor);

		lblNext = new Label(composite_1, SWT.NONE);
		lblNext.setToolTipText("Next");
		lblNext.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-right-icon32.png"));		
		lblNext.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblNext.setBackground(backColor);

		lblZoomIn = new Label(composite_1, SWT.NONE);
		lblZoomIn.setToolTipText("Zoom In");
		lblZoomIn.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-zoomin-icon32.png"));		
		lblZoomIn.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblZoomIn.setBackground(backColor);

		lblZoomOut = new Label(composite_1, SWT.NONE);
		lblZoomOut.setToolTipText("Zoom Out");
		lblZoomOut.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-zoomout-icon32.png"));		
		lblZoomOut.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblZoomOut.setBackground(backColor);

		lblDoResize = new Label(composite_1, SWT.NONE);
		lblDoResize.setToolTipText("Resize");
		lblDoResize.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-scale-icon32.png"));		
		lblDoResize.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblDoResize.setBackground(backColor);

		lblDoRotateRight = new Label(composite_1, SWT.NONE);
		lblDoRotateRight.setToolTipText("Rotate");
		lblDoRotateRight.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-rotate-right-icon32.png"));		
		lblDoRotateRight.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblDoRotateRight.setBackground(backColor);
				
		lblDoDelete = new Label(composite_1, SWT.NONE);
		lblDoDelete.setToolTipText("Delete");
		lblDoDelete.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-remove-icon32.png"));		
		lblDoDelete.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));		
		lblDoDelete.setBackground(backColor);
		lblDoDelete.addMouseListener(new MouseAdapter() {			
			@Override
			public void mouseDown(MouseEvent e) {
				deleteImage();
			}
		});
		
		lblDoSave = new Label(composite_1, SWT.NONE);
		lblDoSave.setToolTipText("Save");
		lblDoSave.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-save-icon32.png"));		
		lblDoSave.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblDoSave.setBackground(backColor);
		lblDoSave.addMouseListener(new MouseAdapter() {			
			@Override
			public void mouseDown(MouseEvent e) {
				saveImage();
			}
		});
				
		lblSlideShow = new Label(composite_1, SWT.NONE);
		lblSlideShow.setToolTipText("Slide Show");
		lblSlideShow.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-slides-icon32.png"));		
		lblSlideShow.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblSlideShow.setBackground(backColor);
		lblSlideShow.addMouseListener(new MouseAdapter() {			
			@Override
			public void mouseDown(MouseEvent e) {				
				// Opens FilePreviewDialogSlide on this dialog's list and current selection, with
				// this shell as parent.
				FilePreviewDialogSlide fpd = new FilePreviewDialogSlide(shell, 2, fileList, selectedObject);
				fpd.open();
			}
		});
		
		lblSettings = new Label(composite_1, SWT.NONE);
		lblSettings.setToolTipText("Settings");
		lblSettings.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-settings-icon32.png"));		
		lblSettings.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblSettings.setBackground(backColor);
		lblSettings.addMouseListener(new MouseAdapter() {			
			@Override
			public void mouseDown(MouseEvent e) {
				// The settings result is compared with SWT.OK; on OK the saved background is
				// reapplied to the picture, info bar and every button label, and the saved
				// foreground to the caption.
				PreviewSettingsDialog psd = new PreviewSettingsDialog(shell, SWT.TITLE);
				Object result = psd.open();
								
				if((result != null) && ((Integer)result).intValue() == SWT.OK){
					
					int[] back = FileFreakConfigurer.getInstance().configParamDb.previewBackgroundColor;
					Color backColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);
					if ((back != null) && (back.length == 3) && (back[0] != -1)) {
						backColor = SWTResourceManager.getColor(back[0], back[1], back[2]);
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
					
					
					Color frontColor = SWTResourceManager.getColor(SWT.COLOR_WHITE);
					int[] front = FileFreakConfigurer.getInstance().configParamDb.previewForegroundColor;
					if( (front != null) && 
							(front.length == 3) && 
							 (back[0] != -1)){			
						frontColor = SWTResourceManager.getColor(front[0], front[1], front[2]);
					}
					lblInfoBar.setForeground(frontColor);
					
				}				
				
			}
		});
		
		// Rotation writes a rotated JPEG and may repoint selectedObject at it; any cached picture
		// whose key contains the current path is dropped before re-previewing, so a second
		// rotation, which rewrites the same file, is not shown from a stale entry.
		lblDoRotateRight.addMouseListener(new MouseAdapter() {			
			@Override
			public void mouseDown(MouseEvent e) {
								
				rotateImage(selectedObject.getPath(), 90);
					
				resetBuffer(selectedObject.getPath());					
				previewItem(selectedObject, isFullScreen);					
			}			
			
		});	
		
		// Toggles between fitted and file-size display of the current item.
		lblDoResize.addMouseListener(new MouseAdapter() {			
			@Override
			public void mouseDown(MouseEvent e) {								
				previewItem(selectedObject, !isFullScreen);
			}
		});
		
		lblNext.addMouseListener(new MouseAdapter() {			
			@Override
			public void mouseDown(MouseEvent e) {
				getNextItem();
			}
		});
		
		lblPrev.addMouseListener(new MouseAdapter() {			
			@Override
			public void mouseDown(MouseEvent e) {
				getPrevItem();
			}
		});
		
		// Zoom buttons use the same 10 to 300 percent limits as the keypad and mouse wheel.
		lblZoomIn.addMouseListener(new MouseAdapter() {			
			@Override
			public void mouseDown(MouseEvent e) {
        		if(zoomScale < 300){
        			zoomScale = zoomScale + 10;
                	zoom();
        		}
			}
		});
		
		lblZoomOut.addMouseListener(new MouseAdapter() {			
			@Override
			public void mouseDown(MouseEvent e) {
        		if(zoomScale > 10){
        			zoomScale = zoomScale - 10;
                	zoom();
        		}
			}
		});
		
		shell.setFocus();
	}

	/**
	 * Redraws the current picture at zoomScale percent of its file size. The file is reloaded on
	 * each step and scaled once from the original, so repeated zooming does not stack scaling
	 * losses; the loaded original is disposed right after scaling.
	 */
	private void zoom() {
		try{
			if(selectedObject.getType() == "Image"){
				stackLayout.topControl = compositeImgPreview;
				Image tempImage = new Image(null, selectedObject.getPath());
				Image showImage = resizeScale(tempImage, zoomScale);
					
				if(tempImage != null){
					tempImage.dispose();
				}
				
				int x = showImage.getImageData().width;
				int y = showImage.getImageData().height;
				
				// Minimum size equals the scaled picture, so the panel offers scroll bars once it
				// outgrows the view.
				scrolledPanel.setMinWidth(x);
				scrolledPanel.setMinHeight(y);
				scrolledPanel.layout();
				
				Image oldImage = lblImagePreview.getImage();
				lblImagePreview.setImage(showImage);
				// Cached images and the kept full-size image stay alive; earlier zoom steps go.
				if(oldImage != null && oldImage != prevFullImage && !previewImages.containsValue(oldImage)){
					oldImage.dispose();
				}
				
				System.gc();
					
			}
			compositeStack.layout();
		} catch (Exception err){
			LestLogger.getInstance().writeLog(err);
		}		
	}
	
	
	/**
	 * Removes and disposes the first cached picture whose key contains path, then stops searching;
	 * image keys are path plus size digits, so the substring test finds an entry whatever size it
	 * was made for. An empty foundKey means nothing matched.
	 */
	private void resetBuffer(String path) {
		
		String foundKey = "";
		for (String key : previewImages.keySet()) {
			if(key.indexOf(path) != -1){
				foundKey = key;
				break;
			}
		}
				
		if(foundKey != ""){
			previewImages.get(foundKey).dispose();
			previewImages.remove(foundKey);
		}
		
	}


	/**
	 * Shows selItem according to its type and sets the caption, then calls cacheNextItem. Images
	 * are shown at file size or fitted into the preview area, reused from previewImages when the
	 * same path and target size were seen before. PDFs and videos get a fitted picture cached
	 * under their path, source and document files load into the text viewer, and anything else
	 * shows the gallery icon. Exceptions are logged, not thrown.
	 */
	private void previewItem(LestFileAdapter selItem, boolean fullSize){		
		try{
			if(selItem.getType().equals("Image")){
				
				boolean cached = false;
				// Recorded so resize events and the resize button re-preview in the same mode.
				isFullScreen = fullSize;
				stackLayout.topControl = compositeImgPreview;
				Image showImage = null;
				String showText = null;
				int x = 0;
				int y = 0;								
				// If full size show image as it is
				Image tempImage = null;
				// At file size the target box is the image's own width and height, so the file is
				// loaded here just to read them; in fit mode it is the current size of the preview
				// area.
				if(fullSize){					
					if(tempImage == null){
						tempImage = new Image(null, selItem.getPath());
					}										
					x = tempImage.getImageData().width;
					y = tempImage.getImageData().height;
										
				} else {				
					x = compositeImgPreview.getSize().x;
					y = compositeImgPreview.getSize().y;					
				}
								
				// Path, width and height are joined as text, e.g. "/p/a.png" fitted into 800 x 600
				// gives "/p/a.png800600", so each new area size makes a new entry.
				String key = selItem.getPath() + x + y ;
				if( previewImages.containsKey (key)) {
					showImage = previewImages.get(key);
					showText = previewCaption.get(key);
					if(previewScale.containsKey(key)){
						zoomScale = previewScale.get(key);
					}					
					cached = true;					
				} else {					
					if(tempImage == null){
						tempImage = new Image(null, selItem.getPath());
					}
					// At file size the loaded image is shown as is at 100 percent; in fit mode
					// resize makes a smaller copy and tempScale gives the percent reached, e.g.
					// 2000 x 1000 into 800 x 600 gives 40.
					if(fullSize){
						showImage = tempImage;
						zoomScale = 100;
					} else {
						showImage = resize(tempImage, x, y);
						zoomScale = tempScale;
					}					
					showText = selItem.getName() + "   " + "[" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]"
														  + "   " + "[" + tempImage.getImageData().width  + " x " +
														  			  tempImage.getImageData().height + "]";
				}				
				
				// The loaded file image is dropped when a resized copy is shown instead, or when
				// it was loaded only to read its size for a cache hit; at file size without a hit
				// it is the picture on screen and must stay.
				if( ( !fullSize && tempImage != null) || 
					( tempImage != null	 && cached )){
					tempImage.dispose();
				}
				
				
				scrolledPanel.setMinWidth(x);
				scrolledPanel.setMinHeight(y);
				scrolledPanel.layout();
				
				lblImagePreview.setImage(showImage);
				lblInfoBar.setText(showText);
				
				// Not Full Image add to cache, keep preview full image just in memory
				if(!fullSize && !previewImages.containsKey(key)){
					previewImages.put(key, showImage); 
					previewCaption.put(key, showText);
					previewScale.put(key, zoomScale);
					
				} else {

					// Only an uncached full-size picture gets here without a hit: the previous
					// full-size picture is disposed and the new one takes its place, so at most
					// one uncached full-size picture is held. A fitted picture found in the cache
					// also reaches this branch but disposes nothing.
					if(prevFullImage != null && !cached){
						prevFullImage.dispose();						
						System.gc();
					}					
					if(fullSize){ // Keep just last image in full screen
						if(cached){
							// Don't assign prevFullImage
						} else {
							prevFullImage = showImage;
						}
					}
				}				
				
				shell.setFocus();
			
			} else if (selItem.getExtension().equals("pdf")) { 								
				
				stackLayout.topControl = compositeImgPreview;
				Image showImage = null;
				String showText = null;
				int[] noPages = new int[1];				
				// PDF pictures are keyed by the bare path, so a cached page is reused at the size
				// it was first fitted to.
				if( previewImages.containsKey(selItem.getPath()) ) {
					showImage = previewImages.get(selItem.getPath());
					showText = previewCaption.get(selItem.getPath());
				} else {					

					// Renders page 1; noPages is a one-element array handed to the call, and its
					// first value goes into the caption as the page count.
					Image pdfImage = LestPreviewUtils.getInstance().getImageForPdf(selItem.getPath(), 1, noPages);
					int x = compositeImgPreview.getSize().x;
					int y = compositeImgPreview.getSize().y;
					
					showImage = resize(pdfImage, x, y);
					
					showText = selItem.getName() + "    " + "[" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]" 
															 + "   " + "[" + noPages[0] + " pages]";										
					
					// The full rendered page is disposed once its fitted copy exists.
					pdfImage.dispose();					
					System.gc();					
				}
				
				scrolledPanel.setMinWidth(showImage.getImageData().width);
				scrolledPanel.setMinHeight(showImage.getImageData().height);
				scrolledPanel.layout();
				
				lblImagePreview.setImage(showImage);
				lblInfoBar.setText(showText);
				
				if(!previewImages.containsKey(selItem.getPath())){
					previewImages.put(selItem.getPath(), showImage); 
					previewCaption.put(selItem.getPath(), showText);
				}
				
			} else if (selItem.getType().equals("Video")){
											
				stackLayout.topControl = compositeImgPreview;
				Image showImage = null;
				String showText = null;
				int[] noPages = new int[1];				
				if( previewImages.containsKey(selItem.getPath()) ) {
					showImage = previewImages.get(selItem.getPath());
					showText = previewCaption.get(selItem.getPath());
				} else {
					
					// Takes a picture from the video through LestPreviewUtils and fits it to the
					// preview area; the full picture is disposed after resizing.
					Image videoImage = LestPreviewUtils.getInstance().getImageForVideo(selItem.getPath());
					
					int x = compositeImgPreview.getSize().x;
					int y = compositeImgPreview.getSize().y;
					
					showImage = resize(videoImage, x, y);
										
					showText = selItem.getName() + "    " + "[" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]" 
															 + "   " + "[" + noPages[0] + " pages]";										
					
					videoImage.dispose();
					System.gc();
				}
								
				lblImagePreview.setImage(showImage);
				lblInfoBar.setText(showText);
				if(lblResize != null){
					lblResize.setText("Text");
				}
								
				if(!previewImages.containsKey(selItem.getPath())){
					previewImages.put(selItem.getPath(), showImage); 
					previewCaption.put(selItem.getPath(), showText);
				}
				
				
			} else if (selItem.getType().equals("Source Code")) {

				// Source files go to the text view with the keyword list chosen by extension; the
				// file is read line by line and rejoined with the platform line separator, so
				// mixed line endings come out uniform.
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
				
			    lblInfoBar.setText(selItem.getName() + "    " + "[" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]");				
				sourceViewer.setKeywords(keywords);
				sourceViewer.setText(text);				
				compositeTxtPreview.layout();
				
			} else if (selItem.getType().equals("Documents") || selItem.getExtension().equals("")) {
				
				// Documents and files without an extension are read the same way into the text
				// view, without changing the keywords.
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
				
			    lblInfoBar.setText(selItem.getName() + "    " + "[" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]");				
				sourceViewer.setText(text);				
				compositeTxtPreview.layout();
				
			} else {
				
				stackLayout.topControl = compositeImgPreview;
			
				// Any other type shows its gallery icon, with the scroll minimum set to the icon's
				// size.
				Image itemImage = LestImageHelper.getInstance().getImageForGallery(selItem);
				scrolledPanel.setMinWidth(itemImage.getImageData().width);
				scrolledPanel.setMinHeight(itemImage.getImageData().height);
				scrolledPanel.layout();
				
				lblImagePreview.setImage(itemImage);
				lblInfoBar.setText(selItem.getName() + "    " + "[" + 
						getSizeFormated(selItem.getSize(), 
						selItem.isDirectory()) + "]");			
			}
			
			// Laying out the stack makes the topControl picked above visible.
			compositeStack.layout();
			
			// Prepares the following entry now that this one is shown.
			cacheNextItem();	
			
		} catch (Exception err){
			LestLogger.getInstance().writeLog(err);
		}		
	}
	

	
	/**
	 * Prepares the picture for the entry after selectedObject, without wrapping to the start, so
	 * stepping forward can take it from previewImages. The work is posted with asyncExec and runs
	 * on the UI thread after the current events. Only the image and PDF branches store anything.
	 */
	private void cacheNextItem(){
		try {
			Display.getDefault().asyncExec(new Runnable() {				
				@Override
				public void run() {
					try{
						
						LestFileAdapter nextObject = null;
						
						for (int i = 0; i < fileList.size(); i++) {
							LestFileAdapter lfa = fileList.get(i);
							if(lfa.getPath().equals(selectedObject.getPath())){
								
										// Take the following item, if there is one
										if(fileList.size() >= i + 2){
											nextObject = fileList.get(i + 1);
											break;
										}
								
							}
						}			
						
						// Check and add to cache
						if(nextObject != null){
							
							if(nextObject.getType() == "Image"){

								boolean isTempImg = false;
								Image showImage = null;
								String showText = null;
								int x = compositeImgPreview.getSize().x;
								int y = compositeImgPreview.getSize().y;
								Image tempImage = null;

								// Fit-mode key for the current area size, the same form
								// previewItem builds, so a prepared entry is found on the next
								// step.
								String key = nextObject.getPath() + x + y ;
								
								// If file is in cache then be it, if not, we will calculate it
								if(previewImages.containsKey(key)){
									return;
								}
								
								// Try Full Size load, if possible
								tempImage = new Image(null, nextObject.getPath());
								int x2 = tempImage.getImageData().width;
								int y2 = tempImage.getImageData().height;
								
								// If it fits, keep Full Size
								if ((x2 < x) && (y2 < y)) {
									
									// Stored unscaled at 100 percent under path plus its own size,
									// the key previewItem builds for file-size display; e.g. 640 x
									// 480 in an 800 x 600 area uses "/p/b.png640480".
									showImage = tempImage;
									zoomScaleNext = 100;
									key = nextObject.getPath() + x2 + y2;
									
								} else { // If is loaded in Full size put in cache image of canvas size
									
									// Larger images are fitted to the area, and the loaded
									// original is marked for disposal once the copy is stored.
									showImage = resize(tempImage, x, y);
									zoomScaleNext = tempScale;
									isTempImg = true;									
								}
								
								showText = nextObject.getName() + "   " + "[" + getSizeFormated(nextObject.getSize(), 
																		  nextObject.isDirectory()) + "]" + "   " + 
																		  "[" + tempImage.getImageData().width  + " x " +
																		    tempImage.getImageData().height + "]";
								
								// If the key is already taken, the newly built picture is dropped
								// instead of replacing the cached one.
								if( !previewImages.containsKey(key) ){
									previewImages.put(key, showImage); 
									previewCaption.put(key, showText);									
									previewScale.put(key, zoomScaleNext);
									
								} else {
									
									showImage.dispose();
								}
								
								// Only the scaled case disposes the loaded original; in the
								// fitting case it is the cached picture itself.
								if( tempImage != null	 && isTempImg){
									tempImage.dispose();
								}
								
							} else if (nextObject.getExtension().equals("pdf")) { 								
								
								Image showImage = null;
								String showText = null;
								int[] noPages = new int[1];
								// PDF entries use the bare path as key, matching previewItem, and
								// return early when already prepared.
								if( previewImages.containsKey(nextObject.getPath()) ) {									
									return;
								
								} else {					
									
									Image pdfImage = LestPreviewUtils.getInstance().getImageForPdf(nextObject.getPath(), 1, noPages);
									int x = compositeImgPreview.getSize().x;
									int y = compositeImgPreview.getSize().y;
									
									showImage = resize(pdfImage, x, y);
									zoomScaleNext = tempScale;																	
									
									showText = nextObject.getName() + "    " + "[" + getSizeFormated(nextObject.getSize(), nextObject.isDirectory()) + "]" 
																			 + "   " + "[" + noPages[0] + " pages]";										
									
									pdfImage.dispose();					
									System.gc();					
								}												
								
								if(!previewImages.containsKey(nextObject.getPath())){
									previewImages.put(nextObject.getPath(), showImage); 
									previewCaption.put(nextObject.getPath(), showText);
								} else {
									showImage.dispose();
								}
								
							}
						}						
					
					} catch (Exception err){
						LestLogger.getInstance().writeLog(err);
					}										
				}			
			});
		} catch (Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
    
	/**
	 * Turns a byte count into caption text: directories show "Directory", below 1024 the plain
	 * count with " b", below 1048576 the count divided by 1024 with " Kb", otherwise divided by
	 * 1048576 with " Mb". For example 500 gives "500 b", 1536 gives "1.5 Kb" and 2621440 gives
	 * "2.5 Mb".
	 */
	private String getSizeFormated(long size, boolean isDirectory){
		
		String res = "";
		
		if(isDirectory){
			res = "Directory";
		} else {
			
			if(size < 1024){ // Bytes
	            res = numberFormatter.format(size) + " b";
	        } else if( size >= 1024 && size < 1048576){ // Kbs
	        	double sized = (double)size / 1024.00;
	            res = numberFormatter.format(sized) + " Kb";
	        } else {
	        	double sized = (double)size / 1048576.0000;
	            res = numberFormatter.format(sized) + " Mb";
	        }	
		}
		
		return res;
	}
	
    /**
     * Returns a new image that fits width x height with the aspect ratio kept, and sets tempScale
     * to the percent of the original reached. An image already smaller on both sides is not
     * enlarged: the box shrinks to its size. The caller owns the result; on an exception it logs
     * and returns null.
     */
    private Image resize(Image image, int width, int height){
    	
    	Image scaled = null;
    	
    	try{
	    	double img_x = image.getImageData().width;
	        double img_y = image.getImageData().height;
	        
	        if( (img_x < width) && (img_y < height)){
	        	width = (int)img_x;
	        	height = (int)img_y;
	        }        
	                
	        // Width decides when its ratio is larger: 2000 x 1000 into 800 x 600 gives ratios 2.5
	        // and 1.67, so scale 2.5, tempScale 800 * 100 / 2000 = 40 and height 1000 / 2.5 = 400,
	        // an 800 x 400 result.
	        if ((img_x / width) > (img_y / height)) {
	        	
	            double scale = img_x / width;
	            tempScale = width * 100 / img_x;	            
	            int heightScaled = (int) (((int) img_y / scale));
	            scaled = new Image(Display.getDefault(), width, heightScaled);
	            
	            GC gc = new GC(scaled);
	    		gc.setAntialias(SWT.ON);
	    		gc.setInterpolation(SWT.HIGH);
	    		// Draws the whole source into the new image with antialiasing and high-quality
	    		// interpolation; the GC is disposed straight after.
	    		gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, width, heightScaled);
	    		gc.dispose();
	            
	        } else {
	        	
	            // Height decides when its ratio is at least as large: 1000 x 2000 into 800 x 600
	            // gives scale 3.33, tempScale 30 and width 300; an image already smaller than the
	            // box has equal ratios and lands here at 100 percent.
	            double scale = img_y/height;
	            tempScale = height * 100 / img_y;	            
	            int widthScaled = (int) (((int) img_x / scale));
	            scaled = new Image(Display.getDefault(), widthScaled, height);
	            
	            GC gc = new GC(scaled);
	    		gc.setAntialias(SWT.ON);
	    		gc.setInterpolation(SWT.HIGH);
	    		
	    		gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, widthScaled, height);
	    		
	    		gc.dispose();                
	        }
    	}catch (Exception err){
    		LestLogger.getInstance().writeLog(err);
		}        
        
        return scaled;
    }
    
    /**
     * Returns a new image with both sides scaled by scaleNew percent and truncated to whole
     * pixels, e.g. 1200 x 800 at 150 gives 1800 x 1200 and at 10 gives 120 x 80. Exceptions are
     * logged and null is returned.
     */
    private Image resizeScale(Image image, double scaleNew) {
    	
    	Image scaled = null;
    
    	try{
        	
    	    double img_x = image.getImageData().width;
            double img_y = image.getImageData().height;

            int widthScaled = (int) (((int) img_x * (scaleNew / 100) ));	            
            int heightScaled = (int) (((int) img_y * (scaleNew / 100) ));
            
            scaled = new Image(Display.getDefault(), widthScaled, heightScaled);
            GC gc = new GC(scaled);
    		gc.setAntialias(SWT.ON);
    		gc.setInterpolation(SWT.HIGH);
    		gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, widthScaled, heightScaled);
    		gc.dispose();   
        
    	}catch (Exception err){
    		LestLogger.getInstance().writeLog(err);
		}        
        
        return scaled;
    }
     
    
    /**
     * Reads the file with ImageIO, turns it 90 degrees clockwise and writes it as JPEG. The first
     * rotation writes the name without extension plus "_rotate.jpg" next to the file, e.g.
     * "/p/cat.png" becomes "/p/cat_rotate.jpg", and points selectedObject at it; later rotations
     * overwrite that file. Returns false after logging when reading or writing fails.
     */
    private boolean rotateImage(String imgPath, int rotation) {
		
    	boolean rotSuc = true;
    	
		try{    
		    
		    File imageFile = new File(imgPath);
		    BufferedImage bufferedImage = ImageIO.read(imageFile);
		        
		    // Swapped sides plus a turn about the centre: for 400 x 300 the output is 300 x 400,
		    // the shift is (-50, 50), and the top-left pixel ends at (300, 0), the top-right
		    // corner, which is a clockwise turn.
		    int newW = bufferedImage.getHeight(); // flip the dimensions
		    int newH = bufferedImage.getWidth();
		    
		    AffineTransform transform = new AffineTransform();
		    transform.translate((newW - bufferedImage.getWidth()) / 2, (newH - bufferedImage.getHeight()) / 2);
		    transform.rotate(Math.toRadians(90), bufferedImage.getWidth() / 2, bufferedImage.getHeight() / 2);
		    // Nearest-neighbour sampling copies pixels without blending them.
		    AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		    bufferedImage = op.filter(bufferedImage, null);		    
		    
		    if(!isRotated){
		    	String rotName = imgPath.substring(0, imgPath.lastIndexOf(".")) + "_" + "rotate" + ".jpg";
		    	File rotFile = new File(rotName);
		    	ImageIO.write(bufferedImage, "jpg", rotFile);
		    	isRotated = true;
		    	selectedObject.setPath(rotName);
		    } else {
		    	ImageIO.write(bufferedImage, "jpg", imageFile);
		    }
		    
		    System.gc();    
			
	    } catch (Exception err){
	    	rotSuc = false;
			LestLogger.getInstance().writeLog(err);
		}    
		
		return rotSuc;  
		
	}	
    
	/**
	 * Sends the selected entry to the trash through FileActionCoordinator. On success it steps to
	 * the next entry first, while the deleted one is still in the list to find its position, and
	 * only then removes it; on a false result the list and selection stay as they were.
	 */
	private void deleteImage() {
		
		try {
			
			// The coordinator takes a list, so the single selection is wrapped in one.
			List<LestFileAdapter> selObjects = new ArrayList<LestFileAdapter>();			
			selObjects.add(selectedObject);		
			boolean res = FileActionCoordinator.getInstance().completeDeleteToTrashAction(selObjects, null);
			if(res){
				LestFileAdapter deletedObject = selectedObject;
				getNextItem();
				fileList.remove(deletedObject);
			}			
		
		} catch (Exception err){
			LestLogger.getInstance().writeLog(err);
		}				
	}
	
	
	/**
	 * Down arrow: show the current item fitted to the area.
	 */
	private void zoomOut() {
		previewItem(selectedObject, false);
	}

	/**
	 * Up arrow: show the current item at file size.
	 */
	private void zoomIn() {
		previewItem(selectedObject, true);
	}
	
	/**
	 * Steps back one entry, found by path; it never wraps and never moves onto a "PARENT_PATH"
	 * entry, so at index 0 or just after the parent entry the selection stays. A pending rotation
	 * is settled first, since handleRotated may move selectedObject's path back to the original
	 * file before the search.
	 */
	private void getPrevItem(){
		
		try {
		
        if(isRotated){
            handleRotated();
        }               
        // Cleared even when handleRotated failed, so the choice is asked once per rotation.
        isRotated = false;
                
        for (int i = 0; i < fileList.size(); i++) {
            LestFileAdapter lfa = fileList.get(i);
            if(lfa.getPath().equals(selectedObject.getPath())){
                if(i - 1 >= 0){
                    // Previous entry is "PARENT_PATH": nothing is previewed, but the search still
                    // ends here.
                    if(!fileList.get(i - 1).getPath().equals("PARENT_PATH")){
                        selectedObject = fileList.get(i - 1);
                        isFullScreen = false;
                        previewItem(selectedObject, isFullScreen);
                    }
                    return;
                }
            }
        }
        
		} catch (Exception err){
			LestLogger.getInstance().writeLog(err);
		}		
    
	}

	/**
	 * Steps forward one entry, found by path, and previews it if its file exists. If not, the
	 * selection has already moved, so the loop meets it at the next index and tries the one after,
	 * skipping missing files. From the last entry it wraps to the first, e.g. [PARENT_PATH, a, b]
	 * goes from b to a, and the wrapped entry is previewed without the existence check.
	 */
	private void getNextItem(){
		
		try {
		
        if(isRotated){
            handleRotated();
        }               
        isRotated = false;
                
        for (int i = 0; i < fileList.size(); i++) {
            LestFileAdapter lfa = fileList.get(i);
            if(lfa.getPath().equals(selectedObject.getPath())){
                
                if(fileList.size() >= i + 2){
                	selectedObject = fileList.get(i + 1);
                	if(Files.exists(Paths.get(selectedObject.getPath()), LinkOption.NOFOLLOW_LINKS)){
                		isFullScreen = false;
                        previewItem(selectedObject, isFullScreen);
                        return;
                	}                    
                } else {
                    // Last item: wrap around to the first one
                    if(fileList.size() > 0){

                        // A leading "PARENT_PATH" entry is passed over; when it is the only entry
                        // the selection stays and is previewed again.
                        if(fileList.get(0).getPath().equals("PARENT_PATH")){
                            if(fileList.size() > 1){
                                selectedObject = fileList.get(1);
                            }
                        } else {
                           selectedObject = fileList.get(0);
                        }

                        isFullScreen = false;
                        previewItem(selectedObject, isFullScreen);
                    }
                    return;
                }                
            }
            
        }		
        
        } catch (Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Settles the rotated copy before leaving it. The user is asked for a name with the rotated
	 * path suggested: cancelling deletes the copy, keeping the suggestion leaves it, and another
	 * name renames it, asking before replacing an existing file. Each way out, and the exception
	 * handler while the path still names the copy, puts selectedObject back on the original: cut
	 * at the last "_" and add its extension, so "/p/cat_rotate.jpg" with extension "png" gives
	 * "/p/cat.png".
	 */
	private void handleRotated(){
		
		try{
		
			String path = selectedObject.getPath();
			
			FileActionNewFolderDialog fan = new FileActionNewFolderDialog(
					shell, 
					292, 
					path, "Save Rotated Image");				            
            // Anything but OK discards the copy: the selection goes back to the original, the
            // rotated file is deleted and a list entry still carrying the rotated path is removed.
            if( ((Integer)fan.open()).intValue() != SWT.OK ){
            				
            	String oldPath = path.substring(0, path.lastIndexOf("_")) + "." + selectedObject.getExtension();            	
            	selectedObject.setPath(oldPath);
            	Files.delete(Paths.get(path));
            	for (int i = 0; i < fileList.size(); i++) {
					if(fileList.get(i).getPath().equals(path)){
						fileList.remove(i);
						break;
					}
				}
            	return;
            		
            }
			
			String fileName = fan.folderName;
            // Keeping the suggested name needs no file work; the rotated file stays on disk and
            // only the selection is moved back further down.
            if(fileName.equals(path)){
				
			} else {
				
				if(Files.exists(Paths.get(fileName), LinkOption.NOFOLLOW_LINKS)){
					
					FileActionConfirmSingleDialog facsid = new FileActionConfirmSingleDialog(
							shell, 
							292, 
							"Overwrite existing image ?", null, EFileAction.ACTION_MOVE);
																
					// Confirming replaces the target with the rotated file and drops its cached
					// picture so the new content is shown; declining deletes the rotated file. In
					// both cases another entry still holding the rotated path is removed, and the
					// identity check skips the selected entry.
					if(((Integer)facsid.open()).intValue() == SWT.OK){						
						Files.delete(Paths.get(fileName));
						
						File file = new File(path);
						File file2 = new File(fileName);
						file.renameTo(file2);
						for (int i = 0; i < fileList.size(); i++) {
							if(fileList.get(i) != selectedObject && fileList.get(i).getPath().equals(path)){
								fileList.remove(i);
								break;
							}
						}
						resetBuffer(fileName);						
					} else {
						
						Files.delete(Paths.get(path));
						for (int i = 0; i < fileList.size(); i++) {
							if(fileList.get(i) != selectedObject && fileList.get(i).getPath().equals(path)){
								fileList.remove(i);
								break;
							}
						}
					}					
					
				} else {
					
					File file = new File(path);
					File file2 = new File(fileName);
					file.renameTo(file2);
					// The renamed copy gets its own entry and the selected entry keeps the original.
					LestFileAdapter lfa = new LestFileAdapter();
					lfa.setPath(fileName);
					lfa.setExtension(fileName.substring(fileName.lastIndexOf(".") + 1));
					fileList.add(lfa);
					selectedObject.setPath(path.substring(0, path.lastIndexOf("_")) + "." + selectedObject.getExtension());
					// An entry still holding the rotated path takes the new name, so the list
					// points at the renamed file.
					for (int i = 0; i < fileList.size(); i++) {
						if(fileList.get(i).getPath().equals(path)){
							fileList.get(i).setPath(fileName);
							break;
						}
					}
					
					// Sorting by path with "PARENT_PATH" first puts the new file in name order for
					// next and previous.
					Collections.sort(fileList, new Comparator<LestFileAdapter>() {					
						@Override
						public int compare(LestFileAdapter o1, LestFileAdapter o2) {
							if(o1.getPath().equals("PARENT_PATH")){
								return -1;
							} else if(o2.getPath().equals("PARENT_PATH")){
								return 1;
							} 
							return o1.getPath().compareTo(o2.getPath());
						}
					});
					
				}				
				
			}					
			
			String oldPath = path.substring(0, path.lastIndexOf("_")) + "." + selectedObject.getExtension();            	
        	selectedObject.setPath(oldPath);
			
		} catch (Exception err){
			LestLogger.getInstance().writeLog(err);
			// A failure before the selection was restored leaves the path ending in "_rotate.jpg",
			// and it is put back here.
			String current = selectedObject.getPath();
			if(current.endsWith("_rotate.jpg")){
				selectedObject.setPath(current.substring(0, current.lastIndexOf("_")) + "." + selectedObject.getExtension());
			}
		}		
		
	}

	/**
	 * Saves the picture now shown in the preview label, at its displayed size, as a new file. At
	 * zoomScale 100 it suggests "_copy" before the extension, otherwise "_resized", e.g.
	 * "/p/cat.png" gives "/p/cat_copy.png". When the chosen name exists an error box is shown and
	 * nothing is written. Only PNG and JPG extensions, in any letter case, are saved; other types
	 * return silently. The new file is added to the list, which is re-sorted so navigation reaches
	 * it.
	 */
	private void saveImage() {
		
		try{
			
			if(zoomScale == 100){
				
				String path = selectedObject.getPath();
				String newPath = path.substring(0, path.lastIndexOf(".")) + "_" + "copy" + "." + selectedObject.getExtension();
				FileActionNewFolderDialog fan = new FileActionNewFolderDialog(
						shell, 
						292, 
						newPath, "Save Image Copy");				
										
				if(((Integer)fan.open()).intValue() == SWT.OK){					
					
					String fileName = fan.folderName;
					if(Files.exists(Paths.get(fileName), LinkOption.NOFOLLOW_LINKS)){
						MessageBox message = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						message.setMessage("File with name: \"" + fileName  + "\" already exist! Please choose different name.");
						message.open();
					} else {
						
						String ext = selectedObject.getExtension().toUpperCase().trim();
						if(!ext.equals("PNG") && !ext.equals("JPG")){
							return;
						}
						Image img = lblImagePreview.getImage();						
						ImageLoader loader = new ImageLoader();
						loader.data = new ImageData[]{img.getImageData()};
						
						if(selectedObject.getExtension().toUpperCase().trim().equals("PNG")){
							loader.save(fileName, SWT.IMAGE_PNG);
						} else if(selectedObject.getExtension().toUpperCase().trim().equals("JPG")){
							loader.save(fileName, SWT.IMAGE_JPEG);							
						}
						
						LestFileAdapter lfa = new LestFileAdapter();
						lfa.setPath(fileName);						
						fileList.add(lfa);
						
						Collections.sort(fileList, new Comparator<LestFileAdapter>() {					
							@Override
							public int compare(LestFileAdapter o1, LestFileAdapter o2) {
								if(o1.getPath().equals("PARENT_PATH")){
									return -1;
								} else if(o2.getPath().equals("PARENT_PATH")){
									return 1;
								} 
								return o1.getPath().compareTo(o2.getPath());
							}
						});
						
					}
				}		
				
				
			} else {
				
				String path = selectedObject.getPath();
				String newPath = path.substring(0, path.lastIndexOf(".")) + "_" + "resized" + "." + selectedObject.getExtension();
				FileActionNewFolderDialog fan = new FileActionNewFolderDialog(
						shell, 
						292, 
						newPath, "Save Resized Image");				
														
				if(((Integer)fan.open()).intValue() == SWT.OK){
										
					String fileName = fan.folderName;
					if(Files.exists(Paths.get(fileName), LinkOption.NOFOLLOW_LINKS)){
						MessageBox message = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						message.setMessage("File with name: \"" + fileName  + "\" already exist! Please choose different name.");
						message.open();
					} else {
						
						String ext = selectedObject.getExtension().toUpperCase().trim();
						if(!ext.equals("PNG") && !ext.equals("JPG")){
							return;
						}
						Image img = lblImagePreview.getImage();						
						ImageLoader loader = new ImageLoader();
						loader.data = new ImageData[]{img.getImageData()};
						
						if(selectedObject.getExtension().toUpperCase().trim().equals("PNG")){
							loader.save(fileName, SWT.IMAGE_PNG);
						} else if(selectedObject.getExtension().toUpperCase().trim().equals("JPG")){
							loader.save(fileName, SWT.IMAGE_JPEG);							
						}
						
						LestFileAdapter lfa = new LestFileAdapter();
						lfa.setPath(fileName);
						lfa.setExtension(fileName.substring(fileName.lastIndexOf(".") + 1));
						
						fileList.add(lfa);
						
						Collections.sort(fileList, new Comparator<LestFileAdapter>() {					
							@Override
							public int compare(LestFileAdapter o1, LestFileAdapter o2) {
								if(o1.getPath().equals("PARENT_PATH")){
									return -1;
								} else if(o2.getPath().equals("PARENT_PATH")){
									return 1;
								} 
								return o1.getPath().compareTo(o2.getPath());
							}
						});
						
					}
				}	
				
			}
		
		} catch (Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Background loop: while isSlideShow is true it waits two seconds and then asks the UI thread
	 * to advance, so widgets are touched only in the posted task. An interruption or other
	 * exception ends the loop without logging.
	 */
	public class SlideShowThread extends Thread {
         @Override
         public void run() {	     
        	 try{
        		 while(isSlideShow){
        			 Thread.sleep(2000);
        			 getNextItemThread();
        		 }        		 
        	 } catch (Exception err){        		 
        	 }
         } 
    }
	
	/**
	 * Posts getNextItem to the UI thread; isSlideShow is checked again there, so a step queued
	 * just before the slide show ends does not advance. Exceptions from that step are swallowed.
	 */
	private void getNextItemThread(){
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {										
					if(isSlideShow){
						getNextItem();
					}
				} catch (Exception err) {
					
				}
			}
		});
	}
	
	
}
