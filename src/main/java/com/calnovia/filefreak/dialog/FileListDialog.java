/*
 * Shows a modal window with a three-column table (row number, name, path) and an icon beside each
 * name, closed by its Cancel button. open() builds the widgets, centres the window over the active
 * shell, then runs the event loop until the window is disposed and returns result. Rows come from
 * the adapter list when it is non-null; otherwise they come from the path-string list. For each
 * path string the name is cut after the last separator, and a new LestFileAdapter is built from it
 * only so that LestImageHelper can pick an icon.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class FileListDialog extends Dialog {

	protected Object result;
	protected Shell shlFileList;
	private Table table;
	/**
	 * When both lists are given, only this one is shown. When both are null, the table has headers
	 * and no rows.
	 */
	private java.util.List<LestFileAdapter> delList;
	private String[] copyList;

	/**
	 * Create the dialog.
	 */
	public FileListDialog(Shell parent, int style, java.util.List<LestFileAdapter> delList, String[] copyList) {
		super(parent, style);
		this.delList = delList;
		this.copyList = copyList;
		setText("SWT Dialog");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// Contents must exist before positioning, because setupPosition reads this shell's size.
		createContents();
		
		setupPosition();
		
		
		shlFileList.open();
		shlFileList.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until the window is disposed, either by Cancel or by the window's
		// close control.
		while (!shlFileList.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}
	private void setupPosition() {
		Shell primary;
		try {
			// getActiveShell can return null, and getBounds would then throw. The exception is
			// logged and the window keeps its default location.
			primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlFileList.getBounds();
	
			// Centres the window on the active shell. For example, a shell at x=100 that is 1000
			// wide and this 730-wide window give x = 100 + 270/2 = 235.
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
		shlFileList = new Shell(getParent(),  SWT.DIALOG_TRIM | SWT.MAX | SWT.RESIZE | SWT.PRIMARY_MODAL);
		shlFileList.setSize(730, 500);
		shlFileList.setText("File List");
		shlFileList.setLayout(new GridLayout(1, false));
		
		shlFileList.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_multi_rename.png"));
		
		table = new Table(shlFileList,  SWT.BORDER | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);		
		
		Composite composite = new Composite(shlFileList, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		composite.setLayout(new GridLayout(1, false));
		
		Button btnCancel = new Button(composite, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlFileList.close();	
			}
		});
		GridData gd_btnCancel = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_btnCancel.minimumWidth = 100;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.setText("Cancel");
		
		// Pressing Enter in the window triggers Cancel, which just closes it.
		shlFileList.setDefaultButton(btnCancel);
		
		setupTable();
	}
	
	private void setupTable() {
		try {
			TableColumn tc0 = new TableColumn(table, SWT.LEFT);
			TableColumn tc1 = new TableColumn(table, SWT.LEFT);
			TableColumn tc2 = new TableColumn(table, SWT.LEFT);
			
			tc0.setText("No");
			tc1.setText("Name");
			tc2.setText("Path");
	
			tc0.setWidth(45);
			tc1.setWidth(250);
			tc2.setWidth(350);
					
			table.setHeaderVisible(true);
			
			int counter = 1;
			if (delList != null) {
				for (LestFileAdapter lfa: delList) {
					// The counter starts at 1, so the first row shows "1". The icon goes on column
					// 1, next to the name rather than the number.
					TableItem item1 = new TableItem(table, SWT.NONE);
					item1.setText(new String[] { counter+"", lfa.getName2(), lfa.getPath() });
					Image image = LestImageHelper.getInstance().getImage(lfa);
					item1.setImage(1, image);
					counter++;
				}
			} else if (copyList != null) {
							
				for (String lfa: copyList) {
					TableItem item1 = new TableItem(table, SWT.NONE);
					String lfaName = lfa;
					// A backslash is checked before a forward slash. "/home/u/a.txt" gives
					// "a.txt", and a string with no separator is used whole as the name.
					if (lfa.indexOf("\\") != -1) {
						lfaName = lfa.substring(lfa.lastIndexOf("\\")+1);
					} else if (lfa.indexOf("/") != -1) {
						lfaName = lfa.substring(lfa.lastIndexOf("/")+1);
					}
					item1.setText(new String[] { counter+"", lfaName, lfa });
					LestFileAdapter lfanew = new LestFileAdapter();
					lfanew.setPath(lfa);
					// The extension starts after the first dot in the file name: "x.tar.gz" gives
					// "tar.gz". A name with no dot is treated as a directory when picking its
					// icon.
					if (lfaName.indexOf(".") != -1) {   
						lfanew.setExtension(lfaName.substring(lfaName.indexOf(".")+1, lfaName.length()));
					} else {
						lfanew.setDirectory(true);
					}
					Image image = LestImageHelper.getInstance().getImage(lfanew);
					item1.setImage(1, image);
					counter++;
				}
			}
			
		} catch (Exception err) {
			// Any exception stops filling at that point. Rows already added stay in the table.
			LestLogger.getInstance().writeLog(err);
		}
	}	
	
}
