// Stand-in for React Native, whose runtime is native code for Android: it starts the application's
// React host and makes the activity the host's current one.
package com.facebook.react;

import android.os.Bundle;

public class ReactActivityDelegate {
  private final ReactActivity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    ReactHost reactHost = ((ReactApplication) mActivity.getApplication()).getReactHost();
    reactHost.start();
    reactHost.getCurrentReactContext().onHostResume(mActivity);
  }
}
