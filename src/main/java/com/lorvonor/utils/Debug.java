/*
 * Static logging front end. Each d, i, w or e call turns the caller's tag into a prefixed tag
 * through makeTag and passes the message to every Logger in loggers, which here holds one
 * ConsoleLogger writing to Android Log. The exception overloads pack the cause's message and the
 * full stack trace into one text. The debug flag is only stored and returned by setDebug and
 * isDebug; none of the logging methods shown read it.
 */
package com.lorvonor.utils;

import android.util.Log;

public class Debug implements NotProguard {
    /**
     * Each logging call loops over this array, so a Logger added here would receive every message.
     */
    private static Logger loggers[] = { new ConsoleLogger(), };
    public static boolean debug=false;

    private static class ConsoleLogger implements Logger {
        @Override
        public void warn(String tag, String content) {
            Log.w(tag, content);
        }

        @Override
        public void info(String tag, String content) {
            Log.i(tag, content);
        }

        @Override
        public void error(String tag, String content) {
            Log.e(tag, content);
        }

        @Override
        public void debug(String tag, String content) {
            Log.d(tag, content);
        }

        @Override
        public void exception(String tag, Exception exception) {
            if (null != exception) {
                // The text comes from the cause, not the exception itself: a RuntimeException
                // wrapping an IOException("x") gives "Cause:x", and one with no cause gives
                // "Unknown Cause".
                String msg = exception.getCause() == null ? "Unknown Cause" : exception.getCause().getLocalizedMessage();
                // getStackTraceString includes the chained causes, so the whole trace follows the
                // cause line.
                String stackInfo = Log.getStackTraceString(exception);
                error(tag, "Cause:" + msg + "\r\nStackInfo:" + stackInfo);
            } else {
                error(tag, "Null Exception");
            }
        }
    }

    public static void d(String content) {
        d(null, content);
    }

    public static void d(String tag, String content) {
        for (Logger logger : loggers) {
            logger.debug(makeTag(tag), content);
        }
    }

    public static void e(String content) {
        e(null, content);
    }

    public static void e(String tag, String content) {
        for (Logger logger : loggers) {
            logger.error(makeTag(tag), content);
        }
    }

    /**
     * e(Exception) goes through Logger.exception and is written at error level, while w(Exception)
     * formats the same text itself and writes at warn level.
     */
    public static void e(Exception exception) {
        e(null, exception);
    }

    public static void e(String tag, Exception exception) {
        for (Logger logger : loggers) {
            logger.exception(makeTag(tag), exception);
        }
    }

    public static void i(String content) {
        i(null, content);
    }

    public static void i(String tag, String content) {
        for (Logger logger : loggers) {
            logger.info(makeTag(tag), content);
        }
    }

    public static boolean isDebug() {
        return debug;
    }

    private static String makeTag(String tag) {
        // A null, empty or blank tag gives the bare fixed prefix; any other tag is appended after
        // a dash, so "CheckRequest" becomes the prefix plus "-CheckRequest".
        if (null == tag || tag.trim().equals("")) {
            tag = "TivicloudSDK";
        } else {
            tag = "TivicloudSDK-" + tag;
        }
        return tag;
    }

    public static void setDebug(boolean debugstate) {
        debug = debugstate;
    }

    public static void w(Exception exception) {
        w(null, exception);
    }

    public static void w(String content) {
        w(null, content);
    }

    public static void w(String tag, Exception exception) {
        if (null != exception) {
            String msg = exception.getCause() == null ? "Unknown Cause" : exception.getCause().getLocalizedMessage();
            String stackInfo = Log.getStackTraceString(exception);
            w(tag, "Cause:" + msg + "\r\nStackInfo:" + stackInfo);
        } else {
            w(tag, "Null Exception");
        }
    }

    public static void w(String tag, String content) {
        for (Logger logger : loggers) {
            logger.warn(makeTag(tag), content);
        }
    }

    /**
     * Implementations receive the tag after makeTag has already added the prefix.
     */
    public interface Logger {
        void warn(String tag, String content);
        void info(String tag, String content);
        void error(String tag, String content);
        void debug(String tag, String content);
        void exception(String tag, Exception exception);
    }

}
