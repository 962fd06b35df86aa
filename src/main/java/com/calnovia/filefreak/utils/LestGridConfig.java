/*
 * Holds one grid's settings as plain fields with no logic. Each setter stores its argument as is,
 * and each getter returns the stored value, so arrays, fonts and colours are shared by reference
 * with whoever set or reads them.
 */
package com.calnovia.filefreak.utils;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/**
 * Settings of one file grid: columns, widths, comparators, allowed actions and function keys.
 * Built per view by LestGridConfigData.
 */
public class LestGridConfig {
	
	//function keys enabled in the grid
	public boolean F1 = true;
	public boolean F2 = true;
	public boolean F3 = true;
	public boolean F4 = true;
	public boolean F5 = true;
	public boolean F6 = true;
	public boolean F7 = true;
	public boolean F8 = true;
	public boolean F9 = true;
	public boolean F10 = true;
	public boolean F12 = true;
	/**
	 * TAB has the same default as the function keys, and F11 has no flag.
	 */
	public boolean TAB = true;
	
	/**
	 * False by default, like the other action switches except copy and toolbar navigation.
	 */
	private boolean columnWidthIsPercentage;
	private boolean openFileAction;
	private boolean openFolderAction;
	private boolean showUpLevel;
	private boolean enablePasteAction;
	private boolean enableFXFunction;
	private boolean enableDeleteAction;
	/**
	 * There is no setter for this field in this class, so every grid keeps it true.
	 */
	private boolean enableCopyAction = true;
	private boolean showToolBarNavigation = true;
	
	//parallel arrays, one entry per column
	private String[] columnNames;
	/**
	 * Lengths are not checked; callers keep index i describing the same column in each array.
	 */
	private String[] columnLabelNames;
	private String[] columnOverrides;
	private String[] customComparators;
	/**
	 * Set through setColumsWidth, spelled as it stands.
	 */
	private int[] columnsWidth;
	
	private boolean showLines;
	private int rowHeight;
	private Font gridFont;
	private Color gridColor;
	
	/**
	 * Stays SIDE_NONE until a view assigns a side.
	 */
	private EControlSide gridSide = EControlSide.SIDE_NONE;
	
	public boolean isColumnWidthIsPercentage() {
		return columnWidthIsPercentage;
	}
	public void setColumnWidthIsPercentage(boolean columnWidthIsPercentage) {
		this.columnWidthIsPercentage = columnWidthIsPercentage;
	}
	public boolean isOpenFileAction() {
		return openFileAction;
	}
	public void setOpenFileAction(boolean openFileAction) {
		this.openFileAction = openFileAction;
	}
	public boolean isOpenFolderAction() {
		return openFolderAction;
	}
	public void setOpenFolderAction(boolean openFolderAction) {
		this.openFolderAction = openFolderAction;
	}
	public boolean isShowUpLevel() {
		return showUpLevel;
	}
	public void setShowUpLevel(boolean showUpLevel) {
		this.showUpLevel = showUpLevel;
	}
	public boolean isEnablePasteAction() {
		return enablePasteAction;
	}
	public void setEnablePasteAction(boolean enablePasteAction) {
		this.enablePasteAction = enablePasteAction;
	}
	public boolean isEnableFXFunction() {
		return enableFXFunction;
	}
	public void setEnableFXFunction(boolean enableFXFunction) {
		this.enableFXFunction = enableFXFunction;
	}
	public boolean isEnableDeleteAction() {
		return enableDeleteAction;
	}
	public void setEnableDeleteAction(boolean enableDeleteAction) {
		this.enableDeleteAction = enableDeleteAction;
	}
	public boolean isEnableCopyAction() {
		return enableCopyAction;
	}
	public boolean isShowToolBarNavigation() {
		return showToolBarNavigation;
	}
	public void setShowToolBarNavigation(boolean showToolBarNavigation) {
		this.showToolBarNavigation = showToolBarNavigation;
	}
	public String[] getColumnNames() {
		return columnNames;
	}
	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}
	public String[] getColumnLabelNames() {
		return columnLabelNames;
	}
	public void setColumnLabelNames(String[] columnLabelNames) {
		this.columnLabelNames = columnLabelNames;
	}
	public String[] getColumnOverrides() {
		return columnOverrides;
	}
	public void setColumnOverrides(String[] columnOverrides) {
		this.columnOverrides = columnOverrides;
	}
	public String[] getCustomComparators() {
		return customComparators;
	}
	public void setCustomComparators(String[] customComparators) {
		this.customComparators = customComparators;
	}
	/**
	 * Returns the stored array itself, so changing an element changes this config.
	 */
	public int[] getColumnsWidth() {
		return columnsWidth;
	}
	/**
	 * Keeps the caller's array without a copy, so later changes the caller makes show up here.
	 */
	public void setColumsWidth(int[] columnsWidth) {
		this.columnsWidth = columnsWidth;
	}
	public void setShowLines(boolean showLines) {
		this.showLines = showLines;
	}
	public void setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
	}
	/**
	 * The font and colour are kept by reference, and this class never disposes them.
	 */
	public void setGridFont(Font gridFont) {
		this.gridFont = gridFont;
	}
	public void setGridColor(Color gridColor) {
		this.gridColor = gridColor;
	}
	public EControlSide getGridSide() {
		return gridSide;
	}
	public void setGridSide(EControlSide gridSide) {
		this.gridSide = gridSide;
	}
	
}
