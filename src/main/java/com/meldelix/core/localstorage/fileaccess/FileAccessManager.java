package com.meldelix.core.localstorage.fileaccess;

import android.content.Context;
import android.os.Environment;

import com.meldelix.core.util.FileUtils;
import com.meldelix.core.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

/**
 * Enum singleton: INSTANCE is the only instance. init must run before any call that resolves a
 * root location, because mContext stays null until then.
 */
public enum FileAccessManager implements FileAccess {

    INSTANCE;

    private static final String LOG_TAG = "FileAccessManager";

    private Context mContext;

    /**
     * Verifies the storage path, creates directories if necessary
     *
     * @param location
     * @param path
     * @return boolean - true means directories were created, false means directories could not be created/do not exist
     */
    private boolean verifyPath(File location, String path) {

        boolean folderPathExists = false;
        if (location == null) {
            Log.e(LOG_TAG, "Location cannot be null when verifying path");
        } else if (path == null || (path != null && path.length() == 0)) {
            Log.e(LOG_TAG, "Path is null or empty");
        } else if (path.lastIndexOf("/") == (path.length() - 1)) {
            Log.e(LOG_TAG, "Path to file is a directory.  'path' String ends with '/'");
        } else {
            String[] folders = path.split("/");
            if (folders.length > 1) {
                String folderPath = path.substring(0, path.lastIndexOf("/"));
                folderPathExists = FileUtils.createDirectories(location, folderPath);
            } else {
                folderPathExists = true;
            }

            if (!folderPathExists) {
                Log.e(LOG_TAG, "Unable to create directories needed to save file");
            }
        }
        return folderPathExists;
    }

    @Override
    public void init(Context ctx) {
        if (ctx != null) {
            // The application context is kept so that this process-wide singleton never holds on
            // to an Activity. A null ctx leaves any earlier context in place.
            mContext = ctx.getApplicationContext();
        }
    }

