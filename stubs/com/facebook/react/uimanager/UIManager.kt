// Stand-in for React Native, whose runtime is native code for Android: a view's react tag is its
// id in the current activity.
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.bridge.ReactContext

fun interface UIManager {
  fun resolveView(reactTag: Int): View?
}

object UIManagerHelper {
  @JvmStatic
  fun getUIManagerForReactTag(context: ReactContext, @Suppress("UNUSED_PARAMETER") reactTag: Int): UIManager? =
    UIManager { tag -> context.currentActivity?.findViewById(tag) }
}

abstract class ViewManager<T, C>
