/*
 * Shows one virtual desktop as a Draw2D diagram on an SWT canvas and lets the user add, edit,
 * duplicate, delete and open the icons, notes, links, code snippets and task lists placed on it.
 * The desktop's LestRootFigure is fetched by tab name from the configurer's shared
 * componentVDeskMap, or created and registered there. It is then placed inside a scalable zoom
 * figure, so every later operation works on that shared root's children. Most add, edit and delete
 * methods follow the same path: open a dialog, create or change a LestDragFigure child of root,
 * then call saveVirtualDesktopObject. Losing focus also triggers that save.
 */
package com.calnovia.filefreak.vdesktop;

import com.google.gson.Gson;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.IPanelModeInterface;
import com.calnovia.filefreak.component.FolderUniqueComponent;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.grid.EKeyAction;
import com.calnovia.filefreak.control.grid.EToolbarAction;
import com.calnovia.filefreak.control.grid.CalnoviaContentMenuAction;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.LestClipboardSupport;
import com.calnovia.filefreak.utils.LestGridConfig;
import com.calnovia.filefreak.utils.LestLogger;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * SWT composite for a single virtual desktop tab. root, zoomFigure, canvas and lws are all
 * assigned inside buildDiagram2 during construction, so every later method relies on them being
 * non-null.
 */
public class VDeskComposite extends Composite implements IUpdateInterface{
	
	/**
	 * The same object that componentVDeskMap holds under tabName. A second composite built with
	 * the same name reuses it and therefore shows and edits the same figures.
	 */
	private LestRootFigure root;
	/**
	 * Wraps root so scaleDiagram can zoom the whole desktop by changing a single scale factor.
	 */
	private LestZoomFigure zoomFigure;
	private Canvas canvas;
	private LightweightSystem lws;
	/**
	 * Supplies the right-click menu attached to the canvas in buildDiagram2.
	 */
	private CalnoviaContentMenuAction contentAction;
	/**
	 * Key into componentVDeskMap; it must be set before buildDiagram2 runs because the root lookup
	 * uses it.
	 */
	public String tabName;
	
	//remember default width and height of diagram
	private int initX = 0;
	/**
	 * A value of 0 means the size has not been captured yet. The first scaleDiagram call with z <=
	 * 1 records root's current width and height here, and every later zoom scales from these base
	 * values instead of compounding on earlier results.
	 */
	private int initY = 0;
	
	/**
	 * Size given to a web link figure that shows a page preview. The "Weight" value is used as the
	 * width.
	 */
	private int previewDefaultHeight = 200;
	private int previewDefaultWeight = 240;

	/**
	 * The order matters here: tabName is assigned before buildDiagram2 so the correct root is
	 * looked up, and the canvas layout is set afterwards because the canvas only exists once
	 * buildDiagram2 has run.
	 */
	public VDeskComposite(Composite parent, int style, String tabName) {

		super(parent, style);
		
		// Persists the virtual desktops whenever this composite loses focus, so moved or resized
		// figures are saved even when no explicit action triggered a save.
		this.addFocusListener(new FocusAdapter() {
			
			@Override
			public void focusLost(FocusEvent e) {
				
				FileFreakConfigurer.getInstance().saveVirtualDesktopObject();
			}
		});
		this.tabName = tabName;
		buildDiagram2(this);
		FillLayout fl_canvas = new FillLayout();
		canvas.setLayout(fl_canvas);
	}
	
	/**
	 * SWT normally throws when a widget class is subclassed outside its own package; an empty
	 * override lets this Composite subclass be instantiated.
	 */
	@Override
	protected void checkSubclass() {

		// Disable the check that prevents subclassing of SWT components
	}
	

	public LestRootFigure getRoot() {
		return root;
	}

	public LestZoomFigure getZoomFigure() {
		return zoomFigure;
	}

