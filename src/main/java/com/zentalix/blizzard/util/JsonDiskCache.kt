package com.zentalix.blizzard.util

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.lang.reflect.Type

/**
 * Lists kept as JSON files under cacheDir/json_cache, one file per key, so screens can show the
 * last answer while offline. A missing or unreadable file reads as null.
 */
class JsonDiskCache(context: Context) {
    private val dir = File(context.cacheDir, "json_cache")
    private val gson = Gson()

    fun write(key: String, list: List<*>) {
        dir.mkdirs()
        file(key).writeText(gson.toJson(list))
    }

    fun <T> readList(key: String, type: Type): List<T>? = try {
        file(key).takeIf { it.exists() }?.let { gson.fromJson<List<T>>(it.readText(), type) }
    } catch (e: Exception) {
        null
    }

    private fun file(key: String) = File(dir, key.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json")
}
