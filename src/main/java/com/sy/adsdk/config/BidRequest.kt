/*
 * Builds one ad bid request for each call to requestAd and hands the reply to the handler that
 * responseHandler returns. requestAd does its work on EventLoop. It may pass the job to
 * ProtoAdRequest, then checks connectivity, creates a client request id, reports a start event and
 * applies frequency control. It then builds a JSON body from the imp, device, app, geo and user
 * builders, encrypts it with the app secret and posts it asynchronously with time and key headers.
 * The ids, start time, request count and URL are kept in fields, so the handler and reportRespFail
 * can read them after the send.
 */
package com.sy.adsdk.config

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.SystemClock
import android.text.TextUtils
import com.sy.adsdk.api.SYAdInitConfig
import com.sy.adsdk.api.SYCustomController
import com.sy.adsdk.api.SYLocation
import com.sy.adsdk.api.ad.AdError
import com.sy.adsdk.api.internal.AdCodeConfig
import com.sy.adsdk.api.internal.AdLoadParamsExt
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * This class is open so that ProtoAdRequest can inherit requestAd and supply its own reply
 * handler. config provides appId and appSecret, and loadParams provides the slot, ext and ad code
 * config.
 */
internal open class BidRequest(@JvmField val config: SYAdInitConfig, @JvmField val loadParams: AdLoadParamsExt) {

    /**
     * requestAd calls onError directly when there is no network, when frequency control denies the
     * request, or when building throws. Otherwise the response handler decides which method is
     * called.
     */
    interface AdRequestCallback {

        fun onSuccess(ads: List<AdItemBase>)
        fun onError(error: AdError)
    }

    /**
     * This is set from elapsedRealtime right after the client id is created, so durations measured
     * from it do not shift when the wall clock changes.
     */
    @JvmField
    var requestStartTime: Long = 0
    /**
     * This is filled from the frequency-control result and sent as req_count.
     */
    @JvmField
    var requestCount = 0
    /**
     * When this is empty, getRequestId falls back to clientRequestId.
     */
    private var presetRequestId: String = "" // 预设的ad request id（用来在内部兜底ad请求 和 广告上报 保证req_id一致）
    @JvmField
    var clientRequestId: String = "" // 每次广告请求都生成
    @JvmField
    var bidUrl: String = ""
    @JvmField
    var mediaRequestId: String = "" // 媒体透传的media_request_id

    /**
     * It returns this so calls can be chained. Set it before requestAd, or the preset id will not
     * reach the body or the start event.
     */
    fun setPresetRequestId(presetRequestId: String): BidRequest {
        this.presetRequestId = presetRequestId
        return this
    }

