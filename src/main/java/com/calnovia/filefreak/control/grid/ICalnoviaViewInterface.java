/*
 * Declares what a grid view exposes to its helpers: its NatTable, selection layer and filter list,
 * whether a drag was detected, a selection-handling hook, the open folder and the selected
 * elements.
 */
package com.calnovia.filefreak.control.grid;

import ca.odell.glazedlists.FilterList;

import com.calnovia.filefreak.model.LestFileAdapter;

import java.util.List;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;

public interface ICalnoviaViewInterface {
	public NatTable getNatTable();
	public SelectionLayer getSelectionLayer();
	public FilterList getFilterList();
	public boolean isDragDetected();
	public void handleSelectionAction();
	public LestFileAdapter getOpenFolder();
	public List<LestFileAdapter> getSelectedElements(boolean includeCursor);
}
