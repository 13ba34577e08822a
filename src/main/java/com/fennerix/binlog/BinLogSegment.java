/*
 * Stores an ordered run of id-tagged byte entries in one file: a four-byte magic number at offset
 * 0, a 32-byte segment header at offset 4, then entries, each an 8-byte id, a 4-byte length and
 * the data. Writes and head removals change an in-memory write header under a lock, while readers
 * see only the read header. commit writes the write header to disk, forces the channel and then
 * makes it the read header, so entries appended since the last commit stay hidden from entries()
 * and the readable getters. markDeleted creates a sibling marker file, and close then removes both
 * files.
 */
package com.fennerix.binlog;

import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.CREATE_NEW;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.WRITE;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BinLogSegment {

	/**
	 * Written as the first four bytes of a new file and compared on open; a mismatch makes the
	 * constructor fail.
	 */
	final static int FILE_MAGIC = 0xfeeddead;

	/**
	 * Each entry starts with an 8-byte id and a 4-byte data length, 12 bytes in all.
	 */
	final static int ENTRY_HEADER_SIZE = Long.BYTES + Integer.BYTES;

	/**
	 * Appended to the segment file name to form the marker file, e.g. seg1 gives seg1.deleted.
	 */
	final static String DELETED_SUFFIX = ".deleted";

	private final static Logger log = Logger.getLogger(BinLogSegment.class.getName());

	private final Path file;
	/**
	 * Used for positional reads and for writes, and closed once by close.
	 */
	private FileChannel fc;
	private boolean closed = false;
	private boolean markedDeleted = false;
	/**
	 * Header as of the last commit; entries() and the readable getters use only this, so
	 * uncommitted writes stay hidden.
	 */
	private SegmentHeader readHeader;
	/**
	 * Header including uncommitted writes and head removals; replaced by a new immutable instance
	 * under writeLock on each change.
	 */
	private SegmentHeader writeHeader;
	private final Object writeLock = new Object();
	/**
	 * Scratch buffers reused on each call, touched only by the constructor or while holding
	 * writeLock.
	 */
	private ByteBuffer writeHeaderBuff = ByteBuffer.allocate(SegmentHeader.SIZE);
	private ByteBuffer writeEntryHeaderBuff = ByteBuffer.allocate(ENTRY_HEADER_SIZE);

	/**
	 * With create true, makes a new file (failing if it exists) holding the magic and an empty
	 * header whose nextPos is 4 + 32 = 36; otherwise opens an existing file and validates its
	 * magic and header. Both header fields start as the same object, so a new segment is not
	 * dirty.
	 */
	public BinLogSegment(final Path file, final boolean create) throws IOException {
		this.file = file;

		try {
			if (create) {
				fc = FileChannel.open(file, CREATE_NEW, READ, WRITE);

				writeMagic();
				// first entry is written right after the magic and the segment header
				final SegmentHeader header = new SegmentHeader(Integer.BYTES + SegmentHeader.SIZE);
				writeHeader(header);
				writeHeader = readHeader = header;
			}
			else {
				fc = FileChannel.open(file, READ, WRITE);

				readAndCheckMagic();
				final SegmentHeader header = readHeader();
				try {
					checkHeader(header);
				} catch (CorruptSegmentException e) {
					// Rewrapped so the message names the file, which checkHeader's messages do
					// not.
					throw new CorruptSegmentException("Corrupt segment header in: " + file, e);
				}
				writeHeader = readHeader = header;
			}
		} catch (IOException e) {
			// On failure the channel is closed. A file this call created is removed, so a retry
			// with CREATE_NEW does not hit an existing file; a file that already existed stays.
			if (fc != null) {
				fc.close();
			}
			// fc is non-null only if the open succeeded, and with CREATE_NEW that means this call
			// made the file.
			if (create && fc != null && Files.isRegularFile(file)) {
				Files.delete(file);
			}
			throw e;
		}
	}

	/**
	 * The flag is set before the channel closes, so a second call, e.g. from finalize, returns at
	 * once. A failed delete of a marked segment is logged rather than thrown.
	 */
	public void close() throws IOException {
		if (closed) {
			return;
		}

		closed = true;
		fc.close();

		if (markedDeleted) {
			try {
				delete(file);
			}
			catch (IOException e) {
				log.log(Level.SEVERE, "Failed to delete finalized segment marked for deletion: " + file, e);
			}
		}
	}

	/**
	 * The next write offset, which is also the number of bytes in use, including magic and header;
	 * 36 for an empty new segment.
	 */
	public int getWrittenSize() {
		return writeHeader.nextPos;
	}

	public int readableCount() {
		return readHeader.entryCount;
	}

	public long firstReadableEntryId() {
		return readHeader.firstId;
	}

	public long lastReadableEntryId() {
		return readHeader.lastId;
	}

	public int writtenCount() {
		return writeHeader.entryCount;
	}

	public long firstWrittenEntryId() {
		return writeHeader.firstId;
	}

	public long lastWrittenEntryId() {
		return writeHeader.lastId;
	}

	/**
	 * The iterator keeps the header snapshot taken here, so a later commit does not change its
	 * range.
	 */
	public Iterator<Map.Entry<Long, byte[]>> entries() throws IOException {
		if (closed) {
			throw new ClosedSegmentException(this);
		}

		// An empty header has firstPos and lastPos both 0, so without this check the iterator
		// would read an entry at offset 0, over the magic.
		if (readHeader.entryCount == 0) {
			return Collections.emptyIterator();
		}

		return new EntryIterator(readHeader);
	}

	class EntryIterator implements Iterator<Map.Entry<Long, byte[]>> {
		final SegmentHeader header;
		int pos;
		final ByteBuffer headerBuff = ByteBuffer.allocate(ENTRY_HEADER_SIZE);

		public EntryIterator(SegmentHeader header) {
			this.header = header;
			pos = header.firstPos;
		}

		@Override
		public boolean hasNext() {
			// lastPos is the start offset of the last entry, so the test is <= rather than <.
			return pos <= header.lastPos;
		}

		@Override
		public Map.Entry<Long, byte[]> next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}

			Map.Entry<Long, byte[]> entry;
			try {
				entry = readEntry(headerBuff, pos);
			} catch (IOException e) {
				throw new ReadEntryException("Failed to read entry at pos: " + pos + " (" + header + ")", e);
			}
			// Steps to the next entry header: an entry at 36 with 100 data bytes puts the next one
			// at 36 + 12 + 100 = 148.
			pos += ENTRY_HEADER_SIZE + entry.getValue().length;
			return entry;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Reads the 12-byte header at pos, then that many data bytes right after it, using
		 * positional reads that leave the channel position alone.
		 */
		private Map.Entry<Long, byte[]> readEntry(ByteBuffer headerBuff, int pos) throws IOException {
			final Map.Entry<Long, Integer> header = readEntryHeader(headerBuff, pos);
			final byte[] data = new byte[header.getValue()];
			final ByteBuffer bb = ByteBuffer.wrap(data);
			fc.read(bb, pos + ENTRY_HEADER_SIZE);
			return new AbstractMap.SimpleImmutableEntry<>(header.getKey(), data);
		}
	}

	/**
	 * Appends one entry at writeHeader.nextPos, made of the bytes between data's position and
	 * limit, and advances the write header; readers see it only after commit.
	 */
	public void writeEntry(final long id, final ByteBuffer data) throws IllegalIdException, IOException {
		if (closed) {
			throw new ClosedSegmentException(this);
		}

		synchronized (writeLock) {
			// Equal ids pass, so duplicates are allowed; a new segment's lastId is -1, so any
			// non-negative id passes.
			if (id < writeHeader.lastId) {
				throw new IllegalIdException("Id can not be less than written id: " + writeHeader.lastId, id);
			}

			final int pos = writeHeader.nextPos;
			final int length = data.remaining();

			// write the entry header
			writeEntryHeaderBuff.clear();
			writeEntryHeaderBuff.putLong(id);
			writeEntryHeaderBuff.putInt(length);
			writeEntryHeaderBuff.flip();

			fc.position(pos);
			// The gathering write sends the entry header and the data as one call starting at pos.
			fc.write(new ByteBuffer[] { writeEntryHeaderBuff, data });
			// pos becomes lastPos and the entry's end becomes nextPos, e.g. pos 36 with 20 data
			// bytes gives nextPos 68.
			writeHeader = writeHeader.addEntry(id, pos, pos + ENTRY_HEADER_SIZE + length);
		}
	}

	/**
	 * Walks entry headers from firstPos and counts leading entries whose id is at most id; only
	 * the write header's firstId, firstPos and entryCount change, and the entry bytes stay in the
	 * file.
	 */
	public int removeHead(long id) throws IOException {
		if (closed) {
			throw new ClosedSegmentException(this);
		}

		ByteBuffer headerBuff = ByteBuffer.allocate(ENTRY_HEADER_SIZE);

		int removed = 0;

		synchronized (writeLock) {
			Map.Entry<Long, Integer> header;
			// header is assigned in the body before the update clause reads its length.
			for (int pos = writeHeader.firstPos; pos <= writeHeader.lastPos; pos += ENTRY_HEADER_SIZE + header.getValue()) {

				header = readEntryHeader(headerBuff, pos);
				if (header.getKey() > id) {
					// E.g. ids 5, 6, 9 with id 6: two entries are counted and entry 9 becomes
					// first, with entryCount reduced by 2.
					writeHeader = writeHeader.setNewFirst(header.getKey(), pos, removed);
					break;
				}
				removed++;
			}
			return removed;
		}
	}

	/**
	 * Reference comparison: each write or head removal replaces writeHeader with a new object, and
	 * commit makes both fields the same object again.
	 */
	public boolean isDirty() {
		return readHeader != writeHeader;
	}

	/**
	 * Writes the header, then forces file content (not metadata) to the device, and only then lets
	 * readers see the new header.
	 */
	public void commit() throws IOException {
		if (closed) {
			throw new ClosedSegmentException(this);
		}

		synchronized (writeLock) {
			if (readHeader != writeHeader) {
				writeHeader(writeHeader);
				fc.force(false);
				readHeader = writeHeader;
			}
		}
	}

	public Path getFile() {
		return file;
	}

	/**
	 * Creates or reuses the marker file and sets the flag so close deletes both files;
	 * isMarkedDeleted can then detect the state from the path alone.
	 */
	public void markDeleted() throws IOException {
		Files.newByteChannel(deletedMarkerFile(file), CREATE, WRITE).close();
		markedDeleted = true;
	}

	/**
	 * Each file is removed only if present, so a call after a partial earlier delete still
	 * succeeds.
	 */
	public static void delete(Path segmentFile) throws IOException {
		if (Files.isRegularFile(segmentFile)) {
			Files.delete(segmentFile);
		}

		final Path deletedMarkerFile = deletedMarkerFile(segmentFile);
		if (Files.isRegularFile(deletedMarkerFile)) {
			Files.delete(deletedMarkerFile);
		}
	}

	public static boolean isMarkedDeleted(Path segmentFile) {
		return Files.isRegularFile(deletedMarkerFile(segmentFile));
	}

	@Override
	public String toString() {
		String str = "";
		if (closed) {
			str += " closed";
		}
		if (markedDeleted) {
			str += " markedDeleted";
		}
		return getClass().getSimpleName() + "[" + file + str + "]";
	}

	/**
	 * segmentFile must have a parent component, since getParent returns null for a bare file name.
	 */
	private static Path deletedMarkerFile(final Path segmentFile) {
		return segmentFile.getParent().resolve(segmentFile.getFileName().toString() + DELETED_SUFFIX);
	}

	/**
	 * Closes the segment if its owner did not, which also carries out a pending marked deletion.
	 */
	@Override
	protected void finalize() {
		try {
			close();
		} catch (IOException e) {
			log.log(Level.WARNING, "Failed to close segment file: " + file, e);
		}
	}

	/**
	 * Reads and checks the 12-byte entry header at pos and returns its id and data length; callers
	 * pass a buffer so one can be reused across entries.
	 */
	private Map.Entry<Long, Integer> readEntryHeader(final ByteBuffer headerBuff, final int pos) throws IOException  {
		if (closed) {
			throw new ClosedSegmentException(this);
		}
		headerBuff.clear();
		final int read = fc.read(headerBuff, pos);
		if (read < ENTRY_HEADER_SIZE) {
			throw new IOException("Not enough bytes read for entry header: " + read);
		}
		headerBuff.flip();
		final long id = headerBuff.getLong();
		if (id < 0) {
			throw new CorruptSegmentException("Invalid entry id: " + id);
		}
		final int len = headerBuff.getInt();
		if (len < 0) {
			throw new CorruptSegmentException("Invalid entry length: " + len);
		}
		return new AbstractMap.SimpleImmutableEntry<>(id, len);
	}

	/**
	 * Field order here must match the read order in readHeader; the header always sits at offset
	 * 4, right after the magic.
	 */
	private void writeHeader(final SegmentHeader header) throws IOException {
		writeHeaderBuff.clear();
		writeHeaderBuff.putLong(header.firstId);
		writeHeaderBuff.putInt(header.firstPos);
		writeHeaderBuff.putLong(header.lastId);
		writeHeaderBuff.putInt(header.lastPos);
		writeHeaderBuff.putInt(header.entryCount);
		writeHeaderBuff.putInt(header.nextPos);
		writeHeaderBuff.flip();
		final int written = fc.write(writeHeaderBuff, Integer.BYTES);
		if (written != SegmentHeader.SIZE) {
			throw new IOException("Could not write full segment header (written:" + written + ", expected:" + SegmentHeader.SIZE + ")");
		}
	}

	private SegmentHeader readHeader() throws IOException {
		final ByteBuffer bb = ByteBuffer.allocate(SegmentHeader.SIZE);
		final int read = fc.read(bb, Integer.BYTES);
		if (read != SegmentHeader.SIZE) {
			throw new IOException("Could not read full segment header (read:" + read + ", expected:" + SegmentHeader.SIZE + ")");
		}
		bb.flip();
		// Arguments evaluate left to right, so the reads consume the buffer in the order
		// writeHeader filled it.
		return new SegmentHeader(bb.getLong(), bb.getInt(), bb.getLong(), bb.getInt(), bb.getInt(), bb.getInt());
	}

	/**
	 * -1 is allowed for ids because an empty header uses it; a new empty header (-1, 0, -1, 0, 0,
	 * 36) passes every test.
	 */
	private void checkHeader(final SegmentHeader header) throws CorruptSegmentException {
		if (header.firstId > header.lastId) {
			throw new CorruptSegmentException("firstId:" + header.firstId + " > lastId:" + header.lastId);
		} else if (header.firstPos > header.lastPos) {
			throw new CorruptSegmentException("firstPos:" + header.firstPos + " > lastPos:" + header.lastPos);
		} else if (header.firstPos < 0) {
			throw new CorruptSegmentException("Negative firstPos: " + header.firstPos);
		} else if (header.firstId < -1) {
			throw new CorruptSegmentException("Negative firstId: " + header.firstId);
		} else if (header.lastPos < 0) {
			throw new CorruptSegmentException("Negative lastPos: " + header.lastPos);
		} else if (header.lastId < -1) {
			throw new CorruptSegmentException("Negative lastId: " + header.lastId);
		} else if (header.entryCount < 0) {
			throw new CorruptSegmentException("Negative entryCount: " + header.entryCount);
		} else if (header.nextPos < 0) {
			throw new CorruptSegmentException("Negative nextPos: " + header.nextPos);
		} else if (header.nextPos < header.firstPos) {
			throw new CorruptSegmentException("nextPos:" + header.nextPos + " < firstPos:" + header.firstPos);
		} else if (header.nextPos < header.lastPos) {
			throw new CorruptSegmentException("nextPos:" + header.nextPos + " < lastPos:" + header.lastPos);
		}
	}

	private void writeMagic() throws IOException {
		final ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES);
		bb.putInt(FILE_MAGIC);
		bb.flip();
		fc.write(bb, 0);
	}

	/**
	 * read returns -1 only for a zero-length file; fewer than four bytes means a truncated magic.
	 */
	private void readAndCheckMagic() throws IOException {
		final ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES);
		final int read = fc.read(bb, 0);
		if (read == -1) {
			throw new CorruptSegmentException("Empty file: " + file);
		}
		if (read < Integer.BYTES) {
			throw new CorruptSegmentException("File size (" + read + ") too small to fit header: " + file);
		}
		bb.flip();
		final int magic = bb.getInt();
		if (magic != FILE_MAGIC) {
			throw new CorruptSegmentException("Invalid magic header in: " + file);
		}
	}

	/**
	 * Immutable; each change returns a new instance, which isDirty relies on. SIZE is 8 + 4 + 8 +
	 * 4 + 4 + 4 bytes, and positions are ints.
	 */
	static final class SegmentHeader {
		static final int SIZE = 32;
		final long firstId;
		final int firstPos;
		final long lastId;
		final int lastPos;
		final int entryCount;
		final int nextPos;

		/**
		 * Empty header: ids -1, positions 0, count 0, with the first entry to be written at
		 * firstWritePos.
		 */
		SegmentHeader(int firstWritePos) {
			this.firstId = -1;
			this.firstPos = 0;
			this.lastId = -1;
			this.lastPos = 0;
			this.entryCount = 0;
			this.nextPos = firstWritePos;
		}

		public SegmentHeader(long firstId, int firstPos, long lastId, int lastPos, int entryCount, int nextPos) {
			this.firstId = firstId;
			this.firstPos = firstPos;
			this.lastId = lastId;
			this.lastPos = lastPos;
			this.entryCount = entryCount;
			this.nextPos = nextPos;
		}

		/**
		 * The first entry also sets firstId and firstPos; later ones change only the last fields,
		 * the count and nextPos.
		 */
		SegmentHeader addEntry(final long id, final int pos, final int nextPos) {
			if (entryCount == 0) {
				return new SegmentHeader(id, pos, id, pos, 1 /* entryCount */, nextPos);
			} else {
				return new SegmentHeader(firstId, firstPos, id, pos, entryCount + 1, nextPos);
			}
		}

		/**
		 * Keeps the last entry and nextPos, moving only the first entry and lowering the count.
		 */
		SegmentHeader setNewFirst(final long id, final int pos, final int removedEntries) {
			return new SegmentHeader(id, pos, lastId, lastPos, entryCount - removedEntries, nextPos);
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "[" +
					"firstId:" + firstId
					+ ", firstPos:" + firstPos
					+ ", lastId:" + lastId
					+ ", lastPos:" + lastPos
					+ ", entryCount:" + entryCount
					+ ", nextPos:" + nextPos
					+ "]";
		}
	}
}
