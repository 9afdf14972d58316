// Stand-in for the two servers that LoginActivity talks to and that can't be had here: its service
// (https://service.example: app_info and login_submitter) and the public-IP service (https://api.ipify.org).
// install() serves each on loopback and points the app's https URLs for those two hosts at them;
// any other https host gets an error. The URLs in the app stay as they are.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.UUID

object ServiceStub {
    // app_info's answer; -Dandroid_version=.. or else the app's own versionName, so the app is up to date
    var androidVersion = System.getProperty("android_version") ?: Regex("versionName=\"([^\"]*)\"").find(File("src/main/AndroidManifest.xml").readText())!!.groupValues[1]
    val androidLink = "https://service.example/download/s7fun7.apk"
    val newTab = listOf("https://service.example/news", "https://service.example/promo")
    val domain = "https://service.example"

    // failed logins in a row after which an account is refused with -4
    const val MAX_FAILS = 5

    class Account(val userId: String, val password: String, val suspended: Boolean = false) {
        var fails = 0
    }

    val accounts = mapOf(
        "demo" to Account("1001", "demo123"),
        "player" to Account("1002", "player123"),
        "banned" to Account("1003", "banned123", suspended = true)
    )

    private val servers = HashMap<String, InetSocketAddress>()

    @Synchronized
    fun install() {
        if (servers.isNotEmpty()) return
        servers["service.example"] = serve("127.0.0.1") { exchange ->
            when (query(exchange.requestURI.rawQuery)["page"]) {
                "app_info" -> mapOf("code" to "1", "data" to mapOf("android_version" to androidVersion,
                    "android_link" to androidLink, "new_tab" to newTab, "domain" to domain))
                "login_submitter" -> login(query(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
                else -> null
            }
        }
        // LoginActivity takes 127.0.0.1 for "no address yet": the IPv6 loopback gives the caller another
        servers["api.ipify.org"] = serve("::1") { exchange -> mapOf("ip" to exchange.remoteAddress.address.hostAddress) }
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection {
                    val server = servers[url.host] ?: throw IOException("no such host here: ${url.host}")
                    val file = url.path.ifEmpty { "/" } + (url.query?.let { "?$it" } ?: "")
                    return URL("http", server.hostString, server.port, file).openConnection()
                }
            }
        }
    }

    private fun login(form: Map<String, String>): Map<String, Any> {
        val username = form["username"].orEmpty()
        val password = form["password"].orEmpty()
        if (username.isEmpty() || password.isEmpty()) return refuse("-3")
        val account = accounts[username] ?: return refuse("-2")
        synchronized(account) {
            if (account.fails >= MAX_FAILS) return refuse("-4")
            if (account.password != password) {
                account.fails++
                return refuse("-2")
            }
            account.fails = 0
        }
        if (account.suspended) return refuse("-1")
        return mapOf("code" to "1", "msg" to "1", "data" to mapOf("useracc" to username, "password" to account.password,
            "session_id" to UUID.randomUUID().toString(), "user_id" to account.userId))
    }

    // LoginActivity shows a dialog for msg, so msg carries the code
    private fun refuse(code: String) = mapOf("code" to code, "msg" to code)

    private fun query(text: String?): Map<String, String> = text.orEmpty().split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun serve(host: String, answer: (HttpExchange) -> Any?): InetSocketAddress {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName(host), 0), 0)
        server.createContext("/") { exchange ->
            val body = answer(exchange)?.let { Gson().toJson(it).toByteArray() }
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        return server.address
    }
}
