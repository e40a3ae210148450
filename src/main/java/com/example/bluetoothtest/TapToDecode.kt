/*
 * Turns a completed vault file into a bitmap or a refusal message. decode checks the file header
 * on disk, then opens a descriptor for the file under the given scope. In isolated mode it binds
 * MessagingV2ImageService and sends the descriptor together with a reply Messenger. Whenever that
 * path gives no answer, the file is decoded in-process by BoundedImageDecoder instead. The
 * descriptor is closed in a finally block whichever path ran, and the Picture flag records whether
 * the service produced the bitmap.
 */
package com.example.bluetoothtest

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Turns a received file into a picture on tap, either in an isolated image
 * service or in-process.
 */
object TapToDecode {
    /**
     * Only this first 512 KiB (524,288 bytes) of the file is read for header parsing, so a header
     * whose dimensions lie beyond it is refused.
     */
    private const val HEADER_BYTES = 512 * 1024

    /** Bound on waiting for the image service to connect and to answer. */
    const val TIMEOUT_MS = 10_000L

    /**
     * Everything checkable without decompressing pixels, from the file header on
     * disk: completeness, decodability, readable dimensions and the megapixel
     * ceiling. Returns null when the file may be decoded.
     */
    fun precheck(vault: FileVault, localId: String): DecodeOutcome.Refused? {
        // A missing vault entry and an incomplete one give the same refusal.
        val info = vault.info(localId) ?: return DecodeOutcome.Refused("The file is not complete")
        if (!info.complete) return DecodeOutcome.Refused("The file is not complete")
        val source = VaultSniffSource(vault, localId)
        val sniff = FileSniffer.sniff(source)
        if (!sniff.decodable) return DecodeOutcome.Refused("This file is not a picture that can be shown")
        val head = source.read(0, HEADER_BYTES)
        if (ImageHeader.dimensions(sniff.type, head) == null) {
            return DecodeOutcome.Refused("The picture header cannot be read")
        }
        // Unreadable dimensions were already refused above, so a null here is reported as the size
        // ceiling.
        if (ImageHeader.checked(sniff.type, head) == null) {
            return DecodeOutcome.Refused(
                "The picture is larger than 40 megapixels",
            )
        }
        return null
    }

    /**
     * Decode one completed file under its sealed scope. The descriptor opened
     * here is always closed before returning.
     */
    fun decode(
        context: Context,
        localId: String,
        scope: String,
        options: MessagingV2AttachOptions = MessagingV2Options.current,
        maxEdge: Int = 1280,
    ): DecodeOutcome {
        // Any exception while reaching the node or its vault counts the same as a missing vault.
        val vault = runCatching { StoreForwardRuntime.node(context).v2?.vault }.getOrNull()
            ?: return DecodeOutcome.Refused("Messages are not available")
        precheck(vault, localId)?.let { return it }
        val descriptor = MessagingV2Opens.openInternalDescriptor(context, localId, scope)
            ?: return DecodeOutcome.Refused("Too many files are open; try again")
        try {
            if (options.decodeMode == DecodeMode.ISOLATED) {
                // A null result, meaning no binding, no connection or a failure, falls through to
                // in-process decoding, while a timeout refusal is returned as is and not retried
                // here.
                decodeIsolated(context, descriptor, maxEdge)?.let { return it }
                // The isolated service gave no answer: decode in-process.
            }
            return decodeHere(descriptor, maxEdge)
        } finally {
            runCatching { descriptor.close() }
        }
    }

    /**
     * Any Throwable is caught, including errors, and turned into a refusal, so a failed decode
     * never propagates to the caller.
     */
    private fun decodeHere(descriptor: ParcelFileDescriptor, maxEdge: Int): DecodeOutcome {
        return try {
            DecodeOutcome.Picture(BoundedImageDecoder.decode(descriptor.fileDescriptor, maxEdge), false)
        } catch (refused: DecodeRefused) {
            DecodeOutcome.Refused(refused.reason)
        } catch (_: Throwable) {
            // OutOfMemoryError on a hostile picture lands here: a refusal, not a crash.
            DecodeOutcome.Refused("Decoding failed")
        }
    }

    private fun decodeIsolated(
        context: Context,
        descriptor: ParcelFileDescriptor,
        maxEdge: Int,
    ): DecodeOutcome? {
        val appContext = context.applicationContext
        val bound = CountDownLatch(1)
        val answered = CountDownLatch(1)
        // These are written on binder and reply threads and read only after the matching latch is
        // released.
        var peer: Messenger? = null
        var outcome: DecodeOutcome? = null
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                peer = Messenger(binder)
                bound.countDown()
            }

            // A disconnect releases the answer wait with outcome still null, so the method returns
            // null and the caller decodes in-process.
            override fun onServiceDisconnected(name: ComponentName) {
                answered.countDown()
            }
        }
        // Replies are handled on their own thread, so they can arrive while the calling thread
        // blocks in answered.await.
        val thread = HandlerThread("mv2-decode-reply").also { it.start() }
        return try {
            val reply = Messenger(
                object : Handler(thread.looper) {
                    override fun handleMessage(message: Message) {
                        val data = message.data
                        // The Bundle needs a class loader that can unparcel the Bitmap.
                        data.classLoader = Bitmap::class.java.classLoader
                        // The service replies with either a "bitmap" parcelable or an "error"
                        // string, and a reply with neither becomes a generic failure.
                        val bitmap = data.getParcelable<Bitmap>("bitmap")
                        outcome = if (bitmap != null) {
                            DecodeOutcome.Picture(bitmap, true)
                        } else {
                            DecodeOutcome.Refused(
                                data.getString("error") ?: "Decoding failed",
                            )
                        }
                        answered.countDown()
                    }
                },
            )
            val intent = Intent(appContext, MessagingV2ImageService::class.java)
            if (!appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) return null
            // Both waits are bounded so a service that never answers cannot block the caller.
            if (!bound.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) return null
            val request = Message.obtain(null, 1)
            request.replyTo = reply
            val payload = Bundle()
            // The descriptor travels under "fd" and the size bound under "edge".
            payload.putParcelable("fd", descriptor)
            payload.putInt("edge", maxEdge)
            request.data = payload
            (peer ?: return null).send(request)
            if (!answered.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                return DecodeOutcome.Refused("Decoding took too long")
            }
            outcome
        } catch (_: Exception) {
            null // the caller decodes in-process
        } finally {
            // Unbinding and stopping the reply thread run on every exit path, including the early
            // null returns.
            runCatching { appContext.unbindService(connection) }
            thread.quitSafely()
        }
    }
}