	/**
	 * Builds the figure tree lightweight system → plain Figure with ToolbarLayout → LestZoomFigure
	 * with BorderLayout → root in the center. It also installs the context menu and key handling.
	 * The returned canvas is also kept in the field, and the constructor uses the field.
	 */
	private Canvas buildDiagram2(Composite parent) {

		// When the shared map is empty, initVDesk is called before the lookup, so the containsKey
		// check runs against whatever that call puts in the map.
		if(FileFreakConfigurer.getInstance().componentVDeskMap.size() == 0){
			
			FileFreakConfigurer.getInstance().initVDesk();
		}
		HashMap<String, LestRootFigure> vdeskMap = FileFreakConfigurer.getInstance().componentVDeskMap;
		// An existing root is reused as is, keeping its children. A new root gets its vdeskName
		// and is put into the shared map so later saves and lookups see it.
		if(vdeskMap.containsKey(tabName)){
			root = vdeskMap.get(tabName);
		}
		else{
			root = new LestRootFigure();
			root.vdeskName = tabName;
			vdeskMap.put(tabName, root);
		}
		root.setFont(parent.getFont());
		// With XYLayout each child figure sits at its own bounds, which the add and paste methods
		// set explicitly.
		root.setLayoutManager(new XYLayout());
		
		FillLayout fillLayout = new FillLayout();
		// Makes the canvas fill the whole composite.
		this.setLayout(fillLayout);
		
		canvas = new Canvas(parent, SWT.NONE);
		lws = new LightweightSystem(canvas);

		/*
				 * Construct a root Figure of type Figure so that we have a fresh
				 * ToolbarLayout as the main Figure's LayoutManager:
				 */
		Figure fig = new Figure();
		fig.setLayoutManager(new ToolbarLayout());

		/*
				 * Place our root Figure inside the Figure so that we can have scaling
				 * capabilities:
				 */

		zoomFigure = new LestZoomFigure();
		// The zoom figure starts with the size of the whole display, so the desktop area is not
		// limited to the visible panel. scaleDiagram may change this later.
		zoomFigure.setPreferredSize(Display.getCurrent().getBounds().width, Display.getCurrent().getBounds().height);
		fig.add(zoomFigure);

		/*
				 * Declare a layout manager to put the root Figure in the The zoom
				 * figure is direction independent:
				 */
		zoomFigure.setLayoutManager(new BorderLayout());
		// Starts unzoomed; scaleDiagram changes this factor.
		zoomFigure.setScale(1.0);
		zoomFigure.add(root, BorderLayout.CENTER);

		/*
				 * Use the main Figure as our content pane for
				 * FigureCanvas/LightweightSystem:
				 */

		lws.setContents(fig);

		draw(root);

		// The menu action is built with no grid and this composite as its target, then attached to
		// the canvas.
		contentAction = new CalnoviaContentMenuAction(null, this);
		contentAction.setMenuForVDesk(canvas);
		// Must come after the canvas is created, because the listener is registered on the canvas.
		addCustomKeyListener();
		
		return canvas;
	}
	
	
	/**
	 * Sets zoom factor z. For z <= 1 it also enlarges root so the zoomed-out view stays filled and
	 * every child stays reachable. Example: base width 800 at z = 0.5 gives 1600. A child at x =
	 * 1700 with width 60 then pushes the width to 1780, which includes the 20 px margin. For z > 1
	 * only the scale changes. When init is true the zoom figure's preferred size is left
	 * unchanged. Any exception is logged and the zoom is left half applied.
	 */
	public void scaleDiagram(float z, boolean init){
		
		try {
			
			zoomFigure.setScale(z);
			
			// Zooming in needs no larger root, because the scaled content already fills the view.
			if(z <= 1){
				
				Rectangle rb = root.getBounds();
				
				// Captured only on the first qualifying call, so the base is root's size before
				// any enlargement.
				if(initX == 0){
					initX = root.getBounds().width;
				}
				
				if(initY == 0){
					initY = root.getBounds().height;
				}
				
				//increase height and weight of parent root Figure
				rb.height = (int)(initY/z);
				rb.width = (int)(initX/z);
				
				List<Figure> items = root.getChildren();
				// Checks each child so one placed beyond the scaled area still fits, with a 20 px
				// margin past its right or bottom edge.
				for(Figure fig : items){
						
					Rectangle figRect = fig.getBounds();
					if(figRect.x + figRect.width > rb.width){
						rb.width = figRect.x + figRect.width + 20;
					}
					
					if(figRect.y + figRect.height > rb.height){
						rb.height = figRect.y + figRect.height + 20;
					}
				}
				
				// Only a non-initial zoom updates the zoom figure's preferred size to the new root
				// size.
				if(!init){
					zoomFigure.setPreferredSize(rb.width, rb.height);
				}
				
				root.setBounds(rb);
			}
		
		}catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	
	/**
	 * Keyboard handling for the canvas. Shortcuts with a modifier are tested with an exact
	 * stateMask comparison, so for example Ctrl+Shift+V does not count as paste. doit = false
	 * stops SWT's default handling of the consumed keys.
	 */
	private void addCustomKeyListener() {

		canvas.addKeyListener(new KeyListener() {
			
			public void keyPressed(KeyEvent event) {
				
				// root.ctrlDown mirrors whether Ctrl is held; it is cleared again in keyReleased.
				if (event.keyCode == SWT.CTRL) {   /// ctrl
					root.ctrlDown = true;
					return;
				}
				
				if (event.stateMask == SWT.CTRL && event.keyCode == 99) {   /// ctrl+c
					event.doit = false;
					handleCopyAction();
					return;
				}
				
				if (event.stateMask == SWT.CTRL && event.keyCode == 118) {   /// ctrl+v
					event.doit = false;
					handlePasteAction();
					return;
				}
				
				// Ctrl+Enter has to be tested before plain Enter, because the Enter test below
				// ignores stateMask and would otherwise catch it.
				if (event.stateMask == SWT.CTRL && event.keyCode == SWT.CR) {   /// ctrl+Enter
					event.doit = false;
					handleSwitchFocusAction();
					return;
				}
				
				if (event.keyCode == SWT.CR) {   /// Enter
					event.doit = false;
					handleOpenAction();
					return;
				}
				
				// Delete asks for confirmation inside deleteSelectedItems. doit is left unchanged
				// here.
				if (event.keyCode == SWT.DEL) {   /// Del 
					deleteSelectedItems();
					return;
				}
				
				
			}

			public void keyReleased(KeyEvent event) {

				// Only releasing the Ctrl key clears the flag.
				if (event.keyCode == SWT.CTRL) {   /// ctrl
					root.ctrlDown = false;
				}
			}
		});
	}
	
	private void handleCopyAction(){
		
	}
	
	
	/**
	 * Adds one FILE_TYPE figure for each path string on the clipboard. Figures cascade 20 px per
	 * item: the first at (100,100), the second at (120,120), and so on, each at root's icon size
	 * and using root's display settings. A failing path or a null array ends in the catch, and
	 * figures added before that point stay. No save happens here.
	 */
	public void handlePasteAction(){
		
		try{
			
			String[] pastedPaths = LestClipboardSupport.getInstance().getObjectsArrayFromClipboard();
			
			int counter = 0;
			for(String pathString : pastedPaths){
				
				Path path = Paths.get(pathString);
				// Converts the clipboard path into the adapter that the figure displays.
				LestFileAdapter lfa = LestFile.getInstance().getLestFileForPath(path, true);
				LestDragFigure newFigure = new LestDragFigure(lfa, EDragFigureType.FILE_TYPE);
				newFigure.setBounds(new Rectangle(100 + (counter*20), 100 + (counter*20), root.iconWidth, root.iconHeigh)); 
				newFigure.foregroundColor = root.getForegroundColorCustom();
				newFigure.enableIconResize = root.enableIconResize;
				newFigure.allignIconToGrid = root.allignIconToGrid;
				root.add(newFigure);
				counter ++;
			}
		}catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	
	private void handleOpenAction(){
		
		
		
	}
	
private void handleSwitchFocusAction(){
		
		
		
	}
	
	
	private void draw(Figure root) {
        
    }

	@Override
	public void refreshData(boolean keepSelection, LestFileAdapter destFolder) {

		
		
	}

	@Override
	public void refreshView() {

		
		
	}

	@Override
	public void setWatchActive(boolean active) {
		
		
	}

	@Override
	public void setSearchResult(LestFileAdapter lfa) {

		
		
	}

	@Override
	public void cleanSpecialButtonDown() {

		
		
	}

	@Override
	public int getComponentInstanceId() {

		return 0;
	}

	@Override
	public FolderUniqueComponent getParentUniqueComponent() {

		return null;
	}

	@Override
	public LestGridConfig getGridConfig() {

		return null;
	}

	/**
	 * Returns the adapter of the first LestDragFigure child, in child order, whose focused flag is
	 * set. Returns null when none is focused or an error is logged.
	 */
	@Override
	public LestFileAdapter getSelectedObject() {
		
		LestFileAdapter selectedFile = null;
		try{
		
			List subList  = root.getChildren();
			for(Object subItem : subList){
				
				if(subItem instanceof LestDragFigure){
					
					LestFileAdapter lfa = ((LestDragFigure)subItem).lfa;
					if(((LestDragFigure)subItem).focused){
						selectedFile = lfa;
						break;
					}
				}
			}
		}catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			}
	
		return selectedFile;
	}

	@Override
	public LestFileAdapter getSelectedObjectPrev() {

		return null;
	}

	/**
	 * Collects the adapters of all selected LestDragFigure children, in child order. An empty list
	 * means nothing is selected.
	 */
	@Override
	public List<LestFileAdapter> getSelectedObjects(boolean includeSelectedObject) {
		
		List<LestFileAdapter> selectedFiles = new ArrayList<LestFileAdapter>();
		try{
		
			List subList  = root.getChildren();
			for(Object subItem : subList){
				
				if(subItem instanceof LestDragFigure){
					
					LestFileAdapter lfa = ((LestDragFigure)subItem).lfa;
					// A null description counts as a file. Otherwise a figure is left out when its
					// description is "WEBLINK" or "NOTE". The && binds tighter than ||, so the
					// null test guards both equals calls.
					if(   ((LestDragFigure)subItem).selected  &&  (lfa.getDescription() == null || !lfa.getDescription().equals("WEBLINK") && !lfa.getDescription().equals("NOTE"))   ){
						selectedFiles.add(lfa);
					}
				}
			}
		}catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			}
	
		return selectedFiles;
	}

