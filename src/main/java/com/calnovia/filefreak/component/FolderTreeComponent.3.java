package com.calnovia.filefreak.component;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.ILestNetObserver;
import com.calnovia.filefreak.utils.LestDragAndDropSupport;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.vdesktop.LestRootFigure;
import com.calnovia.filefreak.vdesktop.NewVDeskDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.swing.filechooser.FileSystemView;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * tree component
 *
 */
public class FolderTreeComponent extends Composite implements IUpdateInterface, ILestNetObserver {
	private final FolderTreeComponent instance;
	private final Tree tree;
	private TreeItem p4VirtualDesktop;
	
	private void addVDeskTreeItems(final TreeItem vdParent){
		try {
			// The map is loaded only when empty, and the size is checked again after loading
			// because the load can still leave it empty.
			if (FileFreakConfigurer.getInstance().componentVDeskMap.size() == 0) {
				FileFreakConfigurer.getInstance().initVDesk();
			}
			// read all virtual desks from configurer data object
			if (FileFreakConfigurer.getInstance().componentVDeskMap.size() != 0) {
				final Set<String> keySet = FileFreakConfigurer.getInstance().componentVDeskMap.keySet();
				final List<String> keyList = new ArrayList<String>(keySet);
				// HashMap keys have no stable order, so sorting keeps the desks listed
				// alphabetically.
				Collections.sort(keyList);
				for (final String key : keyList) {
					final TreeItem vdDefault = new TreeItem(this.p4VirtualDesktop, SWT.NONE);
					vdDefault.setText(key);
					vdDefault.setData(new LestTreeItemData(ETreeItemType.VIRTUAL_DESKTOP_INSTANCE, null));
					vdDefault.setImage(new Image(this.getDisplay(), this.getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_VIRTUAL_DESKTOP)));
				}
			} else {
				// no virtual desk configs found, set default virtual desk
				final String vdeskName = "Default VD";
				final TreeItem vdDefault = new TreeItem(this.p4VirtualDesktop, SWT.NONE);
				vdDefault.setText(vdeskName);
				vdDefault.setData(new LestTreeItemData(ETreeItemType.VIRTUAL_DESKTOP_INSTANCE, null));
				vdDefault.setImage(new Image(this.getDisplay(), this.getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_VIRTUAL_DESKTOP)));
				// The dialog is only constructed here, never opened, so the new desk takes the
				// dialog's initial colour, wallpaper, icon size and grid settings as its defaults.
				final NewVDeskDialog vdeskDialog = new NewVDeskDialog(this.getShell(), SWT.NULL);
				final Color backColor = vdeskDialog.backgroundColor;
				final Color foreColor = vdeskDialog.foregroundColor;
				final String wallpaperPath = vdeskDialog.wallpaperPath;
				final int sizeX = vdeskDialog.sizeX;
				final int sizeY = vdeskDialog.sizeY;
				final boolean enableResize = vdeskDialog.enableIconResize;
				final boolean allignGrid = vdeskDialog.allignIconToGrid;
				final LestRootFigure lrf = new LestRootFigure();
				lrf.setBackgroundColorRGB(new int[] { backColor.getRed(), backColor.getGreen(), backColor.getBlue() });
				lrf.setForegroundColorRGB(new int[] { foreColor.getRed(), foreColor.getGreen(), foreColor.getBlue() });
				lrf.setWallpaperPath(wallpaperPath, vdeskName);
				lrf.iconHeigh = sizeY;
				lrf.iconWidth = sizeX;
				lrf.allignIconToGrid = allignGrid;
				lrf.enableIconResize = enableResize;
				final HashMap<String, LestRootFigure> vdeskMap = FileFreakConfigurer.getInstance().componentVDeskMap;
				// Storing the default desk in the shared map means the next call sees a non-empty
				// map and lists it instead of creating another default.
				vdeskMap.put(vdeskName, lrf);
			}
		} catch (final Exception err) {
			// A failure is only logged, so the tree may be left with some desks added and others
			// missing.
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * The name falls back from display name to type description to the raw path, and is empty only
	 * if an exception occurs.
	 */
	private String getDiskName(final LestFileAdapter lfa){
		String diskName = "";
		try {
			final File f = new File(lfa.getPath());
			final String s1 =FileSystemView.getFileSystemView().getSystemDisplayName(f); 
			final String s2 =FileSystemView.getFileSystemView().getSystemTypeDescription(f);
			if(s1 != null && !s1.equals("")){
				diskName = s1;
			} else if(s2 != null && !s2.equals("")){
				diskName = s2;
			} else {
				diskName = lfa.getPath();
			}
		} catch (final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return diskName;
	}
	
	private void setDndForTree(){
		try{
			final LestDragAndDropSupport dndSupport = new LestDragAndDropSupport(instance);
			// The tree is both drag source and drop target, copy-only for files, with one listener
			// handling both sides.
			final DragSource ds = new DragSource(this.tree, DND.DROP_COPY);
			ds.setTransfer(FileTransfer.getInstance());
			ds.addDragListener(dndSupport);
			final DropTarget dt = new DropTarget(this.tree, DND.DROP_COPY);
			dt.setTransfer(FileTransfer.getInstance());
			dt.addDropListener(dndSupport);
		}catch (final Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
}
