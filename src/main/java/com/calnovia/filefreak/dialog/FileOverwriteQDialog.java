/*
 * Asks the user how to resolve a clash between two files and records the answer as an EFileOption.
 * The caller passes both paths to setPaths and then calls open. open builds the widgets, centres
 * the shell over the active window and fills in each file's path, size and creation time. It then
 * runs a blocking event loop until the shell is disposed, after which getSelectedOption yields the
 * choice. Every button goes through handleAction, which stores the option and closes the shell for
 * each choice except COMPARE and SHOW_THUMBS; ticking the thumbnail checkbox loads preview images
 * for both files.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class FileOverwriteQDialog extends Dialog {

    /**
     * Groups digits in threes with no decimals, so a size of 1234567 prints as 1,234,567; the
     * grouping separator comes from the default locale.
     */
    private NumberFormat numberFormatter = new DecimalFormat("###,###,###"); //$NON-NLS-1$
    /**
     * "HH" is the 24-hour field, so 14:05 prints as 14:05. The
     * value shown is the creation time, not the modification time.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm"); //$NON-NLS-1$

    /**
     * Returned by open; the user's choice itself is read through getSelectedOption.
     */
    protected Object result;
    /**
     * Created anew by createContents; disposing this shell is what ends the event loop in open.
     */
    protected Shell shlChooseOption;

    /**
     * Shown in the group titled "Overwrite", beside the delete icon.
     */
    private Path oldFilePath;
    /**
     * Shown in the group titled "With file", beside the accept icon.
     */
    private Path newFilePath;
    /**
     * Null until a button is pressed; if the window is closed by its title-bar close box instead,
     * a fresh dialog reports null.
     */
    private EFileOption selectedOption;

    private Group grpOverwrite;
    private Label lblOldFileProp;
    private Label lblImageSource;
    private Group grpWithFile;
    private Label lblNewFileProp;
    private Label lblImageDest;
    private Label lblNewLabel;
    private Text textOldFile;
    private Text textNewFile;
    private Button btnOverwrite;

    /**
     * Dialog keeps the style, but createContents builds its shell with fixed flags, so only the
     * parent affects the window that appears.
     */
    public FileOverwriteQDialog(Shell parent, int style) {
        super(parent, style);
        setText("SWT Dialog"); //$NON-NLS-1$
    }

    /**
     * Must be called before open, because setPathsLabel and showThumbsHandler both read these
     * fields.
     */
    public void setPaths(final Path oldFilePath, final Path newFilePath) {
        this.oldFilePath = oldFilePath;
        this.newFilePath = newFilePath;
    }

    /**
     * The runnable is queued on the display and runs from the event loop in open, after the shell
     * has been shown, so the focus lands on a visible control.
     */
    private void setFocusOvewrwrite() {
        FileFreakConfigurer.getInstance().getShell().getDisplay().asyncExec(new Runnable() {

            public void run() {
                btnOverwrite.setFocus();
                btnOverwrite.setSelection(true);
            }
        });
    }

    /**
     * Reads the size and creation time of both files. If either read throws (missing file, null
     * path, denied access), control jumps to the catch before any widget text is set, so both path
     * fields and both property labels stay blank. For example, a 2048-byte file gives "2,048 bytes
     * " followed by its creation time in the dateFormatter pattern.
     */
    private void setPathsLabel() {
        try {
            BasicFileAttributes attrOld = Files.readAttributes(oldFilePath, BasicFileAttributes.class);
            BasicFileAttributes attrNew = Files.readAttributes(newFilePath, BasicFileAttributes.class);
            String oldProp = ""; //$NON-NLS-1$
            String newProp = ""; //$NON-NLS-1$
            if(attrOld != null) {
                oldProp = new StringBuilder(numberFormatter.format(attrOld.size())).append(" bytes ") //$NON-NLS-1$
                        .append(dateFormatter.format(new Date(attrOld.creationTime().toMillis()))).toString();
            }
            if(attrNew != null) {
                newProp = new StringBuilder(numberFormatter.format(attrNew.size())).append(" bytes ") //$NON-NLS-1$
                        .append(dateFormatter.format(new Date(attrNew.creationTime().toMillis()))).toString();
            }
            // toAbsolutePath resolves a relative path against the working directory, so the
            // read-only fields always show a full path.
            this.textOldFile.setText(oldFilePath.toAbsolutePath().toString());
            this.textNewFile.setText(newFilePath.toAbsolutePath().toString());
            this.lblOldFileProp.setText(oldProp);
            this.lblNewFileProp.setText(newProp);
        } catch(Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Meant to be read after open returns; it holds the last button pressed, including COMPARE,
     * which does not close the dialog.
     */
    public EFileOption getSelectedOption() {
        return selectedOption;
    }

    /**
     * Centres the dialog over whichever shell is active. getActiveShell returns null when no shell
     * of the application has focus; the resulting exception is caught and logged, and the dialog
     * keeps the position the platform gave it.
     */
    private void setupPosition() {
        try {
            Shell primary = Display.getDefault().getActiveShell();
            Rectangle bounds = primary.getBounds();
            Rectangle rect = shlChooseOption.getBounds();

            // Integer division; with an active shell at x=100 and width 1000 and a dialog 852
            // wide, x = 100 + (1000 - 852) / 2 = 174. A dialog wider than the active shell gets a
            // smaller x and overhangs both sides equally.
            int x = bounds.x + (bounds.width - rect.width) / 2;
            int y = bounds.y + (bounds.height - rect.height) / 2;
            shlChooseOption.setLocation(x, y);
        } catch(Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    /**
     * The order matters: the widgets must exist before they are positioned and filled, and the
     * focus request is queued before the loop starts dispatching. The loop blocks the caller while
     * still dispatching events, until handleAction or the title-bar close disposes the shell.
     */
    public Object open() {
        createContents();
        setupPosition();
        setPathsLabel();
        setFocusOvewrwrite();
        shlChooseOption.open();
        shlChooseOption.layout();
        Display display = getParent().getDisplay();
        while(!shlChooseOption.isDisposed()) {
            if(!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result;
    }

    private void createContents() {
        // APPLICATION_MODAL blocks input to the application's other shells while this one is open;
        // without SWT.RESIZE the user cannot resize it.
        shlChooseOption = new Shell(getParent(), SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL);
        // Scales the base 568x475 size by DPI_SCALE; with a default of 96 DPI and a screen at 144
        // DPI that factor is 1.5, giving 852x712 after the int cast truncates 712.5. The static
        // DPI fields are set at class load, so they are ready here even though they are declared
        // at the end.
        shlChooseOption.setSize((int)(568*DPI_SCALE), (int)(475*DPI_SCALE));
        shlChooseOption.setText("Choose Option"); //$NON-NLS-1$
        GridLayout gl_shlChooseOption = new GridLayout(1, false);
        gl_shlChooseOption.verticalSpacing = 2;
        gl_shlChooseOption.marginWidth = 2;
        gl_shlChooseOption.marginHeight = 2;
        gl_shlChooseOption.horizontalSpacing = 2;
        shlChooseOption.setLayout(gl_shlChooseOption);

        grpOverwrite = new Group(shlChooseOption, SWT.NONE);
        GridData gd_grpOverwrite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_grpOverwrite.heightHint = 120;
        grpOverwrite.setLayoutData(gd_grpOverwrite);
        grpOverwrite.setText("Overwrite"); //$NON-NLS-1$

        // The groups have no layout, so their children are placed with absolute pixel bounds that
        // DPI_SCALE does not scale.
        this.lblOldFileProp = new Label(grpOverwrite, SWT.NONE);
        lblOldFileProp.setBounds(10, 55, 365, 20);
        this.lblImageSource = new Label(grpOverwrite, SWT.NONE);
        // A 140x70 slot that showThumbsHandler fills with the source thumbnail.
        lblImageSource.setBounds(400, 65, 140, 70);

        Label lblIconDelete = new Label(grpOverwrite, SWT.NONE);
        lblIconDelete.setImage(SWTResourceManager.getImage(FileOverwriteQDialog.class, "/images/icons-delete-icon.png")); //$NON-NLS-1$
        lblIconDelete.setBounds(10, 80, 30, 16);

        textOldFile = new Text(grpOverwrite, SWT.READ_ONLY);
        textOldFile.setBounds(10, 20, 540, 26);

        // Holds only the centred arrow icon, in a 24-pixel strip between the two groups.
        Composite composite_3 = new Composite(shlChooseOption, SWT.NONE);
        GridLayout gl_composite_3 = new GridLayout(1, true);
        gl_composite_3.verticalSpacing = 2;
        gl_composite_3.marginWidth = 2;
        gl_composite_3.marginHeight = 2;
        gl_composite_3.horizontalSpacing = 2;
        composite_3.setLayout(gl_composite_3);
        GridData gd_composite_3 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_composite_3.heightHint = 24;
        composite_3.setLayoutData(gd_composite_3);

        this.lblNewLabel = new Label(composite_3, SWT.NONE);
        lblNewLabel.setImage(SWTResourceManager.getImage(FileOverwriteQDialog.class, "/images/icons-arrow-up-icon 16.png")); //$NON-NLS-1$
        lblNewLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));

        grpWithFile = new Group(shlChooseOption, SWT.NONE);
        GridData gd_grpWithFile = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_grpWithFile.heightHint = 120;
        grpWithFile.setLayoutData(gd_grpWithFile);
        grpWithFile.setText("With file"); //$NON-NLS-1$

        this.lblNewFileProp = new Label(grpWithFile, SWT.NONE);
        lblNewFileProp.setBounds(10, 55, 365, 20);
        this.lblImageDest = new Label(grpWithFile, SWT.NONE);
        lblImageDest.setBounds(400, 65, 140, 70);
        lblImageDest.setText(""); //$NON-NLS-1$
        Label lblImageOk = new Label(grpWithFile, SWT.NONE);
        lblImageOk.setImage(SWTResourceManager.getImage(FileOverwriteQDialog.class, "/images/icons-accept.png")); //$NON-NLS-1$
        lblImageOk.setBounds(10, 80, 30, 16);

        textNewFile = new Text(grpWithFile, SWT.READ_ONLY);
        textNewFile.setBounds(10, 20, 540, 26);

        Composite composite_4 = new Composite(shlChooseOption, SWT.NONE);
        composite_4.setLayout(new GridLayout(1, false));
        composite_4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // Ticking the box forwards to handleAction to load thumbnails; unticking clears both
        // thumbnail labels directly here.
        Button btnShowThumbnails = new Button(composite_4, SWT.CHECK);
        btnShowThumbnails.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                if(((Button)e.widget).getSelection()) {
                    handleAction(EFileOption.SHOW_THUMBS);
                } else {
                    lblImageSource.setImage(null);
                    lblImageDest.setImage(null);
                }
            }
        });
        btnShowThumbnails.setText("Show thumbnails"); //$NON-NLS-1$

        Composite composite = new Composite(shlChooseOption, SWT.NONE);
        // Three columns, filled row by row, so the nine buttons below form three rows: Overwrite,
        // Overwrite all, Skip; then Cancel, Overwrite All Older, Skip All; then Auto-Rename,
        // Auto-Rename All, Compare.
        GridLayout gl_composite = new GridLayout(3, false);
        gl_composite.verticalSpacing = 2;
        gl_composite.marginWidth = 2;
        gl_composite.marginHeight = 2;
        gl_composite.horizontalSpacing = 2;
        composite.setLayout(gl_composite);
        GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_composite.heightHint = 99;
        composite.setLayoutData(gd_composite);

        this.btnOverwrite = new Button(composite, SWT.NONE);
        btnOverwrite.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleAction(EFileOption.OVERWRITE);
            }
        });
        GridData gd_btnOverwrite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_btnOverwrite.widthHint = 100;
        btnOverwrite.setLayoutData(gd_btnOverwrite);
        btnOverwrite.setText("Overwrite"); //$NON-NLS-1$

        Button btnOverwriteAll = new Button(composite, SWT.NONE);
        btnOverwriteAll.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleAction(EFileOption.OVERWRITE_ALL);
            }
        });
        GridData gd_btnOverwriteAll = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_btnOverwriteAll.widthHint = 100;
        btnOverwriteAll.setLayoutData(gd_btnOverwriteAll);
        btnOverwriteAll.setText("Overwrite all"); //$NON-NLS-1$

        Button btnSkip = new Button(composite, SWT.NONE);
        btnSkip.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleAction(EFileOption.SKIP);
            }
        });
        GridData gd_btnSkip = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_btnSkip.widthHint = 100;
        btnSkip.setLayoutData(gd_btnSkip);
        btnSkip.setText("Skip"); //$NON-NLS-1$

        Button btnCancel = new Button(composite, SWT.NONE);
        btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        btnCancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleAction(EFileOption.CANCEL);
            }
        });
        btnCancel.setText("Cancel"); //$NON-NLS-1$

        Button btnOverwriteOlder = new Button(composite, SWT.NONE);
        btnOverwriteOlder.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        btnOverwriteOlder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleAction(EFileOption.OVERWRITE_ALL_OLDER);
            }
        });
        btnOverwriteOlder.setText("Overwrite All Older"); //$NON-NLS-1$

        Button btnSkipAll = new Button(composite, SWT.NONE);
        btnSkipAll.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        btnSkipAll.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleAction(EFileOption.SKIP_ALL);
            }
        });
        btnSkipAll.setText("Skip All"); //$NON-NLS-1$

        Button btnRename = new Button(composite, SWT.NONE);
        btnRename.setToolTipText("File will be renamed adding unique extension"); //$NON-NLS-1$
        btnRename.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        btnRename.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                handleAction(EFileOption.RENAME);
            }
        });
        btnRename.setText("Auto-Rename"); //$NON-NLS-1$

        Button btnRenameAutoSource = new Button(composite, SWT.NONE);
        btnRenameAutoSource.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        btnRenameAutoSource.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                handleAction(EFileOption.RENAME_ALL_COPIED);
            }
        });
        btnRenameAutoSource.setText("Auto-Rename All"); //$NON-NLS-1$

        Button btnCompare = new Button(composite, SWT.NONE);
        btnCompare.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        btnCompare.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                handleAction(EFileOption.COMPARE);
            }
        });
        btnCompare.setText("Compare"); //$NON-NLS-1$
        // Sets the same focus and selection as setFocusOvewrwrite, but before the shell is open;
        // the request queued in open applies them again once the shell is visible.
        btnOverwrite.setFocus();
        btnOverwrite.setSelection(true);
    }

    /**
     * Every case other than COMPARE and SHOW_THUMBS records the option and closes the shell, which
     * disposes it and ends the loop in open. COMPARE only records the option, so the dialog stays
     * up and a later button replaces the choice. Any exception is logged.
     */
    private void handleAction(EFileOption option) {
        try {
            switch(option) {
                case OVERWRITE :
                    selectedOption = EFileOption.OVERWRITE;
                    shlChooseOption.close();
                    break;
                case OVERWRITE_ALL :
                    selectedOption = EFileOption.OVERWRITE_ALL;
                    shlChooseOption.close();
                    break;
                case SKIP :
                    selectedOption = EFileOption.SKIP;
                    shlChooseOption.close();
                    break;
                case CANCEL :
                    selectedOption = EFileOption.CANCEL;
                    shlChooseOption.close();
                    break;
                case OVERWRITE_ALL_OLDER :
                    selectedOption = EFileOption.OVERWRITE_ALL_OLDER;
                    shlChooseOption.close();
                    break;
                case SKIP_ALL :
                    selectedOption = EFileOption.SKIP_ALL;
                    shlChooseOption.close();
                    break;
                case RENAME :
                    selectedOption = EFileOption.RENAME;
                    shlChooseOption.close();
                    break;
                case RENAME_ALL_COPIED :
                    selectedOption = EFileOption.RENAME_ALL_COPIED;
                    shlChooseOption.close();
                    break;
                case COMPARE :
                    selectedOption = EFileOption.COMPARE;
                    break;
                case SHOW_THUMBS :
                    // The checkbox listener only forwards here when the box is ticked.
                    // Images are never cleared here.
                    showThumbsHandler();
                    break;
            }
        } catch(Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Looks up a LestFileAdapter for each path and asks LestImageHelper for its gallery image. A
     * label is set only when both lookups return non-null, so a file without an image leaves that
     * label's current image in place. Any exception is swallowed without logging, and one thrown
     * during the source lookup also stops the destination image from loading.
     */
    private void showThumbsHandler() {
        try {
            LestFileAdapter fileSource = LestFile.getInstance().getLestFileForPath(oldFilePath, true);
            if(fileSource != null) {
                Image imageSource = LestImageHelper.getInstance().getImageForGallery(fileSource);
                if(imageSource != null) {
                    lblImageSource.setImage(imageSource);
                }
            }
            LestFileAdapter fileDest = LestFile.getInstance().getLestFileForPath(newFilePath, true);
            if(fileDest != null) {
                Image imageDest = LestImageHelper.getInstance().getImageForGallery(fileDest);
                if(imageDest != null) {
                    lblImageDest.setImage(imageDest);
                }
            }
        } catch(Exception err) {
            // ignore
        }
    }

    /**
     * Static fields are initialised in textual order when the class loads, so DPI_CURRENT and
     * DPI_DEFAULT are set before DPI_SCALE reads them. Display.getDefault creates the default
     * display on the loading thread if none exists yet.
     */
    public static final int DPI_CURRENT = Display.getDefault().getDPI().x;
    public static final float DPI_DEFAULT = FileFreakConfigurer.getInstance().getNativeSupport().getDefaultDpi();
    /**
     * An int divided by a float gives a float, so there is no integer truncation: 120 / 96f =
     * 1.25.
     */
    public static final float DPI_SCALE = DPI_CURRENT / DPI_DEFAULT;
}
