/*
 * Holds the state of one virtual desktop as public fields: its items, icon size, background image
 * path, colours, name and display flags. The colour arrays start as three zeros.
 */
package com.calnovia.filefreak;

import java.util.ArrayList;
import java.util.List;

public class VirtualDesktopHolder {

	public List<VirtualDesktopItem> desktopItems = new ArrayList<VirtualDesktopItem>();
	public int iconSizeX;
	public int iconSizeY;
	public String backgroundPath;
	public int[] backgroundColor = new int[3];	
	public int[] backgroundColor2 = new int[3];
	public int[] foregroundColor = new int[3];
	public String vdeskName;
	public boolean enableIconResize = true;
	public boolean allignIconToGrid = true;
	public boolean gradientBackground = false;
	public boolean showGrid = false;
	
}
