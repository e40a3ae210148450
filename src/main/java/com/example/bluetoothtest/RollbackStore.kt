package com.example.bluetoothtest

/** Key-value storage for rollback state. */
interface RollbackStore {
  /**
   * A null result means no value is available for the key.
   */
  fun read(key: String): String?
  fun write(key: String, value: String)
  fun remove(key: String)
  fun keys(): Set<String>
}
