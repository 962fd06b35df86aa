/*
 * Builds a dual-pane file browser view: left and right tab folders whose tabs each hold a
 * FolderUniqueComponent, a details pane on the right that can be shown or hidden, a command-line
 * row and a row of clickable F1–F10 action labels. The constructor builds the widgets, applies
 * colors, restores tabs from the saved configuration or creates one default tab per side, then
 * gives focus to the selected grids. Every tab is registered in the shared componentFolderMap
 * under a generated key that is also stored as the tab item's data. Selection, close and keyboard
 * tab navigation look the component up by that key. F-key and toolbar actions go to activeControl,
 * which is set whenever a tab is selected or a grid reports itself as active.
 */
package com.calnovia.filefreak;

import com.calnovia.filefreak.component.DetailComponent;
import com.calnovia.filefreak.component.FolderUniqueComponent;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.grid.EGridComponentRole;
import com.calnovia.filefreak.control.grid.EKeyAction;
import com.calnovia.filefreak.control.grid.EToolbarAction;
import com.calnovia.filefreak.dialog.FileActionNewFolderDialog;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.EControlSide;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

/**
 * Hosts both file panes and implements the panel-mode callbacks that the embedded components call
 * back into, such as setActiveControl, updatePathLabel and updateDetailsPanel.
 */
public class CompositeTC extends Composite implements IPanelModeInterface
{
	// CONTROLS ====================================
	private Composite 		compositeMain;
	/**
	 * Right-hand pane of sashForm_1; its visibility follows showDetails through showDetailsPanel
	 * and setupPanelView.
	 */
	private Composite 		compositeDetails;
	/**
	 * Left-hand pane of sashForm_1, stacking the file panes, the command line and the status
	 * labels vertically.
	 */
	private Composite 		compositeFilesMain;
	private Composite 		compositeFiles;
	private Composite 		compositeFLeft;
	private Composite 		compositeFRight;
	private Composite 		compositeStatus;
	private Composite		compositeCommandLine;
	
	/**
	 * Splits the file area from the details pane; a resize listener keeps the details side near
	 * rightWidth pixels.
	 */
	private SashForm 		sashForm_1;
	/**
	 * Splits the left and right tab folders, starting with equal weights.
	 */
	private SashForm 		sashForm_2;
	
	/**
	 * Shows the current path followed by "> " in front of the command text field.
	 */
	private Label 			pathLabel;

	/**
	 * Holds the single closable "Details" tab; closing it hides the pane instead of removing the
	 * tab.
	 */
	private CTabFolder 		tabFolder_2;

	private FolderUniqueComponent 	leftFilesComponent;
	private FolderUniqueComponent 	rightFilesComponent;
	private DetailComponent 		detailComponent;
	
	// ATTRIBUTES ==================================
	public boolean 			showDetails = false;
	/**
	 * Grid that receives F-key and toolbar actions; it stays null until a tab selection or
	 * setActiveControl assigns it, and executeFAction does nothing while it is null.
	 */
	private IUpdateInterface 		activeControl;
	/**
	 * Working folder handed to the native command window; it is updated only through
	 * updatePathLabel.
	 */
	private String 			currentPath;
	private Text 			cmdText;
	/**
	 * Left weight from the latest sash resize, stored even when the computed weights were
	 * rejected.
	 */
	private int 			oldWeight;

	/**
	 * Target width in pixels of the details pane; the resize listener turns it into a weight out
	 * of 1000.
	 */
	private int 			rightWidth = 320;

	public CTabFolder 		tabFolderLeft;
	public CTabFolder 		tabFolderRight;

	/**
	 * A tab whose name equals one of these defaults is created without a close button, so the
	 * first panel on each side cannot be closed from its tab.
	 */
	private String			defaultLeftTabName  = "LeftPanel";
	private String			defaultRightTabName = "RightPanel";

	// CONSTANTS ===================================
	public final String		separator 					= "%*-*%";
	/**
	 * Appended as the final segment of every tab key built in addLeftTab and addRightTab.
	 */
	public final String		folderTabString 			= "FOLDER_TAB";
	

