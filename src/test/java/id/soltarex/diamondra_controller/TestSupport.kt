/*
 * Helpers for Robolectric tests of MainActivity, plus a TestOrgan that plays the organ on loopback
 * sockets. startActivity builds the activity and drains the main looper; select, chooseTransport
 * and manualConnect drive the options menu and dialogs the way a user would, and connectTo chains
 * them with awaitLink. awaitLink keeps a fixed order: the organ accepts TCP and answers connect,
 * then the test waits for the success toast, reads request_state and polls the private transport
 * until its OSC link is ready. waitFor pumps the main looper between sleeps because the app calls
 * back from its own threads.
 */
package id.soltarex.diamondra_controller

import android.app.AlertDialog
import android.os.Looper
import android.provider.Settings
import android.widget.EditText
import id.soltarex.solfeo.OSCTransport
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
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
    // setup() takes the activity through create, start and resume; idle then runs what those steps
    // posted to the main looper.
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { shadowOf(Looper.getMainLooper()).idle() }
}

/** Selects the options menu item with that title, as the action bar does. */
fun MainActivity.select(title: String) {
    val menu = RoboMenu(this).also(::onCreateOptionsMenu)
    // first throws if no item has that title.
    onOptionsItemSelected((0 until menu.size()).map(menu::getItem).first { it.title == title })
}

/** Chooses an entry of the m_transport menu: 0 scan, 1 manual connect, 2 disconnect. */
fun MainActivity.chooseTransport(which: Int) {
    select("Organ")
    shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(which)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Types an address into the manual connect dialog and confirms it. */
fun MainActivity.manualConnect(address: String) {
    chooseTransport(1)
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    (shadowOf(dialog).view as EditText).setText(address)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Connects the app to the test's organ and waits until its OSC link is up. */
fun MainActivity.connectTo(organ: TestOrgan) {
    // The organ's loopback port, shared by its TCP and UDP sockets, goes into the typed address.
    manualConnect("127.0.0.1:${organ.port}:ABCD1234")
    awaitLink(organ)
}

/** Lets the organ accept the app's connection and waits until the app's OSC link is up; gives the connect message. */
fun MainActivity.awaitLink(organ: TestOrgan): JSONObject {
    // Blocks up to 5 s in accept until the app, on its own thread, opens the connection.
    val connect = organ.acceptConnect()
    waitFor("connection_success") { ShadowToast.getTextOfLatestToast() == getString(R.string.connection_success) }
    // Fails if any message other than a heartbeat comes before request_state.
    organ.expect("request_state")
    val transport = MainActivity::class.java.getDeclaredField("transport").apply { isAccessible = true }
    // A transport that is still null counts as not ready.
    waitFor("the OSC link") { (transport.get(this) as OSCTransport?)?.isReady() == true }
    return connect
}

/** Runs the main looper until the condition holds (callbacks come from the app's own threads). */
fun waitFor(what: String, condition: () -> Boolean) {
    // Checks before each sleep: up to 250 checks and about 5 s of sleeping before it fails.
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
    /**
     * Port 0 picks a free port; the UDP socket then binds the same number.
     */
    private val server = ServerSocket(0, 1, loopback)
    val port = server.localPort
    /**
     * The timeout makes receiveOsc throw instead of hanging when nothing arrives.
     */
    private val udp = DatagramSocket(port, loopback).apply { soTimeout = 5000 }
    /**
     * Set by accept; expect, send or expectClosed before it throw.
     */
    private lateinit var socket: Socket
    private lateinit var reader: BufferedReader
    private lateinit var writer: PrintWriter

    fun accept(timeoutMs: Int = 5000) {
        server.soTimeout = timeoutMs
        socket = server.accept().apply { soTimeout = 5000 }
        reader = socket.getInputStream().bufferedReader()
        // Auto-flush sends each println line at once.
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

    /** Waits until the app closes the connection (heartbeats skipped). */
    fun expectClosed() {
        while (true) {
            val line = reader.readLine() ?: return
            if (JSONObject(line).getString("type") != "heartbeat") fail("expected the end, got $line")
        }
    }

    /** Sends an OSC message with int arguments from the organ's UDP port. */
    fun sendOsc(toPort: Int, address: String, vararg args: Int) {
        // Pads to the next multiple of 4 with at least one zero byte: "/solfeo/cc" (10 chars)
        // becomes 12 bytes, and so does an 8-char string.
        fun padded(text: String) = text.toByteArray().copyOf((text.length / 4 + 1) * 4)
        val tags = padded("," + "i".repeat(args.size))
        // ByteBuffer is big-endian by default, as OSC ints are.
        val data = ByteBuffer.allocate(padded(address).size + tags.size + 4 * args.size)
            .put(padded(address)).put(tags).apply { args.forEach(::putInt) }.array()
        udp.send(DatagramPacket(data, data.size, loopback, toPort))
    }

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
            // Skips the padding to the next multiple of 4: a zero at index 10 leaves position 11,
            // rounded up to 12.
            data.position((data.position() + 3) and 3.inv())
            return text
        }
        val address = string()
        // Every tag is read as a 4-byte int, whatever its letter.
        val tags = string().drop(1)
        return address to tags.map { data.int }
    }

    override fun close() {
        // accept may never have run, so the socket is closed only if it was set.
        if (::socket.isInitialized) socket.close()
        server.close()
        udp.close()
    }
}
