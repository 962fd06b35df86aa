package com.calnovia.filefreak.filemng;

import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.model.LestImageAdapter;
import com.calnovia.filefreak.utils.LestLogger;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

/**
 * Mirrors file-system copy, move, delete, rename and same-folder copy in the entity database for
 * three entity types: LestImageAdapter, LestFileAdapterFull and LestFileAdapter. Each public
 * operation calls one helper per type. Every helper catches its own exceptions, so a failure for
 * one type does not stop the other types for the same item.
 */
public class FileActionDbHandler
{
	
	/**
	 * Copy a list of files to destination Path.
	 *
	 * @param copyList the copy list
	 * @param lfaDest the lfa dest
	 */
	public void copyFiles(String[] copyList, LestFileAdapter lfaDest)
	{
		
		// The try wraps the whole loop, so an exception while resolving one path skips every later
		// path in the array.
		try
		{
			for (String lfaString : copyList)
			{
				
				// Each string is resolved to a LestFileAdapter so the helpers can ask whether it
				// is a directory.
				LestFileAdapter lfa = LestFile.getInstance().getLestFileForPath(Paths.get(lfaString), true);
				copyImageFile(lfa, lfaDest);
				// As in the list overload, this overload also copies scan entries.
				copyMetaFile(lfa, lfaDest);
				copyScanFile(lfa, lfaDest);
				
			}
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	/**
	 * Copy a list of files to destination Path.
	 *
	 * @param copyList the copy list
	 * @param lfaDest the lfa dest
	 */
	public void copyFiles(List<LestFileAdapter> copyList, LestFileAdapter lfaDest)
	{
		
		try
		{
			// The helpers catch internally, so only a failure outside them ends this loop early.
			for (LestFileAdapter lfa : copyList)
			{
				copyImageFile(lfa, lfaDest);
				copyMetaFile(lfa, lfaDest);
				copyScanFile(lfa, lfaDest);
				
			}
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	/**
	 * Copy Images entries on the database. Uses the following way:
	 * 1. Find Image on database basing on the Path given.
	 * 2. Copy Image to new Path.
	 *
	 * @param lfa the lfa
	 * @param lfaDest the lfa dest
	 */
	private void copyImageFile(LestFileAdapter lfa, LestFileAdapter lfaDest)
	{
		try
		{
			
			// A directory carries along every entity returned for its path. A single file carries
			// only the entry stored under exactly its path.
			if (lfa.isDirectory())
			{
				
				List<LestImageAdapter> liaList = LestEntityDb.getInstance()
						.getEntitiesForPath(lfa.getPath(), LestImageAdapter.class);
				for (LestImageAdapter lia : liaList)
				{
					String path = lia.getPath();
					// The new prefix is the destination folder plus the source's own name, joined
					// with the platform separator. Example: copying C:\a\pics into D:\b gives D:\b\pics, so
					// C:\a\pics\x.jpg becomes D:\b\pics\x.jpg.
					String replace = lfaDest.getPath() + File.separator + lfa.getName();
					// String.replace substitutes every occurrence of the source path inside the
					// entry path, not only a leading one.
					path = path.replace(lfa.getPath(), replace);
					lia.setPath(path);
					// The copy helpers pass the rewritten entity to insertEntity, where the move
					// helpers use updateEntity. That is the only difference between the two
					// families.
					LestEntityDb.getInstance().insertEntity(lia);
				}
				
			}
			else
			{
				
				LestImageAdapter lia = (LestImageAdapter) LestEntityDb.getInstance().getEntity(lfa.getPath(), LestImageAdapter.class);
				// A null result means the file has no entry of this type, and nothing is written.
				if (lia != null)
				{
					// A single file lands directly under the destination with its own name, e.g.
					// D:\b plus x.jpg gives D:\b\x.jpg.
					String newPath = lfaDest.getPath() + File.separator + lfa.getName();
					lia.setPath(newPath);
					LestEntityDb.getInstance().insertEntity(lia);
					
				}
				
			}
			
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	/**
	 * Copy Meta File entries on the database. Uses the following way:
	 * 1. Find Meta File basing on the Path given.
	 * 2. Copy Meta File to new Path.
	 *
	 * @param lfa the lfa
	 * @param lfaDest the lfa dest
	 */
	private void copyMetaFile(LestFileAdapter lfa, LestFileAdapter lfaDest)
	{
		try
		{
			// Uses the same path rewriting as copyImageFile, applied to LestFileAdapterFull
			// entries.
			if (lfa.isDirectory())
			{
				
				List<LestFileAdapterFull> liaList = LestEntityDb.getInstance()
						.getEntitiesForPath(lfa.getPath(), LestFileAdapterFull.class);
				for (LestFileAdapterFull lia : liaList)
				{
					String path = lia.getPath();
					String replace = lfaDest.getPath() + File.separator + lfa.getName();
					path = path.replace(lfa.getPath(), replace);
					lia.setPath(path);
					LestEntityDb.getInstance().insertEntity(lia);
				}
				
			}
			else
			{
				
				LestFileAdapterFull lia = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(lfa.getPath(), LestFileAdapterFull.class);
				if (lia != null)
				{
					String newPath = lfaDest.getPath() + File.separator + lfa.getName();
					lia.setPath(newPath);
					LestEntityDb.getInstance().insertEntity(lia);
					
				}
			}
			
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	/**
	 * Copy Scan File entries on the database. Uses the following way:
	 * 1. Find Scan File basing on the Path given.
	 * 2. Copy Scan File to new Path.
	 *
	 * @param lfa the lfa
	 * @param lfaDest the lfa dest
	 */
	private void copyScanFile(LestFileAdapter lfa, LestFileAdapter lfaDest)
	{
		try
		{
			// Uses the same path rewriting as copyImageFile, applied to LestFileAdapter entries.
			if (lfa.isDirectory())
			{
				
				List<LestFileAdapter> liaList = LestEntityDb.getInstance().getEntitiesForPath(lfa.getPath(), LestFileAdapter.class);
				for (LestFileAdapter lia : liaList)
				{
					String path = lia.getPath();
					String replace = lfaDest.getPath() + File.separator + lfa.getName();
					path = path.replace(lfa.getPath(), replace);
					lia.setPath(path);
					LestEntityDb.getInstance().insertEntity(lia);
				}
				
			}
			else
			{
				
				LestFileAdapter lia = (LestFileAdapter) LestEntityDb.getInstance().getEntity(lfa.getPath(), LestFileAdapter.class);
				if (lia != null)
				{
					String newPath = lfaDest.getPath() + File.separator + lfa.getName();
					lia.setPath(newPath);
					LestEntityDb.getInstance().insertEntity(lia);
					
				}
			}
			
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	/**
	 * Move a list of files to destination Path.
	 *
	 * @param copyList the copy list
	 * @param lfaDest the lfa dest
	 */
	public void moveFiles(List<LestFileAdapter> copyList, LestFileAdapter lfaDest)
	{
		try
		{
			// Per item the order is image, meta, scan, the same as for copy.
			for (LestFileAdapter lfa : copyList)
			{
				moveImageFile(lfa, lfaDest);
				moveMetaFile(lfa, lfaDest);
				moveScanFile(lfa, lfaDest);
				
			}
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	/**
	 * Move Images entries on the database. Uses the following way:
	 * 1. Find Image on database basing on the Path given.
	 * 2. Move Image to new Path while keeping same database ID.
	 *
	 * @param lfa the lfa
	 * @param lfaDest the lfa dest
	 */
	private void moveImageFile(LestFileAdapter lfa, LestFileAdapter lfaDest)
	{
		
		try
		{
			
			if (lfa.isDirectory())
			{
				
				List<LestImageAdapter> liaList = LestEntityDb.getInstance()
						.getEntitiesForPath(lfa.getPath(), LestImageAdapter.class);
				for (LestImageAdapter lia : liaList)
				{
					String path = lia.getPath();
					String replace = lfaDest.getPath() + File.separator + lfa.getName();
					path = path.replace(lfa.getPath(), replace);
					lia.setPath(path);
					// Uses the same prefix rewriting as copyImageFile, but saves through
					// updateEntity.
					LestEntityDb.getInstance().updateEntity(lia);
				}
				
			}
			else
			{
				
				LestImageAdapter lia = (LestImageAdapter) LestEntityDb.getInstance().getEntity(lfa.getPath(), LestImageAdapter.class);
				if (lia != null)
				{
					String newPath = lfaDest.getPath() + File.separator + lfa.getName();
					lia.setPath(newPath);
					LestEntityDb.getInstance().updateEntity(lia);
					
				}
				
			}
			
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Move Meta File entries on the database. Uses the following way:
	 * 1. Find Meta File basing on the Path given.
	 * 2. Move Meta File to new Path while keeping same database ID.
	 *
	 * @param lfa the lfa
	 * @param lfaDest the lfa dest
	 */
	private void moveMetaFile(LestFileAdapter lfa, LestFileAdapter lfaDest)
	{
		try
		{
			if (lfa.isDirectory())
			{
				
				List<LestFileAdapterFull> liaList = LestEntityDb.getInstance().getEntitiesForPath(lfa.getPath(), LestFileAdapterFull.class);
				for (LestFileAdapterFull lia : liaList)
				{
					
					String path = lia.getPath();
					String replace = lfaDest.getPath() + File.separator + lfa.getName();
					path = path.replace(lfa.getPath(), replace);
					lia.setPath(path);
					LestEntityDb.getInstance().updateEntity(lia);
					
				}
			}
			else
			{
				
				LestFileAdapterFull lia = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(lfa.getPath(), LestFileAdapterFull.class);
				if (lia != null)
				{
					String newPath = lfaDest.getPath() + File.separator + lfa.getName();
					lia.setPath(newPath);
					LestEntityDb.getInstance().updateEntity(lia);
					
				}
				
			}
			
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Move Scan Files entries on the database. Uses the following way:
	 * 1. Find Scan File basing on the Path given.
	 * 2. Move Scan File to new Path while keeping same database ID.
	 *
	 * @param lfa the lfa
	 * @param lfaDest the lfa dest
	 */
	private void moveScanFile(LestFileAdapter lfa, LestFileAdapter lfaDest)
	{
		try
		{
			if (lfa.isDirectory())
			{
				
				List<LestFileAdapter> liaList = LestEntityDb.getInstance().getEntitiesForPath(lfa.getPath(), LestFileAdapter.class);
				for (LestFileAdapter lia : liaList)
				{
					
					String path = lia.getPath();
					String replace = lfaDest.getPath() + File.separator + lfa.getName();
					path = path.replace(lfa.getPath(), replace);
					lia.setPath(path);
					LestEntityDb.getInstance().updateEntity(lia);
					
				}
			}
			else
			{
				
				LestFileAdapter lia = (LestFileAdapter) LestEntityDb.getInstance().getEntity(lfa.getPath(), LestFileAdapter.class);
				if (lia != null)
				{
					String newPath = lfaDest.getPath() + File.separator + lfa.getName();
					lia.setPath(newPath);
					LestEntityDb.getInstance().updateEntity(lia);
					
				}
				
			}
			
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Delete files on database.
	 *
	 * @param deleteList the delete list
	 */
	public void deleteFiles(List<LestFileAdapter> deleteList)
	{
		try
		{
			// Removes each item's entries of all three types. Only database calls are made here.
			for (LestFileAdapter lfa : deleteList)
			{
				deleteImageFile(lfa);
				deleteMetaFile(lfa);
				deleteScanFile(lfa);
			}
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Delete files on database. Follows these steps:
	 *  1. Finds file on database, basing on the LestFileAdapter. 
	 *  2. Removes.
	 *
	 * @param lfa the lfa
	 */
	private void deleteImageFile(LestFileAdapter lfa)
	{
		try
		{
			
			// For a directory, every entity returned for its path is deleted one by one. For a
			// file, a missing entry is skipped.
			if (lfa.isDirectory())
			{
				
				List<LestImageAdapter> liaList = LestEntityDb.getInstance().getEntitiesForPath(lfa.getPath(), LestImageAdapter.class);
				for (LestImageAdapter lia : liaList)
				{
					LestEntityDb.getInstance().deleteEntity(lia);
				}
			}
			else
			{
				
				LestImageAdapter lia = (LestImageAdapter) LestEntityDb.getInstance().getEntity(lfa.getPath(), LestImageAdapter.class);
				if (lia != null)
				{
					LestEntityDb.getInstance().deleteEntity(lia);
				}
			}
			
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Delete files on database. Follows these steps:
	 *  1. Finds file on database, basing on the LestFileAdapter. 
	 *  2. Removes.
	 *
	 * @param lfa the lfa
	 */
	private void deleteMetaFile(LestFileAdapter lfa)
	{
		try
		{
			
			if (lfa.isDirectory())
			{
				
				List<LestFileAdapterFull> liaList = LestEntityDb.getInstance().getEntitiesForPath(lfa.getPath(), LestFileAdapterFull.class);
				for (LestFileAdapterFull lia : liaList)
				{
					LestEntityDb.getInstance().deleteEntity(lia);
				}
			}
			else
			{
				
				LestFileAdapterFull lia = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(lfa.getPath(), LestFileAdapterFull.class);
				if (lia != null)
				{
					LestEntityDb.getInstance().deleteEntity(lia);
				}
			}
			
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Delete files on database. Follows these steps:
	 *  1. Finds file on database, basing on the LestFileAdapter. 
	 *  2. Removes.
	 *
	 * @param lfa the lfa
	 */
	private void deleteScanFile(LestFileAdapter lfa)
	{
		try
		{
			
			if (lfa.isDirectory())
			{
				
				List<LestFileAdapter> liaList = LestEntityDb.getInstance().getEntitiesForPath(lfa.getPath(), LestFileAdapter.class);
				for (LestFileAdapter lia : liaList)
				{
					LestEntityDb.getInstance().deleteEntity(lia);
				}
			}
			else
			{
				
				LestFileAdapter lia = (LestFileAdapter) LestEntityDb.getInstance().getEntity(lfa.getPath(), LestFileAdapter.class);
				if (lia != null)
				{
					LestEntityDb.getInstance().deleteEntity(lia);
				}
			}
			
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Rename all related files on database.
	 *
	 * @param oldPath the old path
	 * @param newPath the new path
	 * @param newName the new name
	 */
	public void renameFile(String oldPath, String newPath, String newName)
	{
		try
		{
			// The worker runs on its own thread, so this method returns before the database is
			// updated. Errors inside the helpers are only logged.
			FileActionRenameWorker farw = new FileActionRenameWorker(oldPath, newPath, newName);
			farw.start();
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * A worker thread class to handle Renaming on the background.
	 */
	public class FileActionRenameWorker extends Thread
	{
		/**
		 * Cleared in both the success branch and the failure branch of run, so the loop body runs
		 * exactly once.
		 */
		private boolean threadActive = true;
		private String oldPath;
		private String newPath;
		private String newName;
		
		/**
		 * Instantiates a new file action rename worker.
		 *
		 * @param oldPath the old path
		 * @param newPath the new path
		 * @param newName the new name
		 */
		public FileActionRenameWorker(String oldPath, String newPath, String newName)
		{
			this.oldPath = oldPath;
			this.newPath = newPath;
			this.newName = newName;
		}
		
		@Override
		public void run()
		{
			while (threadActive)
			{
				
				try
				{
					
					// Rename Fim Images
					renameImageFile(oldPath, newPath, newName);
					
					// Rename Meta Files
					renameMetaFile(oldPath, newPath, newName);
					
					// Rename Scan Files
					renameScanFile(oldPath, newPath, newName);
					
					threadActive = false;
				}
				catch (Exception err)
				{
					threadActive = false;
				}
				
			}
			
		}
		
		/**
		 * Rename Images entries on the database. Uses the following way:
		 * 1. Find Image on database basing on the Path given.
		 * 2. Rename Image to new Path while keeping same database ID.
		 *
		 * @param oldPath the old path
		 * @param newPath the new path
		 * @param newName the new name
		 */
		private void renameImageFile(String oldPath, String newPath, String newName)
		{
			
			try
			{
				// Whether the item is a directory is decided from newPath, not oldPath.
				LestFileAdapter lfa = LestFile.getInstance().getLestFileForPath(Paths.get(newPath), true);
				if (lfa.isDirectory())
				{
					List<LestImageAdapter> liaList = LestEntityDb.getInstance()
							.getEntitiesForPath(oldPath, LestImageAdapter.class);
					for (LestImageAdapter lia : liaList)
					{
						String path = lia.getPath();
						// The folder's own entry equals oldPath exactly. Entries inside it only
						// contain oldPath. Example: renaming C:\pics\old to C:\pics\new turns
						// C:\pics\old\a.jpg into C:\pics\new\a.jpg.
						if (path.equals(oldPath))
						{
							// Rename Folder
							lia.setPath(newPath);
						}
						else
						{
							// Rename File inside Folder
							path = path.replace(oldPath, newPath);
							lia.setPath(path);
						}
						
						LestEntityDb.getInstance().updateEntity(lia);
					}
				}
				else
				{
					// A single file is looked up by oldPath, the path still stored for it.
					LestImageAdapter lia = (LestImageAdapter) LestEntityDb.getInstance().getEntity(oldPath, LestImageAdapter.class);
					if (lia != null)
					{
						// Rename File
						lia.setPath(newPath);
						LestEntityDb.getInstance().updateEntity(lia);
					}
				}
			}
			catch (Exception err)
			{
				LestLogger.getInstance().writeLog(err);
			}
		}
		
		/**
		 * Rename Meta Files entries on the database. Uses the following way:
		 * 1. Find Meta File on database basing on the Path given.
		 * 2. Rename Meta File to new Path while keeping same database ID.
		 *
		 * @param oldPath the old path
		 * @param newPath the new path
		 * @param newName the new name
		 */
		private void renameMetaFile(String oldPath, String newPath, String newName)
		{
			
			try
			{
				LestFileAdapter lfa = LestFile.getInstance().getLestFileForPath(Paths.get(newPath), true);
				if (lfa.isDirectory())
				{
					// Entries are fetched by oldPath, the prefix their stored paths still hold.
					List<LestFileAdapterFull> liaList = LestEntityDb.getInstance()
							.getEntitiesForPath(oldPath, LestFileAdapterFull.class);
					for (LestFileAdapterFull lia : liaList)
					{
						String path = lia.getPath();
						// Only the renamed folder also gets newName. Children keep their own names
						// and change only their path prefix.
						if (path.equals(oldPath))
						{
							// Rename Folder
							lia.setName(newName);
							lia.setPath(newPath);
						}
						else
						{
							// Rename File inside Folder
							path = path.replace(oldPath, newPath);
							lia.setPath(path);
						}
						
						LestEntityDb.getInstance().updateEntity(lia);
					}
				}
				else
				{
					// For a single file, both the stored path and the name change.
					LestFileAdapterFull lia = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(oldPath, LestFileAdapterFull.class);
					if (lia != null)
					{
						// Rename File
						lia.setPath(newPath);
						lia.setName(newName);
						LestEntityDb.getInstance().updateEntity(lia);
					}
				}
			}
			catch (Exception err)
			{
				LestLogger.getInstance().writeLog(err);
			}
		}
		
		/**
		 * Rename Scan Files entries on the database. Uses the following way:
		 * 1. Find Scan File on database basing on the Path given.
		 * 2. Rename Scan File to new Path while keeping same database ID.
		 *
		 * @param oldPath the old path
		 * @param newPath the new path
		 * @param newName the new name
		 */
		private void renameScanFile(String oldPath, String newPath, String newName)
		{
			try
			{
				LestFileAdapter lfa = LestFile.getInstance().getLestFileForPath(Paths.get(newPath), true);
				if (lfa.isDirectory())
				{
					List<LestFileAdapter> liaList = LestEntityDb.getInstance()
							.getEntitiesForPath(oldPath, LestFileAdapter.class);
					for (LestFileAdapter lia : liaList)
					{
						String path = lia.getPath();
						if (path.equals(oldPath))
						{
							// Rename Folder
							lia.setName(newName);
							lia.setPath(newPath);
						}
						else
						{
							// Rename File inside Folder
							path = path.replace(oldPath, newPath);
							lia.setPath(path);
						}
						
						LestEntityDb.getInstance().updateEntity(lia);
					}
				}
				else
				{
					LestFileAdapter lia = (LestFileAdapter) LestEntityDb.getInstance().getEntity(oldPath, LestFileAdapter.class);
					if (lia != null)
					{
						// Rename File
						lia.setPath(newPath);
						lia.setName(newName);
						LestEntityDb.getInstance().updateEntity(lia);
					}
				}
			}
			catch (Exception err)
			{
				LestLogger.getInstance().writeLog(err);
			}
		}
	}
	
	/**
	 * Copy within same folder all related files on database.
	 *
	 * @param oldPath the old path
	 * @param newPath the new path
	 * @param newName the new name
	 */
	public void copySameFolderFile(String oldPath, String newPath, String newName)
	{
		try
		{
			// Same shape as renameFile, but the worker's helpers pass the rewritten entities to
			// insertEntity instead of updateEntity.
			FileActionCopySameWorker farw = new FileActionCopySameWorker(oldPath, newPath, newName);
			farw.start();
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * A worker thread class to handle Copying on the background.
	 */
	public class FileActionCopySameWorker extends Thread
	{
		/**
		 * Cleared in both branches of run, so the loop body runs exactly once.
		 */
		private boolean threadActive = true;
		private String oldPath;
		private String newPath;
		private String newName;
		
		/**
		 * Instantiates a new file action copy same worker.
		 *
		 * @param oldPath the old path
		 * @param newPath the new path
		 * @param newName the new name
		 */
		public FileActionCopySameWorker(String oldPath, String newPath, String newName)
		{
			this.oldPath = oldPath;
			this.newPath = newPath;
			this.newName = newName;
		}
		
		@Override
		public void run()
		{
			while (threadActive)
			{
				
				try
				{
					
					copySameImageFile(oldPath, newPath, newName);
					copySameMetaFile(oldPath, newPath, newName);
					copySameScanFile(oldPath, newPath, newName);
					threadActive = false;
				}
				catch (Exception err)
				{
					threadActive = false;
				}
				
			}
			
		}
		
		/**
		 * Copy Images entries on the database. Uses the following way:
		 * 1. Find Image on database basing on the Path given.
		 * 2. Copy Image to new Path.
		 *
		 * @param oldPath the old path
		 * @param newPath the new path
		 * @param newName the new name
		 */
		private void copySameImageFile(String oldPath, String newPath, String newName)
		{
			
			try
			{
				// Whether the item is a directory is decided from newPath, as in the rename
				// worker.
				LestFileAdapter lfa = LestFile.getInstance().getLestFileForPath(Paths.get(newPath), true);
				if (lfa.isDirectory())
				{
					
					List<LestImageAdapter> liaList = LestEntityDb.getInstance()
							.getEntitiesForPath(oldPath, LestImageAdapter.class);
					for (LestImageAdapter lia : liaList)
					{
						String path = lia.getPath();
						// Uses the same exact-match and prefix-replacement rule as the rename
						// worker, with insertEntity at the end.
						if (path.equals(oldPath))
						{
							// Rename Folder
							lia.setPath(newPath);
						}
						else
						{
							// Rename File inside Folder
							path = path.replace(oldPath, newPath);
							lia.setPath(path);
						}
						
						LestEntityDb.getInstance().insertEntity(lia);
					}
				}
				else
				{
					LestImageAdapter lia = (LestImageAdapter) LestEntityDb.getInstance().getEntity(oldPath, LestImageAdapter.class);
					if (lia != null)
					{
						// Rename File
						lia.setPath(newPath);
						LestEntityDb.getInstance().insertEntity(lia);
					}
				}
				
			}
			catch (Exception err)
			{
				LestLogger.getInstance().writeLog(err);
			}
		}
		
		/**
		 * Copy Meta File entries on the database. Uses the following way:
		 * 1. Find Meta File basing on the Path given.
		 * 2. Copy Meta File to new Path.
		 *
		 * @param oldPath the old path
		 * @param newPath the new path
		 * @param newName the new name
		 */
		private void copySameMetaFile(String oldPath, String newPath, String newName)
		{
			
			try
			{
				LestFileAdapter lfa = LestFile.getInstance().getLestFileForPath(Paths.get(newPath), true);
				if (lfa.isDirectory())
				{
					
					List<LestFileAdapterFull> liaList = LestEntityDb.getInstance()
							.getEntitiesForPath(oldPath, LestFileAdapterFull.class);
					for (LestFileAdapterFull lia : liaList)
					{
						String path = lia.getPath();
						// The folder's own entry also takes newName. Entries inside it keep their
						// names.
						if (path.equals(oldPath))
						{
							// Rename Folder
							lia.setName(newName);
							lia.setPath(newPath);
						}
						else
						{
							// Rename File inside Folder
							path = path.replace(oldPath, newPath);
							lia.setPath(path);
						}
						
						LestEntityDb.getInstance().insertEntity(lia);
					}
				}
				else
				{
					// Looked up by oldPath. The copy gets both newPath and newName.
					LestFileAdapterFull lia = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(oldPath, LestFileAdapterFull.class);
					if (lia != null)
					{
						// Rename File
						lia.setPath(newPath);
						lia.setName(newName);
						LestEntityDb.getInstance().insertEntity(lia);
					}
				}
				
			}
			catch (Exception err)
			{
				LestLogger.getInstance().writeLog(err);
			}
		}
		
		/**
		 * Copy Scan File entries on the database. Uses the following way:
		 * 1. Find Scan File basing on the Path given.
		 * 2. Copy Scan File to new Path.
		 *
		 * @param oldPath the old path
		 * @param newPath the new path
		 * @param newName the new name
		 */
		private void copySameScanFile(String oldPath, String newPath, String newName)
		{
			
			try
			{
				LestFileAdapter lfa = LestFile.getInstance().getLestFileForPath(Paths.get(newPath), true);
				if (lfa.isDirectory())
				{
					List<LestFileAdapter> liaList = LestEntityDb.getInstance()
							.getEntitiesForPath(oldPath, LestFileAdapter.class);
					for (LestFileAdapter lia : liaList)
					{
						String path = lia.getPath();
						if (path.equals(oldPath))
						{
							// Rename Folder
							lia.setName(newName);
							lia.setPath(newPath);
						}
						else
						{
							// Rename File inside Folder
							path = path.replace(oldPath, newPath);
							lia.setPath(path);
						}
						
						LestEntityDb.getInstance().insertEntity(lia);
					}
				}
				else
				{
					LestFileAdapter lia = (LestFileAdapter) LestEntityDb.getInstance().getEntity(oldPath, LestFileAdapter.class);
					if (lia != null)
					{
						// Rename File
						lia.setPath(newPath);
						lia.setName(newName);
						
						LestEntityDb.getInstance().insertEntity(lia);
					}
				}
				
			}
			catch (Exception err)
			{
				LestLogger.getInstance().writeLog(err);
			}
		}
		
	}
}
