// Stand-in for the camera device, which this machine lacks: it shows luma frames to the analyzer
// that the plugin handed to its CameraController, on the executor it gave, as CameraX would.
package ooo.integrity.camera

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import androidx.camera.view.CameraController
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import javax.imageio.ImageIO

class LumaFrame(val luma: ByteArray, val width: Int, val height: Int)

object CameraStandIn {
    /** Reads a PNG or JPEG file as a luma frame. */
    fun frameOf(file: File): LumaFrame {
        val image = ImageIO.read(file) ?: throw IllegalArgumentException("not an image: $file")
        // The weights are in thousandths: pure red gives 255 * 299 / 1000 = 76.
        val luma = ByteArray(image.width * image.height) { i ->
            val rgb = image.getRGB(i % image.width, i / image.width)
            (((rgb shr 16 and 0xff) * 299 + (rgb shr 8 and 0xff) * 587 + (rgb and 0xff) * 114) / 1000).toByte()
        }
        return LumaFrame(luma, image.width, image.height)
    }

    /** Shows one frame to the controller's analyzer and returns, once it returned, the frame's proxy. */
    fun show(controller: CameraController, frame: LumaFrame, rotationDegrees: Int): LumaImageProxy {
        // Throws a NullPointerException when the plugin has set no analyzer.
        val analyzer = field(controller, "mAnalysisAnalyzer") as ImageAnalysis.Analyzer
        val executor = field(controller, "mAnalysisExecutor") as Executor
        val proxy = LumaImageProxy(frame, rotationDegrees)
        val analyzed = CountDownLatch(1)
        executor.execute {
            try {
                analyzer.analyze(proxy)
            } finally {
                analyzed.countDown()
            }
        }
        analyzed.await()
        return proxy
    }

    private fun field(controller: CameraController, name: String): Any =
        CameraController::class.java.getDeclaredField(name).apply { isAccessible = true }.get(controller)!!
}

/** A camera frame whose only plane is the luma, covering the whole frame; close() marks it closed. */
class LumaImageProxy(private val frame: LumaFrame, rotationDegrees: Int) : ImageProxy {
    @Volatile
    var closed = false
        private set
    private var crop = Rect(0, 0, frame.width, frame.height)
    private val info = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0, rotationDegrees, Matrix(), 0)
    private val plane = LumaPlane()
    private val image = object : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = frame.width
        override fun getHeight() = frame.height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(plane)
        override fun close() = this@LumaImageProxy.close()
    }

    private inner class LumaPlane : Image.Plane(), ImageProxy.PlaneProxy {
        override fun getRowStride() = frame.width
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(frame.luma)
    }

    override fun close() {
        closed = true
    }

    override fun getCropRect() = Rect(crop)
    override fun setCropRect(rect: Rect?) {
        crop = Rect(rect ?: Rect(0, 0, frame.width, frame.height))
    }
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getHeight() = frame.height
    override fun getWidth() = frame.width
    /**
     * There is one plane, though the format says YUV_420_888, which in CameraX has three.
     */
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(plane)
    override fun getImageInfo(): ImageInfo = info
    override fun getImage(): Image = image
}
