/*
 * Builds a search panel in which an outer sash splits a folder of search tabs from a closable
 * details pane. Inside each search tab, a second sash puts a criteria component on the left and a
 * result component on the right. Each search tab carries a unique key string, and the same key is
 * used for its result view in FileFreakConfigurer's componentSearchMap. The selection and close
 * listeners use that key to switch the globally active search view, move grid focus, and stop a
 * closing tab's gallery and preview. Toolbar actions either add a new tab or go to the active
 * control, and updateStyleView recolours every widget collected in the tracking lists.
 */
package com.calnovia.filefreak;

import com.calnovia.filefreak.component.ConsoleCompleteComponent;
import com.calnovia.filefreak.component.DetailComponent;
import com.calnovia.filefreak.component.FolderUniqueComponent;
import com.calnovia.filefreak.component.SearchCriteriaComponent;
import com.calnovia.filefreak.component.SearchResultComponent;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.grid.EGridComponentRole;
import com.calnovia.filefreak.control.grid.EToolbarAction;
import com.calnovia.filefreak.dialog.FileActionNewFolderDialog;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.EControlSide;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.wb.swt.SWTResourceManager;

public class CompositeGC extends Composite implements IPanelModeInterface {

	private Composite compositeDetails;
	private SashForm sashForm_1;
	private SashForm sashForm_2;	
	public CTabFolder tabFolderAll;
	private Composite compositeMain;
	/**
	 * Whether the details pane should be shown; showDetailsPanel toggles it, and
	 * updateDetailsPanel only forwards data while it is true.
	 */
	public boolean showDetails=false;
	
	private int oldWeight;
	/**
	 * Pixel width kept for the criteria side of each tab's inner sash; the resize listeners turn
	 * it into a weight out of 1000.
	 */
	private int leftWidth=330;
	/**
	 * Pixel width kept for the details pane on the right of the outer sash.
	 */
	private int rightWidth=320;
	private SearchResultComponent searchComponent;
	private ConsoleCompleteComponent consoleComplete;
	private SearchCriteriaComponent searchCriteria;
	private DetailComponent detailComponent;
	private Composite compositeFLeft;
	private CTabFolder tabFolderRight;
	private CTabFolder tabFolderLeft;
	private CTabFolder tabFolder_2;
	/**
	 * Target of forwarded toolbar actions, set through setActiveControl or to the grid of the
	 * selected search tab.
	 */
	private IUpdateInterface activeControl;
	private String defaultTabName="Search"; //$NON-NLS-1$
	/**
	 * Joins the tab name, the creation time in milliseconds and searchTabString into a tab key.
	 */
	public final String separator="%*-*%"; //$NON-NLS-1$
	public final String searchTabString="SEARCH_TAB"; //$NON-NLS-1$
	
	/**
	 * Every widget and component created, across all tabs, is collected in these lists so
	 * updateStyleView can recolour them; widgets of closed tabs stay in the lists, which is why
	 * updateStyleView checks isDisposed.
	 */
	private List<CTabFolder> tabFolders=new ArrayList<>();
	private List<SashForm> sashForms=new ArrayList<>();
	private List<Composite> composites=new ArrayList<>();
	private List<SearchCriteriaComponent> searchCriteriaComponents=new ArrayList<>();
	private List<SearchResultComponent> searchResultComponents=new ArrayList<>();

	/**
	 * Builds the outer sash with the first search tab, which has no close button, and the details
	 * pane, then registers the tab's result view under its key and shows an empty result list.
	 */
	public CompositeGC(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout(SWT.HORIZONTAL));
	
		compositeMain = new Composite(this, SWT.NONE);
		compositeMain.setLayout(new FillLayout(SWT.HORIZONTAL));
		composites.add(compositeMain);
	
		sashForm_1 = new SashForm(compositeMain, SWT.NONE);
		sashForm_1.setSashWidth(2);
		sashForms.add(sashForm_1);
	
