package com.sy.adsdk.config

/**
 * Runs on EventLoop after an upload: on success deletes the uploaded records, on failure counts
 * toward the cool-down; then runs the callback that uploadEvents was given.
 */
internal class UploadResultTask(
    private val reporter: EventReporter,
    private val success: Boolean,
    private val list: List<EventRecord>,
    private val callback: () -> Unit
) : Runnable {

    override fun run() {
        try {
            if (success) {
                val deleted = reporter.mDBHelper.delete(list)
                reporter.dbEventCount.addAndGet(-deleted.toLong())
            } else {
                reporter.failCount.incrementAndGet()
            }
        } catch (e: Throwable) {
            Logger.error(e)
        }
        callback()
    }
}
