/*
 * Stand-in for Expo's Module: a native module that JavaScript reaches through its definition.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host that creates the module, before definition() is read. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
