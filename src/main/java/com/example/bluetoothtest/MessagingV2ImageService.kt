/*
 * Decodes images for bound clients through a Messenger whose Handler runs on a dedicated
 * HandlerThread, so requests are handled one at a time and off the main thread. A MSG_DECODE
 * request carries a descriptor under KEY_FD and an optional KEY_EDGE, and each one gets a
 * MSG_RESULT reply sent to its replyTo with KEY_BITMAP or KEY_ERROR in the reply bundle.
 */
package com.example.bluetoothtest

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import kotlin.io.use

/**
 * Decodes images on its own background thread. The caller passes a read-only
 * descriptor and an optional edge limit; the service decodes it with
 * [BoundedImageDecoder] and replies with the bitmap or an error message.
 */
class MessagingV2ImageService : Service() {

    private lateinit var thread: HandlerThread
    private lateinit var messenger: Messenger

    override fun onCreate() {
        super.onCreate()
        // The thread must be started before the Handler below is built, because the Handler takes
        // the thread's looper.
        thread = HandlerThread("mv2-decode").apply { start() }
        messenger = Messenger(object : Handler(thread.looper) {
            override fun handleMessage(message: Message) {
                // Any other message code is dropped without a reply.
                if (message.what != MSG_DECODE) return
                val reply = Message.obtain(null, MSG_RESULT)
                val result = Bundle()
                try {
                    val data = message.data
                    // The class loader is set so that the descriptor parcelable can be unparceled
                    // from the bundle.
                    data.classLoader = ParcelFileDescriptor::class.java.classLoader
                    val fd = data.getParcelable<ParcelFileDescriptor>(KEY_FD)
                        ?: throw DecodeRefused("No descriptor")
                    // When the sender omits KEY_EDGE, the limit is 1280.
                    val edge = data.getInt(KEY_EDGE, 1280)
                    // use closes the descriptor whether decoding returns or throws.
                    fd.use { handle ->
                        val bitmap = BoundedImageDecoder.decode(
                            handle.fileDescriptor, edge
                        )
                        result.putParcelable(KEY_BITMAP, bitmap)
                    }
                } catch (refused: Throwable) {
                    // Only DecodeRefused passes its own reason through, so a request without a
                    // descriptor replies "No descriptor" and every other failure gets the generic
                    // text.
                    result.putString(
                        KEY_ERROR,
                        (refused as? DecodeRefused)?.reason ?: "Decoding failed"
                    )
                }
                reply.data = result
                // A request without replyTo gets no reply, and a failed send is swallowed so that
                // the thread keeps serving.
                runCatching { message.replyTo?.send(reply) }
            }
        })
    }

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        // Ends the whole process together with the service.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    companion object {
        const val MSG_DECODE = 1
        const val MSG_RESULT = 2
        const val KEY_FD = "fd"
        const val KEY_EDGE = "edge"
        const val KEY_BITMAP = "bitmap"
        const val KEY_ERROR = "error"
    }
}
