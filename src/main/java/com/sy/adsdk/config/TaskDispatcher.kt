/*
 * Owns the SDK's background pool and a handler for the main looper. runAsync queues work on the
 * pool, and isMainThread compares the current looper with the main one.
 */
package com.sy.adsdk.config

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The SDK's worker threads and the main thread's handler. */
object TaskDispatcher {
    private val threadCount = AtomicInteger()

    /**
     * Four threads with an unbounded queue, so extra tasks wait rather than being rejected. Idle
     * threads end after 30 s because core timeout is allowed. The threads are daemons, named with
     * a rising number.
     */
    val executor: ExecutorService = ThreadPoolExecutor(
        4, 4, 30, TimeUnit.SECONDS, LinkedBlockingQueue()
    ) { r -> Thread(r, "syad-task-${threadCount.incrementAndGet()}").apply { isDaemon = true } }
        .apply { allowCoreThreadTimeOut(true) }

    /**
     * Created on first use.
     */
    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    fun getInstance(): TaskDispatcher = this

    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun runAsync(task: () -> Unit) {
        executor.execute(task)
    }
}
