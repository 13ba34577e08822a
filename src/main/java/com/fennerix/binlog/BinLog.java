package com.fennerix.binlog;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Not thread safe except where noted.
 */
public class BinLog implements Closeable {

    /**
     * Once more than this many removed segments wait for deletion, commit() force-deletes them
     * all. The test is strictly greater, so it fires at 1001.
     */
    public final static int MAX_PENDING_SEGMENT_DELETES = 1000;

    public final static String SEGMENT_FILE_SUFFIX = ".bls";

    public final static String LOCK_FILE_SUFFIX = ".lock";

    private static final Logger log = Logger.getLogger(BinLog.class.getName());

    private final Path directory;

    private final String name;

    private final String filenamePrefix;

    private final int maxSegmentSize;

    private final int maxEntrySize;

    private final BinLogLock logLock;

    private int nextSegmentId = 0;

    private boolean closed = false;

    private LogHeader readHeader;

    private LogHeader writeHeader;

    // Synch on segmentsMarkedDeleted
    WeakHashMap<BinLogSegment, Path> segmentsMarkedDeleted = new WeakHashMap<>();

    /**
     * Deletes the lock file and ALL the segment files in the given directory
     * that start with "name". Does not delete the directory itself.
     * 
     * @param directory
     *            the directory where the files are stored.
     * @param name
     *            the name of the log
     * @throws IOException
     */
    public static void delete(Path directory, String name) throws IOException {
        if (!Files.isDirectory(directory)) {
            // already deleted!
            return;
        }
        // The underscore keeps a log named "ab" from matching files of a log named "a".
        String filenamePrefix = name + "_";
        Path lockFile = directory.resolve(name + LOCK_FILE_SUFFIX);
        if (Files.exists(lockFile)) {
            Files.delete(lockFile); // delete lock file first
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(directory)) {
            for (Path file : ds) {
                String filename = file.getFileName().toString();
                // This also matches ".bls.deleted" files, which scanForSegmentFiles never returns,
                // so segments still waiting for deletion are removed as well.
                if (filename.startsWith(filenamePrefix) && (filename.endsWith(SEGMENT_FILE_SUFFIX) || filename.endsWith(SEGMENT_FILE_SUFFIX + BinLogSegment.DELETED_SUFFIX))) {
                    Files.delete(file);
                }
            }
        }
    }

    /**
     * Create a new log.
     * 
     * If files with this name exists in the given directory, the old content
     * will be available.
     * 
     * @param directory
     * @param name
     * @param maxSegmentSize
     *            the maximum segment file size in bytes.
     * @throws IOException
     */
    public BinLog(Path directory, String name, int maxSegmentSize) throws IOException {
        this.directory = directory;
        this.name = name;
        this.filenamePrefix = name + "_";
        this.maxSegmentSize = maxSegmentSize;
        // Example: a maxSegmentSize of 1024 gives a maxEntrySize of 976. Below 48 the result is
        // negative, and writeEntry then rejects every entry, even an empty one.
        this.maxEntrySize = maxSegmentSize - Integer.BYTES - BinLogSegment.SegmentHeader.SIZE - BinLogSegment.ENTRY_HEADER_SIZE;
        if (!Files.isDirectory(directory)) {
            Files.createDirectory(directory);
        }
        logLock = new BinLogLock(directory.resolve(name + LOCK_FILE_SUFFIX));
        // Both headers start as the same object. commit() compares them by reference, so a freshly
        // opened log has nothing pending.
        try {
            readHeader = writeHeader = openSegmentFiles();
        } catch (IOException e) {
            logLock.release();
            throw e;
        }
    }

    public Path getDirectory() {
        return directory;
    }

