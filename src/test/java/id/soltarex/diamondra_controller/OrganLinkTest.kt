/*
 * Tests the organ link against a TestOrgan socket. The first test goes through the screen: a typed
 * address, incoming states shown on the slider, and a disconnect from the menu. The next test uses
 * DiamondraClient directly and checks the handshake, state parsing and command clamping one
 * message at a time. Another test covers a server error ending the link. The last checks how
 * OSCTransport turns MIDI bytes into OSC messages and incoming notes into listener calls.
 */
package id.soltarex.diamondra_controller

import id.soltarex.solfeo.MidiSliderView
import id.soltarex.solfeo.MidiTransport
import id.soltarex.solfeo.OSCTransport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OrganLinkTest {
    /**
     * Each test gets a new organ, closed after it.
     */
    private val organ = TestOrgan()

    @After
    fun tearDown() = organ.close()

    @Test
    fun manualConnectLinksTheScreenWithTheOrgan() {
        val controller = startActivity()
        val activity = controller.get()
        val slider = activity.requireViewById<MidiSliderView>(R.id.midiSliderView)

        // The parser refuses a lowercase secret, so a toast appears and the organ must see no
        // connection within 300 ms.
        activity.manualConnect("127.0.0.1:${organ.port}:abcd1234")
        assertEquals(activity.getString(R.string.invalid_qr_code), ShadowToast.getTextOfLatestToast())
        try {
            organ.accept(timeoutMs = 300)
            throw AssertionError("an invalid address connected")
        } catch (_: SocketTimeoutException) {
        }

        activity.connectTo(organ)
        organ.send("""{"type":"state_drawbars","manual":0,"values":[8,7,6,5,4,3,2,1,0]}""")
        // Leslie speed 2 should turn on switches 6 and 7.
        organ.send("""{"type":"state_leslie","enable":true,"speed":2,"brake":false}""")
        var switches = ""
        slider.onCurrentValuesChanged = { switches = it }
        // Manual 0 values land on page 0, the page shown at start.
        waitFor("the drawbars") { slider.getDrawbarValue(0) == 8 && slider.getDrawbarValue(7) == 1 }
        activity.select("Switches")
        // The switches read as eight space-separated flags, with 1 for on.
        waitFor("the leslie switches") { switches == "0 0 0 0 0 0 1 1" }

        // Transport choice 2 disconnects, which the organ sees as a closed socket.
        activity.chooseTransport(2)
        organ.expectClosed()
        controller.pause().stop().destroy()
    }

    @Test
    fun clientAuthenticatesParsesStatesAndClampsCommands() {
        val client = DiamondraClient("127.0.0.1", organ.port, "ABCD1234")
        val events = LinkedBlockingQueue<Any>()
        client.onConnected = { events.add("connected") }
        client.onDrawbarsState = { manual, values -> events.add(listOf(manual) + values.toList()) }
        client.onVibratoState = { upper, lower, type -> events.add(listOf(upper, lower, type)) }
        client.onPercussionState = { on, volume, decay, harmonic -> events.add(listOf(on, volume, decay, harmonic)) }
        client.onVolumesState = { master, expression, swell -> events.add(listOf(master, expression, swell)) }
        client.onLeslieState = { enable, speed, brake -> events.add(listOf(enable, speed, brake)) }
        client.onEffectsState = { reverb, mix, od, amount -> events.add(listOf(reverb, mix, od, amount)) }
        client.onPresetState = { bank, upper, lower -> events.add(listOf(bank, upper, lower)) }
        fun next() = events.poll(5, TimeUnit.SECONDS)

        client.connect()
        organ.accept()
        val auth = organ.expect("connect")
        // The handshake carries the secret and the client port 9001.
        assertEquals("ABCD1234" to 9001, auth.getString("secret") to auth.getInt("clientPort"))
        client.setDrawbar(0, 0, 1) // not connected yet: nothing goes out
        organ.send("""{"type":"connected","version":"1"}""")
        assertEquals("connected", next())
        client.requestState()
        organ.expect("request_state")

        organ.send("""{"type":"state_drawbars","manual":1,"values":[1,2,3]}""")
        // A short drawbar list is padded with zeros to nine values after the manual number.
        assertEquals(listOf(1, 1, 2, 3, 0, 0, 0, 0, 0, 0), next())
        organ.send("""{"type":"state_vibrato","upper":true,"lower":false,"vibratoType":3}""")
        assertEquals(listOf(true, false, 3), next())
        organ.send("""{"type":"state_percussion","on":true,"volume":1,"decay":0,"harmonic":1}""")
        assertEquals(listOf(true, 1, 0, 1), next())
        organ.send("""{"type":"state_volumes","master":0.5,"expression":0.25,"swell":1}""")
        assertEquals(listOf(0.5f, 0.25f, 1f), next())
        organ.send("""{"type":"state_leslie","speed":0}""")
        // Fields left out take defaults: enable is true and brake is false.
        assertEquals(listOf(true, 0, false), next())
        organ.send("""{"type":"state_effects","reverbEnable":false,"reverbMix":0.5,"odEnable":true,"odAmount":0.2}""")
        assertEquals(listOf(false, 0.5f, true, 0.2f), next())
        organ.send("""{"type":"state_preset","bank":2,"upper":3,"lower":4}""")
        assertEquals(listOf(2, 3, 4), next())

        // Commands are clamped: drawbar 12 goes out as 8, leslie speed 5 as 2, expression 1.5 as
        // 1.0, preset 0 as index 1 and bank 9 as 4.
        client.setDrawbar(0, 1, 12)
        assertEquals(8, organ.expect("drawbar").getInt("value"))
        client.setLeslieSpeed(5)
        assertEquals(2, organ.expect("leslie").getInt("value"))
        client.setExpression(1.5f)
        assertEquals(1.0, organ.expect("volume").getDouble("value"), 0.0)
        client.loadPreset(0, 0)
        assertEquals(1, organ.expect("preset").getInt("index"))
        client.selectBank(9)
        assertEquals(4, organ.expect("preset").getInt("index"))
        client.disconnect()
    }

    @Test
    fun aServerErrorEndsTheConnection() {
        val client = DiamondraClient("127.0.0.1", organ.port, "ABCD1234")
        val errors = LinkedBlockingQueue<String>()
        client.onError = { errors += it }
        client.connect()
        organ.accept()
        organ.expect("connect")
        // An error message reaches onError, and the client then closes the socket and reports that
        // it is not connected.
        organ.send("""{"type":"error","message":"Invalid secret"}""")
        assertEquals("Invalid secret", errors.poll(5, TimeUnit.SECONDS))
        organ.expectClosed()
        assertFalse(client.isConnected)
    }

    @Test
    fun oscTransportEncodesMidiAndDecodesNotes() {
        val notes = LinkedBlockingQueue<List<Int>>()
        val transport = OSCTransport()
        transport.start(RuntimeEnvironment.getApplication(), object : MidiTransport.Listener {
            override fun onNote(channel1based: Int, note: Int, velocity: Int) {
                notes.add(listOf(channel1based, note, velocity))
            }
        })
        transport.connect("127.0.0.1", organ.port)
        waitFor("the OSC socket") { transport.isReady() }

        // A control change on channel index 2 (0xB2) becomes /solfeo/cc with channel 3, counted
        // from one.
        transport.send(byteArrayOf(0xB2.toByte(), 74, 100))
        assertEquals("/solfeo/cc" to listOf(3, 74, 100), organ.receiveOsc())
        // The two-byte note message is not sent. The next message the organ receives is the full
        // one with velocity 90.
        transport.send(byteArrayOf(0x93.toByte(), 60))
        transport.send(byteArrayOf(0x93.toByte(), 60, 90))
        assertEquals("/solfeo/note" to listOf(4, 60, 90), organ.receiveOsc())
        // Note off (0x80) is sent as a note with velocity 0 on channel 1.
        transport.send(byteArrayOf(0x80.toByte(), 60, 90))
        assertEquals("/solfeo/note" to listOf(1, 60, 0), organ.receiveOsc())
        // Pitch bend joins the two seven-bit bytes, 0x40 high and 0x01 low, into 64*128+1 = 8193.
        transport.send(byteArrayOf(0xE0.toByte(), 0x01, 0x40))
        assertEquals("/solfeo/pitch" to listOf(1, 8193), organ.receiveOsc())

        assertNotEquals(-1, transport.currentLocalPort())
        // A noteOn sent to the transport's local port calls onNote with velocity 127.
        organ.sendOsc(transport.currentLocalPort(), "/solfeo/noteOn", 2, 64)
        assertEquals(listOf(2, 64, 127), notes.poll(5, TimeUnit.SECONDS))
        transport.stop()
    }
}
