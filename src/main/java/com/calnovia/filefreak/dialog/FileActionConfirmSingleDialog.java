/*
 * Shows a modal confirmation dialog with a read-only message and, when a file list is given, a
 * clickable "View Files" label and icon that open a nested list dialog. open() builds the widgets,
 * centres the shell over the active shell, then runs its own event loop until the shell is
 * disposed. It returns the result set by OK (SWT.OK) or Cancel (SWT.CANCEL). OK also sets
 * fileAction to ACTION_COPY, which callers read afterwards through getFileAction.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.model.LestFileAdapter;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class FileActionConfirmSingleDialog extends Dialog {

	protected Object result;
	protected Shell shlFileActionDialog;
	private Composite composite;
	private Button btnOk;
	private Button btnCancel;
	private String sourceText;
	private List<LestFileAdapter> delList;
	private EFileAction fileAction;
	private Text textSource;
	private Label lblFileList;

	private Label lblViewFilesIcon;
	/**
	 * These are computed once, when the class loads, and used to scale the shell size. The int is
	 * divided by a float, so the division keeps its fraction: with 144 and 96 the scale is 1.5,
	 * and the shell becomes 744 by 409 because the cast truncates 409.5.
	 */
	public static final int DPI_CURRENT = Display.getDefault().getDPI().x;
	public static final float DPI_DEFAULT = FileFreakConfigurer.getInstance()
			.getNativeSupport().getDefaultDpi();
	public static final float DPI_SCALE = DPI_CURRENT / DPI_DEFAULT;

	/**
	 * Create the dialog.
	 */
	public FileActionConfirmSingleDialog(Shell parent, int style,
			String sourceText, List<LestFileAdapter> delList,
			EFileAction fileAction) {
		super(parent, style);
		setText("SWT Dialog");
		this.sourceText = sourceText;
		this.delList = delList;
		this.fileAction = fileAction;
	}

	/**
	 * Needs shlFileActionDialog to exist already. If there is no active shell, getBounds throws,
	 * the error is logged, and the dialog keeps its default location.
	 */
	private void setupPosition() {
		// Center the dialog over the active shell
		try {
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = this.shlFileActionDialog.getBounds();

			// For example, an active shell at x=100 that is 1000 wide, with a 496-wide dialog,
			// gives x = 100 + 504/2 = 352.
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;

			this.shlFileActionDialog.setLocation(x, y);

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private void setupMode() {
	}

	public EFileAction getFileAction() {
		return this.fileAction;
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// createContents must run first, because setupPosition reads the bounds of the shell it
		// creates.
		createContents();
		setupPosition();
		setupMode();
		shlFileActionDialog.open();
		shlFileActionDialog.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller and dispatches events until OK, Cancel or the title-bar close disposes
		// the shell.
		while (!shlFileActionDialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Stays null if the shell was closed from the title bar, because only the two buttons
		// assign it.
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shlFileActionDialog = new Shell(getParent(),
				SWT.CLOSE | SWT.TITLE | SWT.PRIMARY_MODAL);
		shlFileActionDialog.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
			}
		});

		shlFileActionDialog.setSize((int) (496 * DPI_SCALE), (int) (273 * DPI_SCALE));
		shlFileActionDialog.setText("File Action Dialog");
		// The grid has three columns: an empty cell, the label and the icon form the first row,
		// and the text spans the full width.
		shlFileActionDialog.setLayout(new GridLayout(3, false));

		this.shlFileActionDialog.setImage(SWTResourceManager.getImage(
				FileFreakApplication.class,
				"/images_toolbar/appicon_file_falcon.png"));

		new Label(shlFileActionDialog, SWT.NONE);

		lblFileList = new Label(shlFileActionDialog, SWT.NONE);
		lblFileList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				showFileList();
			}
		});
		lblFileList.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false,
				false, 1, 1));
		lblFileList.setText("View Files");

		lblViewFilesIcon = new Label(shlFileActionDialog, SWT.NONE);
		lblViewFilesIcon.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				showFileList();
			}
		});

		lblViewFilesIcon.setImage(SWTResourceManager.getImage(
				FileActionConfirmSingleDialog.class,
				"/images_toolbar/toolicon_multi_rename.png"));

		// Hidden labels still take up their grid cells, so the layout does not shift when there is
		// no list.
		if (delList == null) {
			lblFileList.setVisible(false);
			lblViewFilesIcon.setVisible(false);
		}

		textSource = new Text(shlFileActionDialog, SWT.WRAP | SWT.MULTI);
		textSource.setEditable(false);
		GridData gd_textSource = new GridData(SWT.FILL, SWT.CENTER, true,
				false, 3, 1);
		gd_textSource.heightHint = 147;
		textSource.setLayoutData(gd_textSource);
		// sourceText must be non-null, because SWT's Text.setText rejects null.
		textSource.setText(sourceText);

		// These three empty labels fill one whole row as vertical spacing.
		new Label(shlFileActionDialog, SWT.NONE);
		new Label(shlFileActionDialog, SWT.NONE);
		new Label(shlFileActionDialog, SWT.NONE);

		// Spans two columns and aligns right; the empty label created after Cancel fills the third
		// column.
		composite = new Composite(shlFileActionDialog, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		GridData gd_composite = new GridData(SWT.RIGHT, SWT.CENTER, true, false,
				2, 1);
		gd_composite.heightHint = 39;
		composite.setLayoutData(gd_composite);

		btnOk = new Button(composite, SWT.NONE);
		GridData gd_btnOk = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1,
				1);
		gd_btnOk.widthHint = 100;
		btnOk.setLayoutData(gd_btnOk);
		btnOk.setSelection(true);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Overwrites whatever action was passed to the constructor.
				fileAction = EFileAction.ACTION_COPY;
				result = SWT.OK;
				shlFileActionDialog.close();
			}
		});
		btnOk.setText("OK");

		btnCancel = new Button(composite, SWT.NONE);
		GridData gd_btnCancel = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1);
		gd_btnCancel.widthHint = 100;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = SWT.CANCEL;
				shlFileActionDialog.close();
			}
		});
		btnCancel.setText("Cancel");
		new Label(shlFileActionDialog, SWT.NONE);

		// Pressing Enter in the dialog fires OK.
		shlFileActionDialog.setDefaultButton(btnOk);
		btnOk.setFocus();
	}

	private void showFileList() {
		// Any exception from the nested dialog is dropped silently. The null check matters only in
		// principle, since both labels are hidden when the list is null.
		try {
			if (delList != null) {
				FileListDialog fld = new FileListDialog(shlFileActionDialog,
						SWT.CLOSE | SWT.TITLE | SWT.PRIMARY_MODAL, delList, null);
				fld.open();
			}
		} catch (Exception e) {
		}
	}
}
