/*
 * Styles the grid's row header: the constructor sets the inherited background, foreground and font
 * fields for the inherited registration to use, and the override then adds a green background
 * style for cells with the row header region label in normal mode.
 */
package com.calnovia.filefreak.control.grid;

import org.eclipse.nebula.widgets.nattable.config.CellConfigAttributes;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.layer.config.DefaultRowHeaderStyleConfiguration;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.style.Style;
import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;

/**
 * Configurations specific to how row header cells renders. 
 */

public class CalnoviaRowHeaderConfiguration extends DefaultRowHeaderStyleConfiguration{

	
	/**
	 * The fields are set here so they hold these values before configureRegistry runs.
	 */
	public CalnoviaRowHeaderConfiguration() {
		bgColor = GUIHelper.COLOR_BLUE;
		fgColor = GUIHelper.COLOR_GREEN;
		font = GUIHelper.getFont(new FontData("Verdana", 8, SWT.BOLD));
	}
	
	@Override
	public void configureRegistry(IConfigRegistry configRegistry) {
		super.configureRegistry(configRegistry);
		
		Style rowStyle = new Style();
		rowStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, GUIHelper.COLOR_GREEN);
		configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, rowStyle, DisplayMode.NORMAL, GridRegion.ROW_HEADER);
		
	}
	
}
