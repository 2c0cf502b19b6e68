/*
 * Stand-in for the station's server, https://stream.example, which can't be had here: tests start it
 * on 127.0.0.1:443 (surefire's argLine points the name here and trusts stubs/station.p12). It serves
 * a /player page that calls the Bridge, a WAV tone as /stream, the version and an APK under
 * /downloads/, takes POST /location, and records every request.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.sin

object StationStandIn {
    /** "METHOD /path?query", then " form" for a request with a body. */
    val requests = CopyOnWriteArrayList<String>()
    /** The newest versionCode that /downloads/version announces. */
    @Volatile var version = 1
    /** While set, the APK download waits for it, so a test can see the app mid-download. */
    @Volatile var holdApk: CountDownLatch? = null
    private var server: HttpsServer? = null

    private const val PAGE = """<!doctype html>
<button onclick="TRNative.play('https://stream.example/stream?dev='+dev()+'&noicy=1')">Play</button>
<button onclick="TRNative.stop()">Stop</button> <button onclick="TRNative.next()">Next</button>
<button onclick="TRNative.setName(prompt('Your name', TRNative.name()) || '')">Name</button>
<button onclick="TRNative.askLocation()">Location</button>
<p>State: <b id="state"></b></p><p id="update"></p>
<script>
function dev() { return localStorage.dev || (localStorage.dev = Math.random().toString(36).slice(2)) }
window.trNativeState = function (s) { document.getElementById('state').textContent = s }
window.trUpdate = function (t) { document.getElementById('update').textContent = t }
</script>"""

    @Synchronized fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12")
        File("stubs/station.p12").inputStream().use { keys.load(it, "station".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, "station".toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex -> ex.use { handle(it) } }
            start()
        }
    }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().decodeToString()
        requests += "${ex.requestMethod} ${ex.requestURI}" + if (body.isEmpty()) "" else " $body"
        when (ex.requestURI.path) {
            "/player" -> send(ex, PAGE.toByteArray())
            "/location" -> send(ex, "ok".toByteArray())
            "/downloads/version" -> send(ex, "$version".toByteArray())
            "/downloads/truckerradio.apk" -> {      // the app's own package as aapt built it
                holdApk?.await()
                send(ex, File("target/truckerradio.ap_").readBytes())
            }
            "/stream" -> tone(ex)
            else -> ex.sendResponseHeaders(404, -1)
        }
    }

    private fun send(ex: HttpExchange, bytes: ByteArray) {
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** A 440 Hz tone, 8 kHz mono 16-bit PCM, under a WAV header with unbounded sizes. */
    private fun tone(ex: HttpExchange) {
        val rate = 8000
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(-1).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(-1)
        val second = ByteBuffer.allocate(rate * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until rate) second.putShort((8000 * sin(2 * Math.PI * 440 * i / rate)).toInt().toShort())
        ex.sendResponseHeaders(200, 0)
        try {
            ex.responseBody.write(header.array())
            while (true) ex.responseBody.write(second.array())   // until the player hangs up
        } catch (_: IOException) {}
    }
}
