/*
 * Editor dialog for a code snippet, with a GenericSourceViewer for keyword highlighting, a caption
 * field, a language combo and three clickable theme labels. The caller may set codeSettings and
 * codeText before open; open builds the controls, centers the shell, restores those values through
 * setupData and runs the event loop until the shell is disposed. OK calls checkInput, which writes
 * the encoded settings and the code text back to the public fields and closes with SWT.OK only
 * when the code is not blank. The settings string is the caption (or "NONE"), the language index
 * and the theme number, joined by "%22%".
 */
package com.calnovia.filefreak.vdesktop;

import com.calnovia.filefreak.control.GenericSourceViewer;
import com.calnovia.filefreak.control.LestPreviewUtils;
import com.calnovia.filefreak.utils.LestLogger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class VDeskCodeEditorDialog extends Dialog {

	protected Shell shlNoteDialog;
	/**
	 * Stays null unless OK passes checkInput, so Cancel and the title-bar close both return null.
	 */
	protected Object result;
	boolean buttonVisible = false;
	private GenericSourceViewer sourceViewer;

	/**
	 * Java keywords to match the combo's default selection at index 0.
	 */
	private String[] keyword = LestPreviewUtils.getInstance().getKeywordsForFile("java");
	private Text text;
	private Combo combo_languages;
	/**
	 * Current theme number, 1 to 3; set by the theme labels or restored from settings, and saved
	 * by getSettings.
	 */
	private int themeStyle = 1;
	
	/**
	 * Input and output: read by setupData on open and rewritten by checkInput when OK is pressed.
	 */
	public String codeSettings;
	public String codeText;
	

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public VDeskCodeEditorDialog(Shell parent, int style) {
		super(parent, style);
		setText("SWT Dialog");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		
		createControls();

		setupPosition();
		
		// Must follow createControls, because it writes into the text box, combo and viewer
		// created there.
		setupData();
		
		
		shlNoteDialog.open();
		shlNoteDialog.layout();
		Display display = getParent().getDisplay();
		while (!shlNoteDialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void setupPosition() {
		
		try {
			
			// getActiveShell returns null when no shell is active; getBounds then throws, the
			// error is logged and the shell keeps its default location.
			Shell primary = Display.getDefault().getActiveShell();
			
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlNoteDialog.getBounds();
			
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;
			
			shlNoteDialog.setLocation(x, y);
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		} 
	}
	
	private void setupData() {
		
		try {
		
			// Null or empty settings skip the restore, leaving an empty caption, java and theme 1.
			if (codeSettings != null && !codeSettings.equals("")) {
			
				// Example: "My caption%22%3%22%2" splits into caption "My caption", combo index 3
				// (sql) and theme 2.
				String sett[] = codeSettings.split("%22%");
				
				// "NONE" is the getSettings marker for an empty caption, so a caption typed as
				// exactly "NONE" also comes back empty.
				String caption = sett[0].equals("NONE") ? "" : sett[0]; 
				text.setText(caption);
				
				// A non-numeric or missing field throws here; the catch below logs it and skips
				// the remaining steps, including restoring codeText.
				int index = Integer.parseInt(sett[1]);
				combo_languages.select(index);
											
				// Reads the language name back from the combo, so the keywords match the language
				// shown.
				String selectedLang = combo_languages.getItem(combo_languages.getSelectionIndex());	
							
				String[] keywords = LestPreviewUtils.getInstance().getKeywordsForFile(selectedLang);	
				
				sourceViewer.setKeywords(keywords);
				
				// Stored in the field as well as applied, so pressing OK without touching the
				// theme labels saves the same theme.
				themeStyle = Integer.parseInt(sett[2]);
				
				sourceViewer.setStyleCustom(themeStyle);
				
			}
			
			// Restored even when there are no settings, so code can be loaded without a caption or
			// language.
			if (codeText != null) {
				sourceViewer.setText(codeText);
			}
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
		
	}
	
	/**
	 * Create contents of the dialog.
	 */
	public void createControls() {
		
		shlNoteDialog = new Shell(getParent(), SWT.TITLE | SWT.RESIZE | SWT.CLOSE | SWT.MIN | SWT.MAX);
		shlNoteDialog.setSize(532, 588);
		shlNoteDialog.setText("Text Dialog");
		shlNoteDialog.setLayout(new GridLayout(1, false));
		
		Label lblCodeSnippet = new Label(shlNoteDialog, SWT.NONE);
		lblCodeSnippet.setText("Code snippet:");
		
		Composite composite = new Composite(shlNoteDialog, SWT.FLAT);
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_composite.heightHint = 374;
		composite.setLayoutData(gd_composite);
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		sourceViewer = new GenericSourceViewer();
		// Starts with the Java keywords; the FillLayout on the composite makes the viewer fill it.
		sourceViewer.BuildViewer(composite, keyword, true);
		sourceViewer.setEditable(true);		
		
		Label lblComment = new Label(shlNoteDialog, SWT.NONE);
		lblComment.setText("Caption:");
		
		text = new Text(shlNoteDialog, SWT.FLAT);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Composite composite_3 = new Composite(shlNoteDialog, SWT.NONE);
		GridLayout gl_composite_3 = new GridLayout(2, false);
		gl_composite_3.verticalSpacing = 2;
		gl_composite_3.marginWidth = 2;
		gl_composite_3.horizontalSpacing = 2;
		gl_composite_3.marginHeight = 2;
		composite_3.setLayout(gl_composite_3);
		GridData gd_composite_3 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_composite_3.heightHint = 38;
		composite_3.setLayoutData(gd_composite_3);
		
		Label lblProgrammingLanguage = new Label(composite_3, SWT.NONE);
		lblProgrammingLanguage.setText("Language (highlighting):");
		
		combo_languages = new Combo(composite_3, SWT.FLAT | SWT.READ_ONLY);
		GridData gd_combo_languages = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_combo_languages.widthHint = 100;
		combo_languages.setLayoutData(gd_combo_languages);
		// The saved settings keep this list's position, not the name, so reordering the list
		// changes what stored indexes mean.
		String[] items = new String[] {"java", "cs", "ts", "sql", "js", "html", "py", "cpp", "php"};
		combo_languages.setItems(items);
		combo_languages.select(0);
		combo_languages.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				


				// Only the highlighting keywords change; the theme and the text stay as they are.
				String selectedLang = combo_languages.getItem(combo_languages.getSelectionIndex());				
				String[] keywords = LestPreviewUtils.getInstance().getKeywordsForFile(selectedLang);	
				sourceViewer.setKeywords(keywords);				
				
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
		
		Composite composite_2 = new Composite(shlNoteDialog, SWT.NONE);
		RowLayout rl_composite_2 = new RowLayout(SWT.HORIZONTAL);
		composite_2.setLayout(rl_composite_2);
		GridData gd_composite_2 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_composite_2.widthHint = 307;
		gd_composite_2.heightHint = 27;
		composite_2.setLayoutData(gd_composite_2);
		
		Label lblTheme_1 = new Label(composite_2, SWT.NONE);
		// Each theme label works as a button on mouseDown: it restyles the viewer and records the
		// theme number; the label's own colors preview that theme.
		lblTheme_1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				
				sourceViewer.setStyleCustom(1);	
				themeStyle = 1;
				
			}			
		});
		lblTheme_1.setForeground(SWTResourceManager.getColor(0, 0, 0));
		lblTheme_1.setBackground(SWTResourceManager.getColor(255, 255, 255));
		lblTheme_1.setAlignment(SWT.CENTER);
		lblTheme_1.setLayoutData(new RowData(100, SWT.DEFAULT));
		lblTheme_1.setText("Theme 1");
		
		Label lblTheme = new Label(composite_2, SWT.NONE);
		lblTheme.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				
				sourceViewer.setStyleCustom(2);
				themeStyle = 2;
				
			}
		});
		lblTheme.setForeground(SWTResourceManager.getColor(255, 255, 255));
		lblTheme.setBackground(SWTResourceManager.getColor(69, 69, 69));
		lblTheme.setAlignment(SWT.CENTER);
		lblTheme.setLayoutData(new RowData(100, SWT.DEFAULT));
		lblTheme.setText("Theme 2");
		
		Label lblTheme_2 = new Label(composite_2, SWT.NONE);
		lblTheme_2.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				
				sourceViewer.setStyleCustom(3);
				themeStyle = 3;			
				
			}
		});
		lblTheme_2.setForeground(SWTResourceManager.getColor(255, 255, 255));
		lblTheme_2.setBackground(SWTResourceManager.getColor(0, 0, 255));
		lblTheme_2.setAlignment(SWT.CENTER);
		lblTheme_2.setLayoutData(new RowData(100, SWT.DEFAULT));
		lblTheme_2.setText("Theme 3");
		
		Composite composite_1 = new Composite(shlNoteDialog, SWT.NONE);
		composite_1.setLayout(new RowLayout(SWT.HORIZONTAL));
		GridData gd_composite_1 = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_composite_1.heightHint = 31;
		composite_1.setLayoutData(gd_composite_1);
		
		Button btnOk = new Button(composite_1, SWT.NONE);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// The shell closes only when checkInput accepts the code; otherwise the warning
				// has been shown and the dialog stays open.
				if (checkInput()) {
					result = SWT.OK;
					shlNoteDialog.close();
				}
				
			}
		});
		btnOk.setLayoutData(new RowData(90, SWT.DEFAULT));
		btnOk.setText("OK");
		
		Button btnCancel = new Button(composite_1, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Leaves result null; an earlier OK that failed validation has already overwritten
				// codeSettings and codeText.
				shlNoteDialog.close();
			}
		});
		btnCancel.setLayoutData(new RowData(90, SWT.DEFAULT));
		btnCancel.setText("Cancel");
		
	}
	
	
	/**
	 * Returns false when the code is blank, but stores the settings and text in both cases.
	 */
	private boolean checkInput() {
		
		boolean res = true;
		
		try {
			
			// Whitespace-only code counts as blank.
			if (sourceViewer.getText() == null || sourceViewer.getText().trim().equals("")) {
				
				MessageBox message = new MessageBox(shlNoteDialog, SWT.ICON_WARNING | SWT.YES);                       
				message.setMessage("Note is mandatory field !");
	  	  	    message.open();				
				
				res = false;
			}
			
			// Runs even after a failed check, so the public fields always reflect the last OK
			// attempt.
			codeSettings = getSettings();
			codeText = sourceViewer.getText();
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
		
		return res;
	}
	
	// Caption, language index and theme, joined by "%22%"
	private String getSettings() {
		
		StringBuilder sb = new StringBuilder();
		
		// An empty caption is written as "NONE" so the first field is never empty; setupData maps
		// it back to "".
		if (text.getText() != null && !text.getText().equals("")) {
			sb.append(text.getText());
		} else {
			sb.append("NONE");
		}
		
		// Example: an empty caption with java and theme 1 gives "NONE%22%0%22%1".
		sb.append("%22%" + combo_languages.getSelectionIndex());
		sb.append("%22%" + themeStyle);
		
		return sb.toString();
		
	}
}
