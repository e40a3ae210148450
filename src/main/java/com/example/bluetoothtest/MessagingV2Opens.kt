package com.example.bluetoothtest

import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.storage.StorageManager

/**
 * Android-facing half of the open-in-place channel. Token-keyed, expiring
 * grants from [OpenGrantTable] are served through a
 * [android.os.storage.StorageManager] proxy descriptor whose reads pull
 * ranges out of the vault.
 */
object MessagingV2Opens {

    /** Grant table shared by activity-issued opens and internal decoder opens. */
    val table = OpenGrantTable()

    /**
     * Created lazily, so the thread starts on the first open and then serves every proxy
     * descriptor's callbacks. It is never quit.
     */
    private val handlerThread by lazy { HandlerThread("mv2-open").apply { start() } }
    private val handler by lazy { Handler(handlerThread.looper) }

    /**
     * Both grantFor and revoked build uris under this authority, so a revoke matches its grant
     * only while both use the same value.
     */
    fun authority(context: Context): String = context.packageName + ".v2open"

    private fun vaultOf(context: Context): FileVault? = try {
        StoreForwardRuntime.node(context).v2?.vault
    } catch (expected: Throwable) {
        null // node or engine not available
    }

    /** A granted content uri with its mime type and the grant backing it. */
    class GrantedFile(val uri: Uri, val mime: String, val grant: OpenGrant)

    /**
     * Issue a grant for [localId] rendered as [presentation] when the file is
     * complete and the sniffer allows opening it, null otherwise. The returned
     * uri+mime feed [viewIntent].
     */
    fun grantFor(
        context: Context,
        localId: String,
        displayName: String,
        presentation: Presentation,
        scope: String,
    ): GrantedFile? {
        val vault = vaultOf(context) ?: return null
        val meta = vault.info(localId) ?: return null
        if (!meta.complete) return null
        /**
         * Sniffing reads file content from the vault, so it runs only after the file is known to
         * be complete.
         */
        val verdict = FileSniffer.sniff(VaultSniffSource(vault, localId))
        if (!verdict.openAllowed) return null
        val mime = verdict.mimeForOpen(presentation)
        val safeName = SaveName.suggest(displayName, verdict)
        /**
         * A new token is issued on every call, even when the same localId already has a live
         * grant.
         */
        val grant = table.issue(localId, safeName, mime, meta.totalSize, scope)
        val uri = Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(authority(context))
            .appendPath("f")
            .appendPath(grant.token)
            .appendPath(safeName)
            .build()
        // Prune expired grants once this grant's TTL has passed.
        val mainLooper = Looper.getMainLooper()
        /**
         * Each grant posts its own prune on the main looper. The context stays referenced until
         * the prune runs, which is ttlMs plus one second later.
         */
        Handler(mainLooper).postDelayed(
            { revokeExpired(context) },
            table.ttlMs + 1_000L, // runs just after the grant expires
        )
        return GrantedFile(uri, mime, grant)
    }

    /** ACTION_VIEW intent with FLAG_GRANT_READ_URI_PERMISSION. */
    fun viewIntent(file: GrantedFile): Intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(file.uri, file.mime)
        // The uri is also put in clipData so the read grant flag covers it for receivers that read
        // clipData instead of data.
        clipData = ClipData.newRawUri("", file.uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /** Revoke the grants issued under [scope]. */
    fun revokeScope(context: Context, scope: String) {
        revoked(context, table.revokeScope(scope))
    }

    fun revokeAll(context: Context) {
        revoked(context, table.revokeAll())
    }

    /** Revoke the uri permissions of grants the table has pruned as expired. */
    fun revokeExpired(context: Context) {
        revoked(context, table.prune())
    }

    private fun revoked(context: Context, grants: List<OpenGrant>) {
        for (g in grants) {
            // This rebuilds the uri exactly as grantFor does (f/token/displayName). The revoke
            // matches only when the path order and segments stay the same in both places.
            val uri = Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(context))
                .appendPath("f").appendPath(g.token).appendPath(g.displayName)
                .build()
            try {
                context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (expected: Throwable) {
                // revocation failures are ignored; the grant is already gone from the table
            }
        }
    }

    /**
     * Serve [token]'s file as a read-only proxy descriptor whose reads pull
     * ranges out of the vault. Returns null for unknown/expired tokens.
     */
    internal fun openDescriptor(context: Context, token: String): ParcelFileDescriptor? {
        val vault = vaultOf(context) ?: return null
        // The table returns null here for unknown or expired tokens, so no descriptor is opened
        // for them.
        val lease = table.acquire(token) ?: return null
        return try {
            // On success the lease goes to the reader, which then holds it for the life of the
            // descriptor.
            val reader = VaultRangeReader(vault, lease.grant.localId, lease)
            val sm = context.getSystemService(StorageManager::class.java)
            sm.openProxyFileDescriptor(
                ParcelFileDescriptor.MODE_READ_ONLY,
                VaultProxyCallback(reader),
                handler,
            )
        } catch (expected: Exception) {
            // The proxy was not created, so nothing else will close the lease. Without this close
            // the grant would stay acquired.
            lease.close()
            null
        }
    }

    /**
     * In-process read for decoders: issues a grant under [scope] and opens it
     * as a vault-ranges proxy descriptor, using the same grant lifecycle as
     * other opens.
     */
    internal fun openInternalDescriptor(
        context: Context,
        localId: String,
        scope: String,
    ): ParcelFileDescriptor? {
        val vault = vaultOf(context) ?: return null
        val meta = vault.info(localId) ?: return null
        if (!meta.complete) return null
        // mime is irrelevant here — we only need the grant's lifecycle.
        val grant = table.issue(localId, "decode", "application/octet-stream", meta.totalSize, scope)
        return openDescriptor(context, grant.token)
    }
}
