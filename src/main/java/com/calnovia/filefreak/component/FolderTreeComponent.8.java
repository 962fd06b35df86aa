package com.calnovia.filefreak.component;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.VirtualDesktopHolder;
import com.calnovia.filefreak.VirtualDesktopItem;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.dialog.FileActionConfirmSingleDialog;
import com.calnovia.filefreak.dialog.FileActionNewFolderDialog;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.lestdb.LestCriteria;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.ILestNetObserver;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.utils.LestNetworkUtil;
import com.calnovia.filefreak.vdesktop.EDragFigureType;
import com.calnovia.filefreak.vdesktop.LestDragFigure;
import com.calnovia.filefreak.vdesktop.LestRootFigure;
import com.calnovia.filefreak.vdesktop.NewVDeskDialog;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Tree panel that also observes network scans. criteriaMap is keyed "CATEGORIES" and "TAG"; when a
 * category or tag tree item is built, it gets the check icon if its key appears in the matching
 * inner map.
 */
public class FolderTreeComponent extends Composite implements IUpdateInterface, ILestNetObserver {

	private final Tree tree;

	private TreeItem p2Network;

	private TreeItem p4VirtualDesktop;

	private TreeItem p6ShareDevices;
	
	private TreeItem p6Categories;

	private TreeItem p6Tags;

	private boolean networkScanFinished = false;

	private final CoolBar coolBar;

	private HashMap<String, String> tagMap;

	private final HashMap<String, HashMap<String, Object>> criteriaMap = new HashMap<>();

