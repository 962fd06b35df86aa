/*
 * Lazily created singleton that owns one repository per stored entity class (file adapters, image
 * adapters, full file adapters and categories) in a Hashtable keyed by class, and routes generic
 * entity calls to the repository for the object's runtime class. initRepo builds the four
 * repositories with index types taken from FileFreakConfigurer. shrinkDb, closeDb and deleteDb
 * each act on all four repositories in a fixed order. Lookups for a class with no repository fail
 * with NullPointerException, except in deleteDbTable and the per-class statistics.
 */
package com.calnovia.filefreak.lestdb;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.model.LestBaseEntity;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.model.LestImageAdapter;
import com.calnovia.filefreak.utils.LestLogger;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

public class LestEntityDb {

    /**
     * Set on the first getInstance call and never reset.
     */
    private static LestEntityDb instance;
    //database
    private Hashtable<Class, ILestEntityRepo> repoMap;

    private LestEntityDb() {
        initRepo();
    }

    /**
     * Rebuilds the map on every call; the earlier repositories are dropped from the map and are
     * not closed here. Each repository gets its class, a size that differs per class and that
     * class's configured index type, and only the image repository passes true as the fourth flag.
     */
    public void initRepo() {
        repoMap = new Hashtable<Class, ILestEntityRepo>();
        ILestEntityRepo<LestFileAdapter> lfaRepo = new LestEntityRepoImpl<LestFileAdapter>(LestFileAdapter.class, 1024, FileFreakConfigurer.getInstance().getIndexType(LestFileAdapter.class), false, false);
        repoMap.put(LestFileAdapter.class, lfaRepo);
        ILestEntityRepo<LestImageAdapter> liaRepo = new LestEntityRepoImpl<LestImageAdapter>(LestImageAdapter.class, 65536, FileFreakConfigurer.getInstance().getIndexType(LestImageAdapter.class), true, false);
        repoMap.put(LestImageAdapter.class, liaRepo);
        ILestEntityRepo<LestFileAdapterFull> lfalRepo = new LestEntityRepoImpl<LestFileAdapterFull>(LestFileAdapterFull.class, 16384, FileFreakConfigurer.getInstance().getIndexType(LestFileAdapterFull.class), false, false);
        repoMap.put(LestFileAdapterFull.class, lfalRepo);
        ILestEntityRepo<LestCategory> lcRepo = new LestEntityRepoImpl<LestCategory>(LestCategory.class, 1024, FileFreakConfigurer.getInstance().getIndexType(LestCategory.class), false, false);
        repoMap.put(LestCategory.class, lcRepo);
        System.gc();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, and with it one set of
     * open repositories.
     */
    public static synchronized LestEntityDb getInstance() {
        if (instance == null) {
            instance = new LestEntityDb();
        }
        return instance;
    }

    public static void main(String[] args) {

    }

    /**
     * For each class, loads every entity of the live repository into a list, inserts them one by
     * one into a new repository built with its last flag true, then closes both. Afterwards all
     * four repositories in repoMap are closed, so later calls through this object reach closed
     * repositories unless initRepo runs again.
     */
    public void shrinkDb() {
        ILestEntityRepo<LestFileAdapter> lfaRepoScan = repoMap.get(LestFileAdapter.class);
        ILestEntityRepo<LestFileAdapter> lfaRepoBackupScan = new LestEntityRepoImpl<LestFileAdapter>(LestFileAdapter.class, 1024, FileFreakConfigurer.getInstance().getIndexType(LestFileAdapter.class), false, true);
        List<LestFileAdapter> entitiesScan = lfaRepoScan.getAllEntities();
        for (LestFileAdapter lfa : entitiesScan) {
            lfaRepoBackupScan.insertEntity(lfa);
        }
        lfaRepoScan.closeRepo();
        lfaRepoBackupScan.closeRepo();

        ILestEntityRepo<LestImageAdapter> lfaRepoImg = repoMap.get(LestImageAdapter.class);
        ILestEntityRepo<LestImageAdapter> lfaRepoBackupImg = new LestEntityRepoImpl<LestImageAdapter>(LestImageAdapter.class, 65536, FileFreakConfigurer.getInstance().getIndexType(LestImageAdapter.class), false, true);
        List<LestImageAdapter> entitiesImg = lfaRepoImg.getAllEntities();
        for (LestImageAdapter lfa : entitiesImg) {
            lfaRepoBackupImg.insertEntity(lfa);
        }
        lfaRepoImg.closeRepo();
        lfaRepoBackupImg.closeRepo();

        ILestEntityRepo<LestFileAdapterFull> lfaRepoMeta = repoMap.get(LestFileAdapterFull.class);
        ILestEntityRepo<LestFileAdapterFull> lfaRepoBackupMeta = new LestEntityRepoImpl<LestFileAdapterFull>(LestFileAdapterFull.class, 16384, FileFreakConfigurer.getInstance().getIndexType(LestFileAdapterFull.class), false, true);
        List<LestFileAdapterFull> entitiesMeta = lfaRepoMeta.getAllEntities();
        for (LestFileAdapterFull lfa : entitiesMeta) {
            lfaRepoBackupMeta.insertEntity(lfa);
        }
        lfaRepoMeta.closeRepo();
        lfaRepoBackupMeta.closeRepo();

        ILestEntityRepo<LestCategory> lfaRepoCat = repoMap.get(LestCategory.class);
        ILestEntityRepo<LestCategory> lfaRepoBackupCat = new LestEntityRepoImpl<LestCategory>(LestCategory.class, 1024, FileFreakConfigurer.getInstance().getIndexType(LestCategory.class), false, true);
        List<LestCategory> entitiesCat = lfaRepoCat.getAllEntities();
        for (LestCategory lfa : entitiesCat) {
            lfaRepoBackupCat.insertEntity(lfa);
        }
        lfaRepoCat.closeRepo();
        lfaRepoBackupCat.closeRepo();
    }

    /**
     * Closes the four repositories in a fixed order; an exception from one of them leaves the
     * later ones open.
     */
    public void closeDb() {
         ILestEntityRepo<LestFileAdapter> lfaRepoScan = repoMap.get(LestFileAdapter.class);
        lfaRepoScan.closeRepo();
       
        ILestEntityRepo<LestImageAdapter> lfaRepoImg = repoMap.get(LestImageAdapter.class);
        lfaRepoImg.closeRepo();

        ILestEntityRepo<LestFileAdapterFull> lfaRepoMeta = repoMap.get(LestFileAdapterFull.class);
        lfaRepoMeta.closeRepo();

        ILestEntityRepo<LestCategory> lfaRepoCat = repoMap.get(LestCategory.class);
        lfaRepoCat.closeRepo();
    }

    /**
     * Deletes the stored data of all four repositories; the map keeps the same repository objects.
     */
    public void deleteDb() {
         ILestEntityRepo<LestFileAdapter> lfaRepoScan = repoMap.get(LestFileAdapter.class);
        lfaRepoScan.deleteDatabase();
        
         ILestEntityRepo<LestImageAdapter> lfaRepoImg = repoMap.get(LestImageAdapter.class);
        lfaRepoImg.deleteDatabase();

        ILestEntityRepo<LestFileAdapterFull> lfaRepoMeta = repoMap.get(LestFileAdapterFull.class);
        lfaRepoMeta.deleteDatabase();

        ILestEntityRepo<LestCategory> lfaRepoCat = repoMap.get(LestCategory.class);
        lfaRepoCat.deleteDatabase();
    }

    /**
     * Ignores an unknown class instead of failing, unlike the lookup methods below.
     */
    public void deleteDbTable(Class selectedClass) {
        if (repoMap.containsKey(selectedClass)) {
            ILestEntityRepo ilep = repoMap.get(selectedClass);
            ilep.deleteDatabase();
        }
    }

    /**
     * The repository is picked by the entity's exact runtime class, so a subclass of a registered
     * class finds none and the call throws NullPointerException.
     */
    public Object insertEntity(LestBaseEntity entity) {
        return repoMap.get(entity.getClass()).insertEntity(entity);
    }

    public Object updateEntity(LestBaseEntity entity) {
        return repoMap.get(entity.getClass()).updateEntity(entity);
    }

    public Object deleteEntity(LestBaseEntity entity) {
        return repoMap.get(entity.getClass()).deleteEntity(entity);
    }

    /**
     * The class-keyed queries return whatever the repository returns; a class not in the map
     * throws NullPointerException.
     */
    public List getTopEntities(int top, Class classType) {
        return repoMap.get(classType).getTopEntities(top);
    }

    public List getEntities(LestCriteria lc, Class classType) {
        return repoMap.get(classType).getEntitiesForCriteria(lc);
    }

    public List getEntitiesForPath(String path, Class classType) {
        return repoMap.get(classType).getEntitiesForPath(path);
    }

    public Object getEntity(long id, Class classType) {
        return repoMap.get(classType).getEntity(id);
    }

    public Object getEntity(String code, Class classType) {
        return repoMap.get(classType).getEntity(code);
    }

    public List getAllEntities(Class classType) {
        return repoMap.get(classType).getAllEntities();
    }

    /**
     * Builds one line per repository as "class name : count"; a Hashtable gives no fixed order for
     * these lines.
     */
    public String getDbStatistics() {
        StringBuilder sb = new StringBuilder();
        Collection<ILestEntityRepo> repos = repoMap.values();
        for (ILestEntityRepo repo : repos) {
            repo.getEntityNumber();
            sb.append(repo.getEntityClass().getName()).append(" : ").append(repo.getEntityNumber()).append("\n");
        }
        return sb.toString();
    }

    private static final DecimalFormat df = new DecimalFormat("0.00");

    /**
     * Returns the count and the file size in decimal megabytes with two decimals: 2,500,000 bytes
     * give "2.50". For a class without a repository both elements stay null.
     */
    public String[] getDbStatistics(Class entity) {
        String[] res = new String[2];
        if (repoMap.containsKey(entity)) {
            ILestEntityRepo ilep = repoMap.get(entity);
            long entityNumber = ilep.getEntityNumber();
            long entitySize = ilep.getEntityFileSize();
            double sizeInMb = entitySize / 1000000.0;
            res[0] = Long.toString(entityNumber);
            res[1] = df.format(sizeInMb);
        }
        return res;
    }

    /**
     * Each repository's boolean result is discarded.
     */
    public void doPersist() {
        Collection<ILestEntityRepo> repos = repoMap.values();
        for (ILestEntityRepo repo : repos) {
            repo.doPersist();
        }
    }

    /**
     * A single try wraps the loop, so an exception from one repository is logged and the
     * repositories after it are not cleaned.
     */
    public void cleanDbResources() {
        try {
            Collection<ILestEntityRepo> repos = repoMap.values();
            for (ILestEntityRepo repo : repos) {
                repo.cleanResources();
            }
        } catch (Exception err) {
            LestLogger.getInstance().writeLog(err);
        }
    }

}