    public String getName() {
        return name;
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
     * Returns an iterator over all committed log entries.
     * 
     * @throws IOException
     */
    public Iterator<Map.Entry<Long, byte[]>> entries() throws IOException {
        if (closed) {
            throw new ClosedLogException(name);
        }
        // This uses the committed snapshot taken at this call. Later writes, commits or removeHead
        // calls do not change which segments the iterator walks.
        SortedMap<Long, BinLogSegment> segments = readHeader.segments;
        if (segments.isEmpty()) {
            return Collections.emptyIterator();
        }
        // Segment iterators are added in segment number order, the map's key order, which is also
        // id order.
        List<Iterator<Map.Entry<Long, byte[]>>> segIters = new ArrayList<>(segments.size());
        for (BinLogSegment seg : segments.values()) {
            segIters.add(seg.entries());
        }
        return new Iterators<Map.Entry<Long, byte[]>>(segIters);
    }

    public boolean isOpen() {
        return !closed;
    }

    /**
     * Closes this log and make all files accessible (i.e. not locked by this
     * class).
     * 
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        synchronized (writeLock) {
            if (closed) {
                return;
            }
            try {
                // Pending writes and removals are committed before closing. If that fails, closed
                // stays false and close() can be called again.
                commit();
            } catch (IOException e) {
                throw new IOException("Failed to commit unwritten data to " + directory + "/" + name + " " + writeHeader, e);
            }
            // This is set before the segments are closed, so any later call throws
            // ClosedLogException or, for close(), returns at once.
            closed = true;
            // Removed segments are no longer in writeHeader, so they are only closed here, through
            // segmentsMarkedDeleted.
            forceDeletes();
            for (BinLogSegment seg : writeHeader.segments.values()) {
                try {
                    seg.close();
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Failed to close segment " + seg, e);
                }
            }
            writeHeader = null;
            readHeader = null;
            logLock.release();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + directory + "/" + name + " " + readHeader + "]";
    }

    /**
     * This guards writeHeader, the readHeader swap, transaction, nextSegmentId and closed.
     * segmentsMarkedDeleted has its own monitor.
     */
    private final Object writeLock = new Object();

    private Transaction transaction = new Transaction();

    /**
     * Synchronized on writeLock.
     * 
     * Changes in a commit:
     * 
     * - New segment.
     * 
     * - Removed segment.
     */
    class Transaction {
        /**
         * Both sets are created lazily, so null means nothing of that kind happened in this
         * transaction.
         */
        Set<BinLogSegment> newSegments;
        Set<BinLogSegment> removedSegments;

        void newSegment(BinLogSegment seg) {
            if (newSegments == null) {
                newSegments = new HashSet<>();
            }
            newSegments.add(seg);
        }

        void removedSegment(BinLogSegment seg) {
            if (removedSegments == null) {
                removedSegments = new HashSet<>();
            }
            removedSegments.add(seg);
        }
    }

    /**
     * Thread safe, synchronized on writeLock.
     * 
     * @param id
     * @param data
     * @throws IllegalIdException
     *             if id is negative or smaller than the last written entry id.
     * @throws IOException
     * @see #commit()
     * @see #firstWrittenEntryId()
     * @see #lastWrittenEntryId()
     */
    public void writeEntry(long id, ByteBuffer data) throws IllegalIdException, IOException {
        if (id < 0) {
            throw new IllegalIdException("Id can not be negative", id);
        }
        // an entry must fit in a segment together with the segment overhead.
        if (data.remaining() > maxEntrySize) {
            // This check runs outside writeLock because it reads only the buffer and a final
            // field.
            throw new IllegalArgumentException("Entry larger (" + data.remaining() + ") than max entry size: " + maxEntrySize);
        }
        synchronized (writeLock) {
            if (closed) {
                throw new ClosedLogException(name);
            }
            // Equal ids pass, so repeated ids are allowed. On an empty log lastId is -1 and any
            // non-negative id is accepted.
            if (id < writeHeader.lastId) {
                throw new IllegalIdException("Id can not be less than written id: " + writeHeader.lastId, id);
            }
            BinLogSegment seg;
            if (writeHeader.lastSegment == null) {
                seg = newSegment();
                transaction.newSegment(seg);
            } else if (writeHeader.lastSegment.getWrittenSize() + BinLogSegment.ENTRY_HEADER_SIZE + data.remaining() > maxSegmentSize) {
                seg = newSegment();
                transaction.newSegment(seg);
            } else {
                seg = writeHeader.lastSegment;
            }
            seg.writeEntry(id, data);
            // Headers are immutable, and replacing writeHeader leaves readHeader untouched, so
            // readers do not see the entry until commit().
            writeHeader = writeHeader.newEntry(id, segmentId(seg.getFile()), seg);
        }
    }

    /**
     * Commit all written data.
     * 
     * Synchronized on writeLock, data is immediately made available after a
     * commit.
     * 
     * If deleted segments are pending deletion, and there are more than
     * MAX_PENDING_SEGMENT_DELETES of them, they are force deleted.
     * 
     * @throws IOException
     */
    public void commit() throws IOException {
        synchronized (writeLock) {
            if (closed) {
                throw new ClosedLogException(name);
            }
            // Every write or removal installs a new header, so reference inequality means there is
            // uncommitted work.
            if (readHeader != writeHeader) {
                // Segments are committed before readHeader is swapped, so readers never get a
                // header whose data has not been committed.
                for (BinLogSegment seg : writeHeader.segments.values()) {
                    seg.commit();
                }
                // ok the "transaction" has been written to disk,
                // now we can let the readers grab it.
                if (transaction.removedSegments != null) {
                    synchronized (segmentsMarkedDeleted) {
                        // Ok so here's the thing, we don't want readers to
                        // access segment files that have been marked for
                        // deletion, so we MUST first mark it as deleted.
                        // The reason we don't delete it here is that there
                        // may be active readers that has a reference to the
                        // segment. The segment will be removed from this map
                        // either when the weak reference is cleaned up, or
                        // when the deletes are forced.
                        for (BinLogSegment seg : transaction.removedSegments) {
                            seg.markDeleted();
                            segmentsMarkedDeleted.put(seg, seg.getFile());
                        }
                    }
                }
                readHeader = writeHeader;
                // prepare for next transaction
                transaction = new Transaction();
            }
            synchronized (segmentsMarkedDeleted) {
                if (segmentsMarkedDeleted.size() > MAX_PENDING_SEGMENT_DELETES) {
                    log.info("More than " + MAX_PENDING_SEGMENT_DELETES + " segments pending delete, forcing delete now");
                    // The monitor is reentrant, so forceDeletes() taking segmentsMarkedDeleted
                    // again does not block.
                    forceDeletes();
                }
            }
        }
    }

    /**
     * Remove entries from the head of the log up to the given id.
     * 
     * @param id
     * @return Number of entries removed; zero or positive.
     * @throws IOException
     */
    public int removeHead(long id) throws IOException {
        if (id < 0) {
            throw new IllegalIdException("Id can not be negative", id);
        }
        synchronized (writeLock) {
            if (closed) {
                throw new ClosedLogException(name);
            }
            int removed = 0;
            if (writeHeader.entryCount == 0) {
                // nothing to do
                return 0;
            }
            if (id < writeHeader.firstId) {
                // nothing to do
                return 0;
            }
            // Removing everything resets writeHeader to empty. lastId becomes -1, so writeEntry
            // then accepts ids lower than before.
            if (id >= writeHeader.lastId) {
                // remove all, this is all written files, but commit is needed
                // to flush pending data.
                for (BinLogSegment seg : writeHeader.segments.values()) {
                    removed += seg.writtenCount();
                    transaction.removedSegment(seg);
                }
                // Removed entries stay readable until commit(). Removal only changes writeHeader
                // and the transaction.
                writeHeader = new LogHeader();
                return removed;
            }
            // The map is copied because the current one may be shared with readHeader and earlier
            // headers and must not change under readers.
            SortedMap<Long, BinLogSegment> segments = new TreeMap<>(writeHeader.segments);
            Iterator<BinLogSegment> iter = segments.values().iterator();
            BinLogSegment updatedSeg = null;
            while (iter.hasNext()) {
                BinLogSegment seg = iter.next();
                // Segments are in id order, so the first one starting after id ends the scan.
                if (id < seg.firstWrittenEntryId()) {
                    break;
                }
                if (id >= seg.lastWrittenEntryId()) {
                    removed += seg.writtenCount();
                    iter.remove(); // delete all
                    transaction.removedSegment(seg);
                } else {
                    removed += seg.removeHead(id);
                    updatedSeg = seg;
                    // The trimmed segment is taken out here and put back under its segment number
                    // after the loop.
                    iter.remove(); // put back
                }
            }
            if (updatedSeg != null) {
                segments.put((long) segmentId(updatedSeg.getFile()), updatedSeg);
            }
            writeHeader = new LogHeader(segments);
            return removed;
        }
    }

    /**
     * An immutable snapshot of the log. Segments are keyed by their segment file number, so two
     * segments starting with the same id both stay, and first and last ids are -1 when empty. The
     * segments map can be shared between headers, so it must never be modified after construction.
     */
    public static class LogHeader {
        final long firstId;
        final long lastId;
        final int entryCount;
        final SortedMap<Long, BinLogSegment> segments;
        final BinLogSegment lastSegment;

        LogHeader(long firstId, long lastId, int entryCount, SortedMap<Long, BinLogSegment> segments, BinLogSegment lastSegment) {
            this.firstId = firstId;
            this.lastId = lastId;
            this.entryCount = entryCount;
            this.segments = segments;
            this.lastSegment = lastSegment;
        }

        LogHeader() {
            this.firstId = -1;
            this.lastId = -1;
            this.entryCount = 0;
            this.segments = new TreeMap<>();
            this.lastSegment = null;
        }

        LogHeader(SortedMap<Long, BinLogSegment> segments) {
            if (segments == null || segments.isEmpty()) {
                this.firstId = -1;
                this.lastId = -1;
                this.entryCount = 0;
                this.segments = new TreeMap<>();
                this.lastSegment = null;
                return;
            }
            this.segments = segments;
            BinLogSegment firstSeg = segments.get(segments.firstKey());
            this.firstId = firstSeg.firstWrittenEntryId();
            this.lastSegment = segments.get(segments.lastKey());
            this.lastId = this.lastSegment.lastWrittenEntryId();
            int count = 0;
            for (BinLogSegment seg : segments.values()) {
                // entryCount is the sum of writtenCount over every segment.
                count += seg.writtenCount();
            }
            this.entryCount = count;
        }

        /**
         * Appending to the current last segment shares the map; a new segment gets a copied map.
         * On an empty log the entry's id also becomes firstId.
         */
        LogHeader newEntry(long id, long segmentNumber, BinLogSegment targetSegment) {
            if (targetSegment == this.lastSegment) {
                return new LogHeader(firstId, id, entryCount + 1, segments, targetSegment);
            } else {
                SortedMap<Long, BinLogSegment> newSegments = new TreeMap<>(segments);
                newSegments.put(segmentNumber, targetSegment);
                if (segments.isEmpty()) {
                    return new LogHeader(id, id, entryCount + 1, newSegments, targetSegment);
                } else {
                    return new LogHeader(firstId, id, entryCount + 1, newSegments, targetSegment);
                }
            }
        }

        @Override
        public String toString() {
            return "firstId:" + firstId + ", lastId:" + lastId + ", entryCount:" + entryCount;
        }

    }

    /**
     * If any segment are marked for deletion, we force close them and delete
     * the segments.
     * 
     * This happens when too many segments are pending delete, and on close().
     */
    public void forceDeletes() {
        // Only this monitor is taken, not writeLock. A segment whose close() throws stays in the
        // map and is retried on the next call.
        synchronized (segmentsMarkedDeleted) {
            Iterator<BinLogSegment> iter = segmentsMarkedDeleted.keySet().iterator();
            while (iter.hasNext()) {
                BinLogSegment seg = iter.next();
                try {
                    seg.close();
                    iter.remove();
                } catch (IOException e) {
                    log.log(Level.WARNING, "Failed to force delete segment: " + seg, e);
                }
            }
        }
    }

    private BinLogSegment newSegment() throws IOException {
        Path file = directory.resolve(filenamePrefix + nextSegmentId + SEGMENT_FILE_SUFFIX);
        BinLogSegment seg = new BinLogSegment(file, true);
        // The id is incremented only after the segment is created, so a failed creation reuses the
        // id. Example: name "events" and id 3 give "events_3.bls".
        nextSegmentId++;
        return seg;
    }

    private LogHeader openSegmentFiles() throws IOException {
        SortedMap<Long, BinLogSegment> segments = new TreeMap<>();
        for (Path segFile: scanForSegmentFiles()) {
            // Segments marked deleted before a restart are passed to BinLogSegment.delete and
            // never loaded.
            if (BinLogSegment.isMarkedDeleted(segFile)) {
                BinLogSegment.delete(segFile);
                continue;
            }
            int id;
            try {
                id = segmentId(segFile);
            } catch (NumberFormatException e) {
                log.warning("Invalid segment id, skipping: " + segFile + " > " + e);
                continue;
            }
            // nextSegmentId ends one past the highest id seen, even for files later skipped as
            // unreadable or empty, so new names stay above every id found.
            if (id >= nextSegmentId) {
                nextSegmentId = id + 1;
            }
            BinLogSegment seg;
            try {
                seg = new BinLogSegment(segFile, false);
            } catch (IOException e) {
                log.log(Level.WARNING, "Failed to open segment, skipping: " + segFile, e);
                continue;
            }
            if (seg.writtenCount() == 0) {
                // empty segment files not allowed, how do you think we
                // could find the last id otherwise?
                try {
                    seg.close();
                    BinLogSegment.delete(segFile);
                    log.info("Deleted empty segment: " + segFile);
                    continue;
                } catch (IOException e) {
                    log.log(Level.WARNING, "Failed to delete empty segment: " + segFile, e);
                    continue;
                }
            }
            // Directory order is arbitrary, and the TreeMap orders segments by file number, the
            // order they were written in.
            segments.put((long) id, seg);
        }
        return new LogHeader(segments);
    }

    private int segmentId(Path segmentFile) {
        String filename = segmentFile.getFileName().toString();
        int sIdx = filenamePrefix.length();
        int eIdx = filename.lastIndexOf(SEGMENT_FILE_SUFFIX);
        // Example: prefix "events_" and file "events_12.bls" give 12. "events_x.bls" throws
        // NumberFormatException, and the caller skips it.
        return Integer.parseInt(filename.substring(sIdx, eIdx));
    }

    private List<Path> scanForSegmentFiles() throws IOException {
        if (!Files.isDirectory(directory)) {
            return Collections.emptyList();
        }
        List<Path> ret = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(directory)) {
            for (Path file : ds) {
                String filename = file.getFileName().toString();
                // ".bls.deleted" files do not end in SEGMENT_FILE_SUFFIX and are not returned.
                if (filename.startsWith(filenamePrefix) && filename.endsWith(SEGMENT_FILE_SUFFIX)) {
                    ret.add(file);
                }
            }
        }
        return ret;
    }

}
