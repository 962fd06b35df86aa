/*
 * Shows two text files side by side and colors their lines by whether they match. setupFiles must
 * be called before open, because createContents reads both paths to fill the read-only path fields
 * and then runs compareFiles before the shell is positioned and opened. compareFiles reads each
 * file fully, pairs lines by index and appends each pair to the left and right viewers, in white
 * when the trimmed lines are equal and in red otherwise. When no pair differs, an information
 * dialog reports that the files have the same content.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.control.GenericSourceViewerCompare;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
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

public class FileCompareDialog extends Dialog {

	protected Object result;
	protected Shell shlMultirenameTool;
	private Text txtLeft;

	private List<LestFileAdapter> fileList;
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	private final SimpleDateFormat timeFormatter = new SimpleDateFormat("hh-mm-ss");
	private List<String> newNameList = new ArrayList<>();
	private Text textRight;
	private GenericSourceViewerCompare sourceViewerLeft;
	private GenericSourceViewerCompare sourceViewerRight;
	/**
	 * An empty keyword list, handed to the BuildViewer call of both viewers.
	 */
	private String[] keyword = new String[]{};
	private LestFileAdapter leftFile;
	private LestFileAdapter rightFile;
	
	public FileCompareDialog(Shell parent, int style) {
		super(parent, style);
		setText("SWT Dialog");
	}
	
	public void setupFiles(LestFileAdapter leftFile, LestFileAdapter rightFile)
	{
		this.leftFile = leftFile;
		this.rightFile = rightFile;
	}

	/**
	 * Centers the shell over the active shell. For example, a 1200-wide active shell at x 0 and
	 * this 901-wide dialog give x = (1200 - 901) / 2 = 149 in integer division. With no active
	 * shell the exception is logged and the default location stays.
	 */
	private void setupPosition()
	{
		try {
			Shell primary = Display.getDefault().getActiveShell();
		    Rectangle bounds = primary.getBounds();
		    Rectangle rect = shlMultirenameTool.getBounds();
		    int x = bounds.x + (bounds.width - rect.width) / 2;
		    int y = bounds.y + (bounds.height - rect.height) / 2;
			shlMultirenameTool.setLocation(x, y);
		    }
		catch (Exception err)
			{
			LestLogger.getInstance().writeLog(err);;
		    }
		}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getNewNameList() {
		return newNameList;
	}

	/**
	 * Open the dialog.
	 * @return the result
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
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// PRIMARY_MODAL blocks input to the parent shell while the comparison is open.
		shlMultirenameTool = new Shell(getParent(), SWT.PRIMARY_MODAL | SWT.CLOSE | SWT.TITLE | SWT.MAX | SWT.RESIZE);
		shlMultirenameTool.setSize(901, 753);
		shlMultirenameTool.setText("Compare files");
		shlMultirenameTool.setLayout(new GridLayout(2, false));
		shlMultirenameTool.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/icon-compare-files16.png"));
		
		Label lblNewLabel = new Label(shlMultirenameTool, SWT.NONE);
		lblNewLabel.setText("Compare files");
		new Label(shlMultirenameTool, SWT.NONE);
		
		txtLeft = new Text(shlMultirenameTool, SWT.READ_ONLY);
		txtLeft.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtLeft.setText(leftFile.getPath());
		
		textRight = new Text(shlMultirenameTool, SWT.READ_ONLY);
		textRight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textRight.setText(rightFile.getPath());
		
		Composite composite = new Composite(shlMultirenameTool, SWT.NONE);
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		SashForm sashForm = new SashForm(composite, SWT.SMOOTH);
		
		Composite composite_1 = new Composite(sashForm, SWT.NONE);
		composite_1.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		sourceViewerLeft = new GenericSourceViewerCompare();
		sourceViewerLeft.BuildViewer(composite_1, keyword, false);		

		Composite composite_2 = new Composite(sashForm, SWT.NONE);
		composite_2.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		sourceViewerRight = new GenericSourceViewerCompare();
		sourceViewerRight.BuildViewer(composite_2, keyword, false);
		
		// Equal weights give the two viewers the same width.
		sashForm.setWeights(new int[] {1, 1});
		
		new Label(shlMultirenameTool, SWT.NONE);
		Button btnNewButton = new Button(shlMultirenameTool, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlMultirenameTool.close();
			}
		});
		GridData gd_btnNewButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_btnNewButton.widthHint = 100;
		btnNewButton.setLayoutData(gd_btnNewButton);
		btnNewButton.setText("Cancel");
		
		// The viewers are filled here, before setupPosition and open run; the same-content dialog
		// is parented to this shell.
		compareFiles();
		txtLeft.setFocus();
	}
	
	private void setOk()
	{
		try {
			shlMultirenameTool.close();
			}
		catch (Exception err)
			{
			LestLogger.getInstance().writeLog(err);
			}
	}
	
	/**
	 * Lines are compared after trim, so lines that differ only in leading or trailing whitespace
	 * count as equal. Each read loop also stores the final null from readLine, so every list ends
	 * with one null entry, which is shown as an empty line. Example: a left file a,b gives [a, b,
	 * null] and a right file a," b",c gives [a, " b", c, null]. Index 0 and index 1 are white,
	 * index 2 compares "" with c and is red, and index 3 compares two empty strings and is white,
	 * so isSame ends false.
	 */
	private void compareFiles() {
		BufferedReader reader1 = null;
		BufferedReader reader2 = null;
		try {
			String line = "";
			// FileReader decodes with the default charset; a missing file throws, the error is
			// logged and the viewers stay empty.
			reader1 = new BufferedReader(new FileReader(leftFile.getPath()));
			reader2 = new BufferedReader(new FileReader(rightFile.getPath()));
			HashMap<String, String> leftMap = new HashMap<>();
			HashMap<String, String> rightMap = new HashMap<>();
			List<String> leftList = new ArrayList<>();
			List<String> rightList = new ArrayList<>();
			String ls, rs;
			while (line != null)
			{
				line = reader1.readLine();
				leftMap.put(line, "");
				leftList.add(line);
			}
			line = "";
			while (line != null)
			{
				line = reader2.readLine();
				rightMap.put(line, "");
				rightList.add(line);
			}
			// Closed here on success; the finally block covers early exits, and closing a reader a
			// second time has no effect.
			reader1.close();
			reader2.close();
			boolean isSame = true;
			
			// The shorter list is padded with empty strings, so extra lines on either side count
			// as different unless they are blank.
			for (int i = 0; i < Math.max(leftList.size(), rightList.size()); i++) {
				ls = "";
				if (leftList.size() > i) {
					ls = leftList.get(i);
				}
				rs = "";
				if (rightList.size() > i) {
					rs = rightList.get(i);
				}
				if (ls == null) ls = "";
				if (rs == null) rs = "";
				if (ls.trim().equals(rs.trim())) {
					sourceViewerLeft.appendText(ls, shlMultirenameTool.getDisplay().getSystemColor(SWT.COLOR_WHITE));
					sourceViewerLeft.appendText("\n", shlMultirenameTool.getDisplay().getSystemColor(SWT.COLOR_WHITE));
					sourceViewerRight.appendText(rs, shlMultirenameTool.getDisplay().getSystemColor(SWT.COLOR_WHITE));
					sourceViewerRight.appendText("\n", shlMultirenameTool.getDisplay().getSystemColor(SWT.COLOR_WHITE));
				}
				else {
					isSame = false;
					// wypisz rozne
					sourceViewerLeft.appendText(ls, shlMultirenameTool.getDisplay().getSystemColor(SWT.COLOR_RED));
					sourceViewerLeft.appendText("\n", shlMultirenameTool.getDisplay().getSystemColor(SWT.COLOR_RED));
					sourceViewerRight.appendText(rs, shlMultirenameTool.getDisplay().getSystemColor(SWT.COLOR_RED));
					sourceViewerRight.appendText("\n", shlMultirenameTool.getDisplay().getSystemColor(SWT.COLOR_RED));
				}
			}
			if (isSame == true) {
				// show dialog files are the same
				FileActionConfirmSingleDialog facsid = new FileActionConfirmSingleDialog(shlMultirenameTool.getShell(), SWT.OK | SWT.ICON_INFORMATION, "Files have the same content !", null, EFileAction.ACTION_COPY);
				@SuppressWarnings("unused")
				int value = (int) facsid.open();
			}
			
		}
		catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		finally {
			closeQuietly(reader1);
			closeQuietly(reader2);
		}
	}
	
	/**
	 * Closes a reader that may be null, logging rather than throwing so that the second reader is
	 * still closed.
	 */
	private void closeQuietly(BufferedReader reader) {
		if (reader != null) {
			try {
				reader.close();
			}
			catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		}
	}
	
	/**
	 * Returns the text after the last dot, so "archive.tar.gz" gives "gz"; a name with no dot, or
	 * one ending in a dot, gives an empty result.
	 */
	private String getNameExtension(String name) {
		int li = name.lastIndexOf(".");
		if ( li != -1 ) {
			return name.substring(li+1);
		}
		return "";
	}
	
	// Class that describes a pair of {type - value} of a token element.
	public class TokenPair{

	   public String value;  

	   public String type;
	  }
}
