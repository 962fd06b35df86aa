package com.calnovia.filefreak.component;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.grid.CalnoviaGridUtils;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.ILestNetObserver;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Left-hand navigation tree holding disks, network, libraries, virtual desktops, share devices and
 * backup targets. It also observes network events and takes updates through IUpdateInterface.
 */
public class FolderTreeComponent extends Composite implements IUpdateInterface, ILestNetObserver {
	
	/**
	 * The single SWT Tree that every group item below is attached to.
	 */
	private final Tree tree;
	private TreeItem treeRoot;
	private TreeItem p1Disks;
	private TreeItem p2Network;
	private TreeItem p3Libraries;
	private TreeItem p4VirtualDesktop;	
	private TreeItem p6ShareDevices;
	private TreeItem p6FileTypes;
	private TreeItem p6WindowsRelated;	
	private TreeItem p6Categories;
	private TreeItem p6Tags;
	private TreeItem p6Rating;
	private TreeItem p6Bookmarks;

	/**
	 * Only the values of these maps become tree nodes; the keys are never shown.
	 */
	private HashMap<String,String> tagMap;
	private HashMap<String,LestCategory> catMap;

	@SuppressWarnings("unused")
	private void initTree() {
		
		// Everything below runs in one try block, so the first exception stops the build. Items
		// created before it stay in the tree, and any group fields assigned after it remain null.
		try {
			// ROOT
			treeRoot = new TreeItem(tree, SWT.NULL);
			treeRoot.setText("Computer");
			// getResourceAsStream returns null for a missing resource, and the Image constructor
			// then throws. One missing icon therefore cuts off every group that follows it.
			treeRoot.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_COMPUTER)));

			// DISKS
			p1Disks = new TreeItem(treeRoot, SWT.NULL);
			p1Disks.setText("Disks");
			p1Disks.setData(new LestTreeItemData(ETreeItemType.DRIVE_GROUP, null));
			p1Disks.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DISK_GROUP)));

			// DISKS
			ArrayList<LestFileAdapter> disks = LestFile.getInstance().getRootDirectories();
			// Disks are loaded two folder levels deep up front. The first level is marked
			// expanded, and the second is marked not expanded so that its contents can be read
			// later.
			for(LestFileAdapter lfa : disks) {					
								
				lfa.setExpanded(true);
				
				TreeItem disk = new TreeItem(p1Disks, SWT.NULL);
				disk.setText(getDiskName(lfa));
				disk.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DISK)));
				disk.setData(new LestTreeItemData(ETreeItemType.DRIVE, lfa));
					
				// Subfolders

				ArrayList<LestFileAdapter> firstLevelList = new ArrayList<LestFileAdapter>();
				firstLevelList = LestFile.getInstance().getFiles(lfa, true, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
				
				// The list is sorted before items are added, because TreeItems keep their
				// insertion order. The comparator alone decides sibling order.
				Collections.sort(firstLevelList, CalnoviaGridUtils.getInstance().getLestFileComparator());
				
				for(LestFileAdapter lfaFirstLevel : firstLevelList) {
					
					lfaFirstLevel.setExpanded(true);
					TreeItem firstLevel = new TreeItem(disk, SWT.NULL);
					firstLevel.setText(lfaFirstLevel.getName());
					firstLevel.setImage(LestImageHelper.getInstance().getFolderImage());
					firstLevel.setData(new LestTreeItemData(ETreeItemType.FOLDER, lfaFirstLevel));
					
					ArrayList<LestFileAdapter> secondLevelList = new ArrayList<LestFileAdapter>();
					secondLevelList = LestFile.getInstance().getFiles(lfaFirstLevel, true, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
					
					Collections.sort(secondLevelList, CalnoviaGridUtils.getInstance().getLestFileComparator());
					
					//Children
					for(LestFileAdapter lfaSecondLevel : secondLevelList) {							
					
						// Second-level adapters are flagged as not expanded, unlike the disk and
						// first-level adapters above.
						lfaSecondLevel.setExpanded(false);
						TreeItem secondLevel = new TreeItem(firstLevel, SWT.NULL);						
						secondLevel.setText(lfaSecondLevel.getName());
						secondLevel.setImage(LestImageHelper.getInstance().getFolderImage());
						secondLevel.setData(new LestTreeItemData(ETreeItemType.FOLDER, lfaSecondLevel));		
					}							
				}
			}

			// NETWORK
			p2Network = new TreeItem(treeRoot, SWT.NULL);
			p2Network.setText("Network");
			p2Network.setData(new LestTreeItemData(ETreeItemType.NETWORK, null));
			p2Network.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_NETWORK)));
			
			// LIBRARIES
			p3Libraries = new TreeItem(treeRoot, SWT.NULL);
			p3Libraries.setText("Libraries");
			p3Libraries.setData(new LestTreeItemData(ETreeItemType.LIBRARIES, null));
			p3Libraries.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_LIBRARY)));
			
			//COMPUTER SUBFOLDER
			p6WindowsRelated = new TreeItem(p3Libraries, SWT.NULL);
			p6WindowsRelated.setText("Computer");
			p6WindowsRelated.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_WINDOWS)));			
				//Home							
				TreeItem home = new TreeItem(p6WindowsRelated, SWT.NULL);
				home.setText("Home");
				String homePath = System.getProperty("user.home");
				// The home folder uses the bare user.home value. The three folders below append a
				// subfolder name to the same value.
				LestFileAdapter lfaHome = LestFile.getInstance().getLestFileForPath(Paths.get(homePath), true);
				home.setData(new LestTreeItemData(ETreeItemType.WINDOWS_HOME, lfaHome));
				home.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_WINDOW_HOME)));			
				//Downloads							
				TreeItem downloads = new TreeItem(p6WindowsRelated, SWT.NULL);
				downloads.setText("Downloads");
				// The path is built with forward slashes, which Paths.get accepts on Windows as
				// well. The trailing slash is dropped when the path is parsed.
				String downloadsPath =  System.getProperty("user.home") + "/Downloads/";
				LestFileAdapter lfaDownload = LestFile.getInstance().getLestFileForPath(Paths.get(downloadsPath), true);
				downloads.setData(new LestTreeItemData(ETreeItemType.WINDOWS_DOWNLOADS, lfaDownload));
				downloads.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DOWNLOADS)));
				//Desktop							
				TreeItem desktop = new TreeItem(p6WindowsRelated, SWT.NULL);
				desktop.setText("Desktop");
				String desktopPath = System.getProperty("user.home") + "/Desktop/";
				LestFileAdapter lfaDesktop = LestFile.getInstance().getLestFileForPath(Paths.get(desktopPath), true);
				desktop.setData(new LestTreeItemData(ETreeItemType.WINDOWS_DESKTOP, lfaDesktop));
				desktop.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DESKTOP)));
				//Documents							
				TreeItem documents = new TreeItem(p6WindowsRelated, SWT.NULL);
				documents.setText("Documents");
				String documentsPath = System.getProperty("user.home") + "/Documents/";
				LestFileAdapter lfaDocuments = LestFile.getInstance().getLestFileForPath(Paths.get(documentsPath), true);
				documents.setData(new LestTreeItemData(ETreeItemType.WINDOWS_DOCUMENTS, lfaDocuments));
				documents.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DOCUMENTS)));
				
				//FILE TYPES SUBFOLDER
				p6FileTypes = new TreeItem(p3Libraries, SWT.NULL);
				p6FileTypes.setText("File Types");
				p6FileTypes.setData(new LestTreeItemData(ETreeItemType.FILTER, null));
				p6FileTypes.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_FILETYPE)));
				//Images
				TreeItem images = new TreeItem(p6FileTypes, SWT.CHECK);
				images.setText("Images");
				// The data string is the filter key, not the label. "Image" here is shown as
				// "Images", so renaming the visible text does not change what is filtered.
				images.setData(new LestTreeItemData(ETreeItemType.FILTER_IMAGES, "Image"));
				Image imgImages = new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_IMAGE));
				images.setImage(imgImages);
				//Music
				TreeItem music = new TreeItem(p6FileTypes, SWT.NULL);
				music.setText("Music");
				music.setData(new LestTreeItemData(ETreeItemType.FILTER_MUSIC, "Music"));
				Image imgMusic = new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_MUSIC));
				music.setImage(imgMusic);
				//Video
				TreeItem video = new TreeItem(p6FileTypes, SWT.NULL);
				video.setText("Video");
				video.setData(new LestTreeItemData(ETreeItemType.FILTER_VIDEOS, "Video"));
				Image imgVideos = new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_VIDEO));
				video.setImage(imgVideos);
				//Documents
				TreeItem document = new TreeItem(p6FileTypes, SWT.NULL);
				document.setText("Documents");
				document.setData(new LestTreeItemData(ETreeItemType.FILTER_DOCUMENTS, "Documents"));
				Image imgDocs = new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DOCUMENT));
				document.setImage(imgDocs);
				//Source Code
				TreeItem sourceCode = new TreeItem(p6FileTypes, SWT.NULL);
				sourceCode.setText("Source Code");
				sourceCode.setData(new LestTreeItemData(ETreeItemType.FILTER_SOURCECODE, "Source Code"));
				Image imgSrc = new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_SOURCE));
				sourceCode.setImage(imgSrc);
				//Archive
				TreeItem archives = new TreeItem(p6FileTypes, SWT.NULL);
				archives.setText("Archives");
				archives.setData(new LestTreeItemData(ETreeItemType.FILTER_ARCHIVES, "Archive"));
				Image imgArc = new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_COMPRESS));
				archives.setImage(imgArc);
				//Applications
				TreeItem apps = new TreeItem(p6FileTypes, SWT.CHECK);
				apps.setText("Applications");
				apps.setData(new LestTreeItemData(ETreeItemType.FILTER_APPS, "Application"));
				Image imgApp = new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_APPS));
				apps.setImage(imgApp);						
				
				//CATEGORIES SUBFOLDER
				p6Categories = new TreeItem(p3Libraries, SWT.NULL);
				p6Categories.setText("Categories");
				p6Categories.setData(new LestTreeItemData(ETreeItemType.CATEGORIES_ROOT, null));
				p6Categories.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_CATEGORIES)));
				//Fill categories				
				addCategories(p6Categories);
				
				//TAGS SUBFOLDER
				p6Tags = new TreeItem(p3Libraries, SWT.NULL);
				p6Tags.setText("Tags");
				p6Tags.setData(new LestTreeItemData(ETreeItemType.TAGS, null));
				p6Tags.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_TAGS)));					
				//Fill tags				
				addTags(p6Tags);
				
				//RATING SUBFOLDER
				p6Rating = new TreeItem(p3Libraries, SWT.NULL);
				p6Rating.setText("Rating");
				p6Rating.setData(new LestTreeItemData(ETreeItemType.RATING_ROOT, null));
				p6Rating.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
				//Rating Subfolder 1
				TreeItem p6Rating1 = new TreeItem(p6Rating, SWT.NULL);
				p6Rating1.setText("1");
				// The rating level is stored as an Integer payload from 1 to 5. The visible text
				// is the same number as a string.
				p6Rating1.setData(new LestTreeItemData(ETreeItemType.RATING, 1));
				p6Rating1.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
				//Rating Subfolder 2
				TreeItem p6Rating2 = new TreeItem(p6Rating, SWT.NULL);
				p6Rating2.setText("2");
				p6Rating2.setData(new LestTreeItemData(ETreeItemType.RATING, 2));
				p6Rating2.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
				//Rating Subfolder 3
				TreeItem p6Rating3 = new TreeItem(p6Rating, SWT.NULL);
				p6Rating3.setText("3");
				p6Rating3.setData(new LestTreeItemData(ETreeItemType.RATING, 3));
				p6Rating3.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
				//Rating Subfolder 4
				TreeItem p6Rating4 = new TreeItem(p6Rating, SWT.NULL);
				p6Rating4.setText("4");
				p6Rating4.setData(new LestTreeItemData(ETreeItemType.RATING, 4));
				p6Rating4.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
				//Rating Subfolder 5
				TreeItem p6Rating5 = new TreeItem(p6Rating, SWT.NULL);
				p6Rating5.setText("5");
				p6Rating5.setData(new LestTreeItemData(ETreeItemType.RATING, 5));
				p6Rating5.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
			
				
				//BOOKMARKS SUBFOLDER
				p6Bookmarks = new TreeItem(p3Libraries, SWT.NULL);
				p6Bookmarks.setText("Bookmarks");
				// In the Libraries group the BOOKMARKS payload is the string "true", while
				// addTypeSubTree passes null. Readers of BOOKMARKS data must accept both.
				p6Bookmarks.setData(new LestTreeItemData(ETreeItemType.BOOKMARKS, "true"));
				p6Bookmarks.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_BOOKMARKED)));
						
			// VIRTUAL DESKTOP
			p4VirtualDesktop = new TreeItem(treeRoot, SWT.NULL);
			p4VirtualDesktop.setText("Virtual Desktops");
			p4VirtualDesktop.setData(new LestTreeItemData(ETreeItemType.VIRTUAL_DESKTOP, null));
			p4VirtualDesktop.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_VIRTUAL_DESKTOP)));
			// Virtual desktop children are added right after their parent, before Share Devices,
			// so they come first under that node.
			addVDeskTreeItems(p4VirtualDesktop);
			
			// SHARE DEVICES
			p6ShareDevices = new TreeItem(treeRoot, SWT.NULL);
			p6ShareDevices.setText("Share Devices");
			p6ShareDevices.setData(new LestTreeItemData(ETreeItemType.SHARE_DEVICES, null));
			p6ShareDevices.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_ANDROID)));
			
			// BACKUP
			TreeItem p6Backup = new TreeItem(treeRoot, SWT.NULL);
			p6Backup.setText("Backup");
			p6Backup.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_CLOUD)));			
			//Cloud service
				TreeItem cloudService = new TreeItem(p6Backup, SWT.NULL);
				cloudService.setText("Cloud Storage");
				cloudService.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_CLOUD)));
					//Google drive
					TreeItem googleDrive = new TreeItem(cloudService, SWT.NULL);
					googleDrive.setText("Google Drive");
					googleDrive.setData(new LestTreeItemData(ETreeItemType.CLOUD_GOOGLEDRIVE, null));
					googleDrive.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_GOOGLE_DRIVE)));
					//Dropbox
					TreeItem dropBox = new TreeItem(cloudService, SWT.NULL);
					dropBox.setText("Dropbox");
					dropBox.setData(new LestTreeItemData(ETreeItemType.CLOUD_DROPBOX, null));
					dropBox.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DROP_BOX)));
					//OneDrive
					TreeItem oneDrive = new TreeItem(cloudService, SWT.NULL);
					oneDrive.setText("OneDrive");
					oneDrive.setData(new LestTreeItemData(ETreeItemType.CLOUD_ONEDRIVE, null));
					oneDrive.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_WINDOWS)));
			
			// Expansion is set last, after the children exist. SWT ignores setExpanded on an item
			// that has no children yet.
			treeRoot.setExpanded(true);
			// Only the root, Disks and Libraries start open. All other groups stay collapsed until
			// the user opens them.
			p1Disks.setExpanded(true);			
			p3Libraries.setExpanded(true);
			
		} catch (Exception err) {			
			LestLogger.getInstance().writeLog(err);
		}				
	}
	
	/**
	 * Adds Rating, Bookmarks, Categories, Tags and All under vdParent, in that order. This order
	 * differs from the Libraries group, which lists Categories, Tags, Rating and then Bookmarks.
	 * The map parameters shadow the fields of the same name.
	 */
	private void addTypeSubTree(TreeItem vdParent, HashMap<String,String> tagMap, HashMap<String, LestCategory> catMap, Image allImage) {
		TreeItem rating = new TreeItem(vdParent, SWT.NULL);
		rating.setText("Rating");
		rating.setData(new LestTreeItemData(ETreeItemType.RATING_ROOT, null));
		rating.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
		// Rating levels repeat the 1 to 5 Integer payloads used in the Libraries group, so the
		// same handlers serve both trees.
		TreeItem rating1 = new TreeItem(rating, SWT.NULL);
		rating1.setText("1");
		rating1.setData(new LestTreeItemData(ETreeItemType.RATING, 1));
		rating1.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
		TreeItem rating2 = new TreeItem(rating, SWT.NULL);
		rating2.setText("2");
		rating2.setData(new LestTreeItemData(ETreeItemType.RATING, 2));
		rating2.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
		TreeItem rating3 = new TreeItem(rating, SWT.NULL);
		rating3.setText("3");
		rating3.setData(new LestTreeItemData(ETreeItemType.RATING, 3));
		rating3.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
		TreeItem rating4 = new TreeItem(rating, SWT.NULL);
		rating4.setText("4");
		rating4.setData(new LestTreeItemData(ETreeItemType.RATING, 4));
		rating4.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
		TreeItem rating5 = new TreeItem(rating, SWT.NULL);
		rating5.setText("5");
		rating5.setData(new LestTreeItemData(ETreeItemType.RATING, 5));
		rating5.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_RATING)));
		
		TreeItem bookmark = new TreeItem(vdParent, SWT.NULL);
		bookmark.setText("Bookmarks");
		bookmark.setData(new LestTreeItemData(ETreeItemType.BOOKMARKS, null));
		bookmark.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_BOOKMARKED)));
		
		TreeItem categories = new TreeItem(vdParent, SWT.NULL);
		categories.setText("Categories");
		categories.setData(new LestTreeItemData(ETreeItemType.CATEGORIES_ROOT, null));
		categories.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_CATEGORIES)));
		
		// HashMap values come back in no defined order. Category nodes are therefore not sorted
		// and may appear in a different order from one build to the next.
		Collection<LestCategory> cats = catMap.values();
		for(LestCategory cat : cats) {		
			TreeItem catNode = new TreeItem(categories, SWT.NULL);
			catNode.setText(cat.getName());
			// The payload is the LestCategory object itself, not its name. Handlers get the full
			// category back from getData().
			catNode.setData(new LestTreeItemData(ETreeItemType.CATEGORIES_TYPE, cat));
			catNode.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_CATEGORIES)));
		}
		
		TreeItem tags = new TreeItem(vdParent, SWT.NULL);
		tags.setText("Tags");
		tags.setData(new LestTreeItemData(ETreeItemType.TAGS, null));
		tags.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_TAGS)));
		
		// Only the map values are used, so a tag stored under two keys appears twice.
		Collection<String> tagsList = tagMap.values();
		for(String tag : tagsList) {		
			TreeItem tagNode = new TreeItem(tags, SWT.NULL);
			tagNode.setText(tag);
			// The tag node's payload is the displayed text, so a handler cannot tell which map key
			// the tag came from.
			tagNode.setData(new LestTreeItemData(ETreeItemType.TAG, tag));
			tagNode.setImage(new Image(getDisplay(), getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_TAGS)));
		}
		
		TreeItem allItems = new TreeItem(vdParent, SWT.NULL);
		allItems.setText("All (+Scaned)");
		allItems.setData(new LestTreeItemData(ETreeItemType.ALL, null));
		// allImage is set as passed in and is shared with the caller, not loaded from a resource
		// here.
		allItems.setImage(allImage);				
	}
	
	
}
