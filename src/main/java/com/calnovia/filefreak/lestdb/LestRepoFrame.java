/*
 * Opens one data file for an entity class and frame number in a subfolder of the database folder
 * named after the class, with "_backup" added for backup frames, and maps a fixed 320,000,000-byte
 * region of it read-write. Any failure while creating the folder, opening the file or mapping it
 * is rethrown as an IllegalStateException naming the frame and class.
 */
package com.calnovia.filefreak.lestdb;

import com.calnovia.filefreak.FileFreakConfigurer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LestRepoFrame {

    /**
     * FileChannel.map in READ_WRITE mode grows a shorter file to the mapped size, so every frame
     * file takes at least 320,000,000 bytes on disk.
     */
    private long bufferDataSize = 320000000L;
    private File fData;
    private FileChannel fcData;
    private MappedByteBuffer memData;

    public LestRepoFrame(Class entityClass, int frameNumber, boolean backup) {
        try {
            String extension = "";
            if (backup) {
                extension = "_backup";
            }
            String dbFolder = FileFreakConfigurer.getInstance().getNativeSupport().getDatabaseFolder();
            //create folder if not exist
            Path path = Paths.get(dbFolder + "/" + entityClass.getName() + extension);
            // createDirectory makes only the last level, so the database folder must already
            // exist; a regular file with that name makes it throw.
            if (!Files.exists(path) || !Files.isDirectory(path)) {
                Files.createDirectory(path);
            }
            //working with files
            fData = new File(dbFolder + "/" + entityClass.getName() + extension + "/MemData_" + frameNumber + ".dat");

            fcData = new RandomAccessFile(fData, "rw").getChannel();
            memData = fcData.map(FileChannel.MapMode.READ_WRITE, 0, bufferDataSize);

        } catch (Exception e) {
            throw new IllegalStateException("Cannot open data frame " + frameNumber + " for " + entityClass.getName(), e);
        }
    }

}
