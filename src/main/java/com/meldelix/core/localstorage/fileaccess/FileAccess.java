/*
 * Declares the file operations of the SDK's storage; every read, write, move and delete takes a
 * FileType, which picks which of the four roots the relative path is resolved under.
 */
package com.meldelix.core.localstorage.fileaccess;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

/**
 * File storage in the app's internal or external files and cache folders. Paths are relative to the
 * root folder of the given file type.
 */
public interface FileAccess {

    enum FileType {
        INTERNAL, EXTERNAL, INTERNAL_CACHE, EXTERNAL_CACHE;

        /**
         * EXTERNAL and EXTERNAL_CACHE both answer true here and are also the only external types;
         * INTERNAL_CACHE is a cache type but not external, and INTERNAL is neither.
         */
        public boolean isExternalType() {
            return this == EXTERNAL || this == EXTERNAL_CACHE;
        }

        public boolean isCacheType() {
            return this == INTERNAL_CACHE || this == EXTERNAL_CACHE;
        }
    }

    void init(Context ctx);

    boolean isExternalStorageConnected();

    File getFileObject(String path, FileType fileType);

    boolean saveToFile(String path, CharSequence content, FileType fileType);

    boolean saveToFile(String path, byte[] content, FileType fileType);

    boolean saveToFile(String path, InputStream inputStream, FileType fileType);

    boolean appendToFile(String path, CharSequence content, FileType fileType);

    boolean appendToFile(String path, byte[] content, FileType fileType);

    String readFileText(String path, FileType fileType);

    byte[] readFileBytes(String path, FileType fileType);

    boolean delete(String path, FileType fileType, boolean deleteAll);

    boolean moveFile(String oldPath, String newPath, boolean overwriteFiles, FileType fileType);

    SerializableObject readObject(String path, FileType fileType);

    boolean writeObject(String path, SerializableObject object, FileType fileType);
}
