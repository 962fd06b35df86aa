/*
 * Adds up regular files and their bytes from the attributes handed to it during a file tree walk.
 * Callers read the public totals after the walk, and setStopVisit lets another thread end the walk
 * at the next directory, file or failure callback.
 */
package com.calnovia.filefreak.filemng;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Counts the regular files of a tree and their bytes, the totals of the progress dialogs and the
 * folder size. Directories are not counted.
 */
public class LestVisitCount implements FileVisitor, ILestVisitAction
{
	/**
	 * Volatile, so a stop set from another thread is seen by the walking thread.
	 */
	public volatile boolean stopVisit;
	/**
	 * Running total that is never reset, so reusing an instance adds to the earlier totals.
	 */
	public long fileSize;
	public int fileNumber;

	public LestVisitCount()
	{
	}

	@Override
	public void setStopVisit(boolean stopVisit)
	{
		this.stopVisit = stopVisit;
	}

	public void addFileSize(long size)
	{
		fileSize = fileSize + size;
	}

	public void addFileNumber(int number)
	{
		fileNumber = fileNumber + number;
	}

	@Override
	public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException
	{
		return stopVisit ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException
	{
		if (stopVisit)
			return FileVisitResult.TERMINATE;
		// Links and other non-regular entries add nothing. A 1500-byte file and a 500-byte file
		// give fileNumber 2 and fileSize 2000.
		if (attrs.isRegularFile())
		{
			addFileSize(attrs.size());
			addFileNumber(1);
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFileFailed(Object file, IOException exc) throws IOException
	{
		// An unreadable entry is skipped without being counted.
		return stopVisit ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult postVisitDirectory(Object dir, IOException exc) throws IOException
	{
		return FileVisitResult.CONTINUE;
	}
}
