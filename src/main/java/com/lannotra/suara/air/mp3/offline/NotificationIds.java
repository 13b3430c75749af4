package com.lannotra.suara.air.mp3.offline;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes for PendingIntents. */
final class NotificationIds {

	private static final AtomicInteger NEXT = new AtomicInteger(1);

	private NotificationIds() {
	}

	/** Returns a new request code on each call. */
	static int next() {
		// Counts from 1 and is thread-safe. After Integer.MAX_VALUE it wraps to negative values.
		return NEXT.getAndIncrement();
	}
}
