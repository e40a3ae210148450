/*
 * Result of verifying an email code: the signed-in account and its bearer token.
 */
package com.example.bluetoothtest

class OnlineLogin(val account: OnlineAccount, val token: String)
