/*
 * Moves a directory tree from moveFrom to moveTo as a FileVisitor. preVisitDirectory creates each
 * matching target directory, and visitFile moves each file. Files up to copyLimit bytes use
 * Files.move; larger files use a chunked stream copy followed by deleting the source.
 * postVisitDirectory copies the directory's modification time to the target and removes the
 * emptied source directory. When a target already exists, selectedOption decides what happens;
 * while it is NONE, an overwrite dialog asks the user on the display thread, and any "ALL" answer
 * is stored for the rest of the walk. Stop and pause flags set from other threads are polled
 * between files and between chunks.
 */
package com.calnovia.filefreak.filemng;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.dialog.EFileOption;
import com.calnovia.filefreak.dialog.FileOverwriteQDialog;
import com.calnovia.filefreak.dialog.IProgressUpdate;
import com.calnovia.filefreak.utils.LestLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

public class LestVisitMove implements FileVisitor, ILestVisitAction
{
	private final Path moveFrom;
	private final Path moveTo;
	static FileTime time = null;
	/**
	 * Written by setStopVisit, by a CANCEL answer and by the error box; volatile because those
	 * writes can come from other threads.
	 */
	public volatile boolean stopVisit;
	private volatile boolean pauseFlag;
	private IProgressUpdate progressUpdate;
	/**
	 * Standing rule for targets that already exist. It starts as the constructor argument and is
	 * replaced by any "ALL" answer from the overwrite dialog, or by CANCEL from the error box.
	 */
	private EFileOption selectedOption;
	/**
	 * Last answer from the overwrite dialog. It is written on the display thread and read only
	 * after the wait loop ends.
	 */
	private EFileOption option = EFileOption.NONE;
	private volatile boolean dialogOpen = false;
	/**
	 * Files strictly larger than this many bytes go through moveLargeFile, which reports progress
	 * after every chunk.
	 */
	private long copyLimit = 100000000;
	/**
	 * Size of the read buffer in bytes, allocated once per large file.
	 */
	private int copyBuffer = 8338608;

