/*
 * Names three index modes: in memory, on disk, or no index.
 */
package com.calnovia.filefreak.lestdb;

public enum EIndexType {
        IN_MEMORY,
        ON_DISK,
        NO_INDEX
    }
