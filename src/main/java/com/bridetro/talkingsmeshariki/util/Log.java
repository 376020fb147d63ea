/*
 * Static wrappers over android.util.Log. The overloads that take format arguments run the message
 * through format; the overloads that take a Throwable pass the message through unchanged.
 */
package com.bridetro.talkingsmeshariki.util;

import java.util.IllegalFormatException;

/**
 * Logging to android.util.Log. The message is formatted only when arguments are given, so a
 * message with a literal '%' is logged as it is.
 */
public class Log {

	public static void v(String tag, String format, Object... args) {
		android.util.Log.v(tag, format(format, args));
	}

	public static void d(String tag, String format, Object... args) {
		android.util.Log.d(tag, format(format, args));
	}

	public static void i(String tag, String format, Object... args) {
		android.util.Log.i(tag, format(format, args));
	}

	public static void w(String tag, String format, Object... args) {
		android.util.Log.w(tag, format(format, args));
	}

	public static void e(String tag, String format, Object... args) {
		android.util.Log.e(tag, format(format, args));
	}

	/**
	 * A call with a single Throwable after the message resolves to this overload, not the varargs
	 * one, because Java prefers non-varargs overloads.
	 */
	public static void v(String tag, String message, Throwable tr) {
		android.util.Log.v(tag, message, tr);
	}

	public static void d(String tag, String message, Throwable tr) {
		android.util.Log.d(tag, message, tr);
	}

	public static void i(String tag, String message, Throwable tr) {
		android.util.Log.i(tag, message, tr);
	}

	public static void w(String tag, String message, Throwable tr) {
		android.util.Log.w(tag, message, tr);
	}

	public static void e(String tag, String message, Throwable tr) {
		android.util.Log.e(tag, message, tr);
	}

	private static String format(String format, Object... args) {
		// A null format is logged as "null". With no arguments the text is left untouched, so
		// "100%" is logged as it is.
		if (format == null || args == null || args.length == 0) {
			return String.valueOf(format);
		}
		try {
			return String.format(format, args);
		} catch (IllegalFormatException e) {
			// A format that doesn't fit its arguments logs the raw format text and drops the
			// arguments instead of throwing.
			return format;
		}
	}
}
