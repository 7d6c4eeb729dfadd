package unnamed

import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// A Flutter app's part: attaches the plug-in, sends the image file -Dimage and writes the reply to -Dout.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoveWhiteColorExample {
    @Test
    fun run() {
        val messenger = BinaryMessenger()
        val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
        ImageProcessingPlugin().onAttachedToEngine(binding)
        val imageData = File(System.getProperty("image")).readBytes()
        val reply = send(messenger, "removeWhiteColor", mapOf("imageData" to imageData))
        File(System.getProperty("out")).writeBytes(reply as ByteArray)
    }

    companion object {
        val NOT_IMPLEMENTED = Any()

        // Sends a call on the messenger's "image_processing" channel and runs the main looper until
        // the reply; like the engine, it takes a reply only on the main thread.
        fun send(messenger: BinaryMessenger, method: String, arguments: Any?): Any? {
            val done = CountDownLatch(1)
            var reply: Any? = null
            messenger.handlers.getValue("image_processing").onMethodCall(MethodCall(method, arguments),
                object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        reply = result.takeIf { Looper.getMainLooper().isCurrentThread }; done.countDown()
                    }
                    override fun notImplemented() { reply = NOT_IMPLEMENTED; done.countDown() }
                })
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
            while (!done.await(10, TimeUnit.MILLISECONDS) && System.nanoTime() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
            }
            check(done.count == 0L) { "no reply" }
            return reply
        }
    }
}
