// Stand-in for CameraX's ProcessCameraProvider and its camera (CameraX is not served here). While a
// use case is bound, the picture file named by the system property "camera.image" is read every
// 100 ms and given to each bound ImageAnalysis as a YUV_420_888 frame whose Y plane is the picture's
// luminance. No property or no readable picture, no frames.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class ProcessCameraProvider private constructor() {
    companion object {
        const val IMAGE_PROPERTY = "camera.image"
        private const val FRAME_INTERVAL_MS = 100L
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }

    private val bound = CopyOnWriteArrayList<ImageAnalysis>()
    private var camera: ScheduledExecutorService? = null

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        useCases.filterIsInstance<ImageAnalysis>().forEach(bound::add)
        // Frames start at once and stop only on ON_DESTROY, whatever the lifecycle state, while
        // CameraX runs bound use cases only while the owner is started.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) unbindAll()
        })
        if (camera == null) {
            camera = Executors.newSingleThreadScheduledExecutor().apply {
                scheduleWithFixedDelay(::captureFrame, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS)
            }
        }
    }

    fun unbindAll() {
        bound.clear()
        camera?.shutdownNow()
        camera = null
    }

    private fun captureFrame() {
        val file = System.getProperty(IMAGE_PROPERTY)?.let(::File)?.takeIf { it.isFile } ?: return
        val picture = ImageIO.read(file) ?: return
        bound.forEach { it.offer(YuvFrame(picture), 0) }
    }

    private class YuvFrame(picture: BufferedImage) : Image() {
        private val w = picture.width
        private val h = picture.height
        private val timestamp = System.nanoTime()
        private val luma = ByteArray(w * h) { i ->
            val rgb = picture.getRGB(i % w, i / w)
            ((299 * (rgb shr 16 and 0xFF) + 587 * (rgb shr 8 and 0xFF) + 114 * (rgb and 0xFF)) / 1000).toByte()
        }
        private val chroma = ByteArray((w + 1) / 2 * ((h + 1) / 2)) { 128.toByte() }
        private val planes = arrayOf(plane(luma, w), plane(chroma, (w + 1) / 2), plane(chroma, (w + 1) / 2))

        private fun plane(bytes: ByteArray, rowStride: Int) = object : Plane() {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
        }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = timestamp
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() = Unit
    }
}
