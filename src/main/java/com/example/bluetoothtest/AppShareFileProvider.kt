package com.example.bluetoothtest

import androidx.core.content.FileProvider

/**
 * Subclasses FileProvider unchanged, giving app-share content URIs their own provider class.
 */
class AppShareFileProvider : FileProvider()
