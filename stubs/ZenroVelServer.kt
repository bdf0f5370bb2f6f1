/*
 * Stand-in for the ZenroVel servers, which can't be had here: the app API on https://app-server.example/
 * (poll, handoff, device registration, app_version.json) and the site's two file endpoints on
 * https://zenrovel.example/. One HTTPS server on this machine's port 443 answers for both names: the
 * tests and LaunchApp start it in-process, and the JVM reaches and trusts it through the settings in
 * pom.xml (-Djdk.net.hosts.file=stubs/hosts, javax.net.ssl.trustStore), so the app's URLs stay as they are.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object ZenroVelServer {

    /** A device known by its secret: its push registration and its queued notifications. */
    class Device {
        @Volatile var fcmToken: String? = null
        @Volatile var platform: String? = null
        @Volatile var appVersion: String? = null
        private val queue = mutableListOf<JSONObject>()

        @Synchronized
        fun queue(id: Int, type: String, title: String, body: String, url: String, channel: String) {
            queue += JSONObject().put("id", id).put("type", type).put("title", title)
                .put("body", body).put("url", url).put("channel", channel)
        }

        /** Each queued notification is delivered once. */
        @Synchronized
        fun take(): List<JSONObject> = queue.toList().also { queue.clear() }
    }

    private class StoredFile(val name: String, val type: String, val bytes: ByteArray, val sharedWith: Set<String>)

    private var server: HttpsServer? = null
    private val devices = ConcurrentHashMap<String, Device>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val files = ConcurrentHashMap<Int, StoredFile>()

    /** The client's port on the last request for a file, which names its connection; each file answer
     *  closes its connection, so one that the app leaves open stays in the socket table. */
    @Volatile var fileClientPort = 0

    /** What app_version.json answers; null gives a 404. */
    @Volatile var latest: JSONObject? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance(File(System.getProperty("javax.net.ssl.trustStore")), pass)
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                try { route(ex) } catch (e: Exception) { send(ex, 500, "text/plain", e.toString()) }
            }
            start()
        }
    }

    fun reset() {
        devices.clear(); sessions.clear(); files.clear(); latest = null
    }

    fun addDevice(secret: String): Device = Device().also { devices[secret] = it }
    fun device(secret: String): Device? = devices[secret]

    /** Logs [user] in on the site and gives the session cookie to send. */
    fun login(user: String): String = "PHPSESSID=" + UUID.randomUUID().toString().also { sessions[it] = user }

    fun addFile(id: Int, name: String, type: String, bytes: ByteArray, vararg sharedWith: String) {
        files[id] = StoredFile(name, type, bytes, sharedWith.toSet())
    }

    private fun route(ex: HttpExchange) {
        when (val path = ex.requestURI.path) {
            "/app_version.json" -> latest?.let { json(ex, 200, it) } ?: send(ex, 404, "text/plain", "Not found")
            "/shared_file.php", "/api/notes/download.php" -> file(ex)
            else -> api(ex, path)
        }
    }

    private fun api(ex: HttpExchange, path: String) {
        val secret = ex.requestHeaders.getFirst("X-FF-Device")
        val device = secret?.let { devices[it] }
            ?: return json(ex, 401, JSONObject().put("success", false).put("error", "Unknown device"))
        val form = params(ex.requestBody.readBytes().decodeToString())
        val data = JSONObject()
        when (path) {
            "/api/notifications/poll.php" -> data.put("items", JSONArray(device.take()))
            "/api/app/handoff.php" -> data.put("url", "https://zenrovel.example/app_login.php?token=" +
                UUID.randomUUID() + "&next=" + URLEncoder.encode(form["next"] ?: "index.php", "UTF-8"))
            "/api/notifications/register_device.php" -> {
                device.fcmToken = form["fcm_token"]; device.platform = form["platform"]; device.appVersion = form["app_version"]
            }
            "/api/notifications/unregister_device.php" -> {
                device.fcmToken = null; device.platform = null; device.appVersion = null
            }
            else -> return send(ex, 404, "text/plain", "Not found")
        }
        json(ex, 200, JSONObject().put("success", true).put("data", data))
    }

    private fun file(ex: HttpExchange) {
        fileClientPort = ex.remoteAddress.port
        ex.responseHeaders.set("Connection", "close")
        val user = ex.requestHeaders.getFirst("Cookie").orEmpty().split(';')
            .map { it.trim() }.firstOrNull { it.startsWith("PHPSESSID=") }
            ?.let { sessions[it.removePrefix("PHPSESSID=")] }
            ?: return send(ex, 200, "text/html; charset=utf-8",
                "<html><body><form action=\"login.php\" method=\"post\">Log in</form></body></html>")
        val f = params(ex.requestURI.rawQuery)["id"]?.toIntOrNull()?.let { files[it] }
            ?: return send(ex, 404, "text/plain", "No such file")
        if (user !in f.sharedWith) return send(ex, 403, "text/plain", "Not shared with you")
        val ascii = f.name.map { if (it.code in 32..126 && it != '"') it else '_' }.joinToString("")
        ex.responseHeaders.add("Content-Disposition", "inline; filename=\"$ascii\"; filename*=UTF-8''" +
            URLEncoder.encode(f.name, "UTF-8").replace("+", "%20"))
        send(ex, 200, f.type, f.bytes)
    }

    private fun params(s: String?): Map<String, String> = s.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun json(ex: HttpExchange, code: Int, body: JSONObject) = send(ex, code, "application/json", body.toString())

    private fun send(ex: HttpExchange, code: Int, type: String, body: String) = send(ex, code, type, body.toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
