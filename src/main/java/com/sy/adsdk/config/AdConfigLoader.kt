/*
 * Fetches the SDK's ad configuration and applies it to the shared config store. It fetches either
 * through a plugin request proxy, when one exists, or through a signed HTTP POST. start runs
 * requestConfig, and the HTTP reply goes through handleResponse. handleResponse either applies the
 * decrypted data, falls back to the cached copy via fallbackToCache, or retries on the initial
 * load. applyConfig parses the JSON into ConfigEntity, stores platforms, slots and the entity,
 * refreshes the installed-package list and reports success as code 0 through errorCallback. The
 * fields initialLoad, initDone, retryCount and requestTime hold state that these calls share
 * across requests.
 */
package com.sy.adsdk.config

import android.accounts.NetworkErrorException
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import com.sy.adsdk.api.SYAdInitConfig
import com.sy.adsdk.api.ad.AdError
import com.sy.adsdk.api.internal.AdCallback
import com.sy.adsdk.api.internal.AdPluginProxy
import java.io.File
import java.net.ConnectException
import java.net.HttpRetryException
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import javax.net.ssl.SSLException
import org.json.JSONObject

/**
 * config supplies the app id and app secret that identify and sign every HTTP config request.
 */
class AdConfigLoader(val config: SYAdInitConfig) {
    /**
     * Passed to the plugin proxy and read by handleResponse, where a failed response is retried
     * only while this is true; applyConfig also reads it to choose the installed-app lookup mode.
     */
    var initialLoad = true
    /**
     * Set only after a cache-first apply with sdk_init_opt on; once true, async_get_appinv_first
     * can no longer move the lookup onto the main handler.
     */
    var initDone = false
    /**
     * Carries both outcomes: code 0 with an empty message means a config was applied with notify
     * set, any other code is a failure.
     */
    var errorCallback: ((Int, String) -> Unit)? = null
    /**
     * Fired only from applyConfig, when a cache-first apply ran with sdk_init_opt enabled.
     */
    var readyCallback: (() -> Unit)? = null
    /**
     * Counts failed initial-load HTTP attempts; nothing here resets it, so one loader retries at
     * most three times in total.
     */
    var retryCount = 0
    /**
     * Stamped just before the HTTP request so handleResponse can report costTime in milliseconds.
     */
    var requestTime = 0L

    val cachePrefsName = ""
    val cacheKey = ""
    val intervalKey = "interval"
    /**
     * When set before requestConfig, the cached config is applied before the network result
     * arrives.
     */
    var useCacheFirst = false
    /**
     * Last interval read from a response; optInt yields 0 when the key is missing.
     */
    var interval = 0

    fun start(errorCallback: ((Int, String) -> Unit)?) {
        this.errorCallback = errorCallback
        val dispatcher = TaskDispatcher.getInstance()
        // Any exception thrown while building or sending the request is logged and reported as
        // ERROR_CONFIG_UNKNOWN instead of escaping the thread.
        val task: () -> Unit = {
            try {
                requestConfig(true)
            } catch (e: Throwable) {
                Logger.getInstance().error(e)
                errorCallback?.invoke(
                    AdError.ERROR_CONFIG_UNKNOWN.first,
                    AdError.ERROR_CONFIG_UNKNOWN.second
                )
            }
        }
        try {
            val name = Thread.currentThread().name
            // The main thread never runs the task in place; it always goes to the executor.
            if (!dispatcher.isMainThread() && !TextUtils.isEmpty(name)) {
                if (!name.contains("")) {
                    task()
                    return
                }
            }
            // 其余情况交给线程池执行
            TaskDispatcher.executor.execute(task)
        } catch (ignore: Throwable) {
        }
    }

