/*
 * Gathers crash report files from a directory supplied by the uploader, turns each one into a JSON
 * object and sends them all as one encrypted, signed request. Invoking the task asks the
 * uploader's file provider for the directory. The uploader's atomic flag keeps only one upload in
 * flight at a time. The files that were read go, together with the uploader and callback, to
 * CrashUploadCallback, which receives the reply.
 */
package com.sy.adsdk.config

import android.text.TextUtils
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal class CrashUploadTask(
    private val uploader: CrashUploader,
    private val callback: ((HttpResponse) -> Unit)?
) : () -> Unit {

    override fun invoke() {
        // Nothing happens when no provider is set or when it returns null.
        val crashPath = uploader.fileProvider?.invoke()
        crashPath?.let {
            uploadInner(it, callback)
        }
    }

    private fun uploadInner(crashPath: File?, callback: ((HttpResponse) -> Unit)?) {
        if (Logger.isDebug) {
            Logger.debug("uploadInner mUploading=${uploader.mUploading.get()}")
        }
        // This is only a quick early exit; the compareAndSet below is what stops two threads from
        // both starting an upload.
        if (uploader.mUploading.get()) {
            return
        }
        try {
            if (!uploader.mUploading.compareAndSet(false, true)) {
                return
            }
            var crashArr: Array<File> = crashPath?.listFiles() ?: arrayOf()
            if (crashArr.isEmpty()) {
                // The flag must be cleared on every early return, or all later uploads would be
                // blocked. Once the request is sent, the flag is left set here.
                uploader.mUploading.compareAndSet(true, false)
                return
            }
            val crashJson = JSONArray()
            // Caps one batch at 100 files. For example, 150 files leave the first 100, in the
            // order listFiles returned them.
            if (crashArr.size >= 100) {
                crashArr = crashArr.copyOfRange(0, 100)
            }
            crashArr.asSequence().forEach {
                try {
                    FileInputStream(it).use { fis ->
                        val bytes = fis.readBytes()
                        val crashStr = String(bytes, Charsets.UTF_8)
                        val crashJo = JSONObject(crashStr)
                        // A version-1 file wraps an encrypted report in crash_data, and a blank
                        // decryption result is dropped. Any other file is sent exactly as it was
                        // read.
                        if (crashJo.has("crash_version") && crashJo.optInt("crash_version") == 1) {
                            val decryptCrash = AdEncryptionUtils.decrypt(
                                crashJo.optString("crash_data"),
                                "CRASH_AES_KEY_PLACEHOLDER_32BYTE",
                                false
                            )
                            if (!TextUtils.isEmpty(decryptCrash)) {
                                crashJson.put(JSONObject(decryptCrash))
                            }
                        } else {
                            crashJson.put(crashJo)
                        }
                    }
                } catch (e: Throwable) {
                    // A file that can't be read is left out of the upload, and deleted with the sent files.
                    Logger.error(e)
                }
            }

            val appConfig = SdkConfigHolder.config
            val key = appConfig?.appSecret ?: ""
            val appId = appConfig?.appId ?: ""
            val upServerTime = System.currentTimeMillis() / 1000
            val crashAnalysisUrl: String =
                AdEncryptionUtils.base64Decode("aHR0cHM6Ly9zbC5hZGJpZGluZy5jb20=") + "/tracking/sl?appid=${appId}"
            val encryData = AdEncryptionUtils.encrypt(crashJson.toString(), key)
            if (Logger.isDebug) {
                Logger.debug("upload crash start ")
            }
            HttpRequest(crashAnalysisUrl)
                .body(encryData)
                .header("Content-Type","application/json")
                .header("X-ADS-TIME",upServerTime.toString())
                .header("X-ADS-KEY", AdEncryptionUtils.md5(upServerTime.toString() + key).lowercase(Locale.getDefault()))
                .setAsync(true)
                .execute(CrashUploadCallback(uploader, callback, crashAnalysisUrl, crashArr))
        } catch (e: Throwable) {
            Logger.error(e)
            // Any failure before the request is handed off releases the flag, so the next run can
            // try again.
            uploader.mUploading.compareAndSet(true, false)
        }

    }
}
