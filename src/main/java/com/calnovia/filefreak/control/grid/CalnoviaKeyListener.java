/*
 * Turns keystrokes in a file grid into grid, file and application actions. keyPressed runs four
 * separate checks in order: delete, a long chain of selection, navigation, view, rank and bookmark
 * keys, function keys and their letter aliases routed through handleFkeyAction, and then copy and
 * paste. Because each check is its own if statement, every event is tested against all four.
 * keyReleased clears the shift and ctrl flags that keyPressed sets on the parent and on the global
 * configurer. Most work is handed to the parent grid, the FileActionCoordinator singleton and
 * LestEntityDb.
 */
package com.calnovia.filefreak.control.grid;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.dialog.FilePreviewNewDialog;
import com.calnovia.filefreak.dialog.IndexFileDialog;
import com.calnovia.filefreak.dialog.MetadataDialog;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.EControlSide;
import com.calnovia.filefreak.utils.LestClipboardSupport;
import com.calnovia.filefreak.utils.LestLogger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Display;

/**
 * Listener attached to one grid. Every action reads that grid's selection, config and open folder
 * through the parent interface.
 */
public class CalnoviaKeyListener implements KeyListener {

	/**
	 * Grid this listener serves. It supplies the selection, the config flags and the open folder,
	 * and receives refreshes and selection changes.
	 */
	private IUpdateInterface parent;
	/**
	 * Fixed at construction. It decides whether Shift with an arrow key adds a single object or a
	 * range.
	 */
	private boolean isGalleryView;

	public CalnoviaKeyListener(IUpdateInterface parent, boolean isGalleryView) {
		this.parent = parent;
		this.isGalleryView = isGalleryView;
	}

