package id.soltarex.diamondra_controller

import android.os.Looper
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.BufferedReader
import java.io.Closeable
import java.io.PrintWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer

/** Starts MainActivity as Android does, on a device that has an ANDROID_ID. */
fun startActivity(): ActivityController<MainActivity> {
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Runs the main looper until the condition holds (callbacks come from the app's own threads). */
fun waitFor(what: String, condition: () -> Boolean) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** The organ side of a test: a TCP server and a UDP socket on the same loopback port. */
class TestOrgan : Closeable {
    private val loopback = InetAddress.getLoopbackAddress()
    private val server = ServerSocket(0, 1, loopback)
    val port = server.localPort
    private val udp = DatagramSocket(port, loopback).apply { soTimeout = 5000 }
    private lateinit var socket: Socket
    private lateinit var reader: BufferedReader
    private lateinit var writer: PrintWriter

    fun accept() {
        server.soTimeout = 5000
        socket = server.accept().apply { soTimeout = 5000 }
        reader = socket.getInputStream().bufferedReader()
        writer = PrintWriter(socket.getOutputStream(), true)
    }

    /** The next message of that type, heartbeats skipped. */
    fun expect(type: String): JSONObject {
        while (true) {
            val message = JSONObject(reader.readLine() ?: throw AssertionError("connection closed before $type"))
            if (message.getString("type") == type) return message
            if (message.getString("type") != "heartbeat") fail("expected $type, got $message")
        }
    }

    fun send(message: String) = writer.println(message)

    /** Accepts the app and answers its connect message. */
    fun acceptConnect(): JSONObject = accept().let { expect("connect").also { send("""{"type":"connected","version":"test"}""") } }

    /** The next OSC message on the UDP port, as its address and int arguments. */
    fun receiveOsc(): Pair<String, List<Int>> {
        val packet = DatagramPacket(ByteArray(512), 512)
        udp.receive(packet)
        val data = ByteBuffer.wrap(packet.data, 0, packet.length)
        fun string(): String {
            val start = data.position()
            while (data.get() != 0.toByte()) Unit
            val text = String(packet.data, start, data.position() - start - 1)
            data.position((data.position() + 3) and 3.inv())
            return text
        }
        val address = string()
        val tags = string().drop(1)
        return address to tags.map { data.int }
    }

    override fun close() {
        if (::socket.isInitialized) socket.close()
        server.close()
        udp.close()
    }
}
