/*
 * Declares the platform-dependent operations the application calls through one interface: folder
 * locations, path and DOS-attribute queries, context menus, the clipboard, command windows and
 * editors, network shares and login, property dialogs, a helper process, display scaling and the
 * path separator. The array overload of getMenuItems returns a tree of LestMenuItem, and the two
 * menu-command methods take a verb string with the same array of paths.
 */
package com.calnovia.filefreak.nativecall;

import java.util.List;

public interface INativeSupport {
	
	public String getDatabaseFolder();
	public String getApplicationFolder();
	public String getApplicationFolderBack();
	public String getApplicationFolderTransfer();
	public boolean hasDosAttributes();
	public boolean isOsSystemPath(String pathName);
	public void getMenuItems(String pathName);
	public List<LestMenuItem> getMenuItems(String[] pathName);
	public void executeMenuCommand(String verb, String[] pathName);
	public void executeSubMenuCommand(String verb, String[] pathName);
	public void copyFilesToClipboard(String[] pathName);
	public String getCommandPromtString();
	public void openComandWindow(String folderPath, String param);
	public void openNotepad();
	public void editFile(String pathName);
	public List<String> getShareFoldersForHost(String hostName);
	public void startNativeHelper();
	public void stopNativeHelper();
	public void openPropertyDialog(String pathName);
	public void openPropertyDialog2(String pathName);
	public void openNetworkLogin(String hostName);
	public void saveConfig();
	public void runFaceDetectionApp();
	public float getDefaultDpi();
	public String getFilePathSeparator();
	public double getVirtualDesktopScale();
}