	public LestVisitMove(Path moveFrom, Path moveTo, IProgressUpdate progressUpdate, EFileOption fileOption)
	{
		this.moveFrom = moveFrom;
		this.moveTo = moveTo;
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

	public EFileOption getSelectedOption()
	{
		return selectedOption;
	}

	/**
	 * Tries the policies in order, and each one applies only when the target exists. If the target
	 * is missing, every test fails and the final else does a plain move. For example, with
	 * SKIP_ALL and no target, the file is still moved.
	 */
	private void moveSubTree(Path moveFrom, Path moveTo) throws IOException, InterruptedException
	{
		try
		{
			// Options are compared by their toString text, which matches only for the same
			// constant.
			if (selectedOption.toString().equals(EFileOption.SKIP_ALL.toString()) && Files.exists(moveTo))
			{
				return;
			}
			else if (selectedOption.toString().equals(EFileOption.OVERWRITE_ALL.toString()) && Files.exists(moveTo))
			{
				Files.move(moveFrom, moveTo,
						new CopyOption[] { StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE });
			}
			else if (selectedOption.toString().equals(EFileOption.OVERWRITE_ALL_OLDER.toString())
					&& Files.exists(moveTo))
			{
				BasicFileAttributes attrOld = Files.readAttributes(moveTo, BasicFileAttributes.class);
				BasicFileAttributes attrNew = Files.readAttributes(moveFrom, BasicFileAttributes.class);
				// Replaces when the existing target is older by creation time or by modification
				// time; either one is enough. For example, a target modified at 1000 ms and a
				// source at 2000 ms gives a replacement even if the target was created later.
				// Otherwise the source stays in place.
				if (attrOld.creationTime().toMillis() < attrNew.creationTime().toMillis()
						|| attrOld.lastModifiedTime().toMillis() < attrNew.lastModifiedTime().toMillis())
				{
					Files.move(moveFrom, moveTo,
							new CopyOption[] { StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE });
				}
			}
			else if (selectedOption.toString().equals(EFileOption.RENAME_ALL_COPIED.toString()) && Files.exists(moveTo))
			{
				// Moves beside the existing target under a free numbered name, for example "a
				// (2).txt".
				String newName = getNewName(moveFrom, moveTo);
				Path newMoveTo = moveTo.resolveSibling(newName);
				Files.move(moveFrom, newMoveTo,
						new CopyOption[] { StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE });
			}
			else if (selectedOption.toString().equals(EFileOption.NONE.toString()) && Files.exists(moveTo))
			{

				// Same wait pattern as showProblemDialog; option is read only after the loop ends.
				dialogOpen = true;
				FileFreakConfigurer.getInstance().getShell().getDisplay().asyncExec(new Runnable() {
					public void run()
					{
						FileOverwriteQDialog fod = new FileOverwriteQDialog(
								FileFreakConfigurer.getInstance().getShell(), 4);
						fod.setPaths(moveTo, moveFrom);
						fod.open();
						option = fod.getSelectedOption();
						dialogOpen = false;
					}
				});

				while (dialogOpen)
				{
					Thread.sleep(500);
				}
				try
				{
					// OVERWRITE and RENAME act on this file only. The "ALL" answers are also
					// stored in selectedOption, so later conflicts skip the dialog. An answer with
					// no case here leaves the source where it is.
					switch (option)
					{
						case OVERWRITE:
							Files.move(moveFrom, moveTo, new CopyOption[] { StandardCopyOption.REPLACE_EXISTING,
									StandardCopyOption.ATOMIC_MOVE });
							break;
						case OVERWRITE_ALL:
							Files.move(moveFrom, moveTo, new CopyOption[] { StandardCopyOption.REPLACE_EXISTING,
									StandardCopyOption.ATOMIC_MOVE });
							selectedOption = option;
							break;
						case CANCEL:
							// visitFile returns TERMINATE after this call returns.
							stopVisit = true;
							break;
						case OVERWRITE_ALL_OLDER:
							BasicFileAttributes attrOld = Files.readAttributes(moveTo, BasicFileAttributes.class);
							BasicFileAttributes attrNew = Files.readAttributes(moveFrom, BasicFileAttributes.class);
							if (attrOld.creationTime().toMillis() < attrNew.creationTime().toMillis()
									|| attrOld.lastModifiedTime().toMillis() < attrNew.lastModifiedTime().toMillis())
							{
								Files.move(moveFrom, moveTo, new CopyOption[] { StandardCopyOption.REPLACE_EXISTING,
										StandardCopyOption.ATOMIC_MOVE });
							}
							selectedOption = option;
							break;
						// Nothing is moved now; from here on, existing targets hit the first
						// branch and return early.
						case SKIP_ALL:
							selectedOption = option;
							break;
						case RENAME:
							String newName = getNewName(moveFrom, moveTo);
							Path newMoveTo = moveTo.resolveSibling(newName);
							Files.move(moveFrom, newMoveTo, new CopyOption[] { StandardCopyOption.REPLACE_EXISTING,
									StandardCopyOption.ATOMIC_MOVE });
							break;
						case RENAME_ALL_COPIED:
							String newName2 = getNewName(moveFrom, moveTo);
							Path newMoveTo2 = moveTo.resolveSibling(newName2);
							Files.move(moveFrom, newMoveTo2, new CopyOption[] { StandardCopyOption.REPLACE_EXISTING,
									StandardCopyOption.ATOMIC_MOVE });
							selectedOption = option;
							break;
					}
				}
				catch (Exception err)
				{
					showProblemDialog(moveFrom.toAbsolutePath().toString(), err);
					LestLogger.getInstance().writeLog(err);
				}
			}
			else
			{
				// Reached when the target does not exist, or when selectedOption is none of the
				// five values tested above. REPLACE_EXISTING means an existing target is then
				// overwritten.
				Files.move(moveFrom, moveTo, new CopyOption[] { StandardCopyOption.REPLACE_EXISTING });
			}
		}
		catch (IOException err)
		{
			// An IOException from an attribute read or a move is shown and logged, and this file
			// is skipped. The walk goes on unless the user chooses Cancel.
			showProblemDialog(moveFrom.toAbsolutePath().toString(), err);
			LestLogger.getInstance().writeLog(new StringBuilder("Unable to move ").append(moveFrom).append(" [")
					.append(err).append("]").toString());
		}
	}

	/**
	 * Same decision chain as moveSubTree, but every transfer goes through moveLargeFile. The two
	 * must be kept in step so that each option acts the same on small and large files.
	 */
	private void moveSubTreeLarge(Path moveFrom, Path moveTo) throws IOException, InterruptedException
	{
		try
		{
			if (selectedOption.toString().equals(EFileOption.SKIP_ALL.toString()) && Files.exists(moveTo))
			{
				return;
			}
			else if (selectedOption.toString().equals(EFileOption.OVERWRITE_ALL.toString()) && Files.exists(moveTo))
			{
				moveLargeFile(moveFrom, moveTo);
			}
			else if (selectedOption.toString().equals(EFileOption.OVERWRITE_ALL_OLDER.toString())
					&& Files.exists(moveTo))
			{
				BasicFileAttributes attrOld = Files.readAttributes(moveTo, BasicFileAttributes.class);
				BasicFileAttributes attrNew = Files.readAttributes(moveFrom, BasicFileAttributes.class);
				if (attrOld.creationTime().toMillis() < attrNew.creationTime().toMillis()
						|| attrOld.lastModifiedTime().toMillis() < attrNew.lastModifiedTime().toMillis())
				{
					moveLargeFile(moveFrom, moveTo);
				}
			}
			else if (selectedOption.toString().equals(EFileOption.RENAME_ALL_COPIED.toString()) && Files.exists(moveTo))
			{
				String newName = getNewName(moveFrom, moveTo);
				Path newMoveTo = moveTo.resolveSibling(newName);
				moveLargeFile(moveFrom, newMoveTo);
			}
			else if (selectedOption.toString().equals(EFileOption.NONE.toString()) && Files.exists(moveTo))
			{

				dialogOpen = true;
				FileFreakConfigurer.getInstance().getShell().getDisplay().asyncExec(new Runnable() {
					public void run()
					{
						FileOverwriteQDialog fod = new FileOverwriteQDialog(
								FileFreakConfigurer.getInstance().getShell(), 4);
						fod.setPaths(moveTo, moveFrom);
						fod.open();
						option = fod.getSelectedOption();
						dialogOpen = false;
					}
				});

				while (dialogOpen)
				{
					Thread.sleep(500);
				}
				try
				{
					switch (option)
					{
						case OVERWRITE:
							moveLargeFile(moveFrom, moveTo);
							break;
						case OVERWRITE_ALL:
							moveLargeFile(moveFrom, moveTo);
							selectedOption = option;
							break;
						case CANCEL:
							stopVisit = true;
							break;
						case OVERWRITE_ALL_OLDER:
							BasicFileAttributes attrOld = Files.readAttributes(moveTo, BasicFileAttributes.class);
							BasicFileAttributes attrNew = Files.readAttributes(moveFrom, BasicFileAttributes.class);
							if (attrOld.creationTime().toMillis() < attrNew.creationTime().toMillis()
									|| attrOld.lastModifiedTime().toMillis() < attrNew.lastModifiedTime().toMillis())
							{
								moveLargeFile(moveFrom, moveTo);
							}
							selectedOption = option;
							break;
						case SKIP_ALL:
							selectedOption = option;
							break;
						case RENAME:
							String newName = getNewName(moveFrom, moveTo);
							Path newMoveTo = moveTo.resolveSibling(newName);
							moveLargeFile(moveFrom, newMoveTo);
							break;
						case RENAME_ALL_COPIED:
							String newName2 = getNewName(moveFrom, moveTo);
							Path newMoveTo2 = moveTo.resolveSibling(newName2);
							moveLargeFile(moveFrom, newMoveTo2);
							selectedOption = option;
							break;
					}
				}
				catch (Exception err)
				{
					showProblemDialog(moveFrom.toAbsolutePath().toString(), err);
					LestLogger.getInstance().writeLog(err);
				}
			}
			else
			{
				moveLargeFile(moveFrom, moveTo);
			}
		}
		catch (IOException err)
		{
			showProblemDialog(moveFrom.toAbsolutePath().toString(), err);
			LestLogger.getInstance().writeLog(new StringBuilder("Unable to move ").append(moveFrom).append(" [")
					.append(err).append("]").toString());
		}
	}

	/**
	 * Tries counters from 2 upward until no sibling with the candidate name exists, and returns
	 * that name. Directories and names without a dot get " (n)" appended. Other names get it
	 * inserted before the last dot, followed by the source's extension. For example, with
	 * "report.pdf" and "report (2).pdf" both present, the result is "report (3).pdf".
	 */
	private String getNewName(Path copyFrom, Path copyTo)
	{
		String newRename = "";
		try
		{
			String newName = copyTo.toFile().getName();
			boolean finish = false;
			int counter = 2;
			while (!finish)
			{
				// names without an extension get the counter appended at the end
				if (copyFrom.toFile().isDirectory() || newName.lastIndexOf(".") < 0)
				{
					newRename = new StringBuilder(newName).append(" (").append(counter).append(")").toString();
				}
				else
				{
					newRename = new StringBuilder(newName.substring(0, newName.lastIndexOf(".")))
							.append(" (")
							.append(counter)
							.append(").")
							.append(copyFrom.toFile().getName()
									.substring(copyFrom.toFile().getName().lastIndexOf(".") + 1)).toString();
				}
				Path moveToTemp = copyTo.resolveSibling(newRename);
				if (!Files.exists(moveToTemp))
				{
					finish = true;
					return newRename;
				}
				counter++;
			}
			return newRename;
		}
		catch (Exception err)
		{
			LestLogger.getInstance();
		}
		return newRename;
	}

	/**
	 * Copies in copyBuffer-sized chunks and reports progress after each read. The source is
	 * deleted only if no stop arrived. After a stop, the partly written target stays and the
	 * source is kept. An exception shows the error box and leaves the source in place.
	 */
	private void moveLargeFile(Path copyFrom, Path copyTo)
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
			int r = 0;

			byte[] b = new byte[copyBuffer];

			while ((r = fin.read(b)) != -1)
			{
				counter += r;
				// Percent of bytes read so far, computed in long before the cast. For example,
				// 8338608 bytes read of 200000000 gives 833860800 / 200000000 = 4. Only files
				// above copyLimit reach here, so length is not zero.
				int currentProgress = (int) ((counter * 100) / length);
				progressUpdate.updateThreadProgres((long) r, copyFrom.toAbsolutePath().toString(), copyTo
						.toAbsolutePath().toString(), 0, currentProgress);
				fout.write(b, 0, r);
				// Pausing between chunks holds both streams open until the pause ends.
				while (this.pauseFlag && !stopVisit)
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
					break;
				}
			}
			// Both streams are closed before the source is deleted; the second close in finally
			// has no further effect on already closed streams.
			fin.close();
			fout.close();
			if (!stopVisit)
			{
				Files.deleteIfExists(copyFrom);
				progressUpdate.updateThreadProgres(0L, copyFrom.toAbsolutePath().toString(), copyTo.toAbsolutePath()
						.toString(), 1, 100);
			}
		}
		catch (Exception err)
		{
			showProblemDialog(copyFrom.toAbsolutePath().toString(), err);
			LestLogger.getInstance().writeLog(err);
		}
		finally
		{
			try
			{
				if (fin != null)
					fin.close();
			}
			catch (IOException e)
			{
				LestLogger.getInstance().writeLog(e);
			}
			try
			{
				if (fout != null)
					fout.close();
			}
			catch (IOException e)
			{
				LestLogger.getInstance().writeLog(e);
			}
		}
	}

	/**
	 * Same blocking error box as in the delete visitor, worded for moving. It must be called off
	 * the display thread.
	 */
	private void showProblemDialog(final String movePath, final Exception err)
	{
		try
		{
			dialogOpen = true;
			FileFreakConfigurer.getInstance().getShell().getDisplay().asyncExec(new Runnable() {
				public void run()
				{
					String text = new StringBuilder("Problem with moving file: ").append(movePath).append("\n")
							.append(err.toString()).toString();

					MessageBox message = new MessageBox(FileFreakConfigurer.getInstance().getShell(),
							SWT.ICON_ERROR | SWT.OK | SWT.CANCEL);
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
	 * Runs after the directory's files were moved in, so the copied modification time is not
	 * changed again by those moves. Files.delete fails if anything is left in the source
	 * directory, such as a skipped file. That failure is only printed, and the walk continues
	 * without checking stopVisit.
	 */
	public FileVisitResult postVisitDirectory(Object dir, IOException exc) throws IOException
	{
		Path newdir = moveTo.resolve(moveFrom.relativize((Path) dir));
		try
		{
			Files.setLastModifiedTime(newdir, Files.getLastModifiedTime((Path) dir));
			Files.delete((Path) dir);
		}
		catch (IOException e)
		{
			System.err.println(new StringBuilder("Unable to copy all attributes to: ").append(newdir).append(" [")
					.append(e).append("]").toString());
		}
		return FileVisitResult.CONTINUE;
	}

	/**
	 * Target path mirrors the source's path relative to moveFrom. Copying a directory creates an
	 * empty directory with the source's attributes; its entries arrive later through visitFile. If
	 * creation fails, the subtree is skipped, so none of its files are moved.
	 */
	public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException
	{
		Path newdir = moveTo.resolve(moveFrom.relativize((Path) dir));
		try
		{
			// With NOFOLLOW_LINKS, a symbolic link already at the target path counts as existing,
			// and that path is reused.
			if (!Files.exists(newdir, new LinkOption[] { LinkOption.NOFOLLOW_LINKS }))
			{
				Files.copy((Path) dir, newdir, new CopyOption[] { StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.COPY_ATTRIBUTES });
				time = Files.getLastModifiedTime((Path) dir);
			}
		}
		catch (IOException e)
		{
			System.err.println(new StringBuilder("Unable to move ").append(newdir).append(" [").append(e).append("]")
					.toString());
			return FileVisitResult.SKIP_SUBTREE;
		}
		return FileVisitResult.CONTINUE;
	}

	public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException
	{
		// For example, moveFrom /a, moveTo /b and file /a/x/y.txt give /b/x/y.txt.
		Path moveToFile = moveTo.resolve(moveFrom.relativize((Path) file));
		try
		{
			// The large-file path reports its own progress; the small-file path reports once after
			// moveSubTree returns, whatever the chosen option did.
			if (attrs.size() > copyLimit)
			{
				moveSubTreeLarge((Path) file, moveToFile);
			}
			else
			{
				moveSubTree((Path) file, moveToFile);
				progressUpdate.updateThreadProgres(attrs.size(), ((Path) file).toAbsolutePath().toString(),
						moveToFile.toAbsolutePath().toString(), 1, 100);
			}
		}
		catch (InterruptedException e)
		{
			LestLogger.getInstance().writeLog(e);
		}
		// Pause is polled every 500 ms; a stop request also ends the pause.
		while (this.pauseFlag && !stopVisit)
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

		return FileVisitResult.CONTINUE;
	}

	/**
	 * The failed entry is skipped after a message. A FileSystemLoopException gets its own message.
	 */
	public FileVisitResult visitFileFailed(Object file, IOException exc) throws IOException
	{
		if ((exc instanceof FileSystemLoopException))
		{
			System.err.println(new StringBuilder("Cycle was detected: ").append((Path) file).toString());
		}
		else
		{
			System.err.println(new StringBuilder("Error occured, unable to copy:").append((Path) file).append(" [")
					.append(exc).append("]").toString());
		}
		if (stopVisit)
		{
			return FileVisitResult.TERMINATE;
		}

		return FileVisitResult.CONTINUE;
	}
}
