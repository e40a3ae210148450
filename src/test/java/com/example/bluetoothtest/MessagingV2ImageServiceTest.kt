/*
 * Drives the image decode service the way a bound client would, through a Messenger. A request
 * carries a read-only file descriptor and a target edge. The reply arrives on a separate handler
 * thread and holds either a decoded bitmap or an error string. A latch joins the reply to the
 * waiting test thread. The two tests cover a picture scaled down to the edge and a file that is
 * not a picture.
 */
package com.example.bluetoothtest

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessagingV2ImageServiceTest {
    /**
     * Gives each test fresh files that are removed afterwards.
     */
    @get:Rule val folder = TemporaryFolder()

    /** Sends one decode request the way TapToDecode does and waits for the reply's data. */
    private fun decode(file: File, edge: Int): Bundle {
        // The binder from onBind is wrapped in a Messenger, so requests take the same message path
        // a real client uses.
        val service = Robolectric.setupService(MessagingV2ImageService::class.java)
        val peer = Messenger(service.onBind(Intent(RuntimeEnvironment.getApplication(), MessagingV2ImageService::class.java)))
        // Replies are handled on their own thread, so the handler can run while this thread blocks
        // on the latch.
        val thread = HandlerThread("reply").apply { start() }
        val answered = CountDownLatch(1)
        var data: Bundle? = null
        val reply = Messenger(object : Handler(thread.looper) {
            override fun handleMessage(message: Message) {
                // The class loader is set before the bundle is read, so getParcelable can rebuild
                // the Bitmap from the parceled data.
                data = message.data.also { it.classLoader = Bitmap::class.java.classLoader }
                answered.countDown()
            }
        })
        val request = Message.obtain(null, MessagingV2ImageService.MSG_DECODE).apply {
            replyTo = reply
            this.data = Bundle().apply {
                // The service receives a descriptor, not a path, and reads the picture through it.
                putParcelable(MessagingV2ImageService.KEY_FD, ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
                putInt(MessagingV2ImageService.KEY_EDGE, edge)
            }
        }
        peer.send(request)
        // A service that never replies fails the test after ten seconds instead of hanging it.
        assertTrue(answered.await(10, TimeUnit.SECONDS))
        thread.quitSafely()
        // data is assigned before countDown, so it is non-null once the latch has opened.
        return data!!
    }

    @Test
    fun decodesAPictureBoundedToTheEdgeInReply() {
        val file = folder.newFile("photo.png")
        // The PNG is blank and 2000x1000, so at edge 1280 the long side becomes 1280 and the short
        // side becomes 1000 * 1280 / 2000 = 640.
        file.outputStream().use { Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val data = decode(file, 1280)
        @Suppress("DEPRECATION")
        val bitmap = data.getParcelable<Bitmap>(MessagingV2ImageService.KEY_BITMAP)!!
        assertEquals(1280 to 640, bitmap.width to bitmap.height)
        assertNull(data.getString(MessagingV2ImageService.KEY_ERROR))
    }

    @Test
    fun refusesWhatIsNotAPictureWithItsReason() {
        // A .png name over plain text still fails to decode, and the error key carries the exact
        // message.
        val file = folder.newFile("notes.png").apply { writeText("not a picture") }
        val data = decode(file, 1280)
        assertEquals("Not a picture this phone can decode", data.getString(MessagingV2ImageService.KEY_ERROR))
    }
}
