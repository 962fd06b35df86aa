/*
 * Deletes a directory tree as a FileVisitor: each file is removed when it is visited, and each
 * directory is removed in postVisitDirectory, after its entries. The stopVisit and pauseFlag flags
 * can be set from other threads and are checked after each deletion. When a deletion throws, an
 * SWT error box is posted to the display thread, and the walking thread waits until the user
 * closes it. Choosing Cancel there sets stopVisit and records CANCEL in selectedOption.
 */
package com.calnovia.filefreak.filemng;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.dialog.EFileOption;
import com.calnovia.filefreak.dialog.IProgressUpdate;
import com.calnovia.filefreak.utils.LestLogger;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

public class LestVisitDelete implements FileVisitor, ILestVisitAction
{
	private final Path deletePath;
	/**
	 * Set through setStopVisit or by the error box's Cancel button; volatile so the walking thread
	 * sees a change made on another thread.
	 */
	public volatile boolean stopVisit;
	private IProgressUpdate progressUpdate;
	/**
	 * Set on the walking thread and cleared by the display-thread runnable, so the wait loop in
	 * showProblemDialog sees the change.
	 */
	private volatile boolean dialogOpen;
	/**
	 * Stays NONE unless the user picks Cancel in the error box.
	 */
	private EFileOption selectedOption = EFileOption.NONE;
	private volatile boolean pauseFlag;

	public LestVisitDelete(Path deletePath, IProgressUpdate progressUpdate)
	{
		this.deletePath = deletePath;
		this.progressUpdate = progressUpdate;
	}

	@Override
	public void setStopVisit(boolean stopVisit)
	{
		this.stopVisit = stopVisit;
	}

	public EFileOption getSelectedOption()
	{
		return selectedOption;
	}

	public void setPauseVisit(boolean pauseFlag)
	{
		this.pauseFlag = pauseFlag;
	}

	/**
	 * Returns true only when the path existed and was removed. Any exception becomes an error box
	 * and a false result, so one failed file does not end the walk unless the user chooses Cancel.
	 */
	boolean deleteFileByFile(Path file) throws IOException
	{
		boolean res = false;

		try
		{
			res = Files.deleteIfExists(file);
		}
		catch (Exception err)
		{
			showProblemDialog(file.toAbsolutePath().toString(), err);
		}

		return res;
	}

	/**
	 * Blocks the caller until the box is closed. It must run off the display thread: asyncExec
	 * queues the runnable for that thread, so waiting there would never end.
	 */
	private void showProblemDialog(final String deletePath, final Exception err)
	{
		try
		{
			// Raised before the runnable is posted, so the loop below cannot exit before the box
			// has been shown.
			dialogOpen = true;
			FileFreakConfigurer.getInstance().getShell().getDisplay().asyncExec(new Runnable() {
				public void run()
				{
					String text = new StringBuilder("Problem with deleting file: ").append(deletePath).append("\n")
							.append(err.toString()).toString();

					MessageBox message = new MessageBox(FileFreakConfigurer.getInstance().getShell(),
							SWT.ICON_ERROR | SWT.OK | SWT.CANCEL);
					message.setMessage(text);
					// Choosing Cancel stops the whole walk.
					if (message.open() == SWT.CANCEL)
					{
						setStopVisit(true);
						selectedOption = EFileOption.CANCEL;
						dialogOpen = false;
					}

					// Reached after OK as well, so either button releases the waiting thread.
					dialogOpen = false;
				}
			});

			while (dialogOpen)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception er)
		{
			LestLogger.getInstance().writeLog(er);
		}
	}

	/**
	 * Runs only after all of the directory's entries were visited, so the directory should already
	 * be empty when it is deleted.
	 */
	public FileVisitResult postVisitDirectory(Object dir, IOException exc) throws IOException
	{
		if (exc == null)
		{
			deleteFileByFile((Path) dir);
			if (stopVisit)
			{
				return FileVisitResult.TERMINATE;
			}
			else
			{
				return FileVisitResult.CONTINUE;
			}
		}
		else
		{
			// directory iteration failed; propagate exception
			throw exc;
		}
	}

	public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException
	{
		return FileVisitResult.CONTINUE;
	}

	public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException
	{
		deleteFileByFile((Path) file);
		// Pause is polled every 500 ms; a stop request also ends the pause.
		while (pauseFlag && !stopVisit)
		{
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				LestLogger.getInstance().writeLog(e);
			}
		}
		if (stopVisit)
		{
			return FileVisitResult.TERMINATE;
		}
		// The size comes from attributes read before the file was deleted.
		progressUpdate.updateThreadProgres(attrs.size(), ((Path) file).toAbsolutePath().toString(), "", 1, 100);
		return FileVisitResult.CONTINUE;
	}

	/**
	 * An entry that cannot be read is skipped without a message.
	 */
	public FileVisitResult visitFileFailed(Object file, IOException exc) throws IOException
	{
		if (stopVisit)
		{
			return FileVisitResult.TERMINATE;
		}
		else
		{
			return FileVisitResult.CONTINUE;
		}
	}

}
