/*
 * Serves "removeWhiteColor" calls on a method channel: it decodes the passed image bytes, makes
 * each near-white pixel transparent and replies with PNG bytes. The channel is bound either
 * through the engine attach callback or through the companion's registerWith, and both route calls
 * to onMethodCall. Work runs in a coroutine on GlobalScope, and the reply is posted to the main
 * looper. A nullable Bitmap is passed through each step, so input that fails to decode ends as an
 * empty byte array.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ImageProcessingPlugin: FlutterPlugin, MethodCallHandler {
    private lateinit var channel : MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        initChannel(binding.applicationContext, binding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Requires initChannel to have run, since channel is lateinit.
        channel.setMethodCallHandler(null)
    }

    private fun initChannel(context: Context, messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, "image_processing")
        channel.setMethodCallHandler(this)
    }

    companion object Registrar {
        fun registerWith(messenger: BinaryMessenger, context: Context) {
            ImageProcessingPlugin().initChannel(context, messenger)
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "removeWhiteColor") {
            GlobalScope.launch {
                // A missing argument becomes an empty array, which gives no bitmap and so an empty
                // reply.
                val imageData = call.argument<ByteArray>("imageData") ?: byteArrayOf()
                val processedBytes = decodeAndProcess(imageData)
                // The engine takes replies only on the main thread.
                Handler(Looper.getMainLooper()).post { result.success(processedBytes) }
            }
            Thread.sleep(1)
        } else {
            result.notImplemented()
        }
    }

    private fun decodeAndProcess(imageData: ByteArray): ByteArray {
        val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        // Makes a mutable ARGB_8888 copy, so pixels can take an alpha value even when the decoded
        // bitmap is immutable or has no alpha.
        val editableBitmap = bitmap?.copy(Bitmap.Config.ARGB_8888, true)
        val processedBitmap = removeWhiteColor(editableBitmap)
        return encodePng(processedBitmap)
    }

    private fun removeWhiteColor(bitmap: Bitmap?): Bitmap? {
        val width = bitmap?.width ?: 0
        val height = bitmap?.height ?: 0
        // Edits go to this second copy while reads come from the source, so each test sees the
        // original pixel.
        val processedBitmap = bitmap?.copy(bitmap.config!!, true)
        // Marks the copy as having alpha, so the transparent pixels are kept when it is encoded.
        processedBitmap?.setHasAlpha(true)

        bitmap?.apply {
            for (x in 0 until width) {
                for (y in 0 until height) {
                    val pixel = bitmap.getPixel(x, y)
                    if (isWhitePixel(pixel)) {
                        processedBitmap?.setPixel(x, y, Color.TRANSPARENT)
                    }
                }
            }
        }

        return processedBitmap
    }

    private fun isWhitePixel(pixel: Int): Boolean {
        val threshold = 200
        val r = Color.red(pixel)
        val g = Color.green(pixel)
        val b = Color.blue(pixel)
        // Every channel must exceed 200, so (201,201,201) counts as white but (200,255,255) does
        // not. Alpha is not checked.
        return r > threshold && g > threshold && b > threshold
    }

    private fun encodePng(bitmap: Bitmap?): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless and ignores the quality value. A null bitmap writes nothing, which gives
        // an empty array.
        bitmap?.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        return byteArrayOutputStream.toByteArray()
    }
}
