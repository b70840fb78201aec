package com.zentalix.blizzard.util

import android.content.Context
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * OkHttp's cookie jar, kept in the private "blizzard_cookies" file so cookies outlive a restart.
 * Each cookie is stored as its Set-Cookie text beside a URL of its own domain and path, and parsed
 * back from them on the next start.
 */
@Singleton
class CookieManager @Inject constructor(
    @ApplicationContext context: Context,
    private val gson: Gson
) : CookieJar {
    private val prefs = context.getSharedPreferences("blizzard_cookies", Context.MODE_PRIVATE)
    private val cookies = LinkedHashMap<String, Cookie>()

    init {
        val stored = prefs.getString(KEY_COOKIES, null)
        stored?.let { gson.fromJson(it, Array<Array<String>>::class.java) }?.forEach { (url, text) ->
            Cookie.parse(url.toHttpUrl(), text)?.let { cookies[key(it)] = it }
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { this.cookies[key(it)] = it }
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        if (cookies.values.removeAll { it.expiresAt < now }) persist()
        return cookies.values.filter { it.matches(url) }
    }

    @Synchronized
    fun clearCookies() {
        cookies.clear()
        persist()
    }

    private fun key(cookie: Cookie) = "${cookie.domain}|${cookie.path}|${cookie.name}"

    private fun persist() {
        val rows = cookies.values.map { cookie ->
            val scheme = if (cookie.secure) "https" else "http"
            arrayOf("$scheme://${cookie.domain}${cookie.path}", cookie.toString())
        }
        prefs.edit().putString(KEY_COOKIES, gson.toJson(rows)).apply()
    }

    private companion object {
        const val KEY_COOKIES = "cookies"
    }
}
