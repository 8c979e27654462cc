// A stand-in organ for trying the app; it is not the real instrument. It answers DiamondraClient's
// JSON lines over TCP from a state it keeps, prints what it receives (also OSC on UDP, same port)
// and sends each `note CH NOTE VEL` typed on stdin to the app as OSC. Start it after `mvn -B -q compile`:
//   mvn -B -q exec:java -Dexec.mainClass=organ.StandInOrganKt -Dexec.classpathScope=compile \
//       -Dexec.args="127.0.0.1 5000 ABCD1234"
package organ

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.PrintWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class OrganState {
    val drawbars = Array(3) { IntArray(9) }
    var vibratoUpper = false; var vibratoLower = false; var vibratoType = 0
    var percOn = false; var percVolume = 0; var percDecay = 0; var percHarmonic = 0
    var leslieEnable = true; var leslieSpeed = 1; var leslieBrake = false
    var master = 1f; var expression = 1f; var swell = 1f
    var reverbEnable = true; var reverbMix = 0.1f; var odEnable = false; var odAmount = 0f
    var bank = 1; var upper = 1; var lower = 1

    private fun msg(type: String) = JSONObject().put("type", type)

    fun drawbarsMsg(manual: Int) =
        msg("state_drawbars").put("manual", manual).put("values", JSONArray(drawbars[manual].toList()))

    /** The state_* message of the part that a command of this type changes. */
    fun stateMsg(command: String): JSONObject = when (command) {
        "vibrato" -> msg("state_vibrato").put("upper", vibratoUpper).put("lower", vibratoLower)
            .put("vibratoType", vibratoType)
        "leslie" -> msg("state_leslie").put("enable", leslieEnable).put("speed", leslieSpeed).put("brake", leslieBrake)
        "percussion" -> msg("state_percussion").put("on", percOn).put("volume", percVolume).put("decay", percDecay)
            .put("harmonic", percHarmonic)
        "volume" -> msg("state_volumes").put("master", master).put("expression", expression).put("swell", swell)
        "effect" -> msg("state_effects").put("reverbEnable", reverbEnable).put("reverbMix", reverbMix)
            .put("odEnable", odEnable).put("odAmount", odAmount)
        else -> msg("state_preset").put("bank", bank).put("upper", upper).put("lower", lower)
    }

    /** Applies one command and returns the state_* answers built from the new state. */
    fun apply(m: JSONObject): List<JSONObject> {
        val type = m.optString("type")
        val param = m.optString("param")
        val value = m.optInt("value")
        val level = m.optDouble("value", 0.0).toFloat().coerceIn(0f, 1f)
        val index = m.optInt("index", -1)
        when (type) {
            "request_state" -> return (0..2).map { drawbarsMsg(it) } +
                listOf("vibrato", "leslie", "percussion", "volume", "effect", "preset").map { stateMsg(it) }
            "drawbar" -> {
                val manual = m.optInt("manual", -1)
                if (manual !in 0..2 || index !in 0..8) return emptyList()
                drawbars[manual][index] = value.coerceIn(0, 8)
                return listOf(drawbarsMsg(manual))
            }
            "percussion" -> when (param) {
                "on" -> percOn = value != 0
                "volume" -> percVolume = value
                "decay" -> percDecay = value
                "harmonic" -> percHarmonic = value
            }
            "vibrato" -> when (param) {
                "upper" -> vibratoUpper = value != 0
                "lower" -> vibratoLower = value != 0
            }
            "leslie" -> if (param == "speed") leslieSpeed = value.coerceIn(0, 2)
            "volume" -> when (param) {
                "master" -> master = level
                "expression" -> expression = level
                "swell" -> swell = level
            }
            "effect" -> if (m.optString("effect") == "reverb" && param == "mix") reverbMix = level
            "preset" -> when (m.optString("action")) {
                "bank" -> bank = index.coerceIn(1, 4)
                "load" -> if (m.optInt("manual") == 0) upper = index.coerceIn(1, 9) else lower = index.coerceIn(1, 9)
            }
            else -> return emptyList()
        }
        return listOf(stateMsg(type))
    }
}

