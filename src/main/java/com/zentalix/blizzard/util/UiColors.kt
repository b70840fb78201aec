/*
 * Looks up the app's color resources through the caller's Context and reports whether that
 * context's UI mode is night. Each color helper is a single ContextCompat.getColor call that
 * returns a packed ARGB int. None of them caches a value, so callers should pass the context whose
 * theme they are drawing in.
 */
package com.zentalix.blizzard.util

import android.content.Context
import android.content.res.Configuration
import androidx.core.content.ContextCompat
import com.zentalix.blizzard.R

/** Resolve theme colors from context so day/night resource qualifiers apply. */
object UiColors {
    /**
     * Masks uiMode down to its night bits, so only an explicit night setting returns true;
     * UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both give false.
     */
    fun isNight(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    fun primaryText(context: Context) = ContextCompat.getColor(context, R.color.text_primary)
    fun secondaryText(context: Context) = ContextCompat.getColor(context, R.color.text_secondary)
    fun tertiaryText(context: Context) = ContextCompat.getColor(context, R.color.text_tertiary)
    fun accent(context: Context) = ContextCompat.getColor(context, R.color.accent)
    fun surface(context: Context) = ContextCompat.getColor(context, R.color.surface)
    fun surfaceVariant(context: Context) = ContextCompat.getColor(context, R.color.surface_variant)
    fun success(context: Context) = ContextCompat.getColor(context, R.color.success)
    fun error(context: Context) = ContextCompat.getColor(context, R.color.error)
    fun warning(context: Context) = ContextCompat.getColor(context, R.color.warning)
    fun chipBackground(context: Context) = ContextCompat.getColor(context, R.color.chip_background)
    fun chipText(context: Context) = ContextCompat.getColor(context, R.color.chip_text)
    fun pageBackground(context: Context) = ContextCompat.getColor(context, R.color.background_primary)
}
