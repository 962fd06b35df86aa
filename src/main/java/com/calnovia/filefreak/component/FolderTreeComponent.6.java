package com.calnovia.filefreak.component;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.IPanelModeInterface;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.grid.EKeyAction;
import com.calnovia.filefreak.control.grid.EToolbarAction;
import com.calnovia.filefreak.control.grid.CalnoviaContentMenuAction;
import com.calnovia.filefreak.control.grid.CalnoviaGridUtils;
import com.calnovia.filefreak.control.grid.CalnoviaKeyListener;
import com.calnovia.filefreak.control.grid.CalnoviaUniqueGrid;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.ILestNetObserver;
import com.calnovia.filefreak.utils.LestGridConfig;
import com.calnovia.filefreak.utils.LestHostData;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.utils.LestNetworkUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Tree panel of drives, folders and network shares. Folder children are loaded one level ahead, so
 * every visible folder already holds its own child items before it is opened. Disk listings run on
 * the executor, and widget changes are posted to the UI thread with Display.asyncExec.
 */
public class FolderTreeComponent extends Composite implements IUpdateInterface, ILestNetObserver {
    
    private final Tree tree;
    private TreeItem p1Disks;
    private CalnoviaContentMenuAction contentAction;
    private final ExecutorService executor;
    private CalnoviaKeyListener keyListener;
    // paths of nodes whose children are currently being checked in the background
    private HashMap<String, String> domainInProgressMap = new HashMap<>();
    
