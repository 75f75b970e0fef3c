/*
 * Formats a log line from the calling class, method and source line, the message and a timestamp,
 * and sends it to Android's log only for the Error type. Every overload converts its value to text
 * and forwards to write(String, int, int) with a stack offset of 2, which points at the method
 * that called the overload.
 */
package com.galrevan.android.framework.utility;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    public final static int Verbose = 0;
    public final static int Debug = 1;
    public final static int Info = 2;
    public final static int Warning = 3;
    public final static int Error = 4;

    /**
     * Offset 2 skips write(String, int, int) at index 0 and the overload at index 1 of the
     * captured stack trace.
     */
    public final static int DEFAULT_STACK = 2;
    public final static int DEFAULT_TYPE = 1;
    /**
     * DEFAULT_TYPE and DEFAULT_LEVEL are both 1, which is Debug, so calls that use the defaults
     * build a line that is never logged.
     */
    public final static int DEFAULT_LEVEL = 1;
    public final static String TAG_NAME = "PHONII";
    public final static String SEPARATOR = " | ";

    public static void write(String message) {
        write(message, DEFAULT_TYPE, DEFAULT_STACK);
    }

    public static void write(String message, int type) {
        write(message, type, DEFAULT_STACK);
    }

    public static void write(int message) {
        String msg = Integer.toString(message);
        write(msg, DEFAULT_LEVEL, DEFAULT_STACK);
    }

    public static void write(float message) {
        String msg = Float.toString(message);
        write(msg, DEFAULT_LEVEL, DEFAULT_STACK);
    }

    public static void write(double message) {
        String msg = Double.toString(message);
        write(msg, DEFAULT_LEVEL, DEFAULT_STACK);
    }

    public static void write(int message, int type) {
        String msg = Integer.toString(message);
        write(msg, type, DEFAULT_STACK);
    }

    public static void write(float message, int type) {
        String msg = Float.toString(message);
        write(msg, type, DEFAULT_STACK);
    }

    public static void write(double message, int type) {
        String msg = Double.toString(message);
        write(msg, type, DEFAULT_STACK);
    }

    /**
     * Workhorse method.
     *
     * @param msg
     *            string to console out.
     * @param type
     *            type of logging
     * @param stack
     *            offset in StackTrace array
     */
    public static void write(String msg, int type, int stack) {

        if (type < Debug) {
            // Verbose messages are dropped.
            return;
        }

        StringBuffer buf = new StringBuffer();
        // A new Throwable captures the current call stack, with this method as element 0.
        StackTraceElement[] tb = new Throwable().getStackTrace();

        int total = tb.length - 1;
        // An offset past the last trace element is reported instead of indexing out of bounds.
        if (total < stack) {
            Log.e(TAG_NAME, "Out of range");
            return;
        }

        StackTraceElement stk = tb[stack];
        buf.append(stk.getClassName());
        buf.append(SEPARATOR);
        buf.append(stk.getMethodName());
        buf.append(SEPARATOR);
        buf.append("line : ");
        buf.append(stk.getLineNumber());
        buf.append(SEPARATOR);
        buf.append(msg);
        // hh is the 12-hour clock, and the pattern has no AM/PM marker.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
        String dtStr = fmt.format(new Date());

        buf.append(SEPARATOR);
        buf.append(dtStr);
        String str = buf.toString();

        // Only errors are sent to the log.
        switch (type) {
            case Verbose:
            case Debug:
            case Info:
            case Warning:
                str = buf.toString();
                break;
            case Error:
                str = buf.toString();
                Log.e(TAG_NAME, str);
                break;
            // Types above Error pass the check at the top and end here without output.
            default:

        }
    }
}
