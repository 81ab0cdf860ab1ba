// Stand-in for React Native, whose runtime is native code for Android: the context the host makes,
// which holds its native modules by name, knows the current activity and carries events to JS.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val nativeModules = LinkedHashMap<String, NativeModule>()

  var currentActivity: Activity? = null
    private set

  /** The JS side's listeners: each event emitted through RCTDeviceEventEmitter reaches them all. */
  val deviceEventListeners = CopyOnWriteArrayList<RCTDeviceEventEmitter>()

  private val deviceEventEmitter =
    RCTDeviceEventEmitter { eventName, data -> deviceEventListeners.forEach { it.emit(eventName, data) } }

  fun registerNativeModules(modules: List<NativeModule>) = modules.forEach { nativeModules[it.getName()] = it }

  fun getNativeModule(moduleName: String): NativeModule? = nativeModules[moduleName]

  fun getNativeModuleNames(): Set<String> = nativeModules.keys

  fun onHostResume(activity: Activity?) {
    currentActivity = activity
  }

  fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(deviceEventEmitter)

  fun runOnUiQueueThread(runnable: Runnable) = UiThreadUtil.runOnUiThread(runnable)
}

class ReactApplicationContext(context: Context) : ReactContext(context)

object UiThreadUtil {
  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }
}
