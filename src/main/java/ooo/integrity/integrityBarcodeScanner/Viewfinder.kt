/*
 * Drawable that outlines the scan area and can overlay a small preview image; reticle,
 * reticleRounded and previewBitmap are plain fields, so a change shows only on the next draw.
 */
package ooo.integrity.integrityBarcodeScanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

class Viewfinder(): Drawable() {
    private val boundingReticlePaint: Paint
    var reticle : Rect = Rect()
    var reticleRounded: Boolean = true
    var previewBitmap: Bitmap? = null

    /**
     * Stroke only, 2 px wide, alpha 200 of 255, so the camera image shows through the outline.
     */
    init {
        val r = Paint()
        r.style = Paint.Style.STROKE
        r.color = Color.WHITE
        r.strokeWidth = 2.0f
        r.alpha = 200
        boundingReticlePaint = r
    }

    override fun draw(canvas: Canvas) {
        if(reticleRounded){
            // Corner radius is a fixed 100 px on both axes, whatever the reticle's size.
            canvas.drawRoundRect(
                RectF(reticle),
                100f,
                100f,
                boundingReticlePaint
            )
        }else{
            canvas.drawRect(
                reticle,
                boundingReticlePaint
            )
        }

        if(previewBitmap != null){
            // The whole bitmap is scaled into a 256 by 256 px square at the canvas's top-left,
            // drawn over the reticle.
            canvas.drawBitmap(previewBitmap!!, null, Rect(0,0, 256,256), null)
        }
    }

    override fun setAlpha(alpha: Int) {}

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {}
    
}
