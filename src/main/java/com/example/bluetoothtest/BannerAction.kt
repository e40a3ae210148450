/*
 * Lists the four actions a banner can offer, carried by BannerModel.
 */
package com.example.bluetoothtest

enum class BannerAction { ADD_CONTACT, COMPARE, ACCEPT_KEYS, DISMISS }
