/*
 * Stand-in for React Native's ReactHost, which runs the app's JavaScript. No JavaScript engine runs
 * here: the host keeps the name of the component it was asked to run, and callFunction does what
 * JavaScript does when it calls a native module's function.
 */
package com.facebook.react

interface ReactHost {
  /** The component being run; null before start. */
  val componentName: String?

  /** Runs the JavaScript component registered under [moduleName]. */
  fun start(moduleName: String)

  /**
   * Calls a native module's function by name with JavaScript-shaped values (numbers as Double,
   * arrays as List, objects as Map) and returns its result; an async function's result is what
   * its promise settles with.
   */
  fun callFunction(moduleName: String, functionName: String, vararg args: Any?): Any?

  /** Destroys the React context: later calls can no longer reach Android. */
  fun destroy()
}