	/**
	 * Clickable labels in compositeStatus; each forwards one EKeyAction, F1 through F10, to the
	 * active control on mouse-up.
	 */
	private Label lblPack;
	private Label lblUnPack;
	private Label lblView;
	private Label lblEdit;
	private Label lblCopy;
	private Label lblMove;
	private Label lblNewFolder;
	private Label lblDelete;
	private Label lblSearch;
	private Label lblMetadata;
	
	
	// CONSTRUCTOR =================================
	public CompositeTC( Composite parent, int style )
	{
		// Every layout below sets zero margins and spacing so the nested composites sit edge to
		// edge.
		super(parent, style);
		

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		compositeMain = new Composite(this, SWT.NONE);
		compositeMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_compositeMain = new GridLayout(1, false);
		gl_compositeMain.verticalSpacing = 0;
		gl_compositeMain.marginWidth = 0;
		gl_compositeMain.marginHeight = 0;
		gl_compositeMain.horizontalSpacing = 0;
		compositeMain.setLayout(gl_compositeMain);

		sashForm_1 = new SashForm(compositeMain, SWT.NONE);
		sashForm_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		sashForm_1.setSashWidth(2);
		// Keeps the details pane near a fixed width of rightWidth pixels as the window resizes,
		// expressed in a 1000-based weight scale. Example: 1280 px client width with rightWidth
		// 320 gives perChange 0.25, so the right weight becomes 250. The first weight is taken
		// from the right weight computed for this resize.
		sashForm_1.addListener(SWT.Resize, new Listener() 
		{
			public void handleEvent(Event event)
			{
				int width = sashForm_1.getClientArea().width;
				int[] weights = sashForm_1.getWeights();
				double perChange = (double) rightWidth / (double) width;
				weights[1] = (int) (perChange * 1000);
				weights[0] = 1000 - weights[1];
				oldWeight = weights[0];
				// The guard drops impossible splits. If the client width is smaller than
				// rightWidth, perChange exceeds 1: for 300 px, weights[1] is 1066 and weights[0]
				// is -66, so the weights are left unchanged. A width of 0 gives an infinite ratio,
				// which casts to Integer.MAX_VALUE and is also rejected.
				if (weights[0] > 0 && weights[1] > 0)
					sashForm_1.setWeights(weights);
			}
		});

		compositeFilesMain = new Composite(sashForm_1, SWT.NONE);
		GridLayout gl_compositeFilesMain = new GridLayout(1, false);
		gl_compositeFilesMain.horizontalSpacing = 0;
		gl_compositeFilesMain.verticalSpacing = 0;
		gl_compositeFilesMain.marginWidth = 0;
		gl_compositeFilesMain.marginHeight = 0;
		compositeFilesMain.setLayout(gl_compositeFilesMain);
		compositeFiles = new Composite(compositeFilesMain, SWT.NONE);
		GridLayout gl_compositeFiles = new GridLayout(1, false);
		gl_compositeFiles.verticalSpacing = 0;
		gl_compositeFiles.marginWidth = 0;
		gl_compositeFiles.marginHeight = 0;
		gl_compositeFiles.horizontalSpacing = 0;
		compositeFiles.setLayout(gl_compositeFiles);
		compositeFiles.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		compositeCommandLine 	= new Composite(compositeFilesMain, SWT.NONE);
		GridLayout gl_compositeCommandLine = new GridLayout( 2, false );
		gl_compositeCommandLine.horizontalSpacing = 0;
		gl_compositeCommandLine.verticalSpacing = 0;
		gl_compositeCommandLine.marginWidth = 0;
		gl_compositeCommandLine.marginHeight = 0;
		compositeCommandLine.setLayout( gl_compositeCommandLine );
		GridData gd_compositeCommandLine = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// Children of compositeFilesMain are stacked in creation order: the file panes, then the
		// command line, then the status labels.
		gd_compositeCommandLine.minimumHeight = 23;
		compositeCommandLine.setLayoutData( gd_compositeCommandLine );
		   
		
		pathLabel = new Label(compositeCommandLine, SWT.FLAT );
		pathLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		
		cmdText = new Text(compositeCommandLine, SWT.NONE);
		// Pressing Enter opens a native command window in currentPath; other keys edit the field
		// normally.
		cmdText.addKeyListener(new KeyAdapter() 
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if(e.keyCode == SWT.CR)
				{
					String commandText = cmdText.getText();
					openComandWindow(commandText);
				}
			}
		});

		GridData gd_cmdText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_cmdText.widthHint = 500;
		cmdText.setLayoutData(gd_cmdText);
		cmdText.setText("");

		compositeStatus = new Composite(compositeFilesMain, SWT.NONE);
		// Ten columns, one for each F-key label, so all ten labels sit on a single row.
		GridLayout gl_compositeStatus = new GridLayout(10, false);
		gl_compositeStatus.horizontalSpacing = 2;
		gl_compositeStatus.verticalSpacing = 0;
		gl_compositeStatus.marginWidth = 0;
		gl_compositeStatus.marginHeight = 0;
		compositeStatus.setLayout(gl_compositeStatus);
		GridData gd_compositeStatus = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_compositeStatus.minimumHeight = 22;
		gd_compositeStatus.heightHint = 22;
		compositeStatus.setLayoutData(gd_compositeStatus);

		lblPack 		= new Label(compositeStatus, SWT.CENTER);
		lblPack.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				executeFAction(EKeyAction.F1);
			}
		});
		
		// Built inline with the same values createStatusLabelGridData returns for the other nine
		// labels.
		GridData gd_lblButtons = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_lblButtons.verticalIndent = 3;
		gd_lblButtons.heightHint = 19;
		lblPack.setLayoutData(gd_lblButtons);
		lblPack.setText("F1 Pack [P]");

		lblUnPack 	= new Label(compositeStatus, SWT.CENTER);
		lblUnPack.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				executeFAction(EKeyAction.F2);
			}
		});
		lblUnPack.setLayoutData(createStatusLabelGridData());
		lblUnPack.setText("F2 Unpack [U]");

		lblView 			= new Label(compositeStatus, SWT.CENTER);
		lblView.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				executeFAction(EKeyAction.F3);
			}
		});
		lblView.setLayoutData(createStatusLabelGridData());
		lblView.setText("F3 View [V]");

		lblEdit 			= new Label(compositeStatus, SWT.CENTER);
		lblEdit.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				executeFAction(EKeyAction.F4);
			}
		});
		lblEdit.setLayoutData(createStatusLabelGridData());
		lblEdit.setText("F4 Edit [E]");

		lblCopy 			= new Label(compositeStatus, SWT.CENTER);
		lblCopy.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				executeFAction(EKeyAction.F5);
			}
		});
		lblCopy.setLayoutData(createStatusLabelGridData());
		lblCopy.setText("F5 Copy [C]");

		lblMove 			= new Label(compositeStatus, SWT.CENTER);
		lblMove.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				executeFAction(EKeyAction.F6);
			}
		});
		lblMove.setLayoutData(createStatusLabelGridData());
		lblMove.setText("F6 Move [M]");

		lblNewFolder 		= new Label(compositeStatus, SWT.CENTER);
		lblNewFolder.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				executeFAction(EKeyAction.F7);
			}
		});
		lblNewFolder.setLayoutData(createStatusLabelGridData());
		lblNewFolder.setText("F7 New Folder [N]");

		lblDelete 			= new Label(compositeStatus, SWT.CENTER);
		lblDelete.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				executeFAction(EKeyAction.F8);
			}
		});
		lblDelete.setLayoutData(createStatusLabelGridData());
		lblDelete.setText("F8 Delete");

		lblSearch 			= new Label(compositeStatus, SWT.CENTER);
		lblSearch.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				executeFAction(EKeyAction.F9);
			}
		});
		lblSearch.setLayoutData(createStatusLabelGridData());
		lblSearch.setText("F9 Search [S]");

		lblMetadata 		= new Label(compositeStatus, SWT.CENTER);
		lblMetadata.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				executeFAction(EKeyAction.F10);
			}
		});
		lblMetadata.setLayoutData(createStatusLabelGridData());
		lblMetadata.setText("F10 Metadata [T]");

		sashForm_2 = new SashForm(compositeFiles, SWT.NONE);
		sashForm_2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// SIDE === LEFT ============================
		compositeFLeft = new Composite(sashForm_2, SWT.NONE);
		GridLayout gl_compositeFLeft = new GridLayout(1, false);
		gl_compositeFLeft.verticalSpacing = 0;
		gl_compositeFLeft.marginWidth = 0;
		gl_compositeFLeft.marginHeight = 0;
		gl_compositeFLeft.horizontalSpacing = 0;
		compositeFLeft.setLayout(gl_compositeFLeft);
	
		// The flat, simple tab style with no selection bar; updateStyleView later supplies the
		// colors.
		tabFolderLeft = new CTabFolder( compositeFLeft, SWT.FLAT );
		tabFolderLeft.setSimple( true );
		tabFolderLeft.setSelectionBarThickness(0);
		tabFolderLeft.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// Each tab item's data holds the key under which its component sits in componentFolderMap;
		// the key routes the selection to that component.
		tabFolderLeft.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				String tabKey = ((CTabItem)e.item).getData().toString();
				handleTabSelectionChange(tabKey);
			}
		});
		
		// Runs handleCloseTabAction first, so the component is stopped and unregistered while its
		// widgets still exist, and only then disposes the tab's holder composite. event.doit is
		// left true, so CTabFolder also removes the item.
		tabFolderLeft.addCTabFolder2Listener(new CTabFolder2Adapter() {
			@Override
			public void close( CTabFolderEvent event)
			{
				String tabKey = ((CTabItem)event.item).getData().toString();
				handleCloseTabAction(tabKey);
				if(((CTabItem)event.item).getControl() != null)
					((CTabItem)event.item).getControl().dispose();
			}
		});

		compositeFRight = new Composite(sashForm_2, SWT.NONE);
		GridLayout gl_compositeFRight = new GridLayout(1, false);
		gl_compositeFRight.verticalSpacing = 0;
		gl_compositeFRight.marginWidth = 0;
		gl_compositeFRight.marginHeight = 0;
		gl_compositeFRight.horizontalSpacing = 0;
		compositeFRight.setLayout(gl_compositeFRight);

		tabFolderRight = new CTabFolder( compositeFRight, SWT.FLAT );
		tabFolderRight.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tabFolderRight.setSimple( true );
		tabFolderRight.setSelectionBarThickness(0);

		tabFolderRight.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				String tabKey = ((CTabItem)e.item).getData().toString();
				handleTabSelectionChange(tabKey);
			}
		});
		
		// Same close handling as the left folder: stop and unregister the component, then dispose
		// its holder.
		tabFolderRight.addCTabFolder2Listener(new CTabFolder2Adapter() {
			@Override
			public void close( CTabFolderEvent event)
			{
				String tabKey = ((CTabItem)event.item).getData().toString();
				handleCloseTabAction(tabKey);
				if(((CTabItem)event.item).getControl() != null)
					((CTabItem)event.item).getControl().dispose();
			}
		});

		// Left and right panes start at equal width.
		sashForm_2.setWeights(new int[]
		{ 1, 1 });

		compositeDetails = new Composite(sashForm_1, SWT.NONE);
		compositeDetails.setLayout(new FillLayout(SWT.HORIZONTAL));

		tabFolder_2 = new CTabFolder( compositeDetails, SWT.FLAT);
		tabFolder_2.setSingle( true );
		tabFolder_2.setSimple( true );
		
		tabFolder_2.setBackground(FFStyleParams.getInstance().getPanelBackColor());
		tabFolder_2.setSelectionBackground(FFStyleParams.getInstance().getTabsBackColor() );
		// Setting doit to false keeps the Details tab from being removed. The close button instead
		// toggles the pane, and since the pane is visible when the button is clicked, the toggle
		// hides it.
		tabFolder_2.addCTabFolder2Listener(new CTabFolder2Adapter() {
			@Override
			public void close( CTabFolderEvent event)
			{
				event.doit = false;
				showDetailsPanel();
			}
		});

		CTabItem tbtmDetails = new CTabItem(tabFolder_2, SWT.CLOSE);
		tbtmDetails.setText("Details");
		Composite holderDetails = new Composite(tabFolder_2, SWT.NONE);
		tbtmDetails.setControl(holderDetails);
		holderDetails.setLayout(new FillLayout(SWT.HORIZONTAL));
		// Initial split of roughly 73/27 between files and details, applied before the first
		// resize event recomputes it from rightWidth.
		sashForm_1.setWeights(new int[] { 400, 150 });
		detailComponent = new DetailComponent(holderDetails, SWT.NONE);
		
		tabFolder_2.setSelection( 0 );
		// Styles only the widgets created so far; tab contents are added afterwards and are not
		// touched by this call.
		updateStyleView();
		
		// Must run before initConfigurer, which reads the selected item of each folder to pick the
		// initially active views.
		initialTabConfigurer();
		initConfigurer();
	}
	
	/**
	 * Shared layout data for status labels: fills its column horizontally, is 19 px high and sits
	 * 3 px below the row top.
	 */
	private GridData createStatusLabelGridData()
	{
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd.verticalIndent = 3;
		gd.heightHint = 19;
		return gd;
	}

	/**
	 * Restores each side's tabs from the saved configuration, or creates a single default tab when
	 * there is no configuration or that side's list is empty. Any exception is logged, and the
	 * remaining tabs are then not restored.
	 */
	private void initialTabConfigurer()
	{
		try
		{
			FFConfigParamDb cpdb 				 = FileFreakConfigurer.getInstance().configParamDb;
			// A null configuration takes the default path for both sides, so configParamDb is not
			// read further here in that case.
			if(cpdb == null || (cpdb != null && cpdb.openTabLeftSide.size() == 0))
			{
				addLeftTab( defaultLeftTabName, null, null );
				tabFolderLeft.setSelection(0);
			}
			else
			{
				List<String[]> leftTabs = cpdb.openTabLeftSide;
				for(String[] leftTab : leftTabs)
				{
					// Each saved entry is read by position: index 0 is the tab name, 1 the open
					// folder and 3 the view mode; index 2 is not used here.
					String tabName 	 = leftTab[0];
					String openFolder  = leftTab[1];
					String mode		 = leftTab[3];
					addLeftTab( tabName, openFolder, mode );
				}
				
				// Restores the previously selected tab. This programmatic selection fires no
				// selection listener, so the active view is set by initConfigurer instead.
				int leftIndex = cpdb.leftSideIndex;
				tabFolderLeft.setSelection(leftIndex);
			}
			
			
			if(cpdb == null || (cpdb != null && cpdb.openTabRightSide.size() == 0))
			{
				addRightTab( defaultRightTabName, null, null  );
				tabFolderRight.setSelection(0);
			}
			else
			{
				List<String[]> rightTabs = cpdb.openTabRightSide;
				for(String[] rightTab : rightTabs)
				{
					String tabName 	 = rightTab[0];
					String openFolder  = rightTab[1];
					String mode		 = rightTab[3];
					addRightTab( tabName, openFolder, mode );
				}
				
				int rightIndex = cpdb.rightSideIndex;
				tabFolderRight.setSelection(rightIndex);
			}
		}
		catch(Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Appends a clear command followed by one item per recent folder to the given menu. Selecting
	 * a folder item sends its text as the target path of a NAVIGATION_FOLDER toolbar action.
	 */
	public void getToolbarRecentMenu( Menu menu )
	{
		LinkedList<LestFileAdapter> recentList = FileFreakConfigurer.getInstance().getRecentSelected();
		
		// The clear item only resets the stored list; items already in this menu stay until the
		// menu is rebuilt.
		MenuItem mi1 = new MenuItem( menu, SWT.NONE);
		mi1.setText( "* CLEAR RECENT LIST" );
		mi1.addSelectionListener(new SelectionListener() 
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				FileFreakConfigurer.getInstance().resetRecentSelected();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0)
			{
			}
		});
		
		
		for(LestFileAdapter lfa : recentList)
		{
			MenuItem mi = new MenuItem( menu, SWT.NONE);
			mi.setText( lfa.getPath());
			mi.addSelectionListener(new SelectionListener() 
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// The menu item's own text is the folder path, so no lookup back into the
					// recent list is needed.
					String folder = ((MenuItem)e.widget).getText();
					executeToolbarAction(EToolbarAction.NAVIGATION_FOLDER, folder);
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent arg0)
				{
				}
			});
			
		}
		
	}


	/**
	 * Forwards a status-label click to the active grid; with no active control the click is
	 * ignored, and failures are logged.
	 */
	private void executeFAction( EKeyAction faction )
	{
		try
		{
			if(activeControl != null)
			{
				activeControl.executeFAction(faction);
			}
		}
		catch(Exception err)
		{
			LestLogger.getInstance().writeLog( err );
		}
	}


	/**
	 * Registers the selected tab of each side as that side's active view, giving focus to the left
	 * grid and removing it from the right one. With no tab selected, getSelectionIndex returns -1,
	 * getItem throws, and the error is only logged.
	 */
	private void initConfigurer()
	{
		try
		{
			// Relies on the key that addLeftTab stored as item data; a tab whose creation failed
			// has no map entry and is skipped.
			CTabItem selectedLeftTabItem 		 = tabFolderLeft.getItem(tabFolderLeft.getSelectionIndex());
			String key					 		 = selectedLeftTabItem.getData().toString();
			HashMap<String, FolderUniqueComponent> fmap = FileFreakConfigurer.getInstance().componentFolderMap;
			
			if(fmap.containsKey(key))
			{
				FolderUniqueComponent leftFilesComponent  = fmap.get(key);
				FileFreakConfigurer.getInstance().activeLeftView   = leftFilesComponent;
				leftFilesComponent.setGridFocus( true );
			}
			
			CTabItem selectedRightTabItem 			= tabFolderRight.getItem(tabFolderRight.getSelectionIndex());
			String keyR					 		 	= selectedRightTabItem.getData().toString();
			if(fmap.containsKey(keyR))
			{
				FolderUniqueComponent rightFilesComponent = fmap.get(keyR);
				FileFreakConfigurer.getInstance().activeRightView  = rightFilesComponent;
				rightFilesComponent.setGridFocus( false );
			}
			
		}
		catch(Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * SWT's Composite normally rejects subclasses outside its own packages; the empty override
	 * allows this class to extend it.
	 */
	@Override
	protected void checkSubclass()
	{
	}

	/**
	 * Toggles the details pane. Each call flips showDetails, so two calls return it to its
	 * starting state.
	 */
	@Override
	public void showDetailsPanel()
	{
		showDetails = !showDetails;
		compositeDetails.setVisible( showDetails );
		refreshForm();
	}
	
	@Override
	public void showConsolePanel()
	{
	}
	

	/**
	 * Lays out both sashes and then the whole shell, so hiding or showing the details pane gives
	 * its space back to the file area.
	 */
	private void refreshForm()
	{
		sashForm_1.layout();
		sashForm_2.layout();
		getShell().layout();
	}
	
	/**
	 * Applies the current showDetails value without toggling it, for use when the panel is first
	 * shown.
	 */
	@Override
	public void setupPanelView()
	{
		compositeDetails.setVisible( showDetails );
		refreshForm();
	}
	

	/**
	 * Re-lays out the files column and this composite after its children change size.
	 */
	@Override
	public void layoutComponent()
	{
		compositeFilesMain.layout();
		layout();
	}

	/**
	 * A hidden details pane is not refreshed, so showing it again keeps old content until the next
	 * update while it is visible.
	 */
	@Override
	public void updateDetailsPanel(List<LestFileAdapter> fileList, LestFileAdapter focusedFile)
	{
		if(showDetails)
		{
			detailComponent.updateDetails( fileList, focusedFile );
		}
	}
	
	/**
	 * The command is re-read from cmdText instead of taken from the parameter; the native window
	 * opens in currentPath, which is null until updatePathLabel has run.
	 */
	private void openComandWindow( String command )
	{
		try
		{
			String commandText = cmdText.getText();
			FileFreakConfigurer.getInstance().getNativeSupport().openComandWindow( commandText, currentPath );
		}
		catch(Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Called by the active file grid when its folder changes; stores the path for the command
	 * window and shows it as a prompt, for example "/home/docs> ".
	 */
	@Override
	public void updatePathLabel( String pathString )
	{
		currentPath = pathString;
		pathLabel.setText(pathString + "> ");
		// The label's width changes with the path, so the row is re-laid out to keep the command
		// field beside it.
		compositeCommandLine.layout();
	}
	
	/**
	 * Records the grid that reported activity and updates the active view for its side. A grid on
	 * neither side changes only activeControl, and any exception, including a null argument, is
	 * logged.
	 */
	@Override
	public void setActiveControl( IUpdateInterface activeControl )
	{
		try
		{
			this.activeControl = activeControl;
			if(this.activeControl.getGridConfig().getGridSide() == EControlSide.SIDE_LEFT)
			{
				FileFreakConfigurer.getInstance().activeLeftView = activeControl.getParentUniqueComponent();
			}
			else if(this.activeControl.getGridConfig().getGridSide() == EControlSide.SIDE_RIGHT)
			{
				FileFreakConfigurer.getInstance().activeRightView = activeControl.getParentUniqueComponent();
			}
			
			LestLogger.getInstance().writeLog("TC Set Active control -> ControlId: " + this.activeControl.getComponentInstanceId());
		}
		catch(Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Moves the selection one tab to the right for leftRight 1 or one to the left for -1 on the
	 * given side; other values do nothing. Example: with 3 tabs and index 2 selected, +1 fails the
	 * count check (3 > 3) and the selection stays.
	 */
	@Override
	public void showTab( int leftRight, EControlSide side )
	{
		if(side == EControlSide.SIDE_LEFT)
		{
			int tabindex = tabFolderLeft.getSelectionIndex();
			if(leftRight == 1)
			{
				if(tabFolderLeft.getItemCount() > tabindex + 1)
				{
					tabFolderLeft.setSelection(tabindex + 1);
					// setSelection fires no selection event, so the active component is updated
					// explicitly here.
					String tabKey = tabFolderLeft.getSelection().getData().toString();
					handleTabSelectionChange(tabKey);
				}
			}
			else if(leftRight == -1)
			{
				if(tabindex > 0)
				{
					tabFolderLeft.setSelection(tabindex - 1);
					String tabKey = tabFolderLeft.getSelection().getData().toString();
					handleTabSelectionChange(tabKey);
				}
			}
		}
		else if(side == EControlSide.SIDE_RIGHT)
		{
			int tabindex = tabFolderRight.getSelectionIndex();
			if(leftRight == 1)
			{
				if(tabFolderRight.getItemCount() > tabindex + 1)
				{
					tabFolderRight.setSelection(tabindex + 1);
					String tabKey = tabFolderRight.getSelection().getData().toString();
					handleTabSelectionChange(tabKey);
				}
			}
			else if(leftRight == -1)
			{
				if(tabindex > 0)
				{
					tabFolderRight.setSelection(tabindex - 1);
					String tabKey = tabFolderRight.getSelection().getData().toString();
					handleTabSelectionChange(tabKey);
				}
			}
		}
	}
	
	@Override
	public int getPanelIdentifier()
	{
		return 1;
	}

	public IUpdateInterface getActiveControl()
	{
		return activeControl;
	}

	/**
	 * NEW_TAB_FOLDER is handled here by opening a tab on the active grid's side: it is named after
	 * the folder when one is given, and otherwise through a name dialog. Every other action goes
	 * to the active grid. Exceptions are logged.
	 */
	public void executeToolbarAction( EToolbarAction tbaction, String folder )
	{
		try
		{
			if(tbaction == EToolbarAction.NEW_TAB_FOLDER)
			{
				if(activeControl.getGridConfig().getGridSide() == EControlSide.SIDE_LEFT)
				{
					if(folder != null)
					{
						addNewTabLeft(folder);
					}
					else
					{
						addNewTabLeft();
					}
				}
				else if(activeControl.getGridConfig().getGridSide() == EControlSide.SIDE_RIGHT)
				{
					if(folder != null)
					{
						addNewTabRight(folder);
					}
					else
					{
						addNewTabRight();
					}
				}
				
			}
			else
			{
				if(activeControl != null)
				{
					activeControl.executeToolbarAction(tbaction, folder);
				}
			}
		}
		catch(Exception err)
		{
			LestLogger.getInstance().writeLog( err );
		}
	}
	
	/**
	 * Reads all colors again from FFStyleParams, so the method can be called again after a theme
	 * change. An exception stops the remaining assignments and is ignored without logging.
	 */
	public void updateStyleView()
	{
		try
		{
			sashForm_1.setBackground( FFStyleParams.getInstance().getStatusLinesColor() );
			sashForm_2.setBackground( FFStyleParams.getInstance().getStatusLinesColor() );
			
			compositeMain.setBackground( FFStyleParams.getInstance().getPanelBackColor()	);
			compositeMain.setForeground( FFStyleParams.getInstance().getTableForegroundColor() );
			compositeFilesMain.setBackground( FFStyleParams.getInstance().getPanelBackColor()	);
			compositeFilesMain.setForeground( FFStyleParams.getInstance().getTableForegroundColor() );
			compositeFiles.setBackground( FFStyleParams.getInstance().getPanelBackColor()	);
			compositeFiles.setForeground( FFStyleParams.getInstance().getTableForegroundColor() );
			compositeFLeft.setBackground( FFStyleParams.getInstance().getPanelBackColor()	);
			compositeFLeft.setForeground( FFStyleParams.getInstance().getTableForegroundColor() );
			compositeFRight.setBackground( FFStyleParams.getInstance().getPanelBackColor()	);
			compositeFRight.setForeground( FFStyleParams.getInstance().getTableForegroundColor() );
			compositeCommandLine.setBackground( FFStyleParams.getInstance().getPanelBackColor()	);
			compositeCommandLine.setForeground( FFStyleParams.getInstance().getTableForegroundColor() );
			pathLabel.setBackground( FFStyleParams.getInstance().getPanelBackColor()	);
			pathLabel.setForeground( FFStyleParams.getInstance().getTableForegroundColor() );
			cmdText.setBackground( FFStyleParams.getInstance().getTableBackgroundColor()	);
			cmdText.setForeground( FFStyleParams.getInstance().getTableForegroundColor() );
			compositeStatus.setBackground( FFStyleParams.getInstance().getPanelBackColor()	);
			compositeStatus.setForeground( FFStyleParams.getInstance().getTableForegroundColor() );
			
			tabFolderLeft.setBackground( FFStyleParams.getInstance().getPanelBackColor() );
			tabFolderLeft.setSelectionBackground( FFStyleParams.getInstance().getTableBackgroundColor() );
			tabFolderLeft.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			tabFolderLeft.setSelectionForeground( FFStyleParams.getInstance().getTableForegroundColor() );
			
			tabFolderRight.setBackground( FFStyleParams.getInstance().getPanelBackColor() );
			tabFolderRight.setSelectionBackground( FFStyleParams.getInstance().getTableBackgroundColor() );
			tabFolderRight.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			tabFolderRight.setSelectionForeground( FFStyleParams.getInstance().getTableForegroundColor() );
			
			// Of the two setSelectionForeground calls on tabFolder_2 below, the later one sets the
			// color that remains.
			tabFolder_2.setSelectionBackground(FFStyleParams.getInstance().getPanelBackColor());
			tabFolder_2.setSelectionForeground(FFStyleParams.getInstance().getExplorerBackgroundColor());
			tabFolder_2.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			tabFolder_2.setSelectionForeground( FFStyleParams.getInstance().getTableForegroundColor() );

			compositeDetails.setBackground( FFStyleParams.getInstance().getPanelBackColor() );
			compositeDetails.setForeground(FFStyleParams.getInstance().getTableForegroundColor() );
			
			detailComponent.updateStyleView();
			
			lblPack.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblPack.setBackground(FFStyleParams.getInstance().getTabsBackColor());
			lblUnPack.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblUnPack.setBackground(FFStyleParams.getInstance().getTabsBackColor());
			lblView.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblView.setBackground(FFStyleParams.getInstance().getTabsBackColor());
			lblEdit.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblEdit.setBackground(FFStyleParams.getInstance().getTabsBackColor());
			lblCopy.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblCopy.setBackground(FFStyleParams.getInstance().getTabsBackColor());
			lblMove.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblMove.setBackground(FFStyleParams.getInstance().getTabsBackColor());
			lblNewFolder.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblNewFolder.setBackground(FFStyleParams.getInstance().getTabsBackColor());
			lblDelete.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblDelete.setBackground(FFStyleParams.getInstance().getTabsBackColor());
			lblSearch.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblSearch.setBackground(FFStyleParams.getInstance().getTabsBackColor());
			lblMetadata.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
			lblMetadata.setBackground(FFStyleParams.getInstance().getTabsBackColor());
			
		}
		catch(Exception e)
		{
		}	
	}
	
	/**
	 * Asks for a name and, on OK, adds an empty left tab and makes it active. The suggested name
	 * counts the tabs that already exist: with 2 tabs the suggestion is "LeftPanel_2".
	 */
	private void addNewTabLeft()
	{
		try
		{
			int count = tabFolderLeft.getItemCount();
			String defaultName = defaultLeftTabName + "_" + count;
			FileActionNewFolderDialog nameDialog = new FileActionNewFolderDialog( tabFolderLeft.getShell(), SWT.OK, defaultName, "Enter the new tab name" );
			// The dialog returns an Integer status; any value other than SWT.OK leaves the folder
			// unchanged.
			int ok = (Integer)nameDialog.open();
			if(ok == SWT.OK)
			{
				// If the user enters exactly "LeftPanel", the new tab matches the default name and
				// gets no close button.
				defaultName = nameDialog.folderName;
				String key = addLeftTab( defaultName, null, null );
				count = tabFolderLeft.getItemCount();
				// The selection is applied later on the UI thread, while handleTabSelectionChange
				// runs at once, so the component becomes active before the tab is shown as
				// selected.
				changeTabSelection(tabFolderLeft, count - 1);
				handleTabSelectionChange(key);
			}
		}
		catch(Exception err)
		{
			LestLogger.getInstance().writeLog( err );
		}
	}

	/**
	 * Opens the given folder in a new left tab named after its last path segment.
	 */
	private void addNewTabLeft( String path )
	{
		try
		{
			// Backslashes are normalized before searching, so "C:\\data\\photos" gives "photos". A
			// trailing separator, as in "/tmp/", gives an empty name, and a path with no separator
			// is used whole.
			String defaultName = path.substring(path.replace("\\", "/").lastIndexOf("/") + 1);
			String key = addLeftTab( defaultName, path, null );
			int count = tabFolderLeft.getItemCount();
			changeTabSelection(tabFolderLeft, count - 1);
			handleTabSelectionChange(key);
		}
		catch(Exception err)
		{
			LestLogger.getInstance().writeLog( err );
		}
	}

	/**
	 * Right-side counterpart of addNewTabLeft(String), using the same naming rule.
	 */
	private void addNewTabRight( String path )
	{
		try
		{
			String defaultName = path.substring(path.replace("\\", "/").lastIndexOf("/") + 1);
			String key = addRightTab( defaultName, path, null );
			int count = tabFolderRight.getItemCount();
			changeTabSelection(tabFolderRight, count - 1);
			handleTabSelectionChange(key);
		}
		catch(Exception err)
		{
			LestLogger.getInstance().writeLog( err );
		}
	}

	
	/**
	 * Creates a left tab with its holder and file component, opens the folder or an empty adapter,
	 * applies the view mode and registers the component under a new key. It returns that key, or
	 * null if any step throws; a later selection with a null key finds no map entry and does
	 * nothing.
	 */
	private String addLeftTab( String tabName, String openFolder, String mode )
	{
		String res = null;
		try
		{
			CTabItem tbtmLeftpanel = new CTabItem(tabFolderLeft, SWT.NONE);
			tbtmLeftpanel.setText(tabName);
			tbtmLeftpanel.setImage(LestImageHelper.getInstance().getFolderImage());
			Date now = new Date();
			// The key has the form name, separator, current milliseconds, separator, "FOLDER_TAB",
			// for example "Docs%*-*%<millis>%*-*%FOLDER_TAB". Two tabs with the same name created
			// in the same millisecond would get one key, and the later put would replace the
			// earlier entry.
			String key = tabName + separator + now.getTime() + separator + folderTabString;
			tbtmLeftpanel.setData(key);
			
			if(!tabName.equals(defaultLeftTabName))
			{
				tbtmLeftpanel.setShowClose(true);
			}
			else
			{
				tbtmLeftpanel.setShowClose(false);
			}

			// The holder is the tab's control; disposing it when the tab closes also disposes the
			// file component inside it.
			Composite holderLeft = new Composite(tabFolderLeft, SWT.NONE);
			tbtmLeftpanel.setControl(holderLeft);
			holderLeft.setLayout(new FillLayout(SWT.HORIZONTAL));
			FolderUniqueComponent leftFilesComponent = new FolderUniqueComponent(holderLeft, SWT.NONE, EGridComponentRole.ROLE_SIDE_VIEW, EControlSide.SIDE_LEFT, this );
			// Opening a folder reads showHiddenFiles from configParamDb; the default tab passes
			// null here, so this is not reached when there is no configuration.
			if(openFolder != null)
			{
				Path file = Paths.get(openFolder);
				LestFileAdapter lfa = LestFile.getInstance().getLestFileForPath(file, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles );
				leftFilesComponent.setupFolder( lfa );
			}
			else
			{
				leftFilesComponent.setupFolder(new LestFileAdapter());
			}
			// Only "MODE-1" (table), "MODE-2" (gallery) and "MODE-3" (preview) switch the view;
			// null or any other string keeps the component's initial view.
			if(mode != null)
			{
				if(mode.equals("MODE-1"))
				{
					leftFilesComponent.switchViewTable();
				}
				else if(mode.equals("MODE-2"))
				{
					leftFilesComponent.switchViewGallery();
				}
				else if(mode.equals("MODE-3"))
				{
					leftFilesComponent.switchViewPreview();
				}
			}
			
			// Registering in the shared map lets selection, close and initConfigurer find this
			// component from the tab's data key.
			HashMap<String, FolderUniqueComponent> fmap = FileFreakConfigurer.getInstance().componentFolderMap;
			fmap.put(key, leftFilesComponent);
			res = key;
		}
		catch(Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
		return( res );
	}

	/**
	 * Right-side counterpart of addNewTabLeft(): the suggested name is "RightPanel_" plus the
	 * current tab count, and a new empty tab is added on OK.
	 */
	private void addNewTabRight()
	{
		try
		{
			int count = tabFolderRight.getItemCount();
			String defaultName = defaultRightTabName + "_" + count;
			FileActionNewFolderDialog nameDialog = new FileActionNewFolderDialog( tabFolderRight.getShell(), SWT.OK, defaultName, "Enter the new tab name" );
			int ok = (Integer)nameDialog.open();
			if(ok == SWT.OK)
			{
				defaultName = nameDialog.folderName;
				String key = addRightTab( defaultName, null, null );
				count = tabFolderRight.getItemCount();
				changeTabSelection(tabFolderRight, count - 1);
				handleTabSelectionChange(key);
			}
		}
		catch(Exception err)
		{
			LestLogger.getInstance().writeLog( err );
		}
	}

	/**
	 * Same steps as addLeftTab on the right folder, with the component bound to SIDE_RIGHT.
	 */
	private String addRightTab( String tabName, String openFolder, String mode )
	{
		String res = null;
		try
		{
			// The SWT.CLOSE style is overridden by the setShowClose call below, so the default
			// right tab still shows no close button.
			CTabItem tbtmRightpanel = new CTabItem(tabFolderRight, SWT.CLOSE);
			tbtmRightpanel.setText(tabName);
			tbtmRightpanel.setImage(LestImageHelper.getInstance().getFolderImage());
			Date now = new Date();
			String key = tabName + separator + now.getTime() + separator + folderTabString;
			tbtmRightpanel.setData(key);
			if(!tabName.equals(defaultRightTabName))
			{
				tbtmRightpanel.setShowClose(true);
			}
			else
			{
				tbtmRightpanel.setShowClose(false);
			}
		
			Composite holderRight = new Composite(tabFolderRight, SWT.NONE);
			tbtmRightpanel.setControl(holderRight);
			holderRight.setLayout(new FillLayout(SWT.HORIZONTAL));
			FolderUniqueComponent rightFilesComponent = new FolderUniqueComponent(holderRight, SWT.NONE, EGridComponentRole.ROLE_SIDE_VIEW, EControlSide.SIDE_RIGHT, this );
			if(openFolder != null)
			{
				Path file = Paths.get(openFolder);
				LestFileAdapter lfa = LestFile.getInstance().getLestFileForPath(file, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles );
				rightFilesComponent.setupFolder( lfa );
			}
			else
			{
				rightFilesComponent.setupFolder(new LestFileAdapter());
			}
			if(mode != null)
			{
				if(mode.equals("MODE-1"))
				{
					rightFilesComponent.switchViewTable();
				}
				else if(mode.equals("MODE-2"))
				{
					rightFilesComponent.switchViewGallery();
				}
				else if(mode.equals("MODE-3"))
				{
					rightFilesComponent.switchViewPreview();
				}
			}
			HashMap<String, FolderUniqueComponent> fmap = FileFreakConfigurer.getInstance().componentFolderMap;
			fmap.put(key, rightFilesComponent);
			res = key;
		}
		catch(Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
		return( res );
	}

	/**
	 * Queues the selection change on the UI thread instead of applying it at once. Errors are
	 * logged both when scheduling and when the selection runs.
	 */
	private void changeTabSelection( CTabFolder tabFolder, int selection )
	{
		try
		{
			// asyncExec returns immediately; the Runnable runs later in the UI event loop, after
			// the current handler has finished.
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run()
				{
					try
					{
						tabFolder.setSelection( selection );
					}
					catch(Exception err)
					{
						LestLogger.getInstance().writeLog(err);
					}
				}
			});
		}
		catch(Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}
	

	/**
	 * Stops the closing tab's background work and drops it from the shared map; a key that is not
	 * in the map is ignored.
	 */
	private void handleCloseTabAction( String tabKey )
	{
		try
		{
			HashMap<String, FolderUniqueComponent> fmap = FileFreakConfigurer.getInstance().componentFolderMap;
			if(fmap.containsKey(tabKey))
			{
				FolderUniqueComponent fuc = fmap.get(tabKey);
				// Gallery, preview and folder watching are stopped before the entry is removed,
				// because the component can no longer be reached once it leaves the map.
				fuc.stopGalleryAndPreview();
				fuc.stopWatchService();
				fmap.remove(tabKey);
			}
		}
		catch(Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Makes the component behind a tab key the active view for its side and the target of F-key
	 * and toolbar actions. It leaves exactly one side-view grid focused, across both sides. A key
	 * that is not in the map changes nothing.
	 */
	private void handleTabSelectionChange( String tabKey )
	{
		try
		{
			HashMap<String, FolderUniqueComponent> fmap = FileFreakConfigurer.getInstance().componentFolderMap;
			if(fmap.containsKey(tabKey))
			{
				FolderUniqueComponent parentComponent = fmap.get(tabKey);
				if(parentComponent.getGrid().getGridConfig().getGridSide() == EControlSide.SIDE_LEFT)
				{
					FileFreakConfigurer.getInstance().activeLeftView  = parentComponent;
					parentComponent.setGridFocus( true );
					activeControl = parentComponent.getGrid();
					
					// Iterates over a copy of the map values; this clears focus from every
					// side-view grid on both sides, including the selected one.
					List<FolderUniqueComponent> components = new ArrayList<FolderUniqueComponent>( fmap.values() );
					for(FolderUniqueComponent fcomp : components)
					{
						if(fcomp.getComponentRole() == EGridComponentRole.ROLE_SIDE_VIEW)
						{
							fcomp.setGridFocus( false );
						}
					}
					// Focus is restored last, so after the loop the selected grid is the only
					// focused side view.
					parentComponent.setGridFocus( true );
				}
				else if(parentComponent.getGrid().getGridConfig().getGridSide() == EControlSide.SIDE_RIGHT)
				{
					FileFreakConfigurer.getInstance().activeRightView  = parentComponent;
					parentComponent.setGridFocus( true );
					activeControl = parentComponent.getGrid();
					
					List<FolderUniqueComponent> components = new ArrayList<FolderUniqueComponent>( fmap.values() );
					for(FolderUniqueComponent fcomp : components)
					{
						if(fcomp.getComponentRole() == EGridComponentRole.ROLE_SIDE_VIEW)
						{
							fcomp.setGridFocus( false );
						}
					}
					parentComponent.setGridFocus( true );
				}
			}
		}
		catch(Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}
}
