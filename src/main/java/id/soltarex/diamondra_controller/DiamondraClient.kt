/*
 * Keeps one TCP connection to the piano, exchanging newline-delimited JSON objects. connect runs
 * on rxExecutor, where it opens the socket and queues an auth line. It then blocks that same
 * thread in the read loop, which dispatches each line by "type" to the UI callbacks. All writes go
 * through txExecutor in order, and after the server replies "connected" a heartbeat pings every
 * two seconds. Commands are dropped until that reply arrives, and disconnect shuts every executor
 * down.
 */
package id.soltarex.diamondra_controller

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Client TCP pour connexion directe au piano Diamondra.
 *
 * Protocole: JSON par ligne (newline delimited)
 * - Connexion auth: {"type":"connect","secret":"xxx","clientPort":9001}
 * - Messages de contrôle envoyés en JSON
 * - État reçu du piano en JSON
 */
class DiamondraClient(
    private val host: String,
    private val port: Int,
    private val secret: String
) {
    companion object {
        private const val TAG = "DiamondraClient"
        /**
         * The read timeout only wakes readLine every 15 s so the loop can notice running going
         * false; it does not end the connection.
         */
        private const val SOCKET_TIMEOUT_MS = 15000
        private const val HEARTBEAT_INTERVAL_MS = 2000L
    }

    // === État de connexion ===
    private var socket: Socket? = null
    private var reader: BufferedReader? = null
    private var writer: PrintWriter? = null
    /**
     * running lasts from the start of the connect task until disconnection and gates sends and
     * reading. connected is set only by the server's "connected" reply and gates commands,
     * heartbeats and onDisconnected.
     */
    private val running = AtomicBoolean(false)
    private val connected = AtomicBoolean(false)

    // === Threads ===
    private val rxExecutor = Executors.newSingleThreadExecutor()
    private val txExecutor = Executors.newSingleThreadExecutor()
    private val heartbeatExecutor = Executors.newSingleThreadScheduledExecutor()
    private var heartbeatTask: ScheduledFuture<*>? = null

    // === Callbacks vers l'UI ===
    var onConnected: (() -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onDrawbarsState: ((Int, IntArray) -> Unit)? = null
    var onPercussionState: ((Boolean, Int, Int, Int) -> Unit)? = null
    var onVibratoState: ((Boolean, Boolean, Int) -> Unit)? = null
    var onVolumesState: ((Float, Float, Float) -> Unit)? = null
    var onLeslieState: ((Boolean, Int, Boolean) -> Unit)? = null
    var onEffectsState: ((Boolean, Float, Boolean, Float) -> Unit)? = null
    /**
     * Every callback is invoked on the rxExecutor thread, so UI code has to post to the main
     * thread itself.
     */
    var onPresetState: ((Int, Int, Int) -> Unit)? = null  // bank, upper, lower

    val isConnected: Boolean get() = connected.get() && socket?.isConnected == true && socket?.isClosed == false

    /**
     * Connexion au piano et authentification.
     */
    fun connect() {
        // Returns while a connection is in progress or open. After disconnect the executors are
        // shut down, so execute throws RejectedExecutionException and an instance cannot be
        // reconnected.
        if (running.get()) {
            Log.w(TAG, "Already connecting/connected")
            return
        }

        rxExecutor.execute {
            try {
                running.set(true)
                Log.i(TAG, "Connecting to $host:$port...")

                val s = Socket(host, port).also {
                    it.soTimeout = SOCKET_TIMEOUT_MS
                    it.tcpNoDelay = true
                }

                socket = s
                reader = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
                writer = PrintWriter(s.getOutputStream(), true)

                Log.i(TAG, "Socket connected, sending auth...")

                // Envoyer authentification
                val authMsg = JSONObject().apply {
                    put("type", "connect")
                    put("secret", secret)
                    put("clientPort", 9001)
                }
                // Queued before reading starts; running is already true, so sendMessage writes it.
                // startReadLoop then holds this thread for the whole session.
                sendMessage(authMsg)

                // Démarrer la boucle de lecture
                startReadLoop()

            } catch (e: Exception) {
                Log.e(TAG, "Connection failed: ${e.message}", e)
                running.set(false)
                onError?.invoke("Connexion échouée: ${e.message}")
            }
        }
    }

    /**
     * Boucle de lecture des messages du piano.
     */
    private fun startReadLoop() {
        try {
            while (running.get()) {
                // A timeout while running restarts the loop; once running is false it becomes null
                // and ends the loop like end of stream.
                val line = try {
                    reader?.readLine()
                } catch (e: SocketTimeoutException) {
                    // Timeout normal, continuer
                    if (running.get()) continue else null
                }

                if (line == null) {
                    Log.i(TAG, "Connection closed by server")
                    break
                }

                try {
                    val json = JSONObject(line)
                    handleMessage(json)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to parse message: $line", e)
                }
            }
        } catch (e: Exception) {
            // When disconnect closes the socket, the blocked readLine throws; running is already
            // false then, so the exception is not logged as an error.
            if (running.get()) {
                Log.e(TAG, "Read error: ${e.message}", e)
            }
        } finally {
            handleDisconnection()
        }
    }

    /**
     * Traite les messages reçus du piano.
     */
    private fun handleMessage(json: JSONObject) {
        val type = json.optString("type", "")
        Log.d(TAG, "RX: $type")

        // Types not listed here are ignored, and that includes a missing or empty "type".
        when (type) {
                "connected" -> {
                    Log.i(TAG, "Authentication successful, version: ${json.optString("version")}")
                    // connected is set first so that commands sent from onConnected, and later
                    // heartbeat ticks, pass their connected checks.
                    connected.set(true)
                    // Démarrer heartbeat
                    startHeartbeat()
                    onConnected?.invoke()
                }
                "error" -> {
                    val msg = json.optString("message", "Unknown error")
                    Log.e(TAG, "Server error: $msg")
                    onError?.invoke(msg)
                    // Runs on the reader thread. Afterwards the loop sees running false, and its
                    // finally calls handleDisconnection again, which finds connected false and
                    // does not repeat onDisconnected.
                    disconnect()
                }
                "state_drawbars" -> {
                    val manual = json.optInt("manual", 0)
                    val valuesArr = json.optJSONArray("values") ?: JSONArray()
                    // Always nine values: missing entries become 0 and extra ones are ignored, so
                    // [8,8,6] gives 8,8,6,0,0,0,0,0,0.
                    val values = IntArray(9) { valuesArr.optInt(it, 0) }
                    onDrawbarsState?.invoke(manual, values)
                }
                "state_vibrato" -> {
                    val upper = json.optBoolean("upper", false)
                    val lower = json.optBoolean("lower", false)
                    val vibratoType = json.optInt("vibratoType", 0)
                    onVibratoState?.invoke(upper, lower, vibratoType)
                }
                "state_leslie" -> {
                    val enable = json.optBoolean("enable", true)
                    val speed = json.optInt("speed", 1)
                    val brake = json.optBoolean("brake", false)
                    onLeslieState?.invoke(enable, speed, brake)
                }
                "state_percussion" -> {
                    val on = json.optBoolean("on", false)
                    val volume = json.optInt("volume", 0)
                    val decay = json.optInt("decay", 0)
                    val harmonic = json.optInt("harmonic", 0)
                    onPercussionState?.invoke(on, volume, decay, harmonic)
                }
                "state_volumes" -> {
                    onVolumesState?.invoke(
                        json.optDouble("master", 1.0).toFloat(),
                        json.optDouble("expression", 1.0).toFloat(),
                        json.optDouble("swell", 1.0).toFloat()
                    )
                }
                "state_effects" -> {
                    onEffectsState?.invoke(
                        json.optBoolean("reverbEnable", true),
                        json.optDouble("reverbMix", 0.1).toFloat(),
                        json.optBoolean("odEnable", false),
                        json.optDouble("odAmount", 0.0).toFloat()
                    )
                }
                "state_preset" -> {
                    onPresetState?.invoke(
                        json.optInt("bank", 1),
                        json.optInt("upper", 1),
                        json.optInt("lower", 1)
                    )
                }
            "heartbeat_ack" -> {
                // Ping reçu, connexion OK
                Log.v(TAG, "Heartbeat ACK received")
            }
        }
    }

    /**
     * Heartbeat pour maintenir la connexion.
     */
    private fun startHeartbeat() {
        // Cancels any earlier schedule so a second "connected" reply does not start two ping
        // tasks; false lets a ping in progress finish.
        heartbeatTask?.cancel(false)
        heartbeatTask = heartbeatExecutor.scheduleAtFixedRate({
            if (connected.get()) {
                val ping = JSONObject().put("type", "heartbeat")
                // The first ping goes out two seconds after authentication; ticks while connected
                // is false send nothing but keep the schedule.
                sendMessage(ping)
            }
        }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * Envoi d'un message au piano.
     */
    private fun sendMessage(json: JSONObject) {
        txExecutor.execute {
            try {
                // writer is read when the task runs, so a line queued before disconnection is
                // silently dropped once writer is null or running is false.
                val w = writer
                if (w != null && running.get()) {
                    // The PrintWriter auto-flushes on println; it records I/O errors instead of
                    // throwing, so a failed write is not logged here.
                    w.println(json.toString())
                    Log.d(TAG, "TX: ${json.optString("type", "?")}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Send error: ${e.message}", e)
            }
        }
    }

    // === Commandes de contrôle ===

    fun setDrawbar(manual: Int, index: Int, value: Int) {
        // Like every command below, this does nothing before authentication and reports nothing to
        // the caller.
        if (!connected.get()) return
        val msg = JSONObject().apply {
            put("type", "drawbar")
            put("manual", manual)
            put("index", index)
            // Out-of-range values are clamped, not rejected: setDrawbar(0, 3, 12) sends value 8.
            put("value", value.coerceIn(0, 8))
        }
        sendMessage(msg)
    }

    fun setPercussion(param: String, value: Int) {
        if (!connected.get()) return
        val msg = JSONObject().apply {
            put("type", "percussion")
            put("param", param)
            // Unlike the other commands, param and value are sent without clamping or checking.
            put("value", value)
        }
        sendMessage(msg)
    }

    fun setVibrato(param: String, value: Int) {
        if (!connected.get()) return
        val msg = JSONObject().apply {
            put("type", "vibrato")
            put("param", param)
            put("value", value)
        }
        sendMessage(msg)
    }

    fun setLeslieSpeed(speed: Int) {
        if (!connected.get()) return
        val msg = JSONObject().apply {
            put("type", "leslie")
            put("param", "speed")
            put("value", speed.coerceIn(0, 2))
        }
        sendMessage(msg)
    }

    fun setExpression(value: Float) {
        if (!connected.get()) return
        val msg = JSONObject().apply {
            put("type", "volume")
            put("param", "expression")
            put("value", value.coerceIn(0f, 1f))
        }
        sendMessage(msg)
    }

    fun setReverbMix(value: Float) {
        if (!connected.get()) return
        val msg = JSONObject().apply {
            put("type", "effect")
            put("effect", "reverb")
            put("param", "mix")
            put("value", value.coerceIn(0f, 1f))
        }
        sendMessage(msg)
    }

    fun loadPreset(manual: Int, index: Int) {
        if (!connected.get()) return
        val msg = JSONObject().apply {
            put("type", "preset")
            put("action", "load")
            put("manual", manual)
            // index is clamped to 1..9 while manual passes through unchecked.
            put("index", index.coerceIn(1, 9))
        }
        sendMessage(msg)
    }

    fun selectBank(bank: Int) {
        if (!connected.get()) return
        val msg = JSONObject().apply {
            put("type", "preset")
            put("action", "bank")
            // Clamped to 1..4, so bank 0 selects bank 1.
            put("index", bank.coerceIn(1, 4))
        }
        sendMessage(msg)
    }

    /**
     * Demander l'état complet du piano.
     */
    fun requestState() {
        if (!connected.get()) return
        val msg = JSONObject().put("type", "request_state")
        sendMessage(msg)
    }

    private fun handleDisconnection() {
        // getAndSet fires onDisconnected at most once per authenticated session; a connection that
        // never authenticated ends without it.
        val wasConnected = connected.getAndSet(false)
        running.set(false)

        try {
            socket?.close()
        } catch (_: Exception) {}

        socket = null
        reader = null
        writer = null

        if (wasConnected) {
            onDisconnected?.invoke()
        }
    }

    fun disconnect() {
        Log.i(TAG, "Disconnecting...")
        // running goes false before the socket closes, so the reader treats the resulting
        // exception as a normal stop.
        running.set(false)
        handleDisconnection()
        // shutdown rejects new tasks but lets queued ones run, and those queued sends find writer
        // null. The periodic heartbeat is not run again.
        rxExecutor.shutdown()
        txExecutor.shutdown()
        heartbeatExecutor.shutdown()
    }
}
