/*
 * Wraps the default thread factory, keeping its thread settings and only renaming each new thread
 * to the pool name plus a count.
 */
package com.soltevo.rre.bautils;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of a pool after it: "pool-1", "pool-2", ...
 */
public class NamedThreadFactory implements ThreadFactory {

	private final ThreadFactory factory = Executors.defaultThreadFactory();
	/**
	 * The atomic counter gives concurrent newThread calls distinct numbers. incrementAndGet makes
	 * the first one 1.
	 */
	private final AtomicInteger count = new AtomicInteger();
	private final String poolName;

	public NamedThreadFactory(String poolName) {
		this.poolName = poolName;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = factory.newThread(r);
		thread.setName(poolName + "-" + count.incrementAndGet());
		return thread;
	}
}
