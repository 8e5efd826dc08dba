/*
 * Shows a camera preview at a given position and size over the host activity and scans each
 * analysis frame for Code 128 and Data Matrix barcodes. onCreate reads the geometry and creates
 * the analysis executor, and onCreateView inflates the layout, builds the viewfinder and calls
 * startCamera. updateSymbologies, setViewportDimensions and the torch methods then act on that
 * viewfinder and camera controller. For each frame, analyzeImage shrinks the crop to the reticle,
 * prepareImages turns that area into native-preprocessed luma samples, and one ML Kit scanner
 * chosen from the symbology mask scans each sample. The last scan to finish reports the barcode to
 * the plugin and closes the frame, and Ref holders carry counters and the last value from frame to
 * frame.
 */
package ooo.integrity.integrityBarcodeScanner

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.camera.core.ImageProxy
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner

import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

import kotlin.math.max
import kotlin.math.min

/**
 * Fragment hosting the scanner view; integrityBarcodeScanner is the plugin that receives results
 * and is null only for a copy the system restores.
 */
class IntegrityBarcodeScannerFragment
(private val integrityBarcodeScanner: IntegrityBarcodeScanner?) : Fragment(), LifecycleOwner {
    // The system re-creates a saved fragment with this constructor when it restores the activity;
    // the page and the plugin that the fragment served are gone, so onCreate removes it.
    constructor() : this(null)

    // Root of the inflated layout; null until onCreateView, which setViewportDimensions uses to
    // tell whether there is a view to move yet.
    private var mPageView: View? = null
    // Written by analyzeImage on the executor thread and by the scan listeners, so @Volatile makes
    // each write visible to the other threads.
    @Volatile private var barcode: Barcode? = null
    // Viewport geometry in pixels, taken from the arguments or setViewportDimensions; the reticle
    // and the crop fractions are computed against viewW and viewH.
    private var viewW = 0
    private var viewH = 0
    private var viewX = 0
    private var viewY = 0
    // Bit mask of Barcode.FORMAT_* values; setting it through updateSymbologies also refreshes the
    // reticle, while a direct assignment does not.
    var symbologies = 0

    // One thread, so frames are analyzed one at a time in arrival order and the Ref counters in
    // startCamera are only touched by that thread during analysis.
    private lateinit var executor: ExecutorService
    private lateinit var barcodeScanner: BarcodeScanner
    private lateinit var barcodeScannerCode128: BarcodeScanner
    private lateinit var barcodeScannerDatamatrix: BarcodeScanner

    // Set only in startCamera, so the torch methods may only be called after onCreateView has run.
    lateinit var cameraController: LifecycleCameraController

    private lateinit var viewfinder: Viewfinder

    private lateinit var mPreviewView : PreviewView

    // Needs the viewfinder from onCreateView; rounded reticle corners are off only when the mask
    // is exactly Code 128.
    fun updateSymbologies(v: Int) {
        symbologies = v
        viewfinder.reticle = reticleForSymbologies(v)
        viewfinder.reticleRounded = !isOnlySymbology(symbologies, Barcode.FORMAT_CODE_128)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restores the geometry that setViewportDimensions also stored in the arguments, so a
        // re-created instance lays out at the last size.
        if (arguments != null) {
            val args = requireArguments()
            this.viewX = args.getInt("IntegrityBarcodeScanner.x")
            this.viewY = args.getInt("IntegrityBarcodeScanner.y")
            this.viewW = args.getInt("IntegrityBarcodeScanner.width")
            this.viewH = args.getInt("IntegrityBarcodeScanner.height")
        }

        executor = Executors.newSingleThreadExecutor()

        if (integrityBarcodeScanner == null) {
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }

    // The executor and the three scanners are created later, in onCreate and startCamera; a
    // restored copy is removed before its view, and so before startCamera, and has no scanners.
    override fun onDestroy() {
        super.onDestroy()
        executor.shutdown()
        if (!::barcodeScanner.isInitialized) return
        barcodeScanner.close()
        barcodeScannerCode128.close()
        barcodeScannerDatamatrix.close()
    }

    fun getTorchState(): Boolean {
        val torchState = cameraController.torchState.value
        // A missing torch value counts as off; otherwise any value other than 0 (off) is on.
        return torchState != null && torchState != 0
    }

    // Returns CameraX's future, which completes when the torch change takes effect or fails.
    fun setTorchState(enabled: Boolean): ListenableFuture<Void> {
        return cameraController.enableTorch(enabled)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Resources are looked up by name because they live in the host app's package
        val packageName = requireActivity().packageName

        mPageView = inflater.inflate(resources.getIdentifier(
            "integrity_barcode_scanner_activity",
            "layout",
            packageName
        ), container, false)

        // Gives the view the requested size inside a FrameLayout parent; the animation with zero
        // duration below moves it straight to viewX and viewY.
        mPageView?.layoutParams = FrameLayout.LayoutParams(viewW, viewH)

        mPageView!!.animate().x(viewX.toFloat()).y(viewY.toFloat()).setDuration(0)

        viewfinder = Viewfinder()
        viewfinder.reticle = reticleForSymbologies(symbologies)

        if (activity != null) {
            // Turns on hardware acceleration for the window and keeps the screen on while the
            // scanner view exists.
            requireActivity().window.setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            )
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        val layoutId: Int = resources.getIdentifier(
            "integrity_barcode_scanner_container",
            "id",
            packageName
        )

        // The lookup fails with an exception if the host layout has no view with that name.
        mPreviewView = mPageView!!.findViewById<PreviewView>(layoutId)!!

        startCamera()

        return mPageView
    }

    // Before the view exists only the stored sizes change, in the arguments too, which onCreate
    // reads; onCreateView lays the view out from them.
    fun setViewportDimensions(x: Int, y: Int, w: Int, h: Int) {
        this.viewX = x
        this.viewY = y
        this.viewW = w
        this.viewH = h
        arguments?.putInt("IntegrityBarcodeScanner.x", x)
        arguments?.putInt("IntegrityBarcodeScanner.y", y)
        arguments?.putInt("IntegrityBarcodeScanner.width", w)
        arguments?.putInt("IntegrityBarcodeScanner.height", h)

        val pageView = this.mPageView ?: return

        pageView.layoutParams = FrameLayout.LayoutParams(viewW, viewH)
        pageView.animate().x(viewX.toFloat()).y(viewY.toFloat()).setDuration(0)

        viewfinder.reticle = reticleForSymbologies(symbologies)
    }

    private fun startCamera() {

        // The controller is created here with image analysis as its only use case; no capture or
        // video use case is bound.
        cameraController = LifecycleCameraController(requireContext())

        mPreviewView.overlay.clear()
        mPreviewView.overlay.add(viewfinder)

        // Requests 1080x1920 analysis frames; CameraX may pick the nearest supported size, so
        // analyzeImage reads the real size from each ImageProxy.
        val size = CameraController.OutputSize(Size(1080, 1920))
        cameraController.setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
        cameraController.setImageAnalysisTargetSize(size)

        // Three clients are kept so each frame uses the narrowest one matching the mask: both
        // formats, Code 128 only, or Data Matrix only.
        val optionsBoth = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_CODE_128,
                Barcode.FORMAT_DATA_MATRIX,
            )
            .build()
        barcodeScanner = BarcodeScanning.getClient(optionsBoth)

        val optionsCode128 = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_CODE_128,
            )
            .build()
        barcodeScannerCode128 = BarcodeScanning.getClient(optionsCode128)

        val optionsDatamatrix = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_DATA_MATRIX,
            )
            .build()
        barcodeScannerDatamatrix = BarcodeScanning.getClient(optionsDatamatrix)

        // These Ref boxes outlive a single call, so the analyzer keeps frame counts, the best
        // sample index, the hit count and the last raw value across frames.
        val frameCounter = Ref.IntRef()
        val lastFpsTimestamp = Ref.LongRef()
        lastFpsTimestamp.element = System.currentTimeMillis()

        val bestBarcodeIndex = Ref.IntRef()
        bestBarcodeIndex.element = -1
        val bestBarcodeFound = Ref.IntRef()
        val previousBarcodeValue = Ref.ObjectRef<String>()
        previousBarcodeValue.element = ""

        cameraController.setImageAnalysisAnalyzer(
            executor,
            FrameAnalyzer(this, mPreviewView, barcodeScannerCode128, barcodeScannerDatamatrix,
                lastFpsTimestamp, frameCounter, bestBarcodeIndex, bestBarcodeFound,
                previousBarcodeValue)
        )

        // Ties camera start and stop to this fragment's lifecycle; the preview view then shows the
        // controller's stream.
        cameraController.bindToLifecycle(this)
        mPreviewView.controller = cameraController

        val gestureDetector = GestureDetectorCompat(
            this.context,
            object : GestureDetector.SimpleOnGestureListener() {
                // Focuses on the tapped point with autofocus only; before the camera is bound
                // cameraControl is null and the tap is still consumed.
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    val meteringPointFactory = mPreviewView.meteringPointFactory
                    val tapPoint = meteringPointFactory.createPoint(e.x, e.y)
                    val cameraControl = cameraController.cameraControl
                    if (cameraControl != null) {
                        cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(tapPoint,
                            FocusMeteringAction.FLAG_AF).build())
                    }
                    return true
                }

                override fun onFling(
                    event1: MotionEvent?,
                    event2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {

                    // Flings slower than 500 px/s vertically are not handled and are left to other
                    // handlers.
                    if (Math.abs(velocityY) < 500f) {
                        return false
                    }

                    // Fling up zooms in, fling down zooms back out
                    var newZoomRatio = 1f
                    // Negative velocity is upward, so a fling at -800 px/s sets 2x and one at +800
                    // px/s returns to 1x.
                    if (velocityY < 0) {
                        newZoomRatio = 2f
                    }

                    cameraController.setZoomRatio(newZoomRatio)
                    return true
                }
            })

        // The controller's own pinch and tap handling is switched off so only the gesture detector
        // above reacts to touches on the preview.
        cameraController.setPinchToZoomEnabled(false)
        cameraController.setTapToFocusEnabled(false)
        mPreviewView.setOnTouchListener { view: View, motionEvent: MotionEvent -> gestureDetector.onTouchEvent(motionEvent) }
    }

    private fun reticleForSymbologies(symbologies: Int): Rect {
        // The default reticle is a centred box, a fifth of the view width in from each side and
        // 30% of the view height above and below the centre. In a 1000x2000 view it spans
        // 200..800 by 400..1600.
        var reticleLeft = viewW / 5;
        var reticleRadius = viewH * 3 / 10;
        var reticle = Rect(
            reticleLeft,
            viewH / 2 - reticleRadius,
            viewW - reticleLeft,
            viewH / 2 + reticleRadius
        );

        // Data Matrix takes priority, so a mask with both formats keeps the box.
        if ((symbologies and Barcode.FORMAT_DATA_MATRIX) != 0) {
            // Data Matrix keeps the centred box reticle
        } else if ((symbologies and Barcode.FORMAT_CODE_128) != 0) {
            // Code 128 gets a wide, flat strip across the view, no taller than the view
            val reticleRadius = min(viewW / 10, viewH / 2)
            // In a 1000x2000 view the half-height is min(100, 1000) = 100, giving 16..984 by
            // 900..1100, 16 px in from each edge.
            reticle = Rect(
                16,
                viewH / 2 - reticleRadius,
                viewW - 16,
                viewH / 2 + reticleRadius
            )
        }

        // A mask with neither format also gets the centred box, and every reticle built here is
        // centred on both axes.
        return reticle
    }

    companion object {
        private const val TAG = "integrity.ooo"

        /**
         * Side in pixels of the square tiles that detectIsles measures.
         */
        private const val TILE_SIZE = 32

        /**
         * Width and height of one preprocessed sample, unpacked from the native header buffer.
         */
        class ImageHeader {
            var width = 0
            var height = 0
        }

        // Native preprocessing; returns luma samples and fills imgHeader with width/height pairs
        private external fun preprocessImages(
            bytes: ByteArray,
            width: Int,
            height: Int,
            imgHeader: IntArray,
            isDatamatrix: Boolean,
            isCode128: Boolean
        ): Array<ByteArray>

        /** Analyzer body of startCamera: crops one frame to the reticle and scans its samples. */
        fun analyzeImage(
            fragment: IntegrityBarcodeScannerFragment,
            previewView: PreviewView,
            code128Scanner: BarcodeScanner,
            datamatrixScanner: BarcodeScanner,
            lastFpsTimestamp: Ref.LongRef,
            frameCounter: Ref.IntRef,
            bestBarcodeIndex: Ref.IntRef,
            bestBarcodeFound: Ref.IntRef,
            previousBarcodeValue: Ref.ObjectRef<String>,
            imageProxy: ImageProxy
        ) {
            // Runs with the fragment as receiver so this companion function can reach its
            // viewport, viewfinder, scanner and mask.
            with(fragment) {
                // Clears the previous result before this frame's samples are scanned;
                // handleScanResults sets it again when a sample decodes.
                barcode = null
                val imageCropRect = Rect(imageProxy.cropRect)
                // Shrink the crop rect by the reticle's margins, scaled from view to image space
                val fractionalViewportLeft = viewfinder.reticle.left.toFloat() / viewW
                // The reticle's margins as fractions of the view; because the reticle is centred,
                // one margin per axis is taken off both sides of the crop.
                val fractionalViewportTop = viewfinder.reticle.top.toFloat() / viewH

                val fractionalViewportWidth =
                    (imageProxy.cropRect.width() * fractionalViewportLeft).toInt()
                val fractionalViewportHeight =
                    (imageProxy.cropRect.height() * fractionalViewportTop).toInt()

                // Rotations of 90 or 270 swap axes, so the view's horizontal fraction is applied
                // to the image height and the vertical fraction to its width.
                val orientationMod = imageProxy.imageInfo.rotationDegrees % 180
                if (orientationMod == 0) {
                    imageCropRect.left += fractionalViewportWidth
                    imageCropRect.top += fractionalViewportHeight
                    imageCropRect.right -= fractionalViewportWidth
                    imageCropRect.bottom -= fractionalViewportHeight
                } else {
                    // Example: a 1000x2000 view with the default box gives fractions 0.2 and 0.2;
                    // a 1920x1080 crop at 90 degrees becomes 384..1536 by 216..864.
                    val fractionalViewportTopHeight =
                        (imageProxy.cropRect.height() * fractionalViewportLeft).toInt()
                    val fractionalViewportLeftWidth =
                        (imageProxy.cropRect.width() * fractionalViewportTop).toInt()
                    imageCropRect.left += fractionalViewportLeftWidth
                    imageCropRect.top += fractionalViewportTopHeight
                    imageCropRect.right -= fractionalViewportLeftWidth
                    imageCropRect.bottom -= fractionalViewportTopHeight
                }

                // The first item holds one InputImage per preprocessed sample; the second is what
                // the viewfinder draws as its preview bitmap.
                val processedObjects = prepareImages(
                    imageProxy,
                    imageCropRect,
                    symbologies
                )
                val processedInputImages = processedObjects.first
                val previewImage = processedObjects.second

                // Nothing will be scanned, so no listener would close this frame; CameraX delivers
                // no further frames to the analyzer until it is closed.
                if (processedInputImages.isEmpty()) {
                    imageProxy.close()
                    return
                }

                viewfinder.previewBitmap = previewImage
                viewfinder.invalidateSelf()
                // Puts the viewfinder back on the preview overlay so it is redrawn with the bitmap
                // just set.
                previewView.overlay.clear()
                previewView.overlay.add(viewfinder)

                val sampleCount = processedInputImages.size
                // Counts scans still pending; whichever success or failure listener brings it to
                // zero closes the frame, so with 3 samples the third completion closes it once.
                val sampleCountdown: AtomicInteger = AtomicInteger(sampleCount)

                val bs: BarcodeScanner
                // Only a mask of exactly one format selects a single-format client; both formats
                // or none use the combined client.
                if (isOnlySymbology(symbologies, Barcode.FORMAT_DATA_MATRIX))
                    bs = datamatrixScanner
                else if (isOnlySymbology(symbologies, Barcode.FORMAT_CODE_128))
                    bs = code128Scanner
                else
                    bs = barcodeScanner

                // The loop only starts the scans; results arrive later in the listeners, after
                // analyzeImage may already have returned.
                for ((i, inputImage) in processedInputImages.withIndex()) {
                    bs.process(inputImage)
                        .addOnSuccessListener(ScanSuccessListener(sampleCountdown, fragment,
                            bestBarcodeIndex, i, bestBarcodeFound, previousBarcodeValue, imageProxy))
                        .addOnFailureListener {e ->
                            if (sampleCountdown.decrementAndGet() == 0) {
                                imageProxy.close()
                            }
                            Log.d(TAG, "failure " + e)
                        }
                }

                // Counts frames that reached scanning and logs a rate once more than a second has
                // passed; 45 frames in 1500 ms logs 30.00.
                val timeNow = System.currentTimeMillis()
                val timeDelta = timeNow - lastFpsTimestamp.element
                frameCounter.element += 1
                if (timeDelta > 1000) {
                    val fps = 1000.0f * frameCounter.element / timeDelta
                    frameCounter.element = 0
                    Log.d(TAG, "FPS: " + String.format("%.02f", fps))
                    lastFpsTimestamp.element = timeNow
                }
            }
        }

        /** Success listener of one sample's scan task. */
        fun handleScanResults(
            sampleCountdown: AtomicInteger,
            fragment: IntegrityBarcodeScannerFragment,
            bestBarcodeIndex: Ref.IntRef,
            i: Int,
            bestBarcodeFound: Ref.IntRef,
            previousBarcodeValue: Ref.ObjectRef<String>,
            imageProxy: ImageProxy,
            barcodeResults: List<Barcode>
        ) {
            with(fragment) {
                // Decrements before looking at results, so exactly one listener among this frame's
                // samples sees zero.
                val isLastSample = sampleCountdown.decrementAndGet() == 0
                // A later sample with a hit overwrites an earlier one, so the reported barcode is
                // the last decoded sample in completion order; bestBarcodeFound keeps counting
                // across frames.
                if (barcodeResults.size != 0) {
                    barcode = barcodeResults[0]
                    bestBarcodeIndex.element = i
                    bestBarcodeFound.element += 1
                    // Requires a non-null raw value; it is kept in the Ref shared between frames.
                    previousBarcodeValue.element = barcode!!.rawValue!!
                    Log.d(TAG, "sample " + i + " found, " + barcode!!.rawValue)
                }

                // The last sample to finish reports the result and releases the frame
                if (isLastSample) {
                    if (barcode != null) {
                        // A restored copy has no plugin, so nothing is reported for it.
                        integrityBarcodeScanner?.reportBarcode(barcode!!)
                    }

                    imageProxy.close()
                }
            }
        }

        /**
         * Population variance of n unsigned bytes taken every stride-th element, in integer
         * arithmetic; n must be above zero and the array must hold (n-1)*stride+1 bytes.
         */
        private fun calculateVarianceByteArray(arr: ByteArray, n: Int, stride: Int): Int {
            var mean = 0
            for (i in 0 until n) {
                mean += arr[i * stride].toInt() and 0xff
            }

            // Integer division truncates: bytes alternating 0 and 255 give mean 127 and variance
            // (16129 + 16384) / 2 = 16256.
            mean /= n

            var variance = 0
            for (i in 0 until n) {
                val diff: Int = (arr[i * stride].toInt() and 0xff) - mean
                variance += diff * diff
            }

            variance /= n

            return variance
        }

        /**
         * Same calculation for ints; with values 0..255 and 32 entries the sum of squares stays
         * far inside Int range.
         */
        private fun calculateVarianceIntArray(arr: IntArray, n: Int, stride: Int): Int {
            var mean = 0
            for (i in 0 until n) {
                mean += arr[i * stride]
            }

            mean /= n

            var variance = 0
            for (i in 0 until n) {
                val diff = arr[i * stride] - mean
                variance += diff * diff
            }

            variance /= n

            return variance
        }

        // Finds regions of high-variance tiles that are likely to contain barcodes
        private fun detectIsles(yBytes: ByteArray, imageWidth: Int, imageHeight: Int): List<Rect> {
            // Whole tiles only, and the loops stop one short: a 1080-wide image has 33 tile
            // columns and j runs 0..31.
            val tilesW = imageWidth / TILE_SIZE
            val tilesH = imageHeight / TILE_SIZE

            val higherVarianceTiles = ArrayList<Rect>()
            for (i in 0 until tilesH - 1) {
                for (j in 0 until tilesW - 1) {

                    val grayTidbit = ByteArray(TILE_SIZE * TILE_SIZE)

                    var ptr = 0;
                    for (k in 0 until TILE_SIZE) {
                        for (l in 0 until TILE_SIZE) {
                            grayTidbit[ptr++] =
                                yBytes[i * imageWidth * TILE_SIZE + j * TILE_SIZE + k * imageWidth + l]
                        }
                    }

                    // Tiles with a flat luma spread are skipped before the column test.
                    if (calculateVarianceByteArray(grayTidbit, TILE_SIZE * TILE_SIZE, 1) < 5000) {
                        continue
                    }

                    // Column averages; bar patterns vary strongly across columns
                    val histogram = IntArray(TILE_SIZE)

                    for (l in 0 until TILE_SIZE) {
                        for (k in 0 until TILE_SIZE) {
                            histogram[l] += grayTidbit[l + k * TILE_SIZE].toInt() and 0xff
                        }
                    }
                    for (l in 0 until TILE_SIZE) {
                        histogram[l] /= TILE_SIZE
                    }

                    // A strong column-average spread is kept, as with vertical bars; a tile that
                    // varies only along its rows averages out and is dropped.
                    if (calculateVarianceIntArray(histogram, TILE_SIZE, 1) < 3000) {
                        continue
                    }

                    // Tiles are appended row by row and left to right, and the run joining below
                    // depends on that order.
                    higherVarianceTiles.add(Rect(j * TILE_SIZE, i * TILE_SIZE,
                        j * TILE_SIZE + TILE_SIZE,
                        i * TILE_SIZE + TILE_SIZE))
                }
            }

            val highVarianceTileRows = ArrayList<Rect>()

            if (higherVarianceTiles.size == 0) {
                return emptyList()
            }

            // Join neighbouring tiles of the same tile row into horizontal runs
            var i = 0
            while (i < higherVarianceTiles.size) {
                var j = i + 1;

                var prevIdx = i;
                var skipCount = 1;
                // Extends the run while tiles share a row and each is at most five tiles from the
                // previous one; tiles at left 0, 64 and 96 give skipCount 96/32+1 = 4, a run
                // 0..128.
                while (j <= higherVarianceTiles.size - 1) {
                    if (higherVarianceTiles[j].top != higherVarianceTiles[i].top) {
                        break
                    }

                    val jPrevGap: Int =
                        higherVarianceTiles[j].left - higherVarianceTiles[prevIdx].left
                    if (jPrevGap > 5 * TILE_SIZE) {
                        break
                    }

                    skipCount = (higherVarianceTiles[j].left - higherVarianceTiles[i].left) / TILE_SIZE +
                            1
                    prevIdx = j;
                    j += 1;
                }

                // A lone tile leaves skipCount at 1 and forms no run; after a run, i continues at
                // j, the first tile not taken.
                if (skipCount > 1) {
                    val highVarianceTileRow = Rect(higherVarianceTiles[i])
                    highVarianceTileRow.right = (highVarianceTileRow.left + skipCount * TILE_SIZE)
                    highVarianceTileRows.add(highVarianceTileRow)
                    i = j-1;
                }

                i += 1;
            }

            val rectLines = ArrayList<Rect>()
            if (highVarianceTileRows.size < 2) {
                // A single run is padded two tiles left, one up, four right and one down, then
                // clamped to the image.
                if (highVarianceTileRows.size == 1) {
                    val rt = Rect(highVarianceTileRows[0])
                    rt.left = max(0, rt.left - TILE_SIZE * 2)
                    rt.top = max(0, rt.top - TILE_SIZE)
                    rt.right = min(rt.right + TILE_SIZE * 4, imageWidth)
                    rt.bottom = min(rt.bottom + TILE_SIZE, imageHeight)
                    rectLines.add(rt)
                }
                return rectLines
            }

            // Merge runs on adjacent tile rows into blocks, padded by a margin
            var l = 0
            while (l < highVarianceTileRows.size) {
                val highVarianceTileRow = highVarianceTileRows[l]

                var j = l + 1;

                var count = 1;
                var last = l;
                while (j <= highVarianceTileRows.size - 1) {
                    // Runs are in top order, so merging stops at the first run more than one tile
                    // row below run l.
                    val jlTileDiff: Int = highVarianceTileRows[j].top - highVarianceTileRows[l].top
                    if (jlTileDiff > TILE_SIZE) {
                        break
                    }

                    count += 1;

                    // Widens run l in place to cover each merged run and lengthens it by one tile
                    // row per merge.
                    highVarianceTileRow.left = min(
                        highVarianceTileRow.left,
                        highVarianceTileRows[j].left
                    )
                    highVarianceTileRow.right = max(
                        highVarianceTileRow.right,
                        highVarianceTileRows[j].right
                    )
                    highVarianceTileRow.bottom += TILE_SIZE

                    last = j;
                    j += 1;
                }

                if (count < 1) {
                    l += 1
                    continue
                }

                // Same padding and clamping as the single-run case.
                highVarianceTileRow.left = max(0, highVarianceTileRow.left - TILE_SIZE * 2)
                highVarianceTileRow.top = max(0, highVarianceTileRow.top - TILE_SIZE)
                highVarianceTileRow.right = min(
                    highVarianceTileRow.right + TILE_SIZE * 4,
                    imageWidth
                )
                highVarianceTileRow.bottom = min(
                    highVarianceTileRow.bottom + TILE_SIZE,
                    imageHeight
                )
                rectLines.add(highVarianceTileRow)

                if (count > 1) {
                    l = last - 1
                }

                l += 1
            }

            return rectLines
        }

        /**
         * Copies the dstRect area row by row from a packed source whose row length is
         * srcRect.width() into a packed destination; with width 100 and dstRect (10,5,30,8), row 0
         * copies source 510..530 to 0..20.
         */
        private fun copyRectLuma(
            dstBytes: ByteArray,
            srcBytes: ByteArray,
            dstRect: Rect,
            srcRect: Rect
        ) {

            for (i in 0 until dstRect.height()) {

                srcBytes.copyInto(
                    dstBytes, i * dstRect.width(),
                    (dstRect.top + i)
                        * srcRect.width() + dstRect.left,
                    (dstRect.top + i)
                        * srcRect.width() + dstRect.right
                )

            }
        }

        private fun prepareImages(
            imageProxy: ImageProxy,
            cropRegion: Rect,
            symbologies: Int
        ): Pair<List<InputImage>, Bitmap?> {

            // The frame is used only if it has a backing media image; the converted image itself
            // is not scanned.
            val mediaInputImage = imageProxy.image?.let {
                InputImage.fromMediaImage(
                    it,
                    imageProxy.imageInfo.rotationDegrees
                )
            }

            if (mediaInputImage == null) {
                return Pair(emptyList(), null)
            }

            val rotation = imageProxy.imageInfo.rotationDegrees

            val inputImages: MutableList<InputImage> = ArrayList()

            val yBytes: ByteArray = ByteArray(imageProxy.width * imageProxy.height)
            // Reads width*height bytes of plane 0, the luma plane of the YUV frame, as one packed
            // buffer.
            imageProxy.planes[0].buffer.get(yBytes, 0, imageProxy.width * imageProxy.height)

            // A negative crop, as when the margins exceed half the frame, yields no samples; a
            // zero-size crop passes and gives an empty buffer.
            if (cropRegion.width() < 0 || cropRegion.height() < 0) {
                return Pair(inputImages, null)
            }

            val readyForCppImage = ByteArray(cropRegion.width() * cropRegion.height())
            val readyForCppImageMajor: Int
            val readyForCppImageMinor: Int

            if (rotation % 180 == 0) {
                for (i in 0 until cropRegion.height()) {
                    for (j in 0 until cropRegion.width()) {
                        // Rotation 0 or 180: rows are copied unchanged, with width as the major
                        // dimension.
                        readyForCppImage[i * cropRegion.width() + j] =
                            yBytes[(cropRegion.top + i) * imageProxy.width + cropRegion.left + j]
                    }
                }

                readyForCppImageMajor = cropRegion.width()
                readyForCppImageMinor = cropRegion.height()

            } else {

                // Rotate the crop by 90 degrees so the samples are upright
                for (i in 0 until cropRegion.height()) {
                    for (j in 0 until cropRegion.width()) {
                        // Source row i, column j lands in destination row j, column height-1-i; in
                        // a 3-wide, 2-high crop, pixel (0,0) goes to index 1, a clockwise quarter
                        // turn.
                        readyForCppImage[j * cropRegion.height() + cropRegion.height() - i - 1] =
                            yBytes[(cropRegion.top + i) * imageProxy.width + cropRegion.left + j]
                    }
                }

                readyForCppImageMajor = cropRegion.height()
                readyForCppImageMinor = cropRegion.width()
            }

            // Room for 128 width/height pairs, which the native call fills for the samples it
            // returns.
            val imgHeaderBuffer = IntArray(16 * 16)
            val sampleArrays = preprocessImages(
                readyForCppImage,
                readyForCppImageMajor,
                readyForCppImageMinor,
                imgHeaderBuffer,
                (symbologies and Barcode.FORMAT_DATA_MATRIX) != 0,
                (symbologies and Barcode.FORMAT_CODE_128) != 0,
            )

            val imgHeaders = unpackHeaders(imgHeaderBuffer, sampleArrays.size)

            for (i in sampleArrays.indices) {
                val width = imgHeaders[i].width
                val height = imgHeaders[i].height

                // Rotation 0 is passed because the samples are scanned as the native step produced
                // them.
                val inputImage: InputImage = InputImage.fromByteArray(
                    sampleArrays[i],
                    width,
                    height,
                    0,
                    InputImage.IMAGE_FORMAT_YV12
                )

                inputImages.add(inputImage)
            }

            return Pair(inputImages, null)
        }

        // Expands a grayscale buffer into an opaque ARGB bitmap
        private fun arrayToBitmap(a: ByteArray, w: Int, h: Int): Bitmap {
            // ARGB_8888 pixels are copied from memory as R, G, B, A bytes, so each gray value
            // fills the three colour bytes and alpha is 255; the array must hold w*h bytes.
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

            val bb = ByteBuffer.allocate(bitmap.byteCount)

            for (i in 0 until h*w) {
                val v: Byte = a[i];
                bb.put(v);
                bb.put(v);
                bb.put(v);
                bb.put(255.toByte());
            }

            // The puts advanced the buffer to its end; rewinding lets the copy read from the
            // start.
            bb.rewind()
            bitmap.copyPixelsFromBuffer(bb)
            return bitmap
        }

        /**
         * Pairs sit at 2i and 2i+1: buffer 640,120,320,60 with two images gives 640x120 and
         * 320x60.
         */
        private fun unpackHeaders(imgHeaderBuffer: IntArray, numImages: Int): ArrayList<ImageHeader> {
            val imgHeaders = ArrayList<ImageHeader>(numImages)

            if (numImages > 0) {
                for (i in 0 until numImages) {
                    val imgHeader = ImageHeader()
                    imgHeader.width = imgHeaderBuffer[i * 2 + 0]
                    imgHeader.height = imgHeaderBuffer[i * 2 + 1]

                    imgHeaders.add(imgHeader)
                }
            }

            return imgHeaders
        }

        private fun isOnlySymbology(symbologies: Int, symbology: Int): Boolean {
            // True only when the mask equals the given format: CODE_128 alone matches, CODE_128 or
            // DATA_MATRIX together does not.
            return (symbologies and symbology) != 0 && (symbologies xor symbology) == 0
        }

        init {
            // Loads the native library when the companion is initialized, before any
            // preprocessImages call.
            System.loadLibrary("integritybc-jni")
        }
    }
}
