/*
 * Holds an exclusive OS file lock on a log's lock file and stores this JVM's runtime name in it,
 * so a second opener can say which process holds the log. The constructor opens or creates the
 * file, reads the previous holder's name, tries a non-blocking lock, then writes its own name. Any
 * failure after opening closes the channel and throws LogLockException, so a thrown constructor
 * leaves no lock behind.
 */
package com.fennerix.binlog;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class BinLogLock {

    final String instanceName;

    final FileChannel fc;

    final FileLock lock;

    public BinLogLock(Path file) throws LogLockException {
        instanceName = ManagementFactory.getRuntimeMXBean().getName();
        try {
            fc = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        } catch (IOException e) {
            throw new LogLockException(instanceName + " failed to open/create lock file: " + file, e);
        }
        String oldInstanceName;
        try {
            // The name is read before locking so it can be shown if the lock is refused; a read
            // error only turns it into null.
            oldInstanceName = readInstanceName();
        } catch (IOException e) {
            oldInstanceName = null;
        }
        try {
            // tryLock does not wait; OverlappingFileLockException means this same JVM already
            // holds a lock on the file.
            lock = fc.tryLock();
        } catch (OverlappingFileLockException e) {
            try { fc.close(); } catch (IOException e2) {}
            throw new LogLockException(instanceName + " failed to acquire lock on: " + file, e);
        } catch (IOException e) {
            try { fc.close(); } catch (IOException e2) {}
            throw new LogLockException(instanceName + " failed to acquire lock on: " + file, e);
        }
        if (lock == null) {
            // tryLock returns null if another program holds the lock
            try { fc.close(); } catch (IOException e2) {}
            throw new LogLockException(instanceName + " could not acquire lock because another program (" + oldInstanceName + ") holds an lock on: " + file);
        }
        try {
            writeInstanceName();
        } catch (IOException e) {
            try {
                lock.release();
                fc.close();
            } catch (IOException e2) {
            }
            throw new LogLockException(instanceName + " failed to write JVM instance name to: " + file, e);
        }
    }

    public void release() {
        try {
            lock.release();
            // must do, or the list of open files of the jvm is not updated
            // if there are no lock files connected to the jvm.
            fc.close();
        } catch (IOException e) {}
    }

    /**
     * The record is a 4-byte big-endian length followed by that many UTF-8 bytes; a file under 4
     * bytes has no record and yields null.
     */
    private String readInstanceName() throws IOException {
        // max size of 1K
        long size = fc.size();
        if (size < 4) {
            return null;
        }
        if (size > 1024) {
            throw new IOException("Too large lock file size: " + size);
        }
        ByteBuffer bb = ByteBuffer.allocate((int) size);
        fc.read(bb, 0L);
        bb.flip();
        int len = bb.getInt();
        // The length is checked against what follows the int, e.g. a 20-byte file leaves 16 bytes,
        // so a length of 30 is rejected.
        if (len < 0 || len > bb.remaining()) {
            throw new IOException("Weird instance name length: " + len);
        }
        byte[] strData = new byte[len];
        bb.get(strData);
        return new String(strData, Charset.forName("UTF-8"));
    }

    private void writeInstanceName() throws IOException {
        byte[] strData = ManagementFactory.getRuntimeMXBean().getName().getBytes(Charset.forName("UTF-8"));
        ByteBuffer bb = ByteBuffer.allocate(4 + strData.length);
        bb.putInt(strData.length);
        bb.put(strData);
        bb.flip();
        // The write starts at position 0 without truncating, so bytes left from a longer old name
        // stay but are ignored through the length prefix.
        fc.write(bb, 0L);
    }

}
