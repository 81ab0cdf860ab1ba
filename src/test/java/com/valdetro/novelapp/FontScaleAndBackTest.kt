/*
 * Tests the app font-scale module and MainActivity's back handling in a launched app. A scale
 * change is checked in three places: the saved preference, the React context's configuration, and
 * both DisplayMetricsHolder metrics. A stored scale is checked at a fresh MainApplication start.
 * restartApp() must relaunch in a cleared task and kill the process. Back must finish the
 * activity, except while SDK_INT reads as API 30.
 */
package com.valdetro.novelapp

import android.content.Context
import android.content.Intent
import android.os.Build
import com.facebook.react.uimanager.DisplayMetricsHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class FontScaleAndBackTest {
  private val js = JsSide()
  private val fontScale = js.module<AppFontScaleModule>("AppFontScale")
  private val preferences = js.app.getSharedPreferences(APP_FONT_SCALE_PREFERENCES, Context.MODE_PRIVATE)

  /**
   * The xhdpi qualifier makes density 2, so scaledDensity must be 2 times the font scale, for
   * example 2.6 for 1.3, while density itself stays unchanged.
   */
  private fun assertScaledMetrics(scale: Float) {
    for (metrics in listOf(DisplayMetricsHolder.getWindowDisplayMetrics(), DisplayMetricsHolder.getScreenDisplayMetrics())) {
      assertEquals(2f, metrics.density)
      assertEquals(2f * scale, metrics.scaledDensity)
    }
  }

  @Test
  fun setFontScaleClampsStoresAndUpdatesMetrics() {
    // 1.5 is above the allowed range, so it is stored and applied as the upper bound 1.3.
    fontScale.setFontScale(1.5)
    assertEquals(1.3f, preferences.getFloat(APP_FONT_SCALE_KEY, 0f))
    assertEquals(1.3f, js.context().resources.configuration.fontScale)
    assertEquals(2.6f, js.context().resources.displayMetrics.scaledDensity)
    assertScaledMetrics(1.3f)

    fontScale.setFontScale(0.5)
    assertEquals(0.8f, preferences.getFloat(APP_FONT_SCALE_KEY, 0f))
    // 0.8009 lies inside the range, yet it comes back as exactly 0.8, so the value is not stored
    // as given.
    fontScale.setFontScale(0.8009)
    assertEquals(0.8f, preferences.getFloat(APP_FONT_SCALE_KEY, 0f))
  }

  @Test
  fun storedScaleIsAppliedClampedAtTheNextStart() {
    preferences.edit().putFloat(APP_FONT_SCALE_KEY, 2.0f).commit()
    // attach is not public, so a second MainApplication is attached by reflection to the running
    // base context, letting its onCreate read the saved 2.0 as a real start would.
    val nextStart = MainApplication()
    ReflectionHelpers.callInstanceMethod<Any>(nextStart, "attach", ClassParameter.from(Context::class.java, js.app.baseContext))
    nextStart.onCreate()
    assertEquals(1.3f, nextStart.resources.configuration.fontScale)
    assertScaledMetrics(1.3f)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(1.3f, activity.resources.configuration.fontScale)
  }

  @Test
  fun restartAppRelaunchesAndKillsTheProcess() {
    fontScale.restartApp()
    val relaunch = shadowOf(js.app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
  }

  @Test
  fun backFinishesTheActivity() {
    js.activity.onBackPressed()
    assertTrue(js.activity.isFinishing)
  }

  @Test
  fun backOnApi30MovesTheTaskBack() {
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is forced to 30 only around the call and restored in finally, so later tests see the
    // real level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      js.activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    assertFalse(js.activity.isFinishing)
  }
}
