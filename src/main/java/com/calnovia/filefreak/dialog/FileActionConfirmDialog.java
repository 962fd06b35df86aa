/*
 * Shows a modal dialog that confirms a copy or move, with read-only source and destination text
 * and Copy, Move and Cancel buttons. open builds the widgets and centres the shell. setupMode then
 * disposes the button that the requested action excludes and picks the default button, and open
 * runs the event loop until the shell is disposed. Copy and Move record the chosen action in
 * fileAction and set result to SWT.OK; Cancel sets SWT.CANCEL; closing the window leaves result
 * null. The caller checks open's return value and then reads getFileAction.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.utils.LestLogger;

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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Dialog used to confirm a file action like copy/move/...
 * 
 *
 */
public class FileActionConfirmDialog extends org.eclipse.swt.widgets.Dialog {
	
	protected Object result;
	protected Shell shlFileActionDialog;
	private Composite composite;
	private Button btnOk;
	private Button btnCancel;
	private String sourceText;
	private String destinationText;
	private Button btnMove;
	
	private EFileAction fileAction;
	private Text textSource;
	private Text textDestination;
	private Label lblNewLabel_1;
	
	/**
	 * May be null, in which case View Files does nothing.
	 */
	private String [] copyList;
	private Label lblNewLabel_2;
	public static final int DPI_CURRENT = Display.getDefault().getDPI().x;
	public static final float DPI_DEFAULT = FileFreakConfigurer.getInstance().getNativeSupport().getDefaultDpi();
	/**
	 * DPI_CURRENT is promoted to float, so a DPI of 144 over a default of 96 gives 1.5, and the
	 * 545 by 183 design becomes 817 by 274 after the int casts.
	 */
	public static final float DPI_SCALE = DPI_CURRENT / DPI_DEFAULT;
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public FileActionConfirmDialog(Shell parent, int style, String sourceText, String destinationText, EFileAction fileAction, String[] copyList) {
		super(parent, style);
		setText("SWT Dialog");
		this.sourceText = sourceText;
		this.destinationText = destinationText;
		this.fileAction = fileAction;
		this.copyList = copyList;
	}

