/*
 * Declares what a file view offers to helper controls and coordinators: data refresh, selection
 * and modifier-key state, key and toolbar actions, view switching, rename popups and virtual
 * desktops. GridEditControl hands its implementation to
 * FileActionCoordinator.completeRenameAction, so the coordinator can reach back into the view
 * after a rename.
 */
package com.calnovia.filefreak.control;

import com.calnovia.filefreak.IPanelModeInterface;
import com.calnovia.filefreak.component.FolderUniqueComponent;
import com.calnovia.filefreak.control.grid.EKeyAction;
import com.calnovia.filefreak.control.grid.EToolbarAction;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.LestGridConfig;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

public interface IUpdateInterface {

	void refreshData(boolean refreshList, LestFileAdapter selectedFile);

	void refreshView();

	void setWatchActive(boolean watchActive);

	void setSearchResult(LestFileAdapter file);

	void cleanSpecialButtonDown();

	int getComponentInstanceId();

	FolderUniqueComponent getParentUniqueComponent();

	LestGridConfig getGridConfig();

	LestFileAdapter getSelectedObject();
	
	LestFileAdapter getSelectedObjectPrev();

	List<LestFileAdapter> getSelectedObjects(boolean includeSelectedObject);

	LestFileAdapter getOpenFolder();

	/**
	 * Shift and Ctrl come as getter and setter pairs, so callers can record a modifier state and
	 * read it back later.
	 */
	boolean isShiftPressed();

	void setShiftPressed(boolean isShiftDown);

	boolean isCtrlPressed();

	void setCtrlPressed(boolean isCtrlDown);

	void handleSelectionAction();

	IUpdateInterface getUpdateInstance();

	void addSelection(LestFileAdapter file);

	void addSelectionRange(LestFileAdapter from, LestFileAdapter to);

	void addSelectionNone();

	void addSelectionAll();

	void addSelectionInvert();

	void handleSpaceAction();

	IPanelModeInterface getParentPanel();

	void switchFocus();

	void showFilterRowAction();

	List<LestFileAdapter> getAllObjects();

	void executeFAction(EKeyAction actionType);

	void executeToolbarAction(EToolbarAction eActionType, String currentPath);

	/**
	 * Returns Object rather than a file type, so callers must check what they get back before
	 * using it.
	 */
	Object getItemForLocation(int x, int y, boolean calculateOffset);

	void showRenamePopup(boolean showCategoryPopup);

	void newVirtualDesktop();

	void removeVirtualDesktop(String name);

	void editVirtualDesktop(String currentString);

	void openContextMenu();

	void switchView(int viewMode);

	void updateItemsView(List<LestFileAdapterFull> allFilesData);

	Shell getCustomShell();

}
