/*
 * Shows a modal dialog that lists the entries of the left folder as a checkbox table and copies
 * the checked ones into the right folder. setupFiles must supply both folders before open, because
 * createContents reads their paths and lists the left folder through LestFile. Each table row
 * carries its LestFileAdapter as item data. transferFiles collects that data for the checked rows
 * and hands it to FileActionCoordinator as one copy action. The dialog stays open after a
 * transfer, so several batches can be copied until Close or the title bar disposes the shell.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Lists the entries of the left folder and copies the checked ones into the right folder.
 */
public class FileTransferDialog extends Dialog {

	protected Object result;
	protected Shell shlFileTransferDialog;
	private Table table;
	/**
	 * The entries of this folder fill the table; it is set through setupFiles.
	 */
	private LestFileAdapter leftFolder;
	/**
	 * Destination of every copy started from this dialog.
	 */
	private LestFileAdapter rightFolder;

	/**
	 * Screen DPI over the platform default DPI, multiplied into the shell and column sizes so they
	 * grow on high-density screens.
	 */
	public static final float DPI_SCALE = Display.getDefault().getDPI().x
			/ FileFreakConfigurer.getInstance().getNativeSupport().getDefaultDpi();

	public FileTransferDialog(Shell parent, int style) {
		super(parent, style);
		setText("SWT Dialog");
	}

	/**
	 * Must be called before open.
	 */
	public void setupFiles(LestFileAdapter leftFolder, LestFileAdapter rightFolder) {
		this.leftFolder = leftFolder;
		this.rightFolder = rightFolder;
	}

	/**
	 * Blocks in the event loop until the shell is disposed.
	 */
	public Object open() {
		createContents();
		setupPosition();
		shlFileTransferDialog.open();
		shlFileTransferDialog.layout();
		Display display = getParent().getDisplay();
		while (!shlFileTransferDialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void setupPosition() {
		try {
			// Centres over the active shell with the same arithmetic as the prompt dialogs. A
			// failure, such as there being no active shell, is logged and the default position is
			// kept.
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlFileTransferDialog.getBounds();
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;
			shlFileTransferDialog.setLocation(x, y);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private void createContents() {
		shlFileTransferDialog = new Shell(getParent(), SWT.CLOSE | SWT.TITLE | SWT.PRIMARY_MODAL);
		shlFileTransferDialog.setSize((int) (560 * DPI_SCALE), (int) (420 * DPI_SCALE));
		shlFileTransferDialog.setText("File Transfer");
		// Two columns let Transfer and Close share the bottom row, while the label and the table
		// span both.
		shlFileTransferDialog.setLayout(new GridLayout(2, false));
		shlFileTransferDialog.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
				"/images_toolbar/appicon_file_falcon.png"));

		Label lblFolders = new Label(shlFileTransferDialog, SWT.WRAP);
		lblFolders.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblFolders.setText(leftFolder.getPath() + "  >  " + rightFolder.getPath());

		table = new Table(shlFileTransferDialog, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		table.setHeaderVisible(true);
		TableColumn colName = new TableColumn(table, SWT.NONE);
		colName.setWidth((int) (380 * DPI_SCALE));
		colName.setText("Name");
		TableColumn colSize = new TableColumn(table, SWT.NONE);
		colSize.setWidth((int) (120 * DPI_SCALE));
		colSize.setText("Size");
		// Rows appear in the order getFiles returns them, and the configured showHiddenFiles flag
		// is passed with the request.
		for (LestFileAdapter lfa : LestFile.getInstance().getFiles(leftFolder, false,
				FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles)) {
			TableItem item = new TableItem(table, SWT.NONE);
			// A folder shows an empty size cell; a file shows its raw byte count, such as 2048.
			item.setText(new String[] { lfa.getName(), lfa.isDirectory() ? "" : String.valueOf(lfa.getSize()) });
			// The row data is the adapter itself, which transferFiles reads back when the row is
			// checked.
			item.setData(lfa);
		}

		Button btnTransfer = new Button(shlFileTransferDialog, SWT.NONE);
		btnTransfer.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		btnTransfer.setText("Transfer");
		btnTransfer.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				transferFiles();
			}
		});

		Button btnClose = new Button(shlFileTransferDialog, SWT.NONE);
		btnClose.setText("Close");
		btnClose.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlFileTransferDialog.close();
			}
		});
		// Enter starts a transfer rather than closing the dialog.
		shlFileTransferDialog.setDefaultButton(btnTransfer);
	}

	private void transferFiles() {
		try {
			List<LestFileAdapter> transferList = new ArrayList<LestFileAdapter>();
			// Walks the rows in table order, so the copy list keeps the listing order.
			for (TableItem item : table.getItems()) {
				if (item.getChecked()) {
					transferList.add((LestFileAdapter) item.getData());
				}
			}
			// With nothing checked, the coordinator is not called at all.
			if (transferList.size() > 0) {
				// The action is a copy, not a move, so the left folder keeps its entries.
				FileActionCoordinator.getInstance().completePasteActionCustom(transferList, rightFolder,
						EFileAction.ACTION_COPY, null);
			}
		} catch (Exception err) {
			// Any failure while collecting or copying is logged, and the dialog stays open.
			LestLogger.getInstance().writeLog(err);
		}
	}
}
