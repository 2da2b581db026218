// Stand-in for the app's backend server, which is not part of this project: a small HTTP server at Config's address.
// /wallet answers the deposit settings from wallet.properties beside it, with the URL of the QR image that it serves
// at /qr.png; /deposit records a deposit (keeps and prints it). Run alone: fun main below.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONObject

object Backend {
    private val dir = File("stubs/backend")
    private var server: HttpServer? = null
    val deposits = CopyOnWriteArrayList<Map<String, String>>()

    // Starts the server unless one is already listening at the port
    fun start() {
        try {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 8089), 0).apply {
                createContext("/wallet") { send(it, "application/json", wallet(it).toString().toByteArray()) }
                createContext("/deposit") { send(it, "application/json", deposit(form(it)).toString().toByteArray()) }
                createContext("/qr.png") { send(it, "image/png", File(dir, "qr.png").readBytes()) }
                start()
            }
        } catch (e: BindException) {
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun wallet(exchange: HttpExchange): JSONObject {
        val settings = Properties()
        File(dir, "wallet.properties").reader().use { settings.load(it) }
        val data = JSONObject(settings as Map<*, *>)
        data.put("qr", "http://" + exchange.requestHeaders.getFirst("Host") + "/qr.png")
        return JSONObject().put("data", data)
    }

    private fun deposit(form: Map<String, String>): JSONObject {
        val missing = listOf("phone_number", "amount").filter { form[it].isNullOrEmpty() }
        if (missing.isNotEmpty()) {
            return JSONObject().put("success", "0").put("msg", "Missing " + missing.joinToString())
        }
        deposits.add(form)
        println("Deposit recorded: $form")
        return JSONObject().put("success", "1").put("msg", "Deposit of Rs " + form["amount"] + " recorded")
    }

    private fun form(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.reader().readText().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun send(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

fun main() = Backend.start()
