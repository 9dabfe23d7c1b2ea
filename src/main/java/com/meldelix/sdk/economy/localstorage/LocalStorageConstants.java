package com.meldelix.sdk.economy.localstorage;

/**
 * Marks the economy's local stores. Their table and column names are written out where they are
 * used (the DataHomes and ModelConversionHelper).
 */
public interface LocalStorageConstants {
}
