package com.calnovia.filefreak.component;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.grid.EGridComponentRole;
import com.calnovia.filefreak.control.grid.EToolbarAction;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.lestdb.LestCriteria;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.ILestNetObserver;
import com.calnovia.filefreak.utils.LestLogger;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

public class FolderTreeComponent extends Composite implements IUpdateInterface, ILestNetObserver
{
	/**
	 * Handles selection of a tree node by opening the matching folder or query result in the
	 * active folder view. Selection is ignored while a drag-and-drop is in progress. Any exception
	 * is logged and swallowed, so a node with missing data or the wrong tree depth leaves the view
	 * as it was.
	 */
	private void showFolder(TreeItem domain)
	{
		try
		{
			if (!FileActionCoordinator.getInstance().dndInProgress)
			{
				// Nodes without a LestTreeItemData object do nothing.
				LestTreeItemData itemDataObject = (LestTreeItemData) domain.getData();
				if (itemDataObject != null)
				{
					switch (itemDataObject.itemType)
					{
					case HOME_LIBRARIES:
						checkDisksForUpdate(domain);
						break;
					case DISK:
						{
							// A null itemData skips opening the view, but the node is still
							// checked for updates.
							LestFileAdapter lfaDrive = (LestFileAdapter) itemDataObject.itemData;
							if (lfaDrive != null)
							{
								FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfaDrive);
								FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							}
							checkNodeForUpdate(domain);
						}
						// a disk also gets the plain folder handling below
					case FOLDER:

						LestFileAdapter lfa = (LestFileAdapter) itemDataObject.itemData;
						if (lfa != null)
						{
							FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfa, EGridComponentRole.ROLE_FOLDER_VIEW);
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
						}
						checkNodeForUpdate(domain);
						break;
					case HOME:
						{
							LestFileAdapter lfaHome = new LestFileAdapter();
							String homePath = System.getProperty("user.home");
							lfaHome.setPath(homePath);
							FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfaHome, EGridComponentRole.ROLE_FOLDER_VIEW);
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							checkNodeForUpdate(domain);
							break;
						}
					case DOWNLOADS:
						{
							LestFileAdapter lfaDownloads = new LestFileAdapter();
							// The path is always built with forward slashes and a trailing slash.
							// For example, a user.home of "/home/u" gives "/home/u/Downloads/".
							String downloadsPath = System.getProperty("user.home") + "/Downloads/";
							lfaDownloads.setPath(downloadsPath);
							FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfaDownloads, EGridComponentRole.ROLE_FOLDER_VIEW);
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							checkNodeForUpdate(domain);
							break;
						}
					case DOCUMENTS:
						{
							LestFileAdapter lfaDocuments = new LestFileAdapter();
							String documentsPath = System.getProperty("user.home") + "/Documents/";
							lfaDocuments.setPath(documentsPath);
							FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfaDocuments, EGridComponentRole.ROLE_FOLDER_VIEW);
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							checkNodeForUpdate(domain);
							break;
						}
					case DESKTOP:
						{
							LestFileAdapter lfaDesktop = new LestFileAdapter();
							String desktopPath = System.getProperty("user.home") + "/Desktop/";
							lfaDesktop.setPath(desktopPath);
							FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfaDesktop, EGridComponentRole.ROLE_FOLDER_VIEW);
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							checkNodeForUpdate(domain);
							break;
						}
					case GOOGLE_DRIVE:
						{
							LestFileAdapter lfaGoogledrive = new LestFileAdapter();
							// The folder is opened only if it exists, so selecting this node on a
							// machine without it leaves the view and the node untouched.
							// NOFOLLOW_LINKS means a symlink at this path counts as existing even
							// when its target is gone.
							String googleDrivePath = System.getProperty("user.home") + "/Google Drive/";
							if (Files.exists(Paths.get(googleDrivePath), LinkOption.NOFOLLOW_LINKS))
							{
								lfaGoogledrive.setPath(googleDrivePath);
								FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfaGoogledrive, EGridComponentRole.ROLE_FOLDER_VIEW);
								FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
								checkNodeForUpdate(domain);
							}
							break;
						}
					case DROPBOX:
						{
							LestFileAdapter lfaDropbox = new LestFileAdapter();
							String dropboxPath = System.getProperty("user.home") + "/Dropbox/";
							if (Files.exists(Paths.get(dropboxPath), LinkOption.NOFOLLOW_LINKS))
							{
								lfaDropbox.setPath(dropboxPath);
								FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfaDropbox, EGridComponentRole.ROLE_FOLDER_VIEW);
								FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
								checkNodeForUpdate(domain);
							}
							break;
						}
					case ONEDRIVE:
						{
							LestFileAdapter lfaOnedrive = new LestFileAdapter();
							String onedrivePath = System.getProperty("user.home") + "/Onedrive/";
							if (Files.exists(Paths.get(onedrivePath), LinkOption.NOFOLLOW_LINKS))
							{
								lfaOnedrive.setPath(onedrivePath);
								FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfaOnedrive, EGridComponentRole.ROLE_FOLDER_VIEW);
								FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
								checkNodeForUpdate(domain);
							}
							break;
						}
					// Unlike FOLDER, this opens the view without checking the node for updates.
					case FOLDER_SEARCH:
						LestFileAdapter lfasf = (LestFileAdapter) itemDataObject.itemData;
						if (lfasf != null)
						{
							FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfasf);
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
						}
						break;
					case CATEGORIES_TYPE:
						{
							// The node must sit two levels below the node whose itemData string is
							// the file type. A shallower node throws here, and the catch below
							// handles it.
							TreeItem parentCat = domain.getParentItem().getParentItem();
							LestTreeItemData dataParentCat = (LestTreeItemData) parentCat.getData();
							LestTreeItemData dataCat2 = (LestTreeItemData) domain.getData();
							LestCriteria lcCat2 = new LestCriteria();
							String type2 = dataParentCat.itemData.toString();
							// Files are matched by category name with LIKE, and the type
							// restriction comes from the grandparent node.
							lcCat2.addCriteriaItem("categories", ((LestCategory) dataCat2.itemData).getName(), LestCriteria.OPERATION_LIKE);
							lcCat2.addRestrictionItem("type", type2, LestCriteria.OPERATION_EQUAL);
							List<LestFileAdapter> fileListCat2 = LestEntityDb.getInstance().getEntities(lcCat2, LestFileAdapterFull.class);
							FileFreakConfigurer.getInstance().activeFolderView.setupFolder(fileListCat2, EGridComponentRole.ROLE_SEARCH_VIEW, getQueryText("CATEGORIES", ((LestCategory) dataCat2.itemData).getName()));
							FileFreakConfigurer.getInstance().activeFolderView.setupQueryText(getQueryText("CATEGORIES", ((LestCategory) dataCat2.itemData).getName()));
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							updateTreeItemRecords(domain, fileListCat2.size());
						}
						break;
					case CATEGORIES:
						{

							LestTreeItemData dataCat = (LestTreeItemData) domain.getData();
							LestCriteria lcCat = new LestCriteria();
							lcCat.addCriteriaItem("categories", ((LestCategory) dataCat.itemData).getName(), LestCriteria.OPERATION_LIKE, LestCriteria.TYPE_SINGLE);

							List<LestFileAdapter> fileListCat = LestEntityDb.getInstance().getEntities(lcCat, LestFileAdapterFull.class);

							FileFreakConfigurer.getInstance().activeFolderView.setupFolder(fileListCat, EGridComponentRole.ROLE_SEARCH_VIEW, getQueryText("CATEGORIES", ((LestCategory) dataCat.itemData).getName()));
							FileFreakConfigurer.getInstance().activeFolderView.setupQueryText(getQueryText("CATEGORIES", ((LestCategory) dataCat.itemData).getName()));
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							updateTreeItemRecords(domain, fileListCat.size());

							break;
						}
					case TAGS_ALL:
						{
							// Here the file type comes from the direct parent, not the
							// grandparent.
							TreeItem parentAll = domain.getParentItem();
							LestTreeItemData dataParentAll = (LestTreeItemData) parentAll.getData();
							LestCriteria lcAll = new LestCriteria();
							String type = dataParentAll.itemData.toString();
							lcAll.addRestrictionItem("type", type, LestCriteria.OPERATION_EQUAL);
							HashMap<String, String> pathMap = new HashMap<>();
							// Both entity classes are queried with the same criteria. Full records
							// are kept first. A plain record is appended only when its path is not
							// already present, so each path appears once. The map's values are
							// unused; only its keys matter.
							List<LestFileAdapter> fileListAll = LestEntityDb.getInstance().getEntities(lcAll, LestFileAdapterFull.class);
							List<LestFileAdapter> fileListAllScan = LestEntityDb.getInstance().getEntities(lcAll, LestFileAdapter.class);
							for (LestFileAdapter lfaf : fileListAll)
							{
								pathMap.put(lfaf.getPath(), "");
							}
							for (LestFileAdapter lfaf : fileListAllScan)
							{
								if (!pathMap.containsKey(lfaf.getPath()))
								{
									fileListAll.add(lfaf);
								}
							}
							pathMap.clear();
							pathMap = null;
							FileFreakConfigurer.getInstance().activeFolderView.setupFolder(fileListAll, EGridComponentRole.ROLE_SEARCH_VIEW, "All indexed files");
							FileFreakConfigurer.getInstance().activeFolderView.setupQueryText("All indexed files");
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							updateTreeItemRecords(domain, fileListAll.size());
							// This runs after the view is set up, on the merged list that was just
							// displayed.
							checkExistance(fileListAll);
							break;
						}
					case TAGS:
						{
							TreeItem parentTag = domain.getParentItem().getParentItem();

							LestTreeItemData dataParentTag = (LestTreeItemData) parentTag.getData();
							LestTreeItemData dataTag = (LestTreeItemData) domain.getData();
							LestCriteria lcTag = new LestCriteria();
							// Under the LIBRARIES grandparent, tags are matched across all types
							// as a single criterion. Under any other grandparent, the match is
							// limited to that node's type.
							if (dataParentTag.itemType == ETreeItemType.LIBRARIES)
							{
								lcTag.addCriteriaItem("tags", dataTag.itemData, LestCriteria.OPERATION_LIKE, LestCriteria.TYPE_SINGLE);
							}
							else
							{
								String type = dataParentTag.itemData.toString();
								lcTag.addCriteriaItem("tags", dataTag.itemData, LestCriteria.OPERATION_LIKE);
								lcTag.addRestrictionItem("type", type, LestCriteria.OPERATION_EQUAL);
							}

							List<LestFileAdapter> fileListTag = LestEntityDb.getInstance().getEntities(lcTag, LestFileAdapterFull.class);
							FileFreakConfigurer.getInstance().activeFolderView.setupFolder(fileListTag, EGridComponentRole.ROLE_SEARCH_VIEW, getQueryText("TAGS", dataTag.itemData.toString()));
							FileFreakConfigurer.getInstance().activeFolderView.setupQueryText(getQueryText("TAGS", dataTag.itemData.toString()));
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							updateTreeItemRecords(domain, fileListTag.size());

							break;
						}
					case RATING:
						{
							TreeItem parentRating = domain.getParentItem().getParentItem();

							LestTreeItemData dataParentRating = (LestTreeItemData) parentRating.getData();
							LestTreeItemData dataRating = (LestTreeItemData) domain.getData();
							LestCriteria lcRating = new LestCriteria();
							// The same rule applies as for tags: no type restriction under
							// LIBRARIES, otherwise the grandparent's type.
							if (dataParentRating.itemType == ETreeItemType.LIBRARIES)
							{
								lcRating.addCriteriaItem("mark", dataRating.itemData, LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							}
							else
							{
								String type = dataParentRating.itemData.toString();
								lcRating.addCriteriaItem("mark", dataRating.itemData, LestCriteria.OPERATION_EQUAL);
								lcRating.addRestrictionItem("type", type, LestCriteria.OPERATION_EQUAL);
							}

							List<LestFileAdapter> fileListRating = LestEntityDb.getInstance().getEntities(lcRating, LestFileAdapterFull.class);
							FileFreakConfigurer.getInstance().activeFolderView.setupFolder(fileListRating, EGridComponentRole.ROLE_SEARCH_VIEW, getQueryText("RATING", dataRating.itemData.toString()));
							FileFreakConfigurer.getInstance().activeFolderView.setupQueryText(getQueryText("RATING", dataRating.itemData.toString()));
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							updateTreeItemRecords(domain, fileListRating.size());
							break;
						}
					case BOOKMARK:
						{
							// Bookmarks sit one level below the node that supplies the type or the
							// LIBRARIES marker.
							TreeItem parentBookmark = domain.getParentItem();

							LestTreeItemData dataBookmark = (LestTreeItemData) parentBookmark.getData();
							LestCriteria lcBookmark = new LestCriteria();
							if (dataBookmark.itemType == ETreeItemType.LIBRARIES)
							{
								lcBookmark.addCriteriaItem("bookmark", true, LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							}
							else
							{
								String type = dataBookmark.itemData.toString();
								lcBookmark.addCriteriaItem("bookmark", true, LestCriteria.OPERATION_EQUAL);
								lcBookmark.addRestrictionItem("type", type, LestCriteria.OPERATION_EQUAL);
							}

							List<LestFileAdapter> fileListBookmark = LestEntityDb.getInstance().getEntities(lcBookmark, LestFileAdapterFull.class);
							FileFreakConfigurer.getInstance().activeFolderView.setupFolder(fileListBookmark, EGridComponentRole.ROLE_SEARCH_VIEW, getQueryText("BOOKMARK", "true"));
							FileFreakConfigurer.getInstance().activeFolderView.setupQueryText(getQueryText("BOOKMARK", "true"));
							FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
							updateTreeItemRecords(domain, fileListBookmark.size());
							break;
						}
					case VIRTUAL_DESKTOP:
						// The node's visible text is passed on as the virtual desktop name.
						String vdName = domain.getText();
						FileFreakConfigurer.getInstance().activeWC.executeToolbarAction(EToolbarAction.NEW_TAB_VDESK, vdName);

						break;
					case NETWORK:
					{
						getNetworkHosts(domain);
					}
						break;
					case NETWORK_HOST:
						getGetSharedFoldersForHost(domain);
						break;
					case DEVICES:
						getDevices(domain);
						break;
					case IMAGES:
						{
							LestCriteria lc = new LestCriteria();
							lc.addCriteriaItem("type", "Image", LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							// The type and value strings only label the query. The criteria above
							// decide which files match.
							executeTreeItem(lc, domain, "TYPE", "Image");

							break;
						}
					case DOCS:
						{
							LestCriteria lcDoc = new LestCriteria();
							lcDoc.addCriteriaItem("type", "Documents", LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							executeTreeItem(lcDoc, domain, "TYPE", "Documents");

							break;
						}
					case VIDEOS:
						{
							LestCriteria lcVid = new LestCriteria();
							lcVid.addCriteriaItem("type", "Video", LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							executeTreeItem(lcVid, domain, "TYPE", "Video");

							break;
						}
					case MUSIC:
						{
							LestCriteria lcMus = new LestCriteria();
							lcMus.addCriteriaItem("type", "Music", LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							executeTreeItem(lcMus, domain, "TYPE", "Music");

							break;
						}
					case SOURCE_CODE:
						{
							LestCriteria lcSc = new LestCriteria();
							lcSc.addCriteriaItem("type", "Source Code", LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							executeTreeItem(lcSc, domain, "TYPE", "Source code");

							break;
						}
					case ARCHIVES:
						{
							LestCriteria lcArc = new LestCriteria();
							lcArc.addCriteriaItem("type", "Archive", LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							executeTreeItem(lcArc, domain, "TYPE", "Archive");

							break;
						}
					case APPLICATION:
						{
							LestCriteria lcApps = new LestCriteria();
							lcApps.addCriteriaItem("type", "Application", LestCriteria.OPERATION_EQUAL, LestCriteria.TYPE_SINGLE);
							executeTreeItem(lcApps, domain, "TYPE", "Application");

							break;
						}
					default:
						break;
					}
				}

			}

		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Shows the files matching lc, merged from both entity classes, and records the count on the
	 * node. Unlike the TAGS_ALL branch, plain records are kept first here. A Full record is added
	 * only if no plain record shares its path. For example, 4 plain records and 3 Full records
	 * with 2 shared paths give 5 rows.
	 */
	private void executeTreeItem(LestCriteria lc, TreeItem domain, String type, String value)
	{
		// Both lists come from the same criteria.
		List<LestFileAdapter> fileListFull = LestEntityDb.getInstance().getEntities(lc, LestFileAdapterFull.class);
		List<LestFileAdapter> fileList = LestEntityDb.getInstance().getEntities(lc, LestFileAdapter.class);
		HashMap<String, String> pathMap = new HashMap<>();
		for (LestFileAdapter lfaf : fileList)
		{
			pathMap.put(lfaf.getPath(), "");
		}
		for (LestFileAdapter lfaf : fileListFull)
		{
			if (!pathMap.containsKey(lfaf.getPath()))
			{
				// This appends to the list returned by getEntities, so that list must accept
				// additions.
				fileList.add(lfaf);
			}
		}
		pathMap.clear();

		FileFreakConfigurer.getInstance().activeFolderView.setupFolder(fileList, EGridComponentRole.ROLE_SEARCH_VIEW, getQueryText(type, value));
		FileFreakConfigurer.getInstance().activeFolderView.setupQueryText(getQueryText(type, value));

		FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
		// The count passed on is the merged size, not either query's own size.
		updateTreeItemRecords(domain, fileList.size());
	}

}
