/*
 * Stores the entities of one class as append-only, versioned records in memory-mapped files, in a
 * folder named after the class (with "_backup" when asked) under the database folder. Each write
 * serializes the entity and appends its bytes to MemData.dat. It then records the start offset and
 * length under a new tech id in MemStartIndex.dat and MemLenght.dat, points the entity's id slot
 * in MemIdtoTechId.dat at that tech id, and updates the two counters in MemIds.dat. Reads follow
 * the path id, then tech id, then offset and length. A code-to-id index, kept either in a
 * Hashtable or in an append-only mapped file, is rebuilt from the stored records on construction.
 * Reads move the shared buffer positions, so each write method first rebuilds them from the stored
 * counters, and takes a lock file holding a per-instance sign when locking is enabled.
 */
package com.calnovia.filefreak.lestdb;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.model.LestBaseEntity;
import com.calnovia.filefreak.utils.LestLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class LestEntityRepoImpl<T> implements ILestEntityRepo<T> {

	/**
	 * Byte widths used to turn slots into offsets: start and length entries are 4-byte ints, and
	 * each id slot is two longs, 16 bytes.
	 */
	private final static int SIZE_OF_INT = 4;
	private final static int SIZE_OF_LONG = 8;
	private final static int SIZE_OF_BYTE = 1;
	/**
	 * Every 10000th write, counting inserts, updates and deletes together, forces all five data
	 * mappings to disk; doPersist forces them on demand.
	 */
	private final static int FORCE_COUNT = 10000;
	public String workerFlag = "";

	private Class entityClass;
	/**
	 * Highest id and highest tech id handed out, mirrored in the 16 bytes of MemIds.dat and
	 * reloaded from there before each write.
	 */
	private long lastId;
	private long lastTechId;
	/**
	 * Byte offset in MemData.dat just past the last stored record, where the next record is
	 * appended.
	 */
	private int dataPosition;
	private Hashtable<String,Long> codeToIdMap;
	/**
	 * Current mapped sizes in bytes. The constructor replaces each default with the existing
	 * file's length, and adjustSizes grows them by the increments below.
	 */
	private long bufferDataSize = 1000*1000; 
	private long bufferLenghtSize = 1000;
	private long bufferStartIndexSize = 1000;
	private long bufferIdToTechSize = 1000*4;
	/**
	 * Size of the byte array handed to the serializer for one record.
	 */
	private int serialBufferSize = 1024;	
	private int count = 0;
	
	private final long bufferDataSizeIncrement = 1000 * 1000;
	private final long bufferLenghtSizeIncrement = 1000;
	private final long bufferStartIndexSizeIncrement = 1000;
	private final long bufferIdToTechSizeIncrement = 1000 * 4;
	
	private File fData;
	private File fLenght;
	private File fStartIndex;
	private File fIds;
	private File fIdtoTechId;
	private File fCodeToIdIndex;
	
	private FileChannel fcData;
	private FileChannel fcLenght;
	private FileChannel fcStartIndex;
	private FileChannel fcIds;
	private FileChannel fcIdtoTechId;
	private FileChannel fcCodeToIdIndex;
	
	/**
	 * Their positions act as shared cursors: reads move them, and the write methods reset them
	 * through initPositionsForInsert or initPositionsForUpdate.
	 */
	private MappedByteBuffer memData;
	private MappedByteBuffer memLength;
	private MappedByteBuffer memStartIndex;
	private MappedByteBuffer memIds;
	private MappedByteBuffer memIdtoTechId;
	private MappedByteBuffer memCodeToIdIndex;
	
	private EIndexType indexType;
	/**
	 * Append offset in the on-disk code index. It starts at 0 because each instance maps a new,
	 * timestamp-named index file.
	 */
	private int indexOnDiskPosition = 0;
	private String indexPath;
	private String lockFilePath;
	/**
	 * Text that addLock writes into the lock file; it embeds the creation time in milliseconds, so
	 * instances created in different milliseconds can tell their own lock from another's.
	 */
	private String lockFileSign;
	private boolean addLocking = false;
	/**
	 * Cached results of getEntityNumber and getEntityFileSize; inserts set both, updates set only
	 * the file size, and getEntityNumber fills them lazily.
	 */
	private long recordId;
	private long entityFileSize;
	
	private final HashMap<Integer, LestRepoFrame> dataFrameList = new HashMap<>();
	
	/**
	 * Creates the class folder if needed and maps each file, using the existing file length when
	 * the file is present so that the mapping covers every stored byte, and the default size
	 * otherwise. Any failure is only logged, and the fields assigned up to that point keep their
	 * values.
	 */
	public LestEntityRepoImpl(Class entityClass, int serialBufferSize, EIndexType indexType, boolean addLocking, boolean backup) {
		
		try {
			
			this.entityClass = entityClass;
			this.serialBufferSize = serialBufferSize;
			this.indexType = indexType;
			this.addLocking = addLocking;
			
			// Only the IN_MEMORY index uses this map; for the other index types codeToIdMap stays
			// null.
			if (indexType == EIndexType.IN_MEMORY)
				codeToIdMap = new Hashtable<>();
			
			String extension = "";
			
			if (backup)
				extension = "_backup";
			String dbFolder = FileFreakConfigurer.getInstance().getNativeSupport().getDatabaseFolder();
			java.nio.file.Path path = java.nio.file.Paths.get(dbFolder + "/" + entityClass.getName() + extension);
			
			if (!java.nio.file.Files.exists(path) || !java.nio.file.Files.isDirectory(path))
				java.nio.file.Files.createDirectory(path);
			
			java.nio.file.Path dataPath = java.nio.file.Paths.get(dbFolder + "/" + entityClass.getName()
			+ extension + "/MemData.dat");
			
			if (java.nio.file.Files.exists(dataPath, LinkOption.NOFOLLOW_LINKS))
			{
				BasicFileAttributes attr = java.nio.file.Files.readAttributes(dataPath, BasicFileAttributes.class);
				bufferDataSize = attr.size();
			}
		
			fData = new File(dbFolder + "/" + entityClass.getName()
			+ extension + "/MemData.dat");
			
			fcData = new RandomAccessFile(fData, "rw").getChannel();
			memData = fcData.map(FileChannel.MapMode.READ_WRITE, 0, bufferDataSize);

			java.nio.file.Path lenghtPath = java.nio.file.Paths.get(dbFolder + "/" + entityClass.getName()
			+ extension + "/MemLenght.dat");
			
			if (java.nio.file.Files.exists(lenghtPath, LinkOption.NOFOLLOW_LINKS))
			{
				BasicFileAttributes attr = java.nio.file.Files.readAttributes(lenghtPath, BasicFileAttributes.class);
				bufferLenghtSize = attr.size();
			}
			fLenght = new File(dbFolder + "/" + entityClass.getName()
			+ extension + "/MemLenght.dat");
			fcLenght = new RandomAccessFile(fLenght, "rw").getChannel();
			memLength = fcLenght.map(FileChannel.MapMode.READ_WRITE, 0, bufferLenghtSize);

			java.nio.file.Path startIndexPath = java.nio.file.Paths.get(dbFolder + "/" + entityClass.getName()
			+ extension + "/MemStartIndex.dat");
			
			if (java.nio.file.Files.exists(startIndexPath, LinkOption.NOFOLLOW_LINKS))
			{
				BasicFileAttributes attr = java.nio.file.Files.readAttributes(startIndexPath, BasicFileAttributes.class);
				bufferStartIndexSize = attr.size();
			}
			
			fStartIndex = new File(dbFolder + "/" + entityClass.getName()
			+ extension + "/MemStartIndex.dat");
			fcStartIndex = new RandomAccessFile(fStartIndex, "rw").getChannel();
			memStartIndex = fcStartIndex.map(FileChannel.MapMode.READ_WRITE, 0, bufferStartIndexSize);
			
			java.nio.file.Path idToTechPath = java.nio.file.Paths.get(dbFolder + "/" + entityClass.getName()
			+ extension + "/MemIdtoTechId.dat");
			
			if (java.nio.file.Files.exists(idToTechPath, LinkOption.NOFOLLOW_LINKS))
			{
				BasicFileAttributes attr = java.nio.file.Files.readAttributes(idToTechPath, BasicFileAttributes.class);
				bufferIdToTechSize = attr.size();
			}
			
			fIdtoTechId = new File(dbFolder + "/" + entityClass.getName()
			+ extension + "/MemIdtoTechId.dat");
			fcIdtoTechId = new RandomAccessFile(fIdtoTechId, "rw").getChannel();
			memIdtoTechId = fcIdtoTechId.map(FileChannel.MapMode.READ_WRITE, 0, bufferIdToTechSize);
						
			fIds = new File(dbFolder + "/" + entityClass.getName()
			+ extension + "/MemIds.dat");
			fcIds = new RandomAccessFile(fIds, "rw").getChannel();
			// MemIds.dat holds only lastId at byte 0 and lastTechId at byte 8, so 16 bytes
			// suffice.
			memIds = fcIds.map(FileChannel.MapMode.READ_WRITE, 0, 16);		
			
			// The index file name carries the current time in milliseconds, so every instance
			// starts an empty index, sized like the length file, which initRepo then fills from
			// the stored records.
			if (indexType == EIndexType.ON_DISK) {
				indexPath = dbFolder + "/" + entityClass.getName()
				+ extension + "/MemCodeToIdIndex_" + Calendar.getInstance().getTimeInMillis() + ".dat";
				fCodeToIdIndex = new File(indexPath);
				fcCodeToIdIndex = new RandomAccessFile(fCodeToIdIndex, "rw").getChannel();
				memCodeToIdIndex = fcCodeToIdIndex.map(FileChannel.MapMode.READ_WRITE, 0, bufferLenghtSize);				
			}
			
			lockFilePath = dbFolder + "/" + entityClass.getName()
			+ extension + "/RepoLock" + ".lock";
			lockFileSign = "LOCK_" + Calendar.getInstance().getTimeInMillis();	
			
			try {
				
				// An existing lock file is left untouched; isLocked treats an absent or empty
				// first line as unlocked.
				if (!Files.exists(Paths.get(lockFilePath), LinkOption.NOFOLLOW_LINKS))
					java.nio.file.Files.createFile(java.nio.file.Paths.get(lockFilePath));
				
			}catch (Exception err) {
				
				LestLogger.getInstance().writeLog(err);
				
			}

			// initRepo reads every record and moves all cursors, so initPositionsForInsert must
			// run after it to return them to the append points.
			initRepo();
			initPositionsForInsert();
		
		}catch (Exception err) {
					
			LestLogger.getInstance().writeLog(err);
					
		}

	}
	
	/**
	 * Unmaps the five data buffers through invokeCleaner, looked up by reflection on
	 * sun.misc.Unsafe, pausing 200 ms after each, and then closes their channels. A failure in the
	 * reflective part is printed and the channels are still closed; failures while closing are
	 * ignored. No buffer may be used after this call, because a cleaned mapping no longer backs
	 * its memory. The code index mapping is not touched here.
	 */
	@Override
	public void closeRepo() {
		
		Class<?> unsafeClass;
		
		try {
			
			  unsafeClass = Class.forName("sun.misc.Unsafe");
			  Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
			  unsafeField.setAccessible(true);
			  Object unsafe= unsafeField.get(null);
			  Method invokeCleaner = unsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
			  
		      invokeCleaner.invoke(unsafe, memData);
		      Thread.sleep(200);
		      invokeCleaner.invoke(unsafe, memLength);
		      Thread.sleep(200);
		      invokeCleaner.invoke(unsafe, memStartIndex);
		      Thread.sleep(200);
		      invokeCleaner.invoke(unsafe, memIds);
		      Thread.sleep(200);
		      invokeCleaner.invoke(unsafe, memIdtoTechId);		      
		      Thread.sleep(200);
		      
		 }catch (Exception err) {
			 
		    err.printStackTrace();
		    
		 } 
		 
		 System.gc();

		 try {
			 
			Thread.sleep(500);
			
			this.fcData.close();
			this.fcLenght.close();
			this.fcStartIndex.close();
			this.fcIds.close();
			this.fcIdtoTechId.close();
			
		 }catch (Exception err) {
			 
		 }
	}
	
	/**
	 * Builds the comparator used by the criteria checks. For strings it returns 0 on equality
	 * (ignoring case unless caseSensitive), 2 when o2 occurs inside o1, and 1 otherwise. For Long
	 * and Integer it returns 0 when equal, -1 when o1 is larger and 1 when o1 is smaller. Boolean
	 * gives 0 when equal and 1 otherwise; any other type, including a null o1, gives 1. o2 is cast
	 * to o1's type, so mixed types throw ClassCastException. Example: compare("Report7", "port")
	 * is 2, and compare(5L, 10L) is 1.
	 */
	public static Comparator getCriteriaComparator(final boolean caseSensitive) {
		
		return new Comparator() {
			
			public int compare(Object o1, Object o2) {
				
				if (o1 instanceof String)
				{
					if (caseSensitive && o1.equals(o2))
						return 0;
					
					else if (!caseSensitive && ((String) o1).equalsIgnoreCase((String)o2))
						return 0;
					
					else if (caseSensitive && ((String) o1).indexOf((String)o2) != -1)
						return 2;
					
					else if (!caseSensitive && ((String) o1).toUpperCase().indexOf(((String)o2).toUpperCase()) != -1)
							return 2;
						
					return 1;
					
				}else if (o1 instanceof Long)
				{
					if (o1.equals(o2))
						return 0;
					
					else if ((Long) o1 > (Long) o2)
						return -1;
					
					return 1;
					
				}else if (o1 instanceof Integer)
				{
					if (o1.equals(o2))
						return 0;
					
					else if ((Integer) o1 > (Integer) o2)
						return -1;
					
					return 1;

				}else if (o1 instanceof Boolean)
				{
					if (o1.equals(o2))
						return 0;
					
				}
					
				return 1;
				
			}
			
		};
		
	}
	
	/**
	 * Reloads lastId and lastTechId from MemIds.dat and places every cursor for an append: the
	 * start and length cursors at slot lastTechId, memData just past the last record, and
	 * memIdtoTechId at slot lastId. Example: with lastId 2, lastTechId 3, start[2] 200 and
	 * length[2] 50, data resumes at 250, the start and length cursors sit at byte 12, and the id
	 * cursor at byte 32.
	 */
	private void initPositionsForInsert()
	{
			
			int lastIndex = 0;
			int lastLength = 0;			
			
			this.memIds.position(0);
			lastId = memIds.getLong();
			lastTechId = memIds.getLong();
			
			// With no records yet, slot 0 of new files reads 0 for both start and length, so data
			// begins at offset 0.
			if (lastTechId > 0)
				memLength.position((int)(lastTechId - 1) * SIZE_OF_INT);
			else
				memLength.position(0);
			
			lastLength = memLength.getInt();
			
			memLength.position((int)(lastTechId) * SIZE_OF_INT);
			
			if (lastTechId > 0)
				memStartIndex.position((int)(lastTechId - 1) * SIZE_OF_INT);
			else			
				memStartIndex.position(0);
			
			lastIndex = memStartIndex.getInt();
			
			memStartIndex.position((int)lastTechId * SIZE_OF_INT);
			
			dataPosition = lastIndex + lastLength;
			
			memData.position(dataPosition);
			
			// Slot n-1 holds id n, so slot lastId is the one the next new id fills.
			memIdtoTechId.position((int)lastId * 2 * SIZE_OF_LONG);
				
	}
	
	/**
	 * Places the cursors as initPositionsForInsert does, except that memIdtoTechId points at
	 * prevId's existing slot. The write therefore overwrites that id's pair with its new tech id
	 * instead of adding a slot. Example: prevId 3 gives byte 32.
	 */
	private void initPositionsForUpdate(long prevId)
	{
			
			int lastIndex = 0;
			int lastLength = 0;			
			
			memIds.position(0);
			lastId = memIds.getLong();
			lastTechId = memIds.getLong();
			
			if (lastTechId > 0)
				memLength.position((int)(lastTechId - 1) * SIZE_OF_INT);
			else
				memLength.position(0);
			
			lastLength = memLength.getInt();
			
			memLength.position((int)(lastTechId) * SIZE_OF_INT);
			
			if (lastTechId > 0)
				memStartIndex.position((int)(lastTechId - 1) * SIZE_OF_INT);
			else			
				memStartIndex.position(0);
			
			lastIndex = memStartIndex.getInt();
			
			memStartIndex.position((int)lastTechId * SIZE_OF_INT);
			
			dataPosition = lastIndex + lastLength;
			
			memData.position(dataPosition);
			
			memIdtoTechId.position((int)(prevId - 1) * 2 * SIZE_OF_LONG);
				
	}

	/**
	 * Rebuilds the code index with one put per live record returned by getAllEntities, so deleted
	 * records are not indexed at construction. For ON_DISK each put appends at
	 * indexOnDiskPosition; deleteDatabase zeroes that offset before calling this.
	 */
	private void initRepo()
	{
		
		try {
			
			if (codeToIdMap != null)
				codeToIdMap.clear();
			
			List<T> entities = this.getAllEntities();
			
			for (T t : entities)
			{
				
				String code = ((LestBaseEntity) t).getCode();
				long id = (((LestBaseEntity) t).getId());
				
				if (indexType == EIndexType.IN_MEMORY)
					codeToIdMap.put(code, id);
				
				else if (indexType == EIndexType.ON_DISK)
					codeIndexPut(code, id);
				
				else if (indexType == EIndexType.NO_INDEX);
				
			}
			
			entities.clear();
			System.gc();
			
		}catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);			
			
		}

	}
	
	/**
	 * Assigns the next id and tech id, stamps the creation time, serializes the entity and appends
	 * it. It then records the offset, length, id slot and counters, and adds the code to the
	 * index. It returns the same object with its id fields filled, or null when the lock cannot be
	 * taken or any step throws. An entity that is not a LestBaseEntity fails at the first cast,
	 * before any record is written.
	 */
	@Override
	public synchronized T insertEntity(T t)
	{
		
		try {
			
			((LestBaseEntity) t).getCode();
			
			if (isRepoChanged())
				initRepo();
			
			if (this.addLocking && !addLock())
				return null;
			
			// Reads made between writes move the shared cursors, so the cursors are rebuilt here
			// from the stored counters rather than trusted.
			initPositionsForInsert();			
			
			LestUnsafeAdapter buffer = new LestUnsafeAdapter(new byte[serialBufferSize]);
			
			buffer.reset();
			
			this.lastId += 1;
			this.lastTechId += 1;
			
			((LestBaseEntity) t).setId(lastId);
			((LestBaseEntity) t).setTechId(lastTechId);
			((LestBaseEntity) t).setTechCreated(Calendar.getInstance().getTimeInMillis());
			
			((LestBaseEntity) t).write(buffer);
			
			byte[] b = buffer.getData();
			
			// noBytes is the length of the array getData returns, and that whole array is stored
			// as the record.
			int noBytes = b.length;
			
			int prePosData = memData.position();
			
			// Grows any mapping that is too small before the puts. Remapping creates a new buffer,
			// which adjustSizes sets back to the saved position.
			adjustSizes(noBytes, prePosData);
			
			// write to files
			
			int prevPos = memData.position();
			
			// The start and length entries land in slot lastTechId-1, because
			// initPositionsForInsert placed their cursors at the old lastTechId.
			this.memStartIndex.putInt(prevPos);
			
			this.memLength.putInt(noBytes);
			
			this.memData.put(b);
			
			// The pair goes into slot lastId-1, where getEntity finds it at (id-1)*16.
			this.memIdtoTechId.putLong(lastId);
			this.memIdtoTechId.putLong(lastTechId);
			
			// The header is rewritten from byte 0 only after the record bytes and slots are in
			// place.
			this.memIds.position(0);		
			this.memIds.putLong(lastId);
			this.memIds.putLong(lastTechId);
			
			// For ON_DISK this appends another entry even when the code is already present;
			// lookups return the first entry with a nonzero id.
			codeIndexPut(((LestBaseEntity) t).getCode(), lastId);
						
			count++;
			
			if (count % FORCE_COUNT == 0) {
			
				this.memIdtoTechId.force();
				this.memIds.force();
				this.memStartIndex.force();
				this.memLength.force();
				this.memData.force();
			
			}
															
			removeLock();
			
			// Example: the third insert into an empty store with 40-byte records gives recordId 3
			// and entityFileSize 120.
			this.recordId = lastId;
			this.entityFileSize = prePosData + noBytes;
				
			return t;
					
		}catch (Exception err) {
			
			removeLock();
			LestLogger.getInstance().writeLog(err);
			return null;
			
		}
		
	}
	
	/**
	 * Loads the stored version by the entity's id to learn its current code, so that a code
	 * changed on t reaches the index through the three-argument update. If the id has no live
	 * record, getEntity returns null, the getCode call throws, and null is returned.
	 */
	@Override
	public synchronized T updateEntity(T t)
	{
		
		try {
	
			T prevRec = getEntity(((LestBaseEntity) t).getId());
			
			String prevCode = ((LestBaseEntity) prevRec).getCode();
			
			return updateEntity(t, prevCode);
			
		}catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			return null;
			
		}
		
	}
		
	/**
	 * Renames an entity: finds its id through the code index, loads it, sets newCode, and saves a
	 * new version with prevCode so the index entry moves to newCode. Returns null when prevCode is
	 * not indexed, which under NO_INDEX is every call.
	 */
	@Override
	public synchronized T updateEntity(String prevCode, String newCode)
	{
		
		try {
			
			if (!codeIndexContains(prevCode))
				return null;
			
			T t;
			
			long lastOriginId = codeIndexGet(prevCode);
			
			t = getEntity(lastOriginId);			
						
			((LestBaseEntity) t).setCode(newCode);
			
			return updateEntity(t, prevCode); 			
			
		}catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			return null;
			
		}
				
	}
	
	/**
	 * Appends a new version of an existing entity. The id comes from t, or from the code index
	 * when t's id is 0. The previous tech id is always read back from the id slot rather than
	 * taken from t, and is stored in the new version as its prevTechId, chaining the versions. A
	 * null prevCode means the code is treated as unchanged. Returns null when the id cannot be
	 * resolved, the id was never written, locking fails, or a step throws.
	 */
	@Override
	public synchronized T updateEntity(T t, String prevCode)
	{
		
			try {
				
				
				if (isRepoChanged())
					initRepo();
				
				if (this.addLocking && !addLock())
					return null;
				
				String prCode = "";
				
				if (prevCode == null)
					prCode = ((LestBaseEntity) t).getCode();
				else
					prCode = prevCode;
				
				long lastOriginId = ((LestBaseEntity) t).getId();
				long prevTechId = ((LestBaseEntity) t).getTechId();
				
				// An entity built with only its code set reaches here with id 0.
				if (lastOriginId == 0)
				{
					
					if (!codeIndexContains(prCode)) {
						removeLock();
						return null;
					}
					
					lastOriginId = codeIndexGet(prCode);
					
				}
				
				if (lastOriginId == 0) {
					removeLock();
					return null;
				}
				
				// A slot that was never written reads tech id 0; the lock is released before null
				// is returned.
				prevTechId = getTechIdForId(lastOriginId);
				if (prevTechId == 0)
					removeLock();
				
				if (prevTechId == 0)
					return null;							
				
				// Puts the data, start and length cursors at the append points, and the id cursor
				// on this id's existing slot.
				initPositionsForUpdate(lastOriginId);
				
				LestUnsafeAdapter buffer = new LestUnsafeAdapter(new byte[serialBufferSize]);
				
				buffer.reset();
				
				// Only the tech id advances; lastId stays because the id already exists.
				this.lastTechId += 1;
				
				((LestBaseEntity) t).setId(lastOriginId);
				((LestBaseEntity) t).setTechId(lastTechId);
				((LestBaseEntity) t).setTechCreated(Calendar.getInstance().getTimeInMillis());
				((LestBaseEntity) t).setPrevTechId(prevTechId);
				
				((LestBaseEntity) t).write(buffer);
				
				byte[] b = buffer.getData();
				
				int noBytes = b.length;
				
				int prevPos = memData.position();
				
				adjustSizes(noBytes, prevPos);
				
				// write new rec to files
				
				memStartIndex.putInt(prevPos);
				
				memLength.putInt(noBytes);
				
				memData.put(b);
				
				memIdtoTechId.putLong(lastOriginId);
				memIdtoTechId.putLong(lastTechId);
				
				// Only the tech id counter at byte 8 is rewritten; the id counter at byte 0 keeps
				// its stored value.
				memIds.position(SIZE_OF_LONG);
				memIds.putLong(lastTechId);
				
				// When prevCode is null, prCode equals t's code and the index is left alone.
				// Otherwise a changed code removes the old entry and adds the new one under the
				// same id. Example: renaming "A1" to "B1" on id 5 removes "A1" and adds "B1"
				// mapped to 5.
				if (!prCode.equals(((LestBaseEntity) t).getCode()))
				{
					
					codeIndexRemove(prevCode);					
					codeIndexPut(((LestBaseEntity) t).getCode(), lastOriginId);
					
				}
					
				count++;
							
				if (count % FORCE_COUNT == 0) {
					
					this.memIdtoTechId.force();
					this.memIds.force();
					this.memStartIndex.force();
					this.memLength.force();
					this.memData.force();
					
				}
					
				// recordId is left as is, because an update does not change the number of ids.
				this.entityFileSize = prevPos + noBytes;
				
				removeLock();
				
				return t;
						
			}catch (Exception err) {
				
				removeLock();
				LestLogger.getInstance().writeLog(err);
				return null;
				
			}
			
		}
			
	/**
	 * Deletes by appending a new version flagged deleted and linked to the previous tech id, just
	 * as an update is linked. The id slot then points at the deleted version, so getEntity and
	 * getAllEntities skip it, while the older versions stay in MemData.dat. Returns false in the
	 * same failure cases as updateEntity.
	 */
	@Override	
	public synchronized boolean deleteEntity(T t) {
			
			try {
				
				
				if (isRepoChanged())
					initRepo();
				
				if (addLocking && !addLock())
					return false;
				
				String code = ((LestBaseEntity) t).getCode();
				long lastOriginId = ((LestBaseEntity) t).getId();
				long prevTechId = ((LestBaseEntity) t).getTechId();
				
				if (lastOriginId == 0)
				{
					if (!codeIndexContains(code)) {
						removeLock();
						return false;
					}
					
					lastOriginId = codeIndexGet(code);
					
				}
				
				if (lastOriginId == 0) {
					removeLock();
					return false;
				}
				
				prevTechId = getTechIdForId(lastOriginId);
				if (prevTechId == 0)
					removeLock();
				
				if (prevTechId == 0)
					return false;							
				
				initPositionsForUpdate(lastOriginId);
				
				LestUnsafeAdapter buffer = new LestUnsafeAdapter(new byte[serialBufferSize]);
				
				buffer.reset();
				
				lastTechId += 1;
								
				((LestBaseEntity) t).setId(lastOriginId);
				((LestBaseEntity) t).setTechId(lastTechId);
				((LestBaseEntity) t).setTechCreated(Calendar.getInstance().getTimeInMillis());
				((LestBaseEntity) t).setPrevTechId(prevTechId);
				((LestBaseEntity) t).setDeleted(true);
				
				((LestBaseEntity) t).write(buffer);
				
				byte[] b = buffer.getData();
				
				int noBytes = b.length;
				
				int prevPos = memData.position();
				
				adjustSizes(noBytes, prevPos);
				
				// write new rec to files
				
				memStartIndex.putInt(prevPos);
				
				memLength.putInt(noBytes);
				
				memData.put(b);
				
				memIdtoTechId.putLong(lastOriginId);
				memIdtoTechId.putLong(lastTechId);
				
				// Both header counters are rewritten, and lastId is the value
				// initPositionsForUpdate read, so it is unchanged.
				memIds.position(0);		
				memIds.putLong(lastId);
				memIds.putLong(lastTechId);
				
				// The code stays indexed after the deletion, so getEntity(code) finds the id and
				// then returns null for the deleted version. After reconstruction, initRepo leaves
				// the code out.
				codeIndexPut(((LestBaseEntity) t).getCode(), lastOriginId);
							
				
				count++;
				
				if (count % FORCE_COUNT == 0) {
					
					this.memIdtoTechId.force();
					this.memIds.force();
					this.memStartIndex.force();
					this.memLength.force();
					this.memData.force();
					
				}
								
				removeLock();
				
				return true;
				
			}catch (Exception err) {
				
				removeLock();
				LestLogger.getInstance().writeLog(err);
				return false;
				
			}
		
	}
		
	/**
	 * Reads the second long of slot prevId-1, which is the current tech id for that id. Example:
	 * prevId 3 reads bytes 40 to 47. This moves the shared cursor, so callers reset the positions
	 * afterwards.
	 */
	private long getTechIdForId(long prevId) {
		
		this.memIdtoTechId.position((int)(prevId - 1) * 2 * SIZE_OF_LONG + SIZE_OF_LONG);
		
		return this.memIdtoTechId.getLong();
		
	}
			
	/**
	 * Checks each growable mapping against the room the next write needs. When a mapping is short,
	 * it remaps the file one increment larger and restores the cursor, because a new mapping
	 * starts at position 0. Each file grows by at most one increment per call. Example: with
	 * 1,000,000 bytes mapped, position 999,900 and a 200-byte record, 1,000,100 exceeds the size
	 * and the data mapping becomes 2,000,000 bytes. Failures are logged, and the write continues
	 * on the old mapping.
	 */
	private void adjustSizes(int noBytes, int prePosData) {
		
		try {

			// adjust sizes
				
				if (prePosData + noBytes > this.bufferDataSize)
			    {
					this.bufferDataSize += bufferDataSizeIncrement;
					
					this.memData = fcData.map(FileChannel.MapMode.READ_WRITE, 0, bufferDataSize);
					
					memData.position(prePosData);
			    }
				
				int prePosIndex = this.memStartIndex.position();
				
				// The start and length checks keep 8 bytes of headroom, although each entry is a
				// 4-byte int.
				if (prePosIndex + SIZE_OF_LONG > this.bufferStartIndexSize)
			    {
					this.bufferStartIndexSize += bufferStartIndexSizeIncrement;
					
					this.memStartIndex = fcStartIndex.map(FileChannel.MapMode.READ_WRITE, 0, bufferStartIndexSize);
					
					memStartIndex.position(prePosIndex);
			    }
				
				int prePosLenght = this.memLength.position();
				
				if (prePosLenght + SIZE_OF_LONG > this.bufferLenghtSize)
			    {
					this.bufferLenghtSize += bufferLenghtSizeIncrement;
					
					this.memLength = fcLenght.map(FileChannel.MapMode.READ_WRITE, 0, bufferLenghtSize);
					
					memLength.position(prePosLenght);
			    }
				
				int prePosIdToTech = this.memIdtoTechId.position();
				
				// The id-slot check keeps 32 bytes of headroom, room for two 16-byte slots.
				if (prePosIdToTech + 4 * SIZE_OF_LONG > this.bufferIdToTechSize)
			    {
					this.bufferIdToTechSize += bufferIdToTechSizeIncrement;
					
					this.memIdtoTechId = fcIdtoTechId.map(FileChannel.MapMode.READ_WRITE, 0, bufferIdToTechSize);
					
					memIdtoTechId.position(prePosIdToTech);
			    }
				
			}catch (Exception err) {
				
				LestLogger.getInstance().writeLog(err);
				
			}
					
	}
		
	/**
	 * Finds the slot at (id-1)*16, checks that it holds the same id, and uses its tech id to read
	 * the offset and length and deserialize a new instance of the entity class. Returns null for
	 * an empty slot, a deleted version, or any exception. An id of 0 or less gives a negative
	 * position, which throws and ends as null. Example: id 4 reads the slot at byte 48.
	 */
	@Override	
	public synchronized T getEntity(long id) {
			
			try {
			
				int pos = (int) (id - 1) * SIZE_OF_LONG * 2;
				
				memIdtoTechId.position(pos);
				
				long idOrigin = memIdtoTechId.getLong();
				long techId = memIdtoTechId.getLong();
				
				// An unwritten slot holds id 0, which never equals a positive id.
				if (id != idOrigin)
					return null;
				
				memStartIndex.position((int)(techId - 1) * SIZE_OF_INT);
				int startIndex = memStartIndex.getInt();
				
				memLength.position((int)(techId - 1) * SIZE_OF_INT);
				int length = memLength.getInt();
				
				memData.position(startIndex);
				
				byte dst[] = new byte[length];
				this.memData.get(dst);
				
				LestUnsafeAdapter bufferRead = new LestUnsafeAdapter(dst);
				// Class.newInstance needs an accessible no-argument constructor on the entity
				// class.
				Object dataRecord = this.entityClass.newInstance();
							
				((LestBaseEntity) dataRecord).read(bufferRead);
				
				if (!((LestBaseEntity) dataRecord).isDeleted())
					return (T) dataRecord;
				else
					return null;
							
			}catch (Exception err) {
				
				LestLogger.getInstance().writeLog(err);
				return null;
				
			}
			
		}
		
	/**
	 * Walks the id slots from the start until the first zero id or the end of the mapping, loading
	 * only each id's current version, so older versions never appear. Deleted versions and ids
	 * below 0 are skipped. On an exception the records loaded so far are returned. All cursors are
	 * left moved, which is why the write methods reset them.
	 */
	@Override	
	public synchronized List<T> getAllEntities() {
			
			List<T> topData = new ArrayList<>();
				
			try {
				
	
					memIdtoTechId.position(0);
					
					while (memIdtoTechId.hasRemaining())
					{
						
						long id = memIdtoTechId.getLong();
						long techId = memIdtoTechId.getLong();
						
						if (id == 0)
							break;
						
						memStartIndex.position((int)(techId - 1) * SIZE_OF_INT);
						int startIndex = memStartIndex.getInt();
						
						memLength.position((int)(techId - 1) * SIZE_OF_INT);
						int length = memLength.getInt();
						
						memData.position(startIndex);
						
						byte dst[] = new byte[length];
						this.memData.get(dst);
						
						LestUnsafeAdapter bufferRead = new LestUnsafeAdapter(dst);
						Object dataRecord = this.entityClass.newInstance();
									
						((LestBaseEntity) dataRecord).read(bufferRead);
						
						if (!((LestBaseEntity) dataRecord).isDeleted())
							if (((LestBaseEntity) dataRecord).getId() > -1)							
								topData.add((T) dataRecord);
						
					}
					
					System.gc();
					
					return topData;
			
			} catch (Exception err) {
			
				LestLogger.getInstance().writeLog(err);
			
			}
			
			return topData;
		
	}
		
	/**
	 * Loads the current versions of the first top ids in slot order and stops at the first empty
	 * slot. Deleted entities are dropped but still count toward top, so fewer than top may come
	 * back even when more live records exist. Reading past the mapping throws, and the records
	 * loaded so far are returned.
	 */
	@Override	
	public synchronized List<T> getTopEntities(int top) {
			
			List<T> topData = new ArrayList<>();
			
			try {
				
					this.memIdtoTechId.position(0);
					
					for (int i = 0; i < top; i++)
					{
						
						long id = memIdtoTechId.getLong();
						long techId = memIdtoTechId.getLong();
						
						if (id == 0)
							return topData;
							
						memStartIndex.position((int)(techId - 1) * SIZE_OF_INT);
						int startIndex = memStartIndex.getInt();
						
						memLength.position((int)(techId - 1) * SIZE_OF_INT);
						int length = memLength.getInt();
						
						memData.position(startIndex);
						
						byte dst[] = new byte[length];
						this.memData.get(dst);
						
						LestUnsafeAdapter bufferRead = new LestUnsafeAdapter(dst);
						Object dataRecord = this.entityClass.newInstance();
									
						((LestBaseEntity) dataRecord).read(bufferRead);
						
						if (!((LestBaseEntity) dataRecord).isDeleted())
							topData.add((T) dataRecord);
						
						System.gc();
					
					}
					
					return topData;
			
			} catch (Exception err) {
			
				LestLogger.getInstance().writeLog(err);
			
			}
			
			return topData;
		
	}
		
	/**
	 * Filters all live entities through matchCriteria in id order and stops after top matches.
	 * When top is 0 or less, the counter, which is already 1 after the first match, never equals
	 * it, so every match is returned. Returns null only when an exception escapes, for example
	 * when lc is null.
	 */
	@Override	
	public synchronized List<T> getEntitiesForCriteria(LestCriteria lc) {
			
			try {

				List<T> records = getAllEntities();				
				List<T> matched = new ArrayList<>();
				
				int top = lc.getTopRecords();
				int counter = 0;
				
				for (T t : records) {
					
					if (matchCriteria(t, lc))
					{
						matched.add(t);
						counter++;
						
						if (counter == top)
							break;
					}										
					
				}
						
				System.gc();
				
				return matched;
				
			}catch (Exception err) {
				
				LestLogger.getInstance().writeLog(err);						
				
			}
		
			return null;
			
	}
		
	/**
	 * An entity passes when both the criteria part and the restriction part hold. The criteria
	 * items combine by the multi mode: with MULTI_AND each item is tested in turn and the first
	 * failure stops, and with MULTI_OR the whole list goes to the list form of checkMultiValueAnd.
	 * Any other mode fails when items are present. Exceptions are logged and the flags reached so
	 * far decide; resRest starts false, so a failure before the restriction loop rejects the
	 * entity.
	 */
	private boolean matchCriteria(T t, LestCriteria lc)
	{
			
		boolean resCrit = false;
		boolean resRest = false;
			
		try {			
			
					boolean caseSensitive = lc.isCaseSensitive();				
					Comparator cp = getCriteriaComparator(caseSensitive);
					
					int cres;
					
					if (lc.getCriteriaItems().size() == 0)
						resCrit = true;
					
					else if (lc.getMultyMode() == LestCriteria.TYPE_MULTI_AND)
					{
						
						resCrit = true;
						
						forCriteria:
						for (LestCriteria.LestCriteriaItem lci : lc.getCriteriaItems())
						{
									
							String field = lci.field;
							Object value = lci.value;
							int type = lci.type;
									
							// A field "status" calls getStatus() on t. getMethod finds only public
							// methods, and NoSuchMethodException goes to the catch.
							Method fMethod = t.getClass().getMethod(getMethodName(field), new Class<?>[]{});
							Object fValue = fMethod.invoke(t, new Object[]{});
									
							if (type == LestCriteria.TYPE_SINGLE)
							{
										
								// The field value comes first, so LESS matches on 1, meaning the
								// field is smaller. Example: field 5 against value 10 gives 1 and
								// passes LESS.
								cres = cp.compare(fValue, value);
										
								if (cres == 0 && lci.operation == LestCriteria.OPERATION_EQUAL)
									resCrit = true;
								
								else if ((cres == 2 || cres == 0) && lci.operation == LestCriteria.OPERATION_LIKE)
									resCrit = true;
								
								else if (cres == 1 && lci.operation == LestCriteria.OPERATION_LESS)
									resCrit = true;
								
								else if (cres == -1 && lci.operation == LestCriteria.OPERATION_GREATER)
									resCrit = true;											
								
								else
									resCrit = false;
								
							} else if (type == LestCriteria.TYPE_MULTI_AND) {
								
									resCrit = checkMultiValueAnd(value, fValue, cp, lci);
								
							} else if (type == LestCriteria.TYPE_MULTI_OR) {
								
								resCrit = checkMultiValueOr(value, fValue, cp, lci);
								
							}
											
							// break conditions
							// stop criteria check when it matches on the first found item
									
							if ((lc.getMultyMode() == LestCriteria.TYPE_MULTI_AND) && resCrit == false)// one not match for AND stop
								break forCriteria;
									
							if ((lc.getMultyMode() == LestCriteria.TYPE_MULTI_OR) && resCrit == true)// one match for OR stop
								break forCriteria;
									
						}
								
					} else if(lc.getMultyMode() == LestCriteria.TYPE_MULTI_OR){
							
							// In this mode the items are tested together, by candidate value,
							// rather than one item at a time.
							resCrit = checkMultiValueAnd(cp, lc.getCriteriaItems(), t);
							
					}
					
					if (lc.getRestrictionItems().size() != 0)
					{
									
						forCriterisRestrictions:
						for (LestCriteria.LestCriteriaItem lci : lc.getRestrictionItems())
						{
									
							String field = lci.field;
							Object value = lci.value;								
								
							Method fMethod = t.getClass().getMethod(getMethodName(field), new Class<?>[]{});
							Object fValue = fMethod.invoke(t, new Object[]{});
									
							// The order is reversed here, with the criterion value first, so the
							// signs flip: LESS passes on -1, which again means the field is
							// smaller. Example: value 10 against field 5 gives -1.
							cres = cp.compare(value, fValue);
									
							if (cres == 0 && lci.operation == LestCriteria.OPERATION_EQUAL)
									resRest = true;
								
							else if ((cres == 2 || cres == 0) && lci.operation == LestCriteria.OPERATION_LIKE)
									resRest = true;
								
							else if (cres == -1 && lci.operation == LestCriteria.OPERATION_LESS)
									resRest = true;
								
							else if (cres == 1 && lci.operation == LestCriteria.OPERATION_GREATER)
									resRest = true;	
								
							else
							{
									
								resRest = false;
								break forCriterisRestrictions;
									
							}
								
						}
									
					}else	
							resRest = true;								
					
			}catch (Exception err) {
				
				LestLogger.getInstance().writeLog(err);						
				
			}
		
			// Both parts must hold. An empty criteria list sets resCrit true, and an empty
			// restriction list sets resRest true.
			if (resCrit && resRest)
				return true;
				
			return false;		
	
	}
		
	/**
	 * value must be a String array. The field passes only if it satisfies the item's operation
	 * against every entry, and an empty array passes. Example: LIKE with {"ab","cd"} passes "abcd"
	 * and fails "abxx".
	 */
	private boolean checkMultiValueAnd(Object value, Object fValue, Comparator cp, LestCriteria.LestCriteriaItem lci)
	{
		
		// A value of another array type makes this cast throw ClassCastException, which the catch
		// in matchCriteria handles.
		String[] values = (String[])value;
		int cres;
			
		for (String val : values){
				
			cres = cp.compare(fValue, val);
				
			if (!((cres == 0 && lci.operation == LestCriteria.OPERATION_EQUAL) ||
					((cres == 2 || cres == 0) && lci.operation == LestCriteria.OPERATION_LIKE) ||
					((cres == -1) && lci.operation == LestCriteria.OPERATION_LESS) ||
					((cres == -1) && lci.operation == LestCriteria.OPERATION_GREATER)))
				return false;
			
		}
			
		return true;
			
	}
		
	/**
	 * The candidate values come from the first item alone: its value as text for TYPE_SINGLE, or
	 * its String array for TYPE_MULTI_AND. Each candidate must match at least one item, and the
	 * method returns false as soon as a candidate fails every item. Example: with candidates
	 * {"a","b"} and LIKE items on name and path, if "b" is in neither field the count reaches 2
	 * and the result is false. An empty list returns false.
	 */
	@SuppressWarnings("rawtypes")
	private boolean checkMultiValueAnd(Comparator cp, List<LestCriteria.LestCriteriaItem> lciList, T t) throws NoSuchMethodException, SecurityException, 
	IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		
		int n;
		
		if(lciList.size() > 0)
		{
		
			String[] values = null;
			
			// For any other first-item type, values stays null and the loop below throws
			// NullPointerException, which matchCriteria logs.
			if (lciList.get(0).type == LestCriteria.TYPE_SINGLE) {
							
				values = new String[1];
				values[0] = lciList.get(0).value.toString();
				
			} else if (lciList.get(0).type == LestCriteria.TYPE_MULTI_AND) {
				
				values = (String[])lciList.get(0).value;
				
			}
					
			for (String val : values) {
					
				n = 0;
				
				for(LestCriteria.LestCriteriaItem lci : lciList)	
				{
					String field = lci.field;
					
					Method fMethod = t.getClass().getMethod(getMethodName(field), new Class<?>[]{});
					Object fValue = fMethod.invoke(t, new Object[]{});
					
					int cres = cp.compare(fValue, val);
					
					if (!((cres == 0 && lci.operation == LestCriteria.OPERATION_EQUAL) ||
							((cres == 2 || cres == 0) && lci.operation == LestCriteria.OPERATION_LIKE) ||
							((cres == -1) && lci.operation == LestCriteria.OPERATION_LESS) ||
							((cres == -1) && lci.operation == LestCriteria.OPERATION_GREATER)))	
					{
						n++;		
					}		
						
				}
						
				// n counts the items that rejected this candidate; reaching the list size means
				// none accepted it.
				if (n == lciList.size())
					return false;
						
			}
					
			return true;
				
		}
			
		return false;
			
	}
		
	/**
	 * value must be an Object array. Returns true on the first entry the field satisfies, and
	 * false when none does or the array is empty. Example: field 3 with LESS against {2, 5}: 2
	 * gives -1 and 5 gives 1, so the result is true.
	 */
	private boolean checkMultiValueOr(Object value, Object fValue, Comparator cp, LestCriteria.LestCriteriaItem lci)
	{
		
		Object[] values = (Object[]) value;
		int cres;
			
		for (Object val : values){
				
			cres = cp.compare(fValue, val);
				
			if ((cres == 0 && lci.operation == LestCriteria.OPERATION_EQUAL) ||
				((cres == 2 || cres == 0) && lci.operation == LestCriteria.OPERATION_LIKE) ||
				((cres == 1) && lci.operation == LestCriteria.OPERATION_LESS) ||
				((cres == -1) && lci.operation == LestCriteria.OPERATION_GREATER))
				return true;
			
		}
			
		return false;
			
	}
		
	/**
	 * Builds the getter name by upper-casing the first character, so "code" gives "getCode". An
	 * empty field makes substring throw.
	 */
	private String getMethodName(String field) {
		
		String firstLetter = field.substring(0,1);
		String rest = field.substring(1);
			
		return "get" + firstLetter.toUpperCase() + rest;
			
	}
	
	/**
	 * Looks up the id through the code index and loads its current version. Under NO_INDEX
	 * codeIndexContains is false, so this returns null; a deleted entity whose code is still
	 * indexed also gives null.
	 */
	@Override
	public synchronized T getEntity(String code)
	{
		
		if (this.codeIndexContains(code))
		{
			long id = codeIndexGet(code);
			return getEntity(id);
		}
				
		return null;
		
	}
	
	/**
	 * Returns the highest id handed out. The cached value is filled from MemIds.dat while it is 0,
	 * which also sets entityFileSize to the end of the data. For an empty store it stays 0, so the
	 * reload repeats on each call.
	 */
	@Override
	public synchronized long getEntityNumber() {
		
		if (this.recordId == 0) {
			initPositionsForInsert();
			this.recordId = this.lastId;
			this.entityFileSize = this.memData.position();
		}
		
		return this.recordId;
		
	}
	
	/**
	 * Byte offset just past the last record written by an insert or update of this instance, or as
	 * set by getEntityNumber. Deletes do not update it, and it is 0 until one of those runs.
	 */
	@Override
	public synchronized long getEntityFileSize() {
		
		return this.entityFileSize;
		
	}

	@Override
	public Class getEntityClass() {
		
		return this.entityClass;
		
	}
	
	/**
	 * Forces the five data mappings to storage; the code index mapping is not forced. Returns
	 * false if any force throws, and the mappings after it are then left unforced.
	 */
	@Override
	public synchronized boolean doPersist() {
		
		boolean res = false;
		
		try {

			this.memIdtoTechId.force();
			this.memIds.force();
			this.memStartIndex.force();
			this.memLength.force();
			this.memData.force();
			
			res = true;
			
		} catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
		return res;
		
	}
	
	/**
	 * For IN_MEMORY this is a key lookup, and NO_INDEX always gives false. ON_DISK scans the
	 * entries from offset 0. The scan skips entries whose id was zeroed and ends at an entry whose
	 * id is below 1 and whose length is also below 1, which is how unwritten zero bytes read.
	 */
	private boolean codeIndexContains(String code) {
		
		boolean res = false;
		
		try {
			
			if (indexType == EIndexType.IN_MEMORY)
			{
				
				res = codeToIdMap.containsKey(code);
				
			} else if (indexType == EIndexType.ON_DISK) {
				
				boolean loop = true;
				memCodeToIdIndex.position(0);
				
				while (loop) {
					
					long indexId = memCodeToIdIndex.getLong();
					
					// The length is read at an absolute index without moving the cursor, so a
					// removed entry (id 0, length above 0) is stepped over rather than taken as
					// the end.
					if (indexId < 1 && memCodeToIdIndex.getInt(memCodeToIdIndex.position()) < 1) {
						loop = false;
						return res;
					}
					
					int indexCodeLenght =  memCodeToIdIndex.getInt();
					
					byte[] b = new byte[indexCodeLenght];
					
					for (int i = 0; i < indexCodeLenght; i++)
						b[i] =  memCodeToIdIndex.get();
						
					String indexCode = new String(b, StandardCharsets.UTF_8);
					
					// Example: an entry [7][3]["abc"] spans 15 bytes. A search for "abc" returns
					// at its end, and a search for "xyz" moves on to byte 15.
					if (indexCode.equals(code) && indexId != 0) {
						res = true;
						loop = false;
						return res;
					}
											
				}
				
			} else if (indexType == EIndexType.NO_INDEX) {
				
				
				
			}
			
		}catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
		return res;
		
	}
	
	/**
	 * On-disk entries are [long id][int byte length][UTF-8 bytes], appended at
	 * indexOnDiskPosition. Removal zeroes an entry's id, and an entry with id < 1 and length < 1
	 * ends a scan.
	 */
	private void codeIndexPut(String code, long id) {
		
		try {

			if (indexType == EIndexType.IN_MEMORY) {
				
				codeToIdMap.put(code, id);
				
			} else if (indexType == EIndexType.ON_DISK) {
				
				// The check reserves the entry's bytes plus a second 12-byte header, 24 bytes in
				// all, so the id and length that a later scan reads after the last entry stay
				// inside the mapping. Example: at offset 990, "abc" needs 1017 bytes, more than a
				// 1000-byte mapping, which is then remapped to 2017 bytes.
				int indexNeeded = indexOnDiskPosition + 2 * (SIZE_OF_LONG + SIZE_OF_INT) + code.getBytes(StandardCharsets.UTF_8).length;
				if (indexNeeded > memCodeToIdIndex.capacity())
					memCodeToIdIndex = fcCodeToIdIndex.map(FileChannel.MapMode.READ_WRITE, 0, indexNeeded + bufferLenghtSizeIncrement);
				// A remap returns a buffer at position 0, so the cursor is always set from
				// indexOnDiskPosition.
				memCodeToIdIndex.position(indexOnDiskPosition);
				memCodeToIdIndex.putLong(id);
				indexOnDiskPosition = indexOnDiskPosition + SIZE_OF_LONG;
				
				memCodeToIdIndex.putInt(code.getBytes(StandardCharsets.UTF_8).length);
				indexOnDiskPosition = indexOnDiskPosition + SIZE_OF_INT;
				
				byte[] b = code.getBytes(StandardCharsets.UTF_8);
				int charLen = b.length;
				
				for (int i = 0; i < charLen; i++) {
					memCodeToIdIndex.put(b[i]);
					indexOnDiskPosition = indexOnDiskPosition + SIZE_OF_BYTE;
				}
				
				
			} else if (indexType == EIndexType.NO_INDEX) {
				
				
				
			}
			
		}catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
	}
	
	/**
	 * Uses the same lookups as codeIndexContains and returns the id, or 0 when the code is not
	 * found. For IN_MEMORY a missing code makes the unboxing of null throw, which is logged and
	 * yields 0; callers check codeIndexContains first.
	 */
	private long codeIndexGet(String code) {
		
		long res = 0;
		
		try {

			if (indexType == EIndexType.IN_MEMORY) {
				
				res = codeToIdMap.get(code);
				
			} else if (indexType == EIndexType.ON_DISK) {
				
				boolean loop = true;
				memCodeToIdIndex.position(0);
				
				while (loop) {
					
					long indexId = memCodeToIdIndex.getLong();
					
					if (indexId < 1 && memCodeToIdIndex.getInt(memCodeToIdIndex.position()) < 1) {
						loop = false;
						return res;
					}
					
					int indexCodeLenght =  memCodeToIdIndex.getInt();
					
					byte[] b = new byte[indexCodeLenght];
					
					for (int i = 0; i < indexCodeLenght; i++)
						b[i] =  memCodeToIdIndex.get();
						
					String indexCode = new String(b, StandardCharsets.UTF_8);
					
					if (indexCode.equals(code) && indexId != 0) {
						res = indexId;
						loop = false;
						return res;
					}
											
				}				
				
			} else if (indexType == EIndexType.NO_INDEX) {
				
				
				
			}
			
		}catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
		return res;
		
	}
	
	/**
	 * For ON_DISK, removal rewrites only the entry's id, as 0; the length and bytes stay so that
	 * later scans can step over the entry. For IN_MEMORY the key is dropped.
	 */
	private void codeIndexRemove(String code) {
		
		try {

			if (indexType == EIndexType.IN_MEMORY) {
				
				codeToIdMap.remove(code);
				
			} else if (indexType == EIndexType.ON_DISK) {
				
				boolean loop = true;
				memCodeToIdIndex.position(0);
				
				while (loop) {
					
					long indexId = memCodeToIdIndex.getLong();
					int indexCodeLenght =  memCodeToIdIndex.getInt();
					
					// This scan reads the length with a relative get before testing, and then
					// applies the same end-of-index rule.
					if (indexId < 1 && indexCodeLenght < 1) {
						loop = false;
						return;
					}
					
					byte[] b = new byte[indexCodeLenght];
					
					for (int i = 0; i < indexCodeLenght; i++)
						b[i] =  memCodeToIdIndex.get();
						
					String indexCode = new String(b, StandardCharsets.UTF_8);
					
					
					if (indexCode.equals(code) && indexId != 0) {
						
						// Steps back from the end of the entry by its text, length and id widths
						// to reach its first byte. Example: an entry at 30 with a 3-byte code ends
						// at 45, and 45-3-4-8 gives 30.
						int posInd = memCodeToIdIndex.position();
						posInd = posInd - indexCodeLenght - SIZE_OF_INT - SIZE_OF_LONG;
						memCodeToIdIndex.position(posInd);
						
						memCodeToIdIndex.putLong(0);
						
						loop = false;
						return;
						
					}
											
				}
				
			} else if (indexType == EIndexType.NO_INDEX) {
				
				
				
			}
			
		}catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
	}
	
	/**
	 * Acts only for ON_DISK: closes the index channel and deletes this instance's timestamp-named
	 * index file, both immediately and by registering it with deleteOnExit. The mapping itself is
	 * not cleaned.
	 */
	@Override
	public void cleanResources() {
		
		try {

			if (this.indexType == EIndexType.ON_DISK) {
				
				this.fcCodeToIdIndex.close();
				this.fCodeToIdIndex.deleteOnExit();
				
				java.nio.file.Path path = java.nio.file.Paths.get(this.indexPath);
				java.nio.file.Files.deleteIfExists(path);
				
			} 
			
		}catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
	}
	
	/**
	 * Polls the lock file every 100 ms, and writes this instance's sign and returns true once
	 * isLocked reports it free. After 21 busy polls, about 2.1 seconds, it either empties a lock
	 * whose file is old enough and returns true without writing its sign, or returns false.
	 * Exceptions are logged and give false. A file already holding this instance's sign counts as
	 * free.
	 */
	private boolean addLock() {
		
		int counter = 0;
		FileWriter fw;
		boolean res = false;
		
		try {
			
			do {
				
				if (!isLocked()) {
					
					// A second read just before the write narrows the time in which another
					// process's newly written sign could be overwritten.
					if (!isLocked()) {
						fw = new FileWriter(lockFilePath);
						fw.write(lockFileSign);
						fw.flush();
						fw.close();
						res = true;
					}
					
					break;
					
				}
				
				Thread.sleep(100);
				counter++;
				
				if (counter > 20) {
					
					// a lock older than 3 seconds is treated as stale
					java.nio.file.Path file = java.nio.file.Paths.get(lockFilePath);
					BasicFileAttributes attr = java.nio.file.Files.readAttributes(file, BasicFileAttributes.class);
					
					long cht = attr.lastModifiedTime().toMillis();
					long nowt = Calendar.getInstance().getTimeInMillis();
					
					// Only the last modification time is checked; it changes each time the lock is taken.
					if ((nowt - cht) > 3000) {
						removeLock();
						return true;
					}
					
					return false;
					
					
				}
				
			} while (true);
			
		}catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
		return res;
		
	}
	
	/**
	 * Unlocks by truncating the lock file, which isLocked then reads as a null first line, meaning
	 * free. It empties the file whatever sign it held, and the write methods call it even when
	 * locking is disabled.
	 */
	private void removeLock() {
		
		try {
			
			FileWriter fw = new FileWriter(lockFilePath);
			fw.write("");
			fw.flush();
			fw.close();
			
		}catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
	}
	
	/**
	 * Locked means the first line exists and, trimmed, differs from this instance's sign. A
	 * missing file or a read error is logged and reported as unlocked.
	 */
	private boolean isLocked() {
		
		boolean res = false;
		
		try {
			
			BufferedReader bf = new BufferedReader(new FileReader(lockFilePath));
			String line = bf.readLine();
			
			if (line != null && !line.trim().equals(lockFileSign))
				res = true;

			bf.close();
			
		}catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
		return res;
		
	}
		
	/**
	 * Always returns false, so the initRepo reloads it guards in the write methods do not run.
	 */
	private boolean isRepoChanged() {
		
		return false;
		
	}
			
	/**
	 * Closes the five data channels, unmaps memData, waits, and deletes all five data files, so
	 * the store's contents are gone afterwards. Only memData is unmapped explicitly, and
	 * deleteOnExit is also registered for each file. The code index and lock files are left in
	 * place.
	 */
	@Override
	public synchronized void closeFiles() {
		
		try {

			this.fcData.close();
			this.fcLenght.close();
			this.fcStartIndex.close();
			this.fcIds.close();
			this.fcIdtoTechId.close();
			
			this.fData.deleteOnExit();
			this.fLenght.deleteOnExit();
			this.fStartIndex.deleteOnExit();
			this.fIds.deleteOnExit();
			this.fIdtoTechId.deleteOnExit();

			// Tries invokeCleaner first; if that throws, it uses the buffer's cleaner() method and
			// sun.misc.Cleaner.clean instead.
			try {
				Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
				Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
				unsafeField.setAccessible(true);
				unsafeClass.getMethod("invokeCleaner", ByteBuffer.class).invoke(unsafeField.get(null), this.memData);
			} catch (Exception e) {
				Method cleaner = this.memData.getClass().getMethod("cleaner" );
			    cleaner.setAccessible(true);
			    Method clean = Class.forName("sun.misc.Cleaner" ).getMethod("clean");
			    clean.setAccessible(true);
			    clean.invoke(cleaner.invoke(this.memData));
			}
		    System.gc();
		    
		    // The gc call and the one-second pause come before the deletes.
		    Thread.sleep(1000);
			
		    java.nio.file.Path path = java.nio.file.Paths.get(this.fData.getAbsolutePath());
			java.nio.file.Files.deleteIfExists(path);
			
			path = java.nio.file.Paths.get(this.fLenght.getAbsolutePath());
			java.nio.file.Files.deleteIfExists(path);
			
			path = java.nio.file.Paths.get(this.fStartIndex.getAbsolutePath());
			java.nio.file.Files.deleteIfExists(path);
			
			path = java.nio.file.Paths.get(this.fIds.getAbsolutePath());
			java.nio.file.Files.deleteIfExists(path);
			
			path = java.nio.file.Paths.get(this.fIdtoTechId.getAbsolutePath());
			java.nio.file.Files.deleteIfExists(path);
			
		}catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}	

	}
	
	/**
	 * Empties the store in place by zero-filling every mapping and both header counters, keeping
	 * the files and their mappings, then rebuilds the index, which finds no records. With zeroed
	 * headers the next initPositionsForInsert starts at offset 0 with id 1. Exceptions are logged
	 * and can leave the store partly cleared.
	 */
	@Override
	public synchronized void deleteDatabase() {
		
		try {
			
			this.bufferDataSize = 1000*1000; 
			
			// clear resets the position and limit so that a zero array of the full capacity fits;
			// the second clear rewinds after the put.
			this.memData.clear();
			this.memData.put(new byte[this.memData.capacity()]);
			this.memData.force();
			this.memData.clear();
			this.memData.position(0);
			
			this.memStartIndex.clear();
			this.memStartIndex.put(new byte[this.memStartIndex.capacity()]);
			this.memStartIndex.force();
			this.memStartIndex.clear();
			this.memStartIndex.position(0);
			
			this.memLength.clear();
			this.memLength.put(new byte[this.memLength.capacity()]);
			this.memLength.force();
			this.memLength.clear();
			this.memLength.position(0);
			this.memLength.putInt(0);
			
			this.memIdtoTechId.clear();
			this.memIdtoTechId.put(new byte[this.memIdtoTechId.capacity()]);
			this.memIdtoTechId.force();
			this.memIdtoTechId.clear();
			this.memIdtoTechId.position(0);
			
			for (int i = 0; i < bufferIdToTechSize / SIZE_OF_LONG; i++)
				this.memIdtoTechId.putLong(0);
			
			this.memIds.position(0);
			this.memIds.putLong(0);
			this.memIds.putLong(0);
			
			this.memIdtoTechId.position(0);
			this.memIdtoTechId.putLong(0);
			this.memIdtoTechId.putLong(0);
			
			this.recordId = 0;
			this.entityFileSize = 0;
			
			// The on-disk index is zeroed and its append offset reset, so initRepo refills it from
			// byte 0.
			if (this.indexType == EIndexType.ON_DISK) {
				this.memCodeToIdIndex.clear();
				this.memCodeToIdIndex.put(new byte[this.memCodeToIdIndex.capacity()]);
				this.indexOnDiskPosition = 0;
			}
			
			this.initRepo();
			
		}catch (Exception err) {
			
			LestLogger.getInstance().writeLog(err);
			
		}
		
	}	
	
	  /**
	   * Returns the current versions of the entities whose code starts with path, found through
	   * codeToIdMap, so it works only with the IN_MEMORY index; otherwise the map is null and the
	   * call logs and returns null. The results follow the Hashtable's iteration order, not id
	   * order.
	   */
	  @Override
	  public List<T> getEntitiesForPath(String path) {
		  
		  try {
		  
			  List<T> matched = new ArrayList<>();
			  List<Long> values = new ArrayList<>();
			  
			  for (Map.Entry<String, Long> e : new ArrayList<>(codeToIdMap.entrySet())) {
				  
				  if (e.getKey().startsWith(path))
					  values.add(e.getValue());
				  
			  }
			  
			  // A matched code whose entity was deleted in this session still maps to its id, so
			  // getEntity returns null and a null element is added.
			  for (Long id : values)
				  matched.add(this.getEntity(id.longValue()));
			  
			  return matched;
			  
		  }catch (Exception err){

		  		LestLogger.getInstance().writeLog(err);		  
		  
		  }

		  return null;
		  
	  }
	
}
