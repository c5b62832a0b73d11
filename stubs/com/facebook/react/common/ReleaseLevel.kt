/*
 * Stand-in for React Native's ReleaseLevel: which set of experimental features React Native runs.
 */
package com.facebook.react.common

enum class ReleaseLevel {
  EXPERIMENTAL,
  CANARY,
  STABLE,
}
