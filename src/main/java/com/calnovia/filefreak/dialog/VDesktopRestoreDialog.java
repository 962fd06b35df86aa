/*
 * A modal SWT dialog that lists the virtual-desktop backup archives in the application folder's
 * LestVDesktopBackup directory and lets the user restore or delete one. open builds the shell,
 * centres it over the active shell and runs the event loop until the shell is disposed. setupData
 * turns each backup file name into a table row that holds its File, and the Restore and Delete
 * buttons read that File back from the first selected row. Restoring closes the entity database,
 * removes the current virtualDesktop.json, unzips the chosen archive into the application folder
 * through a progress dialog, and then reopens the database.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.utils.CompressConfig;
import com.calnovia.filefreak.utils.ECompressionType;
import com.calnovia.filefreak.utils.LestLogger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class VDesktopRestoreDialog extends Dialog {
	/**
	 * open returns this value, and no code in this class assigns it after construction.
	 */
	protected Object result = SWT.CANCEL;
	protected Shell shlFileList;
	private Table table;
	private String[] copyList;
	private Text text;


	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public VDesktopRestoreDialog(Shell parent, int style) {
		super(parent, style);
		this.copyList = this.copyList;
		setText("VDesktop Restore Dialog");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// The shell must exist and have its size before setupPosition reads its bounds.
		createContents();
		this.setupPosition();
		shlFileList.open();
		shlFileList.layout();
		Display display = getParent().getDisplay();
		// This loop blocks the caller until the shell is disposed, either by the Close button or
		// by the title bar's close control.
		while (!shlFileList.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void setupPosition() {
		try {
			// If there is no active shell, getBounds throws a NullPointerException, which is
			// logged, and the dialog keeps its default location. Example: with a parent at 100,100
			// sized 1200x800 and this 730x500 shell, x = 100 + 470/2 = 335 and y = 100 + 300/2 =
			// 250.
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlFileList.getBounds();
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;
			shlFileList.setLocation(x, y);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shlFileList = new Shell(getParent(), SWT.TITLE | SWT.CLOSE
				| SWT.APPLICATION_MODAL);
		shlFileList.setSize(730, 500);
		shlFileList.setText("Restore Virtual Desktop");
		// Three grid columns hold the status text and the two buttons on the first row, while the
		// table and the bottom composite each span all three.
		shlFileList.setLayout(new GridLayout(3, false));
		shlFileList.setImage(SWTResourceManager.getImage(
				FileFreakApplication.class, "/images_toolbar/clipboard.png"));
		text = new Text(shlFileList, SWT.NONE);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		text.setText("Select a backup and click restore");
		text.setEditable(false);
		Button btnRestore = new Button(shlFileList, SWT.NONE);
		btnRestore.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				restoreDb();
			}
		});
		GridData gd_btnSearch = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1);
		gd_btnSearch.widthHint = 120;
		btnRestore.setLayoutData(gd_btnSearch);
		btnRestore.setText("Restore");
		Button btnDelete = new Button(shlFileList, SWT.NONE);
		btnDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteDbBackup();
			}
		});
		GridData gd_btnDelete = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1);
		gd_btnDelete.widthHint = 120;
		btnDelete.setLayoutData(gd_btnDelete);
		btnDelete.setText("Delete");
		table = new Table(shlFileList, SWT.FULL_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
			
			@Override
			public void mouseUp(MouseEvent e) {
				TableItem[] selection = table.getSelection();
				if (selection.length < 1) return;
				text.setText("Choose action right for selected backup: "+ selection[0].getText(1));
			}
		});
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		Composite composite = new Composite(shlFileList, SWT.NONE);
		composite
		.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 3, 1));
		composite.setLayout(new GridLayout(3, false));
		Button btnNewButton = new Button(composite, SWT.NONE);
		GridData gd_btnNewButton = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1);
		gd_btnNewButton.widthHint = 120;
		btnNewButton.setLayoutData(gd_btnNewButton);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlFileList.close();
			}
		});
		btnNewButton.setText("Close");
		// The columns have to exist before setupData fills cells by column index.
		setupTable();
		setupData();
	}

	private void setupTable() {
		try {
			table.setHeaderVisible(true);
			final TableColumn tc0 = new TableColumn(table, SWT.LEFT);
			final TableColumn tc1 = new TableColumn(table, SWT.LEFT);
			final TableColumn tc2 = new TableColumn(table, SWT.LEFT);
			final TableColumn tc3 = new TableColumn(table, SWT.RIGHT);
			tc0.setText("No");
			tc1.setText("Name");
			tc2.setText("Date");
			tc3.setText("Size");
			tc0.setWidth(50);
			tc1.setWidth(250);
			tc2.setWidth(150);
			tc3.setWidth(100);
			table.setHeaderVisible(true);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private static final DecimalFormat df = new DecimalFormat("0.00");

	/**
	 * This rebuilds the whole table from the folder's current contents, and it runs both when the
	 * dialog is created and again after each delete.
	 */
	public void setupData() {
		try {
			table.removeAll();
			String appFolder = FileFreakConfigurer.getInstance()
					.getNativeSupport().getApplicationFolder();
			// If the folder is missing and cannot be created, listFiles returns null and the loop
			// throws; the outer catch then logs that and leaves the table empty.
			this.checkDirectory(appFolder + "/LestVDesktopBackup");
			final String destFolder = appFolder + "/LestVDesktopBackup";
			File folder = new File(destFolder);
			File[] files = folder.listFiles();
			int counter = 1;
			// Every entry here must contain "_" and end in a 4-character extension. A name without
			// "_" makes substring throw, and that file is then logged and skipped.
			for (File file : files) {
				try {
				String fullName = file.getName();
				// Example: "desk_1700000000000.zip" gives the name "desk", and the date text
				// "1700000000000.zip" is cut to "1700000000000" before it is parsed.
				String name = fullName.substring(0, fullName.lastIndexOf("_"));
				String date = fullName.substring(fullName.lastIndexOf("_") + 1);
				// the part after the last "_" is a millisecond timestamp followed by a 4-char extension
				String dateStr = simpleDateFormat.format(new Date(Long.parseLong(date.substring(0, date.length() - 4))));
				final TableItem item1 = new TableItem(table, SWT.NONE);
				// counter only advances for rows that were added, so the numbering has no gaps
				// when a file is skipped.
				item1.setText(0, counter + "");
				item1.setText(1, name);
				item1.setText(2, dateStr);
				// The size is shown in decimal megabytes; for example, 2,500,000 bytes is shown as
				// "2.50".
				item1.setText(3, df.format(file.length()/ 1000000.0));
				// The File stored here is what deleteDbBackup and restoreDb read back from the
				// selected row.
				item1.setData(file);
				counter += 1;
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			}
			table.setFocus();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private void checkDirectory(final String pathString) {
		try {
			Path path = Paths.get(pathString);
			// If a regular file already sits at this path, createDirectory throws, and that error
			// is logged.
			if (!Files.exists(path) || !Files.isDirectory(path)) {
				Files.createDirectory(path);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * This acts only on the first selected row, since the table was created without SWT.MULTI. The
	 * table is rebuilt after the attempt whether or not the delete succeeded.
	 */
	private void deleteDbBackup() {
		TableItem[] selection = table.getSelection();
		if (selection==null || selection.length < 1) return;
		MessageBox message = new MessageBox(shlFileList, SWT.ICON_QUESTION
				| SWT.OK | SWT.CANCEL);
		message.setMessage("Delete vdesktop backup ?\nContinue ?");
		if (message.open() == SWT.OK) {
			try {
				String path = ((File) selection[0].getData()).getAbsolutePath();
				File backup = new File(path);
				if (!backup.delete()) {
					MessageBox errBox = new MessageBox(shlFileList, SWT.ICON_ERROR | SWT.OK);
					errBox.setMessage("Could not delete vdesktop backup.");
					errBox.open();
				}
				setupData();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only the first selected row is restored, and only after the user confirms with OK.
	 */
	private void restoreDb() {
		TableItem[] selection = table.getSelection();
		if (selection==null || selection.length < 1) return;
		MessageBox message = new MessageBox(shlFileList, SWT.ICON_QUESTION
				| SWT.OK | SWT.CANCEL);
		message.setMessage("Restore virtual desktop ? \nCurrent data will be overwritten, rollback is not possible. \nYou can backup the current virtual desktop \nContinue ?");
		if (message.open() == SWT.OK) {
			try {
				final Cursor currCur = shlFileList.getCursor();
				final Cursor newCur = new Cursor(shlFileList.getDisplay(), SWT.CURSOR_WAIT);
				shlFileList.setCursor(newCur);
				try {
				// The database is closed before its files are replaced by the archive contents,
				// and it is reopened with initRepo after the decompress dialog's open call
				// returns or the restore fails.
				LestEntityDb.getInstance().closeDb();
				Thread.sleep(1000);
				final String appFolderStr = FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder();
				// Removing the current desktop file before extraction means that, afterwards, it
				// exists only if the archive supplies it.
				final File vDeskFile = new File(appFolderStr + "/virtualDesktop.json");
				if (Files.exists(vDeskFile.toPath())) {
					vDeskFile.delete();
				}
				// The settings tell the progress dialog to extract a plain, unencrypted ZIP into
				// the application folder.
				CompressConfig cc = new CompressConfig();
				cc.destinationPath = appFolderStr;
				cc.compressionType = ECompressionType.ZIP;
				cc.encrypt = false;
				// The action is given a single-element list holding the absolute path of the
				// selected archive.
				final String[] compressionList =  new String [] {((File)selection[0].getData()).getAbsolutePath()};
				final FileActionProgressDialog fapd = new FileActionProgressDialog(shlFileList, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL, compressionList, appFolderStr, true, null, EFileAction.ACTION_DECOMPRESS);
				fapd.compressConfig = cc;
				fapd.open();
				} finally {
				// The finally block restores the cursor, disposes the wait cursor and calls
				// initRepo even when extraction throws. Any exception then reaches the outer
				// catch, which logs it and shows the error box.
				shlFileList.setCursor(currCur);
				newCur.dispose();
				LestEntityDb.getInstance().initRepo();
				}
			} catch (Exception e) {
				LestLogger.getInstance().writeLog(e);
				MessageBox errBox = new MessageBox(shlFileList, SWT.ICON_ERROR | SWT.OK);
				errBox.setMessage("Restore of virtual desktop failed.");
				errBox.open();
			}
		}
	}

	/**
	 * This works depth-first, deleting files and subfolders before the folder itself, because
	 * File.delete does not remove a directory that still has entries. The boolean results of the
	 * deletes are not checked.
	 */
	public static void deleteFolder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) { // null if not a directory or on I/O error
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		folder.delete();
	}
}
