/*
 * Stand-in for the PackageList that React Native's autolinking generates. This repo links no
 * React Native library, so the autolinked list is a new, empty, mutable list.
 */
package com.facebook.react

import android.app.Application

class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}
