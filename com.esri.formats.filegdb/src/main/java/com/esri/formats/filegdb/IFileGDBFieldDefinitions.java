/*
 * Declares two constant string keys shared by code that handles FileGDB data.
 */
package com.esri.formats.filegdb;

/**
 * Useful constants for FileGDB interoperability
 */
public interface IFileGDBFieldDefinitions {
    public static final String OAK_FIELD_ALIASES = "fieldAliases";
    public static final String OA_DATASET_ID = "/ce/import/filegdb/datasetId";
}
