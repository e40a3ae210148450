package com.example.bluetoothtest

/**
 * 字节读取源的最小抽象：嗅探只关心"给我某个偏移处的 N 字节"。
 */
interface SniffSource {
    /** 来源总字节数 */
    val size: Long

    /**
     * 从 [offset] 处读 [length] 字节到新数组。
     */
    fun read(offset: Long, length: Int): ByteArray
}
