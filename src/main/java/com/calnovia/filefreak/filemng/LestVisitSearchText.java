/*
 * For each visited file, search applies the cheap checks first (keyword present, regular file,
 * size cap, type, size and time filters), and only then reads the whole file and runs a regex. The
 * constructor pulls the keyword, the match mode and the filters out of the criteria once, and
 * search reads them for every file. A hit appends the real path to documents and passes that same
 * list to the dialog's updateResult2 when a dialog is attached. visitFile logs any exception from
 * search, so one bad file does not end the walk.
 */
package com.calnovia.filefreak.filemng;

import com.calnovia.filefreak.dialog.FileActionSearchDialog;
import com.calnovia.filefreak.lestdb.LestCriteria;
import com.calnovia.filefreak.model.LestFileUtil;
import com.calnovia.filefreak.utils.LestLogger;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Tests the contents of each visited document or source file against the NAME/PATH keyword of one
 * criteria, with the same TYPE, SIZE and TIME filters as LestVisitSearch. Matches are collected as
 * real paths, and the whole list is pushed to the dialog after every hit.
 */
public class LestVisitSearchText implements FileVisitor, ILestVisitAction {

    /**
     * 20,000,000 bytes; larger files are skipped before any read.
     */
    private static final long MAX_TEXT_SIZE = 20000000L;
    private LestCriteria lc;
    /**
     * With several NAME or PATH items, the last one read sets both keyword and isLike.
     */
    private String keyword;
    private boolean isLike;
    public boolean stopVisit;
    /**
     * Grows in visit order; getDocuments returns this list and the dialog receives it.
     */
    private List<String> documents;
    public FileActionSearchDialog fasd;
    private Map<String, String> typeMap;
    private String timeString;
    private String sizeString;

    /**
     * NAME and PATH items both give the text to look for; TYPE, TIME and SIZE are stored as given.
     */
    public LestVisitSearchText(LestCriteria lc) {
        this.lc = lc;
        documents = new ArrayList<String>();
        for (LestCriteria.LestCriteriaItem ci : lc.getCriteriaItems()) {
            String field = ci.field.toUpperCase();
            if (field.equals("NAME") || field.equals("PATH")) {
                keyword = ci.value.toString();
                isLike = (ci.operation == LestCriteria.OPERATION_LIKE);
            } else if (field.equals("TYPE")) {
                // Raw cast of a map keyed by type name, where a key of ALL admits every type.
                typeMap = (Map) ci.value;
            } else if (field.equals("TIME")) {
                timeString = ci.value.toString();
            } else if (field.equals("SIZE")) {
                sizeString = ci.value.toString();
            }
        }
    }

    /**
     * Only documents, source code and files without an extension are read, up to 20 MB.
     */
    void search(Path file, BasicFileAttributes attrs) throws IOException {
        if (keyword == null || file.getFileName() == null || !attrs.isRegularFile() || attrs.size() > MAX_TEXT_SIZE)
            return;
        String fname = file.getFileName().toString();
        // The type comes from the text after the last dot: archive.tar.gz looks up gz, and .bashrc
        // looks up bashrc. A name with no dot gets the empty type.
        String type = fname.indexOf('.') == -1 ? ""
                : LestFileUtil.getInstance().getTypeForExtension(fname.substring(fname.lastIndexOf(".") + 1), false);
        if (fname.indexOf('.') != -1 && !type.equals("Documents") && !type.equals("Source Code"))
            return;
        // A name without a dot passes here only when the map holds ALL or an empty-string key.
        if (typeMap != null && !typeMap.containsKey("ALL") && !typeMap.containsKey(type))
            return;
        if (sizeString != null && !LestVisitSearch.fitsSize(sizeString, attrs.size()))
            return;
        if (timeString != null && !LestVisitSearch.fitsTime(timeString, attrs.lastModifiedTime().toMillis()))
            return;
        String text;
        try {
            // Strict UTF-8 decoding throws on malformed bytes, while ISO-8859-1 maps every byte to
            // a character, so the second read cannot fail on decoding.
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (CharacterCodingException err) {
            text = Files.readString(file, StandardCharsets.ISO_8859_1);
        }
        // Case sensitivity comes from the criteria. Otherwise matching ignores case, non-ASCII
        // letters included.
        int flags = lc.isCaseSensitive() ? 0 : (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        boolean find = true;
        if (isLike) {
            // Every space-separated word must occur somewhere in the text.
            for (String keyw : keyword.split(" ")) {
                // Pattern.quote keeps dots and brackets literal. Example: "annual  report" needs
                // both words in any order, and the empty word left by the double space is skipped.
                if (!keyw.isEmpty() && !Pattern.compile(Pattern.quote(keyw), flags).matcher(text).find())
                    find = false;
            }
        } else {
            // The whole phrase must occur as whole words.
            find = Pattern.compile("(?<!\\w)" + Pattern.quote(keyword) + "(?!\\w)", flags).matcher(text).find();
        }
        // In exact mode, cat is found in "the cat." but not in "concat" or "cats".
        if (find) {
            // toRealPath resolves links and relative parts. It can throw, and visitFile logs the
            // exception, which leaves that file out.
            documents.add(file.toRealPath().toString());
            if (fasd != null)
                fasd.updateResult2(documents);
        }
    }

    public List<String> getDocuments() {
        return documents;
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
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException {
        try {
            search((Path) file, attrs);
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
        // Stop is checked only after a file has been handled, since preVisitDirectory always
        // continues.
        if (stopVisit) {
            return FileVisitResult.TERMINATE;
        } else {
            return FileVisitResult.CONTINUE;
        }
    }

    @Override
    public FileVisitResult visitFileFailed(Object file, IOException exc) throws IOException {
        return stopVisit ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
    }
}
