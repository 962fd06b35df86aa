package com.calnovia.filefreak;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnovia.filefreak.component.FolderTreeComponent;
import com.calnovia.filefreak.component.FolderUniqueComponent;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.dialog.MobileConnectDialog;
import com.calnovia.filefreak.lestdb.EIndexType;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.nativecall.INativeSupport;
import com.calnovia.filefreak.nativecall.NativeSupportMacImpl;
import com.calnovia.filefreak.nativecall.NativeSupportWinImpl;
import com.calnovia.filefreak.utils.LestImageFace;
import com.calnovia.filefreak.utils.LestJsonUtil;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.utils.LestRestClient;
import com.calnovia.filefreak.vdesktop.LestRootFigure;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.nebula.widgets.nattable.filterrow.FilterRowHeaderComposite;
import org.eclipse.swt.widgets.Shell;

/**
 * Application-wide state: the loaded configuration, the native support of the platform, the
 * active views and tab maps, the virtual desktops and the tagged faces.
 */
public class FileFreakConfigurer {

	public static final String APP_NAME = "Calnovia Datoteka";
	public static boolean SHIFT_PRESSED = false;

	private static FileFreakConfigurer instance;

	public FFConfigParamDb configParamDb;
	public FFAgentConfigDb agentConfigDb = new FFAgentConfigDb();

	public FileFreakApplication ffApp;
	public EInstanceType instanceType = EInstanceType.FF_APPLICATION;
	public CompositeTC activeTC;
	public CompositeWC activeWC;
	public CompositeGC activeGC;
	public FolderUniqueComponent activeLeftView;
	public FolderUniqueComponent activeRightView;
	public FolderUniqueComponent activeFolderView;
	public FolderUniqueComponent activeSearchView;
	public FolderUniqueComponent activeAgentSearchView;
	public IUpdateInterface activeTreeView;
	public MobileConnectDialog activeMobileDialog;
	public FilterRowHeaderComposite<?> filterRowHeaderLayer;

	public HashMap<String, FolderUniqueComponent> componentFolderMap = new HashMap<String, FolderUniqueComponent>();
	public HashMap<String, FolderUniqueComponent> componentSearchMap = new HashMap<String, FolderUniqueComponent>();
	public HashMap<String, LestRootFigure> componentVDeskMap = new HashMap<String, LestRootFigure>();
	public List<VirtualDesktopHolder> vDesktopList = new ArrayList<VirtualDesktopHolder>();

	public EFileAction selectedAction = EFileAction.ACTION_NONE;
	public List<String> tagList = new ArrayList<String>();
	public List<LestImageFace> tagedFaces = new ArrayList<LestImageFace>();
	public boolean startedFaceApp;

	public int watchServiceMode;
	public long watchServiceTimestamp;

	private boolean watchServiceFlag = true;
	private Shell shell;
	private INativeSupport nativeSupport;
	private final LinkedList<LestFileAdapter> recentSelected = new LinkedList<LestFileAdapter>();

	public static synchronized FileFreakConfigurer getInstance() {
		if (instance == null) {
			instance = new FileFreakConfigurer();
		}
		return instance;
	}

	/**
	 * Must not call getInstance(), directly or through other classes: the instance is not set yet.
	 */
	private FileFreakConfigurer() {
		configParamDb = new LestJsonUtil().ReadConfigParams(getNativeSupport().getApplicationFolder() + "/FFAppConfig.json");
		if (configParamDb == null) {
			configParamDb = new FFConfigParamDb();
		}
		applyStyle();
		readVirtualDesktop();
	}

