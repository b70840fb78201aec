package com.zentalix.blizzard.data.repository

import org.json.JSONObject
import retrofit2.Response

/**
 * The non-blank "message" of a JSON error body, which a refused call carries instead of a body.
 * Null when there is none or the error body is not JSON.
 */
internal fun Response<*>.errorBodyMessage(): String? = errorBody()?.string()?.let {
    try { JSONObject(it).optString("message").takeIf { m -> m.isNotBlank() } } catch (_: Exception) { null }
}
