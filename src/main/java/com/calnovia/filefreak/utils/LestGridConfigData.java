/*
 * Builds ready-made LestGridConfig objects for five grid views: folder, side, search, basic search
 * and basket. Each getter creates a new config on every call, sets action flags, column arrays,
 * widths, row height, font and background colour, and returns it, so callers share no config
 * state. In every method the four string arrays (field names, header labels, override labels,
 * comparator labels) have equal length and line up by index. One instance is created lazily
 * through getInstance.
 */
package com.calnovia.filefreak.utils;

import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.wb.swt.SWTResourceManager;

public class LestGridConfigData {
	
	
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static LestGridConfigData instance; 
	
	/**
	 * Creates the instance only when the field is still null, so later calls return the same
	 * object.
	 */
	public static LestGridConfigData getInstance(){
		if(instance==null){
			instance = new LestGridConfigData();
		}
		return instance;
	}
	
	/**
	 * Folder view: pixel widths, all file actions enabled, and the only view that sets the F5, F6
	 * and TAB flags and a grid side.
	 */
	public LestGridConfig getGridConfigForFolderView(){
		LestGridConfig config = new LestGridConfig();
		config.setColumnWidthIsPercentage(false);
		config.setOpenFileAction(true);
		config.setOpenFolderAction(true);
		config.setShowUpLevel(true);
		config.setEnablePasteAction(true);
		config.setEnableFXFunction(true);
		config.setEnableDeleteAction(true);
		
		String[] columnNames = {"name2","extension","changed","size","bookmark","mark","tags","categories","descriptionSort","indexed"};
		config.setColumnNames(columnNames);
		String[] labelNames = new String[]{"Name","Ext","Date","Size","Bk","Rt","Tags","Categories","Description","Indexes"};
		config.setColumnLabelNames(labelNames);
		// Index 1 (extension) and index 8 (descriptionSort) share ColumnLabel_text, and tags uses
		// ColumnLabel_tag2 here.
		String[] columnOverrides = {"ColumnLabel_name","ColumnLabel_text","ColumnLabel_date","ColumnLabel_number",
				"ColumnLabel_bookmark","ColumnLabel_rating","ColumnLabel_tag2","ColumnLabel_categories","ColumnLabel_text","ColumnLabel_index"};
		config.setColumnOverrides(columnOverrides);
		// bookmark (index 4) and indexed (index 9) both use customComparatorBoolean, while mark
		// (index 5) uses customComparatorInt.
		String[] customComparators = {"customComparatorLabel","customComparatorNull","customComparatorNullDate",
				"customComparatorNullSize","customComparatorBoolean","customComparatorInt","customComparatorNull6","customComparatorNull7","customComparatorNull8","customComparatorBoolean"};
		config.setCustomComparators(customComparators);
		// These are pixel values, because column widths were set as non-percentage above.
		int[] columnsWirth = new int[]{450,50,120,85,30,30,80, 80, 80};

		config.setColumsWidth( columnsWirth );
		
		config.setShowLines(false);
		
		// The side view uses 18 instead of 19.
		config.setRowHeight( 19 );
		
		// Segoe UI at 9 points, plain style, resolved to a Font through NatTable's GUIHelper.
		FontData fd = new FontData("Segoe UI", 9, SWT.NORMAL);
		
		config.setGridFont(GUIHelper.getFont(fd));
		
		config.setGridColor( SWTResourceManager.getColor( SWT.COLOR_WHITE) );
		
		// Public fields set directly, not through setters; the other views leave these at
		// LestGridConfig's defaults.
		config.F5 = false;
		config.F6 = false;
		config.TAB = true;
		
		// Only this view sets a grid side.
		config.setGridSide(EControlSide.SIDE_NONE);

		return config;
		
	}