	/**
	 * Builds a root figure from a saved holder, with one drag figure per saved item, placed at
	 * that item's saved x, y, width and height.
	 */
	private LestRootFigure getCalnoviaLestRootFigure(final VirtualDesktopHolder vdh) {

		final LestRootFigure lrf = new LestRootFigure();
		lrf.setBackgroundColorRGB(vdh.backgroundColor);
		lrf.setBackgroundColorRGB2(vdh.backgroundColor2);
		lrf.setForegroundColorRGB(vdh.foregroundColor);
		lrf.setWallpaperPath(vdh.backgroundPath, vdh.vdeskName);
		lrf.iconHeigh = vdh.iconSizeY;
		lrf.iconWidth = vdh.iconSizeX;
		lrf.vdeskName = vdh.vdeskName;
		lrf.allignIconToGrid = vdh.allignIconToGrid;
		lrf.enableIconResize = vdh.enableIconResize;
		lrf.gradientBackColor = vdh.gradientBackground;
		lrf.showGrid = vdh.showGrid;

		final List<VirtualDesktopItem> vdeskItems = vdh.desktopItems;

		for (final VirtualDesktopItem vdi : vdeskItems) {

			final String path = vdi.path;

			LestFileAdapter lfa = new LestFileAdapter();

			// Only file items are resolved from disk, honouring the hidden-files setting. Every
			// other type keeps the fresh adapter, with the path and the type name as its
			// description.
			if (vdi.type == EDragFigureType.FILE_TYPE) {
				final Path file = Paths.get(path);
				lfa = LestFile.getInstance().getLestFileForPath(file,
				        FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
			} else {
				lfa.setPath(vdi.path);
				lfa.setDescription(vdi.type.toString());
			}

			final LestDragFigure ldf = new LestDragFigure(lfa, vdi.type);
			// These values are copied from lrf, so the root figure's settings above must be set
			// before this loop runs.
			ldf.foregroundColor = lrf.getForegroundColorCustom();
			ldf.enableIconResize = lrf.enableIconResize;
			ldf.allignIconToGrid = lrf.allignIconToGrid;
			ldf.showPreview = vdi.showPreview;
			ldf.figureType = vdi.type;
			ldf.noteUrl = vdi.noteUrl;
			ldf.setBackgroundColorRGB(vdi.backgroundColor);
			ldf.setTextColorRGB(vdi.textColor);

			final Rectangle rect = new Rectangle(vdi.x, vdi.y, vdi.width, vdi.height);
			ldf.setBounds(rect);

			if (ldf.figureType == EDragFigureType.WEB_LINK_TYPE && ldf.showPreview) {

				ldf.getWebsiteThumbnailInit();

				// The stored width and height are written back after thumbnail init, so the figure
				// ends at its saved size. x and y are kept from whatever bounds the figure has at
				// this point.
				final Rectangle rect2 = ldf.getBounds();
				rect2.width = vdi.width;
				rect2.height = vdi.height;
				ldf.setBounds(rect2);

			}

			lrf.add(ldf);

		}

		return lrf;

	}

	@Override
	public void removeVirtualDesktop(final String vdeskNameReq) {

		try {

			final MessageBox messageBox = new MessageBox(getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
			messageBox.setText("Question");
			messageBox.setMessage("Remove Virtual Desktop " + vdeskNameReq + " ?");

			final int response = messageBox.open();
			if (response == SWT.OK) {

				final HashMap<String, LestRootFigure> vdeskMap = FileFreakConfigurer.getInstance().componentVDeskMap;

				if (vdeskMap.containsKey(vdeskNameReq)) {

					final LestRootFigure lrf = vdeskMap.get(vdeskNameReq);

					// The wallpaper file is deleted before the map entry is removed. If the delete
					// throws, the catch below runs and the desktop stays in the map and tree
					// unchanged. A file that is already gone is not an error, because
					// deleteIfExists is used.
					final String wallpaperPath = lrf.getWallpaperPath();
					if (wallpaperPath != null) {
						Files.deleteIfExists(Paths.get(wallpaperPath));
					}

					vdeskMap.remove(vdeskNameReq);

					// When the last desktop is removed, the desktop list is reset to a new empty
					// list.
					if (vdeskMap.size() == 0) {
						FileFreakConfigurer.getInstance().vDesktopList = new ArrayList<>();
					}

					// The whole virtual desktop branch is rebuilt from the map rather than
					// patched.
					disposeTreeItemSubs(p4VirtualDesktop.getItems());

					addVDeskTreeItems(p4VirtualDesktop);

					FileFreakConfigurer.getInstance().saveVirtualDesktopObject();

				}

			}

		} catch (final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	@Override
	public void editVirtualDesktop(final String vdeskNameReq) {

		try {

			final HashMap<String, LestRootFigure> vdeskMap = FileFreakConfigurer.getInstance().componentVDeskMap;

			if (vdeskMap.containsKey(vdeskNameReq)) {

				final LestRootFigure lrf = vdeskMap.get(vdeskNameReq);

				final NewVDeskDialog vdeskDialog = new NewVDeskDialog(getShell(), SWT.NONE);

				vdeskDialog.setupRootFigure(lrf);

				final int response = (int) vdeskDialog.open();
				if (response == SWT.OK) {

					final String vdeskName = vdeskDialog.vdeskName;
					final Color backColor = vdeskDialog.backgroundColor;
					final Color backColor2 = vdeskDialog.backgroundColor2;
					final Color foreColor = vdeskDialog.foregroundColor;
					final String wallpaperPath = vdeskDialog.wallpaperPath;
					final int sizeX = vdeskDialog.sizeX;
					final int sizeY = vdeskDialog.sizeY;
					final boolean enableResize = vdeskDialog.enableIconResize;
					final boolean allignGrid = vdeskDialog.allignIconToGrid;
					final boolean gradient = vdeskDialog.gradientBackColor;
					final boolean showGrid = vdeskDialog.showGrid;

					lrf.setBackgroundColorRGB(
					        new int[] { backColor.getRed(), backColor.getGreen(), backColor.getBlue() });
					lrf.setBackgroundColorRGB2(
					        new int[] { backColor2.getRed(), backColor2.getGreen(), backColor2.getBlue() });
					lrf.setForegroundColorRGB(
					        new int[] { foreColor.getRed(), foreColor.getGreen(), foreColor.getBlue() });
					lrf.setWallpaperPath(wallpaperPath, vdeskName);
					lrf.iconHeigh = sizeY;
					lrf.iconWidth = sizeX;
					lrf.allignIconToGrid = allignGrid;
					lrf.enableIconResize = enableResize;
					lrf.gradientBackColor = gradient;
					lrf.showGrid = showGrid;

					// Remove comes before put so that saving under an unchanged name keeps the
					// entry. With put first and remove second, an unchanged name would lose the
					// desktop.
					vdeskMap.remove(vdeskNameReq);
					vdeskMap.put(vdeskName, lrf);

					disposeTreeItemSubs(p4VirtualDesktop.getItems());

					addVDeskTreeItems(p4VirtualDesktop);

					// Every child must be a LestDragFigure. Any other child throws
					// ClassCastException into the catch, after the map and tree have already
					// changed but before the save below runs.
					for (final Object fig : lrf.getChildren()) {
						final LestDragFigure ldf = (LestDragFigure) fig;
						ldf.foregroundColor = lrf.getForegroundColorCustom();
						ldf.enableIconResize = lrf.enableIconResize;
						ldf.allignIconToGrid = lrf.allignIconToGrid;
					}

					FileFreakConfigurer.getInstance().saveVirtualDesktopObject();

				}

			}

		} catch (final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	@Override
	public void openContextMenu() {
	}

	@Override
	public void switchView(final int viewMode) {

	}

	@Override
	public Shell getCustomShell() {
		return this.getShell();
	}

	@Override
	public void updateItemsView(final List<LestFileAdapterFull> items) {

	}

	@Override
	public void searchNetworkFinished() {

		try {

			// asyncExec only queues the label reset on the UI thread and returns, so the flag is
			// set before the labels actually change.
			synchronized (this) {

				Display.getDefault().asyncExec(new Runnable() {

					@Override
					public void run() {
						FolderTreeComponent.this.p2Network.setText("Network");
						FolderTreeComponent.this.p6ShareDevices.setText("Share Devices");
					}

				});

				this.networkScanFinished = true;
			}

		} catch (final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	public void updateStyleView() {

		try {

			this.tree.setBackground(FFStyleParams.getInstance().getExplorerBackgroundColor());
			this.tree.setForeground(FFStyleParams.getInstance().getExplorerForegroundColor());
			this.coolBar.setBackground(FFStyleParams.getInstance().getStatusLinesColor());
			
			tree.layout();

		} catch (final Exception err) {

		}

	}
	
	/**
	 * Rebuilds the category branch from every stored category. Roots are the categories whose
	 * parent id is 0, and children are added recursively under them.
	 */
	public void addCategories(final TreeItem tree) {
		
		try {
			
			disposeTreeItemSubs(tree.getItems());
			
			final List categories = LestEntityDb.getInstance().getAllEntities(LestCategory.class);
			
			final List roots = getCategoriesForParent(categories, 0);
			
			for(final Object lcObj: roots) {
				final LestCategory lc = (LestCategory)lcObj;
				final TreeItem trtRootCat = new TreeItem(tree, SWT.NONE);
				trtRootCat.setText(lc.getName());
				trtRootCat.setData(lc);
				final Image img = new Image(getDisplay(), getClass()
						.getResourceAsStream(LestImageHelper.getInstance().IMAGE_CATEGORIES));
				trtRootCat.setImage(img);
				// This replaces the category set just above. The LestTreeItemData is what
				// addCategory, removeCategory and renameCategory cast the item data to.
				trtRootCat.setData(new LestTreeItemData(ETreeItemType.CATEGORIES, lc));
				addChildCategories(categories, lc, trtRootCat);
				
				trtRootCat.setExpanded(true);
				
				if(this.criteriaMap != null && this.criteriaMap.containsKey("CATEGORIES")) {
					final HashMap<String, Object> catMap = this.criteriaMap.get("CATEGORIES");
					if(catMap.containsKey(lc.toString())) {
						changeCheckIcon(trtRootCat, true);
					}
				}
			}
			
		} catch(final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	/**
	 * Recursion goes as deep as the category hierarchy. Parent ids must form a tree, or this never
	 * ends.
	 */
	private void addChildCategories(final List categories, LestCategory lc, final TreeItem ti) {
		
		try {
			
			final List roots = getCategoriesForParent(categories, lc.getId());
			
			for(final Object lcObj: roots) {
				final LestCategory lcCat = (LestCategory)lcObj;
				final TreeItem trtRootCat = new TreeItem(ti, SWT.NONE);
				trtRootCat.setText(lcCat.getName());
				trtRootCat.setData(lcCat);
				final Image img = new Image(getDisplay(), getClass()
						.getResourceAsStream(LestImageHelper.getInstance().IMAGE_CATEGORIES));
				trtRootCat.setImage(img);
				trtRootCat.setData(new LestTreeItemData(ETreeItemType.CATEGORIES, lcCat));
				addChildCategories(categories, lcCat, trtRootCat);
				
				trtRootCat.setExpanded(true);
				
				if(this.criteriaMap != null && this.criteriaMap.containsKey("CATEGORIES")) {
					final HashMap<String, Object> catMap = this.criteriaMap.get("CATEGORIES");
					if(catMap.containsKey(lcCat.toString())) {
						changeCheckIcon(trtRootCat, true);
					}
				}
			}
			
		} catch(final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	/**
	 * Linear scan that keeps list order. If an exception occurs, the children collected so far are
	 * returned.
	 */
	private List getCategoriesForParent(final List categories, final long parentId) {
		
		final List childCategries = new ArrayList();
		
		try {
			
			for(final Object lcObj: categories) {
				final LestCategory lc = (LestCategory)lcObj;
				if(lc.getParentId() == parentId) {
					childCategries.add(lc);
				}
			}
			
			return childCategries;
			
		} catch(final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
		return childCategries;
		
	}
	
	/**
	 * Lists the union of the configured tag list and the tagMap values, sorted. A tag present in
	 * both appears twice. tagMap must be set before this runs; otherwise the exception is logged
	 * after the old items are already gone.
	 */
	public void addTags(final TreeItem tree) {
		
		try {
			
			disposeTreeItemSubs(tree.getItems());
			
			tree.removeAll();
			
			final List<String> tagls = new ArrayList<String>();
			tagls.addAll(FileFreakConfigurer.getInstance().tagList);
			tagls.addAll(this.tagMap.values());
			
			Collections.sort(tagls);
			
			for(final String tag: tagls) {
				final TreeItem trtRootCat = new TreeItem(tree, SWT.NONE);
				trtRootCat.setText(tag);
				final Image img = new Image(getDisplay(), getClass()
						.getResourceAsStream(LestImageHelper.getInstance().IMAGE_TAGS));
				trtRootCat.setImage(img);
				trtRootCat.setData(new LestTreeItemData(ETreeItemType.TAG, tag));
				trtRootCat.setExpanded(true);
				
				if(criteriaMap != null && criteriaMap.containsKey("TAG")) {
					HashMap<String, Object> catMap = criteriaMap.get("TAG");
					if(catMap.containsKey(tag)) {
						changeCheckIcon(trtRootCat, true);
					}
				}
			}
			
		} catch(final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}

	/**
	 * The scan is stopped first; the label reset is then queued for the UI thread.
	 */
	public void stopNetworkScan() {

		LestNetworkUtil.getInstance().stopNetworkScan();

		try {
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					FolderTreeComponent.this.p2Network.setText("Network");
				}

			});
		} catch (final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}
	
	/**
	 * Acts only on the first selected item, whose data must be a LestTreeItemData. A category node
	 * gets a new child category. A tags node adds a non-empty name to the configured list only if
	 * the list does not already contain it.
	 */
	public void addCategory() {
		
		final TreeItem[] selectedItems = this.tree.getSelection();
		
		if(selectedItems.length > 0) {
			
			final TreeItem selItem = selectedItems[0];
			
			final LestTreeItemData ltid = (LestTreeItemData)selItem.getData();
			
			if(ltid.itemType == ETreeItemType.CATEGORIES) {
			
				final LestCategory lc = (LestCategory)ltid.itemData;
				
				final FileActionNewFolderDialog fan = new FileActionNewFolderDialog(getShell(),
						SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION, "", "Add Category under " + lc.getName());
				
				final int res = (int)fan.open();
				if(res == SWT.OK) {
					
					final String name = fan.folderName;
					
					if (!"".equals(name)) {
						final LestCategory lcNew = new LestCategory();
						lcNew.setParentId(lc.getId());
						lcNew.setName(name);
						LestEntityDb.getInstance().insertEntity(lcNew);
						// After insertion, the whole category branch is rebuilt, so the new node
						// appears at its place in the hierarchy.
						addCategories(this.p6Categories);
					}
					
				}
				
			} else if(ltid.itemType == ETreeItemType.TAGS) {
				
				final FileActionNewFolderDialog fan = new FileActionNewFolderDialog(getShell(),
						SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION, "", "Add tag");
				
				final int res = (int)fan.open();
				if(res == SWT.OK) {
					
					final String name = fan.folderName;
					
					if (!"".equals(name) && !FileFreakConfigurer.getInstance().tagList.contains(name)) {
					
						FileFreakConfigurer.getInstance().tagList.add(name);
						
						this.addTags(this.p6Tags);
						
					}
					
				}
				
				
			}
			
		}
		
	}
	
	public void removeCategory() {
		
		final TreeItem[] selectedItems = this.tree.getSelection();
		
		if(selectedItems.length > 0) {
			
			final TreeItem selItem = selectedItems[0];
			
			final LestTreeItemData ltid = (LestTreeItemData)selItem.getData();
			
			if(ltid.itemType == ETreeItemType.CATEGORIES) {
				
				final LestCategory lc = (LestCategory)ltid.itemData;
				
				final FileActionConfirmSingleDialog facsid = new FileActionConfirmSingleDialog(getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION, "Delete category " + lc.getName(), null, EFileAction.ACTION_DELETE);
				
				final int res = (int)facsid.open();
				if(res == SWT.OK) {
					
					// File references are cleared while the category still exists; only then is
					// the entity deleted. Child categories are left in place.
					removeCategory(lc.getId(), lc.getName());
					
					LestEntityDb.getInstance().deleteEntity(lc);
					
					this.addCategories(this.p6Categories);
					
				}
				
			} else if(ltid.itemType == ETreeItemType.TAG) {
			
				final String tag = ltid.itemData.toString();
				
				final FileActionConfirmSingleDialog facsid = new FileActionConfirmSingleDialog(getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION, "Delete tag " + tag, null, EFileAction.ACTION_DELETE);
				
				final int res = (int)facsid.open();
				
				if(res == SWT.OK) {
					
					// The tag is removed from the files first. Then it is removed from the
					// configured list, but only if it is there; tags that come only from tagMap
					// stay out of that list.
					removeTag(tag);
					
					if(FileFreakConfigurer.getInstance().tagList.contains(tag)) {
						FileFreakConfigurer.getInstance().tagList.remove(tag);
					}
					
					this.addTags(this.p6Tags);
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Every file whose "tags" criterion equals the tag is rewritten without it. Any failure is
	 * ignored, so some files may keep the tag.
	 */
	private void removeTag(final String tag) {
		
		try {
			
			final LestCriteria lcTag = new LestCriteria();
			final int type = LestCriteria.TYPE_SINGLE;
			lcTag.addCriteriaItem("tags", tag, LestCriteria.OPERATION_EQUAL, type);
			final List<LestFileAdapterFull> fileListTag = LestEntityDb.getInstance()
					.getEntities(lcTag, LestFileAdapterFull.class);
			
			for(final LestFileAdapterFull lfaf: fileListTag) {
				
				lfaf.removeTag(tag);
				
				LestEntityDb.getInstance().updateEntity(lfaf);
				
			}
			
		} catch(final Exception e) {
			
		}
		
	}
	
	/**
	 * Files are matched by category name, but removal is by id. A file is written back only when
	 * removeCategory reports a change.
	 */
	private void removeCategory(final long catId, final String cat) {
		
		try {
			
			final LestCriteria lcTag = new LestCriteria();
			final int type = LestCriteria.TYPE_SINGLE;
			lcTag.addCriteriaItem("categories", cat, LestCriteria.OPERATION_EQUAL, type);
			final List<LestFileAdapterFull> fileListCat = LestEntityDb.getInstance()
					.getEntities(lcTag, LestFileAdapterFull.class);
			
			for(final LestFileAdapterFull lfaf: fileListCat) {
				
				if(lfaf.removeCategory(catId)) {
					
					LestEntityDb.getInstance().updateEntity(lfaf);
					
				}
				
			}
			
		} catch(final Exception e) {
			
		}
		
	}
	
	/**
	 * A category rename keeps its id, so file links that use the id still hold. A tag is renamed
	 * only if it is in the configured list. The new name is appended, and addTags re-sorts it
	 * anyway.
	 */
	public void renameCategory() {
		
		final TreeItem[] selectedItems = this.tree.getSelection();
		
		if(selectedItems.length > 0) {
			
			final TreeItem selItem = selectedItems[0];
			
			final LestTreeItemData ltid = (LestTreeItemData)selItem.getData();
			
			if(ltid.itemType == ETreeItemType.CATEGORIES) {
			
				final LestCategory lc = (LestCategory)ltid.itemData;
				
				final FileActionNewFolderDialog fan = new FileActionNewFolderDialog(getShell(),
						SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION, lc.getName(), "Rename category" + lc.getName());
				
				final int res = (int)fan.open();
				if(res == SWT.OK) {
					
					final String name = fan.folderName;
					
					if (!"".equals(name)) {
						lc.setName(name);
						LestEntityDb.getInstance().updateEntity(lc);
						addCategories(this.p6Categories);
					}
					
				}
				
			} else if(ltid.itemType == ETreeItemType.TAG) {
				
				final String tag = ltid.itemData.toString();
				
				final FileActionNewFolderDialog fan = new FileActionNewFolderDialog(getShell(),
						SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION, tag, "Rename tag" + tag);
				
				final int res = (int)fan.open();
				if(res == SWT.OK) {
					
					final String name = fan.folderName;
					
					if (name != null && !"".equals(name) && FileFreakConfigurer.getInstance().tagList.contains(tag)) {
					
						FileFreakConfigurer.getInstance().tagList.remove(tag);
						FileFreakConfigurer.getInstance().tagList.add(name);
						
						this.addTags(this.p6Tags);
						
					}
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Both branches read the parent item, so the double-clicked item must not be top-level; for a
	 * top-level item getParentItem gives null and the access below throws. Under LIBRARIES the
	 * shared category or tag branch is rebuilt instead of listing entries locally.
	 */
	private void handleDoubleClick(final TreeItem selItem) {

		final LestTreeItemData ltid = (LestTreeItemData) selItem.getData();

		if (ltid != null) {

			if (ltid.itemType == ETreeItemType.CATEGORIES_ROOT) {

				final TreeItem parentCat = selItem.getParentItem();

				final LestTreeItemData dataParentCat = (LestTreeItemData) parentCat.getData();

				if (dataParentCat.itemType != ETreeItemType.LIBRARIES) {

					getMetaData();

					// Old children are disposed before the entries from getCatMap are added, so
					// repeated double-clicks do not stack duplicates.
					this.disposeTreeItemSubs(selItem.getItems());

					final HashMap<String, LestCategory> catMap2 = getCatMap(parentCat);

					for (final LestCategory cat : catMap2.values()) {
						final TreeItem catNode = new TreeItem(selItem, SWT.NONE);
						catNode.setText(cat.getName());
						catNode.setData(new LestTreeItemData(ETreeItemType.CATEGORIES_TYPE, cat));
						final Image img = new Image(getDisplay(), getClass()
								.getResourceAsStream(LestImageHelper.getInstance().IMAGE_CATEGORIES));
						catNode.setImage(img);
					}

				} else {
					
					this.addCategories(this.p6Categories);
					
				}

			} else if (ltid.itemType == ETreeItemType.TAGS) {

				final TreeItem parentCat = selItem.getParentItem();

				final LestTreeItemData dataParentCat = (LestTreeItemData) parentCat.getData();

				if (dataParentCat.itemType != ETreeItemType.LIBRARIES) {

					getMetaData();

					// Tag nodes here take their text from the values of tagMap2, in the map's
					// iteration order; unlike addTags, they are not sorted.
					this.disposeTreeItemSubs(selItem.getItems());

					final HashMap<String, String> tagMap2 = getTagMap(parentCat);
					getCatMap(parentCat);

					for (final String tag : tagMap2.values()) {
						
						final TreeItem tagNode = new TreeItem(selItem, SWT.NONE);
						tagNode.setText(tag);
						tagNode.setData(new LestTreeItemData(ETreeItemType.TAG, tag));
						final Image img = new Image(getDisplay(), getClass()
								.getResourceAsStream(LestImageHelper.getInstance().IMAGE_TAGS));
						tagNode.setImage(img);
						
					}

				} else {
					
					this.getMetaData();
					
					addTags(this.p6Tags);
					
				}

			}

		}

	}

}
