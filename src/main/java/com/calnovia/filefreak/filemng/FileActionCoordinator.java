/*
 * Runs the user's file operations: drop, paste, delete, trash, new folder, rename, multi-rename,
 * search, compress and decompress. Most actions first resolve a destination folder and refuse to
 * copy a source into itself. They then ask for confirmation in a dialog and pass the work to a
 * progress or delete dialog. Around a confirmed action, the code turns off the shared configurer's
 * watch service flag and sets watchServiceMode from the item count or size. After the work it
 * refreshes the active views and turns the flag back on. Write-access checks can offer a restart
 * with elevated rights, and renames are also sent to a database handler queued on the UI thread.
 */
package com.calnovia.filefreak.filemng;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.component.FolderTreeComponent;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.dialog.EFileOption;
import com.calnovia.filefreak.dialog.FileActionCompressConfirmDialog;
import com.calnovia.filefreak.dialog.FileActionConfirmDialog;
import com.calnovia.filefreak.dialog.FileActionConfirmSingleDialog;
import com.calnovia.filefreak.dialog.FileActionDeleteDialog;
import com.calnovia.filefreak.dialog.FileActionNewFolderDialog;
import com.calnovia.filefreak.dialog.FileActionProgressDialog;
import com.calnovia.filefreak.dialog.FileActionSearchDialog;
import com.calnovia.filefreak.dialog.FileMultiRenameDialog;
import com.calnovia.filefreak.dialog.InfoProgressDialog;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.CompressConfig;
import com.calnovia.filefreak.utils.ECompressionType;
import com.calnovia.filefreak.utils.LestClipboardSupport;
import com.calnovia.filefreak.utils.LestCompressUtilCommon;
import com.calnovia.filefreak.utils.LestLogger;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * A single shared instance is used through getInstance. Every dialog and message box here,
 * including the info dialog, is created with the public shell field as its parent, so callers set
 * shell before they start an action.
 */
public class FileActionCoordinator {

    /**
     * getInstance creates this on its first call, with no locking.
     */
    private static FileActionCoordinator instance = null;
    /**
     * Parent of all dialogs. renameDbHandler also uses its Display to queue database updates.
     */
    public Shell shell;
    public boolean dndInProgress = false;
    /**
     * The action methods take a parameter with this same name, which hides this field inside them.
     */
    public IUpdateInterface curentControl;
    /**
     * Assigned only inside the runnable queued by openInfoDialog, and read only inside the one
     * queued by closeInfoDialog, so both accesses happen on the UI thread in queue order.
     */
    private InfoProgressDialog messageProgress;
    /**
     * Receives each successful rename through renameDbHandler, with the old absolute path, the new
     * absolute path and the new name.
     */
    private FileActionDbHandler fadh = new FileActionDbHandler();
    private boolean dialogOpen;

    public static FileActionCoordinator getInstance() {
        if (instance == null) {
            instance = new FileActionCoordinator();
        }
        return instance;
    }

