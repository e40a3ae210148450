package com.example.bluetoothtest

/**
 * Serialized get-or-create: [getOrCreate] runs [create] only when [get] returns null,
 * both under one process-wide lock.
 */
object AddOnlyKey {
    private val lock = Any()
    /**
     * One lock for all callers, so two concurrent calls never both run create.
     */
    fun <K : Any> getOrCreate(get: () -> K?, create: () -> K): K =
        synchronized(lock) { get() ?: create() }
}
