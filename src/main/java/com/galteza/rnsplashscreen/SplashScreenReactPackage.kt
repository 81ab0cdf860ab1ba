/*
 * Registers SplashScreenModule with React Native under the name from NativeSplashScreenSpec. The
 * module is created only when that exact name is requested, and its metadata is read from the
 * @ReactModule annotation on SplashScreenModule. The package supplies no view managers.
 */
package com.galteza.rnsplashscreen

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

class SplashScreenReactPackage : BaseReactPackage() {
  override fun getModule(
    name: String,
    reactContext: ReactApplicationContext
    ): NativeModule? {
      // Any other requested name returns null, so this package answers only for its own module.
      if (name == NativeSplashScreenSpec.NAME) {
    return SplashScreenModule(reactContext)
  } else {
    return null
  }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
      // If the annotation is absent, the map stays empty and the provider reports no modules. The
      // final true marks the entry as a TurboModule.
      val reactModule = SplashScreenModule::class.java.getAnnotation(ReactModule::class.java)
      if (reactModule != null) {
        moduleInfos[reactModule.name] = ReactModuleInfo(
          reactModule.name,
          SplashScreenModule::class.java.name,
          reactModule.canOverrideExistingModule,
          reactModule.needsEagerInit,
          reactModule.isCxxModule,
          true
        )
      }

    return ReactModuleInfoProvider {
        moduleInfos
      }
}

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
