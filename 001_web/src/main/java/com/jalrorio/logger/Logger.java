/*
 * Wraps java.util.logging: each getLogger call makes a new instance holding the JUL logger of that
 * name, or of the class's full name, and info, debug and error log at INFO, FINE and SEVERE.
 */
package com.jalrorio.logger;

import java.util.logging.Level;

/**
 * The project's logger: hands each record on to java.util.logging under the same name.
 */
public class Logger {
	private java.util.logging.Logger logger = null;

	private Logger(String name) {
		this.logger = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getName());
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void debug(String msg) {
		// FINE is below JUL's default INFO level, so debug output is dropped unless the logging
		// configuration lowers it.
		logger.fine(msg);
	}

	public void error(String msg) {
		logger.severe(msg);
	}

	public void error(String msg, Throwable e) {
		logger.log(Level.SEVERE, msg, e);
	}
}
