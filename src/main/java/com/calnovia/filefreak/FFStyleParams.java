/*
 * Keeps one shared set of colors, fonts and display flags for the table, explorer and gallery
 * views. getInstance creates it lazily, and callers then read and change it through paired
 * accessors. Each color can be read or set as an SWT Color or as a three-int red, green, blue
 * array, so an array from a getter can be stored and later passed to the matching setter to
 * rebuild the color. Fonts round-trip the same way through a three-string array of name, height
 * and style. The theme methods overwrite whole groups of colors at once, and the initializer and
 * int-array setters build colors on Display.getCurrent(), the display of the calling SWT
 * user-interface thread.
 */
package com.calnovia.filefreak;

import org.eclipse.nebula.widgets.nattable.util.GUIHelper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class FFStyleParams {

    /**
     * Null until the first getInstance call, then reused by every later call.
     */
    private static FFStyleParams instance;
    /**
     * Table row colors in background and foreground pairs for the plain, selected and focused
     * states; the table theme methods replace all six.
     */
    private Color   tableBackgroundColor;
    private Color   tableForegroundColor;
    private Color   tableSelectionBackgroundColor;
    private Color   tableSelectionForegroundColor;
    private Color   tableFocusBackgroundColor;
    private Color   tableFocusForegroundColor;
    /**
     * Gallery colors in the same plain, selected and focused pairs; only the gallery theme methods
     * and the gallery setters change them.
     */
    private Color   galleryBackgroundColor;
    private Color   galleryForegroundColor;
    private Color   gallerySelectionBackgroundColor;
    private Color   gallerySelectionForegroundColor;
    private Color   galleryFocusBackgroundColor;
    private Color   galleryFocusForegroundColor;
    private Color   explorerBackgroundColor;
    private Color   explorerForegroundColor;
    /**
     * Set by the initializer and its own setters only; no theme method replaces it.
     */
    private Color   tableDragFocusColor;
    /**
     * Null means no color is chosen for these two; the light table theme puts both back to null,
     * while the dark and retro table themes give them values.
     */
    private Color   filterRowBgColor;
    private Color   appControlBgColor;
    /**
     * Both flags start false and change only through their setters; no theme method touches them.
     */
    private boolean showGridLines;
    private boolean showRowNumberColumn;
    private Color   statusLinesColor;
    private Color   tabsBackColor;
    private Color   panelBackColor;
    /**
     * Final, so the starting font stays reachable after tableFontSide is replaced;
     * getSystemBoldFont derives its bold face from this one rather than from the current side
     * font.
     */
    public final Font tableFontSideDefault;
    public final Font tableFontExplorerDefault;
    /**
     * These four start as the system font and are replaced through either the Font setters or the
     * string-array setters.
     */
    private Font tableFontSide;
    private Font tableFontExplorer;
    private Font galleryFontNormal;
    private Font galleryFontSelection;
    private Font systemBoldFont;
    private int  rowHeightSide;
    private int  rowHeightExplorer;

    {
        tableBackgroundColor = new Color(Display.getCurrent(), 255, 255, 255);
        tableForegroundColor = new Color(Display.getCurrent(), 0, 0, 0);
        tableSelectionBackgroundColor = new Color(Display.getCurrent(), 245, 245, 245);
        tableSelectionForegroundColor = new Color(Display.getCurrent(), 255, 25, 25);
        tableFocusBackgroundColor = new Color(Display.getCurrent(), 230, 230, 230);
        tableFocusForegroundColor = new Color(Display.getCurrent(), 0, 0, 0);
        galleryBackgroundColor = new Color(Display.getCurrent(), 40, 40, 40);
        galleryForegroundColor = new Color(Display.getCurrent(), 240, 240, 240);
        gallerySelectionBackgroundColor = new Color(Display.getCurrent(), 20, 125, 200);
        gallerySelectionForegroundColor = new Color(Display.getCurrent(), 255, 255, 135);
        galleryFocusBackgroundColor = new Color(Display.getCurrent(), 110, 110, 110);
        galleryFocusForegroundColor = new Color(Display.getCurrent(), 255, 255, 255);
        explorerBackgroundColor = new Color(Display.getCurrent(), 255, 255, 255);
        explorerForegroundColor = new Color(Display.getCurrent(), 0, 0, 0);
        tableDragFocusColor = new Color(Display.getCurrent(), 150, 215, 255);
        // Starting at null means getFilterRowBgColorRgb and getAppControlBgColorRgb throw
        // NullPointerException until a setter or the dark or retro table theme supplies a color.
        filterRowBgColor = null;
        appControlBgColor = null;
        showGridLines = false;
        showRowNumberColumn = false;
        statusLinesColor = new Color(Display.getCurrent(), 240, 240, 240);
        tabsBackColor = new Color(Display.getCurrent(), 225, 225, 225);
        panelBackColor = new Color(Display.getCurrent(), 220, 220, 220);
        // Display.getDefault() returns the default display, creating it if none exists, and
        // getSystemFont returns that display's font, so all six font fields begin as the same Font
        // object.
        tableFontSideDefault = Display.getDefault().getSystemFont();
        tableFontExplorerDefault = Display.getDefault().getSystemFont();
        tableFontSide = Display.getDefault().getSystemFont();
        tableFontExplorer = Display.getDefault().getSystemFont();
        galleryFontNormal = Display.getDefault().getSystemFont();
        galleryFontSelection = Display.getDefault().getSystemFont();
    }

    /**
     * The first call constructs the instance, so it runs the initializer and its Display calls;
     * every later call returns that same object, so a setter called anywhere is seen by every
     * reader.
     */
    public static FFStyleParams getInstance() {
        if (instance == null) {
            instance = new FFStyleParams();
        }
        return instance;
    }

    /**
     * Built on the first call and cached, so later calls return the same Font. It copies the name
     * and height of the first FontData of the default side font and swaps the style for bold, so a
     * 9-point default face yields that face at 9 points bold. Changing tableFontSide afterwards
     * does not alter it.
     */
    public Font getSystemBoldFont() {
        if (systemBoldFont == null) {
            FontData fontData = tableFontSideDefault.getFontData()[0];
            systemBoldFont = new Font(Display.getDefault(),
                                      new FontData(fontData.getName(), fontData.getHeight(), SWT.BOLD));
        }
        return systemBoldFont;
    }

    public Color getStatusLinesColor() {
        return statusLinesColor;
    }

    /**
     * Returns a new array in red, green, blue order, such as {240, 240, 240} for the default, in
     * the layout setStatusLinesColor(int[]) reads back.
     */
    public int[] getStatusLinesColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = statusLinesColor.getRed();
        rgb[1] = statusLinesColor.getGreen();
        rgb[2] = statusLinesColor.getBlue();
        return rgb;
    }

    /**
     * Replaces the stored reference, so readers receive the caller's Color object itself.
     */
    public void setStatusLinesColor(Color statusLinesColor) {
        this.statusLinesColor = statusLinesColor;
    }

    /**
     * Reads indexes 0, 1 and 2 as red, green and blue; an array shorter than three throws
     * ArrayIndexOutOfBoundsException, and SWT rejects a component outside 0 to 255 with
     * IllegalArgumentException.
     */
    public void setStatusLinesColor(int[] rgb) {
        statusLinesColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getTabsBackColor() {
        return tabsBackColor;
    }

    /**
     * Same red, green, blue layout; the default gives {225, 225, 225}, and the light table theme
     * changes it to {210, 210, 210}.
     */
    public int[] getTabsBackColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = tabsBackColor.getRed();
        rgb[1] = tabsBackColor.getGreen();
        rgb[2] = tabsBackColor.getBlue();
        return rgb;
    }

    public void setTabsBackColor(Color tabsBackColor) {
        this.tabsBackColor = tabsBackColor;
    }

    public void setTabsBackColor(int[] rgb) {
        tabsBackColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getPanelBackColor() {
        return panelBackColor;
    }

    /**
     * Default {220, 220, 220}; after setDarkThemeTable it becomes {90, 90, 90}.
     */
    public int[] getPanelBackColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = panelBackColor.getRed();
        rgb[1] = panelBackColor.getGreen();
        rgb[2] = panelBackColor.getBlue();
        return rgb;
    }

    public void setPanelBackColor(Color panelBackColor) {
        this.panelBackColor = panelBackColor;
    }

    public void setPanelBackColor(int[] rgb) {
        panelBackColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getTableBackgroundColor() {
        return tableBackgroundColor;
    }

    /**
     * Default white gives {255, 255, 255}; the retro table theme turns it into {0, 35, 160}.
     */
    public int[] getTableBackgroundColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = tableBackgroundColor.getRed();
        rgb[1] = tableBackgroundColor.getGreen();
        rgb[2] = tableBackgroundColor.getBlue();
        return rgb;
    }

    public void setTableBackgroundColor(Color tableBackgroundColor) {
        this.tableBackgroundColor = tableBackgroundColor;
    }

    public void setTableBackgroundColor(int[] rgb) {
        tableBackgroundColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getTableForegroundColor() {
        return tableForegroundColor;
    }

    public int[] getTableForegroundColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = tableForegroundColor.getRed();
        rgb[1] = tableForegroundColor.getGreen();
        rgb[2] = tableForegroundColor.getBlue();
        return rgb;
    }

    public void setTableForegroundColor(Color tableForegroundColor) {
        this.tableForegroundColor = tableForegroundColor;
    }

    /**
     * Builds a new Color with the same index rules as setStatusLinesColor(int[]).
     */
    public void setTableForegroundColor(int[] rgb) {
        tableForegroundColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getTableSelectionBackgroundColor() {
        return tableSelectionBackgroundColor;
    }

    /**
     * Default {245, 245, 245}, a slightly darker shade than the white table background.
     */
    public int[] getTableSelectionBackgroundColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = tableSelectionBackgroundColor.getRed();
        rgb[1] = tableSelectionBackgroundColor.getGreen();
        rgb[2] = tableSelectionBackgroundColor.getBlue();
        return rgb;
    }

    public void setTableSelectionBackgroundColor(Color tableSelectionBackgroundColor) {
        this.tableSelectionBackgroundColor = tableSelectionBackgroundColor;
    }

    public void setTableSelectionBackgroundColor(int[] rgb) {
        tableSelectionBackgroundColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getTableSelectionForegroundColor() {
        return tableSelectionForegroundColor;
    }

    /**
     * Default {255, 25, 25}; the dark theme keeps a red tone at {240, 70, 70}.
     */
    public int[] getTableSelectionForegroundColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = tableSelectionForegroundColor.getRed();
        rgb[1] = tableSelectionForegroundColor.getGreen();
        rgb[2] = tableSelectionForegroundColor.getBlue();
        return rgb;
    }

    public void setTableSelectionForegroundColor(Color tableSelectionForegroundColor) {
        this.tableSelectionForegroundColor = tableSelectionForegroundColor;
    }

    public void setTableSelectionForegroundColor(int[] rgb) {
        tableSelectionForegroundColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getTableFocusBackgroundColor() {
        return tableFocusBackgroundColor;
    }

    public int[] getTableFocusBackgroundColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = tableFocusBackgroundColor.getRed();
        rgb[1] = tableFocusBackgroundColor.getGreen();
        rgb[2] = tableFocusBackgroundColor.getBlue();
        return rgb;
    }

    public void setTableFocusBackgroundColor(Color tableFocusBackgroundColor) {
        this.tableFocusBackgroundColor = tableFocusBackgroundColor;
    }

    public void setTableFocusBackgroundColor(int[] rgb) {
        tableFocusBackgroundColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getTableFocusForegroundColor() {
        return tableFocusForegroundColor;
    }

    public int[] getTableFocusForegroundColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = tableFocusForegroundColor.getRed();
        rgb[1] = tableFocusForegroundColor.getGreen();
        rgb[2] = tableFocusForegroundColor.getBlue();
        return rgb;
    }

    public void setTableFocusForegroundColor(Color tableFocusForegroundColor) {
        this.tableFocusForegroundColor = tableFocusForegroundColor;
    }

    public void setTableFocusForegroundColor(int[] rgb) {
        tableFocusForegroundColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getGalleryBackgroundColor() {
        return galleryBackgroundColor;
    }

    /**
     * Default {40, 40, 40}, the same as the dark gallery theme.
     */
    public int[] getGalleryBackgroundColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = galleryBackgroundColor.getRed();
        rgb[1] = galleryBackgroundColor.getGreen();
        rgb[2] = galleryBackgroundColor.getBlue();
        return rgb;
    }

    public void setGalleryBackgroundColor(Color galleryBackgroundColor) {
        this.galleryBackgroundColor = galleryBackgroundColor;
    }

    public void setGalleryBackgroundColor(int[] rgb) {
        galleryBackgroundColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getGalleryForegroundColor() {
        return galleryForegroundColor;
    }

    public int[] getGalleryForegroundColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = galleryForegroundColor.getRed();
        rgb[1] = galleryForegroundColor.getGreen();
        rgb[2] = galleryForegroundColor.getBlue();
        return rgb;
    }

    public void setGalleryForegroundColor(Color galleryForegroundColor) {
        this.galleryForegroundColor = galleryForegroundColor;
    }

    public void setGalleryForegroundColor(int[] rgb) {
        galleryForegroundColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getGallerySelectionBackgroundColor() {
        return gallerySelectionBackgroundColor;
    }

    /**
     * Default {20, 125, 200}.
     */
    public int[] getGallerySelectionBackgroundColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = gallerySelectionBackgroundColor.getRed();
        rgb[1] = gallerySelectionBackgroundColor.getGreen();
        rgb[2] = gallerySelectionBackgroundColor.getBlue();
        return rgb;
    }

    public void setGallerySelectionBackgroundColor(Color gallerySelectionBackgroundColor) {
        this.gallerySelectionBackgroundColor = gallerySelectionBackgroundColor;
    }

    public void setGallerySelectionBackgroundColor(int[] rgb) {
        gallerySelectionBackgroundColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getGallerySelectionForegroundColor() {
        return gallerySelectionForegroundColor;
    }

    public int[] getGallerySelectionForegroundColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = gallerySelectionForegroundColor.getRed();
        rgb[1] = gallerySelectionForegroundColor.getGreen();
        rgb[2] = gallerySelectionForegroundColor.getBlue();
        return rgb;
    }

    public void setGallerySelectionForegroundColor(Color gallerySelectionForegroundColor) {
        this.gallerySelectionForegroundColor = gallerySelectionForegroundColor;
    }

    public void setGallerySelectionForegroundColor(int[] rgb) {
        gallerySelectionForegroundColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getGalleryFocusBackgroundColor() {
        return galleryFocusBackgroundColor;
    }

    public int[] getGalleryFocusBackgroundColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = galleryFocusBackgroundColor.getRed();
        rgb[1] = galleryFocusBackgroundColor.getGreen();
        rgb[2] = galleryFocusBackgroundColor.getBlue();
        return rgb;
    }

    public void setGalleryFocusBackgroundColor(Color galleryFocusBackgroundColor) {
        this.galleryFocusBackgroundColor = galleryFocusBackgroundColor;
    }

    public void setGalleryFocusBackgroundColor(int[] rgb) {
        galleryFocusBackgroundColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getGalleryFocusForegroundColor() {
        return galleryFocusForegroundColor;
    }

    public int[] getGalleryFocusForegroundColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = galleryFocusForegroundColor.getRed();
        rgb[1] = galleryFocusForegroundColor.getGreen();
        rgb[2] = galleryFocusForegroundColor.getBlue();
        return rgb;
    }

    public void setGalleryFocusForegroundColor(Color galleryFocusForegroundColor) {
        this.galleryFocusForegroundColor = galleryFocusForegroundColor;
    }

    public void setGalleryFocusForegroundColor(int[] rgb) {
        galleryFocusForegroundColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getExplorerBackgroundColor() {
        return explorerBackgroundColor;
    }

    /**
     * Default {255, 255, 255}; the dark theme gives {65, 65, 65}.
     */
    public int[] getExplorerBackgroundColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = explorerBackgroundColor.getRed();
        rgb[1] = explorerBackgroundColor.getGreen();
        rgb[2] = explorerBackgroundColor.getBlue();
        return rgb;
    }

    public void setExplorerBackgroundColor(Color explorerBackgroundColor) {
        this.explorerBackgroundColor = explorerBackgroundColor;
    }

    public void setExplorerBackgroundColor(int[] rgb) {
        explorerBackgroundColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getExplorerForegroundColor() {
        return explorerForegroundColor;
    }

    public int[] getExplorerForegroundColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = explorerForegroundColor.getRed();
        rgb[1] = explorerForegroundColor.getGreen();
        rgb[2] = explorerForegroundColor.getBlue();
        return rgb;
    }

    public void setExplorerForegroundColor(Color explorerForegroundColor) {
        this.explorerForegroundColor = explorerForegroundColor;
    }

    public void setExplorerForegroundColor(int[] rgb) {
        explorerForegroundColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getFilterRowBgColor() {
        return filterRowBgColor;
    }

    /**
     * Throws NullPointerException while the color is null, which is the case from the start and
     * again after setLightThemeTable; after the dark theme it returns {70, 70, 70}.
     */
    public int[] getFilterRowBgColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = filterRowBgColor.getRed();
        rgb[1] = filterRowBgColor.getGreen();
        rgb[2] = filterRowBgColor.getBlue();
        return rgb;
    }

    public void setFilterRowBgColor(Color filterRowBgColor) {
        this.filterRowBgColor = filterRowBgColor;
    }

    public void setFilterRowBgColor(int[] rgb) {
        filterRowBgColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getAppControlBgColor() {
        return appControlBgColor;
    }

    /**
     * Same null rule as the filter row color; the retro theme gives {40, 85, 220}, matching the
     * filter row.
     */
    public int[] getAppControlBgColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = appControlBgColor.getRed();
        rgb[1] = appControlBgColor.getGreen();
        rgb[2] = appControlBgColor.getBlue();
        return rgb;
    }

    public void setAppControlBgColor(Color appControlBgColor) {
        this.appControlBgColor = appControlBgColor;
    }

    public void setAppControlBgColor(int[] rgb) {
        appControlBgColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    public Color getTableDragFocusColor() {
        return tableDragFocusColor;
    }

    /**
     * Default {150, 215, 255}; this value survives every theme change.
     */
    public int[] getTableDragFocusColorRgb() {
        int[] rgb = new int[3];
        rgb[0] = tableDragFocusColor.getRed();
        rgb[1] = tableDragFocusColor.getGreen();
        rgb[2] = tableDragFocusColor.getBlue();
        return rgb;
    }

    public void setTableDragFocusColor(Color tableDragFocusColor) {
        this.tableDragFocusColor = tableDragFocusColor;
    }

    public void setTableDragFocusColor(int[] rgb) {
        tableDragFocusColor = new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
    }

    /**
     * Starts false; only setShowGridLines changes it.
     */
    public boolean isShowGridLines() {
        return showGridLines;
    }

    public void setShowGridLines(boolean showGridLines) {
        this.showGridLines = showGridLines;
    }

    /**
     * Starts false; only setShowRowNumberColumn changes it.
     */
    public boolean isShowRowNumberColumn() {
        return showRowNumberColumn;
    }

    public void setShowRowNumberColumn(boolean showRowNumberColumn) {
        this.showRowNumberColumn = showRowNumberColumn;
    }

    public Font getTableFontSide() {
        return tableFontSide;
    }

    /**
     * Uses only the first FontData of the font and stores the height and SWT style bits as decimal
     * strings, so a 10-point bold face gives {name, "10", "1"}, since SWT.BOLD is 1;
     * setTableFontSide(String[]) reads the same layout.
     */
    public String[] getTableFontSideArray() {
        String[] tableFontArray = new String[3];
        FontData fontData = tableFontSide.getFontData()[0];
        tableFontArray[0] = fontData.getName();
        tableFontArray[1] = "" + fontData.getHeight();
        tableFontArray[2] = ""+fontData.getStyle();
        return tableFontArray;
    }

    public void setTableFontSide(Font tableFont) {
        this.tableFontSide = tableFont;
    }

    /**
     * Index 1 must parse as an int, or Integer.parseInt throws NumberFormatException. An empty
     * index 2 leaves style at 0, the normal style, so {name, "10", ""} gives a plain 10-point
     * font. The Font comes from NatTable's GUIHelper.getFont rather than a direct new Font.
     */
    public void setTableFontSide(String[] fontString) {
        String fontFamily = fontString[0];
        int size = Integer.parseInt(fontString[1]);
        int style = 0;
        if (!fontString[2].equals("")) {
            style = Integer.parseInt(fontString[2]);
        }
        tableFontSide = GUIHelper.getFont(new FontData(fontFamily, size, style));
    }

    public Font getTableFontExplorer() {
        return tableFontExplorer;
    }

    /**
     * Same three-string layout as getTableFontSideArray, taken from the explorer font.
     */
    public String[] getTableFontExplorerArray() {
        String[] tableFontArray = new String[3];
        FontData fontData = tableFontExplorer.getFontData()[0];
        tableFontArray[0] = fontData.getName();
        tableFontArray[1] = "" + fontData.getHeight();
        tableFontArray[2] = ""+fontData.getStyle();
        return tableFontArray;
    }

    public void setTableFontExplorer(Font tableFont) {
        this.tableFontExplorer = tableFont;
    }

    /**
     * Same parsing rules as setTableFontSide(String[]); for example, a style string of "2" gives
     * SWT.ITALIC.
     */
    public void setTableFontExplorer(String[] fontString) {
        String fontFamily = fontString[0];
        int size = Integer.parseInt(fontString[1]);
        int style = 0;
        if (!fontString[2].equals("")) {
            style = Integer.parseInt(fontString[2]);
        }
        tableFontExplorer = GUIHelper.getFont(new FontData(fontFamily, size, style));
    }

    public Font getGalleryFontNormal() {
        return galleryFontNormal;
    }

    /**
     * Three strings of name, height and style, from the first FontData of the normal gallery font.
     */
    public String[] getGalleryFontNormalArray() {
        String[] tableFontArray = new String[3];
        FontData fontData = galleryFontNormal.getFontData()[0];
        tableFontArray[0] = fontData.getName();
        tableFontArray[1] = "" + fontData.getHeight();
        tableFontArray[2] = ""+fontData.getStyle();
        return tableFontArray;
    }

    public void setGalleryFontNormal(Font galleryFont) {
        this.galleryFontNormal = galleryFont;
    }

    /**
     * Same parsing as the table font setters; a blank style means normal.
     */
    public void setGalleryFontNormal(String[] fontString) {
        String fontFamily = fontString[0];
        int size = Integer.parseInt(fontString[1]);
        int style = 0;
        if (!fontString[2].equals("")) {
            style = Integer.parseInt(fontString[2]);
        }
        galleryFontNormal = GUIHelper.getFont(new FontData(fontFamily, size, style));
    }

    public Font getGalleryFontSelection() {
        return galleryFontSelection;
    }

    /**
     * Same layout as the other font arrays, read from the selection gallery font.
     */
    public String[] getGalleryFontSelectionArray() {
        String[] tableFontArray = new String[3];
        FontData fontData = galleryFontSelection.getFontData()[0];
        tableFontArray[0] = fontData.getName();
        tableFontArray[1] = "" + fontData.getHeight();
        tableFontArray[2] = ""+fontData.getStyle();
        return tableFontArray;
    }

    public void setGalleryFontSelection(Font galleryFont) {
        this.galleryFontSelection = galleryFont;
    }

    /**
     * Parses the array the same way and stores the resulting font as the selection gallery font.
     */
    public void setGalleryFontSelection(String[] fontString) {
        String fontFamily = fontString[0];
        int size = Integer.parseInt(fontString[1]);
        int style = 0;
        if (!fontString[2].equals("")) {
            style = Integer.parseInt(fontString[2]);
        }
        galleryFontSelection = GUIHelper.getFont(new FontData(fontFamily, size, style));
    }


    /**
     * Computed on each call from the current side font rather than stored: the first FontData
     * height in points plus 9, so a 10-point font gives 19, and setting a larger font raises the
     * row height at once.
     */
    public int getRowHeightSide() {
        return tableFontSide.getFontData()[0].getHeight()+9;
    }

    public void setRowHeightSide(int rowHeightSide) {
        this.rowHeightSide = rowHeightSide;
    }

    /**
     * The same rule applied to the explorer font, so a 12-point font gives 21.
     */
    public int getRowHeightExplorer() {
        return tableFontExplorer.getFontData()[0].getHeight()+9;
    }

    public void setRowHeightExplorer(int rowHeightExplorer) {
        this.rowHeightExplorer = rowHeightExplorer;
    }

//    Predefined styles
    public void setLightThemeTable() {
        // The light table theme resets the table, explorer, status line, tab and panel colors and
        // clears the filter row and app control colors to null; gallery colors, the drag focus
        // color, fonts and flags stay as they are.
        tableBackgroundColor = new Color(Display.getCurrent(), 255, 255, 255);
        tableForegroundColor = new Color(Display.getCurrent(), 20, 20, 20);
        tableSelectionBackgroundColor = new Color(Display.getCurrent(), 245, 245, 245);
        tableSelectionForegroundColor = new Color(Display.getCurrent(), 255, 25, 25);
        tableFocusBackgroundColor = new Color(Display.getCurrent(), 230, 230, 230);
        tableFocusForegroundColor = new Color(Display.getCurrent(), 0, 0, 0);
        explorerBackgroundColor = new Color(Display.getCurrent(), 255, 255, 255);
        explorerForegroundColor = new Color(Display.getCurrent(), 0, 0, 0);
        filterRowBgColor = null;
        appControlBgColor = null;
        statusLinesColor = new Color(Display.getCurrent(), 220, 220, 220);
        tabsBackColor = new Color(Display.getCurrent(), 210, 210, 210);
        panelBackColor = new Color(Display.getCurrent(), 200, 200, 200);
    }

    /**
     * The dark table theme covers the same fields as the light theme but sets the filter row and
     * app control colors to {70, 70, 70} instead of null, so their Rgb getters then work.
     */
    public void setDarkThemeTable() {
        tableBackgroundColor = new Color(Display.getCurrent(), 45, 45, 45);
        tableForegroundColor = new Color(Display.getCurrent(), 240, 240, 240);
        tableSelectionBackgroundColor = new Color(Display.getCurrent(), 55, 55, 55);
        tableSelectionForegroundColor = new Color(Display.getCurrent(), 240, 70, 70);
        tableFocusBackgroundColor = new Color(Display.getCurrent(), 65, 65, 65);
        tableFocusForegroundColor = new Color(Display.getCurrent(), 255, 255, 255);
        explorerBackgroundColor = new Color(Display.getCurrent(), 65, 65, 65);
        explorerForegroundColor = new Color(Display.getCurrent(), 255, 255, 255);
        filterRowBgColor = new Color(Display.getCurrent(), 70, 70, 70);
        appControlBgColor = new Color(Display.getCurrent(), 70, 70, 70);
        statusLinesColor = new Color(Display.getCurrent(), 80, 80, 80);
        tabsBackColor = new Color(Display.getCurrent(), 85, 85, 85);
        panelBackColor = new Color(Display.getCurrent(), 90, 90, 90);
    }

    /**
     * The retro table theme uses blue table and explorer shades, such as background {0, 35, 160},
     * but its status line, tab and panel colors match the light table theme.
     */
    public void setRetroThemeTable() {
        tableBackgroundColor = new Color(Display.getCurrent(), 0, 35, 160);
        tableForegroundColor = new Color(Display.getCurrent(), 235, 245, 255);
        tableSelectionBackgroundColor = new Color(Display.getCurrent(), 20, 65, 200);
        tableSelectionForegroundColor = new Color(Display.getCurrent(), 255, 255, 70);
        tableFocusBackgroundColor = new Color(Display.getCurrent(), 30, 75, 210);
        tableFocusForegroundColor = new Color(Display.getCurrent(), 214, 240, 255);
        explorerBackgroundColor = new Color(Display.getCurrent(), 20, 55, 180);
        explorerForegroundColor = new Color(Display.getCurrent(), 220, 240, 255);
        filterRowBgColor = new Color(Display.getCurrent(), 40, 85, 220);
        appControlBgColor = new Color(Display.getCurrent(), 40, 85, 220);
        statusLinesColor = new Color(Display.getCurrent(), 220, 220, 220);
        tabsBackColor = new Color(Display.getCurrent(), 210, 210, 210);
        panelBackColor = new Color(Display.getCurrent(), 200, 200, 200);
    }

    /**
     * Replaces only the six gallery colors, using the same values the light table theme gives the
     * six table colors.
     */
    public void setLightThemeGallery() {
        galleryBackgroundColor = new Color(Display.getCurrent(), 255, 255, 255);
        galleryForegroundColor = new Color(Display.getCurrent(), 20, 20, 20);
        gallerySelectionBackgroundColor = new Color(Display.getCurrent(), 245, 245, 245);
        gallerySelectionForegroundColor = new Color(Display.getCurrent(), 255, 25, 25);
        galleryFocusBackgroundColor = new Color(Display.getCurrent(), 230, 230, 230);
        galleryFocusForegroundColor = new Color(Display.getCurrent(), 0, 0, 0);
    }

    /**
     * Restores the six gallery colors to the initializer's defaults.
     */
    public void setDarkThemeGallery() {
        galleryBackgroundColor = new Color(Display.getCurrent(), 40, 40, 40);
        galleryForegroundColor = new Color(Display.getCurrent(), 240, 240, 240);
        gallerySelectionBackgroundColor = new Color(Display.getCurrent(), 20, 125, 200);
        gallerySelectionForegroundColor = new Color(Display.getCurrent(), 255, 255, 135);
        galleryFocusBackgroundColor = new Color(Display.getCurrent(), 110, 110, 110);
        galleryFocusForegroundColor = new Color(Display.getCurrent(), 255, 255, 255);
    }

    /**
     * Uses the same six values the retro table theme gives the table colors, so gallery and table
     * match under the retro pair.
     */
    public void setRetroThemeGallery() {
        galleryBackgroundColor = new Color(Display.getCurrent(), 0, 35, 160);
        galleryForegroundColor = new Color(Display.getCurrent(), 235, 245, 255);
        gallerySelectionBackgroundColor = new Color(Display.getCurrent(), 20, 65, 200);
        gallerySelectionForegroundColor = new Color(Display.getCurrent(), 255, 255, 70);
        galleryFocusBackgroundColor = new Color(Display.getCurrent(), 30, 75, 210);
        galleryFocusForegroundColor = new Color(Display.getCurrent(), 214, 240, 255);
    }

}
