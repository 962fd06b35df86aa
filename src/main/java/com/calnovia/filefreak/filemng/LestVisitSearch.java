/*
 * Walks a directory tree as a java.nio FileVisitor and tests every entered directory and every
 * visited file against filters read from a LestCriteria: a keyword on the name or absolute path, a
 * file type, a size band and a modification-age band. The constructor copies the criteria items
 * into fields once, and search then applies the filters in that order, each only while the
 * previous ones passed. Each match is stored as its real path and the whole list is pushed to the
 * search dialog, so fasd must be set before the walk starts. Setting stopVisit ends the walk only
 * after the next file is tested.
 */
package com.calnovia.filefreak.filemng;

import com.calnovia.filefreak.dialog.FileActionSearchDialog;
import com.calnovia.filefreak.lestdb.LestCriteria;
import com.calnovia.filefreak.model.LestFileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LestVisitSearch implements FileVisitor, ILestVisitAction {

    private LestCriteria lc;
    /**
     * Space-separated words from the NAME or PATH criterion; search splits it on single spaces and
     * requires every word to match.
     */
    private String keyword;
    private boolean isLike;
    /**
     * Polled only in visitFile after the file is tested, so a directory callback never ends the
     * walk.
     */
    public boolean stopVisit;
    private Path searchedFile;
    private PathMatcher matcher;
    private List<String> foundFiles;
    /**
     * Must be assigned before the walk, because search calls it on every match and a null value
     * throws on the first hit.
     */
    public FileActionSearchDialog fasd;
    /**
     * Only the keys are read: a type name returned by LestFileUtil, or "ALL" to accept every type.
     */
    private Map<String, String> typeMap;
    private String timeString;
    private String sizeString;
    /**
     * These two flags choose whether a keyword word may match the file name, the absolute path, or
     * either one.
     */
    private boolean checkName = false;
    private boolean checkPath = false;

    /**
     * If both NAME and PATH items are present, the later item's value and operation win for
     * keyword and isLike while both flags stay set, so that single keyword is tried against name
     * and path. Without either item keyword stays null and search fails at split.
     */
    public LestVisitSearch(LestCriteria lc) {
        this.lc = lc;
        foundFiles = new ArrayList<String>();
        if (lc.getCriteriaItems().size() > 0) {
            for (LestCriteria.LestCriteriaItem ci : lc.getCriteriaItems()) {
                if (ci.field.toUpperCase().equals("NAME")) {
                    keyword = ci.value.toString();
                    if (ci.operation == LestCriteria.OPERATION_LIKE)
                        isLike = true;
                    else
                        isLike = false;
                    checkName = true;
                } else if (ci.field.toUpperCase().equals("PATH")) {
                    keyword = ci.value.toString();
                    if (ci.operation == LestCriteria.OPERATION_LIKE)
                        isLike = true;
                    else
                        isLike = false;
                    checkPath = true;
                } else if (ci.field.toUpperCase().equals("TYPE")) {
                    // The TYPE value must be a Map, otherwise this cast throws ClassCastException.
                    typeMap = (Map) ci.value;
                } else if (ci.field.toUpperCase().equals("TIME")) {
                    timeString = ci.value.toString();
                } else if (ci.field.toUpperCase().equals("SIZE")) {
                    sizeString = ci.value.toString();
                }
            }
        }
    }

    /**
     * Compare the file name with the pattern for this finder.
     *
     * @param file The file to check, not null
     * @throws IOException if an I/O error occurs
     */
    void search(Path file) throws IOException {
        final String extension;
        final Path name = file.getFileName();
        // Absolute but not resolved, so links in the path stay as given; only the stored result
        // goes through toRealPath.
        final Path path = file.toAbsolutePath();

        // must have path not a natural root directory
        if (name == null) {
            return;
        }
        boolean find;
        lc.getCriteriaItems();
        // Words are ANDed, and for each word name and path are ORed: with LIKE, name checking and
        // keyword "foo bar", "foo_bar.txt" is kept and "foo.txt" is rejected for lacking "bar".
        // Two spaces in a row give an empty word, which every LIKE test contains.
        final String[] keywords = keyword.split(" ");
        find = true;
        for (String keyw : keywords) {
            if (isLike) {
                if (lc.isCaseSensitive()) {
                    if (((!checkName) || (name.getFileName().toString().indexOf(keyw) == -1)) && ((!checkPath) || (path.toString().indexOf(keyw) == -1))) {
                        find = false;
                    }
                } else {
                    if (((!checkName) || (name.getFileName().toString().toUpperCase().indexOf(keyw.toUpperCase()) == -1)) && ((!checkPath) || (path.toString().toUpperCase().indexOf(keyw.toUpperCase()) == -1))) {
                        find = false;
                    }
                }
            } else {
                // In exact mode each word must equal the whole name or path, so a keyword with two
                // different words never matches.
                if (lc.isCaseSensitive()) {
                    if (((!checkName) || (!name.getFileName().toString().equals(keyw))) && ((!checkPath) || (!path.toString().equals(keyw)))) {
                        find = false;
                    }
                } else {
                    if (((!checkName) || (!name.getFileName().toString().toUpperCase().equals(keyw.toUpperCase()))) && ((!checkPath) || (!path.toString().toUpperCase().equals(keyw.toUpperCase())))) {
                        find = false;
                    }
                }
            }
        }
        // check file type
        if (find && (typeMap != null)) {
            if (typeMap.containsKey("ALL"))
                find = true;
            else {
                File javaFile = file.toFile();
                String fname = javaFile.getName();
                // Takes the text after the last dot: "archive.tar.gz" gives "gz", and a name with
                // no dot gives the whole name because lastIndexOf returns -1.
                extension = fname.substring(fname.lastIndexOf(".") + 1, fname.length());
                // The directory flag lets folders map to a different type than files with the same
                // extension; the entry is kept only if the returned type is a key of typeMap.
                String type = LestFileUtil.getInstance().getTypeForExtension(extension, javaFile.isDirectory());
                if (!typeMap.containsKey(type))
                    find = false;
            }
        }
        // check file size
        if (find && sizeString != null) {
            if (sizeString.equals("ALL"))
                find = true;
            else {
                File javaFile = file.toFile();
                // For a directory File.length is unspecified, so size filtering of folders depends
                // on the platform.
                find = fitsSize(sizeString, javaFile.length());
            }
        }
        // check file time
        if (find && timeString != null) {
            if (timeString.equals("ALL"))
                find = true;
            else {
                // Reads the attributes from disk again instead of using the ones given to the
                // visitor callback; a failure here propagates as IOException out of search and the
                // visitor method.
                BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);
                find = fitsTime(timeString, attr.lastModifiedTime().toMillis());
            }
        }
        if (find) {
            // toRealPath resolves links and throws if the entry vanished since it was visited; the
            // dialog is given the whole growing list, not only the new entry.
            foundFiles.add(file.toRealPath().toString());
            fasd.updateResult2(foundFiles);
        }
    }

    /**
     * Size limits are in decimal units: "100K" allows up to 100,000 bytes and "100K+" from
     * 100,000 bytes up. A size string that is not listed keeps the file.
     */
    public static boolean fitsSize(String sizeString, long size) {
        // Limits are inclusive on both sides: a file of exactly 100,000 bytes passes both "100K"
        // and "100K+".
        boolean find = true;
        if (sizeString.equals("100K") && (size > 100000))
            find = false;
        else if (sizeString.equals("1M") && (size > 1000000))
            find = false;
        else if (sizeString.equals("10M") && (size > 10000000))
            find = false;
        else if (sizeString.equals("100M") && (size > 100000000))
            find = false;
        else if (sizeString.equals("100K+") && (size < 100000))
            find = false;
        else if (sizeString.equals("1M+") && (size < 1000000))
            find = false;
        else if (sizeString.equals("10M+") && (size < 10000000))
            find = false;
        else if (sizeString.equals("100M+") && (size < 100000000))
            find = false;
        return find;
    }

    /**
     * The age is in milliseconds. "TODAY" is a rolling 24 hours (86,400,000 ms) and "WEEK" is 7
     * days (604,800,000 ms), not calendar periods; a "+" keeps only older files. A time string
     * that is not listed keeps the file.
     */
    public static boolean fitsTime(String timeString, long lastTime) {
        boolean find = true;
        long now = System.currentTimeMillis();
        // MONTH cuts at 2,580,000,000 ms, about 29.9 days, and YEAR at 30,616,000,000 ms, about
        // 354 days. A timestamp in the future makes diff negative, so it passes every plain filter
        // and fails every "+" filter; an age exactly at a limit passes both forms.
        long diff = now - lastTime;
        if (timeString.equals("TODAY") && (diff > 86400000))
            find = false;
        else if (timeString.equals("WEEK") && (diff > 604800000))
            find = false;
        else if (timeString.equals("MONTH") && (diff > 2580000000L))
            find = false;
        else if (timeString.equals("YEAR") && (diff > 30616000000L))
            find = false;
        else if (timeString.equals("TODAY+") && (diff < 86400000))
            find = false;
        else if (timeString.equals("WEEK+") && (diff < 604800000))
            find = false;
        else if (timeString.equals("MONTH+") && (diff < 2580000000L))
            find = false;
        else if (timeString.equals("YEAR+") && (diff < 30616000000L))
            find = false;
        return find;
    }

    /**
     * Returns the live list that search appends to, the same one handed to the dialog.
     */
    public List<String> getFoundFiles() {
        return foundFiles;
    }

    @Override
    public void setStopVisit(boolean stopVisit) {
        this.stopVisit = stopVisit;
    }

    @Override
    public FileVisitResult postVisitDirectory(Object dir, IOException exc) throws IOException {
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException {
        search((Path) dir);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException {
        search((Path) file);
        if (stopVisit) {
            return FileVisitResult.TERMINATE;
        } else {
            return FileVisitResult.CONTINUE;
        }
    }

    @Override
    public FileVisitResult visitFileFailed(Object file, IOException exc) throws IOException {
        return FileVisitResult.CONTINUE;
    }
}
