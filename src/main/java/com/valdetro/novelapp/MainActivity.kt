package com.valdetro.novelapp

import android.content.Context
import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.galteza.rnsplashscreen.SplashScreen

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
    override fun attachBaseContext(base: Context) {
      // Wrapping the base context applies the saved font scale before the activity reads any
      // resources.
      super.attachBaseContext(base.withAppFontScale())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
      // The splash screen is shown before super.onCreate so it covers the first render.
      SplashScreen.show(this, true, false)
      SplashScreen.applyPostSplashScreenTheme(this)
      SplashScreen.applyPostSplashScreenTheme(this)
      // Passing null means no saved instance state is restored into the activity.
      super.onCreate(null)
      supportActionBar?.hide()
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "main"

    /**
     * Returns the instance of the [ReactActivityDelegate]. We use a [DefaultReactActivityDelegate]
     * wrapped in a [ReactActivityDelegateWrapper], passing the [fabricEnabled] flag.
     */
  override fun createReactActivityDelegate(): ReactActivityDelegate = ReactActivityDelegateWrapper(
      this,
        true,
        object : DefaultReactActivityDelegate(
          this,
          mainComponentName,
          DefaultNewArchitectureEntryPoint.fabricEnabled
      ) {})

    /**
     * Align the back button behavior with Android S
     * where moving root activities to background instead of finishing activities.
     */
    override fun invokeDefaultOnBackPressed() {
      // On R and earlier, moveTaskToBack(false) sends a root activity's task to the background
      // instead of finishing it.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
        if (!moveTaskToBack(false)) {
          // For non-root activities, use the default implementation to finish them.
          super.invokeDefaultOnBackPressed()
        }
        // The early return stops the default handler from also running after the task has moved
        // back.
        return
      }

      // Use the default back button implementation on Android S and later.
      super.invokeDefaultOnBackPressed()
    }
  }
