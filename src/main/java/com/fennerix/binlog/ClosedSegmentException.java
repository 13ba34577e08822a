/*
 * Checked I/O error for BinLogSegment operations called after close, with the segment's file path
 * in the message.
 */
package com.fennerix.binlog;

import java.io.IOException;

public class ClosedSegmentException extends IOException {
	private static final long serialVersionUID = 181063085435568476L;
	public ClosedSegmentException(final BinLogSegment segment) {
		super("Segment is closed: " + segment.getFile());
	}
}
