/*
 * Wraps the application context with the stored font scale and copies that scale into React
 * Native's display metrics. Both steps run before React Native loads. It also builds the React
 * host lazily from the autolinked packages plus three packages added by hand. Configuration
 * changes are forwarded to Expo's lifecycle dispatcher.
 */
package com.valdetro.novelapp

import android.app.Application
import android.content.Context
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.uimanager.DisplayMetricsHolder

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {
  override fun attachBaseContext(base: Context) {
    // Because of this wrapping, resources.configuration.fontScale already holds the stored scale
    // when syncAppFontScaleToReactNative reads it.
    super.attachBaseContext(base.withAppFontScale())
  }

  private fun syncAppFontScaleToReactNative() {
    // Clamped again to 0.8..1.3, matching the range used when saving.
    val fontScale = resources.configuration.fontScale.coerceIn(0.8f, 1.3f)
    resources.displayMetrics.scaledDensity = resources.displayMetrics.density * fontScale
    DisplayMetricsHolder.initDisplayMetrics(this)
    DisplayMetricsHolder.getWindowDisplayMetrics().scaledDensity = DisplayMetricsHolder.getWindowDisplayMetrics().density * fontScale
    DisplayMetricsHolder.getScreenDisplayMetrics().scaledDensity = DisplayMetricsHolder.getScreenDisplayMetrics().density * fontScale
  }

  /**
   * Built on first access, not when the application is created.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that are not autolinked are added manually here.
          add(ParagraphTextLayoutPackage())
          add(AppFontScalePackage())
          add(NovelTtsPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Runs before loadReactNative, so React Native starts with the scaled densities already set.
    syncAppFontScaleToReactNative()
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        // "stable".uppercase() gives "STABLE". If valueOf rejects it, the catch falls back to the
        // same STABLE value.
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Forwards the change to Expo modules after the framework has handled it.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
