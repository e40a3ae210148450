package com.example.bluetoothtest

import java.io.Closeable
import java.io.IOException

/**
 * A live LE CoC listen registration, either owned or shared.
 *
 * - [psm] is the PSM the registration listens on;
 * - [accept] blocks and hands back the underlying transport channel;
 * - [shared] tells whether the registration is shared with another owner.
 */
interface CocListenLease<S : Closeable> : Closeable {
  val psm: Int
  /**
   * True when another owner holds the same registration.
   */
  val shared: Boolean
  /**
   * Both accept overloads block and declare InterruptedException as well as IOException.
   */
  @Throws(IOException::class, InterruptedException::class)
  fun accept(): S
  @Throws(IOException::class, InterruptedException::class)
  fun accept(timeoutMs: Long): S
}
