package com.example.bluetoothtest

import java.io.ByteArrayInputStream
import java.io.File

/**
 * Re-seals own, queued, complete, non-bulk stored messages as v2 messages for
 * accepted peers whose keys have not changed. Each move is recorded in a
 * sealed ledger before the old bundle is deleted, so an interrupted pass only
 * finishes the removal next time. Messages for peers that do not qualify are
 * skipped and counted.
 */
object MessagingV2Migration {

    const val FILE = "migration-1d.properties"
    private const val DONE = "done"

    class Report(val resealed: Int, val skipped: Int, val finishedRemovals: Int)

    /** Returns an empty report when the node has no v2 engine. */
    fun run(node: StoreForwardNode): Report {
        val engine = node.v2 ?: return Report(0, 0, 0)
        val ledgerFile = File(engine.directory, FILE)
        val ledger = readSealedProperties(ledgerFile, engine.cipher)
        // Once converged, the pass is skipped entirely.
        if (ledger.getProperty(DONE) == "1") return Report(0, 0, 0)
        var resealed = 0
        var skipped = 0
        var finished = 0
        /**
         * Only messages that match every condition here are candidates. Others are left untouched
         * and are not counted.
         */
        val candidates = node.store.all().filter { bundle ->
            bundle.role == BundleRole.OWN && bundle.state == BundleState.QUEUED
                && bundle.complete && !bundle.header.isBulk
                && bundle.header.version == 2
        }
        for (dormant in candidates) {
            val ledgerKey = "bundle." + dormant.idHex
            // Movement completed on a previous pass (the dormant bundle is
            // merely awaiting removal): finish the removal, re-seal nothing.
            if (ledger.getProperty(ledgerKey) != null) {
                node.deleteMessage(dormant.idHex)
                finished += 1
                continue
            }
            // A bundle with no archived copy is neither counted nor blocks convergence.
            val archived = node.archive.load(dormant.idHex) ?: continue
            val peerNode: NodeId? = dormant.peerNode?.let {
                // A malformed peer hex is treated as no peer, and the message is skipped.
                runCatching { NodeId.fromBytes(hexToBytes(it)) }.getOrNull()
            }
            val contact = if (peerNode == null) null
                else node.contacts.get(peerNode)
                    ?.takeIf { it.state == ContactState.ACCEPTED && !it.keysChanged }
            if (peerNode == null || contact == null) {
                skipped += 1
                continue
            }
            // Any failure while re-sealing counts as a skip, so one bad message cannot abort the
            // pass.
            val managed = try {
                resealOne(engine, peerNode, archived.message)
            } catch (_: Exception) {
                null
            }
            if (managed == null) {
                skipped += 1
                continue
            }
            // Record the move durably before the old bundle is deleted.
            ledger.setProperty(ledgerKey, managed.messageIdHex)
            // If the process stops after this write, the next pass sees the key and only deletes.
            writeSealedProperties(ledgerFile, engine.cipher, ledger)
            // Carry the original authored time and received time forward.
            engine.threads.save(ThreadMessage(
                direction = managed.direction,
                peerNode = managed.peerNode,
                messageIdHex = managed.messageIdHex,
                kind = managed.kind,
                createdMs = archived.message.createdMs,
                arrivalMs = archived.receivedMs,
                flags = managed.flags,
                body = managed.body,
                attachment = managed.attachment,
                disappearSeconds = managed.disappearSeconds,
                replyToHex = managed.replyToHex,
                bundleIds = managed.bundleIds
            ))
            node.deleteMessage(dormant.idHex)
            resealed += 1
        }
        // Converged = nothing blocked is left; only then may the pass be
        // skipped in future.
        if (skipped == 0) {
            ledger.setProperty(DONE, "1")
            writeSealedProperties(ledgerFile, engine.cipher, ledger)
        }
        return Report(resealed, skipped, finished)
    }

    /**
     * Re-send one stored message as a v2 message; returns null when its kind
     * or size cannot be moved.
     */
    private fun resealOne(engine: MessagingV2Engine, peer: NodeId, message: BundleMessage): ThreadMessage? =
        when (message.kind) {
            MessageKind.TEXT -> {
                // Text moves only when it is 1 to 8000 bytes; otherwise the message is skipped.
                if (message.body.isEmpty() || message.body.size > 8000) {
                    null
                } else {
                    engine.sendText(peer, String(message.body, Charsets.UTF_8))
                }
            }
            MessageKind.PHOTO ->
                file(engine, peer, message, Presentation.PICTURE, "photo.jpg")
            MessageKind.VOICE ->
                file(engine, peer, message, Presentation.VOICE, "voice-note.m4a")
            MessageKind.VIDEO ->
                file(engine, peer, message, Presentation.VIDEO, "video.mp4")
            else -> null
        }

    private fun file(
        engine: MessagingV2Engine,
        peer: NodeId,
        message: BundleMessage,
        presentation: Presentation,
        name: String
    ): ThreadMessage? {
        // Files move only when they are 1 to 1,000,000 bytes. Anything else returns null and is
        // skipped.
        if (message.body.isEmpty() || message.body.size > 1000000) return null
        // The opener builds a fresh stream over the same bytes on every call.
        return engine.sendFile(
            contact = peer,
            size = message.body.size.toLong(),
            source = { ByteArrayInputStream(message.body) },
            presentation = presentation,
            name = name,
            mime = message.mime.ifBlank { MessagingV2Format.DEFAULT_MIME }
        )
    }
}
