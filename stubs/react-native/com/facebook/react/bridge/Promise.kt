/*
 * Stand-in for React Native's Promise (react-android can't run on the JVM): the JavaScript side
 * passes one to each call and reads how it settled. Only the forms the app calls.
 */
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, throwable: Throwable?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}
