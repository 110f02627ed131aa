package com.valbevan.apm.transit.impl;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The per-flavor id counter. It starts at 0, so the first incrementAndGet returns 1.
 */
public class IncrementingLong extends AtomicLong
{
	/**
	 * Needed because AtomicLong is Serializable.
	 */
	private static final long serialVersionUID = 1L;
}
