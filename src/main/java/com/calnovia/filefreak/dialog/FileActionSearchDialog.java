/*
 * Shows a modal search dialog with two stacked criteria panels on the left and a result view on
 * the right. A search runs in a background FileSearchWorker thread that walks each source path
 * with a name or text visitor. Results come back to the UI thread through asyncExec, where found
 * paths become adapters enriched from the entity database. The F9 button swaps the criteria
 * panels. Choosing a result either opens a virtual desktop tab or passes the file to the parent
 * control, and then the dialog closes.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.component.ILestObserver;
import com.calnovia.filefreak.component.SearchCriteriaBasicComponent;
import com.calnovia.filefreak.component.SearchCriteriaComponent;
import com.calnovia.filefreak.component.SearchResultComponent;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.grid.EGridComponentRole;
import com.calnovia.filefreak.control.grid.EToolbarAction;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.filemng.LestVisitSearch;
import com.calnovia.filefreak.filemng.LestVisitSearchText;
import com.calnovia.filefreak.lestdb.LestCriteria;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.vdesktop.LestDragFigure;
import com.calnovia.filefreak.vdesktop.LestRootFigure;

import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class FileActionSearchDialog extends Dialog implements ILestObserver {

	/**
	 * Set to this in open() before the shell is shown, so later runnables can hand the dialog out
	 * as observer, visitor callback and progress owner.
	 */
	protected FileActionSearchDialog instance;
	protected Object result;
	protected Shell shlFileSearchDialog;
	private SashForm sashForm;
	private SearchCriteriaBasicComponent searchCriteria;
	private SearchCriteriaComponent searchCriteria2;
	private SearchResultComponent searchResult;
	/**
	 * Root directories searched by every worker, one walk per entry, in array order.
	 */
	private String[] sourcePath;
	private FileSearchWorker searchWorker;
	private int oldWeight;
	/**
	 * Pixel width the resize listener holds the left search panel at.
	 */
	private int leftWidth = 310;
	private IUpdateInterface parentControl; 
	private InfoProgressDialog messageProgress;
	private Composite composite_1;
	private StackLayout stackLayout;
	private Label lblNewLabel;
	private Button btnNewButton;
	private Composite compositeStack;
	
	public FileActionSearchDialog(Shell parent, int style, String[] sourcePath, IUpdateInterface parentControl) {
		super(parent, style);
		this.sourcePath = sourcePath;
		this.parentControl = parentControl;
		setText("SWT Dialog");
	}

	/**
	 * Centers the dialog over the active shell. If no shell is active, getActiveShell returns
	 * null, and the exception is logged while the dialog keeps its default location.
	 */
	private void setupPosition() {
		try {
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlFileSearchDialog.getBounds();

			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;
			shlFileSearchDialog.setLocation(x, y);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Builds the shell and runs a nested event loop that blocks the caller until the shell is
	 * disposed by Cancel, the title-bar close or a selection.
	 */
	public Object open() {
		createContents();
		setupPosition();
		instance = this;
		shlFileSearchDialog.open();
		shlFileSearchDialog.layout();
		Display display = getParent().getDisplay();
		while (!shlFileSearchDialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}
	
	private void createContents() {
		shlFileSearchDialog = new Shell(getParent(),SWT.CLOSE | SWT.TITLE | SWT.MAX | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shlFileSearchDialog.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				if(searchWorker!=null) {
					searchWorker.setThreadActive(false);
					searchResult.viewComponent.stopGalleryAndPreview();
					searchResult.viewComponent.stopWatchService();
				}
			}
		});
		shlFileSearchDialog.setSize(950, 720);
		shlFileSearchDialog.setText("File Search Dialog");
		shlFileSearchDialog.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_mode_gs.png"));
		shlFileSearchDialog.setLayout(new GridLayout(1, false));
		
		Composite composite = new Composite(shlFileSearchDialog, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		sashForm = new SashForm(composite, SWT.NONE);
		sashForm.setSashWidth(2);
		// Keep the search panel at a fixed pixel width when the dialog is resized
		sashForm.addListener(SWT.Resize, new Listener() {
	        public void handleEvent(Event event) {
	          int width = sashForm.getClientArea().width;
	          int weights[] = sashForm.getWeights();
	          // Converts the fixed pixel width into a per-mille weight. For example, a client
	          // width of 1000 gives 310/1000 = 0.31, so the weights become 310 and 690. Below 310
	          // pixels the left weight is capped at 1000 and the results get 0. A zero width
	          // divides to Infinity and is also capped at 1000.
	          double perChange = (double)leftWidth / width;
	          weights[0] = (int) Math.min(1000, perChange * 1000);
	          weights[1] = 1000 - weights[0];
	          oldWeight = weights[0];
	          sashForm.setWeights(weights);
	        };
	      });
		
		Composite compositeSearch = new Composite(sashForm, SWT.NONE);
		compositeStack = new Composite(compositeSearch, SWT.NONE);
		GridData gd_compositeStack = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		compositeStack.setLayoutData(gd_compositeStack);
		stackLayout = new StackLayout();
		compositeStack.setLayout(stackLayout);
		Composite compositeResult = new Composite(sashForm, SWT.NONE);
		
		GridLayout gl_compositeSearch = new GridLayout(1, false);
	    gl_compositeSearch.verticalSpacing = 0;
	    gl_compositeSearch.marginWidth = 0;
	    gl_compositeSearch.marginHeight = 0;
	    gl_compositeSearch.horizontalSpacing = 0;
	    compositeSearch.setLayout(gl_compositeSearch);
		
		// Both criteria panels share compositeStack, and the StackLayout shows only one at a time;
		// the basic panel starts on top.
		searchCriteria = new SearchCriteriaBasicComponent(compositeStack, SWT.NONE, this, sourcePath);
		searchCriteria.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		GridLayout gl_compositeResult = new GridLayout(1, false);
	    gl_compositeResult.verticalSpacing = 0;
	    gl_compositeResult.marginWidth = 0;
	    gl_compositeResult.marginHeight = 0;
	    gl_compositeResult.horizontalSpacing = 0;
	    compositeResult.setLayout(gl_compositeResult);
		
		searchCriteria2 = new SearchCriteriaComponent(compositeStack, SWT.NONE, this);
		searchCriteria2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		searchResult = new SearchResultComponent(compositeResult, SWT.NONE, null, EGridComponentRole.ROLE_BASIC_SEARCH_VIEW, true);
		GridLayout gridLayout = (GridLayout) searchResult.getLayout();
		gridLayout.horizontalSpacing = 0;
		searchResult.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Initial split only; the resize listener replaces these weights on the first resize.
		sashForm.setWeights(new int[] {200, 760});
		
		stackLayout.topControl = searchCriteria;
		
		composite_1 = new Composite(shlFileSearchDialog, SWT.NONE);
	    composite_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	    GridLayout gl_composite_1 = new GridLayout(1, false);
	    gl_composite_1.verticalSpacing = 0;
	    gl_composite_1.marginWidth = 0;
	    gl_composite_1.marginHeight = 0;
	    gl_composite_1.horizontalSpacing = 0;
	    composite_1.setLayout(gl_composite_1);
	    
	    Composite statusComposite = new Composite(composite_1, SWT.NONE);
	    GridData gd_statusComposite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
	    gd_statusComposite.minimumHeight = 30;
	    statusComposite.setLayoutData(gd_statusComposite);
	    GridLayout gl_statusComposite = new GridLayout(3, false);
	    gl_statusComposite.marginWidth = 0;
	    gl_statusComposite.verticalSpacing = 0;
	    gl_statusComposite.marginHeight = 0;
	    statusComposite.setLayout(gl_statusComposite);
	    
	    lblNewLabel = new Label(statusComposite, SWT.NONE);
	    lblNewLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
	    lblNewLabel.setText("Press F9 again to switch Meta data search or click ");
	    
	    btnNewButton = new Button(statusComposite, SWT.NONE);
	    btnNewButton.addMouseListener(new MouseAdapter() {
	    	@Override
	    	public void mouseDown(MouseEvent e) {
	    		switchCriteria();
	    	}
	    });
	    btnNewButton.setText("Meta data search");
	    
	    Button btnCancel = new Button(statusComposite, SWT.NONE);
	    btnCancel.addSelectionListener(new SelectionAdapter() {
	    	@Override
	    	public void widgetSelected(SelectionEvent e) {
	    		if(searchWorker!=null) {
	    			searchWorker.stopAction();
	    		}
	    		shlFileSearchDialog.close();
	    	}
	    });
	    
	    GridData gd_btnCancel = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
	    gd_btnCancel.minimumWidth = 100;
	    btnCancel.setLayoutData(gd_btnCancel);
	    btnCancel.setText("Cancel");
	}
	
	/**
	 * Toggles which criteria panel is on top and relabels the status hint and button to name the
	 * other mode. Focus and the clearing of results, done with an empty list, are queued with
	 * asyncExec so they run after the relayout. compositeStack.layout() is needed for the new top
	 * control to become visible.
	 */
	public void switchCriteria() {
		if(stackLayout.topControl == searchCriteria) {
			stackLayout.topControl = searchCriteria2;
			Display.getDefault().asyncExec(new Runnable() { 
	            public void run() { 
	            	searchCriteria2.setTextFocus();
	            	updateResult(new ArrayList<String>());
	            }
	        });
			
			lblNewLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_BLUE));
			lblNewLabel.setText("Press F9 again to switch to concrete files search or click ");
			btnNewButton.setText("Files from directories search");
		}else {
			stackLayout.topControl = searchCriteria;
			Display.getDefault().asyncExec(new Runnable() { 
	            public void run() { 
	            	searchCriteria.setTextFocus();
	            	updateResult(new ArrayList<String>());
	            }
	        });
			
			lblNewLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			lblNewLabel.setText("Press F9 again to switch to metadata search or click ");
			btnNewButton.setText("Meta data search");
		}
		compositeStack.layout();
	}
	
	public void focusResult() {
		searchResult.viewComponent.focusView();
	}
	
	/**
	 * Queues the progress dialog on the UI thread and starts a fresh worker on the current source
	 * paths. The worker's results arrive later through updateResult. Each call replaces the
	 * previous searchWorker reference.
	 */
	public void executeSearch(LestCriteria lc) {
		try {
			openInfoDialog("Search in progress");
			searchWorker = new FileSearchWorker(this.sourcePath, lc);
			searchWorker.start();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Can be called from the worker thread, so all widget work is posted to the UI thread. Each
	 * path is turned into an adapter that follows the showHiddenFiles setting. Paths that yield no
	 * adapter are dropped. Each kept adapter is enriched from the database. The close of the
	 * progress dialog is posted after the update runnable, and because asyncExec runs runnables in
	 * posting order, the dialog closes after the results are shown.
	 */
	public void updateResult(List<String> foundFiles) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					List<LestFileAdapter> lfaList = new ArrayList<>();
					for(String file : foundFiles) {
						Path filePath = Paths.get(file);
						LestFileAdapter lfa = LestFile.getInstance().getLestFileForPath(filePath, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
						if(lfa!=null) {
							lfaList.add(lfa);
							LestFileAdapterFull fullLfa = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(lfa.getPath(), LestFileAdapterFull.class);
							updateLfa(lfa,fullLfa);
						}
					}
					searchResult.updateData(lfaList);
					// Registers the dialog so that selecting a result calls selectionChange.
					searchResult.viewComponent.addObserver(instance);
					searchResult.viewComponent.redraw();
					searchResult.viewComponent.layout();
					shlFileSearchDialog.layout();
					searchCriteria2.setTextFocus();
					searchCriteria.setTextFocus();
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			}
		});
		closeInfoDialog();
	}

	/**
	 * A full entity stored under the file's path supplies the bookmark, mark, tags, categories and
	 * description. Without one, a plain entity looked up by the file's code only marks the adapter
	 * as indexed. With neither, the adapter stays as built.
	 */
	private void updateLfa(LestFileAdapter lfa, LestFileAdapterFull fullLfa) {
		if(fullLfa!=null) {
			lfa.setIndexed(true);
			lfa.setBookmark(fullLfa.getBookmark());
			lfa.setMark(fullLfa.getMark());
			lfa.setTagList(fullLfa.getTagList());
			lfa.setCategoryList(fullLfa.getCategoryList());
			lfa.setDescription(fullLfa.getDescription());			
		}else {
			LestFileAdapter dbLfa = (LestFileAdapter) LestEntityDb.getInstance().getEntity(lfa.getCode(), LestFileAdapter.class);
			if(dbLfa!=null) {
				lfa.setIndexed(true);
			}
		}
	}
	
	/**
	 * Same refresh as updateResult, for callers that already hold built adapters, so no path
	 * conversion or database enrichment happens here.
	 */
	public void updateResult3(List<LestFileAdapter> foundFiles) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					searchResult.updateData(foundFiles);
					searchResult.viewComponent.addObserver(instance);
					searchResult.viewComponent.redraw();
					searchResult.viewComponent.layout();
					shlFileSearchDialog.layout();
					searchCriteria2.setTextFocus();
					searchCriteria.setTextFocus();
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			}
		});
		closeInfoDialog();
	}
	
	private long execTimer = 0;
	
	/**
	 * Progress callback that posts the running count to the progress dialog. Once the count passes
	 * 20000, for example at 20001, it stops the search, and the worker then delivers what it has
	 * gathered.
	 */
	public void updateResult2(List<String> foundFiles) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					messageProgress.updateProgressInfoText(new StringBuilder().append("Found files: ").append(foundFiles.size()).toString());
					if(foundFiles.size()>20000) {
						stopSearch();
					}
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}				
			}
		});
	}
	
	/**
	 * The progress dialog is created inside the runnable, so messageProgress is only assigned once
	 * the UI thread processes it.
	 */
	private void openInfoDialog(String text) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					messageProgress = new InfoProgressDialog(shlFileSearchDialog, 2, text, true, instance, true);
					messageProgress.open();
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}									
			}
		});
	}
	
	private void closeInfoDialog() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					messageProgress.closeInfoDialog();
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}									
			}
		});
	}

	/**
	 * Any exception is swallowed, including the one raised when no search has started and
	 * searchWorker is null.
	 */
	public void stopSearch() {
		try { searchWorker.stopAction(); } catch(Exception e) {}
	}
	
	/**
	 * Background thread that walks every source path with one visitor per path and collects the
	 * matches in fileList. The UI thread stops it through setThreadActive(false) or stopAction.
	 * Both set the current visitor's stopVisit flag and clear threadActive.
	 */
	public class FileSearchWorker extends Thread implements IProgressUpdate {
		
		/**
		 * Volatile so that a stop written on the UI thread is seen by the worker between source
		 * paths.
		 */
		private volatile boolean threadActive = true;
		private String[] sourcePaths;
		private LestCriteria lc;
		private LestVisitSearch walkSearch;
		private LestVisitSearchText walkSearchText;
		private List<String> fileList;
		
		public FileSearchWorker(String[] sourcePath, LestCriteria lc) {
			this.sourcePaths = sourcePath;
			this.lc = lc;
			fileList = new ArrayList<String>();
		}
		
		/**
		 * Only the visitor of the path being walked can be flagged, because each path creates a
		 * new visitor and overwrites the field.
		 */
		public void setThreadActive(boolean threadActive) {
			this.threadActive = threadActive;
			if(walkSearch!=null) {
				walkSearch.stopVisit = true;
			}
			if(walkSearchText!=null) {
				walkSearchText.stopVisit = true;
			}
		}
		
		@Override
		public void run() {
			try {
				if(threadActive) {
					for(String sourcePath : sourcePaths) {
						Path searchDir = Paths.get(sourcePath);
			            // Symbolic links are followed; the depth is unlimited, or one level when
			            // subdirectories are not searched.
			            EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
			            // Text search uses a visitor that matches content and returns documents;
			            // otherwise a visitor matches by the criteria and returns found files.
			            if(!lc.isSearchInText()) {
							walkSearch = new LestVisitSearch(lc);
							// Gives the visitor this dialog, presumably for progress callbacks
							// such as updateResult2.
							walkSearch.fasd = instance;
							Files.walkFileTree(searchDir, opts, lc.isSearchInSubfolders() ? Integer.MAX_VALUE : 1, walkSearch);
							List<String> foundFiles = walkSearch.getFoundFiles();
							fileList.addAll(foundFiles);
							// A stop request ends the loop after the current walk, so later source
							// paths are skipped while results gathered so far are kept.
							if(!threadActive) {
								break;
							}
			            }else {
			            	walkSearchText = new LestVisitSearchText(lc);
							walkSearchText.fasd = instance;
							Files.walkFileTree(searchDir, opts, lc.isSearchInSubfolders() ? Integer.MAX_VALUE : 1, walkSearchText);
							List<String> foundFiles = walkSearchText.getDocuments();
							fileList.addAll(foundFiles);
							if(!threadActive) {
								break;
							}
			            }
					}
				}
				// Results are delivered even after a stop, so the view shows partial matches and
				// the progress dialog is closed.
				updateResult(fileList);
				threadActive = false;
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
				threadActive = false;
				// On a walk error, everything collected before the failure is still shown, and the
				// progress dialog is closed the same way.
				updateResult(fileList);
			}
			LestLogger.getInstance().writeLog("*** THREAD STOP");
		}
		
		/**
		 * Same effect as setThreadActive(false); called from Cancel and stopSearch.
		 */
		public void stopAction() {
			if(walkSearch!=null) {
				walkSearch.stopVisit = true;
			}
			if(walkSearchText!=null) {
				walkSearchText.stopVisit = true;
			}
			threadActive = false;
		}

		@Override
		public void updateThreadProgres(long fileSize, String textFrom, String textTo, int fileNumber, int currentProgress) {}

		@Override
		public void showMessageBox(String message, String destination) {}
	}

	@Override
	public void selectionChange(LestFileAdapter lfa) {
		if(lfa.getExtension().equals("vDesktop")) {
			String vdName = lfa.getPath();
			FileFreakConfigurer.getInstance().activeWC.executeToolbarAction(EToolbarAction.NEW_TAB_VDESK, vdName);
			FileFreakConfigurer.getInstance().ffApp.switchExplorerView();
			if(FileFreakConfigurer.getInstance().componentVDeskMap.containsKey(vdName)) {
				LestRootFigure lrf = FileFreakConfigurer.getInstance().componentVDeskMap.get(vdName);
				List<LestDragFigure> items = lrf.getChildren();
		        for(LestDragFigure ldf : items) {
		            if(ldf.figureId == lfa.getId()) {
		            	ldf.selected = true;
		            }
		        }
			}			
		}else {
			parentControl.setSearchResult(lfa);
		}
		shlFileSearchDialog.close();
	}
}
