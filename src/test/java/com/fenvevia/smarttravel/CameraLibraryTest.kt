/*
 * Robolectric tests, run through AppTestRunner, of the camera library shipped under
 * android.hardware and of BydCameraActivity. Every test first sets vehicle.config.cam_sort,
 * because camera ids and tags are looked up from that property. The camera tests open cameras,
 * feed a ShadowMediaCodec encoder, check preview callbacks, the per-id cache and the channel-order
 * checks. The helper tests write glyphs to files and convert bitmaps to NV21, then check the
 * bytes. The screen tests give BydCameraActivity's surface callback a holder with a real Surface,
 * then inspect its camera and views.
 */
package com.fenvevia.smarttravel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.AVMCamera
import android.hardware.AVMCameraEvent
import android.hardware.BmmCameraInfo
import android.hardware.watermark.FontUtils
import android.hardware.watermark.GraphicUtils
import android.hardware.watermark.TextToImage
import android.hardware.watermark.WatermarkRender
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemProperties
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
import android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
import com.fenvevia.smarttravel.camera.BydCameraActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread

/** The bundled camera library (android.hardware) and the local camera screen, in the host. */
@RunWith(AppTestRunner::class)
class CameraLibraryTest {
    /**
     * Gives each test a fresh directory that is deleted afterwards, so file counts and exists
     * checks start clean.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val camSort = "vehicle.config.cam_sort"

    /**
     * README example: find the panorama camera from the property, open it, feed an encoder and
     * receive its events (frames come from the bmmcamera_jni stand-in, stubs/native).
     */
    @Test fun libraryExample() {
        // The value is a list of "tag:id" entries separated by ';'; here pano_h maps to id 0.
        SystemProperties.set(camSort, "pano_h:0;pano_l:1;byd_apa:2;apa:3")
        val camera = AVMCamera.open(BmmCameraInfo.getCameraId("pano_h"))!!
        val events = LinkedBlockingQueue<Int>()
        camera.setEventCallback { _, event, _, _ -> events.add(event) }
        // Input and output buffers are 1024 bytes and the encoder copies input straight to output,
        // so the buffer dequeued below has size 1024.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(1024, 1024) { input, output -> output.put(input) })
        val codec = MediaCodec.createEncoderByType("video/avc")
        codec.configure(MediaFormat.createVideoFormat("video/avc", 1280, 960), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        assertTrue(camera.setMediaCodec(codec, 0, 1, 2, 3, 4))
        assertTrue(camera.startPreview())
        // poll waits up to 2 s and returns null on timeout, which fails the check. The first-frame
        // event must come before any frame update.
        assertEquals(AVMCameraEvent.EVT_TYPE_FIRST_FRAME, events.poll(2, SECONDS))
        assertEquals(AVMCameraEvent.EVT_TYPE_FRAME_UPDATE, events.poll(2, SECONDS))
        val info = MediaCodec.BufferInfo()
        val deadline = System.currentTimeMillis() + 2000
        // dequeueOutputBuffer returns a negative code until an encoded buffer is ready, so this
        // retries every 10 ms for up to 2 s.
        while (codec.dequeueOutputBuffer(info, 10_000) < 0 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(1024, info.size)
        camera.close()
        codec.release()
        // Closing the camera also ends its preview.
        assertFalse(camera.isPreview)
    }

    @Test fun previewCallbackGetsThePreviewSize() {
        SystemProperties.set(camSort, "pano_h:0")
        val camera = AVMCamera.open(0)!!
        val frames = LinkedBlockingQueue<List<Int>>()
        camera.setPreviewCallback { _, data, width, height, _, _, _, _ -> frames.add(listOf(width, height, data.size)) }
        assertTrue(camera.setPreviewSize(64, 48))
        assertTrue(camera.enablePreviewCallback(AVMCamera.VIEW_DEFAULT))
        assertTrue(camera.startPreview())
        // The callback frame is YUV 4:2:0 sized: 64*48 = 3072 luma bytes plus 1536 chroma bytes,
        // 4608 in all.
        assertEquals(listOf(64, 48, 64 * 48 * 3 / 2), frames.poll(2, SECONDS))
        camera.close()
    }

    private fun validTags(property: String): List<String> {
        SystemProperties.set(camSort, property)
        BmmCameraInfo.getCameraNumbers()
        return BmmCameraInfo.getValidCameraTag().toList()
    }

    @Test fun camSortParsing() {
        // Only the first of pano_h, pano_l, byd_apa, apa counts, whatever the order in the value.
        assertEquals(listOf("pano_h"), validTags("pano_h:0;pano_l:1;byd_apa:2;apa:3"))
        // pano_l outranks apa and byd_apa, so those two are dropped. front is outside that group
        // and is kept.
        assertEquals(listOf("front", "pano_l"), validTags("apa:3;pano_l:1;byd_apa:2;front:4"))
        // With no pano entry, byd_apa outranks apa.
        assertEquals(listOf("byd_apa"), validTags("apa:3;byd_apa:2"))
        assertEquals(2, BmmCameraInfo.getCameraId("byd_apa"))
        // A bad number drops only its own entry; the last entry needs no ';'.
        assertEquals(listOf("apa"), validTags("rear:x;apa:3"))
        assertEquals(3, BmmCameraInfo.getCameraId("apa"))
        // A negative id is rejected like a non-number, so this value leaves no tags.
        assertEquals(emptyList<String>(), validTags("rear:-1;front:x"))
        // A bare tag at the end has no value
        assertEquals(listOf("rear"), validTags("rear:0;pano_h"))
        assertEquals(emptyList<String>(), validTags(""))
        // An empty property maps every tag, including null, to -1 and makes no id valid.
        assertEquals(-1, BmmCameraInfo.getCameraId("pano_h"))
        assertEquals(-1, BmmCameraInfo.getCameraId(null))
        assertFalse(BmmCameraInfo.isValidCamera(0))
        // Each call reads the property again.
        SystemProperties.set(camSort, "rear:0;pano_h:7")
        assertEquals(7, BmmCameraInfo.getCameraId("pano_h"))
        assertTrue(BmmCameraInfo.isValidCamera(7))
        assertEquals("pano_h", BmmCameraInfo.getCameraTag(7))
        assertFalse(BmmCameraInfo.isValidCamera(8))
    }

    @Test fun openCachesOneCameraPerIdAndCloseFreesIt() {
        SystemProperties.set(camSort, "pano_h:0;pano_l:1")
        val camera = AVMCamera.open(0)!!
        // open caches by id: a second open and getLocalCamera return the same instance.
        assertSame(camera, AVMCamera.open(0))
        assertSame(camera, AVMCamera.getLocalCamera(0))
        // Id 1 belongs to pano_l, which pano_h outranks, so it is not a valid camera and open
        // returns null, as it does for -1.
        assertNull(AVMCamera.open(1))
        assertNull(AVMCamera.open(-1))
        assertTrue(camera.startPreview())
        camera.close()
        assertFalse(camera.isOpen)
        assertFalse(camera.isPreview)
        // close resets the id to -1 and clears the cache slot, so the next open(0) builds a new
        // camera.
        assertEquals(-1, camera.cameraId)
        assertNull(AVMCamera.getLocalCamera(0))
        val again = AVMCamera.open(0)!!
        assertNotSame(camera, again)
        assertTrue(again.isOpen)
        // The same id opened with a render is another camera, which stays cached when the plain one closes
        val rendered = AVMCamera.open(0, WatermarkRender())!!
        assertNotSame(again, rendered)
        again.close()
        // A different WatermarkRender instance still returns the cached camera, so the cache is
        // keyed by id and by whether a render is given, not by the render object.
        assertSame(rendered, AVMCamera.open(0, WatermarkRender()))
        assertTrue(rendered.isOpen)
        rendered.close()
    }

    @Test fun channelOrderMustUseEachOfTheFourChannelsOnce() {
        SystemProperties.set(camSort, "pano_h:0")
        val camera = AVMCamera.open(0)!!
        try {
            // Rejected orders either repeat a channel or use 0 or 5, which lie outside 1..4.
            val rejected = listOf(
                intArrayOf(1, 1, 3, 4), intArrayOf(1, 2, 1, 4), intArrayOf(1, 2, 3, 1), intArrayOf(1, 2, 2, 4),
                intArrayOf(1, 2, 3, 2), intArrayOf(1, 2, 3, 3), intArrayOf(0, 2, 3, 4), intArrayOf(1, 2, 3, 5),
            )
            for (v in rejected) assertFalse(v.toList().toString(), camera.enablePreviewCallback(0, v[0], v[1], v[2], v[3]))
            // Any permutation of 1..4 is accepted.
            assertTrue(camera.enablePreviewCallback(0, 1, 2, 3, 4))
            assertTrue(camera.enablePreviewCallback(0, 4, 3, 1, 2))
            assertTrue(camera.enablePreviewCallback(0, 2, 4, 1, 3))
            assertTrue(camera.enablePreviewCallback(0, 2, 4, 3, 1))
        } finally {
            camera.close()
        }
    }

    @Test fun glyphFilesOnePerCharacter() {
        val context = RuntimeEnvironment.getApplication()
        // 15 digits and punctuation plus 26 lower-case and 26 upper-case letters: 67 expected
        // files.
        val chars = "0123456789/: -'".map { it.toString() } + ('a'..'z').map { it.toString() } + ('A'..'Z').map { it.toString() }
        val png = File(tmp.root, "png")
        val rgba = File(tmp.root, "rgba")
        assertTrue(FontUtils.createTxtBmp(context, png.path, 24, 2, 2, Color.WHITE, Color.BLACK))
        assertTrue(FontUtils.createTxtRGBA(context, rgba.path, "DroidSansMono.ttf", 24, 2, Color.WHITE, Color.BLACK))
        // The directory must hold exactly one file per character, with no extras.
        assertEquals(chars.map { FontUtils.createPNGName(it, 24, Color.WHITE) }.toSet(), png.list()!!.toSet())
        assertEquals(chars.map { FontUtils.createRGBAName(it, 24, Color.WHITE) }.toSet(), rgba.list()!!.toSet())
        // Characters that cannot appear in a file name get word names such as "slash" and "blank".
        // The colour is written as #aarrggbb: WHITE is ffffffff and GREEN ff00ff00.
        assertEquals("font_slash_24_#ffffffff.png", FontUtils.createPNGName("/", 24, Color.WHITE))
        assertEquals("font_blank_24_#ff00ff00.rgba", FontUtils.createRGBAName(" ", 24, Color.GREEN))
        // The glyph is drawn: 'W' leaves opaque pixels.
        val bytes = File(png, FontUtils.createPNGName("W", 24, Color.WHITE)).readBytes()
        val glyph = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val pixels = IntArray(glyph.width * glyph.height).also { glyph.getPixels(it, 0, glyph.width, 0, 0, glyph.width, glyph.height) }
        // At least one pixel with alpha above 128 shows the glyph was drawn, not just an empty
        // bitmap.
        assertTrue(pixels.any { Color.alpha(it) > 128 })
        // The writers take the text size and colour where their names say: a 24 px red glyph
        val red = File(tmp.root, "red.png")
        assertTrue(TextToImage.textToBmpFile(context, "DroidSansMono.ttf", "W", 0, 2, 0, 24, Color.RED, red.path))
        val redGlyph = BitmapFactory.decodeFile(red.path)
        // The bitmap height equals the text size argument, 24.
        assertEquals(24, redGlyph.height)
        val redPixels = IntArray(redGlyph.width * 24).also { redGlyph.getPixels(it, 0, redGlyph.width, 0, 0, redGlyph.width, 24) }
        // An exact opaque red pixel shows the colour argument is used as given.
        assertTrue(redPixels.any { Color.alpha(it) == 255 && it == Color.RED })
        val raw = File(tmp.root, "red.rgba")
        assertTrue(TextToImage.textToRgbFile(context, "DroidSansMono.ttf", "W", 0, 2, 0, 24, Color.RED, raw.path))
        // The raw file is 4 bytes per pixel with no header: a glyph w pixels wide gives w*4*24 =
        // 96*w bytes.
        assertEquals(redGlyph.width * 4 * 24L, raw.length())
    }

    @Test fun nv21OfKnownColours() {
        val bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)
        for (x in 0..3) for (y in 0..1) bitmap.setPixel(x, y, if (x < 2) Color.RED else Color.BLUE)
        val nv21 = GraphicUtils.BitmapToNv21(4, 2, bitmap)
        // Y of each pixel, then one V,U pair per 2x2 block: red (82; 240, 90), blue (41; 110, 240).
        val expected = intArrayOf(82, 82, 41, 41, 82, 82, 41, 41, 240, 90, 110, 240)
        assertArrayEquals(expected.map { it.toByte() }.toByteArray(), nv21)
        val file = File(tmp.root, "frame.yuv")
        assertTrue(GraphicUtils.saveYUVFile(bitmap, 4, 2, file))
        assertArrayEquals(nv21, file.readBytes())
        // Saving again to a file that now exists returns false.
        assertFalse(GraphicUtils.saveYUVFile(bitmap, 4, 2, file))
        // Odd sides: the chroma of whole 2x2 blocks only, within width*height*3/2 bytes
        val odd = GraphicUtils.BitmapToNv21(3, 3, Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888))
        // 3*3*3/2 is 13 in integer division: 9 luma bytes, one V,U pair for the single whole 2x2
        // block, and 2 bytes that no block fills.
        assertEquals(13, odd.size)
    }

