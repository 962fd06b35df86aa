/*
 * Shows a modal task-list editor in which every table row carries a task text field, a status
 * combo, a created and a due date picker, and a remove button, each laid over its cell by a
 * TableEditor. Callers set nwp, caption and the two colors before open(). createContents builds
 * the widgets, setupData fills rows from nwp, and the event loop runs until the shell is disposed.
 * Each row is identified by an integer key held in its hidden first column, and the five editor
 * maps use that same key, so adding rows, moving focus between them and removing them all go
 * through the key. On OK, checkInput rebuilds nwp and caption from the widgets and open() returns
 * SWT.OK.
 */
package com.calnovia.filefreak.vdesktop;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.utils.LestClipboardSupport;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class VDeskTaskListDialog extends Dialog
{
	/**
	 * Set to SWT.OK only when OK is pressed and checkInput succeeds; otherwise it keeps its
	 * initial null, which open() then returns.
	 */
	protected Object result;
	protected Shell shlFileList;
	private Table table;
	private String[] copyList;

	/**
	 * Status and remove icons come from the shared image helper; this class sets them on rows and
	 * never disposes them.
	 */
	private Image doneImage = LestImageHelper.getInstance().doneImage;
	private Image inProgressImage = LestImageHelper.getInstance().inProgressImage;
	private Image overdueImage = LestImageHelper.getInstance().overdueImage;
	private Image removeImage = LestImageHelper.getInstance().removeImage;
	private Image notStartedImage = LestImageHelper.getInstance().notStartedImage;

	/**
	 * Current table and editor colors. They are public so a caller can set them before open() and
	 * read the chosen pair afterwards; applyStyle pushes any change to every widget.
	 */
	public Color backgroungColor = SWTResourceManager.getColor(SWT.COLOR_WHITE);
	public Color foregroundColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);
	
	/**
	 * When true, setupTable adds the Created and Due date columns between Status and the remove
	 * column.
	 */
	private boolean showDates = true;
	
	/**
	 * Editor widgets per row, keyed by the integer stored in the row's hidden column 0. A row's
	 * five editors share one key, and removeRow and changeMapKeys handle all five maps together.
	 */
	Map<Integer,Text> editorMapText = new HashMap<Integer,Text>();
	Map<Integer,CCombo> editorMapCombo = new HashMap<Integer,CCombo>();
	Map<Integer,DateTime> editorMapDtCreated = new HashMap<Integer,DateTime>();
	Map<Integer,DateTime> editorMapDtDue = new HashMap<Integer,DateTime>();
	Map<Integer,Button> editorMapButton = new HashMap<Integer,Button>();
	private Text text_1;
	private Button btnCheckButton;
	/**
	 * Task column; the shell resize listener sets its width to the shell width minus 320.
	 */
	private TableColumn tc1;
	private Label lblBackground;
	private Label lblForegroundColor;
	private Label lblTextForeground;
	private Button btnShowDates;
	private Button btnMarkOverdueTasks;
	/**
	 * Notes shown on open and rebuilt by checkInput on OK. It must be set before open(), because
	 * createContents adds a blank first row only when it is null; pasting also replaces it.
	 */
	public NoteWidgetPojo nwp;
	/**
	 * Caption text loaded into the caption field by setupData and read back by checkInput.
	 */
	public String caption;
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public VDeskTaskListDialog(Shell parent, int style)
	{
		super(parent, style);
		copyList = copyList;
		setText("SWT Dialog");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open()
	{
		// The order matters: setupPosition needs the size set in createContents, and setupData
		// needs the table, caption field and check boxes that createContents builds. The loop then
		// blocks, sleeping whenever no event is pending, until the shell is disposed.
		createContents();
		setupPosition();
		setupData();
		shlFileList.open();
		shlFileList.layout();
		Display display = getParent().getDisplay();
		while ( !shlFileList.isDisposed() )
		{
			if ( !display.readAndDispatch() )
			{
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Centers the dialog over the active shell: a 687-wide dialog over a 1000-wide shell at x 100
	 * lands at x 100 + 313/2 = 256. When no shell is active, getBounds fails on null; the
	 * exception is logged and the dialog keeps its default place.
	 */
	private void setupPosition() {
		try {
			Shell activeShell = Display.getDefault().getActiveShell();
			
			Rectangle parentBounds = activeShell.getBounds();
			Rectangle childBounds = shlFileList.getBounds();
			
			int childX = parentBounds.x + (parentBounds.width - childBounds.width)/2;
			int childY = parentBounds.y + (parentBounds.height - childBounds.height)/2;
			
			shlFileList.setLocation(childX, childY);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents()
	{
		shlFileList = new Shell(getParent(), SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);
		shlFileList.setSize(687, 528);
		shlFileList.setText("Task list");
		shlFileList.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// The null check covers resizes that arrive before setupTable creates tc1. At 687
				// wide the Task column gets 367, which beside the fixed 0 + 90 + 90 + 90 + 20 of
				// the other columns leaves 30 pixels.
				if (tc1 != null) {
					tc1.setWidth(shlFileList.getSize().x-320);	
				}
			}
		});
		GridLayout gl_shlFileList = new GridLayout(1, false);
		gl_shlFileList.verticalSpacing = 1;
		gl_shlFileList.marginWidth = 1;
		gl_shlFileList.marginHeight = 1;
		gl_shlFileList.horizontalSpacing = 1;
		shlFileList.setLayout(gl_shlFileList);
		shlFileList.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/clipboard.png"));
		
		table = new Table(shlFileList, SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setHeaderVisible(true);
		table.setBackground(backgroungColor);
		table.setForeground(foregroundColor);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				super.mouseDown(e);
				TableItem ti = table.getItem(new Point(e.x, e.y));
				if (ti == null) {
					// A click below the last row appends a new empty row. Its key is one above the
					// highest key in use.
					int count = getMaxKey() + 1;
					TableItem item = new TableItem(table, SWT.NONE);
					item.setText(new String[] {count+"", ""});
					addEditor(count, item, null);
				} else {
					// A click on an existing row moves focus to that row's text editor, found
					// through the key in column 0.
					int current = Integer.parseInt(ti.getText(0));
					if (editorMapText.containsKey(current)) {
						editorMapText.get(current).setFocus();
					}
				}
			}
		});
		setupTable();
		
		// With no notes to load, the table starts with one blank row keyed 1; otherwise setupData
		// adds the rows starting from key 1.
		if (nwp == null) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] {"1", ""});
			addEditor(1, item, null);	
		}
		
		Composite composite = new Composite(shlFileList, SWT.NONE);
		composite.setLayout(new GridLayout(4, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblCaption = new Label(composite, SWT.NONE);
		lblCaption.setText("Caption:");
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		
		Composite composite_3 = new Composite(composite, SWT.NONE);
		composite_3.setLayout(new RowLayout(SWT.HORIZONTAL));
		GridData gd_composite_3 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_composite_3.widthHint = 237;
		gd_composite_3.heightHint = 19;
		composite_3.setLayoutData(gd_composite_3);
		
		Label lblCopy = new Label(composite_3, SWT.NONE);
		lblCopy.setToolTipText("Copy items");
		lblCopy.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_copy.png"));
		lblCopy.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
			
				// Joins the trimmed text of every row editor, one per line, in HashMap iteration
				// order, which is not tied to table order. Blank rows give empty lines, the final
				// newline is cut off, and with no rows nothing is copied.
				StringBuilder sb = new StringBuilder();
				for (Text text : editorMapText.values()) {
					sb.append(text.getText().trim());
					sb.append("\n");
				}
				if (sb.length() > 0) {
					String taskLines = sb.toString().substring(0, sb.length()-1);
					LestClipboardSupport.getInstance().saveStringToClipboard(taskLines);
				}
			}
		});
		
		Label lblPaste = new Label(composite_3, SWT.NONE);
		lblPaste.setToolTipText("Paste items");
		lblPaste.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_paste.png"));
		lblPaste.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Every clipboard string is split on newlines and each piece becomes a Not started
				// note dated now. split drops trailing empty pieces, so a final newline adds no
				// row, while an empty middle line becomes a blank row that checkInput later drops.
				// nwp is replaced by a new object that holds only the pasted notes. With keys 1 to
				// 3 in use, pasting two lines adds rows 4 and 5.
				List<String> tasks = LestClipboardSupport.getInstance().readStringFromClipboard();
				nwp = new NoteWidgetPojo();
				for (String text : tasks) {
					String[] ts = text.split("\n");
					for (String task : Arrays.asList(ts)) {
						nwp.addNote(task, new Date(), new Date(), "Not started");	
					}
				}
				// Pasted rows are keyed after the highest key in use.
				int i = getMaxKey() + 1;
				for (NoteWidgetPojo.NoteItem ni : nwp.noteItemList) {
					TableItem item = new TableItem(table, SWT.NONE);
					item.setText(new String[] {i+"", ni.noteText});
					addEditor(i, item, ni);
					i++;
				}
			}
		});
		
		// Caption field, spanning all four columns of the settings grid.
		text_1 = new Text(composite, SWT.NONE);
		GridData gd_text_1 = new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1);
		gd_text_1.widthHint = 697;
		text_1.setLayoutData(gd_text_1);
		
		Composite composite_2 = new Composite(composite, SWT.NONE);
		composite_2.setLayout(new RowLayout(SWT.HORIZONTAL));
		GridData gd_composite_2 = new GridData(SWT.FILL, SWT.TOP, true, false, 4, 1);
		gd_composite_2.heightHint = 20;
		composite_2.setLayoutData(gd_composite_2);
		
		Label lblRendering = new Label(composite_2, SWT.NONE);
		lblRendering.setText("Rendering:");
		
		// The three check boxes only mirror nwp's showNumbers, showDates and showOverdue flags;
		// they do not change this table.
		btnCheckButton = new Button(composite_2, SWT.CHECK);
		btnCheckButton.setText("Show task number");
		
		btnShowDates = new Button(composite_2, SWT.CHECK);
		btnShowDates.setText("Show dates");
		
		btnMarkOverdueTasks = new Button(composite_2, SWT.CHECK);
		btnMarkOverdueTasks.setText("Mark overdue tasks");
		
		Label lblBackgroundColor = new Label(composite, SWT.NONE);
		lblBackgroundColor.setText("Background color:");
		
		// Color swatch: clicking opens the background picker, and setupData and applyStyle paint
		// the swatch with the current color.
		lblBackground = new Label(composite, SWT.NONE);
		lblBackground.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				openBackgroundColorDialog();
			}
		});
		lblBackground.setBackground(SWTResourceManager.getColor(255, 255, 255));
		GridData gd_lblBackground = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblBackground.widthHint = 100;
		lblBackground.setLayoutData(gd_lblBackground);
		
		lblForegroundColor = new Label(composite, SWT.NONE);
		lblForegroundColor.setText("Text color:");
		
		// Text color swatch, handled in the same way by the foreground picker.
		lblTextForeground = new Label(composite, SWT.NONE);
		lblTextForeground.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				openForegroundColorDialog();
			}
		});
		lblTextForeground.setBackground(SWTResourceManager.getColor(0, 0, 0));
		GridData gd_lblText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblText.widthHint = 100;
		lblTextForeground.setLayoutData(gd_lblText);
		
		Label lblTheme1 = new Label(composite, SWT.CENTER);
		// Each theme label sets a fixed background and text color pair and repaints everything
		// through applyStyle.
		lblTheme1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				backgroungColor = SWTResourceManager.getColor(SWT.COLOR_WHITE);
				foregroundColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);
				applyStyle();
			}
		});
		lblTheme1.setBackground(SWTResourceManager.getColor(255, 255, 255));
		GridData gd_lblTheme1 = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_lblTheme1.widthHint = 100;
		lblTheme1.setLayoutData(gd_lblTheme1);
		lblTheme1.setText("Theme 1");
		
		Label lblTheme2 = new Label(composite, SWT.CENTER);
		lblTheme2.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				backgroungColor = SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND);
				foregroundColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);
				applyStyle();
			}
		});
		lblTheme2.setBackground(SWTResourceManager.getColor(255, 250, 205));
		GridData gd_lblTheme2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblTheme2.widthHint = 100;
		lblTheme2.setLayoutData(gd_lblTheme2);
		lblTheme2.setText("Theme 2");
		
		Label lblTheme3 = new Label(composite, SWT.CENTER);
		lblTheme3.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				backgroungColor = SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
				foregroundColor = SWTResourceManager.getColor(SWT.COLOR_WHITE);
				applyStyle();
			}
		});
		GridData gd_lblTheme3 = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_lblTheme3.widthHint = 100;
		lblTheme3.setLayoutData(gd_lblTheme3);
		lblTheme3.setForeground(SWTResourceManager.getColor(255, 255, 240));
		lblTheme3.setBackground(SWTResourceManager.getColor(105, 105, 105));
		lblTheme3.setText("Theme 3");

		Label lblTheme4 = new Label(composite, SWT.CENTER);
		lblTheme4.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				backgroungColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);
				foregroundColor = SWTResourceManager.getColor(SWT.COLOR_YELLOW);
				applyStyle();
			}
		});
		GridData gd_lblTheme4 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblTheme4.widthHint = 100;
		lblTheme4.setLayoutData(gd_lblTheme4);
		lblTheme4.setForeground(SWTResourceManager.getColor(SWT.COLOR_YELLOW));
		lblTheme4.setBackground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		lblTheme4.setText("Theme 4");		
		
		Composite composite_1 = new Composite(shlFileList, SWT.NONE);
		composite_1.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		
		Button btnNewButton = new Button(composite_1, SWT.CENTER);
		btnNewButton.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		btnNewButton.setText("OK");
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog closes only when checkInput succeeds; on failure it stays open with
				// the user's edits intact.
				if (checkInput()) {	
					result = SWT.OK;
					shlFileList.close();
				}
			}
		});
		
		Button btnNewButton_1 = new Button(composite_1, SWT.CENTER);
		btnNewButton_1.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnNewButton_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cancel closes without reading the editors, so result is not set to SWT.OK.
				shlFileList.close();
			}
		});
		btnNewButton_1.setText("Cancel");
	}

	private void setupData() {
		// Notes become rows keyed 1, 2, 3… in list order, which is safe because createContents
		// skipped its blank row when nwp is set. An exception is logged and stops loading, leaving
		// the rows added up to that point.
		try {
			if (caption != null) {
				text_1.setText(caption);	
			}
			
			if (backgroungColor != null) {
				lblBackground.setBackground(backgroungColor);
			}
			if (foregroundColor != null) {
				lblTextForeground.setBackground(foregroundColor);
			}
			
			if (nwp != null) {
				int i = 1;
				for (NoteWidgetPojo.NoteItem ni : nwp.noteItemList) {
					TableItem item = new TableItem(table, SWT.NONE);
					item.setText(new String[] {i+"", ni.noteText});
					addEditor(i, item, ni);
					i++;
				}
				// The check boxes take nwp's flags, so a later OK writes them back unchanged
				// unless the user toggles them.
				btnCheckButton.setSelection(nwp.showNumbers);
				btnShowDates.setSelection(nwp.showDates);
				btnMarkOverdueTasks.setSelection(nwp.showOverdue);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private boolean checkInput() {
		boolean res = true;
		try {
			// nwp is replaced before the loop, so after a failure it holds only the notes gathered
			// before the exception; the check box flags and caption are copied only after every
			// row has been read.
			nwp = new NoteWidgetPojo();
			int i = 1;
			// Reads the editors by the key in column 0 of each table row, in order. Rows with
			// blank text are dropped. Dates and status are read for every row, before the blank
			// check.
			for (TableItem ti : table.getItems()) {
				i = Integer.parseInt(ti.getText(0));
				String text = editorMapText.get(i).getText();
				
				DateTime start = editorMapDtCreated.get(i);
				// DateTime months count from 0, as Date's do, so the month passes through
				// unchanged; only the year is shifted by 1900 for the Date constructor.
				Date startDate = new Date((start.getYear() - 1900), start.getMonth(), start.getDay());
				
				DateTime due = editorMapDtDue.get(i);
				Date dueDate = new Date((due.getYear() - 1900), due.getMonth(), due.getDay());
				
				String status = editorMapCombo.get(i).getText();

				if (text != null && !text.trim().equals("")) {
					nwp.addNote(text, startDate, dueDate, status);
				}
				i++;
			}
			
			nwp.showDates = btnShowDates.getSelection();
			nwp.showNumbers = btnCheckButton.getSelection();
			nwp.showOverdue = btnMarkOverdueTasks.getSelection();
			
			caption = text_1.getText();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			res = false;
		}
		// An exception is logged and the result is false, so the dialog stays open.
		return res;
	}

	private void addEditor(int i, TableItem item, NoteWidgetPojo.NoteItem ni) {
		// Builds the five editors for one row and registers each under key i: Text in column 1,
		// status CCombo in 2, created and due DateTime in 3 and 4, and remove Button in 5. ni
		// supplies text, status and dates; when it is null, the row starts blank and Not started.
		// The Text receives focus, so a newly added row is ready for typing.
		final TableEditor editor = new TableEditor(table);
		
		// Default icon in the task cell; replaced below when ni carries another status.
		item.setImage(1, notStartedImage);

		editor.grabHorizontal = true;
        final Text text = new Text(table, SWT.BORDER);
        text.setBackground(backgroungColor);
        text.setForeground(foregroundColor);
        if (ni != null) {
        	text.setText(ni.noteText);
        } else {
        	text.setText("");
        }
        text.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent keyEvent) { }
			
			@Override
			public void keyPressed(KeyEvent keyEvent) {
				// Enter or Down moves to the row with the next higher key. getNextItem returns 0
				// only when this is the highest key, so the else branch appends key + 1: with keys
				// 1, 2 and 5, Enter on row 5 adds row 6.
				if (keyEvent.keyCode == SWT.CR || keyEvent.keyCode == SWT.ARROW_DOWN) {
					String no = editor.getItem().getText(0);
					int next = getNextItem(Integer.parseInt(no));
					
					if (editorMapText.containsKey(next)) {
						editorMapText.get(next).setFocus();
					} else { 
						// No following row yet: append a new one
						TableItem item = new TableItem(table, SWT.NONE);
						int newNo = Integer.parseInt(no) + 1;
						item.setText(new String[] {newNo+"", "", ""});
						addEditor(newNo, item, null);
					}
				}
				
				else if (keyEvent.keyCode == SWT.ARROW_UP) {
					// Up moves to the nearest lower key; on key 1 it does nothing.
					String no = editor.getItem().getText(0);
					if (Integer.parseInt(no) > 1) {
						int prev = getPrevItem(Integer.parseInt(no));
						if (prev == 0) {
							return;
						}
						if (editorMapText.containsKey(prev)) {
							editorMapText.get(prev).setFocus();
						}
					}
				}
				
				else if (keyEvent.keyCode == SWT.CTRL) {
					// Ctrl hops from the task text to the same row's status combo; the combo and
					// the date pickers hop back to the text on Ctrl.
					int current = Integer.parseInt(editor.getItem().getText(0));
					if (editorMapCombo.containsKey(current)) {
						editorMapCombo.get(current).setFocus();
					}
				} else if (keyEvent.keyCode == SWT.DEL)  {
					// Delete removes the whole row, not a character. Column 0 of the editor's row
					// locates the table row, and the i captured at creation locates its editors.
					String no = editor.getItem().getText(0);
					removeRow(no, i);
				}
			}

		});
        
        editorMapText.put(i, text);

		editor.grabHorizontal = true;
		editor.setEditor(text, item, 1);
		text.setFocus();

		final TableEditor editor2 = new TableEditor(table);
		final CCombo combo = new CCombo(table, SWT.NONE);
		combo.setBackground(backgroungColor);
		combo.setForeground(foregroundColor);
		// The placeholder text is replaced at once by the selection made below.
		combo.setText("Status");
		combo.setEditable(false);
		combo.add("Not started");
		combo.add("In progress");
		combo.add("Done");
		if (ni != null) {
			// Status strings set the combo index and the icon; any value other than Not started or
			// In progress shows as Done.
			if (ni.status.equals("Not started")) {
				combo.select(0);
				item.setImage(1, notStartedImage);	
			} else if (ni.status.equals("In progress")) {
				combo.select(1);
				item.setImage(1, inProgressImage);	
			} else {
				combo.select(2);
				item.setImage(1, doneImage);	
			}
		} else {
			combo.select(0);
		}
		combo.setAlignment(SWT.CENTER);
		combo.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent keyEvent) { }
			
			@Override
			public void keyPressed(KeyEvent keyEvent) {
				// Unlike the Text editor, Enter here never appends a row: on the highest key
				// getNextItem returns 0 and the handler returns.
				if (keyEvent.keyCode == SWT.CR) {
					String no = editor.getItem().getText(0);
					int next = getNextItem(Integer.parseInt(no));

					//If the current item is the last one then exit.
					if (next == 0) {
						return;
					}
					
					if (editorMapText.containsKey(next)) {
						editorMapText.get(next).setFocus();
					} else { 
						TableItem item = new TableItem(table, SWT.NONE);
						item.setText(new String[] {next+"", "", ""});
						addEditor(next, item, null);
					}
				}
				
				else if (keyEvent.keyCode == SWT.CTRL) {
					int current = Integer.parseInt(editor.getItem().getText(0));
					if (editorMapText.containsKey(current)) {
						editorMapText.get(current).setFocus();
					}
				}
			}
		});
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);

				// Sets the status icon in the task cell, then copies the status name into column 2
				// under the combo. Widening the column by one and narrowing it back leaves the
				// width as it was and makes the column redraw with the new icon.
				if (combo.getItem(combo.getSelectionIndex()).equals("Done")) {
					item.setImage(1, doneImage);
					TableColumn taskColumn = table.getColumns()[1];
					taskColumn.setWidth(taskColumn.getWidth()+1);
					taskColumn.setWidth(taskColumn.getWidth()-1);
				} else if (combo.getItem(combo.getSelectionIndex()).equals("In progress")) {
					item.setImage(1, inProgressImage);
					TableColumn taskColumn = table.getColumns()[1];
					taskColumn.setWidth(taskColumn.getWidth()+1);
					taskColumn.setWidth(taskColumn.getWidth()-1);
				} else if (combo.getItem(combo.getSelectionIndex()).equals("Not started")) {
					item.setImage(1, notStartedImage);
					TableColumn taskColumn = table.getColumns()[1];
					taskColumn.setWidth(taskColumn.getWidth()+1);
					taskColumn.setWidth(taskColumn.getWidth()-1);
				}
				item.setText(2,combo.getItem(combo.getSelectionIndex()));
			}
		});
		editor2.grabHorizontal = true;
		editor2.setEditor(combo, item, 2);
		editorMapCombo.put(i, combo);

		final TableEditor editor3 = new TableEditor(table);
		final DateTime dt = new DateTime(table, SWT.DATE | SWT.DROP_DOWN);
		dt.setBackground(backgroungColor);
		dt.setForeground(foregroundColor);

		// Only rows built from a note take its start date; other rows keep the date the picker
		// starts with. getYear counts from 1900 and getMonth from 0, which matches DateTime's
		// 0-based month.
		if (nwp != null && ni != null) {
			int year  = ni.startDate.getYear() + 1900;
			int month = ni.startDate.getMonth();
			int day   = ni.startDate.getDate();
			dt.setYear(year);
			dt.setMonth(month);
			dt.setDay(day);			
		}
		
		dt.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent keyEvent) { }
			
			@Override
			public void keyPressed(KeyEvent keyEvent) {
				// Same Enter and Ctrl handling as the status combo, so Enter on the last row does
				// not append.
				if (keyEvent.keyCode == SWT.CR) {
					String no = editor.getItem().getText(0);
					int next = getNextItem(Integer.parseInt(no));

					//If the current item is the last one then exit.
					if (next == 0) {
						return;
					}

					if (editorMapText.containsKey(next)) {
						editorMapText.get(next).setFocus();
					} else { 
						TableItem item = new TableItem(table, SWT.NONE);
						item.setText(new String[] {next+"", "", ""});
						addEditor(next, item, null);
					}
				}
				else if (keyEvent.keyCode == SWT.CTRL) {
					int current = Integer.parseInt(editor.getItem().getText(0));
					if (editorMapText.containsKey(current)) {
						editorMapText.get(current).setFocus();
					}
				}
			}
		});
		
		dt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
			}
		});
		
		editor3.grabHorizontal = true;
		editor3.setEditor(dt, item, 3);
		editorMapDtCreated.put(i, dt);
		
		final TableEditor editor4 = new TableEditor(table);
		final DateTime dt2 = new DateTime(table, SWT.DATE | SWT.DROP_DOWN);
		dt2.setBackground(backgroungColor);
		dt2.setForeground(foregroundColor);
		
		if (nwp != null && ni != null) {
			// The due date picker is filled from ni.endDate in the same way.
			int year  = ni.endDate.getYear() + 1900;
			int month = ni.endDate.getMonth();
			int day   = ni.endDate.getDate();
			dt2.setYear(year);
			dt2.setMonth(month);
			dt2.setDay(day);			
		}
		
		dt2.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent keyEvent) { }
			
			@Override
			public void keyPressed(KeyEvent keyEvent) {
				if (keyEvent.keyCode == SWT.CR) {
					String no = editor.getItem().getText(0);
					int next = getNextItem(Integer.parseInt(no));

					//If the current item is the last one then exit.
					if (next == 0) {
						return;
					}

					if (editorMapText.containsKey(next)) {
						editorMapText.get(next).setFocus();
					} else { 
						TableItem item = new TableItem(table, SWT.NONE);
						item.setText(new String[] {next+"", "", ""});
						addEditor(next, item, null);
					}
				}
				
				else if (keyEvent.keyCode == SWT.CTRL) {
					int current = Integer.parseInt(editor.getItem().getText(0));
					if (editorMapText.containsKey(current)) {
						editorMapText.get(current).setFocus();
					}
				}
			}
		});
		
		dt2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
			}
		});

		editor4.grabHorizontal = true;
		editor4.setEditor(dt2, item, 4);
		editorMapDtDue.put(i, dt2);
				
		final TableEditor editor5 = new TableEditor(table);
		final Button btn = new Button(table, SWT.NONE);
		btn.setBackground(backgroungColor);
		btn.setForeground(foregroundColor);
		btn.setImage(removeImage);
		btn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The row key is read from this button's own editor at click time, and the row is
				// removed just as the Delete key does.
				String no = editor5.getItem().getText(0);
				removeRow(no, i);
			}
		});
		editor5.grabHorizontal = true;
		editor5.setEditor(btn, item, 5);
		editorMapButton.put(i, btn);
	}

	/**
	 * Focus moves to the nearest lower row before the editors are disposed, so it does not land on
	 * a widget that is about to vanish. The top row has no lower row and keeps its focus.
	 */
	private void removeRow(String no, int i) {

		if (Integer.parseInt(no) > 1) {
			int prev = getPrevItem(Integer.parseInt(no));
			if (prev != 0 && editorMapText.containsKey(prev)) {
				editorMapText.get(prev).setFocus();
			}
		}
		
		// Removing the row from the table leaves its editor widgets in place, so each editor under
		// key i is disposed and dropped from its map here.
		table.remove(getTableIndex(Integer.parseInt(no)));
		if (editorMapCombo.containsKey(i)) {
			editorMapCombo.get(i).dispose();
			editorMapCombo.remove(i);	
		}
		if (editorMapText.containsKey(i)) {
			editorMapText.get(i).dispose();
			editorMapText.remove(i);
		}
		if (editorMapDtCreated.containsKey(i)) {
			editorMapDtCreated.get(i).dispose();
			editorMapDtCreated.remove(i);	
		}
		if (editorMapDtDue.containsKey(i)) {
			editorMapDtDue.get(i).dispose();
			editorMapDtDue.remove(i);	
		}
		if (editorMapButton.containsKey(i)) {
			editorMapButton.get(i).dispose();			
			editorMapButton.remove(i);	
		}
		
        // Width change by one and back, as in the status combo handler, so the table redraws after
        // the row is gone.
        TableColumn taskColumn = table.getColumns()[1];
        taskColumn.setWidth(taskColumn.getWidth()+1);
        taskColumn.setWidth(taskColumn.getWidth()-1);

		table.layout();
	}

	private void setupNumbers() {
		// Renumbers column 0 as 1, 2, 3… in table order and moves each row's editors to the new
		// key through changeMapKeys. Keys 1, 4 and 6 become 1, 2 and 3, with row 4's editors
		// moving to key 2 and row 6's to key 3.
		int i = 1;
		for (TableItem ti : table.getItems()) {
			String oldValue = ti.getText(0);
			if (Integer.parseInt(oldValue) != i) {
				changeMapKeys(Integer.parseInt(oldValue),i);
			}
			ti.setText(0,i+"");
			i++;
		}
	}
	
	private void changeMapKeys(Integer oldValue, Integer newValue) {
		// oldValue must differ from newValue: with equal keys the remove after put would delete
		// the entry, which is why setupNumbers calls this only for keys that change. Any entry
		// already held under newValue is overwritten.
		if (editorMapCombo.containsKey(oldValue)) {
			editorMapCombo.put(newValue, editorMapCombo.get(oldValue));
			editorMapCombo.remove(oldValue);
		}
		if (editorMapText.containsKey(oldValue)) {
			editorMapText.put(newValue, editorMapText.get(oldValue));
			editorMapText.remove(oldValue);
		}
		if (editorMapDtCreated.containsKey(oldValue)) {
			editorMapDtCreated.put(newValue, editorMapDtCreated.get(oldValue));
			editorMapDtCreated.remove(oldValue);
		}
		if (editorMapDtDue.containsKey(oldValue)) {
			editorMapDtDue.put(newValue, editorMapDtDue.get(oldValue));
			editorMapDtDue.remove(oldValue);
		}
		if (editorMapButton.containsKey(oldValue)) {
			editorMapButton.put(newValue, editorMapButton.get(oldValue));			
			editorMapButton.remove(oldValue);
		}
	}

	private int getTableIndex(int current) {
		// Linear search for the row whose column 0 equals current, returning its position; when
		// none matches, the result equals the number of rows.
		int res = 0;
		for (TableItem ti : table.getItems()) {
			int tiNo = Integer.parseInt(ti.getText(0));
			if (current == tiNo) {
				return res;
			}
			res++;
		}
		return res;
	}
	
	/**
	 * Returns the highest row key in the table, or 0 when the table is empty.
	 */
	private int getMaxKey() {
		// Keys 1, 3 and 2 give 3, so a new row appended with max + 1 never reuses a key, even
		// after rows in the middle were removed.
		int res = 0;
		for (TableItem ti : table.getItems()) {
			res = Math.max(res, Integer.parseInt(ti.getText(0)));
		}
		return res;
	}
	
	private int getPrevItem(int current) {
		// Returns current - 1 at once when that key is present. Otherwise diff is never lowered,
		// so res ends as the last smaller key met in table order, which is the nearest lower key
		// when keys rise down the table: keys 1, 2 and 5 with current 5 give 2. Returns 0 when no
		// smaller key exists.
		int res = 0;
		int diff = 10000;
		for (TableItem ti : table.getItems()) {
			int tiNo = Integer.parseInt(ti.getText(0));
			if (current > tiNo) {
				if (current - tiNo == 1) {
					return tiNo;
				} else {
					if ((current - tiNo) < diff) {
						res = tiNo;	
					}
				}
			}	
		}
		return res;
	}
	
	private int getNextItem(int current) {
		// Returns the smallest key above current, or 0 when there is none; a key of exactly
		// current + 1 returns at once. With keys 1, 4 and 7 and current 1, key 4 sets diff to 3,
		// key 7 is 6 away and is skipped, so 4 is returned. Only keys less than 10000 above
		// current can be chosen.
		int res = 0;
		int diff = 10000;
		for (TableItem ti : table.getItems()) {
			int tiNo = Integer.parseInt(ti.getText(0));
			if (current < tiNo) {
				if (tiNo - current == 1) {
					return tiNo;
				} else {
					if ((tiNo - current) < diff) {
						res = tiNo;
						diff = tiNo - current;
					}
				}
			}	
		}
		return res;
	}
	
	private void setupTable() {
		// Builds the headers: a No column of width 0 that holds the row key, Task at 320, Status
		// at 90, the optional Created and Due date columns at 90 each, and a 20-wide remove
		// column. None can be resized by the user; the shell's resize listener manages the Task
		// width. With showDates true, the column indexes 0 to 5 match the editor columns used in
		// addEditor.
		try {
	    	// create column headers
	    	table.setHeaderVisible(true);
	    	
	    	TableColumn tc0 = new TableColumn(table, SWT.CENTER);
	    	tc1 = new TableColumn(table, SWT.LEFT);
	        TableColumn tc2 = new TableColumn(table, SWT.CENTER);
	        
	        tc0.setText("No");
	        tc1.setText("Task");
	        tc2.setText("Status");
	        tc2.setResizable(false);
	        
	        tc0.setWidth(0);
	        tc1.setWidth(320);
	        tc2.setWidth(90);

	        tc0.setResizable(false);
	        tc1.setResizable(false);
	        tc2.setResizable(false);
	        
	        if (showDates) {
		        TableColumn tc3 = new TableColumn(table, SWT.CENTER);
		        TableColumn tc4 = new TableColumn(table, SWT.CENTER);

	            tc3.setText("Created");
	            tc4.setText("Due date");

	            tc3.setWidth(90);
	            tc4.setWidth(90);
	            
	            tc3.setResizable(false);
	            tc4.setResizable(false);
	        }
	        
	        TableColumn tc5 = new TableColumn(table, SWT.CENTER);
	        tc5.setText("D");
	        tc5.setWidth(20);
	        
	        tc5.setResizable(false);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	private void applyStyle() {

		// Rows added later take the current colors in addEditor, so only widgets that already
		// exist need updating here.
		table.setBackground(backgroungColor);
		table.setForeground(foregroundColor);
		
		lblBackground.setBackground(backgroungColor);
		lblTextForeground.setBackground(foregroundColor);
		
        for (Text text : editorMapText.values()) {
        	text.setBackground(backgroungColor);
        	text.setForeground(foregroundColor);
        }
        for (CCombo combo : editorMapCombo.values()) {
        	combo.setBackground(backgroungColor);
        	combo.setForeground(foregroundColor);
        }
        for (DateTime dt : editorMapDtCreated.values()) {
        	dt.setBackground(backgroungColor);
        	dt.setForeground(foregroundColor);
        }
        for (DateTime dt : editorMapDtDue.values()) {
        	dt.setBackground(backgroungColor);
        	dt.setForeground(foregroundColor);
        }
        for (Button bt : editorMapButton.values()) {
        	bt.setBackground(backgroungColor);
        	bt.setForeground(foregroundColor);
        }
	}

	private void openBackgroundColorDialog() {
		try {
			// The picker starts at the current background; a cancelled picker returns null and
			// leaves the color unchanged.
			ColorDialog cd = new ColorDialog(shlFileList);
			cd.setText("Choose Background Color 2");
			cd.setRGB(backgroungColor.getRGB());
			RGB newColor = cd.open();
			if (newColor != null) {
				backgroungColor = SWTResourceManager.getColor(newColor.red, newColor.green, newColor.blue);
				applyStyle();
			}	
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}

	private void openForegroundColorDialog() {
		try {
			// Same flow as the background picker, applied to the text color.
			ColorDialog cd = new ColorDialog(shlFileList);
			cd.setText("Choose Text Color");
			cd.setRGB(foregroundColor.getRGB());
			RGB newColor = cd.open();
			if (newColor != null) {
				foregroundColor = SWTResourceManager.getColor(newColor.red, newColor.green, newColor.blue);
				applyStyle();
			}	
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
}
