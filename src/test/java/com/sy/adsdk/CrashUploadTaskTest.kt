/*
 * Tests crash-file upload. On init the SDK reads crash files from filesDir/syad/crash, both plain
 * JSON and a wrapper holding crash_version and signed crash_data, sends them to /tracking/sl and
 * deletes them. A CrashUploadTask run directly over a CrashUploader pointed at a chosen directory
 * keeps the files and reports sdk_api_call_fail when the server answers 500. It deletes them once
 * the server answers code 0.
 */
package com.sy.adsdk

import com.sy.adsdk.config.AdEncryptionUtils
import com.sy.adsdk.config.CrashUploadTask
import com.sy.adsdk.config.CrashUploader
import com.sy.adsdk.config.HttpResponse
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CrashUploadTaskTest : SdkTestBase() {

    /** A plain and an encrypted crash file in [dir]. */
    private fun crashFiles(dir: File) = dir.apply {
        mkdirs()
        File(this, "a").writeText("""{"m":"plain"}""")
        val sealed = AdEncryptionUtils.sign("""{"m":"sealed"}""", "CRASH_AES_KEY_PLACEHOLDER_32BYTE")
        File(this, "b").writeText(JSONObject().put("crash_version", 1).put("crash_data", sealed).toString())
    }

    private fun reports() = server.uploads.flatMap { u -> (0 until u.length()).map { u.getJSONObject(it).optString("m") } }

    @Test
    fun initUploadsCrashFilesAndDeletesThem() {
        val dir = crashFiles(File(app.filesDir, "syad/crash"))
        // A truncated JSON file: it must still be removed, and it adds no m value to the reports.
        File(dir, "c").writeText("""{"m":"cut""")
        initSdk()
        waitUntil { dir.list()!!.isEmpty() }
        // optString gives an empty string for reports without m, and those are filtered out.
        assertEquals(listOf("plain", "sealed"), reports().filter { it.isNotEmpty() }.sorted())
        assertTrue(server.requests.any { it.path == "/tracking/sl?appid=1001" })
    }

    @Test
    fun failedUploadKeepsFilesReportsAndFreesUploader() {
        initSdk()
        val dir = crashFiles(File(app.cacheDir, "crash"))
        val uploader = CrashUploader { dir }
        server.reply("/tracking/sl", "", 500)
        // The task hands its HttpResponse to the callback, which await returns.
        assertEquals(500, await<HttpResponse> { CrashUploadTask(uploader, it)() }.code)
        // Both files stay after the failed upload, ready for the retry below.
        assertEquals(2, dir.list()!!.size)
        drainEventLoop()
        assertTrue(storedEvents().any { (id, a) ->
            id == "sdk_api_call_fail" && a.optString("api").endsWith("/tracking/sl?appid=1001")
        })

        server.reply("/tracking/sl", """{"code":0}""")
        assertTrue(await<HttpResponse> { CrashUploadTask(uploader, it)() }.isSuccess())
        assertEquals(0, dir.list()!!.size)
    }
}
