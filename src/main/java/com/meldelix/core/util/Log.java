package com.meldelix.core.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log is a wrapper around Android logging.
 */
public class Log {
    private static boolean DEBUG_MODE = true;
    private static final String CONSOLE_FILE = "zlog.log";
    /**
     * A log file whose last write is older than 86,400,000 ms (one day), or which is larger than
     * 65,536 bytes, is overwritten on the next write instead of appended to.
     */
    private static final long RECYCLE_INTERVAL = 24 * 60 * 60 * 1000; // 24 * 1 hour in milliseconds
    private static final long MAX_LOG_SIZE = 64 * 1024; // 64 k
    private static final String FORMATTED_TAG = "%50s";

    private static Context CONTEXT;

    /**
     * A Singleton responsible for writing log output to a file on a background thread.
     */
    private enum Logging {
        INSTANCE;

        private static String LOG_THREAD_NAME = "ZLogHandler";
        private static String LOG_TAG = "Logging";

        private HandlerThread mBackgroundThread = null;
        private Handler mBackgroundHandler = null;
        private SimpleDateFormat mDateFormat;
        private File mConsoleFile;

        /**
         * This runs on the handler thread. The file handle is created lazily against the cache
         * directory of the first context it receives.
         */
        private synchronized boolean fileIsStale(Context context, String dataFile) {
            boolean isOverLimit = false;
            if (mConsoleFile == null) {
                mConsoleFile = new File(context.getCacheDir(), dataFile);
            }
            if (mConsoleFile.exists()) {
                if (System.currentTimeMillis() - mConsoleFile.lastModified() > RECYCLE_INTERVAL
                        || mConsoleFile.length() > MAX_LOG_SIZE) {
                    isOverLimit = true;
                }
            }

            return isOverLimit;
        }

        /**
         * SimpleDateFormat is not thread-safe, so access to the shared instance is synchronized.
         */
        private synchronized String formatDate(Date date) {
            if (mDateFormat == null) {
                mDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
            }
            return mDateFormat.format(date);
        }