	@Override
	public LestFileAdapter getOpenFolder() {
		return null;
	}

	@Override
	public boolean isShiftPressed() {
		return false;
	}

	@Override
	public void setShiftPressed(boolean shiftPressed) {
		
	}

	@Override
	public boolean isCtrlPressed() {
		return false;
	}

	@Override
	public void setCtrlPressed(boolean ctrlPressed) {
		
	}

	@Override
	public void handleSelectionAction() {
		
	}

	@Override
	public IUpdateInterface getUpdateInstance() {
		return null;
	}

	@Override
	public void addSelection(LestFileAdapter file) {
		
	}

	@Override
	public void addSelectionRange(LestFileAdapter fromFile,
			LestFileAdapter toFile) {
		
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
	public IPanelModeInterface getParentPanel() {
		return null;
	}

	@Override
	public void switchFocus() {
		
	}

	@Override
	public void showFilterRowAction() {
		
	}

	@Override
	public List<LestFileAdapter> getAllObjects() {
		return null;
	}

	@Override
	public void executeFAction(EKeyAction faction) {
		
	}

	@Override
	public void executeToolbarAction(EToolbarAction tbaction,
			String folder) {
		
	}

	@Override
	public LestFileAdapter getItemForLocation(int x, int y,
			boolean calculateOffset) {
		return null;
	}

	@Override
	public void showRenamePopup(boolean embedded) {
		
	}
	
	@Override
	public void newVirtualDesktop(){
		
	}

	@Override
	public void removeVirtualDesktop(String vdeskName) {
		
		
	}

	@Override
	public void editVirtualDesktop(String vdeskName) {
		
		
	}

	@Override
	public void openContextMenu() {
		
	}

	@Override
	public void switchView(int viewMode) {
		
	}

	@Override
	public void updateItemsView(List<LestFileAdapterFull> items) {
		
	}

	@Override
	public Shell getCustomShell() {
		return null;
	}
	
	/**
	 * Removes only figures: the file on disk is untouched, as the dialog text states. Nothing
	 * changes unless the user presses OK.
	 */
	public void deleteSelectedItems(){
		
		try{
			MessageBox message = new MessageBox(FileFreakConfigurer.getInstance().getShell(), SWT.ICON_QUESTION | SWT.CANCEL | SWT.OK); 
			message.setMessage("Delete selected icons from a Virtual Desktop.\nReal files will remains in its origin folder."); 
			int opt = message.open();
			
			if( opt == SWT.OK){
			
				List subList  = root.getChildren();
				// Matches are collected first and removed in a second loop, so root's child list
				// is not modified while it is being iterated.
				List forDelete = new ArrayList();
				for(Object subItem : subList){
					
					if(subItem instanceof LestDragFigure){
						
						if(((LestDragFigure)subItem).selected){
							forDelete.add(subItem);
						}
					}
				}
				
				for(Object forDel : forDelete){
					
					root.remove((LestDragFigure)forDel);
				}
				// Repaints after removal so the removed icons disappear, then saves the smaller
				// desktop.
				root.repaint();
				FileFreakConfigurer.getInstance().saveVirtualDesktopObject();
			}
		
		}catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			}
		
	}
	
