/*
 * Shows a search dialog with a criteria pane on the left and a result grid on the right, and runs
 * the file search on a background thread. executeSearch opens a progress dialog and starts a
 * FileSearchWorker, which walks each source path with a name or text visitor and gathers matching
 * paths. The worker hands the list to updateResult, which posts to the UI thread to turn the paths
 * into LestFileAdapter rows, fill the grid, register this dialog as its observer and close the
 * progress dialog. Picking a row reaches selectionChange, which passes the file to parentControl
 * and closes the shell; closing the shell or pressing Cancel stops a running worker.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.component.ILestObserver;
import com.calnovia.filefreak.component.SearchCriteriaBasicComponent;
import com.calnovia.filefreak.component.SearchResultComponent;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.control.grid.EGridComponentRole;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.filemng.LestVisitSearch;
import com.calnovia.filefreak.filemng.LestVisitSearchText;
import com.calnovia.filefreak.lestdb.LestCriteria;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestLogger;

import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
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
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class FileActionSearchMetaDialog extends Dialog implements ILestObserver {

	/**
	 * Set to this dialog in open(); the anonymous Runnables use it to pass the dialog itself,
	 * because inside them this refers to the Runnable.
	 */
	protected FileActionSearchMetaDialog instance;
	protected Object result;
	protected Shell shlFileSearchDialog;
	private SashForm sashForm;
	
	private SearchCriteriaBasicComponent searchCriteria;
	private SearchResultComponent searchResult;
	
	private String[] sourcePath;
	private FileSearchWorker searchWorker;
	private int oldWeight;
	/**
	 * Target pixel width of the left pane, turned into sash weights by the resize listener in
	 * createContents.
	 */
	private int leftWidth = 330;
	private IUpdateInterface parentControl;
	/**
	 * Created on the UI thread by openInfoDialog and later read by updateResult2 and
	 * closeInfoDialog; while it is still null those calls throw, and the error is logged.
	 */
	private InfoProgressDialog messageProgress;
	private Composite composite_1;
	
	public FileActionSearchMetaDialog(Shell parent, int style, String[] sourcePath, IUpdateInterface parentControl) {
		super(parent, style);
		this.sourcePath = sourcePath;
		this.parentControl = parentControl;
		setText("SWT Dialog");
	}

	/**
	 * Centers the dialog over the active shell, so it must run after createContents has sized the
	 * shell. For example, an active shell at x 100 and width 1200 with this 900-wide dialog gives
	 * x = 100 + (1200 - 900) / 2 = 250. With no active shell, getActiveShell returns null, the
	 * exception is logged and the shell keeps its default location.
	 */
	private void setupPosition()
	{
		try {
			Shell primary = Display.getDefault().getActiveShell();
		    Rectangle bounds = primary.getBounds();
		    Rectangle rect = shlFileSearchDialog.getBounds();
		    int x = bounds.x + (bounds.width - rect.width) / 2;
		    int y = bounds.y + (bounds.height - rect.height) / 2;
			shlFileSearchDialog.setLocation(x, y);
		    }
		catch (Exception err)
			{
			LestLogger.getInstance().writeLog(err);
			}
		}
	
	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		createContents();
		setupPosition();
		instance = this;
		shlFileSearchDialog.open();
		shlFileSearchDialog.layout();
		Display display = getParent().getDisplay();
		// Blocks in the SWT event loop until the shell is disposed, whether by Cancel, by the
		// close box or by selectionChange.
		while (!shlFileSearchDialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shlFileSearchDialog = new Shell(getParent(), SWT.CLOSE | SWT.TITLE | SWT.MAX | SWT.RESIZE);
		// Closing the window by any route, Cancel and selectionChange included, fires this, so a
		// running walk is told to stop.
		shlFileSearchDialog.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				if (searchWorker != null)
				{
					searchWorker.setThreadActive(false);
				}
			}
		});
		shlFileSearchDialog.setSize(900, 613);
		shlFileSearchDialog.setText("File Search Dialog");
		shlFileSearchDialog.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_mode_gs.png"));
		shlFileSearchDialog.setLayout(new GridLayout(1, false));
		
		Composite composite = new Composite(shlFileSearchDialog, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		sashForm = new SashForm(composite, SWT.NONE);
		sashForm.setSashWidth(2);
		// keep the left pane at a fixed pixel width when the sash is resized
		sashForm.addListener (SWT.Resize, new Listener () {
			@Override
		      public void handleEvent (Event event) {
		          // Weights sum to 1000, so the left share tracks leftWidth pixels. For example,
		          // width 1100 gives 330/1100 = 0.3, which sets weights 300 and 700. A client area
		          // narrower than leftWidth, zero width included, caps the left share at 1000.
		          int width = sashForm.getClientArea ().width;
		      	  int [] weights = sashForm.getWeights();
		      	  double perChange = Math.min(1d, (double)leftWidth / (double)width);
		          weights [0] = (int) (perChange * 1000d);
		          weights [1] = 1000 - weights [0];
		          oldWeight = weights [0];
		          sashForm.setWeights (weights);
		      }
		  });

		Composite compositeSearch = new Composite(sashForm, SWT.NONE);
		Composite compositeResult = new Composite(sashForm, SWT.NONE);
		
		GridLayout gl_compositeSearch = new GridLayout(1, false);
		gl_compositeSearch.verticalSpacing = 0;
		gl_compositeSearch.marginWidth = 0;
		gl_compositeSearch.marginHeight = 0;
		gl_compositeSearch.horizontalSpacing = 0;
		compositeSearch.setLayout(gl_compositeSearch);
		
		searchCriteria = new SearchCriteriaBasicComponent(compositeSearch, SWT.NONE, null, sourcePath);
		searchCriteria.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		GridLayout gl_compositeResult = new GridLayout(1, false);
		gl_compositeResult.verticalSpacing = 0;
		gl_compositeResult.marginWidth = 0;
		gl_compositeResult.marginHeight = 0;
		gl_compositeResult.horizontalSpacing = 0;
		compositeResult.setLayout(gl_compositeResult);

		searchResult = new SearchResultComponent(compositeResult, SWT.NONE, null, EGridComponentRole.ROLE_BASIC_SEARCH_VIEW, true);
		// Assumes SearchResultComponent lays itself out with a GridLayout; any other layout type
		// would throw ClassCastException here.
		GridLayout gridLayout = (GridLayout) searchResult.getLayout();
		gridLayout.horizontalSpacing = 0;
		searchResult.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// Starting weights only; the first Resize event replaces them with the ratio computed from
		// leftWidth.
		sashForm.setWeights(new int[] {320, 562});
		
		composite_1 = new Composite(shlFileSearchDialog, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		GridLayout gl_composite_1 = new GridLayout(1, false);
		gl_composite_1.verticalSpacing = 0;
		gl_composite_1.marginWidth = 0;
		gl_composite_1.marginHeight = 0;
		gl_composite_1.horizontalSpacing = 0;
		composite_1.setLayout(gl_composite_1);
		
		Button btnCancel = new Button(composite_1, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (searchWorker != null)
				{
					// Stops the walk before closing; close then fires shellClosed, which sets the
					// stop flags again.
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
	 * Queues the progress dialog for the UI thread and starts the worker right away. Each call
	 * builds a new worker from sourcePath and the given criteria, and any exception while starting
	 * is logged.
	 */
	public void executeSearch(LestCriteria lc)
	{
		try {
			openInfoDialog("Search in progress");
			searchWorker = new FileSearchWorker(sourcePath, lc);
			searchWorker.start();
			}
		catch (Exception err)
			{
			LestLogger.getInstance().writeLog(err);
			}
	}
	
	/**
	 * Called from the worker thread. SWT widgets may only be touched on the UI thread, so the
	 * path-to-adapter conversion and the grid refresh are posted with asyncExec. Paths for which
	 * getLestFileForPath returns null are left out of the grid.
	 */
	public void updateResult(final List<String> foundFiles)
	{
		Display.getDefault().asyncExec(new Runnable() {
	           public void run() {
	        	   	try {
						List<LestFileAdapter> lfaList = new ArrayList<>();
						for (String file : foundFiles)
						{
							Path filePath = Paths.get(file);
							LestFileAdapter lfa = LestFile.getInstance().getLestFileForPath(filePath, FileFreakConfigurer.getInstance().configParamDb.showHiddenFiles);
							if (lfa != null) {
								lfaList.add(lfa);
							}
						}
						searchResult.updateData(lfaList);
						// Uses instance rather than this, because at this point this is the
						// Runnable.
						searchResult.getGrid().addObserver(instance);
						searchResult.viewComponent.redraw();
						searchResult.viewComponent.layout();
						shlFileSearchDialog.layout();
						}
					catch (Exception err)
						{
						LestLogger.getInstance().writeLog(err);
						}
	           }
		});
		// closeInfoDialog queues its own Runnable after the one above, so the progress dialog
		// closes once the grid has been filled.
		closeInfoDialog();
	}

	/**
	 * Posts a running count to the progress dialog and stops the search once more than 20000 files
	 * are found: a count of 20000 keeps going, while 20001 calls stopSearch.
	 */
	public void updateResult2(final List<String> foundFiles)
	{
		Display.getDefault().asyncExec(new Runnable() {
	           public void run() {
	        	   	try {
	        	   		messageProgress.updateProgressInfoText("Found files: " + foundFiles.size());
	        	   		if (foundFiles.size() > 20000)
	        	   		{
	        	   			stopSearch();
	        	   		}
					}
					catch (Exception err)
						{
						LestLogger.getInstance().writeLog(err);
						}
	           }
		});
	}

	private void openInfoDialog(final String text) {
		Display.getDefault().asyncExec(new Runnable() {
	           public void run() {
	        	   	try {
	        	   		messageProgress = new InfoProgressDialog(shlFileSearchDialog, 2, text, true, null, true);
	        	   		messageProgress.open();

						}
					catch (Exception err)
						{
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
						}
					catch (Exception err)
						{
						LestLogger.getInstance().writeLog(err);
						}
	           }
		});
	}
	
	/**
	 * Any exception is ignored, including the one thrown when no search has started and
	 * searchWorker is null.
	 */
	public void stopSearch()
	{
		try {
			searchWorker.stopAction();
		    }
		  catch (Exception e)
			{
			}
	}

	/**
	 * Background thread that walks every source path in order and collects matching paths into
	 * fileList; its only UI work goes through updateResult.
	 */
	public class FileSearchWorker extends Thread implements IProgressUpdate
	{
		/**
		 * Declared volatile so that a stop requested from the UI thread is seen by this thread
		 * between walks.
		 */
		private volatile boolean threadActive = true;
		private String[] sourcePaths;
		private LestCriteria lc;
		private LestVisitSearch walkSearch;
		private LestVisitSearchText walkSearchText;
		private List<String> fileList;
		
		public FileSearchWorker(String[] sourcePath, LestCriteria lc) {
			sourcePaths = sourcePath;
			this.lc = lc;
			fileList = new ArrayList<>();
		}
		
		/**
		 * Whatever the argument, this also raises stopVisit on whichever visitors exist, which is
		 * why shellClosed uses it to stop the search.
		 */
		public void setThreadActive(boolean threadActive) {
			this.threadActive = threadActive;
			if (walkSearch != null)
			{
				walkSearch.stopVisit = true;
			}
			if (walkSearchText != null)
			{
				walkSearchText.stopVisit = true;
			}
		}
		
	    public void run()
	    {
	    	try {
	    		if (threadActive == true)
	    		{
		    		for (String sourcePath : sourcePaths)
		    		{
			    		Path searchDir = Paths.get(sourcePath);
			    		// FOLLOW_LINKS descends through symbolic links, to unlimited depth unless
			    		// subdirectories are not searched.
			    		// Files.walkFileTree detects link cycles and passes a
			    		// FileSystemLoopException to the visitor's visitFileFailed.
			    		EnumSet opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
			    		if (lc.isSearchInText() == false) {
							walkSearch = new LestVisitSearch(lc);
							// Depth 1 visits only the entries directly inside searchDir;
							// Integer.MAX_VALUE descends into every subfolder.
							Files.walkFileTree(searchDir, opts, lc.isSearchInSubfolders() ? Integer.MAX_VALUE : 1, walkSearch);
							List<String> foundFiles = walkSearch.getFoundFiles();
							fileList.addAll(foundFiles);
							// A stop is checked only after each walk returns, so the partial
							// matches of the interrupted walk are still kept.
							if (threadActive == false) break;
			    		}
			    		else {
			    			walkSearchText = new LestVisitSearchText(lc);
							Files.walkFileTree(searchDir, opts, lc.isSearchInSubfolders() ? Integer.MAX_VALUE : 1, walkSearchText);
							List<String> foundFiles = walkSearchText.getDocuments();
							fileList.addAll(foundFiles);
							if (threadActive == false) break;
			    		}
		    		}
	    		}
	    		// Reached after a normal finish or a stop. If a walk throws, the catch below
	    		// delivers the matches gathered so far.
	    		updateResult(fileList);
	    		threadActive = false;
		        }
		      catch (Exception e)
		    	{
	    		LestLogger.getInstance().writeLog(e);
	    		updateResult(fileList);
	    		threadActive = false;
		    	}
	    	LestLogger.getInstance().writeLog("*** THREAD STOP");
	   }
		
		/**
		 * Lowers threadActive and raises stopVisit on any existing visitor; run then breaks after
		 * the current walk and still delivers what it found.
		 */
		public void stopAction() {
			if (walkSearch != null)
				walkSearch.stopVisit = true;
			if (walkSearchText != null)
				walkSearchText.stopVisit = true;
			threadActive = false;
		}
		
			// IProgressUpdate
			public void updateThreadProgres(long size_Written, String newFile, String oldFile, int numberOfFiles, int progress) { }
			public void showMessageBox(final String messageTxt, final String opType) {}
		}

	/**
	 * Called when a row is chosen in the result grid this dialog observes; the close also stops
	 * any running worker through shellClosed.
	 */
	@Override
	public void selectionChange(LestFileAdapter lfa) {
		parentControl.setSearchResult(lfa);
		shlFileSearchDialog.close();
	}
	
}
