/*
 * Gives JavaScript the AppFontScale module. It saves a font scale and applies it at once to the
 * app resources and to React Native's DisplayMetricsHolder. It also restarts the app so a new
 * process starts with the stored scale.
 */
package com.valdetro.novelapp

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Process

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.DisplayMetricsHolder

class AppFontScaleModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String {
    return "AppFontScale"
  }

  @ReactMethod
  fun setFontScale(scale: Double) {
    // Uses the same 0.8..1.3 range as appFontScale(). For example, 1.5 is stored as 1.3.
    val scaleValue = scale.toFloat().coerceIn(0.8f, 1.3f)
    val preferences = reactContext.getSharedPreferences(APP_FONT_SCALE_PREFERENCES, Context.MODE_PRIVATE)
    val currentScale = preferences.getFloat(APP_FONT_SCALE_KEY, DEFAULT_FONT_SCALE)
    // A change smaller than 0.001 is treated as no change, so repeat calls neither write
    // preferences nor rescale.
    if (kotlin.math.abs(currentScale - scaleValue) < 0.001f) return
    preferences.edit().putFloat(APP_FONT_SCALE_KEY, scaleValue).apply()

    val configuration = Configuration(reactContext.resources.configuration)
    configuration.fontScale = scaleValue
    reactContext.resources.updateConfiguration(configuration, reactContext.resources.displayMetrics)
    // Sets scaledDensity to density times scale. For example, a density of 2.0 and a scale of 1.2
    // give 2.4.
    reactContext.resources.displayMetrics.scaledDensity = reactContext.resources.displayMetrics.density * scaleValue
    // The holder is re-initialised first and its scaledDensity values are overridden afterwards,
    // so the scale survives the re-initialisation.
    DisplayMetricsHolder.initDisplayMetrics(reactContext)
    DisplayMetricsHolder.getWindowDisplayMetrics().scaledDensity = DisplayMetricsHolder.getWindowDisplayMetrics().density * scaleValue
    DisplayMetricsHolder.getScreenDisplayMetrics().scaledDensity = DisplayMetricsHolder.getScreenDisplayMetrics().density * scaleValue
  }

  @ReactMethod
  fun restartApp() {
    // Returns silently if the package has no launch intent.
    val intent = reactContext.packageManager.getLaunchIntentForPackage(reactContext.packageName) ?: return
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    reactContext.startActivity(intent)
    // Ends the current process after the new task starts. The new process picks up the stored
    // scale through attachBaseContext.
    Process.killProcess(Process.myPid())
  }
}
