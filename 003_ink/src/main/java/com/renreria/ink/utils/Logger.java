package com.renreria.ink.utils;

import com.renreria.ink.Log;

/**
 * Per-class logger of the Android parts. Messages go to the core's {@link Log} handler, tagged with
 * the class name, and obey its log level.
 */
public class Logger {

	private final String tag;
	private final boolean enabled;

	/**
	 * A logger that is off.
	 */
	public Logger(Class<?> clazz) {
		this(clazz, false);
	}

	/**
	 * @param enabled whether this logger writes anything.
	 */
	public Logger(Class<?> clazz, boolean enabled) {
		this.tag = clazz.getSimpleName();
		this.enabled = enabled;
	}

	public void e(String message) {
		if (enabled && Log.INSTANCE.getLogLevel() <= Log.LOG_LEVEL_ERROR) {
			Log.INSTANCE.getLogHandler().invoke("[" + tag + "][ERROR]: " + message);
		}
	}
}
