/*
 * Lists the six states a file entry can be in.
 */
package com.example.bluetoothtest

enum class FileState { STORED, AWAITING_APPROVAL, DOWNLOADING, COMPLETE, DAMAGED, UNAVAILABLE }
