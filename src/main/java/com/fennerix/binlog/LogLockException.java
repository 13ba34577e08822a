/*
 * Checked I/O error carrying a message and, optionally, a cause.
 */
package com.fennerix.binlog;

import java.io.IOException;

public class LogLockException extends IOException {
	private static final long serialVersionUID = 181063085435568476L;
	public LogLockException(final String message) {
		super(message);
	}
	public LogLockException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
