/*
 * Builds a preview-settings form in a two-column grid: a checkbox for opening the preview
 * maximised, a text field for the slide-show interval in seconds, two colour buttons and an
 * OK/Cancel row. open creates the widgets, shows the shell and runs an event loop that blocks the
 * caller until the shell is disposed, then returns result.
 */
package com.calnovia.filefreak.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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
import org.eclipse.swt.widgets.Text;

public class FilePreviewSettingsDialog extends Dialog {

    protected Object result;
    protected Shell shlPreviewSettings;
    private Text text;
    private Label lblOpenPreviewAs;
    private Label lblBackgroundColor;
    private Label lblForegroundColor;
    private Button btnColor;
    private Button btnColor_1;
    private Button btnOk;
    private Button btnCancel;
    private Composite composite;

    public FilePreviewSettingsDialog(Shell parent, int style) {
        super(parent, style);
        setText("SWT Dialog"); //$NON-NLS-1$
    }

    /**
     * Blocks the caller while still dispatching UI events, and returns only once something
     * disposes the shell.
     */
    public Object open() {
        createContents();
        shlPreviewSettings.open();
        shlPreviewSettings.layout();
        Display display = getParent().getDisplay();
        while(!shlPreviewSettings.isDisposed()) {
            if(!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result;
    }

    private void createContents() {
        // Takes its style from the constructor argument, so modality and title-bar buttons depend
        // on the caller; the 491x260 size is fixed and not DPI-scaled.
        shlPreviewSettings = new Shell(getParent(), getStyle());
        shlPreviewSettings.setSize(491, 260);
        shlPreviewSettings.setText("Preview Settings"); //$NON-NLS-1$
        // Controls fill the cells left to right, two per row, in creation order, so each label
        // pairs with the control created right after it. Tracing it: the empty label_3 and label_2
        // make a blank first row. The following rows pair the maximise label with the checkbox,
        // the timeout label with the text field, and each colour label with its button.
        shlPreviewSettings.setLayout(new GridLayout(2, false));

        Label label_3 = new Label(shlPreviewSettings, SWT.NONE);

        Label label_2 = new Label(shlPreviewSettings, SWT.NONE);

        this.lblOpenPreviewAs = new Label(shlPreviewSettings, SWT.NONE);
        lblOpenPreviewAs.setText("Open preview as a maximize window"); //$NON-NLS-1$

        Button btnCheckButton = new Button(shlPreviewSettings, SWT.CHECK);
        btnCheckButton.setSelection(true);

        Label lblSlideShowTimeout = new Label(shlPreviewSettings, SWT.NONE);
        lblSlideShowTimeout.setText("Slide show timeout interval [sec]"); //$NON-NLS-1$

        text = new Text(shlPreviewSettings, SWT.BORDER);
        // Default of 2 seconds, per the label beside it.
        text.setText("2"); //$NON-NLS-1$
        // Grabs excess horizontal space, which widens the whole second column.
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        this.lblBackgroundColor = new Label(shlPreviewSettings, SWT.NONE);
        lblBackgroundColor.setAlignment(SWT.RIGHT);
        lblBackgroundColor.setText("Background color"); //$NON-NLS-1$

        btnColor = new Button(shlPreviewSettings, SWT.NONE);
        btnColor.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            }
        });
        btnColor.setText("color"); //$NON-NLS-1$

        this.lblForegroundColor = new Label(shlPreviewSettings, SWT.NONE);
        lblForegroundColor.setText("Foreground color"); //$NON-NLS-1$

        btnColor_1 = new Button(shlPreviewSettings, SWT.NONE);
        btnColor_1.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            }
        });
        btnColor_1.setText("color"); //$NON-NLS-1$

        // Six empty labels fill three blank rows, so the button row lands in the ninth row. Being
        // the seventeenth control, the composite sits in the left column and the right cell stays
        // empty.
        Label label = new Label(shlPreviewSettings, SWT.NONE);

        Label label_1 = new Label(shlPreviewSettings, SWT.NONE);

        Label label_5 = new Label(shlPreviewSettings, SWT.NONE);

        Label label_6 = new Label(shlPreviewSettings, SWT.NONE);

        Label label_4 = new Label(shlPreviewSettings, SWT.NONE);

        Label label_7 = new Label(shlPreviewSettings, SWT.NONE);

        composite = new Composite(shlPreviewSettings, SWT.NONE);
        RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
        composite.setLayout(rowLayout);

        this.btnOk = new Button(composite, SWT.NONE);
        // Fixed 110-pixel width with the default height, so OK and Cancel come out the same width.
        btnOk.setLayoutData(new RowData(110, SWT.DEFAULT));
        btnOk.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            }
        });
        btnOk.setText("OK"); //$NON-NLS-1$

        this.btnCancel = new Button(composite, SWT.NONE);
        btnCancel.setLayoutData(new RowData(110, SWT.DEFAULT));
        btnCancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            }
        });
        btnCancel.setText("Cancel"); //$NON-NLS-1$
        // Pressing Enter in the shell triggers btnOk's selection.
        shlPreviewSettings.setDefaultButton(btnOk);
    }
}
