/*
 * Declares what a panel layout must provide: showing and refreshing the details panel for a file
 * list and focused file, showing the console, setting up and laying out the view, updating the
 * path label, switching the active control and tab, and returning a panel identifier.
 */
package com.calnovia.filefreak;

import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.EControlSide;

import java.util.List;

public interface IPanelModeInterface {

	public void showDetailsPanel();
	public void updateDetailsPanel(List<LestFileAdapter> fileList, LestFileAdapter focusedFile);
	
	public void showConsolePanel();
	
	public void setupPanelView();
	
	public void layoutComponent();
	
	public void updatePathLabel(String path);
	
	public void setActiveControl(IUpdateInterface updateInterface);
	
	public void showTab(int index, EControlSide controlSide);
	
	public int getPanelIdentifier();
	
}