    /** The host's SurfaceView holder has no surface: hand the screen's callback one that has. */
    private fun surfaceCallback(activity: BydCameraActivity): Pair<SurfaceHolder.Callback, SurfaceHolder> {
        // single() below requires the activity to have registered exactly one holder callback.
        val fake = shadowOf(activity.surfaceView).fakeSurfaceHolder
        val surface = Surface(SurfaceTexture(false))
        // Delegating to the shadow's holder keeps every call except getSurface, which returns a
        // Surface backed by a SurfaceTexture.
        return fake.callbacks.single() to object : SurfaceHolder by fake {
            override fun getSurface() = surface
        }
    }

    @Test fun cameraScreenShowsErrorViewsWhenNoCameraOpens() {
        // No panorama or apa tag is present, so the screen's camera id is -1.
        SystemProperties.set(camSort, "rear:0")
        val activity = Robolectric.buildActivity(BydCameraActivity::class.java).setup().get()
        // It shows over the lock screen and turns the screen on
        val wake = FLAG_SHOW_WHEN_LOCKED or FLAG_TURN_SCREEN_ON
        // Masking with both flags checks that each one is set, whatever other flags the window
        // has.
        assertEquals(wake, activity.window.attributes.flags and wake)
        val (callback, holder) = surfaceCallback(activity)
        assertEquals(-1, activity.cameraId)
        // With id -1, surfaceCreated opens no camera and swaps the surface for the error layout.
        callback.surfaceCreated(holder)
        assertNull(activity.avmCamera)
        assertEquals(View.VISIBLE, activity.errorLayout.visibility)
        assertEquals(View.GONE, activity.surfaceView.visibility)
    }

