/*
 * Sends one HTTP request described by an HttpRequest through OkHttp and returns the outcome as an
 * AdPair of a Boolean and an HttpResponse. send sets the headers and URL, and for POST and PUT it
 * gets a body from buildRequestBody, which picks raw, JSON or form encoding and passes the text to
 * buildBody for optional gzip. It reuses the client held in HttpClientHolder, creating it on first
 * use, runs the call synchronously and reads the reply text, unzipping gzip replies. The fields
 * startTime and inFlight are rewritten by every send and supply the timings and the Boolean of the
 * returned pair.
 */
package com.sy.adsdk.config

import android.os.SystemClock
import com.sy.adsdk.api.ad.AdPair
import okhttp3.ConnectionPool
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.io.NoSuchFileException

class OkHttpRequester {
    /**
     * Elapsed-realtime milliseconds taken when send starts; both success and failure responses
     * carry it as their startTime.
     */
    var startTime: Long = 0

    /**
     * Stored on the instance, so between calls it holds the value left by the most recent send.
     */
    var inFlight = false

    fun buildRequestBody(request: HttpRequest): RequestBody {
        // An explicit contentType wins; a null or empty one falls back to the Content-Type header,
        // which may itself be absent and leave this null.
        var contentType = request.contentType

        // contentType 为空、则从 header 中获取
        if (contentType.isNullOrEmpty()) {
            contentType = request.headers["Content-Type"]
        }

        if (Logger.enabled)
            Logger.log("OkHttpRequest", "contentType=$contentType")

        // 优先使用 body 进行请求
        val body: String? = request.body
        // A raw body is sent as it is, whatever the params hold; its type string goes through
        // toMediaTypeOrNull, so a null or unparsable value gives a body with no media type.
        if (body != null) {
            return buildBody(contentType?.toMediaTypeOrNull(), body, request.gzip)
        }

        val params: Map<String, Any> = request.params

        // Only the exact value json selects JSON encoding; any other value, including a full MIME
        // type such as application/json, falls through to form encoding.
        if (contentType == "json") {
            return buildBody(
                "application/json; charset=utf-8".toMediaTypeOrNull(),
                JSONObject(params).toString(),
                request.gzip
            )
        }

        // Each key and value is URL-encoded as UTF-8, values via toString; for example {q: "a b",
        // n: 2} becomes q=a+b&n=2, and empty params give an empty body.
        return buildBody(
            "application/x-www-form-urlencoded".toMediaTypeOrNull(),
            params.map { entry ->
                val key = URLEncoder.encode(entry.key, "UTF-8")
                val value = URLEncoder.encode(entry.value.toString(), "UTF-8")
                return@map "$key=$value"
            }.joinToString("&"),
            request.gzip
        )
    }

