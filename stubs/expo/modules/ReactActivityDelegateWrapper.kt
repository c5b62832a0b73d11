/*
 * Stand-in for Expo's ReactActivityDelegateWrapper: wraps the app's delegate and hands the activity's
 * calls on to it (Expo's lifecycle listeners, which it would also tell, don't exist here).
 */
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {

  override fun getMainComponentName(): String? = delegate.getMainComponentName()

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}
