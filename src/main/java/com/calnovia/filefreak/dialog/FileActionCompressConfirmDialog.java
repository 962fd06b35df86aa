/*
 * Shows a modal dialog where the user picks an archive destination, a packer type, options and an
 * optional password, and stores the choice in compressConfig. The caller passes a destination
 * path, a count and the files, then calls open. open builds the widgets, centres the shell over
 * the active shell and runs the event loop until the shell is disposed. OK, or Enter in the shell
 * or in the path box, runs setupValues, which checks the input and fills compressConfig; only when
 * it returns true is result set to SWT.OK and the shell closed. The caller reads compressConfig
 * after open returns SWT.OK; otherwise open returns null.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.CompressConfig;
import com.calnovia.filefreak.utils.ECompressionType;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Dialog used to confirm packing files into an archive
 * 
 *
 */
public class FileActionCompressConfirmDialog extends org.eclipse.swt.widgets.Dialog {
	
	/**
	 * Configuration object for compression
	 */
	public CompressConfig compressConfig = new CompressConfig();
	
	/**
	 * Destination path text box
	 */
	private Text textDestinationPath;
	
	/**
	 * Password text box
	 */
	private Text textPassword;
	
	/**
	 * Confirm Password text box
	 */
	private Text textPasswordConfirm;
	/**
	 * Only a successful confirm sets this. Closing by Cancel or by the title-bar close leaves it
	 * null, and open returns that null.
	 */
	protected Object result;
	protected Shell shlPackFiles;
	/**
	 * Count supplied by the caller and used only in the heading label. It is not derived from
	 * packList.
	 */
	private int noOfFiles;
	
	private Button btnZip;
	private Button btnTar;
	private Button btnArj;
	private Button btnGzip;
	private Button btn7z;
	private Button btnPackPaths;
	private Button btnPackSubdirs;
	private Button btnMoveToArchive;
	private Button btnEncrypt;
	private Button btnJar;
	private Composite composite_2;
	private Label lblNewLabel_1;
	private Label lblNewLabel_2;
	
	/**
	 * Paths copied from the caller's list in the constructor and handed to the file list dialog.
	 */
	private String[] packList;
	/**
	 * Static, so the horizontal DPI is read from the default Display once, when the class is first
	 * used.
	 */
	public static final int DPI_CURRENT = Display.getDefault().getDPI().x;
	public static final float DPI_DEFAULT = FileFreakConfigurer.getInstance().getNativeSupport().getDefaultDpi();
	/**
	 * DPI_CURRENT is promoted to float, so the division is not truncated. With a current DPI of
	 * 144 and a default of 96 the scale is 1.5, and the 513 by 330 design becomes 769 by 495 after
	 * the int casts in createContents.
	 */
	public static final float DPI_SCALE = DPI_CURRENT / DPI_DEFAULT;
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public FileActionCompressConfirmDialog(Shell parent, int style, String destinationPath, int noOfFiles, List<LestFileAdapter> packListFull) {
		super(parent, style);
		
		compressConfig.destinationPath = destinationPath;
		this.noOfFiles = noOfFiles;
		
		// packListFull must not be null. The array is sized to the list, so index i stays in range
		// while the loop copies each path in order.
		this.packList = new String[packListFull.size()];
		int i = 0;
		for (LestFileAdapter lfa : packListFull){
			packList[i] = lfa.getPath();
			i++;
		}
		
		// The visible title comes from shlPackFiles.setText in createContents, not from this
		// Dialog text.
		setText("SWT Dialog");
	}

