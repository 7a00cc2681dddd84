/*
 * Routes tagged log messages through an array of Logger back ends, which here holds only a Logcat
 * writer, and filters them by a numeric level. debugLevel starts from PackConfig.debugLevel when
 * the class loads, and PackConfig.init overwrites it. d needs 1 or below, i needs 3 or below and
 * the exception form of w needs 5 or below, while e and the string forms of w always log. Most
 * entry points catch logging failures and print them, so a broken logger does not throw into the
 * caller.
 */
package com.galvolin.utils;

import android.util.Log;

public class Debug implements NotProguard {

    /**
     * Adding another Logger here makes every call fan out to it as well, in array order.
     */
    private static final Logger[] loggers = new Logger[]{new LogcatLogger()};
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_WARNING = 5;
    public static final int LEVEL_ERROR = 7;
    /**
     * Lower values let more through: with 3, d calls are dropped while i, w and e still print.
     */
    public static int debugLevel = PackConfig.debugLevel;

    public static void d(String message) {
        d(null, message);
    }

    public static void d(String tag, String message) {
        try {
            if (debugLevel <= LEVEL_DEBUG) {
                for (Debug.Logger logger : loggers) {
                    logger.debug(makeTag(tag), message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void e(Exception e) {
        e(null, e);
    }

    public static void e(String message) {
        e(null, message);
    }

    public static void e(String tag, Exception e) {
        try {
            for (Debug.Logger logger : loggers) {
                logger.logThrowable(makeTag(tag), e);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void e(String tag, String message) {
        try {
            for (Debug.Logger logger : loggers) {
                logger.error(makeTag(tag), message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void i(String message) {
        i(null, message);
    }

    public static void i(String tag, String message) {
        try {
            if (debugLevel <= LEVEL_INFO) {
                for (Debug.Logger logger : loggers) {
                    logger.info(makeTag(tag), message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tags always start with the fixed prefix, and a non-blank tag is appended after a dash, so
     * tag "APM" gives the prefix plus "-APM". Null or whitespace-only tags give the bare prefix.
     */
    private static String makeTag(String tag) {
        String fullTag = "SampleStudioSDK";
        if (tag != null && !tag.trim().equals("")) {
            fullTag += '-' + tag;
        }
        return fullTag;
    }

    public static void w(Exception e) {
        try {
            // Passing null alongside an Exception argument selects the Exception overload, so the
            // warning-level check still applies.
            w(null, e);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void w(String message) {
        w(null, message);
    }

    /**
     * Only this overload checks LEVEL_WARNING. It builds the cause text and the full stack trace,
     * then hands off to the string overload, which logs without a level check.
     */
    public static void w(String tag, Exception e) {
        if (debugLevel <= LEVEL_WARNING) {
            String message = "Null Exception";
            if (e != null) {
                message =
                        "Cause:" +
                                (e.getCause() == null ? "Unknown Cause" : e.getCause().getLocalizedMessage()) +
                                "\r\nStackInfo:" +
                                Log.getStackTraceString(e)
                ;
            }
            w(tag, message);
        }
    }

    public static void w(String tag, String message) {
        try {
            for (Debug.Logger logger : loggers) {
                logger.warn(makeTag(tag), message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class LogcatLogger implements Logger {
        @Override
        public void logThrowable(String tag, Exception e) {
            // A null exception still yields an error line reading "Null Exception" instead of
            // failing; the cause falls back to "Unknown Cause" when absent.
            String message = "Null Exception";
            if (e != null) {
                message =
                        "Cause:" +
                                (e.getCause() == null ? "Unknown Cause" : e.getCause().getLocalizedMessage()) +
                                "\r\nStackInfo:" +
                                Log.getStackTraceString(e)
                ;
            }
            error(tag, message);
        }

        @Override
        public void info(String tag, String message) {
            Log.i(tag, message);
        }

        @Override
        public void error(String tag, String message) {
            Log.e(tag, message);
        }

        @Override
        public void warn(String tag, String message) {
            Log.w(tag, message);
        }

        @Override
        public void debug(String tag, String message) {
            Log.d(tag, message);
        }
    }

    public interface Logger {
        void logThrowable(String tag, Exception e);

        void info(String tag, String message);

        void error(String tag, String message);

        void warn(String tag, String message);

        void debug(String tag, String message);
    }
}
