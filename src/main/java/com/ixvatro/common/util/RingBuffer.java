package com.ixvatro.common.util;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Keeps the last <i>capacity</i> items added; adding to a full buffer drops the oldest.
 * Iterates from the oldest to the newest.
 */
public class RingBuffer<T> implements Iterable<T> {

	private final int capacity;
	private final ArrayDeque<T> items;

	public RingBuffer(int capacity) {
		this.capacity = capacity;
		this.items = new ArrayDeque<T>(capacity);
	}

	public void add(T item) {
		if (items.size() == capacity)
			items.removeFirst();
		items.addLast(item);
	}

	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}
}