	/**
	 * Adds one clone for each selected figure. The clones are added after the scan so the loop
	 * never iterates over the new children. Then the desktop is repainted and saved.
	 */
	public void duplicateSelectedItems(){
		
		try{
			List subList  = root.getChildren();
			List forDuplicate = new ArrayList();
			for(Object subItem : subList){
				
				if(subItem instanceof LestDragFigure){
					
					if(((LestDragFigure)subItem).selected){
						
						LestDragFigure ldfItem = (LestDragFigure)subItem;
						LestDragFigure ldf = getFigureClone(ldfItem);
						forDuplicate.add(ldf);
					}
				}
			}
			
			for(Object forAdd : forDuplicate){
				
				root.add((LestDragFigure)forAdd);
			}
			root.repaint();
			FileFreakConfigurer.getInstance().saveVirtualDesktopObject();
		
		}catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			}
	}
	
	/**
	 * Copies the display settings and content of a figure into a new LestDragFigure shifted 50 px
	 * right and down. Example: a source at (10,20) gives a clone at (60,70) with the same size.
	 * The clone refers to the same LestFileAdapter instance as its source.
	 */
	private LestDragFigure getFigureClone(LestDragFigure ldfParent){
		
		LestDragFigure ldf = new LestDragFigure(ldfParent.lfa, ldfParent.figureType);
		ldf.foregroundColor = ldfParent.foregroundColor;
		ldf.enableIconResize = ldfParent.enableIconResize;
		ldf.allignIconToGrid = ldfParent.allignIconToGrid;
		ldf.showPreview = ldfParent.showPreview;
		ldf.figureType = ldfParent.figureType;
		ldf.noteUrl = ldfParent.noteUrl;
		ldf.setBackgroundColorRGB(ldfParent.getBackgroundColorRGB());
		ldf.setTextColorRGB(ldfParent.getTextColorRGB());
		Rectangle rectParent = ldfParent.getBounds();
		Rectangle rect = new Rectangle(rectParent.x + 50, rectParent.y + 50, rectParent.width, rectParent.height);
		ldf.setBounds(rect);
		
		return ldf;
	}
	
	/**
	 * Opens the URL stored in noteUrl in the system browser for every child whose figureId equals
	 * lfa.getId(). The loop does not stop at the first match. A malformed URL or missing desktop
	 * support ends in the catch.
	 */
	public void openWebLink(LestFileAdapter lfa){
		
		try{

			List subList  = root.getChildren();
			for(Object subItem : subList){
				
				if(subItem instanceof LestDragFigure){
					
					LestDragFigure ldf = (LestDragFigure)subItem;
					if(ldf.figureId == lfa.getId()){
						
						Desktop.getDesktop().browse(new URI(ldf.noteUrl));
					}
				}
			}
		
		}catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			}
	}
	
	/**
	 * Edits a link figure through a dialog that starts with the current URL and caption. The
	 * caption is stored as the adapter's path. Changes are saved only when the dialog returns OK.
	 */
	public void editWebLink(LestFileAdapter lfa){
		
		try{

			List subList  = root.getChildren();
			for(Object subItem : subList){
				
				if(subItem instanceof LestDragFigure){
					
					LestDragFigure ldf = (LestDragFigure)subItem;
					if(ldf.figureId == lfa.getId()){
						
						VDeskUrlDialog urlDialog = new VDeskUrlDialog(FileFreakConfigurer.getInstance().getShell(), SWT.NONE);
						urlDialog.urlString = ldf.noteUrl;
						urlDialog.urlCaption = lfa.getPath();
						if((Integer)urlDialog.open() == SWT.OK){
							
							lfa.setPath(urlDialog.urlCaption);
							ldf.noteUrl = urlDialog.urlString;
							ldf.showPreview = urlDialog.showPreview;
							// When the preview is turned on, the thumbnail is fetched. A figure
							// still at the default icon size grows to the 240x200 preview size,
							// while a figure the user has resized keeps its size.
							if(ldf.showPreview){
								ldf.getWebsiteThumbnail();
								if(ldf.getBounds().width == root.iconWidth && ldf.getBounds().height == root.iconHeigh){
									
									Rectangle rect = ldf.getBounds();
									rect.width = previewDefaultWeight;
									rect.height = previewDefaultHeight;
									ldf.setBounds(rect);
								}
							}
							FileFreakConfigurer.getInstance().saveVirtualDesktopObject();
						}
					}
				}
			}
		
		}catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			}
	}
	
	
	/**
	 * Reloads the preview thumbnail of each matching figure; nothing is saved.
	 */
	public void refreshWebLink(LestFileAdapter lfa){
		
		try{

			List subList  = root.getChildren();
			for(Object subItem : subList){
				
				if(subItem instanceof LestDragFigure){
					
					LestDragFigure ldf = (LestDragFigure)subItem;
					if(ldf.figureId == lfa.getId()){
						
						ldf.refreshWebsiteThumbnail();
					}
				}
			}
		
		}catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			}
	}
	
	/**
	 * Edits a note through a dialog. The figure is resized only when the text changed: height =
	 * rows*14+40 and width = longestRow*9+10, each capped at 200. Example: 3 rows with the longest
	 * of 12 chars gives 118x82. split drops trailing empty strings, so trailing newlines add no
	 * height.
	 */
	public void editNote(LestFileAdapter lfa){
		
		try{

			List subList  = root.getChildren();
			for(Object subItem : subList){
				
				if(subItem instanceof LestDragFigure){
					
					LestDragFigure ldf = (LestDragFigure)subItem;
					if(ldf.figureId == lfa.getId()){
						
						VDeskNoteDialog noteDialog = new VDeskNoteDialog(FileFreakConfigurer.getInstance().getShell(), SWT.NONE);
						noteDialog.noteString = ldf.noteUrl;
						noteDialog.noteCaption = lfa.getName();
						if((Integer)noteDialog.open() == SWT.OK){
							
							if(!ldf.noteUrl.equals(noteDialog.noteString)){
								
								String[] rows = noteDialog.noteString.split("\n");
								int height = rows.length * 14 + 40;
								int maxRow = 0;
								for(String row : rows){
									if(row.length() > maxRow){
										maxRow = row.length();
									}
								}
								int width = maxRow * 9 + 10;
								if(width > 200){
									width = 200;
								}
								
								if(height > 200){
									height = 200;
								}
								
								ldf.setBounds(new Rectangle(ldf.getBounds().x, ldf.getBounds().y, width, height));
							}
							// The note text is kept in noteUrl, and the colors chosen in the
							// dialog replace the old ones.
							ldf.noteUrl = noteDialog.noteString;
							lfa.setPath(noteDialog.noteCaption);
							ldf.setBackgroundColorCustom(noteDialog.backgroundColor);
							ldf.setTextColorCustom(noteDialog.textColor);
							
							FileFreakConfigurer.getInstance().saveVirtualDesktopObject();
						}
					}
				}
			}
		
		}catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			}
	}
	
	
	/**
	 * Creates a web link figure at (100,100) with root's icon size after the dialog returns OK.
	 * Its description is set from the figure type so the kind can be told apart later, and the URL
	 * goes into noteUrl.
	 */
	public void addLink(){
		
		try{
			
			VDeskUrlDialog urlDialog = new VDeskUrlDialog(FileFreakConfigurer.getInstance().getShell(), SWT.NONE);
			if((Integer)urlDialog.open() == SWT.OK){
				
				LestFileAdapter lfa = new LestFileAdapter();
				lfa.setPath(urlDialog.urlCaption);
				lfa.setDescription(EDragFigureType.WEB_LINK_TYPE.toString());
				LestDragFigure newFigure = new LestDragFigure(lfa, EDragFigureType.WEB_LINK_TYPE);
				newFigure.setBounds(new Rectangle(100, 100, root.iconWidth, root.iconHeigh)); 
				newFigure.foregroundColor = root.getForegroundColorCustom();
				newFigure.enableIconResize = root.enableIconResize;
				newFigure.allignIconToGrid = root.allignIconToGrid;
				newFigure.noteUrl = urlDialog.urlString;
				newFigure.showPreview = urlDialog.showPreview;
				// A preview figure gets its thumbnail and then the 240x200 preview size instead of
				// the icon size.
				if(newFigure.showPreview){
					
					newFigure.getWebsiteThumbnail();
					Rectangle rect = newFigure.getBounds();
					rect.width = previewDefaultWeight;
					rect.height = previewDefaultHeight;
					newFigure.setBounds(rect);
				}
				root.add(newFigure);
				FileFreakConfigurer.getInstance().saveVirtualDesktopObject();
			}
			
		}catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			}
	}
	
	/**
	 * Creates a note sized from its text: height = rows*14+40 and width = longestRow*9+30, each
	 * capped at 200. Example: 3 rows with the longest of 12 chars gives 138x82, and 20 rows gives
	 * a height of 320, capped to 200.
	 */
	public void addNote(){
		
		try{
			
			VDeskNoteDialog noteDialog = new VDeskNoteDialog(FileFreakConfigurer.getInstance().getShell(), SWT.NONE);
			if((Integer)noteDialog.open() == SWT.OK){
				
				LestFileAdapter lfa = new LestFileAdapter();
				lfa.setPath(noteDialog.noteCaption);
				lfa.setDescription(EDragFigureType.NOTE_TYPE.toString());
				String[] rows = noteDialog.noteString.split("\n");
				int height = rows.length * 14 + 40;
				int maxRow = 0;
				for(String row : rows){
					if(row.length() > maxRow){
						maxRow = row.length();
					}
				}
				int weight = maxRow * 9 + 30;
				if(weight > 200){
					weight = 200;
				}
				if(height > 200){
					height = 200;
				}
				LestDragFigure newFigure = new LestDragFigure(lfa, EDragFigureType.NOTE_TYPE);
				newFigure.setBounds(new Rectangle(100, 100, weight , height)); 
				newFigure.foregroundColor = root.getForegroundColorCustom();
				newFigure.enableIconResize = root.enableIconResize;
				newFigure.allignIconToGrid = root.allignIconToGrid;
				newFigure.noteUrl = noteDialog.noteString;
				newFigure.setBackgroundColorCustom(noteDialog.backgroundColor);
				newFigure.setTextColorCustom(noteDialog.textColor);
				newFigure.figureType = EDragFigureType.NOTE_TYPE;
				root.add(newFigure);
				FileFreakConfigurer.getInstance().saveVirtualDesktopObject();
			}
			
		}catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			}
	}
	
	/**
	 * Creates a code snippet figure of a fixed 60x100 size at (100,100). The dialog's settings
	 * string is stored as the adapter's path and the code text in noteUrl.
	 */
	public void addCodeSnippetText(){
		
		try{
			
			VDeskCodeEditorDialog codeDialog = new VDeskCodeEditorDialog(FileFreakConfigurer.getInstance().getShell(), SWT.NONE);
			if((Integer)codeDialog.open() == SWT.OK){
				
				LestFileAdapter lfa = new LestFileAdapter();
				lfa.setPath(codeDialog.codeSettings);
				lfa.setDescription(EDragFigureType.CODE_SNIPPET.toString());
				LestDragFigure newFigure = new LestDragFigure(lfa, EDragFigureType.CODE_SNIPPET);
				newFigure.setBounds(new Rectangle(100, 100, 60, 100)); 
				newFigure.foregroundColor = root.getForegroundColorCustom();
				newFigure.enableIconResize = root.enableIconResize;
				newFigure.allignIconToGrid = root.allignIconToGrid;
				newFigure.noteUrl = codeDialog.codeText;
				newFigure.figureType = EDragFigureType.CODE_SNIPPET;
				root.add(newFigure);
				FileFreakConfigurer.getInstance().saveVirtualDesktopObject();
			}
			
		}catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			}
	}
	
	/**
	 * Edits a snippet. On OK the settings string becomes both the path and the name of the
	 * adapter, and the code text replaces noteUrl.
	 */
	public void editCodeSnippetText(LestFileAdapter lfa){
		
		try{

			List subList  = root.getChildren();
			for(Object subItem : subList){
				
				if(subItem instanceof LestDragFigure){
					
					LestDragFigure ldf = (LestDragFigure)subItem;
					if(ldf.figureId == lfa.getId()){
						
						VDeskCodeEditorDialog codeDialog = new VDeskCodeEditorDialog(FileFreakConfigurer.getInstance().getShell(), SWT.NONE);
						codeDialog.codeText = ldf.noteUrl;
						codeDialog.codeSettings = lfa.getPath();
						if((Integer)codeDialog.open() == SWT.OK){
							
							lfa.setPath(codeDialog.codeSettings);
							lfa.setName(codeDialog.codeSettings);
							lfa.setDescription(EDragFigureType.CODE_SNIPPET.toString());
							ldf.noteUrl = codeDialog.codeText;
							ldf.lfa = lfa;
							
							FileFreakConfigurer.getInstance().saveVirtualDesktopObject();
						}
					}
				}
			}
		
		}catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			}
	}
	
	
