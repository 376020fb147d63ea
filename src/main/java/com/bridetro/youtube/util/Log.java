/*
 * Each method hands its arguments unchanged to the method of the same name and parameters on
 * com.bridetro.talkingsmeshariki.util.Log, so YouTube code and app code log through one place.
 */
package com.bridetro.youtube.util;

/**
 * The YouTube library's logging: the same calls as the app's Log.
 */
public class Log {

	/**
	 * The varargs array is passed on as it is, so the target receives the same arguments.
	 */
	public static void v(String tag, String format, Object... args) {
		com.bridetro.talkingsmeshariki.util.Log.v(tag, format, args);
	}

	public static void d(String tag, String format, Object... args) {
		com.bridetro.talkingsmeshariki.util.Log.d(tag, format, args);
	}

	public static void i(String tag, String format, Object... args) {
		com.bridetro.talkingsmeshariki.util.Log.i(tag, format, args);
	}

	public static void w(String tag, String format, Object... args) {
		com.bridetro.talkingsmeshariki.util.Log.w(tag, format, args);
	}

	public static void e(String tag, String format, Object... args) {
		com.bridetro.talkingsmeshariki.util.Log.e(tag, format, args);
	}

	/**
	 * A call whose only argument after the message is a Throwable picks these overloads over the
	 * varargs ones, because Java resolves fixed-arity overloads first.
	 */
	public static void v(String tag, String message, Throwable tr) {
		com.bridetro.talkingsmeshariki.util.Log.v(tag, message, tr);
	}

	public static void d(String tag, String message, Throwable tr) {
		com.bridetro.talkingsmeshariki.util.Log.d(tag, message, tr);
	}

	public static void i(String tag, String message, Throwable tr) {
		com.bridetro.talkingsmeshariki.util.Log.i(tag, message, tr);
	}

	public static void w(String tag, String message, Throwable tr) {
		com.bridetro.talkingsmeshariki.util.Log.w(tag, message, tr);
	}

	public static void e(String tag, String message, Throwable tr) {
		com.bridetro.talkingsmeshariki.util.Log.e(tag, message, tr);
	}
}
