// Stand-in for React Native, whose runtime is native code for Android.
package com.facebook.react.turbomodule.core.interfaces

interface TurboModule
