package com.ibm.ws.util;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the host web container's thread pool: between min and max named daemon threads;
 * when all are busy the submitting thread runs the work itself.
 */
public class ThreadPool extends ThreadPoolExecutor {
	public ThreadPool(final String name, int min, int max) {
		super(min, Math.max(min, max), 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		final AtomicInteger count = new AtomicInteger();
		setThreadFactory(r -> {
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
	}
}
