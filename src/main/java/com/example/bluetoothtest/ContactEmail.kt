/*
 * Builds a mailto: URI whose subject and body depend on concern, and calls fallback with the bare
 * address when launch returns false.
 */
package com.example.bluetoothtest

import java.net.URLEncoder

/** Composes the support mailto: URI. */
object ContactEmail {
    fun open(
        email: String,
        concern: Boolean = false,
        launch: (action: String, uri: String) -> Boolean,
        fallback: (email: String) -> Unit,
    ) {
        val subject = if (concern) "MeshLive: report a concern" else "MeshLive"
        val body = if (concern) "What happened:" else ""

        val uri =
            "mailto:" +
                email +
                "?subject=" +
                encode(subject) +
                "&body=" +
                encode(body)

        if (!launch(android.content.Intent.ACTION_SENDTO, uri)) {
            fallback(email)
        }
    }

    /**
     * URLEncoder form-encodes spaces as '+'; swapping each for %20 keeps them spaces in the mail
     * body, and a literal '+' in the text is already %2B.
     */
    private fun encode(text: String): String =
        URLEncoder.encode(text, "UTF-8").replace("+", "%20")
}
