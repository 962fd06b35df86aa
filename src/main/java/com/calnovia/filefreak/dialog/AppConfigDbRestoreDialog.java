/*
 * Shows the backup archives in the LestDbRepoBackup folder under the application folder in a modal
 * table, and lets the user delete one or restore the database from it. open builds the shell
 * through createContents, which lays out the widgets, adds four columns in setupTable and fills
 * rows in setupData. It then centers the shell and runs the event loop until the shell is
 * disposed. Each row keeps its File as item data, which deleteDbBackup and restoreDb read back
 * from the first selected row. A restore closes the database, removes its folder, unpacks the
 * chosen archive into the folder's parent through FileActionProgressDialog, and then reinitializes
 * the repository.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.utils.CompressConfig;
import com.calnovia.filefreak.utils.ECompressionType;
import com.calnovia.filefreak.utils.LestLogger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class AppConfigDbRestoreDialog extends Dialog {

    /**
     * Returned by open; nothing in this class assigns it after this initializer, so callers
     * receive SWT.CANCEL.
     */
    protected Object result = SWT.CANCEL;
    protected Shell shlFileList;
    private Table table;
    private String[] copyList;
    private Text text;

    /**
     * Create the dialog.
     */
    public AppConfigDbRestoreDialog(final Shell parent, final int style) {
        super(parent, style);
        copyList = copyList;
        // Sets the Dialog title, but createContents gives the shell its own title text, which is
        // the one shown.
        setText("Db Restore Dialog");
    }

    /**
     * Open the dialog.
     * 
     * @return the result
     */
    public Object open() {
        // Contents must exist before setupPosition reads the shell bounds; the loop then blocks
        // the caller until Close or the title-bar close disposes the shell.
        createContents();
        setupPosition();
        shlFileList.open();
        shlFileList.layout();
        Display display = getParent().getDisplay();
        while (!shlFileList.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result;
    }

    private void setupPosition() {
        try {
            // Centers over whichever shell is active at open time: for a 1000-wide active shell at
            // x=100, the 730-wide dialog goes to 100 + (1000-730)/2 = 235. If no shell is active,
            // the null leads to an exception that is logged, and the dialog keeps its default
            // location.
            Shell primary = Display.getDefault().getActiveShell();
            Rectangle bounds = primary.getBounds();
            Rectangle rect = shlFileList.getBounds();

            int x = bounds.x + (bounds.width - rect.width) / 2;
            int y = bounds.y + (bounds.height - rect.height) / 2;

            shlFileList.setLocation(x, y);
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Create contents of the dialog.
     */
    private void createContents() {

        // Application-modal and not resizable, so the layout works within the fixed 730x500 size
        // set next.
        shlFileList = new Shell(getParent(), SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL);
        shlFileList.setSize(730, 500);
        shlFileList.setText("Database restore");
        // Three grid columns: the status text, Restore and Delete share the top row, and the table
        // and the button row each span all three below.
        shlFileList.setLayout(new GridLayout(3, false));
        shlFileList.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/clipboard.png"));

        text = new Text(shlFileList, SWT.NONE);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        text.setText("Select a backup and click restore");
        text.setEditable(false);

        Button btnRestore = new Button(shlFileList, SWT.NONE);
        btnRestore.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                restoreDb();
            }
        });
        GridData gd_btnSearch = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_btnSearch.widthHint = 120;
        btnRestore.setLayoutData(gd_btnSearch);
        btnRestore.setText("Restore");

        Button btnDelete = new Button(shlFileList, SWT.NONE);
        btnDelete.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                deleteDbBackup();
            }
        });
        GridData gd_btnDelete = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_btnDelete.widthHint = 120;
        btnDelete.setLayoutData(gd_btnDelete);
        btnDelete.setText("Delete");

        table = new Table(shlFileList, SWT.FULL_SELECTION);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {

            }

            @Override
            public void mouseUp(MouseEvent e) {
                // The table has no MULTI style, so at most one row is selected; the message quotes
                // its Name column.
                TableItem[] selection = table.getSelection();
                if (selection.length > 0) {
                    text.setText("Choose action right for selected backup: " + selection[0].getText(1));
                }
            }
        });
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        {
            Composite composite = new Composite(shlFileList, SWT.NONE);
            composite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 3, 1));
            composite.setLayout(new GridLayout(3, false));
            {
                Button btnNewButton = new Button(composite, SWT.NONE);
                GridData gd_btnNewButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
                gd_btnNewButton.widthHint = 120;
                btnNewButton.setLayoutData(gd_btnNewButton);
                btnNewButton.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        shlFileList.close();
                    }
                });
                btnNewButton.setText("Close");
            }
        }

        // setupTable must run before setupData, because rows set their text by column index 0 to
        // 3.
        setupTable();
        setupData();
    }

    private void setupTable() {
        try {
            table.setHeaderVisible(true);
            TableColumn tc0 = new TableColumn(table, SWT.LEFT);
            TableColumn tc1 = new TableColumn(table, SWT.LEFT);
            TableColumn tc2 = new TableColumn(table, SWT.LEFT);
            TableColumn tc3 = new TableColumn(table, SWT.RIGHT);

            tc0.setText("No");
            tc1.setText("Name");
            tc2.setText("Date");
            tc3.setText("Size");
            tc0.setWidth(50);
            tc1.setWidth(250);
            tc2.setWidth(150);
            tc3.setWidth(100);
            table.setHeaderVisible(true);
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Turns the millisecond stamp taken from each file name into the Date column text.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private static final DecimalFormat df = new DecimalFormat("0.00");

    /**
     * Clears and rebuilds every row, which is why deleteDbBackup calls it again after a removal.
     * Row numbers count only files that parsed, so a skipped file leaves no gap. If listFiles
     * returns null, the loop throws, the outer catch logs it, and the table stays empty.
     */
    public void setupData() {
        try {
            this.table.removeAll();
            String appFolder = FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder();
            // Creates the backup folder on first use, so an install with no backups lists an empty
            // folder.
            checkDirectory(appFolder + "/LestDbRepoBackup");

            String destFolder = appFolder + "/LestDbRepoBackup";
            File folder = new File(destFolder);
            File[] files = folder.listFiles();

            int counter = 1;
            // A file name without "_" or with a non-numeric time throws; that file is logged and
            // skipped.
            for (File file : files) {
                try {
                // backup file names look like <name>_<millis>.<4-char extension>
                String fullName = file.getName();
                // For "repo_123456.zip" the name is "repo" and the rest is "123456.zip"; cutting
                // the last four characters leaves 123456, which is read as epoch milliseconds.
                String name = fullName.substring(0, fullName.lastIndexOf("_"));
                String date = fullName.substring(fullName.lastIndexOf("_") + 1);
                String dateStr = simpleDateFormat.format(new Date(Long.parseLong(date.substring(0, date.length() - 4))));
                TableItem item1 = new TableItem(table, SWT.NONE);
                item1.setText(0, "" + counter);
                item1.setText(1, name);
                item1.setText(2, dateStr);
                // Size in decimal megabytes with two places: 2,500,000 bytes shows as 2.50.
                item1.setText(3, df.format(file.length() / 1000000.0));
                // The delete and restore actions use this stored File, not the text shown in the
                // row.
                item1.setData(file);
                counter++;
                } catch (Exception err) {
                    LestLogger.getInstance().writeLog(err);
                }
            }
            table.setFocus();
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Creates only the last path element. If the parent is missing, or the path exists as a
     * regular file, createDirectory throws and the error is only logged.
     */
    private void checkDirectory(String pathString) {
        try {
            Path path = Paths.get(pathString);
            if (!Files.exists(path) || !Files.isDirectory(path)) {
                Files.createDirectory(path);
            }
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Acts on the first selected row only after OK in the confirmation; Cancel or closing the box
     * leaves the file alone.
     */
    private void deleteDbBackup() {
        TableItem[] selection = table.getSelection();
        if (selection == null || selection.length < 1) {
            return;
        }
        MessageBox message = new MessageBox(shlFileList, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
        message.setMessage("Delete database backup ?\nContinue ?");
        int res = message.open();
        if (res == SWT.OK) {
            try {
                String path = ((File) selection[0].getData()).getAbsolutePath();
                File backup = new File(path);
                // File.delete reports failure by returning false rather than by throwing, so this
                // branch and the catch show the same error.
                if (!backup.delete()) {
                    MessageBox error = new MessageBox(shlFileList, SWT.OK | SWT.ICON_ERROR);
                    error.setMessage("Database backup could not be deleted.");
                    error.open();
                }
                // Reloads after a failed delete as well, so the table matches what is on disk.
                setupData();
            } catch (Exception e) {
                LestLogger.getInstance().writeLog(e);
                MessageBox error = new MessageBox(shlFileList, SWT.OK | SWT.ICON_ERROR);
                error.setMessage("Database backup could not be deleted.");
                error.open();
            }
        }
    }

    /**
     * Runs on the UI thread with a wait cursor. The finally block restores the previous cursor and
     * disposes the one created here, whether the restore succeeds or fails.
     */
    private void restoreDb() {
        TableItem[] selection = table.getSelection();
        if (selection == null || selection.length < 1) {
            return;
        }
        MessageBox message = new MessageBox(shlFileList, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
        message.setMessage(
                "Restore database ? \nCurrent data will be overwritten, rollback is not possible. \nYou can backup the current database \nContinue ?");
        int res = message.open();
        if (res == SWT.OK) {
            Cursor currCur = shlFileList.getCursor();
            Cursor newCur = new Cursor(shlFileList.getDisplay(), SWT.CURSOR_WAIT);
            try {
                shlFileList.setCursor(newCur);
                // The steps run in this order: close, wait, delete the folder, extract, and only
                // then initRepo, so the repository is reopened from the unpacked files.
                LestEntityDb.getInstance().closeDb();
                Thread.sleep(1000);

                String dbFolderStr = FileFreakConfigurer.getInstance().getNativeSupport().getDatabaseFolder();
                File dbFolder = new File(dbFolderStr);
                // The extraction target is the parent of the database folder, read before that
                // folder is deleted.
                String destFolder = dbFolder.getParentFile().getAbsolutePath();
                deleteFolder(dbFolder);

                String[] compressionList = new String[1];
                CompressConfig cc = new CompressConfig();
                cc.destinationPath = destFolder;
                cc.compressionType = ECompressionType.ZIP;
                cc.encrypt = false;
                // The archive comes from the stored File of the first selected row, and it is the
                // only entry in the list to decompress.
                compressionList[0] = ((File) selection[0].getData()).getAbsolutePath();
                FileActionProgressDialog fapd = new FileActionProgressDialog(shlFileList,
                        SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION, compressionList,
                        destFolder, true, null, EFileAction.ACTION_DECOMPRESS);
                // The ZIP settings are attached after construction and before open.
                fapd.compressConfig = cc;
                fapd.open();
                LestEntityDb.getInstance().initRepo();
            } catch (Exception e) {
                LestLogger.getInstance().writeLog(e);
                MessageBox error = new MessageBox(shlFileList, SWT.OK | SWT.ICON_ERROR);
                error.setMessage("Database restore failed.");
                error.open();
            } finally {
                shlFileList.setCursor(currCur);
                newCur.dispose();
            }
        }
    }

    /**
     * Deletes depth-first, because File.delete cannot remove a directory that still has entries.
     * Return values are ignored, so leftovers are not reported. listFiles gives null for a
     * non-directory or on an I/O error, and then only the folder itself is deleted.
     */
    public static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    f.delete();
                }
            }
        }
        folder.delete();
    }
}
