/*
 * Modal SWT dialog that collects indexing options for a list of file adapters and writes them into
 * a FolderScanData. The options are which file types to scan, whether to recurse into sub folders,
 * whether to create thumbnails and whether to tag faces. A caller passes the list to the
 * constructor, may call setupFsd to preload earlier options, then calls open(), which builds the
 * widgets, fills them from fsd, centers the shell and runs the event loop until the shell is
 * disposed. OK copies the checkbox states into fsd and returns SWT.OK; Remove deletes stored
 * entities and clears each adapter's indexed flag. The "All" checkbox drives the seven type
 * checkboxes through setTypeEnabled.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.FolderScanData;
import com.calnovia.filefreak.component.DetailComponent;
import com.calnovia.filefreak.control.TagContainer;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class IndexFileDialog extends Dialog {

	/**
	 * Starts as CANCEL, so closing through the title bar, Cancel or Remove returns CANCEL; only a
	 * validated OK replaces it.
	 */
	protected Object result = SWT.CANCEL;
	protected Shell shlMetaDatatags;
	private TagContainer compositeTagCont;
	private Label lblNewLabel;
	private Label lblNewLabel0;
	private Label lblNewLabel_3;
	private Label lblNewLabel_4;
	private String[] fileArray;
	/**
	 * The caller's list, kept by reference. Entries with isParent() true count in the header and
	 * are handed to fsd, but are left out of fileArray.
	 */
	List<LestFileAdapter> fileList;
	public List<LestFileAdapterFull> savedList;
	private TagContainer categoriesList;
	private boolean rankingClicked = false;
	private boolean bookmarkClicked = false;
	private Button btnImages;
	private Button btnMusics;
	private Button btnVideos;
	private Button btnDocuments;
	private Button btnSc;
	private Button btnFolder;
	private Button btnArchive;
	private Button btnOther;
	private Button btnScanSubFolders;
	private Button btnCreateThumbnailsFor;
	private Button btnTagPeopleRecognized;
	public static final int DPI_CURRENT = Display.getDefault().getDPI().x;
	public static final float DPI_DEFAULT = FileFreakConfigurer.getInstance().getNativeSupport().getDefaultDpi();
	/**
	 * Float division because DPI_DEFAULT is a float: with a 144 DPI screen and a default of 96 the
	 * scale is 1.5, making the shell 622 by 720 pixels in createContents. These statics are
	 * computed at class load, so Display.getDefault() and the configurer must be usable by then.
	 */
	public static final float DPI_SCALE = IndexFileDialog.DPI_CURRENT / IndexFileDialog.DPI_DEFAULT;
	/**
	 * Read by setupData while the widgets are built and written by saveDetailsList on OK. Set it
	 * through setupFsd before open() for the widgets to show earlier choices; otherwise they keep
	 * the defaults from createContents.
	 */
	public FolderScanData fsd;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public IndexFileDialog(Shell parent, int style, List<LestFileAdapter> fileList) {
		super(parent, style);
		this.fileList = fileList;
		savedList = new ArrayList<LestFileAdapterFull>();
		setText("Meta data dialog [tags, description, bookmark, mark]");
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// Order matters: createContents builds the shell that setupPosition measures and the
		// labels that setupControlsForFile overwrites, and setupFileArray fills the array the list
		// icon shows.
		createContents();
		setupPosition();
		setupFileArray();
		setupControlsForFile();
		shlMetaDatatags.open();
		shlMetaDatatags.layout();
		Display display = getParent().getDisplay();
		// open() blocks here until a button handler or the title bar closes the shell, then
		// returns whatever result the handlers recorded.
		while (!shlMetaDatatags.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Two passes: getRealFileNumber sizes the array exactly, then the loop packs paths of
	 * non-parent entries from index 0. For example, one parent entry and three files give a
	 * three-element array.
	 */
	private void setupFileArray() {
		fileArray = new String[getRealFileNumber(fileList)];
		int index = 0;
		for (int i = 0; i < fileList.size(); i++) {
			if (!fileList.get(i).isParent())
				fileArray[index++] = fileList.get(i).getPath();
		}
	}

	private int getRealFileNumber(List<LestFileAdapter> fileList) {
		int res = 0;
		for (LestFileAdapter lfa : fileList) {
			if (lfa.isParent() == false)
				res++;
		}
		return res;
	}

	private void setupPosition() {
		try {
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlMetaDatatags.getBounds();
			// Centers on the active shell: with bounds x 0 and width 1000 and a 415-pixel dialog,
			// x = 0 + 585 / 2 = 292. If no shell is active, getBounds throws, the error is logged
			// and the shell stays at (100, 100) from createContents.
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;
			shlMetaDatatags.setLocation(x, y);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shlMetaDatatags = new Shell(getParent(), SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		shlMetaDatatags.setLocation(100, 100);
		int w = (int) (415 * DPI_SCALE);
		int h = (int) (480 * DPI_SCALE);
		shlMetaDatatags.setSize(w, h);
		shlMetaDatatags.setText("Index file dialog [add selected files to index]");
		// Five columns. Each row below is filled to five cells, through spans or empty placeholder
		// Labels, so the next widgets start on a new row.
		GridLayout gl_shlMetaDatatags = new GridLayout(5, false);
		gl_shlMetaDatatags.horizontalSpacing = 10;
		gl_shlMetaDatatags.verticalSpacing = 10;
		shlMetaDatatags.setLayout(gl_shlMetaDatatags);
		lblNewLabel0 = new Label(shlMetaDatatags, SWT.NONE);
		lblNewLabel = new Label(shlMetaDatatags, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		// Counts every entry, parents included; setupControlsForFile replaces this text right
		// after.
		lblNewLabel.setText("Number of files:  " + fileList.size());
		lblNewLabel_4 = new Label(shlMetaDatatags, SWT.NONE);
		lblNewLabel_4.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				showFileList();
			}
		});
		lblNewLabel_4.setImage(SWTResourceManager.getImage(DetailComponent.class, "/images_toolbar/toolicon_multi_rename.png"));
		lblNewLabel_4.setToolTipText("Click to see list of selected files");
		Label lblAddSelectedFiles = new Label(shlMetaDatatags, SWT.NONE);
		lblAddSelectedFiles.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 5, 1));
		lblAddSelectedFiles.setText("Add files and folders to index so they are searchable by name and type");
		Label lblFilesWithMetadata = new Label(shlMetaDatatags, SWT.NONE);
		lblFilesWithMetadata.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 5, 1));
		lblFilesWithMetadata.setText("Files with metadata [tags, rating, ...] are automatically indexed");
		Label lblFileType = new Label(shlMetaDatatags, SWT.NONE);
		lblFileType.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblFileType.setText("File type");
		// Empty labels fill the other three cells of the "File type" row.
		new Label(shlMetaDatatags, SWT.NONE);
		new Label(shlMetaDatatags, SWT.NONE);
		new Label(shlMetaDatatags, SWT.NONE);
		compositeTagCont = new TagContainer(shlMetaDatatags, SWT.NONE, TagContainer.CONTAINER_TYPE_TAG);
		compositeTagCont.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));
		GridLayout gridLayout_1 = new GridLayout(2, false);
		gridLayout_1.verticalSpacing = 10;
		compositeTagCont.getComposite().setLayout(gridLayout_1);
		// ------------------------------------ setup types----------------------------------
		btnImages = new Button(compositeTagCont.getComposite(), SWT.CHECK);
		btnImages.setText("Images");
		btnImages.setSelection(true);
		btnImages.setImage(SWTResourceManager.getImage(IndexFileDialog.class, "/images_toolbar/file-image.png"));
		btnImages.setEnabled(false);
		btnMusics = new Button(compositeTagCont.getComposite(), SWT.CHECK);
		btnMusics.setText("Music");
		btnMusics.setSelection(true);
		btnMusics.setImage(SWTResourceManager.getImage(IndexFileDialog.class, "/images_toolbar/player-audio_E.png"));
		btnMusics.setEnabled(false);
		btnVideos = new Button(compositeTagCont.getComposite(), SWT.CHECK);
		btnVideos.setText("Videos");
		btnVideos.setSelection(true);
		btnVideos.setImage(SWTResourceManager.getImage(IndexFileDialog.class, "/images_toolbar/player-video.png"));
		btnVideos.setEnabled(false);
		btnDocuments = new Button(compositeTagCont.getComposite(), SWT.CHECK);
		btnDocuments.setText("Documents");
		btnDocuments.setSelection(true);
		btnDocuments.setImage(SWTResourceManager.getImage(IndexFileDialog.class, "/images_toolbar/libreoffice-writer.png"));
		btnDocuments.setEnabled(false);
		btnSc = new Button(compositeTagCont.getComposite(), SWT.CHECK);
		btnSc.setText("Source code");
		btnSc.setSelection(true);
		btnSc.setImage(SWTResourceManager.getImage(IndexFileDialog.class, "/images_toolbar/ide.png"));
		btnSc.setEnabled(false);
		btnFolder = new Button(compositeTagCont.getComposite(), SWT.CHECK);
		btnFolder.setText("Folder");
		btnFolder.setSelection(true);
		btnFolder.setImage(SWTResourceManager.getImage(IndexFileDialog.class, "/images/icons-folder-open-icon16.png"));
		btnFolder.setEnabled(false);
		btnArchive = new Button(compositeTagCont.getComposite(), SWT.CHECK);
		btnArchive.setText("Archive");
		btnArchive.setSelection(true);
		btnArchive.setImage(SWTResourceManager.getImage(IndexFileDialog.class, "/images_toolbar/toolicon_compress.png"));
		btnArchive.setEnabled(false);
		btnOther = new Button(compositeTagCont.getComposite(), SWT.CHECK);
		// Unchecking All enables the type boxes and clears them, so the user must pick types
		// explicitly. Checking it again disables and re-checks all seven.
		btnOther.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				setTypeEnabled(!btnOther.getSelection());
			}
		});
		btnOther.setText("All");
		btnOther.setSelection(true);
		btnOther.setImage(SWTResourceManager.getImage(IndexFileDialog.class, "/images_toolbar/folder-pictures.png"));
		// -------------------------------------- end of types -----------------------------
		Label lblOtherSetings = new Label(shlMetaDatatags, SWT.NONE);
		lblOtherSetings.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblOtherSetings.setText("Other settings");
		new Label(shlMetaDatatags, SWT.NONE);
		new Label(shlMetaDatatags, SWT.NONE);
		new Label(shlMetaDatatags, SWT.NONE);
		categoriesList = new TagContainer(shlMetaDatatags, SWT.NONE, TagContainer.CONTAINER_TYPE_CATEGORY);
		categoriesList.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 10;
		categoriesList.getComposite().setLayout(gridLayout);
		btnScanSubFolders = new Button(categoriesList.getComposite(), SWT.CHECK);
		btnScanSubFolders.setText("Scan sub folders recursively");
		btnScanSubFolders.setSelection(true);
		btnCreateThumbnailsFor = new Button(categoriesList.getComposite(), SWT.CHECK);
		btnCreateThumbnailsFor.setText("Create thumbnails for images, videos and pdfs");
		// Disabled, so the user cannot change it, but its state is still loaded by setupData and
		// saved by saveDetailsList.
		btnTagPeopleRecognized = new Button(categoriesList.getComposite(), SWT.CHECK);
		btnTagPeopleRecognized.setEnabled(false);
		btnTagPeopleRecognized.setText("Tag people recognized on images ");
		lblNewLabel_3 = new Label(shlMetaDatatags, SWT.NONE);
		lblNewLabel_3.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 5, 1));
		lblNewLabel_3.setText("Press ENTER or click OK for commit. Press ESC or click Cancel for exit.");
		Button btnRemove = new Button(shlMetaDatatags, SWT.NONE);
		btnRemove.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeMetadata();
			}
		});
		btnRemove.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE));
		btnRemove.setText("Remove files from index");
		Button btnCancel = new Button(shlMetaDatatags, SWT.NONE);
		GridData gd_btnCancel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnCancel.widthHint = 110;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = SWT.CANCEL;
				shlMetaDatatags.close();
			}
		});
		btnCancel.setText("Cancel");
		Button btnOk = new Button(shlMetaDatatags, SWT.NONE);
		GridData gd_btnOk = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_btnOk.widthHint = 110;
		btnOk.setLayoutData(gd_btnOk);
		// result is set only after validation passes. If saveDetailsList returns false, the
		// dialog stays open.
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (saveDetailsList()) {
					result = SWT.OK;
					shlMetaDatatags.close();
				}
			}
		});
		btnOk.setSelection(true);
		btnOk.setText("OK");
		// Making OK the default button is what lets ENTER commit, as the hint label says.
		shlMetaDatatags.setDefaultButton(btnOk);
		// Must run after every checkbox exists, since setupData sets all of them. fsd is null here
		// unless setupFsd was called before open().
		setupData(fsd);
	}

	/**
	 * true means All is off: for example, unchecking All passes true, so the seven boxes become
	 * enabled and unchecked. false disables and checks them all.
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

	private void showFileList() {
		try {
			// fileArray is null until open() has run setupFileArray.
			if (fileArray == null) {
				return;
			}
			// Shows only non-parent paths. Exceptions from the child dialog are swallowed, so the
			// index dialog stays usable.
			FileListDialog fld = new FileListDialog(shlMetaDatatags, SWT.TITLE | SWT.CLOSE | SWT.PRIMARY_MODAL, null, fileArray);
			fld.open();
		} catch (Exception e) {
		}
	}

	private boolean saveDetailsList() {
		try {
			try {
				// Reuses the caller's FolderScanData when setupFsd supplied one, so the caller
				// sees the new options in that object. Otherwise it creates a fresh one, reachable
				// through the public fsd field.
				if (fsd == null)
					fsd = new FolderScanData();
				fsd.fileList = fileList;
				// At least one type must be checked. With All on, setTypeEnabled has checked all
				// seven, so this passes; with All off and no type checked, the warning shows and
				// the dialog stays open.
				if (btnArchive.getSelection() || btnDocuments.getSelection() || btnImages.getSelection() || btnMusics.getSelection() || btnSc.getSelection()
						|| btnVideos.getSelection() || btnFolder.getSelection()) {
					fsd.scanArchive = btnArchive.getSelection();
					fsd.scanDocuments = btnDocuments.getSelection();
					fsd.scanImages = btnImages.getSelection();
					fsd.scanMusic = btnMusics.getSelection();
					fsd.scanSourceCode = btnSc.getSelection();
					fsd.scanVideo = btnVideos.getSelection();
					fsd.scanDirectory = btnFolder.getSelection();
					// scanAll is stored alongside the per-type flags, so with All on every
					// per-type flag is also true.
					fsd.scanAll = btnOther.getSelection();
					fsd.createThumbnails = btnCreateThumbnailsFor.getSelection();
					fsd.scanSubfolders = btnScanSubFolders.getSelection();
					fsd.faceDetectionEnabled = btnTagPeopleRecognized.getSelection();
					return true;
				} else {
					// show message box for alert
					MessageBox message = new MessageBox(shlMetaDatatags, SWT.ICON_WARNING | SWT.CANCEL);
					message.setMessage("You should choose at least one file type for scanning !");
					message.open();
					return false;
				}
			} catch (Exception e) {
				return true;
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			return true;
		}
	}

	public void setupFsd(FolderScanData mfsd) {
		fsd = mfsd;
	}

	/**
	 * Called with fsd, so mfsd and fsd are the same object here. scanAll sets the "All" box,
	 * and the type boxes are enabled when it is off.
	 */
	private void setupData(FolderScanData mfsd) {
		// With null, the defaults set in createContents stay.
		if (mfsd != null) {
			btnOther.setSelection(mfsd.scanAll);
			// Must precede the per-type assignments, because setTypeEnabled overwrites all seven
			// selections; the saved values then replace them.
			setTypeEnabled(!mfsd.scanAll);
			btnArchive.setSelection(mfsd.scanArchive);
			btnDocuments.setSelection(mfsd.scanDocuments);
			btnImages.setSelection(fsd.scanImages);
			btnMusics.setSelection(fsd.scanMusic);
			btnSc.setSelection(fsd.scanSourceCode);
			btnVideos.setSelection(fsd.scanVideo);
			btnFolder.setSelection(fsd.scanDirectory);
			btnCreateThumbnailsFor.setSelection(fsd.createThumbnails);
			btnScanSubFolders.setSelection(fsd.scanSubfolders);
			btnTagPeopleRecognized.setSelection(fsd.faceDetectionEnabled);
		}
	}

	/**
	 * Asks for confirmation, then deletes each stored entity found by path and clears the indexed
	 * flag on every adapter, including ones with no stored entity. It closes without changing
	 * result, so open() returns CANCEL. Answering NO leaves the dialog
	 * open.
	 */
	private void removeMetadata() {
		MessageBox messageBox = new MessageBox(shlMetaDatatags, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		// The count in the prompt includes parent entries.
		messageBox.setMessage("Remove metadata (tags, categories, description, ranking, bookmarks) from selected files ? no [" + fileList.size() + "]");
		messageBox.setText("Confirmation dialog");
		int response = messageBox.open();
		if (response == SWT.YES) {
			for (LestFileAdapter lfa : fileList) {
				// Looks up by path, whereas setupControlsForFile uses getCode(). An id of 0 or
				// less is treated as not stored, so nothing is deleted for that entry.
				LestFileAdapter lfaf = (LestFileAdapter) LestEntityDb.getInstance().getEntity(lfa.getPath(), LestFileAdapter.class);
				if (lfaf != null && lfaf.getId() > 0) {
					LestEntityDb.getInstance().deleteEntity(lfaf);
				}
				// Only the in-memory indexed flag changes here.
				resetLfa(lfa);
			}
		} else {
			return;
		}
		shlMetaDatatags.close();
	}

	private void resetLfa(LestFileAdapter lfa) {
		lfa.setIndexed(false);
	}

	private void setupControlsForFile() {
		try {
			// Exactly one entry shows that file's icon and name. Zero or several entries take the
			// else branch, which shows the folder icon and the list size.
			if (fileList.size() == 1) {
				lblNewLabel0.setImage(LestImageHelper.getInstance().getImage(fileList.get(0)));
				// Names longer than 30 characters are cut: a 42-character name shows its first 30
				// characters followed by "...".
				if (fileList.get(0).getName().length() > 30) {
					lblNewLabel.setText(fileList.get(0).getName().substring(0, 30) + "..." + "    Number of files: " + 1);
				} else {
					lblNewLabel.setText(fileList.get(0).getName() + "    Number of files: " + 1);
				}
				LestFileAdapterFull entity = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(fileList.get(0).getCode(), LestFileAdapterFull.class);
			} else {
				lblNewLabel0.setImage(LestImageHelper.getInstance().getFolderImage());
				lblNewLabel.setText("Multiple files selected.     Number of files: " + fileList.size());
			}
		} catch (Exception err) {
			// Image or lookup failures are logged, and the header text from createContents stays.
			LestLogger.getInstance().writeLog(err);
		}
	}
}
