/*
 * Checks the activation flow on a fresh start. The demo label is in the action bar, the dialog
 * shows the device's activation code, and a wrong or empty code leaves the dialog open with an
 * error and nothing stored. A second test pins the code rules: the activation code format, which
 * inputs give no registration code, and that a stored code is checked again on load.
 */
package id.soltarex.diamondra_controller

import android.app.ActionBar
import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    @Test
    fun aFreshStartShowsTheDemoLabelAndTheDialogWhichRefusesWrongCodes() {
        val activity = startActivity().get()
        val actionBar = activity.actionBar!!
        // The custom action bar view is enabled only when onCreate finds no valid activation.
        assertTrue(actionBar.displayOptions and ActionBar.DISPLAY_SHOW_CUSTOM != 0)
        assertEquals("DEMO", actionBar.customView.requireViewById<TextView>(R.id.txtDemo).text.toString())

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The dialog message is the activation code itself.
        assertEquals(generateActivationCode(activity), shadowOf(dialog).message.toString())
        val input = dialog.requireViewById<EditText>(R.id.activationCodeInput)
        // Each refused code must set an error, keep the dialog open and store neither a code nor
        // an activated status.
        for (code in listOf("3A00-0000-0000-0000", "")) {
            input.setText(code)
            dialog.requireViewById<TextView>(R.id.btnActivate).performClick()
            assertNotNull(input.error)
            assertTrue(dialog.isShowing)
            assertNull(getStoredActivationCode(activity))
            assertFalse(isActivated(activity))
        }
    }

    @Test
    fun activationRules() {
        val activity = startActivity().get()
        // An activation code is 3A followed by eight uppercase hex digits.
        assertTrue(generateActivationCode(activity).matches(Regex("3A[0-9A-F]{8}")))
        // A registration code is made only from a ten-character activation code, dashes and spaces left out.
        assertEquals("", generateRegistrationCode("3A-1234-567"))
        assertEquals("", generateRegistrationCode("3A 1234 56789"))
        // The device's own activation code is not its registration code.
        assertFalse(verifyRegistrationCode(activity, generateActivationCode(activity)))
        // A stored code is checked again at every start.
        saveActivationCode(activity, "3A00000000000000")
        // A stored code that does not verify makes the load return false.
        assertFalse(loadAndValidateActivation(activity))
    }
}
