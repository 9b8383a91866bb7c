/*
 * Runs a local HttpServer that serves a fixed 1000-byte body with byte-range support and counts
 * the requests it gets, then opens connections to it through Connections.open. JUnit builds a new
 * test instance for each test, and start and stop bind and release the server around it, so every
 * test begins with a request count of zero. One test sends a Range header and reads back the
 * partial response; the other disconnects first and checks that the server saw nothing.
 */
package app.download

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL

/**
 * DownloadConnection, the HttpURLConnection every download opens: a ranged GET comes back as 206
 * with the requested bytes, and a connection disconnected before its response never sends.
 */
class DownloadConnectionTest {
    /**
     * The byte at index i is i mod 251, so a wrong start offset changes the bytes that are
     * compared.
     */
    private val body = ByteArray(1000) { (it % 251).toByte() }
    private lateinit var server: HttpServer
    private var requests = 0

    @Before
    fun start() {
        // Port 0 lets the system pick a free port, and url() reads it back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v.mp4") { exchange ->
            requests++
            val range = exchange.requestHeaders.getFirst("Range")
            // The start is the number between "bytes=" and the dash, so "bytes=600-" gives 600 and
            // a missing header gives 0.
            val start = range?.removePrefix("bytes=")?.substringBefore('-')?.toInt() ?: 0
            // Only a nonzero start counts as ranged: start 600 yields 206, "bytes 600-999/1000"
            // and a length of 400.
            if (start > 0) exchange.responseHeaders.add("Content-Range", "bytes $start-${body.size - 1}/${body.size}")
            exchange.sendResponseHeaders(if (start > 0) 206 else 200, (body.size - start).toLong())
            exchange.responseBody.use { it.write(body, start, body.size - start) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun url() = URL("http://127.0.0.1:${server.address.port}/v.mp4")

    @Test
    fun rangedGetReturnsTheTail() {
        val connection = Connections.open(url())
        // The header must be set before responseCode is read, because reading it sends the
        // request.
        connection.setRequestProperty("Range", "bytes=600-")
        assertEquals(206, connection.responseCode)
        assertEquals("bytes 600-999/1000", connection.getHeaderField("Content-Range"))
        // The arrays are compared as lists because assertEquals compares arrays by identity.
        assertEquals(body.copyOfRange(600, 1000).toList(), connection.inputStream.use { it.readBytes() }.toList())
    }

    @Test
    fun disconnectedConnectionNeverSends() {
        val connection = Connections.open(url())
        connection.disconnect()
        try {
            connection.responseCode
            fail()
        } catch (e: IOException) {
            assertTrue(e.message, e.message == "download_connection_closed")
        }
        // A count of zero shows the handler never ran.
        assertEquals(0, requests)
    }
}
