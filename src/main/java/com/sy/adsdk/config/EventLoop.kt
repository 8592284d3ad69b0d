package com.sy.adsdk.config

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * One thread for the SDK's events. A message's `what` is the id of a loop task in [tasks]: when
 * it arrives the task runs, and it is scheduled again after its interval while it is still there.
 */
object EventLoop {

    class EventLoopTask(val id: Int, val task: () -> Unit, val interval: Long)

    val tasks: MutableMap<Int, EventLoopTask> = ConcurrentHashMap()
    val idGenerator = AtomicInteger(0)

    private val thread = HandlerThread("syad-event").apply { start() }

    val handler: Handler = object : Handler(thread.looper) {
        override fun handleMessage(msg: Message) {
            val loopTask = tasks[msg.what] ?: return
            try {
                loopTask.task()
            } catch (e: Throwable) {
                Logger.error(e)
            }
            if (tasks[loopTask.id] === loopTask) {
                schedule(loopTask.id, loopTask.interval)
            }
        }
    }

    fun post(task: Runnable) {
        handler.post(task)
    }

    fun schedule(id: Int, delay: Long) {
        handler.sendEmptyMessageDelayed(id, delay)
    }
}
