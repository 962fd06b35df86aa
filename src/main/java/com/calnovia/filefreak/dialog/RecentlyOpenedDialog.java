/*
 * Shows a modal, resizable window listing the paths in configParamDb.recentlyOpened, newest first,
 * with a number, a file name with an icon, and the full path on each row. Double-clicking a single
 * row opens it: .bat files run through cmd.exe in their own folder, pictures open in
 * FilePreviewDialog unless openImagesInDefault is set, and all other files go to the desktop
 * default application. Clear Recent List empties the shared list in place and rebuilds the table.
 * open blocks until the shell is disposed; result is never assigned in this class, so open returns
 * null.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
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

public class RecentlyOpenedDialog extends Dialog {

	protected Object result;
	protected Shell shlFileList;
	private Table table;
	
	/**
	 * Refers to the configuration's own list, reassigned on each setupData call rather than
	 * copied.
	 */
	private List<String> copyList;

	public RecentlyOpenedDialog(Shell parent, int style) {
		super(parent, style);
		copyList = copyList;
		setText("SWT Dialog");
	}

	public Object open() {
		// Same order as in other dialogs: the shell must exist and be sized before setupPosition
		// reads its bounds.
		createContents();
		setupPosition();
		shlFileList.open();
		shlFileList.layout();
		Display display = getParent().getDisplay();
		while (!shlFileList.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}
	
	private void setupPosition() {
		try {
			// Centers over the active shell, and logs the error if there is none.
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

	private void createContents() {
		// MAX and RESIZE let the user enlarge the window; the table's FILL/grab layout data makes
		// it take the extra space.
		shlFileList = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.MAX | SWT.RESIZE);
		shlFileList.setSize(730, 500);
		shlFileList.setText("Recently Opened");
		shlFileList.setLayout(new GridLayout(1, false));
		shlFileList.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolbar-recent-open.png"));

		table = new Table(shlFileList, SWT.BORDER | SWT.FULL_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				handleSelectionAction();
			}
		});
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		Composite composite = new Composite(shlFileList, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		composite.setLayout(new GridLayout(2, false));
		
		Button btnNewButton = new Button(composite, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clears the list held by configParamDb itself, so the change is visible
				// everywhere that list is used. setupData then redraws an empty table.
				FileFreakConfigurer.getInstance().configParamDb.recentlyOpened.clear();
				setupData();
			}
		});
		btnNewButton.setText("Clear Recent List");
		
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
		
		// Columns must exist before setupData adds items whose three-string text maps onto them.
		setupTable();
		setupData();
	}

	private void setupTable() {
		try {
			table.setHeaderVisible(true);
			TableColumn tc0 = new TableColumn(table, SWT.LEFT);
			TableColumn tc1 = new TableColumn(table, SWT.LEFT);
			TableColumn tc2 = new TableColumn(table, SWT.LEFT);
	
			tc0.setText("No");
			tc1.setText("Name");
			tc2.setText("Path");
			
			tc0.setWidth(60);
			tc1.setWidth(250);
			tc2.setWidth(350);
			
			table.setHeaderVisible(true);
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	public void setupData() {
		try {
			// Clearing first lets setupData be called again, for example after Clear Recent List,
			// without appending duplicate rows.
			table.removeAll();
			
			int counter = 1;

			copyList = FileFreakConfigurer.getInstance().configParamDb.recentlyOpened;
			// A null list leaves the table empty.
			if(copyList==null) return;
			for(int n = 0; n <copyList.size(); n++) {
				
				// newest entries first
				int index = copyList.size()-n-1; 
				
				String lfa = copyList.get(index);
				TableItem item1 = new TableItem(table, SWT.NONE);
				
				// The name is the part after the last separator. Backslash is tested first, so
				// "C:\docs\a.txt" gives "a.txt". A path with no separator is used whole as the
				// name.
				String lfaName = lfa;
				if(lfa.indexOf("\\")!=-1) {
					lfaName = lfa.substring(lfa.lastIndexOf("\\")+1);
				} else if(lfa.indexOf("/")!=-1) {
					lfaName = lfa.substring(lfa.lastIndexOf("/")+1);
				}
				// Rows are numbered from 1 in display order, so for a stored list [a, b, c] the
				// rows are c=1, b=2, a=3.
				item1.setText(new String[] {counter + "", lfaName, lfa});
				
				//image
				LestFileAdapter lfanew = new LestFileAdapter();
				lfanew.setPath(lfa);
				// The extension starts after the first dot, so "x.tar.gz" gives "tar.gz" here,
				// while handleSelectionAction uses the last dot. A name with no dot is treated as
				// a directory for the icon.
				if(lfaName.indexOf(".")!=-1) {
					lfanew.setExtension(lfaName.substring(lfaName.indexOf(".") + 1, lfaName.length()));
				} else {
					lfanew.setDirectory(true);
				}
				
				Image image = LestImageHelper.getInstance().getImage(lfanew);
				// The icon goes in column 1, beside the name.
				item1.setImage(1, image);
				
				counter++;
				
			}
			
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	public void handleSelectionAction() {
		
		try {
			
			TableItem[] selItems = table.getSelection();
			// Acts only when exactly one row is selected; an empty selection returns at once.
			if(selItems==null || selItems.length!=1) return;
			// Column 2 holds the full path as stored in the list.
			String selPath = selItems[0].getText(2);
			
			String extension = "";
			if(selPath.indexOf(".")!=-1) {
				extension = selPath.substring(selPath.lastIndexOf(".")+1, selPath.length());
			}
			
			// The comparison is case-insensitive, so "run.Bat" also takes this branch.
			if(extension.toUpperCase().equals("BAT")) {
				File parentFolder = null;
				parentFolder = new File(selPath).getParentFile();
				// The empty quoted title keeps "start" from treating the quoted path as a window
				// title. The batch file's folder is used as the working directory.
				Runtime.getRuntime().exec(new String[] {"cmd.exe", "/c", "start", "\"\"", "\"" + selPath + "\""}, null, parentFolder);
				
			} else {
				LestFileAdapter lfa = new LestFileAdapter();
				lfa.setPath(selPath);
				lfa.setExtension(extension);
				
				// Pictures open in the app's own preview unless openImagesInDefault is true, in
				// which case they go to the OS default application like any other file.
				if(LestImageHelper.getInstance().isPicture(lfa) && FileFreakConfigurer.getInstance().configParamDb.openImagesInDefault==false) {
					openPreviewDialog(lfa);
				} else {
					String filePath = selPath;
					Desktop.getDesktop().open(new File(filePath));
				}
			}
										
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	private void openPreviewDialog(final LestFileAdapter lfa) {
		try {
			// Deferred with asyncExec so the preview opens after the current mouse event finishes.
			// It is parented to this modal dialog, which would otherwise block its input.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					ArrayList<LestFileAdapter> selList = new ArrayList<LestFileAdapter>();
					selList.add(lfa);
					
					// Passes a one-element list holding lfa, together with lfa itself, and parents
					// the preview to this dialog's shell.
					FilePreviewDialog fpd = new FilePreviewDialog(shlFileList, 2, selList, lfa);
					fpd.open();
				}
			});
			
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

}
