/*
 * init wires up the SDK's singletons in order. It stores the app context and config in their
 * holders and loads or creates a persistent device id. It gives EventReporter its database and WAL
 * cache, then recovers WAL events and starts the event loop. It queues the crash upload on
 * TaskDispatcher and finally starts AdConfigLoader, which is the only part handed the callback.
 */
package com.sy.adsdk.api

import android.content.Context
import com.sy.adsdk.config.AdConfigLoader
import com.sy.adsdk.config.AppContextHolder
import com.sy.adsdk.config.CrashUploadTask
import com.sy.adsdk.config.CrashUploader
import com.sy.adsdk.config.DeviceIdCache
import com.sy.adsdk.config.EventDatabase
import com.sy.adsdk.config.EventReporter
import com.sy.adsdk.config.PrefUtil
import com.sy.adsdk.config.SdkConfigHolder
import com.sy.adsdk.config.TaskDispatcher
import com.sy.adsdk.config.WalEventCache
import java.io.File
import java.util.UUID

/** What the app calls: sets the SDK's parts going and loads its config. */
object SYAdSdk {

    /** [callback] gets 0 once the config is applied, else an error code and message. */
    @JvmStatic
    fun init(context: Context, config: SYAdInitConfig, callback: ((Int, String) -> Unit)?) {
        // Keeping the application context rather than the caller's context stops an Activity from
        // being held; the caller's context is the fallback when applicationContext is null.
        val app = context.applicationContext ?: context
        AppContextHolder.context = app
        SdkConfigHolder.config = config
        // An empty stored id counts as missing; the new UUID is committed synchronously, so later
        // inits reuse it.
        var deviceId = PrefUtil.instance.get(app, "deviceId", "") as String?
        if (deviceId.isNullOrEmpty()) {
            deviceId = UUID.randomUUID().toString()
            PrefUtil.instance.put(app, "deviceId", deviceId, commit = true)
        }
        DeviceIdCache.deviceId = deviceId
        val reporter = EventReporter.instance
        // The database, the dbInited flag and the WAL cache are all set before recovery and the
        // loop start.
        reporter.mDBHelper = EventDatabase(app)
        reporter.dbInited.set(true)
        reporter.walStore = WalEventCache(app)
        reporter.tryRecoverWalEvents()
        reporter.startEventLoop()
        val crashDir = File(app.filesDir, "syad/crash")
        TaskDispatcher.runAsync(CrashUploadTask(CrashUploader { crashDir }, null))
        AdConfigLoader(config).start(callback)
    }
}
