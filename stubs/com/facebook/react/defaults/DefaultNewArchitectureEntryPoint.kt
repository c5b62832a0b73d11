/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: the release level is set by the app
 * before React Native loads (reading it earlier throws), and Fabric, the new renderer, is on.
 */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  lateinit var releaseLevel: ReleaseLevel

  @JvmStatic
  val fabricEnabled: Boolean = true
}
