/*
 * Stand-in for the PackageList that React Native's autolinking generates from the app's
 * dependencies. The app's one native dependency with modules is its local Expo module
 * GerryPromemoria, held by the Expo modules package.
 */
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage
import it.gerry.promemoria.PromemoriaModule

class PackageList(application: Application) {
  val packages: List<ReactPackage>
    get() = listOf(ExpoModulesPackage(listOf(PromemoriaModule::class.java)))
}
