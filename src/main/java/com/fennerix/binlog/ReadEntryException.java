/*
 * Unchecked wrapper that lets the segment entry iterator pass an IOException out of next().
 */
package com.fennerix.binlog;

public class ReadEntryException extends RuntimeException {
	private static final long serialVersionUID = -4177561806832803049L;

	public ReadEntryException(String message, Throwable cause) {
		super (message, cause);
	}

}