/**
 * Passes the command text stored in the matching figure's noteUrl to the native support, with the
 * user.home system property as the second argument.
 */
public void openComandWindow(LestFileAdapter lfa){
		
		try{

			List subList  = root.getChildren();
			for(Object subItem : subList){
				
				if(subItem instanceof LestDragFigure){
					
					LestDragFigure ldf = (LestDragFigure)subItem;
					if(ldf.figureId == lfa.getId()){
						
						String commandText = ldf.noteUrl;
						FileFreakConfigurer.getInstance().getNativeSupport().openComandWindow(commandText, System.getProperty("user.home"));
					}
				}
			}
		
		}catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			}
	}


/**
 * Creates a task list figure sized like a note: height = items*14+40 and width =
 * longestItemText*9+30, each capped at 200. Example: 4 items with the longest of 25 chars gives
 * 200x96. The whole NoteWidgetPojo is stored as Gson JSON in noteUrl.
 */
public void addTaskList(){
	
	try{
		
		VDeskTaskListDialog taskDialog = new VDeskTaskListDialog(FileFreakConfigurer.getInstance().getShell(), SWT.NONE);
		if((Integer)taskDialog.open() == SWT.OK){
			
			LestFileAdapter lfa = new LestFileAdapter();
			lfa.setPath(taskDialog.caption);
			lfa.setDescription(EDragFigureType.TASK.toString());
			NoteWidgetPojo nwp = taskDialog.nwp;
			int height = nwp.noteItemList.size() * 14 + 40;
			int maxRow = 0;
			
			//Create maxRow (amount of characters in longest row)
			for(NoteWidgetPojo.NoteItem ni : nwp.noteItemList){
				
				if(ni.noteText.length() > maxRow){
					maxRow = ni.noteText.length();
				}
			}
			
			int weight = maxRow * 9 + 30;
			if(weight > 200){
				weight = 200;
			}
			if(height > 200){
				height = 200;
			}
			
			Gson gson = new Gson();
			LestDragFigure newFigure = new LestDragFigure(lfa, EDragFigureType.TASK);
			//x,y,weight,height Rectangle parameters!!!
			newFigure.setBounds(new Rectangle(100, 100, weight , height)); 
			newFigure.foregroundColor = root.getForegroundColorCustom();
			newFigure.enableIconResize = root.enableIconResize;
			newFigure.allignIconToGrid = root.allignIconToGrid;
			newFigure.noteUrl = gson.toJson(nwp);  //we store Gson String in noteUrl variable!!!
			newFigure.setBackgroundColorCustom(taskDialog.backgroungColor);
			newFigure.setTextColorCustom(taskDialog.foregroundColor);
			newFigure.figureType = EDragFigureType.TASK;
			root.add(newFigure);
			FileFreakConfigurer.getInstance().saveVirtualDesktopObject();
		}
		
	}catch (Exception err) {
		LestLogger.getInstance().writeLog(err);
		}
}


/**
 * Opens a search dialog over this desktop's root figure and tab name.
 */
public void openSearchDialog(){
	
	SearchDesktopDialog searchDialog = new SearchDesktopDialog(FileFreakConfigurer.getInstance().getShell(), SWT.NONE, root, tabName);
	if((Integer)searchDialog.open() == SWT.OK){
		
		
	}
}


public void editTaskList(LestFileAdapter lfa){
	
	try{

		List subList  = root.getChildren();
		for(Object subItem : subList){
			
			if(subItem instanceof LestDragFigure){
				
				LestDragFigure ldf = (LestDragFigure)subItem;
				if(ldf.figureId == lfa.getId()){
					
					VDeskTaskListDialog taskDialog = new VDeskTaskListDialog(FileFreakConfigurer.getInstance().getShell(), SWT.NONE);
					if((Integer)taskDialog.open() == SWT.OK){
						
					}
				}
			}
		}
	
	}catch (Exception err) {
		LestLogger.getInstance().writeLog(err);
		}
}




}
