package com.facebook.react;

import android.app.Application;

import com.galteza.rnsplashscreen.SplashScreenReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The autolinked packages, as React Native's autolinking writes this class into the app. The list is
 * a new mutable one on each call, so the application can add the packages it links by hand.
 */
public class PackageList {
  public PackageList(Application application) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new SplashScreenReactPackage()
    ));
  }
}
