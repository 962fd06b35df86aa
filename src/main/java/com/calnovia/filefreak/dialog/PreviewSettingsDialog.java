/*
 * Shows a modal dialog for editing the preview settings held in FileFreakConfigurer's
 * configParamDb: face detection and its sub-options, object detection and visual tagging flags,
 * the preview background and foreground colors, and the slideshow interval. createContents builds
 * the widgets and then calls setupDialog, which loads the current config values into them. OK
 * checks the interval, sets result to SWT.OK, writes every widget back through setupData and
 * closes the shell; Cancel closes it and leaves result null. preFaceDetection is captured at load
 * time and compared with the checkbox at save time, so only a change of the face detection flag
 * starts the face app or shuts down the REST client. open blocks in the SWT event loop until the
 * shell is disposed.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.utils.LestRestClient;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class PreviewSettingsDialog extends Dialog {

	/**
	 * Stays null unless OK passes the interval check, so the caller can test the returned value
	 * against SWT.OK.
	 */
	protected Object result;
	protected Shell shlFileList;
	private Text text;
	private Label lblChooseColor_1;
	private Label lblChooseColor;
	
	/**
	 * Filled from config by setupDialog, replaced by the swatch click handlers, and read back by
	 * setupData as three RGB ints.
	 */
	private Color previewBackgroundColor;
	private Color previewForegroundColor;

	private Button btnEnableFaceDetection;
	private Button btnEnableObjectDetection;
	private Button btnEnableVisualTaging;
	private Button btnFaceDetectionShowFrame;
	private Button btnFaceDetectionShowName;
	private Button btnFaceDetectionAddTags;
	private Button btnNewButton;

	/**
	 * preFaceDetection is the saved flag when the dialog was loaded; postFaceDetection is the
	 * checkbox state at OK. setupData compares the two to decide whether to start or stop the face
	 * app.
	 */
	private boolean preFaceDetection;
	private boolean postFaceDetection;
	/**
	 * Create the dialog.
	 */

	public PreviewSettingsDialog(Shell parent, int style) {
		super(parent, style);
		setText("Preview Settings Dialog");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// createContents must come first: setupPosition reads the shell's bounds, and the shell
		// only gets its 527x420 size in createContents.
		createContents();
		setupPosition();
		shlFileList.open();
		shlFileList.layout();
		Display display = getParent().getDisplay();
		// Returns only after the shell is disposed, whether by OK, Cancel or the title bar close.
		while (!shlFileList.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}
	
	private void setupPosition() {
		try {
			// Centers over the active shell. With the active shell at x=100, width 1200, and this
			// dialog 527 wide, x = 100 + (1200 - 527) / 2 = 100 + 336 = 436. When there is no
			// active shell, the bounds call throws, the error is logged and the shell keeps its
			// default location.
			Shell primary = Display.getDefault().getActiveShell();
			
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlFileList.getBounds();
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;
			shlFileList.setLocation(x, y);
			
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shlFileList = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		shlFileList.setSize(527, 420);
		shlFileList.setText("Preview Dialog Settings");
		// Two columns. Full-width rows use a horizontal span of 2, and the bare Labels further
		// down fill cells so that later widgets fall into the intended column.
		GridLayout gl_shlFileList = new GridLayout(2, false);
		gl_shlFileList.verticalSpacing = 10;
		gl_shlFileList.marginHeight = 20;
		shlFileList.setLayout(gl_shlFileList);
		
		btnEnableFaceDetection = new Button(shlFileList, SWT.CHECK);
		btnEnableFaceDetection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the three sub-options follow this checkbox. The Taged Faces button is left
				// unchanged here; its enabled state is set only in setupDialog from the saved
				// flag.
				if(btnEnableFaceDetection.getSelection()) {
					btnFaceDetectionShowName.setEnabled(true);
					btnFaceDetectionShowFrame.setEnabled(true);
					btnFaceDetectionAddTags.setEnabled(true);
				} else {
					btnFaceDetectionShowName.setEnabled(false);
					btnFaceDetectionShowFrame.setEnabled(false);
					btnFaceDetectionAddTags.setEnabled(false);
				}
			}
		});
		btnEnableFaceDetection.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnEnableFaceDetection.setText("Enable face detection and recognition [automatic tags will be added]");
		
		btnFaceDetectionShowFrame = new Button(shlFileList, SWT.CHECK);
		// Sub-options start disabled; setupDialog enables them when the saved face detection flag
		// is on.
		btnFaceDetectionShowFrame.setEnabled(false);
		GridData gd_btnFaceDetectionShowFrame = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_btnFaceDetectionShowFrame.horizontalIndent = 20;
		btnFaceDetectionShowFrame.setLayoutData(gd_btnFaceDetectionShowFrame);
		btnFaceDetectionShowFrame.setText("Show frame around face");
		
		btnFaceDetectionShowName = new Button(shlFileList, SWT.CHECK);
		btnFaceDetectionShowName.setEnabled(false);
		GridData gd_btnFaceDetectionShowName = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_btnFaceDetectionShowName.horizontalIndent = 20;
		btnFaceDetectionShowName.setLayoutData(gd_btnFaceDetectionShowName);
		btnFaceDetectionShowName.setText("Show name for detected face");
		
		btnFaceDetectionAddTags = new Button(shlFileList, SWT.CHECK);
		btnFaceDetectionAddTags.setEnabled(false);
		GridData gd_btnFaceDetectionAddTags = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_btnFaceDetectionAddTags.horizontalIndent = 20;
		btnFaceDetectionAddTags.setLayoutData(gd_btnFaceDetectionAddTags);
		btnFaceDetectionAddTags.setText("Add automatically tag for detected faces");

		btnEnableObjectDetection = new Button(shlFileList, SWT.CHECK);
		// Nothing in this class enables this checkbox or the visual tagging one, but setupDialog
		// still loads their selections and setupData saves them.
		btnEnableObjectDetection.setEnabled(false);
		btnEnableObjectDetection.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnEnableObjectDetection.setText("Enable object detection and taging");
		
		btnEnableVisualTaging = new Button(shlFileList, SWT.CHECK);
		btnEnableVisualTaging.setEnabled(false);
		btnEnableVisualTaging.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnEnableVisualTaging.setText("Enable adding visual tags on the image");
	
		btnNewButton = new Button(shlFileList, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TagedFacesDialog fld = new TagedFacesDialog(shlFileList, SWT.PRIMARY_MODAL | SWT.CLOSE | SWT.TITLE);
				fld.open();
			}
		});
		btnNewButton.setText("Taged Faces");
		
		// The Taged Faces button takes the left cell. These three labels fill its right cell and
		// then add one blank row before the color rows.
		new Label(shlFileList, SWT.NONE);
		new Label(shlFileList, SWT.NONE);
		new Label(shlFileList, SWT.NONE);
		
		Label lblPreviewPanelBackground = new Label(shlFileList, SWT.NONE);
		lblPreviewPanelBackground.setText("Preview panel background color: ");
		
		// This label works as a color swatch: its background shows the chosen color, and clicking
		// it opens a ColorDialog.
		lblChooseColor_1 = new Label(shlFileList, SWT.NONE);
		GridData gd_lblChooseColor_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblChooseColor_1.widthHint = 100;
		lblChooseColor_1.setLayoutData(gd_lblChooseColor_1);
		lblChooseColor_1.setAlignment(SWT.CENTER);
		lblChooseColor_1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				ColorDialog cd = new ColorDialog(shlFileList);
				cd.setText("Choose background color");
				RGB newColor = cd.open();
				// ColorDialog.open returns null when the user cancels, so the previous color and
				// swatch stay unchanged.
				if(newColor != null) {
					previewBackgroundColor = SWTResourceManager.getColor(newColor.red, newColor.green, newColor.blue);
					lblChooseColor_1.setBackground(previewBackgroundColor);
				}
			}
		});
		
		Label lblPreviewPanelForegroung = new Label(shlFileList, SWT.NONE);
		lblPreviewPanelForegroung.setText("Preview panel foregroung color: ");
		
		lblChooseColor = new Label(shlFileList, SWT.NONE);
		GridData gd_lblChooseColor = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblChooseColor.widthHint = 100;
		lblChooseColor.setLayoutData(gd_lblChooseColor);
		lblChooseColor.setAlignment(SWT.CENTER);
		lblChooseColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				ColorDialog cd = new ColorDialog(shlFileList);
				cd.setText("Choose foreground color");
				RGB newColor = cd.open();
				if(newColor != null) {
					previewForegroundColor = SWTResourceManager.getColor(newColor.red, newColor.green, newColor.blue);
					// The foreground color is also shown as the swatch's background, because the
					// label has no text to color.
					lblChooseColor.setBackground(previewForegroundColor);
				}
			}
		});
		
		Label lblSlideshowInterval = new Label(shlFileList, SWT.NONE);
		lblSlideshowInterval.setText("Slideshow interval [sec]");

		text = new Text(shlFileList, SWT.BORDER);
		// This placeholder is overwritten by setupDialog with the saved interval.
		text.setText("2");
		GridData gd_text = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_text.widthHint = 65;
		text.setLayoutData(gd_text);
		
		// Fills the right cell after the interval field, adds a blank row, then takes the left
		// cell so the button row lands in the right column.
		new Label(shlFileList, SWT.NONE);
		new Label(shlFileList, SWT.NONE);
		new Label(shlFileList, SWT.NONE);
		
		Composite composite = new Composite(shlFileList, SWT.NONE);
		composite.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		
		Button btnOk = new Button(composite, SWT.NONE);
		btnOk.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A slideshow interval that is not a whole number is refused before anything is
				// saved, and the dialog stays open.
				try {
					// The value is only checked here. Any int passes, including 0 and negatives.
					// "2.5", " 2" and empty text are refused.
					Integer.parseInt(text.getText());
				} catch (NumberFormatException nfe) {
					MessageBox message = new MessageBox(shlFileList, SWT.CANCEL | SWT.ICON_WARNING);
					message.setMessage("Invalid slideshow interval !");
					message.open();
					return;
				}
				// result is set before setupData, so open still returns SWT.OK even if setupData
				// logs an exception part way through.
				result = SWT.OK;
				setupData();
				shlFileList.close();
			}
		});
		btnOk.setText("OK");
		
		Button btnCancel = new Button(composite, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Leaves result null and configParamDb untouched; colors picked in the swatches
				// are simply discarded.
				shlFileList.close();
			}
		});
		btnCancel.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnCancel.setText("Cancel");
		
		// Must run after every widget exists, since it writes selections, colors and text into
		// them.
		setupDialog();
	}

	/**
	 * Copies widget state into configParamDb in this order: colors, interval, flags, then the face
	 * app change. An exception stops the rest but keeps fields already written, and is logged.
	 */
	private void setupData() {
		try {
			// Stored as a three-int array in red, green, blue order, which is the form setupDialog
			// checks on load.
			int[] back = new int[3];
			back[0] = previewBackgroundColor.getRed();
			back[1] = previewBackgroundColor.getGreen();
			back[2] = previewBackgroundColor.getBlue();
			FileFreakConfigurer.getInstance().configParamDb.previewBackgroundColor = back;
			
			int[] front = new int[3];
			front[0] = previewForegroundColor.getRed();
			front[1] = previewForegroundColor.getGreen();
			front[2] = previewForegroundColor.getBlue();
			FileFreakConfigurer.getInstance().configParamDb.previewForegroundColor = front;
			
			// Cannot fail here when called from OK, because the same text was parsed just before.
			int interval = Integer.parseInt(text.getText());
			FileFreakConfigurer.getInstance().configParamDb.previewSlideShowInterval = interval;
			
			boolean face = btnEnableFaceDetection.getSelection();
			FileFreakConfigurer.getInstance().configParamDb.enableFaceDetection = face;
			FileFreakConfigurer.getInstance().configParamDb.enableObjectDetection = btnEnableObjectDetection.getSelection();
			FileFreakConfigurer.getInstance().configParamDb.enableVisualTagging = btnEnableVisualTaging.getSelection();
			
			FileFreakConfigurer.getInstance().configParamDb.enableFaceDetectionFrame = btnFaceDetectionShowFrame.getSelection();
			FileFreakConfigurer.getInstance().configParamDb.enableFaceDetectionName = btnFaceDetectionShowName.getSelection();
			FileFreakConfigurer.getInstance().configParamDb.enableFaceDetectionTag = btnFaceDetectionAddTags.getSelection();
			
			postFaceDetection = btnEnableFaceDetection.getSelection();
			// Only a change of the flag acts. Going from off to on loads the tagged faces,
			// launches the face detection app and sets startedFaceApp. Going from on to off shuts
			// down the REST client and clears startedFaceApp. Saving with the flag still on, or
			// still off, does neither.
			if(preFaceDetection==false && postFaceDetection==true) {
				FileFreakConfigurer.getInstance().loadTagedFaces();
				FileFreakConfigurer.getInstance().getNativeSupport().runFaceDetectionApp();
				FileFreakConfigurer.getInstance().startedFaceApp = true;
			} else if(preFaceDetection==true && postFaceDetection==false) {
				LestRestClient.getInstance().shutdown();
				FileFreakConfigurer.getInstance().startedFaceApp=false;
			}
			
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private void setupDialog() {
		try {
			int[] back = FileFreakConfigurer.getInstance().configParamDb.previewBackgroundColor;
			int[] front = FileFreakConfigurer.getInstance().configParamDb.previewForegroundColor;

			// Falls back to black for a null array, a length other than 3, or a first component of
			// -1. Only index 0 is tested, so {-1,0,0} gives black while {0,-1,0} goes on to
			// getColor.
			if(back==null || back.length!=3 || back[0]==-1) {
				previewBackgroundColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);
			} else {
				previewBackgroundColor = SWTResourceManager.getColor(back[0], back[1], back[2]);
			}
			
			if(front==null || front.length!=3 || front[0]==-1) {
				previewForegroundColor = SWTResourceManager.getColor(SWT.COLOR_WHITE);
			} else {
				previewForegroundColor = SWTResourceManager.getColor(front[0], front[1], front[2]);
			}
			
			int interval = FileFreakConfigurer.getInstance().configParamDb.previewSlideShowInterval;
			
			lblChooseColor_1.setBackground(previewBackgroundColor);
			lblChooseColor.setBackground(previewForegroundColor);
						
			btnEnableFaceDetection.setSelection(FileFreakConfigurer.getInstance().configParamDb.enableFaceDetection);
			btnEnableObjectDetection.setSelection(FileFreakConfigurer.getInstance().configParamDb.enableObjectDetection);
			btnEnableVisualTaging.setSelection(FileFreakConfigurer.getInstance().configParamDb.enableVisualTagging);
						
			btnFaceDetectionShowFrame.setSelection(FileFreakConfigurer.getInstance().configParamDb.enableFaceDetectionFrame);
			btnFaceDetectionShowName.setSelection(FileFreakConfigurer.getInstance().configParamDb.enableFaceDetectionName);
			btnFaceDetectionAddTags.setSelection(FileFreakConfigurer.getInstance().configParamDb.enableFaceDetectionTag);
			// The Taged Faces button is enabled here along with the sub-options, based on the
			// saved flag.
			if(FileFreakConfigurer.getInstance().configParamDb.enableFaceDetection) {
				btnFaceDetectionShowFrame.setEnabled(true);
				btnFaceDetectionShowName.setEnabled(true);
				btnFaceDetectionAddTags.setEnabled(true);
				btnNewButton.setEnabled(true);
			} else {
				btnFaceDetectionShowFrame.setEnabled(false);
				btnFaceDetectionShowName.setEnabled(false);
				btnFaceDetectionAddTags.setEnabled(false);
				btnNewButton.setEnabled(false);
			}
			// Snapshot used by setupData to detect a change of the face detection flag.
			preFaceDetection = FileFreakConfigurer.getInstance().configParamDb.enableFaceDetection;
						
			text.setText(interval + "");
			
			// Without face recognition support the master checkbox is disabled but keeps its
			// loaded selection. The sub-options keep the enabled state set above, so they can stay
			// enabled while this checkbox is disabled.
			boolean hasFace = FileFreakConfigurer.getInstance().hasFaceRecognition();
			btnEnableFaceDetection.setEnabled(hasFace);

		} catch(Exception err) {
		}
	}
}
