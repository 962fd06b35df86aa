/*
 * Copies a directory tree from one root to another as a FileVisitor, creating each directory
 * before its entries and restoring its last-modified time after them. Each visited path is made
 * relative to copyFrom and resolved against copyTo. Files larger than copyLimit are streamed in
 * chunks with progress after each chunk; smaller ones are copied with Files.copy and reported
 * once. When a target already exists, the remembered selectedOption decides what happens, or, with
 * NONE, a dialog opens on the SWT display thread while the walking thread polls dialogOpen. The
 * volatile flags stopVisit and pauseFlag let another thread or a dialog end the walk or hold it
 * between files and between chunks.
 */
package com.calnovia.filefreak.filemng;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.dialog.EFileOption;
import com.calnovia.filefreak.dialog.FileOverwriteQDialog;
import com.calnovia.filefreak.dialog.IProgressDialogUpdate;
import com.calnovia.filefreak.dialog.IProgressUpdate;
import com.calnovia.filefreak.utils.LestLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Implements the raw FileVisitor, so every callback receives Object and casts it to Path; targets
 * are built by relativizing against copyFrom, so the walk is expected to start at copyFrom.
 */
public class LestVisitCopy implements FileVisitor, ILestVisitAction
{
	private final Path copyFrom;
	private final Path copyTo;
	/**
	 * Set by setStopVisit or by choosing Cancel in either dialog; every visitor callback then
	 * returns TERMINATE, and copyLargeFile stops after its current chunk.
	 */
	public volatile boolean stopVisit;
	/**
	 * While true, the walking thread sleeps in 500 ms steps after each file and after each
	 * large-file chunk, unless stopVisit is also set.
	 */
	private volatile boolean pauseFlag;
	private IProgressUpdate progressUpdate;
	/**
	 * Remembered answer for existing targets; every dialog choice except OVERWRITE and RENAME is
	 * stored here, so later conflicts no longer open the dialog.
	 */
	private EFileOption selectedOption;
	/**
	 * Last answer from the overwrite dialog; it is written before dialogOpen is cleared, so the
	 * waiting thread's volatile read of dialogOpen makes the new value visible.
	 */
	private EFileOption option = EFileOption.NONE;
	/**
	 * Handshake between threads: set before a dialog is queued with asyncExec, cleared by the
	 * dialog's Runnable, and polled every 500 ms by the walking thread.
	 */
	private volatile boolean dialogOpen = false;
	/**
	 * Files strictly larger than this many bytes go through copySubTreeLarge, so a file of exactly
	 * 100,000,000 bytes still uses Files.copy.
	 */
	private long copyLimit = 100000000; // 100 MB
	/**
	 * Length of the read buffer that copyLargeFile allocates once per file, so each progress step
	 * covers at most this many bytes.
	 */
	private int copyBuffer = 8338608 ; // 8 MB

	/**
	 * fileOption seeds selectedOption; with NONE, each existing target is decided through the
	 * dialog.
	 */
	public LestVisitCopy(Path copyFrom, Path copyTo, IProgressUpdate progressUpdate, EFileOption fileOption)
	{
		this.copyFrom = copyFrom;
		this.copyTo = copyTo;
		this.progressUpdate = progressUpdate;
		this.selectedOption = fileOption;
	}

	public void setStopVisit(boolean stopVisit)
	{
		this.stopVisit = stopVisit;
	}

	public void setPauseVisit(boolean pauseFlag)
	{
		this.pauseFlag = pauseFlag;
	}

	/**
	 * Lets the caller read the remembered choice after the walk, for example CANCEL when the user
	 * stopped it.
	 */
	public EFileOption getSelectedOption()
	{
		return selectedOption;
	}

