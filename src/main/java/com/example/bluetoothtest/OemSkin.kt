package com.example.bluetoothtest

/** Vendor skins with distinct background-killing behaviors. */
enum class OemSkin { ONE_UI, COLOROS, REALME_UI, OXYGENOS, MIUI_HYPEROS, ASUS, PIXEL, OTHER }
