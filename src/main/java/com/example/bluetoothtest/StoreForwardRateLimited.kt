package com.example.bluetoothtest

/**
 * The peer used up one of the session's budgets (control records, WANTs, signature checks).
 * The session answers with DONE(RATE_LIMITED) rather than DONE(ERROR).
 */
class StoreForwardRateLimited(message: String) : StoreForwardProtocolException(message)
