/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint (react-android can't run on the
 * JVM): holds the release level the application sets and the Fabric flag its activity reads.
 */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  @JvmStatic val fabricEnabled: Boolean = true
}
