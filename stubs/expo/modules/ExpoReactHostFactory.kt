// Stand-in for Expo, whose Android runtime is not served here: the React host, which on its first
// start makes one context and every package's native modules.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    object : ReactHost {
      override var currentReactContext: ReactContext? = null

      override fun start() {
        if (currentReactContext != null) return
        val reactContext = ReactApplicationContext(context)
        reactContext.registerNativeModules(packageList.flatMap { it.createNativeModules(reactContext) })
        currentReactContext = reactContext
      }
    }
}
