/*
 * Exposes the splash dialog to JS as a native module. show() covers the current activity
 * full-screen with no window animation, and hide() posts SplashScreen.hide() to the UI thread,
 * ignoring all four of its arguments. getStartupMetrics() pairs the process start time with the
 * shown and hidden times that SplashScreen records, all as uptime milliseconds.
 */
package com.galteza.rnsplashscreen

import android.os.Process
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = NativeSplashScreenSpec.NAME)
class SplashScreenModule(reactContext: ReactApplicationContext) : NativeSplashScreenSpec(reactContext) {
  override fun show() {
    // With no current activity the call does nothing, so a show() made before the host has an
    // activity is silently dropped.
    val activity = reactApplicationContext.currentActivity ?: return
    SplashScreen.show(activity, true, false)
  }

  override fun hide(str: String?, d: Double, d2: Double, str2: String?) {
    UiThreadUtil.runOnUiThread { SplashScreen.hide() }
  }

  /** Uptime milliseconds of the process start and of the splash shown and hidden (0 if not yet). */
  override fun getStartupMetrics(promise: Promise) {
    promise.resolve(
      Arguments.createMap().apply {
        putDouble("processStartedAt", Process.getStartUptimeMillis().toDouble())
        putDouble("splashShownAt", SplashScreen.shownAt.toDouble())
        putDouble("splashHiddenAt", SplashScreen.hiddenAt.toDouble())
      },
    )
  }
}
