/*
 * Carries MIDI over OSC on UDP. send turns a three-byte MIDI message into an OSC message and posts
 * it from a single-thread executor. connect binds a socket and starts a receive loop on another
 * executor; the loop parses incoming OSC note messages and hands them to the listener. start only
 * stores the context and listener, and connect must run before send or receive do anything. The
 * running flag, socket and remote address are shared by the caller's thread and both executors;
 * stop clears the flag and closes the socket, which ends the receive loop.
 */
package id.soltarex.solfeo

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class OSCTransport(private val sessionName: String = "SolfeoGO") : MidiTransport {

    companion object {
        private const val TAG = "OSCTransport"
    }

    private var appContext: Context? = null
    private var listener: MidiTransport.Listener? = null

    /**
     * Volatile because the caller's thread writes these while the receive and send executors read
     * them.
     */
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var remote: InetSocketAddress? = null
    private val running = AtomicBoolean(false)

    /**
     * The bind task and the receive loop both run on this one thread in turn, so it stays occupied
     * in receive until stop.
     */
    private val rxExec = Executors.newSingleThreadExecutor()
    private val txExec = Executors.newSingleThreadExecutor()

    override fun start(ctx: Context, listener: MidiTransport.Listener?) {
        appContext = ctx.applicationContext
        this.listener = listener
        Log.d(TAG, "start(): $sessionName")
    }

    fun connect(host: String, remotePort: Int, localPort: Int = 0) {
        // Only one connect can proceed at a time; the flag stays set until stop clears it.
        if (!running.compareAndSet(false, true)) {
            Log.w(TAG, "connect(): already running")
            return
        }
        remote = InetSocketAddress(host, remotePort)
        rxExec.execute {
            try {
                socket = DatagramSocket(localPort) // 0 = ephemeral local port
                running.set(true)
                Log.i(TAG, "OSC bound on ${socket?.localPort}, remote=$host:$remotePort")
                // The loop is queued behind this task on the same executor, so it starts once this
                // task returns.
                startRxLoop()
            } catch (e: Throwable) {
                Log.e(TAG, "connect(): ${e.message}", e)
                // Clears the flag and socket so a later connect can try again.
                stop()
            }
        }
    }
    /**
     * True only once the bind task has created the socket.
     */
    fun isReady(): Boolean = running.get() && socket != null && remote != null

    override fun stop() {
        // Closing the socket makes a blocked receive throw; with the flag already false, the loop
        // exits without logging it.
        running.set(false)
        try { socket?.close() } catch (_: Throwable) {}
        socket = null
        Log.i(TAG, "OSC stopped")
    }

    // TX MIDI bytes -> OSC
    override fun send(data: ByteArray?) {
        // Snapshots are taken first so the queued send uses the same socket and address even if
        // stop runs meanwhile.
        val addr = remote
        val s = socket
        if (!running.get())    { Log.w(TAG, "send(): not running"); return }
        if (s == null)         { Log.w(TAG, "send(): socket null"); return }
        if (addr == null)      { Log.w(TAG, "send(): remote not set"); return }
        // Anything shorter than three bytes is dropped, whatever its type.
        if (data == null || data.size < 3) { Log.w(TAG, "send(): short data"); return }

        val status = data[0].toInt() and 0xFF
        val d1 = data[1].toInt() and 0xFF
        val d2 = data[2].toInt() and 0xFF
        val type = status and 0xF0
        // Channels go out 1-based: status 0x93 gives type 0x90 and channel 4.
        val chan1 = (status and 0x0F) + 1

        // Only note, control change, program change and pitch bend are mapped; other types return
        // without sending.
        val (addrPath, args) = when (type) {
            // Note-off is sent as a note with velocity 0.
            0x80, 0x90 -> "/solfeo/note" to listOf(
                OscArg.Int32(chan1), OscArg.Int32(d1), OscArg.Int32(if (type == 0x90) d2 else 0)
            )
            0xB0 -> "/solfeo/cc"      to listOf(OscArg.Int32(chan1), OscArg.Int32(d1), OscArg.Int32(d2))
            0xC0 -> "/solfeo/pc"      to listOf(OscArg.Int32(chan1), OscArg.Int32(d1))
            // Joins the two 7-bit data bytes into one 14-bit value: d1 0x00 with d2 0x40 gives
            // 8192.
            0xE0 -> "/solfeo/pitch"   to listOf(OscArg.Int32(chan1), OscArg.Int32(((d2 and 0x7F) shl 7) or (d1 and 0x7F)))
            else -> return
        }

        val packet = buildOscMessage(addrPath, args)
        txExec.execute {
            try {
                s.send(DatagramPacket(packet, packet.size, addr))
                Log.d(TAG, "TX $addrPath -> ${addr.address.hostAddress}:${addr.port} args=$args (local=${s.localPort})")
            } catch (e: Throwable) {
                Log.e(TAG, "send(): ${e.message}", e)
            }
        }
    }

    private fun startRxLoop() {
        rxExec.execute {
            val s = socket ?: return@execute
            // Reused for each datagram; the socket truncates longer datagrams to 2048 bytes, and
            // parsing finishes before the next receive overwrites it.
            val buf = ByteArray(2048)
            Log.d(TAG, "RX: start on ${s.localPort}")
            while (running.get()) {
                try {
                    val pkt = DatagramPacket(buf, buf.size)
                    s.receive(pkt)
                    parseOscAndDispatch(pkt.data, pkt.offset, pkt.length)
                } catch (e: Throwable) {
                    // Errors after stop come from the closed socket and are not logged; otherwise
                    // the loop keeps receiving.
                    if (running.get()) Log.e(TAG, "RX error", e)
                }
            }
            Log.d(TAG, "RX: stop")
        }
    }

    private fun pad4(b: ByteArray): ByteArray {
        // Zero padding up to a multiple of four: 13 bytes get 3 more, 12 get none.
        val pad = (4 - (b.size % 4)) % 4
        return if (pad == 0) b else b + ByteArray(pad)
    }

    private fun oscString(s: String): ByteArray {
        val bytes = s.toByteArray(Charsets.UTF_8)
        // The terminator is added before padding, so a 12-character string still takes 16 bytes.
        val withZero = bytes + byteArrayOf(0)
        return pad4(withZero)
    }

    private sealed class OscArg {
        data class Int32(val v: Int): OscArg()
        data class Float32(val v: Float): OscArg()
        data class Str(val v: String): OscArg()
    }

    /**
     * Lays out the address, the type tag string and the arguments; for /solfeo/note with three
     * ints that is 16 + 8 + 12 = 36 bytes.
     */
    private fun buildOscMessage(address: String, args: List<OscArg>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(oscString(address))
        val tags = buildString {
            append(",")
            args.forEach {
                when (it) {
                    is OscArg.Int32 -> append('i')
                    is OscArg.Float32 -> append('f')
                    is OscArg.Str -> append('s')
                }
            }
        }
        out.write(oscString(tags))
        // Numeric arguments fill this big-endian buffer at four bytes each, and only its used part
        // is appended after the tags.
        val argsBuf = ByteBuffer.allocate(args.size * 4).order(ByteOrder.BIG_ENDIAN)
        args.forEach {
            when (it) {
                is OscArg.Int32 -> argsBuf.putInt(it.v)
                is OscArg.Float32 -> argsBuf.putInt(java.lang.Float.floatToIntBits(it.v))
                is OscArg.Str -> out.write(oscString(it.v))
            }
        }
        out.write(argsBuf.array(), 0, argsBuf.position())
        return out.toByteArray()
    }

    /**
     * Reads the address and tags, collects every int argument in order and dispatches on the
     * address case-insensitively; malformed or unknown messages are ignored.
     */
    private fun parseOscAndDispatch(buf: ByteArray, off: Int, len: Int) {
        val end = off + len
        var pos = off

        // Reads up to the terminator, then moves pos past it to the next four-byte boundary
        // counted from off.
        fun readOscString(): String {
            var p = pos
            while (p < end && buf[p] != 0.toByte()) p++
            val s = String(buf, pos, p - pos, Charsets.UTF_8)
            p++ // skip null
            while (((p - off) % 4) != 0 && p < end) p++
            pos = p
            return s
        }

        if (pos >= end) return
        val address = readOscString()
        if (pos >= end) return
        val tags = readOscString()
        if (!tags.startsWith(",")) return
        val ints = mutableListOf<Int>()
        // Float arguments are skipped and strings read past, so ints keeps only the int arguments
        // in message order.
        for (t in tags.substring(1)) {
            when (t) {
                'i' -> {
                    // Stops without dispatching if an int would run past the datagram.
                    if (pos + 4 > end) return
                    val v = ByteBuffer.wrap(buf, pos, 4).order(ByteOrder.BIG_ENDIAN).int
                    pos += 4; ints.add(v)
                }
                'f' -> { pos += 4 }
                's' -> { readOscString() }
                else -> return
            }
        }

        when (address.lowercase()) {
            "/solfeo/noteon" -> {
                if (ints.size >= 2) {
                    // Velocity defaults to 127 when only channel and note are sent.
                    val ch = ints[0]; val note = ints[1]; val vel = ints.getOrElse(2) { 0x7F }
                    Log.d(TAG, "RX /noteOn ch=$ch n=$note v=$vel")
                    // Listener exceptions are swallowed so one failing callback does not end the
                    // receive loop.
                    try { listener?.onNote(ch, note, vel) } catch (_: Throwable) {}
                }
            }
            "/solfeo/noteoff" -> {
                if (ints.size >= 2) {
                    val ch = ints[0]; val note = ints[1]; val vel = 0
                    Log.d(TAG, "RX /noteOff ch=$ch n=$note")
                    try { listener?.onNote(ch, note, vel) } catch (_: Throwable) {}
                }
            }
            "/solfeo/note" -> {
                // Unlike noteon, this form needs an explicit velocity.
                if (ints.size >= 3) {
                    val ch = ints[0]; val note = ints[1]; val vel = ints[2]
                    Log.d(TAG, "RX /note ch=$ch n=$note v=$vel")
                    try { listener?.onNote(ch, note, vel) } catch (_: Throwable) {}
                }
            }
        }
    }

    /**
     * Returns -1 when no socket is bound yet or after stop.
     */
    fun currentLocalPort(): Int = socket?.localPort ?: -1
}