	/**
	 * Setup the position.
	 */
	private void setupPosition(){
		try{
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlFileActionDialog.getBounds ();  
			int x = bounds.x + (bounds.width - rect.width) / 2;  
			int y = bounds.y + (bounds.height - rect.height) / 2;  
			shlFileActionDialog.setLocation(x, y);
		} catch (Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Must run after createContents, since it disposes and focuses the buttons built there. COPY
	 * keeps Copy and Cancel, MOVE keeps Move and Cancel, and COPY_OR_MOVE keeps all three. Any
	 * other value leaves all buttons and sets no default.
	 */
	private void setupMode(){
		try{
			if (fileAction == EFileAction.ACTION_COPY){
				btnMove.dispose();
				btnOk.setFocus();
				shlFileActionDialog.setDefaultButton(btnOk);
			} else if (fileAction == EFileAction.ACTION_MOVE){
				btnOk.dispose();
				btnMove.setFocus();
				shlFileActionDialog.setDefaultButton(btnMove);
			} else if (fileAction == EFileAction.ACTION_COPY_OR_MOVE){
				btnOk.setFocus();
				shlFileActionDialog.setDefaultButton(btnOk);
			}
		} catch (Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Holds the action of the button pressed. After Cancel or a window close it still holds the
	 * value given to the constructor.
	 */
	public EFileAction getFileAction(){
		return fileAction;
	}
	
	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		createContents();
		setupPosition();
		// Runs after setupPosition so the excluded button is removed before the shell is shown.
		setupMode();
		shlFileActionDialog.open();
		shlFileActionDialog.layout();
		Display display = getParent().getDisplay();
		while (!shlFileActionDialog.isDisposed()) {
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
		shlFileActionDialog = new Shell(getParent(), SWT.CLOSE | SWT.TITLE | SWT.PRIMARY_MODAL);
		shlFileActionDialog.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		shlFileActionDialog.setSize((int)(545 * DPI_SCALE), (int)(183 * DPI_SCALE));
		shlFileActionDialog.setText("File Action Dialog");
		shlFileActionDialog.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/appicon_file_falcon.png"));
		shlFileActionDialog.setLayout(new GridLayout(3, false));
		
		Label lblNewLabel = new Label(shlFileActionDialog, SWT.NONE);
		lblNewLabel.setText("Source");
		
		lblNewLabel_1 = new Label(shlFileActionDialog, SWT.NONE);
		lblNewLabel_1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				showFileList();
			}
		});
		lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
		lblNewLabel_1.setText("View Files");
		
		lblNewLabel_2 = new Label(shlFileActionDialog, SWT.NONE);
		lblNewLabel_2.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				showFileList();
			}
		});
		lblNewLabel_2.setImage(SWTResourceManager.getImage(FileActionConfirmDialog.class, "/images_toolbar/toolicon_multi_rename.png"));
		
		// Borderless and read-only, so the source reads like a label but can still be selected.
		textSource = new Text(shlFileActionDialog, SWT.NONE);
		textSource.setEditable(false);
		textSource.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		textSource.setText(this.sourceText);
		
		Label lblDestination = new Label(shlFileActionDialog, SWT.NONE);
		lblDestination.setText("Destination");
		// Two empty labels complete the 3-column row, so the destination text starts a new row.
		new Label(shlFileActionDialog, SWT.NONE);
		new Label(shlFileActionDialog, SWT.NONE);
		
		textDestination = new Text(shlFileActionDialog, SWT.NONE);
		textDestination.setEditable(false);
		textDestination.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		textDestination.setText(this.destinationText);
		// Three empty labels fill a whole row, adding space before the button row.
		new Label(shlFileActionDialog, SWT.NONE);
		new Label(shlFileActionDialog, SWT.NONE);
		new Label(shlFileActionDialog, SWT.NONE);
		
		composite = new Composite(shlFileActionDialog, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		GridData gd_composite = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1);
		gd_composite.heightHint = 39;
		composite.setLayoutData(gd_composite);
		
		btnOk = new Button(composite, SWT.NONE);
		GridData gd_btnOk = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnOk.widthHint = 100;
		btnOk.setLayoutData(gd_btnOk);
		btnOk.setSelection(true);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Overwrites fileAction even when the dialog opened as COPY_OR_MOVE, so
				// getFileAction reports the user's choice.
				fileAction = EFileAction.ACTION_COPY;
				result = SWT.OK;
				shlFileActionDialog.close();
			}
		});
		btnOk.setText("Copy");
		
		btnMove = new Button(composite, SWT.NONE);
		btnMove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fileAction = EFileAction.ACTION_MOVE;
				result = SWT.OK;
				shlFileActionDialog.close();
			}
		});
		GridData gd_btnMove = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnMove.widthHint = 100;
		btnMove.setLayoutData(gd_btnMove);
		btnMove.setText("Move");
		
		btnCancel = new Button(composite, SWT.NONE);
		GridData gd_btnCancel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnCancel.widthHint = 100;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Unlike the window close, Cancel sets an explicit result.
				result = SWT.CANCEL;
				shlFileActionDialog.close();
			}
		});
		btnCancel.setText("Cancel");
		new Label(shlFileActionDialog, SWT.NONE);

	}

	/**
	 * Show selected file list in new dialog
	 */
	private void showFileList(){
		try{
			// Any exception while opening the list is caught and not reported, and the dialog
			// stays open.
			if (copyList != null){
				FileListDialog fld = new FileListDialog(shlFileActionDialog, SWT.CLOSE | SWT.TITLE | SWT.PRIMARY_MODAL, null, copyList);
				fld.open();
			}
		} catch (Exception err){
			
		}
	}
}
