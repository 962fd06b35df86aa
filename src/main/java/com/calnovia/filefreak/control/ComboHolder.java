/*
 * Adapts a single folder to IUpdateInterface, so code that expects a file panel can work on
 * openFolder alone. Its only state is the public openFolder field, which nothing in this class
 * sets. getSelectedObject, getOpenFolder and getSelectedObjects return that folder. Every other
 * query returns null, false or 0, and every command and selection method does nothing.
 */
package com.calnovia.filefreak.control;

import com.calnovia.filefreak.IPanelModeInterface;
import com.calnovia.filefreak.component.FolderUniqueComponent;
import com.calnovia.filefreak.control.grid.EKeyAction;
import com.calnovia.filefreak.control.grid.EToolbarAction;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.LestGridConfig;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

public class ComboHolder implements IUpdateInterface {

	/**
	 * While this is null, the folder getters return null and getSelectedObjects returns a list
	 * holding one null.
	 */
	public LestFileAdapter openFolder;

	/**
	 * The holder has no parent component, grid configuration, panel or shell, so these getters
	 * return null.
	 */
	@Override
	public FolderUniqueComponent getParentUniqueComponent() {
		return null;
	}

	@Override
	public LestGridConfig getGridConfig() {
		return null;
	}

	@Override
	public void refreshData(boolean keepSelection, LestFileAdapter destFolder) {

	}

	@Override
	public void refreshView() {

	}

	@Override
	public LestFileAdapter getSelectedObject() {
		return openFolder;
	}

	@Override
	public LestFileAdapter getSelectedObjectPrev() {
		return null;
	}

	/**
	 * Ignores includeSelectedObject and builds a new one-element list on each call, so callers may
	 * modify the result.
	 */
	@Override
	public List<LestFileAdapter> getSelectedObjects(boolean includeSelectedObject) {
		List<LestFileAdapter> fileList = new ArrayList<LestFileAdapter>();
		fileList.add(openFolder);
		return fileList;
	}

	@Override
	public LestFileAdapter getOpenFolder() {
		return openFolder;
	}

	@Override
	public boolean isShiftPressed() {
		return false;
	}

	@Override
	public void setShiftPressed(boolean shiftPressed) {

	}

	@Override
	public boolean isCtrlPressed() {
		return false;
	}

	@Override
	public void setCtrlPressed(boolean ctrlPressed) {

	}

	@Override
	public void handleSelectionAction() {

	}

	@Override
	public IUpdateInterface getUpdateInstance() {
		return null;
	}

	@Override
	public void addSelection(LestFileAdapter file) {

	}

	@Override
	public void addSelectionRange(LestFileAdapter fromFile, LestFileAdapter toFile) {

	}

	@Override
	public void addSelectionNone() {

	}

	@Override
	public void addSelectionAll() {

	}

	@Override
	public void addSelectionInvert() {

	}

	@Override
	public IPanelModeInterface getParentPanel() {
		return null;
	}

	@Override
	public void switchFocus() {

	}

	@Override
	public void executeFAction(EKeyAction faction) {

	}

	@Override
	public void executeToolbarAction(EToolbarAction tbaction, String folder) {

	}

	@Override
	public void handleSpaceAction() {

	}

	@Override
	public void setWatchActive(boolean active) {

	}

	@Override
	public LestFileAdapter getItemForLocation(int x, int y, boolean calculateOffset) {
		return null;
	}

	@Override
	public void showRenamePopup(boolean embedded) {

	}

	@Override
	public void showFilterRowAction() {

	}

	/**
	 * Returns null rather than an empty list, so callers that iterate the result must check for
	 * null.
	 */
	@Override
	public List<LestFileAdapter> getAllObjects() {
		return null;
	}

	@Override
	public void setSearchResult(LestFileAdapter lfa) {

	}

	@Override
	public void newVirtualDesktop() {

	}

	@Override
	public void removeVirtualDesktop(String vdeskName) {

	}

	@Override
	public void editVirtualDesktop(String vdeskName) {

	}

	@Override
	public void openContextMenu() {

	}


	@Override
	public void switchView(int viewMode) {
		
	}

	@Override
	public Shell getCustomShell() {
		return null;
	}

	/**
	 * Returns 0 for every instance, so holders cannot be told apart by this id.
	 */
	@Override
	public int getComponentInstanceId() {
		return 0;
	}

	@Override
	public void cleanSpecialButtonDown() {
		
	}
	
	@Override
	public void updateItemsView(List<LestFileAdapterFull> items) {
		
	}

}
