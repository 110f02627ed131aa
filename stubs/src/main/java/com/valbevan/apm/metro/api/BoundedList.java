// Stand-in for the metrics store's discrete-values list: a list with a maximum size that drops its head.
package com.valbevan.apm.metro.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BoundedList<E> implements Iterable<E> {
	private final List<E> list = new ArrayList<E>();
	private int maximumSize;

	public BoundedList(int maximumSize) {
		this.maximumSize = Math.max(0, maximumSize);
	}

	public int getMaximumSize() {
		return maximumSize;
	}

	public int size() {
		return list.size();
	}

	public boolean isFull() {
		return list.size() >= maximumSize;
	}

	public E getFirst() {
		return list.get(0);
	}

	public E get(int i) {
		return list.get(i);
	}

	public void add(E e) {
		add(list.size(), e);
	}

	/** When full, the head is dropped first and the element goes in at i - 1 (at 0 for i = 0). A size of 0 keeps nothing. */
	public void add(int i, E e) {
		if (maximumSize == 0) {
			return;
		}
		if (isFull()) {
			list.remove(0);
			i = Math.max(0, i - 1);
		}
		list.add(i, e);
	}

	public E removeLast() {
		return list.remove(list.size() - 1);
	}

	/** Returns the elements dropped from the head when the list shrinks. */
	public List<E> setMaximumSize(int size) {
		maximumSize = Math.max(0, size);
		List<E> dropped = new ArrayList<E>();
		while (list.size() > maximumSize) {
			dropped.add(list.remove(0));
		}
		return dropped;
	}

	public Iterator<E> iterator() {
		return list.iterator();
	}
}
