/*
 * Tests the QR scan from the transport menu. A picture of a code is written to a temp PNG, and its
 * path is set in a system property before the scan starts. A valid code closes the dialog and
 * links to the organ without logging the secret. A bad code shows a toast and scanning goes on,
 * and a refused camera permission shows a toast. codeRules lists the address formats the parser
 * accepts and refuses.
 */
package id.soltarex.diamondra_controller

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    /**
     * Each test gets its own organ and activity. tearDown destroys the activity, closes the organ
     * and clears the image property.
     */
    private val organ = TestOrgan()
    private val controller = startActivity()
    private val activity get() = controller.get()

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        organ.close()
        System.clearProperty(ProcessCameraProvider.IMAGE_PROPERTY)
    }

    /** Points the camera stand-in at a picture of a QR code holding [text], then starts the scan. */
    private fun scan(text: String): AlertDialog {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val picture = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        // Dark modules become black pixels and light modules white ones.
        for (x in 0 until 240) for (y in 0 until 240) picture.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val file = File.createTempFile("qrcode", ".png").apply { deleteOnExit() }
        ImageIO.write(picture, "png", file)
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, file.path)
        // Granting the permission first makes the scan open its dialog instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity.chooseTransport(0)
        return (ShadowDialog.getLatestDialog() as AlertDialog).also {
            assertEquals(activity.getString(R.string.qr_scan_title), shadowOf(it).title.toString())
        }
    }

    @Test
    fun aScannedCodeConnectsToTheOrgan() {
        val dialog = scan("127.0.0.1:${organ.port}:ABCD1234")
        waitFor("the scan") { !dialog.isShowing }
        assertEquals("ABCD1234", activity.awaitLink(organ).getString("secret"))
        // Neither the connection nor the scan may write the secret to the log.
        assertFalse("the secret is logged", ShadowLog.getLogs().any { "ABCD1234" in it.msg })
    }

    @Test
    fun aCodeWithABadSecretIsRefusedAndScanningGoesOn() {
        // A four-character lowercase secret fails parsing, which shows a toast and leaves the
        // dialog and camera running.
        val dialog = scan("127.0.0.1:${organ.port}:abcd")
        waitFor("invalid_qr_code") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.invalid_qr_code) }
        assertTrue(dialog.isShowing)
    }

    @Test
    fun refusedCameraPermissionStopsTheScan() {
        activity.chooseTransport(0)
        // Without a grant, the scan only requests the camera permission, and a denial ends in a
        // toast.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.camera_permission_required), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun codeRules() {
        val analyzer = QRCodeAnalyzer { }
        // Whitespace before and after a valid code is ignored.
        assertEquals(QRScanResult.Success("10.0.0.2", 5000, "ABCD1234"), analyzer.parseQRCode(" 10.0.0.2:5000:ABCD1234\n"))
        // Each of these is refused: missing or extra fields, an empty host, an octet above 255, a
        // host name, a non-numeric port, ports 1023 and 65536, and an empty, lowercase or
        // seven-character secret.
        for (code in listOf("10.0.0.2:5000", "10.0.0.2:5000:ABCD1234:X", ":5000:ABCD1234", "10.0.0.256:5000:ABCD1234",
            "organ:5000:ABCD1234", "10.0.0.2:port:ABCD1234", "10.0.0.2:1023:ABCD1234", "10.0.0.2:65536:ABCD1234",
            "10.0.0.2:5000:", "10.0.0.2:5000:abcd1234", "10.0.0.2:5000:ABCD123")) {
            assertTrue(code, analyzer.parseQRCode(code) is QRScanResult.InvalidFormat)
        }
    }
}