    /**
     * All puts share one try block, so an exception from any getter skips the remaining keys and
     * the partial object is returned instead of thrown. Every key ending in "e" is sent empty, and
     * so are m3r, m5r and m6r.
     */
    private fun buildDeviceInfo(context: Context?): JSONObject {
        val params = JSONObject()
        try {
            val m1r = DeviceIdProvider.getM1r(context)
            val m0r = DeviceIdProvider.getM0r(context)
            val m4r = DeviceIdProvider.getM4r()
            params.put("os", 2)
            params.put("osv", DeviceInfo.getOsVersion()) //操作系统版本
            params.put("device_type", DeviceInfo.getDeviceType(context)) //设备类型
            params.put("sw", DeviceInfo.getScreenWidth(context)) //屏幕宽
            params.put("sh", DeviceInfo.getScreenHeight(context)) //屏幕高
            params.put("dpi", DeviceInfo.getDpi(context)) //屏幕逻辑密度
            val netConnectObserve = NetConnectObserve.getInstance()
            // The observer is refreshed before connType is read.
            netConnectObserve.refresh()
            params.put("conn_type", netConnectObserve.connType) //网络连接类型
            params.put("carrier", DeviceInfo.getCarrier(context))
            params.put("brand", DeviceInfo.getBrand()) // 手机品牌
            params.put("model", DeviceInfo.getModel()) //设备型号
            params.put("m0r", m0r)
            params.put("m0e", "")
            params.put("m1r", m1r)
            params.put("m1e", "")
            params.put("m2r", DeviceIdProvider.getM2r(context, null))
            params.put("m2e", "")
            params.put("m3r", "")
            params.put("m3e", "")
            params.put("m4r", m4r)
            params.put("m4e", "")
            params.put("m5r", "")
            params.put("m6r", "")
            params.put("boot_mark", DeviceInfo.getBootMark()) //设备启动标识
            params.put("update_mark", DeviceInfo.getUpdateMark()) //设备更新标识
            //系统信息拓展
            params.put("detail", buildSystemInfo(context))
            //UA
            params.put("ua", DeviceIdProvider.getUserAgent(context))
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return params
    }

    // 系统信息拓展
    private fun buildSystemInfo(context: Context?): JSONObject {
        val params = JSONObject()
        try {
            //编译时间
            params.put("compile_time", DeviceInfo.getCompileTime())
            params.put("ag_ver", AgConnectReflect.getAgVersion(context).toString())
            params.put("hms_ver", AppInfo.getHmsVersion(context)) //hms版本
            params.put("app_install_time", AppInfo.getInstallTime(context).toString()) //应用安装时间
            params.put("startup_time", DeviceInfo.getStartupTime().toString()) //启动时间
            params.put("update_time", DeviceInfo.getCompileTime()) //更新时间
            params.put("init_time", DeviceInfo.getInitTime().toString())
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return params
    }

    /**
     * The result always has at most one element, with id "1". A non-numeric slotId makes toInt
     * throw, and the catch then returns an empty array.
     */
    private fun buildImpInfo(): JSONArray {
        val imps = JSONArray()
        try {
            val imp = JSONObject()
            imp.put("id", "1")
            val slot = loadParams.params.slotId.toInt()
            imp.put("slot", slot)
            //是否全屏
            imp.put("is_screen", false)
            //是否屏蔽广告推荐（读取一次后缓存）
            if (SdkConfigHolder.enablePersonalRecommend == null) {
                val stored = PrefUtil.instance.get(AppContextHolder.context, "enablePersonalRecommend", true) as Boolean?
                SdkConfigHolder.enablePersonalRecommend = stored ?: true
            }
            val enablePersonalRecommend = SdkConfigHolder.enablePersonalRecommend
            // The value is 1 only when the flag is false. A stored false gives 1, while true or a
            // missing value gives 0.
            imp.put("block_custom", if (enablePersonalRecommend == false) 1 else 0)
            imps.put(imp)
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return imps
    }

    private fun buildAppInfo(): JSONObject {
        val params = JSONObject()
        val context = AppContextHolder.context
        try {
            params.put("bundle_id", AppInfo.getPackageName(context)) //应用包名
            params.put("app_name", AppInfo.getAppName(context))
            params.put("app_version", AppInfo.getVersionName(context))
            params.put("installed", InstallApps.getInstalled())
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return params
    }

    /**
     * This method has no try block, so a JSONException from put reaches requestAd's outer catch
     * and becomes ERROR_REQUEST_UNKNOWN.
     */
    @Throws(JSONException::class)
    private fun buildGeoInfo(): JSONObject {
        val params = JSONObject()
        val customController: SYCustomController? = SdkConfigHolder.config?.controller
        // When the host controller disallows location, its own location is sent. With no
        // controller, or when location is allowed, LocationHolder's last location is used. If the
        // chosen source is null, geo is sent as an empty object.
        val location: SYLocation? = if (customController != null && !customController.isCanUseLocation) {
            customController.sYLocation
        } else {
            LocationHolder.lastLocation
        }
        if (location != null) {
            params.put("lat", location.latitude)
            params.put("lon", location.longitude)
            // Milliseconds are converted to whole seconds, so 12345 becomes 12.
            params.put("time", location.locationTime / 1000)
            params.put("type", location.sendProvider)
        }
        return params
    }

    /**
     * A preset id wins over the client id. Before the first requestAd, with no preset set, this
     * returns an empty string.
     */
    fun getRequestId(): String {
        return if (TextUtils.isEmpty(presetRequestId)) clientRequestId else presetRequestId
    }

    /**
     * The method returns at once, and the callback fires later from EventLoop or from the HTTP
     * handler.
     */
    fun requestAd(callback: AdRequestCallback) {
        if (Logger.isDebug) {
            Logger.log("adrequest request")
        }

        EventLoop.post {
            // 开关打开时交给ProtoAdRequest处理
            if (EventBlacklist.getInstance().useRetryRequest && this !is ProtoAdRequest) {
                val protoRequest = ProtoAdRequest(config, loadParams)
                protoRequest.setPresetRequestId(presetRequestId)
                protoRequest.requestAd(callback)
                return@post
            }

            try {
                if (Logger.isDebug) {
                    Logger.log("ad request opt optimize=true")
                }
                //判断网络是否可用
                val context = AppContextHolder.context
                if (context != null) {
                    var noNetwork = false
                    // Without ACCESS_NETWORK_STATE the check is skipped and the request goes
                    // ahead. A null activeNetworkInfo counts as no network.
                    try {
                        if (PermissionUtil.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
                            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val info = connectivityManager.activeNetworkInfo
                            if (info == null || !info.isConnected) {
                                noNetwork = true
                            }
                        }
                    } catch (t: Throwable) {
                        Logger.logError(t)
                    }

                    if (noNetwork) {
                        callback.onError(AdError(AdError.ERROR_REQUEST_NO_NETWORK))
                        return@post
                    }
                }
                //生成客户端请求id
                val id = UUID.randomUUID().toString().replace("-", "") + System.currentTimeMillis() / 1000
                clientRequestId = id
                requestStartTime = SystemClock.elapsedRealtime()

                // 媒体透传的media_request_id
                try {
                    val ext = loadParams.params.ext
                    if (ext != null) {
                        // A missing key becomes "", and any other value is converted with
                        // toString. If this throws, the previous mediaRequestId is kept.
                        mediaRequestId = (ext["media_request_id"] ?: "").toString()
                    }
                } catch (t: Throwable) {
                }

                val adConfig: AdCodeConfig? = loadParams.adConfig
                //埋点 开始请求
                try {
                    val analyticsParams = AnalyticsParams()
                    if (adConfig != null) {
                        analyticsParams.bidType = adConfig.bidType
                        analyticsParams.slotId = adConfig.slotId
                        analyticsParams.adCodeId = adConfig.adCodeId
                    }
                    analyticsParams.requestId = getRequestId()
                    analyticsParams.clientRequestId = clientRequestId
                    analyticsParams.installed = InstallApps.getInstalled()
                    analyticsParams.mediaRequestId = mediaRequestId
                    EventReporter.instance.reportEvent("sdk_ad_req", analyticsParams)
                } catch (t: Throwable) {
                    Logger.logError(t)
                }

                //广告请求频控判断
                val toDay = FrequencyControl.check(AppContextHolder.context, loadParams.adConfig)
                if (!toDay.allowed) {
                    Logger.log("adn=0, adType=" + loadParams.adConfig.adType + ", 不满足频控")
                    val error = AdError(AdError.ERROR_REQUEST_FC)
                    reportRespFail(error.code, "", 0)
                    callback.onError(error)
                    return@post
                }
                requestCount = toDay.requestCount
                val showCount = toDay.showCount
                //广告参数请求
                val ts = System.currentTimeMillis() / 1000

                val params = JSONObject()
                // A non-numeric appId makes toInt throw, and the outer catch turns that into
                // ERROR_REQUEST_UNKNOWN.
                params.put("mid", config.appId.toInt())
                //广告位信息
                params.put("imp", buildImpInfo())
                //设备信息
                params.put("device", buildDeviceInfo(AppContextHolder.context))
                //媒体信息
                params.put("app", buildAppInfo())

                //地理位置信息（可能为空）
                params.put("geo", buildGeoInfo())
                //用户信息（可能为空）
                val user = JSONObject()
                try {
                    // Age defaults to 18 and gender to 0 when the config or its ext is absent.
                    val age = SdkConfigHolder.config?.ext?.ageGroup ?: 18
                    user.put("age", age)
                    val gender = SdkConfigHolder.config?.ext?.gender ?: 0
                    user.put("gender", gender)
                } catch (e: Exception) {
                    Logger.logError(e)
                }
                params.put("user", user)
                //版本号
                params.put("v", "2.3.7.0")
                //插件版本
                params.put("plgv", Integer.MAX_VALUE.toString())
                //时间戳，单位秒
                params.put("ts", ts)
                //请求广告id
                params.put("req_id", getRequestId())
                params.put("req_count", requestCount)
                params.put("show_count", showCount)
                //广告请求token
                val xAdsKey = AdEncryptionUtils.md5(ts.toString() + config.appSecret).lowercase(Locale.getDefault())
                if (Logger.isDebug) {
                    Logger.log("adx广告请求参数：$params")
                    Logger.log("request thread=" + Thread.currentThread().name)
                }
                //加密请求体
                val data = AdEncryptionUtils.encrypt(params.toString(), config.appSecret)
                //连接模板 {{host}}/bid?mid={{mid}}
                val mid = config.appId
                // The base address is stored base64-encoded and decoded at run time. useHttp
                // chooses between the two bases, then "/bid?mid=" and appId are appended.
                bidUrl = (if (EventBlacklist.getInstance().useHttp) AdEncryptionUtils.base64Decode("aHR0cDovL2JpZC5hZGJpZGluZy5jb20=") else AdEncryptionUtils.base64Decode("aHR0cHM6Ly9iaWQuYWRiaWRpbmcuY29t")) + "/bid?mid=" + mid
                if (Logger.isDebug) {
                    Logger.log("request build param cost=" + (SystemClock.elapsedRealtime() - requestStartTime))
                }
                val request = HttpRequest(bidUrl)
                        .header("Content-Type", "application/json")
                        .header("X-ADS-TIME", ts.toString())
                        .header("X-ADS-KEY", xAdsKey)
                        .encoding("gzip")
                        .body(data)
                request.gzip = true
                request.enableRespUgzip = false
                request.enableHttpOptimize = EventBlacklist.getInstance().httpOptimize
                // From here on, onSuccess or onError comes from the handler that responseHandler
                // returns.
                request.setAsync(true).execute(responseHandler(callback))
            } catch (t: Throwable) {
                // Any throw while building, such as a number or JSON error, ends in
                // ERROR_REQUEST_UNKNOWN without an sdk_ad_resp_fail event.
                Logger.logError(t)
                callback.onError(AdError(AdError.ERROR_REQUEST_UNKNOWN))
            }
        }

    }

    /** The handler that reads the bid reply; ProtoAdRequest reads protobuf. */
    open fun responseHandler(callback: AdRequestCallback): HttpRequest.Callback =
        JsonAdResponseHandler(this, callback)

    // 错误回报Analytics
    fun reportRespFail(errorCode: Int, errorMsg: String, costMs: Long) {
        val adConfig: AdCodeConfig? = loadParams.adConfig
        try {
            val analyticsParams = AnalyticsParams()
            analyticsParams.errorCode = errorCode
            analyticsParams.errorMsg = errorMsg
            if (adConfig != null) {
                analyticsParams.bidType = adConfig.bidType
                analyticsParams.slotId = adConfig.slotId
                analyticsParams.adCodeId = adConfig.adCodeId
            }
            analyticsParams.requestId = getRequestId()
            analyticsParams.clientRequestId = clientRequestId
            analyticsParams.respCostMs = costMs
            analyticsParams.mediaRequestId = mediaRequestId
            EventReporter.instance.reportEvent("sdk_ad_resp_fail", analyticsParams)
        } catch (t: Throwable) {
            Logger.logError(t)
        }
    }
}
