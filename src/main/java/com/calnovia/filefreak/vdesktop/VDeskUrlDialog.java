/*
 * Shows a small window for a link's URL, caption and preview choice, and blocks in its own event
 * loop until that window is disposed. The caller fills urlString, urlCaption and showPreview
 * before open(), and setupData copies them into the widgets. On OK, checkInput writes the cleaned
 * values back into the same fields before the window closes, so the caller reads them once open()
 * returns. Cancel and the window's close box never run checkInput, so they leave result and the
 * fields as the caller set them.
 */
package com.calnovia.filefreak.vdesktop;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.utils.LestLogger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Adds or edits a web link of a virtual desktop. open() returns SWT.OK after a valid OK or Enter,
 * otherwise SWT.CANCEL.
 */
public class VDeskUrlDialog extends Dialog {

	/**
	 * Only the OK handler replaces this, and only after checkInput passes.
	 */
	protected Object result = SWT.CANCEL;

	protected Shell shlUrlDialog;

	private Text textUrl;

	private Text textCaption;

	private Button btnPreview;

	public String urlString;

	public String urlCaption;

	public boolean showPreview = true;

	public VDeskUrlDialog(Shell parent, int style) {
		super(parent, style);
		setText("SWT Dialog");
	}

	/**
	 * createContents must run first, because setupPosition reads the 520x200 size it sets and
	 * setupData writes into its widgets. The loop keeps the caller waiting until OK or Cancel
	 * closes, and so disposes, the shell.
	 */
	public Object open() {
		createContents();
		setupPosition();
		setupData();

		shlUrlDialog.open();
		shlUrlDialog.layout();
		Display display = getParent().getDisplay();
		while (!shlUrlDialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void setupPosition() {
		try {
			// This is read before shlUrlDialog is opened, so it is the shell that was active until
			// now. When there is none, getBounds throws, the error is logged and the dialog keeps
			// its default place.
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlUrlDialog.getBounds();

			// Centres the dialog on that shell: with bounds x 100 and width 1200, x is 100 + (1200
			// - 520) / 2 = 440.
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;

			shlUrlDialog.setLocation(x, y);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private void createContents() {
		shlUrlDialog = new Shell(getParent(), SWT.SHELL_TRIM);
		shlUrlDialog.setSize(520, 200);
		shlUrlDialog.setText("Link Dialog");
		// Two columns: labels on the left and fields stretching on the right, while the checkbox
		// and the button row span both.
		shlUrlDialog.setLayout(new GridLayout(2, false));
		shlUrlDialog.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/vdesttool_weblink.png"));

		Label lblUrl = new Label(shlUrlDialog, SWT.NONE);
		lblUrl.setText("URL:");

		textUrl = new Text(shlUrlDialog, SWT.BORDER);
		textUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblCaption = new Label(shlUrlDialog, SWT.NONE);
		lblCaption.setText("Caption:");

		textCaption = new Text(shlUrlDialog, SWT.BORDER);
		textCaption.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		btnPreview = new Button(shlUrlDialog, SWT.CHECK);
		btnPreview.setText("Show website preview");
		btnPreview.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		Composite composite = new Composite(shlUrlDialog, SWT.NONE);
		composite.setLayout(new RowLayout(SWT.HORIZONTAL));
		// Right-aligned and grabbing the spare space, so the buttons sit at the right below the
		// fields.
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 2, 1));

		Button btnOk = new Button(composite, SWT.NONE);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (checkInput()) {
					result = SWT.OK;
					shlUrlDialog.close();
				}
			}
		});
		btnOk.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnOk.setText("OK");
		// Enter in either field presses OK.
		shlUrlDialog.setDefaultButton(btnOk);

		Button btnCancel = new Button(composite, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlUrlDialog.close();
			}
		});
		btnCancel.setLayoutData(new RowData(100, SWT.DEFAULT));
		btnCancel.setText("Cancel");
	}

	private void setupData() {
		try {
			// A null field leaves its text box empty, and showPreview, true unless the caller
			// changed it, sets the checkbox.
			if (urlString != null) {
				textUrl.setText(urlString);
			}
			if (urlCaption != null) {
				textCaption.setText(urlCaption);
			}
			btnPreview.setSelection(showPreview);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private boolean checkInput() {
		boolean res = true;
		try {
			String url = textUrl.getText().trim();
			// A blank or space-only URL shows the warning and returns false, so the OK handler
			// keeps the dialog open.
			if (url.equals("")) {
				MessageBox message = new MessageBox(shlUrlDialog, SWT.ICON_WARNING | SWT.YES);
				message.setMessage("URL is mandatory field !");
				message.open();
				return false;
			}
			// Desktop.browse needs an absolute URI, so a bare host gets a scheme.
			if (!url.contains("://")) {
				url = "https://" + url;
			}
			urlString = url;
			// The caption is the icon label, so an empty one shows the URL.
			urlCaption = textCaption.getText().trim().equals("") ? url : textCaption.getText();
			showPreview = btnPreview.getSelection();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			// Any other failure also keeps the dialog open, after it is logged.
			res = false;
		}
		return res;
	}
}
