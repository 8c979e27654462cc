/*
 * Drives MidiSliderView inside a Robolectric MainActivity with synthetic touches placed on its
 * 1080 by 2340 design canvas. It checks the slot values the view reports and what reaches a
 * TestOrgan: OSC control changes read from the organ's UDP socket and JSON commands read from its
 * TCP line. Pages are switched by menu title with select, and tests that look at the organ call
 * connectTo first. Each test gets its own activity controller and organ, and tearDown destroys the
 * activity before closing the organ's sockets.
 */
package id.soltarex.diamondra_controller

import android.view.MotionEvent
import android.widget.SeekBar
import android.widget.TextView
import id.soltarex.solfeo.MidiSliderView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** Touches at slot [slot] of [slots] columns, [level] of the way down the slot area (the view's design canvas). */
fun MidiSliderView.touch(slot: Int, level: Float, slots: Int = 9, action: Int = MotionEvent.ACTION_DOWN) {
    // The canvas is fitted into the view keeping its shape, so the smaller ratio wins: a 540 by
    // 1170 view gives 0.5 either way.
    val scale = minOf(width / 1080f, height / 2340f)
    // Centres the canvas, then aims at the middle of the column: slot 3 of 9 lands 3.5/9 of the
    // way across, canvas x 420.
    val x = (width - scale * 1080) / 2 + scale * 1080 * (slot + 0.5f) / slots
    // The slot area spans canvas rows 351 to 2106, so level 0.5 lands on row 1228.5 and level 1 on
    // the bottom edge.
    val y = (height - scale * 2340) / 2 + scale * (351 + level * 1755)
    dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    // Each touch ends with ACTION_UP at the same point, so the pointer is released before the next
    // call.
    dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
}

@RunWith(RobolectricTestRunner::class)
class SliderScreenTest {
    /**
     * A var because the restart test starts a second activity; activity and slider are getters, so
     * they always read the current controller.
     */
    private var controller = startActivity()
    private val activity get() = controller.get()
    private val slider get() = activity.requireViewById<MidiSliderView>(R.id.midiSliderView)
    /**
     * Its sockets are bound at construction, so its port is known before connectTo uses it.
     */
    private val organ = TestOrgan()

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        organ.close()
    }

    @Test
    fun drawbarTouchSendsTheControlChangeOnThePageChannel() {
        activity.connectTo(organ)
        activity.select("Lower")
        slider.touch(slot = 3, level = 0.5f)
        assertEquals(4, slider.getDrawbarValue(3))
        // Channel 2 (status 0xB1), controller 73, step 4 inverted to 63.
        assertEquals("/solfeo/cc" to listOf(2, 73, 63), organ.receiveOsc())
        // The JSON command numbers the Lower manual 1 and carries the step itself, not the
        // inverted controller value.
        val command = organ.expect("drawbar")
        assertEquals(listOf(1, 3, 4), listOf(command.getInt("manual"), command.getInt("index"), command.getInt("value")))
    }

    @Test
    fun onTheKnobPageASlotAfterTheThirdIsAKnob() {
        activity.connectTo(organ)
        activity.select("Knobs")
        slider.touch(slot = 4, level = 0.5f)
        // Half way down gives 72 after the curve and the step of 4; the controller value is inverted.
        assertEquals(72, slider.getDrawbarValue(4))
        // Channel 3, controller 74, and 127 minus 72 gives 55.
        assertEquals("/solfeo/cc" to listOf(3, 74, 55), organ.receiveOsc())
        val command = organ.expect("effect")
        assertEquals("reverb", command.getString("effect"))
        // The effect command carries the knob value as a fraction of 127, about 0.567.
        assertEquals(72 / 127.0, command.getDouble("value"), 1e-6)
    }

    @Test
    fun aTapInButtonModeTogglesASwitch() {
        activity.connectTo(organ)
        activity.select("Switches")
        // The Switches page has 8 columns, so touch needs slots = 8 to hit the right one.
        slider.touch(slot = 0, level = 0.5f, slots = 8)
        val command = organ.expect("vibrato")
        assertEquals("upper" to 1, command.getString("param") to command.getInt("value"))
        slider.touch(slot = 7, level = 0.5f, slots = 8)
        assertEquals(2, organ.expect("leslie").getInt("value"))
    }

    @Test
    fun theScaleDialogSetsTheScaleFactor() {
        activity.onOptionsItemSelected(RoboMenuItem(R.id.scale_adjust))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.requireViewById<SeekBar>(R.id.scaleSeekBar).progress = 10
        // Progress 10 must give scale factor 0.7, shown in the label with two decimals.
        assertEquals(0.7f, slider.scaleFactor, 1e-6f)
        assertEquals("0.70", dialog.requireViewById<TextView>(R.id.scaleValueText).text.toString())
    }

    @Test
    fun valuesAndSwitchesSurviveARestart() {
        slider.touch(slot = 2, level = 0.8f)
        activity.select("Knobs")
        slider.touch(slot = 5, level = 1f)
        activity.select("Switches")
        slider.touch(slot = 7, level = 0.5f, slots = 8)
        // Nothing is connected; the values are set, the activity destroyed and a new one started,
        // so they must come back in the new one.
        controller.pause().stop().destroy()

        controller = startActivity()
        assertEquals(6, slider.getDrawbarValue(2))
        var switches = ""
        // Set before selecting Switches so it catches the values string the page change reports;
        // slot 7 was the only switch tapped.
        slider.onCurrentValuesChanged = { switches = it }
        activity.select("Knobs")
        assertEquals(124, slider.getDrawbarValue(5))
        activity.select("Switches")
        assertEquals("0 0 0 0 0 0 0 1", switches)
    }

    @Test
    fun slotValuesFollowThePageAndTheKnobSteps() {
        slider.setDrawbarValue(5, 100)
        // The drawbar page holds steps up to 8, so 100 becomes 8.
        assertEquals(8, slider.getDrawbarValue(5))
        activity.select("Knobs")
        slider.setDrawbarValue(1, 100)
        slider.setDrawbarValue(5, 100)
        // On the knob page slot 1 still clamps to 8 while slot 5 keeps 100.
        assertEquals(8 to 100, slider.getDrawbarValue(1) to slider.getDrawbarValue(5))

        val sent = mutableListOf<Pair<Int, Int>>()
        slider.onControlChange = { cc, value -> sent += cc to value }
        slider.setDrawbarValue(6, 74)
        slider.touch(slot = 6, level = 0.5f) // 72 is within the minimum step of 74
        assertEquals(74, slider.getDrawbarValue(6))
        // Level 1 moves slot 6 to 124, sent on controller 76 as 127 minus 124, which is 3; the
        // half way touch sent nothing.
        slider.touch(slot = 6, level = 1f)
        assertEquals(listOf(76 to 3), sent)
    }

    @Test
    fun aSlotIsHeldByOnePointerAtATime() {
        val sent = mutableListOf<Pair<Int, Int>>()
        slider.onControlChange = { cc, value -> sent += cc to value }
        val scale = minOf(slider.width / 1080f, slider.height / 2340f)
        val x = (slider.width - scale * 1080) / 2 + scale * 1080 * 2.5f / 9
        fun y(level: Float) = (slider.height - scale * 2340) / 2 + scale * (351 + level * 1755)
        // Builds one event holding several pointers on slot 2, ids equal to indexes, each at its
        // own level.
        fun event(action: Int, vararg levels: Float) = MotionEvent.obtain(0, 0, action, levels.size,
            IntArray(levels.size) { it }, Array(levels.size) { MotionEvent.PointerCoords().apply { this.x = x; this.y = y(levels[it]) } },
            0, 1f, 1f, 0, 0, 0, 0)
        slider.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0.25f))
        slider.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0.25f, 0.75f))
        slider.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 0.25f, 0.9f))
        // Only pointer 0, which took the slot first, is sent: 0.25 gives 95 on controller 72,
        // while pointer 1 at 0.75 and 0.9 sends nothing.
        assertEquals(listOf(72 to 95), sent)
        slider.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 0.5f, 0.9f))
        // Pointer 0 moving to half way sends 63, the inverted step 4.
        assertEquals(listOf(72 to 95, 72 to 63), sent)
    }
}