	/**
	 * Dispatches one key press. The blocks below are independent, so a key matched in one block is
	 * still tested against the later ones.
	 */
	@Override
	public void keyPressed(KeyEvent event) {

		// Delete handling is gated by the grid config. Shift+Delete takes the same permanent path
		// as F8_SHIFT, and plain Delete goes to the trash like F8.
		if (parent.getGridConfig().isEnableDeleteAction()) {
			// Tests the typed character rather than keyCode. The stateMask test is an exact match,
			// so Shift must be the only modifier held.
			if (event.stateMask == SWT.SHIFT && event.character == SWT.DEL) {
				FileActionCoordinator.getInstance().completeDeleteAction(parent.getSelectedObjects(false),
						parent.getUpdateInstance());
			} else if (event.character == SWT.DEL) {
				FileActionCoordinator.getInstance().completeDeleteToTrashAction(parent.getSelectedObjects(false),
						parent.getUpdateInstance());
			}
		}

		// Enter is checked outside the chain below, so it never competes with those branches.
		if (event.keyCode == SWT.CR) {
			parent.handleSelectionAction();
		}
		// Only the first matching branch runs, so modifier combinations must come before the
		// plain-key branches. For example, Ctrl with keyCode 49 switches to the two-side view and
		// never reaches the later unmodified 49 branch that sets rank 1.
		if (event.keyCode == SWT.ESC) {
			parent.addSelectionNone();
		} else if (event.stateMask == SWT.SHIFT && event.keyCode == SWT.SPACE) {
			parent.openContextMenu();
		} else if (event.stateMask == SWT.SHIFT && event.keyCode == SWT.ARROW_UP && !isGalleryView) {
			parent.addSelection(parent.getSelectedObjectPrev());
		} else if (event.stateMask == SWT.SHIFT && event.keyCode == SWT.ARROW_DOWN && !isGalleryView) {
			parent.addSelection(parent.getSelectedObjectPrev());
		} else if (event.stateMask == SWT.SHIFT && event.keyCode == SWT.ARROW_UP && isGalleryView) {
			parent.addSelectionRange(parent.getSelectedObjectPrev(), parent.getSelectedObject());
		} else if (event.stateMask == SWT.SHIFT && event.keyCode == SWT.ARROW_DOWN && isGalleryView) {
			parent.addSelectionRange(parent.getSelectedObjectPrev(), parent.getSelectedObject());
		} else if (event.stateMask == SWT.SHIFT && event.keyCode == SWT.ARROW_LEFT && isGalleryView) {
			parent.addSelection(parent.getSelectedObjectPrev());
		} else if (event.stateMask == SWT.SHIFT && event.keyCode == SWT.ARROW_RIGHT && isGalleryView) {
			parent.addSelection(parent.getSelectedObjectPrev());
		} else if (event.stateMask == SWT.SHIFT && event.keyCode == SWT.PAGE_UP) {
			parent.addSelectionRange(parent.getSelectedObjectPrev(), parent.getSelectedObject());
		} else if (event.stateMask == SWT.SHIFT && event.keyCode == SWT.PAGE_DOWN) {
			parent.addSelectionRange(parent.getSelectedObjectPrev(), parent.getSelectedObject());
		} else if (event.stateMask == SWT.CTRL && event.keyCode == SWT.ARROW_RIGHT) {
			// Moves to the next or previous tab by passing +1 or -1 together with this grid's
			// side.
			parent.getParentPanel().showTab(1, parent.getGridConfig().getGridSide());
		} else if (event.stateMask == SWT.CTRL && event.keyCode == SWT.ARROW_LEFT) {
			parent.getParentPanel().showTab(-1, parent.getGridConfig().getGridSide());
		} else if ((event.stateMask == SWT.CTRL || event.stateMask == SWT.COMMAND) && event.keyCode == 97) {
			parent.addSelectionAll();
		} else if (event.stateMask == SWT.CTRL && event.keyCode == 102) {
			parent.setCtrlPressed(false);
		} else if (event.stateMask == SWT.CTRL && event.keyCode == 49) {
			FileFreakConfigurer.getInstance().ffApp.switchTwoSideView();
		} else if (event.stateMask == SWT.CTRL && event.keyCode == 50) {
			FileFreakConfigurer.getInstance().ffApp.switchExplorerView();
		} else if (event.stateMask == SWT.CTRL && event.keyCode == 51) {
			FileFreakConfigurer.getInstance().ffApp.switchSearchView();
		} else if (event.stateMask == SWT.CTRL && event.keyCode == SWT.SPACE) {
			parent.handleSpaceAction();
			// adding the selection
			if (parent.getSelectedObject() != null) {
				parent.addSelection(parent.getSelectedObject());
			}
		} else if (event.keyCode == SWT.SPACE) {
			// adding the selection
			if (parent.getSelectedObject() != null) {
				parent.addSelection(parent.getSelectedObject());
			}
		} else if (event.keyCode == SWT.SHIFT) {
			// Pressing Shift alone sets both the global SHIFT_PRESSED flag and the parent's flag.
			// Pressing Ctrl alone sets only the parent's flag. keyReleased clears each of them.
			FileFreakConfigurer.getInstance().SHIFT_PRESSED = true;
			parent.setShiftPressed(true);
		} else if (event.keyCode == SWT.CTRL) {
			parent.setCtrlPressed(true);
		} else if ((event.keyCode == 'b' || event.keyCode == 'B') && parent.getSelectedObject() != null) {
			LestFileAdapter lfa = parent.getSelectedObject();
			// The bookmark is stored on a database record keyed by file path. An existing record
			// is flipped, and a missing one is created with the bookmark set, so the first press
			// always turns it on.
			LestFileAdapterFull lfaFull = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(lfa.getPath(),
					LestFileAdapterFull.class);
			if (lfaFull != null) {
				lfaFull.setBookmark(!lfaFull.getBookmark());
				LestEntityDb.getInstance().updateEntity(lfaFull);
			} else {
				lfaFull = new LestFileAdapterFull(lfa);
				lfaFull.setBookmark(true);
				LestEntityDb.getInstance().insertEntity(lfaFull);
			}
			// Refreshes after the database write so the grid shows the new bookmark state.
			parent.refreshView();
		} else if (event.keyCode == 49) {
			setupRanking(1);
			parent.refreshView();
		} else if (event.keyCode == 50) {
			setupRanking(2);
			parent.refreshView();
		} else if (event.keyCode == 51) {
			setupRanking(3);
			parent.refreshView();
		} else if (event.keyCode == 52) {
			setupRanking(4);
			parent.refreshView();
		} else if (event.keyCode == 53) {
			setupRanking(5);
			parent.refreshView();
		}

		// When FX functions are on, each action fires on its function key only if that key's
		// config flag is set, but its letter alias fires regardless of the flag. For example, with
		// the F1 flag off, F1 does nothing while P still starts compression.
		if (parent.getGridConfig().isEnableFXFunction()) {
			if ((parent.getGridConfig().F1 && event.keyCode == SWT.F1) || event.keyCode == 'p'
					|| event.keyCode == 'P') {
				handleFkeyAction(EKeyAction.F1);
				parent.setShiftPressed(false);
				parent.setCtrlPressed(false);
			} else if ((parent.getGridConfig().F2 && event.keyCode == SWT.F2) || event.keyCode == 'u'
					|| event.keyCode == 'U') {
				handleFkeyAction(EKeyAction.F2);
				parent.setShiftPressed(false);
				parent.setCtrlPressed(false);
			} else if ((parent.getGridConfig().F3 && event.keyCode == SWT.F3) || (event.keyCode == 'v'
					|| event.keyCode == 'V') && event.stateMask != SWT.CTRL && event.stateMask != SWT.COMMAND) {
				handleFkeyAction(EKeyAction.F3);
				// NatTable's filter row configuration already toggles the row on F3.
				if (event.keyCode != SWT.F3) {
					parent.showFilterRowAction();
				}
				parent.setShiftPressed(false);
				parent.setCtrlPressed(false);
			} else if ((parent.getGridConfig().F4 && event.keyCode == SWT.F4) || event.keyCode == 'e'
					|| event.keyCode == 'E') {
				handleFkeyAction(EKeyAction.F4);
				parent.setShiftPressed(false);
				parent.setCtrlPressed(false);
			} else if ((parent.getGridConfig().F5 && event.keyCode == SWT.F5) || (event.keyCode == 'c'
					|| event.keyCode == 'C') && event.stateMask != SWT.CTRL && event.stateMask != SWT.COMMAND
					&& event.stateMask != (SWT.CTRL | SWT.SHIFT)) {
				handleFkeyAction(EKeyAction.F5);
				parent.setShiftPressed(false);
				parent.setCtrlPressed(false);
			} else if ((parent.getGridConfig().F6 && event.keyCode == SWT.F6) || event.keyCode == 'm'
					|| event.keyCode == 'M') {
				handleFkeyAction(EKeyAction.F6);
				parent.setShiftPressed(false);
				parent.setCtrlPressed(false);
			} else if ((parent.getGridConfig().F7 && event.keyCode == SWT.F7) || event.keyCode == 'n'
					|| event.keyCode == 'N') {
				handleFkeyAction(EKeyAction.F7);
				parent.setShiftPressed(false);
				parent.setCtrlPressed(false);
			} else if ((event.stateMask == SWT.SHIFT && event.keyCode == SWT.F8
					&& parent.getGridConfig().F8 || (event.stateMask == SWT.SHIFT && (event.keyCode == 'd' || event.keyCode == 'D')))) {
				handleFkeyAction(EKeyAction.F8_SHIFT);
				parent.setShiftPressed(false);
				parent.setCtrlPressed(false);
			} else if ((parent.getGridConfig().F8 && event.keyCode == SWT.F8)) {
				handleFkeyAction(EKeyAction.F8);
				parent.setShiftPressed(false);
				parent.setCtrlPressed(false);
			} else if ((parent.getGridConfig().F9 && event.keyCode == SWT.F9) || event.keyCode == 's'
					|| event.keyCode == 'S') {
				handleFkeyAction(EKeyAction.F9);
				parent.setShiftPressed(false);
				parent.setCtrlPressed(false);
			} else if ((parent.getGridConfig().F10 && event.keyCode == SWT.F10) || event.keyCode == 't'
					|| event.keyCode == 'T') {
				handleFkeyAction(EKeyAction.F10);
				parent.setShiftPressed(false);
				parent.setCtrlPressed(false);
			} else if ((parent.getGridConfig().F12 && event.keyCode == SWT.F12) || event.keyCode == 'i'
					|| event.keyCode == 'I') {
				handleFkeyAction(EKeyAction.F12);
				parent.setShiftPressed(false);
				parent.setCtrlPressed(false);
			} else if (parent.getGridConfig().TAB && event.stateMask == SWT.CTRL && event.keyCode == SWT.TAB) {
				handleFkeyAction(EKeyAction.TAB_CTRL);
			} else if (parent.getGridConfig().TAB && event.keyCode == SWT.TAB) {
				handleFkeyAction(EKeyAction.TAB);
			}
		} else {// mode keyboard disabled
			// With FX functions off, only metadata, index, preview and search remain. Here F3 and
			// V open the preview without toggling the filter row.
			if ((parent.getGridConfig().F10 && event.keyCode == SWT.F10) || event.keyCode == 't' || event.keyCode == 'T') {
				handleFkeyAction(EKeyAction.F10);
				parent.setShiftPressed(false);
				parent.setCtrlPressed(false);
			} else if ((parent.getGridConfig().F12 && event.keyCode == SWT.F12) || event.keyCode == 'i' || event.keyCode == 'I') {
				handleFkeyAction(EKeyAction.F12);
				parent.setShiftPressed(false);
				parent.setCtrlPressed(false);
			} else if ((parent.getGridConfig().F3 && event.keyCode == SWT.F3) || (event.keyCode == 'v' || event.keyCode == 'V')
					&& event.stateMask != SWT.CTRL && event.stateMask != SWT.COMMAND) {
				handleFkeyAction(EKeyAction.F3);
				parent.setShiftPressed(false);
				parent.setCtrlPressed(false);
			} else if ((parent.getGridConfig().F9 && event.keyCode == SWT.F9) || event.keyCode == 's' || event.keyCode == 'S') {
				handleFkeyAction(EKeyAction.F9);
				parent.setShiftPressed(false);
				parent.setCtrlPressed(false);
			}
		}

		// Ctrl or Command with keyCode 99 replaces the clipboard contents with the selection.
		// Ctrl+Shift with 99 appends instead. Both branches record ACTION_COPY as the configurer's
		// selected action.
		if (parent.getGridConfig().isEnableCopyAction()) {
			if ((event.stateMask == SWT.CTRL || event.stateMask == SWT.COMMAND) && event.keyCode == 99) {
				LestClipboardSupport.getInstance().saveObjectToClipboard(parent.getSelectedObjects(false));
				FileFreakConfigurer.getInstance().selectedAction = EFileAction.ACTION_COPY;
			} else if (((event.stateMask == (SWT.CTRL | SWT.SHIFT)) || event.stateMask == (SWT.COMMAND)) && event.keyCode == 99) {
				LestClipboardSupport.getInstance().appendObjectToClipboard(parent.getSelectedObjects(false));
				FileFreakConfigurer.getInstance().selectedAction = EFileAction.ACTION_COPY;
			}
		}

		if (parent.getGridConfig().isEnablePasteAction()) {
			// Pastes into this grid's open folder, not into the selected item.
			if ((event.stateMask == SWT.CTRL || event.stateMask == SWT.COMMAND) && event.keyCode == 118) {
				FileActionCoordinator.getInstance().completePasteAction(parent.getOpenFolder(),
						parent.getUpdateInstance());
			}
		}
	}