    /**
     * Is external storage mounted?
     *
     * @return true if external storage is available for read/write
     */
    @Override
    public boolean isExternalStorageConnected() {
        // Only MEDIA_MOUNTED counts, so read-only media report false here.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }


    /**
     * Get the root path for the specified file type
     *
     * @param fileType
     * @return
     */
    private File getRootLocation(FileType fileType) {

        File location = null;

        // External types yield null when the media is not mounted, and callers treat a null root
        // as failure.
        if (fileType.isExternalType()) {

            if (isExternalStorageConnected()) {
                if (fileType.isCacheType()) {
                    location = mContext.getExternalCacheDir();
                } else {
                    location = mContext.getExternalFilesDir(null);
                }
            }
        } else {
            if (fileType.isCacheType()) {
                location = mContext.getCacheDir();
            } else {
                location = mContext.getFilesDir();
            }
        }

        if (location == null) {
            Log.e(LOG_TAG, "Could not acquire storage location " + fileType.toString());
        }
        return location;
    }


    @Override
    public File getFileObject(String path, FileType fileType) {
        final File location = getRootLocation(fileType);

        // The path is not validated here. Callers that need a non-empty path check it themselves.
        return (location != null) ? new File(location, path) : null;
    }


    /**
     * Saves content to a file, overwrites file if it exists
     *
     * @param path     - relative to root path acquired by fileType
     * @param content  - content to save to the file
     * @param fileType - the type of file you want to save to
     * @return true if the content was saved, false otherwise
     */
    @Override
    public boolean saveToFile(String path, CharSequence content, FileType fileType) {

        // getBytes() uses the platform default charset, which matches the decoding in
        // readFileText.
        boolean success = (null != content) && saveToFile(path, content.toString().getBytes(), fileType);
        return success;
    }

    /**
     * Saves content to a file
     *
     * @param path     - relative to root path acquired by fileType
     * @param content  - content to save to the file
     * @param fileType - the type of file you want to save to
     * @return true if the content was saved, false otherwise
     */
    @Override
    public boolean saveToFile(String path, byte[] content, FileType fileType) {

        // get the file location
        File location = getRootLocation(fileType);

        // get directories needed to access the file location
        boolean success = verifyPath(location, path) && (null != content);

        if (success) {
            // false means the file is overwritten. appendToFile passes true.
            success = FileUtils.saveToFile(location, path, content, false);
        }

        return success;
    }

    /**
     * Saves content to a file using inputStream as content
     *
     * @param path        - The path you want to save content to
     * @param inputStream - Content you want to save
     * @param fileType    - The root path 'type'
     * @return true if the content was saved
     */
    @Override
    public boolean saveToFile(String path, InputStream inputStream, FileType fileType) {

        // get the file location
        File location = getRootLocation(fileType);

        // get directories needed to access the file location
        boolean success = verifyPath(location, path) && (null != inputStream);

        if (success) {
            success = FileUtils.saveToFile(location, path, inputStream, false);
        }

        return success;
    }


    /**
     * Appends content to a file
     *
     * @param path     - relative to root path acquired by fileType
     * @param content  - content to append
     * @param fileType - file type
     * @return true if the content was appended, false otherwise
     */
    @Override
    public boolean appendToFile(String path, CharSequence content, FileType fileType) {

        boolean success = (null != content) && appendToFile(path, content.toString().getBytes(), fileType);
        return success;
    }

    /**
     * Appends content to a file
     *
     * @param path     - relative to root path acquired by fileType
     * @param content  - content to append
     * @param fileType - file type
     * @return true if the content was appended, false otherwise
     */
    @Override
    public boolean appendToFile(String path, byte[] content, FileType fileType) {

        // get the file location
        File location = getRootLocation(fileType);

        // get directories needed to access the file location
        boolean success = verifyPath(location, path);

        if (success) {
            // true appends to an existing file instead of replacing it.
            success = FileUtils.saveToFile(location, path, content, true);
        }

        return success;
    }

    /**
     * Gets the content of a file as a text string
     *
     * @param path     - relative to root path acquired by fileType
     * @param fileType - file type
     * @return the content of a file as text, null if not found
     */
    @Override
    public String readFileText(String path, FileType fileType) {
        byte[] content = readFileBytes(path, fileType);
        return (content != null) ? new String(content) : null;
    }

    /**
     * Gets the content of a file as a bytes
     *
     * @param path     - relative to root path acquired by fileType
     * @param fileType - file type
     * @return the content of a file as bytes, null if not found
     */
    @Override
    public byte[] readFileBytes(String path, FileType fileType) {

        byte[] content = null;
        if (path == null || (path != null && path.length() == 0)) {
            Log.e(LOG_TAG, "Path is null or empty");
        } else {
            final File contentFile = getFileObject(path, fileType);

            if (contentFile != null) {
                content = FileUtils.readFromFile(contentFile);
            }
        }
        return content;
    }

    /**
     * Delete a file, optionally delete everything if directory and path specified
     *
     * @param path      - relative to root path acquired by fileType
     * @param fileType  - file type
     * @param deleteAll - delete the directory and its contents if true, delete the directory only if empty if false
     * @return true if the object was deleted, false if it does not exist or could not be deleted
     */
    @Override
    public boolean delete(String path, FileType fileType, boolean deleteAll) {

        boolean success = false;

        if (path == null || (path != null && path.length() == 0)) {
            Log.e(LOG_TAG, "Path is null or empty");
        } else {
            // Only existing files and directories can be deleted. A missing path returns false.
            File location = getFileObject(path, fileType);

            if (location != null && location.exists()) {
                if (location.isFile()) {
                    success = location.delete();
                } else if (location.isDirectory()) {

                    File[] files = location.listFiles();
                    // The result of deleteEverything is ignored here. The final delete of the
                    // directory only succeeds once all its children are gone, so success still
                    // tells whether the directory was removed.
                    if (deleteAll) {
                        deleteEverything(files);
                        success = location.delete();
                    } else if (files.length == 0) {
                        success = location.delete();
                    }
                }
            }
        }

        return success;
    }


    /**
     * Moves a file or folder from one path to another.
     *
     * @param oldPath        - original file or directory path
     * @param newPath        - new file or directory path
     * @param overwriteFiles - if a file is found at newpath, should we overwrite this file
     * @return - true for success, false for failure
     */
    @Override
    public boolean moveFile(String oldPath, String newPath, boolean overwriteFiles, FileType fileType) {

        boolean success = false;

        // Both paths resolve against the same root, so a move never crosses storage types.
        File oldLocation = getFileObject(oldPath, fileType);

        File newLocation = getFileObject(newPath, fileType);

        // When overwriteFiles is false, an existing target blocks the move. verifyPath is not
        // called, so the parent folders of newPath must already exist for renameTo to succeed.
        if ((oldLocation != null && newLocation != null) && (overwriteFiles || !newLocation.exists())) {
            if (oldLocation.exists()) {
                success = oldLocation.renameTo(newLocation);
            }
        }

        return success;
    }


    /////////////////////////
    /// Serialization API ///
    /////////////////////////

    /**
     * Read an object from a file.
     *
     * @param path - relative to root path acquired by fileType
     * @param fileType      - file type
     * @return object on success, null on failure
     */

    @Override
    public SerializableObject readObject(String path, FileType fileType) {
        File location = getRootLocation(fileType);
        // verifyPath also runs on read. That means missing parent folders get created and a path
        // ending in '/' is rejected before any read is attempted.
        boolean success = verifyPath(location, path);
        SerializableObject res = null;
        if (success) {
            File newFile;
            ObjectInputStream ois = null;
            try {
                newFile = new File(location, path);
                ois = new ObjectInputStream(new FileInputStream(newFile));
                res = (SerializableObject) ois.readObject();
                // postInflation runs after every successful deserialization, before the object is
                // returned.
                res.postInflation();
            } catch (StreamCorruptedException e) {
                Log.e(LOG_TAG, "Missing stream information: " + e.getMessage());
            } catch (OptionalDataException e) {
                Log.e(LOG_TAG, "primitive encountered: " + e.getMessage());
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "File not found exception reading object: " + e.getMessage());
            } catch (IOException e) {
                Log.e(LOG_TAG, "IO exception reading object: " + e.getMessage());
            } catch (SecurityException e) {
                Log.e(LOG_TAG, "Security Exception reading object: " + e.getMessage());
            } catch (ClassNotFoundException e) {
                Log.e(LOG_TAG, "Class not found on read: " + e.getMessage());
            } finally {
                if (ois != null) {
                    try {
                        // Closing the ObjectInputStream also closes the underlying
                        // FileInputStream.
                        ois.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Failed to close object input stream" + e.getMessage());
                    }
                }
            }
        }
        return res;

    }

