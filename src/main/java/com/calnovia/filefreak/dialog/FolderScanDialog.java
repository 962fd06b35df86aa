/*
 * Shows a modal SWT dialog that collects folder-scan settings: a directory, eight file-category
 * checkboxes, and the subfolder, thumbnail and change-tracking options. open() builds the widgets,
 * centres the shell over the active shell, then runs a nested event loop until the shell is
 * disposed. If fsd is set before open(), createContents copies it into the widgets through
 * setupDialog. OK validates the input through setupData, writes it back into fsd, sets result to
 * SWT.OK and closes. Cancel closes and leaves result null.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FolderScanData;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FolderScanDialog extends Dialog {

	/**
	 * Stays null unless OK passes validation, and then holds SWT.OK boxed as an Integer, so
	 * callers tell OK from Cancel or window-close by a null check.
	 */
	protected Object result;
	protected Shell shlFileList;
	private Button btnImages;
	private Button btnMusic;
	private Button btnVideos;
	private Button btnDocuments;
	private Button btnSourceCode;
	private Button btnApplications;
	private Button btnAcrhives;
	private Button btnFolders;
	private Button btnScanSubFolders;
	private Button btnCreateThumbnailsFor;
	private Button btnTrackDirectoryFor;
	private Text text;

	/**
	 * Set this before open() to prefill the widgets; after a successful OK it holds the chosen
	 * settings, and setupData creates it if it is still null.
	 */
	public FolderScanData fsd;
	List<LestFileAdapter> fileList;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public FolderScanDialog(Shell parent, int style, List<LestFileAdapter> fileList) {
		super(parent, style);
		this.fileList = fileList;
		setText("File index dialog");
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// createContents must run first because setupPosition reads the shell size that
		// createContents sets with setSize.
		createContents();
		setupPosition();
		shlFileList.open();
		shlFileList.layout();
		Display display = getParent().getDisplay();
		// This loop makes open() block until the shell is closed, since Shell.close() disposes the
		// shell.
		while (!shlFileList.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void setupPosition() {
		try{
		// If no shell is active this is null, and the resulting exception is logged, leaving the
		// dialog at its default location. Example: active shell x=100, width=1000 and dialog width
		// 656 give x = 100 + (1000 - 656) / 2 = 272.
		Shell primary = Display.getDefault().getActiveShell();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shlFileList.getBounds();
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shlFileList.setLocation(x, y);
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// PRIMARY_MODAL blocks input to the parent shell while this dialog is open.
		shlFileList = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		shlFileList.setSize(656, 325);
		shlFileList.setText("Directory Scan Dialog");
		// Two columns: the empty Labels created below are placeholders that fill grid cells, so
		// removing one shifts every later widget to a different row or column.
		shlFileList.setLayout(new GridLayout(2, false));

		Label lblSchooseDirectoryFor = new Label(shlFileList, SWT.NONE);
		lblSchooseDirectoryFor.setText("Schoose directory for scan");

		Button btnDirectory = new Button(shlFileList, SWT.NONE);
		btnDirectory.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				DirectoryDialog dialog = new DirectoryDialog(shlFileList);
				String path = dialog.open();
				// path is null when the user cancels the directory dialog
				if (path != null) {
					text.setText(path);
				}
			}
		});
		GridData gd_btnDirectory = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_btnDirectory.widthHint = 100;
		btnDirectory.setLayoutData(gd_btnDirectory);
		btnDirectory.setText("directory");

		text = new Text(shlFileList, SWT.BORDER);
		// Not editable, so the path comes only from the directory button or from setupDialog.
		text.setEditable(false);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(shlFileList, SWT.NONE);
		new Label(shlFileList, SWT.NONE);

		Label lblWhatToScan = new Label(shlFileList, SWT.NONE);
		lblWhatToScan.setText("What to scan:");
		new Label(shlFileList, SWT.NONE);

		Composite composite_1 = new Composite(shlFileList, SWT.NONE);
		composite_1.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		btnImages = new Button(composite_1, SWT.CHECK);
		btnImages.setText("Images");
		// Images, Docs and "Scan sub folders" start checked; setupDialog overwrites these defaults
		// when fsd was preset.
		btnImages.setSelection(true);

		btnMusic = new Button(composite_1, SWT.CHECK);
		btnMusic.setText("Music");

		btnVideos = new Button(composite_1, SWT.CHECK);
		btnVideos.setText("Videos");

		btnDocuments = new Button(composite_1, SWT.CHECK);
		btnDocuments.setText("Docs");
		btnDocuments.setSelection(true);

		btnSourceCode = new Button(composite_1, SWT.CHECK);
		btnSourceCode.setText("Source code");

		btnApplications = new Button(composite_1, SWT.CHECK);
		btnApplications.setText("Apps");

		btnAcrhives = new Button(composite_1, SWT.CHECK);
		btnAcrhives.setText("Acrhives");

		btnFolders = new Button(composite_1, SWT.CHECK);
		btnFolders.setText("Folders");
		new Label(shlFileList, SWT.NONE);
		new Label(shlFileList, SWT.NONE);

		Composite composite_2 = new Composite(shlFileList, SWT.NONE);
		composite_2.setLayout(new RowLayout(SWT.HORIZONTAL));
		GridData gd_composite_2 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_composite_2.minimumWidth = 200;
		gd_composite_2.widthHint = 200;
		composite_2.setLayoutData(gd_composite_2);

		btnScanSubFolders = new Button(composite_2, SWT.CHECK);
		btnScanSubFolders.setSelection(true);

		btnScanSubFolders.setText("Scan sub folders recursively");
		new Label(shlFileList, SWT.NONE);

		Composite composite_3 = new Composite(shlFileList, SWT.NONE);
		composite_3.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		btnCreateThumbnailsFor = new Button(composite_3, SWT.CHECK);
		btnCreateThumbnailsFor.setText("Create thumbnails for images, videos and pdfs");
		new Label(shlFileList, SWT.NONE);

		Composite composite_4 = new Composite(shlFileList, SWT.NONE);
		composite_4.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite_4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		btnTrackDirectoryFor = new Button(composite_4, SWT.CHECK);
		btnTrackDirectoryFor.setText("Track directory for a changes");
		new Label(shlFileList, SWT.NONE);
		new Label(shlFileList, SWT.NONE);
		new Label(shlFileList, SWT.NONE);
		new Label(shlFileList, SWT.NONE);

		Composite composite = new Composite(shlFileList, SWT.NONE);
		composite.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));

		Button btnOk = new Button(composite, SWT.NONE);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// When validation fails the shell stays open, so the user can correct the input
				// after the warning box.
				if (setupData()) {
					result = SWT.OK;
					shlFileList.close();
				}
			}
		});
		btnOk.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnOk.setText("OK");

		Button btnCancel = new Button(composite, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlFileList.close();
			}
		});
		btnCancel.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnCancel.setText("Cancel");
		// This runs last because setupDialog writes to every checkbox and to the text field, and
		// all of them must already exist.
		if (fsd != null) {
			setupDialog(fsd);
		}
		// Pressing Enter in the shell triggers the OK handler.
		shlFileList.setDefaultButton(btnOk);
	}

	/**
	 * The widgets must already exist, so this only takes effect after createContents. Fields are
	 * copied in order, and any exception, such as a null folderPath passed to setText, ends the
	 * copy silently, leaving the later checkboxes at their defaults.
	 */
	public void setupDialog(FolderScanData fsd) {
		try {
			text.setText(fsd.folderPath);
			btnApplications.setSelection(fsd.scanApplication);
			btnAcrhives.setSelection(fsd.scanArchive);
			btnDocuments.setSelection(fsd.scanDocuments);
			btnImages.setSelection(fsd.scanImages);
			btnMusic.setSelection(fsd.scanMusic);
			btnSourceCode.setSelection(fsd.scanSourceCode);
			btnVideos.setSelection(fsd.scanVideo);
			btnFolders.setSelection(fsd.scanDirectory);
			btnCreateThumbnailsFor.setSelection(fsd.createThumbnails);
			btnScanSubFolders.setSelection(fsd.scanSubfolders);
			btnTrackDirectoryFor.setSelection(fsd.trackChanges);
		} catch (Exception e) {

		}
	}

	private boolean setupData() {
		boolean rest = true;
		try {
			// An existing fsd is changed in place, so a caller that holds the same object sees the
			// new values without reading this field again.
			if (fsd == null) {
				fsd = new FolderScanData();
			}

			// trim() makes a whitespace-only path count as empty, for example "   " triggers the
			// warning.
			if (this.text.getText() == null || this.text.getText().trim().equals("")) {
				MessageBox message = new MessageBox(shlFileList, SWT.ICON_WARNING | SWT.CANCEL);
				message.setMessage("You should choose the directory for scanning !");
				message.open();
				rest = false;
				return rest;
			}

			// The path is stored before the category check. If that check then fails, fsd already
			// holds the new path although the method returns false.
			fsd.folderPath = this.text.getText();

			// Only the eight file categories count here; the thumbnail, subfolder and tracking
			// options alone do not satisfy the check.
			if (this.btnApplications.getSelection() == false && this.btnAcrhives.getSelection() == false
					&& this.btnDocuments.getSelection() == false && this.btnImages.getSelection() == false
					&& this.btnMusic.getSelection() == false && this.btnSourceCode.getSelection() == false
					&& this.btnVideos.getSelection() == false && this.btnFolders.getSelection() == false) {
				MessageBox message = new MessageBox(shlFileList, SWT.ICON_WARNING | SWT.CANCEL);
				message.setMessage("You should choose at least one file type for scanning !");
				message.open();
				rest = false;
				return rest;
			}

			// Each option is copied from its checkbox only after both checks pass, so a rejected
			// OK leaves these fields unchanged.
			fsd.scanApplication = this.btnApplications.getSelection();
			fsd.scanArchive = this.btnAcrhives.getSelection();
			fsd.scanDocuments = this.btnDocuments.getSelection();
			fsd.scanImages = this.btnImages.getSelection();
			fsd.scanMusic = this.btnMusic.getSelection();
			fsd.scanSourceCode = this.btnSourceCode.getSelection();
			fsd.scanVideo = this.btnVideos.getSelection();
			fsd.scanDirectory = this.btnFolders.getSelection();
			fsd.createThumbnails = this.btnCreateThumbnailsFor.getSelection();
			fsd.scanSubfolders = this.btnScanSubFolders.getSelection();
			fsd.trackChanges = this.btnTrackDirectoryFor.getSelection();
		} catch (Exception err) {
			rest = false;
		}
		return rest;
	}
}
