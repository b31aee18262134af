package ir.valtenex.technician

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the JavaScript screens do: reach the app's host, call modules, hold promises, read events. */
val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

@Suppress("UNCHECKED_CAST")
fun <T> module(name: String): T = app.reactHost.getNativeModule(name) as T

fun events(name: String): List<WritableMap> =
  app.reactHost.start().emittedEvents.toList().filter { it.first == name }.map { it.second as WritableMap }

fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

/** Runs the main looper, as the phone would, until the condition holds. */
fun waitFor(seconds: Long = 20, condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + seconds * 1000
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (condition()) return
    check(System.currentTimeMillis() < deadline) { "timed out" }
    Thread.sleep(20)
  }
}

class JsPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?) = reject(code, message, null)

  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code
    settled.countDown()
  }

  fun settle(): JsPromise = apply { waitFor { settled.await(0, TimeUnit.MILLISECONDS) } }
}

/** Calls a module method with a new promise and waits for it to settle. */
fun call(method: (JsPromise) -> Unit): JsPromise = JsPromise().also(method).settle()