	/**
	 * Pushes the saved theme, colours, fonts and grid flags into FFStyleParams.
	 */
	private void applyStyle() {
		try {
			FFStyleParams sp = FFStyleParams.getInstance();
			FFConfigParamDb c = configParamDb;
			// theme codes as written by ApplicationConfigDialog: 1 default, 2 light, 3 dark, 4 retro
			if (c.colorTheme == 2) {
				sp.setLightThemeTable();
				sp.setLightThemeGallery();
			} else if (c.colorTheme == 3) {
				sp.setDarkThemeTable();
				sp.setDarkThemeGallery();
			} else if (c.colorTheme == 4) {
				sp.setRetroThemeTable();
				sp.setRetroThemeGallery();
			} else {
				sp.setLightThemeTable();
				sp.setDarkThemeGallery();
			}
			// {-1,-1,-1} means not set
			if (c.tableBackgroundColor[0] != -1) sp.setTableBackgroundColor(c.tableBackgroundColor);
			if (c.tableForegroundColor[0] != -1) sp.setTableForegroundColor(c.tableForegroundColor);
			if (c.tableSelectionBackgroundColor[0] != -1) sp.setTableSelectionBackgroundColor(c.tableSelectionBackgroundColor);
			if (c.tableSelectionForegroundColor[0] != -1) sp.setTableSelectionForegroundColor(c.tableSelectionForegroundColor);
			if (c.tableFocusBackgroundColor[0] != -1) sp.setTableFocusBackgroundColor(c.tableFocusBackgroundColor);
			if (c.tableFocusForegroundColor[0] != -1) sp.setTableFocusForegroundColor(c.tableFocusForegroundColor);
			if (c.galleryBackgroundColor[0] != -1) sp.setGalleryBackgroundColor(c.galleryBackgroundColor);
			if (c.galleryForegroundColor[0] != -1) sp.setGalleryForegroundColor(c.galleryForegroundColor);
			if (c.gallerySelectionBackgroundColor[0] != -1) sp.setGallerySelectionBackgroundColor(c.gallerySelectionBackgroundColor);
			if (c.gallerySelectionForegroundColor[0] != -1) sp.setGallerySelectionForegroundColor(c.gallerySelectionForegroundColor);
			if (c.galleryFocusBackgroundColor[0] != -1) sp.setGalleryFocusBackgroundColor(c.galleryFocusBackgroundColor);
			if (c.galleryFocusForegroundColor[0] != -1) sp.setGalleryFocusForegroundColor(c.galleryFocusForegroundColor);
			if (c.explorerBackgroundColor[0] != -1) sp.setExplorerBackgroundColor(c.explorerBackgroundColor);
			if (c.explorerForegroundColor[0] != -1) sp.setExplorerForegroundColor(c.explorerForegroundColor);
			if (c.statusLinesColor[0] != -1) sp.setStatusLinesColor(c.statusLinesColor);
			if (c.tabsBackColor[0] != -1) sp.setTabsBackColor(c.tabsBackColor);
			if (c.panelBackColor[0] != -1) sp.setPanelBackColor(c.panelBackColor);
			if (!c.fontSide[0].isEmpty()) sp.setTableFontSide(c.fontSide);
			if (!c.fontExplorer[0].isEmpty()) sp.setTableFontExplorer(c.fontExplorer);
			if (!c.fontGallery[0].isEmpty()) sp.setGalleryFontNormal(c.fontGallery);
			sp.setShowGridLines(c.showGridLines);
			sp.setShowRowNumberColumn(c.showRowNumber);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	public INativeSupport getNativeSupport() {
		if (nativeSupport == null) {
			if (System.getProperty("os.name").toUpperCase().contains("WIN")) {
				nativeSupport = new NativeSupportWinImpl();
			} else {
				nativeSupport = new NativeSupportMacImpl();
			}
		}
		return nativeSupport;
	}

	public EIndexType getIndexType(Class<?> entityClass) {
		return EIndexType.IN_MEMORY;
	}

	public Shell getShell() {
		return shell;
	}

	public void setShell(Shell shell) {
		this.shell = shell;
	}

	public boolean getWatchServiceFlag() {
		return watchServiceFlag;
	}

	public void setWatchServiceFlag(boolean flag) {
		watchServiceFlag = flag;
	}

	/**
	 * The open views a file operation can affect, each once.
	 */
	private Set<FolderUniqueComponent> getActiveViews() {
		Set<FolderUniqueComponent> views = new LinkedHashSet<FolderUniqueComponent>();
		for (FolderUniqueComponent view : new FolderUniqueComponent[] { activeLeftView, activeRightView,
				activeFolderView, activeSearchView, activeAgentSearchView }) {
			if (view != null && !view.isDisposed()) {
				views.add(view);
			}
		}
		return views;
	}

	/**
	 * Clears the shift/ctrl state of the active views; a modal dialog swallows the key release.
	 */
	public void cleanActiveViews() {
		try {
			SHIFT_PRESSED = false;
			for (FolderUniqueComponent view : getActiveViews()) {
				view.cleanData();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Refreshes the active views after a file operation (destFolder) or a display change (null).
	 */
	public void updateActiveViews(LestFileAdapter destFolder) {
		try {
			for (FolderUniqueComponent view : getActiveViews()) {
				view.refreshData(destFolder);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	public void updateTreeView(LestFileAdapter folder) {
		try {
			if (activeTreeView != null && folder != null) {
				activeTreeView.refreshData(false, folder);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Applies changed settings (colours, fonts, display flags) to the window and every open view.
	 */
	public void refreshView() {
		try {
			if (ffApp != null) {
				ffApp.updateStyleView();
			}
			if (activeTC != null) {
				activeTC.updateStyleView();
			}
			if (activeWC != null) {
				activeWC.updateStyleView();
			}
			if (activeGC != null) {
				activeGC.updateStyleView();
			}
			List<FolderUniqueComponent> views = new ArrayList<FolderUniqueComponent>(componentFolderMap.values());
			views.addAll(componentSearchMap.values());
			for (FolderUniqueComponent view : views) {
				if (view != null && !view.isDisposed()) {
					view.refreshView();
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * The "[..]" row the views add on top when the folder has a parent.
	 */
	public LestFileAdapter getParentRow() {
		LestFileAdapter lfa = new LestFileAdapter();
		lfa.setName("[..]");
		lfa.setPath("PARENT_PATH");
		lfa.setExtension("");
		lfa.setParent(true);
		lfa.setChanged(new Date());
		return lfa;
	}

	/**
	 * The open folder of search and basket views. The path must be the literal "", callers compare
	 * it by reference.
	 */
	public LestFileAdapter getVirtualFolder() {
		LestFileAdapter lfa = new LestFileAdapter();
		lfa.setPath("");
		lfa.setDirectory(true);
		lfa.setExtension("[dir]");
		return lfa;
	}

	public LinkedList<LestFileAdapter> getRecentSelected() {
		return recentSelected;
	}

	public void resetRecentSelected() {
		recentSelected.clear();
	}

	public void addPathToPevSelected(LestFileAdapter lfa) {
		recentSelected.add(lfa);
	}

	/**
	 * Loads the saved virtual desktops into vDesktopList; the map is built by initVDesk.
	 */
	public void readVirtualDesktop() {
		try {
			vDesktopList = new ArrayList<VirtualDesktopHolder>();
			File file = new File(getNativeSupport().getApplicationFolder() + "/virtualDesktop.json");
			if (file.exists()) {
				String json = new String(Files.readAllBytes(file.toPath()));
				List<VirtualDesktopHolder> list = new Gson().fromJson(json,
						new TypeToken<ArrayList<VirtualDesktopHolder>>() {}.getType());
				if (list != null) {
					vDesktopList = list;
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Builds a root figure for every desktop in vDesktopList, keyed by desktop name.
	 */
	public void initVDesk() {
		try {
			for (VirtualDesktopHolder vdh : vDesktopList) {
				componentVDeskMap.put(vdh.vdeskName, FolderTreeComponent.getCalnoviaLestRootFigure(vdh));
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Writes every desktop of componentVDeskMap to virtualDesktop.json.
	 */
	public void saveVirtualDesktopObject() {
		try {
			List<VirtualDesktopHolder> list = new ArrayList<VirtualDesktopHolder>();
			for (LestRootFigure lrf : componentVDeskMap.values()) {
				list.add(FolderTreeComponent.getVirtualDesktopHolder(lrf));
			}
			PrintWriter out = new PrintWriter(getNativeSupport().getApplicationFolder() + "/virtualDesktop.json");
			out.println(new Gson().toJson(list));
			out.close();
			vDesktopList = list;
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Replaces tagedFaces with the faces saved in the application folder.
	 */
	public void loadTagedFaces() {
		try {
			File file = new File(getNativeSupport().getApplicationFolder() + "/tagedFaces.json");
			if (file.exists()) {
				String json = new String(Files.readAllBytes(file.toPath()));
				List<LestImageFace> list = new Gson().fromJson(json,
						new TypeToken<ArrayList<LestImageFace>>() {}.getType());
				tagedFaces.clear();
				if (list != null) {
					tagedFaces.addAll(list);
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	public void saveTagedFaces() {
		try {
			PrintWriter out = new PrintWriter(getNativeSupport().getApplicationFolder() + "/tagedFaces.json");
			out.println(new Gson().toJson(tagedFaces));
			out.close();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Only the Windows native support can start the face detection application; elsewhere it must
	 * already be running.
	 */
	public boolean hasFaceRecognition() {
		return getNativeSupport() instanceof NativeSupportWinImpl || LestRestClient.getInstance().isRunning();
	}

}
