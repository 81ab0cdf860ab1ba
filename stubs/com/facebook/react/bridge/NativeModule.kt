// Stand-in for React Native, whose runtime is native code for Android: what JS reaches by name,
// and what the JS side passes for a result.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String
}

interface JavaScriptModule

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

annotation class ReactMethod
