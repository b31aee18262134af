/*
 * Stand-in for React Native's ReleaseLevel (react-android can't run on the JVM).
 */
package com.facebook.react.common

enum class ReleaseLevel {
  STABLE,
}
