package com.sy.adsdk.config

import org.json.JSONArray

/** The packages, of those the config lists, that are installed. */
object InstallApps {
    @Volatile
    private var installed: List<String> = emptyList()

    fun set(packages: List<String>) {
        installed = packages
    }

    fun getInstalled(): JSONArray = JSONArray(installed)
}
