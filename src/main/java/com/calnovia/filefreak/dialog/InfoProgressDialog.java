/*
 * Modal progress window that shows a fixed message, an optional "Found files" counter and an
 * optional Cancel button, and blocks in its own event loop until closed. Its owner opens it,
 * pushes counter text through updateProgressInfoText and closes it with closeInfoDialog; both need
 * the shell created by open(). Cancel closes the window and then either stops the linked search
 * dialog or, when there is none, closes the parent shell. SWT widgets may only be touched on the
 * UI thread, so background work must reach these methods through Display.asyncExec or syncExec.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.utils.LestLogger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class InfoProgressDialog extends Dialog {

	protected Object result;
	protected Shell shlProgressDialog;
	private String textMessage;
	private boolean buttonVisible;
	private boolean fileCountVisible;
	private Shell parentShell;
	/**
	 * Optional. When null, Cancel closes parentShell instead.
	 */
	private FileActionSearchDialog searchDialog;
	private Label lblProgressInfo;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public InfoProgressDialog(Shell parent, int style, String textMessage, boolean buttonVisible, FileActionSearchDialog searchDialog, boolean fileCountVisible) {
		super(parent, style);
		this.parentShell = parent;
		this.textMessage = textMessage;
		this.buttonVisible = buttonVisible;
		this.searchDialog = searchDialog;
		this.fileCountVisible = fileCountVisible;
		setText("SWT Dialog");
	}

	private void setupPosition() {
		try {
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlProgressDialog.getBounds();
			// Centers on the active shell; if there is none, the exception is logged and the shell
			// keeps its default location.
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;
			shlProgressDialog.setLocation(x, y);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		createContents();
		setupPosition();
		shlProgressDialog.open();
		shlProgressDialog.layout();
		Display display = getParent().getDisplay();
		while (!shlProgressDialog.isDisposed()) {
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
		// Without SWT.CLOSE the shell has no close box, so it ends only through Cancel or
		// closeInfoDialog.
		shlProgressDialog = new Shell(getParent(), SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL);
		shlProgressDialog.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Cancelling the ESC traversal keeps the keyboard from dismissing the window while
				// work runs.
				if (e.detail == SWT.TRAVERSE_ESCAPE) {
					e.doit = false;
				}
			}
		});
		shlProgressDialog.setSize(503, 136);
		shlProgressDialog.setText("Progress Dialog");
		shlProgressDialog.setLayout(new GridLayout(1, false));
		Label lblNewLabel = new Label(shlProgressDialog, SWT.NONE);
		lblNewLabel.setText(textMessage);
		// lblProgressInfo exists only when fileCountVisible is set, and updateProgressInfoText
		// checks the same flag before touching it.
		if (fileCountVisible) {
			lblProgressInfo = new Label(shlProgressDialog, SWT.NONE);
			lblProgressInfo.setText("Found files: 0");
			lblProgressInfo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}
		Composite composite = new Composite(shlProgressDialog, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		if (buttonVisible) {
			Button btnNewButton = new Button(composite, SWT.NONE);
			btnNewButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The window closes first. Then either stopSearch runs on the search dialog,
					// or, without one, the parent shell is closed too.
					shlProgressDialog.close();
					if (searchDialog != null) {
						searchDialog.stopSearch();
					} else {
						parentShell.close();
					}
				}
			});
			GridData gd_btnNewButton = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
			gd_btnNewButton.minimumWidth = 100;
			gd_btnNewButton.widthHint = 100;
			btnNewButton.setLayoutData(gd_btnNewButton);
			btnNewButton.setText("Cancel");
		}
	}

	/**
	 * Needs open() to have created the shell; before that shlProgressDialog is null.
	 */
	public void closeInfoDialog() {
		shlProgressDialog.close();
	}

	public void updateProgressInfoText(String text) {
		// When the counter is hidden, the text is dropped.
		if (fileCountVisible)
			lblProgressInfo.setText(text);
	}
}
