/*
 * Stand-in for React Native's ReactMethod (react-android can't run on the JVM): marks the methods
 * JavaScript may call.
 */
package com.facebook.react.bridge

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
