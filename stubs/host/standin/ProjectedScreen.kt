/*
 * Stand-in for the device's screen projection, which Robolectric does not have: the system's
 * capture consent screen, the projection token it hands out, and the display compositor that
 * feeds a projection's virtual display. consent() is the result the consent screen returns when
 * the user allows capture (it carries the token). Registered as shadows, a virtual display made
 * from that projection refreshes like a screen ([REFRESH_MS]), each refresh posting a frame to the
 * display's surface, and each image read from an ImageReader has its pixels in one RGBA plane.
 * The pixels are the host's: Robolectric's legacy graphics draws none, so the screen is blank,
 * at the size of Robolectric's display.
 */
package standin

import android.app.ActivityOptions
import android.content.Intent
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjection
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.nio.ByteBuffer

@Implements(MediaProjection::class)
class ProjectedScreen {
    @field:RealObject private lateinit var projection: MediaProjection

    @Implementation
    protected fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int,
        surface: Surface?, callback: VirtualDisplay.Callback?, handler: Handler?,
    ): VirtualDisplay? {
        val display = reflector(Projection::class.java, projection)
            .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler) ?: return null
        val main = Handler(Looper.getMainLooper())
        main.postDelayed(object : Runnable {
            override fun run() {
                // Until the display is released; a resize may have given it a new surface.
                if (!display.display.isValid) return
                display.surface?.let { runCatching { it.unlockCanvasAndPost(it.lockCanvas(null)) } }
                main.postDelayed(this, REFRESH_MS)
            }
        }, REFRESH_MS)
        return display
    }

    /** An image of the display's surface: its pixels in one RGBA plane without row padding. */
    @Implements(className = "android.media.ImageReader\$SurfaceImage")
    class ScreenImage : ShadowImageReader.ShadowSurfaceImage() {
        @field:RealObject private lateinit var image: Any

        @Implementation
        protected fun getPlanes(): Array<Image.Plane> {
            val reader: ImageReader = ReflectionHelpers.getField(image, "this\$0")
            val plane = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane", true, image.javaClass.classLoader)
                .getDeclaredConstructor(image.javaClass, Int::class.java, Int::class.java, ByteBuffer::class.java)
                .apply { isAccessible = true }
                .newInstance(image, reader.width * 4, 4, ByteBuffer.allocateDirect(reader.width * reader.height * 4))
            return arrayOf(plane as Image.Plane)
        }
    }

    @ForType(MediaProjection::class)
    interface Projection {
        @Direct
        fun createVirtualDisplay(
            name: String, width: Int, height: Int, dpi: Int, flags: Int,
            surface: Surface?, callback: VirtualDisplay.Callback?, handler: Handler?,
        ): VirtualDisplay?
    }

    companion object {
        const val REFRESH_MS = 100L

        /** What the consent screen returns when the user allows capture: the projection token. */
        @JvmStatic
        fun consent(): Intent = Intent().putExtras(Bundle().apply {
            putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Token())
        })
    }

    /** The system's projection token; its capture lasts until it is stopped. */
    @Suppress("DEPRECATION")
    private class Token : IMediaProjection.Stub() {
        override fun start(callback: IMediaProjectionCallback?) {}
        override fun stop() {}
        override fun canProjectAudio() = false
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback?) {}
        override fun unregisterCallback(callback: IMediaProjectionCallback?) {}
        override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(taskId: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(displayId: Int) {}
    }
}
