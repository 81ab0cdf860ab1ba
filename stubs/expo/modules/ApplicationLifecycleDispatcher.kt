// Stand-in for Expo, whose Android runtime is not served here: no Expo package listens to the
// application's lifecycle, so there is nothing to tell.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(@Suppress("UNUSED_PARAMETER") application: Application) = Unit

  @JvmStatic
  fun onConfigurationChanged(
    @Suppress("UNUSED_PARAMETER") application: Application,
    @Suppress("UNUSED_PARAMETER") newConfig: Configuration,
  ) = Unit
}
