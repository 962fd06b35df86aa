/*
 * Opens a small SWT window whose buttons drive background work. The buttons start and stop a file
 * scan through LestBackWorkerFile, start and stop file watching through LestBackWatcher, query the
 * top N entities of LestEntityDb using the number typed in the text box, and show database
 * statistics in a message box. main builds the window, and open then runs the SWT event loop until
 * the shell is disposed. Each handler catches its own exceptions and writes them to LestLogger, so
 * a failing action leaves the window running.
 */
package com.calnovia.filefreak;

import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestLogger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FileFreakBackWorker {

	protected Shell shell;
	
	private LestBackWorkerFile backWorker;
	private LestBackWatcher backWatcher;
	private Text text;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			FileFreakBackWorker window = new FileFreakBackWorker();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open the window.
	 */
	public void open() {
		// Fetching the default display first ties the Shell built in createContents to the same
		// display that the loop below dispatches.
		Display display = Display.getDefault();
		createContents();
		shell.open();
		shell.layout();
		// Blocks the calling thread until the window closes, sleeping whenever no event is
		// waiting, so main returns only after the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		shell = new Shell();
		shell.setSize(450, 300);
		shell.setText("SWT Application");
		
		Button btnStart = new Button(shell, SWT.NONE);
		btnStart.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				startScaning();
			}
		});
		btnStart.setBounds(10, 22, 75, 25);
		btnStart.setText("Start scan");
		
		Button btnCheck = new Button(shell, SWT.NONE);
		btnCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getTopEntities();
			}
		});
		btnCheck.setBounds(103, 77, 75, 25);
		btnCheck.setText("Check");
		
		Button btnNewButton = new Button(shell, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				stopScaning();
			}
		});
		btnNewButton.setBounds(103, 22, 75, 25);
		btnNewButton.setText(" Stop scan");
		
		text = new Text(shell, SWT.BORDER);
		text.setBounds(10, 81, 76, 21);
		
		Button btnStatistics = new Button(shell, SWT.NONE);
		btnStatistics.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getDbStatistics();
			}
		});
		btnStatistics.setBounds(190, 77, 75, 25);
		btnStatistics.setText("Statistics");
		
		Button btnStartWatch = new Button(shell, SWT.NONE);
		btnStartWatch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				startWatching();
			}
		});
		btnStartWatch.setBounds(10, 122, 75, 25);
		btnStartWatch.setText("Start watch");
		
		Button btnStopWatch = new Button(shell, SWT.NONE);
		btnStopWatch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				stopWatching();
			}
		});
		btnStopWatch.setBounds(103, 122, 75, 25);
		btnStopWatch.setText("Stop watch");

	}
	
	/**
	 * Unlike startWatching, this does not stop an earlier worker; the field keeps only the newest
	 * one, and that is the only worker stopScaning can reach.
	 */
	private void startScaning() {
		try {
			backWorker = new LestBackWorkerFile();
			backWorker.startScan();
						
		}
		catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Does nothing if no scan has been started yet.
	 */
	private void stopScaning() {
		try {
			if (backWorker != null) {
				backWorker.stopWorkers();
			}
		}
		catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Stops any running watcher before building a new one, so the field always refers to the only
	 * watcher started from this window.
	 */
	private void startWatching() {
		try {
			if (backWatcher != null) {
				backWatcher.stopWorkers();
			}
			backWatcher = new LestBackWatcher();
			backWatcher.startScan();   
		}
		catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	private void stopWatching() {
		try {
			if (backWatcher != null) {
				backWatcher.stopWorkers();
			}
		}
		catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Reads N from the text box, so typing 10 passes 10. Empty or non-numeric text throws a
	 * NumberFormatException, which is caught and logged, and the returned entities are not used
	 * here.
	 */
	private void getTopEntities() {
		try {
			String topS = text.getText();
			int top = Integer.parseInt(topS);
			LestEntityDb.getInstance().getTopEntities(top, LestFileAdapter.class);
		}
		catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * The message box is modal, so the statistics string stays on screen until OK is pressed.
	 */
	private void getDbStatistics() {
		try {
			String stats = LestEntityDb.getInstance().getDbStatistics();
			MessageBox message = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			message.setMessage(stats);
			message.open();
		}
		catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
}
