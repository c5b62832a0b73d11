/*
 * Stand-in for Expo's ExpoModulesPackage: the React package that holds the Expo modules that
 * autolinking found.
 */
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage(val modules: List<Class<out Module>>) : ReactPackage
