/*
 * Stand-in for React Native's ReactApplication: the Application that holds the process's React host.
 */
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
