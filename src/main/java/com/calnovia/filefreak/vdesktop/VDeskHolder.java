/*
 * Builds a tab panel with a toolbar strip above a scrollable VDeskComposite canvas, and sends each
 * toolbar action to that canvas. The zoom percentage lives in one float field that three paths
 * share: the zoom-out button, the zoom-in button and the dropdown menu. Each path updates the
 * field, calls scaleDiagram with zoom/100 and keeps the dropdown label matching. The inner
 * DropdownSelectionListener owns the popup menu of zoom choices and passes the chosen text to
 * setZoom. setDiagramSize sets the scroller's minimum size from the root figure's bounds, scaled
 * by the same zoom.
 */
package com.calnovia.filefreak.vdesktop;

import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.utils.LestLogger;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class VDeskHolder extends Composite {
	private ScrolledComposite sc;
	private VDeskComposite vdeskComp;
	public String tabName;
	/**
	 * Zoom as a percentage, where 100 means scale 1.0. The step buttons keep it between 40 and 200
	 * in steps of 20.
	 */
	private float zoom = 100.0f;
	private Label lblStatus;
	private ToolItem tltmZoomlevelItem;
	private DropdownSelectionListener zoomDropdownListener;
	private ToolBar toolBar;
	private CoolItem coolItem;
	private Composite composite;

	/**
	 * Create the composite.
	 */
	public VDeskHolder(Composite parent, int style, String tabName) {
		super(parent, style);
		this.tabName = tabName;

		// Zero margins and spacing make the toolbar sit flush against the scrolled canvas below
		// it.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		CoolBar coolBar = new CoolBar(this, SWT.FLAT);
		coolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Paints a fixed 15x25 block at the cool bar's left edge in the status-line colour, the
		// same colour updateStyleView gives the toolbar and its composite.
		coolBar.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent paintEvent) {
				GC gc = paintEvent.gc;
				gc.setBackground(FFStyleParams.getInstance().getStatusLinesColor());
				gc.fillRectangle(0,0,15,25);
			}
		});




		// The cool bar holds one item, whose control is a row-layout composite that in turn holds
		// the toolbar.
		coolItem = new CoolItem(coolBar, SWT.NONE);
		composite = new Composite(coolBar, SWT.NONE);
		coolItem.setControl(composite);
		RowLayout rl_composite = new RowLayout(SWT.HORIZONTAL);
		rl_composite.spacing = 0;
		rl_composite.marginTop = 0;
		rl_composite.marginRight = 0;
		rl_composite.marginLeft = 0;
		rl_composite.marginBottom = 0;
		composite.setLayout(rl_composite);

		toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);



		tltmZoomlevelItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		tltmZoomlevelItem.setText("Zoom");
		// The listener creates the popup menu. Entries must be added before setSelection, because
		// setSelection only looks at items already in the menu.
		zoomDropdownListener = new DropdownSelectionListener(tltmZoomlevelItem);
		zoomDropdownListener.add("200%");
		zoomDropdownListener.add("180%");
		zoomDropdownListener.add("160%");
		zoomDropdownListener.add("140%");
		zoomDropdownListener.add("120%");
		zoomDropdownListener.add("100%");
		zoomDropdownListener.add("80%");
		zoomDropdownListener.add("60%");
		zoomDropdownListener.add("40%");
		tltmZoomlevelItem.addSelectionListener(zoomDropdownListener);
		// Sets the label to "100%" so it matches the initial value of the zoom field.
		zoomDropdownListener.setSelection("100%");



		ToolItem tltmZoomOut = new ToolItem(toolBar, SWT.NONE);
		tltmZoomOut.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// From 40 the button does nothing. Otherwise it steps down, for example 60 becomes
				// 40 and the canvas scales to 0.4.
				if(zoom > 40){
					zoom -= 20;
					vdeskComp.scaleDiagram(zoom/100f,false);
					// Runs after scaling, so the dropdown label shows the new step.
					setZoomCombo();
				}
			}
		});
		tltmZoomOut.setToolTipText("Zoom Out");
		tltmZoomOut.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
				"/images_toolbar/vdesktool_zoom-out.png"));

		ToolItem tltmZoomIn = new ToolItem(toolBar, SWT.NONE);
		tltmZoomIn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// From 200 the button does nothing. Otherwise it steps up, for example 180 becomes
				// 200 and the canvas scales to 2.0.
				if(zoom < 200){
					zoom += 20;
					vdeskComp.scaleDiagram(zoom/100f,false);
					setZoomCombo();
				}
			}
		});
		tltmZoomIn.setToolTipText("Zoom In");
		tltmZoomIn.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
				"/images_toolbar/vdesktool_zoom-in.png"));


		// The toolbar's remaining items each call one VDeskComposite method with no arguments.
		// These handlers use vdeskComp only when clicked, which is after the constructor has
		// assigned it.
		ToolItem tltmNewItem_1 = new ToolItem(toolBar, SWT.NONE);
		tltmNewItem_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				vdeskComp.addLink();
			}
		});
		tltmNewItem_1.setToolTipText("Add Web Link");
		tltmNewItem_1.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
				"/images_toolbar/vdesttool_weblink.png"));

		ToolItem tltmNewItem = new ToolItem(toolBar, SWT.NONE);
		tltmNewItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				vdeskComp.addNote();
			}
		});
		tltmNewItem.setToolTipText("Add Note");
		tltmNewItem.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
				"/images_toolbar/vdesktool_note.png"));

		ToolItem richTextItem = new ToolItem(toolBar, SWT.NONE);
		richTextItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				vdeskComp.addCodeSnippetText();
			}
		});
		richTextItem.setToolTipText("Add Code snippet");
		richTextItem.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
				"/images_toolbar/toolicon_comand_prompt.png"));

		ToolItem taskListItem = new ToolItem(toolBar, SWT.NONE);
		taskListItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				vdeskComp.addTaskList();
			}
		});
		taskListItem.setToolTipText("Add task list");
		taskListItem.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
				"/images_toolbar/task-done.png"));

		ToolItem searchItem = new ToolItem(toolBar, SWT.NONE);
		searchItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				vdeskComp.openSearchDialog();
			}
		});
		searchItem.setToolTipText("Search");
		searchItem.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
				"/images_toolbar/toolicon_search.png"));

		// Fixes the cool item at 100x25.
		coolItem.setSize(100, 25);



		// Both scrollbars are shown, and the content expands to fill the viewport until the
		// minimum size set in setDiagramSize is reached.
		sc = new ScrolledComposite(this, SWT.V_SCROLL | SWT.H_SCROLL);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		sc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		vdeskComp = new VDeskComposite(sc, SWT.NONE, tabName);
		updateStyleView();
		sc.setContent(vdeskComp);

		sc.setExpandVertical(true);
		sc.setExpandHorizontal(true);
		// Applies the starting zoom of 100, which is scale 1.0.
		vdeskComp.scaleDiagram(zoom/100f,true);

		// Runs after the first scaling, so the minimum size is computed from the root bounds at
		// the current zoom.
		setDiagramSize();
	}

	/**
	 * Turns the zoom field back into a menu label. Every step value is a whole number that float
	 * holds exactly, so the == tests match. Any other value leaves the menu unchanged.
	 */
	private void setZoomCombo(){
		if(zoom == 200f) 			zoomDropdownListener.setSelection("200%");
		else if(zoom == 180f) 	zoomDropdownListener.setSelection("180%");
		else if(zoom == 160f) 	zoomDropdownListener.setSelection("160%");
		else if(zoom == 140f) 	zoomDropdownListener.setSelection("140%");
		else if(zoom == 120f) 	zoomDropdownListener.setSelection("120%");
		else if(zoom == 100f) 	zoomDropdownListener.setSelection("100%");
		else if(zoom == 80f) 		zoomDropdownListener.setSelection("80%");
		else if(zoom == 60f) 		zoomDropdownListener.setSelection("60%");
		else if(zoom == 40f) 		zoomDropdownListener.setSelection("40%");
	}

	/**
	 * Unknown text leaves zoom as it was, but the canvas is still rescaled with that value.
	 */
	private void setZoom(String comboZoom){

		if(comboZoom.equals("200%"))  		  		zoom = 200f;
		else if(comboZoom.equals("180%"))			zoom = 180f;
		else if(comboZoom.equals("160%"))			zoom = 160f;
		else if(comboZoom.equals("140%"))			zoom = 140f;
		else if(comboZoom.equals("120%"))			zoom = 120f;
		else if(comboZoom.equals("100%"))			zoom = 100f;
		else if(comboZoom.equals("80%"))			zoom = 80f;
		else if(comboZoom.equals("60%"))			zoom = 60f;
		else if(comboZoom.equals("40%"))			zoom = 40f;

		vdeskComp.scaleDiagram(zoom/100f, false);	
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Fixes the canvas at 2000x1200, then sets the scroller's minimum size to the root bounds
	 * times zoom/100. For example, a root 2000 wide at zoom 80 gives a minimum width of 1600. Any
	 * exception is written to LestLogger, and the rest of the resize is skipped.
	 */
	public void setDiagramSize() {

		try {
			vdeskComp.setSize(2000, 1200);

			LestRootFigure root = vdeskComp.getRoot();
			Rectangle rectRoot = root.getBounds();
			LestZoomFigure zoomFig = vdeskComp.getZoomFigure();
			zoomFig.getBounds();
			sc.setMinSize((int)(rectRoot.width*zoom/100f), (int)(rectRoot.height*zoom/100f));
			sc.layout();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Handles the zoom drop-down item. The arrow opens a menu, and each menu entry sets both the
	 * item's label and the zoom.
	 */
	class DropdownSelectionListener extends SelectionAdapter {
		private ToolItem dropdown;
		private Menu menu;

		public DropdownSelectionListener(ToolItem dropdown) {
			this.dropdown = dropdown;
			// The menu is parented to the toolbar's shell and is disposed when the drop-down item
			// is disposed.
			menu = new Menu(dropdown.getParent().getShell());
			dropdown.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					if (!menu.isDisposed()) {
						menu.dispose();
					}
				}
			});
		}

		/**
		 * Marks the entry whose text equals the argument and unmarks all others. The item's label
		 * changes only if some entry matches.
		 */
		public void setSelection(String selection) {
			MenuItem[] items = menu.getItems();
			for (MenuItem mi : items) {
				if (mi.getText().equals(selection)) {
					mi.setSelection(true);
					dropdown.setText(selection);
				} else {
					mi.setSelection(false);
				}
			}
		}

		public void add(String item) {
			MenuItem menuItem = new MenuItem(menu, SWT.NONE);
			menuItem.setText(item);
			menuItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// The widget is the menu entry that was picked, so its text such as "80%"
					// becomes both the label and the input to setZoom.
					MenuItem selected = (MenuItem) event.widget;
					dropdown.setText(selected.getText());
					setZoom(selected.getText());
				}
			});
		}

		@Override
		public void widgetSelected(SelectionEvent event) {
			// Only a click on the arrow part opens the menu. A click on the item's body does
			// nothing here.
			if (event.detail == SWT.ARROW) {
				ToolItem item = (ToolItem) event.widget;
				org.eclipse.swt.graphics.Rectangle rect = item.getBounds();
				// Converts the item's top-left corner to display coordinates so the menu opens
				// just below the item.
				Point pt = item.getParent().toDisplay(new Point(rect.x, rect.y));
				menu.setLocation(pt.x, pt.y + rect.height);
				menu.setVisible(true);
			}
		}
	}

	/**
	 * Applies the current status-line colour to the toolbar and its composite. Any exception ends
	 * the update and is not logged.
	 */
	public void updateStyleView(){

		try{

			toolBar.setBackground(FFStyleParams.getInstance().getStatusLinesColor());
			composite.setBackground(FFStyleParams.getInstance().getStatusLinesColor());

		}catch(Exception err){

		}
	}
}
