package com.example.bluetoothtest

/** A relay setup failed; [reason] is null when the failure did not come
 *  from a FAIL answer of the peer (malformed reply, too many relays).
 *
 *  [seekOutcome] classifies a failed SEEK attempt:
 *    - null — no classification
 *    - "no_seek" — no seek request was sent (the peer does not search
 *      for routes)
 *    - "binding" — the peer that answered is not the chosen helper
 *    - "ambiguous" — a SEEK frame was sent and the exchange did not
 *      complete cleanly (timeout, malformed reply)
 */
class RelaySetupFailedException(
    val reason: RelaySetupFailure?,
    message: String,
    val seekOutcome: String? = null,
) : Exception(message)