		// Keeps the details pane at rightWidth pixels whatever the total width: at width 1280,
		// 320/1280 = 0.25 gives weights {750, 250}.
		sashForm_1.addListener(SWT.Resize, new Listener() {
			      public void handleEvent(Event e) {
			    	int width=sashForm_1.getClientArea().width;
			    	
			        int[] weights = sashForm_1.getWeights();
			        double perChange=(double)rightWidth/(double)width;
			        weights[1] =(int)(perChange*1000);
			        weights[0] =1000 - weights[1];
			        oldWeight=weights[0];
			        // If the area is narrower than 320 pixels the left weight goes negative (width
			        // 300 gives {-66, 1066}), and a zero width gives an infinite ratio that casts
			        // to Integer.MAX_VALUE, so in both cases the weights are left alone.
			        if(weights[0]>0 && weights[1]>0)
			        	sashForm_1.setWeights(weights);

			      }
			    });
			
		tabFolderAll = new CTabFolder(sashForm_1, SWT.FLAT);
		tabFolderAll.setBorderVisible(false);
		tabFolderAll.setSimple(true);
		tabFolderAll.setSelectionBarThickness(0);
		tabFolderAll.setLayout(new FillLayout(SWT.HORIZONTAL));
		tabFolders.add(tabFolderAll);
		
		CTabItem tbtmPanelAll = new CTabItem(tabFolderAll, SWT.NONE);
		tbtmPanelAll.setText(defaultTabName);
		tbtmPanelAll.setImage(LestImageHelper.getInstance().getSearchImage());
		Date now=new Date();
		
		// The timestamp makes the key unique per tab, e.g. Search%*-*%<millis>%*-*%SEARCH_TAB, and
		// the key links the tab item to its entry in componentSearchMap.
		String key=defaultTabName +separator+now.getTime()+separator+searchTabString;
		tbtmPanelAll.setData(key);
		
		tabFolderAll.setSelection(0);
		