	/**
	 * Clears the flags set when Shift or Ctrl was pressed. Only Shift also touches the global
	 * SHIFT_PRESSED.
	 */
	@Override
	public void keyReleased(KeyEvent event) {
		if (event.keyCode == SWT.SHIFT) {
			FileFreakConfigurer.getInstance().SHIFT_PRESSED = false;
			parent.setShiftPressed(false);
		} else if (event.keyCode == SWT.CTRL) {
			parent.setCtrlPressed(false);
		}
	}

	/**
	 * Sets rank i (1 to 5) on the selected file. A database record is created when none exists.
	 * Does nothing when no object is selected.
	 */
	private void setupRanking(int i) {
		LestFileAdapter lfa = parent.getSelectedObject();
		if (lfa == null) {
			return;
		}
		// Uses the same lookup-or-insert pattern by path as the bookmark toggle in keyPressed.
		LestFileAdapterFull lfaFull = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(lfa.getPath(),
				LestFileAdapterFull.class);
		if (lfaFull != null) {
			lfaFull.setMark(i);
			LestEntityDb.getInstance().updateEntity(lfaFull);
		} else {
			lfaFull = new LestFileAdapterFull(lfa);
			lfaFull.setMark(i);
			LestEntityDb.getInstance().insertEntity(lfaFull);
		}

	}

