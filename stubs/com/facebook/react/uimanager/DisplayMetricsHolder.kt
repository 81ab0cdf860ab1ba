// Stand-in for React Native, whose runtime is native code for Android: the display metrics React
// Native caches, copied from a context.
package com.facebook.react.uimanager

import android.content.Context
import android.util.DisplayMetrics

object DisplayMetricsHolder {
  private var windowDisplayMetrics: DisplayMetrics? = null
  private var screenDisplayMetrics: DisplayMetrics? = null

  @JvmStatic
  fun initDisplayMetrics(context: Context) {
    val metrics = context.resources.displayMetrics
    windowDisplayMetrics = DisplayMetrics().apply { setTo(metrics) }
    screenDisplayMetrics = DisplayMetrics().apply { setTo(metrics) }
  }

  @JvmStatic
  fun getWindowDisplayMetrics(): DisplayMetrics = checkNotNull(windowDisplayMetrics) { "initDisplayMetrics was not called" }

  @JvmStatic
  fun getScreenDisplayMetrics(): DisplayMetrics = checkNotNull(screenDisplayMetrics) { "initDisplayMetrics was not called" }
}
