/*
 * Stand-in for an HTTP relay board (what the app's RelayController hits with a relay's on and off
 * URLs). Every request is answered 200 and its path with query is recorded and printed, so the
 * on/off URLs the app called can be read back in order.
 * Run: stubs.HttpRelayStub [host] [port]; host defaults to the loopback address, port to a free one.
 */
package stubs

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class HttpRelayStub {
    private val server = MockWebServer()

    /** Paths (with query) the relay was hit on, in order. */
    val hits = CopyOnWriteArrayList<String>()

    /** Starts serving and returns the base URL relay URLs are built on. */
    fun start(host: InetAddress, port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                hits += request.path ?: ""
                println("RELAY hit ${request.path}")
                return MockResponse().setBody("OK")
            }
        }
        server.start(host, port)
        return server.url("/").toString().trimEnd('/')
    }

    fun close() = server.shutdown()

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val host = args.getOrNull(0)?.let { InetAddress.getByName(it) } ?: InetAddress.getLoopbackAddress()
            println("RELAY stand-in at ${HttpRelayStub().start(host, args.getOrNull(1)?.toInt() ?: 0)}")
            Thread.currentThread().join()
        }
    }
}
