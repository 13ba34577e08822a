/*
 * Checked I/O error whose message names a closed log.
 */
package com.fennerix.binlog;

import java.io.IOException;

public class ClosedLogException extends IOException {
	private static final long serialVersionUID = 181063085435568476L;
	public ClosedLogException(final String logName) {
		super("Log is closed: " + logName);
	}
}
