/*
 * Checked I/O error for segment files whose magic, header or entry header fails validation; the
 * two-argument form keeps the underlying error as its cause.
 */
package com.fennerix.binlog;

import java.io.IOException;

public class CorruptSegmentException extends IOException {
	private static final long serialVersionUID = -4570357325124403676L;

	public CorruptSegmentException(String message) {
		super(message);
	}

	public CorruptSegmentException(String message, Throwable cause) {
		super(message, cause);
	}

}
