/*
 * A task that writes the config text, encrypted as Base64 by AdEncryptionUtils.encrypt, to
 * filesDir/syad/syad_adconfig.dat. Write errors are logged, not thrown.
 */
package com.sy.adsdk.config

import java.io.File

/** Writes the config, encrypted, to the file that AdConfigLoader.readCachedConfig reads back. */
class CacheWriteTask(private val loader: AdConfigLoader, private val data: String) : () -> Unit {

    override fun invoke() {
        if (data.isEmpty()) return
        // The context comes from AppContextHolder, so nothing is written before init has set it.
        val context = AppContextHolder.context ?: return
        try {
            val dir = File(context.filesDir, "syad")
            dir.mkdirs()
            File(dir, "syad_adconfig.dat").writeText(AdEncryptionUtils.encrypt(data, ""))
        } catch (e: Throwable) {
            Logger.error(e)
        }
    }
}
