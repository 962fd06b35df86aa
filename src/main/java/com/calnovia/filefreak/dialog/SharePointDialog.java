/*
 * Shows a dialog for choosing the folders to share and the name, password and read/write flags
 * used to start or stop the application's share point. open builds the widgets, centers the shell
 * over the active shell and runs an event loop until the shell is disposed. The add and remove
 * handlers edit configParamDb.folderShareList in FileFreakConfigurer directly, then rebuild the
 * sorted table through setupDataShareFolders. Which inputs are locked follows ffApp.sst:
 * setupDialog reads it when the dialog opens and shareClicked switches it when sharing starts or
 * stops, so both must set the same widget states.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.FolderScanData;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.Collections;
import java.util.Comparator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class SharePointDialog extends Dialog {

	protected Object result;
	protected Shell shlFileList;

	private Button btnRead;
	private Button btnWrite;
	
	public FolderScanData fsd = null;
	private Table table;
	
	private Button btnShare;
	private boolean shareInProgress = false;   // true - scan in progress, stop button
											   // false - no scan in progress, start button
	
	public boolean isOpen = false;
	private Text textName;
	private Text textPassword;
	private Button btnDirectory;
	private Button btnRemove;
	private Label lblInfo;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public SharePointDialog(Shell parent, int style) {
		super(parent, style);
		setText("SWT Dialog");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// The shell must exist before setupPosition can read its size, so these two calls must run
		// in this order.
		createContents();
		setupPosition();
		
		shlFileList.open();
		shlFileList.layout();
		// The loop blocks the caller until the shell is disposed, by the Close button or the
		// window's close box; the return value is whatever result holds at that point.
		Display display = getParent().getDisplay();
		while (!shlFileList.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/*
	 * setup position of dialog
	 */
	private void setupPosition() {
		try {
			// Centers over whichever shell is active, which need not be the parent. With parent
			// bounds at (100, 50) sized 1000x800 and the 656x500 dialog, x = 100 + 344/2 = 272 and
			// y = 50 + 300/2 = 200. If no shell is active, the exception is logged and the dialog
			// keeps its default location.
			Shell parentShell = Display.getDefault().getActiveShell();
			Rectangle pl = parentShell.getBounds();
			Rectangle ml = shlFileList.getBounds();
			int x = pl.x + (pl.width - ml.width) / 2;
			int y = pl.y + (pl.height - ml.height) / 2;
			shlFileList.setLocation(x, y);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shlFileList = new Shell(getParent(), SWT.DIALOG_TRIM);
		// Clears isOpen when the user closes the window, so callers can tell whether the dialog is
		// still showing; createContents sets it to true at its end.
		shlFileList.addShellListener(new ShellAdapter() 
		{
			public void shellClosed(ShellEvent e) 
			{
				isOpen = false;
			} 
		});
		shlFileList.setSize(656, 500);
		shlFileList.setText("Share Point Dialog");
		// The grid has two columns. The empty Labels created below each fill one cell, so the
		// widget that follows lands in the intended column.
		shlFileList.setLayout(new GridLayout(2, false));
		shlFileList.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/server.png"));
		
		Label lblSchooseDirectoryFor = new Label(shlFileList, SWT.NONE);
		lblSchooseDirectoryFor.setText("Schoose directory for share");
		
		btnDirectory = new Button(shlFileList, SWT.NONE);
		btnDirectory.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent e) 
			{
				DirectoryDialog dialog = new DirectoryDialog(shlFileList);
				String path = dialog.open();
				// dialog cancelled
				if (path == null)
					return;
	
				// Walks the whole list looking for an entry with the same path. A folder that is
				// already shared is ignored without a message; only a new path is appended and
				// shown.
				boolean found = false;
				FolderScanData fsold = null;
				for (int i = 0; i < FileFreakConfigurer.getInstance().
						configParamDb.folderShareList.size(); i++)
				{
					fsold = FileFreakConfigurer.getInstance().
							configParamDb.folderShareList.get(i);
					if (fsold.folderPath.equals(path))
						found = true;
				}
				if (!found)
				{
					fsold = new FolderScanData();
					fsold.folderPath = path;
					FileFreakConfigurer.getInstance().configParamDb.folderShareList.add(fsold);
					// Rebuilding also re-sorts the shared list, so the new folder appears in path
					// order rather than at the end.
					setupDataShareFolders();
				}
			}
		});
		GridData gd_btnDirectory = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_btnDirectory.widthHint = 100;
		btnDirectory.setLayoutData(gd_btnDirectory);
		btnDirectory.setText("Add Folder");
		
		table = new Table(shlFileList, SWT.BORDER | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
			
		TableColumn tblclmnFolderForScan = new TableColumn(table, SWT.NONE);
		tblclmnFolderForScan.setWidth(500);
		tblclmnFolderForScan.setText("Folder for scan");

		
		Label label_2 = new Label(shlFileList, SWT.NONE);
		
		btnRemove = new Button(shlFileList, SWT.NONE);
		btnRemove.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent e) 
			{
				// The table has no SWT.MULTI style, so at most one row is selected; its first
				// column holds the folder path used to find the list entry.
				TableItem[] selItems = table.getSelection();
				if (selItems.length > 0) {
					TableItem ti = selItems[0];
					String path = ti.getText(0);
					
					FolderScanData fsold = null ;

					int index = -1;
					// Removes only the first entry whose path matches the row text; if no entry
					// matches, index stays -1 and nothing is removed.
					for (int i = 0; 
							i < FileFreakConfigurer.getInstance().
									configParamDb.folderShareList.size(); i++)
					{
						fsold = FileFreakConfigurer.getInstance().configParamDb.folderShareList.get(i);
						if (fsold.folderPath.equals(path))
						{
							index = i;
							break;
						}
					}
					if (index != -1)
					{
						FileFreakConfigurer.getInstance().configParamDb.folderShareList.remove(index);
						setupDataShareFolders();
					}
				}
			}
		});
		GridData gd_btnRemove = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_btnRemove.widthHint = 100;
		btnRemove.setLayoutData(gd_btnRemove);
		btnRemove.setText("Remove");
		
		Label lblEnable = new Label(shlFileList, SWT.NONE);
		lblEnable.setText("Enable:");
		new Label(shlFileList, SWT.NONE);
		
		Composite composite_2 = new Composite(shlFileList, SWT.NONE);
		composite_2.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		GridData gd_composite_2 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_composite_2.minimumWidth = 200;
		gd_composite_2.widthHint = 367;
		composite_2.setLayoutData(gd_composite_2);
		
		// Both permissions default to on and are read only when sharing starts, where their states
		// are passed to startSharePoint.
		btnRead = new Button(composite_2, SWT.CHECK);
		btnRead.setSelection(true);
		btnRead.setText("Read");
		
		btnWrite = new Button(composite_2, SWT.CHECK);
		btnWrite.setSelection(true);
		btnWrite.setText("Write");
		
		new Label(shlFileList, SWT.NONE);
		
		Composite composite_5 = new Composite(shlFileList, SWT.NONE);
		composite_5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite_5.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		Label lblName = new Label(composite_5, SWT.NONE);
		lblName.setLayoutData(new RowData(100, SWT.DEFAULT));
		lblName.setText("Name:");
		
		textName = new Text(composite_5, SWT.BORDER);
		textName.setLayoutData(new RowData(250, SWT.DEFAULT));
		
		new Label(shlFileList, SWT.NONE);
		
		Composite composite_3 = new Composite(shlFileList, SWT.NONE);
		composite_3.setLayout(new RowLayout(SWT.HORIZONTAL));
		GridData gd_composite_3 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_composite_3.widthHint = 365;
		composite_3.setLayoutData(gd_composite_3);
		
		Label lblPassword = new Label(composite_3, SWT.NONE);
		lblPassword.setLayoutData(new RowData(100, SWT.DEFAULT));
		lblPassword.setText("Password:");
		
		// SWT.PASSWORD masks the characters shown; setupDialog fills the field from
		// configParamDb.sharePassword.
		textPassword = new Text(composite_3, SWT.BORDER | SWT.PASSWORD);
		textPassword.setLayoutData(new RowData(250, SWT.DEFAULT));
		
		new Label(shlFileList, SWT.NONE);
		
		btnShare = new Button(shlFileList, SWT.MULTI);
		btnShare.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent e) 
			{
				shareClicked();
			}
		});
		GridData gd_btnShare = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnShare.widthHint = 120;
		gd_btnShare.minimumWidth = 100;
		btnShare.setLayoutData(gd_btnShare);
		btnShare.setText("Start Sharing");
		
		new Label(shlFileList, SWT.NONE);
		new Label(shlFileList, SWT.NONE);
		new Label(shlFileList, SWT.NONE);
		
		lblInfo = new Label(shlFileList, SWT.NONE);
		lblInfo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Composite composite = new Composite(shlFileList, SWT.NONE);
		composite.setLayout(new RowLayout(SWT.HORIZONTAL));
		GridData gd_composite = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		composite.setLayoutData(gd_composite);
		
		
		
		Button btnCancel = new Button(composite, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent e) 
			{
				shlFileList.close();
			}
		});
		btnCancel.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnCancel.setText("Close");
		
		// setupDialog needs every widget created above, so it runs last; isOpen is set only after
		// the widgets are filled.
		setupDialog();
		isOpen = true;
	}
	
	/*
	 * initialize dialog
	 */
	public void setupDialog()
	{
		try
		{
			// setupDataShareFolders sets the share button text from the scan and thread state, and
			// the branch below then overwrites it from the thread state alone, so the thread state
			// decides the label when the dialog opens.
			setupDataShareFolders();
			textName.setText(FileFreakConfigurer.getInstance().configParamDb.shareName);
			textPassword.setText(FileFreakConfigurer.getInstance().configParamDb.sharePassword);
			// A running share thread locks every input that startSharePoint already consumed, the
			// same states shareClicked sets when it starts sharing.
			if (FileFreakConfigurer.getInstance().ffApp.sst != null && 
				FileFreakConfigurer.getInstance().ffApp.sst.runThread)
			{
				textName.setEnabled(false);
				textPassword.setEnabled(false);
				btnDirectory.setEnabled(false);
				btnRemove.setEnabled(false);
			      btnRead.setEnabled(false);
			      btnWrite.setEnabled(false);
				btnShare.setText("Stop Sharing");
				lblInfo.setText("Share Point will continue to run after closing the dialog");
			} else {
				textName.setEnabled(true);
				textPassword.setEnabled(true);
				btnDirectory.setEnabled(true);
				btnRemove.setEnabled(true);
			      btnRead.setEnabled(true);
			      btnWrite.setEnabled(true);
				btnShare.setText("Start Sharing");
				lblInfo.setText("");
			}
		} catch (Exception e) {
		}
	}
	
	/*
	 * setup data for folder share table
	 */
	private void setupDataShareFolders()
	{
		try
		{
			// Rows are rebuilt from scratch each time, so the table matches the list's current
			// order.
			table.removeAll();
			// Sorts the shared configuration list itself, not a copy, by folderPath in String
			// natural order; a null entry or null path compares as equal (0). Example: /b, /a, /c
			// become /a, /b, /c.
			Collections.sort(FileFreakConfigurer.getInstance().
					configParamDb.folderShareList, new Comparator() 
			{
				public int compare(Object o1, Object o2) 
				{
					if ((o1 != null) && (o2 != null)) 
					{
						FolderScanData fsd1 = (FolderScanData) o1;
						FolderScanData fsd2 = (FolderScanData) o2;
						if ((fsd1.folderPath != null) && (fsd2.folderPath != null))
							return fsd1.folderPath.compareTo(fsd2.folderPath);
						else
							return 0;
					} else {
						return 0;
					}
				} 
			});
			
			// shareInProgress follows the folder scan state, and only while a share thread runs.
			boolean isScan = false;
			if (FileFreakConfigurer.getInstance().ffApp.lbwf != null)
					isScan = FileFreakConfigurer.getInstance().ffApp.lbwf.isScanInProgress();
			FolderScanData fsold = null;
			for (int i = 0; i < FileFreakConfigurer.getInstance().
					configParamDb.folderShareList.size(); i++)
			{
				fsold = FileFreakConfigurer.getInstance().
						configParamDb.folderShareList.get(i);
				TableItem ti = new TableItem(table, SWT.NONE);
				ti.setText(0, fsold.folderPath);
			}
			
			// Example: the share thread is running but no scan is in progress, which gives Start
			// Sharing and shareInProgress false.
			if (isScan && FileFreakConfigurer.getInstance().ffApp.sst != null
					&& FileFreakConfigurer.getInstance().ffApp.sst.runThread) 
			{
				btnShare.setText("Stop Sharing");
				shareInProgress = true;
			} else {
				btnShare.setText("Start Sharing");
				shareInProgress = false;
			}
		} catch (Exception err1) {
		}
	}

	/*
	 * Share button clicked event
	 */
	private void shareClicked()
	{
		try
		{
			String name = textName.getText();
			String password = textPassword.getText();
			// Blank means empty after trimming, so a name of three spaces is rejected with the
			// warning and nothing starts.
			if (name == null || name.trim().equals("") || 
					password == null || password.trim().equals(""))
			{
				MessageBox mb = new MessageBox(shlFileList, SWT.ICON_WARNING | SWT.CANCEL);
				mb.setMessage("Name and Password could not be empty !");
				mb.open();
			} else {
				// A null sst means no share point has been created. The name and password are
				// saved to configParamDb only after startSharePoint returns without throwing, so a
				// failed start leaves the stored values unchanged.
				if (FileFreakConfigurer.getInstance().ffApp.sst == null)
				{
					// Fixed listening port passed to startSharePoint; nothing in the dialog lets
					// the user change it.
					int port = 23456;
					FileFreakConfigurer.getInstance().ffApp.startSharePoint(port, name, password, btnRead.getSelection(), btnWrite.getSelection());
					
					FileFreakConfigurer.getInstance().configParamDb.shareName = name;
					FileFreakConfigurer.getInstance().configParamDb.sharePassword = password;
					
					textName.setEnabled(false);
					textPassword.setEnabled(false);
					btnDirectory.setEnabled(false);
					btnRemove.setEnabled(false);
					      btnRead.setEnabled(false);
					      btnWrite.setEnabled(false);
					btnShare.setText("Stop Sharing");
					lblInfo.setText("Share Point will continue to run after closing the dialog");
				} else if (FileFreakConfigurer.getInstance().ffApp.sst.runThread) {
					FileFreakConfigurer.getInstance().ffApp.stopSharePoint();
					textName.setEnabled(true);
					textPassword.setEnabled(true);
					btnDirectory.setEnabled(true);
					btnRemove.setEnabled(true);
					      btnRead.setEnabled(true);
					      btnWrite.setEnabled(true);
					btnShare.setText("Start Sharing");
					lblInfo.setText("");
				}
			}
		} catch (Exception e) {
			// An exception from starting or stopping is logged and its message shown. Widget
			// states stay as they were before the click, because they are changed only after the
			// start or stop call returns.
			LestLogger.getInstance().writeLog(e);
			MessageBox mb = new MessageBox(shlFileList, SWT.ICON_ERROR | SWT.OK);
			mb.setMessage("Share Point error: " + e.getMessage());
			mb.open();
		}
	}	
}
