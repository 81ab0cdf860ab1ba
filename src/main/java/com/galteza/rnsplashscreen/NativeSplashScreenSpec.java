/*
 * Abstract base for a React Native module registered as "SplashScreen", declaring three
 * JavaScript-callable methods that a subclass must implement; getName returns NAME so the module
 * registers under that key.
 */
package com.galteza.rnsplashscreen;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeSplashScreenSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "SplashScreen";

    /**
     * Delivers its result asynchronously by resolving or rejecting the Promise, not by a return
     * value.
     */
    @ReactMethod
    public abstract void getStartupMetrics(Promise promise);

    @ReactMethod
    public abstract void hide(String str, double d, double d2, String str2);

    @ReactMethod
    public abstract void show();

    /**
     * The context is handed to the base module.
     */
    public NativeSplashScreenSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        return NAME;
    }
}
