/*
 * JUnit tests that drive BinLog on files in a temporary folder and check what it keeps on disk.
 * The helpers build payloads marked with their id, write id ranges, list file names and check that
 * the readable entries form an exact range. The tests cover uncommitted versus committed entries,
 * id and size limits, trimming from the head, recovery after an unclean stop, locking, deleting
 * one log beside another, corrupt segments, and a concurrent writer.
 */
package com.fennerix.binlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinLogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fills every byte with the id cast to a byte, so a payload shows which entry it belongs to;
     * ids above 255 wrap, for example 300 becomes 44.
     */
    private static ByteBuffer data(long id, int size) {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) id);
        return ByteBuffer.wrap(bytes);
    }

    /** Writes ids from..to with 100 bytes each: 8 entries fill a 1024-byte segment. */
    private static void write(BinLog log, long from, long to) throws IOException {
        for (long id = from; id <= to; id++) {
            log.writeEntry(id, data(id, 100));
        }
    }

    /**
     * A TreeSet sorts the names, so comparing against an expected set does not depend on listing
     * order; try-with-resources closes the directory stream.
     */
    private static Set<String> files(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /**
     * Fails if any id is missing, out of order or extra; too few entries make it.next() throw
     * NoSuchElementException.
     */
    private static void assertIds(BinLog log, long from, long to) throws IOException {
        Iterator<Map.Entry<Long, byte[]>> it = log.entries();
        for (long id = from; id <= to; id++) {
            assertEquals(Long.valueOf(id), it.next().getKey());
        }
        assertFalse(it.hasNext());
    }

    @Test
    public void committedEntriesReadBackInOrderAndSegmentsKeepTheirMaxSize() throws IOException {
        Path dir = tmp.getRoot().toPath();
        try (BinLog log = new BinLog(dir, "events", 1024)) {
            for (long id = 0; id < 40; id++) {
                // The cast applies to id * 37 before the modulo, so sizes run from 0 to 299: id 0
                // gives an empty payload and id 9 gives 333 % 300 = 33 bytes.
                log.writeEntry(id, data(id, (int) (id * 37) % 300));
            }
            assertEquals(40, log.writtenCount());
            // Before the first commit the written entries are counted but not readable.
            assertEquals(0, log.readableCount());
            assertFalse(log.entries().hasNext());

            log.commit();
            assertEquals(40, log.readableCount());
            Iterator<Map.Entry<Long, byte[]>> it = log.entries();
            for (long id = 0; id < 40; id++) {
                Map.Entry<Long, byte[]> e = it.next();
                assertEquals(Long.valueOf(id), e.getKey());
                assertArrayEquals(data(id, (int) (id * 37) % 300).array(), e.getValue());
            }
            assertThrows(NoSuchElementException.class, it::next);
        }
        // More than two files means the 40 entries were spread over several segments.
        assertTrue(files(dir).size() > 2);
        for (String f : files(dir)) {
            // Only .bls segment files are held to the 1024-byte limit; other files pass this
            // check.
            assertTrue(f + " is larger than the max segment size", !f.endsWith(".bls") || Files.size(dir.resolve(f)) <= 1024);
        }
    }

    @Test
    public void writeEntryRefusesBadIdsAndOversizedData() throws IOException {
        Path dir = tmp.getRoot().toPath();
        try (BinLog log = new BinLog(dir, "events", 1024)) {
            assertThrows(IllegalIdException.class, () -> log.writeEntry(-1, data(0, 1)));
            log.writeEntry(5, data(5, 1));
            assertThrows(IllegalIdException.class, () -> log.writeEntry(4, data(4, 1)));
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> log.writeEntry(6, data(6, 977)));
            // Checks the exact class, so a subclass of IllegalArgumentException would fail here.
            assertEquals(IllegalArgumentException.class, e.getClass());
            // 976 bytes still fit in a 1024-byte segment, while 977 did not.
            log.writeEntry(5, data(5, 976));
            assertEquals(2, log.writtenCount());
            // The second id 5 starts a new segment with the same first id as the one before.
            log.commit();
            Iterator<Map.Entry<Long, byte[]>> it = log.entries();
            assertEquals(1, it.next().getValue().length);
            assertEquals(976, it.next().getValue().length);
        }
        // Reopening shows that both committed entries were written to disk.
        try (BinLog log = new BinLog(dir, "events", 1024)) {
            assertEquals(2, log.readableCount());
        }
    }

    @Test
    public void removeHeadTrimsAndDeletesEmptiedSegments() throws IOException {
        Path dir = tmp.getRoot().toPath();
        try (BinLog log = new BinLog(dir, "events", 1024)) {
            write(log, 0, 39);
            log.commit();
            // Returns the count removed: ids 0 to 20 are 21 entries.
            assertEquals(21, log.removeHead(20));
            // The trim takes effect only on commit.
            assertEquals(0, log.firstReadableEntryId());
            log.commit();
            assertEquals(21, log.firstReadableEntryId());
            assertIds(log, 21, 39);
        }
        // At 8 entries per segment, segments 0 and 1 held ids 0 to 15 and were deleted; segment 2
        // keeps 21 to 23.
        assertEquals(new TreeSet<>(Arrays.asList("events.lock", "events_2.bls", "events_3.bls", "events_4.bls")), files(dir));
        try (BinLog log = new BinLog(dir, "events", 1024)) {
            assertIds(log, 21, 39);
            // Removing through 39 drops ids 21 to 39, which is 19 entries.
            assertEquals(19, log.removeHead(39));
            log.commit();
            assertEquals(0, log.readableCount());
            // Once the log is empty, the test expects id 0 to be accepted again.
            log.writeEntry(0, data(0, 1));
        }
    }

    @Test
    public void reopenKeepsOnlyCommittedEntriesAndDropsDeletedSegments() throws IOException {
        Path dir = tmp.newFolder("log").toPath();
        Path crashed = tmp.newFolder("crashed").toPath();
        try (BinLog log = new BinLog(dir, "events", 1024)) {
            write(log, 0, 9);
            log.commit();
            write(log, 10, 14);
            // A copy of the files now is what a process stopped before its next commit leaves.
            for (String f : files(dir)) {
                Files.copy(dir.resolve(f), crashed.resolve(f));
            }
        }
        // A segment copy with a .deleted marker stands for a deletion interrupted by the stop.
        Files.copy(crashed.resolve("events_0.bls"), crashed.resolve("events_7.bls"));
        Files.createFile(crashed.resolve("events_7.bls.deleted"));
        // Opening the copied folder yields only ids 0 to 9, so the uncommitted 10 to 14 are lost.
        try (BinLog log = new BinLog(crashed, "events", 1024)) {
            assertIds(log, 0, 9);
        }
        assertFalse(files(crashed).contains("events_7.bls"));
        assertFalse(files(crashed).contains("events_7.bls.deleted"));
        // The normally closed log shows 10 to 14 too, so close kept the pending entries.
        try (BinLog log = new BinLog(dir, "events", 1024)) {
            assertIds(log, 0, 14);
        }
    }

    @Test
    public void lockAndCloseGuardTheLog() throws IOException {
        Path dir = tmp.getRoot().toPath();
        BinLog log = new BinLog(dir, "events", 1024);
        // A second log with the same directory and name is refused while the first is open.
        assertThrows(LogLockException.class, () -> new BinLog(dir, "events", 1024));
        log.close();
        // After close, commit throws instead of writing.
        assertThrows(ClosedLogException.class, log::commit);
    }

    @Test
    public void deleteRemovesOnlyThatLogsFiles() throws IOException {
        Path dir = tmp.getRoot().toPath();
        // The name "ab" starts with "a", so the delete must not treat prefix matches as its own
        // files.
        try (BinLog a = new BinLog(dir, "a", 1024); BinLog ab = new BinLog(dir, "ab", 1024)) {
            write(a, 0, 9);
            write(ab, 0, 9);
        }
        BinLog.delete(dir, "a");
        // Ten 100-byte entries need two segments, so "ab" keeps its lock file and two .bls files.
        assertEquals(new TreeSet<>(Arrays.asList("ab.lock", "ab_0.bls", "ab_1.bls")), files(dir));
    }

    @Test
    public void corruptSegmentIsRefusedAndSkipped() throws IOException {
        Path dir = tmp.getRoot().toPath();
        try (BinLog log = new BinLog(dir, "events", 1024)) {
            write(log, 0, 9);
        }
        Path bad = dir.resolve("events_5.bls");
        Files.write(bad, new byte[64]);
        // Opening with false reads an existing file and rejects these 64 bytes as corrupt.
        assertThrows(CorruptSegmentException.class, () -> new BinLogSegment(bad, false));
        // With true the segment is created, so an existing file is refused.
        assertThrows(FileAlreadyExistsException.class, () -> new BinLogSegment(dir.resolve("events_0.bls"), true));
        // The log still opens and yields 0 to 9, passing over the bad segment.
        try (BinLog log = new BinLog(dir, "events", 1024)) {
            assertIds(log, 0, 9);
        }
    }

    @Test
    public void testClientWriterCommitsIncreasingIds() throws Exception {
        Path dir = tmp.getRoot().toPath();
        BinLog log = new BinLog(dir, "client", TestClient.segSize);
        TestClient.Writer writer = new TestClient.Writer(log);
        writer.start();
        // The writer runs for about 2.5 seconds before the log is closed under it.
        Thread.sleep(2500);
        log.close();
        // The join returns only if the writer stops once the log is closed.
        writer.join();
        try (BinLog reopened = new BinLog(dir, "client", TestClient.segSize)) {
            assertTrue(reopened.readableCount() > 10);
            long last = -1;
            for (Iterator<Map.Entry<Long, byte[]>> it = reopened.entries(); it.hasNext();) {
                long id = it.next().getKey();
                // Ids read back must be strictly increasing.
                assertTrue(id > last);
                last = id;
            }
        }
    }
}
