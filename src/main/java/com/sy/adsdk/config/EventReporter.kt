/*
 * Records analytics events and uploads them in batches to a tracking endpoint. reportEvent drops
 * blacklisted ids and parks events until a device id and the database are ready. It then encrypts
 * the parameters into an EventRecord and either inserts it into the database or, in memory mode,
 * buffers it in memory and the WAL store until ten accumulate and are batch-inserted. Uploads go
 * through checkAndUpload and uploadPendingEvents, driven either by a repeating EventLoop task or
 * directly after a report. loopChecking keeps one batch in flight, failCount and coolCount pause
 * uploads after repeated failures, and emptyCount stops the loop after five empty queries.
 */
package com.sy.adsdk.config

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.text.TextUtils
import com.sy.adsdk.api.SYAdInitConfig
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.LazyThreadSafetyMode
import kotlin.math.ceil

/**
 * 事件上报核心逻辑：
 * 1. 接收上报请求并写入数据库
 * 2. 轮询上传未上传事件
 */
internal class EventReporter {

    companion object {
        /**
         * Created lazily with synchronized initialization, so every caller shares one reporter
         * with its counters and pending lists.
         */
        val instance: EventReporter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            EventReporter()
        }
    }

    private val tag = "EventReport"

    /**
     * Once memoryEvents holds this many records, addToMemory batch-inserts them into the database.
     */
    private val memoryFlushSize = 10 //内存中10条事件则写入db
    private val emptyCheckLimit = 5 // 数据为空的检查次数
    /**
     * True while a batch is being prepared or uploaded. uploadPendingEvents returns at once while
     * it is set. It is cleared on every early return, on exceptions, and by the upload callback.
     */
    private val loopChecking = AtomicBoolean(false)
    /**
     * Starts at -1 and is adjusted here only by insert counts, so it is a running estimate rather
     * than a queried row count. Report-triggered uploads wait until it reaches 100.
     */
    val dbEventCount = AtomicLong(-1)
    /**
     * Holds events reported before any device id was available. The next report that has both a
     * device id and a ready database re-posts them.
     */
    private val pendingDeviceList = CopyOnWriteArrayList<AnalyticsParams>()
    /**
     * Holds events reported before dbInited became true. They are re-posted the same way as
     * pendingDeviceList.
     */
    private val pendingDbList = CopyOnWriteArrayList<AnalyticsParams>()
    /**
     * Id of the registered EventLoop task. 0 means no loop is registered, and restartLoopIfNeeded
     * starts one only in that case.
     */
    private var loopId = 0
    private var loopEnabled = true
    var dbInited = AtomicBoolean(false)
    private val memoryEvents = CopyOnWriteArrayList<EventRecord>()
    var memoryMode = AtomicBoolean(false)
    lateinit var mDBHelper: EventDatabase

    var walStore: WalEventCache? = null
    private var loopRetryCount = 0

    private val emptyCount = AtomicInteger(0)   //队列空闲次数
    val failCount = AtomicInteger(0)    //服务器上传失败次数
    private var coolCount = AtomicInteger(0)     //队列冷却后重试次数


    /**
     * Moves events left in the WAL store into the database. The WAL is cleared only when
     * batchInsert returns a non-negative count, so a failed insert keeps them for a later attempt.
     * mDBHelper must already be initialized; if it is not, the lateinit access throws and is
     * logged.
     */
    fun tryRecoverWalEvents() {
        try {
            Logger.instance.debug("tryRecoverWalEvents")
            val list = walStore?.loadAll() ?: return
            if (list.isNotEmpty()) {
                val count = mDBHelper.batchInsert(list)
                Logger.instance.debug("tryRecoverWalEvents batchInsert count=${count}")
                if (count > -1) {
                    dbEventCount.addAndGet(count.toLong())
                    walStore?.clear()
                }
            }

        } catch (e: Throwable) {
            Logger.instance.error(e)
        }
    }

    @Synchronized
    private fun uploadPendingEvents(from: String) {
        if (loopChecking.get()) {
            //是否在执行
            return
        }
        try {
            val context = AppContextHolder.context
            if (context != null) {
                // When the permission is granted and the active network reports connected but its
                // state is not CONNECTED, this round is skipped. Any exception from this check is
                // logged and the upload continues.
                try {
                    //检测网络是否切换
                    if (PermissionUtil.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_NETWORK_STATE
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        val connectivityManager =
                            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val netInfo = connectivityManager.activeNetworkInfo!!
                        if (netInfo.isConnected) {
                            if (netInfo.state != NetworkInfo.State.CONNECTED) {
                                return
                            }
                        }
                    }
                } catch (throwable: Throwable) {
                    Logger.instance.error(throwable)
                }
            }

            // After three failures while online, the next three calls return early. On the fourth
            // call both counters reset and the upload proceeds. For example, with failCount=3,
            // coolCount goes 1, 2 and 3 with a return each time, then reaches 4 and is reset.
            if (NetworkUtil.isConnected(AppContextHolder.context) && failCount.get() >= 3) {
                var count = coolCount.addAndGet(1)
                if (count <= 3) {
                    Logger.instance.debug(tag, "fail cool count=$count")
                    return
                } else {
                    coolCount.set(0)
                    failCount.set(0)
                }
            }

            // Marked busy here. Every later return clears the flag again, except the upload path,
            // where the callback clears it.
            loopChecking.set(true)
            if (TextUtils.equals(from, "report") && dbEventCount.get() < 100
            ) {
                // 上报触发，且上传事件小于100条，暂不上报
                loopChecking.compareAndSet(true, false)
                return
            }
            // In memory mode, buffered events are written to the database first so the query below
            // can include them.
            if (memoryMode.get()) {
                flushMemoryEvents(from)
            }
            // Reads at most 100 records per batch.
            var list: MutableList<EventRecord> = mDBHelper.query(100)
            if (Logger.enabled) {
                if (list.isNotEmpty()) {
                    Logger.instance.debug(
                        tag,
                        "running=${loopChecking.get()}, from=$from, list.size=${list.size}" +
                                ", size=${dbEventCount.get()}, failcount=${failCount.get()}"
                    )
                }
            }
            // Empty results count toward stopping only while online, so time spent offline never
            // ends the loop. After five consecutive empty checks, the task is unregistered and
            // loopId returns to 0, which lets the next report start a new loop.
            if (list.isEmpty()) {
                if (NetworkUtil.isConnected(AppContextHolder.context)) {
                    val count: Int = emptyCount.addAndGet(1)
                    // 当数据为空，且连续检测5次为空，则停止轮询事件上传任务
                    if (count >= emptyCheckLimit) {
                        if (loopId != 0) {
                            try {
                                EventLoop.tasks.remove(loopId)
                                EventLoop.handler.removeMessages(loopId)
                            } catch (throwable: Throwable) {
                                Logger.instance.error(throwable)
                            }
                            Logger.instance.debug("stop event loop check id=${loopId}, count=$count")
                        }
                        loopId = 0
                    }
                }
                loopChecking.compareAndSet(true, false)
                return
            } else {
                // Any non-empty batch while online resets the empty streak.
                if (NetworkUtil.isConnected(AppContextHolder.context)) {
                    emptyCount.set(0)
                }
            }
            // Caps the batch at 1 MiB, that is 1,048,576 bytes of serialized records.
            val maxSize: Long = 1 * 1024 * 1024L // 1M

            list = trimBatch(list, maxSize)
            // The callback is handed on through UploadResultTask; it clears loopChecking so the
            // next batch can start.
            uploadEvents(list) {
                loopChecking.compareAndSet(true, false)
                list.clear()
            }
        } catch (throwable: Throwable) {
            Logger.instance.error(throwable)
            loopChecking.compareAndSet(true, false)
        }
    }

    fun restartLoopIfNeeded(): Boolean {
        // Starts a loop only when none is registered and loopEnabled is true. Otherwise it
        // returns false, and callers then trigger an upload themselves.
        if (loopId != 0 || !loopEnabled) {
            return false
        }
        startEventLoop()
        return true
    }

    /**
     * Under the EventLoop monitor, takes the next id from idGenerator and registers an
     * EventLoopTask, constructed with 30000, that runs checkAndUpload from "loop". The task is
     * then scheduled with zero delay. If registration throws, loopId becomes -1, which is
     * non-zero, so restartLoopIfNeeded will not start another loop.
     */
    fun startEventLoop() {
        val uploadTask = { checkAndUpload("loop", false) }
        val id = synchronized(EventLoop) {
            try {
                val id = EventLoop.idGenerator.addAndGet(1)
                EventLoop.tasks[id] = EventLoop.EventLoopTask(id, uploadTask, 30000)
                EventLoop.schedule(id, 0L)
                id
            } catch (e: Throwable) {
                Logger.instance.error(e)
                -1
            }
        }
        loopId = id
        if (Logger.enabled) {
            Logger.instance.debug("start event loop, id=$loopId")
        }
    }


    /**
     * All work runs inside EventLoop.post, so the caller returns at once.
     */
    fun reportEvent(eventId: String, eventParams: AnalyticsParams) {
        EventLoop.post {
            try {
                //判断事件id是否在黑名单内
                if (EventBlacklist.getInstance().isBlacklisted(eventId)) {
                    if (Logger.enabled) {
                        Logger.instance.warn("${eventId} in blacklist, discard")
                    }
                    return@post
                }
                //先获取deviceId，如果没有，则存入list，并结束操作
                val deviceId = if (!TextUtils.isEmpty(DeviceIdCache.deviceId)) {
                    DeviceIdCache.deviceId
                } else {
                    val deviceId = PrefUtil.instance.get(AppContextHolder.context, "deviceId", "") as String? ?: ""
                    DeviceIdCache.deviceId = deviceId
                    deviceId
                }
                eventParams.eventId = eventId
                if (TextUtils.isEmpty(deviceId)) {
                    pendingDeviceList.add(eventParams)
                    if (Logger.enabled) {
                        Logger.instance.warn("deviceId is empty ${eventId} add to pending list")
                    }
                    return@post
                }
                //再 存入data
                if (!dbInited.get()) {
                    pendingDbList.add(eventParams)
                    if (Logger.enabled) {
                        Logger.instance.warn("db not inited ${eventId} add to pending list")
                    }
                    return@post
                }
                // Events parked before the device id or the database was ready are reported again now.
                (pendingDeviceList + pendingDbList).forEach { reportEvent(it.eventId ?: "", it) }
                pendingDeviceList.clear()
                pendingDbList.clear()
                val paramsMap = eventParams.paramMap()
                paramsMap["deviceid"] = deviceId
                // Stays -1 when the id is empty or hashing throws. Otherwise the id's hashCode is
                // masked with 0x7FFFFFFF to make it non-negative and cached. For example, hashCode
                // -5 (0xFFFFFFFB) becomes 2147483643.
                var deviceHash: Long = -1
                try {
                    deviceHash = if (DeviceIdCache.deviceHash != -1L) {
                        DeviceIdCache.deviceHash
                    } else {
                        if (!TextUtils.isEmpty(DeviceIdCache.deviceId)) {
                            val deviceId = DeviceIdCache.deviceId
                            DeviceIdCache.deviceHash =
                                try {
                                    if (!TextUtils.isEmpty(deviceId)) {
                                        (deviceId.hashCode() and 0x7FFFFFFF).toLong()
                                    } else {
                                        -1
                                    }
                                } catch (e: Throwable) {
                                    -1
                                }
                        }
                        DeviceIdCache.deviceHash
                    }
                } catch (throwable: Throwable) {
                    Logger.instance.error(throwable)
                }
                // 设置设备号摘要信息
                paramsMap["devicehash"] = deviceHash
                if (Logger.enabled) {
                    val slotId = (paramsMap["slotId"] ?: "") as String
                    Logger.instance.debug(
                        slotId,
                        "【eventId】= ${eventId} params = ${paramsMap}"
                    )
                }
                // The whole parameter map is encrypted as one string and wrapped as args_version 2
                // with args_data. The record starts with id 0 and the current time; the real id
                // comes from the insert below.
                val paramJson = JSONObject(paramsMap)
                val enpJson = AdEncryptionUtils.encrypt(paramJson.toString(), "YOUR_EVENT_ARGS_KEY")
                val jsonObject = JSONObject()
                jsonObject.put("args_version", 2)
                jsonObject.put("args_data", enpJson)
                val eventRecord = EventRecord(
                    0,
                    eventId,
                    jsonObject.toString(),
                    System.currentTimeMillis(),
                    0,
                    "2.3.7.0",
                    17
                )
                // In memory mode the record is buffered. If a loop already exists or loops are
                // disabled, an upload is triggered directly instead.
                if (memoryMode.get()) {
                    addToMemory(eventRecord)
                    // 内存模式下：若未重启事件轮询任务，则直接触发上报
                    if (!restartLoopIfNeeded()) {
                        checkAndUpload("report", false)
                    }
                } else {
                    // insert returns -1 on failure, in which case dbEventCount is left unchanged.
                    val rowId = mDBHelper.insert(eventRecord)
                    eventRecord.id = rowId
                    if (rowId > -1) {
                        dbEventCount.incrementAndGet()
                    }
                    // 网络不可用或未重启事件轮询任务时，则走上报流程
                    if (!NetworkUtil.isConnected(AppContextHolder.context)
                        || !restartLoopIfNeeded()
                    ) {
                        checkAndUpload("report", false)
                    }
                }

            } catch (throwable: Throwable) {
                Logger.instance.error(throwable)
            }
        }
    }

    /**
     * Locks memoryEvents so each add and the size check run together. Every record is also written
     * to the WAL store so it can be recovered by tryRecoverWalEvents until flushed.
     */
    private fun addToMemory(eventRecord: EventRecord) {
        try {
            synchronized(memoryEvents) {
                val current = System.currentTimeMillis()
                memoryEvents.add(eventRecord)
                walStore?.add(eventRecord)
                if (Logger.enabled) {
                    Logger.instance.debug(
                        "addToMemory size=${memoryEvents.size}" +
                                ", cost=${System.currentTimeMillis() - current}"
                    )
                }
                if (memoryEvents.size >= memoryFlushSize) {
                    //达到上限就写入数据库
                    flushMemoryEvents("size_check")
                }
            }
        } catch (throwable: Throwable) {
            Logger.instance.error(throwable)
        }
    }

    /**
     * Does nothing outside memory mode or when the buffer is empty. The buffer and WAL are cleared
     * only when batchInsert returns a non-negative count; otherwise both keep the records for the
     * next flush.
     */
    @Synchronized
    fun flushMemoryEvents(from: String) {
        try {
            if (!memoryMode.get()) {
                return
            }
            if (Logger.enabled) {
                Logger.instance.debug("checkAndFlushMemoryPendingEvents size=${memoryEvents.size}, from=$from")
            }
            if (memoryEvents.isEmpty()) {
                return
            }
            val count = mDBHelper.batchInsert(memoryEvents)
            if (count > -1) {
                dbEventCount.addAndGet(count.toLong())
                memoryEvents.clear()
                walStore?.clear()
            }
            Logger.instance.debug("checkAndFlushMemoryPendingEvents batchInsert count=${count}, datasize=${dbEventCount.get()}")
        } catch (throwable: Throwable) {
            Logger.instance.error(throwable)
        }
    }

    /**
     * Serializes each record that has a payload, skipping any whose toUploadJson returns null.
     * Every outcome goes through onResult, which posts an UploadResultTask carrying the original
     * list and the callback.
     */
    fun uploadEvents(list: List<EventRecord>, callback: () -> Unit) {
        val onResult: (Boolean) -> Unit = { success ->
            EventLoop.post(UploadResultTask(this, success, list, callback))
        }
        try {
            val jsonArray = JSONArray()
            list.forEach { event ->
                if (event.payload != null) {
                    val result = event.toUploadJson()
                    if (result != null) {
                        jsonArray.put(result)
                    }
                }
            }
            //开始上传到服务器中
            if (jsonArray.length() == 0) {
                // Nothing to send is reported as success, without making a request.
                onResult(true)
                return
            }
            if (Logger.enabled) {
                Logger.instance.debug(tag, "【event upload server】= count=${jsonArray.length()} $jsonArray")
            }
            // 创建请求
            val appSecret = SdkConfigHolder.config?.getAppSecret() ?: ""
            val appId = SdkConfigHolder.config?.getAppId() ?: ""
            // The endpoint base is stored Base64-encoded and decoded here. appId is appended as a
            // query parameter.
            val baseUrl = AdEncryptionUtils.base64Decode("aHR0cHM6Ly9zbC5hZGJpZGluZy5jb20=")
            val url = "$baseUrl/tracking/sl?appid=$appId"
            // The body is encrypted with the app secret. X-ADS-TIME carries Unix seconds, and
            // X-ADS-KEY is the lowercase MD5 of those seconds concatenated with the secret, so
            // both headers must use the same seconds value.
            val encryptedBody = AdEncryptionUtils.encrypt(jsonArray.toString(), appSecret)

            val seconds = System.currentTimeMillis() / 1000
            HttpRequest(url)
                .body(encryptedBody)
                .header("Content-Type", "application/json")
                .header("X-ADS-TIME", seconds.toString())
                .header(
                    "X-ADS-KEY",
                    AdEncryptionUtils.md5(
                        seconds.toString() + appSecret
                    ).lowercase()
                ) // 添加请求头
                .setAsync(true)
                .execute(UploadCallback(onResult, url))
        } catch (throwable: Throwable) {
            // Any exception while building or sending the request counts as a failed upload.
            Logger.instance.error(throwable)
            onResult(false)
        }
    }

    /**
     * Estimates the average serialized size per record and drops records from the tail until the
     * estimate fits under maxSize minus 24 bytes. For example, 100 records totalling 1,200,000
     * bytes give singleLen 12000; the limit is 1,048,552, so 13 are cut and the first 87 are
     * returned. The result is a subList view of the input.
     */
    private fun trimBatch(list: MutableList<EventRecord>, maxSize: Long): MutableList<EventRecord> {
        if (list.isEmpty()) {
            return list
        }
        val totalSize = list.sumOf {
            (it.toJson().toString().toByteArray(Charsets.UTF_8)).size
        }
        val singleLen = ceil(1f * totalSize / list.size).toInt()

        if (Logger.enabled) {
            if (totalSize > 0) {
                Logger.instance.debug(tag, "total size=$totalSize singleLen=$singleLen")
            }
        }
        var cutCount = 0
        var current = totalSize

        while (current > maxSize - 24) {
            cutCount++
            current -= singleLen
        }
        return if (cutCount > 0) list.subList(0, list.size - cutCount) else list
    }


    /**
     * Logs every call except report-triggered ones below 100 stored events. With redirect set, the
     * upload is posted to EventLoop; otherwise it runs on the caller's thread while holding this
     * reporter's lock.
     */
    @Synchronized
    fun checkAndUpload(from: String, redirect: Boolean) {
        if (Logger.enabled
            && (!TextUtils.equals(from, "report") || dbEventCount.get() >= 100)
        ) {
            Logger.instance.debug(
                "checkDataAndUpload from=$from, mLoopChecking=${loopChecking.get()}, newThreadExec=$redirect"
            )
        }
        if (redirect) {
            EventLoop.post {
                uploadPendingEvents(from)
            }
        } else {
            uploadPendingEvents(from)
        }
    }
}
