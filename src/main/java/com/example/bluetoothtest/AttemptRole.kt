/*
 * Names the two sides a connection attempt can take: host or guest.
 */
package com.example.bluetoothtest

enum class AttemptRole { HOST, GUEST }
