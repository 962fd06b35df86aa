/*
 * Compares the files in the folders open in the active left and right views, lists the differences
 * in a checkable table and copies the checked files across. open() builds the widgets, and its
 * last step, setupTable, reads the two folders into lfaLeft and lfaRight. The Compare button runs
 * compareFolders, which rebuilds the table according to the three toggle flags. The Synchronize
 * button runs setOk, which reads the checked rows back through their item data and the direction
 * sign in column 4, copies the files, then compares again. open() blocks in an SWT event loop
 * until the shell is disposed.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class FolderSynchDialog extends Dialog {

	protected Object result;
	protected Shell shlMultirenameTool;
	private Text txtLeftDir;
	private Table table;
	private List<LestFileAdapter> fileList;
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"yyyy-MM-dd");
	private final SimpleDateFormat timeFormatter = new SimpleDateFormat(
			"hh-mm-ss");
	private List<String> newNameList = new ArrayList<String>();
	private Text txtRightDir;
	/**
	 * Folder open in the active left view, read in setupTable; it is both a compare source and the
	 * copy target for "<" rows.
	 */
	private LestFileAdapter lfaLeft;
	/**
	 * Folder open in the active right view; it is both a compare source and the copy target for
	 * ">" rows.
	 */
	private LestFileAdapter lfaRight;
	/**
	 * The flags start in the same state as their toggle buttons, since each click flips a flag
	 * instead of reading the button: only btnLeftUnique starts selected, matching this true.
	 */
	private boolean leftUnique = true;
	private boolean rightUnique = false;
	private boolean bothUnique = false;
	private boolean same = false;
	/**
	 * Used both to build match keys and to show times, so two change times within the same second
	 * count as equal.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public FolderSynchDialog(Shell parent, int style) {
		super(parent, style);
		setText("SWT Dialog");

	}

	/**
	 * Centres the dialog over the active shell: with bounds x=100 and width 1200 and a dialog 899
	 * wide, x = 100 + (1200 - 899) / 2 = 250. If there is no active shell, the failure is logged
	 * and the dialog keeps its default place.
	 */
	private void setupPosition() {
		try {
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlMultirenameTool.getBounds();

			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;

			shlMultirenameTool.setLocation(x, y);

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	public List<String> getNewNameList() {
		return newNameList;
	}

	/**
	 * createContents must run first, because setupPosition reads the shell size it sets; the loop
	 * returns only after Cancel or the window's close control disposes the shell.
	 */
	public Object open() {
		createContents();
		setupPosition();
		shlMultirenameTool.open();
		shlMultirenameTool.layout();
		Display display = getParent().getDisplay();
		while (!shlMultirenameTool.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Builds the shell, the two read-only folder fields, the toggle and action buttons, the result
	 * table and Cancel. setupTable runs last because it writes into the folder fields created
	 * above.
	 */
	private void createContents() {
		shlMultirenameTool = new Shell(getParent(), SWT.PRIMARY_MODAL | SWT.MAX
				| SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		shlMultirenameTool.setSize(899, 738);
		shlMultirenameTool.setText("Synchronize Directories");
		shlMultirenameTool.setLayout(new GridLayout(1, false));
		shlMultirenameTool.setImage(SWTResourceManager.getImage(
				FileFreakApplication.class, "/images_toolbar/icon-synch-folder16.png"));

		Label lblNewLabel = new Label(shlMultirenameTool, SWT.NONE);
		lblNewLabel.setText("Folders for Synch");

		Composite composite_3 = new Composite(shlMultirenameTool, SWT.NONE);
		composite_3.setLayout(new GridLayout(2, false));
		composite_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		txtLeftDir = new Text(composite_3, SWT.BORDER);
		txtLeftDir.setEditable(false);
		GridData gd_txtLeftDir = new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1);
		gd_txtLeftDir.widthHint = 250;
		txtLeftDir.setLayoutData(gd_txtLeftDir);
		txtLeftDir.addKeyListener(new KeyAdapter() {

		});
		txtLeftDir.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
			}
		});

		txtRightDir = new Text(composite_3, SWT.BORDER);
		txtRightDir.setEditable(false);
		GridData gd_txtRightDir = new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1);
		gd_txtRightDir.widthHint = 250;
		txtRightDir.setLayoutData(gd_txtRightDir);
		txtLeftDir.setFocus();

		Composite composite = new Composite(shlMultirenameTool, SWT.NONE);
		composite.setLayout(new RowLayout(SWT.HORIZONTAL));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));

		// Shows only files whose key exists on the left side alone; these rows get the ">" sign.
		Button btnLeftUnique = new Button(composite, SWT.TOGGLE);
		btnLeftUnique.setSelection(true);
		btnLeftUnique.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				leftUnique = !leftUnique;
			}
		});
		btnLeftUnique.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnLeftUnique.setText("[>]");

		// Adds one row per file that matches on both sides; these rows are unchecked and are never
		// copied.
		Button btnSame = new Button(composite, SWT.TOGGLE);
		btnSame.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				same = !same;
			}
		});
		btnSame.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnSame.setText("[=]");

		Button btnRightUnique = new Button(composite, SWT.TOGGLE);
		btnRightUnique.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				rightUnique = !rightUnique;
			}
		});
		btnRightUnique.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnRightUnique.setText("[<]");

		// Rebuilds the table from the folders' current contents using the toggle states at the
		// moment of the click.
		Button btnNewButton = new Button(composite, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				compareFolders();
			}
		});
		btnNewButton.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnNewButton.setText("Compare");

		// Copies the checked rows and then refreshes the table.
		Button btnSynchronize = new Button(composite, SWT.NONE);
		btnSynchronize.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setOk();
			}
		});

		btnSynchronize.setText("Synchronize");

		// SWT.CHECK gives each row the checkbox that setOk reads to choose what to copy.
		table = new Table(shlMultirenameTool, SWT.BORDER | SWT.CHECK
				| SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		Composite composite_1 = new Composite(shlMultirenameTool, SWT.NONE);
		composite_1.setLayout(new GridLayout(1, false));
		GridData gd_composite_1 = new GridData(SWT.RIGHT, SWT.CENTER, true,
				false, 1, 1);
		gd_composite_1.widthHint = 211;
		composite_1.setLayoutData(gd_composite_1);

		Button btnCancel = new Button(composite_1, SWT.NONE);
		GridData gd_btnCancel = new GridData(SWT.RIGHT, SWT.CENTER, true,
				false, 1, 1);
		gd_btnCancel.minimumWidth = 100;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlMultirenameTool.close();
			}
		});
		btnCancel.setText("Cancel");

		setupTable();

	}

	/**
	 * Sorts the checked rows by their sign: ">" files go from the left folder into lfaRight, "<"
	 * files from the right folder into lfaLeft, and "=" rows are skipped. Each copy batch is sent
	 * only when it is non-empty; afterwards compareFolders rebuilds the table.
	 */
	private void setOk() {
		try {
			TableItem[] items = table.getItems();
			List<LestFileAdapter> leftList = new ArrayList<LestFileAdapter>();
			List<LestFileAdapter> rightList = new ArrayList<LestFileAdapter>();
			for (TableItem item : items) {				
				if (item.getChecked()) {
					// Column 4 is the "<>" column, where compareFolders writes the direction sign.
					String direction = item.getText(4);
					if (direction.equals(">")) {
						// The item data is the file object that compareFolders stored on the row.
						LestFileAdapter lfa = (LestFileAdapter) item.getData();
						leftList.add(lfa);
					} else if (direction.equals("<")) {
						LestFileAdapter lfa = (LestFileAdapter) item.getData();
						rightList.add(lfa);
					}
				}
			}
			
			if(leftList.size() > 0){
				FileActionCoordinator.getInstance().completePasteActionCustom(leftList, lfaRight, EFileAction.ACTION_COPY, null);				
			}
			if(rightList.size() > 0){
				FileActionCoordinator.getInstance().completePasteActionCustom(rightList, lfaLeft, EFileAction.ACTION_COPY, null);				
			}
			
			compareFolders();			

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Creates eight columns in the order compareFolders fills them: check mark, left name, two
	 * left detail columns, the direction sign at index 4, right name and two right detail columns.
	 * It then loads both views' open folders.
	 */
	private void setupTable() {

		try {

			TableColumn tc1 = new TableColumn(table, SWT.LEFT);
			TableColumn tc2 = new TableColumn(table, SWT.LEFT);
			tc1.setText("Synch");
			tc2.setText("Left Dir");
			tc1.setWidth(35);
			tc2.setWidth(200);

			table.setHeaderVisible(true);

			TableColumn colSizeLeft = new TableColumn(table, SWT.NONE);
			colSizeLeft.setWidth(70);
			colSizeLeft.setText("Date");

			TableColumn colDateLeft = new TableColumn(table, SWT.NONE);
			colDateLeft.setWidth(60);
			colDateLeft.setText("Size");

			TableColumn tblclmnNewColumn = new TableColumn(table, SWT.NONE);
			tblclmnNewColumn.setWidth(60);
			tblclmnNewColumn.setText("<>");

			TableColumn tblclmnNewColumn_1 = new TableColumn(table, SWT.NONE);
			tblclmnNewColumn_1.setWidth(200);
			tblclmnNewColumn_1.setText("Right Dir");

			TableColumn colSizeRight = new TableColumn(table, SWT.NONE);
			colSizeRight.setWidth(70);
			colSizeRight.setText("Date");

			TableColumn colDateRight = new TableColumn(table, SWT.NONE);
			colDateRight.setWidth(70);
			colDateRight.setText("Size");

			// If either view or its folder is missing, the exception is logged and the folder
			// fields stay empty.
			lfaLeft = FileFreakConfigurer.getInstance().activeLeftView
					.getOpenFolder();
			lfaRight = FileFreakConfigurer.getInstance().activeRightView
					.getOpenFolder();
			txtLeftDir.setText(lfaLeft.getPath());
			txtRightDir.setText(lfaRight.getPath());

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Cuts at the last dot: "a.tar.gz" gives "a.tar", and "README" comes back unchanged.
	 */
	private String getNameWithoutExtension(String name) {
		int li = name.lastIndexOf(".");
		if (li != -1) {
			return name.substring(0, li);
		}
		return name;
	}

	/**
	 * Returns true as soon as any name occurs twice in newNameList; an empty list gives false.
	 */
	private boolean isThereDuplicated() {
		boolean result = false;
		try {
			HashMap<String, String> dupMap = new HashMap<String, String>();
			for (String name : newNameList) {
				if (dupMap.containsKey(name)) {
					result = true;
					break;
				} else {
					dupMap.put(name, name);
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return result;
	}

	/**
	 * Returns the text after the last dot: "a.tar.gz" gives "gz", and a name with no dot gives "".
	 */
	private String getNameExtension(String name) {
		int li = name.lastIndexOf(".");
		if (li != -1) {
			return name.substring(li + 1);
		}
		return "";
	}

	public class TokenPair {
		public String type;
		public String value;
	}

	/**
	 * Lists both folders with the current hidden-file setting and keys each file by name, size and
	 * change time. It then gathers left-only, right-only and matching entries as the flags allow,
	 * sorts them by name and writes one table row per entry. Any failure is logged.
	 */
	private void compareFolders() {
		try {
			table.removeAll();
			List<LestFileAdapter> leftFiles = LestFile.getInstance()
					.getFilesFull(lfaLeft,
							FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
			List<LestFileAdapter> rightFiles = LestFile.getInstance()
					.getFilesFull(lfaRight,
							FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);

			HashMap<String, LestFileAdapter> leftMap = new HashMap<>();
			HashMap<String, LestFileAdapter> rightMap = new HashMap<>();

			// files match when name, size and change time are equal
			for (LestFileAdapter lfa : leftFiles) {
				// Directories are skipped, so only files at the top level of each folder are
				// compared.
				if (lfa.isDirectory()) {
					continue;
				}
				// A file with the same name but a different size or change time gets a different
				// key, so it shows up as unique on both sides rather than as a match.
				String key = lfa.getName() + "_" + lfa.getSize() + "_" + df.format(lfa.getChanged());
				leftMap.put(key, lfa);
			}

			for (LestFileAdapter lfa : rightFiles) {
				if (lfa.isDirectory()) {
					continue;
				}
				String key = lfa.getName() + "_" + lfa.getSize() + "_" + df.format(lfa.getChanged());
				rightMap.put(key, lfa);
			}

			List<SynchFileHelper> diffFiles = new ArrayList<>();
			if (leftUnique) {
				for (String keyLeft : leftMap.keySet()) {
					if (!rightMap.containsKey(keyLeft)) {
						SynchFileHelper sph = new SynchFileHelper();
						sph.isLeft = true;
						sph.lfa = leftMap.get(keyLeft);
						diffFiles.add(sph);
					}
				}
			}
			if (rightUnique) {
				for (String keyRight : rightMap.keySet()) {
					if (!leftMap.containsKey(keyRight)) {
						SynchFileHelper sph = new SynchFileHelper();
						sph.isRight = true;
						sph.lfa = rightMap.get(keyRight);
						diffFiles.add(sph);
					}
				}
			}
			// A matching pair is shown from the left file alone, since both files have the same
			// name, size and time.
			if(same){
				for (String keyLeft : leftMap.keySet()) {
					if (rightMap.containsKey(keyLeft)) {
						SynchFileHelper sph = new SynchFileHelper();
						sph.isSame = true;
						sph.lfa = leftMap.get(keyLeft);
						diffFiles.add(sph);
					}
				}
			}
			
			

			// Sorts by upper-cased name. Collections.sort keeps equal entries in their input
			// order, but that order comes from HashMap iteration, so a same-named left and right
			// file can appear in either order.
			Collections.sort(diffFiles, new Comparator() {

				@Override
				public int compare(Object o1, Object o2) {
					SynchFileHelper sfho1 = (SynchFileHelper) o1;
					SynchFileHelper sfho2 = (SynchFileHelper) o2;
					return sfho1.lfa
							.getName()
							.toUpperCase()
							.compareTo(sfho2.lfa.getName().toUpperCase());
				}
			});
			
			for (SynchFileHelper sfh : diffFiles){
				if(sfh.isLeft){
					// A left-only row fills the left columns, leaves the right ones blank and
					// starts checked, so Synchronize copies it unless the user unchecks it.
					TableItem item1 = new TableItem(table, SWT.NONE);
					item1.setChecked(true);
					item1.setData(sfh.lfa);
					item1.setText(new String[] { "1",
							sfh.lfa.getName(),
							df.format(sfh.lfa.getChanged()),
							sfh.lfa.getSize() + "", ">", "", "", "", sfh.lfa.getPath() });
					Color darkGreen = shlMultirenameTool.getDisplay().getSystemColor(
						      SWT.COLOR_DARK_GREEN);
					item1.setForeground(darkGreen);
					
				}else if(sfh.isRight){
					// A right-only row mirrors the left layout, with the name and details in the
					// right columns and "<" as the sign.
					TableItem item1 = new TableItem(table, SWT.NONE);
					item1.setChecked(true);
					item1.setData(sfh.lfa);
					item1.setText(new String[] { "1",
							"",
							"",
							"", "<", sfh.lfa.getName(), df.format(sfh.lfa.getChanged()), sfh.lfa.getSize() + "", sfh.lfa.getPath() });
					Color blue = shlMultirenameTool.getDisplay().getSystemColor(
						      SWT.COLOR_BLUE);
					item1.setForeground(blue);
					
				}else if(sfh.isSame){
					// A matching row gets no item data and starts unchecked; setOk skips its "="
					// sign either way.
					TableItem item1 = new TableItem(table, SWT.NONE);
					item1.setChecked(false);	
					item1.setText(new String[] { "0",
							sfh.lfa.getName(),
							df.format(sfh.lfa.getChanged()),
							sfh.lfa.getSize() + "", "=", sfh.lfa.getName(), df.format(sfh.lfa.getChanged()), sfh.lfa.getSize() + ""});
					Color black = shlMultirenameTool.getDisplay().getSystemColor(
						      SWT.COLOR_BLACK);
					item1.setForeground(black);
					
				}
				
			}
		

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Holds one comparison result; compareFolders sets exactly one of the three flags on each
	 * instance, and the table loop checks them in the order left, right, same.
	 */
	public class SynchFileHelper{
		public LestFileAdapter lfa;
		public boolean isLeft = false;
		public boolean isRight = false;
		public boolean isSame = false;
	}
}