    fun send(request: HttpRequest): AdPair<Boolean, HttpResponse> {
        var clientResponse: okhttp3.Response? = null
        try {
            // Both fields are reset before anything can throw, so the catch block always sees
            // values from this call.
            startTime = SystemClock.elapsedRealtime()
            this.inFlight = false

            //1.初始化 okhttp-request 构造器
            val clientRequest: Request.Builder = Request.Builder()
            val headerBuilder = Headers.Builder()
            for (entry in request.headers) {
                headerBuilder.add(entry.key, entry.value)
            }

            clientRequest.headers(headerBuilder.build())

            //4. 添加请求url
            clientRequest.url(request.url())

            //5. 配置请求参数
            when (request.method) {
                "POST", "PUT" -> {
                    // Only POST and PUT get a body; a method string other than POST, PUT or GET
                    // matches no branch, so the builder keeps its default GET.
                    val requestBody: RequestBody = buildRequestBody(request)
                    clientRequest.method(request.method, requestBody)
                }

                "GET" -> clientRequest.get()
            }

            //6. 执行请求
            val realRequest = clientRequest.build()
            this.inFlight = true
            // The client is built once with a 5 s connect timeout, 20 s read and write timeouts, a
            // pool keeping up to 10 idle connections for 5 minutes and no automatic retry, then
            // stored for every later send.
            val client = HttpClientHolder.client ?: OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .connectionPool(ConnectionPool(10, 5, TimeUnit.MINUTES))
                .retryOnConnectionFailure(false)
                .build().also {
                    HttpClientHolder.client = it
                }

            // execute blocks the calling thread until the response headers arrive, or throws into
            // the catch block on a timeout or IO error.
            clientResponse = client.newCall(realRequest).execute()

            val endTime = SystemClock.elapsedRealtime()

            val code: Int = clientResponse.code
            val body = clientResponse.body
            // The callback gets the status code and the declared length, which OkHttp reports as
            // -1 when unknown; 0 is passed only when there is no body.
            request.callback?.onProgress(code, if (body != null) body.contentLength() else 0L)

            // A response without a body still counts as completed and carries only the code and
            // the timings.
            if (body == null) {
                return AdPair(
                    true,
                    HttpResponse(
                        code = code,
                        startTime = startTime,
                        endTime = endTime
                    )
                )
            }


            //7.处理返回结果
            val responseEncoding = clientResponse.header("content-encoding") ?: ""

            /**
             * 7.1 获取输入流，这里判断返回的编码格式，是否是gzip编码
             *
             */
            val input: InputStream = if ("gzip" == responseEncoding && clientResponse.isSuccessful) {
                // Decompression happens only when content-encoding is exactly gzip and the status
                // is 2xx; an error reply labelled gzip is read as plain text.
                GZIPInputStream(body.byteStream())
            } else {
                body.byteStream()
            }

            // use closes the reader and with it the response body stream; InputStreamReader
            // decodes with the default charset.
            BufferedReader(InputStreamReader(input)).use { reader ->
                val respBody = reader.readText()

                if (Logger.enabled) {
                    Logger.log("OkHttpRequest", "<-- $code ${request.url()} (${endTime - startTime}ms)")
                    if (responseEncoding.isEmpty()) {
                        Logger.log("OkHttpRequest", "response data no compression")
                    } else {
                        Logger.log(
                                "OkHttpRequest",
                                "response data use $responseEncoding compression"
                        )
                    }
                    Logger.log("OkHttpRequest", respBody)
                    // The logged size is the UTF-8 length of the decoded text, so for a gzip reply
                    // it is the uncompressed size.
                    Logger.log(
                            "OkHttpRequest",
                            "<-- END HTTP (${respBody.toByteArray().size}-byte body)"
                    )
                }

                // Only a header value of exactly 1 marks the body as encrypted; the text is
                // returned as received and is not decrypted here.
                val serverEncrypt = "1" == clientResponse.header("X-Ads-Enc")
                return AdPair(
                    true, HttpResponse(
                        code = code,
                        body = respBody,
                        encrypted = serverEncrypt,
                        startTime = startTime,
                        endTime = endTime
                    )
                )
            }

        } catch (e: Throwable) {
            // Closes the body when the failure came after the response arrived; if execute itself
            // threw, clientResponse is still null and nothing is closed.
            clientResponse?.body?.close()
            val endTime = SystemClock.elapsedRealtime()
            when (e) {
                is NoSuchFileException,
                is java.lang.NoSuchMethodException,
                is java.lang.NoSuchMethodError,
                is java.lang.NoClassDefFoundError,
                is java.lang.NoSuchFieldError,
                is java.lang.ExceptionInInitializerError -> {
                    // Missing-class, missing-member and initializer errors set
                    // HttpClientHolder.enabled to false and return false whatever inFlight holds.
                    HttpClientHolder.enabled = false
                    if (Logger.enabled)
                        Logger.log(e)
                    return AdPair(
                        false, HttpResponse(
                            code = 0,
                            startTime = startTime,
                            endTime = endTime,
                            exception = e
                        )
                    )
                }

                else -> {
                    if (Logger.enabled) {
                        Logger.log("OkHttpRequest", "<-- 请求失败 ${request.url()} (${endTime - startTime}ms)")
                        Logger.log("OkHttpRequest", e.stackTraceToString())
                        Logger.log("OkHttpRequest", "<-- END HTTP (0-byte body)")
                    }
                    // The first value is inFlight, which is set just before the client is obtained
                    // and the call executed. An exception thrown while the request is still being
                    // built leaves it false.
                    return AdPair(
                        inFlight, HttpResponse(
                            code = 0,
                            startTime = startTime,
                            endTime = endTime,
                            exception = e
                        )
                    )
                }
            }
        }
    }

    fun buildBody(type: MediaType?, content: String, gzip: Boolean): RequestBody {
        // The whole content is compressed in memory before the request body is created.
        if (gzip) {
            val out = ByteArrayOutputStream()

            // use closes the gzip stream first, which writes its trailer, so toByteArray below
            // sees a complete gzip stream.
            GZIPOutputStream(out).use {
                it.write(content.toByteArray())
            }

            return out.toByteArray().toRequestBody(type)
        }

        // Without gzip the string is encoded as UTF-8; type may be null, giving a body with no
        // media type.
        return content.toRequestBody(type)
    }
}