    /**
     * Write an object to a file.
     *
     * @param path - relative to root path acquired by fileType
     * @param object        - object currently implementing Serializable
     * @param fileType      - file type
     * @return true on success, false on failure
     */
    @Override
    public boolean writeObject(String path, SerializableObject object, FileType fileType) {
        File location = getRootLocation(fileType);
        boolean success = false;
        if (verifyPath(location, path) && (object != null)) {
            File newFile;
            ObjectOutputStream oos = null;

            try {
                newFile = new File(location, path);
                // Opening the FileOutputStream truncates any existing file before preSerialize or
                // the write run.
                oos = new ObjectOutputStream(new FileOutputStream(newFile));
                // preSerialize runs before the object is written, so the object can prepare its
                // state first.
                object.preSerialize();
                oos.writeObject(object);
                success = true; // If we get this far, we've succeeded.
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "File not found exception saving object: " + e.toString());
            } catch (IOException e) {
                Log.e(LOG_TAG, "IO exception saving object: " + e.toString());
            } catch (SecurityException e) {
                Log.e(LOG_TAG, "Security Exception saving object: " + e.toString());
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Failed to close object output stream" + e.getMessage());
                    }
                }
            }
        }
        return success;
    }


    /**
     * Delete everything in the list of files provided
     * @param files
     * @return boolean value indicating whether or not all files were deleted successfully
     */
    private boolean deleteEverything(File[] files) {
        boolean success = true;

        for(File f : files) {
            if(f.isDirectory() && f.listFiles().length > 0) {
                success = deleteEverything(f.listFiles());
            }

            // The loop stops at the first failure, and any remaining entries are left in place.
            if(success) {
                success = f.delete();
            } else {
                break;
            }
        }

        return success;
    }
}