	/**
	 * Runs one mapped action. Any exception thrown inside a case is caught and logged, so a
	 * failing action does not propagate out of the key listener.
	 */
	public void handleFkeyAction(EKeyAction fkey) {

		try {
			switch (fkey) {
			case F1: {
				// implemented ACTION_COMPRESS
				LestFileAdapter destFolder = null;
				// Chooses the target folder for compression. A left grid targets the right pane's
				// open folder, a right grid targets the left pane's, and a grid with no side uses
				// its own. If nothing matches, destFolder stays null and the action is skipped.
				if (parent.getGridConfig().getGridSide() == EControlSide.SIDE_LEFT) {
					/** call right side controller */
					destFolder = FileFreakConfigurer.getInstance().activeRightView.getOpenFolder();
				} else if (parent.getGridConfig().getGridSide() == EControlSide.SIDE_RIGHT) {
					/** call left side controller */
					destFolder = FileFreakConfigurer.getInstance().activeLeftView.getOpenFolder();
				} else if (parent.getGridConfig().getGridSide() == EControlSide.SIDE_NONE) {
					destFolder = parent.getOpenFolder();
				}
				if (destFolder != null)
					FileActionCoordinator.getInstance().completeCompressionAction(parent.getSelectedObjects(false),
							destFolder, EFileAction.ACTION_COMPRESS, parent.getUpdateInstance());
				break;
			}
			case F2: {
				// implemented ACTION_DECOMPRESS
				LestFileAdapter destFolder = null;
				if (parent.getGridConfig().getGridSide() == EControlSide.SIDE_LEFT) {
					/** call right side controller */
					destFolder = FileFreakConfigurer.getInstance().activeRightView.getOpenFolder();
				} else if (parent.getGridConfig().getGridSide() == EControlSide.SIDE_RIGHT) {
					/** call left side controller */
					destFolder = FileFreakConfigurer.getInstance().activeLeftView.getOpenFolder();
				} else if (parent.getGridConfig().getGridSide() == EControlSide.SIDE_NONE) {
					destFolder = parent.getOpenFolder();
				}
				if (destFolder != null)
					FileActionCoordinator.getInstance().completeDecompressionAction(parent.getSelectedObjects(false),
							destFolder, EFileAction.ACTION_DECOMPRESS, parent.getUpdateInstance());
				break;
			}
			case F3: {

				openPreviewDialog();

				break;
			}
			case F4: {
				// implemented ACTION_EDIT
				LestFileAdapter selectedObject = parent.getSelectedObject();
				// Opens only regular files in the native editor. Directories and the parent entry
				// are ignored.
				if (!selectedObject.isDirectory() && !selectedObject.isParent()) {
					FileFreakConfigurer.getInstance().getNativeSupport().editFile(selectedObject.getPath());
				}
				break;
			}
			case F5: {
				// implemented ACTION_COPY
				LestFileAdapter destFolder = null;
				// Unlike compression, there is no SIDE_NONE branch here. A grid without a side
				// leaves destFolder null, so F5 does nothing there, and the same holds for F6
				// below.
				if (parent.getGridConfig().getGridSide() == EControlSide.SIDE_LEFT) {
					/** call right side controller */
					destFolder = FileFreakConfigurer.getInstance().activeRightView.getOpenFolder();
				} else if (parent.getGridConfig().getGridSide() == EControlSide.SIDE_RIGHT) {
					/** call left side controller */
					destFolder = FileFreakConfigurer.getInstance().activeLeftView.getOpenFolder();
				}
				if (destFolder != null)
					FileActionCoordinator.getInstance().completePasteActionCustom(parent.getSelectedObjects(false), destFolder,
							EFileAction.ACTION_COPY, parent.getUpdateInstance());
				break;
			}
			case F6: {
				// implemented ACTION_CUT
				LestFileAdapter destFolder = null;
				if (parent.getGridConfig().getGridSide() == EControlSide.SIDE_LEFT) {
					/** call right side controller */
					destFolder = FileFreakConfigurer.getInstance().activeRightView.getOpenFolder();
				} else if (parent.getGridConfig().getGridSide() == EControlSide.SIDE_RIGHT) {
					/** call left side controller */
					destFolder = FileFreakConfigurer.getInstance().activeLeftView.getOpenFolder();
				}
				if (destFolder != null)
					FileActionCoordinator.getInstance().completePasteActionCustom(parent.getSelectedObjects(false), destFolder,
							EFileAction.ACTION_CUT, parent.getUpdateInstance());
				break;
			}
			case F7: {
				// implemented new_folder
				String newName = "New Folder";
				if (parent.getSelectedObject() != null && !parent.getSelectedObject().isParent()) {
					newName = parent.getSelectedObject().getName2();
				}
				FileActionCoordinator.getInstance().completeNewFolderAction(parent.getOpenFolder(), newName, parent);
				break;
			}
			case F8_SHIFT: {
				// implemented -SHIFT DELETE
				FileActionCoordinator.getInstance().completeDeleteAction(parent.getSelectedObjects(false),
						parent.getUpdateInstance());
				break;
			}
			case F8: {
				// implemented +NORMAL DELETE
				FileActionCoordinator.getInstance().completeDeleteToTrashAction(parent.getSelectedObjects(false),
						parent.getUpdateInstance());
				break;
			}
			case F9: {
				// search in the selection or in the open folder
				openSearchDialog();
				break;
			}
			case TAB_CTRL: {
				parent.getParentUniqueComponent().setFocusOnDiskCombo();
				break;
			}
			// keyPressed never passes this value, so this case runs only when handleFkeyAction is
			// called directly.
			case MULTI_RENAME: {
				// implemented multi_rename
				FileActionCoordinator.getInstance().completeMultirenameAction(parent.getSelectedObjects(false),
						parent.getUpdateInstance());
				break;
			}
			case TAB: {
				// In a side view, focus moves to the opposite pane and is removed from this one.
				// In a folder view, focus goes to the tree view and leaves the folder grid.
				if (parent.getParentUniqueComponent().getComponentRole() == EGridComponentRole.ROLE_SIDE_VIEW) {
					if (parent.getGridConfig().getGridSide() == EControlSide.SIDE_LEFT) {
						FileFreakConfigurer.getInstance().activeRightView.setGridFocus(true);
						FileFreakConfigurer.getInstance().activeLeftView.setGridFocus(false);
					} else if (parent.getGridConfig().getGridSide() == EControlSide.SIDE_RIGHT) {
						FileFreakConfigurer.getInstance().activeLeftView.setGridFocus(true);
						FileFreakConfigurer.getInstance().activeRightView.setGridFocus(false);
					}
				} else if (parent.getParentUniqueComponent().getComponentRole() == EGridComponentRole.ROLE_FOLDER_VIEW) {
					FileFreakConfigurer.getInstance().activeTreeView.switchFocus();
					FileFreakConfigurer.getInstance().activeFolderView.setGridFocus(false);
				}
				break;
			}
			case F10: {
				LestFileAdapter lfa = parent.getSelectedObject();
				int size = parent.getSelectedObjects(false).size();
				// Returns early when the current item is the parent entry and nothing is selected.
				// Because the return sits inside the try, it ends the whole method.
				boolean isParent = lfa.getName().equals("[..]");
				if (isParent && size < 1) {
					return;// empty parent !
				}
				boolean selected = false;
				// When more than one object is selected and the current item is not among them, it
				// is added so the dialog covers it. The flag limits the second addSelection call
				// after the dialog to that case.
				if (!lfa.isSelected() && parent.getSelectedObjects(true).size() > 1) {
					parent.addSelection(lfa);
					selected = true;
				}

				// metadata dialog
				MetadataDialog mtd = new MetadataDialog(FileFreakConfigurer.getInstance().getShell(), 2,
						parent.getSelectedObjects(true));
				// Only an OK result pushes the dialog's savedList back into the grid.
				if ((int) mtd.open() == SWT.OK) {
					parent.updateItemsView(mtd.savedList);
				}

				if (selected) {
					parent.addSelection(lfa);
				}

				break;
			}
			case F12: {
				LestFileAdapter lfaInd = parent.getSelectedObject();
				int sizeInd = parent.getSelectedObjects(false).size();
				// Applies the same parent-entry guard and temporary-selection handling as F10,
				// this time for the indexing dialog.
				boolean isParentInd = lfaInd.getName().equals("[..]");
				if (isParentInd && sizeInd < 1) {
					return;// empty parent !
				}
				boolean selectedInd = false;
				if (!lfaInd.isSelected() && parent.getSelectedObjects(true).size() > 1) {
					parent.addSelection(lfaInd);
					selectedInd = true;
				}

				// indexing dialog
				IndexFileDialog ind = new IndexFileDialog(FileFreakConfigurer.getInstance().getShell(), 2,
						parent.getSelectedObjects(true));
				// On OK, scanning starts with the settings the dialog collected in fsd.
				if ((int) ind.open() == SWT.OK) {
					FileFreakConfigurer.getInstance().ffApp.startScaning(ind.fsd);
				}
				if (selectedInd) {
					parent.addSelection(lfaInd);
				}

				break;
			}
			default: {
				break;
			}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	private void openSearchDialog() {
		try {
			String[] sourcePaths = null;
			// The search roots are the selected objects when there is a selection, and only the
			// grid's open folder when there is none.
			if (parent.getSelectedObjects(true).size() != 0) {
				sourcePaths = new String[parent.getSelectedObjects(true).size()];
				for (int i = 0; i < parent.getSelectedObjects(true).size(); i++) {
					if (!parent.getSelectedObjects(true).get(i).isParent()) {
						sourcePaths[i] = parent.getSelectedObjects(true).get(i).getPath();
					}
				}
			} else {
				sourcePaths = new String[1];
				sourcePaths[0] = parent.getOpenFolder().getPath();
			}
			if (sourcePaths != null) {
				FileActionCoordinator.getInstance().completeSearchAction(sourcePaths, parent.getUpdateInstance());
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * open preview dialog
	 */
	private void openPreviewDialog() {
		try {
			// asyncExec queues dialog creation on the UI thread, so the dialog opens after this
			// key event has finished. Exceptions thrown inside run happen later and are not caught
			// by this try.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					// Passes all objects together with the current one, so the preview dialog
					// receives the full list as well as its starting item.
					FilePreviewNewDialog fpd = new FilePreviewNewDialog(parent.getCustomShell(), 2,
							parent.getAllObjects(), parent.getSelectedObject(), false, false, parent);
					fpd.open();
				}
			});
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

}
