/*
 * Unchecked wrapper DbPro throws around SQLException and other checked failures.
 */
package com.jalrorio.web.lte.db;

public class DbException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DbException(Throwable cause) {
		super(cause);
	}
}