	/**
	 * Setup the position.
	 */
	private void setupPosition(){
		try{
			// getActiveShell can return null. The resulting exception is caught and logged, and
			// the shell keeps its default location.
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlPackFiles.getBounds ();  
			// The dialog is centred over the active shell. For example, with bounds.x 100,
			// bounds.width 1000 and rect.width 513, x is 100 + 487 / 2 = 343 under integer
			// division.
			int x = bounds.x + (bounds.width - rect.width) / 2;  
			int y = bounds.y + (bounds.height - rect.height) / 2;  
			shlPackFiles.setLocation(x, y);
		} catch (Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// createContents must run first, because setupPosition reads the bounds of the shell whose
		// size it sets.
		createContents();
		setupPosition();
		shlPackFiles.open();
		shlPackFiles.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until the shell is disposed, which closing the shell does.
		while (!shlPackFiles.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shlPackFiles = new Shell(getParent(), SWT.CLOSE | SWT.MIN | SWT.TITLE | SWT.APPLICATION_MODAL);
		// Enter while the shell itself has focus confirms through the same path as the OK button.
		shlPackFiles.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR){
					if (setupValues()){
						result = SWT.OK;
						shlPackFiles.close();
					}
				}
			}
		});
		shlPackFiles.setSize((int)(513 * DPI_SCALE), (int)(330 * DPI_SCALE));
		shlPackFiles.setText("Pack files");
		shlPackFiles.setLayout(new GridLayout(3, false));
		
		Label lblPackFiles = new Label(shlPackFiles, SWT.NONE);
		lblPackFiles.setText("Pack " + noOfFiles + " files/folders ");
		// An empty label fills the middle cell of the 3-column grid, so the View Files link lands
		// in the right-hand column.
		new Label(shlPackFiles, SWT.NONE);
		
		composite_2 = new Composite(shlPackFiles, SWT.NONE);
		composite_2.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite_2.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		
		lblNewLabel_2 = new Label(composite_2, SWT.NONE);
		// The link text and the icon beside it both open the same file list.
		lblNewLabel_2.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				showFileList();
			}
		});
		lblNewLabel_2.setText("View Files");
		
		lblNewLabel_1 = new Label(composite_2, SWT.NONE);
		lblNewLabel_1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				showFileList();
			}
		});
		lblNewLabel_1.setImage(SWTResourceManager.getImage(FileActionCompressConfirmDialog.class, "/images_toolbar/toolicon_multi_rename.png"));
		
		textDestinationPath = new Text(shlPackFiles, SWT.BORDER);
		// Enter in the path box confirms directly, running the same validation as OK.
		textDestinationPath.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR){
					if (setupValues()){
						result = SWT.OK;
						shlPackFiles.close();
					}
				}
			}
		});
		textDestinationPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		textDestinationPath.setText(compressConfig.destinationPath);
		// The whole path is preselected, so typing replaces it.
		textDestinationPath.selectAll();
		textDestinationPath.setFocus();
		
		Group grpPacker = new Group(shlPackFiles, SWT.NONE);
		grpPacker.setLayout(new RowLayout(SWT.HORIZONTAL));
		grpPacker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		grpPacker.setText("Packer");
		
		btnZip = new Button(grpPacker, SWT.RADIO);
		btnZip.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeExtension("zip");
			}
		});
		// ZIP starts selected without calling changeExtension, so the initial path keeps whatever
		// extension the caller gave.
		btnZip.setSelection(true);
		btnZip.setText("ZIP");
		
		btnTar = new Button(grpPacker, SWT.RADIO);
		btnTar.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeExtension("tar");
			}
		});
		btnTar.setText("TAR");
		
		btnJar = new Button(grpPacker, SWT.RADIO);
		btnJar.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeExtension("jar");
			}
		});
		btnJar.setText("JAR");
		
		// ARJ, GZIP and 7Z are created disabled and have no extension listener, so the user can
		// only pick ZIP, TAR or JAR.
		btnArj = new Button(grpPacker, SWT.RADIO);
		btnArj.setEnabled(false);
		btnArj.setText("ARJ");
		
		btnGzip = new Button(grpPacker, SWT.RADIO);
		btnGzip.setEnabled(false);
		btnGzip.setText("GZIP");
		
		btn7z = new Button(grpPacker, SWT.RADIO);
		btn7z.setEnabled(false);
		btn7z.setText("7Z");
		
		// These disabled checkboxes keep fixed states: pack paths and subdirectories on, move off.
		// setupValues copies those fixed states into compressConfig.
		btnPackPaths = new Button(shlPackFiles, SWT.CHECK);
		btnPackPaths.setEnabled(false);
		btnPackPaths.setSelection(true);
		btnPackPaths.setText("Also pack path names");
		// Two empty labels fill the rest of the 3-column row, so each checkbox starts its own row.
		new Label(shlPackFiles, SWT.NONE);
		new Label(shlPackFiles, SWT.NONE);
		
		btnPackSubdirs = new Button(shlPackFiles, SWT.CHECK);
		btnPackSubdirs.setEnabled(false);
		btnPackSubdirs.setSelection(true);
		btnPackSubdirs.setText("Recursively pack subdirectories");
		new Label(shlPackFiles, SWT.NONE);
		new Label(shlPackFiles, SWT.NONE);
		
		btnMoveToArchive = new Button(shlPackFiles, SWT.CHECK);
		btnMoveToArchive.setEnabled(false);
		btnMoveToArchive.setText("Move to archive");
		new Label(shlPackFiles, SWT.NONE);
		new Label(shlPackFiles, SWT.NONE);
		
		btnEncrypt = new Button(shlPackFiles, SWT.CHECK);
		btnEncrypt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Encryption forces ZIP. TAR and JAR are disabled and cleared and ZIP is selected.
				// setSelection does not fire selection events in SWT, so changeExtension is called
				// explicitly to rewrite the path.
				if (btnEncrypt.getSelection()){
					textPassword.setEditable(true);
					textPasswordConfirm.setEditable(true);
					btnTar.setEnabled(false);
					btnJar.setEnabled(false);
					btnTar.setSelection(false);
					btnJar.setSelection(false);
					btnZip.setSelection(true);
					changeExtension("zip");
				} else {
					// Unchecking re-enables TAR and JAR but leaves ZIP selected. Text already
					// typed in the password boxes stays there, read-only.
					textPassword.setEditable(false);
					textPasswordConfirm.setEditable(false);
					btnTar.setEnabled(true);
					btnJar.setEnabled(true);
				}
			}
		});
		btnEncrypt.setText("Encrypt");
		new Label(shlPackFiles, SWT.NONE);
		new Label(shlPackFiles, SWT.NONE);
		
		Composite composite = new Composite(shlPackFiles, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		Label lblNewLabel = new Label(composite, SWT.NONE);
		lblNewLabel.setText("Password:");
		
		textPassword = new Text(composite, SWT.PASSWORD | SWT.BORDER);
		// Read-only until Encrypt is checked. setupValues reads the password only while Encrypt is
		// selected.
		textPassword.setEditable(false);
		GridData gd_textPassword = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textPassword.widthHint = 150;
		textPassword.setLayoutData(gd_textPassword);
		
		Label lblConfirmPassword = new Label(composite, SWT.NONE);
		lblConfirmPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblConfirmPassword.setText("Confirm password:");
		
		textPasswordConfirm = new Text(composite, SWT.PASSWORD | SWT.BORDER);
		textPasswordConfirm.setEditable(false);
		GridData gd_textPasswordConfirm = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textPasswordConfirm.widthHint = 150;
		textPasswordConfirm.setLayoutData(gd_textPasswordConfirm);
		
		Composite composite_1 = new Composite(shlPackFiles, SWT.NONE);
		composite_1.setLayout(new GridLayout(2, false));
		composite_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 3, 1));
		
		Button btnNewButton = new Button(composite_1, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (setupValues()){
					result = SWT.OK;
					shlPackFiles.close();
				}
			}
		});
		GridData gd_btnNewButton = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_btnNewButton.widthHint = 100;
		btnNewButton.setLayoutData(gd_btnNewButton);
		btnNewButton.setText("OK");
		
		Button btnNewButton_1 = new Button(composite_1, SWT.NONE);
		btnNewButton_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlPackFiles.close();
			}
		});
		GridData gd_btnNewButton_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnNewButton_1.widthHint = 100;
		btnNewButton_1.setLayoutData(gd_btnNewButton_1);
		btnNewButton_1.setText("Cancel");
		// Makes OK the default button of the shell.
		shlPackFiles.setDefaultButton(btnNewButton);

	}

	/**
	 * Change extension to specified
	 * @param extension
	 */
	private void changeExtension(String extension){
		try{
			String destText = textDestinationPath.getText();
			// Uses the last dot in the file name only. "out/data.tar"
			// becomes "out/data.zip"; "out/data" becomes "out/data.zip".
			int index = destText.lastIndexOf(".");
			// The dot must come after the last '/' or '\', so a dot in a folder name is kept:
			// "out.d/data" becomes "out.d/data.zip". With no separator, max is -1, and any dot
			// counts.
			if (index != -1 && index > Math.max(destText.lastIndexOf('/'), destText.lastIndexOf('\\'))){
				destText = destText.substring(0, index);
			}
			destText += "." + extension;
			textDestinationPath.setText(destText);
		} catch (Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Setup all values in dialog
	 * @return true if all values are valid
	 */
	private boolean setupValues(){
		// This local shadows the result field; it only reports validity.
		boolean result = true;
		try{
			// Only an exactly empty string is rejected, so a blank of spaces passes. A failed
			// check shows a warning but does not stop the later steps, which still fill
			// compressConfig; only the return value turns false.
			if (textDestinationPath.getText().equals("")){
				MessageBox message = new MessageBox(shlPackFiles, SWT.ICON_WARNING | SWT.YES);
		        message.setMessage("Destination path cant't be empty !");
		        message.open();
		        result = false;
			} else {
				compressConfig.destinationPath = textDestinationPath.getText();
			}
			// The first selected radio in this order wins. If none is selected, compressionType
			// keeps its earlier value.
			if (btnZip.getSelection()){
				compressConfig.compressionType = ECompressionType.ZIP;
			} else if (btnArj.getSelection()){
				compressConfig.compressionType = ECompressionType.ARJ;
			} else if (btnGzip.getSelection()){
				compressConfig.compressionType = ECompressionType.GZIP;
			} else if (btnTar.getSelection()){
				compressConfig.compressionType = ECompressionType.TAR;
			} else if (btnJar.getSelection()){
				compressConfig.compressionType = ECompressionType.JAR;
			} else if (btn7z.getSelection()){
				compressConfig.compressionType = ECompressionType.SEVEN_Z;
			}
			if (btnPackPaths.getSelection()){
				compressConfig.packPathName = true;
			} else {
				compressConfig.packPathName = false;
			}
			if (btnPackSubdirs.getSelection()){
				compressConfig.packSubfolder = true;;
			} else {
				compressConfig.packSubfolder = false;
			}
			if (btnMoveToArchive.getSelection()){
				compressConfig.moveToArchive = true;
			} else {
				compressConfig.moveToArchive = false;
			}
			// The two boxes are compared only when Encrypt is on. Two empty boxes count as
			// matching and give an empty password.
			if (btnEncrypt.getSelection()){
				compressConfig.encrypt = true;
				if (textPassword.getText().equals(textPasswordConfirm.getText())){
					compressConfig.password = textPassword.getText();
				} else {
					MessageBox message = new MessageBox(shlPackFiles, SWT.ICON_WARNING | SWT.YES);
			        message.setMessage("Password and pasword confirmation are not the same !");
			        message.open();
			        result = false;
				}
			} else {
				compressConfig.encrypt = false;
			}
		} catch (Exception err){
			LestLogger.getInstance().writeLog(err);
			result = false;
		}
		return result;
	}
	
	/**
	 * Show selected file list in new dialog
	 */
	private void showFileList(){
		try{
			if (packList != null){
				// The list opens modal over this dialog. Any failure here is logged.
				FileListDialog fld = new FileListDialog(shlPackFiles, SWT.CLOSE | SWT.TITLE | SWT.PRIMARY_MODAL, null, packList);
				fld.open();
			}
		} catch (Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
}