    /**
     * 请求调用
     */
    fun requestConfig(firstLoad: Boolean) {
        // A non-null proxy replaces the HTTP path entirely, and the function returns once its
        // callback is registered.
        val configProxy = AdPluginProxy.getConfigRequest()
        if (Logger.getInstance().isDev) {
            Logger.getInstance().dev("config requestInner=$configProxy, optimize=$firstLoad, thread=${Thread.currentThread().name}")
        }
        // 先读取本地缓存
        if (useCacheFirst) {
            if (Logger.getInstance().isDev) {
                Logger.getInstance().dev("use cache config first")
            }
            // Applied with notify false and firstLoadCache true: no code-0 callback is sent,
            // readyCallback may fire, and the event config is not re-saved.
            val cache = readCachedConfig()
            if (!TextUtils.isEmpty(cache)) {
                applyConfig(cache!!, false, true)
            }
        }
        // Cleared unconditionally so retries and later refreshes do not apply the cache again.
        useCacheFirst = false
        // 配置通过插件request
        if (configProxy != null) {
            // The proxy result is treated as a JSON string; an empty result forwards the proxy's
            // code and message, defaulting to -1 and "".
            configProxy.request(config, initialLoad, AdCallback { o, code, msg ->
                val data = o as String?
                if (TextUtils.isEmpty(data)) {
                    if (errorCallback != null) {
                        errorCallback!!.invoke(code ?: -1, msg ?: "")
                    }
                } else {
                    try {
                        // Unlike handleResponse, the data here is applied without decryption, and
                        // empty data reports ERROR_CONFIG_EMPTY without consulting the cache.
                        val jo = JSONObject(data!!)
                        val config = jo.optString("data")
                        this@AdConfigLoader.interval = jo.optInt(intervalKey)
                        if (TextUtils.isEmpty(config)) {
                            if (errorCallback != null) {
                                errorCallback!!.invoke(
                                    AdError.ERROR_CONFIG_EMPTY.first,
                                    AdError.ERROR_CONFIG_EMPTY.second
                                )
                            }
                        } else {
                            applyConfig(config, true)
                        }
                    } catch (e: Throwable) {
                        Logger.getInstance().error(e)
                        if (errorCallback != null) {
                            errorCallback!!.invoke(
                                AdError.ERROR_CONFIG_EXCEPTION.first,
                                AdError.ERROR_CONFIG_EXCEPTION.second
                            )
                        }
                    }
                }
            })
            // Returning here keeps the HTTP request from also being sent.
            return
        }

        // 实际请求
        val req = AnalyticsParams()
        requestTime = System.currentTimeMillis()
        EventReporter.instance.reportEvent("sdk_config_req", req)
        // A non-numeric app id makes toInt throw; whether the call came from start or from a retry
        // in handleResponse, the caller then reports ERROR_CONFIG_UNKNOWN.
        val mediaId = config.getAppId().toInt()
        val context = AppContextHolder.context
        val jsonObject = HashMap<String, Any?>()
        jsonObject["media_id"] = mediaId
        jsonObject["sdk_version"] = "2.3.7.0"
        jsonObject[""] = 2
        // The OS version is cached in SystemInfo and filled from Build.VERSION.RELEASE only when
        // it is still empty.
        if (TextUtils.isEmpty(SystemInfo.osVersion)) {
            SystemInfo.osVersion = Build.VERSION.RELEASE
        }
        jsonObject["os_version"] = SystemInfo.osVersion
        // The OAID is sent as its MD5 hash, not in raw form.
        jsonObject["device_id"] = AdEncryptionUtils.md5(
            AppSession.getOAID(context)
        )
        jsonObject["device_id_type"] = 400
        jsonObject["app_package_name"] = AppInfo.getPackageName(context)
        jsonObject["app_version"] = AppInfo.getVersionName(context)
        val json = JSONObject(jsonObject).toString()
        if (Logger.getInstance().isDev) {
            Logger.getInstance().dev("$json")
            Logger.getInstance().dev("配置请求所在线程：${Thread.currentThread().name}")
        }
        // The JSON is signed with the app secret and the result becomes the body, declared as
        // application/hex.
        val cipher: String = AdEncryptionUtils.sign(json, config.getAppSecret())
        // The Unix time in seconds goes into one header, and the lowercase MD5 of that time string
        // joined with the app secret goes into another.
        val seconds = System.currentTimeMillis() / 1000
        val baseUrl = AdEncryptionUtils.getBaseUrl("")
        val url = "$baseUrl/sdk_config/v3/config"
        val request = HttpRequest(url)
            .body(cipher)
            .header("Content-Type", "application/hex")
            .header("", seconds.toString())
            .header(
                "",
                AdEncryptionUtils.md5(seconds.toString() + config.getAppSecret()).lowercase(Locale.getDefault())
            )
            .header("ClientId", config.getAppId())
            .encoding("gzip")
        // Response caching is requested only for the first load, and transport retries are off
        // because handleResponse performs its own retries.
        request.cache = firstLoad
        request.retry = false
        request.execute(object : HttpRequest.Callback {
            override fun onProgress(count: Int, total: Long) {}
            // Exceptions from handleResponse, including those from a retried requestConfig,
            // surface as ERROR_CONFIG_UNKNOWN.
            override fun onResponse(response: HttpResponse) {
                try {
                    handleResponse(response, firstLoad)
                } catch (e: Throwable) {
                    Logger.getInstance().error(e)
                    if (errorCallback != null) {
                        errorCallback!!.invoke(
                            AdError.ERROR_CONFIG_UNKNOWN.first,
                            AdError.ERROR_CONFIG_UNKNOWN.second
                        )
                    }
                }
            }
        })
    }

