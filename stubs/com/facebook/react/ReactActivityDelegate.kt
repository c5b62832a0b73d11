/*
 * Stand-in for React Native's ReactActivityDelegate: on the activity's onCreate it has the app's
 * React host run the component named by getMainComponentName().
 */
package com.facebook.react

import android.os.Bundle

open class ReactActivityDelegate(
  private val activity: ReactActivity?,
  private val mainComponentName: String?,
) {

  open fun getMainComponentName(): String? = mainComponentName

  /** The host of the application that holds the activity. */
  open val reactHost: ReactHost
    get() = (activity!!.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    getMainComponentName()?.let { reactHost.start(it) }
  }
}
