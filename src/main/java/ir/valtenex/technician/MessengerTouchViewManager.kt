/*
 * Exposes MessengerTouchView to JavaScript as the native component ValtenexMicTouchView, creating
 * a new view for each instance.
 */
package ir.valtenex.technician

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext

class MessengerTouchViewManager : SimpleViewManager<MessengerTouchView>() {
  override fun getName(): String = "ValtenexMicTouchView"

  override fun createViewInstance(context: ThemedReactContext): MessengerTouchView =
    MessengerTouchView(context)
}
