/*
 * Runs a copy, move, compress or decompress job on a background worker thread while an SWT dialog
 * shows per-file and overall progress. The dialog creates a FileActionWorker, which first sizes
 * every source, then processes each root and reports each step through updateThreadProgres. That
 * method turns running totals into percentages and labels and calls updateProgres, which queues
 * the widget changes onto the UI thread with asyncExec. Control flows back through shared flags
 * (threadStop, threadActive, pauseFlag, fileOption), which are checked between roots. The
 * Background button hands the same worker to a second, non-modal dialog that takes over its
 * progress updates.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.filemng.FileActionDbHandler;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.filemng.LestVisitCopy;
import com.calnovia.filefreak.filemng.LestVisitCount;
import com.calnovia.filefreak.filemng.LestVisitMove;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.CompressConfig;
import com.calnovia.filefreak.utils.LestCompressUtilCommon;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.utils.MobileUtil;

import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog is both the window and the progress sink: its worker calls updateProgres,
 * updateDialog and showErrorMessageBox from another thread, and each of them reposts its work to
 * the UI thread.
 */
public class FileActionProgressDialog extends Dialog implements IProgressDialogUpdate {
	protected Object result;
	protected Shell shlFileActionProgress;
	private Label lblCurrent;
	private Label lblEntire;
	private ProgressBar progressBarCurrent;
	private ProgressBar progressBarEntire;
	private Label lblFromPath;
	private Label lblToPath;
	private Label lblEntirePerc;
	private Label lblFilePerc;
	/**
	 * Roots chosen for the action; a root starting with "MOB:" is skipped when sizing and is
	 * handled by MobileUtil.
	 */
	private String[] sourcePath;
	private String destPath;
	private boolean modal;
	/**
	 * Set on the UI thread by Cancel, Background or closing the window; after that, every queued
	 * UI update from the worker is ignored.
	 */
	private boolean threadStop;
	private FileActionWorker faw;
	private NumberFormat numberFormatter = new DecimalFormat("###,###,###");
	private Shell parentDialog;
	private EFileAction actionMode;
	public CompressConfig compressConfig;
	/**
	 * True while an error message box is open, so a queued "CLOSE" from the worker does not close
	 * the dialog under it.
	 */
	private boolean messageOpen;
	/**
	 * Set before handing off to the background dialog, so that closing this shell does not stop
	 * the shared worker.
	 */
	private boolean backgroundActivated;
	private boolean pauseActionFlag=false;
	/**
	 * Written on the UI thread and polled by the worker in showProblemDialog, hence volatile.
	 */
	private volatile boolean dialogOpen=false;
	/**
	 * Read and replaced by the worker: the option a walker returns is carried into the next root,
	 * and CANCEL ends the loop.
	 */
	public EFileOption fileOption = EFileOption.NONE;
	/**
	 * Only assigned after the background dialog's event loop returns, i.e. once that dialog is
	 * gone.
	 */
	private FileActionProgressDialog noModal;
	public static final int DPI_CURRENT = Display.getDefault().getDPI().x;
	public static final float DPI_DEFAULT = FileFreakConfigurer.getInstance().getNativeSupport().getDefaultDpi();
	/**
	 * Divides an int by a float, so the result is fractional; for example 144 / 96.0 gives 1.5.
	 */
	public static final float DPI_SCALE = DPI_CURRENT / DPI_DEFAULT;

	/**
	 * Create the dialog.
	 */
	public FileActionProgressDialog(Shell parent, int style, String[] sourcePath, String destPath, boolean modal, Shell parentDialog,
			EFileAction actionMode) {
		super(parent, style);
		setText("SWT Dialog");
		this.sourcePath = sourcePath;
		this.destPath = destPath;
		this.modal = modal;
		this.parentDialog = parentDialog;
		this.actionMode = actionMode;
	}
	
	/**
	 * Only reached from open() when no worker has been handed over; the new thread reports back to
	 * this dialog.
	 */
	private void startCopy(){
		faw = new FileActionWorker(sourcePath,destPath, this);
		faw.start();
	}
	
	/**
	 * Used before open(true), so the new dialog's buttons drive the worker that is already
	 * running.
	 */
	private void setWorker(FileActionWorker faw){
		this.faw = faw;
	}
	
