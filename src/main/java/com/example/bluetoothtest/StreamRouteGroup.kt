package com.example.bluetoothtest

/**
 * Candidate routes for one stream; [best] is the first of them.
 */
data class StreamRouteGroup<T>(val routes: List<T>) {
    /**
     * Throws NoSuchElementException when routes is empty.
     */
    val best: T get() = routes.first()
}
