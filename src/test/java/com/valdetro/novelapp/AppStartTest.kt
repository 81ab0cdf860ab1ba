/*
 * Checks a cold start under Robolectric, starting from the launcher intent the manifest declares
 * rather than from a named class. After the activity runs through its whole lifecycle setup, the
 * test checks several things: the activity class and its final theme, the start splash dialog
 * still showing, the hidden action bar, and the exact set of four native modules the React host
 * exposes.
 */
package com.valdetro.novelapp

import android.app.Activity
import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Starts the app as Android does, from the manifest's launcher entry, and prints what came up. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsFromLauncherWithSplashAndModules() {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
    val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
    val splash = ShadowDialog.getLatestDialog()
    // The cast and both non-null assertions hold only because setup() created the activity, whose
    // delegate starts the React host.
    val modules = (app as ReactApplication).reactHost.currentReactContext!!.getNativeModuleNames()
    println("application: ${app.javaClass.name}")
    println("started: ${activity.javaClass.name}, theme ${activity.resources.getResourceEntryName(activity.themeResId)}")
    println("splash showing: ${splash?.isShowing}")
    println("modules: ${modules.joinToString()}")

    assertEquals(MainActivity::class.java, activity.javaClass)
    assertEquals(R.style.AppTheme, activity.themeResId)
    assertTrue(splash!!.isShowing)
    assertFalse(activity.actionBar!!.isShowing)
    assertEquals(setOf("SplashScreen", "ParagraphTextLayout", "AppFontScale", "NovelTts"), modules)
  }
}
