/*
 * Shows a progress window for deleting a list of paths and runs the deletion on an inner worker
 * thread. open builds and centres the shell, starts a worker unless one was handed over, and pumps
 * SWT events until the shell is disposed. The worker first totals files and bytes under the local
 * roots, then deletes each root by moving it to the trash, walking it with a delete visitor, or
 * passing "MOB:" paths to the mobile helper. Progress comes back through updateProgres and
 * updateDialog, which post widget changes to the UI thread with asyncExec. Pause, Cancel, closing
 * and Background act on the shared worker and current walker, and the deleted roots are handed to
 * the database handler at the end.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.filemng.FileActionDbHandler;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.filemng.LestVisitCount;
import com.calnovia.filefreak.filemng.LestVisitDelete;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.utils.MobileUtil;
import com.sun.jna.platform.FileUtils;

import java.awt.Desktop;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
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

public class FileActionDeleteDialog extends Dialog implements IProgressDialogUpdate {

	protected Object result;
	protected Shell shlFileActionProgress;
	private Label lblCurrent;
	private Label lblEntire;
	private ProgressBar progressBarEntire;
	private Label lblDeletePath;
	private Label lblEntirePerc;
	
	/**
	 * Roots to delete; entries starting with "MOB:" go to the mobile helper and all others are
	 * treated as local paths.
	 */
	private String[] sourcePath;
	private boolean modal;
	/**
	 * Set by Cancel, closing and Background; once true, runnables still queued by updateProgres,
	 * updateDialog and showErrorMessageBox skip their widget work.
	 */
	private boolean threadStop;
	private FileActionDeleteWorker faw;
	/**
	 * The walker currently deleting a tree; the worker thread writes it and the UI listeners read
	 * it to pause or stop the walk, hence volatile.
	 */
	private volatile LestVisitDelete walkDelete;
	/**
	 * Groups digits with the default locale's separator, e.g. 1234567 becomes "1,234,567" in an
	 * English locale.
	 */
	private NumberFormat numberFormatter = new DecimalFormat("###,###,###"); 
	
	private Shell parentDialog;
	private boolean moveToTrash;
	/**
	 * Set when an error box is shown; while true, a "CLOSE" request from the worker leaves the
	 * shell open, and the box's own handler closes it after dismissal.
	 */
	private boolean messageOpen;
	
	/**
	 * The worker sets this before posting an error box to the UI thread and polls it every 500 ms
	 * until the UI runnable clears it, so the worker waits for the user; volatile so the poll sees
	 * that write.
	 */
	private volatile boolean dialogOpen;
	/**
	 * When true, closing this shell leaves the worker running, because Background has handed it to
	 * another dialog.
	 */
	private boolean backgroundActivated;
	
	private boolean pauseActionFlag = false;
	
	//SCALE SWT
			public static final int DPI_CURRENT = Display.getDefault().getDPI().x;
			public static final float DPI_DEFAULT = FileFreakConfigurer.getInstance().getNativeSupport().getDefaultDpi();
			/**
			 * DPI_CURRENT is an int and DPI_DEFAULT a float, so this is float division; e.g. 144 /
			 * 96 gives 1.5 and turns the 548 x 192 shell into 822 x 288.
			 */
			public static final float DPI_SCALE = DPI_CURRENT / DPI_DEFAULT;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 * @param sourcePath
	 * @param modal
	 */
	public FileActionDeleteDialog(Shell parent, int style, String[] sourcePath, boolean modal, Shell parentDialog, boolean moveToTrash) {
		super(parent, style);
		setText("SWT Dialog");
		this.sourcePath = sourcePath;
		this.modal = modal;
		this.parentDialog = parentDialog;
		// Chooses between moving roots to the trash and deleting them permanently with a tree walk
		// in the worker.
		this.moveToTrash = moveToTrash;
	}

	/**
	 * Creates and starts the worker thread, which reports back to this dialog through
	 * IProgressDialogUpdate.
	 */
	private void startCopy() {
		faw = new FileActionDeleteWorker(sourcePath, this);
		faw.start();
	}

	/**
	 * Called only from openNoModalVersion so the new dialog shares the running worker and walker
	 * and its open() starts no second worker.
	 */
	private void setWorker(FileActionDeleteWorker faw, LestVisitDelete walkDelete) {
		this.faw = faw;
		this.walkDelete = walkDelete;
	}

	/**
	 * Centres the shell over the active shell, e.g. x 100 and width 1000 with a 548-wide dialog
	 * gives x = 100 + 452 / 2 = 326; if no shell is active the exception is logged and the default
	 * location stays.
	 */
	private void setupPosition() {
		try {
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlFileActionProgress.getBounds();

			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;

			shlFileActionProgress.setLocation(x, y);
			
		} catch (Exception err) {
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
		// A dialog opened through Background already holds the worker from setWorker, so only a
		// fresh dialog starts one.
		if (faw == null) {
			startCopy();
		}
		// Blocks the caller until the shell is disposed, by the worker's "CLOSE", Cancel, an error
		// box or the window's close button.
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
		if (modal) {
			shlFileActionProgress = new Shell(getParent(), SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.APPLICATION_MODAL);
		} else {
			shlFileActionProgress = new Shell(getParent(), SWT.TITLE | SWT.CLOSE | SWT.MIN);
		}
		// Closing stops the worker and current walker unless the work went to the background;
		// threadStop is set either way so late updates are ignored.
		shlFileActionProgress.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				if (faw != null && !backgroundActivated) {
					faw.stopAction();
					if (walkDelete != null) {
						walkDelete.setStopVisit(true);
					}
				}
				threadStop = true;
			}
		});
		shlFileActionProgress.setSize((int) (548 * DPI_SCALE), (int) (192 * DPI_SCALE));
		shlFileActionProgress.setText("File Action Progress");
		shlFileActionProgress.setLayout(new GridLayout(2, false));

		// This title stays until updateDialog sets another one.
		shlFileActionProgress.setText("Calculating ...");
		Label lblFrom = new Label(shlFileActionProgress, SWT.NONE);
		lblFrom.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		// Empty filler for the second grid column, so the path label below starts a new row
		// spanning both columns.
		new Label(shlFileActionProgress, SWT.NONE);

		lblDeletePath = new Label(shlFileActionProgress, SWT.NONE);
		lblDeletePath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		progressBarEntire = new ProgressBar(shlFileActionProgress, SWT.NONE);
		progressBarEntire.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		progressBarEntire.setMaximum(100);
		
		lblEntirePerc = new Label(shlFileActionProgress, SWT.NONE);
		GridData gd_lblEntirePerc = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblEntirePerc.minimumWidth = 20;
		lblEntirePerc.setLayoutData(gd_lblEntirePerc);

		// Holds the two count labels at fixed bounds: left shows files done / total, right-aligned
		// shows bytes done / total, as passed in by updateProgres.
		Composite composite_1 = new Composite(shlFileActionProgress, SWT.NONE);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_composite_1.heightHint = 23;
		composite_1.setLayoutData(gd_composite_1);
		
		
		lblCurrent = new Label(composite_1, SWT.NONE);
		lblCurrent.setBounds(0, 0, 177, 22);

		lblEntire = new Label(composite_1, SWT.NONE);
		lblEntire.setAlignment(SWT.RIGHT);
		lblEntire.setBounds(183, 0, 319, 22);

		Composite composite = new Composite(shlFileActionProgress, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		
		GridData gd_composite = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1);
		gd_composite.heightHint = 40;
		composite.setLayoutData(gd_composite);
		
		Button btnNewButton = new Button(composite, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Toggles pause and the button text, then tells the worker, which waits
					// between roots while paused, and the current walker.
					pauseActionFlag = ! pauseActionFlag;
					if (pauseActionFlag) {
						btnNewButton.setText("Continue");
					} else {
						btnNewButton.setText("Pause");
					}
					if (faw != null) {
						faw.pauseAction(pauseActionFlag);
						if (walkDelete != null) {
							walkDelete.setPauseVisit(pauseActionFlag);
						}
					}
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			}
		});
		GridData gd_btnNewButton = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_btnNewButton.minimumWidth = 100;
		btnNewButton.setLayoutData(gd_btnNewButton);
		btnNewButton.setText("Pause");
		
		
		Button btnNewButton_1 = new Button(composite, SWT.NONE);
		GridData gd_btnNewButton_1 = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_btnNewButton_1.minimumWidth = 100;
		
		
		btnNewButton_1.setLayoutData(gd_btnNewButton_1);
		btnNewButton_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Stops the worker and walker before closing, so shellClosed finds the same flags
				// already set.
				if (faw != null) {
					faw.stopAction();
					if (walkDelete != null) {
						walkDelete.setStopVisit(true);
					}
				}
				threadStop = true;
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
				try {
					// Set before anything else so that when this shell is closed, its shellClosed
					// listener leaves the worker running.
					backgroundActivated = true;
					// fapd.open runs its own event loop, so this returns only after the background
					// dialog is disposed; meanwhile that dialog's createContents has closed this
					// shell through parentDialog.
					openNoModalVersion();
					threadStop = true;
					shlFileActionProgress.close();
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			}
		});
		btnNewButton_2.setText("Background");
		// A non-modal dialog cannot be sent to the background again.
		if (! modal) {
			btnNewButton_2.setEnabled(false);
		}

		// Set only when this dialog was opened through Background; the earlier shell has
		// backgroundActivated set, so closing it does not stop the worker.
		if (parentDialog != null) {
			parentDialog.close();
		}
	}
	
	private void openNoModalVersion() {
		try {
			// Same roots and trash mode, non-modal, with this shell as parentDialog so the new
			// dialog closes it while building its contents.
			FileActionDeleteDialog fapd = new FileActionDeleteDialog(getParent(),
					292, sourcePath, false, shlFileActionProgress, moveToTrash);
			fapd.setWorker(faw, walkDelete);
			// From now on the worker's progress and close requests go to the new dialog, since it
			// reads progressDialog on each update.
			faw.setProgressDialog(fapd);
			fapd.open();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	@Override
	public void updateProgres(final int progresCurrent, final int progresEntire, final String labelCurrent,
			final String labelEntire, final String textFrom, final String textTo) {
		// Runs on the worker thread; returns if the shell or display is gone, otherwise posts the
		// widget changes to the UI thread, the only thread SWT lets touch widgets.
		if (shlFileActionProgress.isDisposed() || shlFileActionProgress.getDisplay() == null
				|| shlFileActionProgress.getDisplay().isDisposed()) {
			return;
		}
		if (shlFileActionProgress.isDisposed()) {
			return;
		}
		shlFileActionProgress.getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				if (!threadStop) {
					lblCurrent.setText(labelCurrent);
					lblEntire.setText(labelEntire);
					// A blank path keeps the previous one shown; the worker's first call passes ""
					// before any root is deleted.
					if (textFrom != null && ! textFrom.trim().equals("")) {
						lblDeletePath.setText(textFrom);
					}
					lblEntirePerc.setText(progresEntire + "%");
					progressBarEntire.setSelection(progresEntire);

					shlFileActionProgress.layout();
				}
			}
		});

	}

	@Override
	public void updateDialog(final String text) {
		// Runs on the worker thread; the text "CLOSE" is a command that closes the shell unless an
		// error box is open, and any other text becomes the window title.
		if (shlFileActionProgress.isDisposed() || shlFileActionProgress.getDisplay() == null
				|| shlFileActionProgress.getDisplay().isDisposed()) {
			return;
		}
		if (shlFileActionProgress.isDisposed()) {
			return;
		}
		shlFileActionProgress.getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				if (!threadStop) {
					if (text.equals("CLOSE")) {
						if (! messageOpen) {
							shlFileActionProgress.close();
						}
					} else {
						shlFileActionProgress.setText(text);
						shlFileActionProgress.layout();
					}
				}
			}
		});

	}

	public void showErrorMessageBox(final String text, final String destinationPath) {
		// Shows a blocking error box on the UI thread and closes the progress shell after the user
		// dismisses it.
		if (shlFileActionProgress.getDisplay() == null
                || shlFileActionProgress.getDisplay().isDisposed()) {
            return;
        }
        shlFileActionProgress.getDisplay().asyncExec(new Runnable() {
        	
            @Override
            public void run() {
                if (!threadStop) {
                	// Set before the box opens because open() runs a nested event loop in which a
                	// queued "CLOSE" could otherwise close the shell beneath the box.
                	messageOpen = true;
                	MessageBox message = new MessageBox(shlFileActionProgress, SWT.CANCEL | SWT.ICON_ERROR);
        			message.setMessage(text);
        			message.open();
        			shlFileActionProgress.close();
                }
            }
        });
        
	}
	
	/**
	 * Deletion thread: counts first, then deletes root by root, receiving per-file progress from
	 * walkers and the mobile helper through IProgressUpdate and forwarding it to progressDialog.
	 */
	public class FileActionDeleteWorker extends Thread implements IProgressUpdate {
		
		/**
		 * Cleared by stopAction from the UI thread and by the worker itself; volatile so each
		 * thread sees the other's write.
		 */
		private volatile boolean threadActive = true;
		private String destinationPath;
		private String[] sourcePaths;
		private LestVisitCount walkCount;
		/**
		 * Running totals of files and bytes removed, shown against walkCount's totals.
		 */
		private int finishedFileNumber;
		private long finishedFileSize;
		private String lblFileNo;
		private String lblSizeNo;
		private volatile boolean pauseFlag;
		private volatile IProgressDialogUpdate progressDialog;
		private ArrayList<String> processedFiles = new ArrayList<String>();
		/**
		 * Roots whose deletion completed; updateMetaData passes them to the database handler after
		 * the loop.
		 */
		private ArrayList<LestFileAdapter> processedFilesLfa = new ArrayList<LestFileAdapter>();
		private FileActionDbHandler fadh = new FileActionDbHandler();
		
		public FileActionDeleteWorker(String[] sourcePaths, IProgressDialogUpdate progressDialog) {

			this.destinationPath = destinationPath;
			this.sourcePaths = sourcePaths;
			this.progressDialog = progressDialog;
		}
		
		public void setProgressDialog(IProgressDialogUpdate progressDialog) {
			this.progressDialog = progressDialog;
		}
		
		public void setThreadActive(boolean threadActive) {
			this.threadActive = threadActive;
		}
		
		public void pauseAction(boolean pauseFlag) {
			this.pauseFlag = pauseFlag;
		}

		@Override
		public void run() {
			// On success, cancel or an exception, threadActive ends up false and the loop runs
			// once.
			while (threadActive) {
				try {
					// Counting pass: a fresh visitor totals files and bytes so progress has a
					// denominator.
					walkCount = new LestVisitCount();
					EFileOption fileOption = EFileOption.NONE;
					// COUNT FILES
					EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
					for (String root : sourcePaths) {
						// "MOB:" paths are not local files and are left out of the count.
						if (root.startsWith("MOB:")) {
							continue;
						}
						Path path = Paths.get(root);
						// NOFOLLOW_LINKS is used for this check, so a link to a directory is
						// counted as one file by Files.size.
						if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
							Files.walkFileTree(path, opts, Integer.MAX_VALUE, walkCount);
						} else {
							walkCount.addFileSize(Files.size(path));
							walkCount.addFileNumber(1);
						}

					}
					// File Status
					lblFileNo = FileActionDeleteDialog.this.numberFormatter.format(finishedFileNumber) + " / "
							+ FileActionDeleteDialog.this.numberFormatter.format(walkCount.fileNumber);
					lblSizeNo = FileActionDeleteDialog.this.numberFormatter.format(finishedFileSize) + " / "
							+ FileActionDeleteDialog.this.numberFormatter.format(walkCount.fileSize);
					progressDialog.updateProgres(0, 0, lblFileNo, lblSizeNo, "", "");

					FileUtils fileUtils = FileUtils.getInstance();
					int count = 0;
					// Deletion pass, one root at a time in array order.
					for (final String root : sourcePaths) {
						if (root.startsWith("MOB:")) {
							MobileUtil.getInstance().deleteFileOnMobile(root, this);
						} else {
							// Looked up before deleting so it can be recorded in processedFilesLfa
							// once the root is gone.
							LestFileAdapter lfaRoot = LestFile.getInstance().getLestFileForPath(Paths.get(root), true);
							if (FileActionDeleteDialog.this.moveToTrash) {
								// Without a trash the loop ends at this root, nothing from here on
								// is deleted, and the "Finished" and "CLOSE" updates still follow.
								if (! fileUtils.hasTrash()) {
									threadActive = false;
									break;
								}
								try {
									count++;
									// Share of roots handled, e.g. the 2nd of 4 roots gives 2 *
									// 100 / 4 = 50; count rises before the move, so a failed move
									// still advances it.
									int progress = count * 100 / sourcePaths.length;
									Desktop.getDesktop().moveToTrash(Path.of(root).toFile());
									updateThreadProgresTrash(progress, root, root);
									processedFilesLfa.add(lfaRoot);
								} catch (Exception ioe) {
									// On failure the error is shown on the main shell and the
									// worker blocks until it is dismissed; the root is not
									// recorded and the loop goes on with the next root.
									FileActionDeleteDialog.this.dialogOpen = true;
									FileFreakConfigurer.getInstance().getShell().getDisplay().asyncExec(new Runnable() {
										
										@Override
										public void run() {
											String text = "Problem with deleting file: " + root + "\n" +
													ioe.toString();
											
											MessageBox message = new MessageBox(FileFreakConfigurer.getInstance().getShell(), SWT.CANCEL | SWT.ICON_ERROR);
											message.setMessage(text);
											message.open();
											FileActionDeleteDialog.this.dialogOpen = false;
										}
									});
									while (dialogOpen) {
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									ioe.printStackTrace();
								}
							} else {
								Path copyFrom = Paths.get(root);
								FileActionDeleteDialog.this.updateDialog("Deleting files ...");
								// The visitor reports progress back here and records an
								// EFileOption; CANCEL ends the loop and skips the remaining roots.
								LestVisitDelete visitDelete = new LestVisitDelete(copyFrom, this);
								walkDelete = visitDelete;
								// A dialog opened by Background also needs the current walker for
								// pause and cancel.
								if (progressDialog instanceof FileActionDeleteDialog) {
									((FileActionDeleteDialog) progressDialog).walkDelete = visitDelete;
								}
								// Links are not followed, so their targets are left untouched.
								Files.walkFileTree(copyFrom, EnumSet.noneOf(FileVisitOption.class), Integer.MAX_VALUE, visitDelete);
								fileOption = walkDelete.getSelectedOption();

								if (fileOption.toString().equals(EFileOption.CANCEL.toString())) {
									threadActive = false;
									break;
								}
								processedFilesLfa.add(lfaRoot);
							}

							// Pause waits between roots, polling every 500 ms; Cancel clears
							// threadActive and so also ends the wait.
							while (pauseFlag && threadActive) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									LestLogger.getInstance().writeLog(e);
								}
							}

							// Cancel or closing the window cleared threadActive, so no further
							// root is started.
							if (!threadActive) {
								break;
							}
						}
						
					} 

					// Both requests are queued in order, so the title shows "Finished" just before
					// the shell closes.
					progressDialog.updateDialog("Finished");
					progressDialog.updateDialog("CLOSE");

					threadActive = false;

				} catch (Exception err) {

					// Any exception in either pass shows one error box, blocks until it is
					// dismissed and ends the thread; roots finished earlier are still recorded
					// below.
					FileActionDeleteDialog.this.dialogOpen = true;
					FileFreakConfigurer.getInstance().getShell().getDisplay().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							String text = "Problem with deleting file: \n" + err.toString();
							
							MessageBox message = new MessageBox(FileFreakConfigurer.getInstance().getShell(), SWT.CANCEL | SWT.ICON_ERROR);
							message.setMessage(text);
							message.open();
							FileActionDeleteDialog.this.dialogOpen = false;
						}
					});
					while (dialogOpen) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					LestLogger.getInstance().writeLog(err);
					threadActive = false;
				}
			}
			
			// Runs after success, cancel or failure, so every root deleted so far reaches the
			// database handler.
			updateMetaData();
			
			LestLogger.getInstance().writeLog("*** THREAD STOP");

		}
		
		/**
		 * Sends the recorded root adapters to FileActionDbHandler.deleteFiles; failures are only
		 * logged.
		 */
		private void updateMetaData() {
			try {
				String[] deleteList = new String[processedFiles.size()];
				for (int i = 0; i < processedFiles.size(); i++) {
					deleteList[i] = processedFiles.get(i);
				}
				
				fadh.deleteFiles(processedFilesLfa);
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		}
		
		/**
		 * Called from the UI thread; stops the counting walk and ends the run loop after the
		 * current step.
		 */
		public void stopAction() {
			walkCount.stopVisit = true;
			threadActive = false;
		}

		@Override
		public void updateThreadProgres(long fileSize, String textFrom, String textTo, int fileNumber, int currentProgress) {
			try {
				if (threadActive) {
					finishedFileNumber = finishedFileNumber + fileNumber;
					finishedFileSize = finishedFileSize + fileSize;
					lblFileNo = FileActionDeleteDialog.this.numberFormatter.format(finishedFileNumber) + " / "
							+ FileActionDeleteDialog.this.numberFormatter.format(walkCount.fileNumber);
					lblSizeNo = FileActionDeleteDialog.this.numberFormatter.format(finishedFileSize) + " / "
							+ FileActionDeleteDialog.this.numberFormatter.format(walkCount.fileSize);
					int entireProgress = (int) ((finishedFileSize * 100) / walkCount.fileSize);
					progressDialog.updateProgres(100, entireProgress, lblFileNo, lblSizeNo, shortPathString(textFrom), shortPathString(textTo));
				}
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		}
		
		/**
		 * Trash-mode progress: one root counts as one finished file.
		 */
		public void updateThreadProgresTrash(long fileSize, String textFrom, String textTo) {
			try {
				if (threadActive) {
					finishedFileNumber = finishedFileNumber + 1;
					// fileSize holds the root-count percentage here, so the byte count is taken
					// as the same share of the total.
					finishedFileSize = walkCount.fileSize * fileSize / 100;
					lblFileNo = FileActionDeleteDialog.this.numberFormatter.format(finishedFileNumber) + " / "
							+ FileActionDeleteDialog.this.numberFormatter.format(walkCount.fileNumber);
					lblSizeNo = FileActionDeleteDialog.this.numberFormatter.format(finishedFileSize) + " / "
							+ FileActionDeleteDialog.this.numberFormatter.format(walkCount.fileSize);
					int entireProgress = (int) ((finishedFileSize * 100) / walkCount.fileSize);
					progressDialog.updateProgres(100, (int)fileSize, lblFileNo, lblSizeNo, shortPathString(textFrom), shortPathString(textTo));
				}
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		}
		
		/**
		 * Shortens a path for the label. Under 75 characters it is kept whole. From 75 to 104, it
		 * shows the first 30 and last 30 characters. From 105 up, it shows the first 25, characters
		 * 40 to 49, and the last 35, with "\..\" between the parts.
		 */
		private String shortPathString(String pathString) {
			String res = "";
			int maxLen = 75;
			if (pathString.length() < maxLen) {
				res = pathString;
			} else if (pathString.length() >= maxLen && pathString.length() < maxLen + 30) {
				// E.g. an 80-character path becomes 30 + 4 + 30 = 64 characters.
				String part1 = pathString.substring(0, 30);
				String part2 = pathString.substring(pathString.length() - 30);
				res = part1 + "\\..\\" + part2;
			} else if (pathString.length() >= maxLen + 30) {
				// E.g. a 120-character path becomes 25 + 4 + 10 + 4 + 35 = 78 characters;
				// characters 25 to 39 are left out.
				String part1 = pathString.substring(0, 25);
				String part2 = pathString.substring(40, 50);
				String part3 = pathString.substring(pathString.length() - 35);
				res = part1 + "\\..\\" + part2 + "\\..\\" + part3;
			}
			
			return res;
		}

		@Override
		public void showMessageBox(String message, String destination) {
			FileActionDeleteDialog.this.showErrorMessageBox(message, destination);
		}
	}
}
