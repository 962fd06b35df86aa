/*
 * Holds a search query as two ordered lists of field, value and operation items, criteria and
 * restrictions, plus a case-sensitivity flag, a text-search flag, a subfolder flag, a top-records
 * count and a multi mode. Callers fill it with the add methods, and consumers such as
 * LestVisitSearch read the items and flags back. Both lists are final and handed out directly, so
 * changes made through a getter change the query itself.
 */
package com.calnovia.filefreak.lestdb;

import java.util.ArrayList;
import java.util.List;

public class LestCriteria {

    /**
     * Operation codes are compared as plain ints; LestVisitSearch treats OPERATION_LIKE as
     * substring matching and every other code as whole-string equality.
     */
    public static int OPERATION_LESS = -1;
    public static int OPERATION_GREATER = 1;
    public static int OPERATION_EQUAL = 0;
    public static int OPERATION_LIKE = 2;
    public static int OPERATION_CONTAINS = 3;
    /**
     * Type codes go into LestCriteriaItem.type, and multyMode starts at TYPE_MULTI_AND.
     */
    public static int TYPE_SINGLE = 1;
    public static int TYPE_MULTI_AND = 2;
    public static int TYPE_MULTI_OR = 3;

    private final List<LestCriteriaItem> criteriaItems;
    private final List<LestCriteriaItem> restrictionItems;
    /**
     * Stays 0 until setTopRecords is called.
     */
    private int topRecords;
    /**
     * Searches are case-insensitive and include subfolders unless the setters change these
     * defaults.
     */
    private boolean caseSensitive = false;
    private boolean searchInText = false;
    private boolean searchInSubfolders = true;
    private int multyMode = TYPE_MULTI_AND;

    public LestCriteria() {
        this.criteriaItems = new ArrayList<LestCriteriaItem>();
        this.restrictionItems = new ArrayList<LestCriteriaItem>();
    }

    public int getMultyMode() {
        return multyMode;
    }

    public void setMultyMode(int multyMode) {
        this.multyMode = multyMode;
    }

    public List<LestCriteriaItem> getCriteriaItems() {
        return criteriaItems;
    }

    public void addCriteriaItem(LestCriteriaItem lci) {
        this.criteriaItems.add(lci);
    }

    /**
     * This form leaves type at 0, which equals none of the TYPE_ constants.
     */
    public void addCriteriaItem(String field, Object value, int operation) {
        LestCriteriaItem lci = new LestCriteriaItem();
        lci.field = field;
        lci.value = value;
        lci.operation = operation;
        this.criteriaItems.add(lci);
    }

    public void addCriteriaItem(String field, Object value, int operation, int type) {
        LestCriteriaItem lci = new LestCriteriaItem();
        lci.field = field;
        lci.value = value;
        lci.operation = operation;
        lci.type = type;
        this.criteriaItems.add(lci);
    }

    public List<LestCriteriaItem> getRestrictionItems() {
        return restrictionItems;
    }

    public void addRestrictionItem(LestCriteriaItem lci) {
        this.restrictionItems.add(lci);
    }

    public void addRestrictionItem(String field, Object value, int operation) {
        LestCriteriaItem lci = new LestCriteriaItem();
        lci.field = field;
        lci.value = value;
        lci.operation = operation;
        this.restrictionItems.add(lci);
    }

    public int getTopRecords() {
        return topRecords;
    }

    public void setTopRecords(int topRecords) {
        this.topRecords = topRecords;
    }

    /**
     * @return the caseSensitive
     */
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * @param caseSensitive the caseSensitive to set
     */
    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * @return the searchInText
     */
    public boolean isSearchInText() {
        return searchInText;
    }

    /**
     * @param searchInText the searchInText to set
     */
    public void setSearchInText(boolean searchInText) {
        this.searchInText = searchInText;
    }

    /**
     * @return the searchInSubfolders
     */
    public boolean isSearchInSubfolders() {
        return searchInSubfolders;
    }

    /**
     * @param searchInSubfolders the searchInSubfolders to set
     */
    public void setSearchInSubfolders(boolean searchInSubfolders) {
        this.searchInSubfolders = searchInSubfolders;
    }

    /**
     * An inner, non-static class, so an item can only be created through an enclosing LestCriteria
     * instance. LestVisitSearch matches field against "NAME", "PATH", "TYPE", "TIME" and "SIZE"
     * ignoring case, expects a Map as the TYPE value and calls toString on the other values.
     */
    public class LestCriteriaItem {

        public String field;
        public Object value;
        public int operation;
        public int type;
    }

}
