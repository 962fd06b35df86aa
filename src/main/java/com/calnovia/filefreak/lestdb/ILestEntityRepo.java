/*
 * Declares the per-class store that LestEntityDb keeps one of for each entity class and forwards
 * calls to: insert, update, delete, lookup by id or code, criteria and path queries, entity count
 * and file size, persisting, and closing or deleting the backing files.
 */
package com.calnovia.filefreak.lestdb;

import java.util.List;

public interface ILestEntityRepo<T> {

    public T insertEntity(T entity);

    public T updateEntity(T entity);

    public boolean deleteEntity(T entity);

    public T getEntity(long id);

    public T getEntity(String code);

    public List<T> getAllEntities();

    public List<T> getTopEntities(int top);

    public List<T> getEntitiesForCriteria(LestCriteria lc);

    public List<T> getEntitiesForPath(String path);

    public long getEntityNumber();

    public long getEntityFileSize();

    public Class getEntityClass();

    public boolean doPersist();

    public T updateEntity(T entity, String criteriaField);

    public T updateEntity(String code, String value);

    public void cleanResources();

    public void closeFiles();

    public void deleteDatabase();

    public void closeRepo();

}