    @Test fun cameraScreenPreviewsUntilAnErrorEvent() {
        // pano_l is the only entry, so the screen picks id 1.
        SystemProperties.set(camSort, "pano_l:1")
        val activity = Robolectric.buildActivity(BydCameraActivity::class.java).setup().get()
        val (callback, holder) = surfaceCallback(activity)
        assertEquals(1, activity.cameraId)
        callback.surfaceCreated(holder)
        val camera = activity.avmCamera
        assertNotNull(camera)
        assertTrue(camera.isPreview)
        assertNotEquals(View.VISIBLE, activity.errorLayout.visibility)
        // The camera posts the error from its own thread, as the native library does
        val native = AVMCamera::class.java.getDeclaredField("mNativeCamera").apply { isAccessible = true }.get(camera)
        val post = native.javaClass.getDeclaredMethod("postEventFromNative", Any::class.java,
            Int::class.java, Int::class.java, Int::class.java).apply { isAccessible = true }
        // join makes sure the event was posted before the main looper is idled. The views change
        // only once the main thread handles it.
        thread { post.invoke(null, native, AVMCameraEvent.EVT_TYPE_SERVER_DIED, 0, 0) }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.errorLayout.visibility)
        assertEquals(View.GONE, activity.surfaceView.visibility)
        callback.surfaceDestroyed(holder)
        // surfaceDestroyed closes the camera and frees its cache slot.
        assertFalse(camera.isOpen)
        assertNull(AVMCamera.getLocalCamera(1))
    }
}
