// Stand-in for React Native, whose runtime is native code for Android.
package com.facebook.react.module.annotations

annotation class ReactModule(
  val name: String,
  val canOverrideExistingModule: Boolean = false,
  val needsEagerInit: Boolean = false,
  val isCxxModule: Boolean = false,
)
