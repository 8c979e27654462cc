// Stand-in for CameraX's core classes (CameraX is not served here): only the members that the app
// calls. Frames come from the camera stand-in in androidx.camera.lifecycle.ProcessCameraProvider.
package androidx.camera.core

import android.media.Image
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

@androidx.annotation.RequiresOptIn
annotation class ExperimentalGetImage

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val format: Int
    val imageInfo: ImageInfo
    @get:ExperimentalGetImage
    val image: Image?
}

open class UseCase

/** The stand-in has one camera, so a selector only names it. */
class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun build() = ImageAnalysis()
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    private val frameOpen = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Hands a frame to the analyzer; while the last one is not closed, new frames are dropped. */
    internal fun offer(frame: Image, rotation: Int) {
        val executor = executor ?: return
        val analyzer = analyzer ?: return
        // Unlike CameraX's default keep-only-latest strategy, which holds the newest frame and
        // delivers it once the open one is closed, this stub drops such frames for good.
        if (!frameOpen.compareAndSet(false, true)) return
        val proxy = object : ImageProxy {
            override val width = frame.width
            override val height = frame.height
            override val format = frame.format
            override val imageInfo = object : ImageInfo {
                override val rotationDegrees = rotation
            }
            override val image = frame
            override fun close() {
                frame.close()
                frameOpen.set(false)
            }
        }
        executor.execute { analyzer.analyze(proxy) }
    }
}
