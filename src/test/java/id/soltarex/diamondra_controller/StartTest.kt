/*
 * Starts MainActivity and checks that the slider is laid out and visible, that every entry of its
 * private drawbarBitmaps array is loaded with a non-zero width, and that the action bar shows and
 * the options menu has the transport and scale items.
 */
package id.soltarex.diamondra_controller

import android.graphics.Bitmap
import android.view.View
import id.soltarex.solfeo.MidiSliderView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTheSliderViewWithItsImages() {
        val activity = startActivity().get()
        val slider = activity.requireViewById<MidiSliderView>(R.id.midiSliderView)
        assertEquals(View.VISIBLE, slider.visibility)
        assertTrue(slider.width > 0 && slider.height > 0)
        // Read by reflection, so renaming the field breaks this test only at run time.
        val bitmaps = MidiSliderView::class.java.getDeclaredField("drawbarBitmaps").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (bitmaps.get(slider) as Array<Bitmap?>).forEach { assertTrue(it != null && it.width > 0) }
        assertTrue(activity.actionBar!!.isShowing)
        val menu = RoboMenu(activity).also(activity::onCreateOptionsMenu)
        assertTrue(menu.findItem(R.id.m_transport) != null && menu.findItem(R.id.scale_adjust) != null)
    }
}
