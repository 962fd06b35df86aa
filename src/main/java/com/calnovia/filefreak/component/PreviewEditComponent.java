/*
 * Edits the file shown in the preview dialog: ImageJ transforms, filters and contrast or
 * brightness changes for images, frame capture and trimming through ffmpeg for mp4 video, and
 * page-range split and single-page JPEG rendering for PDFs. A StackLayout holds four settings
 * panels, and setCurrentFile picks the one shown for the file's type. Each image edit runs on the
 * worker thread, reads the latest result through newPath or the original when there is none,
 * writes a temp JPEG and hands a fresh SWT Image to the dialog on the UI thread. The save buttons
 * copy that temp file out, and cancel deletes it. The video scales map a 0–100 selection onto
 * seconds of the movie length read from the mp4 header.
 */
package com.calnovia.filefreak.component;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.control.LestPreviewUtils;
import com.calnovia.filefreak.dialog.FilePreviewNewDialog;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.plugin.ContrastEnhancer;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFImageWriter;
import org.apache.pdfbox.util.Splitter;
import org.eclipse.nebula.widgets.pgroup.PGroup;
import org.eclipse.nebula.widgets.pgroup.RectangleGroupStrategy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ExpandAdapter;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class PreviewEditComponent extends Composite {
	private Text text;
	private Text text_1;
	private Text text_2;
	private StackLayout stackLayout;
	private Composite compositeImageSettings;
	private Composite compositeVideoSettings;
	private Composite compositePdfSettings;
	private Composite compositeNoneSettings;
	private Composite composite;
	/**
	 * File being edited, replaced by setCurrentFile; every job reads its path when the job runs,
	 * not when it was queued.
	 */
	private LestFileAdapter lfa;
	/**
	 * Collects every PGroup built in the constructor so setStyle can give all of them the same
	 * look.
	 */
	private final ArrayList<PGroup> pgroups = new ArrayList<PGroup>();
	/**
	 * Owning dialog: it receives the edited image, cache removals and the paintMode switch used
	 * for cropping.
	 */
	private FilePreviewNewDialog fpnd;
	/**
	 * One worker thread runs every edit, capture and export of the current file in click order;
	 * setCurrentFile starts a new one for another file. Consecutive edits therefore see each
	 * other's result through newPath. The two ffmpeg previews also share one fixed temp file
	 * without overlapping.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Path of the temp JPEG holding the latest image edit, or null while no edit exists; the first
	 * saved edit sets it and later edits overwrite the same file. It is written on the worker
	 * thread and read by the save buttons on the UI thread.
	 */
	private String newPath;
	private Label lblFolder;
	/**
	 * Folder the file dialogs open in: the image's own folder after setCurrentFile, then the
	 * folder of the last Save as target.
	 */
	private String saveFolder;
	/**
	 * Last image built from the temp file; the UI-thread runnable reads this field when it runs
	 * and passes it to the dialog.
	 */
	Image image;
	private int imgWidth;
	private Scale scale;
	private Scale scale_1;
	private Combo combo;
	private Table tableMetadata;
	/**
	 * Mirrors the metadata group's expanded state; metadata is read for a new file only while this
	 * is true.
	 */
	public boolean metadataExpanded = false;
	/**
	 * Movie length in whole seconds, from integer division of duration by timescale, so a 12.9 s
	 * clip counts as 12.
	 */
	private long videolenght;
	private Label lblCaptureTime;
	private Label lblVideoCapture;
	/**
	 * Prefix such as "Time [00:12:34] : " that every time label repeats in front of the selected
	 * time.
	 */
	private String videoDurationString;
	private Scale scaleVideoCapture;
	/**
	 * Second chosen for frame capture; the scale and the step buttons both change it.
	 */
	private long currentSec;
	/**
	 * Selected capture time as HH:MM:SS, the form ffmpeg takes after -ss.
	 */
	private String currentTimeString = "00:00:00";
	PGroup groupCapture;
	/**
	 * Start of the trim span in seconds, set from the From scale.
	 */
	private long currentFromSec;
	private String currentFromTimeString = "00:00:00";
	private Label lblFromImg;
	private Label lblFromTime;
	private Scale scale_2;
	/**
	 * End of the trim span in seconds, set from the To scale; exportTrim compares it with
	 * currentFromSec.
	 */
	private long currentToSec;
	/**
	 * Stays null until the To scale is first moved.
	 */
	private String currentToTimeString;
	private Label lblToImg;
	private Label lblToTime;
	private Scale scale_3;
	Button btnExport;
	/**
	 * Page count used as the maximum of the three PDF spinners; setCurrentFile reads it for a PDF,
	 * so it must be set before that call.
	 */
	public int noPages;
	private Spinner spinnerPage;
	private Spinner spinnerPageFrom;
	private Spinner spinnerPageTo;

	public PreviewEditComponent(Composite parent, int style, FilePreviewNewDialog fpnd) {
		super(parent, style);
		this.fpnd = fpnd;

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		// Holds the four settings panels on top of each other; only stackLayout.topControl is
		// visible, and the width hint of 225 sets the panel's preferred width.
		composite = new Composite(this, SWT.NONE);
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_composite.widthHint = 225;
		composite.setLayoutData(gd_composite);
		stackLayout = new StackLayout();
		composite.setLayout(stackLayout);

		//----------------	Image Edit ---------------------------------------
		compositeImageSettings = new Composite(composite, SWT.NONE);
		GridLayout gl_compositeImageSettings = new GridLayout(1, false);
		gl_compositeImageSettings.verticalSpacing = 0;
		gl_compositeImageSettings.marginWidth = 0;
		gl_compositeImageSettings.marginHeight = 0;
		gl_compositeImageSettings.horizontalSpacing = 0;
		compositeImageSettings.setLayout(gl_compositeImageSettings);

		// With both expand flags on, the content fills the viewport and scrollbars appear only
		// when the viewport is smaller than setMinSize.
		ScrolledComposite scrolledCompositeImg = new ScrolledComposite(compositeImageSettings, SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd_scrolledCompositeImg = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_scrolledCompositeImg.heightHint = 620;
		scrolledCompositeImg.setLayoutData(gd_scrolledCompositeImg);
		scrolledCompositeImg.setExpandHorizontal(true);
		scrolledCompositeImg.setExpandVertical(true);

		Composite compositeImg = new Composite(scrolledCompositeImg, SWT.NONE);
		compositeImg.setBounds(0, 0, 64, 64);
		GridLayout gl_compositeImg = new GridLayout(1, false);
		gl_compositeImg.verticalSpacing = 2;
		gl_compositeImg.marginWidth = 0;
		gl_compositeImg.marginHeight = 0;
		gl_compositeImg.horizontalSpacing = 0;
		compositeImg.setLayout(gl_compositeImg);

		PGroup groupSave = new PGroup(compositeImg, SWT.NONE);
		GridLayout gl_groupSave = new GridLayout(2, false);
		gl_groupSave.marginTop = 1;
		gl_groupSave.marginBottom = 1;
		gl_groupSave.marginRight = 1;
		gl_groupSave.marginLeft = 5;
		gl_groupSave.verticalSpacing = 1;
		gl_groupSave.marginWidth = 0;
		gl_groupSave.marginHeight = 1;
		gl_groupSave.horizontalSpacing = 1;
		groupSave.setLayout(gl_groupSave);
		GridData gd_groupSave = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		groupSave.setLayoutData(gd_groupSave);
		groupSave.setText("Save");
		// Every group joins pgroups so setStyle, run at the end of the constructor, styles it.
		pgroups.add(groupSave);

		Button btnSave = new Button(groupSave, SWT.NONE);
		GridData gd_btnSave = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnSave.widthHint = 100;
		btnSave.setLayoutData(gd_btnSave);
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				overwriteFile();
			}
		});
		btnSave.setText("Overwrite file");
		btnSave.setImage(SWTResourceManager.getImage(FilePreviewNewDialog.class, "/images_toolbar/img-edit-file-save_overide.png"));

		Button btnSaveAs = new Button(groupSave, SWT.NONE);
		btnSaveAs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveAs();
			}
		});
		GridData gd_btnSaveAs = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnSaveAs.widthHint = 100;
		btnSaveAs.setLayoutData(gd_btnSaveAs);
		btnSaveAs.setText("Save as");
		btnSaveAs.setImage(SWTResourceManager.getImage(FilePreviewNewDialog.class, "/images_toolbar/img-edit-file-save.png"));

		Button btnSaveAutoRename = new Button(groupSave, SWT.NONE);
		btnSaveAutoRename.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				autoRename();
			}
		});
		GridData gd_btnSaveAutoRename = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnSaveAutoRename.widthHint = 100;
		btnSaveAutoRename.setLayoutData(gd_btnSaveAutoRename);
		btnSaveAutoRename.setText("Auto rename");
		btnSaveAutoRename.setImage(SWTResourceManager.getImage(FilePreviewNewDialog.class, "/images_toolbar/img-edit-rename.png"));

		Button btnCancel_1 = new Button(groupSave, SWT.NONE);
		btnCancel_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancel();
			}
		});
		GridData gd_btnCancel_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnCancel_1.widthHint = 100;
		btnCancel_1.setLayoutData(gd_btnCancel_1);
		btnCancel_1.setText("Cancel/Reset");
		btnCancel_1.setImage(SWTResourceManager.getImage(FilePreviewNewDialog.class, "/images_toolbar/img-edit-reset.png"));

		// Shows saveFolder, the folder Save as will open in.
		lblFolder = new Label(groupSave, SWT.NONE);
		lblFolder.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblFolder.setText("");

		PGroup groupTransform = new PGroup(compositeImg, SWT.NONE);
		groupTransform.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		groupTransform.setText("Transform");
		GridLayout gl_groupTransform = new GridLayout(2, false);
		gl_groupTransform.marginBottom = 1;
		gl_groupTransform.marginTop = 1;
		gl_groupTransform.marginRight = 1;
		gl_groupTransform.marginLeft = 5;
		gl_groupTransform.verticalSpacing = 1;
		gl_groupTransform.horizontalSpacing = 1;
		gl_groupTransform.marginWidth = 0;
		gl_groupTransform.marginHeight = 1;
		groupTransform.setLayout(gl_groupTransform);
		pgroups.add(groupTransform);

		Button btnNewButton = new Button(groupTransform, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				rotateLeft();
			}
		});
		GridData gd_btnNewButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnNewButton.widthHint = 100;
		btnNewButton.setLayoutData(gd_btnNewButton);
		btnNewButton.setImage(SWTResourceManager.getImage(FilePreviewNewDialog.class, "/images_toolbar/img-edit-rotate-left.png"));
		btnNewButton.setText("Rotate left");

		Button btnNewButton_1 = new Button(groupTransform, SWT.NONE);
		GridData gd_btnNewButton_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnNewButton_1.widthHint = 100;
		btnNewButton_1.setLayoutData(gd_btnNewButton_1);
		btnNewButton_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				rotateRight();
			}
		});
		btnNewButton_1.setText("Rotate right");
		btnNewButton_1.setImage(SWTResourceManager.getImage(FilePreviewNewDialog.class, "/images_toolbar/img-edit-rotate-right.png"));

		Button btnFlipVert = new Button(groupTransform, SWT.NONE);
		btnFlipVert.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				flipVert();
			}
		});
		GridData gd_btnFlipVert = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnFlipVert.widthHint = 100;
		btnFlipVert.setLayoutData(gd_btnFlipVert);
		btnFlipVert.setText("Flip vert");
		btnFlipVert.setImage(SWTResourceManager.getImage(FilePreviewNewDialog.class, "/images_toolbar/img-edit-flip-vert.png"));

		Button btnFlipHoriz = new Button(groupTransform, SWT.NONE);
		btnFlipHoriz.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				flipHoriz();
			}
		});
		GridData gd_btnFlipHoriz = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnFlipHoriz.widthHint = 100;
		btnFlipHoriz.setLayoutData(gd_btnFlipHoriz);
		btnFlipHoriz.setText("Flip horiz");
		btnFlipHoriz.setImage(SWTResourceManager.getImage(FilePreviewNewDialog.class, "/images_toolbar/img-edit-flip-hort.png"));

		Label lblResize = new Label(groupTransform, SWT.NONE);
		lblResize.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblResize.setText("Resize image:  ");

		combo = new Combo(groupTransform, SWT.NONE);
		GridData gd_combo = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_combo.widthHint = 70;
		combo.setLayoutData(gd_combo);
		// Index i means (10 - i) * 10 percent of the current width, so the order of these items
		// must match getResizedWidth.
		combo.setItems(new String[] { "100%", "90%", "80%", "70%", "60%", "50%", "40%", "30%", "20%", "10%" });
		combo.select(0);
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The index is read here on the UI thread, since the job that uses it runs on the
				// worker thread.
				int resizeIndex = combo.getSelectionIndex();
				resize(resizeIndex);
			}
		});

		Button btnCrop = new Button(groupTransform, SWT.NONE);
		btnCrop.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only switches the dialog into crop selection; the crop itself happens in
				// cropImage, which sets paintMode back to 1 once the crop is saved.
				fpnd.paintMode = 2;

			}
		});
		GridData gd_btnCrop = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_btnCrop.widthHint = 201;
		btnCrop.setLayoutData(gd_btnCrop);
		btnCrop.setText("Crop");
		btnCrop.setImage(SWTResourceManager.getImage(FilePreviewNewDialog.class, "/images_toolbar/img-edit-crop.png"));

		PGroup groupAdjustments = new PGroup(compositeImg, SWT.NONE);
		groupAdjustments.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		groupAdjustments.setText("Adjustments");
		GridLayout gl_groupAdjustments = new GridLayout(1, false);
		gl_groupAdjustments.verticalSpacing = 1;
		gl_groupAdjustments.marginWidth = 1;
		gl_groupAdjustments.marginTop = 1;
		gl_groupAdjustments.marginRight = 1;
		gl_groupAdjustments.marginLeft = 5;
		gl_groupAdjustments.marginHeight = 1;
		gl_groupAdjustments.marginBottom = 1;
		gl_groupAdjustments.horizontalSpacing = 1;
		groupAdjustments.setLayout(gl_groupAdjustments);
		pgroups.add(groupAdjustments);

		Label lblContrast = new Label(groupAdjustments, SWT.NONE);
		lblContrast.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblContrast.setText("Contrast");

		// Default range 0–100 with 50 as the neutral middle; changes apply only on mouse release,
		// and the selection listener is empty.
		scale = new Scale(groupAdjustments, SWT.NONE);
		scale.setSelection(50);
		scale.setIncrement(10);
		scale.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Sends the offset from the middle, so 50 sends 0 and 80 sends 30.
				contrastChange(scale.getSelection() - 50);
			}
		});
		scale.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		GridData gd_scale = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_scale.widthHint = 200;
		scale.setLayoutData(gd_scale);

		Label lblNewLabel = new Label(groupAdjustments, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblNewLabel.setText("Brightness");

		scale_1 = new Scale(groupAdjustments, SWT.NONE);
		scale_1.setIncrement(10);
		scale_1.setSelection(50);
		scale_1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Sends the raw selection; brightenesChange turns 50 into factor 1.0. Each release
				// scales the current edit again, so two releases at 80 multiply brightness by 1.6
				// × 1.6 = 2.56.
				brightenesChange(scale_1.getSelection());
			}
		});
		scale_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		GridData gd_scale_1 = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_scale_1.widthHint = 200;
		scale_1.setLayoutData(gd_scale_1);

		PGroup groupFilters = new PGroup(compositeImg, SWT.NONE);
		GridLayout gl_groupFilters = new GridLayout(2, false);
		gl_groupFilters.verticalSpacing = 1;
		gl_groupFilters.marginWidth = 1;
		gl_groupFilters.marginTop = 1;
		gl_groupFilters.marginRight = 1;
		gl_groupFilters.marginLeft = 5;
		gl_groupFilters.marginHeight = 1;
		gl_groupFilters.marginBottom = 1;
		gl_groupFilters.horizontalSpacing = 1;
		groupFilters.setLayout(gl_groupFilters);
		groupFilters.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		groupFilters.setText("Filters");
		pgroups.add(groupFilters);

		Label lblFilterimg1 = new Label(groupFilters, SWT.NONE);
		// Filter thumbnails act as buttons: a mouse release on the label queues the edit.
		lblFilterimg1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				invert();
			}
		});
		GridData gd_lblFilterimg1 = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_lblFilterimg1.heightHint = 70;
		gd_lblFilterimg1.widthHint = 100;
		lblFilterimg1.setLayoutData(gd_lblFilterimg1);
		lblFilterimg1.setImage(LestImageHelper.getInstance().filterInvert);

		Label lblFilterimg2 = new Label(groupFilters, SWT.NONE);
		lblFilterimg2.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				gray();
			}
		});
		lblFilterimg2.setLayoutData(gd_lblFilterimg1);
		lblFilterimg2.setImage(LestImageHelper.getInstance().filterGray);

		Label lblFilterLbl = new Label(groupFilters, SWT.NONE);
		lblFilterLbl.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblFilterLbl.setText("Invert");

		Label lblFilterLbl_1 = new Label(groupFilters, SWT.NONE);
		lblFilterLbl_1.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblFilterLbl_1.setText("Grayscale");

		Label lblFilterimg3 = new Label(groupFilters, SWT.NONE);
		lblFilterimg3.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				sharpen();
			}
		});
		lblFilterimg3.setLayoutData(gd_lblFilterimg1);
		lblFilterimg3.setImage(LestImageHelper.getInstance().filterSharpen);

		Label lblFilterimg4 = new Label(groupFilters, SWT.NONE);
		lblFilterimg4.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				smooth();
			}
		});
		lblFilterimg4.setLayoutData(gd_lblFilterimg1);
		lblFilterimg4.setImage(LestImageHelper.getInstance().filterSmooth);

		Label lblFilterLbl3 = new Label(groupFilters, SWT.NONE);
		lblFilterLbl3.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblFilterLbl3.setText("Sharpen");

		Label lblFilterLbl4 = new Label(groupFilters, SWT.NONE);
		lblFilterLbl4.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblFilterLbl4.setText("Smooth");

		Label lblFilterimg5 = new Label(groupFilters, SWT.NONE);
		lblFilterimg5.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				blur();
			}
		});
		lblFilterimg5.setLayoutData(gd_lblFilterimg1);
		lblFilterimg5.setImage(LestImageHelper.getInstance().filterBlur);

		Label lblFilterimg6 = new Label(groupFilters, SWT.NONE);
		lblFilterimg6.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				toRGB();
			}
		});
		lblFilterimg6.setLayoutData(gd_lblFilterimg1);
		lblFilterimg6.setImage(LestImageHelper.getInstance().filterSmooth);

		Label lblFilterLbl5 = new Label(groupFilters, SWT.NONE);
		lblFilterLbl5.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblFilterLbl5.setText("Blur");

		Label lblFilterLbl6 = new Label(groupFilters, SWT.NONE);
		lblFilterLbl6.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblFilterLbl6.setText("RGB");

		PGroup groupMetadata = new PGroup(compositeImg, SWT.NONE);
		GridData gd_groupMetadata = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_groupMetadata.heightHint = 500;
		groupMetadata.setLayoutData(gd_groupMetadata);
		groupMetadata.setText("Metadata");
		groupMetadata.setLayout(new FillLayout(SWT.HORIZONTAL));
		pgroups.add(groupMetadata);
		// Metadata is read only on expand, and the scroll area grows to 1200 high so the 500-high
		// group and its table can be scrolled into view; collapsing brings it back to 650.
		groupMetadata.addExpandListener(new ExpandAdapter() {

			@Override
			public void itemExpanded(ExpandEvent e) {
				metadataExpanded = true;
				if (lfa != null && hasMetadata(lfa))
					setupMetadataTable(LestPreviewUtils.getInstance().getFileMetadata(lfa.getPath()));
				scrolledCompositeImg.setMinSize(200, 1200);
			}

			@Override
			public void itemCollapsed(ExpandEvent e) {
				metadataExpanded = false;
				scrolledCompositeImg.setMinSize(200, 650);
			}
		});

		Composite composite_meta2 = new Composite(groupMetadata, SWT.NONE);
		composite_meta2.setLayout(new GridLayout(1, false));

		tableMetadata = new Table(composite_meta2, SWT.FULL_SELECTION);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_table.heightHint = 450;
		tableMetadata.setLayoutData(gd_table);
		tableMetadata.setHeaderVisible(true);
		tableMetadata.setLinesVisible(true);

		TableColumn tc1 = new TableColumn(tableMetadata, SWT.LEFT);
		TableColumn tc2 = new TableColumn(tableMetadata, SWT.LEFT);
		TableColumn tc3 = new TableColumn(tableMetadata, SWT.LEFT);
		tc1.setText("Directory");
		tc2.setText("Tag name");
		tc3.setText("Tag value");
		tc1.setWidth(50);
		tc2.setWidth(50);
		tc3.setWidth(80);
		tableMetadata.setHeaderVisible(true);

		// Starts collapsed, which matches metadataExpanded being false at start.
		groupMetadata.setExpanded(false);
		scrolledCompositeImg.setMinSize(210, 650);
		scrolledCompositeImg.setContent(compositeImg);

		// Video panel, shown only for files of type Video with the extension mp4.
		compositeVideoSettings = new Composite(composite, SWT.NONE);
		GridLayout gl_compositeVideoSettings = new GridLayout(1, false);
		gl_compositeVideoSettings.verticalSpacing = 0;
		gl_compositeVideoSettings.marginWidth = 0;
		gl_compositeVideoSettings.marginHeight = 0;
		gl_compositeVideoSettings.horizontalSpacing = 0;
		compositeVideoSettings.setLayout(gl_compositeVideoSettings);

		ScrolledComposite scrolledCompositeVid = new ScrolledComposite(compositeVideoSettings, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledCompositeVid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledCompositeVid.setBounds(0, 0, 85, 85);
		scrolledCompositeVid.setExpandHorizontal(true);
		scrolledCompositeVid.setExpandVertical(true);

		Composite compositeVid = new Composite(scrolledCompositeVid, SWT.NONE);
		compositeVid.setBounds(0, 0, 64, 64);
		GridLayout gl_compositeVid = new GridLayout(1, false);
		gl_compositeVid.verticalSpacing = 2;
		gl_compositeVid.marginWidth = 0;
		gl_compositeVid.marginHeight = 0;
		gl_compositeVid.horizontalSpacing = 0;
		compositeVid.setLayout(gl_compositeVid);

		// Capture group: a thumbnail label, the time label, a 0–100 scale, one-second step buttons
		// and two save buttons.
		groupCapture = new PGroup(compositeVid, SWT.NONE);
		groupCapture.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		groupCapture.setBounds(0, 0, 66, 88);
		groupCapture.setText("Capture image from video");
		groupCapture.setLayout(new GridLayout(3, false));
		pgroups.add(groupCapture);

		lblVideoCapture = new Label(groupCapture, SWT.NONE);
		GridData gd_lblVideoCapture = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		gd_lblVideoCapture.heightHint = 70;
		lblVideoCapture.setLayoutData(gd_lblVideoCapture);

		lblCaptureTime = new Label(groupCapture, SWT.NONE);
		lblCaptureTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		lblCaptureTime.setText("Time[]: 0");

		scaleVideoCapture = new Scale(groupCapture, SWT.NONE);
		// Selection events fire while dragging and keep currentSec and the label current; the
		// thumbnail is asked for only on mouse release, after the last selection event has set
		// currentTimeString.
		scaleVideoCapture.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				calculateCurrentTime();
			}
		});
		scaleVideoCapture.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				captureSmallVideo(currentTimeString, lblVideoCapture);
			}
		});
		scaleVideoCapture.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		// Step the capture time back or forward by one second and refresh the thumbnail.
		Button buttonVideoCaptureLeft = new Button(groupCapture, SWT.NONE);
		buttonVideoCaptureLeft.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getPrevSec();
			}
		});
		buttonVideoCaptureLeft.setText("<");

		Button buttonVideoCaptureRight = new Button(groupCapture, SWT.NONE);
		buttonVideoCaptureRight.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getNextSec();
			}
		});
		buttonVideoCaptureRight.setText(">");

		Composite composite_2 = new Composite(groupCapture, SWT.NONE);
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_composite_2 = new GridLayout(2, false);
		gl_composite_2.verticalSpacing = 0;
		gl_composite_2.marginWidth = 0;
		gl_composite_2.marginHeight = 0;
		gl_composite_2.horizontalSpacing = 0;
		composite_2.setLayout(gl_composite_2);

		// Save as asks for a target path; Save, next to it, writes the next free "name (n).jpg"
		// beside the video without asking.
		Button btnVideoSaveAs = new Button(composite_2, SWT.NONE);
		btnVideoSaveAs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				captureFullVideo(false);
			}
		});
		GridData gd_btnVideoSaveAs = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnVideoSaveAs.widthHint = 80;
		btnVideoSaveAs.setLayoutData(gd_btnVideoSaveAs);
		btnVideoSaveAs.setText("Save as");

		Button btnVideoSave = new Button(composite_2, SWT.NONE);
		btnVideoSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				captureFullVideo(true);
			}
		});
		GridData gd_btnVideoSave = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnVideoSave.widthHint = 80;
		btnVideoSave.setLayoutData(gd_btnVideoSave);
		btnVideoSave.setText("Save");

		PGroup groupTrim = new PGroup(compositeVid, SWT.NONE);
		groupTrim.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		groupTrim.setBounds(0, 0, 66, 88);
		groupTrim.setText("Trim video");
		groupTrim.setLayout(new GridLayout(1, false));
		pgroups.add(groupTrim);

		lblFromImg = new Label(groupTrim, SWT.NONE);
		GridData gd_lblFromImg = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_lblFromImg.heightHint = 70;
		lblFromImg.setLayoutData(gd_lblFromImg);

		lblFromTime = new Label(groupTrim, SWT.NONE);
		lblFromTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		lblFromTime.setText("From time:");

		// Empty filler label.
		new Label(groupTrim, SWT.NONE);

		scale_2 = new Scale(groupTrim, SWT.NONE);
		scale_2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				calculateCurrentFromTime();
			}
		});
		scale_2.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				captureSmallVideo(currentFromTimeString, lblFromImg);
			}
		});
		scale_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lblToImg = new Label(groupTrim, SWT.NONE);
		GridData gd_lblToImg = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_lblToImg.heightHint = 70;
		lblToImg.setLayoutData(gd_lblToImg);

		lblToTime = new Label(groupTrim, SWT.NONE);
		lblToTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		lblToTime.setText("To time:");

		scale_3 = new Scale(groupTrim, SWT.NONE);
		scale_3.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				calculateCurrentToTime();
			}
		});
		scale_3.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				captureSmallVideo(currentToTimeString, lblToImg);
			}
		});
		scale_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Its text changes to "Exporting ..." while a trim runs, so the field is kept.
		btnExport = new Button(groupTrim, SWT.NONE);
		btnExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				exportTrim();
			}
		});
		btnExport.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnExport.setText("Export");
		// Minimum size of the video content; smaller viewports get scrollbars.
		scrolledCompositeVid.setMinSize(210, 500);
		scrolledCompositeVid.setContent(compositeVid);

		compositePdfSettings = new Composite(composite, SWT.NONE);
		GridLayout gl_compositePdfSettings = new GridLayout(1, false);
		gl_compositePdfSettings.verticalSpacing = 0;
		gl_compositePdfSettings.marginWidth = 0;
		gl_compositePdfSettings.marginHeight = 0;
		gl_compositePdfSettings.horizontalSpacing = 0;
		compositePdfSettings.setLayout(gl_compositePdfSettings);

		ScrolledComposite scrolledComposite = new ScrolledComposite(compositePdfSettings, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setBounds(0, 0, 85, 85);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		Composite compositePdf = new Composite(scrolledComposite, SWT.NONE);
		compositePdf.setBounds(0, 0, 64, 64);
		GridLayout gl_compositePdf = new GridLayout(1, false);
		gl_compositePdf.verticalSpacing = 2;
		gl_compositePdf.marginWidth = 0;
		gl_compositePdf.marginHeight = 0;
		gl_compositePdf.horizontalSpacing = 0;
		compositePdf.setLayout(gl_compositePdf);

		PGroup group = new PGroup(compositePdf, SWT.NONE);
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		group.setBounds(0, 0, 66, 88);
		group.setText("Split pdf");
		pgroups.add(group);

		Label lblNewLabel_2 = new Label(group, SWT.NONE);
		GridData gd_lblNewLabel_2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblNewLabel_2.widthHint = 100;
		lblNewLabel_2.setLayoutData(gd_lblNewLabel_2);
		lblNewLabel_2.setText("From page:");

		// The range and selection of the three PDF spinners are set per file in setCurrentFile.
		spinnerPageFrom = new Spinner(group, SWT.BORDER);

		Label lblNewLabel_1 = new Label(group, SWT.NONE);
		lblNewLabel_1.setText("To page:");

		spinnerPageTo = new Spinner(group, SWT.BORDER);

		Button btnExport_1 = new Button(group, SWT.NONE);
		btnExport_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				splitPdf();
			}
		});
		GridData gd_btnExport_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_btnExport_1.widthHint = 180;
		btnExport_1.setLayoutData(gd_btnExport_1);
		btnExport_1.setText("Export");

		PGroup group_1 = new PGroup(compositePdf, SWT.NONE);
		group_1.setLayout(new GridLayout(2, false));
		group_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		group_1.setBounds(0, 0, 66, 88);
		group_1.setText("Capture image from pdf");
		pgroups.add(group_1);

		Label lblPage = new Label(group_1, SWT.NONE);
		GridData gd_lblPage = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblPage.widthHint = 100;
		lblPage.setLayoutData(gd_lblPage);
		lblPage.setText("Page:");

		spinnerPage = new Spinner(group_1, SWT.BORDER);

		Button btnSave_1 = new Button(group_1, SWT.NONE);
		btnSave_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				capturePdf();
			}
		});
		GridData gd_btnSave_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_btnSave_1.widthHint = 180;
		btnSave_1.setLayoutData(gd_btnSave_1);
		btnSave_1.setText("Save");

		scrolledComposite.setMinSize(195, 550);
		scrolledComposite.setContent(compositePdf);

		// Empty panel shown for file types without edit tools.
		compositeNoneSettings = new Composite(composite, SWT.NONE);
		gl_compositePdfSettings.verticalSpacing = 0;
		gl_compositePdfSettings.marginWidth = 0;
		gl_compositePdfSettings.marginHeight = 0;
		gl_compositePdfSettings.horizontalSpacing = 0;
		compositeNoneSettings.setLayout(gl_compositePdfSettings);

		// The image panel shows until setCurrentFile picks another one.
		stackLayout.topControl = compositeImageSettings;

		// Runs last because it walks pgroups, which holds every group only once all of them have
		// been built.
		setStyle();
	}

	/**
	 * Decides whether metadata is loaded for a file, by comparing its type with five type names.
	 */
	private boolean hasMetadata(LestFileAdapter lfa) {
		boolean res = false;
		if (lfa.getType() == "Music" || lfa.getType() == "Video" || lfa.getType() == "Image" || lfa.getType() == "Archive" || lfa.getType() == "Documents")
			res = true;
		return res;
	}

	/**
	 * Replaces the table rows with one row per entry, using the first three strings as directory,
	 * tag name and tag value. An empty list leaves an empty table, which setCurrentFile uses to
	 * clear old rows; an entry with fewer than three strings throws, which is logged, and rows
	 * added before it remain.
	 */
	private void setupMetadataTable(List<String[]> mtdata) {
		try {
			// clearAll only blanks item texts, so each item is also disposed to remove the rows
			// themselves.
			tableMetadata.clearAll();

			TableItem[] items = tableMetadata.getItems();
			for (TableItem ti : items) {
				ti.dispose();
			}

			for (String[] mtd : mtdata) {
				TableItem item1 = new TableItem(tableMetadata, SWT.NONE);
				item1.setText(new String[] { mtd[0], mtd[1], mtd[2] });
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	public void setCurrentFile(LestFileAdapter lfa, int imgWidth) {
		// Compared by reference: passing the same adapter object again keeps the current queue
		// running.
		if (this.lfa != lfa) {
			// Jobs still queued for the previous file are dropped, and a running one is
			// interrupted, so none of them reads or saves the new file's edit.
			executor.shutdownNow();
			executor = Executors.newSingleThreadExecutor();
		}
		this.lfa = lfa;
		this.imgWidth = imgWidth;

		// For an image, newPath is cleared so the first edit starts from the original file.
		if (lfa.getType().equals("Image")) {
			stackLayout.topControl = compositeImageSettings;
			newPath = null;
			// The save folder is the path up to the last File.separator, so the path is expected
			// to contain one; for a path ending in "/photos/a.png" it is the part before "/a.png".
			saveFolder = lfa.getPath().substring(0, lfa.getPath().lastIndexOf(File.separator));
			lblFolder.setText(saveFolder);
		} else if (lfa.getType().equals("Video") && lfa.getExtension().equals("mp4")) {
			stackLayout.topControl = compositeVideoSettings;
			getVideoLenght();
		} else if (lfa.getExtension().equals("pdf")) {
			stackLayout.topControl = compositePdfSettings;
			spinnerPage.setSelection(1);
			// Page spinners run from 1 to noPages. For the To spinner the maximum is set before
			// selecting noPages, since a Spinner clamps the selection to its current maximum,
			// which is 100 by default.
			spinnerPage.setMaximum(noPages);
			spinnerPageFrom.setMaximum(noPages);
			spinnerPageFrom.setSelection(1);
			spinnerPageTo.setMaximum(noPages);
			spinnerPageTo.setSelection(noPages);
		} else {
			stackLayout.topControl = compositeNoneSettings;
		}

		// Metadata is read only when the group is open; otherwise the table is emptied so the
		// previous file's rows never show.
		if (hasMetadata(lfa) && metadataExpanded) {
			List<String[]> mtdata = LestPreviewUtils.getInstance().getFileMetadata(lfa.getPath());
			setupMetadataTable(mtdata);
		} else {
			List<String[]> mtdata = new ArrayList<>();
			setupMetadataTable(mtdata);
		}

		// Re-lays out the stack so the new topControl becomes visible.
		composite.layout();
	}

	/**
	 * Reads the movie header with mp4parser, stores the length in seconds and writes it into the
	 * capture label. For example, duration 754000 at timescale 1000 gives 754 s, which is 34 s, 12
	 * min and 0 h, shown as "Time [00:12:34] : ". Any failure is swallowed and leaves the previous
	 * length and label in place.
	 */
	private void getVideoLenght() {
		try {
			File file = new File(lfa.getPath());
			FileDataSourceImpl dataSource = new FileDataSourceImpl(file);
			try {
				// The finally block closes the data source even when the movie box or its header
				// is missing.
				IsoFile isoFile = new IsoFile(dataSource);
				MovieHeaderBox mhb = isoFile.getMovieBox().getMovieHeaderBox();
				videolenght = mhb.getDuration() / mhb.getTimescale();
			} finally {
				dataSource.close();
			}

			// Splits seconds into hours, minutes and seconds; each part below 10 gets a leading
			// zero, and hours of 100 or more simply print with three digits.
			long sec = videolenght % 60;
			long min = videolenght / 60 % 60;
			long hours = videolenght / 60 / 60;

			String secStr = sec + "";
			String minStr = min + "";
			String hoursStr = hours + "";

			if (sec < 10) {
				secStr = "0" + secStr;
			}
			if (min < 10) {
				minStr = "0" + minStr;
			}
			if (hours < 10) {
				hoursStr = "0" + hoursStr;
			}

			videoDurationString = "Time [" + hoursStr + ":" + minStr + ":" + secStr + "] : ";
			lblCaptureTime.setText(videoDurationString);
			// The scale goes back to 0 for the new file, but currentSec keeps its value until the
			// scale or a step button changes it.
			scaleVideoCapture.setSelection(0);
		} catch (Exception e) {
		}
	}

	/**
	 * Maps the 0–100 selection to a second of the movie; videolenght is long, so the product is
	 * computed in long. For example, 25 on a 754 s movie gives 25 × 754 / 100 = 188 s.
	 */
	private void calculateCurrentTime() {
		int sel = scaleVideoCapture.getSelection();
		currentSec = sel * videolenght / 100;

		calculateCurrentTimeStr();
	}

	/**
	 * Formats currentSec as two-digit HH:MM:SS: 188 s becomes 00:03:08, and the label shows the
	 * length prefix followed by it.
	 */
	private void calculateCurrentTimeStr() {

		long sec = currentSec % 60;
		long min = currentSec / 60 % 60;
		long hours = currentSec / 60 / 60;

		String secStr = sec + "";
		String minStr = min + "";
		String hoursStr = hours + "";

		if (sec < 10) {
			secStr = "0" + secStr;
		}
		if (min < 10) {
			minStr = "0" + minStr;
		}
		if (hours < 10) {
			hoursStr = "0" + hoursStr;
		}

		currentTimeString = hoursStr + ":" + minStr + ":" + secStr;
		lblCaptureTime.setText(videoDurationString + " " + currentTimeString);
	}

	/**
	 * Same mapping as calculateCurrentTime, applied to the From scale of the trim span.
	 */
	private void calculateCurrentFromTime() {
		int sel = scale_2.getSelection();
		currentFromSec = sel * videolenght / 100;

		calculateCurrentFromTimeStr();
	}

	private void calculateCurrentFromTimeStr() {

		long sec = currentFromSec % 60;
		long min = currentFromSec / 60 % 60;
		long hours = currentFromSec / 60 / 60;

		String secStr = sec + "";
		String minStr = min + "";
		String hoursStr = hours + "";

		if (sec < 10) {
			secStr = "0" + secStr;
		}
		if (min < 10) {
			minStr = "0" + minStr;
		}
		if (hours < 10) {
			hoursStr = "0" + hoursStr;
		}

		currentFromTimeString = hoursStr + ":" + minStr + ":" + secStr;
		lblFromTime.setText(videoDurationString + " " + currentFromTimeString);
	}

	/**
	 * Same mapping as calculateCurrentTime, applied to the To scale of the trim span.
	 */
	private void calculateCurrentToTime() {
		int sel = scale_3.getSelection();
		currentToSec = sel * videolenght / 100;

		calculateCurrentToTimeStr();
	}

	private void calculateCurrentToTimeStr() {

		long sec = currentToSec % 60;
		long min = currentToSec / 60 % 60;
		long hours = currentToSec / 60 / 60;

		String secStr = sec + "";
		String minStr = min + "";
		String hoursStr = hours + "";

		if (sec < 10) {
			secStr = "0" + secStr;
		}
		if (min < 10) {
			minStr = "0" + minStr;
		}
		if (hours < 10) {
			hoursStr = "0" + hoursStr;
		}

		currentToTimeString = hoursStr + ":" + minStr + ":" + secStr;
		lblToTime.setText(videoDurationString + " " + currentToTimeString);
	}

	/**
	 * Queues an ffmpeg run that grabs one 120x80 frame at the given time and shows it in the given
	 * label. The time string and label are passed in, so one method serves the capture, From and
	 * To thumbnails.
	 */
	private void captureSmallVideo(final String currentTimeStringTmp, final Label lblVideoCaptureTmp) {
		executor.submit(() -> {
			try {
				String outputPrefix = FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder() + "/videoImage.jpg";
				// -ss seeks to the time, -t 1 limits the run to one second at one frame per
				// second, and -s sets the thumbnail size.
				String[] command = { "ffmpeg.exe", "-i", lfa.getPath(), "-r", "1", "-ss", currentTimeStringTmp, "-t", "1", "-s", "120x80", outputPrefix };
				Process p = Runtime.getRuntime().exec(command);

				int n = 0;
				Image videoImage = null;
				// Polls for the output file at most 8 times, 200 ms apart, so it waits about 1.6 s
				// before giving up without a thumbnail.
				while (!Files.exists(Paths.get(outputPrefix), LinkOption.NOFOLLOW_LINKS)) {
					Thread.sleep(200);
					n++;
					if (n > 7)
						break;
				}

				// The JPEG is loaded before the file is deleted, and ffmpeg is stopped first if it
				// is still running.
				if (new File(outputPrefix).exists()) {
					videoImage = new Image(null, outputPrefix);

					if (p.isAlive())
						p.destroy();

					// Deleting the fixed output file keeps the next capture from taking the old
					// frame for its own, since the wait loop only checks that the file exists.
					Files.delete(Paths.get(outputPrefix));
				}

				if (p.isAlive())
					p.destroy();

				if (videoImage != null) {
					Image finImage = videoImage;
					// SWT widgets may only be changed on the UI thread, so the label update is
					// handed to the display.
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							lblVideoCaptureTmp.setImage(finImage);
							groupCapture.layout();
						}
					});
				}
			} catch (Exception e) {
			}
		});
	}

	/**
	 * Steps one second forward and captures only while within the movie. The scale is then set to
	 * the matching percentage, for example 189 of 754 s gives 25. With videolenght 0 the division
	 * throws out of the click handler.
	 */
	private void getNextSec() {
		currentSec += 1;

		if (currentSec <= videolenght) {
			calculateCurrentTimeStr();
			captureSmallVideo(currentTimeString, lblVideoCapture);
		}

		long selection = currentSec * 100 / videolenght;
		scaleVideoCapture.setSelection((int) selection);
	}

	/**
	 * Steps one second back, never below 0, and moves the scale to the matching percentage.
	 */
	private void getPrevSec() {
		if (currentSec >= 1) {
			currentSec -= 1;
			calculateCurrentTimeStr();
			captureSmallVideo(currentTimeString, lblVideoCapture);
		}

		long selection = currentSec * 100 / videolenght;
		scaleVideoCapture.setSelection((int) selection);
	}

	/**
	 * Saves one full-size frame at the current capture time as an image file. With auto, the path
	 * is the next free "name (n).jpg" beside the video; otherwise the dialog suggests that name in
	 * saveFolder. A cancelled dialog returns without queuing anything.
	 */
	private void captureFullVideo(final boolean auto) {

		try {
			String outputPrefix = null;

			Path sourcePath = Paths.get(lfa.getPath());

			if (auto) {
				outputPrefix = getNewNameCaptureVideo2(sourcePath);
			} else {
				FileDialog fileSave = new FileDialog(getShell(), SWT.SAVE);
				fileSave.setFilterPath(saveFolder);
				String newName = getNewNameCaptureVideo(sourcePath);
				fileSave.setFileName(newName);
				String open = fileSave.open();
				if (open != null) {
					outputPrefix = open;
				}
			}

			if (outputPrefix == null)
				return;

			// Copied into an effectively final local so the lambda can capture it.
			String outputPrefixNew = outputPrefix;
			executor.submit(() -> {
				try {
					// -y lets ffmpeg overwrite the chosen file. currentTimeString is read when the
					// job runs, so it is the time selected at that moment.
					String[] command = { "ffmpeg.exe", "-y", "-i", lfa.getPath(), "-r", "1", "-ss", currentTimeString, "-t", "1", outputPrefixNew };
					Process p = Runtime.getRuntime().exec(command);

					// Waits at most 13 polls of 200 ms, about 2.6 s, and then stops ffmpeg if it
					// is still running.
					int n = 0;
					while (p.isAlive()) {
						Thread.sleep(200);
						n++;
						if (n > 12)
							break;
					}

					if (p.isAlive())
						p.destroy();
				} catch (Exception e) {
				}
			});
		} catch (Exception e1) {
		}
	}

	/**
	 * Cuts the span between the From and To scales into a new file. Both start at 0, so the
	 * warning shows until To has been moved past From. -c copy writes the streams without
	 * re-encoding. The button text is restored on the UI thread once the process ends, which is
	 * checked every second, or fails to start.
	 */
	private void exportTrim() {
		if (currentFromSec >= currentToSec) {
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_WARNING);
			messageBox.setMessage("To time should be greater then a from time !");
			messageBox.setText("Warning");
			messageBox.open();
			return;
		}
		String outputPrefix = null;
		// The suggested name keeps the video's extension, for example "clip (2).mp4" beside
		// "clip.mp4".
		Path sourcePath = Paths.get(lfa.getPath());
		FileDialog fileSave = new FileDialog(getShell(), SWT.SAVE);
		fileSave.setFilterPath(saveFolder);
		String newName = getNewNameCaptureVideoTrim(sourcePath);
		fileSave.setFileName(newName);
		String open = fileSave.open();
		if (open != null) {
			outputPrefix = open;
		}
		if (outputPrefix == null)
			return;
		String outputPrefixNew = outputPrefix;
		btnExport.setText("Exporting ...");
		// The time strings and file path are read when the job runs on the worker thread.
		executor.submit(() -> {
			try {
				boolean liveThread = true;
				String[] command = { "ffmpeg", "-y", "-ss", currentFromTimeString, "-i", lfa.getPath(), "-c", "copy", "-to", currentToTimeString, outputPrefixNew };
				// ffmpeg's output is discarded, so a full pipe can not stop it.
				Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

				// Polls once a second, so the button changes back up to a second after ffmpeg
				// exits.
				while (liveThread) {
					Thread.sleep(1000);
					if (!p.isAlive()) {
						liveThread = false;
					}
				}
			} catch (Exception e) {
				LestLogger.getInstance().writeLog(e);
			} finally {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						btnExport.setText("Export");
					}
				});
			}
		});
	}

	/**
	 * Only works after an edit exists. The temp JPEG is copied over the original together with its
	 * attributes. The path is then dropped from the dialog's cache so the new content gets loaded.
	 * The temp file stays, so editing can go on. A copy that fails is reported.
	 */
	private void overwriteFile() {
		if (newPath == null)
			return;

		// Asks first, since the original is replaced by the edited JPEG.
		MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		messageBox.setMessage("Do you really want to overwrite file. Rollback is not possible?");
		messageBox.setText("Save");
		int response = messageBox.open();
		if (response == SWT.YES) {

			try {
				Path sourcePath = Paths.get(newPath);
				Path destPath = Paths.get(lfa.getPath());

				Files.copy(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				this.fpnd.removeFromCache(destPath.toAbsolutePath().toString());
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
				MessageBox errorBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
				errorBox.setMessage("The file could not be overwritten !");
				errorBox.setText("Error");
				errorBox.open();
			}
		}
	}

	/**
	 * Copies the edited temp file, or the original when there is no edit yet, to a path chosen in
	 * a dialog that opens in saveFolder. A copy that fails is only printed.
	 */
	private void saveAs() {
		FileDialog fileSave = new FileDialog(getShell(), SWT.SAVE);
		fileSave.setFilterPath(saveFolder);

		Path sourcePath;
		if (newPath != null)
			sourcePath = Paths.get(newPath);
		else
			sourcePath = Paths.get(lfa.getPath());

		Path destPath = Paths.get(lfa.getPath());
		// The suggested name takes its base from the original and its extension from the source,
		// so an edited "photo.png" is offered as "photo (2).jpg" when that name is free.
		String newName = getNewName(sourcePath, destPath);
		fileSave.setFileName(newName);

		String open = fileSave.open();

		if (open != null) {
			File file = new File(open);
			try {
				Path newCopyTo = Paths.get(file.getCanonicalPath());

				Files.copy(sourcePath, newCopyTo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);

				String newP = newCopyTo.toAbsolutePath().toString();
				// The chosen folder becomes the new saveFolder, so the next dialog opens there and
				// the label shows it.
				saveFolder = newP.substring(0, newP.lastIndexOf(File.separator));

				lblFolder.setText(saveFolder);

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Writes the edit beside the original under the next free "name (n)" without a dialog; with no
	 * edit it does nothing, and failures are ignored.
	 */
	private void autoRename() {
		try {
			if (newPath != null) {
				Path sourcePath = Paths.get(newPath);
				Path destPath = Paths.get(lfa.getPath());
				String newName = getNewName(sourcePath, destPath);
				Path newCopyTo = destPath.resolveSibling(newName);

				Files.copy(sourcePath, newCopyTo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
		} catch (Exception err) {

		}
	}

	/**
	 * Finds the first "base (n).ext" with n counting up from 2 that does not yet exist beside
	 * copyTo. The base comes from copyTo's name and the extension from copyFrom, so with
	 * "holiday.png", a .jpg source and "holiday (2).jpg" already present, it returns "holiday
	 * (3).jpg".
	 */
	private String getNewName(Path copyFrom, Path copyTo) {
		String newRename = "";
		try {
			String newName = copyTo.toFile().getName();
			boolean finish = false;
			int counter = 2;
			while (!finish) {
				// For a directory source the counter is added to the whole name, with no extension
				// handling.
				if (copyFrom.toFile().isDirectory())
					newRename = newName + " (" + counter + ")";
				else
					newRename = newName.substring(0, newName.lastIndexOf(".")) + " (" + counter + ")." + copyFrom.toFile().getName().substring(copyFrom.toFile().getName().lastIndexOf(".") + 1);

				// Only a name that does not exist beside copyTo is accepted, so REPLACE_EXISTING
				// in the callers rarely matters.
				Path moveToTemp = copyTo.resolveSibling(newRename);
				if (!Files.exists(moveToTemp)) {
					finish = true;
					return newRename;
				}
				counter++;
			}
		} catch (Exception err) {
			LestLogger.getInstance();
		}

		return newRename;
	}

	/**
	 * Returns only a file name: "clip.mp4" gives "clip (2).jpg", or the next free number. PDF page
	 * capture uses it as well.
	 */
	private String getNewNameCaptureVideo(Path copyFrom) {
		String newRename = "";
		try {
			String newName = copyFrom.toFile().getName();
			boolean finish = false;
			int counter = 2;
			while (!finish) {
				newRename = newName.substring(0, newName.lastIndexOf(".")) + " (" + counter + ").jpg";

				Path moveToTemp = copyFrom.resolveSibling(newRename);
				if (!Files.exists(moveToTemp)) {
					finish = true;
					return newRename;
				}
				counter++;
			}
		} catch (Exception err) {
			LestLogger.getInstance();
		}

		return newRename;
	}

	/**
	 * Like getNewNameCaptureVideo but keeps the source's extension with its dot, so "clip.mp4"
	 * gives "clip (2).mp4"; PDF splitting uses it too.
	 */
	private String getNewNameCaptureVideoTrim(Path copyFrom) {
		String newRename = "";
		try {
			String newName = copyFrom.toFile().getName();
			boolean finish = false;
			int counter = 2;
			while (!finish) {
				newRename = newName.substring(0, newName.lastIndexOf("."))
						+ " (" + counter + ")" + copyFrom.toFile().getName().substring(copyFrom.toFile().getName().lastIndexOf("."));

				Path moveToTemp = copyFrom.resolveSibling(newRename);
				if (!Files.exists(moveToTemp)) {
					finish = true;
					return newRename;
				}
				counter++;
			}
		} catch (Exception err) {
			LestLogger.getInstance();
		}

		return newRename;
	}

	/**
	 * Builds from the full path, so the result is a full path such as "/videos/clip (2).jpg" that
	 * captureFullVideo writes to directly.
	 */
	private String getNewNameCaptureVideo2(Path copyFrom) {
		String newRename = "";
		try {
			String newName = copyFrom.toFile().getPath();
			boolean finish = false;
			int counter = 2;
			while (!finish) {
				newRename = newName.substring(0, newName.lastIndexOf(".")) + " (" + counter + ").jpg";

				// resolveSibling returns an absolute argument unchanged, so the existence check
				// tests the full path itself.
				Path moveToTemp = copyFrom.resolveSibling(newRename);
				if (!Files.exists(moveToTemp)) {
					finish = true;
					return newRename;
				}
				counter++;
			}
		} catch (Exception err) {
			LestLogger.getInstance();
		}

		return newRename;
	}

	/**
	 * Drops the current edit: deletes the temp file, passes null to the dialog's setImageUpdate,
	 * clears newPath so the next edit starts from the original, and puts the resize and adjustment
	 * controls back to their starting values. Without an edit, nothing is reset.
	 */
	private void cancel() {
		if (newPath != null) {
			File tempFile = new File(newPath);
			if (tempFile.exists())
				tempFile.delete();

			fpnd.setImageUpdate(null);
			newPath = null;

			combo.select(0);
			scale.setSelection(50);
			scale_1.setSelection(50);
		}
	}

	/**
	 * Each filter job reads the current edit, changes its pixels in place and saves, so filters
	 * stack on the previous result.
	 */
	private void invert() {
		executor.submit(() -> {
			try {
				ImagePlus imgPlus = getImagePlus();

				ImageProcessor imgProcessor = imgPlus.getProcessor();
				imgProcessor.invert();

				saveChangedImage(imgPlus);
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		});
	}

	private void gray() {
		executor.submit(() -> {
			try {
				ImagePlus imgPlus = getImagePlus();

				ImageConverter ic = new ImageConverter(imgPlus);
				// Converts to 32-bit grayscale before the JPEG save.
				ic.convertToGray32();

				saveChangedImage(imgPlus);
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		});
	}

	private void sharpen() {
		executor.submit(() -> {
			try {
				ImagePlus imgPlus = getImagePlus();
				ImageProcessor imgProcessor = imgPlus.getProcessor();
				imgProcessor.sharpen();

				saveChangedImage(imgPlus);
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		});
	}

	private void smooth() {
		executor.submit(() -> {
			try {
				ImagePlus imgPlus = getImagePlus();
				ImageProcessor imgProcessor = imgPlus.getProcessor();
				imgProcessor.smooth();

				saveChangedImage(imgPlus);
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		});
	}

	private void blur() {
		executor.submit(() -> {
			try {
				ImagePlus imgPlus = getImagePlus();
				ImageProcessor imgProcessor = imgPlus.getProcessor();
				// Gaussian blur with a sigma of 2.7 pixels.
				imgProcessor.blurGaussian(2.7);

				saveChangedImage(imgPlus);
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		});
	}

	/**
	 * Converts the current edit to RGB colour before saving.
	 */
	private void toRGB() {
		executor.submit(() -> {
			try {
				ImagePlus imgPlus = getImagePlus();

				ImageConverter ic = new ImageConverter(imgPlus);
				ic.convertToRGB();

				saveChangedImage(imgPlus);
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		});
	}

	/**
	 * rotateRight and rotateLeft return a new processor with width and height swapped, so the
	 * result needs a new ImagePlus; the in-place filters keep the old one.
	 */
	private void rotateRight() {
		executor.submit(() -> {
			try {
				ImagePlus imgPlus = getImagePlus();
				ImageProcessor imgProcessor = imgPlus.getProcessor();

				imgPlus = new ImagePlus("Result", imgProcessor.rotateRight());

				saveChangedImage(imgPlus);
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		});
	}

	private void rotateLeft() {
		executor.submit(() -> {
			try {
				ImagePlus imgPlus = getImagePlus();
				ImageProcessor imgProcessor = imgPlus.getProcessor();

				imgPlus = new ImagePlus("Result", imgProcessor.rotateLeft());

				saveChangedImage(imgPlus);
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		});
	}

	private void flipVert() {
		executor.submit(() -> {
			try {
				ImagePlus imgPlus = getImagePlus();
				ImageProcessor imgProcessor = imgPlus.getProcessor();

				imgProcessor.flipVertical();

				saveChangedImage(imgPlus);
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		});
	}

	private void flipHoriz() {
		executor.submit(() -> {
			try {
				ImagePlus imgPlus = getImagePlus();
				ImageProcessor imgProcessor = imgPlus.getProcessor();

				imgProcessor.flipHorizontal();

				saveChangedImage(imgPlus);
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		});
	}

	/**
	 * Resizes the current edit by the percentage at the given combo index.
	 */
	private void resize(int index) {
		executor.submit(() -> {
			try {
				ImagePlus imgPlus = getImagePlus();
				ImageProcessor imgProcessor = imgPlus.getProcessor();

				// The width is that of the current edit, not the original, so percentages compound
				// over repeated resizes.
				int newWidth = getResizedWidth(index, imgPlus.getWidth());

				imgPlus = new ImagePlus("Result", imgProcessor.resize(newWidth));

				saveChangedImage(imgPlus);
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		});
	}

	/**
	 * Index i of the combo means (10 - i) * 10 percent of width, the width of the image being
	 * edited. For example, width 1200 with index 3 gives 70%, which is 840. Every resize is
	 * relative to the current edit, so choosing 50% twice gives 300. ImageJ's resize(int) keeps
	 * the aspect ratio.
	 */
	private int getResizedWidth(int index, int width) {
		int percent = (10 - index) * 10;
		return width * percent / 100;
	}

	/**
	 * Crops the current edit to the rectangle between the two corners: (10, 20) and (110, 70) give
	 * a 100 × 50 region starting at (10, 20). Once the crop is saved, paintMode goes back to 1.
	 */
	public void cropImage(final int x1, final int y1, final int x2, final int y2) {
		executor.submit(() -> {
			try {
				ImagePlus imgPlus = getImagePlus();
				ImageProcessor imgProcessor = imgPlus.getProcessor();

				int width = x2 - x1;
				int height = y2 - y1;

				imgProcessor.setRoi(x1, y1, width, height);

				imgPlus = new ImagePlus("Result", imgProcessor.crop());

				saveChangedImage(imgPlus);
				fpnd.paintMode = 1;
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		});
	}

	/**
	 * value is the contrast scale's offset from 50, passed to stretchHistogram as its saturation
	 * argument.
	 */
	private void contrastChange(final int value) {
		executor.submit(() -> {
			try {
				ImagePlus imgPlus = getImagePlus();
				ContrastEnhancer enh = new ContrastEnhancer();
				enh.stretchHistogram(imgPlus, value);

				saveChangedImage(imgPlus);
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		});
	}

	/**
	 * Reads the current edit with ImageIO and multiplies every colour band by value × 2 / 100: 50
	 * gives 1.0 and no change, 75 gives 1.5, and 0 gives black. RescaleOp clips results to the
	 * band range, so 200 × 1.5 gives 255, not 300.
	 */
	private void brightenesChange(final int value) {
		executor.submit(() -> {
			try {
				String imgPath;
				if (newPath == null)
					imgPath = lfa.getPath();
				else
					imgPath = newPath;

				BufferedImage image = ImageIO.read(new File(imgPath));

				double scaleValue = value;
				double factor = scaleValue * 2 / 100;
				float newValue = (float) factor;

				// With a single factor, RescaleOp scales all colour bands but not alpha; filtering
				// into the same image edits it in place.
				RescaleOp op = new RescaleOp(newValue, 0, null);
				image = op.filter(image, image);

				saveChangedImageBuffer(image);
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		});
	}

	/**
	 * Chains edits: once newPath exists, every new edit starts from the last saved result.
	 */
	private ImagePlus getImagePlus() {
		if (newPath == null) {
			return new ImagePlus(lfa.getPath());
		} else {
			return new ImagePlus(newPath);
		}
	}

	/**
	 * Writes the edited image to the temp JPEG and shows it in the dialog.
	 */
	private void saveChangedImage(ImagePlus imgPlus) {
		// A job interrupted by setCurrentFile's shutdownNow stops here, so it writes nothing for
		// the file it was queued for.
		if (Thread.currentThread().isInterrupted())
			return;
		// The temp name is made once per edit chain, with the current milliseconds for uniqueness,
		// and reused until cancel or a new image clears newPath.
		if (newPath == null)
			newPath = FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder() + "/edit-image-temp_" + System.currentTimeMillis() + ".jpg";

		FileSaver fs = new FileSaver(imgPlus);
		fs.saveAsJpeg(newPath);

		// The SWT Image is built here on the worker thread, and only the hand-over to the dialog
		// runs on the UI thread.
		image = new Image(null, newPath);
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				fpnd.setImageUpdate(image);
			}
		});
	}

	/**
	 * Same steps as saveChangedImage for a BufferedImage, writing it with ImageIO as jpg; failures
	 * are swallowed.
	 */
	private void saveChangedImageBuffer(BufferedImage bufferedImage) {
		try {
			if (Thread.currentThread().isInterrupted())
				return;
			if (newPath == null)
				newPath = FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder() + "/edit-image-temp_" + System.currentTimeMillis() + ".jpg";

			File outputfile = new File(newPath);
			ImageIO.write(bufferedImage, "jpg", outputfile);

			image = new Image(null, newPath);
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					fpnd.setImageUpdate(image);
				}
			});
		} catch (Exception e1) {
		}
	}

	/**
	 * Pages come from the spinners, numbered from 1. The splitter counts its parts from the
	 * document's first page, so a part size of endPage keeps the whole range in its first
	 * document, which is written to the path chosen in the dialog. The suggested name keeps the
	 * .pdf extension.
	 */
	private void splitPdf() {
		int startPage = spinnerPageFrom.getSelection();
		int endPage = spinnerPageTo.getSelection();

		String outputPrefix = null;

		Path sourcePath = Paths.get(lfa.getPath());

		FileDialog fileSave = new FileDialog(getShell(), SWT.SAVE);
		fileSave.setFilterPath(saveFolder);
		String newName = getNewNameCaptureVideoTrim(sourcePath);
		fileSave.setFileName(newName);
		String open = fileSave.open();
		if (open != null) {
			outputPrefix = open;
		}

		String outputPrefixNew = outputPrefix;
		executor.submit(() -> {
			try {
				Splitter splitter = new Splitter();
				splitter.setStartPage(startPage);
				splitter.setEndPage(endPage);
				// startPage and endPage were read from the spinners on the UI thread, before the
				// job was queued.
				splitter.setSplitAtPage(endPage);

				// The source document and the kept part are closed after saving.
				PDDocument document = PDDocument.load(lfa.getPath());
				List<PDDocument> pdfs = splitter.split(document);
				if (pdfs.size() > 0) {
					PDDocument pd = pdfs.get(0);
					pd.save(outputPrefixNew);
					pd.close();
				}
				document.close();
			} catch (Exception err) {
			}
		});
	}

	/**
	 * Renders one PDF page to a JPEG at a path chosen in a dialog, which suggests "name (n).jpg"
	 * beside the PDF. A cancelled dialog queues nothing.
	 */
	private void capturePdf() {
		int page = spinnerPage.getSelection();

		String outputPrefix = null;

		Path sourcePath = Paths.get(lfa.getPath());

		FileDialog fileSave = new FileDialog(getShell(), SWT.SAVE);
		fileSave.setFilterPath(saveFolder);
		String newName = getNewNameCaptureVideo(sourcePath);
		fileSave.setFileName(newName);
		String open = fileSave.open();
		if (open != null) {
			outputPrefix = open;
		}
		if (outputPrefix == null)
			return;

		String outputPrefixNew = outputPrefix;
		executor.submit(() -> {
			try {
				PDDocument document = PDDocument.load(lfa.getPath());
				try {

				String imageFormat = "jpg";
				String password = "";
				// RGB at 72 dpi with an empty password; the same page number is passed as start
				// and end, so only that page is rendered.
				int imageType = BufferedImage.TYPE_INT_RGB;
				int resolution = 72;

				PDFImageWriter imageWriter = new PDFImageWriter();
				imageWriter.writeImage(document, imageFormat, password, page, page, outputPrefixNew, imageType, resolution);
				// The writer appends the page number and extension to the name it is given.
				Files.move(Paths.get(outputPrefixNew + page + "." + imageFormat), Paths.get(outputPrefixNew), StandardCopyOption.REPLACE_EXISTING);

				} finally {
					document.close();
				}
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		});
	}

	/**
	 * Gives every group a flat panel-coloured header: two equal colours with a single 100% stop,
	 * and the table foreground colour for text.
	 */
	private void setStyle() {
		Color[] colors = new Color[2];
		colors[0] = FFStyleParams.getInstance().getPanelBackColor();
		colors[1] = FFStyleParams.getInstance().getPanelBackColor();

		int[] perc = new int[1];
		perc[0] = 100;

		for (PGroup pg : pgroups) {
			// Each group gets its own strategy object, created before its background is set.
			RectangleGroupStrategy rgs1 = new RectangleGroupStrategy();

			pg.setStrategy(rgs1);
			rgs1.setBackground(colors, perc, true);
			pg.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
		}

	}

	/**
	 * Deletes the current temp file but keeps newPath. With newPath null, the File constructor
	 * throws NullPointerException, which is caught, so nothing happens.
	 */
	public void deleteTempFile() {
		try {
			File file = new File(newPath);
			file.delete();
		} catch (Exception e) {
		}
	}

	@Override
	protected void checkSubclass() {
	}
}
