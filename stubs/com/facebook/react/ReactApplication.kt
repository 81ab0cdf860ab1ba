// Stand-in for React Native, whose runtime is native code for Android: the application that owns
// the React host.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
