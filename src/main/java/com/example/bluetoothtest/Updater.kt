package com.example.bluetoothtest

/** The updater as the rest of the app sees it; the implementation
 *  comes from the build flavour. */
object Updater {
    /**
     * A getter, so every access returns FlavourUpdater; nothing is held here.
     */
    val backend: UpdaterBackend get() = FlavourUpdater
}
