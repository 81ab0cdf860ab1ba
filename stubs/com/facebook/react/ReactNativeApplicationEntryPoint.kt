// Stand-in for React Native, whose runtime is native code for Android: there are no native
// libraries to load here.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) = Unit
}
