package com.calnovia.filefreak.component;

import com.google.gson.Gson;
import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.VirtualDesktopHolder;
import com.calnovia.filefreak.VirtualDesktopItem;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.dialog.FileActionNewFolderDialog;
import com.calnovia.filefreak.dialog.FileActionProgressDialog;
import com.calnovia.filefreak.dialog.VDesktopRestoreDialog;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.CompressConfig;
import com.calnovia.filefreak.utils.ECompressionType;
import com.calnovia.filefreak.utils.ILestNetObserver;
import com.calnovia.filefreak.utils.LestHostData;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.vdesktop.LestDragFigure;
import com.calnovia.filefreak.vdesktop.LestRootFigure;
import com.calnovia.filefreak.vdesktop.NewVDeskDialog;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Tree panel with network hosts, virtual desktops and share devices, fed by network-observer
 * callbacks. It also creates, backs up, restores, imports and exports virtual desktops.
 */
public class FolderTreeComponent extends Composite implements IUpdateInterface,
		ILestNetObserver {

	private final Tree tree;

	// Tree root folders
	private TreeItem p2Network;
	private TreeItem p4VirtualDesktop;
	private TreeItem p6ShareDevices;

	@Override
	public void showFilterRowAction() {

	}

	@Override
	public Object getItemForLocation(int x, int y, boolean calculateOffset) {
		LestFileAdapter lfa = null;
		try {
			Point pt = new Point(x, y);
			if (calculateOffset) {
				// With calculateOffset, x and y are taken as display coordinates and mapped into
				// the tree's own coordinates before the hit test.
				pt = Display.getDefault().map(null, tree, x, y);
			}
			TreeItem item = tree.getItem(pt);
			if (item == null) {
				return lfa;
			}
			LestTreeItemData ido = (LestTreeItemData) item.getData();
			// File-like entries return their LestFileAdapter; every other type returns the
			// LestTreeItemData itself. An empty spot or any exception gives null.
			if (ido.itemType == ETreeItemType.FOLDER
					|| ido.itemType == ETreeItemType.DRIVE
					|| ido.itemType == ETreeItemType.WINDOWS_HOME
					|| ido.itemType == ETreeItemType.WINDOWS_DESKTOP
					|| ido.itemType == ETreeItemType.WINDOWS_DOWNLOADS
					|| ido.itemType == ETreeItemType.WINDOWS_DOCUMENTS) {
				lfa = (LestFileAdapter) ido.itemData;
				return lfa;
			} else {
				return ido;
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			return lfa;
		}
	}

	@Override
	public void showRenamePopup(boolean embedded) {
		try {
			TreeItem[] selItems = tree.getSelection();
			if (selItems.length > 0) {
				// Only the first selected item is renamed, and its itemData must be a
				// LestFileAdapter, or the cast throws and is logged.
				LestTreeItemData ido = (LestTreeItemData) selItems[0]
						.getData();
				LestFileAdapter selectedObject = (LestFileAdapter) ido.itemData;
				String newName = FileActionCoordinator.getInstance()
						.completeRenameAction(selectedObject, this);
				newName.equals("");
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	@Override
	public void switchFocus() {
		tree.setFocus();
		
	}

	@Override
	public List<LestFileAdapter> getAllObjects() {
		
		return null;
	}

	@Override
	public void hostFound(LestHostData hostData) {
		try {
			synchronized (this) {

				// SWT widgets may only be touched on the UI thread, so the rebuild is posted with
				// asyncExec. The synchronized block covers only the posting, not the later
				// rebuild.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						HashMap<String, LestHostData> hostMap = new HashMap<String, LestHostData>();
						TreeItem[] items = p2Network.getItems();
						for (TreeItem item : items) {
							LestTreeItemData ltid = (LestTreeItemData) item
									.getData();
							LestHostData lhd = (LestHostData) ltid.itemData;
							hostMap.put(lhd.hostName.trim().toUpperCase(), lhd);
						}
						// Hosts are matched on the trimmed, upper-cased name, so " pc1" and "PC1"
						// count as one host. A duplicate leaves the tree untouched; a new host
						// causes every child to be disposed and the sorted list rebuilt.
						if (!hostMap.containsKey(hostData.hostName.trim()
								.toUpperCase())) {

							disposeTreeItemSubs(items);
							List<LestHostData> hostList = new ArrayList<>(
									hostMap.values());
							hostList.add(hostData);
							Collections.sort(hostList,
									new Comparator<LestHostData>() {
										@Override
										public int compare(LestHostData o1,
												LestHostData o2) {
											return o1.toString().compareTo(
													o2.toString());
										}

									});
							for (LestHostData hd : hostList) {
								TreeItem ti = new TreeItem(p2Network, SWT.NONE);
								ti.setText(hd.hostName);
								ti.setData(new LestTreeItemData(
										ETreeItemType.NETWORK_HOST, hd));
								ti.setImage(new org.eclipse.swt.graphics.Image(
										Display.getDefault(), this.getClass()
												.getResourceAsStream(
														LestImageHelper
																.getInstance().IMAGE_DISK_GROUP)));
							}
						}
					}
				});

			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	@Override
	public void removeHost(LestHostData hostData) {
		try {
			synchronized (this) {

				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						HashMap<String, LestHostData> hostMap = new HashMap<String, LestHostData>();
						TreeItem[] items = p2Network.getItems();
						for (TreeItem item : items) {
							LestTreeItemData ltid = (LestTreeItemData) item
									.getData();
							LestHostData lhd = (LestHostData) ltid.itemData;
							// Matching is on the trimmed name, ignoring case. The map keeps the
							// untrimmed name as its key, and the children are rebuilt even when no
							// host matched.
							if (!hostData.hostName.trim().equalsIgnoreCase(
									lhd.hostName.trim())) {
								hostMap.put(lhd.hostName, lhd);
							}
						}
						disposeTreeItemSubs(items);
						List<LestHostData> hostList = new ArrayList<>(
								hostMap.values());

						Collections.sort(hostList,
								new Comparator<LestHostData>() {
									@Override
									public int compare(LestHostData o1,
											LestHostData o2) {
										return o1.toString().compareTo(
												o2.toString());
									}

								});
						for (LestHostData hd : hostList) {
							TreeItem ti = new TreeItem(p2Network, SWT.NONE);
							ti.setText(hd.hostName);
							ti.setData(new LestTreeItemData(
									ETreeItemType.NETWORK_HOST, hd));
							ti.setImage(new org.eclipse.swt.graphics.Image(
									Display.getDefault(), this.getClass()
											.getResourceAsStream(
													LestImageHelper
															.getInstance().IMAGE_DISK_GROUP)));
						}

					}
				});

			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	@Override
	public void deviceFound(LestHostData hostData) {
		try {
			synchronized (this) {

				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						HashMap<String, LestHostData> hostMap = new HashMap<String, LestHostData>();
						TreeItem[] items = p6ShareDevices.getItems();
						for (TreeItem item : items) {
							LestTreeItemData ltid = (LestTreeItemData) item
									.getData();
							LestHostData lhd = (LestHostData) ltid.itemData;
							hostMap.put(lhd.hostName.trim().toUpperCase(), lhd);
						}
						if (!hostMap.containsKey(hostData.hostName.trim()
								.toUpperCase())) {

							disposeTreeItemSubs(items);
							List<LestHostData> hostList = new ArrayList<>(
									hostMap.values());
							hostList.add(hostData);
							Collections.sort(hostList,
									new Comparator<LestHostData>() {
										@Override
										public int compare(LestHostData o1,
												LestHostData o2) {
											return o1.toString().compareTo(
													o2.toString());
										}

									});
							for (LestHostData hd : hostList) {
								TreeItem ti = new TreeItem(p6ShareDevices,
										SWT.NONE);
								String text = hd.hostName;
								if (hd.shareName != null) {
									text = hd.hostAddressString + " ["
											+ hd.shareName + "]";
								} else {
									if (!hd.hostName
											.equals(hd.hostAddressString))
										text = hd.hostAddressString + " ["
												+ hd.hostName + "]";
								}
								ti.setText(text);
								ti.setData(new LestTreeItemData(
										ETreeItemType.SHARE_DEVICES_ITEM, hd));
								ti.setImage(new org.eclipse.swt.graphics.Image(
										Display.getDefault(), this.getClass()
												.getResourceAsStream(
														LestImageHelper
																.getInstance().IMAGE_ANDROID)));
							}
						}
					}
				});

			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	@Override
	public void removeDevice(LestHostData hostData) {
		try {
			synchronized (this) {

				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						HashMap<String, LestHostData> hostMap = new HashMap<String, LestHostData>();
						TreeItem[] items = p6ShareDevices.getItems();
						for (TreeItem item : items) {
							LestTreeItemData ltid = (LestTreeItemData) item
									.getData();
							LestHostData lhd = (LestHostData) ltid.itemData;
							if (!hostData.hostName.trim().equalsIgnoreCase(
									lhd.hostName.trim()))
								hostMap.put(lhd.hostName, lhd);
						}
						disposeTreeItemSubs(items);
						List<LestHostData> hostList = new ArrayList<>(
								hostMap.values());

						Collections.sort(hostList,
								new Comparator<LestHostData>() {
									@Override
									public int compare(LestHostData o1,
											LestHostData o2) {
										return o1.toString().compareTo(
												o2.toString());
									}

								});
						// Rebuilt entries show only hostName and the disk-group image, whatever
						// the label and image were when the device was added.
						for (LestHostData hd : hostList) {
							TreeItem ti = new TreeItem(p6ShareDevices,
									SWT.NONE);
							ti.setText(hd.hostName);
							ti.setData(new LestTreeItemData(
									ETreeItemType.SHARE_DEVICES_ITEM, hd));
							ti.setImage(new org.eclipse.swt.graphics.Image(
									Display.getDefault(), this.getClass()
											.getResourceAsStream(
													LestImageHelper
															.getInstance().IMAGE_DISK_GROUP)));
						}
					}
				});

			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	@Override
	public void newVirtualDesktop() {
		try {
			NewVDeskDialog vdeskDialog = new NewVDeskDialog(this.getShell(),
					SWT.NONE);
			int cmd = (int) vdeskDialog.open();
			if (cmd == 32) {
				String vdeskName = vdeskDialog.vdeskName;
				Color backColor = vdeskDialog.backgroundColor;
				Color backColor2 = vdeskDialog.backgroundColor2;
				Color foreColor = vdeskDialog.foregroundColor;
				String wallpaperPath = vdeskDialog.wallpaperPath;
				int sizeX = vdeskDialog.sizeX;
				int sizeY = vdeskDialog.sizeY;
				boolean enableResize = vdeskDialog.enableIconResize;
				boolean allignGrid = vdeskDialog.allignIconToGrid;
				LestRootFigure lrf = new LestRootFigure();
				lrf.setBackgroundColorRGB(new int[] { backColor.getRed(),
						backColor.getGreen(), backColor.getBlue() });
				lrf.setBackgroundColorRGB2(new int[] { backColor2.getRed(),
						backColor2.getGreen(), backColor2.getBlue() });
				lrf.setForegroundColorRGB(new int[] { foreColor.getRed(),
						foreColor.getGreen(), foreColor.getBlue() });
				lrf.setWallpaperPath(wallpaperPath, vdeskName);
				lrf.iconHeigh = sizeY;
				lrf.iconWidth = sizeX;
				lrf.allignIconToGrid = allignGrid;
				lrf.enableIconResize = enableResize;
				lrf.gradientBackColor = vdeskDialog.gradientBackColor;
				lrf.showGrid = vdeskDialog.showGrid;
				HashMap<String, LestRootFigure> vdeskMap = FileFreakConfigurer
						.getInstance().componentVDeskMap;
				// put replaces any desktop already stored under this name. The tree item carries
				// no data, so its text is the link back to the map key.
				vdeskMap.put(vdeskName, lrf);

				/*
				 * update the tree
				 */
				TreeItem vdDefault = new TreeItem(p4VirtualDesktop, SWT.NONE);
				vdDefault.setText(vdeskName);
				vdDefault.setData(new LestTreeItemData(
						ETreeItemType.VIRTUAL_DESKTOP_INSTANCE, null));
				vdDefault
						.setImage(new org.eclipse.swt.graphics.Image(
								this.getDisplay(), this.getClass()
										.getResourceAsStream(
												LestImageHelper.getInstance().IMAGE_VIRTUAL_DESKTOP)));
				
				/*
				 * save
				 */
				FileFreakConfigurer.getInstance().saveVirtualDesktopObject();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	public void backupVirtualDesktop() {
		try {
			FileActionNewFolderDialog fan = new FileActionNewFolderDialog(
					this.getShell(), 292, "",
					"Enter backup name");
			int cmd = (int) fan.open();
			if (cmd == 32) {
				String appFolder = FileFreakConfigurer.getInstance()
						.getNativeSupport().getApplicationFolder();
				checkDirectory(appFolder + "/LestVDesktopBackup");
				String destFolder = appFolder + "/LestVDesktopBackup";
				// Only virtualDesktop.json is archived. A name "daily" gives "daily_<millis>.zip",
				// which is unique per millisecond.
				String destFolderZip = appFolder + "/LestVDesktopBackup/"
						+ fan.folderName + "_"
						+ Calendar.getInstance().getTimeInMillis() + ".zip";
				String[] compressionList = new String[1];
				compressionList[0] = appFolder + "/virtualDesktop.json";
				CompressConfig compressConfig = new CompressConfig();
				compressConfig.compressionType = ECompressionType.ZIP;
				compressConfig.destinationPath = destFolderZip;
				// The watch-service flag is switched off before compression starts and is not
				// switched back on in this method.
				FileFreakConfigurer.getInstance().setWatchServiceFlag(false);
				FileActionProgressDialog fapd = new FileActionProgressDialog(
						this.getShell(), 292,
						compressionList, destFolder, true, null,
						EFileAction.ACTION_COMPRESS);
				fapd.compressConfig = compressConfig;
				fapd.open();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	private void checkDirectory(String pathString) {
		try {
			Path path = Paths.get(pathString);
			if (!Files.exists(path) || !Files.isDirectory(path)) {
				// Only the last path level is created. Failures are logged, not thrown, so the
				// backup carries on either way.
				Files.createDirectory(path);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	public void restoreVirtualDesktop() {
		try {
			VDesktopRestoreDialog restoreDialog = new VDesktopRestoreDialog(
					this.getShell(), SWT.NONE);
			restoreDialog.open();
			// The order matters: the stored desktops are re-read, the map is replaced and filled
			// by initVDesk, and only then is the tree rebuilt from it. This runs whatever the
			// dialog returned.
			FileFreakConfigurer.getInstance().readVirtualDesktop();
			FileFreakConfigurer.getInstance().componentVDeskMap = new HashMap<String, LestRootFigure>();
			FileFreakConfigurer.getInstance().initVDesk();
			disposeTreeItemSubs(p4VirtualDesktop.getItems());
			addVDeskTreeItems(p4VirtualDesktop);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	public void importVirtualDesktop() {
		try {
			FileDialog dialog = new FileDialog(this.getShell(), SWT.OPEN);
			dialog.setFilterExtensions(new String[] { "*.json" });
			String fileVdesk = dialog.open();
			if (fileVdesk != null && Files.exists(new File(fileVdesk).toPath())) {
				Path filePath = Paths.get(fileVdesk);
				String content = Files.readString(filePath);
				Gson gson = new Gson();
				VirtualDesktopHolder vdh = gson.fromJson(content,
						VirtualDesktopHolder.class);
				LestRootFigure lrf = getCalnoviaLestRootFigure(vdh);
				// The imported desktop is renamed so it cannot replace an existing map entry with
				// the same name.
				String newName = getVDeskName(lrf.vdeskName);
				lrf.vdeskName = newName;
				HashMap<String, LestRootFigure> vdeskMap = FileFreakConfigurer
						.getInstance().componentVDeskMap;
				vdeskMap.put(newName, lrf);

				/*
				 * update the tree
				 */
				TreeItem vdDefault = new TreeItem(p4VirtualDesktop, SWT.NONE);
				vdDefault.setText(newName);
				vdDefault.setData(new LestTreeItemData(
						ETreeItemType.VIRTUAL_DESKTOP_INSTANCE, null));
				vdDefault
						.setImage(new org.eclipse.swt.graphics.Image(
								this.getDisplay(), this.getClass()
										.getResourceAsStream(
												LestImageHelper.getInstance().IMAGE_VIRTUAL_DESKTOP)));
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	private String getVDeskName(String initVdesk) {
		String result = initVdesk + "_"
				+ Calendar.getInstance().getTimeInMillis();
		// A free name is returned unchanged.
		if (!FileFreakConfigurer.getInstance().componentVDeskMap
				.containsKey(initVdesk)) {
			result = initVdesk;
		} else {
			// Tries name_1 through name_19 and takes the first free one. For example, if "Work"
			// and "Work_1" are taken, the result is "Work_2". If all nineteen are taken, the
			// name_<millis> value set above is kept.
			for (int i = 1; i < 20; i++) {
				String nvdesk = initVdesk + "_" + i;
				if (!FileFreakConfigurer.getInstance().componentVDeskMap
						.containsKey(nvdesk)) {
					result = nvdesk;
					break;
				}
			}
		}
		return result;
	}
	
	public void exportVirtualDesktop(String vdeskNameReq) {
		try {
			HashMap<String, LestRootFigure> vdeskMap = FileFreakConfigurer
					.getInstance().componentVDeskMap;
			if (vdeskMap.containsKey(vdeskNameReq)) {
				LestRootFigure lrf = vdeskMap.get(vdeskNameReq);
				DirectoryDialog dialog = new DirectoryDialog(this.getShell());
				String folder = dialog.open();
				// Nothing is written when the name is unknown or the directory dialog is
				// cancelled. The file is named "<name>_<millis>.json".
				if (folder != null && Files.exists(new File(folder).toPath())) {
					VirtualDesktopHolder vdh = getVirtualDesktopHolder(lrf);
					Gson gson = new Gson();
					String lrfStr = gson.toJson(vdh);
					String fileStr = folder + "/" + vdeskNameReq + "_"
							+ Calendar.getInstance().getTimeInMillis() + ".json";
					PrintWriter out = new PrintWriter(fileStr);
					out.println(lrfStr);
					out.close();
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}

	private VirtualDesktopHolder getVirtualDesktopHolder(LestRootFigure lrf) {
		VirtualDesktopHolder vdh = new VirtualDesktopHolder();
		vdh.backgroundColor = lrf.getBackgroundColorRGB();
		vdh.backgroundColor2 = lrf.getBackgroundColorRGB2();
		vdh.foregroundColor = lrf.getForegroundColorRGB();
		vdh.backgroundPath = lrf.getWallpaperPath();
		vdh.iconSizeX = lrf.iconWidth;
		vdh.iconSizeY = lrf.iconHeigh;
		vdh.allignIconToGrid = lrf.allignIconToGrid;
		vdh.enableIconResize = lrf.enableIconResize;
		vdh.gradientBackground = lrf.gradientBackColor;
		vdh.showGrid = lrf.showGrid;
		vdh.vdeskName = lrf.vdeskName;
		List<Figure> items = lrf.getChildren();
		for (Figure item : items) {
			// Every child of the root figure must be a LestDragFigure; any other child throws, and
			// the calling export logs the error.
			LestDragFigure ldf = (LestDragFigure) item;
			VirtualDesktopItem vdi = new VirtualDesktopItem();
			// Position and size are copied from the current bounds, so the export records the
			// layout as it is on screen.
			vdi.x = ldf.getBounds().x;
			vdi.y = ldf.getBounds().y;
			vdi.width = ldf.getBounds().width;
			vdi.height = ldf.getBounds().height;
			vdi.path = ldf.lfa.getPath();
			vdi.noteUrl = ldf.noteUrl;
			vdi.showPreview = ldf.showPreview;
			vdi.type = ldf.figureType;
			vdi.backgroundColor = ldf.getBackgroundColorRGB();
			vdi.textColor = ldf.getTextColorRGB();
			vdh.desktopItems.add(vdi);
		}
		return vdh;
	}

}
