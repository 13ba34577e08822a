/*
 * Unchecked argument error carrying the rejected entry id in its message and through getId;
 * BinLogSegment.writeEntry throws it when an id is below the last written one.
 */
package com.fennerix.binlog;

public class IllegalIdException extends IllegalArgumentException {
	private static final long serialVersionUID = -3288496214600693104L;

	private final long id;
	public IllegalIdException(final String reason, final long id) {
		super(reason + " (id: " + id + ")");
		this.id = id;
	}

	public long getId() {
		return id;
	}
}
