/* Stand-in server (not the real services): replaces the sign-in service, the subscription
 * endpoints, the carrier-telemetry service, the geo-file host and the proxy nodes with small
 * in-process fakes bound to 127.0.0.1 on ephemeral ports, for tests and local runs. */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Serves every route from one loopback HttpServer, dispatching on method and path in handle, while
 * each node is only a bare TCP listener on a port picked at construction, which accepts and at
 * once closes every connection. Login and refresh mint tokens held in memory, and the subscription
 * routes accept only those tokens and list their nodes as base64 vless links. Call start() before
 * use and stop() after; setNodeUp opens or closes a node's listener between them.
 */
class StandInServer(
    private val users: Map<String, String>,
    private val pending: Set<String> = emptySet(),
    whitelistNodes: List<Pair<String, Boolean>> = emptyList(),
    vpnNodes: List<Pair<String, Boolean>> = emptyList(),
    private val geoDir: File? = null,
) {
    /** Lifetime of issued access tokens, in seconds. */
    var tokenTtlSeconds: Long = 3600

    /** Carrier reports received, as (key_name, carrier). */
    val reports: MutableList<Pair<String, String>> = Collections.synchronizedList(mutableListOf())

    private val total = AtomicInteger()
    private val perPath = ConcurrentHashMap<String, AtomicInteger>()

    /** Number of HTTP requests received so far. */
    val requestCount: Int get() = total.get()

    private class Node(val remarks: String, val port: Int, var up: Boolean) {
        var listener: ServerSocket? = null
        var acceptor: Thread? = null
    }

    private val loopback: InetAddress = InetAddress.getByName("127.0.0.1")
    private val whitelist = whitelistNodes.map { Node(it.first, freePort(), it.second) }
    private val vpn = vpnNodes.map { Node(it.first, freePort(), it.second) }
    private val nodes = whitelist + vpn

    private val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val refreshes = ConcurrentHashMap<String, String>()

    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "stand-in-http").apply { isDaemon = true }
    }
    private val http: HttpServer = HttpServer.create(InetSocketAddress(loopback, 0), 50)

    /** Base address of the HTTP side, e.g. "http://127.0.0.1:12345". */
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    /** Number of requests received for exactly [path]. */
    fun hits(path: String): Int = perPath[path]?.get() ?: 0

    fun start(): StandInServer {
        http.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                runCatching { send(ex, 500, "text/plain", "error".toByteArray()) }
            } finally {
                ex.close()
            }
        }
        http.executor = executor
        http.start()
        nodes.forEach { if (it.up) openNode(it) }
        return this
    }

    fun stop() {
        http.stop(0)
        nodes.forEach { closeNode(it) }
        executor.shutdownNow()
    }

    /** Opens or closes the listener of the node named [remarks], always on its own port. */
    fun setNodeUp(remarks: String, up: Boolean) {
        nodes.filter { it.remarks == remarks }.forEach { node ->
            node.up = up
            if (up) openNode(node) else closeNode(node)
        }
    }

    // ---- nodes ----

    private fun freePort(): Int = ServerSocket(0, 50, loopback).use { it.localPort }

    @Synchronized
    private fun openNode(node: Node) {
        if (node.listener != null) return
        val socket = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(loopback, node.port), 50)
        }
        node.listener = socket
        node.acceptor = Thread({
            while (!socket.isClosed) {
                // Unlike a real VLESS node, this reads and answers nothing, so a connection
                // succeeds and is dropped, and a client can only learn that the port is reachable.
                runCatching { socket.accept().close() } // ends once the socket is closed
            }
        }, "stand-in-node-${node.port}").apply { isDaemon = true; start() }
    }

    @Synchronized
    private fun closeNode(node: Node) {
        node.listener?.close()
        // the port is only really released once the thread blocked in accept() has left it
        node.acceptor?.join(2000)
        node.listener = null
        node.acceptor = null
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        total.incrementAndGet()
        perPath.computeIfAbsent(path) { AtomicInteger() }.incrementAndGet()
        when ("${ex.requestMethod} $path") {
            "POST /auth/login" -> login(ex)
            "PUT /auth/refresh" -> refresh(ex)
            "GET /subscription" -> subscription(ex, whitelist)
            "GET /subscription_persistant" -> subscription(ex, vpn)
            "POST /keys/carrier-report" -> carrierReport(ex)
            "GET /keys/carriers" -> carriers(ex)
            else -> if (ex.requestMethod == "GET") geoFile(ex, path) else notFound(ex)
        }
    }

    private fun login(ex: HttpExchange) {
        val body = readJson(ex)
        val login = body.optString("login")
        val password = body.optString("password")
        when {
            login.isEmpty() || password.isEmpty() || users[login] != password ->
                sendJson(ex, 400, JSONObject().put("error", "invalid credentials"))
            login in pending -> sendJson(ex, 403, JSONObject().put("error", "awaiting approval"))
            else -> sendJson(ex, 200, issue(login))
        }
    }

    private fun refresh(ex: HttpExchange) {
        val old = readJson(ex).optString("refreshToken")
        val login = if (old.isEmpty()) null else refreshes.remove(old)
        if (login == null) sendJson(ex, 401, JSONObject().put("error", "unknown refresh token"))
        else sendJson(ex, 200, issue(login))
    }

    private fun subscription(ex: HttpExchange, list: List<Node>) {
        val auth = ex.requestHeaders.getFirst("Authorization") ?: ""
        if (!auth.startsWith("Bearer ") || !valid(auth.removePrefix("Bearer ").trim())) {
            sendJson(ex, 401, JSONObject().put("error", "unauthorized"))
            return
        }
        val links = list.joinToString("\n") { node ->
            val id = UUID.nameUUIDFromBytes(node.remarks.toByteArray())
            val name = URLEncoder.encode(node.remarks, "UTF-8").replace("+", "%20")
            "vless://$id@127.0.0.1:${node.port}?encryption=none&security=none&type=tcp#$name"
        }
        send(ex, 200, "text/plain; charset=utf-8", Base64.getEncoder().encode(links.toByteArray()))
    }

    private fun carrierReport(ex: HttpExchange) {
        val body = readJson(ex)
        val key = body.optString("key_name")
        val carrier = body.optString("carrier")
        if (key.isEmpty() || carrier.isEmpty()) {
            sendJson(ex, 400, JSONObject().put("error", "key_name and carrier required"))
            return
        }
        reports.add(key to carrier)
        sendJson(ex, 200, JSONObject())
    }

    private fun carriers(ex: HttpExchange) {
        val grouped = LinkedHashMap<String, LinkedHashSet<String>>()
        synchronized(reports) {
            reports.forEach { (key, carrier) -> grouped.getOrPut(key) { LinkedHashSet() }.add(carrier) }
        }
        val out = JSONObject()
        grouped.forEach { (key, set) -> out.put(key, JSONArray(set.toList())) }
        sendJson(ex, 200, JSONObject().put("carriers", out))
    }

    private fun geoFile(ex: HttpExchange, path: String) {
        val dir = geoDir?.canonicalFile ?: return notFound(ex)
        val file = File(dir, path.removePrefix("/")).canonicalFile
        if (!file.isFile || !file.path.startsWith(dir.path + File.separator)) return notFound(ex)
        send(ex, 200, "application/octet-stream", file.readBytes())
    }

    // ---- tokens ----

    private val urlEncoder = Base64.getUrlEncoder().withoutPadding()

    private fun issue(login: String): JSONObject {
        val header = JSONObject().put("alg", "HS256").put("typ", "JWT")
        val exp = System.currentTimeMillis() / 1000 + tokenTtlSeconds
        val payload = JSONObject().put("sub", login).put("exp", exp)
        // The header claims HS256, but this third part is 32 random bytes rather than an
        // HMAC-SHA256 over header and payload as JWT defines, so a token is valid here only by
        // being in tokens, never by its signature.
        val sig = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
        val token = listOf(header.toString().toByteArray(), payload.toString().toByteArray(), sig)
            .joinToString(".") { urlEncoder.encodeToString(it) }
        val refresh = UUID.randomUUID().toString()
        tokens.add(token)
        refreshes[refresh] = login
        return JSONObject().put("token", token).put("refresh", refresh)
    }

    private fun valid(token: String): Boolean {
        if (token !in tokens) return false
        return runCatching {
            val payload = String(Base64.getUrlDecoder().decode(token.split(".")[1]))
            JSONObject(payload).optLong("exp", 0) > System.currentTimeMillis() / 1000
        }.getOrDefault(false)
    }

    // ---- helpers ----

    private fun readJson(ex: HttpExchange): JSONObject =
        runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrElse { JSONObject() }

    private fun notFound(ex: HttpExchange) =
        sendJson(ex, 404, JSONObject().put("error", "not found"))

    private fun sendJson(ex: HttpExchange, code: Int, body: JSONObject) =
        send(ex, code, "application/json; charset=utf-8", body.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}