    /**
     * The cache is applied with notify true and firstLoadCache false, so a code-0 success is
     * reported and the event config is saved again; the given code and message reach errorCallback
     * only when no cache exists.
     */
    fun fallbackToCache(code: Int, msg: String) {
        val cache = readCachedConfig()
        if (!TextUtils.isEmpty(cache)) {
            if (Logger.getInstance().isDev) {
                Logger.getInstance().dev("使用本地配置文件")
            }
            applyConfig(cache!!, true, false)
            return
        }
        if (errorCallback != null) {
            errorCallback!!.invoke(code, msg)
        }
    }

    /**
     * notify controls whether success or failure reaches errorCallback; firstLoadCache marks a
     * cache-first apply.
     */
    fun applyConfig(json: String, notify: Boolean, firstLoadCache: Boolean = false) {
        try {
            if (Logger.getInstance().isDev) {
                Logger.getInstance().dev("使用配置文件：$json")
            }
            val data = JSONObject(json)
            val entity = ConfigEntity(data)
            // The device id is resolved from memory first, then preferences, then the empty
            // string, and the result is stored back in DeviceIdCache.
            var deviceId = DeviceIdCache.deviceId
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = PrefUtil.instance.get(
                    AppContextHolder.context, "deviceId", ""
                ) as String?
                if (deviceId == null) {
                    deviceId = ""
                }
                DeviceIdCache.deviceId = deviceId
            }
            entity.deviceId = deviceId
            // 保存广告源和广告位列表
            ConfigStore.getInstance().setPlatforms(entity.platformListConfig)
            ConfigStore.getInstance().setSlots(entity.slotListConfig)
            ConfigStore.getInstance().save(entity)
            // Missing or unreadable flags default to true for async_get_appinv and sdk_init_opt,
            // and to false for async_get_appinv_first.
            var async: Boolean
            try {
                async = entity.getBoolean("async_get_appinv", true)
            } catch (ignore: Throwable) {
                async = true
                Logger.getInstance().error(ignore)
            }
            var optimize: Boolean
            try {
                optimize = entity.dataObject?.optBoolean("sdk_init_opt", true) ?: true
            } catch (ignore: Throwable) {
                optimize = true
            }
            // 决定是否切到主线程 Handler 执行
            val asyncGet: Boolean
            // Example: a cached config with both defaults gives asyncGet true. A network config
            // with async_get_appinv_first true gives true only while initialLoad is true and
            // initDone is false; after a cache-first apply has set initDone, the lookup runs
            // inline.
            if (async && optimize && firstLoadCache) {
                asyncGet = true
            } else {
                var appSwitch: Boolean
                try {
                    appSwitch = entity.getBoolean("async_get_appinv_first", false)
                } catch (ignore: Throwable) {
                    appSwitch = false
                }
                asyncGet = appSwitch && initialLoad && !initDone
            }
            if (Logger.getInstance().isDev) {
                Logger.getInstance().dev("config appinv async get = $asyncGet, firstLoadCache=$firstLoadCache")
            }
            val task: () -> Unit = { updateInstalledApps(entity) }
            try {
                if (asyncGet) {
                    // Posting defers the package lookups to a later main-looper turn, so the
                    // callbacks below run before them.
                    TaskDispatcher.mainHandler.post(task)
                } else {
                    task()
                }
            } catch (ignore: Throwable) {
                Logger.getInstance().error(ignore)
            }
            if (notify && errorCallback != null) {
                errorCallback!!.invoke(0, "")
            }
            // Only the cache-first path marks init as done and fires readyCallback.
            if (optimize && firstLoadCache) {
                initDone = true
                readyCallback?.invoke()
            }
            // The event config is saved on a background task only for network or fallback configs.
            if (!firstLoadCache) {
                TaskDispatcher.getInstance().runAsync {
                    ConfigStore.getInstance().saveEventConfig(
                        entity.dataObject?.optString("event_config")
                    )
                }
            }
        } catch (e: Throwable) {
            Logger.getInstance().error(e)
            // Parse or store failures reach the callback only when notify is set; a cache-first
            // failure is only logged.
            if (notify && errorCallback != null) {
                errorCallback!!.invoke(
                    AdError.ERROR_CONFIG_EXCEPTION.first,
                    AdError.ERROR_CONFIG_EXCEPTION.second
                )
            }
        }
    }

    /** The "appinv" task: keeps in InstallApps which of the packages that the config lists are installed. */
    fun updateInstalledApps(entity: ConfigEntity) {
        // Without a context or an appinv array, InstallApps keeps its previous value.
        val pm = AppContextHolder.context?.packageManager ?: return
        val listed = entity.dataObject?.optJSONArray("appinv") ?: return
        // Example: if appinv lists two packages and only the first is installed, InstallApps
        // receives a one-element list holding that package.
        InstallApps.set((0 until listed.length()).map { listed.optString(it) }.filter {
            try {
                // A missing package throws NameNotFoundException, which counts as not installed;
                // other exceptions are not caught here.
                pm.getPackageInfo(it, 0) != null
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        })
    }

    /**
     * Order: the encrypted file first, then the preferences copy; any exception yields null.
     */
    fun readCachedConfig(): String? {
        try {
            val context = AppContextHolder.context
            if (context != null) {
                // The directory is created even on a pure read, so a later cache write finds it.
                val dir = File(context.filesDir, "syad")
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                val file = File(dir, "syad_adconfig.dat")
                if (file.exists()) {
                    val encData = file.readText()
                    if (Logger.getInstance().isDev) {
                        Logger.getInstance().dev("get cache config from file")
                    }
                    val dec = AdEncryptionUtils.decrypt(encData, "", true)
                    // Only a non-empty decrypted result is returned; otherwise the preferences
                    // copy is tried.
                    if (!TextUtils.isEmpty(dec)) return dec
                }
                if (Logger.getInstance().isDev) {
                    Logger.getInstance().dev("get cache config from sp")
                }
                // Returned as stored, possibly null or empty; every caller checks it with
                // TextUtils.isEmpty.
                return PrefUtil.instance.get(
                    context,
                    cachePrefsName,
                    "",
                    cacheKey
                ) as String?
            }
        } catch (ignore: Throwable) {
            Logger.getInstance().error(ignore)
        }
        return null
    }

    /**
     * 处理配置接口响应
     */
    fun handleResponse(response: HttpResponse, firstLoad: Boolean) {
        // Every event reported below uses this elapsed time since requestTime.
        val time = System.currentTimeMillis() - requestTime
        // A successful status with an empty body takes the else branch, the same as a failed
        // status.
        if (response.isSuccess() && !TextUtils.isEmpty(response.body)) {
            var jo: JSONObject? = null
            try {
                // A parse failure leaves jo null, which is reported as ERROR_CONFIG_JSON_EXCEPTION
                // and then handled by the cache fallback.
                jo = JSONObject(response.body)
            } catch (throwable: Throwable) {
            }
            try {
                if (jo == null) {
                    val code = AdError.ERROR_CONFIG_JSON_EXCEPTION.first
                    val req2 = AnalyticsParams()
                    req2.costTime = time
                    req2.code = code
                    EventReporter.instance
                        .reportEvent("sdk_config_resp_fail", req2)
                    fallbackToCache(code, AdError.ERROR_CONFIG_JSON_EXCEPTION.second)
                } else {
                    // A missing code reads as 0 and is treated as success.
                    val code = jo.optInt("code")
                    val message = jo.optString("message")
                    if (code != 0) {
                        // The server code is translated by response.toErrorCode before it is
                        // reported and passed on to the fallback.
                        val errorCode = response.toErrorCode(code)
                        val req2 = AnalyticsParams()
                        req2.costTime = time
                        req2.code = errorCode
                        EventReporter.instance
                            .reportEvent("sdk_config_resp_fail", req2)
                        fallbackToCache(errorCode, message)
                    } else {
                        interval = jo.optInt("")
                        var data = jo.optString("data")
                        val encrypted = jo.optBoolean("encrypted")
                        if (TextUtils.isEmpty(data)) {
                            val errorCode = AdError.ERROR_CONFIG_EMPTY.first
                            val req2 = AnalyticsParams()
                            req2.costTime = time
                            req2.code = errorCode
                            EventReporter.instance
                                .reportEvent("sdk_config_resp_fail", req2)
                            fallbackToCache(errorCode, AdError.ERROR_CONFIG_EMPTY.second)
                        } else {
                            if (encrypted) {
                                // Encrypted data is decrypted with the app secret; an empty result
                                // is treated as a decrypt failure below.
                                data = AdEncryptionUtils.decrypt(data, config.getAppSecret(), false)
                            }
                            // The cache write runs on a background task, so it can finish after
                            // applyConfig below.
                            TaskDispatcher.getInstance().runAsync(CacheWriteTask(this, data))
                            if (TextUtils.isEmpty(data)) {
                                val errorCode = AdError.ERROR_CONFIG_DECRYPT.first
                                // The cache fallback runs before the failure event is reported.
                                fallbackToCache(errorCode, AdError.ERROR_CONFIG_DECRYPT.second)
                                val req2 = AnalyticsParams()
                                req2.costTime = time
                                req2.code = errorCode
                                EventReporter.instance
                                    .reportEvent("sdk_config_resp_fail", req2)
                            } else {
                                if (Logger.getInstance().isDev) {
                                    Logger.getInstance()
                                        .dev("使用服务端配置文件")
                                }
                                val req2 = AnalyticsParams()
                                req2.costTime = time
                                req2.data = data
                                EventReporter.instance
                                    .reportEvent("sdk_config_resp_suc", req2)
                                // notify is true, so a successful apply reports code 0 through
                                // errorCallback.
                                applyConfig(data, true)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                // ConnectException and NoRouteToHostException are subclasses of SocketException,
                // so they must be matched before the SocketException case; anything unlisted
                // becomes 410000.
                val code = when (e) {
                    is UnknownHostException -> 410001
                    is ConnectException -> 410002
                    is SocketTimeoutException -> 410003
                    is SSLException -> 410004
                    is MalformedURLException -> 410005
                    is NoRouteToHostException -> 410006
                    is ProtocolException -> 410007
                    is HttpRetryException -> 410008
                    is SocketException -> 410009
                    is NetworkErrorException -> 410010
                    else -> 410000
                }
                // This path only reports the failure; it does not fall back to the cache.
                if (errorCallback != null) {
                    errorCallback!!.invoke(code, "")
                }
                val req2 = AnalyticsParams()
                req2.costTime = time
                req2.code = code
                EventReporter.instance.reportEvent("sdk_config_resp_fail", req2)
            }
        } else {
            // After the initial load, a failure is only reported as an event, with no retry or
            // callback.
            if (!initialLoad) {
                val code = response.toErrorCode(0)
                val req2 = AnalyticsParams()
                req2.costTime = time
                req2.code = code
                EventReporter.instance.reportEvent("sdk_config_resp_fail", req2)
            } else {
                // Example: failures with retryCount 0, 1 and 2 each trigger a retry; the next
                // failure, with retryCount 3, falls back with ERROR_CONFIG_RETRY, so at most four
                // requests are made.
                if (retryCount < 3) {
                    val code = response.toErrorCode(0)
                    val req2 = AnalyticsParams()
                    req2.costTime = time
                    req2.code = code
                    EventReporter.instance.reportEvent("sdk_config_resp_fail", req2)
                    // The extra API-failure event is sent only when the HTTP call itself failed,
                    // not for a success with an empty body.
                    if (!response.isSuccess()) {
                        val baseUrl = AdEncryptionUtils.getBaseUrl("")
                        val url = "$baseUrl/sdk_config/v3/config"
                        val req3 = AnalyticsParams()
                        req3.api = url
                        req3.code = code
                        req3.put("reporttype", 6)
                        EventReporter.instance.reportEvent("sdk_api_call_fail", req3)
                    }
                    // The count is raised before the new request so the three-retry limit holds
                    // even if the callback arrives synchronously.
                    retryCount++
                    requestConfig(firstLoad)
                } else {
                    fallbackToCache(AdError.ERROR_CONFIG_RETRY.first, AdError.ERROR_CONFIG_RETRY.second)
                }
            }
        }
    }
}
