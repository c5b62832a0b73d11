/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher, which hands the application's creation and
 * configuration changes to the lifecycle listeners of Expo packages. No package here has one, so
 * the stand-in keeps what it was last told.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  var application: Application? = null
    private set
  var configuration: Configuration? = null
    private set

  @JvmStatic
  fun onApplicationCreate(application: Application) {
    this.application = application
  }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    configuration = newConfig
  }
}
