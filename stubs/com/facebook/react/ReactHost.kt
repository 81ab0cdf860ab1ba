// Stand-in for React Native, whose runtime is native code for Android: the host that loads the JS
// app. start() makes its one context and the native modules of every package.
package com.facebook.react

import com.facebook.react.bridge.ReactContext

interface ReactHost {
  val currentReactContext: ReactContext?

  fun start()
}