    /**
     * Handles files dropped on lfaDest. A directory target is used as it is. A parent ("..") entry
     * resolves to the parent of openFolder. Any other file resolves to its own parent folder.
     * Without Shift this is always a copy. With Shift the confirm dialog lets the user choose copy
     * or move, and getFileAction returns that choice.
     */
    public void completeDropAction(String[] paths, LestFileAdapter lfaDest,
            LestFileAdapter openFolder, IUpdateInterface curentControl) {
        try {
            LestFileAdapter lfaDestination = null;
            if (lfaDest.isDirectory()) {
                lfaDestination = lfaDest;
            } else if (lfaDest.isParent()) {
                lfaDestination = LestFile.getInstance().getParentFolder(openFolder);
            } else {
                lfaDestination = LestFile.getInstance().getParentFolder(lfaDest);
            }
            // copy / cut not allowed if destination is in source folder recursively
            if (isRecursiveCase(paths, lfaDestination, "copied/moved")) {
                FileFreakConfigurer.getInstance().cleanActiveViews();
                return;
            }
            // If any source already lives in the destination folder, the whole drop is refused
            // with one warning. Nothing is copied into the same folder.
            if (isTheSameDestSource(paths, lfaDestination)) {
                MessageBox message = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                message.setMessage("The source and destination file names are the same.");
                message.open();
                FileFreakConfigurer.getInstance().cleanActiveViews();
                return;
            }
            // The Shift state is read from the shared configurer at drop time and picks between
            // the plain copy confirm and the copy-or-move confirm.
            if (!FileFreakConfigurer.getInstance().SHIFT_PRESSED) {
                String sourceText = "Copy " + paths.length + " files";
                FileActionConfirmDialog fad = new FileActionConfirmDialog(shell, SWT.ICON_QUESTION | SWT.OK
                        | SWT.CANCEL, sourceText, lfaDestination.getPath(), EFileAction.ACTION_COPY, paths);
                // open returns an Object that is cast to Integer. Any result other than SWT.OK,
                // such as Cancel, skips the whole action and leaves the watch flag untouched.
                if (((Integer) fad.open()) == SWT.OK) {
                    FileFreakConfigurer.getInstance().cleanActiveViews();
                    // Checks the path that was dropped on, not the resolved lfaDestination, and
                    // may show the elevated-restart prompt.
                    isAccessableFolder(lfaDest.getPath());
                    // The flag stays off until after updateActiveViews below, so the views are
                    // updated once after the progress dialog's open returns.
                    FileFreakConfigurer.getInstance().setWatchServiceFlag(false);
                    // check the size of files
                    if (paths.length > 20) {
                        FileFreakConfigurer.getInstance().watchServiceMode = 1;
                    } else {
                        FileFreakConfigurer.getInstance().watchServiceMode = 2;
                    }
                    FileActionProgressDialog fapd = new FileActionProgressDialog(shell, SWT.ICON_QUESTION | SWT.OK
                            | SWT.CANCEL, paths, lfaDestination.getPath(), true, null, EFileAction.ACTION_COPY);
                    fapd.open();
                    // Refreshes the views for the resolved destination folder, which may be the
                    // parent of the drop target.
                    FileFreakConfigurer.getInstance().updateActiveViews(lfaDestination);
                    FileFreakConfigurer.getInstance().setWatchServiceFlag(true);
                }
            } else
            //ACTION_COPY_OR_MOVE
            if (FileFreakConfigurer.getInstance().SHIFT_PRESSED) {
                String sourceText = "Copy / Move " + paths.length + " files";
                FileActionConfirmDialog fad = new FileActionConfirmDialog(shell, SWT.ICON_QUESTION | SWT.OK
                        | SWT.CANCEL, sourceText, lfaDestination.getPath(), EFileAction.ACTION_COPY_OR_MOVE, paths);
                if (((Integer) fad.open()) == SWT.OK) {
                    FileFreakConfigurer.getInstance().cleanActiveViews();
                    // check write access
                    // in case of copy and move, all involved directories must be accessible
                    if (fad.getFileAction() == EFileAction.ACTION_COPY) {
                        isAccessableFolder(lfaDest.getPath());
                    } else if (fad.getFileAction() == EFileAction.ACTION_CUT) {
                        isAccessableFolder(lfaDest.getPath());
                        isAccessable(paths);
                    }
                    FileFreakConfigurer.getInstance().setWatchServiceFlag(false);
                    // check the size of files
                    if (paths.length > 20) {
                        FileFreakConfigurer.getInstance().watchServiceMode = 1;
                    } else {
                        FileFreakConfigurer.getInstance().watchServiceMode = 2;
                    }
                    // The action chosen in the confirm dialog, copy or cut, is passed on unchanged
                    // to the progress dialog.
                    EFileAction fa = fad.getFileAction();
                    FileActionProgressDialog fapd = new FileActionProgressDialog(shell, SWT.ICON_QUESTION | SWT.OK
                            | SWT.CANCEL, paths, lfaDestination.getPath(), true, null, fa);
                    fapd.open();
                    FileFreakConfigurer.getInstance().updateActiveViews(lfaDestination);
                    FileFreakConfigurer.getInstance().setWatchServiceFlag(true);
                }
            }
            // Runs after both a confirmed and a cancelled dialog, so the views are always cleaned
            // on a normal exit.
            FileFreakConfigurer.getInstance().cleanActiveViews();
        } catch (Exception err) {
            // Any exception in the flow ends here: the views are cleaned and the error is logged,
            // not thrown to the caller.
            FileFreakConfigurer.getInstance().cleanActiveViews();
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Pastes the path list from the clipboard. The configurer's selectedAction decides the action:
     * ACTION_CUT moves, while ACTION_COPY or ACTION_NONE copies.
     */
    public void completePasteAction(LestFileAdapter lfaDest, IUpdateInterface curentControl) {
        try {
            LestFileAdapter lfaDestination = null;
            // The list is read once, before the destination is resolved. The same array drives
            // every check and the transfer itself.
            String[] copyCutList = LestClipboardSupport.getInstance().getObjectsArrayFromClipboard();
            // A path starting with "MOB:" is used as the destination even when isDirectory is
            // false. Any other non-directory resolves to its parent folder.
            if (lfaDest.isDirectory() || lfaDest.getPath().startsWith("MOB:")) {
                lfaDestination = lfaDest;
            } else {
                lfaDestination = LestFile.getInstance().getParentFolder(lfaDest);
            }
            // Same self-copy check as for drops. If it fails, the paste stops after the warning.
            if (isRecursiveCase(copyCutList, lfaDestination, "copied/moved")) {
                FileFreakConfigurer.getInstance().cleanActiveViews();
                return;
            }
            // check destination and source - if same then dialog without move
            if (isTheSameDestSource(copyCutList, lfaDestination)) {
                FileFreakConfigurer.getInstance().selectedAction.toString();
                if ((copyCutList.length >= 0) && FileFreakConfigurer.getInstance().selectedAction == EFileAction.ACTION_CUT) {
                } else if (copyCutList.length > 0 && (FileFreakConfigurer.getInstance().selectedAction == EFileAction.ACTION_COPY || FileFreakConfigurer.getInstance().selectedAction == EFileAction.ACTION_NONE)) {
                    String sourceText = "Copy " + copyCutList.length + " files";
                    FileActionConfirmDialog fad = new FileActionConfirmDialog(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL,
                            sourceText, lfaDestination.getPath(), EFileAction.ACTION_COPY,
                            copyCutList);
                    if (((Integer) fad.open()) == SWT.OK) {
                        FileFreakConfigurer.getInstance().cleanActiveViews();
                        // check write access
                        isAccessableFolder(lfaDest.getPath());
                        FileFreakConfigurer.getInstance().setWatchServiceFlag(false);
                        // check the size of files
                        if (copyCutList.length > 20) {
                            FileFreakConfigurer.getInstance().watchServiceMode = 1;
                        } else {
                            FileFreakConfigurer.getInstance().watchServiceMode = 2;
                        }
                        FileActionProgressDialog fapd = new FileActionProgressDialog(shell, SWT.ICON_QUESTION | SWT.OK
                                | SWT.CANCEL, copyCutList, lfaDestination.getPath(), true, null,
                                EFileAction.ACTION_COPY);
                        // Marks this as a copy into the source's own folder before open is called.
                        fapd.fileOption = EFileOption.COPY_SAME_FOLDER;
                        fapd.open();
                        FileFreakConfigurer.getInstance().updateActiveViews(lfaDestination);
                        FileFreakConfigurer.getInstance().setWatchServiceFlag(true);
                    }
                }
            } else {
                FileFreakConfigurer.getInstance().selectedAction.toString();
                // An empty clipboard list falls through to the final cleanActiveViews and does
                // nothing else.
                if (copyCutList.length > 0) {
                    if (FileFreakConfigurer.getInstance().selectedAction == EFileAction.ACTION_CUT) {
                        String sourceText = "Move " + copyCutList.length + " files";
                        FileActionConfirmDialog fad = new FileActionConfirmDialog(shell, SWT.ICON_QUESTION | SWT.OK
                                | SWT.CANCEL, sourceText, lfaDestination.getPath(), EFileAction.ACTION_MOVE, copyCutList);
                        if (((Integer) fad.open()) == SWT.OK) {
                            FileFreakConfigurer.getInstance().cleanActiveViews();
                            // check write access
                            isAccessableFolder(lfaDest.getPath());
                            isAccessable(copyCutList);
                            FileFreakConfigurer.getInstance().setWatchServiceFlag(false);
                            // check the size of files
                            if (copyCutList.length > 20) {
                                FileFreakConfigurer.getInstance().watchServiceMode = 1;
                            } else {
                                FileFreakConfigurer.getInstance().watchServiceMode = 2;
                            }
                            FileActionProgressDialog fapd = new FileActionProgressDialog(shell, SWT.ICON_QUESTION | SWT.OK
                                    | SWT.CANCEL, copyCutList, lfaDestination.getPath(), true, null,
                                    EFileAction.ACTION_MOVE);
                            fapd.open();
                            // After a move, the action is reset and the clipboard is emptied. A
                            // second paste then reads an empty list and does nothing, instead of
                            // trying to move the same files again.
                            FileFreakConfigurer.getInstance().selectedAction = EFileAction.ACTION_NONE;
                            LestClipboardSupport.getInstance().makeClipboadrEmpty();
                            FileFreakConfigurer.getInstance().updateActiveViews(lfaDestination);
                            FileFreakConfigurer.getInstance().setWatchServiceFlag(true);
                            // Resets the watch mode once the flag is back on. The drop and
                            // same-folder paste paths do not reset it.
                            FileFreakConfigurer.getInstance().watchServiceMode = 0;
                        }
                    } // copy
                    else if (FileFreakConfigurer.getInstance().selectedAction == EFileAction.ACTION_COPY || FileFreakConfigurer.getInstance().selectedAction == EFileAction.ACTION_NONE) {
                        String sourceText = "Copy " + copyCutList.length + " files";
                        FileActionConfirmDialog fad = new FileActionConfirmDialog(shell, SWT.ICON_QUESTION | SWT.OK
                                | SWT.CANCEL, sourceText, lfaDestination.getPath(), EFileAction.ACTION_COPY, copyCutList);
                        if (((Integer) fad.open()) == SWT.OK) {
                            FileFreakConfigurer.getInstance().cleanActiveViews();
                            // check write access
                            isAccessableFolder(lfaDest.getPath());
                            FileFreakConfigurer.getInstance().setWatchServiceFlag(false);
                            // check the size of files
                            if (copyCutList.length > 20) {
                                FileFreakConfigurer.getInstance().watchServiceMode = 1;
                            } else {
                                FileFreakConfigurer.getInstance().watchServiceMode = 2;
                            }
                            FileActionProgressDialog fapd = new FileActionProgressDialog(shell, SWT.ICON_QUESTION | SWT.OK
                                    | SWT.CANCEL, copyCutList, lfaDestination.getPath(), true, null,
                                    EFileAction.ACTION_COPY);
                            fapd.open();
                            // The clipboard is kept after a copy, so the same content can be
                            // pasted again.
                            FileFreakConfigurer.getInstance().updateActiveViews(lfaDestination);
                            FileFreakConfigurer.getInstance().setWatchServiceFlag(true);
                            FileFreakConfigurer.getInstance().watchServiceMode = 0;
                        }
                    }
                }
            }
            FileFreakConfigurer.getInstance().cleanActiveViews();
        } catch (Exception err) {
            FileFreakConfigurer.getInstance().cleanActiveViews();
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Copies or moves an explicit list of adapters according to ACTION. Any value other than
     * ACTION_COPY or ACTION_CUT runs the checks and then does nothing. Unlike the clipboard paste,
     * a destination that is a source's own folder is refused with a warning.
     */
    public void completePasteActionCustom(List<LestFileAdapter> copyCutListCol,
            LestFileAdapter lfaDest, EFileAction ACTION, IUpdateInterface curentControl) {
        try {
            LestFileAdapter lfaDestination = null;
            // The array length counts only non-parent entries. The copy loop leaves out parent
            // entries and fills the array in order.
            String[] copyCutList = new String[getRealFileNumber(copyCutListCol)];
            for (int i = 0, j = 0; i < copyCutListCol.size(); i++) {
                if (!copyCutListCol.get(i).isParent()) {
                    copyCutList[j++] = copyCutListCol.get(i).getPath();
                }
            }
            // Here "MOB:" paths get no special case. A non-directory destination always resolves
            // to its parent.
            if (lfaDest.isDirectory()) {
                lfaDestination = lfaDest;
            } else {
                lfaDestination = LestFile.getInstance().getParentFolder(lfaDest);
            }
            if (isRecursiveCase(copyCutList, lfaDestination, "copied/moved")) {
                FileFreakConfigurer.getInstance().cleanActiveViews();
                return;
            }
            if (isTheSameDestSource(copyCutList, lfaDestination)) {
                MessageBox message = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                message.setMessage("The source and destination file names are the same.");
                message.open();
                FileFreakConfigurer.getInstance().cleanActiveViews();
                return;
            }
            if (copyCutList.length > 0) {
                if (ACTION == EFileAction.ACTION_COPY) {

                    String sourceText = "Copy " + copyCutList.length + " files";
                    FileActionConfirmDialog fad = new FileActionConfirmDialog(shell, SWT.ICON_QUESTION | SWT.OK
                            | SWT.CANCEL, sourceText, lfaDestination.getPath(), EFileAction.ACTION_COPY, copyCutList);
                    if (((Integer) fad.open()) == SWT.OK) {
                        FileFreakConfigurer.getInstance().cleanActiveViews();
                        isAccessableFolder(lfaDest.getPath());
                        FileFreakConfigurer.getInstance().setWatchServiceFlag(false);
                        // check the size of files
                        FileFreakConfigurer.getInstance().watchServiceMode = getWatchMode(copyCutListCol);
                        FileActionProgressDialog fapd = new FileActionProgressDialog(shell, SWT.ICON_QUESTION | SWT.OK
                                | SWT.CANCEL, copyCutList, lfaDestination.getPath(), true, null,
                                EFileAction.ACTION_COPY);
                        fapd.open();
                        FileFreakConfigurer.getInstance().updateActiveViews(lfaDestination);
                        FileFreakConfigurer.getInstance().setWatchServiceFlag(true);
                        FileFreakConfigurer.getInstance().watchServiceMode = 0;
                    }
                } // move
                else if (ACTION == EFileAction.ACTION_CUT) {
                    String sourceText = "Move " + copyCutList.length + " files";
                    FileActionConfirmDialog fad = new FileActionConfirmDialog(shell, SWT.ICON_QUESTION | SWT.OK
                            | SWT.CANCEL, sourceText, lfaDestination.getPath(), EFileAction.ACTION_MOVE, copyCutList);
                    if (((Integer) fad.open()) == SWT.OK) {
                        FileFreakConfigurer.getInstance().cleanActiveViews();
                        isAccessableFolder(lfaDest.getPath());
                        isAccessable(copyCutList);
                        FileFreakConfigurer.getInstance().setWatchServiceFlag(false);
                        // check the size of files
                        FileFreakConfigurer.getInstance().watchServiceMode = getWatchMode(copyCutListCol);
                        FileActionProgressDialog fapd = new FileActionProgressDialog(shell, SWT.ICON_QUESTION | SWT.OK
                                | SWT.CANCEL, copyCutList, lfaDestination.getPath(), true, null,
                                EFileAction.ACTION_MOVE);
                        fapd.open();
                        FileFreakConfigurer.getInstance().updateActiveViews(lfaDestination);
                        FileFreakConfigurer.getInstance().setWatchServiceFlag(true);
                        FileFreakConfigurer.getInstance().watchServiceMode = 0;
                    }
                }
            }
            FileFreakConfigurer.getInstance().cleanActiveViews();
        } catch (Exception err) {
            FileFreakConfigurer.getInstance().cleanActiveViews();
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Permanently deletes the entries after a confirmation. An empty list only cleans the views.
     * The parent of the first entry is used only to refresh the views afterwards.
     */
    public void completeDeleteAction(List<LestFileAdapter> delList, IUpdateInterface curentControl) {
        try {
            LestFileAdapter lfaDestination = null;
            if (delList.size() > 0) {
                lfaDestination = LestFile.getInstance().getParentFolder(delList.get(0));
                StringBuilder sb = new StringBuilder();
                sb.append("Do you really want to permanently delete " + delList.size()
                        + " files/directories?");
                sb.append("\n");
                // Lists at most six paths: the loop breaks after adding the path at index 5 and
                // adding "...". For example, ten entries show the first six paths followed by
                // "...".
                for (int i = 0; i < delList.size(); i++) {
                    sb.append(delList.get(i).getPath() + "\n");
                    if (i >= 5) {
                        sb.append("...");
                        break;
                    }
                }
                // Parent entries are dropped from the list that is actually deleted. The confirm
                // dialog still receives the full delList.
                String[] deleteList = new String[getRealFileNumber(delList)];
                for (int i = 0, j = 0; i < delList.size(); i++) {
                    if (!delList.get(i).isParent()) {
                        deleteList[j++] = delList.get(i).getPath();
                    }
                }
                FileActionConfirmSingleDialog facsid = new FileActionConfirmSingleDialog(shell,
                        SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL, sb.toString(), delList, EFileAction.ACTION_DELETE);
                if (((Integer) facsid.open()) == SWT.OK) {
                    FileFreakConfigurer.getInstance().cleanActiveViews();
                    // check write access
                    isAccessable(deleteList);
                    FileFreakConfigurer.getInstance().setWatchServiceFlag(false);
                    // check the type and size of files
                    FileFreakConfigurer.getInstance().watchServiceMode = getWatchMode(delList);
                    // The last argument is false here and true in completeDeleteToTrashAction.
                    // This is the only difference in how the two delete dialogs are built.
                    FileActionDeleteDialog fadd = new FileActionDeleteDialog(shell, SWT.ICON_QUESTION | SWT.OK
                            | SWT.CANCEL, deleteList, true, null, false);
                    fadd.open();
                    FileFreakConfigurer.getInstance().updateActiveViews(lfaDestination);
                    FileFreakConfigurer.getInstance().setWatchServiceFlag(true);
                    FileFreakConfigurer.getInstance().watchServiceMode = 0;
                }
            }
            FileFreakConfigurer.getInstance().cleanActiveViews();
        } catch (Exception err) {
            FileFreakConfigurer.getInstance().cleanActiveViews();
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Picks the watch mode from the number of entries and their summed getSize values. Parent
     * entries are counted too. Examples: 50 entries totalling 99,000,000 give 2. 51 small entries
     * give 1. 3 entries totalling 150,000,000 give 1.
     */
    private int getWatchMode(List<LestFileAdapter> fileList) {
        int res = 1;
        long allSize = 0;
        for (LestFileAdapter lfa : fileList) {
            allSize = allSize + lfa.getSize();
        }
        // Both limits are inclusive. The product 100 * 1000 * 1000 fits in an int, so there is no
        // overflow before it is compared with the long total.
        if ((fileList.size() <= 50) && (allSize <= (100 * 1000 * 1000))) {
            res = 2;
        } else {
            res = 1;
        }
        return res;
    }

    /**
     * Checks the parent folder of each path, not the path itself. The first parent that is not
     * writable triggers the admin prompt and ends the loop, so later paths are not checked.
     * Device ("MOB:") paths are not checked.
     */
    private boolean isAccessable(String[] flist) {
        boolean res = true;
        try {
            for (String file : flist) {
                File fl = new File(file);
                new File(fl.getParent());
                Files.isWritable(Paths.get(fl.getParent()));
                // "MOB:" paths are skipped. For a path with no parent, getParent returns null and
                // Paths.get throws, which ends the whole check.
                if (!file.startsWith("MOB:") && !Files.isWritable(Paths.get(fl.getParent()))) {
                    // runAdminMode returns true once its prompt has opened, whether the user chose
                    // OK or Cancel, so this result becomes false.
                    res = !runAdminMode();
                    return res;
                }
            }
        } catch (Exception e) {
        }
        // Any exception, such as a parentless path, goes to the empty catch and returns the result
        // reached so far.
        return res;
    }

    /**
     * Checks the folder itself, unlike isAccessable, which checks parents. A path that cannot be
     * parsed throws, and the result stays true. A device ("MOB:") path is not a local folder and is
     * not checked.
     */
    private boolean isAccessableFolder(String file) {
        boolean res = true;
        try {
            Files.isWritable(Paths.get(file));
            // Unlike isAccessableFolderRename, this skips device paths. A local folder without
            // write access leads to the elevated-restart prompt.
            if (!file.startsWith("MOB:") && !Files.isWritable(Paths.get(file))) {
                res = !runAdminMode();
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Asks whether to restart with elevated rights. On OK it closes the application shell, starts
     * an external command with "ADMIN" and this process id, and waits. The result is true once the
     * prompt has been answered, and false only if showing it threw.
     */
    private boolean runAdminMode() {
        boolean runAdminMode = false;
        try {
            MessageBox message = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
            String msg = "You do not have an access rights for the action ! \n Would you like to continue with "
                    + "Sample Commander"
                    + " as Administrator ?";
            message.setMessage(msg);
            // Only OK starts the restart. Cancel just returns.
            if (message.open() == SWT.OK) {
                runAdminMode = true;
            }
            if (runAdminMode) {
                try {
                    String pid = ManagementFactory.getRuntimeMXBean().getName();
                    // Uses the part of the runtime name before "@" as the process id. If the name
                    // has no "@", indexOf returns -1 and substring throws, so the error is logged
                    // and nothing is launched.
                    pid = pid.substring(0, pid.indexOf("@"));
                    FileFreakConfigurer.getInstance().ffApp.shellCloseAction();
                    Runtime.getRuntime().exec("sudo.cmd SampleCommander.exe ADMIN " + pid);
                    // Blocks the calling thread for 2000 ms after the command is launched.
                    Thread.sleep(2000);
                } catch (Exception err) {
                    LestLogger.getInstance().writeLog(err);
                }
            }
            // Set after either answer, so callers that negate this value get false for both OK and
            // Cancel.
            runAdminMode = true;
        } catch (Exception e) {
        }
        return runAdminMode;
    }

    /**
     * Same check as isAccessableFolder but without the "MOB:" exception, and with the prompt shown
     * in the app's rename-style dialog. An unparsable path throws, and the result stays true.
     */
    private boolean isAccessableFolderRename(String file) {
        boolean res = true;
        try {
            Files.isWritable(Paths.get(file));
            if (!Files.isWritable(Paths.get(file))) {
                res = !runAdminModeRename();
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Shows the same prompt as runAdminMode, but in the app's own rename dialog, and on OK restarts
     * the same way. It has the same return rule: true once the dialog has opened.
     */
    private boolean runAdminModeRename() {
        boolean runAdminMode = false;
        try {
            String message = "You do not have an access rights for the action ! \n Would you like to continue with "
                    + "Sample Commander"
                    + " as Administrator ?";
            // The dialog is given no file list, only the message and the rename action type.
            FileActionConfirmSingleDialog fad = new FileActionConfirmSingleDialog(shell, SWT.ICON_QUESTION | SWT.OK
                    | SWT.CANCEL, message, null, EFileAction.ACTION_RENAME);
            if (((Integer) fad.open()) == SWT.OK) {
                runAdminMode = true;
            }
            if (runAdminMode) {
                try {
                    String pid = ManagementFactory.getRuntimeMXBean().getName();
                    pid = pid.substring(0, pid.indexOf("@"));
                    FileFreakConfigurer.getInstance().ffApp.shellCloseAction();
                    Runtime.getRuntime().exec("sudo.cmd SampleCommander.exe ADMIN " + pid);
                    Thread.sleep(2000);
                } catch (Exception err) {
                    LestLogger.getInstance().writeLog(err);
                }
            }
            runAdminMode = true;
        } catch (Exception e) {
        }
        return runAdminMode;
    }

    /**
     * Moves the entries to the trash after a confirmation. It returns true only when the user
     * chose OK and the trash dialog returned without an exception. An empty list returns false
     * without cleaning the views, and so does an exception.
     */
    public boolean completeDeleteToTrashAction(List<LestFileAdapter> delList,
            IUpdateInterface curentControl) {
        boolean res = false;
        try {
            LestFileAdapter lfaDestination = null;

            if (delList.size() > 0) {
                lfaDestination = LestFile.getInstance().getParentFolder(delList.get(0));
                StringBuilder sb = new StringBuilder();

                sb.append("Do you really want to move to trash " + delList.size()
                        + " files/directories?");
                sb.append("\n");
                // Lists at most five paths, since the loop breaks after index 4. For example,
                // eight entries show five paths followed by "...".
                for (int i = 0; i < delList.size(); i++) {
                    sb.append(delList.get(i).getPath() + "\n");
                    if (i >= 4) {
                        sb.append("...");
                        break;
                    }
                }

                // As for a permanent delete, parent entries are left out of the list passed to the
                // delete dialog.
                String[] deleteList = new String[getRealFileNumber(delList)];
                for (int i = 0, j = 0; i < delList.size(); i++) {
                    if (!delList.get(i).isParent()) {
                        deleteList[j++] = delList.get(i).getPath();
                    }
                }

                FileActionConfirmSingleDialog facsid = new FileActionConfirmSingleDialog(shell,
                        SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL, sb.toString(), delList, EFileAction.ACTION_DELETE);
                if (((Integer) facsid.open()) == SWT.OK) {
                    FileFreakConfigurer.getInstance().cleanActiveViews();
                    // check write access
                    isAccessable(deleteList);
                    FileFreakConfigurer.getInstance().setWatchServiceFlag(false);
                    // check the number of files
                    if (deleteList.length > 10) {
                        FileFreakConfigurer.getInstance().watchServiceMode = 1;
                    } else {
                        FileFreakConfigurer.getInstance().watchServiceMode = 2;
                    }
                    FileActionDeleteDialog fadd = new FileActionDeleteDialog(shell, SWT.ICON_QUESTION | SWT.OK
                            | SWT.CANCEL, deleteList, true, null, true);
                    fadd.open();
                    FileFreakConfigurer.getInstance().updateActiveViews(lfaDestination);
                    FileFreakConfigurer.getInstance().setWatchServiceFlag(true);
                    FileFreakConfigurer.getInstance().watchServiceMode = 0;
                    res = true;
                }
                // Reached after both OK and Cancel, so the views are cleaned before returning.
                FileFreakConfigurer.getInstance().cleanActiveViews();
                return res;
            }
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);

        }
        return res;
    }

    /**
     * Creates a folder inside openFolder. The suggested name is first replaced by a free variant
     * from getNewNameForFolder. If the user picks a name that already exists, an error is shown
     * and nothing is created.
     */
    public void completeNewFolderAction(LestFileAdapter openFolder, String newName,
            IUpdateInterface curentControl) {
        try {
            newName = getNewNameForFolder(openFolder, newName);
            FileActionNewFolderDialog fan = new FileActionNewFolderDialog(shell, SWT.ICON_QUESTION | SWT.OK
                    | SWT.CANCEL, newName, "New Folder  (directory) [" + openFolder.getPath() + "]");

            if (((Integer) fan.open()) == SWT.OK) {
                // The edited name is joined under openFolder's path with a "/" in front, through
                // the default file system's getPath.
                String folderName = "/" + fan.folderName;
                Path newdir = FileSystems.getDefault().getPath(openFolder.getPath(), folderName);
                try {
                    // With NOFOLLOW_LINKS, a symbolic link of that name counts as existing even if
                    // its target is missing, so the name is refused.
                    if (Files.exists(newdir, LinkOption.NOFOLLOW_LINKS)) {
                        MessageBox message = new MessageBox(shell, SWT.ICON_ERROR
                                | SWT.OK);
                        message.setMessage("Folder with name: \"" + fan.folderName
                                + "\" already exist! Please choose different name.");
                        message.open();

                    } else {
                        // Mode 3 is set only around the creation and refresh, and is reset to 0
                        // after a successful create.
                        FileFreakConfigurer.getInstance().watchServiceMode = 3;
                        Files.createDirectory(newdir);
                        curentControl.refreshData(true, openFolder);
                        curentControl.refreshView();
                        // Exact class comparison. The tree is updated separately unless the
                        // calling control is itself a FolderTreeComponent, which has just
                        // refreshed itself.
                        if (!curentControl.getClass().equals(FolderTreeComponent.class)) {
                            FileFreakConfigurer.getInstance().updateTreeView(openFolder);
                        }
                        FileFreakConfigurer.getInstance().watchServiceMode = 0;
                    }
                } catch (IOException e) {
                    // An IOException from the existence check or createDirectory shows the problem
                    // dialog. It then checks write access on openFolder, which may offer the
                    // elevated restart.
                    showProblemDialog(openFolder.getPath(), e, " creating folder in: ");
                    isAccessableFolder(openFolder.getPath());
                    FileFreakConfigurer.getInstance().cleanActiveViews();
                    LestLogger.getInstance().writeLog(e);
                }
            }
            FileFreakConfigurer.getInstance().cleanActiveViews();
        } catch (Exception err) {
            FileFreakConfigurer.getInstance().cleanActiveViews();
            LestLogger.getInstance().writeLog(err);
        }
    }

    public void completeRenameAction(LestFileAdapter fileForRename, String newName,
            IUpdateInterface curentControl) {
        // The mode is set before the try. The reset and timestamp at the end run after a normal
        // finish or a caught error; the early return on a name conflict resets the mode itself.
        FileFreakConfigurer.getInstance().watchServiceMode = 1;
        try {
            // Kept before setPath overwrites the adapter's path, so the database handler gets the
            // old location.
            String originPath = fileForRename.getPath(); // for db
            FileFreakConfigurer.getInstance().cleanActiveViews();
            Path movefrom = FileSystems.getDefault().getPath(fileForRename.getPath());
            LestFileAdapter lfaDestination = null;
            lfaDestination = LestFile.getInstance().getParentFolder(fileForRename);
            // The new name always stays in the same folder as the original.
            Path moveTo = movefrom.resolveSibling(newName);
            // The result is not used to stop the rename. It only shows the elevated-restart prompt
            // when the parent folder is not writable.
            isAccessableFolderRename(lfaDestination.getPath());
            if (Files.exists(moveTo)) {
                // If only the letter case differs, for example "report.txt" to "Report.txt", the
                // existing target is taken to be the same file and the rename goes ahead. Any
                // other name conflict leads to a numbered proposal.
                if (!fileForRename.getName().toUpperCase().equals(newName.toUpperCase())) {
                    String newRename = getNewRename(fileForRename, newName, movefrom);
                    String message = "There is alreday a file with the same name in the location\nDo you want to rename a file to: "
                            + newRename;
                    FileActionConfirmSingleDialog fad = new FileActionConfirmSingleDialog(shell,
                            SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL, message, null, EFileAction.ACTION_RENAME);
                    if (((Integer) fad.open()) == SWT.OK) {
                        // The recursive call does the whole rename with the proposed name,
                        // including its own mode reset and timestamp. The return below stops this
                        // frame from doing them again.
                        completeRenameAction(fileForRename, newRename, curentControl);
                    } else {
                        FileFreakConfigurer.getInstance().cleanActiveViews();
                        FileFreakConfigurer.getInstance().watchServiceMode = 0;
                    }
                    return;
                }
            }
            File of = new File(fileForRename.getPath());
            File nf = new File(moveTo.toFile().getAbsolutePath());
            // File.renameTo reports failure with false instead of throwing, so a failure is shown
            // as the "open in another program" message.
            boolean result = of.renameTo(nf);
            if (!result) {
                String message = "The action can't be completed because the folder or a file in it is open in another program.\nClose the folder or file and try again.";
                FileActionConfirmSingleDialog fad = new FileActionConfirmSingleDialog(shell,
                        SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL, message, null, EFileAction.ACTION_RENAME);
                fad.open();
            } else {
                // The adapter is updated in place, so refreshView shows the new name without
                // reloading the folder.
                fileForRename.setName(newName);
                fileForRename.setPath(moveTo.toAbsolutePath().toString()); // for
                // refresh
                // view
                curentControl.refreshView();
                FileFreakConfigurer.getInstance().updateTreeView(lfaDestination);
                // The database update is queued on the UI thread and runs after this method
                // returns.
                renameDbHandler(originPath, moveTo.toFile().getAbsolutePath(), newName);
            }

            FileFreakConfigurer.getInstance().cleanActiveViews();
        } catch (Exception err) {
            // The problem dialog shows the adapter's current path, which is still the old one if
            // the error came before setPath.
            showProblemDialog(fileForRename.getPath(), err, " renaming file: ");
            FileFreakConfigurer.getInstance().cleanActiveViews();
            LestLogger.getInstance().writeLog(err);
        }
        FileFreakConfigurer.getInstance().watchServiceMode = 0;
        // Records when this rename ended, after the mode reset.
        FileFreakConfigurer.getInstance().watchServiceTimestamp = System.currentTimeMillis();
    }

    /**
     * Looks for a free numbered name in the same folder as movefrom. It starts at " (2)" and
     * counts up until resolveSibling gives a path that does not exist. For a directory, "Docs"
     * becomes "Docs (2)", then "Docs (3)" if that is taken too. For a file whose newName has a
     * dot, the counter goes before the last dot and the original file's getExtension value goes
     * after it.
     */
    private String getNewRename(LestFileAdapter fileForRename, String newName, Path movefrom) {
        String newRename = "";
        try {
            boolean finish = false;
            int counter = 2;
            while (!finish) {
                if (fileForRename.isDirectory()) {
                    newRename = newName + " (" + counter + ")";
                } else if (newName.lastIndexOf(".") == -1) {
                    // A newName without a dot gets the suffix at its end.
                    newRename = newName + " (" + counter + ")";
                } else {
                    newRename = newName.substring(0, newName.lastIndexOf("."))
                            + " (" + counter + ")." + fileForRename.getExtension();
                }
                // Each candidate is checked against the file system. The loop only ends when a
                // free name is found or an exception is thrown.
                Path moveToTemp = movefrom.resolveSibling(newRename);
                if (!Files.exists(moveToTemp)) {
                    finish = true;
                    return newRename;
                }
                counter++;
            }
        } catch (Exception err) {
            // After a failure, such as an invalid path, the last candidate built is returned. It
            // is "" if no candidate was built.
            LestLogger.getInstance().writeLog(err);
        }
        return newRename;
    }

    /**
     * Returns newName itself if nothing by that name exists in openFolder. Otherwise it tries
     * numbered names. The counter is raised before the first suffix, so the first suffix is "
     * (2)". For example, with "New Folder" taken the result is "New Folder (2)", and with both
     * taken it is "New Folder (3)".
     */
    private String getNewNameForFolder(LestFileAdapter openFolder, String newName) {
        String newRename = newName;
        try {
            boolean finish = false;
            int counter = 1;
            while (!finish) {
                Path openFolderPath = Paths.get(openFolder.getPath());
                Path moveToTemp = openFolderPath.resolve(newRename);
                if (!Files.exists(moveToTemp)) {
                    finish = true;
                    return newRename;
                }
                counter++;
                // Tests openFolder, the containing folder, not the new entry. For a directory this
                // always gives the plain " (n)" suffix.
                if (openFolder.isDirectory()) {
                    newRename = newName + " (" + counter + ")";
                } else {
                    newRename = newName.substring(0, newName.lastIndexOf("."))
                            + " (" + counter + ")." + openFolder.getExtension();
                }
            }
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
        return newRename;
    }

    /**
     * Asks for a new name in a dialog prefilled with the current name, then renames. It returns
     * the name that was used, or "" if the user cancels, declines a conflict proposal, the rename
     * fails or an exception occurs. Unlike the other overload, it does not touch watchServiceMode.
     */
    public String completeRenameAction(LestFileAdapter fileForRename,
            IUpdateInterface curentControl) {
        String newNameResult = "";
        try {
            String originPath = fileForRename.getPath(); // for db
            FileFreakConfigurer.getInstance().cleanActiveViews();
            LestFileAdapter lfaDestination = null;
            lfaDestination = LestFile.getInstance().getParentFolder(fileForRename);
            Path movefrom = FileSystems.getDefault().getPath(fileForRename.getPath());
            FileActionNewFolderDialog fan = new FileActionNewFolderDialog(shell, SWT.ICON_QUESTION | SWT.OK
                    | SWT.CANCEL, fileForRename.getName(), "Rename ");
            // On Cancel nothing is renamed and "" is returned, with no further cleanup.
            if (((Integer) fan.open()) == SWT.OK) {
                String newName = fan.folderName;
                Path moveTo = movefrom.resolveSibling(newName);
                isAccessableFolderRename(lfaDestination.getPath());
                if (Files.exists(moveTo)) {
                    // A case-only change goes ahead directly. Any other conflict proposes a
                    // numbered name.
                    if (!fileForRename.getName().toUpperCase().equals(newName.toUpperCase())) {
                        String newRename = getNewRename(fileForRename, newName, movefrom);
                        String message = "There is alreday a file with the same name in the location\nDo you want to rename a file to: "
                                + newRename;
                        FileActionConfirmSingleDialog fad = new FileActionConfirmSingleDialog(shell,
                                SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL, message, null, EFileAction.ACTION_RENAME);
                        if (((Integer) fad.open()) == SWT.OK) {
                            // Instead of recursing like the other overload, the proposed name is
                            // swapped in and the rename goes on in this call.
                            moveTo = movefrom.resolveSibling(newRename);
                            newName = newRename;
                        } else {
                            // Declining the proposal returns at once, without renaming and without
                            // cleaning the views.
                            return "";
                        }
                    }
                }
                File of = new File(fileForRename.getPath());
                File nf = new File(moveTo.toFile().getAbsolutePath());
                boolean result = of.renameTo(nf);
                if (!result) {
                    String message = "The action can't be completed because the folder or a file in it is open in another program.\nClose the folder or file and try again.";
                    FileActionConfirmSingleDialog fad = new FileActionConfirmSingleDialog(shell,
                            SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL, message, null, EFileAction.ACTION_RENAME);
                    fad.open();
                } else {
                    // Set only after renameTo has succeeded, so the result is non-empty only when
                    // the file was really renamed.
                    newNameResult = newName;
                    fileForRename.setName(newName);
                    fileForRename.setPath(moveTo.toAbsolutePath().toString()); // for
                    // refresh
                    // view
                    curentControl.refreshView();
                    FileFreakConfigurer.getInstance().updateTreeView(lfaDestination);
                    renameDbHandler(originPath, moveTo.toFile().getAbsolutePath(), newName);
                }
            }
        } catch (Exception err) {
            FileFreakConfigurer.getInstance().cleanActiveViews();
            LestLogger.getInstance().writeLog(err);
        }
        return newNameResult;
    }

    /**
     * Queues the database rename on the shell's Display with asyncExec. It runs on the UI thread
     * after the current event handling, in the same order as other queued runnables. The
     * parameters are final so the anonymous Runnable can capture them.
     */
    private void renameDbHandler(final String originPath, final String moveTo, final String newName) {
        final FileActionCoordinator fac = this;
        shell.getDisplay().asyncExec(new Runnable() {

            public void run() {

                // fac is this coordinator. The runnable reaches the handler through it.
                fac.fadh.renameFile(originPath, moveTo, newName);
            }
        });
    }

    /**
     * Cleans the views and opens the search dialog for the given source paths. The dialog gets the
     * control, presumably to show its results. No watch flag or mode is changed.
     */
    public void completeSearchAction(String[] sourcePaths, IUpdateInterface curentControl) {
        try {
            FileFreakConfigurer.getInstance().cleanActiveViews();
            FileActionSearchDialog fan = new FileActionSearchDialog(shell, SWT.ICON_QUESTION, sourcePaths, curentControl);
            fan.open();
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Compresses the entries into an archive inside lfaDest, which is used as the folder without
     * being resolved to a parent. The archive name comes from getZipName, and the confirm dialog
     * gathers the settings in compressConfig.
     */
    public void completeCompressionAction(List<LestFileAdapter> filesForCompression, LestFileAdapter lfaDest, EFileAction ACTION, IUpdateInterface curentControl) {
        try {
            FileFreakConfigurer.getInstance().cleanActiveViews();
            String destinationPath = LestCompressUtilCommon.getInstance().getZipName(filesForCompression, lfaDest);
            FileActionCompressConfirmDialog faccd = new FileActionCompressConfirmDialog(shell, SWT.ICON_QUESTION, destinationPath, filesForCompression.size(), filesForCompression);
            if (((Integer) faccd.open()) == SWT.OK) {
                // The access check runs right after OK and before the self-compression check
                // below.
                isAccessableFolder(lfaDest.getPath());
                String[] compressionList = new String[getRealFileNumber(filesForCompression)];
                for (int i = 0, j = 0; i < filesForCompression.size(); i++) {
                    if (!filesForCompression.get(i).isParent()) {
                        compressionList[j++] = filesForCompression.get(i).getPath();
                    }
                }
                // Refuses to write the archive into a source folder or one of its subfolders. This
                // return skips the final cleanActiveViews.
                if (isRecursiveCase(compressionList, lfaDest, "compressed")) {
                    return;
                }
                // The settings chosen in the confirm dialog are read after it closed and handed to
                // the progress dialog.
                CompressConfig compressConfig = faccd.compressConfig;
                FileFreakConfigurer.getInstance().setWatchServiceFlag(false);
                FileActionProgressDialog fapd = new FileActionProgressDialog(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL, compressionList, lfaDest.getPath(), true, null, EFileAction.ACTION_COMPRESS);
                fapd.compressConfig = compressConfig;
                fapd.open();
                FileFreakConfigurer.getInstance().updateActiveViews(lfaDest);
                FileFreakConfigurer.getInstance().setWatchServiceFlag(true);
            }
            FileFreakConfigurer.getInstance().cleanActiveViews();
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Acts only when exactly one entry is selected. Any other count only cleans the views.
     * Encrypted ZIP files ask for a password. Other archives, and ZIP files without encryption,
     * ask for a plain confirmation. The destination is lfaDest itself.
     */
    public void completeDecompressionAction(List<LestFileAdapter> filesForDecompression, LestFileAdapter lfaDest, EFileAction ACTION, IUpdateInterface curentControl) {
        try {
            FileFreakConfigurer.getInstance().cleanActiveViews();
            if (filesForDecompression.size() == 1) {
                // With one entry, filling by index i gives the same result as the compacted fill
                // used elsewhere. A normal entry lands at index 0, and a parent entry gives an
                // empty array with nothing written.
                String[] compressionList = new String[getRealFileNumber(filesForDecompression)];
                for (int i = 0; i < filesForDecompression.size(); i++) {
                    if (!filesForDecompression.get(i).isParent()) {
                        compressionList[i] = filesForDecompression.get(i).getPath();
                    }
                }
                LestFileAdapter lfa = filesForDecompression.get(0);
                File compressedFile = new File(lfa.getPath());
                CompressConfig cc = new CompressConfig();
                cc.destinationPath = lfaDest.getPath();
                // The type comes from the extension, and ZIP is the default for anything not
                // recognised.
                cc.compressionType = getCompressionType(lfa.getName());
                if (cc.compressionType == ECompressionType.ZIP) {
                    // zip4j reads the archive only to check isEncrypted. This runs only for the
                    // ZIP type.
                    ZipFile zipFile = new ZipFile(compressedFile);
                    if (zipFile.isEncrypted()) {
                        // The new-folder dialog is reused as a password prompt with an empty
                        // default, and its folderName field carries the password that was typed.
                        FileActionNewFolderDialog fan = new FileActionNewFolderDialog(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL, "", "Enter password: ");
                        if (((Integer) fan.open()) == SWT.OK) {
                            isAccessableFolder(lfaDest.getPath());
                            // cc.encrypt tells the progress dialog to use the password. In both
                            // other branches it is false.
                            cc.encrypt = true;
                            cc.password = fan.folderName;
                            FileFreakConfigurer.getInstance().setWatchServiceFlag(false);
                            FileActionProgressDialog fapd = new FileActionProgressDialog(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL, compressionList, lfaDest.getPath(), true, null, EFileAction.ACTION_DECOMPRESS);
                            fapd.compressConfig = cc;
                            fapd.open();
                            FileFreakConfigurer.getInstance().updateActiveViews(lfaDest);
                            FileFreakConfigurer.getInstance().setWatchServiceFlag(true);
                        }
                    } else {
                        MessageBox message = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
                        message.setMessage("Want to decompress file to destination \n " + lfaDest.getPath());
                        if (message.open() == SWT.OK) {
                            isAccessableFolder(lfaDest.getPath());
                            cc.encrypt = false;
                            FileFreakConfigurer.getInstance().setWatchServiceFlag(false);
                            FileActionProgressDialog fapd = new FileActionProgressDialog(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL, compressionList, lfaDest.getPath(), true, null, EFileAction.ACTION_DECOMPRESS);
                            fapd.compressConfig = cc;
                            fapd.open();
                            FileFreakConfigurer.getInstance().updateActiveViews(lfaDest);
                            FileFreakConfigurer.getInstance().setWatchServiceFlag(true);
                        }
                    }
                } else {
                    MessageBox message = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
                    message.setMessage("Want to decompress file to destination \n " + lfaDest.getPath());
                    if (message.open() == SWT.OK) {
                        isAccessableFolder(lfaDest.getPath());
                        cc.encrypt = false;
                        FileFreakConfigurer.getInstance().setWatchServiceFlag(false);
                        FileActionProgressDialog fapd = new FileActionProgressDialog(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL, compressionList, lfaDest.getPath(), true, null, EFileAction.ACTION_DECOMPRESS);
                        fapd.compressConfig = cc;
                        fapd.open();
                        FileFreakConfigurer.getInstance().updateActiveViews(lfaDest);
                        FileFreakConfigurer.getInstance().setWatchServiceFlag(true);
                    }
                }
            }
            FileFreakConfigurer.getInstance().cleanActiveViews();
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Renames several entries at once, with the new names from FileMultiRenameDialog. The parent
     * of the first entry must exist: an empty list throws at get(0), and the outer catch logs it.
     * An info dialog is shown while the loop runs.
     */
    public void completeMultirenameAction(List<LestFileAdapter> filesForRename, IUpdateInterface curentControl) {
        try {
            FileFreakConfigurer.getInstance().cleanActiveViews();
            LestFileAdapter lfaDestination = null;
            lfaDestination = LestFile.getInstance().getParentFolder(filesForRename.get(0));
            FileMultiRenameDialog fmrd = new FileMultiRenameDialog(shell, SWT.ICON_QUESTION, filesForRename);
            if (((Integer) fmrd.open()) == SWT.OK) {
                isAccessableFolder(lfaDestination.getPath());
                List<String> newNameList = fmrd.getNewNameList();
                // n ties each adapter to the new name at the same index in newNameList.
                int n = 0;
                FileFreakConfigurer.getInstance().setWatchServiceFlag(false);
                // Queued with asyncExec, so the info dialog opens when the display next runs
                // queued runnables. closeInfoDialog is queued after it, which keeps open before
                // close.
                openInfoDialog("Rename in progress !");
                for (LestFileAdapter lfa : filesForRename) {
                    Path movefrom = FileSystems.getDefault().getPath(lfa.getPath());
                    // Read outside the inner try. If the name list is shorter than filesForRename,
                    // the exception ends the loop in the outer catch.
                    String newName = newNameList.get(n);
                    try {
                        Path moveTo = movefrom.resolveSibling(newName);
                        // A taken name that differs by more than letter case is replaced, without
                        // asking, by a free numbered name from getNewRename.
                        if (Files.exists(moveTo) && !lfa.getName().toUpperCase().equals(newName.toUpperCase())) {
                            String newRename = getNewRename(lfa, newName, movefrom);
                            moveTo = movefrom.resolveSibling(newRename);
                            newName = newRename;
                            File of = new File(movefrom.toFile().getAbsolutePath());
                            File nf = new File(moveTo.toFile().getAbsolutePath());
                            boolean result = of.renameTo(nf);
                            // A false result from renameTo leaves this entry and its adapter
                            // unchanged, with no message, and the loop goes on.
                            if (result) {
                                lfa.setName(newName);
                                lfa.setPath(moveTo.toAbsolutePath().toString());
                                curentControl.refreshView();
                                renameDbHandler(
                                        movefrom.toFile().getAbsolutePath(),
                                        moveTo.toFile().getAbsolutePath(),
                                        newName);
                            }
                        } else {
                            File of = new File(movefrom.toFile().getAbsolutePath());
                            File nf = new File(moveTo.toFile().getAbsolutePath());
                            boolean result = of.renameTo(nf);
                            if (result) {
                                lfa.setName(newName);
                                lfa.setPath(moveTo.toAbsolutePath().toString());
                                curentControl.refreshView();
                                renameDbHandler(movefrom.toFile().getAbsolutePath(), moveTo.toFile().getAbsolutePath(), newName);
                            }
                        }
                    } catch (Exception e) {
                        // An exception ends only this entry. The info dialog close is queued, the
                        // error goes to standard error, and the loop goes on with the next index.
                        closeInfoDialog();
                        System.err.println(e);
                    }
                    n++;
                }
                closeInfoDialog();
                // One views update for the folder of the first entry after the whole batch.
                FileFreakConfigurer.getInstance().updateActiveViews(lfaDestination);
                FileFreakConfigurer.getInstance().setWatchServiceFlag(true);
            }
            FileFreakConfigurer.getInstance().cleanActiveViews();
        } catch (Exception err) {
            closeInfoDialog();
            FileFreakConfigurer.getInstance().cleanActiveViews();
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Counts entries other than the parent entry. Arrays of this length are filled in order with
     * those entries.
     */
    private int getRealFileNumber(List<LestFileAdapter> fileList) {
        // Also gives the array lengths used in the delete, paste, compression and decompression
        // paths.
        int res = 0;
        for (LestFileAdapter lfa : fileList) {
            if (!lfa.isParent()) {
                res++;
            }
        }
        return res;
    }

    /**
     * Maps the text after the last dot, case-sensitively, to an archive type, with ZIP as the
     * default. Examples: "backup.tar" gives TAR, "lib.jar" gives JAR, "lib.JAR" and "data.tar.gz"
     * give ZIP. A name without a dot makes index -1, so the whole name is compared.
     */
    private ECompressionType getCompressionType(String fileName) {
        ECompressionType compressionType = ECompressionType.ZIP;
        try {
            int index = fileName.lastIndexOf(".");
            String extension = fileName.substring(index + 1);
            switch (extension) {
                case "zip":
                    compressionType = ECompressionType.ZIP;
                    break;
                case "jar":
                    compressionType = ECompressionType.JAR;
                    break;
                case "tar":
                    compressionType = ECompressionType.TAR;
                    break;
            }
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
        return compressionType;
    }

    /**
     * Uses Display.getDefault rather than the shell's Display. The dialog is built and opened
     * inside the queued runnable, and only there is messageProgress assigned.
     */
    private void openInfoDialog(final String text) {
        Display.getDefault().asyncExec(new Runnable() {

            public void run() {
                try {
                    messageProgress = new InfoProgressDialog(shell, 2, text, false, null, false);
                    messageProgress.open();
                } catch (Exception err) {
                    LestLogger.getInstance().writeLog(err);
                }
            }
        });
    }

    /**
     * If no info dialog has been opened yet, messageProgress is null. The resulting exception is
     * logged inside the runnable.
     */
    private void closeInfoDialog() {
        Display.getDefault().asyncExec(new Runnable() {

            public void run() {
                try {
                    messageProgress.closeInfoDialog();
                } catch (Exception err) {
                    LestLogger.getInstance().writeLog(err);
                }
            }
        });
    }

    /**
     * Shows one warning for every source that is the destination or contains it, and returns true
     * if any does.
     */
    private boolean isRecursiveCase(String[] paths, LestFileAdapter lfaDest, String word) {
        boolean res = false;
        try {
            // The trailing separator on both sides makes this a whole-folder match. A source
            // folder "/data/a" becomes "/data/a/", which does not match the destination
            // "/data/ab/" but does match "/data/a/sub/", giving the subdirectory warning.
            String destPath = lfaDest.getPath() + File.separator;
            for (String path : paths) {
                Path dir = Paths.get(path);
                // With NOFOLLOW_LINKS, a symbolic link to a directory is not treated as a
                // directory, so it gets no trailing separator.
                if (Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
                    path = path + File.separator;
                }
                // This is a prefix test: the destination path must start with the source path.
                if (destPath.startsWith(path)) {
                    MessageBox message = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                    // Equal strings mean the source is the destination folder itself. Any other
                    // prefix match means the destination lies inside the source.
                    if (path.equals(destPath)) {
                        message.setMessage("File could not be " + word + " to itself!");
                    } else {
                        message.setMessage("File could not be " + word
                                + " to its own subdirectory!");
                    }
                    message.open();
                    res = true;
                }
            }
            return res;
        } catch (Exception err) {
            // An exception, such as an invalid path, is logged and the result reached so far is
            // returned.
            LestLogger.getInstance().writeLog(err);
        }
        return res;
    }

    /**
     * Returns true as soon as the parent of any source path, made absolute, equals the destination
     * path as a string. No normalisation is done, so a trailing separator or a different letter
     * case counts as a different folder. A path with no parent throws, and the result is false.
     */
    private boolean isTheSameDestSource(String[] paths, LestFileAdapter lfaDest) {
        boolean res = false;
        try {
            for (String path : paths) {
                Path dir = Paths.get(path);
                if (dir.getParent().toAbsolutePath().toString().equals(lfaDest.getPath())) {
                    res = true;
                    return res;
                }
            }
            return res;
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
        return res;
    }

    /**
     * Builds "Problem with " + actionString + path, then the exception text on the next line. For
     * example, " renaming file: " with "/tmp/x" gives "Problem with  renaming file: /tmp/x", with
     * two spaces. The rename action type is used for every error dialog.
     */
    private void showProblemDialog(String path, Exception err, String actionString) {
        try {
            String message = "Problem with " + actionString + path + "\n" + err.toString();
            FileActionConfirmSingleDialog fad = new FileActionConfirmSingleDialog(shell, SWT.ICON_ERROR
                    | SWT.OK, message, null, EFileAction.ACTION_RENAME);
            fad.open();
        } catch (Exception er) {
            LestLogger.getInstance().writeLog(er);
        }
    }
}
