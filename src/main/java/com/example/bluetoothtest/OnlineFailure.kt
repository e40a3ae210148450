/*
 * Error that carries a short code, such as unauthorized, rate_limited or unavailable.
 */
package com.example.bluetoothtest

import java.io.IOException

class OnlineFailure(val code: String) : IOException()