	/**
	 * Centres the dialog over whichever shell is active. If there is none, or anything else
	 * throws, the error is logged and the dialog keeps its default position.
	 */
	private void setupPosition(){
		try{
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			 
			Rectangle rect = shlFileActionProgress.getBounds();
	 
			// Integer centring, e.g. a parent at x=100, width 1000 and a dialog width 829 give 100
			// + 171/2 = 185.
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;
	 
			shlFileActionProgress.setLocation(x, y);
		}
		catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		createContents();
		setupPosition();
		shlFileActionProgress.open();
		shlFileActionProgress.layout();
		Display display = getParent().getDisplay();
		// A dialog that already has a worker is a handover; it reuses the worker's current caption
		// instead of starting a new thread.
		if (faw == null){
			startCopy();
		}
		else{
			shlFileActionProgress.setText(faw.caption);
		}
		while (!shlFileActionProgress.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}
	
	/**
	 * Handover entry point: it never starts a worker, so setWorker must be called first or
	 * faw.caption throws.
	 */
	public Object open(boolean flag) {
		createContents();
		setupPosition();
		shlFileActionProgress.open();
		shlFileActionProgress.layout();
		Display display = getParent().getDisplay();
		shlFileActionProgress.setText(faw.caption);
		while (!shlFileActionProgress.isDisposed()) {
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
		// Only the modal variant can hand work to the background; the Background button is
		// disabled otherwise.
		if (modal){
			shlFileActionProgress = new Shell(getParent(), SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.APPLICATION_MODAL);
		}
		else { 
			shlFileActionProgress = new Shell(getParent(), SWT.TITLE | SWT.CLOSE | SWT.MIN);
		}
		shlFileActionProgress.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(final ShellEvent e) {
				// Closing the window stops the worker and its active walker, unless the close came
				// from a background handover.
				if (faw != null && !backgroundActivated){
					faw.stopAction();
					if (actionMode == EFileAction.ACTION_COPY){
						if (faw.walkCopy != null)
							faw.walkCopy.setStopVisit(true);
					}
					else if (actionMode == EFileAction.ACTION_MOVE){
						if (faw.walkMove != null)
							faw.walkMove.setStopVisit(true);
					}
					threadStop = true;
				}
			}
		});
		// Size scales with DPI, e.g. at a scale of 1.5 the width is (int)(553*1.5) = 829.
		shlFileActionProgress.setSize((int)(553*DPI_SCALE), (int)(250*DPI_SCALE));
		shlFileActionProgress.setText("File Action Progress");
		shlFileActionProgress.setLayout(new GridLayout(2, false));
		// Replaces the title just set; it stays "Calculating ..." until the worker posts its first
		// caption.
		shlFileActionProgress.setText("Calculating ...");
		
		Label lblFrom = new Label(shlFileActionProgress, SWT.NONE);
		lblFrom.setText("From");
		
		// Empty cell that fills the second grid column, so the path label below starts a new row
		// spanning both columns.
		new Label(shlFileActionProgress, SWT.NONE);
		
		lblFromPath = new Label(shlFileActionProgress, SWT.NONE);
		lblFromPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		Label lblTo = new Label(shlFileActionProgress, SWT.NONE);
		lblTo.setText("To");
		
		new Label(shlFileActionProgress, SWT.NONE);
		
		lblToPath = new Label(shlFileActionProgress, SWT.NONE);
		lblToPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		progressBarCurrent = new ProgressBar(shlFileActionProgress, SWT.NONE);
		progressBarCurrent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		progressBarCurrent.setMaximum(100);
		
		lblFilePerc = new Label(shlFileActionProgress, SWT.NONE);
		GridData gd_lblFilePerc = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblFilePerc.minimumWidth = 20;
		lblFilePerc.setLayoutData(gd_lblFilePerc);
		
		progressBarEntire = new ProgressBar(shlFileActionProgress, SWT.NONE);
		progressBarEntire.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		progressBarEntire.setMaximum(100);
		
		lblEntirePerc = new Label(shlFileActionProgress, SWT.NONE);
		GridData gd_lblEntirePerc = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblEntirePerc.minimumWidth = 20;
		lblEntirePerc.setLayoutData(gd_lblEntirePerc);
		
		Composite composite_1 = new Composite(shlFileActionProgress, SWT.NONE);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_composite_1.heightHint = 27;
		composite_1.setLayoutData(gd_composite_1);
		
		lblCurrent = new Label(composite_1, SWT.NONE);
		// Placed with fixed bounds because this composite has no layout.
		lblCurrent.setBounds(0, 0, 183, 20);
		
		lblEntire = new Label(composite_1, SWT.RIGHT);
		lblEntire.setAlignment(SWT.RIGHT);
		lblEntire.setBounds(200, 0, 309, 20);
		
		Composite composite = new Composite(shlFileActionProgress, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		GridData gd_composite = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1);
		gd_composite.heightHint = 40;
		composite.setLayoutData(gd_composite);
		
		Button btnNewButton = new Button(composite, SWT.NONE);
		GridData gd_btnNewButton = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_btnNewButton.minimumWidth = 100;
		btnNewButton.setLayoutData(gd_btnNewButton);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try{
					// Pause toggles the worker's own flag, which is checked only between roots,
					// and also the current walker, which can pause inside a tree.
					pauseActionFlag = !pauseActionFlag;
					if (pauseActionFlag){
						btnNewButton.setText("Continue");
					}
					else{
						btnNewButton.setText("Pause");
					}
					if (faw != null){
						faw.pauseAction(pauseActionFlag);
						if (actionMode == EFileAction.ACTION_COPY){
							if (faw.walkCopy != null)
								faw.walkCopy.setPauseVisit(pauseActionFlag);
						}
						else if (actionMode == EFileAction.ACTION_MOVE){
							if (faw.walkMove != null)
								faw.walkMove.setPauseVisit(pauseActionFlag);
						}
					}
				}
				catch(Exception err){
					LestLogger.getInstance().writeLog(err);
				}
					
			}
		});
		btnNewButton.setText("Pause");
		
		Button btnNewButton_1 = new Button(composite, SWT.NONE);
		GridData gd_btnNewButton_1 = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_btnNewButton_1.minimumWidth = 100;
		btnNewButton_1.setLayoutData(gd_btnNewButton_1);
		btnNewButton_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cancel stops the worker and the current walker, then closes the shell. Because
				// threadStop is set first, the worker's later queued updates are dropped.
				if (faw != null){
					faw.stopAction();
					if (actionMode == EFileAction.ACTION_COPY){
						if (faw.walkCopy != null)
							faw.walkCopy.setStopVisit(true);
					}
					else if (actionMode == EFileAction.ACTION_MOVE){
						if (faw.walkMove != null)
							faw.walkMove.setStopVisit(true);
					}
				}
				threadStop = true;
				try{
				// Blocks the UI thread for half a second before the shell closes.
				Thread.sleep(500);
				}
				catch(InterruptedException err){
					err.printStackTrace();
				}
				shlFileActionProgress.close();
			}
		});
		btnNewButton_1.setText("Cancel");
		
		Button btnNewButton_2 = new Button(composite, SWT.NONE);
		GridData gd_btnNewButton_2 = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_btnNewButton_2.minimumWidth = 100;
		btnNewButton_2.setLayoutData(gd_btnNewButton_2);
		btnNewButton_2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try{
					// Must precede openNoModalVersion: the new dialog closes this shell from its
					// createContents, which fires shellClosed, and that listener has to skip
					// stopAction.
					backgroundActivated = true;
					// Returns only after the background dialog has been disposed, since open(true)
					// runs its own event loop.
					openNoModalVersion();
					threadStop = true;
					shlFileActionProgress.close();
				}
				catch(Exception err){
					LestLogger.getInstance().writeLog(err);
				}
			}
		});
		btnNewButton_2.setText("Background");
		if (!modal){
			btnNewButton_2.setEnabled(false);
		}
		// Closes the dialog that handed over the worker once this one's widgets exist.
		if (parentDialog != null){
			parentDialog.close();
		}
	}
	
	private void openNoModalVersion(){
		try{
			// The replacement is non-modal and receives this shell as parentDialog, so building it
			// closes this dialog.
			FileActionProgressDialog fapd = new FileActionProgressDialog(getParent(), 292, sourcePath, destPath, false,shlFileActionProgress,actionMode);
			fapd.setWorker(faw);
			// From here on, every progress call of the worker goes to the new dialog.
			faw.setProgressDialog(fapd);
			fapd.open(true);
			noModal = fapd; 
		}
		catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	@Override
	public void updateProgres(int progresCurrent, int progresEntire, String labelCurrent, String labelEntire, String textFrom, final String textTo) {
		// Called from the worker thread; returns early when the display or shell is already gone
		// rather than queueing onto it.
		if (shlFileActionProgress.getDisplay() == null || shlFileActionProgress.getDisplay().isDisposed()){
			return;
		}
		if (shlFileActionProgress.isDisposed())
			return;
		shlFileActionProgress.getDisplay().asyncExec(new Runnable(){
			public void run(){
				// Updates queued before the dialog was disposed, or before Cancel or Background
				// (threadStop, checked on the UI thread), are dropped.
				if (shlFileActionProgress.isDisposed())
					return;
				if (!threadStop){
					lblCurrent.setText(labelCurrent);
					lblEntire.setText(labelEntire);
					// An empty source text keeps the previous label, as in the initial call that
					// passes "". An empty target text, by contrast, blanks its label.
					if (textFrom != null && !textFrom.trim().equals("")) lblFromPath.setText(textFrom);
					lblToPath.setText(textTo);
					lblFilePerc.setText(progresCurrent + "%");
					lblEntirePerc.setText(progresEntire + "%");
					progressBarCurrent.setSelection(progresCurrent);
					progressBarEntire.setSelection(progresEntire);
					shlFileActionProgress.layout();
				}
			}
		});	
	}
	
	@Override
	public void updateDialog(String text) {
		if (shlFileActionProgress.getDisplay() == null || shlFileActionProgress.getDisplay().isDisposed()){
			return;
		}
		shlFileActionProgress.getDisplay().asyncExec(new Runnable(){
			public void run(){
				if (!threadStop){
					// "CLOSE" is a sentinel from the worker rather than a title; if a message box
					// is open it is ignored, and the box's own handler closes the shell.
					if (text.equals("CLOSE")){
						if (!messageOpen)
							shlFileActionProgress.close();
					}
					else{
						shlFileActionProgress.setText(text);
						shlFileActionProgress.layout();
					}
				}
			}
		});
	}
	
	/**
	 * Posts a blocking error box on the UI thread and closes the dialog once the user dismisses
	 * it.
	 */
	public void showErrorMessageBox(String text, String destinationPath){
		if (shlFileActionProgress.getDisplay() == null || shlFileActionProgress.getDisplay().isDisposed()){
			return;
		}
		shlFileActionProgress.getDisplay().asyncExec(new Runnable(){
			public void run(){
				if (!threadStop){
					messageOpen = true;
				    MessageBox  message = new MessageBox(Display.getDefault().getActiveShell(), SWT.ICON_ERROR | SWT.CANCEL);
				    message.setMessage(text);
				    message.open(); 
				    shlFileActionProgress.close();
				}
			}
		});		
	}
	
	/**
	 * Inner, non-static thread: it reads the outer dialog's actionMode, fileOption,
	 * compressConfig, numberFormatter and shell, so it belongs to the dialog that created it, even
	 * after a handover.
	 */
	public class FileActionWorker extends Thread implements IProgressUpdate {
		public String caption;
		/**
		 * Cleared by stopAction on the UI thread, by Cancel in a problem box, by a CANCEL option,
		 * on error and on completion.
		 */
		private volatile boolean threadActive = true;

		private String destinationPath;
		private String[] sourcePaths;
		private LestVisitCount walkCount;
		/**
		 * Running totals added to by each updateThreadProgres call and compared with walkCount's
		 * totals.
		 */
		private int finishedFileNumber;
		private long finishedFileSize;
		private String lblFileNo;
		private String lblSizeNo;
		private IProgressDialogUpdate progressDialog;
		private volatile boolean pauseFlag;
		/**
		 * Copy roots recorded for the bulk metadata update in updateMetaData; same-folder copies
		 * are handled at once instead.
		 */
		private ArrayList<String> processedFiles = new ArrayList<String>();
		/**
		 * File records of moved roots, captured before they are moved, for fadh.moveFiles at the
		 * end.
		 */
		private ArrayList<LestFileAdapter> processedFilesLfa = new ArrayList<LestFileAdapter>();
		private FileActionDbHandler fadh = new FileActionDbHandler();
		public LestVisitCopy walkCopy;
		public LestVisitMove walkMove;

		public FileActionWorker(String[] sourcePaths, String destinationPath, IProgressDialogUpdate progressDialog) {
			this.destinationPath = destinationPath;
			this.sourcePaths = sourcePaths;
			this.progressDialog = progressDialog;
		}
		
		public void setProgressDialog(IProgressDialogUpdate progressDialog){
			this.progressDialog = progressDialog;
		}
		
		public FileActionProgressDialog getProgressDialog(){
				return (FileActionProgressDialog)progressDialog;
		}

		public void setThreadActive(boolean threadActive) {
			this.threadActive = threadActive;
		}

		/**
		 * First sizes all non-"MOB:" roots with a counting walk, then runs the chosen action, and
		 * always finishes by updating metadata.
		 */
		public void run() {
			if (threadActive) {
				try {
					walkCount = new LestVisitCount();
					// Walks follow links, but the directory test does not, so a link to a
					// directory is sized as a single file.
					EnumSet opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
					for (String root : sourcePaths){
						if (!root.startsWith("MOB:")){
							Path path = Paths.get(root);
							if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)){
								// Integer.MAX_VALUE sets no depth limit.
								Files.walkFileTree(path, opts, Integer.MAX_VALUE, walkCount);
							} else{
								walkCount.addFileSize(Files.size(path));
								walkCount.addFileNumber(1);
							} 
						}
					}
					// Shows "0 / total" for the file count and bytes before any work starts.
					lblFileNo = (numberFormatter.format(finishedFileNumber) + " / " + numberFormatter.format(walkCount.fileNumber));
					lblSizeNo = (numberFormatter.format(finishedFileSize) + " / " + numberFormatter.format(walkCount.fileSize));
					progressDialog.updateProgres(0, 0, lblFileNo, lblSizeNo,"","");
					if (actionMode == EFileAction.ACTION_COPY || actionMode == EFileAction.ACTION_MOVE){
						for (String root : sourcePaths){
							if (root.startsWith("MOB:")){
								MobileUtil.getInstance().copyFileFromMobile( root,destinationPath,this);
								// Pausing takes effect between roots: the loop sleeps in 500 ms
								// steps until resumed or stopped.
								while (pauseFlag && threadActive){
									 try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										 LestLogger.getInstance().writeLog(e);
									}
								}
								if (!threadActive)
									break;
							}
							else{
								if (destinationPath.startsWith("MOB:")){
										MobileUtil.getInstance().copyFileToMobile( root,destinationPath,this);
										while (pauseFlag && threadActive){
											 try {
												Thread.sleep(500);
											} catch (InterruptedException e) {
												 LestLogger.getInstance().writeLog(e);
											}
										}
										if (!threadActive)
											break;
								}
								else{
										Path copyFrom = Paths.get(root);
										// The target is the destination folder plus the source's
										// own name; for example, root "/a/b.txt" into "/d" gives
										// "/d/b.txt".
										String destString = destinationPath + "/" + copyFrom.getFileName();
										String newName = "";
										// With COPY_SAME_FOLDER, an existing target gets a counted
										// name from getNewName, such as "b (2).txt".
										if (fileOption == EFileOption.COPY_SAME_FOLDER){
											if (Files.exists(Paths.get(destString), LinkOption.NOFOLLOW_LINKS)){
												newName = getNewName(copyFrom, Paths.get(destString));
												destString = destinationPath + "/" + newName;
										}
										}
										Path copyTo = Paths.get(destString);
										if (actionMode == EFileAction.ACTION_COPY){
											progressDialog.updateDialog("Copying files ...");
											caption = "Copying files ...";
											walkCopy = new LestVisitCopy(copyFrom, copyTo, this, fileOption);
											Files.walkFileTree(copyFrom, opts, Integer.MAX_VALUE, walkCopy);
											// The walker can replace the option, for example after
											// asking the user; the new value applies to the
											// following roots, and CANCEL aborts the loop.
											fileOption = walkCopy.getSelectedOption();
											if (fileOption.toString().equals(EFileOption.CANCEL.toString())){
												threadActive = false;
												break;
											}
											// Same-folder copies update the database at once
											// through the UI thread; other copies are collected
											// for updateMetaData.
											if (fileOption == EFileOption.COPY_SAME_FOLDER){
												copySameDbHandler(copyFrom.toAbsolutePath().toString(), copyTo.toAbsolutePath().toString(), newName);
											}
											else{
												processedFiles.add(root);
											}
										}
										else if (actionMode == EFileAction.ACTION_MOVE){
											progressDialog.updateDialog("Moveing files ...");
											caption = "Moveing files ...";
											// element needed later to update the lest_file table for the moved rows
											LestFileAdapter lfaRoot = LestFile.getInstance().getLestFileForPath(Paths.get(root), true);
											boolean rootMoved = true;
											//just simple moving
											if (!Files.exists(copyTo, LinkOption.NOFOLLOW_LINKS) && copyFrom.getRoot().toString().equals(copyTo.getRoot().toString())){
												try{
													long size = Files.size(copyFrom);
													Files.move(copyFrom, copyTo, StandardCopyOption.REPLACE_EXISTING);
													updateThreadProgres(size, copyFrom.toAbsolutePath().toString(), copyTo.toAbsolutePath().toString(), 1, 100);
												}
												catch(Exception err){
													rootMoved = false;
													// Blocks until the user answers; Cancel clears
													// threadActive, which the check after the pause loop
													// turns into a break.
													showProblemDialog(copyFrom.toAbsolutePath().toString(), err, "moving file: ");
												}
											}
											//walk file tree to move files and count size
											else{
												walkMove = new LestVisitMove(copyFrom, copyTo, this, fileOption);
												Files.walkFileTree(copyFrom, opts, Integer.MAX_VALUE, walkMove);
												fileOption = walkMove.getSelectedOption();
												if (fileOption.toString().equals(EFileOption.CANCEL.toString())){
													threadActive = false;
													break;
												}
											}
											
											// A root is queued for the metadata update only if the
											// fast move did not fail; the walker branch always
											// queues it.
											if (rootMoved)
												processedFilesLfa.add(lfaRoot);
										}
										while (pauseFlag && threadActive){
											 try {
												Thread.sleep(500);
											} catch (InterruptedException e) {
												 LestLogger.getInstance().writeLog(e);
											}
										}
										if (!threadActive)
											break;
							}
						}
					}
					}
					else if (actionMode == EFileAction.ACTION_COMPRESS){
						progressDialog.updateDialog("Compressing files ...");
						// compressConfig must be assigned by the caller before the dialog opens.
						LestCompressUtilCommon.getInstance().doCompress(sourcePaths, compressConfig,this);
					}
					else if (actionMode == EFileAction.ACTION_DECOMPRESS){
						progressDialog.updateDialog("Decompressing files ...");
						LestCompressUtilCommon.getInstance().doDecompress(sourcePaths, compressConfig,this);
					}
					// Both messages are queued in order, so the title shows "Finished" before the
					// "CLOSE" sentinel is handled.
					progressDialog.updateDialog("Finished");
					caption = "Finished";
					progressDialog.updateDialog("CLOSE");
					threadActive = false;
				} catch (Exception err) {
					// Any uncaught failure is reported in a blocking box, then the thread is
					// marked inactive.
					showProblemDialog(" ", err, actionMode.toString());
					LestLogger.getInstance().writeLog(err);
					threadActive = false;
				}
			}
			//update metadata
			updateMetaData();
			LestLogger.getInstance().writeLog("*** THREAD STOP");
		}
		
		private void copySameDbHandler(final String originPath, final String moveTo, final String newName){
			// Queued on the UI thread and not awaited; the worker carries on immediately.
			shlFileActionProgress.getDisplay().asyncExec(new Runnable(){
				public void run(){
					fadh.copySameFolderFile(originPath,moveTo,newName);
				}
			});
		}
		
		/**
		 * Tries " (2)", " (3)", and so on until no sibling has the name. For example
		 * "notes.tar.gz" becomes "notes.tar (2).gz" (split at the last dot), while a directory
		 * "docs" becomes "docs (2)". It returns "" if anything throws.
		 */
		private String getNewName(Path copyFrom, Path  copyTo){
			String newRename = "";
			try{
				String newName = copyTo.toFile().getName();
				boolean finish = false;
				int counter = 2;
				while (!finish){
					// names without an extension get the counter appended at the end
					if (copyFrom.toFile().isDirectory() || newName.lastIndexOf(".") < 0){
						newRename = newName + " (" + counter + ")";
					}
					else{
						newRename = newName.substring(0, newName.lastIndexOf(".")) + " (" + counter + ")." + copyFrom.toFile().getName().substring(copyFrom.toFile().getName().lastIndexOf(".")+1);
					}
					Path moveToTemp = copyTo.resolveSibling(newRename);
					if (Files.exists(moveToTemp)){
						counter++;
					}
					else{
						finish = true;
						return newRename;
					}
				}
			}
			catch(Exception err){
				LestLogger.getInstance();
			}
			return newRename;
		}
		
		private void updateMetaData(){
			try{
			// Copies the collected roots into an array, because fadh.copyFiles takes a String[].
			String[] copyList = new String[processedFiles.size()];
			for (int i=0;i<processedFiles.size();i++){
				copyList[i] = processedFiles.get(i);
			}
			// The destination's file record is looked up for every action, but only copy and move
			// use it.
			LestFileAdapter lfaDest = LestFile.getInstance().getLestFileForPath(Paths.get(destinationPath), true);
			if (actionMode == EFileAction.ACTION_COPY){
					fadh.copyFiles(copyList, lfaDest);
					
			}
			else if (actionMode == EFileAction.ACTION_MOVE){
				fadh.moveFiles(processedFilesLfa,lfaDest);
				
			}
			}
			catch (Exception err){
				LestLogger.getInstance().writeLog(err);
			}
		}
	
		/**
		 * Posts an OK/Cancel box to the application shell and busy-waits in 500 ms steps until it
		 * is dismissed. It must run on the worker thread: called on the UI thread, the queued box
		 * would never run and the wait would never end.
		 */
		private void showProblemDialog(final String copyPath, Exception err, final String actionString){
			try{
				dialogOpen = true;
				FileFreakConfigurer.getInstance().getShell().getDisplay().asyncExec(new Runnable() {
					@Override   
					public void run() {
						String text = "Problem with" + actionString + copyPath + "\n" + err.toString(); 
						MessageBox message = new MessageBox(FileFreakConfigurer.getInstance().getShell(), SWT.ICON_ERROR | SWT.OK | SWT.CANCEL);
					    message.setMessage(text);
					    if (message.open() == SWT.CANCEL)
							threadActive = false;
					    dialogOpen = false;
					}
				});
				while (dialogOpen){
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
				}
			}
			catch(Exception er){
				LestLogger.getInstance().writeLog(er);
			}
		}

		public void stopAction() {
			// Stops the counting walk as well, in case the user cancels while totals are still
			// being measured.
			walkCount.stopVisit = true;
			threadActive = false;
		}
		
		public void pauseAction(boolean pauseFlag) {
			this.pauseFlag = pauseFlag;
		}

		@Override
		public void updateThreadProgres(long fileSize, String textFrom, String textTo, int fileNumber, int currentProgress) {
			try{
			if (threadActive){
				finishedFileNumber = finishedFileNumber + fileNumber;
				finishedFileSize = finishedFileSize + fileSize;
				lblFileNo = (numberFormatter.format(finishedFileNumber) + " / " + numberFormatter.format(walkCount.fileNumber));
				lblSizeNo = (numberFormatter.format(finishedFileSize) + " / " + numberFormatter.format(walkCount.fileSize));
				int entireProgress = 0;
				if (walkCount.fileSize == 0){
					entireProgress = currentProgress;
				}
				else{
					entireProgress = (int)((finishedFileSize*100)/walkCount.fileSize);
				}
				// Caps the value, because finished bytes can exceed the counted total (for example
				// from "MOB:" roots, which are never counted).
				if (entireProgress > 100){
					entireProgress = 100;
				}
				progressDialog.updateProgres(currentProgress, entireProgress, lblFileNo, lblSizeNo, shortPathString(textFrom),shortPathString(textTo));
			}
			}
			catch(Exception err){
				LestLogger.getInstance().writeLog(err);
			}
		}
		
		@Override
		public void showMessageBox(String message, String destination) {
			showErrorMessageBox(message, destination);		
		}
		
		/**
		 * Shortens long paths for the labels. Up to 75 characters are kept whole. Lengths 76–104
		 * become the first 30 and last 30 characters joined by "\..\" (64 characters). From 105 up
		 * the result is the first 25, characters 40–49 and the last 35 (78 characters). A null
		 * path throws here, and updateThreadProgres catches and logs that, so the update is lost.
		 */
		private String shortPathString(String pathString){
			String res = "";
			int maxLen = 75;
			if (pathString.length()<=maxLen){
				res = pathString;
			}
			else if (pathString.length()>maxLen && pathString.length()<(maxLen + 30)){
				String part1 = pathString.substring(0,30);
				String part2 = pathString.substring(pathString.length()-30);
				res = part1 + "\\..\\" + part2;
			}
			else if (pathString.length()>= (maxLen + 30)){
				String part1 = pathString.substring(0,25);
				String part2 = pathString.substring(40,50);
				String part3 = pathString.substring(pathString.length()-35);
				res = part1 + "\\..\\" + part2 + "\\..\\" + part3;
			}
			return res;
		}
	}
}
