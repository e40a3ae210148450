/*
 * Serves files to other apps as content URIs whose path is "f/<token>", looking each token up in
 * MessagingV2Opens.table. query and getType read the grant's display name, size and mime type, and
 * openFile gets its descriptor from MessagingV2Opens.openDescriptor. An unknown token gives null
 * from query and getType and a FileNotFoundException from openFile, and every write operation
 * throws UnsupportedOperationException.
 */
package com.example.bluetoothtest

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.FileNotFoundException

/**
 * Read-only provider that serves files by token under the path "f/<token>",
 * exposing only their display name, size and mime type.
 */
class MessagingV2OpenProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    /**
     * The second segment counts as the token only when the first is "f": a path "/f/x/y" gives
     * "x", and "/g/x" gives null.
     */
    private fun tokenOf(uri: Uri): String? {
        val path = uri.pathSegments
        return if (path.size >= 2 && path[0] == "f") path[1] else null
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        val grant = tokenOf(uri)?.let { MessagingV2Opens.table.lookup(it) } ?: return null
        // Requested columns other than name and size are dropped, and a null projection means
        // both. A projection with no known columns still returns one empty row.
        val columns = (projection ?: arrayOf(
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
        )).filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }.toTypedArray()
        val cursor = MatrixCursor(columns)
        cursor.addRow(columns.map { column ->
            when (column) {
                // Any column that is not the display name must be SIZE, because of the filter
                // above.
                OpenableColumns.DISPLAY_NAME -> grant.displayName
                else -> grant.size
            }
        }.toTypedArray())
        return cursor
    }

    override fun getType(uri: Uri): String? =
        tokenOf(uri)?.let { MessagingV2Opens.table.lookup(it) }?.mime

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than exactly "r", such as "rw", is refused.
        if (mode != "r") throw FileNotFoundException("Read only")
        val token = tokenOf(uri) ?: throw FileNotFoundException("Unknown file")
        val app = context ?: throw FileNotFoundException("No context")
        return MessagingV2Opens.openDescriptor(app, token)
            ?: throw FileNotFoundException("No longer available")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException()

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()
}