        /**
         * Log the specify line to storage if it can access context.
         * @param level The logging level, e.g. "i", "w" or "wtf".
         * @param tag The tag of the log line.
         * @param item The message being logged.
         */
        public void log(String level, String tag, String item) {
            // Until init supplies a context, nothing is written to the file. Messages still reach
            // the Android log if DEBUG_MODE is set.
            if (CONTEXT == null) {
                return;
            }

            // The worker thread is created lazily and without locking, so concurrent first calls
            // could start more than one thread.
            if (mBackgroundHandler == null && mBackgroundThread == null) {
                try {
                    mBackgroundThread = new HandlerThread(LOG_THREAD_NAME);
                    mBackgroundThread.start();
                    mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
                } catch (IllegalThreadStateException exception) {
                    android.util.Log.e(LOG_TAG, exception.getMessage());
                }
            }

            // Messages raised while writing the file on the worker thread go only to the Android
            // log, so a failing write does not queue another write.
            if (mBackgroundHandler != null && Thread.currentThread() != mBackgroundThread) {
                // Pad single-letter levels so the columns line up
                if (level.length() == 1) {
                    // "i" becomes "i  ", the same width as "wtf", so the file's columns line up.
                    level += "  ";
                }
                final String levelTag = level.toUpperCase();
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        StringBuilder dataLine = new StringBuilder();
                        dataLine.append(levelTag);
                        dataLine.append(" ");
                        dataLine.append(formatDate(new Date()));
                        // The tag is right-aligned in a 50-character field.
                        dataLine.append("\t").append(String.format(FORMATTED_TAG, tag));
                        dataLine.append("\t").append(item);
                        dataLine.append("\n");
                        // Appending is turned off when the file is stale, which starts a fresh
                        // file with this line.
                        FileUtils.saveTextFile(CONTEXT.getCacheDir(), CONSOLE_FILE, dataLine.toString(), !fileIsStale(CONTEXT, CONSOLE_FILE));
                    }
                });
            }
        }
    }

    /**
     * Must be called prior to using the class.
     *
     * @param context Context used to find files and access resources.
     * @param enable  Whether messages are also sent to the Android log.
     */
    public static void init(Context context, boolean enable) {
        // DEBUG_MODE defaults to true, so messages go to the Android log even before init is
        // called.
        CONTEXT = context;
        DEBUG_MODE = enable;
    }

    /**
     * Returns the path of the log file in the application cache,
     * or null if no context was set.
     */
    public static String pathToFile() {
        if (CONTEXT != null) {
            return CONTEXT.getCacheDir().getAbsolutePath() + "/" + CONSOLE_FILE;
        }
        return null;
    }

    /**
     * Send an INFO log message.
     */
    public static void i(String tag, String msg) {
        if (DEBUG_MODE) {
            android.util.Log.i(tag, msg);
        }
        Logging.INSTANCE.log("i", tag, msg);
    }

    /**
     * Send an INFO log message.
     */
    public static void i(String tag, String msg, Throwable tr) {
        if (DEBUG_MODE) {
            android.util.Log.i(tag, msg, tr);
        }
        Logging.INSTANCE.log("i", tag, msg + ", " + tr);
    }

    /**
     * Send an WARN log message.
     */
    public static void w(String tag, String msg) {
        if (DEBUG_MODE) {
            android.util.Log.w(tag, msg);
        }
        Logging.INSTANCE.log("w", tag, msg);
    }

    /**
     * Send an WARN  log message.
     */
    public static void w(String tag, Throwable tr) {
        if (DEBUG_MODE) {
            android.util.Log.w(tag, tr);
        }
        Logging.INSTANCE.log("w", tag, tr.toString());
    }

    /**
     * Send an WARN  log message.
     */
    public static void w(String tag, String msg, Throwable tr) {
        if (DEBUG_MODE) {
            android.util.Log.w(tag, msg, tr);
        }
        Logging.INSTANCE.log("w", tag, msg + ", " + tr);
    }

    /**
     * Send an DEBUG  log message.
     */
    public static void d(String tag, String msg) {
        if (DEBUG_MODE) {
            android.util.Log.d(tag, msg);
        }
        Logging.INSTANCE.log("d", tag, msg);
    }

    /**
     * Send an DEBUG log message.
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (DEBUG_MODE) {
            android.util.Log.d(tag, msg, tr);
        }
        Logging.INSTANCE.log("d", tag, msg + ", " + tr);
    }

    /**
     * Send an ERROR  log message.
     */
    public static void e(String tag, String msg) {
        if (DEBUG_MODE) {
            android.util.Log.e(tag, msg);
        }
        Logging.INSTANCE.log("e", tag, msg);
    }

    /**
     * Send an ERROR  log message.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (DEBUG_MODE) {
            android.util.Log.e(tag, msg, tr);
        }
        Logging.INSTANCE.log("e", tag, msg + ", " + tr);
    }

    /**
     * Send an VERBOSE  log message.
     */
    public static void v(String tag, String msg) {
        if (DEBUG_MODE) {
            android.util.Log.v(tag, msg);
        }
        Logging.INSTANCE.log("v", tag, msg);
    }

    /**
     * Send an VERBOSE  log message.
     */
    public static void v(String tag, String msg, Throwable tr) {
        if (DEBUG_MODE) {
            android.util.Log.v(tag, msg, tr);
        }
        Logging.INSTANCE.log("v", tag, msg + ", " + tr);
    }

    /**
     * Send an WTF  log message.
     */
    public static void wtf(String tag, String msg, Throwable tr) {
        // Log.wtf does not exist before Froyo, so on those devices the message is logged at error
        // level instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            e(tag, msg, tr);
        } else {
            if (DEBUG_MODE) {
                android.util.Log.wtf(tag, msg, tr);
            }
            Logging.INSTANCE.log("wtf", tag, msg + ", " + tr);
        }
    }

    /**
     * Send an WTF  log message.
     */
    public static void wtf(String tag, String msg) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            e(tag, msg);
        } else {
            if (DEBUG_MODE) {
                android.util.Log.wtf(tag, msg);
            }
            Logging.INSTANCE.log("wtf", tag, msg);
        }
    }

    /**
     * Send an WTF  log message.
     */
    public static void wtf(String tag, Throwable tr) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            e(tag, tr.getMessage(), tr);
        } else {
            if (DEBUG_MODE) {
                android.util.Log.wtf(tag, tr);
            }
            Logging.INSTANCE.log("wtf", tag, tr.toString());
        }
    }
}
