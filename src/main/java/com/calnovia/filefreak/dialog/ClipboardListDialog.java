/*
 * Lists the file paths now on the system clipboard in a resizable table and lets the user clear
 * the clipboard, drag all listed paths out, or drop files in. open builds the shell through
 * createContents, which adds columns, loads rows and registers drag-and-drop, then centers the
 * shell and runs the event loop until it is disposed. setupData reads the clipboard's FileTransfer
 * contents into copyList and builds one row per path, with an icon from LestImageHelper. Clearing
 * and dropping go through LestClipboardSupport, and the clear button reloads the table afterwards.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestClipboardSupport;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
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

public class ClipboardListDialog extends Dialog {

	/**
	 * Never assigned in this class, so open returns null.
	 */
	protected Object result;
	protected Shell shlFileList;
	private Table table;
	private String[] copyList;

	/**
	 * Create the dialog.
	 */
	public ClipboardListDialog(Shell parent, int style) {
		super(parent, style);
		copyList = copyList;
		setText("SWT Dialog");
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		createContents();
		setupPosition();
		shlFileList.open();
		shlFileList.layout();
		Display display = getParent().getDisplay();
		while (!shlFileList.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Centers over the active shell with x = bounds.x + (bounds.width - 730) / 2. A null active
	 * shell ends in a logged exception and the default placement.
	 */
	private void setupPosition() {
		try {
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

		shlFileList = new Shell(getParent(),
				SWT.DIALOG_TRIM | SWT.MAX | SWT.RESIZE);
		shlFileList.setSize(730, 500);
		shlFileList.setText("Clipboard");
		shlFileList.setLayout(new GridLayout(1, false));
		shlFileList.setImage(SWTResourceManager.getImage(
				FileFreakApplication.class, "/images_toolbar/clipboard.png"));

		// MULTI selection is allowed, but the drag source selects and sends every row no matter
		// what the user picked.
		table = new Table(shlFileList, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		{
			Composite composite = new Composite(shlFileList, SWT.NONE);
			composite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false,
					false, 1, 1));
			composite.setLayout(new GridLayout(2, false));
			{
				Button btnNewButton = new Button(composite, SWT.NONE);
				btnNewButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						LestClipboardSupport.getInstance()
								.makeClipboadrEmpty();
						// Re-reads the clipboard, so the table shows it after clearing.
						setupData();
					}
				});
				btnNewButton.setText("Clear Clipboard");
			}

			{
				Button btnCancel = new Button(composite, SWT.NONE);
				btnCancel.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						shlFileList.close();
					}
				});
				GridData gd_btnCancel = new GridData(SWT.LEFT, SWT.CENTER,
						true, false, 1, 1);
				gd_btnCancel.minimumWidth = 100;
				btnCancel.setLayoutData(gd_btnCancel);
				btnCancel.setText("Cancel");
			}
		}

		setupTable();
		// Columns come first, then the rows that fill them by index, then drag-and-drop on the
		// finished table.
		setupData();
		setupDnd();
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
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	public void setupData() {
		try {
			this.table.removeAll();
			int counter = 1;
			Display display = Display.getCurrent();
			// A new Clipboard is opened and disposed for each read. A null result means no file
			// list is on the clipboard, and the table stays empty.
			Clipboard clipboard = new Clipboard(display);
			copyList = (String[]) clipboard.getContents(FileTransfer
					.getInstance());
			clipboard.dispose();
			if (copyList == null) {
				return;
			}
			for (String lfa : copyList) {
				TableItem item1 = new TableItem(table, SWT.NONE);
				String lfaName = lfa;
				// Backslash is tested first: "C:\data\report.tar.gz" gives the name
				// "report.tar.gz". A path with no separator is shown whole.
				if (lfa.indexOf("\\") != -1) {
					lfaName = lfa.substring(lfa.lastIndexOf("\\") + 1);
				} else if (lfa.indexOf("/") != -1) {
					lfaName = lfa.substring(lfa.lastIndexOf("/") + 1);
				}
				item1.setText(new String[] { counter + "", lfaName, lfa });
				LestFileAdapter lfanew = new LestFileAdapter();
				lfanew.setPath(lfa);
				// Text after the first dot in the file name becomes the extension. A name with
				// no dot is marked as a directory for choosing the icon.
				if (lfaName.indexOf(".") != -1) {
					// For "report.tar.gz" the extension is "tar.gz", since the cut is made at the
					// first dot.
					lfanew.setExtension(lfaName.substring(lfaName.indexOf(".") + 1,
							lfaName.length()));
				} else {
					lfanew.setDirectory(true);
				}
				Image image = LestImageHelper.getInstance().getImage(lfanew);
				item1.setImage(1, image);
				counter++;
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private void setupDnd() {
		try {
			Transfer[] types = new Transfer[] { FileTransfer.getInstance() };
			int operations = DND.DROP_COPY | DND.DROP_MOVE;
			DragSource source = new DragSource(table, operations);
			source.setTransfer(types);
			source.addDragListener(new DragSourceAdapter() {
				@Override
				public void dragSetData(DragSourceEvent event) {
					// Selects every row and sends the full path from column 2 of each, so a drag
					// always carries the whole list.
					table.setSelection(0, table.getItemCount() - 1);
					String[] data = new String[table.getItemCount()];
					int n = 0;
					for (TableItem item : table.getItems()) {
						data[n] = item.getText(2);
						n++;
					}
					event.data = data;
				}
			});
			DropTarget target = new DropTarget(table, operations | DND.DROP_DEFAULT);
			target.setTransfer(types);
			target.addDropListener(new DropTargetAdapter() {
				@Override
				public void dragEnter(DropTargetEvent event) {
					// A default drop becomes a copy when the source allows copying; otherwise it
					// becomes no drop.
					if (event.detail == DND.DROP_DEFAULT) {
						event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY
								: DND.DROP_NONE;
					}
					int n = event.dataTypes.length;
					// If several text types are offered, the last one becomes the current type;
					// drop acts only when the current type is a file list.
					for (int i = 0; i < n; i++) {
						if (TextTransfer.getInstance().isSupportedType(
								event.dataTypes[i])) {
							event.currentDataType = event.dataTypes[i];
						}
					}
				}

				@Override
				public void dragOver(DropTargetEvent event) {
					event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
				}

				@Override
				public void drop(DropTargetEvent event) {
					if (FileTransfer.getInstance().isSupportedType(
							event.currentDataType)) {
						String[] data = (String[]) event.data;
						List<LestFileAdapter> files = new ArrayList<LestFileAdapter>();
						for (String file : data) {
							LestFileAdapter lfa = new LestFileAdapter();
							lfa.setPath(file);
							files.add(lfa);
						}
						// Dropped paths are appended to the clipboard as LestFileAdapter objects
						// with only the path set. The table is rebuilt only when setupData runs.
						LestClipboardSupport.getInstance()
								.appendObjectToClipboard(files);
					}
				}
			});
		} catch (Exception e) {

		}
	}
}