	/**
	 * Side view: the same actions as the folder view, but with 8 columns, one-letter headers for
	 * the narrow flag columns, a bold font and a row height of 18.
	 */
	public LestGridConfig getGridConfigForSideView(){
		LestGridConfig config = new LestGridConfig();
		config.setColumnWidthIsPercentage(true);
		config.setOpenFileAction(true);
		config.setOpenFolderAction(true);
		config.setShowUpLevel(true);
		config.setEnablePasteAction(true);
		config.setEnableFXFunction(true);
		config.setEnableDeleteAction(true);
		

		String[] columnNames = {"name2","extension","changed","size","bookmark","mark","tags","indexed"};
		config.setColumnNames(columnNames);
		String[] labelNames = new String[]{"Name","Ext","Date","Size","B","R","T","I"};
		config.setColumnLabelNames(labelNames);
		// Uses ColumnLabel_tag for tags, where the folder and search views use ColumnLabel_tag2.
		String[] columnOverrides = {"ColumnLabel_name","ColumnLabel_text","ColumnLabel_date","ColumnLabel_number",
				"ColumnLabel_bookmark","ColumnLabel_rating","ColumnLabel_tag","ColumnLabel_index"};
		config.setColumnOverrides(columnOverrides);
		String[] customComparators = {"customComparatorLabel","customComparatorNull","customComparatorNullDate",
				"customComparatorNullSize","customComparatorBoolean","customComparatorInt","customComparatorNull6","customComparatorBoolean"};
		config.setCustomComparators(customComparators);
		// widths are percentages in this view
		int[] columnsWirth = new int[]{55,10,20,15,3,3,3,3};

		config.setColumsWidth( columnsWirth );
		
		config.setShowLines(false);
		
		// One pixel shorter than the other views.
		config.setRowHeight( 18 );
		
		FontData fd = new FontData("Segoe UI", 9,SWT.BOLD);
		
		config.setGridFont(GUIHelper.getFont(fd));
		
		config.setGridColor( SWTResourceManager.getColor( SWT.COLOR_WHITE) );

		return config;
	}
	
	/**
	 * Search view: only the open-file action is enabled, toolbar navigation is hidden, and path
	 * and type columns follow size. The delete action is not set, so it keeps LestGridConfig's
	 * default.
	 */
	public LestGridConfig getGridConfigForSearchView(){
		LestGridConfig config = new LestGridConfig();
		config.setColumnWidthIsPercentage(false);
		config.setOpenFileAction(true);
		config.setOpenFolderAction(false);
		config.setShowUpLevel(false);
		config.setEnablePasteAction(false);
		config.setEnableFXFunction(false);
		config.setShowToolBarNavigation(false);

		
		String[] columnNames = {"name2","extension","changed","size","path", "type", "bookmark","mark","tags","categories","descriptionSort","indexed"};
		config.setColumnNames(columnNames);
		String[] labelNames = new String[]{"Name","Ext","Date","Size","Path", "Type","Bk","Rt","Tags","Categories","Description","Indexed"};
		config.setColumnLabelNames(labelNames);
		// The new path (index 4) and type (index 5) columns reuse ColumnLabel_text.
		String[] columnOverrides = {"ColumnLabel_name","ColumnLabel_text","ColumnLabel_date","ColumnLabel_number",
				"ColumnLabel_text","ColumnLabel_text","ColumnLabel_bookmark","ColumnLabel_rating",
				"ColumnLabel_tag2","ColumnLabel_categories","ColumnLabel_text","ColumnLabel_index"};
		config.setColumnOverrides(columnOverrides);
		// Unlike the folder view, tags, categories and description (indexes 8 to 10) compare with
		// customComparatorLabel, as do path and type.
		String[] customComparators = {"customComparatorLabel","customComparatorNull","customComparatorNullDate",
				"customComparatorNullSize","customComparatorLabel","customComparatorLabel",
				"customComparatorBoolean","customComparatorInt","customComparatorLabel","customComparatorLabel",
				"customComparatorLabel","customComparatorBoolean"};
		config.setCustomComparators(customComparators);
		// Pixel widths, because percentage mode is off.
		int[] columnsWirth = new int[]{350,40,110,80,120,80,30,30,80, 80, 80};
		
		config.setColumsWidth( columnsWirth );
		
		config.setShowLines(false);
		
		config.setRowHeight( 19 );
		
		FontData fd = new FontData("Segoe UI", 9, SWT.NORMAL);

		config.setGridFont(GUIHelper.getFont(fd));
		
		config.setGridColor( SWTResourceManager.getColor( SWT.COLOR_WHITE) );

		return config;
	}
	
