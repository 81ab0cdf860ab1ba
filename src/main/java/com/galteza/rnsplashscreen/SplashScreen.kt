package com.galteza.rnsplashscreen

import android.app.Activity
import android.app.Dialog
import android.os.SystemClock

/**
 * Shows the app's launch_screen layout in a dialog over an activity until hide() dismisses it.
 * The times are uptime milliseconds; hiddenAt stays 0 while the splash shows.
 */
object SplashScreen {
  private var splashDialog: Dialog? = null
  var shownAt = 0L
    private set
  var hiddenAt = 0L
    private set

  @JvmStatic
  fun show(activity: Activity, fullScreen: Boolean, animated: Boolean) {
    activity.runOnUiThread {
      if (activity.isFinishing) return@runOnUiThread
      val theme = if (fullScreen) R.style.SplashScreen_Fullscreen else R.style.SplashScreen_SplashTheme
      splashDialog = Dialog(activity, theme).apply {
        // The layout is the app's own, so it is looked up in the app's package.
        setContentView(activity.resources.getIdentifier("launch_screen", "layout", activity.packageName))
        setCancelable(false)
        if (!animated) window?.setWindowAnimations(0)
        show()
      }
      shownAt = SystemClock.uptimeMillis()
      hiddenAt = 0L
    }
  }

  /** Must run on the UI thread. */
  @JvmStatic
  fun hide() {
    val dialog = splashDialog ?: return
    splashDialog = null
    if (dialog.isShowing) dialog.dismiss()
    hiddenAt = SystemClock.uptimeMillis()
  }

  /** Gives the activity the application's theme from the manifest in place of its splash theme. */
  @JvmStatic
  fun applyPostSplashScreenTheme(activity: Activity) {
    activity.setTheme(activity.applicationInfo.theme)
  }
}