		// User tab switches activate the result view registered under the selected tab's key.
		tabFolderAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String tabKey = ((CTabItem) e.item).getData().toString();
				handleTabSelectionChange(tabKey);
			}
		});
		
		// Runs before a closable tab goes away; the close is not vetoed, so the tab is disposed
		// after its view is stopped and unregistered.
		tabFolderAll.addCTabFolder2Listener(new CTabFolder2Adapter() {
			public void close(CTabFolderEvent event) {
				String tabKey = ((CTabItem) event.item).getData().toString();
				handleCloseTabAction(tabKey);
			}
		});
		
		Composite compositeFiles = new Composite(tabFolderAll, SWT.NONE);
		composites.add(compositeFiles);
		tbtmPanelAll.setControl(compositeFiles);
		compositeFiles.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		sashForm_2= new SashForm(compositeFiles, SWT.NONE);
		sashForms.add(sashForm_2);
		sashForm_2.setSashWidth(2);
		
		// Same rule as the outer sash but fixing the left side: leftWidth 330 at width 1100 gives
		// weights {300, 700}.
		sashForm_2.addListener(SWT.Resize, new Listener() {
		      public void handleEvent(Event e) {
		    	int width=sashForm_2.getClientArea().width;
		    	
		        int[] weights = sashForm_2.getWeights();
		        double perChange=(double)leftWidth/(double)width;
		        weights[0] =(int)(perChange*1000);
		        weights[1] =1000 - weights[0];
		        oldWeight=weights[0];
		        if(weights[0]>0 && weights[1]>0)
		        	sashForm_2.setWeights(weights);

		      }
		    });
		
		compositeFLeft = new Composite(sashForm_2, SWT.NONE);
		composites.add(compositeFLeft);
		compositeFLeft.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		tabFolderLeft = new CTabFolder(compositeFLeft, SWT.FLAT);
		tabFolderLeft.setBorderVisible(false);
		tabFolderLeft.setSingle(true);
		tabFolderLeft.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		tabFolders.add(tabFolderLeft);
		
		CTabItem tbtmLeftpanel = new CTabItem(tabFolderLeft, SWT.NONE);
		tbtmLeftpanel.setText("Criteria"); //$NON-NLS-1$
		tabFolderLeft.setSelection(0);
		
		Composite holder=new Composite(tabFolderLeft, SWT.NONE);
		composites.add(holder);
		holder.setBackground(SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND));
		tbtmLeftpanel.setControl(holder);
		holder.setLayout(new FillLayout(SWT.NONE));
		
		searchCriteria = new SearchCriteriaComponent(holder, SWT.NONE,null);
		searchCriteriaComponents.add(searchCriteria);
		
		Composite compositeFRight = new Composite(sashForm_2, SWT.NONE);
		compositeFRight.setLayout(new FillLayout(SWT.HORIZONTAL));
		composites.add(compositeFRight);
		
		tabFolderRight = new CTabFolder(compositeFRight, SWT.FLAT);
		tabFolderRight.setBorderVisible(false);
		tabFolderRight.setSingle(true);
		tabFolderRight.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		tabFolders.add(tabFolderRight);
		
		CTabItem tbtmSearchpanel = new CTabItem(tabFolderRight, SWT.NONE);
		tbtmSearchpanel.setText("Result"); //$NON-NLS-1$
		
		Composite holderSearch=new Composite(tabFolderRight, SWT.NONE);
		composites.add(holderSearch);
		tbtmSearchpanel.setControl(holderSearch);
		holderSearch.setLayout(new FillLayout(SWT.HORIZONTAL));
		tabFolderRight.setSelection(0);
		
		compositeDetails= new Composite(sashForm_1, SWT.NONE);
		compositeDetails.setLayout(new FillLayout(SWT.HORIZONTAL));
		composites.add(compositeDetails);
		
		tabFolder_2 = new CTabFolder(compositeDetails, SWT.FLAT);
		tabFolder_2.setBorderVisible(false);
		tabFolder_2.setSingle(true);
		tabFolder_2.setSelectionBarThickness(0);
		tabFolder_2.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		// Closing the details tab is vetoed with doit=false so the item survives; the click only
		// toggles the details pane through showDetailsPanel.
		tabFolder_2.addCTabFolder2Listener(new CTabFolder2Adapter() {
			public void close(CTabFolderEvent event){
				event.doit=false;
				showDetailsPanel();
		   
			}
		});
		tabFolders.add(tabFolder_2);
		
		CTabItem tbtmDetails = new CTabItem(tabFolder_2, SWT.CLOSE);
		tbtmDetails.setText("Details"); //$NON-NLS-1$
		
		Composite holderDetails=new Composite(tabFolder_2, SWT.NONE);
		tbtmDetails.setControl(holderDetails);
		holderDetails.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		// Initial split, used until the first resize event recomputes it from rightWidth.
		sashForm_1.setWeights(new int[] {400, 150});
		
		detailComponent = new DetailComponent(holderDetails, SWT.NONE);
						
		tabFolder_2.setSelection(0);
		
		searchComponent = new SearchResultComponent(holderSearch, SWT.NONE, this, EGridComponentRole.ROLE_SEARCH_VIEW,false);
		searchResultComponents.add(searchComponent);
		// Registers this tab's result view under the tab key so the selection and close handlers
		// can find it.
		HashMap<String,FolderUniqueComponent> fmap=FileFreakConfigurer.getInstance().componentSearchMap;
		fmap.put(key, searchComponent.viewComponent);
		this.updateStyleView();
		List<LestFileAdapter> result=new ArrayList<>();
		// Starts the result grid with an empty list.
		searchComponent.updateData(result);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Flips showDetails, applies it to the details pane and relays out so the outer divider moves.
	 */
	@Override
	public void showDetailsPanel() {
		showDetails=!showDetails;
		compositeDetails.setVisible(showDetails);
		refreshForm();
	}

	@Override
	public void showConsolePanel() {
		
	}
	
	/**
	 * Lays out the outer sash first, then the whole shell.
	 */
	private void refreshForm(){
		sashForm_1.layout(); /* reposition divider*/
		this.getShell().layout(); /*force minimum size to happen*/
	}

	/**
	 * Applies the current showDetails value without toggling it.
	 */
	@Override
	public void setupPanelView() {
		compositeDetails.setVisible(showDetails);	
		refreshForm();
	}
	
	@Override
	public void layoutComponent() {
		
	}

	/**
	 * Details are fed only while the pane is shown, so a hidden pane is not updated.
	 */
	@Override
	public void updateDetailsPanel(List<LestFileAdapter> fileList,LestFileAdapter focusedFile){
		if(showDetails==true){
			detailComponent.updateDetails(fileList, focusedFile);
		}
	}
	@Override
	public void updatePathLabel(String pathString) {
		
	}
	
	@Override
	public void setActiveControl(IUpdateInterface control){
		activeControl=control;
	}

	/**
	 * Moves the search tab selection one step right for leftRight 1 or left for -1, only when side
	 * is null and a neighbour exists; handleTabSelectionChange is called directly because a
	 * programmatic setSelection does not fire selection listeners.
	 */
	@Override
	public void showTab(int leftRight,EControlSide side) {
		
		if(side==null){
			int tabindex=tabFolderAll.getSelectionIndex();
			if(leftRight==1){
				
				if(tabFolderAll.getItemCount()>tabindex+1){
					tabFolderAll.setSelection(tabindex+1);					
					String tabKey = tabFolderAll.getSelection().getData().toString();
					handleTabSelectionChange(tabKey);
				}
			}else if(leftRight==-1){
				if(tabindex>0){
					tabFolderAll.setSelection(tabindex-1);						
					String tabKey = tabFolderAll.getSelection().getData().toString();
					handleTabSelectionChange(tabKey);
				}
			}
		}		
	}
	
	@Override
	public int getPanelIdentifier() {
		return 3;
	}

	
	/**
	 * NEW_TAB_FOLDER opens a new search tab; any other action goes to activeControl and is dropped
	 * when none is set, and exceptions are logged.
	 */
	public void executeToolbarAction(EToolbarAction tbaction,String folder){
		try{
			if(tbaction==EToolbarAction.NEW_TAB_FOLDER){
				addNewSearchTab();
			}else{
				if(activeControl!=null){
					activeControl.executeToolbarAction(tbaction,folder);
				}
			}
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Asks for a tab name, defaulting to Search_ plus the current tab count (Search_1 with one
	 * tab), and on OK builds a tab with the same criteria and result layout as the constructor's
	 * first tab.
	 */
	public void addNewSearchTab(){
		try{
			int count=tabFolderAll.getItemCount();
			String defaultName=defaultTabName+"_"+count;
			FileActionNewFolderDialog nameDialog=new FileActionNewFolderDialog(tabFolderAll.getShell(), SWT.OK,defaultName, "Enter the new tab name");

			// Only an OK result from the dialog builds the tab; any other result leaves the folder
			// unchanged.
			int result=(Integer)nameDialog.open();
			if(result==SWT.OK){
			
				String name=nameDialog.folderName;
				
				CTabItem tbtmPanelAll = new CTabItem(tabFolderAll, SWT.NONE);
				tbtmPanelAll.setText(name);
				tbtmPanelAll.setImage(LestImageHelper.getInstance().getSearchImage());
				// Unlike the first tab, added tabs show a close button, which leads to
				// handleCloseTabAction.
				tbtmPanelAll.setShowClose(true);
				Date now=new Date();
				String key=name +separator+now.getTime()+separator+searchTabString;
				tbtmPanelAll.setData(key);
				
				tabFolderAll.setSelection(0);
				tabFolderAll.setBorderVisible(false);
				tabFolders.add(tabFolderAll);
				
				Composite compositeFiles = new Composite(tabFolderAll, SWT.NONE);
				composites.add(compositeFiles);
				tbtmPanelAll.setControl(compositeFiles);
				compositeFiles.setLayout(new FillLayout(SWT.HORIZONTAL));
				
				// sashForm_2, compositeFLeft, tabFolderLeft, searchCriteria and tabFolderRight are
				// reassigned in this block, so these fields refer to the newest tab's widgets from
				// here on.
				sashForm_2= new SashForm(compositeFiles, SWT.NONE);
				sashForms.add(sashForm_2);
				sashForm_2.setSashWidth(2);
				
				sashForm_2.addListener(SWT.Resize, new Listener() {
				      public void handleEvent(Event e) {
				    	int width=sashForm_2.getClientArea().width;
				    	
				        int[] weights = sashForm_2.getWeights();
				        double perChange=(double)leftWidth/(double)width;
				        weights[0] =(int)(perChange*1000);
				        weights[1] =1000 - weights[0];
				        oldWeight=weights[0];
				        if(weights[0]>0 && weights[1]>0)
				        	sashForm_2.setWeights(weights);

				      }
				    });
				
				compositeFLeft = new Composite(sashForm_2, SWT.NONE);
				compositeFLeft.setLayout(new FillLayout(SWT.HORIZONTAL));
				composites.add(compositeFLeft);
				
				tabFolderLeft = new CTabFolder(compositeFLeft, SWT.FLAT);
				tabFolderLeft.setBorderVisible(false);
				tabFolderLeft.setSingle(true);
				tabFolderLeft.setSelectionBarThickness(0);
				tabFolders.add(tabFolderLeft);
				
				CTabItem tbtmLeftpanel = new CTabItem(tabFolderLeft, SWT.NONE);
				tbtmLeftpanel.setText("Criteria"); //$NON-NLS-1$
				tabFolderLeft.setSelection(0);
				
				Composite holder=new Composite(tabFolderLeft, SWT.NONE);
				composites.add(holder);
				holder.setBackground(SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND));
				tbtmLeftpanel.setControl(holder);
				holder.setLayout(new FillLayout(SWT.NONE));
				
				searchCriteria = new SearchCriteriaComponent(holder, SWT.NONE,null);
				searchCriteriaComponents.add(searchCriteria);		
				
				Composite compositeFRight = new Composite(sashForm_2, SWT.NONE);
				compositeFRight.setLayout(new FillLayout(SWT.HORIZONTAL));
				composites.add(compositeFRight);
				
				tabFolderRight = new CTabFolder(compositeFRight, SWT.FLAT);
				tabFolderRight.setBorderVisible(false);
				tabFolderRight.setSingle(true);
				tabFolderRight.setSelectionBarThickness(0);
				tabFolders.add(tabFolderRight);
				
				CTabItem tbtmSearchpanel = new CTabItem(tabFolderRight, SWT.NONE);
				tbtmSearchpanel.setText("Result");
							
				Composite holderSearch=new Composite(tabFolderRight, SWT.NONE);
				composites.add(holderSearch);
				tbtmSearchpanel.setControl(holderSearch);
				holderSearch.setLayout(new FillLayout(SWT.HORIZONTAL));
				
				tabFolderRight.setSelection(0);
				
				SearchResultComponent searchComponent2 = new SearchResultComponent(holderSearch, SWT.NONE, this, EGridComponentRole.ROLE_SEARCH_VIEW,false);
				searchResultComponents.add(searchComponent2);
				HashMap<String,FolderUniqueComponent> fmap=FileFreakConfigurer.getInstance().componentSearchMap;
				// Registers the new result view under the new tab's key, as the constructor does
				// for the first tab.
				fmap.put(key, searchComponent2.viewComponent);
							
				// The new tab is last; its selection is queued through changeTabSelection, while
				// handleTabSelectionChange makes it active right away.
				count=tabFolderAll.getItemCount();
				changeTabSelection(tabFolderAll, count-1);			
				handleTabSelectionChange(key);
				updateStyleView();
				searchComponent2.updateData(new ArrayList<LestFileAdapter>());
			}
			
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
	

	/**
	 * Queues the selection with asyncExec so it runs on the UI thread after the current event
	 * handling returns; failures inside the task are logged there.
	 */
	private void changeTabSelection(final CTabFolder tabFolder, final int selection){
		try{
			Display.getDefault().asyncExec(new Runnable() {
			
				@Override
				public void run() {
					
					try{
						tabFolder.setSelection(selection);
					
					}catch(Exception err){
						LestLogger.getInstance().writeLog(err);
					}
				}
			});
				
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Stops the closing tab's gallery and preview and drops its map entry; keys not in the map are
	 * ignored.
	 */
	private void handleCloseTabAction(String tabKey){
		try{
			HashMap<String,FolderUniqueComponent> fmap=FileFreakConfigurer.getInstance().componentSearchMap;
			if(fmap.containsKey(tabKey)){
				FolderUniqueComponent fuc= fmap.get(tabKey);
				fuc.stopGalleryAndPreview();
				fmap.remove(tabKey);
			}
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	
	/**
	 * Recolours the component in searchCriteria, the details component and every tracked widget
	 * not yet disposed with the FFStyleParams colours.
	 */
	public void updateStyleView(){
		try{
			
			searchCriteria.updateStyleView();
			detailComponent.updateStyleView();
			/* tabfolder */
			
			for(CTabFolder tabFolder:tabFolders){
				if(tabFolder.isDisposed()==false){
					tabFolder.setBorderVisible(false);
					tabFolder.setBackground(FFStyleParams.getInstance().getPanelBackColor());
					tabFolder.setSelectionBackground(FFStyleParams.getInstance().getTableBackgroundColor());
					tabFolder.setSelectionForeground( FFStyleParams.getInstance().getTableForegroundColor());
					tabFolder.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
				}
			}
		
			/* composites */
			for(Composite comp:composites){
				if(comp.isDisposed()==false){
					comp.setBackground(FFStyleParams.getInstance().getPanelBackColor());
					comp.setForeground(FFStyleParams.getInstance().getTableForegroundColor());
					
				}			
			}
			
			/* sash*/
			for(SashForm sf:sashForms){
				if(sf.isDisposed()==false){
					sf.setBackground(FFStyleParams.getInstance().getStatusLinesColor());
				}
			}
			for(SearchCriteriaComponent scc:searchCriteriaComponents){
				if(scc.isDisposed()==false){
					scc.updateStyleView();
				}
			}
			for(SearchResultComponent src:searchResultComponents){
				if(src.isDisposed()==false){
					src.updateStyleView();
				}
			}
			
				
		}catch(Exception e){
		}
	}
	
	/**
	 * Makes the tab's view the global activeSearchView, focuses its grid, routes toolbar actions
	 * to that grid and removes grid focus from every other search-view component in the map; a key
	 * not in the map changes nothing.
	 */
	private void handleTabSelectionChange(String tabKey ){
		try{
			HashMap<String,FolderUniqueComponent> fmap=FileFreakConfigurer.getInstance().componentSearchMap;
			if(fmap.containsKey(tabKey)){
				FolderUniqueComponent parentComponent= fmap.get(tabKey);
				FileFreakConfigurer.getInstance().activeSearchView=parentComponent;
				parentComponent.setGridFocus(true);
				activeControl=parentComponent.getGrid();
				List<FolderUniqueComponent> components= new ArrayList<>(fmap.values());
				for(FolderUniqueComponent fcomp:components){
					if(fcomp!=parentComponent && fcomp.getComponentRole()==EGridComponentRole.ROLE_SEARCH_VIEW){
						fcomp.setGridFocus(false);
					}
				}
			}
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
}
