/*
 * Previews the files of a list one at a time in an SWT window. Images are scaled into a label
 * inside a scrolled area, PDF, MP3, HTML, XML and MP4/WEBM/OGG files load in an embedded browser,
 * and source or other text files go to a text viewer. open() builds the widgets in createContents,
 * shows the selected entry through previewItem and then runs the event loop until the shell is
 * disposed. previewItem is the hub: arrow keys, toolbar labels, the file-list table, resize
 * events, the edit panel and the slide-show thread all end in it, and it saves and reloads
 * bookmark and rating metadata, then asks cacheNextItem to prepare the following entry. Scaled
 * images, captions, widths and zoom percentages are kept in maps keyed by path plus target size,
 * while xDiff, yDiff, tempScale and zoomScale carry image geometry between resizing, face-box
 * painting and cropping. Face labels are fetched on a single-thread executor and handed back to
 * the UI thread through asyncExec.
 */
package com.calnovia.filefreak.dialog;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.component.DetailComponent;
import com.calnovia.filefreak.component.PreviewEditComponent;
import com.calnovia.filefreak.control.BookmarkContainer;
import com.calnovia.filefreak.control.GenericSourceViewer;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.LestPreviewUtils;
import com.calnovia.filefreak.control.StarsContainer;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.LestImageFace;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.utils.LestRestClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;

/**
 * Window built on the SWT Dialog base class; it is not reusable after closing, because the
 * shell-closed handler shuts the executor down and disposes every cached image.
 */
public class FilePreviewNewDialog extends Dialog {

    /**
     * Navigation finds the current entry by comparing paths with selectedObject, so the list order
     * is the viewing order; deleteImage removes entries from it after a file goes to the trash.
     */
    private final List<LestFileAdapter> fileList;
    /**
     * Toggled by showFileListPanel and read by sashControlChange to choose how the sash weights
     * are split.
     */
    public boolean showFileList = false;
    public boolean showPhotoEdit = false;
    protected Object result;
    protected Shell shell;
    /**
     * Groups thousands and keeps at most two decimals, e.g. 1536 bytes becomes "1.5 Kb" in
     * getSizeFormated.
     */
    private NumberFormat numberFormatter = new DecimalFormat("###,###,###.##");
    private Table table;
    private Composite switchComposite;
    private Label lblImagePreview;
    private GenericSourceViewer sourceViewer;
    private Browser browser;
    private Composite imageComposite;
    private Composite textComposite;
    private Composite browserComposite;
    private StackLayout stackLayout;
    private ScrolledComposite scrolledComposite;
    private Label lblInfoBar;
    private Label lblInfoBarIcon;
    private Composite bottomComposite;
    private SashForm sashForm;
    private Composite listComposite;
    private Composite editComposite;
    private BookmarkContainer compositeBookmark;
    private StarsContainer compositeMark;
    private Label lblTags;
    private Label lblCategories;
    private Label lblFileTime;
    private GridData gd_composite;
    private Composite composite;
    private Label lblPlay;

    private LestFileAdapter selectedObject;
    private LestFileAdapter currentFile;

    private LestFileAdapterFull currentMetaFile;

    /**
     * Image cache shared by previewItem, zoom and cacheNextItem; keys are a path followed by the
     * target width and height (or the bare path for PDFs and video thumbnails), and all values are
     * disposed when the shell closes.
     */
    private HashMap<String, Image> previewImages = new HashMap<>();
    private HashMap<String, String> previewCaption = new HashMap<>();
    private HashMap<String, Integer> previewWidth = new HashMap<>();
    private HashMap<String, Double> previewScale = new HashMap<>();

    /**
     * Keyword list given to the text viewer when it is built; previewItem later swaps in the
     * keywords for each source file's extension.
     */
    private String[] keyword = new String[]{"int", "String", "double", "void", "private"};
    /**
     * True when the current image is shown at its natural pixel size instead of fitted into the
     * view; the resize label and the up and down arrow keys switch it.
     */
    private boolean isFullScreen;

    /**
     * Drag-to-pan state: mouseDown marks a press in the image, and xOffset/yOffset hold the label
     * coordinates where the press started.
     */
    private boolean mouseDown = false;
    private int xOffset;
    private int yOffset = 0;

    /**
     * Zoom in percent of the natural size. resize sets it to the fit percentage, full-size display
     * sets 100, and each zoom step adds or removes 10 while the value is below 300 or above 10.
     */
    private double zoomScale = 100D;
    /**
     * Fit percentage computed for the prefetched next image; cacheNextItem stores it in
     * previewScale so previewItem can restore it on a cache hit.
     */
    private double zoomScaleNext = 100D;
    /**
     * Written by every resize call as the fit percentage, e.g. 20 when a 4000-pixel-wide image is
     * fitted into 800 pixels.
     */
    private double tempScale = 100D;
    private boolean isRotated = false;

    private boolean isSlideShow = false;
    /**
     * The natural-size image currently on screen; it is not cached, so previewItem disposes it
     * when the next uncached image is shown.
     */
    private Image prevFullImage;
    /**
     * True only while open() shows the first file; the panel toggles skip their deferred
     * re-preview during that time.
     */
    private boolean initMode = true;
    private int oldWeight;
    /**
     * Width in pixels that each side panel (edit panel and file list) should get in
     * sashControlChange.
     */
    private int rightWidth = 230;
    /**
     * Lets setupTable fill the table only once per dialog.
     */
    private boolean tableInit = false;
    private boolean fullScreen = false;
    private boolean play = false;
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Receives changed metadata entities so the calling view can refresh its items.
     */
    private IUpdateInterface parent;
    private CustomKeyListener keyListener;
    /**
     * Table row highlighted as the current file, kept so the highlight can be removed when the
     * next row is marked.
     */
    private TableItem prevItem;
    private TableColumn tc1;
    /**
     * A single worker runs face detection and label uploads one after another off the UI thread;
     * shutdown on close lets submitted tasks finish.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Gson gson = new Gson();
    /**
     * Offset of the centered scaled image inside the label, set by resize() or, for a cached fitted
     * image, by previewItem.
     */
    private int xDiff = 0;
    /**
     * Vertical counterpart of xDiff; both are added to image coordinates when face boxes are drawn
     * and subtracted before a crop.
     */
    private int yDiff = 0;
    private boolean initResize = true;
    private GridLayout gl_infoComposite_1;
    private GridData gd_buttonsComposite;
    private GridLayout gl_infoComposite_2;
    private GridData gd_infoComposite_1;
    private GridData gd_infoComposite_2;
    private PreviewEditComponent editDetailComponent;
    /**
     * Image handed back by the edit panel through setImageUpdate; while it is set, previewItem and
     * zoom show it instead of the file, and navigation disposes it.
     */
    private Image editedImage;

    /**
     * Decides how mouse and paint events on the image label behave: MODE_INIT pans and tags faces,
     * MODE_CROP drags a rectangle, MODE_CROP2 waits for a click inside that rectangle to crop.
     */
    public int paintMode = MODE_INIT;
    /**
     * Crop rectangle corners in label coordinates; the first corner comes from the press and the
     * second from dragging.
     */
    private int cropX1;
    private int cropX2;
    private int cropY1;
    private int cropY2;
    public static final int MODE_INIT = 1;
    public static final int MODE_CROP = 2;
    public static final int MODE_CROP2 = 3;
    public static final int MODE_TAG = 4;

    private Composite imageComposite3;

    /**
     * One-element holder whose first slot is read as a page count after it is passed to
     * getImageForPdf or refilled from getPdfPageCount; previewItem passes that count on to the
     * edit panel.
     */
    private int[] noPages = new int[1];
    /**
     * Set for the whole of previewItem; while true the close handler cancels closing and the key
     * filter cancels key events.
     */
    private boolean blocked = false;
    /**
     * Stays false until the second deferred resize event or the first navigation; previewItem
     * saves metadata and blanks the browser only after it becomes true.
     */
    private boolean openedFinish = false;
    /**
     * Marks that the browser has been used for a document, so previewItem blanks it once when the
     * user moves to another file.
     */
    private boolean prevBrowser = false;

    private Label lblZoom;
    public static final int DPI_CURRENT = Display.getDefault().getDPI().x;
    public static final float DPI_DEFAULT = FileFreakConfigurer.getInstance().getNativeSupport().getDefaultDpi();
    /**
     * Ratio of the current horizontal DPI to the platform default, used to scale bar heights; with
     * 144 current and 96 default the 32-pixel bottom bar becomes 48.
     */
    public static final float DPI_SCALE = DPI_CURRENT/DPI_DEFAULT; 
    /**
     * @wbp.parser.constructor
     */
    public FilePreviewNewDialog(Shell parent, int style, List<LestFileAdapter> fileList,
            LestFileAdapter selectedObject, boolean fullScreen, boolean play, IUpdateInterface parentUpdate) {
        // Only stores the arguments; no widget exists until open() calls createContents.
        super(parent, style);

        this.fullScreen = fullScreen;
        this.play = play;
        this.fileList = fileList;
        this.selectedObject = selectedObject;
        this.parent = parentUpdate;
        previewImages = new HashMap<>();
        previewCaption = new HashMap<>();
        previewWidth = new HashMap<>();
        setText("Preview Dialog");

    }

    /**
     * Open the dialog.
     *
     * @return the result
     */
    public Object open() {
        // The shell must exist before setupPosition reads its bounds; centering uses the 926x660
        // size set in createContents, and setupSize may resize afterwards without moving the
        // shell.
        createContents();
        setupPosition();

        if (fullScreen) {
            shell.setMaximized(true);
        } else {
            setupSize();
        }

        // The shell is opened and laid out before the first preview because fitted images take
        // their target size from imageComposite, which has no real size until layout.
        shell.open();
        shell.layout();

        previewItem(selectedObject, isFullScreen, false);

        // From here on, toggling a side panel schedules a re-preview so the image is fitted to the
        // new width.
        initMode = false;

        checkFaceDetectionApp();

        Display display = getParent().getDisplay();
        // Standard SWT loop; open() returns only after the shell is disposed, so nested dialogs
        // such as the full-screen copy block their caller.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        return result;
    }

    /**
     * Starts the external face detection app at most once per run, guarded by the startedFaceApp
     * flag on the configurer singleton, after loading the stored tagged faces it will use.
     */
    private void checkFaceDetectionApp() {

        if (FileFreakConfigurer.getInstance().configParamDb.enableFaceDetection
                && !FileFreakConfigurer.getInstance().startedFaceApp) {
            FileFreakConfigurer.getInstance().loadTagedFaces();
            FileFreakConfigurer.getInstance().getNativeSupport().runFaceDetectionApp();
            FileFreakConfigurer.getInstance().startedFaceApp = true;
        }

    }

