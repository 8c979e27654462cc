/*
 * Builds MainActivity under Robolectric with native graphics, so the drawn screen has real pixels.
 * It optionally links the activity to a live organ, then renders the window's decor view into a
 * bitmap and writes it out as a PNG.
 */
package id.soltarex.diamondra_controller

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The README's start: launches MainActivity as Android does and saves the screen as target/screen.png.
 * With -Dorgan=IP:PORT:SECRET it first connects to that organ through the manual connect dialog.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // A device has an ANDROID_ID; Robolectric leaves it empty.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        // setup() takes the activity through create, start and resume, as a launch would.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        System.getProperty("organ")?.let { address ->
            activity.manualConnect(address)
            waitFor("the organ") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.connection_success) }
            // Runs the main looper twenty more times with short pauses, so state replies posted
            // with runOnUiThread are drawn before the capture.
            repeat(20) { shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(25) } }
        }
        val root = activity.window.decorView
        // The bitmap matches the size of the laid-out window.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