    /**
     * Replaces the children of a network host item with that host's shared folders. The item's
     * data must be a LestTreeItemData whose itemData is a LestHostData. The share query runs
     * inside the posted Runnable, so it runs on the UI thread.
     */
    private void getGetSharedFoldersForHost(final TreeItem domain) {
        
        try {
        
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                
                LestTreeItemData ltid = (LestTreeItemData)domain.getData();
                
                LestHostData lhd = (LestHostData)ltid.itemData;
                
                final List<LestFileAdapter> sharedFolders = LestNetworkUtil.getInstance().getSharedFolderForHost(lhd.hostName);
                
                // Old children are disposed first so that expanding the host again does not
                // duplicate its shares.
                disposeTreeItemSubs(domain.getItems());
                
                for (LestFileAdapter lfa : sharedFolders) {
                    TreeItem ti = new TreeItem(domain, SWT.NONE);
                    ti.setText(lfa.getName());
                    ti.setData(new LestTreeItemData(ETreeItemType.NETWORK_HOST_SHAREFOLDER, lfa));
                    ti.setImage(LestImageHelper.getInstance().getFolderImage());
                }
                
            }
        });
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    private void setMenu(final Tree tree) {
        try {
        
        contentAction = new CalnoviaContentMenuAction(null, this);
        contentAction.setMenuForTree(tree);
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    /**
     * Must run on the UI thread, because it reads item data. Only drive and folder items are
     * handled; any other type returns here. The first expansion lists two levels. Later expansions
     * compare the node with the disk and fill in the grandchildren that are not loaded yet.
     */
    private void expandNode(final TreeItem domain) {
        try {

            LestTreeItemData itemDataObject = (LestTreeItemData)domain.getData();
            
            if (itemDataObject.itemType != ETreeItemType.FOLDER && itemDataObject.itemType != ETreeItemType.DRIVE) {
                return;
            }
            
            final LestFileAdapter lfa = (LestFileAdapter)itemDataObject.itemData;
            
            if (lfa == null) {
                return;
            }
            
            // While a background comparison for this path is pending, further expand events are
            // ignored so they do not queue duplicate work.
            if (domainInProgressMap.containsKey(lfa.getPath())) {
                return;
            }
            
            if(!lfa.isExpanded()) {
                expandTreeSubnodesNotExpanded(domain, lfa);
            }
            else if (lfa.isExpanded()) {
                
                checkNodeForUpdate(domain);
                
                TreeItem[] child = domain.getItems();
                expandTreeSubnodes(child);
            }

        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    /**
     * Lists the folder's children and their children on the executor, then posts the items. For
     * example, expanding C:\ holding A and B, where A holds A1, adds A and B, and A1 under A. A
     * and B are marked loaded, A1 is not.
     */
    private void expandTreeSubnodesNotExpanded(final TreeItem domain, final LestFileAdapter lfa) {
        
    	executor.submit(() -> {
            
        final HashMap<String, ArrayList<LestFileAdapter>> adapterMap = new HashMap<>();
        
        final ArrayList<LestFileAdapter> lfaListFirst = LestFile.getInstance().getFiles(lfa, true, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
        
        Collections.sort(lfaListFirst, CalnoviaGridUtils.getInstance().getLestFileComparator());
        
        for (LestFileAdapter lfaFirst : lfaListFirst) {
            
            // Each child gets its own listing here, so it counts as loaded. Its children are
            // marked not loaded, so opening the child later lists them.
            lfaFirst.setExpanded(true);
            
            final ArrayList<LestFileAdapter> lfaListSecond = LestFile.getInstance().getFiles(lfaFirst, true, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
            
            Collections.sort(lfaListSecond, CalnoviaGridUtils.getInstance().getLestFileComparator());
            
            if (lfaListSecond != null) {
                adapterMap.put(lfaFirst.getPath(), lfaListSecond);
                for (LestFileAdapter lfaSecond : lfaListSecond) {
                    lfaSecond.setExpanded(false);  
                }
            }
        }
        
        // From now on expandNode takes the update-check path for this folder.
        lfa.setExpanded(true);
            
        expandTreeSubnodesRefreshExpanded(domain, lfaListFirst, adapterMap);
    	});
    }
    
    /**
     * Runs on the UI thread. Adds one item per child under domain and, using data keyed by child
     * path, one item per grandchild. Existing children of domain are not removed here.
     */
    private void expandTreeSubnodesRefreshExpanded(final TreeItem domain, final ArrayList<LestFileAdapter> lfaListFirst, final HashMap<String, ArrayList<LestFileAdapter>> data) {
        
        try {
        
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                
                for (LestFileAdapter lfaFirst : lfaListFirst) {
                    
                    lfaFirst.setExpanded(true);
                    
                    final TreeItem to1 = new TreeItem(domain, SWT.NONE);
                    to1.setText(lfaFirst.getName());
                    to1.setData(new LestTreeItemData(ETreeItemType.FOLDER, lfaFirst));
                    to1.setImage(LestImageHelper.getInstance().getFolderImage());

                    final ArrayList<LestFileAdapter> lfaListSecond = data.get(lfaFirst.getPath());
                    if (lfaListSecond != null) {
                        for (LestFileAdapter lfaSecond : lfaListSecond) {

                            lfaSecond.setExpanded(false);  

                            final TreeItem to2 = new TreeItem(to1, SWT.NONE);
                            to2.setText(lfaSecond.getName());
                            to2.setData(new LestTreeItemData(ETreeItemType.FOLDER, lfaSecond));
                            to2.setImage(LestImageHelper.getInstance().getFolderImage());
                        }
                    }
                }            
                
                tree.redraw();
            }
        });
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    /**
     * Item data is read on the calling thread, since SWT allows widget access only there. Only the
     * listing runs on the executor. Children that are already loaded are skipped.
     */
    private void expandTreeSubnodes(final TreeItem[] childNodes) {
        
    	final List<LestFileAdapter> adapterList = new ArrayList<>();
        
        for (TreeItem to : childNodes) {
            final LestTreeItemData idoFirst = (LestTreeItemData)to.getData();
            final LestFileAdapter lfaFirst = (LestFileAdapter)idoFirst.itemData;
            adapterList.add(lfaFirst);
        }
        
    	final HashMap<String, ArrayList<LestFileAdapter>> adapterMap = new HashMap<>();
        
        executor.submit(() -> {
            
            for (LestFileAdapter lfaFirst : adapterList) {
            
            if (lfaFirst.isExpanded()) {
                continue;
            }
            
            final ArrayList<LestFileAdapter> lfaListSecond = LestFile.getInstance().getFiles(lfaFirst, true, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
            
            Collections.sort(lfaListSecond, CalnoviaGridUtils.getInstance().getLestFileComparator());
            
            if (lfaListSecond != null) {
                adapterMap.put(lfaFirst.getPath(), lfaListSecond);
            }
            }
            
            expandTreeSubnodesRefresh(childNodes, adapterMap);
        });
    }

    private void expandTreeSubnodesRefresh(final TreeItem[] childNodes, final HashMap<String, ArrayList<LestFileAdapter>> data) {
        
        try {
            
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                
                for (TreeItem to : childNodes) {

                    // Items can be disposed between the submit and this run, for example by a
                    // rebuild of the parent, so they are skipped.
                    if (to.isDisposed()) continue;

                    final LestTreeItemData idoFirst = (LestTreeItemData)to.getData();
                    final LestFileAdapter lfaFirst = (LestFileAdapter)idoFirst.itemData;
                    
                    if (lfaFirst.isExpanded()) {
                        lfaFirst.setExpanded(true);
                        continue;
                    }
                    
                    final ArrayList<LestFileAdapter> lfaListSecond = data.get(lfaFirst.getPath());
                    
                    Collections.sort(lfaListSecond, CalnoviaGridUtils.getInstance().getLestFileComparator());
                    
                    if (lfaListSecond != null) {
                        for (LestFileAdapter lfaSecond : lfaListSecond) {

                            lfaSecond.setExpanded(false);  

                            final TreeItem to3 = new TreeItem(to, SWT.NONE);
                            to3.setText(lfaSecond.getName());
                            to3.setData(new LestTreeItemData(ETreeItemType.FOLDER, lfaSecond));
                            to3.setImage(LestImageHelper.getInstance().getFolderImage());
                        }
                    }
                    
                    // Marks the child loaded after its grandchildren are added, so a later expand
                    // does not list it again.
                    lfaFirst.setExpanded(true);
                }
                
                tree.redraw();
            }
        });
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    @Override
    protected void checkSubclass () {
    }
    
    @Override
    public void refreshData(final boolean keepSelection, final LestFileAdapter destFolder) {

        try {
            
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                
                if (destFolder == null) {
                    return;
                }
                
                TreeItem[] items = p1Disks.getItems();
                
                for (TreeItem ti : items) {
                    
                    LestTreeItemData ido = (LestTreeItemData)ti.getData();
                            
                    LestFileAdapter lfa = (LestFileAdapter)ido.itemData;
                    
                    if (lfa == null) {
                        continue;
                    }
                    
                    // A match at drive level ends the scan. A match deeper down returns only from
                    // the recursive call, so the remaining drives are still searched.
                    if (lfa.getPath().equals(destFolder.getPath())) {
                        
                        refreshTreeItem(ti);
                        
                        return;
                    }
                    else {
                        
                        if (ti.getItemCount() > 0) {
                            refreshDataItem(ti, destFolder);
                        }
                    }
                }
            }
        });
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    /**
     * Must run on the UI thread. It descends only into items that already have children, so
     * subtrees that were never loaded are not searched.
     */
    public void refreshDataItem(final TreeItem tiParent, final LestFileAdapter destFolder) {
        
        try {
            
        TreeItem[] items = tiParent.getItems();
        
        for (TreeItem ti : items) {
                    
                    LestTreeItemData ido = (LestTreeItemData)ti.getData();
                            
                    LestFileAdapter lfa = (LestFileAdapter)ido.itemData;
                    
                    if (lfa == null) {
                        continue;
                    }
            
            if (lfa.getPath().equals(destFolder.getPath())) {
                        
                        refreshTreeItem(ti);
                        
                        return;
            }
            else {

                if (ti.getItemCount() > 0) {
                    refreshDataItem(ti, destFolder);
                }
            }
        }
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    /**
     * Discards the node's children and clears its loaded flag, so expandNode lists two levels
     * afresh. The flag must be cleared before expandNode runs. Otherwise expandNode would take the
     * update-check path over an empty node.
     */
    private synchronized void refreshTreeItem(TreeItem ti) {
        
        try {
            
        LestTreeItemData ido = (LestTreeItemData)ti.getData();
        
        LestFileAdapter lfa = (LestFileAdapter)ido.itemData;
        
        disposeTreeItemSubs(ti.getItems());
        
        lfa.setExpanded(false);
        
        expandNode(ti);
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    /**
     * Takes a snapshot of the child paths on the UI thread and starts a background comparison with
     * the disk. The path is marked in progress first; the executor task removes the mark.
     */
    private void checkNodeForUpdate(final TreeItem domain) {
        
        try {
        final LestTreeItemData idoRoot = (LestTreeItemData)domain.getData();
        final LestFileAdapter lfaRoot = (LestFileAdapter)idoRoot.itemData;
        
        if (lfaRoot == null) {
            return;
        }
        
        if (domainInProgressMap.containsKey(lfaRoot.getPath())) {
            return;
        }
        
        domainInProgressMap.put(lfaRoot.getPath(), "");
        
            final TreeItem[] items = domain.getItems();
            
            HashMap<String, String> itemMap = new HashMap<>();
            
            for (TreeItem ti : items) {
                
                LestTreeItemData ido = (LestTreeItemData)ti.getData();
                
                LestFileAdapter lfa = (LestFileAdapter)ido.itemData;
                
                if (lfa == null) {
                    continue;
                }
                
                itemMap.put(lfa.getPath(), "");
            }
            
            checkNodeForUpdateThread(lfaRoot, itemMap, domain);
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    // Rebuilds the node when the folders on disk no longer match its tree items
    private void checkNodeForUpdateThread(final LestFileAdapter lfaRoot, final HashMap<String, String> itemMap, final TreeItem domain) {
        
        executor.submit(() -> {
                    
                ArrayList<LestFileAdapter> lfaList = LestFile.getInstance().getFiles(lfaRoot, true, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
                
                Collections.sort(lfaList, CalnoviaGridUtils.getInstance().getLestFileComparator());
                
                int counter = 0;
                
                // The node counts as unchanged only if the counts match and every listed path is
                // among the item paths. Example: 3 items and 3 folders with one renamed; the
                // renamed path misses, counter resets to 0, and 0 != 3 forces a rebuild. With 4
                // folders on disk, the sizes differ. With both empty, 0 == 0 and nothing is
                // rebuilt.
                if (itemMap.size() == lfaList.size()) {
                    for (LestFileAdapter lfaItem : lfaList) {
                        if (itemMap.containsKey(lfaItem.getPath())) {
                            counter++;
                        }
                        else {
                            counter =0;
                            break;
                        }
                    }
    
                    if (counter != lfaList.size()) {
                        // The loaded flag is cleared before the rebuild is posted, so expandNode
                        // there takes the first-load path.
                        lfaRoot.setExpanded(false);
                        checkNodeForUpdateThreadDispose(domain);
                    }
                }
                else {
                    lfaRoot.setExpanded(false);
                    checkNodeForUpdateThreadDispose(domain);
                }
                
                // Removed on the executor thread after any rebuild has been posted, not after that
                // rebuild has run.
                domainInProgressMap.remove(lfaRoot.getPath());
        });
    }
    
    /**
     * On the UI thread, drops the stale children and lists the node again.
     */
    private void checkNodeForUpdateThreadDispose(final TreeItem domain) {
        
        try {
            
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                disposeTreeItemSubs(domain.getItems());
                expandNode(domain);
            }
        });
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    /**
     * Keeps the drive items under domain in step with the root directories. It adds and expands
     * items for new roots and disposes items whose path is no longer a root. Items without an
     * adapter are never removed. The root listing runs on the UI thread.
     */
    private void checkDisksForUpdate(final TreeItem domain) {
        
        try {
            
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                
                final TreeItem[] items = domain.getItems();
                
                HashMap<String, TreeItem> itemMap = new HashMap<>();
                
                for (TreeItem ti : items) {
                    
                    LestTreeItemData ido = (LestTreeItemData)ti.getData();
                    
                    LestFileAdapter lfa = (LestFileAdapter)ido.itemData;
                    
                    if (lfa == null) {
                        continue;
                    }
                    
                    itemMap.put(lfa.getPath(), ti);
                }
                
                final List<LestFileAdapter> lfaList = LestFile.getInstance().getRootDirectories();
                
                HashMap<String, LestFileAdapter> diskMap = new HashMap<>();
                
                int counter = 0;
                
                for (LestFileAdapter lfaDisk : lfaList) {
                    
                    if (!itemMap.containsKey(lfaDisk.getPath())) {
                                
                        TreeItem ti = new TreeItem(domain, SWT.NONE);
                        ti.setData(new LestTreeItemData(ETreeItemType.DRIVE, lfaDisk));
                        String diskText = getDiskName(lfaDisk);
                        ti.setText(diskText);
                        ti.setImage(new Image(Display.getDefault(), this.getClass().getResourceAsStream(LestImageHelper.getInstance().IMAGE_DISK)));
                        
                        // A new drive is expanded at once so that its first level is shown.
                        expandNode(ti);
                    }
                            
                    // Every current root is recorded, whether its item already existed or is new,
                    // so the loop below removes only drives that have vanished.
                    diskMap.put(lfaDisk.getPath(), lfaDisk);
                }
                
                for (String key : itemMap.keySet()) {
                    if (!diskMap.containsKey(key)) {
                        TreeItem tid = itemMap.get(key);

                        disposeTreeItemSubs(tid.getItems());

                        tid.dispose();
                    }
                }
                
            }
        });
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }
    
    /**
     * Disposes depth-first, so children go before their parent. An exception is logged and stops
     * the remaining items.
     */
    private void disposeTreeItemSubs(TreeItem[] items) {
        
        try {
        
        for (TreeItem ti : items) {
            if (ti.getItemCount() > 0) {
                TreeItem[] subItems = ti.getItems();
                disposeTreeItemSubs(subItems);
            }
            
            ti.dispose();
        }
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

    @Override
    public void refreshView() {
    }

    @Override
    public LestFileAdapter getSelectedObject() {
        
        try {
            
        // With an empty selection the index throws; the exception is logged and null is returned.
        // Host items also yield null.
        TreeItem domain = this.tree.getSelection()[0];
        
        LestTreeItemData ido = (LestTreeItemData)domain.getData();
        
        Object idata = ido.itemData;
        
        if (idata instanceof LestFileAdapter) {
            LestFileAdapter lfa = (LestFileAdapter)ido.itemData;
            return lfa;
        }
        else if (idata instanceof LestHostData) {
            
        }
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
        
        return null;
    }
    
    @Override
    public List<LestFileAdapter> getSelectedObjects(boolean includeSelectedObject) {
        
        List<LestFileAdapter> selectedFiles = new ArrayList<>();
        
        try {
        
        // With an empty selection the list comes back empty. A host item becomes a new adapter
        // with a UNC-style path: hostName "srv" gives "\\srv" as both path and name.
        TreeItem domain = this.tree.getSelection()[0];
        
        LestTreeItemData ido = (LestTreeItemData)domain.getData();
        
        Object idata = ido.itemData;
        
        if (idata instanceof LestFileAdapter) {
            LestFileAdapter lfa = (LestFileAdapter)ido.itemData;
            selectedFiles.add(lfa);
        }
        else if (idata instanceof LestHostData) {
            
            LestHostData lhd = (LestHostData)ido.itemData;
            
            LestFileAdapter lfa = new LestFileAdapter();
            
            lfa.setPath("\\\\" + lhd.hostName);
            
            lfa.setName("\\\\" + lhd.hostName);
            
            selectedFiles.add(lfa);
        }
        
        }
        catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
        
        return selectedFiles;
    }

    @Override
    public void setWatchActive(boolean active) {
    }

    /**
     * The grid, panel and key-state members below return null, false or 0, and the setters do
     * nothing.
     */
    @Override
    public CalnoviaUniqueGrid getUpdateInstance() {
        return null;
    }

    @Override
    public boolean isShiftPressed() {
        return false;
    }

    @Override
    public void setShiftPressed(boolean sfihtPressed) {
    }

    @Override
    public boolean isCtrlPressed() {
        return false;
    }

    @Override
    public void setCtrlPressed(boolean ctrlPressed) {
    }

    @Override
    public FolderUniqueComponent getParentUniqueComponent() {
        return null;
    }

    @Override
    public IPanelModeInterface getParentPanel() {
        return null;
    }

    @Override
    public LestGridConfig getGridConfig() {
        return null;
    }

    @Override
    public int getComponentInstanceId() {
        return 0;
    }

    @Override
    public void executeToolbarAction(EToolbarAction tbaction, String folder) {
    	
        try {
            
            // Only F10 and F12 are forwarded to the key listener; other actions do nothing.
            switch (tbaction) {
            case F10:
                keyListener.handleFkeyAction(EKeyAction.F10);
            	break;
            case F12:
                keyListener.handleFkeyAction(EKeyAction.F12);
            	break;
            }
            
        }
        catch (Exception err) {
        }
    }

    @Override
    public void handleSelectionAction() {
    }

    @Override
    public LestFileAdapter getSelectedObjectPrev() {
        return null;
    }

    @Override
    public void addSelection(LestFileAdapter file) {
    }

    @Override
    public void addSelectionRange(LestFileAdapter fromFile, LestFileAdapter toFile) {
    }

    @Override
    public void addSelectionNone() {
    }

    @Override
    public void addSelectionAll() {
    }

    @Override
    public void addSelectionInvert() {
    }

    @Override
    public void handleSpaceAction() {
    }

    @Override
    public LestFileAdapter getOpenFolder() {
        
        // Requires a selection: with none, the index exception reaches the caller, since nothing
        // here catches it. Host items return null.
        TreeItem domain = this.tree.getSelection()[0];
        
        LestFileAdapter lfa = null;
        LestTreeItemData ido = (LestTreeItemData)domain.getData();
        if (ido.itemData instanceof LestFileAdapter) {
            lfa = (LestFileAdapter)ido.itemData;
        }
        
        return lfa;
    }

    @Override
    public void setSearchResult(LestFileAdapter lfa) {
    }

    @Override
    public void executeFAction(EKeyAction faction) {
    }

    @Override
    public void cleanSpecialButtonDown() {
    }
 }
