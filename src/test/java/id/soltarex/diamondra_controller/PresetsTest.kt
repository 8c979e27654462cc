/*
 * Drives the presets page against a TestOrgan. The page replaces the slider and lists 36 presets.
 * A preset state from the organ marks the upper and lower rows, the filter narrows the list, and a
 * click sends a bank select followed by a load.
 */
package id.soltarex.diamondra_controller

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import id.soltarex.solfeo.MidiSliderView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresetsTest {
    @Test
    fun thePresetsPageFiltersLoadsAndShowsTheOrgansPresets() {
        val controller = startActivity()
        val activity = controller.get()
        TestOrgan().use { organ ->
            activity.connectTo(organ)
            activity.select("Presets")
            val slider = activity.requireViewById<MidiSliderView>(R.id.midiSliderView)
            // The preset page is the second child of the slider's parent.
            val page = (slider.parent as ViewGroup).getChildAt(1) as ViewGroup
            assertEquals(View.GONE to View.VISIBLE, slider.visibility to page.visibility)
            val filter = page.getChildAt(0) as EditText
            val list = page.getChildAt(1) as ListView
            assertEquals(36, list.adapter.count)

            organ.send("""{"type":"state_preset","bank":1,"upper":3,"lower":5}""")
            // Bank 1 with upper 3 and lower 5 maps to unfiltered positions 2 and 4.
            waitFor("the marked rows") { activity.selectedPositions == listOf(2, 4) }

            // Matching ignores case. The bank 1 rows are filtered out, so no row stays marked.
            filter.setText("BANK 2")
            assertEquals(9, list.adapter.count)
            assertEquals(emptyList<Int>(), activity.selectedPositions)

            // Position 4 of the filtered list is bank 2, preset 5. The bank goes out as index 2,
            // followed by a load on manual 0 with index 5.
            list.performItemClick(null, 4, 4)
            assertEquals(2, organ.expect("preset").getInt("index"))
            val load = organ.expect("preset")
            assertEquals(listOf("load", 0, 5), listOf(load.getString("action"), load.getInt("manual"), load.getInt("index")))
            assertEquals(listOf(4), activity.selectedPositions)
        }
        controller.pause().stop().destroy()
    }
}
