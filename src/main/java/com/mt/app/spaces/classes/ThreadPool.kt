/*
 * Posted runnables run on one fixed pool of named daemon threads; post only hands each one to that
 * pool, which queues it when all threads are busy.
 */
package com.mt.app.spaces.classes

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * A shared pool of background threads for short jobs (text layout, reading lists).
 */
object ThreadPool {

    private val counter = AtomicInteger()

    /**
     * The thread count is the processor count kept between 2 and 4: 8 cores give 4 threads, 1 core
     * gives 2.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors().coerceIn(2, 4),
            ThreadFactory { runnable ->
                Thread(runnable, "pool-" + counter.incrementAndGet()).apply {
                    // Daemon threads do not hold off JVM shutdown.
                    isDaemon = true
                    priority = Thread.NORM_PRIORITY - 1
                }
            }
    )

    @JvmStatic
    fun post(runnable: Runnable) {
        executor.execute(runnable)
    }
}
