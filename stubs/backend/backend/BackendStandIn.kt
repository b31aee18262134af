/*
 * Stand-in for the app's servers, for the tests and runs only: backend.example (session and SMS
 * jobs), abzarak.example (messenger alerts) and updates.example (update files) can't be had here.
 * One HTTPS server on 127.0.0.1:443 answers all three names; the test JVM's hosts file maps them
 * here and its trust store trusts the certificate that the build makes for them. It keeps the
 * state those calls imply and answers from it: sessions by cookie, a queue of SMS jobs per
 * technician and the results posted back, messenger items per technician behind a cursor, and
 * update files by path. The run or the test fills it through the calls below.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object BackendStandIn {
  const val SESSION_COOKIE = "valtenex_session"

  private class Session(val actorType: String, val actorId: String)

  class SmsJob(val id: String, val technicianId: String, val to: String, val text: String) {
    /** What the app posted back for this job: sent, errorCode and error; null while queued. */
    @Volatile var result: JSONObject? = null
  }

  private class Item(val sequence: Long, val technicianId: String, val fields: JSONObject)

  private val sessions = ConcurrentHashMap<String, Session>()
  private val smsJobs = CopyOnWriteArrayList<SmsJob>()
  private val items = CopyOnWriteArrayList<Item>()
  private val sequence = AtomicLong()
  private val updateFiles = ConcurrentHashMap<String, ByteArray>()
  private var server: HttpsServer? = null

  /** Starts serving once per JVM, with the key store and password the build made. */
  @Synchronized
  fun start() {
    if (server != null) return
    val password = System.getProperty("backend.keystore.password").toCharArray()
    val keys = KeyStore.getInstance("PKCS12")
    FileInputStream(System.getProperty("backend.keystore")).use { keys.load(it, password) }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    keyManagers.init(keys, password)
    val ssl = SSLContext.getInstance("TLS")
    ssl.init(keyManagers.keyManagers, null, null)
    server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
      httpsConfigurator = HttpsConfigurator(ssl)
      executor = Executors.newCachedThreadPool { task -> Thread(task).apply { isDaemon = true } }
      createContext("/") { exchange ->
        try {
          handle(exchange)
        } finally {
          exchange.close()
        }
      }
      start()
    }
  }

  /** Forgets every session, job, item and file. */
  fun reset() {
    sessions.clear()
    smsJobs.clear()
    items.clear()
    sequence.set(0)
    updateFiles.clear()
  }

  /** Signs an actor in, as the app's web login would, and returns the cookie it sets. */
  fun signIn(actorType: String, actorId: String): String {
    val token = UUID.randomUUID().toString()
    sessions[token] = Session(actorType, actorId)
    return "$SESSION_COOKIE=$token"
  }

  fun queueSms(technicianId: String, to: String, text: String): SmsJob =
    SmsJob(UUID.randomUUID().toString(), technicianId, to, text).also { smsJobs.add(it) }

  /** Posts a messenger item (id, sender_name, body, media_kind, call_mode, conversation_id). */
  fun postMessengerItem(technicianId: String, item: JSONObject) {
    synchronized(items) { items.add(Item(sequence.incrementAndGet(), technicianId, item)) }
  }

  fun putUpdateFile(path: String, bytes: ByteArray) {
    updateFiles[path] = bytes
  }

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path
    if (path.startsWith("/downloads/")) {
      val bytes = updateFiles[path] ?: return exchange.sendResponseHeaders(404, -1)
      // The exact bytes, with their Content-Length.
      exchange.sendResponseHeaders(200, bytes.size.toLong())
      exchange.responseBody.write(bytes)
      return
    }
    val session = exchange.requestHeaders["Cookie"].orEmpty()
      .flatMap { it.split(";") }
      .map { it.trim().split("=", limit = 2) }
      .firstOrNull { it.size == 2 && it[0] == SESSION_COOKIE }
      ?.let { sessions[it[1]] }
      ?: return respond(exchange, 401, JSONObject().put("error", "unauthenticated"))
    val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
      val (name, value) = it.split("=", limit = 2)
      name to URLDecoder.decode(value, "UTF-8")
    }
    when {
      path == "/api/auth/session" -> respond(
        exchange,
        200,
        JSONObject().put("authenticated", true).put("actorType", session.actorType).put("actorId", session.actorId),
      )
      path == "/api/technician/device-sms" && exchange.requestMethod == "GET" -> {
        val technicianId = query["technicianId"].orEmpty()
        val reply = JSONObject().put("enabled", smsJobs.any { it.technicianId == technicianId })
        // The technician's oldest job not yet reported.
        smsJobs.firstOrNull { it.technicianId == technicianId && it.result == null }?.let { job ->
          reply.put("job", JSONObject().put("id", job.id).put("to", job.to).put("text", job.text))
        }
        respond(exchange, 200, reply)
      }
      path == "/api/technician/device-sms" && exchange.requestMethod == "POST" -> {
        val body = JSONObject(exchange.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() })
        val job = smsJobs.firstOrNull { it.id == body.optString("jobId") && it.technicianId == body.optString("technicianId") }
        if (body.optString("action") != "result" || job == null) {
          respond(exchange, 400, JSONObject().put("error", "unknown job or action"))
        } else {
          job.result = JSONObject()
            .put("sent", body.optBoolean("sent"))
            .put("errorCode", body.optString("errorCode"))
            .put("error", body.optString("error"))
          respond(exchange, 200, JSONObject().put("success", true))
        }
      }
      path == "/api/technician/messenger" && query["view"] == "alerts" -> {
        val technicianId = query["technicianId"].orEmpty()
        val after = query["after"].orEmpty()
        val mine = synchronized(items) { items.filter { it.technicianId == technicianId } }
        // "baseline" answers no items and the newest cursor, so only later items notify.
        val newer = if (after == "baseline") emptyList() else mine.filter { it.sequence > (after.toLongOrNull() ?: 0L) }
        val cursor = if (after == "baseline") mine.lastOrNull()?.sequence ?: 0L else newer.lastOrNull()?.sequence ?: after.toLongOrNull() ?: 0L
        respond(
          exchange,
          200,
          JSONObject().put("success", true).put("data", JSONArray(newer.map { it.fields })).put("cursor", cursor.toString()),
        )
      }
      else -> respond(exchange, 404, JSONObject().put("error", "not found"))
    }
  }

  private fun respond(exchange: HttpExchange, status: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }
}
