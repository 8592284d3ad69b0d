/*
 * Carries the result of one HTTP call. isSuccess needs a 2xx status and no exception. toErrorCode
 * maps a transport exception to a fixed 4100xx code.
 */
package com.sy.adsdk.config

import android.accounts.NetworkErrorException
import java.net.ConnectException
import java.net.HttpRetryException
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** What an HTTP call gave: status, body, whether the server encrypted it, and the transport span. */
class HttpResponse(
    @JvmField val code: Int = 0,
    @JvmField val body: String? = null,
    @JvmField val encrypted: Boolean = false,
    @JvmField val startTime: Long = 0,
    @JvmField val endTime: Long = 0,
    @JvmField val exception: Throwable? = null
) {
    /**
     * Empty when there is no exception or the exception has no message.
     */
    @JvmField
    val message: String = exception?.message ?: ""

    /**
     * Any exception fails the call, even when a 2xx code was also recorded.
     */
    fun isSuccess(): Boolean = code in 200..299 && exception == null

    /** The network error code of the exception, else [code]. */
    fun toErrorCode(code: Int): Int = when (exception) {
        // ConnectException and NoRouteToHostException are subclasses of SocketException, so they
        // must be checked before it to keep their own codes. For example, a ConnectException gives
        // 410002, not 410009. Without an exception, the argument is returned, not the stored code.
        null -> code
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
}
