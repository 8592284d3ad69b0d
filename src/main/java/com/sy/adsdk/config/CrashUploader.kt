package com.sy.adsdk.config

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** Where the crash files lie, and whether an upload of them is under way. */
class CrashUploader(var fileProvider: (() -> File?)?) {
    val mUploading = AtomicBoolean(false)
}
