/*
 * Drives ImageProcessingPlugin through a BinaryMessenger under Robolectric with native graphics,
 * so PNG encoding and decoding run for real. Each test attaches the plug-in, then calls send,
 * which invokes the "image_processing" handler and idles the main looper until a reply arrives.
 * The checks cover white-pixel removal, a missing imageData argument, unknown methods,
 * registerWith and detaching.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import unnamed.RemoveWhiteColorExample.Companion.NOT_IMPLEMENTED
import unnamed.RemoveWhiteColorExample.Companion.send

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageProcessingPluginTest {
    /**
     * Shared by the binding and send; whatever handler the plug-in registers lands in its handlers
     * map.
     */
    private val messenger = BinaryMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)

    @Test
    fun removeWhiteColorClearsOnlyWhitePixelsWithOrWithoutAlpha() {
        ImageProcessingPlugin().onAttachedToEngine(binding)
        // 201 in every channel must count as white and be cleared, while a pixel with 200 in red
        // alone must survive, so the cut-off lies between them; the blue pixel must come back
        // unchanged.
        val colours = intArrayOf(Color.rgb(201, 201, 201), Color.rgb(200, 255, 255), Color.rgb(30, 90, 160))
        for (hasAlpha in listOf(true, false)) {
            // The same pixels are encoded once with and once without an alpha channel, and both
            // runs must give the same result.
            val image = Bitmap.createBitmap(colours, 3, 1, Bitmap.Config.ARGB_8888).apply { setHasAlpha(hasAlpha) }
            val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val reply = send(messenger, "removeWhiteColor", mapOf("imageData" to png.toByteArray())) as ByteArray
            val result = BitmapFactory.decodeByteArray(reply, 0, reply.size)
            assertEquals(3, result.width)
            assertEquals(1, result.height)
            assertEquals(0, Color.alpha(result.getPixel(0, 0)))
            assertEquals(colours[1], result.getPixel(1, 0))
            assertEquals(colours[2], result.getPixel(2, 0))
        }

        // A call without imageData is answered with an empty byte array rather than an error.
        assertArrayEquals(byteArrayOf(), send(messenger, "removeWhiteColor", emptyMap<String, Any>()) as ByteArray)
        assertSame(NOT_IMPLEMENTED, send(messenger, "rotate", null))
    }

    @Test
    fun registerWithAnswersTheSameChannel() {
        ImageProcessingPlugin.registerWith(messenger, binding.applicationContext)
        assertSame(NOT_IMPLEMENTED, send(messenger, "rotate", null))
    }

    @Test
    fun detachLeavesNoHandler() {
        val plugin = ImageProcessingPlugin()
        plugin.onAttachedToEngine(binding)
        plugin.onDetachedFromEngine(binding)
        assertNull(messenger.handlers["image_processing"])
    }
}
