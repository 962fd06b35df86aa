/*
 * Builds and runs a modal SWT dialog for the agent search settings held in the agentConfigDb of
 * the FileFreakConfigurer singleton. open builds the widgets, places the shell near the
 * lower-right of the active shell, copies the stored settings into the five checkboxes and the
 * record-count field, and then runs the event loop until the shell is disposed. OK writes the
 * checkbox states and the parsed record count back into that shared config and sets result to
 * SWT.OK. Cancel or the close box dispose the shell without touching result.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.utils.LestLogger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FFAgentSearchDialog extends Dialog {

	/**
	 * Stays null unless OK succeeds, so open returns null for Cancel, the close box, or an OK
	 * press whose record count failed to parse.
	 */
	protected Object result;
	protected Shell shlSearchSetupDialog;
	private Text textNoRec;
	private Text textSizeValue;
	private Text textTopValue;
	private Button btnName;
	private Button btnPath;
	private Button btnDescription;
	private Button btnTags;
	private Button btnCategories;
	private CCombo comboSize;
	private CCombo comboTop;

	/**
	 * Create the dialog.
	 */
	public FFAgentSearchDialog(Shell parent, int style) {
		super(parent, style);
		// Sets only the Dialog object's text; the visible title comes from the shell created in
		// createContents.
		setText("SWT Dialog");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// The order is required: setupPosition, prepareDialog and the event loop all use
		// shlSearchSetupDialog and the widget fields, which exist only after createContents.
		createContents();
		setupPosition();
		prepareDialog();
		shlSearchSetupDialog.open();
		shlSearchSetupDialog.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller here until one of the buttons or the close box disposes the shell.
		while (!shlSearchSetupDialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void setupPosition(){
		try {
			// getActiveShell returns null when no shell has focus, so getBounds throws; the catch
			// logs it and the dialog keeps its default location.
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();

			Rectangle rect = this.shlSearchSetupDialog.getBounds();

			// Keeps the dialog 20 px inside the right edge and 40 px above the bottom edge. For
			// example, bounds x=100, width=1000 and dialog width 501 give x = 100 + (1000 - 501 -
			// 20) = 579. Bounds y=50, height=800 and dialog height 296 give y = 50 + (800 - 296 -
			// 40) = 514.
			int x = bounds.x + (bounds.width - rect.width - 20);
			int y = bounds.y + (bounds.height - rect.height - 40);
			this.shlSearchSetupDialog.setLocation(x, y);
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// PRIMARY_MODAL blocks input to the parent shell while this one is open.
		shlSearchSetupDialog = new Shell(getParent(), SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.PRIMARY_MODAL);
		shlSearchSetupDialog.setSize(501, 296);
		shlSearchSetupDialog.setText("Search Setup Dialog");
		// Five columns: the label and the four empty labels below fill the first row, so the five
		// checkboxes line up on the second row.
		shlSearchSetupDialog.setLayout(new GridLayout(5, false));
		
		Label lblSearchIn = new Label(shlSearchSetupDialog, SWT.NONE);
		lblSearchIn.setText("Search in");
		new Label(shlSearchSetupDialog, SWT.NONE);
		new Label(shlSearchSetupDialog, SWT.NONE);
		new Label(shlSearchSetupDialog, SWT.NONE);
		new Label(shlSearchSetupDialog, SWT.NONE);
		
		btnName = new Button(shlSearchSetupDialog, SWT.CHECK);
		btnName.setText("Name");
		
		btnPath = new Button(shlSearchSetupDialog, SWT.CHECK);
		btnPath.setText("Path");
		
		btnDescription = new Button(shlSearchSetupDialog, SWT.CHECK);
		btnDescription.setText("Description");
		
		btnTags = new Button(shlSearchSetupDialog, SWT.CHECK);
		btnTags.setText("Tags");
		
		btnCategories = new Button(shlSearchSetupDialog, SWT.CHECK);
		btnCategories.setText("Categories");
		
		Composite composite = new Composite(shlSearchSetupDialog, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		// A horizontal span of 5 makes each section composite take a full row of the outer grid.
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));
		
		Label lblNumberOfRecords = new Label(composite, SWT.NONE);
		lblNumberOfRecords.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		// Under GridLayout the layout pass sets the widget bounds, so these setBounds calls do not
		// set the final size.
		lblNumberOfRecords.setBounds(0, 0, 55, 15);
		lblNumberOfRecords.setText("Number of records:");
		
		textNoRec = new Text(composite, SWT.BORDER);
		// Only the initial text; prepareDialog replaces it with the stored noOfRecord.
		textNoRec.setText("10000");
		textNoRec.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Composite composite_1 = new Composite(shlSearchSetupDialog, SWT.NONE);
		composite_1.setLayout(new GridLayout(3, false));
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));
		
		Label lblFileSize = new Label(composite_1, SWT.NONE);
		lblFileSize.setBounds(0, 0, 55, 15);
		lblFileSize.setText("File Size:");
		
		comboSize = new CCombo(composite_1, SWT.BORDER);
		comboSize.setItems(new String[] {"All", "Equals", "Less", "Greater"});
		GridData gd_comboSize = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_comboSize.widthHint = 87;
		comboSize.setLayoutData(gd_comboSize);
		
		textSizeValue = new Text(composite_1, SWT.BORDER);
		GridData gd_textSizeValue = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textSizeValue.widthHint = 68;
		textSizeValue.setLayoutData(gd_textSizeValue);
		
		Composite composite_2 = new Composite(shlSearchSetupDialog, SWT.NONE);
		composite_2.setLayout(new GridLayout(2, false));
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));
		
		Label lblFromDate = new Label(composite_2, SWT.NONE);
		lblFromDate.setBounds(0, 0, 55, 15);
		lblFromDate.setText("From Date:");
		
		new DateTime(composite_2, SWT.BORDER);
		
		Label lblToDate = new Label(composite_2, SWT.NONE);
		lblToDate.setText("To Date:");
		
		new DateTime(composite_2, SWT.BORDER);
		
		Composite composite_3 = new Composite(shlSearchSetupDialog, SWT.NONE);
		composite_3.setLayout(new GridLayout(4, false));
		GridData gd_composite_3 = new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1);
		gd_composite_3.heightHint = 32;
		composite_3.setLayoutData(gd_composite_3);
		
		Label lblGet = new Label(composite_3, SWT.NONE);
		lblGet.setBounds(0, 0, 55, 15);
		lblGet.setText("Get");
		
		comboTop = new CCombo(composite_3, SWT.BORDER);
		comboTop.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Selecting Top resets the count field to 10000 and Random to 100; any other item
				// leaves the field unchanged.
				String selTop = comboTop.getItem(comboTop.getSelectionIndex());
				if(selTop!=null && selTop.equals("Top")) {
					FFAgentSearchDialog.this.textTopValue.setText("10000");
				} 
				else if(selTop!=null && selTop.equals("Random")) {
					FFAgentSearchDialog.this.textTopValue.setText("100");
				}
			}
		});
		comboTop.setItems(new String[] {"Top", "Random"});
		
		textTopValue = new Text(composite_3, SWT.BORDER);
		textTopValue.setText("10000");
		textTopValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// This nested composite takes the fourth cell of composite_3's first row, after the label,
		// combo and text. The four empty labels added next fill a second row.
		Composite composite_4 = new Composite(composite_3, SWT.NONE);
		composite_4.setSize(396, 25);
		composite_4.setLayout(new GridLayout(4, false));
		
		Label lblImages = new Label(composite_4, SWT.NONE);
		lblImages.setBounds(0, 0, 55, 15);
		lblImages.setText("Images");
		
		Label lblNewLabel = new Label(composite_4, SWT.NONE);
		lblNewLabel.setText("Audios");
		
		Label lblVideos = new Label(composite_4, SWT.NONE);
		lblVideos.setText("Videos");
		
		Label lblPdfs = new Label(composite_4, SWT.NONE);
		lblPdfs.setText("Documents");
		new Label(composite_3, SWT.NONE);
		new Label(composite_3, SWT.NONE);
		new Label(composite_3, SWT.NONE);
		new Label(composite_3, SWT.NONE);
		
		Composite composite_5 = new Composite(shlSearchSetupDialog, SWT.NONE);
		composite_5.setLayout(new GridLayout(2, false));
		composite_5.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 5, 1));
		
		Button btnNewButton = new Button(composite_5, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog stays open and result stays unset when the record count fails to
				// parse.
				if(!FFAgentSearchDialog.this.setupValues()) return;
				// Boxed to an Integer, which is what open returns to the caller.
				result = SWT.OK;
				// close disposes the shell, which ends the event loop in open.
				shlSearchSetupDialog.close();
			}
		});
		GridData gd_btnNewButton = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_btnNewButton.widthHint = 100;
		gd_btnNewButton.minimumWidth = 100;
		btnNewButton.setLayoutData(gd_btnNewButton);
		btnNewButton.setBounds(0, 0, 75, 25);
		btnNewButton.setText("OK");
		
		Button btnNewButton_1 = new Button(composite_5, SWT.NONE);
		btnNewButton_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Leaves result as it is, which is null, so the caller sees no OK.
				shlSearchSetupDialog.close();
			}
		});
		GridData gd_btnNewButton_1 = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_btnNewButton_1.minimumWidth = 100;
		gd_btnNewButton_1.widthHint = 100;
		btnNewButton_1.setLayoutData(gd_btnNewButton_1);
		btnNewButton_1.setBounds(0, 0, 75, 25);
		btnNewButton_1.setText("Cancel");
		

	}
	
	/**
	 * Returns false only when an exception is caught. The five flags are written before the parse,
	 * so a bad record count still leaves the new checkbox states in the shared config while
	 * noOfRecord keeps its old value.
	 */
	private boolean setupValues(){
		boolean res = true;
		try {
			// Each flag is overwritten, so unchecking a box turns that search field off in the
			// shared config.
			if(this.btnName.getSelection()) FileFreakConfigurer.getInstance().agentConfigDb.searchInName = true;
			else FileFreakConfigurer.getInstance().agentConfigDb.searchInName = false;
			if(this.btnPath.getSelection()) FileFreakConfigurer.getInstance().agentConfigDb.searchInPath = true;
			else FileFreakConfigurer.getInstance().agentConfigDb.searchInPath = false;
			if(this.btnDescription.getSelection()) FileFreakConfigurer.getInstance().agentConfigDb.searchInDescription = true;
			else FileFreakConfigurer.getInstance().agentConfigDb.searchInDescription = false;
			if(this.btnTags.getSelection()) FileFreakConfigurer.getInstance().agentConfigDb.searchInTags = true;
			else FileFreakConfigurer.getInstance().agentConfigDb.searchInTags = false;
			if(this.btnCategories.getSelection()) FileFreakConfigurer.getInstance().agentConfigDb.searchInCategory = true;
			else FileFreakConfigurer.getInstance().agentConfigDb.searchInCategory = false;
			String noRec = this.textNoRec.getText();
			// parseInt throws NumberFormatException for empty text, spaces, non-digits or anything
			// outside the int range, such as "3000000000". Text such as "-5" parses and is stored.
			FileFreakConfigurer.getInstance().agentConfigDb.noOfRecord = Integer.parseInt(noRec);
					
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
			// Keeps the dialog open so the user can correct the record count.
			res = false;
		}
		return res;
	}
	
	/**
	 * Loads the shared config into the widgets. If an exception is thrown partway through, the
	 * widgets already set keep their new values and the rest keep their createContents defaults.
	 */
	private void prepareDialog(){
		try {
			this.btnName.setSelection(FileFreakConfigurer.getInstance().agentConfigDb.searchInName);
			this.btnPath.setSelection(FileFreakConfigurer.getInstance().agentConfigDb.searchInPath);
			this.btnDescription.setSelection( FileFreakConfigurer.getInstance().agentConfigDb.searchInDescription);
			this.btnTags.setSelection( FileFreakConfigurer.getInstance().agentConfigDb.searchInTags);
			this.btnCategories.setSelection(FileFreakConfigurer.getInstance().agentConfigDb.searchInCategory);
			// Concatenating with an empty string writes the int in decimal, so setupValues can
			// parse it back unchanged.
			this.textNoRec.setText(""+FileFreakConfigurer.getInstance().agentConfigDb.noOfRecord);
		}
		catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
}
