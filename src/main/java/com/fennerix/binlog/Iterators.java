package com.fennerix.binlog;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Chains iterators: yields every element of the first, then of the next, passing over empty ones.
 */
public class Iterators<T> implements Iterator<T> {

	private final Iterator<Iterator<T>> iters;
	private Iterator<T> current;

	public Iterators(final List<Iterator<T>> iterators) {
		iters = iterators.iterator();
	}

	@Override
	public boolean hasNext() {
		while (current == null || !current.hasNext()) {
			if (!iters.hasNext()) {
				return false;
			}
			current = iters.next();
		}
		return true;
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return current.next();
	}
}
