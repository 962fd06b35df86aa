package com.calnovia.filefreak;

import com.calnovia.filefreak.vdesktop.EDragFigureType;

/**
 * Describes one item on a virtual desktop: its bounds, figure type, path, note URL, preview flag
 * and two colours.
 */
public class VirtualDesktopItem {

	public int x;
	public int y;
	public int width;
	public int height;
	public EDragFigureType type;
	
	public String path;
	public String noteUrl;
	public boolean showPreview;
	
	public int[] backgroundColor = new int[3];	
	public int[] textColor = new int[3];
}
