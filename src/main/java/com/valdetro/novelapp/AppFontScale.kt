/*
 * Stores the user's font scale in private shared preferences and applies it to a Context or
 * Configuration. The stored value is clamped on every read.
 */
package com.valdetro.novelapp

import android.content.Context
import android.content.res.Configuration

const val APP_FONT_SCALE_PREFERENCES = "app_font_scale"
const val APP_FONT_SCALE_KEY = "scale"
const val DEFAULT_FONT_SCALE = 1.0f

/**
 * Falls back to 1.0 when nothing is stored, then clamps to 0.8..1.3. For example, a stored 2.0
 * comes back as 1.3.
 */
fun Context.appFontScale(): Float {
  return getSharedPreferences(APP_FONT_SCALE_PREFERENCES, Context.MODE_PRIVATE)
    .getFloat(APP_FONT_SCALE_KEY, DEFAULT_FONT_SCALE)
    .coerceIn(0.8f, 1.3f)
}

fun Context.withAppFontScale(): Context {
  // Works on a copy, so the context's live configuration is left unchanged.
  val configuration = Configuration(resources.configuration)
  configuration.fontScale = appFontScale()
  return createConfigurationContext(configuration)
}

fun Configuration.withAppFontScale(context: Context): Configuration {
  val scaledConfiguration = Configuration(this)
  scaledConfiguration.fontScale = context.appFontScale()
  return scaledConfiguration
}
