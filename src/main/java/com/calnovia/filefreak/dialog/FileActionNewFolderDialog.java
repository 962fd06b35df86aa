/*
 * Shows a modal one-line text prompt and blocks the caller until the user closes it. open builds
 * the widgets in createContents, centres the shell over the active shell in setupPosition, then
 * runs an event loop until the shell is disposed. The OK listener calls checkInput, and only on a
 * non-empty text copies it into folderName and sets result to SWT.OK before closing. Every other
 * way out leaves result at its starting value of SWT.CANCEL.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.utils.LestLogger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * One-line text prompt: folder name, rename, tab name, category or tag name, password, backup name
 * and the like. open returns SWT.OK or SWT.CANCEL, and folderName holds the text as typed on OK.
 */
public class FileActionNewFolderDialog extends Dialog {

	/**
	 * Starts as Cancel, so only the accepted OK path ever has to change it.
	 */
	protected Object result = SWT.CANCEL;
	protected Shell shlNewFolderDialog;
	private Text textName;
	private String initialText;
	private String message;
	/**
	 * Stays null until OK is accepted, so read it only after open returned SWT.OK.
	 */
	public String folderName;

	/**
	 * Ratio of the screen's horizontal DPI to the platform default DPI, multiplied into the fixed
	 * pixel sizes below. With a ratio of 2 the 460 by 150 shell becomes 920 by 300. It is computed
	 * once, when the class is loaded.
	 */
	public static final float DPI_SCALE = Display.getDefault().getDPI().x
			/ FileFreakConfigurer.getInstance().getNativeSupport().getDefaultDpi();

	/**
	 * Create the dialog. OK and Cancel are always shown, whatever the style.
	 */
	public FileActionNewFolderDialog(Shell parent, int style, String initialText, String message) {
		super(parent, style);
		setText("SWT Dialog");
		this.initialText = initialText;
		this.message = message;
	}

	/**
	 * Open the dialog. Closing from the title bar returns SWT.CANCEL.
	 * 
	 * @return the result
	 */
	public Object open() {
		// The widgets must exist before setupPosition reads the shell size.
		createContents();
		setupPosition();
		shlNewFolderDialog.open();
		shlNewFolderDialog.layout();
		Display display = getParent().getDisplay();
		// Nested event loop: open returns only after OK, Cancel or a close has disposed the shell,
		// and by then result holds the answer.
		while (!shlNewFolderDialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void setupPosition() {
		try {
			// Centres over the active shell. If there is none, the exception is logged and the
			// shell keeps its default location. Example: a parent at x 100 with width 800 and a
			// dialog width of 460 give x = 100 + (800 - 460) / 2 = 270.
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlNewFolderDialog.getBounds();
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;
			shlNewFolderDialog.setLocation(x, y);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// PRIMARY_MODAL blocks input to the parent shell while the prompt is open.
		shlNewFolderDialog = new Shell(getParent(), SWT.CLOSE | SWT.TITLE | SWT.PRIMARY_MODAL);
		shlNewFolderDialog.setSize((int) (460 * DPI_SCALE), (int) (150 * DPI_SCALE));
		shlNewFolderDialog.setText("File Action Dialog");
		shlNewFolderDialog.setLayout(new GridLayout(1, false));
		shlNewFolderDialog.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
				"/images_toolbar/appicon_file_falcon.png"));

		Label lblMessage = new Label(shlNewFolderDialog, SWT.WRAP);
		GridData gd_lblMessage = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// The width hint lets the wrapping label break a long message onto more lines instead of
		// widening the shell.
		gd_lblMessage.widthHint = (int) (430 * DPI_SCALE);
		lblMessage.setLayoutData(gd_lblMessage);
		lblMessage.setText(message != null ? message : "");

		textName = new Text(shlNewFolderDialog, SWT.BORDER);
		textName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textName.setText(initialText != null ? initialText : "");
		// The initial text is pre-selected, so typing replaces it.
		textName.selectAll();

		Composite composite = new Composite(shlNewFolderDialog, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));

		Button btnOk = new Button(composite, SWT.NONE);
		GridData gd_btnOk = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnOk.widthHint = 100;
		btnOk.setLayoutData(gd_btnOk);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// On an empty text the warning is shown and the dialog stays open for another try.
				if (checkInput()) {
					folderName = textName.getText();
					result = SWT.OK;
					shlNewFolderDialog.close();
				}
			}
		});
		btnOk.setText("OK");

		Button btnCancel = new Button(composite, SWT.NONE);
		GridData gd_btnCancel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnCancel.widthHint = 100;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = SWT.CANCEL;
				shlNewFolderDialog.close();
			}
		});
		btnCancel.setText("Cancel");

		// Enter triggers OK; Esc closes the shell, which leaves the result at Cancel.
		shlNewFolderDialog.setDefaultButton(btnOk);
		textName.setFocus();
	}

	private boolean checkInput() {
		// Only the empty string is rejected; a name of spaces passes and is kept in folderName as
		// typed.
		if (textName.getText().isEmpty()) {
			MessageBox message = new MessageBox(shlNewFolderDialog, SWT.ICON_WARNING | SWT.YES);
			message.setMessage("Name is mandatory field !");
			message.open();
			return false;
		}
		return true;
	}
}