private fun oscString(s: String): ByteArray {
    val b = s.toByteArray(Charsets.UTF_8) + 0
    return b + ByteArray((4 - b.size % 4) % 4)
}

fun buildOsc(address: String, ints: List<Int>): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(oscString(address))
    out.write(oscString("," + "i".repeat(ints.size)))
    ints.forEach { out.write(ByteBuffer.allocate(4).putInt(it).array()) }
    return out.toByteArray()
}

/** Decodes an OSC message as its address and its int, float and string args; null if it is not one. */
fun parseOsc(buf: ByteArray, len: Int): String? {
    var pos = 0
    fun str(): String? {
        val end = (pos until len).firstOrNull { buf[it] == 0.toByte() } ?: return null
        return String(buf, pos, end - pos, Charsets.UTF_8).also { pos = (end + 4) / 4 * 4 }
    }
    val address = str() ?: return null
    val tags = str()?.takeIf { it.startsWith(",") } ?: return null
    val args = tags.drop(1).map { t ->
        if (t == 's') return@map str() ?: return null
        if (pos + 4 > len) return null
        val word = ByteBuffer.wrap(buf, pos, 4).also { pos += 4 }
        when (t) {
            'i' -> word.int
            'f' -> word.float
            else -> return null
        }
    }
    return "$address $args"
}

@Volatile private var noteTarget: InetSocketAddress? = null

fun main(args: Array<String>) {
    if (args.size != 3) return println("usage: ADDRESS PORT SECRET")
    val (host, secret) = args[0] to args[2]
    val port = args[1].toInt()
    val state = OrganState()
    val udp = DatagramSocket(InetSocketAddress(host, port))
    thread(isDaemon = true) {
        val buf = ByteArray(2048)
        while (true) {
            val pkt = DatagramPacket(buf, buf.size).also { udp.receive(it) }
            println("OSC <- ${pkt.address.hostAddress}:${pkt.port} ${parseOsc(buf, pkt.length) ?: "(not OSC)"}")
        }
    }
    thread(isDaemon = true) {
        while (true) {
            val words = (readLine() ?: break).trim().split(Regex("\\s+"))
            val ints = words.drop(1).mapNotNull { it.toIntOrNull() }
            val target = noteTarget
            if (words[0] != "note" || words.size != 4 || ints.size != 3) println("type: note CH NOTE VEL")
            else if (target == null) println("no client connected")
            else {
                val data = buildOsc("/solfeo/note", ints)
                udp.send(DatagramPacket(data, data.size, target))
                println("OSC -> ${target.address.hostAddress}:${target.port} /solfeo/note $ints")
            }
        }
    }

    val server = ServerSocket(port, 1, InetAddress.getByName(host))
    println("Stand-in organ listening on $host:$port")
    while (true) server.accept().use { sock ->
        println("client ${sock.inetAddress.hostAddress} connected")
        val writer = PrintWriter(sock.getOutputStream().bufferedWriter(), true)
        fun send(m: JSONObject) = writer.println(m).also { println("TCP -> $m") }
        var authed = false
        runCatching {
            for (line in sock.getInputStream().bufferedReader().lineSequence()) {
                println("TCP <- $line")
                val m = runCatching { JSONObject(line) }.getOrNull() ?: continue
                val type = m.optString("type")
                if (type == "connect") {
                    authed = m.optString("secret") == secret
                    noteTarget = if (authed) InetSocketAddress(sock.inetAddress, m.optInt("clientPort", 9001)) else null
                    if (authed) send(JSONObject().put("type", "connected").put("version", "stand-in 1.0"))
                    else send(JSONObject().put("type", "error").put("message", "wrong secret"))
                } else if (authed && type == "heartbeat") send(JSONObject().put("type", "heartbeat_ack"))
                else if (authed) state.apply(m).forEach { send(it) }
            }
        }.onFailure { println("connection error: ${it.message}") }
        noteTarget = null
        println("client left")
    }
}
