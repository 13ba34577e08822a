/*
 * Runs one writer thread against a BinLog at the path given as the first argument, passing its
 * parent directory and file name with a segment size of 16384. The writer appends an entry keyed
 * by the current time about every 100 ms, and roughly once a second commits and prints the log,
 * looping until an exception ends it. main joins the thread, so try-with-resources closes the log
 * only after the writer stops.
 */
package com.fennerix.binlog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

public class TestClient {

	static final int segSize = 16384;

	static class Writer extends Thread {

		BinLog blog;
		/**
		 * Time of the last commit; the first commit comes about a second after construction.
		 */
		long t1 = System.currentTimeMillis();

		public Writer(final BinLog blog) {
			super("Writer");
			this.blog = blog;
		}

		@Override
		public void run() {
			try {
				while (true) {
					// Ids are millisecond timestamps, which rise across the 100 ms sleeps.
					blog.writeEntry(System.currentTimeMillis(), random());
					Thread.sleep(100);
					long t2 = System.currentTimeMillis();
					if (t2 > t1 + 1000) {
						t1 = t2;
						blog.commit();
						System.out.println(Thread.currentThread().getName() + ": " + blog.toString());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		final Path path = Paths.get(args[0]);

		try (final BinLog blog = new BinLog(path.getParent(), path.getFileName().toString(), segSize)) {
			Writer writer = new Writer(blog);
			writer.start();
			writer.join();
		}
	}

	/**
	 * One buffer reused for every entry, so each result is valid only until the next call.
	 */
	static ByteBuffer buff = ByteBuffer.allocate(1024);
    static Random rand = new Random(System.currentTimeMillis());

	/**
	 * Fills 0 to 1023 bytes with the low byte of the current time plus the index; nextInt excludes
	 * the capacity, and a length of 0 gives an empty entry.
	 */
	static ByteBuffer random() {
		int len = rand.nextInt(buff.capacity());
		buff.clear();
		for (int i = 0; i < len; i++) {
			buff.put((byte)((System.currentTimeMillis() + i) & 0xFF));
		}
		buff.flip();
		return buff;
	}
}
