/*
 * Gathers the application's settings as plain public fields with default values, and has no
 * behaviour of its own. Other code reads and writes the fields directly, so the values set here
 * are all a fresh instance carries. The settings cover window geometry and start mode, view
 * toggles, gallery grouping, detection flags, recent paths, network hosts, each panel's open tabs
 * with their selected indexes, colours and fonts per area, folder scan and share lists, and share
 * credentials.
 */
package com.calnovia.filefreak;

import com.calnovia.filefreak.utils.LestHostData;

import java.util.ArrayList;
import java.util.List;

public class FFConfigParamDb {
	
	/**
	 * Fixed keys, one for each way the gallery can be grouped; groupGalleryMode is a free String,
	 * so nothing in this class limits it to these six values.
	 */
	public final static String GALLERY_GROUP_YEAR = "YEAR"; 
	public final static String GALLERY_GROUP_YEAR_MONTH = "YEAR-MONTH"; 
	public final static String GALLERY_GROUP_TYPE = "TYPE"; 
	public final static String GALLERY_GROUP_TAG = "TAG"; 
	public final static String GALLERY_GROUP_RATING = "RATING"; 
	public final static String GALLERY_GROUP_CATEGORY = "CATEGORY"; 
	
	/**
	 * Static and not final, so this is one flag shared by every instance rather than a
	 * per-instance setting, and a change made through any reference is seen everywhere.
	 */
	public static boolean EXPAND_ALL_GROUPS = true;

	
	/**
	 * Default window width and height for a fresh instance; the position fields below start at 0
	 * and the maximised flag starts false.
	 */
	public int initialSizeX = 1300;
	public int initialSizeY = 720;
	
	public int initialPositionX;
	public int initialPositionY;
	public boolean isMaximisedWindow;

	public int initialMode = 1;
	public boolean showHiddenFiles;
	public boolean showRowNumber;
	public boolean showGridLines;
	public boolean scanSystemFiles = false;
	public boolean groupGalleryEnabled;
	public String groupGalleryMode;
	public int thumbnailsResolution = 100;
	public boolean openImagesInDefault = false;
	public boolean previewOpenFullScreen = true;
	public boolean useSystemTray = false;
	public boolean enableFaceDetection = false;
	public boolean enableObjectDetection = false;
	public boolean enableVisualTagging = false;
	public boolean enableFaceDetectionFrame = true;
	public boolean enableFaceDetectionName = true;
	public boolean enableFaceDetectionTag = true;
	
	public boolean removeNonExistingMetadata = false;
	/**
	 * Starts empty, and nothing in this class limits its length or removes duplicate entries.
	 */
	public List<String> recentlyOpened = new ArrayList<String>();
	
	//network computers
	public List<LestHostData> networkComputer = new ArrayList<LestHostData>();

	
	//open folders left panel
	public List<String[]> openTabLeftSide = new ArrayList<String[]>();
	
	//open folders right panel
	public List<String[]> openTabRightSide = new ArrayList<String[]>();
	
	//open folders tree panel
	public List<String[]> openTabTreeFolder = new ArrayList<String[]>();
	
	//open search tabs
	public List<Object[]> openTabSearch = new ArrayList<Object[]>();
	
	/**
	 * Selected tab index for each of the four open-tab lists above; each defaults to 0 even while
	 * its list is still empty.
	 */
	public int leftSideIndex;
	public int rightSideIndex;
	public int treeFolderIndex;
	public int searchIndex;
	
	//table header and details visibility
	public boolean tcDetails;
	public boolean wcDetails;
	public boolean gcDetails;
	
	
	//side panels: bg, fg, select bg, select fg, focus bg, focus fg
	public int[] tableBackgroundColor = {-1,-1,-1};
	/**
	 * Every colour field is a three-element int array, and all of them start with each entry at
	 * -1.
	 */
	public int[] tableForegroundColor = {-1,-1,-1};
	public int[] tableSelectionBackgroundColor = {-1,-1,-1};
	public int[] tableSelectionForegroundColor = {-1,-1,-1};
	public int[] tableFocusBackgroundColor = {-1,-1,-1};
	public int[] tableFocusForegroundColor = {-1,-1,-1};
	
	public int[] galleryBackgroundColor = {-1,-1,-1};
	public int[] galleryForegroundColor = {-1,-1,-1};
	public int[] gallerySelectionBackgroundColor = {-1,-1,-1};
	public int[] gallerySelectionForegroundColor = {-1,-1,-1};
	public int[] galleryFocusBackgroundColor = {-1,-1,-1};
	public int[] galleryFocusForegroundColor = {-1,-1,-1};
	
	//folder tree bg fg
	public int[] explorerBackgroundColor = {-1,-1,-1};
	public int[] explorerForegroundColor = {-1,-1,-1};
	
	//preview slide show
	public int previewSlideShowInterval = 2;
	
	//preview bg fg
	public int[] previewBackgroundColor = {-1,-1,-1};
	public int[] previewForegroundColor = {-1,-1,-1};
	
	public int[] statusLinesColor = {-1,-1,-1};
	public int[] tabsBackColor = {-1,-1,-1};
	
	
	public int[] panelBackColor = {-1,-1,-1};
	
	
	
	//0-default,1-dark , 2-clear, 3-espresso
	public int colorTheme = 1;
	
	//font values
	public String[] fontSide = {"", "", ""};
	/**
	 * Each font setting is a three-element String array, laid out the same way as fontSide.
	 */
	public String[] fontExplorer = {"", "", ""};
	public String[] fontGallery = {"", "", ""};
	
	//daily or on_start scan data 
	public List<FolderScanData> folderScanList = new ArrayList<FolderScanData>();
	
	/**
	 * Uses the same FolderScanData type as folderScanList but is kept as a separate list, and
	 * folderShareList below does the same for the share list.
	 */
	public List<FolderScanData> folderScanListNew = new ArrayList<FolderScanData>();
	
	public List<FolderScanData> folderShareList = new ArrayList<FolderScanData>();
	
	/**
	 * Both are null until set, and the password is held as an ordinary String field.
	 */
	public String shareName;
	public String sharePassword;
}
