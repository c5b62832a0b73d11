/*
 * Stand-in for Expo's Exceptions: the errors a module throws back to JavaScript.
 */
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : Exception("The react context has been lost")
}
