/*
 * Builds the WAV once in the constructor, then answers each request on a loopback server with all
 * of it, after appending the path to requested. url gives the address with the port the system
 * picked, and stop ends the server.
 */
package testing

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.Executors

/** Serves seconds of WAV silence on 127.0.0.1 for any path, except paths under /missing (404). */
class WavServer(seconds: Int = 20) {
    val requested: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        val wav = wav(seconds)
        server.createContext("/") { exchange ->
            requested.add(exchange.requestURI.path)
            if (exchange.requestURI.path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", "audio/wav")
                exchange.sendResponseHeaders(200, wav.size.toLong())
                exchange.responseBody.use { it.write(wav) }
            }
            exchange.close()
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun stop() = server.stop(0)

    /** Mono 8 kHz 16-bit PCM silence. */
    private fun wav(seconds: Int): ByteArray {
        // Two bytes a sample at 8000 samples a second, so 20 s gives 320,000 zero bytes.
        val data = ByteArray(8000 * 2 * seconds)
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the data.
        header.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(data.size)
        return ByteArrayOutputStream().apply { write(header.array()); write(data) }.toByteArray()
    }
}