	/**
	 * Basic search view: columns, labels, overrides and comparators match the search view, but
	 * opening files is also disabled and the widths array is different.
	 */
	public LestGridConfig getGridConfigForBasicSearchView(){
		LestGridConfig config = new LestGridConfig();
		config.setColumnWidthIsPercentage(false);
		config.setOpenFileAction(false);
		config.setOpenFolderAction(false);
		config.setShowUpLevel(false);
		config.setEnablePasteAction(false);
		config.setEnableFXFunction(false);
		config.setShowToolBarNavigation(false);

		
		String[] columnNames = {"name2","extension","changed","size","path", "type", "bookmark","mark","tags","categories","descriptionSort","indexed"};
		config.setColumnNames(columnNames);
		String[] labelNames = new String[]{"Name","Ext","Date","Size","Path", "Type","Bk","Rt","Tags","Categories","Description","Indexed"};
		config.setColumnLabelNames(labelNames);
		String[] columnOverrides = {"ColumnLabel_name","ColumnLabel_text","ColumnLabel_date","ColumnLabel_number",
				"ColumnLabel_text","ColumnLabel_text","ColumnLabel_bookmark","ColumnLabel_rating",
				"ColumnLabel_tag2","ColumnLabel_categories","ColumnLabel_text","ColumnLabel_index"};
		config.setColumnOverrides(columnOverrides);
		String[] customComparators = {"customComparatorLabel","customComparatorNull","customComparatorNullDate",
				"customComparatorNullSize","customComparatorLabel","customComparatorLabel",
				"customComparatorBoolean","customComparatorInt","customComparatorLabel","customComparatorLabel",
				"customComparatorLabel","customComparatorBoolean"};
		config.setCustomComparators(customComparators);
		// Pixel widths again; the final 30 follows the order of the columns above.
		int[] columnsWirth = new int[]{350,40,110,80,120,80,30,30,80, 80, 80, 30};
		
		config.setColumsWidth( columnsWirth );
		
		config.setShowLines(false);
		
		config.setRowHeight( 19 );
		
		FontData fd = new FontData("Segoe UI", 9, SWT.NORMAL);

		config.setGridFont(GUIHelper.getFont(fd));
		
		config.setGridColor( SWTResourceManager.getColor( SWT.COLOR_WHITE) );

		return config;
	}
	
	/**
	 * Basket view: only the four basic columns, with open-file enabled and the other actions
	 * disabled.
	 */
	public LestGridConfig getGridConfigForBasketView(){
		LestGridConfig config = new LestGridConfig();
		config.setColumnWidthIsPercentage(false);
		config.setOpenFileAction(true);
		config.setOpenFolderAction(false);
		config.setShowUpLevel(false);
		config.setEnablePasteAction(false);
		config.setEnableFXFunction(false);
		config.setShowToolBarNavigation(false);
		
		// Uses the field name, not name2 as in the other views.
		String[] columnNames = {"name","extension","changed","size"};
		config.setColumnNames(columnNames);
		String[] labelNames = new String[]{"Name","Ext","Date","Size"};
		config.setColumnLabelNames(labelNames);
		String[] columnOverrides = {"ColumnLabel_name","ColumnLabel_text","ColumnLabel_date","ColumnLabel_number"};
		config.setColumnOverrides(columnOverrides);
		String[] customComparators = {"customComparatorLabel","customComparatorNull","customComparatorNullDate",
				"customComparatorNullSize"};
		config.setCustomComparators(customComparators);
		int[] columnsWirth = new int[]{450,50,120,85};
		
		config.setColumsWidth( columnsWirth );
		
		// The only view that draws grid lines.
		config.setShowLines(true);
		
		config.setRowHeight( 19 );
		
		FontData fd = new FontData("Segoe UI", 9, SWT.NORMAL);

		config.setGridFont(GUIHelper.getFont(fd));
		
		// The background is the system info (tooltip) colour, not the white used by the other
		// views.
		config.setGridColor( SWTResourceManager.getColor( SWT.COLOR_INFO_BACKGROUND ) );

		return config;
	}
	
}
