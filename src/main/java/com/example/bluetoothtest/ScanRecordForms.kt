package com.example.bluetoothtest

import java.util.UUID

/**
 * Decodes a scan record: compact 128-bit service UUID first, manufacturer data second,
 * [Outcome.None] otherwise. The caller extracts the UUID candidate and owns the acceptance
 * verdict.
 */
object ScanRecordForms {

    sealed interface Outcome {
        /** No recognized form on this record. */
        object None : Outcome
        /** Compact form present but it did not decode. */
        object CompactInvalid : Outcome
        class Compact(
            val announcement: DiscoveryAnnouncement,
        ) : Outcome
        /** Manufacturer data rejected with [error]. */
        class PcInvalid(
            val error: PcAnnouncementError,
        ) : Outcome
        /** Stream record (version 1, kind 1..2) decoded with streams enabled. */
        class PcStream(
            val announcement: DiscoveryAnnouncement,
            val kind: Int,
        ) : Outcome
        /** Stream record while streams are disabled. */
        object PcDisabled : Outcome
        class Pc(
            val announcement: DiscoveryAnnouncement,
            val decoded: PcAnnouncement,
        ) : Outcome
    }

    /**
     * Resolve a record. [compactCandidate] is non-null when the record advertised the
     * compact form. [acceptRotating] is the caller's acceptance verdict; it is passed to the
     * compact decoder and gates stream records.
     */
    fun resolve(
        compactCandidate: UUID?,
        pcData: ByteArray?,
        acceptRotating: Boolean,
        pcStreams: Boolean = PcStreamsFeature.enabled,
    ): Outcome {
        // A compact candidate takes precedence. When one is present, manufacturer data is never
        // examined.
        if (compactCandidate != null) {
            // Any exception thrown by the decoder maps to CompactInvalid.
            val decoded =
                runCatching {
                    CompactDiscoveryAnnouncement.decode(compactCandidate, acceptRotating)
                }
            return if (decoded.isSuccess) {
                Outcome.Compact(decoded.getOrThrow())
            } else {
                Outcome.CompactInvalid
            }
        }
        // Reached only with no compact candidate. Absent manufacturer data means nothing was
        // recognized.
        if (pcData == null) return Outcome.None
        // With streams enabled every record must carry version 1 and a kind of 0..2.
        if (pcStreams && pcData.isNotEmpty()) {
            // The high nibble is the version and the low nibble is the kind. For example, 0x12 is
            // version 1, kind 2.
            val lead = pcData[0].toInt() and 0xFF
            if (lead ushr 4 != 1) return Outcome.PcInvalid(PcAnnouncementError.Version)
            val kind = lead and 0x0F
            // Kind 0 passes this check and falls through to the plain decoder below.
            if (kind !in 0 until 3) return Outcome.PcInvalid(PcAnnouncementError.Kind)
        }
        // A non-zero low nibble marks a stream record.
        if (pcData.isNotEmpty() && (pcData[0].toInt() and 0x0F) != 0) {
            // This check repeats the one above so that stream records are still version-checked
            // when streams are disabled.
            val lead = pcData[0].toInt() and 0xFF
            if (lead ushr 4 != 1) return Outcome.PcInvalid(PcAnnouncementError.Version)
            val kind = lead and 0x0F
            // Only kinds 1 and 2 are stream records. Kinds 3..15 are rejected here.
            if (kind !in 1 until 3) return Outcome.PcInvalid(PcAnnouncementError.Kind)
            // PcDisabled is reported only after version and kind have proven valid.
            if (!pcStreams) return Outcome.PcDisabled
            // Stream records need the caller's acceptance verdict. Without it they are rejected as
            // Fields.
            return if (!acceptRotating) {
                Outcome.PcInvalid(PcAnnouncementError.Fields)
            } else {
                runCatching { PcStreamAnnouncement.decode(pcData) }
                    .fold(
                        onSuccess = { Outcome.PcStream(it, kind) },
                        onFailure = { error ->
                            Outcome.PcInvalid(
                                (error as? PcAnnouncementException)?.error
                                    ?: PcAnnouncementError.Fields,
                            )
                        },
                    )
            }
        }
        // Empty data and records whose low nibble is 0 land here. Failures other than
        // PcAnnouncementException map to Fields.
        return PcAnnouncement.tryDecode(pcData)
            .fold(
                onSuccess = { Outcome.Pc(it.toDiscoveryAnnouncement(), it) },
                onFailure = { error ->
                    Outcome.PcInvalid(
                        (error as? PcAnnouncementException)?.error ?: PcAnnouncementError.Fields,
                    )
                },
            )
    }
}
