/*
 * Modal SWT dialog that searches the figures of one desktop root for a keyword in their noteUrl
 * text and lists the matches. open builds the shell and table, centers the shell over the active
 * shell, then runs the event loop until the shell is disposed and returns result. Pressing Enter
 * in the text box or clicking Search runs setupData, which refills the table and stores each
 * matching LestDragFigure as its row's data. A double-click or Open sets that figure's selected
 * flag and closes the shell; only Open sets result to SWT.OK, so a double-click leaves result at
 * SWT.CANCEL.
 */
package com.calnovia.filefreak.vdesktop;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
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
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class SearchDesktopDialog extends Dialog {

	/**
	 * Starts as SWT.CANCEL, so closing through Cancel, the title bar or a double-click reports
	 * cancel; only the Open handler changes it.
	 */
	protected Object result = SWT.CANCEL;
	protected Shell shlFileList;
	private Table table;
	private String[] copyList;
	private Text text;
	/**
	 * Source of the figures searched by setupData.
	 */
	private LestRootFigure root;
	/**
	 * Shown unchanged in the Desktop column of every result row.
	 */
	private String tabName;
	
	public SearchDesktopDialog(Shell parent, int style, LestRootFigure root, String tabName) {
		
		super(parent, style);
		
		this.copyList = copyList;
		this.root = root;
		this.tabName = tabName;
		setText("Search Virtual Desktop Dialog");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		
		createContents();
		// Runs after createContents because centering needs the 730x500 size the shell gets there.
		setupPosition();
		
		shlFileList.open();
		shlFileList.layout();
		
		Display display = getParent().getDisplay();
		
		// Closing the shell disposes it, so this loop and open return only once the dialog has
		// ended.
		while (!shlFileList.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		return result;
	}

	private void setupPosition() {
		
		try {
			
			// getActiveShell returns null when no shell is active; getBounds then throws, the
			// error is logged and the dialog keeps its default location.
			Shell primary = Display.getDefault().getActiveShell();
			
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlFileList.getBounds();
			
			// Example: a parent at x=100 with width 1000 and a dialog 730 wide gives 100 + (1000 -
			// 730) / 2 = 235; a dialog wider than its parent gets a negative offset and starts
			// left of it.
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
		
		shlFileList = new Shell(getParent(), SWT.RESIZE | SWT.TITLE | SWT.DIALOG_TRIM | SWT.MAX | SWT.APPLICATION_MODAL);
		shlFileList.setSize(730, 500);
		shlFileList.setText("Search");
		// Two columns: the text box and the Search button share the first row, while the table and
		// the button bar each span both columns.
		shlFileList.setLayout(new GridLayout(2, false));
		shlFileList.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/clipboard.png"));
		
		text = new Text(shlFileList, SWT.NONE);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		text.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Runs the search on key release of Enter, the same as clicking Search.
				if (e.keyCode == SWT.CR) {
					setupData();
				}
			}
		});
		
		Button btnSearch = new Button(shlFileList, SWT.NONE);
		btnSearch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setupData();
			}
		});
		
		GridData gd_btnSearch = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnSearch.widthHint = 120;
		
		btnSearch.setLayoutData(gd_btnSearch);
		btnSearch.setText("Search");
		
		table = new Table(shlFileList, SWT.FULL_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				
				System.out.println("selection index: " + table.getSelectionIndex());				
				
				TableItem[] items = table.getSelection();
				
				if (items.length > 0) {
				
					// Rows built by setupData carry their figure; the trailing blank row has none,
					// so ldf is null and the double-click does nothing.
					LestDragFigure ldf = (LestDragFigure) items[0].getData();
					
					if (ldf != null) {
						ldf.selected = true;
						// Closes without setting result, so open still returns SWT.CANCEL.
						shlFileList.close();
					}
					
				}
				
			}
		});
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		Composite composite = new Composite(shlFileList, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
		composite.setLayout(new GridLayout(2, false));
		
		Button btnNewButton = new Button(composite, SWT.NONE);
		GridData gd_btnNewButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnNewButton.widthHint = 120;
		
		btnNewButton.setLayoutData(gd_btnNewButton);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlFileList.close();
			}
		});
		
		btnNewButton.setText("Cancel");
		
		Button btnOpen = new Button(composite, SWT.NONE);
		btnOpen.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// Set before the selection check, so Open reports SWT.OK even when no row or only
				// the blank row is selected.
				result = SWT.OK;
				
				TableItem[] items = table.getSelection();
				
				if (items.length > 0) {
				
					LestDragFigure ldf = (LestDragFigure) items[0].getData();
					if (ldf != null) {
						ldf.selected = true;
					}
					
				}
				
				shlFileList.close();
				
			}
		});
		GridData gd_btnOpen = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_btnOpen.widthHint = 120;
		gd_btnOpen.minimumWidth = 100;
		btnOpen.setLayoutData(gd_btnOpen);
		btnOpen.setText("Open");
		
		
		// Columns are added once here; setupData only removes rows, so the five columns stay
		// across searches.
		setupTable();
		
	}
	
	private void setupTable() {
		
		try {
		
			table.setHeaderVisible(true);
			
			// The five columns are indexes 0 to 4, matching the setText and setImage indexes used
			// in setupData.
			TableColumn tc0 = new TableColumn(table, SWT.LEFT);
			TableColumn tc1 = new TableColumn(table, SWT.LEFT);
			TableColumn tc2 = new TableColumn(table, SWT.LEFT);
			TableColumn tc3 = new TableColumn(table, SWT.LEFT);
			TableColumn tc4 = new TableColumn(table, SWT.LEFT);	
			
			tc0.setText("No");
			tc1.setText("Desktop");
			tc2.setText("Type");
			tc3.setText("Caption");
			tc4.setText("Content");
			
			
			tc0.setWidth(50);
			tc1.setWidth(150);
			tc2.setWidth(100);
			tc3.setWidth(150);
			tc4.setWidth(250);
			
			
			table.setHeaderVisible(true);
		
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}

	public void setupData() {
		
		try {
			
			// Clears old results before the blank-keyword check, so an empty search leaves an
			// empty table.
			table.removeAll();
			
			// Numbers the result rows from 1 in the order of the root's children.
			int counter = 1;
			
			String keyword = text.getText();
			
			// Blank means empty or whitespace only; the match itself uses the untrimmed keyword,
			// so leading or trailing spaces must also match.
			if (keyword.trim().equals("")) {
				return;
			}
			
			List<LestDragFigure> items = root.getChildren();
			
			for (LestDragFigure ldf: items) {
								
				// Case-insensitive match on noteUrl. Only the first occurrence is used for the
				// snippet. Figures without a noteUrl, such as file icons, are skipped.
				int index = ldf.noteUrl == null ? -1 : ldf.noteUrl.toUpperCase().indexOf(keyword.toUpperCase());
				
				if (index != -1) {
					
					TableItem item1 = new TableItem(table, SWT.NONE);
					
					item1.setText(0, counter + "");
					item1.setText(1, tabName);
					item1.setText(2, getType(ldf));
					item1.setText(3, ldf.lfa.getName());
					item1.setText(4, getContent(index, ldf.noteUrl, keyword));
					
					// File figures get no image, because getImage has no case for FILE_TYPE.
					Image img = getImage(ldf);
					
					if (img != null) {						
						item1.setImage(2, img);
					}
					
					// Links the row to its figure, which the double-click and Open handlers read
					// back through getData.
					item1.setData(ldf);
					
					counter++;
				}
			} 
			
			
			// Appends a blank row with no data after the matches; both selection handlers skip it
			// through their null check.
			new TableItem(table, SWT.NONE);
			table.setFocus();
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	/**
	 * Maps four figure types to toolbar images; any other type gets null and its Type cell shows
	 * only text.
	 */
	private Image getImage(LestDragFigure ldf) {
		
		if (ldf.figureType.equals(EDragFigureType.NOTE_TYPE)) {
			return SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/vdesktool_note.png");
		} else if (ldf.figureType.equals(EDragFigureType.CODE_SNIPPET)) {
			return SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_comand_prompt.png");
		} else if (ldf.figureType.equals(EDragFigureType.TASK)) {
			return SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/task-done.png");
		} else if (ldf.figureType.equals(EDragFigureType.WEB_LINK_TYPE)) {
			return SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/vdesttool_weblink.png");
		}
		
		return null;
		
	}

	/**
	 * Returns a label for each of five figure types and an empty string for any other.
	 */
	private String getType(LestDragFigure ldf) {
		
		if (ldf.figureType.equals(EDragFigureType.NOTE_TYPE)) {
			return "Note";
		} else if (ldf.figureType.equals(EDragFigureType.CODE_SNIPPET)) {
			return "Code snippet";
		} else if (ldf.figureType.equals(EDragFigureType.FILE_TYPE)) {
			return "File";
		} else if (ldf.figureType.equals(EDragFigureType.TASK)) {
			return "Task list";
		} else if (ldf.figureType.equals(EDragFigureType.WEB_LINK_TYPE)) {
			return "Web link";
		}
		
		return "";
	}
	
	// Snippet of the content around the match, with up to 5 characters of context on each side
	private String getContent(int index, String content, String keyword) {
		
		// Example: content "abcdefghijklmnop" with keyword "hij" at index 7 gives start 2 and end
		// 10, extended to 15 because 16 > 15, so the result is "cdefghijklmno".
		int start = index;
		
		// When the match begins at index 5 or less, the snippet starts at the match itself, with
		// no leading context.
		if (index > 5) {
			start = index - 5;
		}
		
		int end = index + keyword.length();
		
		// Trailing context is added only when more than five characters follow the match;
		// otherwise the snippet ends where the match ends.
		if (content.length() > (end + 5)) {
			end = end + 5;
		}
		
		return content.substring(start, end);
		
	}
}