	/**
	 * Copies one file of at most copyLimit bytes with Files.copy, replacing the target and copying
	 * attributes; the options are matched by comparing their toString values.
	 */
	private void copySubTree(Path copyFrom, Path copyTo) throws IOException, InterruptedException
	{
		try
		{
			// With SKIP_ALL, an existing target is left alone, but visitFile still reports the
			// file's size as progress after this returns.
			if(selectedOption.toString().equals(EFileOption.SKIP_ALL.toString()) && Files.exists(copyTo)){return;}

			if(selectedOption.toString().equals(EFileOption.OVERWRITE_ALL.toString()) && Files.exists(copyTo))
			{
				Files.copy(copyFrom, copyTo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
			else if(selectedOption.toString().equals(EFileOption.OVERWRITE_ALL_OLDER.toString()) && Files.exists(copyTo))
			{
				BasicFileAttributes attrOld = Files.readAttributes(copyTo, BasicFileAttributes.class);
				BasicFileAttributes attrNew = Files.readAttributes(copyFrom, BasicFileAttributes.class);

				// A remembered OVERWRITE_ALL_OLDER choice compares as the dialog branch below: a
				// newer creation or last-modified time.
				if((attrOld.creationTime().toMillis() < attrNew.creationTime().toMillis()) || (attrOld.lastModifiedTime().toMillis() < attrNew.lastModifiedTime().toMillis()))
				{
					Files.copy(copyFrom, copyTo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
			else if(selectedOption.toString().equals(EFileOption.RENAME_ALL_COPIED.toString()) && Files.exists(copyTo))
			{
				// The copy goes next to the existing target under a free numbered name from
				// getNewName, and the original stays in place.
				String newName = getNewName(copyFrom, copyTo);
				Path newCopyTo = copyTo.resolveSibling(newName);
				Files.copy(copyFrom, newCopyTo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
			else if(selectedOption.toString().equals(EFileOption.COPY_SAME_FOLDER.toString()) && Files.exists(copyTo))
			{
				String newName = getNewName(copyFrom, copyTo);
				Path newCopyTo = copyTo.resolveSibling(newName);
				Files.copy(copyFrom, newCopyTo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
			else if(selectedOption.toString().equals(EFileOption.NONE.toString()) && Files.exists(copyTo))
			{
				// The walker must stay blocked until the user answers, because option is read
				// right after the wait loop below.
				dialogOpen = true;

				FileFreakConfigurer.getInstance().getShell().getDisplay().asyncExec(new Runnable()
				{
					public void run()
					{
						FileOverwriteQDialog fod = new FileOverwriteQDialog(FileFreakConfigurer.getInstance().getShell(), 4);
						fod.setPaths(copyTo, copyFrom);
						fod.open();
						option = fod.getSelectedOption();
						dialogOpen = false;
					}
				});

				while(dialogOpen){Thread.sleep(500);}

				try
				{
					// OVERWRITE and RENAME act on this file only and leave selectedOption at NONE,
					// so the next conflict asks again. Any value not listed here leaves the target
					// untouched.
					switch (option)
					{
						case OVERWRITE: {Files.copy(copyFrom, copyTo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);return;}
						case OVERWRITE_ALL: {Files.copy(copyFrom, copyTo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);selectedOption = option;return;}
						// Nothing is copied; stopVisit makes visitFile return TERMINATE right
						// after this call returns.
						case CANCEL: {selectedOption = option; stopVisit = true; return;}
						case OVERWRITE_ALL_OLDER:
						{
							BasicFileAttributes attrOld = Files.readAttributes(copyTo, BasicFileAttributes.class);
							BasicFileAttributes attrNew = Files.readAttributes(copyFrom, BasicFileAttributes.class);

							// Example: the target was modified at 1,000 ms and the source at 2,000
							// ms, so the source replaces it; if both times are equal in both
							// fields, the target is kept.
							if((attrOld.creationTime().toMillis() < attrNew.creationTime().toMillis()) || (attrOld.lastModifiedTime().toMillis() < attrNew.lastModifiedTime().toMillis()))
							{
								Files.copy(copyFrom, copyTo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
							}

							selectedOption = option;
							return;
						}
						case SKIP_ALL: {selectedOption = option; return;}
						case RENAME:
						{
							String newName = getNewName(copyFrom, copyTo);
							Path newCopyTo = copyTo.resolveSibling(newName);
							Files.copy(copyFrom, newCopyTo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
							return;
						}
						case RENAME_ALL_COPIED:
						{
							String newName = getNewName(copyFrom, copyTo);
							Path newCopyTo = copyTo.resolveSibling(newName);
							Files.copy(copyFrom, newCopyTo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
							selectedOption = option;
							return;
						}
						case COPY_SAME_FOLDER:
						{
							String newName = getNewName(copyFrom, copyTo);
							Path newCopyTo = copyTo.resolveSibling(newName);
							Files.copy(copyFrom, newCopyTo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
							selectedOption = option;
							return;
						}
					}
				}
				catch(Exception err)
				{
					// Failures of a copy chosen in the dialog are handled here, so they never
					// reach the outer IOException handler and are not reported twice.
					showProblemDialog(copyFrom.toAbsolutePath().toString(), err);
					LestLogger.getInstance().writeLog(err);
				}
			}
			else
			{
				// Reached when the target does not exist, or when selectedOption holds a value
				// that no branch above tests.
				Files.copy(copyFrom, copyTo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}

		}
		catch (IOException err)
		{
			// The dialog blocks this thread until it is closed, and its Cancel button stops the
			// walk.
			showProblemDialog(copyFrom.toAbsolutePath().toString(), err);
			LestLogger.getInstance().writeLog("Unable to copy "+copyFrom+" ["+err+"]");
		}
	}


	// LARGE FILE COPY
	private void copySubTreeLarge(Path copyFrom, Path copyTo) throws IOException, InterruptedException
	{
		try
		{
			// Same decision rules as copySubTree, but every copy goes through copyLargeFile so
			// progress is reported per chunk; a skipped large file reports no progress at all.
			if(selectedOption.toString().equals(EFileOption.SKIP_ALL.toString()) && Files.exists(copyTo)){return;}

			if(selectedOption.toString().equals(EFileOption.OVERWRITE_ALL.toString()) && Files.exists(copyTo))
			{
				copyLargeFile(copyFrom, copyTo);
			}
			else if(selectedOption.toString().equals(EFileOption.OVERWRITE_ALL_OLDER.toString()) && Files.exists(copyTo))
			{
				BasicFileAttributes attrOld = Files.readAttributes(copyTo, BasicFileAttributes.class);
				BasicFileAttributes attrNew = Files.readAttributes(copyFrom, BasicFileAttributes.class);

				if((attrOld.creationTime().toMillis() < attrNew.creationTime().toMillis()) || (attrOld.lastModifiedTime().toMillis() < attrNew.lastModifiedTime().toMillis()))
				{
					copyLargeFile(copyFrom, copyTo);
				}
			}
			else if((selectedOption.toString().equals(EFileOption.RENAME_ALL_COPIED.toString()) || selectedOption.toString().equals(EFileOption.COPY_SAME_FOLDER.toString())) && Files.exists(copyTo))
			{
				String newName = getNewName(copyFrom, copyTo);
				Path newCopyTo = copyTo.resolveSibling(newName);
				copyLargeFile(copyFrom, newCopyTo);
			}
			else if(selectedOption.toString().equals(EFileOption.NONE.toString()) && Files.exists(copyTo))
			{
				dialogOpen = true;

				FileFreakConfigurer.getInstance().getShell().getDisplay().asyncExec(new Runnable()
				{
					public void run()
					{
						FileOverwriteQDialog fod = new FileOverwriteQDialog(FileFreakConfigurer.getInstance().getShell(), 4);
						fod.setPaths(copyTo, copyFrom);
						fod.open();
						option = fod.getSelectedOption();
						dialogOpen = false;
					}
				});

				while(dialogOpen){Thread.sleep(500);}

				try
				{
					switch (option)
					{
						case OVERWRITE: {copyLargeFile(copyFrom, copyTo); return;}
						case OVERWRITE_ALL: {copyLargeFile(copyFrom, copyTo);selectedOption = option; return;}
						case CANCEL: {selectedOption = option; stopVisit = true; return;}
						case OVERWRITE_ALL_OLDER:
						{
							BasicFileAttributes attrOld = Files.readAttributes(copyTo, BasicFileAttributes.class);
							BasicFileAttributes attrNew = Files.readAttributes(copyFrom, BasicFileAttributes.class);

							if((attrOld.creationTime().toMillis() < attrNew.creationTime().toMillis()) || (attrOld.lastModifiedTime().toMillis() < attrNew.lastModifiedTime().toMillis()))
							{
								copyLargeFile(copyFrom, copyTo);
							}

							selectedOption = option;
							return;
						}
						case SKIP_ALL: {selectedOption = option; return;}
						case RENAME:
						{
							String newName = getNewName(copyFrom, copyTo);
							Path newCopyTo = copyTo.resolveSibling(newName);
							copyLargeFile(copyFrom, newCopyTo);
							return;
						}
						// Both stored choices write to a free numbered name and are remembered for
						// later conflicts.
						case RENAME_ALL_COPIED:
						case COPY_SAME_FOLDER:
						{
							String newName = getNewName(copyFrom, copyTo);
							Path newCopyTo = copyTo.resolveSibling(newName);
							copyLargeFile(copyFrom, newCopyTo);
							selectedOption = option;
							return;
						}
					}
				}
				catch(Exception err)
				{
					showProblemDialog(copyFrom.toAbsolutePath().toString(), err);
					LestLogger.getInstance().writeLog(err);
				}


			}
			else
			{
				copyLargeFile(copyFrom, copyTo);
			}
		}
		catch (IOException err)
		{
			showProblemDialog(copyFrom.toAbsolutePath().toString(), err);
			LestLogger.getInstance().writeLog("Unable to copy "+copyFrom+" ["+err+"]");
		}
	}

	/**
	 * Finds the first unused sibling name by inserting " (n)", with n counting up from 2, before
	 * the extension taken from the source's name. Example: if report.txt and "report (2).txt" both
	 * exist, the result is "report (3).txt"; archive.tar.gz becomes "archive.tar (2).gz". On an
	 * exception, the last candidate built is returned.
	 */
	private String getNewName(Path copyFrom, Path copyTo)
	{
		String newRename = "";

		try
		{
			String newName = copyTo.toFile().getName();

			boolean finish = false;

			int counter = 2;

			while(finish == false)
			{
				// names without an extension get the counter appended at the end
				if(copyFrom.toFile().isDirectory() || newName.lastIndexOf(".") < 0)
				{
					newRename = newName + " ("+counter+")";
				}
				else
				{
					newRename = newName.substring(0, newName.lastIndexOf(".")) + " ("+counter+")." + copyFrom.toFile().getName().substring(copyFrom.toFile().getName().lastIndexOf(".")+1);
				}

				// Each candidate is checked against the file system, so the loop ends only on a
				// name that is not yet used.
				Path moveToTemp = copyTo.resolveSibling(newRename);

				if(Files.exists(moveToTemp) == false)
				{
					finish = true;
					return newRename;
				}
				else
				{
					counter++;
				}
			}
		}
		catch(Exception err)
		{
			LestLogger.getInstance();
		}

		return newRename;
	}

	/**
	 * Streams one file in chunks, opening the target with FileOutputStream so existing content is
	 * truncated. It catches its own errors, shows them and logs them, so callers never receive a
	 * failure from it.
	 */
	private void copyLargeFile(Path copyFrom, Path copyTo)
	{
		FileInputStream fin = null;
		FileOutputStream fout = null;

		try
		{
			File filein = new File(copyFrom.toAbsolutePath().toString());
			File fileout = new File(copyTo.toAbsolutePath().toString());

			fin = new FileInputStream(filein);
			fout = new FileOutputStream(fileout);

			long length = filein.length();
			long counter = 0;
			int bytesRead = 0;

			byte[] buffer = new byte[copyBuffer];

			while((bytesRead=fin.read(buffer)) != -1)
			{
				counter = counter + bytesRead;

				// Percentage of bytes done, computed as a long. Example: length 300,000,000 and a
				// first chunk of 8,338,608 bytes give 833,860,800 / 300,000,000 = 2.
				int currentProgress = (int) (counter*100/length);

				// Progress is reported before the chunk is written. The step size passed is
				// bytesRead.
				progressUpdate.updateThreadProgres(bytesRead, copyFrom.toAbsolutePath().toString(), copyTo.toAbsolutePath().toString(), 0, currentProgress);

				fout.write(buffer, 0, bytesRead);

				// Pause is checked between chunks, so a large file can be held mid-copy; setting
				// stopVisit also ends the pause.
				while (pauseFlag && !stopVisit)
				{
					try {Thread.sleep(500);} catch (InterruptedException e) {LestLogger.getInstance().writeLog(e);}
				}

				// A stop leaves the target holding only the chunks written so far and skips the
				// completion report below.
				if (stopVisit) { break;}
			}

			fin.close();
			fout.close();

			if(stopVisit == false){ progressUpdate.updateThreadProgres(0, copyFrom.toAbsolutePath().toString(), copyTo.toAbsolutePath().toString(), 1, 100); }
		}
		catch(Exception err)
		{
			showProblemDialog(copyFrom.toAbsolutePath().toString(), err);
			LestLogger.getInstance().writeLog(err);
		}
		finally
		{
			// These close the streams when an exception skipped the closes above; closing a stream
			// that is already closed has no effect.
			try { if (fin != null) fin.close(); } catch (IOException e) {LestLogger.getInstance().writeLog(e);}
			try { if (fout != null) fout.close(); } catch (IOException e) {LestLogger.getInstance().writeLog(e);}
		}
	}

	/**
	 * Shows an error box with OK and Cancel on the display thread and blocks the walking thread
	 * until it closes; Cancel sets stopVisit and stores CANCEL, so the walk ends at the next
	 * check.
	 */
	private void showProblemDialog(final String copyPath, final Exception err)
	{
		try
		{
			dialogOpen = true;

			FileFreakConfigurer.getInstance().getShell().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					String text = "Problem with coping file: " + copyPath + "\n" +  err.toString();


					MessageBox message = new MessageBox(FileFreakConfigurer.getInstance().getShell(), SWT.ICON_ERROR | SWT.OK | SWT.CANCEL);
					message.setMessage(text);
					if (message.open() == SWT.CANCEL)
					{
						setStopVisit(true);
						selectedOption = EFileOption.CANCEL;
						dialogOpen = false;
					}


					dialogOpen = false;
				}
			});

			while(dialogOpen)
			{
				try
				{
					Thread.sleep(500);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch(Exception er)
		{
			LestLogger.getInstance().writeLog(er);
		}
	}

	/**
	 * Thread that estimates copy progress by watching the destination file grow; as a non-static
	 * inner class, it reports through the enclosing copier's progressUpdate.
	 */
	public class FileActionCopyChecker extends Thread
	{
		private String sourcePath;
		private String destPath;
		private long fileSize;
		public boolean threadActive = true;
		private long prevSize = 0;
		private IProgressDialogUpdate progressDialog;


		public FileActionCopyChecker(String sourcePath, String destPath, long fileSize)
		{
			super();
			this.sourcePath = sourcePath;
			this.destPath = destPath;
			this.fileSize = fileSize;
		}

		public void run()
		{
			// This polls every 200 ms. It ends once the file length at destPath reaches fileSize, or
			// when stopAction is called.
			while(threadActive)
			{
				try
				{
					sleep(200);
					File file = new File(destPath);

					long currentSize = file.length();

					if(currentSize >= fileSize)
					{
						threadActive = false;
					}
					else
					{
						// Reports only the growth since the previous poll. Example: sizes of
						// 5,000,000 and then 12,000,000 bytes pass 5,000,000 and then 7,000,000.
						progressUpdate.updateThreadProgres(file.length() - prevSize, sourcePath, destPath, 0, 100);
						prevSize = file.length();
					}
				}
				catch(Exception err)
				{
					LestLogger.getInstance().writeLog(err);
				}
			}
			LestLogger.getInstance().writeLog("*** COPY CHECKER THREAD STOP");
		}

		/**
		 * run leaves its loop after its current poll, even if fileSize was not reached.
		 */
		public void stopAction()
		{
			threadActive = false;
		}
	}


	public FileVisitResult postVisitDirectory(Object dir, IOException exc) throws IOException
	{
		// This runs after all entries are done because copying them into the new directory changes
		// its modification time, so an earlier fix would be overwritten.
		if (exc == null)
		{
	        // fix up modification time of directory when done
			Path newdir = copyTo.resolve(copyFrom.relativize((Path)dir));
			try
			{
				FileTime time = Files.getLastModifiedTime((Path)dir);
				Files.setLastModifiedTime(newdir, time);
			}
			catch(IOException e)
			{
				// A failure here only loses the timestamp; the walk goes on.
				System.err.println("Unable to copy all attributes to: "+newdir+" ["+e+"]");
			}
			
			if(stopVisit){return FileVisitResult.TERMINATE;}
			else {return FileVisitResult.CONTINUE;}
		}
		else
		{
	        // directory iteration failed
			throw exc;
		}
	}


	public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException
	{
		// before visiting entires in a directory we copy the directory
		// (okay if directory already exists).
		Path newdir = copyTo.resolve(copyFrom.relativize((Path)dir));
		
		try
		{
			if (!Files.exists(newdir))
			{
				// Files.copy on a directory creates an empty directory with the source's
				// attributes, and the later callbacks copy its entries. An existing target
				// directory is reused, so files inside it meet the conflict rules.
				Files.copy((Path)dir, newdir, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		catch(IOException e)
		{
			System.err.println("Unable to create "+newdir+" ["+e+"]");
			// Skipping the subtree avoids copying entries into a directory that could not be
			// created.
			return FileVisitResult.SKIP_SUBTREE;
		}
		
		if(stopVisit){return FileVisitResult.TERMINATE;}
		else {return FileVisitResult.CONTINUE;}
	}


	public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException
	{
		Path copyToFile = copyTo.resolve(copyFrom.relativize((Path)file));

		try
		{
			// The chunked path reports its own progress; the small path reports the whole size
			// once after the copy, even if it was skipped or failed.
			if(attrs.size() > copyLimit)
			{
				copySubTreeLarge((Path)file, copyToFile);
			}
			else
			{
				copySubTree((Path)file, copyToFile);
				progressUpdate.updateThreadProgres(attrs.size(), ((Path)file).toAbsolutePath().toString(), copyToFile.toAbsolutePath().toString(), 1, 100);
			}
		} catch (InterruptedException e) {e.printStackTrace();}

		// Pause is honoured here between files for both the small and the large path.
		while (pauseFlag && !stopVisit)
		{
			try {Thread.sleep(500);} catch (InterruptedException e) {LestLogger.getInstance().writeLog(e);}
		}

		if (stopVisit) {return FileVisitResult.TERMINATE;} else {return FileVisitResult.CONTINUE;}
	}


	public FileVisitResult visitFileFailed(Object file, IOException exc) throws IOException
	{
		// Both cases only print the file on standard error; the walk continues unless stopVisit is
		// set.
		if (exc instanceof FileSystemLoopException)
		{
			System.err.println("Cycle was detected: "+(Path)file);
		} else
		{
			System.err.println("Error occured, unable to copy:"+(Path)file+" ["+exc+"]");
		}
		
		if(stopVisit){return FileVisitResult.TERMINATE;}
		else {return FileVisitResult.CONTINUE;}
	}
}