    /**
     * Centers the shell over the active shell; e.g. an active shell at 0,0 sized 1920x1080 and
     * this 926x660 shell give location 497,210. When no shell is active the lookup yields null and
     * the resulting exception is logged, leaving the position unchanged.
     */
    private void setupPosition() {

        try {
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

    /**
     * Chooses the non-full-screen size: maximized when the stored flag says so or no config is
     * loaded, otherwise 800x600, shrunk to the active shell minus 50 pixels on both sides if
     * either side would not fit.
     */
    private void setupSize() {

        try {
            if (FileFreakConfigurer.getInstance().configParamDb != null) {
                if (FileFreakConfigurer.getInstance().configParamDb.previewOpenFullScreen)
                    shell.setMaximized(true);
                else {
                    int x = 800;
                    int y = 600;

                    Shell primary = Display.getDefault().getActiveShell();
                    // Example: an active shell of 1024x560 is smaller than 600 in height, so the
                    // dialog becomes 974x510.
                    if (x > primary.getBounds().width || y > primary.getBounds().height) {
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

    /**
     * Reports whether an image would fit inside the image area without scaling; both sides must be
     * strictly smaller than the area.
     */
    private boolean getFullMode(Image tempImage) {
        boolean fullSize = false;

        int x = imageComposite.getSize().x;
        int y = imageComposite.getSize().y;

        int x2 = tempImage.getImageData().width;
        int y2 = tempImage.getImageData().height;

        if (x2 < x && y2 < y)
            fullSize = true;

        return fullSize;
    }

    /**
     * Create contents of the dialog.
     */

    private void createContents() {
        // A trimless shell is used for full-screen mode, so there is no title bar and closing goes
        // through ESC or the hidden close strip.
        if (fullScreen) {
            shell = new Shell(getParent(), SWT.NO_TRIM);
        } else {
            shell = new Shell(getParent(), SWT.SHELL_TRIM);
        }

        shell.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
            }
        });

        shell.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/toolicon_view_preview.png"));

        keyListener = new CustomKeyListener();

        // On close, cancels while a preview is running; otherwise it stores the maximized state
        // for next time, stops the slide show loop, stops the executor, disposes the cached images
        // and browser, and removes the key filter.
        shell.addShellListener(new ShellAdapter() {
            @Override
            public void shellClosed(ShellEvent e) {

                if (blocked) {
                    e.doit = false;
                    return;
                }

                // Persisted so setupSize opens the next preview maximized if this one was
                // maximized when closed.
                FileFreakConfigurer.getInstance().configParamDb.previewOpenFullScreen = shell.getMaximized();
                play = false;
                executor.shutdown();

                // The values are copied first so disposing cannot interfere with iterating the
                // map.
                List<Image> prevImages = new ArrayList<>(previewImages.values());
                for (Image prevImage : prevImages) {
                    if (prevImage != null && !prevImage.isDisposed())
                        prevImage.dispose();
                }
                previewImages.clear();

                System.gc();
                previewImages = new HashMap<>();
                previewCaption = new HashMap<>();
                previewWidth = new HashMap<>();

                if (browser != null) {
                    browser.close();
                    browser.dispose();
                }

                // Removes any temporary file the edit panel wrote for the current image.
                editDetailComponent.deleteTempFile();

                Display.getDefault().removeFilter(SWT.KeyDown, keyListener);

            }

        });

        // Each resize is handled later through asyncExec so the new layout sizes are in place. The
        // first two callbacks, from the initial sizing and opening, only count up countLoad; after
        // that every resize re-fits the current item and realigns the toolbar.
        shell.addListener(SWT.Resize, new Listener() {
            @Override
            public void handleEvent(Event event) {
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {

                        if (openedFinish) {
                            previewItem(selectedObject, isFullScreen, false);
                            alignToolbar(shell.getClientArea().width);
                        } else {
                            countLoad++;
                            if (countLoad == 2)
                                openedFinish = true;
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

        // The key handler is a display-wide filter, so it is attached only while this shell is
        // active and detached on deactivation or close; otherwise arrow and digit keys in other
        // windows would drive this preview.
        shell.addShellListener(new ShellListener() {
            @Override
            public void shellActivated(ShellEvent shellEvent) {
                Display.getDefault().addFilter(SWT.KeyDown, keyListener);
            }

            @Override
            public void shellClosed(ShellEvent shellEvent) {
                Display.getDefault().removeFilter(SWT.KeyDown, keyListener);
            }

            @Override
            public void shellDeactivated(ShellEvent shellEvent) {
                Display.getDefault().removeFilter(SWT.KeyDown, keyListener);
            }

            @Override
            public void shellDeiconified(ShellEvent shellEvent) {

            }

            @Override
            public void shellIconified(ShellEvent shellEvent) {

            }
        });

        // Initial size; setupPosition centers using it before setupSize or maximizing changes it.
        shell.setSize(926, 660);
        shell.setText(getText());

        GridLayout gl_shell = new GridLayout(1, false);
        gl_shell.verticalSpacing = 0;
        gl_shell.marginWidth = 0;
        gl_shell.horizontalSpacing = 0;
        gl_shell.marginHeight = 0;
        shell.setLayout(gl_shell);

        // Colors for Composites

        int[] back = FileFreakConfigurer.getInstance().configParamDb.previewBackgroundColor;

        // A stored color applies only when it has three components and the first is not -1;
        // otherwise black background and white text are used.
        Color backColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);
        if (back != null && back.length == 3 && back[0] != -1) {
            backColor = new Color(Display.getCurrent(), back[0], back[1], back[2]);
        }

        Color frontColor = SWTResourceManager.getColor(SWT.COLOR_WHITE);
        int[] front = FileFreakConfigurer.getInstance().configParamDb.previewForegroundColor;

        if (front != null && front.length == 3 && front[0] != -1) {
            frontColor = new Color(Display.getCurrent(), front[0], front[1], front[2]);
        }

        Composite mainComposite = new Composite(shell, SWT.NONE);
        mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        mainComposite.setBounds(0, 0, 64, 64);

        FillLayout fl_mainComposite = new FillLayout(SWT.HORIZONTAL);
        mainComposite.setLayout(fl_mainComposite);

        // The sash holds three children in this order: edit panel, preview area, file list;
        // sashControlChange relies on that order for weights[0], [1] and [2].
        sashForm = new SashForm(mainComposite, SWT.NONE);
        sashForm.setBackground(backColor);
        // Recomputes the side panel weights whenever the sash changes size, keeping side panels
        // near rightWidth pixels.
        sashForm.addListener(SWT.Resize, new Listener() {
            public void handleEvent(Event event) {
                sashControlChange();
            }
        });

        editComposite = new Composite(sashForm, SWT.NONE);
        GridData gd_editComposite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        editComposite.setLayoutData(gd_editComposite);
        GridLayout gl_editComposite = new GridLayout(1, false);
        gl_editComposite.verticalSpacing = 0;
        gl_editComposite.marginWidth = 0;
        gl_editComposite.marginHeight = 0;
        gl_editComposite.horizontalSpacing = 0;
        editComposite.setLayout(gl_editComposite);

        Composite previewComposite = new Composite(sashForm, SWT.NONE);
        GridLayout gl_previewComposite = new GridLayout(1, false);
        gl_previewComposite.verticalSpacing = 0;
        gl_previewComposite.marginWidth = 0;
        gl_previewComposite.marginHeight = 0;
        gl_previewComposite.horizontalSpacing = 0;
        previewComposite.setLayout(gl_previewComposite);

        Composite editHeaderComposite = new Composite(editComposite, SWT.NONE);
        GridData gd_editHeaderComposite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_editHeaderComposite.heightHint = 16;
        editHeaderComposite.setLayoutData(gd_editHeaderComposite);
        GridLayout gl_editHeaderComposite = new GridLayout(3, false);
        gl_editHeaderComposite.verticalSpacing = 0;
        gl_editHeaderComposite.marginWidth = 0;
        gl_editHeaderComposite.marginHeight = 0;
        gl_editHeaderComposite.horizontalSpacing = 0;
        editHeaderComposite.setLayout(gl_editHeaderComposite);
        editHeaderComposite.setBackground(backColor);

        Label lblEditPhotoIcon = new Label(editHeaderComposite, SWT.NONE);
        lblEditPhotoIcon
                .setImage(SWTResourceManager.getImage(FilePreviewNewDialog.class, "/images_toolbar/preview-photo-edit-icon16.png"));
        lblEditPhotoIcon.setBackground(backColor);
        lblEditPhotoIcon.setForeground(frontColor);

        Label lblEditPhoto = new Label(editHeaderComposite, SWT.NONE);
        lblEditPhoto.setText("Edit panel");
        lblEditPhoto.setBackground(backColor);
        lblEditPhoto.setForeground(frontColor);

        Label lblExitEdit = new Label(editHeaderComposite, SWT.NONE);
        lblExitEdit.setBackground(backColor);
        lblExitEdit.setForeground(frontColor);
        lblExitEdit.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                showPhotoEditPanel();
            }
        });
        lblExitEdit.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
        lblExitEdit.setImage(SWTResourceManager.getImage(FilePreviewNewDialog.class, "/images_toolbar/actions-close.png"));

        // The edit component gets this dialog so it can hand edited images back through
        // setImageUpdate.
        editDetailComponent = new PreviewEditComponent(editComposite, SWT.NONE, this);
        editDetailComponent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        GridLayout gl_detailComp = new GridLayout(1, false);
        gl_detailComp.verticalSpacing = 0;
        gl_detailComp.marginWidth = 0;
        gl_detailComp.marginHeight = 0;
        gl_detailComp.horizontalSpacing = 0;
        gl_detailComp.marginLeft = 0;
        gl_detailComp.marginRight = 0;
        gl_detailComp.marginTop = 0;
        gl_detailComp.marginBottom = 0;
        editDetailComponent.setLayout(gl_detailComp);

        // A stack layout shows one of three pages: the scrolled image label, the text viewer or
        // the browser page; previewItem sets topControl and then lays the stack out.
        switchComposite = new Composite(previewComposite, SWT.NONE);
        stackLayout = new StackLayout();
        switchComposite.setLayout(stackLayout);

        switchComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        imageComposite = new Composite(switchComposite, SWT.NONE);
        FillLayout fl_mainImageComposite = new FillLayout(SWT.HORIZONTAL);
        imageComposite.setLayout(fl_mainImageComposite);

        // Expands its content to the view but not below the minimum size set by previewItem and
        // zoom, so scrollbars appear only when the image is larger than the view.
        scrolledComposite = new ScrolledComposite(imageComposite, SWT.H_SCROLL | SWT.V_SCROLL);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        Composite imageComposite2 = new Composite(scrolledComposite, SWT.NONE);

        GridLayout gl_imageComposite2 = new GridLayout(1, false);
        gl_imageComposite2.verticalSpacing = 0;
        gl_imageComposite2.marginWidth = 0;
        gl_imageComposite2.marginHeight = 0;
        gl_imageComposite2.horizontalSpacing = 0;

        imageComposite2.setLayout(gl_imageComposite2);

        imageComposite3 = new Composite(imageComposite2, SWT.NONE);
        imageComposite3.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        imageComposite3.setBounds(0, 0, 64, 64);
        imageComposite3.setLayout(new FillLayout(SWT.HORIZONTAL));

        lblImagePreview = new Label(imageComposite3, SWT.NONE);
        lblImagePreview.setAlignment(SWT.CENTER);
        lblImagePreview.setBackground(backColor);

        // The wheel uses the same 10-percent steps and limits as the zoom buttons.
        lblImagePreview.addMouseWheelListener(new MouseWheelListener() {

            @Override
            public void mouseScrolled(MouseEvent event) {

                // A negative count means scrolling down, which zooms out.
                if (event.count < 0) {
                    if (zoomScale > 10) {
                        zoomScale = zoomScale - 10D;
                        zoom();
                    }

                } else {

                    if (zoomScale < 300D) {
                        zoomScale = zoomScale + 10D;
                        zoom();
                    }
                }

            }
        });

        lblImagePreview.addMouseListener(new MouseListener() {

            @Override
            public void mouseUp(MouseEvent event) {

                // Ends a pan drag and restores the arrow cursor; the previous cursor is disposed
                // before the new one is created.
                if (paintMode == MODE_INIT) {
                    mouseDown = false;
                    Cursor cursor = shell.getCursor();

                    if (cursor != null)
                        cursor.dispose();

                    cursor = new Cursor(shell.getDisplay(), SWT.CURSOR_ARROW);
                    shell.setCursor(cursor);

                    scrolledComposite.layout();
                } else if (paintMode == MODE_CROP) {
                    // Releasing the button after dragging a crop rectangle keeps the rectangle and
                    // waits for a confirming click.
                    mouseDown = false;
                    paintMode = MODE_CROP2;
                }
            }

            @Override
            public void mouseDown(MouseEvent event) {

                if (paintMode == MODE_INIT) {

                    // With face detection on, a click inside a face box opens the tag dialog
                    // instead of starting a pan; findObject returns false on a miss so panning
                    // starts as usual.
                    if (FileFreakConfigurer.getInstance().configParamDb.enableFaceDetection && findObject(event.x, event.y)) {

                    } else {

                        // Remembers where the drag began; mouseMove pans by the distance from this
                        // point.
                        mouseDown = true;
                        xOffset = event.x;
                        yOffset = event.y;

                        Cursor cursor = shell.getCursor();

                        if (cursor != null)
                            cursor.dispose();

                        cursor = new Cursor(shell.getDisplay(), SWT.CURSOR_HAND);

                        shell.setCursor(cursor);
                    }

                } else if (paintMode == MODE_CROP) {
                    mouseDown = true;
                    cropX1 = event.x;
                    cropY1 = event.y;
                } else if (paintMode == MODE_CROP2) {
                    // The click counts only when it lies strictly inside the rectangle, which
                    // holds only for a rectangle dragged from top-left to bottom-right.
                    if (cropX1 < event.x && cropY1 < event.y && cropX2 > event.x && cropY2 > event.y) {
                        // cropping image

                        double zoomFactor = zoomScale / 100D;

                        // Label coordinates are turned into image pixels by removing the centering
                        // offset and dividing by the zoom; e.g. cropX1 300, xDiff 100 and zoom 50
                        // give (300-100)/0.5 = 400.
                        editDetailComponent.cropImage((int) ((cropX1 - xDiff) / zoomFactor), (int) ((cropY1 - yDiff) / zoomFactor),
                                (int) ((cropX2 - xDiff) / zoomFactor), (int) ((cropY2 - yDiff) / zoomFactor));
                    }
                }
            }

            @Override
            public void mouseDoubleClick(MouseEvent event) {

            }

        });

        lblImagePreview.addPaintListener(new PaintListener() {

            @Override
            public void paintControl(PaintEvent event) {

                if (paintMode == MODE_INIT) {

                    // Face boxes are parsed from the stored JSON on every paint, so a tag change
                    // appears once updateImageLabel triggers a redraw.
                    if (FileFreakConfigurer.getInstance().configParamDb.enableFaceDetection && currentMetaFile != null
                            && currentMetaFile.getFaceDetection() != null && !currentMetaFile.getFaceDetection().isEmpty()) {

                        String jsonObject = currentMetaFile.getFaceDetection();
                        Type listType = new TypeToken<ArrayList<LestImageFace>>() {
                        }.getType();
                        List<LestImageFace> dataObjectsTemp = gson.fromJson(jsonObject, listType);

                        for (LestImageFace lif : dataObjectsTemp) {

                            double zoomFactor = zoomScale / 100D;

                            // Image coordinates go to label coordinates by scaling then adding the
                            // offset; e.g. a face at x1 200 with zoom 50 and xDiff 100 is drawn at
                            // 200.
                            int x1 = (int) ((lif.x1) * zoomFactor) + xDiff;
                            int y1 = (int) ((lif.y1) * zoomFactor) + yDiff;
                            int width = (int) ((lif.x2 - lif.x1) * zoomFactor);
                            int height = (int) ((lif.y2 - lif.y1) * zoomFactor);

                            event.gc.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_GREEN));
                            event.gc.setLineWidth(2);
                            event.gc.drawRectangle(x1, y1, width, height);
                            event.gc.drawText(lif.label, x1, y1);
                        }
                    }
                } else if (paintMode == MODE_CROP) {
                    // During a crop drag the rectangle follows the two corners in blue with a
                    // 2-pixel line.
                    event.gc.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_BLUE));
                    event.gc.setLineWidth(2);
                    int width = cropX2 - cropX1;
                    int height = cropY2 - cropY1;
                    event.gc.drawRectangle(cropX1, cropY1, width, height);
                }
            }

        });

        // Pans while the button is held in MODE_INIT and stretches the crop rectangle in
        // MODE_CROP.
        lblImagePreview.addMouseMoveListener(new MouseMoveListener() {

            @Override
            public void mouseMove(MouseEvent event) {

                if (paintMode == MODE_INIT) {
                    if (mouseDown) {

                        try {

                            // New origin is the current scroll position plus the pointer movement
                            // since the press; e.g. selection 50, press at x 300 and pointer now
                            // at 280 give origin 70, so dragging left scrolls right.
                            int x = scrolledComposite.getHorizontalBar().getSelection();

                            x = x + (xOffset - event.x);

                            int y = scrolledComposite.getVerticalBar().getSelection();

                            y = y + (yOffset - event.y);

                            scrolledComposite.setOrigin(x, y);

                        } catch (Exception err) {
                            LestLogger.getInstance().writeLog(err);
                        }

                    }

                } else if (paintMode == MODE_CROP) {

                    if (mouseDown) {

                        // Only the rectangle's area is redrawn, which triggers the paint listener
                        // to draw the current crop frame.
                        cropX2 = event.x;
                        cropY2 = event.y;
                        lblImagePreview.redraw(cropX1, cropY1, cropX2 - cropX1, cropY2 - cropY1, true);
                    }

                }
            }
        });

        scrolledComposite.setContent(imageComposite2);

        textComposite = new Composite(switchComposite, SWT.NONE);
        textComposite.setLayout(new FillLayout(SWT.HORIZONTAL));

        // Source and text files are shown in this viewer; previewItem swaps its keywords and text.
        sourceViewer = new GenericSourceViewer();
        sourceViewer.BuildViewer(textComposite, keyword, false);

        browserComposite = new Composite(switchComposite, SWT.NONE);
        GridLayout gl_browserComposite = new GridLayout(1, false);
        gl_browserComposite.verticalSpacing = 0;
        gl_browserComposite.marginWidth = 0;
        gl_browserComposite.marginHeight = 0;
        gl_browserComposite.horizontalSpacing = 0;
        browserComposite.setLayout(gl_browserComposite);

        // A thin strip above the browser page that grows to 40 pixels on hover to reveal a close
        // icon; it starts 3 pixels high in full-screen mode, 0 otherwise, and leaving it shrinks
        // it to 3.
        composite = new Composite(browserComposite, SWT.NONE);
        composite.setBackground(backColor);
        GridLayout gl_composite = new GridLayout(1, false);
        gl_composite.marginTop = 3;
        gl_composite.verticalSpacing = 0;
        gl_composite.marginWidth = 0;
        gl_composite.marginHeight = 0;
        gl_composite.horizontalSpacing = 0;
        composite.setLayout(gl_composite);

        gd_composite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        if (fullScreen)
            gd_composite.heightHint = 3;
        else
            gd_composite.heightHint = 0;
        composite.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent e) {
                gd_composite.heightHint = 40;
                composite.layout();
                browserComposite.layout();
            }

            @Override
            public void mouseExit(MouseEvent e) {
                gd_composite.heightHint = 3;
                composite.layout();
                browserComposite.layout();
            }

        });
        composite.setLayoutData(gd_composite);

        Label lblNewLabel_1 = new Label(composite, SWT.NONE);

        // Closing here is the only close control on the browser page in trimless full-screen mode
        // besides ESC.
        lblNewLabel_1.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseDown(MouseEvent e) {
                shell.close();
            }
        });

        lblNewLabel_1.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent e) {
                gd_composite.heightHint = 40;
                composite.layout();
                browserComposite.layout();
            }

            @Override
            public void mouseExit(MouseEvent e) {
            }

        });
        lblNewLabel_1.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        lblNewLabel_1.setAlignment(SWT.CENTER);
        lblNewLabel_1.setImage(SWTResourceManager.getImage(FilePreviewNewDialog.class, "/images_toolbar/actions-close.png"));

        listComposite = new Composite(sashForm, SWT.NONE);
        GridLayout gl_listComposite = new GridLayout(1, false);
        gl_listComposite.verticalSpacing = 0;
        gl_listComposite.marginWidth = 0;
        gl_listComposite.marginHeight = 0;
        gl_listComposite.horizontalSpacing = 0;
        listComposite.setLayout(gl_listComposite);
        listComposite.setBackground(backColor);

        Composite listHeaderComposite = new Composite(listComposite, SWT.NONE);
        GridData gd_listHeaderComposite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_listHeaderComposite.heightHint = 16;
        listHeaderComposite.setLayoutData(gd_listHeaderComposite);
        GridLayout gl_listHeaderComposite = new GridLayout(3, false);
        gl_listHeaderComposite.verticalSpacing = 0;
        gl_listHeaderComposite.marginWidth = 0;
        gl_listHeaderComposite.marginHeight = 0;
        listHeaderComposite.setLayout(gl_listHeaderComposite);
        listHeaderComposite.setBackground(backColor);

        Label lblFileListIcon = new Label(listHeaderComposite, SWT.NONE);
        lblFileListIcon
                .setImage(SWTResourceManager.getImage(FilePreviewNewDialog.class, "/images_toolbar/preview-file-list-icon16.png"));
        lblFileListIcon.setBackground(backColor);
        lblFileListIcon.setForeground(frontColor);

        Label lblFileList = new Label(listHeaderComposite, SWT.NONE);
        lblFileList.setText("File list");
        lblFileList.setBackground(backColor);
        lblFileList.setForeground(frontColor);

        Label lblExitList = new Label(listHeaderComposite, SWT.NONE);
        lblExitList.setBackground(backColor);
        lblExitList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                showFileListPanel();
            }
        });
        lblExitList.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
        lblExitList.setImage(SWTResourceManager.getImage(FilePreviewNewDialog.class, "/images_toolbar/actions-close.png"));

        // Filled lazily by setupTable when the file list panel is first shown.
        table = new Table(listComposite, SWT.FULL_SELECTION);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        table.setBackground(backColor);
        table.setForeground(frontColor);

        table.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {

                int index = table.getSelectionIndex();
                // The table index is shifted by one into fileList, matching a list whose first
                // entry is the "[..]" entry that setupTable leaves out.
                selectedObject = fileList.get(index + 1);
                // A pending edit is dropped so the new file is shown as stored on disk.
                if (editedImage != null) {
                    editedImage.dispose();
                    editedImage = null;
                }
                previewItem(selectedObject, isFullScreen, false);

            }
        });
        // Keeps the single name column 20 pixels narrower than the table as it resizes.
        table.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                tc1.setWidth(table.getBounds().width - 20);
            }
        });

        // Starting weights before sashControlChange recomputes them from the real width.
        sashForm.setWeights(new int[]{1, 3, 1});

        // The bottom bar is collapsed to zero height in full-screen mode and scaled by DPI_SCALE
        // otherwise.
        bottomComposite = new Composite(shell, SWT.NONE);
        GridData gd_bottomComposite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        if (fullScreen) {
            gd_bottomComposite.heightHint = 0;
        } else {
            gd_bottomComposite.heightHint = (int) (32 * DPI_SCALE);
        }

        bottomComposite.setLayoutData(gd_bottomComposite);
        bottomComposite.setBackground(backColor);

        GridLayout gl_bottomComposite = new GridLayout(3, false);
        gl_bottomComposite.verticalSpacing = 0;
        gl_bottomComposite.marginWidth = 0;
        gl_bottomComposite.marginHeight = 0;
        gl_bottomComposite.horizontalSpacing = 0;
        bottomComposite.setLayout(gl_bottomComposite);

        // Seven columns: the first row holds the file icon and the caption spanning six, the
        // second row bookmark, label, stars, label, calendar icon, time and zoom.
        Composite infoComposite_1 = new Composite(bottomComposite, SWT.NONE);
        gl_infoComposite_1 = new GridLayout(7, false);
        gl_infoComposite_1.verticalSpacing = 0;
        gl_infoComposite_1.marginWidth = 0;
        gl_infoComposite_1.marginHeight = 0;
        gl_infoComposite_1.horizontalSpacing = 0;
        infoComposite_1.setLayout(gl_infoComposite_1);

        gd_infoComposite_1 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_infoComposite_1.heightHint = (int) (32 * DPI_SCALE);
        // Starting width only; alignToolbar replaces it with the shell width minus the 320-pixel
        // button area.
        gd_infoComposite_1.widthHint = 1000;
        infoComposite_1.setLayoutData(gd_infoComposite_1);
        infoComposite_1.setBackground(backColor);

        lblInfoBarIcon = new Label(infoComposite_1, SWT.NONE);
        GridData gd_lblInfoBarIcon = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_lblInfoBarIcon.widthHint = 16;
        lblInfoBarIcon.setLayoutData(gd_lblInfoBarIcon);
        lblInfoBarIcon.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images/icons-folder-open-icon16.png"));
        lblInfoBarIcon.setBackground(backColor);
        lblInfoBarIcon.setForeground(frontColor);

        lblInfoBar = new Label(infoComposite_1, SWT.NONE);
        lblInfoBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 6, 1));
        lblInfoBar.setText("File info");
        lblInfoBar.setBackground(backColor);
        lblInfoBar.setForeground(frontColor);

        // Bookmark widget whose selected star (1 or 0) is written back by saveMetadata and toggled
        // by the b or Ctrl key.
        compositeBookmark = new BookmarkContainer(infoComposite_1, SWT.NONE, true);
        compositeBookmark.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));

        Label lblNewLabel = new Label(infoComposite_1, SWT.NONE);
        lblNewLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        lblNewLabel.setText(" Bookmarked   ");
        lblNewLabel.setBackground(backColor);
        lblNewLabel.setForeground(frontColor);

        // Rating widget; its selected star count is saved as the mark and set by the numeric keys.
        StarsContainer starsContainer = new StarsContainer(infoComposite_1, SWT.NONE, true);
        starsContainer.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        compositeMark = starsContainer;
        compositeMark.setBackground(backColor);;
        compositeMark.setForeground(frontColor);

        Label lblRatingIcon = new Label(infoComposite_1, SWT.NONE);
        lblRatingIcon.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        lblRatingIcon.setText(" Rating   ");
        lblRatingIcon.setBackground(backColor);
        lblRatingIcon.setForeground(frontColor);

        Label lblCalendarIcon = new Label(infoComposite_1, SWT.NONE);
        lblCalendarIcon
                .setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/toolbar-calendar.png"));
        lblCalendarIcon.setBackground(backColor);
        lblCalendarIcon.setForeground(frontColor);

        lblFileTime = new Label(infoComposite_1, SWT.NONE);
        lblFileTime.setText(" File time");
        GridData gd_labelTime = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
        gd_labelTime.widthHint = 100;
        lblFileTime.setLayoutData(gd_labelTime);
        lblFileTime.setBackground(backColor);
        lblFileTime.setForeground(frontColor);

        lblZoom = new Label(infoComposite_1, SWT.NONE);
        lblZoom.setText(" Zoom  ");
        GridData gd_labelZoom = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
        gd_labelZoom.widthHint = 100;
        lblZoom.setLayoutData(gd_labelZoom);
        lblZoom.setBackground(backColor);
        lblZoom.setForeground(frontColor);

        // Fixed 320-pixel row of icon labels; the labels act as buttons through mouse-down
        // listeners.
        Composite buttonsComposite = new Composite(bottomComposite, SWT.NONE);
        RowLayout rl_buttonsComposite = new RowLayout(SWT.HORIZONTAL);
        rl_buttonsComposite.pack = false;
        rl_buttonsComposite.spacing = 0;
        rl_buttonsComposite.marginTop = 5;
        rl_buttonsComposite.marginRight = 0;
        rl_buttonsComposite.marginLeft = 0;
        rl_buttonsComposite.marginBottom = 0;
        buttonsComposite.setLayout(rl_buttonsComposite);
        gd_buttonsComposite = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gd_buttonsComposite.widthHint = 320;
        gd_buttonsComposite.minimumWidth = 320;
        gd_buttonsComposite.heightHint = 32;
        buttonsComposite.setLayoutData(gd_buttonsComposite);
        buttonsComposite.setBackground(backColor);

        Label lblPrev = new Label(buttonsComposite, SWT.WRAP);
        lblPrev.setToolTipText("Previous");
        lblPrev.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-left-icon24.png"));
        lblPrev.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        lblPrev.setBackground(backColor);

        Label lblNext = new Label(buttonsComposite, SWT.NONE);
        lblNext.setToolTipText("Next");
        lblNext.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-right-icon24.png"));
        lblNext.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        lblNext.setBackground(backColor);

        Label lblZoomIn = new Label(buttonsComposite, SWT.NONE);
        lblZoomIn.setToolTipText("Zoom In");
        lblZoomIn.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-zoomin-icon24.png"));
        lblZoomIn.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        lblZoomIn.setBackground(backColor);

        Label lblZoomOut = new Label(buttonsComposite, SWT.NONE);
        lblZoomOut.setToolTipText("Zoom Out");
        lblZoomOut.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-zoomout-icon24.png"));
        lblZoomOut.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        lblZoomOut.setBackground(backColor);

        Label lblDoResize = new Label(buttonsComposite, SWT.NONE);
        lblDoResize.setToolTipText("Resize");
        lblDoResize.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-scale-icon24.png"));
        lblDoResize.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        lblDoResize.setBackground(backColor);

        Label lblDoSave = new Label(buttonsComposite, SWT.NONE);
        lblDoSave.setToolTipText("Meta data");
        lblDoSave.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-easytag-icon24.png"));
        lblDoSave.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        lblDoSave.setBackground(backColor);
        lblDoSave.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                openMetaDataDialog();
            }
        });

        Label lblDoDelete = new Label(buttonsComposite, SWT.NONE);
        lblDoDelete.setToolTipText("Delete");
        lblDoDelete.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-remove-icon24.png"));
        lblDoDelete.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        lblDoDelete.setBackground(backColor);
        lblDoDelete.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                deleteImage();
            }
        });

        Label lblSlideShow = new Label(buttonsComposite, SWT.NONE);
        lblSlideShow.setToolTipText("Full screen");
        lblSlideShow.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-slides-icon24.png"));
        lblSlideShow.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        lblSlideShow.setBackground(backColor);

        // Opens a second, full-screen preview on the same list starting at the current file,
        // passing the current play state so it can continue the slide show, and stops this
        // dialog's own playback. open() blocks until that dialog is closed.
        lblSlideShow.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                FilePreviewNewDialog fpnd = new FilePreviewNewDialog(shell, 2, fileList,
                        selectedObject, true, play, parent);
                play = false;
                changePlayIcon(play);

                fpnd.open();
            }
        });

        lblPlay = new Label(buttonsComposite, SWT.NONE);
        lblPlay.setToolTipText("Play files");
        lblPlay.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-play-icon24.png"));
        lblPlay.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        lblPlay.setBackground(backColor);
        lblPlay.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                playSlideShow();
            }
        });

        Label lblSettings = new Label(buttonsComposite, SWT.NONE);
        lblSettings.setToolTipText("Settings");
        lblSettings.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-settings-icon24.png"));
        lblSettings.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        lblSettings.setBackground(backColor);

        Label lblShowFileList = new Label(buttonsComposite, SWT.NONE);
        lblShowFileList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {

                showFileListPanel();

            }
        });
        lblShowFileList.setToolTipText("Show file list");
        lblShowFileList
                .setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-file-list-icon24.png"));
        lblShowFileList.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        lblShowFileList.setBackground(backColor);

        Label lblPhotoEdit = new Label(buttonsComposite, SWT.NONE);
        lblPhotoEdit.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                showPhotoEditPanel();
            }
        });
        lblPhotoEdit.setToolTipText("Edit photo");
        lblPhotoEdit.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-photo-edit-icon24.png"));
        lblPhotoEdit.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        lblPhotoEdit.setBackground(backColor);

        // After the settings dialog returns OK, the stored colors are re-read; the background goes
        // to the image label, first info row, caption and toolbar labels, and the foreground only
        // to the caption.
        lblSettings.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                PreviewSettingsDialog psd = new PreviewSettingsDialog(shell, SWT.TITLE);
                Object result = psd.open();

                if (result != null && (Integer) result == SWT.OK) {

                    int[] back = FileFreakConfigurer.getInstance().configParamDb.previewBackgroundColor;

                    Color backColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);
                    if (back != null && back.length == 3 && back[0] != -1) {
                        backColor = SWTResourceManager.getColor(back[0], back[1], back[2]);
                    }

                    lblImagePreview.setBackground(backColor);
                    infoComposite_1.setBackground(backColor);
                    lblInfoBar.setBackground(backColor);
                    buttonsComposite.setBackground(backColor);
                    lblSettings.setBackground(backColor);
                    lblSlideShow.setBackground(backColor);
                    lblDoSave.setBackground(backColor);
                    lblDoDelete.setBackground(backColor);
                    lblDoResize.setBackground(backColor);
                    lblZoomOut.setBackground(backColor);
                    lblZoomIn.setBackground(backColor);
                    lblNext.setBackground(backColor);
                    lblPrev.setBackground(backColor);

                    Color frontColor = SWTResourceManager.getColor(SWT.COLOR_WHITE);
                    int[] front = FileFreakConfigurer.getInstance().configParamDb.previewForegroundColor;

                    if (front != null && front.length == 3 && front[0] != -1) {
                        frontColor = SWTResourceManager.getColor(front[0], front[1], front[2]);
                    }

                    lblInfoBar.setForeground(frontColor);
                }
            }
        });

        // Switches between fitted and natural-size display of the current image.
        lblDoResize.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                previewItem(selectedObject, !isFullScreen, false);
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

        lblZoomIn.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                // Zoom in is taken only while below 300 percent, so starting from a multiple of 10
                // it stops at 300.
                if (zoomScale < 300D) {
                    zoomScale = zoomScale + 10D;
                    zoom();
                }
            }
        });

        lblZoomOut.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseDown(MouseEvent e) {
                if (zoomScale > 10) {
                    zoomScale = zoomScale - 10D;
                    zoom();
                }
            }
        });

        // Two columns: tag icon and tag text, then category icon and category text, both filled by
        // readMetadata.
        Composite infoComposite_2 = new Composite(bottomComposite, SWT.NONE);
        gl_infoComposite_2 = new GridLayout(2, false);
        gl_infoComposite_2.verticalSpacing = 0;
        gl_infoComposite_2.marginWidth = 0;
        gl_infoComposite_2.marginHeight = 0;
        gl_infoComposite_2.horizontalSpacing = 0;
        infoComposite_2.setLayout(gl_infoComposite_2);

        gd_infoComposite_2 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_infoComposite_2.heightHint = 32;
        gd_infoComposite_2.widthHint = 1000;
        infoComposite_2.setLayoutData(gd_infoComposite_2);
        infoComposite_2.setBackground(backColor);

        Label lblTagsIcon = new Label(infoComposite_2, SWT.NONE);
        lblTagsIcon.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images/icons-tag-icon.png"));
        lblTagsIcon.setBackground(backColor);
        lblTagsIcon.setForeground(frontColor);

        lblTags = new Label(infoComposite_2, SWT.NONE);
        GridData gd_labelTag = new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1);
        gd_labelTag.widthHint = 500;
        lblTags.setLayoutData(gd_labelTag);
        lblTags.setBackground(backColor);
        lblTags.setForeground(frontColor);

        Label lblCategoriesIcon = new Label(infoComposite_2, SWT.NONE);
        lblCategoriesIcon
                .setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolicon_categories.png"));
        lblCategoriesIcon.setBackground(backColor);
        lblCategoriesIcon.setForeground(frontColor);

        lblCategories = new Label(infoComposite_2, SWT.NONE);
        GridData gd_labelCategories = new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1);
        gd_labelCategories.widthHint = 500;
        lblCategories.setLayoutData(gd_labelCategories);
        lblCategories.setBackground(backColor);
        lblCategories.setForeground(frontColor);

        // Both side panels start hidden; showPhotoEditPanel and showFileListPanel toggle them.
        editComposite.setVisible(false);
        listComposite.setVisible(false);

        // A dialog opened with play set starts stepping through files immediately.
        if (play) {
            SlideShowThread sst = new SlideShowThread();
            sst.start();
        }
        // Focus on the shell lets the activation listener attach the key filter.
        shell.setFocus();

    }

    /**
     * Called by the edit panel with the edited image; previewItem then takes the editedImage
     * branch, fitted or natural size as before. The image stays owned by this dialog until
     * navigation or a table selection disposes it.
     */
    public void setImageUpdate(Image image) {
        editedImage = image;
        previewItem(selectedObject, isFullScreen, false);

        if (!switchComposite.isDisposed())
            switchComposite.layout();
    }

    /**
     * Sets sash weights in thousandths so each side panel gets about rightWidth pixels (ten more
     * when the sash is under 1000 wide). Example: width 1150 gives 230/1150 = 0.2, so both side
     * weights are 200 and the middle is 600 with both panels shown, or 800 with one.
     */
    private void sashControlChange() {
        int width = sashForm.getClientArea().width;

        int tempRightWidth = rightWidth;
        if (width < 1000)
            tempRightWidth = tempRightWidth + 10;

        int[] weights = sashForm.getWeights();
        double perChange = (double) tempRightWidth / width;
        weights[0] = (int) (perChange * 1000);
        weights[2] = (int) (perChange * 1000);
        if (showFileList && showPhotoEdit)
            weights[1] = 1000 - (weights[0] + weights[2]);
        // only file list show
        else if (showFileList)
            weights[1] = 1000 - weights[2];
        else
            weights[1] = 1000 - weights[0];
        // Remembers the middle weight.
        oldWeight = weights[1];

        // Guards against a zero width: 240/0 is infinity, which casts to the largest int, making
        // the middle weight negative, so nothing is set.
        if (weights[0] > 0 && weights[1] > 0)
            sashForm.setWeights(weights);
    }

    /**
     * Hit-tests the stored face boxes at a label position. On a hit it opens a tag dialog
     * prefilled with the face's label; if the user confirms a different tag, it updates the face
     * JSON and the entity's tags, adds the face to the global tagged list, redraws and uploads the
     * label on the executor. Returns true for any hit, false on a miss, without metadata, or on an
     * exception such as missing face JSON.
     */
    private boolean findObject(int x, int y) {

        try {
            if (currentMetaFile != null) {
                String jsonObject = currentMetaFile.getFaceDetection();
                Type listType = new TypeToken<ArrayList<LestImageFace>>() {
                }.getType();
                List<LestImageFace> dataObjectsTemp = gson.fromJson(jsonObject, listType);

                for (LestImageFace lif : dataObjectsTemp) {

                    double zoomFactor = zoomScale / 100D;

                    // Same mapping as the paint listener; e.g. a face from x 100 to 300 at zoom 50
                    // with xDiff 20 covers label x 70 to 170.
                    int x1 = (int) ((lif.x1) * zoomFactor) + xDiff;
                    int y1 = (int) ((lif.y1) * zoomFactor) + yDiff;
                    int x2 = (int) ((lif.x2) * zoomFactor) + xDiff;
                    int y2 = (int) ((lif.y2) * zoomFactor) + yDiff;

                    if (x1 < x && y1 < y && x2 > x && y2 > y) {
                        FileActionNewFolderDialog fan = new FileActionNewFolderDialog(shell, 292,
                                lif.label != null ? lif.label : "", "Add tag");

                        if ((Integer) fan.open() == SWT.OK) {
                            String tag = fan.folderName;
                            if (!tag.equals(lif.label)) {
                                lif.label = tag;

                                // The list is serialized after the label changed, so the stored
                                // JSON carries the new tag.
                                String dObj = gson.toJson(dataObjectsTemp);
                                FileFreakConfigurer.getInstance().tagedFaces.add(lif);
                                FileFreakConfigurer.getInstance().saveTagedFaces();

                                currentMetaFile.setFaceDetection(dObj);
                                currentMetaFile.addTag(tag);
                                // The entity is written before the redraw so the next paint, which
                                // reads currentMetaFile, shows the new label.
                                LestEntityDb.getInstance().updateEntity(currentMetaFile);
                                updateImageLabel();

                                executor.submit(() -> {
                                    try {

                                        lif.label = tag;
                                        String lifJson = gson.toJson(lif);

                                        LestRestClient.getInstance().putLabel(lifJson);
                                    } catch (Exception err) {
                                        LestLogger.getInstance().writeLog(err);
                                    }
                                });
                                return true;

                            }

                        }
                        // A hit returns true even when the dialog was cancelled or the tag
                        // unchanged, so the press does not start a pan.
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err.getMessage());
            return false;
        }
    }

    /**
     * Builds the single-column table once, with one row per list entry except those whose name
     * contains "[..]", each with the file's icon. Rows therefore sit one position before their
     * fileList index when that entry is first, which the selection handler and cacheNextItem
     * account for.
     */
    private void setupTable() {
        try {
            if (!tableInit) {
                tc1 = new TableColumn(table, SWT.LEFT);
                tc1.setResizable(true);
                tc1.setText("Name");
                tc1.setWidth(195);

                if (fileList != null)
                    for (LestFileAdapter lfa : fileList) {

                        if (lfa.getName().indexOf("[..]") != -1)
                            continue;

                        TableItem item1 = new TableItem(table, SWT.NONE);
                        item1.setText(new String[]{lfa.getName2()});

                        Image image = LestImageHelper.getInstance().getImage(lfa);
                        item1.setImage(0, image);
                    }

                tableInit = true;
            }

        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * The table is filled before the panel first appears. The re-preview is deferred through
     * asyncExec so it runs after the sash has given the preview area its new width.
     */
    public void showFileListPanel() {
        setupTable();
        showFileList = !showFileList;
        listComposite.setVisible(showFileList);
        if (!initMode) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    previewItem(selectedObject, isFullScreen, false);
                }
            });

        }
        sashControlChange();
        sashForm.layout();
    }

    /**
     * Same toggle pattern as the file list: the visibility flag drives sashControlChange, and
     * after startup the image is re-fitted once the layout has settled.
     */
    public void showPhotoEditPanel() {
        showPhotoEdit = !showPhotoEdit;
        editComposite.setVisible(showPhotoEdit);
        if (!initMode) {

            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    previewItem(selectedObject, isFullScreen, false);
                    sashForm.layout();
                }
            });

        }

        sashControlChange();
    }

    /**
     * Opens the metadata dialog for the current file only; on OK the stars, tags and categories
     * are reloaded and the parent view gets the saved entities. Focus returns to the shell so
     * keyboard navigation keeps working.
     */
    private void openMetaDataDialog() {
        ArrayList<LestFileAdapter> files = new ArrayList<LestFileAdapter>();
        files.add(selectedObject);
        MetadataDialog mtd = new MetadataDialog(shell, 2, files);
        if ((Integer) mtd.open() == SWT.OK) {
            readMetadata();

            if (parent != null) {
                parent.updateItemsView(mtd.savedList);
            }

        }
        shell.setFocus();

    }

    /**
     * Rescales from the source image at each step, either the edited image or the rotated file
     * image, so the result depends only on zoomScale; e.g. a 4000x3000 photo at 30 percent becomes
     * 1200x900 and the scroll minimum grows to match.
     */
    private void zoom() {

        try {

            if (selectedObject.getType() == "Image") {
                stackLayout.topControl = imageComposite;
                Image showImage = null;

                if (editedImage != null) {
                    showImage = resizeScale(editedImage, zoomScale);
                } else {
                    // The freshly loaded source is disposed right after scaling; only the scaled
                    // copy is kept.
                    Image tempImage = LestPreviewUtils.getInstance().getImageRotated(selectedObject.getPath());
                    showImage = resizeScale(tempImage, zoomScale);

                    if (tempImage != null)
                        tempImage.dispose();
                }
                if (showImage != null) {

                    int x = showImage.getImageData().width;
                    int y = showImage.getImageData().height;

                    scrolledComposite.setMinWidth(x);
                    scrolledComposite.setMinHeight(y);

                    scrolledComposite.layout();

                    lblImagePreview.setImage(showImage);

                    // The zoomed image is cached under path, size and the "zoom" suffix, and a
                    // previous image with the same key is disposed when replaced.
                    String key = selectedObject.getPath() + x + y + "zoom";

                    Image oldZoomImage = previewImages.put(key, showImage);
                    if (oldZoomImage != null && oldZoomImage != showImage && !oldZoomImage.isDisposed())
                        oldZoomImage.dispose();

                    System.gc();
                }
            }

            switchComposite.layout();

        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        } finally {
            // Runs even after an exception so the zoom label always shows the current percentage,
            // rounded.
            lblZoom.setText(" " + Math.round(zoomScale) + "%");
        }
    }

    /**
     * Creates the Edge-based browser on first use and reuses it afterwards. If creation throws,
     * null is returned and the caller's next call on it throws, which previewItem catches and
     * logs.
     */
    private Browser getBrowser() {
        if (browser == null) {
            try {
                browser = new Browser(browserComposite, SWT.EDGE);
                browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
                browser.setLayout(new FillLayout(SWT.HORIZONTAL));
                browserComposite.layout();
            } catch (Exception err) {
                LestLogger.getInstance().writeLog(err);
            }
        }

        // Set on every request so previewItem knows document content is showing and blanks it when
        // moving on.
        prevBrowser = true;

        return browser;
    }

    /**
     * Disposes and removes only the first cached image whose key contains the path.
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
     * Gives both info rows the shell width minus the fixed 320-pixel button row; e.g. a 1200-pixel
     * shell makes them 880 wide. Widths of 320 or less leave the layout unchanged.
     */
    private void alignToolbar(int width) {

        int infoWidth = width - 320;
        if (infoWidth > 0) {
            gd_buttonsComposite.widthHint = 320;
            gd_infoComposite_1.widthHint = infoWidth;
            gd_infoComposite_2.widthHint = infoWidth;
            bottomComposite.layout();
        }
    }

    /**
     * Counts deferred resize callbacks until the second one sets openedFinish.
     */
    int countLoad = 0;

    /**
     * Shows one list entry: chooses a page of the stack by type or extension, fills the caption,
     * then updates icon, time, metadata widgets, the edit panel and the prefetch. fullSize picks
     * natural size over fitting for images; direct forces MP3 and browser videos to reload even
     * when the same file is shown.
     */
    private void previewItem(LestFileAdapter selItem, boolean fullSize, boolean direct) {
        try {

            blocked = true;

            if (openedFinish) {
                // Bookmark and rating widgets still hold the previous file's values here, so they
                // are saved before readMetadata reloads them for the new file.
                saveMetadata();

                // Compares currentFile with selectedObject, so a new file replaces the old
                // document with a black page even if the new one is not shown in the browser.
                if (currentFile != null && !currentFile.getPath().equals(selectedObject.getPath()) && browser != null && prevBrowser) {
                    // hide prev pdf
                    browser.setText("<html><body style=\"background-color:black;\"></body></html>");
                    prevBrowser = false;
                }
            }

            int imgWidth = 0;

            if (selItem.getType().equals("Image")) {

                boolean cached = false;

                isFullScreen = fullSize;
                stackLayout.topControl = imageComposite;

                Image showImage = null;
                String showText = null;

                int x = 0;
                int y = 0;
                Image tempImage = null;

                // Target size: the natural size of the edited or file image at full size,
                // otherwise the current size of the image area.
                if (fullSize) {
                    if (editedImage != null) {
                        x = editedImage.getImageData().width;
                        y = editedImage.getImageData().height;
                    } else {
                        if (tempImage == null)
                            tempImage = LestPreviewUtils.getInstance().getImageRotated(selItem.getPath());

                        x = tempImage.getImageData().width;
                        y = tempImage.getImageData().height;
                    }

                } else {
                    x = imageComposite.getSize().x;
                    y = imageComposite.getSize().y;
                }

                // Cache key is path, width and height concatenated; e.g. "/p/a.jpg" fitted into
                // 800x600 becomes "/p/a.jpg800600".
                String key = selItem.getPath() + x + y;

                if (editedImage != null) {

                    // Edited images are never cached; at full size they are shown directly at 100
                    // percent, otherwise fitted and shown at the fit percentage.
                    if (fullSize) {
                        showImage = editedImage;
                        zoomScale = 100D;
                    } else {
                        showImage = resize(editedImage, x, y);
                        zoomScale = tempScale;
                    }

                    showText = selItem.getName() + " EDITED   [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]   ["
                            + editedImage.getImageData().width + " x " + editedImage.getImageData().height + "]";

                    imgWidth = editedImage.getImageData().width;

                }

                else if (previewImages.containsKey(key)) {
                    // A cached entry restores image, caption, natural width and, if known, the
                    // zoom it was made at, without reading the file.
                    showImage = previewImages.get(key);
                    showText = previewCaption.get(key);
                    imgWidth = previewWidth.get(key);

                    if (previewScale.containsKey(key)) {

                        zoomScale = previewScale.get(key);
                    }

                    // The centering offsets are taken from the cached fitted image, as resize()
                    // would have set them; the prefetch keeps those of the shown image.
                    if (!fullSize) {
                        xDiff = (x - showImage.getBounds().width) / 2;
                        yDiff = (y - showImage.getBounds().height) / 2;
                    }

                    cached = true;

                } else {

                    // On a miss the file is read with its rotation applied; the full-size path may
                    // already have loaded it above.
                    if (tempImage == null)
                        tempImage = LestPreviewUtils.getInstance().getImageRotated(selItem.getPath());

                    if (fullSize) {
                        showImage = tempImage;
                        zoomScale = 100D;
                    } else {
                        showImage = resize(tempImage, x, y);
                        zoomScale = tempScale;
                    }

                    showText = selItem.getName() + "   [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]   ["
                            + tempImage.getImageData().width + " x " + tempImage.getImageData().height + "]";

                    imgWidth = tempImage.getImageData().width;
                }

                // The loaded source is disposed when a fitted copy was made or when a cache hit
                // made it unneeded; an uncached full-size image is the shown image and is kept.
                if ((!fullSize && tempImage != null) || (tempImage != null && cached))
                    tempImage.dispose();

                lblImagePreview.setImage(showImage);

                // For a fitted image the minimum equals the view, so no scrollbars appear; at full
                // size it equals the image, so large images scroll.
                scrolledComposite.setMinWidth(x);
                scrolledComposite.setMinHeight(y);

                scrolledComposite.layout();

                lblInfoBar.setText(" " + showText);

                if (editedImage == null) {

                    // Only fitted images go into the cache; a full-size image replaces
                    // prevFullImage and the previous one is disposed, unless the shown image came
                    // from the cache.
                    if (!fullSize && !previewImages.containsKey(key)) {
                        previewImages.put(key, showImage);
                        previewCaption.put(key, showText);
                        previewWidth.put(key, imgWidth);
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

                    // Face labels are requested only for unedited images, in the background.
                    getAiLabels(selItem.getPath());
                }

                shell.setFocus();

            } else if (selItem.getExtension().toUpperCase().equals("PDF")) {
                // The PDF is reloaded only when the file changed, so resize events do not restart
                // the document; its caption with the page count is cached under the bare path.
                if (currentFile == null || !currentFile.getPath().equals(selectedObject.getPath())) {
                    stackLayout.topControl = browserComposite;

                    getBrowser().setUrl("file:///" + selItem.getPath().replace("\\", "/").replace(" ", "%20"));

                    String showText = null;

                    if (previewImages.containsKey(selItem.getPath())) {
                        showText = previewCaption.get(selItem.getPath());
                    } else {
                        noPages = new int[] { LestPreviewUtils.getInstance().getPdfPageCount(selItem.getPath()) };
                        showText = selItem.getName() + "    [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]   ["
                                + noPages[0] + " pages]";

                    }

                    lblInfoBar.setText(" " + showText);

                    if (!previewImages.containsKey(selItem.getPath())) {
                        previewCaption.put(selItem.getPath(), showText);
                    }
                }

            } else if (selItem.getExtension().toUpperCase().equals("MP3")) {
                // Same reload rule as PDFs, plus direct, which playSlideShow uses to restart
                // playback of the current file.
                if (currentFile == null || !currentFile.getPath().equals(selectedObject.getPath()) || direct) {
                    stackLayout.topControl = browserComposite;
                    getBrowser().setUrl("file:///" + selItem.getPath().replace("\\", "/").replace(" ", "%20"));

                    String showText = null;
                    if (previewImages.containsKey(selItem.getPath())) {
                        showText = previewCaption.get(selItem.getPath());
                    } else {
                        showText = selItem.getName() + "    [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]";
                    }

                    lblInfoBar.setText(" " + showText);

                    if (!previewImages.containsKey(selItem.getPath())) {
                        previewCaption.put(selItem.getPath(), showText);
                    }
                }

            } else if (selItem.getExtension().toUpperCase().equals("HTML")
                    || selItem.getExtension().toUpperCase().equals("XML")) {
                // HTML and XML files are handed to the browser by file URL; backslashes become
                // slashes and spaces become %20.
                if (currentFile == null || !currentFile.getPath().equals(selectedObject.getPath())) {
                    stackLayout.topControl = browserComposite;
                    getBrowser().setUrl("file:///" + selItem.getPath().replace("\\", "/").replace(" ", "%20"));

                    String showText = null;
                    if (previewImages.containsKey(selItem.getPath())) {
                        showText = previewCaption.get(selItem.getPath());
                    } else {
                        showText = selItem.getName() + "    [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]";
                    }

                    lblInfoBar.setText(" " + showText);

                    if (!previewImages.containsKey(selItem.getPath())) {
                        previewCaption.put(selItem.getPath(), showText);
                    }
                }
            } else if (selItem.getType().equals("Video")) {

                // These three video formats play in the browser; any other video shows a still
                // frame fitted into the image area.
                if (selItem.getExtension().toUpperCase().equals("MP4")
                        || selItem.getExtension().toUpperCase().equals("WEBM")
                        || selItem.getExtension().toUpperCase().equals("OGG")) {
                    if (currentFile == null || !currentFile.getPath().equals(selectedObject.getPath()) || direct) {
                        stackLayout.topControl = browserComposite;
                        getBrowser().setUrl("file:///" + selItem.getPath().replace("\\", "/").replace(" ", "%20"));

                        String showText = null;
                        if (previewImages.containsKey(selItem.getPath())) {
                            showText = previewCaption.get(selItem.getPath());
                        } else {
                            showText = selItem.getName() + "    [" + getSizeFormated(selItem.getSize(), selItem.isDirectory())
                                    + "] ";
                        }

                        lblInfoBar.setText(" " + showText);

                        if (!previewImages.containsKey(selItem.getPath())) {
                            previewCaption.put(selItem.getPath(), showText);
                        }
                    }
                } else {
                    stackLayout.topControl = imageComposite;

                    Image showImage = null;
                    String showText = null;

                    if (previewImages.containsKey(selItem.getPath())) {
                        showImage = previewImages.get(selItem.getPath());
                        showText = previewCaption.get(selItem.getPath());
                    } else {

                        // A frame from the video is fitted into the view and the frame itself
                        // disposed; if none is available the gallery icon is shown instead. The
                        // result is cached under the bare path.
                        Image videoImage = LestPreviewUtils.getInstance().getImageForVideo(selItem.getPath());
                        int x = imageComposite.getSize().x;
                        int y = imageComposite.getSize().y;

                        if (videoImage != null) {
                            showImage = resize(videoImage, x, y);

                            videoImage.dispose();
                            System.gc();
                        } else {
                            showImage = LestImageHelper.getInstance().getImageForGallery(selItem);
                        }

                        showText = selItem.getName() + "    [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]";

                    }

                    lblImagePreview.setImage(showImage);
                    lblInfoBar.setText(" " + showText);

                    if (!previewImages.containsKey(selItem.getPath())) {
                        previewImages.put(selItem.getPath(), showImage);
                        previewCaption.put(selItem.getPath(), showText);
                    }
                }
            } else if (selItem.getType().equals("Source Code")) { // for source
                                                                  // code
                // viewer

                stackLayout.topControl = textComposite;
                // Source files are read whole, line by line, with the platform line separator
                // rejoining them, and shown with the keywords for their extension; the reader is
                // closed even if reading fails.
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

                String showText = selItem.getName() + "    [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]";

                lblInfoBar.setText(" " + showText);
                sourceViewer.setKeywords(keywords);
                sourceViewer.setText(text);
                textComposite.layout();

            } else if (!selItem.getType().equals("Documents") && !selItem.getExtension().equals("")) {

                // Files with an extension that are not documents get their gallery icon at natural
                // size, with the scroll minimum set to the icon size.
                stackLayout.topControl = imageComposite;

                Image itemImage = LestImageHelper.getInstance().getImageForGallery(selItem);
                scrolledComposite.setMinWidth(itemImage.getImageData().width);
                scrolledComposite.setMinHeight(itemImage.getImageData().height);

                scrolledComposite.layout();

                lblImagePreview.setImage(itemImage);
                lblInfoBar.setText(" " + selItem.getName() + "    [" + getSizeFormated(selItem.getSize(), selItem.isDirectory())
                        + "]");

            } else { // for other documents

                // Everything left, documents and files without an extension, is read as plain text
                // into the viewer without changing its keywords.
                stackLayout.topControl = textComposite;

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

                String showText = selItem.getName() + "    [" + getSizeFormated(selItem.getSize(), selItem.isDirectory()) + "]";

                lblInfoBar.setText(" " + showText);
                sourceViewer.setText(text);
                textComposite.layout();

            }

            // Steps shared by every type: file icon, change time as yyyy-MM-dd HH:mm and the
            // metadata widgets.
            lblInfoBarIcon.setImage(LestImageHelper.getInstance().getImage(selItem));
            lblFileTime.setText(" " + simpleDateFormat.format(selItem.getChanged()));

            readMetadata();
            // Recorded after the preview so the next call can tell whether the file changed.
            currentFile = selectedObject;
            // A stack layout only shows the new topControl after layout is called.
            switchComposite.layout();

            // Prefetches the following entry after this call returns, because cacheNextItem posts
            // its work with asyncExec.
            cacheNextItem();

            // set selected file in editor
            if (editedImage == null) {
                // noPages holds the last page count read, which may come from the prefetch of a
                // following PDF.
                if (this.noPages.length > 0)
                    editDetailComponent.noPages = this.noPages[0];
                editDetailComponent.setCurrentFile(selItem, imgWidth);
            }
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        } finally {
            // Cleared even after an exception so closing and keyboard input are not left disabled.
            blocked = false;
            lblZoom.setText(" " + Math.round(zoomScale) + "%");
        }
    }

    /**
     * Fills in face data for the image at path. If stored detections exist, only faces without a
     * label are sent for recognition. Otherwise faces are detected and stored. Every label found
     * is added as a tag.
     */
    private void getAiLabels(String path) {

        if (FileFreakConfigurer.getInstance().configParamDb.enableFaceDetection) {
            // The whole lookup runs on the executor thread; widget updates go back to the UI
            // thread through updateImageLabel.
            executor.submit(() -> {
                try {

                    // get labels from face detection
                    Type listType = new TypeToken<ArrayList<LestImageFace>>() {
                    }.getType();
                    LestFileAdapterFull lfaf = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(path,
                            LestFileAdapterFull.class);

                    // Existing detections are kept, and only faces without a label are sent to the
                    // recognition service.
                    if (lfaf != null && lfaf.getFaceDetection() != null && !lfaf.getFaceDetection().isEmpty()) {
                        List<LestImageFace> dataObjectsTemp = gson.fromJson(lfaf.getFaceDetection(), listType);
                        boolean added = false;

                        for (LestImageFace lif : dataObjectsTemp) {
                            if (lif.label == null || lif.label.isEmpty()) {
                                String lifJson = gson.toJson(lif);

                                String newLabel = LestRestClient.getInstance().getLabel(lifJson);
                                if (newLabel != null && !newLabel.isEmpty()) {
                                    lif.label = newLabel;
                                    lfaf.addTag(newLabel);
                                    added = true;
                                }
                            }
                        }
                        // The entity is written only if at least one new label arrived.
                        if (added) {
                            String dataJson = gson.toJson(dataObjectsTemp);
                            lfaf.setFaceDetection(dataJson);
                            LestEntityDb.getInstance().updateEntity(lfaf);

                            // currentMetaFile is reloaded for the file selected now, which can
                            // differ from path if the user moved on while the request ran.
                            currentMetaFile = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(selectedObject.getPath(),
                                    LestFileAdapterFull.class);
                            updateImageLabel();
                        }
                    } else {
                        // add new labels, do face detection
                        String data = LestRestClient.getInstance().detectFace(path);

                        // A detection result is stored only if it parses to a non-empty list;
                        // labels already present in it become tags.
                        List<LestImageFace> dataObjectsTemp = gson.fromJson(data, listType);
                        if (dataObjectsTemp != null && dataObjectsTemp.size() > 0) {

                            if (lfaf != null) {
                                lfaf.setFaceDetection(data);

                                for (LestImageFace lif : dataObjectsTemp) {
                                    if (lif.label != null && !lif.label.isEmpty()) {
                                        lfaf.addTag(lif.label);
                                    }
                                }

                                LestEntityDb.getInstance().updateEntity(lfaf);

                                currentMetaFile = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(selectedObject.getPath(),
                                        LestFileAdapterFull.class);
                            } else {
                                // Without an existing record, a new entity is built from the file
                                // on disk and inserted.
                                lfaf = new LestFileAdapterFull(LestFile.getInstance().getLestFileForPath(Paths.get(path), true));
                                lfaf.setFaceDetection(data);

                                for (LestImageFace lif : dataObjectsTemp) {
                                    if (lif.label != null && !lif.label.isEmpty()) {
                                        lfaf.addTag(lif.label);
                                    }
                                }

                                LestEntityDb.getInstance().insertEntity(lfaf);

                                currentMetaFile = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(selectedObject.getPath(),
                                        LestFileAdapterFull.class);
                            }

                        }
                    }

                    // Redraws in every case, so boxes appear once detection data is stored.
                    updateImageLabel();

                } catch (Exception err) {
                    LestLogger.getInstance().writeLog(err);
                }

            });
        }

    }

    /**
     * Posts a redraw of the image label and a layout of the image area to the UI thread, so it can
     * be called from the executor.
     */
    private void updateImageLabel() {

        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    lblImagePreview.redraw();
                    imageComposite.layout();

                } catch (Exception err) {
                    LestLogger.getInstance().writeLog(err);
                }
            }
        });
    }

    /**
     * Writes the bookmark and rating widgets back for currentFile before the next file is shown.
     * An existing record is saved only when a value differs and is updated if it has an id, else
     * inserted; without a record one is created only when a bookmark or rating is set. In both
     * cases the parent view is notified and the list entry gets the saved values.
     */
    private void saveMetadata() {

        if (currentMetaFile != null) {

            if (currentMetaFile.getBookmark() != (compositeBookmark.getSelectedStar() == 1)
                    || currentMetaFile.getMark() != compositeMark.getSelectedStar()) {

                // if values was changed, update it
                if (compositeBookmark.getSelectedStar() == 1) {
                    currentMetaFile.setBookmark(true);
                } else {
                    currentMetaFile.setBookmark(false);
                }
                currentMetaFile.setMark(compositeMark.getSelectedStar());

                LestFileAdapterFull lfaf2 = null;
                if (currentMetaFile.getId() > 0) {
                    lfaf2 = (LestFileAdapterFull) LestEntityDb.getInstance().updateEntity(currentMetaFile);
                } else {
                    lfaf2 = (LestFileAdapterFull) LestEntityDb.getInstance().insertEntity(currentMetaFile);
                }

                List<LestFileAdapterFull> lfafList = new ArrayList<>();
                lfafList.add(lfaf2);
                parent.updateItemsView(lfafList);

                // Copying the stored values onto the list entry keeps later views of this entry in
                // step without reloading it.
                currentFile.setBookmark(lfaf2.getBookmark());
                currentFile.setMark(lfaf2.getMark());
                currentFile.setDescription(lfaf2.getDescription());
                currentFile.setTagList(lfaf2.getTagList());
                currentFile.setCategoryList(lfaf2.getCategoryList());
            }

        } else {
            // there is no meta data for current
            if (compositeBookmark.getSelectedStar() == 1 || compositeMark.getSelectedStar() > 0) {

                LestFileAdapterFull lfaf = new LestFileAdapterFull(currentFile);

                if (compositeBookmark.getSelectedStar() == 1) {
                    lfaf.setBookmark(true);
                } else {
                    lfaf.setBookmark(false);
                }
                lfaf.setMark(compositeMark.getSelectedStar());

                LestFileAdapterFull lfaf2 = (LestFileAdapterFull) LestEntityDb.getInstance().insertEntity(lfaf);

                List<LestFileAdapterFull> lfafList = new ArrayList<>();
                lfafList.add(lfaf2);
                parent.updateItemsView(lfafList);

                currentFile.setBookmark(lfaf.getBookmark());
                currentFile.setMark(lfaf.getMark());
                currentFile.setDescription(lfaf.getDescription());
                currentFile.setTagList(lfaf.getTagList());
                currentFile.setCategoryList(lfaf.getCategoryList());
            }

        }

    }

    /**
     * Loads the entity by the selected entry's code and fills the bookmark, rating, category and
     * tag widgets, each name followed by a space; without a record every widget is cleared.
     * currentMetaFile is set here and read by painting, hit-testing and saveMetadata.
     */
    private void readMetadata() {

        LestFileAdapterFull lfaCurrent = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(selectedObject.getCode(),
                LestFileAdapterFull.class);

        if (lfaCurrent != null) {

            if (lfaCurrent.getBookmark())
                compositeBookmark.setSelectedStar(1);
            else
                compositeBookmark.setSelectedStar(0);

            if (lfaCurrent.getMark() > 0)
                compositeMark.setSelectedStar(lfaCurrent.getMark());
            else
                compositeMark.setSelectedStar(0);

            lblCategories.setText(" ");
            StringBuilder sb = new StringBuilder();

            for (LestCategory lc : lfaCurrent.getCategoryList()) {
                sb.append(lc.getName());
                sb.append(" ");
            }
            lblCategories.setText(" " + sb.toString());

            lblTags.setText(" ");
            sb = new StringBuilder();
            for (String tag : lfaCurrent.getTagList()) {
                sb.append(tag);
                sb.append(" ");
            }
            lblTags.setText(" " + sb.toString());

            currentMetaFile = lfaCurrent;
        } else {
            compositeMark.setSelectedStar(0);
            compositeBookmark.setSelectedStar(0);
            lblCategories.setText(" ");
            lblTags.setText(" ");

            currentMetaFile = null;
        }

    }

    private void cacheNextItem() {
        try {

            // Runs later on the UI thread, so the current preview is shown first and the next
            // image is prepared while the user is viewing it.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    try {

                        int selection = 0;
                        LestFileAdapter nextObject = null;
                        for (int i = 0; i < fileList.size(); i++) {
                            LestFileAdapter lfa = fileList.get(i);
                            // The next entry exists only when the list has an element after the
                            // current one; the last entry gets no prefetch.
                            if (lfa.getPath().equals(selectedObject.getPath()) && fileList.size() >= i + 2) {
                                nextObject = fileList.get(i + 1);
                                // Table row for the current entry, one less than its list index,
                                // matching the row offset of setupTable.
                                selection = i - 1;
                                break;
                            }
                        }
                        if (nextObject != null) {

                            if (showFileList) {
                                if (prevItem != null) {
                                    prevItem.setBackground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
                                }
                                prevItem = table.getItem(selection);
                                prevItem.setBackground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));

                                // Past the twelfth row the table scrolls so the highlighted row
                                // sits ten rows below the top.
                                if (selection > 11) {
                                    table.setTopIndex(selection - 10);
                                }
                                table.redraw();
                                listComposite.layout();
                            }

                            if (nextObject.getType() == "Image") {
                                boolean isTempImg = false;

                                Image showImage = null;
                                String showText = null;

                                int x = imageComposite.getSize().x;
                                int y = imageComposite.getSize().y;
                                Image tempImage = null;

                                // Same key previewItem builds for fitted display, so a hit means
                                // the work is already done.
                                String key = nextObject.getPath() + x + y;

                                if (previewImages.containsKey(key)) {
                                    return;
                                } else {
                                    tempImage = LestPreviewUtils.getInstance().getImageRotated(nextObject.getPath());

                                    // check sizes
                                    int x2 = tempImage.getImageData().width;
                                    int y2 = tempImage.getImageData().height;

                                    // An image smaller than the view in both sides is stored
                                    // unscaled under its natural-size key, the key previewItem
                                    // computes for full-size display.
                                    if (x2 < x && y2 < y) {
                                        showImage = tempImage;
                                        key = nextObject.getPath() + x2 + y2;
                                    } else {
                                        // resize overwrites xDiff and yDiff; they are restored so
                                        // face boxes and cropping of the image on screen stay
                                        // aligned.
                                        int keepXDiff = xDiff;
                                        int keepYDiff = yDiff;
                                        showImage = resize(tempImage, x, y);
                                        xDiff = keepXDiff;
                                        yDiff = keepYDiff;

                                        // Fit percentage of the next image, stored with it so
                                        // previewItem restores the right zoom on a hit.
                                        zoomScaleNext = tempScale;
                                        isTempImg = true;
                                    }

                                    showText = nextObject.getName() + "   ["
                                            + getSizeFormated(nextObject.getSize(), nextObject.isDirectory()) + "]   ["
                                            + tempImage.getImageData().width + " x " + tempImage.getImageData().height + "]";

                                    if (!previewImages.containsKey(key)) {
                                        previewImages.put(key, showImage);
                                        previewCaption.put(key, showText);
                                        previewWidth.put(key, tempImage.getImageData().width);
                                        previewScale.put(key, new Double(zoomScaleNext));
                                    } else {
                                        // if it cached, free buffer
                                        showImage.dispose();
                                    }

                                    // The source is disposed only when a scaled copy was cached;
                                    // for a small image the source itself is the cached image.
                                    if (tempImage != null && isTempImg)
                                        tempImage.dispose();
                                }

                                return;
                            } else if (nextObject.getExtension().equals("pdf")) {

                                Image showImage = null;
                                String showText = null;

                                // The holder is renewed so getImageForPdf writes the next PDF's
                                // page count into a fresh array; previewItem hands noPages to the
                                // edit panel.
                                noPages = new int[1];
                                if (previewImages.containsKey(nextObject.getPath())) {
                                    return;
                                } else {
                                    // The first page is rendered and fitted into the view, and the
                                    // caption records the page count. The match is on the exact
                                    // lowercase extension "pdf".
                                    Image pdfImage = LestPreviewUtils.getInstance().getImageForPdf(nextObject.getPath(), 1,
                                            noPages);

                                    int x = imageComposite.getSize().x;
                                    int y = imageComposite.getSize().y;

                                    showImage = resize(pdfImage, x, y);
                                    zoomScaleNext = tempScale;

                                    showText = nextObject.getName() + "    ["
                                            + getSizeFormated(nextObject.getSize(), nextObject.isDirectory()) + "]   ["
                                            + noPages[0] + " pages]";

                                    // free memory
                                    pdfImage.dispose();
                                    System.gc();

                                    if (!previewImages.containsKey(nextObject.getPath())) {
                                        previewImages.put(nextObject.getPath(), showImage);
                                        previewCaption.put(nextObject.getPath(), showText);
                                    } else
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

    /**
     * Picks the unit by size: under 1024 bytes "b", under 1024*1024 "Kb", otherwise "Mb".
     * Examples: 512 gives "512 b", 1536 gives "1.5 Kb", 5242880 gives "5 Mb", and 1048575 rounds
     * to "1,024 Kb".
     */
    private String getSizeFormated(long size, boolean isDirectory) {
        String res = "";

        if (isDirectory) {
            res = "Directory";
        } else {
            if (size < 1024)
                res = numberFormatter.format(size) + " b";
            else if (size >= 1024 && size < 1024 * 1024) {
                double sized = size / 1024D;
                res = numberFormatter.format(sized) + " Kb";
            } else {
                double sized = size / (1024D * 1024D);
                res = numberFormatter.format(sized) + " Mb";
            }
        }
        return res;
    }

    /**
     * Fits an image into width by height keeping its proportions, never enlarging; the side with
     * the larger ratio fills the box. Returns a new image the caller owns, or null if scaling
     * threw.
     */
    private Image resize(Image image, int width, int height) {
        Image scaled = null;

        try {
            double img_x = image.getImageData().width;
            double img_y = image.getImageData().height;

            // resize() leaves three results in fields: xDiff and yDiff, the offset of the centered
            // scaled image inside the label, and tempScale, the fit percentage. Every call
            // overwrites them; the prefetch in cacheNextItem puts xDiff and yDiff back. Face boxes
            // and cropping read these fields later.
            xDiff = 0;
            yDiff = 0;

            // if smaller than windows, don't up scale
            if (img_x < width && img_y < height) {
                // Both sides must be strictly smaller. A 400x300 image in 800x600 is drawn 1:1
                // with tempScale 100, centred at offsets 200 and 150. An 800x500 image is not
                // smaller in width, so it is fitted: scale 1, yDiff 50.
                xDiff = (width - (int) img_x) / 2;
                yDiff = (height - (int) img_y) / 2;
                width = (int) img_x;
                height = (int) img_y;
            }

            // Example: 4000x2000 into 800x600 has ratios 5 and 3.33, so width fills, height is
            // 400, yDiff 100 and tempScale 20. For 4000x3000 both ratios are 5, so the height
            // branch runs with the same scale.
            if (img_x / width > img_y / height) {
                double scale = img_x / width;
                tempScale = (width * 100) / img_x;
                int height_scaled = (int) (img_y / scale);

                yDiff += (height - height_scaled) / 2;

                // A new image is drawn with antialiasing and high-quality interpolation; the
                // source is left untouched for the caller to dispose.
                scaled = new Image(Display.getDefault(), width, height_scaled);
                GC gc = new GC(scaled);
                gc.setAntialias(SWT.ON);
                gc.setInterpolation(SWT.HIGH);
                gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, width, height_scaled);
                gc.dispose();

            } else {

                double scale = img_y / height;
                tempScale = (height * 100) / img_y;
                int width_scaled = (int) (img_x / scale);

                xDiff += (width - width_scaled) / 2;

                scaled = new Image(Display.getDefault(), width_scaled, height);
                GC gc = new GC(scaled);
                gc.setAntialias(SWT.ON);
                gc.setInterpolation(SWT.HIGH);
                gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, width_scaled, height);
                gc.dispose();

            }
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }

        return scaled;
    }

    /**
     * Scales an image to a percentage of its natural size, e.g. 1200x900 at 110 percent gives
     * 1320x990. The caller owns the result, and null is returned if drawing threw.
     */
    private Image resizeScale(Image image, double scaleNew) {
        Image scaled = null;

        try {
            double img_x = image.getImageData().width;
            double img_y = image.getImageData().height;

            int width_scaled = (int) ((int) img_x * (scaleNew / 100D));
            int height_scaled = (int) ((int) img_y * (scaleNew / 100D));

            scaled = new Image(Display.getDefault(), width_scaled, height_scaled);
            GC gc = new GC(scaled);
            gc.setAntialias(SWT.ON);
            gc.setInterpolation(SWT.HIGH);
            gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, width_scaled, height_scaled);
            gc.dispose();

        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
        return scaled;
    }

    /**
     * Moves the current file to the trash through the coordinator. On success the view advances
     * before the entry is removed, because getNextItem finds the current position by matching the
     * deleted entry's path.
     */
    private void deleteImage() {
        try {
            LestFileAdapter deletedObject = selectedObject;
            List<LestFileAdapter> selObjects = new ArrayList<>();
            selObjects.add(deletedObject);
            boolean res = FileActionCoordinator.getInstance().completeDeleteToTrashAction(selObjects, null);
            if (res) {
                getNextItem();
                fileList.remove(deletedObject);
            }

        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }

    }

    /**
     * Bound to the down arrow: shows the current image fitted to the view, not a zoom step.
     */
    private void zoomOut() {
        previewItem(selectedObject, false, false);
    }

    /**
     * Bound to the up arrow: shows the current image at its natural size.
     */
    private void zoomIn() {
        previewItem(selectedObject, true, false);
    }

    /**
     * Steps back one entry. The edit temp file and edited image are discarded, and openedFinish is
     * set so previewItem saves the metadata. Nothing happens at the first entry or when the
     * previous one is the "PARENT_PATH" marker.
     */
    private void getPrevItem() {

        try {

            editDetailComponent.deleteTempFile();

            openedFinish = true;
            if (editedImage != null) {
                editedImage.dispose();
                editedImage = null;
            }

            for (int i = 0; i < fileList.size(); i++) {
                LestFileAdapter lfa = fileList.get(i);
                if (lfa.getPath().equals(selectedObject.getPath())) {
                    if (i - 1 >= 0) {
                        if (fileList.get(i - 1).getPath().equals("PARENT_PATH")) {

                        } else {
                            selectedObject = fileList.get(i - 1);
                            isFullScreen = false;
                            previewItem(selectedObject, isFullScreen, false);
                        }
                    }
                    break;
                }
            }
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }

    }

    /**
     * Steps forward one entry, wrapping from the last to the first real entry. When the next file
     * no longer exists on disk (links are not followed) selectedObject still moves to it, and the
     * loop reaches that entry and tries the one after. Example: in [PARENT_PATH, a, b, c] with c
     * shown, the next is a.
     */
    private void getNextItem() {

        try {

            editDetailComponent.deleteTempFile();

            openedFinish = true;
            if (editedImage != null) {
                editedImage.dispose();
                editedImage = null;
            }

            for (int i = 0; i < fileList.size(); i++) {
                LestFileAdapter lfa = fileList.get(i);
                if (lfa.getPath().equals(selectedObject.getPath())) {
                    if (fileList.size() >= i + 2) {

                        selectedObject = fileList.get(i + 1);
                        // The existence check applies only to forward steps, not to the
                        // wrap-around.
                        if (Files.exists(Paths.get(selectedObject.getPath()), LinkOption.NOFOLLOW_LINKS)) {
                            isFullScreen = false;
                            previewItem(selectedObject, isFullScreen, false);
                            break;
                        }
                    } else {
                        if (fileList.size() > 0) {
                            if (fileList.get(0).getPath().equals("PARENT_PATH")) {
                                if (fileList.size() > 1)
                                    selectedObject = fileList.get(1);
                            } else {
                                selectedObject = fileList.get(0);
                            }

                            isFullScreen = false;
                            previewItem(selectedObject, isFullScreen, false);
                            break;

                        }
                    }
                }
            }
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Toggles playback. Starting re-shows the current file with direct set so media restart, and
     * sets play before starting the thread, since the thread's loop exits at once while play is
     * false.
     */
    private void playSlideShow() {

        if (play) {

            play = false;
            changePlayIcon(play);
        } else {
            previewItem(selectedObject, isFullScreen, true);
            changePlayIcon(true);

            SlideShowThread sst = new SlideShowThread();
            play = true;
            sst.start();
        }
    }

    /**
     * The stopped state uses the shared icon; the playing state draws that icon into a new 24x24
     * image framed with a 2-pixel rectangle in the table selection color. The old icon is disposed
     * only when it is a generated one, never the shared image loaded through SWTResourceManager.
     */
    private void changePlayIcon(boolean play) {
        Image oldIcon = lblPlay.getImage();
        if (!play) {
            lblPlay.setImage(SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-play-icon24.png"));
        } else {
            // get icon for playing
            Image image = SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-play-icon24.png");
            Image image1 = new Image(shell.getDisplay(), 24, 24);
            Color color = FFStyleParams.getInstance().getTableSelectionForegroundColor();
            GC gc = new GC(image1);
            gc.setLineWidth(2);
            gc.setForeground(color);
            gc.setBackground(color);
            gc.drawImage(image, 0, 0);
            gc.drawRectangle(1, 1, 22, 22);
            gc.dispose();
            lblPlay.setImage(image1);
        }
        if (oldIcon != null && !oldIcon.isDisposed() && oldIcon != lblPlay.getImage()
                && oldIcon != SWTResourceManager.getImage(FilePreviewDialog.class, "/images_toolbar/preview-play-icon24.png"))
            oldIcon.dispose();
    }

    /**
     * Called from the slide-show thread; advancing is posted to the UI thread because SWT widgets
     * may only be touched there. play is checked again on that thread so a stop made during the
     * sleep still takes effect.
     */
    private void getNextItemThread() {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    if (play) {
                        getNextItem();
                    }
                } catch (Exception err) {
                }
            }
        });
    }

    /**
     * Display-wide key filter active while the shell is active. Right/left step through the list,
     * up/down switch natural and fitted size, keypad plus and minus zoom in steps of 10, Enter,
     * F10 or t/T open the metadata dialog, Ctrl or b toggles the bookmark, and five numeric key
     * codes set ratings 1 to 5.
     */
    class CustomKeyListener implements Listener {

        String name;

        public CustomKeyListener() {
            this.name = name;
        }

        @Override
        public void handleEvent(Event e) {
            // While previewItem runs, keys are swallowed and doit is cleared so they do not reach
            // other widgets.
            if (blocked) {
                e.doit = false;
                return;
            }

            if (e.keyCode == SWT.ARROW_RIGHT) {
                getNextItem();
            } else if (e.keyCode == SWT.ARROW_LEFT) {
                getPrevItem();
            } else if (e.keyCode == SWT.ARROW_UP) {
                zoomIn();
            } else if (e.keyCode == SWT.ARROW_DOWN) {
                zoomOut();
            } else if (e.keyCode == SWT.ESC) {

                // ESC leaves the slide-show state when it is set and otherwise closes the window.
                if (isSlideShow) {
                    isSlideShow = false;
                    shell.setFullScreen(false);
                    bottomComposite.setVisible(true);
                    lblInfoBar.setVisible(true);
                } else
                    shell.close();
            } else if (e.keyCode == SWT.DEL) {

                deleteImage();

            } else if (e.keyCode == SWT.KEYPAD_ADD) {
                if (zoomScale < 300D) {
                    zoomScale = zoomScale + 10D;
                    zoom();
                }
            } else if (e.keyCode == SWT.KEYPAD_SUBTRACT) {

                if (zoomScale > 10) {
                    zoomScale = zoomScale - 10D;
                    zoom();
                }
            } else if (e.keyCode == SWT.CR || e.keyCode == SWT.F10 || e.keyCode == 116 /* t */
                    || e.keyCode == 84 /* T */) {

                openMetaDataDialog();
            } else if (e.keyCode == SWT.CTRL || e.keyCode == 98 /* b */) {
                if (compositeBookmark.getSelectedStar() == 0) {
                    compositeBookmark.setSelectedStar(1);
                } else {
                    compositeBookmark.setSelectedStar(0);
                }
            } else if (e.keyCode == 49) {
                compositeMark.setSelectedStar(1);
            } else if (e.keyCode == 50) {
                compositeMark.setSelectedStar(2);
            } else if (e.keyCode == 51) {
                compositeMark.setSelectedStar(3);
            } else if (e.keyCode == 52) {
                compositeMark.setSelectedStar(4);
            } else if (e.keyCode == 53) {
                compositeMark.setSelectedStar(5);
            }

        }
    }

    /**
     * Drops every cached key that contains the path as a substring, so all sizes and the zoom
     * variant of that file go. Keys are collected first because removing while iterating the key
     * set would throw.
     */
    public void removeFromCache(String path) {

        List<String> forRemove = new ArrayList<>();
        for (String key : previewImages.keySet()) {
            if (key.contains(path)) {
                forRemove.add(key);
            }
        }

        for (String key : forRemove) {
            previewImages.remove(key);
        }
    }

    /**
     * Background loop that advances the preview while play is true, pausing for the configured
     * interval in seconds. For an MP3 or MP4 file it pauses for the track or movie length instead,
     * so media play to the end.
     */
    public class SlideShowThread extends Thread {
        public void run() {

            try {
                while (play) {
                    long interval = FileFreakConfigurer.getInstance().configParamDb.previewSlideShowInterval * 1000;

                    if (selectedObject.getExtension().toUpperCase().equals("MP3")) {

                        // get length of mp3 file
                        File file = new File(selectedObject.getPath());
                        AudioFile audioFile = AudioFileIO.read(file);
                        // Track length is in whole seconds, converted to milliseconds.
                        interval = audioFile.getAudioHeader().getTrackLength() * 1000;

                    } else if (selectedObject.getExtension().toUpperCase().equals("MP4")) {
                        // get length of mp4 file

                        File file = new File(selectedObject.getPath());
                        FileDataSourceImpl dataSource = new FileDataSourceImpl(file);
                        try {
                            IsoFile isoFile = new IsoFile(dataSource);
                            MovieHeaderBox mhb = isoFile.getMovieBox().getMovieHeaderBox();
                            // Duration divided by timescale gives whole seconds, truncated before
                            // the conversion; e.g. 90500 units at timescale 1000 give 90 seconds,
                            // so 90000 ms.
                            interval = mhb.getDuration() / mhb.getTimescale() * 1000;
                        } finally {
                            dataSource.close();
                        }

                    }

                    // Sleep, then ask the UI thread to advance, then wait one more second; play is
                    // only checked again after both pauses, so stopping takes effect after the
                    // current wait.
                    Thread.sleep(interval);
                    getNextItemThread();
                    Thread.sleep(1000);

                }
            } catch (Exception err) {
                // Any failure, such as an unreadable media file or a negative interval rejected by
                // sleep, stops playback and resets the play icon on the UI thread if the label
                // still exists.
                LestLogger.getInstance().writeLog(err);
                play = false;
                Display.getDefault().asyncExec(() -> {
                    if (!lblPlay.isDisposed())
                        changePlayIcon(false);
                });
            }

        }
    }

}
