package com.meldelix.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A group of static methods used for reading and writing to files
 */
public class FileUtils {

    private static final String LOG_TAG = "FileUtils";

    /**
     * Saves passed in text to a file
     * @param parentFolder the folder for the file
     * @param fileName the name of the file
     * @param text The text to be saved to file
     * @param append True if the text should be appended to the end of the file, otherwise the file is overwritten.
     * @return True if sucessful, false otherwise
     */
    public static boolean saveTextFile(File parentFolder, String fileName, CharSequence text, boolean append) {
        // A null text returns false without touching the file. Bytes use the platform default
        // charset.
        return (text != null) ? saveToFile(parentFolder, fileName, text.toString().getBytes(), append) : false;
    }

    /**
     * Saves the passed in byte array to the given file
     * @param parentFolder The directory to save the file in
     * @param fileName The name of the file
     * @param data The data to be saved, as a byte array
     * @param append If true, the data will be appended to the file (if it exists)
     * @return True if successful, false otherwise
     */
    public static boolean saveToFile(File parentFolder, String fileName, byte[] data, boolean append) {
        BufferedOutputStream stream = null;
        File file = new File(parentFolder, fileName);
        try {
            stream = new BufferedOutputStream(new FileOutputStream(file, append));
            // Null or empty data returns false, but the file has already been opened. Without
            // append, that leaves an existing file truncated to zero length.
            if ((stream != null) && (data != null) && (data.length > 0)) {
                stream.write(data);
            } else {
                return false;
            }
            // True means the bytes reached the buffered stream. A failure while flushing on close
            // is only logged and does not change the result.
            return true;
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "file not found: " + file.getAbsolutePath() + ", " + e.getMessage());
        } catch (IOException e) {
            Log.e(LOG_TAG, "error writing file: " + file.getAbsolutePath() + ", " + e.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "error closing output stream: " + e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * Saves the passed in stream to the given file
     * @param parentFolder The directory to save the file in
     * @param fileName The name of the file
     * @param stream The contents to be saved, as an inputStream
     * @param append If true, the data will be appended to the file (if it exists)
     * @return True if successful, false otherwise
     */
    public static boolean saveToFile(File parentFolder, String fileName, InputStream stream, boolean append) {
        BufferedOutputStream out = null;
        File file = new File(parentFolder, fileName);
        try {
            out = new BufferedOutputStream(new FileOutputStream(file, append));
            // A null input stream returns false after the file was already opened and, without
            // append, truncated. The input stream is read to its end but never closed here; the
            // caller keeps ownership.
            if ((out != null) && (stream != null)) {
                int size = 0;
                byte[] buffer = new byte[1024];
                // This copies in 1 KB chunks until read returns -1. For example, a 2500-byte input
                // takes three reads: 1024, 1024 and 452 bytes.
                while ((size = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, size);
                }
            } else {
                return false;
            }
            return true;
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "file not found: " + file.getAbsolutePath() + ", " + e.getMessage());
        } catch (IOException e) {
            Log.e(LOG_TAG, "error writing file: " + file.getAbsolutePath() + ", " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "error closing output stream: " + e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * Creates directories within a given parent directory
     * Wrapper around java.io.File
     * @param parent the parent directory
     * @param pathName can be well formed full path name
     * @return True if the directory exists or was created, false otherwise
     */
    public static boolean createDirectories(File parent, String pathName) {
        // Convert combined input into a pathName
        File file = new File(parent, pathName);

        boolean isCreated = false;
        Boolean catchedException = false;

        try {
            // An existing directory counts as success. If a plain file already sits at the path,
            // mkdirs fails and the method returns false.
            if (!(file.exists() && file.isDirectory())) {
                isCreated = file.mkdirs() || file.isDirectory();
            } else {
                isCreated = true;
            }
        } catch (SecurityException exception) {
            // A SecurityException is only logged and reported as false.
            catchedException = true;
        }

        if (catchedException) {
            Log.e(LOG_TAG, "Security exception in FileUtils: via createDirectories()");
        }
        return isCreated;
    }

    /**
     * Returns a String representation of the data contained within the given file
     * @param file The file to read from
     * @return String representation of file data, or null if failed
     */
    public static String readTextFile(File file) {
        byte[] data = readFromFile(file);
        return (data != null) ?  new String(data) : null;
    }

    /**
     * Returns a byte array representation of the data in the passed in file
     * @param file The file to read
     * @return Byte array representation of the data in the given file or null if failed
     */
    public static byte[] readFromFile(File file) {
        BufferedInputStream stream = null;
        byte[] data = null;
        // A missing, empty or null file returns null, not an empty array.
        if (file != null && file.exists() && file.length() > 0) {
            boolean catchedException = false;
            try {
                // The cast limits this to files under 2 GB. A single read call is relied on to
                // fill the buffer, so a short read leaves trailing zero bytes.
                data = new byte[(int) file.length()];
                stream = new BufferedInputStream(new FileInputStream(file));
                stream.read(data);
            } catch (SecurityException exception) {
                catchedException = true;
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "file not found: " + file.getAbsolutePath() + ", " + e.getMessage());
                return null;
            } catch (IOException e) {
                Log.e(LOG_TAG, "error reading file: " + file.getAbsolutePath() + ", " + e.getMessage());
                return null;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "error closing input stream: " + e.getMessage());
                    }
                }
            }

            if (catchedException) {
                Log.e(LOG_TAG, "Security exception in FileUtils: via readFromFile()");
                return null;
            }
        }
        return data;
    }
}
